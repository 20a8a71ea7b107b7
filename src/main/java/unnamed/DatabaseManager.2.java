package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

// Manages the money database: CSV export, card and payment records, transaction saving and
// category lookups.
public class DatabaseManager {
	private Context context;

	private static DatabaseManager instance = null;
	private DatabaseHelper account;

	private static boolean initialized = false;
	private int[] ids;

	private final int dbVersion;
	private final String databaseName;
	private final String backupName;
	private final String exportName;
	private final String importName;
	private final Runnable pendingTask;
	private String lastQuery;
	private String lastMessage;
	private final HashMap<String, Integer> idCache;
	private final String sharedDbName;
	private final File databaseFile;

	public static class TextTriple {
		public String code;
		public String name;
		public String flagPath;

	}

	class SqlStatement {
		String sql;
		String[] args;

		public SqlStatement(String sql, String[] args) {
			this.sql = sql;
			this.args = args;
		}
	}

	private String currencyCode, currencyCode2, amountLabel, categoryLabel, cardNumber, accountType, currencyCode3,headerInPayment;
	private String flagPath, headerPeriodic,headerOutPayment;

	/**
	 * Each field gets the header named by its resource id, not by the field name; for example,
	 * cardNumber holds the subcategory header. The last two labels are fixed literals.
	 */
	private void loadHeaderStrings() {
		currencyCode = context.getResources().getString(
				AppResources.StringIds.db_csv_header_id);
		currencyCode2 = context.getResources().getString(
				AppResources.StringIds.db_csv_header_currency);
		amountLabel = context.getResources().getString(
				AppResources.StringIds.db_csv_header_amount);
		categoryLabel = context.getResources().getString(
				AppResources.StringIds.db_csv_header_category);
		cardNumber = context.getResources().getString(
				AppResources.StringIds.db_csv_header_subcategory);
		accountType = context.getResources().getString(
				AppResources.StringIds.db_csv_header_date);
		currencyCode3 = context.getResources().getString(
				AppResources.StringIds.db_csv_header_payment);
		flagPath = context.getResources().getString(
				AppResources.StringIds.db_csv_header_remark);
		headerInPayment = context.getResources().getString(
				AppResources.StringIds.db_csv_header_in_payment);
		headerOutPayment = context.getResources().getString(
				AppResources.StringIds.db_csv_header_out_payment);

		headerPeriodic = context.getResources().getString(
				AppResources.StringIds.db_csv_header_periodic);
		carrier = context.getResources().getString(
				AppResources.StringIds.db_csv_header_project);
		hashKeyLabel = context.getResources().getString(
				AppResources.StringIds.db_csv_header_payee);
		budget = context.getResources().getString(
				AppResources.StringIds.db_csv_header_time);
		amountTotalLabel = "status";
		recordTime = "uid";
	}

	private String carrier,
			hashKeyLabel, budget, recordTime, amountTotalLabel;

	/**
	 * Appends the CSV header and then every row of the record query for the range. out_record_type
	 * separates fields and old_record_type ends each line. Header labels are in a fixed order,
	 * while row values follow the query's column order, so the two line up only if the query
	 * selects columns in that order. Data lines end with a separator before the line end; the
	 * header does not.
	 */
	private void writeCsv(StringBuilder payment_name, String out_record_type,
			String old_record_type, MoneyUtils.DateRange record_type) {
		// Get complete data set
		String out_payment = buildRecordQuery(record_type);
		Cursor data = database.rawQuery(out_payment, null);
		data.moveToFirst();
		// Writes complete data with new line
		int point = 0;
		int max1 = data.getCount();
		int max2 = data.getColumnCount();
		payment_name.append(currencyCode).append(out_record_type)
				.append(currencyCode2).append(out_record_type)
				.append(amountLabel).append(out_record_type).append(categoryLabel)
				.append(out_record_type).append(cardNumber).append(out_record_type)
				.append(accountType).append(out_record_type).append(headerOutPayment)
				.append(out_record_type).append(headerInPayment).append(out_record_type).append(flagPath)
				.append(out_record_type).append(headerPeriodic).append(out_record_type)
				.append(carrier).append(out_record_type).append(hashKeyLabel)
				.append(out_record_type).append(recordTime)
				.append(out_record_type).append(budget).append(old_record_type);
		while (point < max1) {
			for (int j = 0; j < max2; j++) {
				// formatCsvValue gets the column index as well as the raw value.
				payment_name.append(formatCsvValue(data.getString(j), j)).append(out_record_type);
			}
			payment_name.append(old_record_type);
			data.moveToNext();
			point++;
		}
		data.close();
	}

	/**
	 * With isOldDb set, table names are rewritten by renameTablesToShared before running; the
	 * arguments are passed unchanged.
	 */
	private Cursor queryRows(String SQL, String[] Params, boolean isOldDb) {
		String NEWSQL=SQL;
		if(isOldDb) {
			NEWSQL = renameTablesToShared(SQL);
		}
		return database.rawQuery(NEWSQL, Params);
	}
	/**
	 * Keeps rows whose status is below 100, with NULL counting as 0, so 150 is dropped and NULL
	 * passes. The clause starts with AND, so the query must already have a WHERE.
	 */
	private String notDoneFilter(String tableAlias) {
		String prefix = (tableAlias == null || tableAlias
				.equals("")) ? "" : tableAlias + ".";
		return " AND cast(ifnull(" + prefix + "status,0) as integer)< 100 ";
	}

	/**
	 * Keeps rows with an even status, with NULL counting as 0; 4 and NULL pass, 3 does not. This
	 * clause also starts with AND.
	 */
	private String evenStatusFilter(String tableAlias) {
		String prefix = (tableAlias == null || tableAlias
				.equals("")) ? "" : tableAlias + ".";
		return " AND cast(ifnull(" + prefix + "status,0) as integer)%2=0";
	}

	/**
	 * With both flags false, the input is returned unchanged.
	 */
	private String appendStatusFilters(String payment_type, boolean criteria,
								 boolean reditPoint) {
		String payment_name = payment_type;
		if (criteria) {
			payment_name += evenStatusFilter("record_table");
		}
		if (reditPoint) {
			payment_name += notDoneFilter("record_table");
		}
		return payment_name;
	}

	/**
	 * Adds transfers recorded in another currency. in_amount of rows crediting the account whose
	 * currency_code is not out_payment_type is added to balance and inTotal. out_amount of rows
	 * debiting it is subtracted from balance and added to code. For example, balance 500 with 30
	 * in and 20 out gives 510.
	 */
	private CategoryRow addForeignTotals(String payment_name,
											 CategoryRow type, int out_record_type, String out_payment_type,
											 boolean record) {
		// Plus A>B income
		String out_payment = "SELECT  sum(round(ifnull(in_amount,0),2)) in_amount   FROM record_table "
				+ "WHERE in_payment =  " + out_record_type + " AND currency_code != ?";
		if (payment_name != null) {
			out_payment += " AND date<=" + payment_name;
		}
		Cursor old_record_type = queryRows(out_payment, new String[] { out_payment_type }, record);
		old_record_type.moveToFirst();
		if (old_record_type.getCount() > 0) {
			double paymentText = old_record_type.getDouble(0);
			type.balance = MoneyUtils.addDecimal(type.balance,
					"" + paymentText);
			type.inTotal = MoneyUtils.addDecimal(type.inTotal,
					"" + paymentText);
		}
		old_record_type.close();
		// Minus A>B expense
		out_payment = "SELECT  sum(round(ifnull(out_amount,0),2)) out_amount  FROM record_table "
				+ "WHERE out_payment =  " + out_record_type + " AND currency_code != ? ";
		if (payment_name != null) {
			out_payment += " AND date<=" + payment_name;
		}
		Cursor record_type = queryRows(out_payment, new String[] { out_payment_type }, record);
		record_type.moveToFirst();
		if (record_type.getCount() > 0) {
			double paymentText2 = record_type.getDouble(0);
			type.balance = MoneyUtils.subtractDecimal(type.balance,
					"" + paymentText2);
			type.code = MoneyUtils.addDecimal(type.code,
					"" + paymentText2);
		}
		record_type.close();
		return type;
	}

	/**
	 * Returns an account's totals up to and including date min, with no limit when min is null,
	 * and skips rows whose status is 100 or more. hasNext is the account id matched against
	 * in_payment and out_payment. rowId also routes every query through renameTablesToShared. min
	 * and hasNext are concatenated into the SQL.
	 */
	public CategoryRow sumPaymentTotals(String min, int hasNext,
											   String index, String name, boolean rowId) {
		CategoryRow str = new CategoryRow();
		String next = min != null ? (" AND date<=" + min + " ") : "";
		next += notDoneFilter(null);

		// When name equals index, totals are summed from amount_to_main in one query. Otherwise
		// they come from mount for rows whose currency_code is name, plus the cross-currency
		// corrections below.
		if (name.equals(index)) {
			//Query in a single pass
			Cursor cursor = queryRows(
					" SELECT sum(round(amount_to_main,2)) in_amount,0 out_amount  FROM record_table "
							+ "where in_payment="
							+ hasNext
							+ next

							+ " union all  "
							+ "select 0 in_amount,sum(round(amount_to_main,2)) out_amount  from record_table  "
							+ "where out_payment="
							+ hasNext
							+ next, null, rowId);

			cursor.moveToFirst();

			str.balance = "0";

			int max = cursor.getCount();

			// The union yields two rows, (in, 0) then (0, out), so adding both columns over every
			// row gives inTotal = in and code = out. For example, rows (120, 0) and (0, 45) give
			// 120 and 45, and balance then becomes 75.
			for(int i=0;i<max;i++){
				str.inTotal = MoneyUtils.addDecimal("" + cursor.getDouble(0),// In default currency
						str.inTotal);
				str.code= MoneyUtils.addDecimal("" + cursor.getDouble(1),// In default currency
						str.code);
				cursor.moveToNext();
			}

			str.balance = MoneyUtils.subtractDecimal(str.inTotal, str.code);
		} else {
			// Get currency rate
			ApiRequestParams currency = RecordSyncDb
					.findCurrency(name, database);
			if (currency != null) {
				currency.getApiKey();
			}
			str.balance = "0";
			// Plus amount
			Cursor cursor = queryRows(
					"SELECT  SUM(round(record_table.mount,2)), "
							+ "sum(round(ifnull(in_amount,0),2)) in_amount   FROM record_table "
							+ "WHERE in_payment =  "
							+ hasNext
							+ " AND currency_code = ? " + next, new String[] { name }, rowId);
			cursor.moveToFirst();
			// SUM without GROUP BY always returns exactly one row, so this check never skips. With
			// no matching rows, that row holds NULL.
			if (cursor.getCount() > 0) {
				str.balance = "" + cursor.getDouble(0);
				str.inTotal = "" + cursor.getDouble(0);
			}
			cursor.close();
			// Minus amount
			Cursor record_type = queryRows(
					"SELECT  SUM(round(record_table.mount,2)) , "
							+ "sum(round(ifnull(out_amount,0),2)) out_amount  FROM record_table "
							+ "WHERE out_payment =  "
							+ hasNext
							+ " AND currency_code = ? " + next, new String[] { name }, rowId);
			record_type.moveToFirst();
			if (record_type.getCount() > 0) {
				str.balance = MoneyUtils.subtractDecimal(
						str.balance, "" + record_type.getDouble(0));
				str.code = "" + record_type.getDouble(0);
			}
			record_type.close();
			// Adjust totals for records with foreign currencies
			if (rowId) {
				str = addForeignTotals(min, str, hasNext, name, rowId);
			} else {
				Cursor cursor1 = queryRows("SELECT sum(ifnull(t.in_amount,0)) FROM trans_table t,record_table r where t._id=r._id and t.in_payment="
						+ hasNext
						+ " and r.in_payment="
						+ hasNext
						+ " and t.in_currency=? "
						+ next, new String[] { name }, rowId);
				cursor1.moveToFirst();
				if (cursor1.getCount() > 0) {
					str.balance = MoneyUtils.addDecimal(
							str.balance, "" + cursor1.getDouble(0));
					str.inTotal = MoneyUtils.addDecimal(
							str.inTotal, "" + cursor1.getDouble(0));
				}
				String out_record_type = "SELECT sum(ifnull(t.out_amount,0))"
						+ " FROM trans_table t,record_table r where "
						+ "t._id=r._id and t.out_payment=" + hasNext

						+ " and r.out_payment="
						+ hasNext + " and t.out_currency=? " + next ;
				cursor1.close();
				Cursor cursor3 = queryRows(out_record_type, new String[] { name }, rowId);
				cursor3.moveToFirst();
				if (cursor3.getCount() > 0) {
					str.balance = MoneyUtils.subtractDecimal(
							str.balance, "" + cursor3.getDouble(0));
					str.code = MoneyUtils.addDecimal(str.code, "" + cursor3.getDouble(0)); // Add A>B expense
				}
				cursor3.close();
			}
		}

		return str; // Return totals
	}

	/**
	 * Totals held as decimal strings: inTotal is money into the account, code is money out, and
	 * balance is in minus out.
	 */
	public static class CategoryRow {
		public String code, inTotal, balance;

	}

	/**
	 * Removes, through archiveDeleted keyed by hash_key, an account's opening records: category
	 * SYSTEM of type 10 with subcategory INIT_AMOUNT, with the account on either side.
	 */
	private void deleteInitRecords(int account_id) {
		int category_id = findCategoryId("SYSTEM", 10);
		archiveDeleted("hash_key", "record_table",
				" (in_payment =  "
						+ account_id + " OR out_payment = " + account_id + " )  "
						+ "AND category = "
						+ category_id
						+ " AND sub_category = "
						+ findSubcategoryId(category_id, "INIT_AMOUNT")
						+ "  ", null);
	}

	/**
	 * Creates or replaces an account's opening balance, and does nothing when account_id has no
	 * payment entry. amount_to_main is mount times the currency's rate, or times 1 when the
	 * currency is not found; for example, 200 at rate 0.25 gives 50.
	 */
	public void insertInitialBalance(String mount, String currency_code,
										 int account_id) {
		InvoiceTable account = getPayment(account_id);
		if (account != null) {
			Record record = new Record();
			mount = MoneyUtils.addDecimal(mount, "0");
			// Get default currency rate
			String target = "1";
			ApiRequestParams currency = RecordSyncDb
					.findCurrency(currency_code, database);
			if (currency != null) {
				target = currency.getApiKey();
			}

			// Check if there is already an INIT record
			int short_text = findInitRecordId(account_id);
			// An existing opening record is reloaded so that its _id is kept, and then its row is
			// removed. saveRecord inserts with that same _id, so the old row has to be gone first.
			if (short_text != 0) {
				record = getRecord(short_text);
				record.setCurrencyCode(currency_code);
				record.setAmount(mount);
				record.setAmountToMain(MoneyUtils.multiplyDecimal(mount,
						target));

				deleteInitRecords(account_id);
			}
			record.setAmount(mount);
			record.setAmountToMain(MoneyUtils.multiplyDecimal(mount,
					target));
			record.setCurrencyCode(currency_code);
			// SYSTEM, INIT_AMOUNT and type 10 are what findInitAmountId and deleteInitRecords
			// search for, so they must change together.
			record.setCategoryName("SYSTEM");
			record.setSubcategoryName("INIT_AMOUNT");
			record.setRemark("");
			record.setDate("10100101");
			record.setOutPaymentName("");
			record.setOutPaymentId(0);
			record.setType(10);
			record.setInPaymentId(account_id);
			record.setInPaymentName(account.getName(0));

			if (account.getRemark(0) != null) {
				// saveRecord stores the in-payment note as hash_key, tying the record to the
				// account's remark.
				record.setInPaymentNote(account.getRemark(0));
			}
			saveRecord(record);
		}
	}

	private int findInitRecordId(int account_id) {
		return findInitAmountId(account_id, false);
	}

	/**
	 * Returns the _id of the first matching opening record, or 0 when none exists. record is
	 * passed on to the lookups and as isOldDb to queryRows.
	 */
	public int findInitAmountId(int account_id, boolean record) {
		int out_payment = 0;
		int category_id = findCategoryIdByCode("SYSTEM", 10, record);
		Cursor cursor = queryRows(
				"SELECT _id FROM record_table WHERE (in_payment =  "
						+ account_id + " OR out_payment = " + account_id + " )  "
						+ "AND category = "
						+ category_id
						+ " AND sub_category = "
						+ findSubcategoryIdByFlag(category_id, "INIT_AMOUNT", record)
						+ "  ", null, record);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			out_payment = cursor.getInt(0);
			cursor.close();
		}
		return out_payment;
	}

	/**
	 * Because this is static, every DatabaseManager instance shares this connection.
	 */
	private static SQLiteDatabase database;


	/**
	 * Inserts a new row, first resolving names to ids and creating any missing category,
	 * subcategory, account, payee or period. A nonzero getId is written as _id. Subcategory and
	 * payment names must be non-null, and getCategoryPhotoPath must be non-null when the category
	 * is new.
	 */
	public void saveRecord(Record record) {
		int payment = record.getId();
		String paymentId = record.getAmount();
		String paymentName = record.getAmountToMain();
		String categoryCode = record.getCategoryName();
		String subcategoryName = record.getSubcategoryName();
		String inPaymentName = record.getInPaymentName();
		String outPaymentName = record.getOutPaymentName();
		String paymentCurrencyCode = record.getReference();
		String recordRemark = record.getExtra();
		double recordLocationLong = record.getLatitude();
		double recordLocationLatitude = record.getLongitude();
		int status = record.getType();

		if (record.getStartTime() == 0 && paymentCurrencyCode != null && !paymentCurrencyCode.equals("")) {
			TimestampedText recordCarrier = findProjectByName(paymentCurrencyCode);
			if (recordCarrier == null) {
				record.setEndTime(saveProject(new TimestampedText(0L, paymentCurrencyCode)));
			} else {
				record.setStartTime((long)recordCarrier.getTimestamp());
			}
		}

		// For types other than 30, the payee is resolved by the getExtra name and created when
		// absent.
		if (status == 30) {
			record.setEndTime(0L);
		} else if (record.getEndTime() == 0 && recordRemark != null && !recordRemark.equals("")) {
			PartyRecord recordDebt = findPayee(recordRemark);
			if (recordDebt == null) {
				record.setEndTime(savePayee(new PartyRecord(0L, recordRemark, 0)));
			} else {
				record.setEndTime((long)recordDebt.getId());
			}
		}

		int camera_view_image = record.getCategoryId();
		// New ids are read back by name after each insert, so that lookup must find the row just
		// written.
		if (camera_view_image == 0) {
			camera_view_image = findCategoryId(categoryCode, status);
			if (camera_view_image == 0) {
				String photoPath = record.getCategoryPhotoPath();
				insertCategory(categoryCode, status, photoPath.equals("") ? "" : photoPath);
				camera_view_image = findCategoryId(categoryCode, status);
			}
		}
		int core_photos_num = record.getSubcategoryId();
		if (core_photos_num == 0 && !subcategoryName
				.equals("")) {
			core_photos_num = findSubcategoryId(camera_view_image,
					subcategoryName);
			if (core_photos_num == 0) {
				insertSubcategory(camera_view_image, subcategoryName, null);
				core_photos_num = findSubcategoryId(
						camera_view_image, subcategoryName);
			}
		}
		int inPaymentId = record.getInPaymentId();
		int outPaymentId = record.getOutPaymentId();
		if (inPaymentId == 0 && !inPaymentName.equals("")) {
			inPaymentId = findPaymentId(inPaymentName);
			if (inPaymentId == 0) {
				insertPayment(new InvoiceDetail(0, inPaymentName, "0", null));
				inPaymentId = findPaymentId(inPaymentName);
				record.setInPaymentId(inPaymentId);
			}
		}
		if (outPaymentId == 0
				&& !outPaymentName.equals("")) {
			outPaymentId = findPaymentId(outPaymentName);
			if (outPaymentId == 0) {
				insertPayment(new InvoiceDetail(0, outPaymentName, "0", null));
				outPaymentId = findPaymentId(outPaymentName);
				record.setOutPaymentId(outPaymentId);
			}
		}
		ContentValues cv = new ContentValues();
		if (record.getPaymentMethod() != null) {
			if (record.getPeriodId() == 0) {
				// Add period if doesn't exists
				long paymentId2 = savePeriod(record.getPaymentMethod());
				if (paymentId2 > 0) {
					cv.put("period", paymentId2);
				}
			} else {
				// If period exists, check if already exists in period table
				if(findPeriodById(record.getPeriodId())==null){
					savePeriod(record.getPaymentMethod());
				}
				cv.put("period", record.getPeriodId());
			}
		}
		if (payment != 0) {
			cv.put("_id", payment);
		}

		cv.put("mount", paymentId);

		cv.put("category", camera_view_image);

		cv.put("currency_code", record.getCurrencyCode());
		cv.put("amount_to_main", paymentName);

		cv.put("date", record.getDate());

		cv.put("remark", record.getRemark());

		cv.put("location_long", recordLocationLong);

		cv.put("location_latitude", recordLocationLatitude);

		String recordDateTime = record.getTimeText();
		if(recordDateTime != null) {
			cv.put("record_time", recordDateTime);
		}else{
			cv.putNull("record_time");
		}

		String recordInvoice = record.getReceiptNum();
		if(recordInvoice != null) {
			cv.put("receipt_num", recordInvoice);
		}else{
			cv.putNull("receipt_num");
		}

		// A flags value of 0 is stored as NULL, which the status filters read as 0 anyway.
		int recordUid = record.getFlags();
		if(recordUid != 0) {
			cv.put("status", recordUid);
		}else{
			cv.putNull("status");
		}
		if(record.getTypeCode()!=0) {
			cv.put("fee", record.getTypeCode());
		}
		//Insert the Id if not 0
		if(record.getStartTime()!=0) {
			cv.put("project", record.getStartTime());
		}
		if(record.getEndTime()!=0) {
			cv.put("payee", record.getEndTime());
		}
		if(record.getInPaymentNote() != null && !record.getInPaymentNote().equals("")) {
			cv.put("hash_key", record.getInPaymentNote());
		}

		if(core_photos_num!=0) {
			cv.put("sub_category", core_photos_num);
		}
		if(inPaymentId!=0) {
			cv.put("in_payment", inPaymentId);
		}
		if(outPaymentId!=0) {
			cv.put("out_payment", outPaymentId);
		}
		// The resolved account ids are set on the record first, so resolveCurrencyAmounts and
		// insertTransaction receive them rather than 0 for accounts given only by name.
		record.setInPaymentId(inPaymentId);
		record.setOutPaymentId(outPaymentId);
		record = resolveCurrencyAmounts(record);
		if(record.getTag() != null) {
			cv.put("in_currency", record.getTag());
		}else{
			cv.putNull("in_currency");
		}

		if(record.getCategoryCode() != null) {
			cv.put("in_amount", record.getCategoryCode());
		}else{
			cv.putNull("in_amount");
		}

		if(record.getLabel() != null) {
			cv.put("out_currency", record.getLabel());
		}else{
			cv.putNull("out_currency");
		}

		if(record.getMemo() != null) {
			cv.put("out_amount", record.getMemo());
		}else{
			cv.putNull("out_amount");
		}

		database.insert("record_table", null, cv);

		//Insert transaction
		insertTransaction(record);
		// Account totals change only when isUnderLimit holds. false applies the record, while
		// deleteRecord and updateRecord pass true for a record being removed or replaced.
		if ((record.isUnderLimit())) {
			updatePaymentTotals(record, false);
		}
	}

	public boolean hasCard(String cardNo) {
		return RecordSyncDb.recordExists(database, "carrier_table", "card_no", cardNo);
	}

	public void insertCard(Card card) {
		ContentValues values = new ContentValues();
		values.put("card_no", card.cardNo);
		values.put("card_encrypt", card.cardEncrypt);
		values.put("card_name", card.cardName);
		values.put("card_type", card.cardType.getCode());
		values.put("status", card.status);
		values.put("auto_sync", card.autoSync);
		values.put("sync_day", card.syncDay);
		values.put("category_hash_key", card.category.getMemo());
		values.put("subcategory_hash_key", card.subcategory.getMemo());
		values.put("payment_hash_key", card.getAccountMemo());
		values.put("order_no", 1000);
		// insertOrThrow raises SQLiteConstraintException on a constraint clash; migrateLegacyCards
		// relies on this to fall back to updateCard. New cards get order_no 1000.
		database.insertOrThrow("carrier_table", null, values);
	}

	public void updateCard(Card card) {
		ContentValues values = new ContentValues();
		values.put("card_no", card.cardNo);
		values.put("card_encrypt", card.cardEncrypt);
		values.put("card_name", card.cardName);
		values.put("card_type", card.cardType.getCode());
		values.put("status", card.status);
		values.put("auto_sync", card.autoSync);
		values.put("sync_day", card.syncDay);
		values.put("category_hash_key", card.category.getMemo());
		values.put("subcategory_hash_key", card.subcategory.getMemo());
		values.put("payment_hash_key", card.getAccountMemo());
		String[] whereArgs = new String[]{card.cardNo};
		// Matched by card_no; order_no is left as stored.
		database.update("carrier_table", values, "card_no=?", whereArgs);
	}

	public void deleteCard(String cardNo) {
		archiveDeleted("card_no", "carrier_table", "card_no=?", new String[]{cardNo});
	}

	public Card[] listAllCards() {
		return queryCards((String)null);
	}

	public Card[] listAutoSyncCards() {
		return queryCards("auto_sync>0");
	}

	public Card[] listCardsByPayment(int paymentId) {
		String selection = "payment_hash_key=?";

		// Cards link to an account through the account's remark, stored as payment_hash_key, so
		// getPayment must find paymentId.
		return queryCards(selection, new String[]{getPayment(paymentId).getRemark(0)});
	}

	public Card[] queryCards(String selection) {
		return queryCards(selection, null);
	}

	private Card[] queryCards(String selection, String[] selectionArgs) {
		// A single projection entry lists all columns, and the cursor indexes below follow its
		// order.
		String[] projection = new String[]{"card_no,card_encrypt,card_name,card_type,status,auto_sync,sync_day,category_hash_key,subcategory_hash_key,payment_hash_key"};
		Cursor c = database.query("carrier_table", projection, selection, selectionArgs, null, null, "order_no");
		c.moveToFirst();
		Card[] cards = new Card[c.getCount()];

		for(int i = 0; i < c.getCount(); ++i) {
			PaymentSubcategory pct = PaymentSubcategory.fromCode(c.getString(3));
			// An unmatched category key falls back to CATEGORY_EINVOICE, and an unmatched
			// subcategory key falls back to the one keyed by the card type.
			InvoiceRecord category = this.findCategoryByCode(c.getString(7));
			if (category == null) {
				category = this.findCategoryByCode("CATEGORY_EINVOICE");
			}

			InvoiceRecord subcategory = this.findCategoryByHashKey(c.getString(8));
			if (subcategory == null) {
				subcategory = this.findCategoryByHashKey(pct.getKey());
			}

			cards[i] = new Card(c.getString(0), c.getString(1), c.getString(2), pct, c.getInt(4), c.getInt(5) > 0, c.getInt(6), category, subcategory, this.getPaymentByHash(c.getString(9)).getItem(0));
			c.moveToNext();
		}

		c.close();
		return cards;
	}

	/**
	 * Turns each kind 3 account into a card. Weight 2 maps to PHONE_BAR_CODE and any other weight
	 * to EASY_CARD, with sync day 7 and auto sync off. A constraint clash on insert updates by
	 * card_no instead.
	 */
	public void migrateLegacyCards() {
		InvoiceTable accounts = queryPaymentList(" AND payment_table.kind=?", new String[]{"3"}, false);

		for(int i = 0; i < accounts.getSize(); ++i) {
			InvoiceDetail account = accounts.getItem(i);
			PaymentSubcategory pct = PaymentSubcategory.EASY_CARD;
			if (account.weight == 1) {
				pct = PaymentSubcategory.EASY_CARD;
			} else if (account.weight == 2) {
				pct = PaymentSubcategory.PHONE_BAR_CODE;
			}

			Card card = new Card(account.origin, account.grade, account.itemName, pct, 0, false, 7, this.findCategoryByCode("CATEGORY_EINVOICE"), this.findCategoryByHashKey(pct.getKey()), account);

			try {
				this.insertCard(card);
			} catch (SQLiteConstraintException ex) {
				this.updateCard(card);
			}

			account.quantity = 1;
			this.updatePayment(account, account.itemName);
		}

	}

	/**
	 * Totals are reversed before removal while the stored row is still readable; an unknown id
	 * does nothing.
	 */
	public void deleteRecord(int payment) {
		Record record = getRecord(payment);
		if(record!=null) {
			if ((record.isUnderLimit())) {
				updatePaymentTotals(record, true);
			}
			archiveDeleted("hash_key", "record_table", "_id = " + payment, null);
			// DELETE TRANSACTION
			deleteTransaction(payment);
		}
	}

	public void updateRecord(Record record) {

		int recordId = record.getId();
		// This is read before the update so that the old amounts can be reversed afterwards.
		Record oldRecord = getRecord(recordId);

		String amt1 = record.getAmountToMain();
		int in_payment = record.getInPaymentId();
		int out_payment = record.getOutPaymentId();
		long startTime = record.getStartTime();
		long endTime = record.getEndTime();
		int type = record.getTypeCode();

		ContentValues cv = new ContentValues();

		cv.put("mount", record.getAmount());

		cv.put("amount_to_main", amt1);

		// CATEGORY
		String categoryCode = record.getCategoryName();
		String subcategoryName = record.getSubcategoryName();
		int recordType = record.getType();
		int categoryId = findCategoryId(categoryCode, recordType);
		int parentCategoryId = record.getCategoryId();
		// CHECK IF CATEGORY EXISTS
		if (parentCategoryId == 0) {
			parentCategoryId = findCategoryId(categoryCode, recordType);
			if (parentCategoryId == 0) {
				insertCategory(categoryCode,recordType, "");
				parentCategoryId = findCategoryId(categoryCode, recordType);
			}
		}
		// An empty category, subcategory, date or currency leaves that column as stored. Zero
		// account, fee, project or payee ids clear their columns to NULL.
		if (!record.getCategoryName().equals(""))
			cv.put("category", categoryId);

		// SUBCATEGORY
		int subcategoryId = record.getSubcategoryId();
		// CHECK IF SUBCATEGORY EXISTS
		if (subcategoryId == 0 && !record.getSubcategoryName().equals("")) {
			subcategoryId = findSubcategoryId(parentCategoryId,
					subcategoryName);
			if (subcategoryId == 0) {
				insertSubcategory(parentCategoryId,
						subcategoryName, null);
				subcategoryId = findSubcategoryId(parentCategoryId,
						subcategoryName);
			}
		}
		if (!record.getSubcategoryName().equals(""))
			cv.put("sub_category", subcategoryId);

		// DATE
		if (!record.getDate().equals("")) {
			cv.put("date", record.getDate());
		}

		String recordDateTime = record.getTimeText();
		if(recordDateTime != null) {
			cv.put("record_time", recordDateTime);
		}else{
			cv.putNull("record_time");
		}

		int recordUid = record.getFlags();
		if(recordUid != 0) {
			cv.put("status", recordUid);
		}else{
			cv.putNull("status");
		}

		String recordInvoice = record.getReceiptNum();
		if(recordInvoice != null) {
			cv.put("receipt_num", recordInvoice);
		}else{
			cv.putNull("receipt_num");
		}

		// PAYMENT/ PLUS
		if (in_payment != 0) {
			cv.put("in_payment", in_payment);
		} else {
			cv.putNull("in_payment");
		}

		// PAYMENT/ MINUS
		if (out_payment != 0) {
			cv.put("out_payment", out_payment);
		} else {
			cv.putNull("out_payment");
		}

		// PERIOD
		PeriodInfo payment = record.getPaymentMethod();
		if (payment != null) {
			if (record.getPeriodId() == 0) {
				payment.setStartDate(record.getDate());
				// A new period starts on the record's date.
				cv.put("period", savePeriod(payment));
			} else {
				updatePeriod(record.getPeriodId(),
						record.getPaymentMethod());
			}
		} else {
			cv.putNull("period");
		}

		// REMARK
		cv.put("remark", record.getRemark());

		// CURRENCY_CODE
		if (!record.getCurrencyCode().equals(""))
			cv.put("currency_code", record.getCurrencyCode());


		if(type!=0){
			cv.put("fee", type);
		}else{
			cv.putNull("fee");
		}

		//Insert the Id if not 0
		if(startTime!=0) {
			cv.put("project", startTime);
		}else{
			cv.putNull("project");
		}
		// No payee for type 30 records
		if(record.getType() == 30 || endTime==0){
			cv.putNull("payee");
		}else{
			cv.put("payee", endTime);
		}

		record = resolveCurrencyAmounts(record);
		if(record.getTag() != null) {
			cv.put("in_currency", record.getTag());
		}else{
			cv.putNull("in_currency");
		}

		if(record.getCategoryCode() != null) {
			cv.put("in_amount", record.getCategoryCode());
		}else{
			cv.putNull("in_amount");
		}

		if(record.getLabel() != null) {
			cv.put("out_currency", record.getLabel());
		}else{
			cv.putNull("out_currency");
		}

		if(record.getMemo() != null) {
			cv.put("out_amount", record.getMemo());
		}else{
			cv.putNull("out_amount");
		}

		String whereClause = "_id = " + recordId;
		int h = database.update("record_table", cv, whereClause,
				null);

		// This runs only when a row was updated: the old record is reversed first, then the new
		// one is applied.
		if (h > 0) {

			// Update payment database
			if ((oldRecord.isUnderLimit())) {
				updatePaymentTotals(oldRecord, true);
			}
			// A record that has a period id but no payment method loses its period.
			if(record.getPeriodId()!=0 ){
				if (record.getPaymentMethod()==null){
					deletePeriod(record.getPeriodId());
				}
			}

			//Insert transaction
			insertTransaction(record);
			if ((record.isUnderLimit())) {
				updatePaymentTotals(record, false);
			}
		}
	}


	/**
	 * Returns the highest _id plus one, or "1" for an empty table; for example, a highest id of 41
	 * gives "42". The id is not reserved, so repeated calls before a save return the same value.
	 */
	public String nextRecordId() {
		Cursor cursor = database.query("record_table",
				new String[] { "_id" }, null, null, null, null, "_id DESC", "1");
		cursor.moveToFirst();
		String last_id = cursor.getCount() == 0 ? "1" : String.valueOf(cursor.getInt(0) + 1);
		cursor.close();
		return last_id;
	}

	public InvoiceRecord[] listCategories() {
		// Hidden categories are left out, and the constructor arguments follow the selected column
		// order.
		String sqlQuery = "SELECT _id,category,type,photo_path,hash_key FROM category_table WHERE hidden = 0";
		Cursor cursor = database.rawQuery(sqlQuery, null);
		cursor.moveToFirst();
		int size = cursor.getCount();
		InvoiceRecord[] categories = new InvoiceRecord[size];
		for (int i = 0; i < size; i++) {
			categories[i] = new InvoiceRecord((cursor.getInt(0)),
					cursor.getString(1), cursor.getInt(2), cursor.getString(3),cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return categories;
	}

}

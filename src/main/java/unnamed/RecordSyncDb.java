/*
 * Static helpers over an Android SQLite database: they insert and delete rows from JSON arrays,
 * copy newer or missing rows from one table into another while keeping update_time and sync_time
 * stamps, reset sync bookkeeping, manage the default currency and read joined record rows.
 * syncTables is the main merge path: in one transaction it stamps sync_time, rewrites reference
 * columns from hash keys to local ids, then runs pullUpdates and insertMissingRows in that order.
 * The currency helpers share the static MoneyUtils.currencyCode and MoneyUtils.cachedValue, which
 * getBaseRate fills lazily. readRecord depends on the exact column order built by
 * recordSelectPrefix and recordFromClause.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.StringTokenizer;

import unnamed.DatabaseManager.DatabaseHelper;
import unnamed.DatabaseManager.TextTriple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSyncDb {

	/**
	 * SQL expression for the current local time, spliced into statements as text.
	 */
	public static String localTimeSql = " (datetime('now','localtime')) ";

	/**
	 * Deletes, one execution per array element, the row whose idColumn equals that element's
	 * idColumn field. No transaction is used, so rows deleted before a JSONException stay deleted
	 * and the remaining elements are skipped.
	 */
	public static void deleteRows(SQLiteDatabase mDb, JSONArray parray,
			String table, String idColumn) {
		if ((parray != null) && (parray.length() > 0)) {

			String sql = "DELETE FROM " + table + " WHERE " + idColumn + "=?";

			SQLiteStatement stmt = mDb.compileStatement(sql);
			try {
				for (int i = 0; i < parray.length(); i++) {
					stmt.bindString(1, parray.getJSONObject(i)
							.getString(idColumn));
					stmt.execute();
				}

				stmt.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * All rows go in one transaction, so any exception, such as a missing key, is printed and
	 * rolls back every row. local_columns[i] is filled from the JSON field cloud_columns[i], so
	 * cloud_columns needs at least as many entries; exclude_columns are read and stored under the
	 * same name.
	 */
	public static void insertRows(SQLiteDatabase mDb, JSONArray parray,
			String table, String[] local_columns, String[] cloud_columns,
			String[] exclude_columns) {
		String columns = "";
		String values = "";

		if ((parray != null) && (parray.length() > 0)) {

			mDb.beginTransaction();
			try {
				for (int i = 0; i < local_columns.length; i++) {
					if (i > 0) {
						columns += ",";
						values += ",";
					}

					// Example: local {name, update_time} and exclude {user_id} give insert into t
					// (name,update_time,user_id) values(?,datetime(?,'localtime'),?).
					if (local_columns[i].equals("update_time")) {
						values += "datetime(?,'localtime')";
					} else
						values += "?";
					columns += local_columns[i];
				}

				if (exclude_columns != null) {
					for (int i = 0; i < exclude_columns.length; i++) {
						// A comma is needed before the first excluded column only when local
						// columns were already written.
						if ((i > 0) || (local_columns.length > 0)) {
							columns += ",";
							values += ",";
						}

						columns += exclude_columns[i];
						values += "?";

					}
				}

				String sql = "insert into " + table + " (" + columns
						+ ") values(" + values + ")";

				SQLiteStatement stmt = mDb.compileStatement(sql);

				for (int j = 0; j < parray.length(); j++) {
					JSONObject jobject = parray.getJSONObject(j);
					for (int i = 0; i < local_columns.length; i++) {
						String value = jobject.getString(cloud_columns[i]);

						// The text null in any letter case is stored as SQL NULL rather than as a
						// string.
						if ((value != null) && (!value.equalsIgnoreCase("null"))) {
							stmt.bindString(i + 1, value);
						} else {
							stmt.bindNull(i + 1);
						}
					}

					if (exclude_columns != null) {
						for (int i = 0; i < exclude_columns.length; i++) {

							String value = jobject.getString(exclude_columns[i]);


							if ((value != null)
									&& (!value.equalsIgnoreCase("null"))) {
								stmt.bindString(local_columns.length + i + 1,
										value);
							} else {
								stmt.bindNull(local_columns.length + i + 1);
							}
						}
					}


					stmt.executeInsert();
				}
				stmt.close();

				mDb.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				mDb.endTransaction();
			}

		}
	}

	/**
	 * Returns false, with every change rolled back, if any step throws; the exception itself is
	 * dropped. referTables[i] must pair with referColumns[i].
	 */
	public static boolean syncTables(SQLiteDatabase mDb, String table,
			String idColumn, String[] columns, String[] referColumns,
			String[] referTables, int user_id, String update,
			KeyValueStore logger) {
		boolean result = true;

		mDb.beginTransaction();

		try {

			String usersql = "";
			// A user_id of zero or below selects rows whose user_id is null. This filter only
			// governs the reference rewrite; pullUpdates and insertMissingRows are called with 0
			// and so match null user_id rows.
			if (user_id > 0)
				usersql = " user_id =" + user_id;
			else
				usersql = " user_id is null ";

			// Every row of the table, whatever its user, gets the current local time as sync_time
			// before the merge.
			mDb.execSQL("update " + table
					+ " set sync_time=(datetime('now','localtime'))  ");

			String[] condestion_columns;

			if (referColumns != null) {
				condestion_columns = new String[columns.length
						+ referColumns.length];
				for (int i = 0; i < referColumns.length; i++) {
					// Each reference column holds a hash_key of the referred table and is replaced
					// by that row's _id; with no match the subquery yields NULL and the column
					// becomes NULL.
					String sql = "update " + table + " set " + referColumns[i]
							+ " = (select _id from " + referTables[i]
							+ " where " + table + "." + referColumns[i] + "="
							+ referTables[i] + ".hash_key and " + usersql
							+ " ) where " + usersql;

					mDb.execSQL(sql);
					condestion_columns[i] = referColumns[i];
				}

				for (int i = 0; i < columns.length; i++) {
					condestion_columns[i + referColumns.length] = columns[i];
				}

			} else
				condestion_columns = columns;

			// The same table is passed as source and target; includeCurrentTime true turns the
			// update_time comparison into >=.
			pullUpdates(mDb, table, table, condestion_columns, idColumn, null,
					logger, true, 0, update);

			// Rows whose sync_time, or syncTime when null, sorts after the fixed 2000-01-01 bound
			// are copied if their id is absent among null user_id rows.
			insertMissingRows(mDb, table, table, condestion_columns, idColumn,
					null, "2000-01-01 00:00:00", false, 0, update);

			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			result = false;
		} finally {
			mDb.endTransaction();
		}
		return result;
	}

	/**
	 * Copies column values, update_time and syncTime from cloudTable rows onto localTable rows
	 * with the same id when the cloud update_time is later, or not earlier with
	 * includeCurrentTime. A failure on one row is printed and the loop moves to the next row.
	 */
	private static void pullUpdates(SQLiteDatabase db, String localTable,
			String cloudTable, String[] columns, String idColumn,
			String groupByColumns, KeyValueStore logger,
			boolean includeCurrentTime, int user_id, String syncTime) {
		String usersql = "";
		if (user_id != 0)
			usersql = " = " + user_id + " ";
		else
			usersql = " is null ";

		String onDate = ">";
		if (includeCurrentTime)
			onDate = ">=";

		String columnsToSelect = "";

		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				columnsToSelect += ",";
			columnsToSelect += "a." + columns[i];
		}

		// Selected columns come first, then update_time at index columns.length and the id at
		// columns.length + 1; for three columns that is index 3 and index 4.
		String sql = "select " + columnsToSelect + ",a.update_time,a."
				+ idColumn + " from " + cloudTable + " a," + localTable
				+ " b  where b.user_id " + usersql + " and a." + idColumn
				+ "=b." + idColumn + " and a.update_time" + onDate
				+ "b.update_time ";

		Cursor local = db.rawQuery(sql, null);

		local.moveToFirst();

		int rowsToCheck = local.getCount();

		String keyValuePrefix = "";
		if (logger != null) {
			// The logger text is read once and prefixes every progress entry, written as prefix,
			// row index and total, such as prefix 3/10.
			keyValuePrefix = logger.read();
		}

		int columnCount = columns.length;

		for (int i = 0; i < rowsToCheck; i++) {
			try {
				ContentValues tmpvalues = new ContentValues();
				tmpvalues.clear();
				for (int j = 0; j < columnCount; j++) {
					String retrievedValue = local.getString(j);
					if (retrievedValue != null) {
						tmpvalues.put(columns[j], retrievedValue);
					} else {
						tmpvalues.putNull(columns[j]);
					}
				}

				// update time
				tmpvalues.put("update_time", local.getString(columnCount));
				// syncTime
				tmpvalues.put("sync_time", syncTime);

				// ID Column
				try {
					String strID = local.getString(columnCount + 1);
					// The id column is cast to text so it compares with the string read from the
					// cursor.
					db.update(localTable, tmpvalues,
							"cast(" + idColumn + " as text)=? and user_id "
									+ usersql, new String[] { strID });

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (logger != null)
					logger.writeEntry(keyValuePrefix + " " + i + "/"
							+ rowsToCheck, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
			local.moveToNext();
		}

		local.close();

		// For a ||-joined expression such as code||name, local rows whose joined value exists in
		// cloudTable take the matching cloud row's id; the expression becomes b.code||b.name and
		// localTable.code||localTable.name.
		if (groupByColumns != null) {
			String idlfix = "b."
					+ groupByColumns.replace("||", "||b.");
			String idrfix = localTable + "."
					+ groupByColumns.replace("||", "||" + localTable + ".");
			db.execSQL("update " + localTable + " set " + idColumn
					+ " = (select " + idColumn + " from " + cloudTable + " b"
					+ " where " + idlfix + "=" + idrfix + " )"
					+ " ,update_time=update_time,sync_time='" + syncTime
					+ "' where " + localTable + ".user_id " + usersql + " and "
					+ groupByColumns + " in ( select " + groupByColumns
					+ " from " + cloudTable + ")");
		}
	}

	/**
	 * Inserts cloudTable rows whose id is absent among local rows of the given user and whose
	 * sync_time, or syncTime when null, sorts after time; inserted rows get syncTime where
	 * sync_time was null.
	 */
	private static void insertMissingRows(SQLiteDatabase db,
			String localTable, String cloudTable, String[] columns,
			String idColumn, String groupByColumns, String time,
			boolean update_sync_time, int user_id, String syncTime) {

		String usersql = "";
		if (user_id != 0)
			usersql = " = " + user_id + " ";
		else
			usersql = " is null ";

		if (update_sync_time)
			db.execSQL("update "+localTable+" set sync_time=(datetime('now','localtime')) where sync_time is null ");
		
		String groupCondition = "";
		// With a group expression, cloud rows whose joined value already exists in localTable are
		// skipped too.
		if (groupByColumns != null)
			groupCondition = " and " + groupByColumns + " not in (select "
					+ groupByColumns + " from " + localTable + " )";

		String columnString = "";

		for (int i = 0; i < columns.length; i++) {
			if (i == 0)
				columnString = columns[i];
			else
				columnString += "," + columns[i];
		}

		// time is bound as a parameter, but syncTime is written into the SQL between quotes, so it
		// must not contain a quote.
		String sql = "insert into " + localTable + "( " + columnString
				+ ",update_time,sync_time," + idColumn + " ) " + " select "
				+ columnString + ",update_time,ifnull(sync_time,'"+syncTime+"'),"
				+ idColumn + " from " + cloudTable + "   where ifnull(sync_time,'"+syncTime+"')>? and "
				+ idColumn + " not in (select " + idColumn + " from "
				+ localTable + " where user_id " + usersql + " ) " + groupCondition;

		db.execSQL(sql, new String[] { time });

	}

	/**
	 * Returns the first currency_table row with sequence_status 0, or null when none exists; the
	 * third constructor argument is always 1.
	 */
	public static ApiRequestParams getDefaultCurrency(SQLiteDatabase db) {
		ApiRequestParams currency = null;
		Cursor c = db.rawQuery(
				"SELECT currency_code,rate,currency_remark,flag_path FROM currency_table WHERE sequence_status = 0",
				null);
		c.moveToFirst();
		if (c.getCount() != 0) {
			String currencyCode = c.getString(0);
			String rate = c.getString(1);
			String remark = c.getString(2);
			String flagPath = c.getString(3);
			currency = new ApiRequestParams(currencyCode, rate, "1", remark,
					flagPath);
		}
		c.close();
		return currency;
	}

	/**
	 * Copies every pref_table key and value into the default shared preferences as strings,
	 * committing each entry separately.
	 */
	public static void copyPreferences(SQLiteDatabase db, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		Cursor c = db.rawQuery("SELECT key,value FROM pref_table", null);
		c.moveToFirst();

		int rowsToCheck = c.getCount();

		for (int i = 0; i < rowsToCheck; i++) {
			String key = c.getString(0);
			String value = c.getString(1);
			sp.edit().putString(key, value).commit();
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * With no default row the shared values fall back to USD and 1; otherwise the default row is
	 * queried a second time to read getDeviceId.
	 */
	public static void initDefaultCurrency(SQLiteDatabase db) {
		ApiRequestParams cur = getDefaultCurrency(db);
		if (cur == null) {
			MoneyUtils.currencyCode = "USD";
			MoneyUtils.cachedValue = "1";
		} else {
			MoneyUtils.currencyCode = cur.getEndpoint();
			MoneyUtils.cachedValue = getDefaultCurrency(db).getDeviceId();
		}
	}

	/**
	 * Loads the default currency only while MoneyUtils.cachedValue is null; later calls return the
	 * cached value without a query.
	 */
	public static String getBaseRate(SQLiteDatabase db) {
		if (MoneyUtils.cachedValue == null)
			initDefaultCurrency(db);
		return MoneyUtils.cachedValue;
	}

	/**
	 * Returns null for an unknown code; the third constructor argument is MoneyUtils.divideToPlain
	 * of the cached base value and the row's rate.
	 */
	public static ApiRequestParams findCurrency(String currencyCode,
			SQLiteDatabase db) {
		ApiRequestParams currency = null;

		String base = getBaseRate(db);

		Cursor c = db
				.rawQuery(
						"SELECT currency_code,rate,currency_remark,flag_path FROM currency_table WHERE currency_code = ?",
						new String[] { String.valueOf(currencyCode) });
		c.moveToFirst();

		if (c.getCount() > 0) {
			String rate = c.getString(1);
			currency = new ApiRequestParams(c.getString(0), rate,
					MoneyUtils.divideToPlain(base, rate), c.getString(2),
					c.getString(3));
		}
		c.close();

		return currency;

	}

	/**
	 * Order matters: trans_table amounts in the before currency first save the current
	 * amount_to_main, then each record is reconverted by its currency, and last, records whose
	 * trans_table in_currency or out_currency equals after take that stored amount; out_currency
	 * runs second, so it wins when both match.
	 */
	public static void convertAmounts(SQLiteDatabase db, String after,

	String before, String base) {
		db.execSQL("update trans_table "
				+ " set in_amount=(select amount_to_main "
				+ " from record_table "
				+ " where record_table._id=trans_table._id) "
				+ " WHERE in_currency=?", new Object[] { String.valueOf(before) });

		db.execSQL("update trans_table "
				+ " set out_amount=(select amount_to_main "
				+ " from record_table "
				+ " where record_table._id=trans_table._id) "
				+ " WHERE out_currency=?", new Object[] { String.valueOf(before) });

		Cursor c = db
				.rawQuery(
						"SELECT record_table.currency_code FROM record_table GROUP BY record_table.currency_code",
						null);

		int recordCount = c.getCount();

		c.moveToFirst();

		for (int i = 0; i < recordCount; i++) {

			String currencyCode = c.getString(0);

			// The rate is concatenated into the UPDATE text, so it must be a plain numeric
			// literal.
			String rate = MoneyUtils.divideToPlain(base, findCurrency(
					currencyCode, db).getDeviceId());
			Log.d(currencyCode, rate);

			String cmd = "UPDATE record_table "
					+ "SET amount_to_main =  cast(record_table.mount as real)"
					+ " * " + rate + " , update_time=update_time "
					+ " WHERE currency_code = ?";
			SQLiteStatement stmt = db.compileStatement(cmd);
			stmt.bindString(1, String.valueOf(currencyCode));
			stmt.execute();
			c.moveToNext();
		}

		c.close();

		db.execSQL("update record_table "
				+ "set amount_to_main=(select in_amount "
				+ "from trans_table where record_table._id=trans_table ._id) "
				+ "WHERE _id in ( " + "SELECT _id " + " FROM trans_table "
				+ " where in_currency=?" + " )", new Object[] { String.valueOf(after) });

		db.execSQL("update record_table "
				+ "set amount_to_main=(select out_amount "
				+ " from trans_table "
				+ " where record_table._id=trans_table ._id) "
				+ " WHERE _id in ( " + "SELECT _id " + " FROM trans_table "
				+ "where out_currency=?" + " )", new Object[] { String.valueOf(after) });

	}

	/**
	 * Matches the image row whose hash_key equals the item's file name.
	 */
	public static void updateImageUrl(SQLiteDatabase db, TransferItem item) {
		String sql = "UPDATE image_table SET local_update_time = "
				+ " (datetime('now','localtime')) "
				+ ",update_time = update_time,url = ?"
				+ " WHERE hash_key = ?";

		db.execSQL(sql, new Object[] { String.valueOf(item.getUrl()),
				String.valueOf(item.getFileName()) });
	}

	/**
	 * code holds the key, flagPath the update_time and name the value; returns null when the key
	 * has no row.
	 */
	public static TextTriple getPref(String key, SQLiteDatabase db) {

		TextTriple item = null;
		Cursor c = db.rawQuery(
				"SELECT update_time,value FROM pref_table WHERE key = ?",
				new String[] { key });

		c.moveToFirst();
		int toDoCount = c.getCount();

		for (int i = 0; i < toDoCount; i++) {

			item = new TextTriple();
			item.code = key;
			item.flagPath = c.getString(0);
			item.name = c.getString(1);

		}
		c.close();

		return item;
	}

	/**
	 * Makes every row look unsynced: long hash keys are shortened, sync_time is cleared on ten
	 * tables, delete_table and sync_table are emptied, then the helper recreates triggers and
	 * rebuilds the shared tables in that order.
	 */
	public static void resetSyncState(SQLiteDatabase db, DatabaseHelper dbhelper) {

		try {
			// Unsynced records whose hash_key exceeds 255 characters get a short prefix joined to
			// their date by an underscore; a failure is printed and the reset continues.
			db.execSQL("update record_table set hash_key=substr(hash_key,0,32)||'_'||date where length(hash_key)>255 and sync_time is null");
		} catch(Exception e){
			e.printStackTrace();
		}
		String syncTablesStringList =

		"record_table," +

		"category_table," +

		"subcategory_table," +

		"currency_table," +

		"payee_table," +

		"payment_table," +

		"period_table," +

		"project_table," +

		"pref_table," +

		"image_table";

		StringTokenizer st = new StringTokenizer(syncTablesStringList, ",");
		while (st.hasMoreTokens()) {

			String t = st.nextToken();
			db.execSQL("update " + t + " set sync_time=null,update_time=update_time ");

		}

		db.execSQL(" delete from delete_table");
		db.execSQL(" delete from sync_table");

		dbhelper.createTriggers(db);
		dbhelper.dropSharedTables(db);
		dbhelper.createSharedTables(db);
	}

	public static void updateImageLocalTime(SQLiteDatabase db, String hashKey) {
		String sql = "UPDATE image_table SET local_update_time = "
				+localTimeSql
				+ ",update_time = update_time WHERE hash_key = ?";

		db.execSQL(sql, new Object[] { String.valueOf(hashKey) });

	}

	// get record
	public static Record getRecordByHash(SQLiteDatabase db,
			String hash) {
		Record record = null;

		// The prefix ends with a dangling and, which this condition completes. No match returns a
		// Record with id 0 rather than null; several matches read only the first row.
		Cursor cursor = db.rawQuery(recordSelectPrefix()
				+ "record_table.hash_key = ?", new String[] { String.valueOf(hash) });

		if (cursor.getCount() <= 0)
			record = new Record(0);

		else {
			cursor.moveToFirst();

			record = readRecord(db, cursor);

		}
		cursor.close();

		return record;
	}

	/**
	 * The cursor must be on a row; indexes follow recordSelectPrefix, so both must change
	 * together. A nonzero period id at index 12 also loads a PeriodInfo, whose id is then
	 * overwritten with the record id.
	 */
	public static Record readRecord(SQLiteDatabase db,
			Cursor cursor) {
		Record record;
		int id = cursor.getInt(0);
		record = new Record(id);
		record.setAmount(cursor.getString(1));
		record.setCategoryId(cursor.getInt(2));
		record.setSubcategoryId(cursor.getInt(3));
		record.setDate(cursor.getString(4));
		record.setOutPaymentId(cursor.getInt(5));
		record.setInPaymentId(cursor.getInt(6));
		record.setCurrencyCode(cursor.getString(7));
		record.setRemark(cursor.getString(8));
		record.setType(cursor.getInt(9));
		record.setIconPath(cursor.getString(10));
		record.setAmountToMain(cursor.getString(11));
		record.setAccountId(cursor.getInt(12));
		record.setTypeCode(cursor.getInt(13));

		// Project and payee ids at 14 and 15 are stored as start and end time; their names at 21
		// and 22 are read only when those ids are nonzero.
		record.setStartTime(cursor.getInt(14));
		record.setEndTime(cursor.getInt(15));

		if (record.getAccountId() != 0) {
			record.setPaymentMethod(getPeriod(db, record.getAccountId()));
			PeriodInfo period = record.getPaymentMethod();

			if (period != null) {
				period.setId(id);
			}
		}

		record.setInPaymentNote(cursor.getString(16));

		record.setCategoryName(cursor.getString(17));
		record.setSubcategoryName(cursor.getString(18));
		record.setOutPaymentName(cursor.getString(19));
		record.setInPaymentName(cursor.getString(20));

		if (record.getStartTime() != 0)
			record.setReference(cursor.getString(21));

		if (record.getEndTime() != 0)
			record.setExtra(cursor.getString(22));
		record.setTag(cursor.getString(23));
		record.setCategoryCode(cursor.getString(24));
		record.setLabel(cursor.getString(25));
		record.setMemo(cursor.getString(26));
		record.setFlags(cursor.getInt(27));
		record.setTimeText(cursor.getString(28));
		record.setReceiptNum(cursor.getString(29));

		// A non-empty subcategory photo path at index 30 replaces the category icon from index 10.
		String photoPath = cursor.getString(30);

		if (photoPath != null && !photoPath.equals("")) {
			record.setIconPath(photoPath);
		}

		String refString = cursor.getString(31);
		record.setAccountRef(refString);
		record.setReceiptRef(refString);

		return record;
	}

	/**
	 * Null payment ids come back as 0, and null remark, category, subcategory and payment names as
	 * empty text.
	 */
	private static String recordSelectPrefix() {

		return "select "
				+ " record_table._id," // 0 id
				+ " record_table.mount,"// 1 amount
				+ " record_table.category," // 2 category
				+ " record_table.sub_category," // 3 subcategory
				+ " record_table.date," // 4 date
				+ " ifnull(record_table.out_payment, 0) id_out_payment,"
				+ " ifnull(record_table.in_payment, 0) id_in_payment,"
				+ " record_table.currency_code,"// 7
				+ " ifnull(record_table.remark, '') remark,"
				+ " category_table.type,"// 9
				+ " category_table.photo_path,"// 10
				+ " record_table.amount_to_main,"// 11
				+ " record_table.period," // 12
				+ " record_table.fee,"// 13
				+ " record_table.project,"// 14
				+ " record_table.payee,"// 15
				+ " record_table.hash_key,"// 16
				+ " ifnull(category_table.category,''),"// 17
				+ " ifnull(subcategory_table.subcategory,''),"// 18
				+ " ifnull(p1.payment_name,'') out_payment_name,"// 19
				+ " ifnull(p2.payment_name,'') in_payment_name,"// 20
				+ " project_table.project_name,"// 21
				+ " payee_table.payee_name, "// 22
				+ " record_table.in_currency, "// 23
				+ " record_table.in_amount, "// 24
				+ " record_table.out_currency, "// 25
				+ " record_table.out_amount "// 26
				+ ", record_table.status"// 27
				+ ", record_table.record_time"// 28
				+ ", record_table.receipt_num"// 29
				+ ",  subcategory_table.photo_path"// 30
				+ ",  image_table.hash_key"//31
				+ " ,image_table.file_name"//32
				+ recordFromClause();
	}

	/**
	 * category_table is joined through the where clause, so records without a matching category
	 * are left out. The image subquery keeps one row per record_hash_key, so a record with several
	 * images still yields one row.
	 */
	private static String recordFromClause() {

		// from clause
		return " from record_table "
				+ ", category_table "
				+ "LEFT JOIN subcategory_table "
				+ "ON (subcategory_table._id = record_table.sub_category) "
				+ " LEFT JOIN payment_table p1 "
				+ "ON (record_table.out_payment = p1._id) "
				+ " LEFT JOIN payment_table p2 "
				+ "ON ( record_table.in_payment = p2._id ) "
				+ " LEFT JOIN project_table "
				+ "ON (record_table.project = project_table._id) "
				+ " LEFT JOIN payee_table "
				+ "ON (record_table.payee = payee_table._id) "
				+ " LEFT JOIN (select record_hash_key,hash_key,file_name" +
				" from "
				+ " image_table"
				+ " group by record_hash_key " +
						" )  image_table "
				+ "ON (record_table.hash_key = image_table.record_hash_key) "
				+ " where category_table._id = record_table.category "
				+" and ";

	}

	private static PeriodInfo getPeriod(SQLiteDatabase db, int period_id) {
		Cursor c = db.rawQuery(
				"SELECT _id , start_date , end_date, update_date, period_type , period_num from period_table WHERE _id = '"
						+ period_id + "';", null);
		c.moveToFirst();
		int i = c.getCount();
		PeriodInfo period = null;
		if (i > 0) {
			int id = c.getInt(0);
			String startDate = c.getString(1);
			String endDate = c.getString(2);
			String updateDate = c.getString(3);
			int periodType = c.getInt(4);
			int periodNum = c.getInt(5);
			period = new PeriodInfo(id, startDate, updateDate, endDate,
					periodType, periodNum);
		}
		c.close();

		return period;

	}
	
	/**
	 * tableName and key go into the SQL text; only value is bound.
	 */
	public static boolean recordExists(SQLiteDatabase db,
			String tableName,String key,String value) {

		boolean exist = false;

		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE "+key+" = ?",
				new String[] { String.valueOf(value) });

		if (cursor.getCount() <= 0) {
			exist = false;
			cursor.close();
		} else {
			cursor.close();
			exist = true;
		}

		return exist;
	}


}

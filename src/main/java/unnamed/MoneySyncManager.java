package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MoneySyncManager {

	private static SQLiteDatabase		database;

	private Context						context;
	
	private boolean						busy;

	private String						accountName;
	private String						headerInPayment;
	private String						headerOutPayment;
	private String						headerPeriodic;
	private String						amountTotalLabel;
	private String						headerStatBalance;
	private String						carrier;
	private String						balanceTotalLabel;
	private String						budget;
	private String						categoryLabel;

	private final String				accountType;
	private final String				lineBreakToken;

	private SyncHelper					account;
	private static MoneySyncManager		instance		= null;
	private final int					version;
	private int[]						ids;

	/**
	 * Saves the edited payment under its serialNo. If the name changed and another payment already
	 * has it, that payment is merged into this one first.
	 */
	public void updatePayment(InvoiceDetail payment, String idrekening)
	{
		ContentValues cv = new ContentValues();
		String total = null;
		// Only runs when itemName differs from idrekening. Then the lookup finds another row that
		// already uses the new name.
		if (!idrekening.equals(payment.itemName))
		{
			Cursor c = database.rawQuery("SELECT _id , total FROM payment_table WHERE payment_name = ?", new String[] { payment.itemName });
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				int id1 = c.getInt(0);
				String total1 = c.getString(1);
				c.close();
				// Reads this payment's own stored total so the two totals can be added together.
				c = database.rawQuery("SELECT _id , total FROM payment_table WHERE _id = ?", new String[] { "" + payment.serialNo });
				c.moveToFirst();
				int id2 = payment.serialNo;
				String total2 = c.getString(1);
				
				c.close();
				// The merged total is written below. Without a merge, total stays null and the
				// stored total column is left unchanged.
				total = MoneyUtils.addDecimal(total2, total1);
				
				// move the records of the merged payment to this one
				cv.clear();
				cv.put("in_payment", id2);
				database.update("record_table", cv, "in_payment = " + id1, null);
				
				cv.clear();
				cv.put("out_payment", id2);
				database.update("record_table", cv, "out_payment = " + id1, null);
				// Runs only after both record moves, so the merged payment has no records left
				// when its links are cleared.
				clearPaymentLinks(id1);
			}
		}
		
		cv.clear();
		cv.put("payment_name", payment.itemName);
		cv.put("kind", payment.quantity);
		if (total != null)
		{
			cv.put("total", total);
		}
		// A null spec keeps the stored currency. A null unit, by contrast, writes NULL to remark.
		if (payment.spec != null)
		{
			cv.put("currency_code", payment.spec);
		}
		// Zero means "not set" for pay_date, bill_date and out_total, and is stored as NULL.
		if (payment.sequence == 0)
		{
			cv.putNull("pay_date");
		}
		else
		{
			cv.put("pay_date", payment.sequence);
		}

		if (payment.price == 0)
		{
			cv.putNull("bill_date");
		}
		else
		{
			cv.put("bill_date", payment.price);
		}
		if (payment.unit == null)
		{
			cv.putNull("remark");
		}
		else
		{
			cv.put("remark", payment.unit);
		}

		if (payment.stock == 0)
		{
			cv.putNull("out_total");
		}
		else
		{
			cv.put("out_total", payment.stock);
		}

		database.update("payment_table", cv, "_id = ? ", new String[] { "" + payment.serialNo });

		// update_time is stamped with local time in a separate statement after the column update.
		database.execSQL("update payment_table set update_time=(datetime('now','localtime')) where _id = ?", new String[] { payment.serialNo + "" });
	}

	/**
	 * whereClause is appended after "hidden = 0", so it must start with " AND" or be empty. Only
	 * visible payment rows are ever returned here.
	 */
	private Cursor queryPayments(String whereClause, String[] whereArgs, boolean includeHidden)
	{
		whereClause = whereClause == null ? "" : whereClause;
		// readPaymentList reads these columns by position 0 to 18. Keep the order in step with it.
		// Column 7 is total * rate.
		Cursor cursor = queryRows("SELECT payment_table._id , payment_table.kind , payment_table.payment_name , payment_table.total , payment_table.currency_code , payment_table.rate , payment_table.out_total , payment_table.total * rate , payment_table.hash_key , payment_table.user_id,email , payment_table.permission , payment_table.main_currency_code , payment_table.bill_date , payment_table.pay_date,payment_table.remark,payment_table.carrier,payment_table.card_number,payment_table.card_encrypt FROM payment_table left join user_table on user_id = user_table._id  WHERE payment_table.hidden = 0 "+ whereClause + " ORDER BY payment_table.order_no",
				 whereArgs, includeHidden);
		return cursor;
	}

	/**
	 * A null or empty keyword returns all visible payments. Otherwise the keyword is bound as a
	 * substring LIKE pattern, e.g. "rent" becomes "%rent%".
	 */
	public Cursor searchPayments(String keyword)
	{
		String where = "";
		String[] whereArgs = null;
		if (keyword != null && !keyword.equals(""))
		{
			where = " AND payment_table.payment_name like ? ";
			whereArgs = new String[] { "%"+ keyword + "%" };			
		}

		return queryPayments(where, whereArgs,	false);
	}
	
	private InvoiceTable queryPaymentList(String whereClause, String[] whereArgs, boolean includeHidden)
	{
		return readPaymentList(queryPayments(whereClause, whereArgs,	includeHidden));
	}

	/**
	 * Copies every row into parallel arrays of length count, then closes the cursor. An empty
	 * cursor gives zero-length arrays.
	 */
	private InvoiceTable readPaymentList(Cursor cursor)
	{
		cursor.moveToFirst();
		int count = cursor.getCount();
		int[] ids = new int[count];
		int[] kinds = new int[count];
		String[] names = new String[count];
		String[] totals = new String[count];
		String[] currency_codes = new String[count];
		String[] rates = new String[count];
		int[] total_outs = new int[count];
		String[] main_amounts = new String[count];
		String[] hash_keys = new String[count];
		int[] user_ids = new int[count];
		String[] user_emails = new String[count];
		int[] permissions = new int[count];
		String[] mccs = new String[count];
		int[] bill_dates = new int[count];
		int[] pay_dates = new int[count];
		String[] remarks = new String[count];
		int[] carriers = new int[count];
		String[] card_numbers = new String[count];
		String[] card_encrypts = new String[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = cursor.getInt(0);
			kinds[i] = cursor.getInt(1);
			names[i] = cursor.getString(2);
			double l1 = cursor.getDouble(3);
			// Numeric columns become Java double strings, e.g. 100 becomes "100.0" and 12.5
			// becomes "12.5".
			totals[i] = l1 + "";
			currency_codes[i] = cursor.getString(4);
			double l2 = cursor.getDouble(5);
			rates[i] = l2 + "";
			total_outs[i] = cursor.getInt(6);
			double l3 = cursor.getDouble(7);
			main_amounts[i] = l3 + "";
			hash_keys[i] = cursor.getString(8);
			user_ids[i] = cursor.getInt(9);
			user_emails[i] = cursor.getString(10);
			permissions[i] = cursor.getInt(11);
			mccs[i] = cursor.getString(12);
			bill_dates[i] = cursor.getInt(13);
			pay_dates[i] = cursor.getInt(14);
			remarks[i]=cursor.getString(15);
			carriers[i]=cursor.getInt(16);
			card_numbers[i]=cursor.getString(17);
			card_encrypts[i]=cursor.getString(18);
			cursor.moveToNext();
		}
		cursor.close();
		return new InvoiceTable(ids, kinds, names, totals, currency_codes,rates, total_outs, main_amounts, hash_keys, user_ids,user_emails, permissions,mccs, bill_dates, pay_dates, remarks,count,carriers,card_numbers,card_encrypts);
	}
	

	public InvoiceTable getAllPayments()
	{
		return queryPaymentList("", null, false);
	}

	public InvoiceTable getSharedPayments()
	{
		// The pull runs before the query, so the returned list includes what it brought in.
		account.pullTable("shared_payment_table", database);
		return queryPaymentList("", null, true);
	}

	public void recalculateTotals(boolean includeHidden)
	{				
		// recalculates the totals of all payments, per currency, including transfers between currencies
		if(!database.inTransaction() || !busy)		
		{
		// Runs unless a transaction is already open while busy is set. busy is cleared only after
		// a successful commit.
		busy = true;
		resetTotals();
		String currencyCode=MoneyUtils.getCurrencyCode(getDatabase());
		int cat_id = findCategoryByCode("SYSTEM", 10);
			int subcat_id = findSubcategoryId(cat_id, "INIT_AMOUNT");
		CurrencyRate mainCurrency = RecordSyncDb.getDefaultCurrency(database); // code && rate of currency_main
		database.beginTransaction();
		try
		{
			database.execSQL("drop table if exists temp_payment_table");
				// Each payment's currency comes from its INIT_AMOUNT record under the SYSTEM
				// category, falling back to the main currency. Rate is mainCurrency.getDeviceId()
				// divided by that currency's rate, with 1 used when no rate row exists. Rows are
				// sorted by code and then _id, so the min(rowid) delete below keeps the lowest
				// code per payment.
				String create_temp_payment_table = "create table temp_payment_table as  SELECT distinct p._id _id , ifnull(r.currency_code,'"
						+ currencyCode
						+ "') code ,"
						+ mainCurrency.getDeviceId()
						+ "/ifnull(c.rate,1) rate  FROM payment_table p left join record_table r  on r.in_payment=p._id and r.category="
						+ cat_id
						+ " and r.sub_category = "
						+ subcat_id
						+ " left join currency_table c on ifnull(r.currency_code,'"
						+ currencyCode
						+ "')=c.currency_code order by code,p._id;";
			///
			// create temporary table payment
			///
			database.execSQL(create_temp_payment_table);
			///
			// delete duplicated payment
			///
			database.execSQL("delete from temp_payment_table where rowid not in (select min(rowid) from temp_payment_table group by _id)");
			// trans_table is deduplicated on _id before it is read and rebuilt, so each record
			// contributes one stored conversion.
			database.execSQL("delete from trans_table where rowid not in (select min(rowid) from trans_table group by _id )");
			///
			// create temp_trans_in_table
			///
			database.execSQL("drop table if exists temp_trans_in_table ");
			// Lists records paid into a payment in a different currency. A stored in_amount from
			// trans_table is reused; otherwise it is computed as rate2/rate1 * mount, rounded to 2
			// places. Example: mount 100, rate1 2, rate2 1 gives 50.00. When includeHidden is
			// false, the date test sits in the join condition. Records dated after today still
			// appear, but with a freshly computed amount.
			String temp_trans_in_table = !includeHidden ? ("CREATE TABLE temp_trans_in_table AS "
							+ "select r._id _id,r.mount record_amount,r.currency_code record_currency,r.in_payment in_payment," +
							"round(ifnull(t.in_amount,r.rate2/r.rate1 *r.mount),2) in_amount,r.code in_currency, t.hash_key hash_key, t.update_time update_time "
					+ "FROM ( select * from ( select currency_table.rate rate1, record_table._id, record_table.hash_key, record_table.mount, record_table.currency_code, record_table.in_payment, record_table.currency_code, record_table.date from currency_table, record_table where record_table.currency_code=currency_table.currency_code) r, ( select currency_table.rate rate2, temp_payment_table._id, temp_payment_table.code, temp_payment_table.rate from currency_table , temp_payment_table where temp_payment_table.code=currency_table.currency_code) p where r.in_payment=p._id and r.currency_code!=p.code ) r "
					+ "left join trans_table t on r._id = t._id " + " and r.date<=" + MoneyUtils.todayYyyyMmdd()
					)
					: ("CREATE TABLE temp_trans_in_table AS "
							+ "select r._id _id,r.mount record_amount,r.currency_code record_currency,r.in_payment in_payment," +
							"round(ifnull(t.in_amount,r.rate2/r.rate1 *r.mount),2) in_amount,r.code in_currency, t.hash_key hash_key, t.update_time update_time "
							+ "FROM ( select * from ( select currency_table.rate rate1, record_table._id, record_table.hash_key, record_table.mount, record_table.currency_code, record_table.in_payment, record_table.currency_code, record_table.date from currency_table, record_table where record_table.currency_code=currency_table.currency_code) r, ( select currency_table.rate rate2, temp_payment_table._id, temp_payment_table.code, temp_payment_table.rate from currency_table , temp_payment_table where temp_payment_table.code=currency_table.currency_code) p where r.in_payment=p._id and r.currency_code!=p.code ) r "
							+ "left join trans_table t on r._id = t._id "
						);
			database.execSQL(temp_trans_in_table);
			///
			// create temp_trans_out_table
			///
			database.execSQL("drop table if exists temp_trans_out_table");
			String temp_trans_out_table = !includeHidden ? (
					"CREATE TABLE temp_trans_out_table AS "
							+ "select r._id _id,r.mount record_amount,r.currency_code record_currency,r.out_payment out_payment," +
							"round(ifnull(t.out_amount,r.rate2/r.rate1 *r.mount),2) out_amount,r.code out_currency, t.hash_key hash_key, t.update_time update_time "
					+ "FROM  (select * from  (select currency_table.rate rate1,record_table._id, record_table.hash_key, record_table.mount, record_table.currency_code, record_table.out_payment, record_table.currency_code, record_table.date from currency_table , record_table where record_table.currency_code=currency_table.currency_code) r, (select currency_table.rate rate2,temp_payment_table._id, temp_payment_table.code, temp_payment_table.rate from currency_table , temp_payment_table where temp_payment_table.code=currency_table.currency_code) p where r.out_payment=p._id and r.currency_code!=p.code ) r "
					+ "left join trans_table t on r._id = t._id "
					+ " and r.date<=" + MoneyUtils.todayYyyyMmdd()
							)
					: (
							"CREATE TABLE temp_trans_out_table AS "
							+ "select r._id _id,r.mount record_amount,r.currency_code record_currency,r.out_payment out_payment," +
							"round(ifnull(t.out_amount,r.rate2/r.rate1 *r.mount),2) out_amount,r.code out_currency, t.hash_key hash_key, t.update_time update_time "
							+ "FROM  (select * from  (select currency_table.rate rate1,record_table._id, record_table.hash_key, record_table.mount, record_table.currency_code, record_table.out_payment, record_table.currency_code, record_table.date from currency_table , record_table where record_table.currency_code=currency_table.currency_code) r, (select currency_table.rate rate2,temp_payment_table._id, temp_payment_table.code, temp_payment_table.rate from currency_table , temp_payment_table where temp_payment_table.code=currency_table.currency_code) p where r.out_payment=p._id and r.currency_code!=p.code ) r "
							+ "left join trans_table t on r._id = t._id "
						);
			database.execSQL(temp_trans_out_table);
			///
			// create trans_table
			///
			database.execSQL("drop table if exists trans_table");
			// SQLite here has no full outer join, so it is built as a left join plus the out-only
			// rows. A record that is foreign on both sides yields one row holding both amounts.
			// hash_key and update_time carry over from the previous trans_table.
			String trans_table = "CREATE TABLE trans_table AS " +
				" select t1._id, t1.record_amount, t1.record_currency, t1.in_payment, t1.in_amount , t1.in_currency, t2.out_payment,  t2.out_amount, t2.out_currency, t1.hash_key, t1.update_time from temp_trans_in_table t1 left join temp_trans_out_table t2 on t1._id=t2._id "
					+ " union all "
					+ " select t2._id, t2.record_amount, t2.record_currency, t1.in_payment, t1.in_amount, t1.in_currency, t2.out_payment, t2.out_amount, t2.out_currency, t2.hash_key, t2.update_time from temp_trans_out_table t2 left join temp_trans_in_table t1 on t1._id=t2._id "
					+ " where t1._id is null "
					;
			database.execSQL(trans_table);
			// records up to today only, unless all dates are wanted
			String filer1 = !includeHidden ? " and r.date <=" + MoneyUtils.todayYyyyMmdd() + " " : "";
            filer1 = filer1 + notDoneFilter("r");
			database.execSQL("drop table if exists temp_total_table");
				// Per payment and currency, main-currency payments sum amount_to_main. Foreign
				// payments sum mount of records in their own currency plus the converted
				// trans_table amounts. Groups that sum to zero are dropped. The trans_table parts
				// do not use filer1.
				String temp_total_table2 = /* totals */"CREATE TABLE temp_total_table AS " +

					"select r.in_payment payment,sum(round(ifnull(r.amount_to_main,0),2)) in_amount,0 out_amount,t.code code  from record_table r ," +
					"temp_payment_table t where (r.in_payment=t._id) and t.code= '" + currencyCode
							+ "' "
							+ filer1
				+ " group by r.in_payment having sum(round(ifnull(r.amount_to_main,0),2))!=0 "
				+ " union all "
					+ " select r.out_payment,0 in_amount,sum(round(ifnull(r.amount_to_main,0),2)) out_amount,t.code code  from record_table r ," +
					"temp_payment_table t  where (r.out_payment=t._id) and t.code= '" + currencyCode
							+ "' "
							+ filer1
				+ " group by r.out_payment having sum(round(ifnull(r.amount_to_main,0),2))!=0 "
				+ " union all "
					+ " select r.in_payment,sum(ifnull(r.mount,0)) in_amount, 0 out_amount,t.code currency_code from record_table r ," +
					"temp_payment_table t where (r.in_payment=t._id)  and t.code<> '" + currencyCode
							+ "' and r.currency_code=t.code "
							+ filer1
				+ " group by r.in_payment having sum(ifnull(r.mount,0))!=0 "
				+ " union all "
					+ " select r.out_payment,0 in_amount,sum(ifnull(r.mount,0)) out_amount,t.code currency_code  from record_table r ," +
							"temp_payment_table t  where ( r.out_payment=t._id)  and t.code<> '"
							+ currencyCode
							+ "' and r.currency_code=t.code"
							+ filer1
							+ " group by r.out_payment  having sum(ifnull(r.mount,0))!=0 "
				+ " union all "
					+ " select in_payment,sum(ifnull(in_amount,0)) in_amount,0 out_amount,in_currency code   from trans_table where in_currency<>'"
							+ currencyCode
							+ "'"
				+ " group by in_payment having sum(ifnull(in_amount,0))!=0"
				+ " union all "
					+ " select out_payment,0 in_amount,sum(ifnull(out_amount,0)) out_amount, out_currency code from trans_table where out_currency<>'"
							+ currencyCode
							+ "'" + " group by out_payment having sum(ifnull(out_amount,0))!=0" +
							" ;";
			database.execSQL(temp_total_table2);
			// The left join keeps payments that have no totals. For them, ifnull turns every term
			// into 0, so their total is written as "0.0".
			Cursor cPayment = database.rawQuery(" select t._id,sum(ifnull(in_amount,0)-ifnull(out_amount,0)),t.code,t.rate "
					+ " from temp_payment_table t left join temp_total_table p on t._id=p.payment group by t._id,t.code,t.rate; ", null);
			cPayment.moveToFirst();
			int nPayment = cPayment.getCount();
			int[] idPayment = new int[nPayment];
			String[] totalPayment = new String[nPayment];
			String[] currPayment = new String[nPayment];
			String[] ratePayment = new String[nPayment];
			ContentValues cv = new ContentValues();
			for (int i = 0; i < nPayment; i++)
			{
				idPayment[i] = cPayment.getInt(0);
				double r1 = cPayment.getDouble(1);
				totalPayment[i] = r1 + "";
				currPayment[i] = cPayment.getString(2);
				double r3 = cPayment.getDouble(3);
				ratePayment[i] = r3 + "";
				cv.clear();
				cv.put("total", totalPayment[i]);
				cv.put("currency_code", currPayment[i]);
				cv.put("rate", ratePayment[i]);
				database.update("payment_table", cv, "_id = " + idPayment[i], null);
				cPayment.moveToNext();
			}
			cPayment.close();
			// Nothing is committed unless every update succeeded. An exception is printed and
			// endTransaction rolls back all changes, including the rebuilt trans_table.
			database.setTransactionSuccessful();
			busy = false;
		} catch (Exception e){
			e.printStackTrace();
		} finally
		{
			database.endTransaction();
		}
		}
	}

	public InvoiceTable getPayment(int paymentId)
	{
		try
		{
			// On failure this returns an InvoiceTable with count 0 and null arrays, so callers
			// must check count before reading arrays.
			return queryPaymentList(" AND payment_table._id = " + paymentId+" ", null, false);
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
			return new InvoiceTable(null, null, null, null,null,null,null, null, null,null,null,null,null, null, null,null,0,null,null,null);
		}
	}

	public InvoiceTable getPaymentByHash(String paymentHash)
	{
		try
		{
			return  queryPaymentList(" AND payment_table.hash_key = ? ", new String[] { "" + paymentHash }, false);
		} catch (Exception e)
		{
			e.printStackTrace();
			return new InvoiceTable(null, null, null, null,null,null,null, null, null,null,null,null,null, null, null,null,0,null,null,null);
		}
	}

	public InvoiceTable getPaymentIncludingHidden(int paymentId)
	{
		try
		{
			return queryPaymentList(" AND payment_table._id = " + paymentId+" ", null, true);
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
			return new InvoiceTable(null, null, null, null,null,null,null, null, null,null,null,null,null, null, null,null,0,null,null,null);
		}
	}

	private TimestampedText getProject(long projectId)
	{
		// Returns null when no project has this id. The TimestampedText carries the project _id in
		// its timestamp slot.
		TimestampedText project = null;
		try
		{
			String projectQuery = "SELECT _id,project_name FROM project_table WHERE _id = " + projectId;
			Cursor c = database.rawQuery(projectQuery, null);
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				String name = c.getString(1);
				c.close();
				project = new TimestampedText(projectId, name);
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return project;
	}

	private PartyRecord getPayee(long payeeId)
	{
		PartyRecord payee = null;
		try
		{
			String payeeQuery = "SELECT _id,payee_name,type FROM payee_table WHERE _id = " + payeeId;
			Cursor c = database.rawQuery(payeeQuery, null);
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				String name = c.getString(1);
				int type = c.getInt(2);
				c.close();
				payee = new PartyRecord(payeeId, name, type);
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return payee;
	}

	public boolean hasProject(String projectName, boolean includeHidden)
	{
		return findProject(projectName, includeHidden) != null;
	}
	
	/**
	 * When includeHidden is false, hidden projects do not count as matches. Errors are logged and
	 * give null.
	 */
	private TimestampedText findProject(String projectName, boolean includeHidden){
		TimestampedText project = null;
		try
		{
			String query = "SELECT _id,project_name FROM project_table WHERE project_name = ? "	+ (includeHidden ? "" : " AND hidden = 0");
			Cursor c = database.rawQuery(query, new String[] { projectName });
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				int id = c.getInt(0);
				c.close();
				project = new TimestampedText(id, projectName);
			}
			else
			{
				c.close();
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return project;

	}
	
	/**
	 * Hidden projects match too, so saving or renaming to a hidden name reuses that row.
	 */
	private TimestampedText findProjectByName(String projectName){
		return findProject(projectName, true);
	}
	
	private PartyRecord findPayee(String payeeName){
		return findPayeeByName(payeeName, true);
	}

	public boolean hasPayee(String payeeName, boolean includeHidden)
	{
		return findPayeeByName(payeeName, includeHidden) != null;
	}

	private PartyRecord findPayeeByName(String payeeName, boolean includeHidden)
	{
		PartyRecord payee = null;
		try
		{
			String query = "SELECT _id,payee_name,type FROM payee_table WHERE payee_name = ? " + (includeHidden ? "" : " AND hidden = 0");
			Cursor c = database.rawQuery(query, new String[] { payeeName });
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				int id = c.getInt(0);
				int type = c.getInt(2);
				c.close();
				payee = new PartyRecord(id, payeeName, type);
			}
			else
			{
				c.close();
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return payee;
	}

	/**
	 * Returns the new row id only for an insert, and 0 when an existing payee, hidden or not, is
	 * made visible again. Errors are logged and also give 0.
	 */
	public long savePayee(PartyRecord	payee)
	{
		long payeeId = 0;
		try
		{
			PartyRecord existingPayee = findPayee(payee.getName());
			if (existingPayee != null)
			{
				ContentValues cv = new ContentValues();
				cv.put("hidden", 0); // make it visible
				database.update("payee_table", cv, "_id = " + existingPayee.getId(), null);

			} else
			{
				ContentValues cv = new ContentValues();
				cv.put("payee_name", payee.getName());
				cv.put("type", payee.getType());
				cv.put("hidden", 0);
				cv.put("order_no", 1000);
				payeeId = database.insert("payee_table", null, cv);
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return payeeId;
	}

	/**
	 * Returns the new row id only for an insert, and -1 when an existing project is made visible
	 * again or an error occurs.
	 */
	public long saveProject(TimestampedText project)
	{
		long projectId = -1;
		try
		{
			TimestampedText existingProject = findProjectByName(project.getText());
			if (existingProject != null)
			{
				ContentValues cv = new ContentValues();
				cv.put("hidden", 0); // make it visible
				database.update("project_table", cv, "_id = "+ existingProject.getTimestamp(), null);
			} else
			{
				ContentValues cv = new ContentValues();
				cv.put("project_name", project.getText());
				cv.put("hidden", 0);
				cv.put("order_no", 1000);
				projectId = database.insert("project_table", null, cv);
			}
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
		}
		return projectId;
	}

	/**
	 * If the new name is already taken, the records move to that project, this project is deleted
	 * through deleteLinks, and 0 is returned. Otherwise it returns the number of rows renamed.
	 */
	public int	renameProject(int	projectId,	String	newName){
		TimestampedText existingProject = findProjectByName(newName);
		TimestampedText project = getProject(projectId);

		int rows = 0;
		ContentValues cv = new ContentValues();
		if (existingProject != null){
			// merge into the project that already has the new name
			cv.put("project", existingProject.getTimestamp());
			database.update("record_table", cv, "project = " + project.getTimestamp(), null);
			cv.clear();
			deleteLinks("hash_key", "project_table", "_id = "+ project.getTimestamp(), (String[]) null);
			cv.clear();
			cv.put("hidden", 0);
			database.update("project_table", cv, "_id = "+ existingProject.getTimestamp(), null);
		}
		else{
			cv.put("project_name", newName);
			rows = database.update("project_table", cv, "_id = ? ", new String[] { "" + projectId });
		}
		return rows;
	}

	/**
	 * Same merge rule as renameProject, applied to payees.
	 */
	public int	renamePayee(int	payeeId,	String	newName){
		PartyRecord existingPayee = findPayee(newName);
		PartyRecord payee = getPayee(payeeId);

		int rows = 0;
		ContentValues cv = new ContentValues();
		if (existingPayee != null){
			// merge into the payee that already has the new name
			cv.put("payee", existingPayee.getId());
			database.update("record_table", cv, "payee = " + payee.getId(), null);
			cv.clear();
			deleteLinks("hash_key", "payee_table", "_id = "+ payee.getId(), (String[]) null);
			cv.clear();
			cv.put("hidden", 0);
			database.update("payee_table", cv, "_id = "+ existingPayee.getId(), null);
		}
		else{
			cv.put("payee_name", newName);
			rows = database.update("payee_table", cv, "_id = ? ", new String[] { "" + payeeId });
		}
		return rows;
	}

	/**
	 * Ids of 0 or less are ignored. With toErase, the project's records and then the project are
	 * deleted. Without it, a project that has records is only hidden. Always returns 0.
	 */
	public int deleteProject(int projectId, boolean	toErase){
		
		if (projectId > 0){
			int recordCount = 0;
			Cursor c = database.rawQuery("SELECT count(*)  FROM record_table WHERE project = " + projectId, null);
			c.moveToFirst();
			recordCount = c.getInt(0);
			c.close();

			// erase the project's records
			if (recordCount > 0 && toErase)
				deleteLinks("hash_key", "record_table", "project = "+projectId, (String[]) null);

			// a project that still has records is only hidden
			if (recordCount != 0 && !toErase){
				ContentValues cv = new ContentValues();
				cv.put("hidden", 1); // make sure we will have it invisible
				database.update("project_table", cv, "_id = "+ projectId, null);
			}
			else {
				deleteLinks("hash_key", "project_table", "_id = "+projectId, (String[]) null);
			}
		}
		return 0;
	}

	public static class TextTriple
	{
		public String code;
		public String name;
		public String flagPath;
	}
	
	public static class CategoryRow
	{
		public String code;
		public String balance;
		public String inTotal;
	}
	class NamedColumns
	{
		String		sql;
		String[]	argNames;

		public NamedColumns(String sql, String[] argNames)
		{
			this.sql = sql;
			this.argNames = argNames;
		}
	}

}

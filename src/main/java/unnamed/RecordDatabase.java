package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection and instance are static, so every RecordDatabase object shares one database.
 */
public class RecordDatabase {
    private static SQLiteDatabase database;
    private static RecordDatabase instance = null;
    private int[] ids;
    private Context context;
    private String currencyCode;
    private String carrier;
    private String budget;
    private String recordTime;
    private String exportName;
    private String flagPath;
    private String lastSyncTime;
    private String backupName;
    private String hashKeyLabel;
    private final int version;
    private DatabaseHelper account;
    private String categoryLabel;
    private final Handler handler;
    private final Runnable messageTask;
    private String headerInPayment;
    private String headerPeriodic;
    private final File databaseFile;

    public static class TextTriple {
        public String name;
        public String code;
        public String flagPath;
    }

    /**
     * Pairs an SQL string with its bind arguments.
     */
    class NamedColumns {
        public NamedColumns(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }

        String sql;
        String[] args;
    }

    public static class CategoryRow {
        public String code;
        public String inTotal;
        public String balance;
    }

    public int togglePayeeHidden(int payeeId, boolean hidden) {
        // A payeeId of 0 does nothing. The method always returns 0.
        if (payeeId != 0) {
            String sql = "SELECT count(*)  FROM record_table WHERE payee = " + payeeId;
            Cursor c = database.rawQuery(sql, null);
            c.moveToFirst();
            int referenced = c.getInt(0);
            c.close();
            // When hiding is asked for and records still use the payee, those records are removed
            // first. The payee then takes the else branch below and is removed as well.
            if (referenced > 0 && hidden) {
                archiveDeleted("hash_key", "record_table", "payee = " + payeeId, null);
            }
            // A payee still referenced by records is only hidden; otherwise it is deleted
            if (referenced != 0 && !hidden) {
                ContentValues values = new ContentValues();
                values.put("hidden", 1);
                String clause = "_id = " + payeeId;
                database.update("payee_table", values, clause, null);
            } else {
                archiveDeleted("hash_key", "payee_table", "_id = " + payeeId, null);
            }
        }
        return 0;
    }

    public Cursor queryProjects(String keyword) {
        String columns = "SELECT _id,project_name FROM project_table WHERE hidden = 0 ";
        // A null or empty keyword lists every visible project. Otherwise the keyword is bound as a
        // parameter and wrapped in % for a substring match, so "ab" matches "cabin".
        if (keyword != null && !keyword.equals("")) {
            columns = columns + " AND project_name like ? ";
        }
        columns = columns + " ORDER BY order_no";
        String[] params = null;
        if (keyword != null && !keyword.equals("")) {
            params = new String[]{"%" + keyword + "%"};
        }
        return database.rawQuery(columns, params);
    }

    public TimestampedText[] listProjects() {
        TimestampedText[] result;
        try {
            Cursor c = queryProjects(null);
            int i = 0;
            c.moveToFirst();
            int total = c.getCount();
            result = new TimestampedText[total];
            while (i < total) {
                int pid = c.getInt(0);
                String nm = c.getString(1);
                result[i] = new TimestampedText(pid, nm);
                c.moveToNext();
                i++;
            }
            c.close();
        } catch (Exception clear) {
            Log.d("ffffffffffffffffffffffffffff", clear.toString());
            return null;
        }
        return result;
    }

    public Cursor queryPayees(String keyword) {
        String columns = "SELECT _id,payee_name,type FROM payee_table WHERE hidden = 0 ";
        // Same keyword rules as queryProjects. Payees also come ordered by order_no.
        if (keyword != null && !keyword.equals("")) {
            columns = columns + " AND payee_name like ? ";
        }
        columns = columns + " ORDER BY order_no";
        String[] params = null;
        if (keyword != null && !keyword.equals("")) {
            params = new String[]{"%" + keyword + "%"};
        }
        return database.rawQuery(columns, params);
    }

    public Cursor queryPayeesByCategory(int period, int project, boolean byAmountSumFirst) {
        // The first argument filters record_table.category and the second sub_category. Both are
        // inlined as numbers.
        String columns = "SELECT _id,payee_name,type, count(*) count FROM payee_table WHERE hidden = 0 AND _id in (  SELECT payee FROM record_table WHERE category=" + period + " AND sub_category=" + project + ")  GROUP BY 1,2,3 ORDER BY " + (byAmountSumFirst ? " payee_name asc , " : "") + " count(*) desc ";
        String[] params = null;
        // With byAmountSumFirst set, rows sort by name first and count second; otherwise by count
        // descending only.
        return database.rawQuery(columns, params);
    }

    public Cursor queryProjectsByCategory(int period, int project, boolean byAmountSumFirst) {
        // Same filters and ordering as queryPayeesByCategory, applied to projects.
        String columns = "SELECT _id,project_name, count(*) count FROM project_table WHERE hidden = 0 AND _id in (  SELECT project FROM record_table WHERE category=" + period + " AND sub_category=" + project + ")  GROUP BY 1,2 ORDER BY " + (byAmountSumFirst ? " project_name asc , " : "") + " count(*) desc ";
        String[] params = null;
        return database.rawQuery(columns, params);
    }

    public PartyRecord[] listPayees() {
        PartyRecord[] result;
        try {
            Cursor c = queryPayees(null);
            int i = 0;
            c.moveToFirst();
            int total = c.getCount();
            result = new PartyRecord[total];
            while (i < total) {
                int pid = c.getInt(0);
                String nm = c.getString(1);
                int sp = c.getInt(2);
                result[i] = new PartyRecord(pid, nm, sp);
                c.moveToNext();
                i++;
            }
            c.close();
        } catch (Exception clear) {
            Log.d("ffffffffffffffffffffffffffff", clear.toString());
            return null;
        }
        return result;
    }

    public int findCategoryId(String categoryName, int categoryType) {
        return queryCategoryId(categoryName, categoryType, false);
    }

    private int queryCategoryId(String categoryName, int categoryType, boolean includeHidden) {
        String sql = "SELECT _id FROM category_table WHERE category = ? AND type = " + categoryType;
        Cursor cursor = queryRows(sql, new String[]{categoryName}, includeHidden);
        cursor.moveToFirst();
        // 0 means no match, so an _id of 0 cannot be told apart from a missing row.
        int result = cursor.getCount() != 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    public int findSubcategoryId(int parentCategoryId, String subcategoryName) {
        return querySubcategoryId(parentCategoryId, subcategoryName, false);
    }

    private int querySubcategoryId(int parentCategoryId, String subcategoryName, boolean includeHidden) {
        String sql = "SELECT _id FROM subcategory_table WHERE id_category = ? ";
        sql = sql + " AND subcategory = ?";
        Cursor cursor = queryRows(sql, new String[]{"" + parentCategoryId, subcategoryName}, includeHidden);
        cursor.moveToFirst();
        int result = cursor.getCount() != 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * Despite the name, this passes true, so hidden payments are matched too.
     */
    private int findPaymentIdStrict(String name) {
        return queryPaymentId("payment_table", name, true);
    }

    public int findPaymentId(String name, boolean includeHidden) {
        return queryPaymentId("payment_table", name, includeHidden);
    }

    private int queryPaymentId(String table, String name, boolean includeHidden) {
        String sql = "SELECT _id FROM " + table + " WHERE payment_name = ? ";
        // The hidden filter applies only when hidden rows are excluded.
        if (!includeHidden) {
            sql = sql + " AND hidden = 0";
        }
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        cursor.moveToFirst();
        int result = cursor.getCount() != 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    private boolean hasRecordsWith(String column, int id) {
        String sql = "SELECT _id FROM record_table WHERE " + column + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        // Matching ids are fetched only to be counted. Any count above zero means the id is in
        // use.
        int existing = cursor.getCount();
        cursor.close();
        return existing != 0;
    }

    private boolean hasCategoryRecords(int categoryId) {
        return hasRecordsWith("category", categoryId);
    }

    private boolean hasSubCategoryRecords(int subcategoryId) {
        return hasRecordsWith("sub_category", subcategoryId);
    }

    private boolean hasInPaymentRecords(int paymentId) {
        return hasRecordsWith("in_payment", paymentId);
    }

    private boolean hasOutPaymentRecords(int paymentId) {
        return hasRecordsWith("out_payment", paymentId);
    }

    private boolean isFlagSet(String field, String table, String idColumn, int id) {
        String sql = "SELECT " + field + " FROM " + table + " WHERE " + idColumn + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        // Any stored text other than "0" counts as set.
        return !value.equals("0");
    }

    private boolean isCategoryHidden(int categoryId) {
        return isFlagSet("hidden", "category_table", "_id", categoryId);
    }

    private boolean isSubcategoryHidden(int subcategoryId) {
        return isFlagSet("hidden", "subcategory_table", "_id", subcategoryId);
    }

    private boolean isPaymentHidden(int paymentId) {
        return isFlagSet("hidden", "payment_table", "_id", paymentId);
    }

    public long insertPeriod(PeriodInfo period) {
        ContentValues values = new ContentValues();
        // A zero id is left out so SQLite assigns the row id. The return value is that id, or -1
        // if the insert fails.
        if (period.getId() != 0) {
            values.put("_id", period.getId());
        }
        values.put("start_date", period.getStartDate());
        // An end date that is empty or converts to a value of 0 or less is stored as NULL, which
        // queryPeriodRecords treats as open-ended.
        if (period.getEndDate() == null || period.getEndDate().equals("") || MoneyUtils.toDateValue(period.getEndDate()) <= 0) {
            values.putNull("end_date");
        } else {
            values.put("end_date", period.getEndDate());
        }
        // A missing or non-positive update date falls back to the start date.
        if (period.getUpdateDate() == null || period.getUpdateDate().equals("") || MoneyUtils.toDateValue(period.getUpdateDate()) <= 0) {
            values.put("update_date", period.getStartDate());
        } else {
            values.put("update_date", period.getUpdateDate());
        }
        values.put("period_num", period.getPeriodNum());
        values.put("period_type", period.getPeriodType());
        return database.insert("period_table", null, values);
    }

    public int deletePeriod(int periodId) {
        ContentValues values = new ContentValues();
        // Records are detached from the period before the period row goes, so they outlive it with
        // a NULL period.
        values.putNull("period");
        String recordClause = "period = " + periodId;
        database.update("record_table", values, recordClause, null);
        String periodClause = "_id = " + periodId;
        return archiveDeleted("hash_key", "period_table", periodClause, null);
    }

    public int deletePeriodRecords(int periodId, String startDate) {
        String clause = "period = " + periodId;
        // With a startDate, only records strictly after it are removed and the period row stays.
        // With null, every record of the period is removed and then the period row. In that case
        // the period row's result replaces the count returned.
        if (startDate != null) {
            clause = clause + " AND date > '" + startDate + "'";
        }
        int deleted = archiveDeleted("hash_key", "record_table", clause, null);
        if (startDate == null) {
            deleted = archiveDeleted("hash_key", "period_table", "_id = " + periodId, null);
        }
        // Totals are recalculated on both paths, after the removals.
        recalculateTotals(true);
        return deleted;
    }

    public int deleteFeeRecords(int periodId, String afterDate) {
        String sql = "SELECT fee FROM record_table WHERE period = " + periodId;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        // The leading 0 keeps the IN list valid when the period has no records. Each record's fee
        // value is appended after it, so fees 5 and 7 give "_id IN ( 0 ,5,7 ) ". The rows removed
        // are the ones whose _id equals those fee values, not the period's own records.
        String clause = "_id IN ( 0 ";
        for (int i = 0; i < rowCount; i++) {
            clause = clause + "," + cursor.getInt(0);
            cursor.moveToNext();
        }
        clause = clause + " ) ";
        cursor.close();
        if (afterDate != null) {
            clause = clause + " AND date > '" + afterDate + "'";
        }
        return archiveDeleted("hash_key", "record_table", clause, null);
    }

    public int refreshPeriodStart(int periodId) {
        int deleted = 0;
        // An aggregate always yields exactly one row, so moveToFirst is safe even for an unused
        // period. With no records, MIN(date) is null and the period row is removed instead.
        String sql = "SELECT COUNT(*),MIN(date) FROM record_table WHERE period = '" + periodId + "';";
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int rows = cursor.getInt(0);
        String minDate = cursor.getString(1);
        cursor.close();
        if (rows <= 0) {
            deleted = archiveDeleted("hash_key", "period_table", "_id = " + periodId, null);
        } else {
            ContentValues values = new ContentValues();
            // The start moves to the earliest remaining record date. The method then returns 0,
            // since nothing was removed.
            values.put("start_date", minDate);
            String clause = "_id = " + periodId;
            database.update("period_table", values, clause, null);
        }
        return deleted;
    }

    public int updatePeriod(int periodId, PeriodInfo period) {
        ContentValues values = new ContentValues();
        values.put("start_date", period.getStartDate());
        // Unlike insertPeriod, only null or empty strings are checked here. Date values are not
        // converted.
        if (period.getEndDate() == null || period.getEndDate().equals("")) {
            values.putNull("end_date");
        } else {
            values.put("end_date", period.getEndDate());
        }
        if (period.getUpdateDate() == null || period.getUpdateDate().equals("")) {
            values.put("update_date", period.getStartDate());
        } else {
            values.put("update_date", period.getUpdateDate());
        }
        values.put("period_num", period.getPeriodNum());
        values.put("period_type", period.getPeriodType());
        String clause = "_id = " + periodId;
        return database.update("period_table", values, clause, null);
    }

    public PeriodInfo loadPeriod(int periodId) {
        PeriodInfo result = null;
        String sql = "SELECT _id , start_date , end_date, update_date, period_type , period_num from period_table WHERE _id = '" + periodId + "';";
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int jid = cursor.getInt(0);
            String start = cursor.getString(1);
            String end = cursor.getString(2);
            String updated = cursor.getString(3);
            int type = cursor.getInt(4);
            int num = cursor.getInt(5);
            result = new PeriodInfo(jid, start, updated, end, type, num);
            cursor.close();
        }
        return result;
    }

    /**
     * Joins each period to its record dated on the period's start_date. A period is kept if it is
     * open-ended (end_date null), or if its end_date is after update_date and, when fromDate is
     * given, on or after fromDate. It must also not have been updated on or after toDate.
     */
    private Record[] queryPeriodRecords(String fromDate, String toDate) {
        String sql;
        if (fromDate != null) {
            sql = "SELECT DISTINCT period_table._id, period_table.start_date, period_table.update_date, period_table.end_date, period_table.period_type, period_table.period_num, record_table.mount,record_table.amount_to_main,record_table.category,record_table.sub_category,record_table.out_payment,record_table.in_payment,record_table.period,record_table.currency_code,record_table.remark,record_table._id,record_table.fee,record_table.project,record_table.payee,record_table.hash_key,record_table.in_currency,record_table.in_amount , record_table.out_currency,record_table.out_amount,record_table.status " +
                "from period_table , record_table where period_table._id = record_table.period and " +
                "period_table.start_date = record_table.date and  ( end_date is null or  ((update_date is null or end_date>update_date)  and end_date>=\"" + fromDate + "\" ";
        } else {
            sql = "SELECT DISTINCT period_table._id, period_table.start_date, period_table.update_date, period_table.end_date, period_table.period_type, period_table.period_num, record_table.mount,record_table.amount_to_main,record_table.category,record_table.sub_category,record_table.out_payment,record_table.in_payment,record_table.period,record_table.currency_code,record_table.remark,record_table._id,record_table.fee,record_table.project,record_table.payee,record_table.hash_key,record_table.in_currency,record_table.in_amount , record_table.out_currency,record_table.out_amount,record_table.status " +
                "from period_table , record_table where period_table._id = record_table.period and " +
                "period_table.start_date = record_table.date and  ( end_date is null or  ((update_date is null or end_date>update_date) ";
        }
        // Both branches leave two parentheses open, and this line closes them. Dates are compared
        // as text, so they must use one fixed-width, sortable format for the bounds to hold.
        sql = sql + " )) and (update_date is null or update_date<\"" + toDate + "\")";
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int total = cursor.getCount();
        Record[] result = new Record[total];
        int i = 0;
        while (i < total) {
            int pid = cursor.getInt(0);
            String start = cursor.getString(1);
            String updated = cursor.getString(2);
            String end = cursor.getString(3);
            int type = cursor.getInt(4);
            int num = cursor.getInt(5);
            String amount = cursor.getString(6);
            String main = cursor.getString(7);
            int category = cursor.getInt(8);
            int sub = cursor.getInt(9);
            int outId = cursor.getInt(10);
            int inId = cursor.getInt(11);
            int ppid = cursor.getInt(12);
            String code = cursor.getString(13);
            String note = cursor.getString(14);
            int rid = cursor.getInt(15);
            int fee = cursor.getInt(16);
            int project = cursor.getInt(17);
            int payee = cursor.getInt(18);
            String hash = cursor.getString(19);
            String inc = cursor.getString(20);
            String vin = cursor.getString(21);
            String vot = cursor.getString(22);
            String vout = cursor.getString(23);
            int tid = cursor.getInt(24);
            PeriodInfo period = new PeriodInfo(pid, start, updated, end, type, num, rid);
            result[i] = new Record(amount, main, start, category, sub, inId, outId, ppid, code, note, period, fee, project, payee);
            result[i].setId(rid);
            result[i].setInPaymentNote(hash);
            result[i].setTag(inc);
            result[i].setCategoryCode(vin);
            result[i].setLabel(vot);
            result[i].setMemo(vout);
            result[i].setFlags(tid);
            if (outId > 0) {
                result[i].setType(20);
            }
            if (inId > 0 && outId > 0) {
                result[i].setType(10);
            }
            if (inId > 0 && outId > 0) {
                result[i].setType(30);
            }
            cursor.moveToNext();
            i++;
        }
        cursor.close();
        return result;
    }

    private void bulkInsertRecords(List<ContentValues> rows) {
        // Column indexes are looked up once and reused for every row.
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, "record_table");
        int colId = inserter.getColumnIndex("_id");
        int colDate = inserter.getColumnIndex("date");
        int colMount = inserter.getColumnIndex("mount");
        int colMainAmount = inserter.getColumnIndex("amount_to_main");
        int colCategory = inserter.getColumnIndex("category");
        int colSub = inserter.getColumnIndex("sub_category");
        int colInPayment = inserter.getColumnIndex("in_payment");
        int colOutPayment = inserter.getColumnIndex("out_payment");
        int colPeriod = inserter.getColumnIndex("period");
        int colCurrencyCode = inserter.getColumnIndex("currency_code");
        int colRemark = inserter.getColumnIndex("remark");
        int colFee = inserter.getColumnIndex("fee");
        int colProject = inserter.getColumnIndex("project");
        int colPayee = inserter.getColumnIndex("payee");
        int colHashKey = inserter.getColumnIndex("hash_key");
        int colInCurrency = inserter.getColumnIndex("in_currency");
        int colInAmount = inserter.getColumnIndex("in_amount");
        int colOutCurrency = inserter.getColumnIndex("out_currency");
        int colOutAmount = inserter.getColumnIndex("out_amount");
        int colStatus = inserter.getColumnIndex("status");
        // All rows go in one transaction. If any row throws, setTransactionSuccessful is skipped
        // and endTransaction rolls back the whole batch, not just that row.
        database.beginTransaction();
        try {
            int total = rows.size();
            for (int i = 0; i < total; i++) {
                // prepareForInsert clears earlier bindings, so an optional column skipped below is
                // stored as NULL rather than the previous row's value.
                inserter.prepareForInsert();
                ContentValues v = rows.get(i);
                if (v.get("_id") != null) {
                    inserter.bind(colId, ((Integer) v.get("_id")).intValue());
                }
                inserter.bind(colDate, (String) v.get("date"));
                inserter.bind(colMount, (String) v.get("mount"));
                inserter.bind(colMainAmount, (String) v.get("amount_to_main"));
                // category, sub_category and status are unboxed without a null check, so every row
                // must carry them as Integer. project and payee must be Long, matching what
                // recordToValues puts.
                inserter.bind(colCategory, ((Integer) v.get("category")).intValue());
                inserter.bind(colSub, ((Integer) v.get("sub_category")).intValue());
                if (v.get("in_payment") != null) {
                    inserter.bind(colInPayment, ((Integer) v.get("in_payment")).intValue());
                }
                if (v.get("out_payment") != null) {
                    inserter.bind(colOutPayment, ((Integer) v.get("out_payment")).intValue());
                }
                if (v.get("period") != null) {
                    inserter.bind(colPeriod, ((Integer) v.get("period")).intValue());
                }
                inserter.bind(colCurrencyCode, (String) v.get("currency_code"));
                inserter.bind(colRemark, (String) v.get("remark"));
                if (v.get("fee") != null) {
                    inserter.bind(colFee, ((Integer) v.get("fee")).intValue());
                }
                if (v.get("project") != null) {
                    inserter.bind(colProject, ((Long) v.get("project")).longValue());
                }
                if (v.get("payee") != null) {
                    inserter.bind(colPayee, ((Long) v.get("payee")).longValue());
                }
                if (v.get("hash_key") != null) {
                    inserter.bind(colHashKey, (String) v.get("hash_key"));
                }
                if (v.get("in_amount") != null) {
                    inserter.bind(colInAmount, (String) v.get("in_amount"));
                }
                if (v.get("in_currency") != null) {
                    inserter.bind(colInCurrency, (String) v.get("in_currency"));
                }
                if (v.get("out_amount") != null) {
                    inserter.bind(colOutAmount, (String) v.get("out_amount"));
                }
                if (v.get("out_currency") != null) {
                    inserter.bind(colOutCurrency, (String) v.get("out_currency"));
                }
                inserter.bind(colStatus, ((Integer) v.get("status")).intValue());
                inserter.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
            Log.e("ERROR", "" + e.getStackTrace());
        } finally {
            database.endTransaction();
            inserter.close();
        }
    }

    private ContentValues recordToValues(Record record) {
        ContentValues values = new ContentValues();
        // Zero ids and empty strings are left out, so those columns stay NULL or take the table
        // default. Without an _id, SQLite assigns one.
        if (record.getId() != 0) {
            values.put("_id", record.getId());
        }
        values.put("date", record.getDate());
        values.put("mount", record.getAmount());
        values.put("amount_to_main", record.getAmountToMain());
        values.put("category", record.getSubcategoryId());
        values.put("sub_category", record.getAccountId());
        if (record.getInPaymentId() != 0) {
            values.put("in_payment", record.getInPaymentId());
        }
        if (record.getOutPaymentId() != 0) {
            values.put("out_payment", record.getOutPaymentId());
        }
        if (record.getCategoryId() != 0) {
            values.put("period", record.getCategoryId());
        }
        values.put("currency_code", record.getCurrencyCode());
        values.put("remark", record.getRemark());
        if (record.getTypeCode() != 0) {
            values.put("fee", record.getTypeCode());
        }
        if (record.getStartTime() != 0L) {
            // Boxed as Long because bulkInsertRecords casts project and payee to Long. An Integer
            // here would fail that cast and roll back the batch.
            values.put("project", Long.valueOf(record.getStartTime()));
        }
        if (record.getEndTime() != 0L) {
            values.put("payee", Long.valueOf(record.getEndTime()));
        }
        String hash = record.getInPaymentNote();
        if (hash != null && !hash.equals("")) {
            values.put("hash_key", hash);
        }
        String currIn = record.getTag();
        String valIn = record.getCategoryCode();
        String currOut = record.getLabel();
        String valOut = record.getMemo();
        if (currIn != null) {
            values.put("in_currency", currIn);
        }
        if (currOut != null) {
            values.put("out_currency", currOut);
        }
        if (valIn != null) {
            values.put("in_amount", valIn);
        }
        if (valOut != null) {
            values.put("out_amount", valOut);
        }
        values.put("status", record.getFlags());
        return values;
    }

    public int insertAllRecords() {
        String today = MoneyUtils.today();
        Record[] records = queryPeriodRecords(null, today);
        List<ContentValues> rows = new ArrayList<>();
        // Period records up to today are expanded into rows, inserted in one batch, and the row
        // count is returned.
        appendRecordRows(rows, records, "0", today, true);
        bulkInsertRecords(rows);
        return rows.size();
    }

    public int insertSingleRecord(int recordId, String today) {
        int written = 0;
        Record record = getRecord(recordId);
        if (record != null) {
            Record[] records = new Record[]{ record };
            List<ContentValues> rows = new ArrayList<>();
            appendRecordRows(rows, records, "0", today, true);
            bulkInsertRecords(rows);
            // Payment totals are updated only when the record exists.
            updatePaymentTotals(record, false);
            written = rows.size();
        }
        return written;
    }

    public void updateColumnsByKeys(String table, String keyColumn, List<String> keys, String valueColumn, List<Integer> values) {
        // Lists of unequal length are ignored silently. Nothing is written.
        if (values.size() != keys.size()) {
            return;
        }
        database.beginTransaction();
        try {
            for (int i = 0; i < keys.size(); i++) {
                // Keys and values are concatenated unquoted, so each key must already be a valid
                // SQL literal for keyColumn. update_time is set to the local time at execution.
                String sql = "update " + table + " set update_time= (datetime('now','localtime')), " + valueColumn + "=" + String.valueOf(values.get(i)) + " where " + keyColumn + " = " + keys.get(i);
                database.execSQL(sql);
            }
            // Every update commits together. If one throws, the exception propagates and the
            // others roll back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public List<Record> queryRecordsForPeriod(String fromDate, String beforeDate, List<Integer> projectIds, List<Integer> payeeIds, List<Integer> flagIds, String noteFilter, List<Integer> fromCategoryIds, List<Integer> toCategoryIds) {
        List<Record> output = new ArrayList<>();
        Record[] periodRecords = queryPeriodRecords(fromDate, beforeDate);
        if (periodRecords.length > 0) {
            List<Integer> recordIds = new ArrayList<>();
            for (Record item : periodRecords) {
                recordIds.add(item.getId());
            }
            Record[] baseRecords = queryTransactions(recordIds, projectIds, payeeIds, flagIds, noteFilter, fromCategoryIds, toCategoryIds);
            expandRepeats(output, baseRecords, fromDate, beforeDate, false, projectIds, payeeIds, flagIds, noteFilter);
            // Only results of 200 or fewer are sorted. Larger lists keep the order in which the
            // repeats were expanded.
            if (output.size() <= 200) {
                MoneyUtils.sortRecords(output, 0, output.size() - 1);
            }
        }
        return output;
    }

    private void appendRecordRows(List target, Record[] src, String unused, String fallbackDate, boolean isBulkInsert) {
        expandRepeats(target, src, unused, fallbackDate, isBulkInsert, null, null, null, null);
    }
}

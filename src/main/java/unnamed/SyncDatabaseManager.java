package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDatabaseManager {
    private static SQLiteDatabase database;
    private static SyncDatabaseManager instance = null;
    public static String apiBaseUrl = "https://api.sync-service.example";
    private static boolean initialized = false;
    private int[] ids;
    private Context context;
    private String headerPeriodic;
    private String headerOutPayment;
    private String amountLabel;
    private String categoryLabel;
    private String cardNumber;
    private String carrier;
    private String currencyCode;
    private String budget;
    private String accountType;
    private String currencyCode3;
    private String amountTotalLabel;
    private String hashKeyLabel;
    private final int version;
    private final String tableName;
    private final String backupDir;
    private final String lineBreakToken;
    private boolean busy;
    private DatabaseHelper account;
    private String accountName;
    private String backupName;
    private String exportName;
    private final HashMap<String, Integer> idCache;
    private final String importDir;

    public static class TextTriple {
        public String name;
        public String code;
        public String flagPath;
    }

    class NamedColumns {
        String sql;
        String[] args;

        public NamedColumns(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    public static class CategoryRow {
        public String code, inTotal, balance;
    }

    /**
     * Expands repeating records into one record per occurrence between startDate and endDate.
     */
    private void expandRepeats(List results, Record[] records, String startDate,
                               String endDate, boolean isSync, List<Integer> projectIds,
                               List<Integer> categoryIds, List<Integer> payees, String remarkFilters) {
        int nextRecordId = MoneyUtils.parseIntSafe(nextRecordId());
        String[] splitRemarks = null;
        if (remarkFilters != null) {
            // Terms are split on runs of spaces; a linked record is kept if its remark contains
            // any one term.
            splitRemarks = remarkFilters.split(" +");
        }
        for (Record record : records) {
            int currentDate = MoneyUtils.parseIntSafe(startDate);
            PeriodInfo periodic2 = record.getPaymentMethod();
            int kind = periodic2.getKind();
            int step = periodic2.getInterval();
            String remark = record.getInPaymentNote();
            // The note is cut to at most 32 characters before "_" and the occurrence date are
            // appended. This keeps the original text the same length on every pass and makes each
            // occurrence's note distinct.
            String simpleRemark = remark.substring(0, remark.length() > 32 ? 32 : remark.length());
            // Clamped to at least 1 so the division on the jump to the range start never divides
            // by zero and each pass moves forward.
            if (step < 1) step = 1;
            int currendPeri2_key = MoneyUtils.parseIntSafe(periodic2.getAnchorDay());
            int repeatStart = MoneyUtils.parseIntSafe(periodic2.getStartDay());
            int repeatEnd = MoneyUtils.parseIntSafe(periodic2.getEndDay());
            int convertedEnd = MoneyUtils.parseIntSafe(endDate);
            // A nonzero anchor day replaces the start day as the point stepping begins from.
            if (currendPeri2_key != 0) {
                repeatStart = currendPeri2_key;
            }
            Record relatedRecord = findLinkedTransaction(record, projectIds, categoryIds, payees, splitRemarks);
            String simpleRemark2;
            if (relatedRecord != null) {
                String relatedRemark = relatedRecord.getInPaymentNote();
                simpleRemark2 = relatedRemark.substring(0, relatedRemark.length() > 32 ? 32 : relatedRemark.length());
            } else {
                simpleRemark2 = null;
            }
            // A repeat end of 0 means no end of its own; otherwise the earlier of the repeat end
            // and the range end limits the expansion.
            int lastDate = repeatEnd != 0 && repeatEnd <= convertedEnd ? repeatEnd : convertedEnd;
            int nextpaymentDate = 0;
            // The loop ends only when a computed date passes lastDate. Every pass sets repeatStart
            // to the new date, so it relies on the shift helpers returning a strictly later date.
            while (true) {
                switch (kind) {
                    case 0:
                        // first occurrence before the range: jump close to the start date
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            // Jumps by a whole number of steps so the first candidate lands on or
                            // before the start date. With step 7 and 30 days between the two
                            // dates, 30 / 7 * 7 = 28 days. The break skips the normal single step
                            // for this first pass.
                            nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart,
                                    MoneyUtils.daysBetween(Integer.toString(repeatStart), startDate) / step * step));
                            break;
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart, step));
                        break;
                    case 1:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart,
                                    MoneyUtils.daysBetween(Integer.toString(repeatStart), startDate) / (step * 7) * step * 7));
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart, step * 7));
                        break;
                    case 2:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            MoneyUtils.parseIntSafe(MoneyUtils.shiftMonths(repeatStart,
                                    MoneyUtils.monthsBetween(Integer.toString(repeatStart), startDate) / step * step));
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftMonths(repeatStart, step));
                        break;
                    default:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            MoneyUtils.parseIntSafe(MoneyUtils.shiftMonths(repeatStart,
                                    MoneyUtils.monthsBetween(Integer.toString(repeatStart), startDate) / (step * 12) * (step * 12)));
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftMonths(repeatStart, step * 12));
                        break;
                }
                if (nextpaymentDate > lastDate) {
                    break;
                }
                // Occurrences before the range start are not emitted, but they still advance
                // repeatStart.
                if (nextpaymentDate < currentDate) {
                    repeatStart = nextpaymentDate;
                    continue;
                }
                // The same record and linked record objects are changed for every occurrence, so
                // results must only ever get copies or clones of them.
                record.setDate("" + nextpaymentDate);
                record.setInPaymentNote(simpleRemark + "_" + nextpaymentDate);
                if (relatedRecord != null) {
                    relatedRecord.setDate("" + nextpaymentDate);
                    relatedRecord.setInPaymentNote(simpleRemark2 + "_" + nextpaymentDate);
                    // In sync mode each linked pair takes two consecutive ids that point at each
                    // other. With nextRecordId 100, the linked record gets id 100 and type code
                    // 101, and this record then gets id 101 and type code 100; the next occurrence
                    // starts at 102.
                    if (isSync) {
                        relatedRecord.setId(nextRecordId);
                        relatedRecord.setTypeCode(nextRecordId + 1);
                        results.add(copyRecord(relatedRecord));
                        nextRecordId++;
                    } else {
                        results.add((Record) relatedRecord.clone());
                    }
                }
                if (isSync) {
                    if (relatedRecord != null) {
                        record.setTypeCode(nextRecordId - 1);
                    }
                    record.setId(nextRecordId);
                    nextRecordId++;
                    results.add(copyRecord(record));
                    // The repeat key is saved after every emitted occurrence, so the stored key
                    // ends as the last date emitted.
                    periodic2.setRepeatKey("" + nextpaymentDate);
                    saveRepeatPeriod(periodic2.getRepeatKey(), periodic2);
                    repeatStart = nextpaymentDate;
                    continue;
                }
                results.add((Record) record.clone());
                repeatStart = nextpaymentDate;
            }
        }
    }

    private Record findLinkedTransaction(Record record, List<Integer> projectIds,
                                         List<Integer> categoryIds, List<Integer> payees, String[] remarkFilters) {
        Record relatedRecord;
        boolean matches = false;
        relatedRecord = null;
        // Only records of type 30 with a nonzero type code have a linked record. The link must be
        // of type 20, carry its own nonzero type code, and pass every non-null filter list, or
        // null is returned.
        if (record.getTypeCode() != 0 && record.getType() == 30) {
            relatedRecord = getRecord(record.getTypeCode());

            if (relatedRecord == null ||
                    relatedRecord.getType() != 20 ||
                    relatedRecord.getTypeCode() == 0 ||
                    notInList(relatedRecord.getOutPaymentId(), relatedRecord.getInPaymentId(), projectIds) ||
                    notInList(relatedRecord.getSubcategoryId(), -1, categoryIds) ||
                    notInList(relatedRecord.getAccountId(), -1, payees)) {
                return null;
            }

            if (remarkFilters != null) {
                for (int i = 0; i < remarkFilters.length; i++) {
                    if (relatedRecord.getRemark().contains(remarkFilters[i])) {
                        matches = true;
                        break;
                    }
                }
                if (!matches) {
                    return null;
                }
            }
        }
        return relatedRecord;
    }

    /**
     * Returns false when the list is null, which means no filter. It returns true when neither id
     * is in the list, so an empty list excludes everything. Callers pass -1 as the second id when
     * only one id applies.
     */
    private boolean notInList(int nameId, int paymentId, List<Integer> ids) {
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.size(); i++) {
            int value = ids.get(i).intValue();
            if (nameId == value || paymentId == value) {
                return false;
            }
        }
        return true;
    }

    private Record[] queryTransactions(List<Integer> recordIds, List<Integer> paymentIds, List<Integer> categoryIds,
                                       List<Integer> subcategoryIds, String keyword, List<Integer> projectIds,
                                       List<Integer> payeeIds) {
        String sql, orderKey;
        Cursor cursor;
        Record[] records;

        sql = baseRecordQuery() + " 1=1 ";
        // Returns null rather than an empty array when no record ids are given; recordIds must not
        // be null.
        if (recordIds.size() > 0) {
            NamedColumns namedColumns = buildQuery(sql, recordIds, paymentIds, categoryIds, subcategoryIds, keyword,
                    projectIds, payeeIds, "0", "0", false);
            // Newest date first; a null record_time sorts as an empty string.
            orderKey = " order by record_table.date desc, ifnull(record_table.record_time,'') desc ";
            cursor = database.rawQuery(namedColumns.sql + orderKey, namedColumns.args);
            cursor.moveToFirst();
            records = new Record[cursor.getCount()];
            for (int i = 0; i < records.length; i++) {
                records[i] = readRecord(cursor);
                cursor.moveToNext();
            }
            cursor.close();
            return records;
        }
        return null;
    }

    private NamedColumns buildQuery(String sql, List<Integer> recordIds, List<Integer> paymentIds,
                                    List<Integer> categoryIds, List<Integer> subcategoryIds, String keyword,
                                    List<Integer> projectIds, List<Integer> payeeIds, String minAmount,
                                    String maxAmount, boolean isClear) {
        String[] params;
        // Each null list leaves out its filter. The keyword terms become the bind args.
        if (recordIds != null) sql += buildRecordIdFilter(recordIds, false);
        if (paymentIds != null) sql += buildPaymentFilter(paymentIds, false);
        if (categoryIds != null) sql += buildCategoryFilter(categoryIds, false);
        if (subcategoryIds != null) sql += buildSubCategoryFilter(subcategoryIds, false);
        if (projectIds != null) sql += buildProjectFilter(projectIds, false);
        if (payeeIds != null) sql += buildPayeeFilter(payeeIds, false);
        sql += buildAmountFilter(minAmount, maxAmount);
        params = splitSearchTerms(keyword);
        // In the clear path the remark filter is not added, and finishQuery builds the result.
        if (isClear) {
            return finishQuery(new NamedColumns(sql, params), false);
        } else {
            sql += buildRemarkFilter(params, false);
            return new NamedColumns(sql, params);
        }
    }

    private void deleteTransaction(int id) {
        String whereClause = "trans_table._id = " + id;
        database.delete("trans_table", whereClause, null);
    }

    /**
     * Fills in the converted amounts and currencies of a record whose payments use another currency.
     *
     * @param record
     * @return
     */
    private Record resolveCurrencyAmounts(Record record) {
        ApiRequestParams primaryCurency, secondAry, secondAry2;
        InvoiceTable incomePayment = null, outPayment = null;

        if (record.getInPaymentId() > 0)
            incomePayment = getPayment(record.getInPaymentId());
        if (record.getOutPaymentId() > 0)
            outPayment = getPayment(record.getOutPaymentId());
        primaryCurency = RecordSyncDb.findCurrency(record.getCurrencyCode(), database);

        // The in side is kept in category code and tag, and the out side in memo and label. Each
        // side is cleared when its payment is missing, empty, or uses the record's own currency.
        if (incomePayment != null && incomePayment.getSize() > 0) {

            String code = incomePayment.getBrand(0);
            // A payment with no currency falls back to the database's default currency code.
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                secondAry = RecordSyncDb.findCurrency(code, database);
                record.setTag(code);
                if (record.getCategoryCode() == null || Math.abs(MoneyUtils.parseDoubleSafe(record.getCategoryCode())) < 0.0001) {
                    // Converted amount = amount / record-currency value * payment-currency value,
                    // as given by getDeviceId. With amount 100 and values 2 and 3 this gives 100 /
                    // 2 * 3 = 150. It is filled in only when the stored amount is missing or
                    // within 0.0001 of zero, so a value entered by hand is kept.
                    record.setCategoryCode(MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(), primaryCurency.getDeviceId()), secondAry.getDeviceId()));

                }

            } else {

                record.setCategoryCode((String) null);
                record.setTag(null);
            }
        } else {
            record.setCategoryCode((String) null);
            record.setTag(null);
        }
        if (outPayment != null && outPayment.getSize() > 0) {

            String code = outPayment.getBrand(0);
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                secondAry2 = RecordSyncDb.findCurrency(code, database);
                record.setLabel(code);
                if (record.getMemo() == null || Math.abs(MoneyUtils.parseDoubleSafe(record.getMemo())) < 0.0001) {
                    record.setMemo(MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(), primaryCurency.getDeviceId()), secondAry2.getDeviceId()));

                }


            } else {

                record.setMemo(null);
                record.setLabel(null);
            }
        } else {
            record.setMemo(null);
            record.setLabel(null);
        }
        return record;

    }

    /**
     * Rewrites the trans_table row that holds the converted amounts of a record.
     *
     * @param record
     */
    private void insertTransaction(Record record) {
        ContentValues vals;
        ApiRequestParams outTotal, inTotal, primaryCurency;
        boolean memo = false;
        InvoiceTable incomePayment = null;
        InvoiceTable outgolePayment = null;
        // The old row is deleted first so the insert with the same _id does not collide. If
        // neither side uses another currency, the row simply stays deleted.
        deleteTransaction(record.getId());
        if (record.getInPaymentId() > 0)
            incomePayment = getPayment(record.getInPaymentId());
        if (record.getOutPaymentId() > 0)
            outgolePayment = getPayment(record.getOutPaymentId());
        vals = new ContentValues();
        vals.put("_id", record.getId());
        primaryCurency = RecordSyncDb.findCurrency(record.getCurrencyCode(), database);


        if (incomePayment != null && incomePayment.getSize() > 0) {
            String code = incomePayment.getBrand(0);
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                inTotal = RecordSyncDb.findCurrency(code, database);
                vals.put("in_payment", incomePayment.getSerial(0));
                vals.put("in_currency", code);
                // Uses the same conversion as resolveCurrencyAmounts unless an amount is already
                // stored.
                if (record.getCategoryCode() == null || Math.abs(MoneyUtils.parseDoubleSafe(record.getCategoryCode())) < 0.0001) {
                    vals.put("in_amount", MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(), primaryCurency.getDeviceId()), inTotal.getDeviceId()));
                } else {
                    vals.put("in_amount", record.getCategoryCode());
                }
                memo = true;


            }


        }
        if (outgolePayment != null && outgolePayment.getSize() > 0) {
            String code = outgolePayment.getBrand(0);
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                outTotal = RecordSyncDb.findCurrency(code, database);
                vals.put("out_payment", outgolePayment.getSerial(0));
                vals.put("out_currency", code);
                if (record.getMemo() == null || Math.abs(MoneyUtils.parseDoubleSafe(record.getMemo())) < 0.0001) {
                    vals.put("out_amount", MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(), primaryCurency.getDeviceId()), outTotal.getDeviceId()));
                } else {
                    vals.put("out_amount", record.getMemo());
                }

                memo = true;


            }

        }
        // A row is written only when at least one payment side is in a foreign currency.
        if (memo) {
            vals.put("record_currency", record.getCurrencyCode());
            vals.put("record_amount", record.getAmount());
            if (record.getInPaymentNote() != null) vals.put("hash_key", record.getInPaymentNote());
            if (record.getOutPaymentLabel() != null)
                vals.put("update_time", record.getOutPaymentLabel());
            database.insert("trans_table", null, vals);
        }

    }

    /**
     * save value at local
     *
     * @param key
     * @param val
     */

    public void savePref2(String key, String val) {
        String[] args;
        ContentValues vals;
        // Updates when the key exists, otherwise inserts; a failed insert is only logged.
        if (RecordSyncDb.getPref(key, database) != null)//update
        {
            args = new String[]{key};
            vals = new ContentValues();
            vals.put("value", val);
            database.update("pref_table", vals, "key = ? ", args);
        } else//insert
        {

            vals = new ContentValues();
            try {
                vals.put("key", key);
                vals.put("value", val);
                database.insert("pref_table", null, vals);

            } catch (Exception e) {
                Log.e("savePref()", e.toString());
            }

        }

    }

    /**
     * read the current local and UTC time from the database
     */
    private void loadTimestamps() {
        String sql;
        Cursor cursor;
        // backupName gets local time and exportName gets UTC time; exportName is sent as now_utc.
        sql = "select (datetime('now','localtime')),(datetime('now'))";
        cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();

        if (0 < cursor.getCount()) {
            backupName = cursor.getString(0);
            exportName = cursor.getString(1);
        }
        cursor.close();
    }

    /**
     * update payment total
     *
     * @param record
     * @param isReverse
     */
    private void updatePaymentTotals(Record record, boolean isReverse) {
        int inPayment, outPayment;
        String sql2, sql;
        sql2 = "";
        PaymentDetail paymentDetail;
        // Records with a zero amount change no totals.
        if (record != null && MoneyUtils.parseDoubleSafe(record.getAmount()) != 0) {
            if (isReverse) {
                // Appended after the amount, so SQL multiplies first. With amount 50, the in side
                // becomes total + 50*-1, which subtracts. The out side becomes total - 50*-1,
                // which adds, undoing the original booking.
                sql2 = "*-1";
            }
            inPayment = record.getInPaymentId();
            if (inPayment > 0) {
                InvoiceTable payment = getPayment(inPayment);
                if (payment.getSize() > 0) {
                    if (record.getCurrencyCode().equals(payment.getBrand(0))) {
                        sql = " update payment_table set total=" + "ifnull(total,0)+" +
                                MoneyUtils.normalizeDecimal(record.getAmount()) + sql2 + " where _id=" + inPayment;
                        database.execSQL(sql);
                    } else {

                        // For a payment in another currency, the converted in_amount from
                        // trans_table is used. Nothing changes if there is no trans_table row or
                        // the amount is null.
                        paymentDetail = getTransactionAmounts(record.getId());
                        if (paymentDetail != null) {
                            if (paymentDetail.getNumber() != null) {
                                sql = " update payment_table set total=" + "ifnull(total,0)+" + MoneyUtils.normalizeDecimal(paymentDetail.getNumber()) + sql2 + " where _id=" + inPayment;
                                database.execSQL(sql);
                            }
                        }
                    }

                }
            }
            outPayment = record.getOutPaymentId();
            if (outPayment > 0) {
                InvoiceTable payment = getPayment(outPayment);
                if (payment.getSize() > 0) {
                    if (record.getCurrencyCode().equals(payment.getBrand(0))) {
                        sql = " update payment_table set total=" + "ifnull(total,0)-" +
                                MoneyUtils.normalizeDecimal(record.getAmount()) + sql2 + " where _id=" + outPayment;
                        database.execSQL(sql);
                    } else {
                        paymentDetail = getTransactionAmounts(record.getId()); //外國幣值
                        if (paymentDetail != null) {
                            // The out side uses out_amount, which getTransactionAmounts stores as
                            // the bank code.
                            if (paymentDetail.getBankCode() != null) {
                                sql = " update payment_table set total=" + "ifnull(total,0)-" +
                                        MoneyUtils.normalizeDecimal(paymentDetail.getBankCode()) + sql2 + " where _id=" + outPayment;
                                Log.d("sql=", sql);
                                database.execSQL(sql);
                            }

                        }
                    }
                }
            }
        }
    }

    public PaymentDetail getTransactionAmounts(int recordId) {
        String sql;
        PaymentDetail paymentDetail = null;
        Cursor cursor;

        sql = "SELECT in_amount,in_currency," +
                "out_amount,out_currency FROM trans_table" +
                " where _id= " + recordId;
        cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        if (0 < cursor.getCount()) {
            // Column mapping: number is in_amount, title is in_currency, bank code is out_amount,
            // issuer is out_currency, and kind holds the record id. Returns null when no row
            // exists.
            paymentDetail = new PaymentDetail();
            paymentDetail.setNumber(cursor.getString(0));
            paymentDetail.setTitle(cursor.getString(1));
            paymentDetail.setBankCode(cursor.getString(2));
            paymentDetail.setIssuer(cursor.getString(3));
            paymentDetail.setKind(recordId);
        }
        cursor.close();
        return paymentDetail;
    }

    public void loadServerUrl() {
        // Only debuggable builds may point to another server. The default is set again first, so a
        // missing preference falls back to it.
        if (MoneyUtils.isDebuggable(context)) {
            apiBaseUrl = "https://api.sync-service.example";
            apiBaseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("SERVER_URL_KEY", apiBaseUrl);
        }

    }

    /**
     * get last_sync_time by tableName
     *
     * @return
     */
    private String getLastSyncTime(String tableName) {
        String sql;
        Cursor cursor;
        String lastSyncTime;
        lastSyncTime = "2000-01-01 00:00:00";
        // max() always yields one row, but its value is null when the table has no row for this
        // name, so the default is applied again on return.
        sql = "SELECT max(ifnull(sync_time," + "'2000-01-01 00:00:00'" + ")) last_sync_time FROM sync_table where table_name=?";
        cursor = database.rawQuery(sql, new String[]{tableName});
        cursor.moveToFirst();
        if (0 < cursor.getCount()) {
            lastSyncTime = cursor.getString(0);
        }
        cursor.close();
        return lastSyncTime != null ? lastSyncTime : "2000-01-01 00:00:00";
    }

    /**
     * save sync time
     */
    private void saveSyncTime(String tableName, String lastSyncTime) {
        String sql1, sql2;
        // Delete and insert run in one transaction, so each table name keeps exactly one sync time
        // and a failure keeps the old one.
        sql1 = "delete from sync_table where table_name = ?";
        sql2 = "insert into sync_table (table_name,sync_time ) values (?,?)";
        try {
            database.beginTransaction();
            database.execSQL(sql1, new String[]{tableName});
            database.execSQL(sql2, new String[]{tableName, lastSyncTime});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Records the hash keys of already synced rows in delete_table, then deletes the rows.
     */
    private int archiveDeleted(String columnName, String tableName, String sql, String[] args) {
        String sql1;
        // Only rows that were synced before (sync_time set) get a delete_table entry. The same
        // where clause and args are used for both the copy and the delete, so the two statements
        // act on the same rows. Returns the number of rows deleted.
        sql1 = "insert into delete_table (table_name,hash_key ) " +
                " select " + "\"" + tableName + "\"" + "," + columnName + " from " + tableName + " where sync_time is not null and " + sql;
        if (args != null) {
            database.execSQL(sql1, args);
        } else {
            database.execSQL(sql1);
        }
        return database.delete(tableName, sql, args);
    }

    /**
     * update hash_key =SYSTEM on category table
     */
    private void initSystemCategory() {
        int type = 10;
        String sql, sql2;
        int id = findCategoryIdByCode("SYSTEM", type);
        if (id > 0) {
            // Sets update_time to its own value so the column is left as it was.
            sql = "update category_table set hash_key='SYSTEM' ,update_time=update_time where _id=" + id;
            database.execSQL(sql);
            sql2 = "update subcategory_table set hash_key='INIT_AMOUNT',update_time=update_time " +
                    "where subcategory='INIT_AMOUNT' and id_category=" + id;
            database.execSQL(sql2);
        }

    }

    /**
     * Share payment
     *
     * @return
     */
    public boolean shareUser(String serverUser, String serverPassword, String hashKey, String ownerUser, String shareUser, String paymentKey, int type) {
        return syncShare(serverUser, serverPassword, hashKey, ownerUser, shareUser, paymentKey, type, 1);
    }

    public boolean deleteShare(String serverUser, String serverPassword, String hashKey, String ownerUser, String shareUser, String paymentKey) {
        return syncShare(serverUser, serverPassword, hashKey, ownerUser, shareUser, paymentKey, 0, 2);
    }

    private boolean syncShare(String serverUser, String serverPassword, String hashKey, String ownerUser, String shareUser, String paymentKey, int type, int kind) {

        int status;
        boolean success = true;
        JSONObject jsonObj;
        String urlString = apiBaseUrl;
        // now_utc is read from the database only the first time it is needed.
        if (exportName == null) loadTimestamps();

        // kind 1 shares and kind 2 deletes a share; any other kind posts to the base URL itself.
        if (kind == 1)
            urlString = urlString + "/api/v1/sync/owner_share_user_payment";
        if (kind == 2) urlString = urlString + "/api/v1/sync/delete_share";
        try {
            jsonObj = new JSONObject();
            jsonObj.put("owner_user", ownerUser);
            jsonObj.put("share_user", shareUser);
            jsonObj.put("user", serverUser);
            jsonObj.put("device", serverPassword);
            jsonObj.put("token", hashKey);
            jsonObj.put("now_utc", exportName);
            jsonObj.put("payment_hash_key", paymentKey);
            jsonObj.put("permission", type);
            jsonObj.put("locale", Locale.getDefault().getLanguage());
            ApiClient client = new ApiClient();
            jsonObj = client.post(urlString, null, jsonObj);
            // A reply whose RESULT_STATUS is not 200 makes the result false.
            status = jsonObj.getInt("RESULT_STATUS");
            if (status != 200) success = false;


        } catch (Exception e) {
            Log.e("createSyncUser error!", "syncDeleteHttp");
        }
        return success;

    }

    /**
     * get  sharedUser list by owner
     * for sharing page
     *
     * @param serverUser
     * @param serverPassword
     * @param hashKey
     * @param paymentKey
     * @return
     */
    public JSONArray fetchSharedUsers(String serverUser, String serverPassword, String hashKey, String paymentKey) {
        ApiClient client;
        JSONArray jsonArr = null;
        String urlString;
        client = new ApiClient();
        if (exportName == null) loadTimestamps();
        loadTimestamps();
        try {

            urlString = apiBaseUrl + "/api/v1/get_share_payment_datas/users_who_shared_by_owner?owner_user=" + serverUser + "&payment_hash_key=" + paymentKey;
            urlString += "&user=" + serverUser;
            urlString += "&device=" + serverPassword;
            urlString += "&token=" + URLEncoder.encode(hashKey, "UTF-8");
            urlString += "&now_utc=" + URLEncoder.encode(exportName, "UTF-8");
            jsonArr = client.getJsonArray(urlString, null);
        } catch (Exception e) {


        }
        // Null when the request or the encoding fails.
        return jsonArr;

    }

    /**
     * pull the payments that other users shared with this user
     *
     * @param serverUser
     * @param serverPassword
     * @param hashKey
     */
    private void syncSharedPayments(String serverUser, String serverPassword, String hashKey) throws UnsupportedEncodingException {

        String urlString;
        JSONArray jsonArr;
        ApiClient client = new ApiClient();
        if (exportName == null) loadTimestamps();
        String[] paymentColumns = {
                "kind", "payment_name", "total", "hidden", "order_no", "currency_code", "rate", "update_time", "hash_key"
        };

        try {
            database.beginTransaction();
            urlString = apiBaseUrl + "/api/v1/get_share_payment_datas/payments_shared_by_others?user=" + serverUser;
            urlString += "&device=" + serverPassword;
            urlString += "&token=" + hashKey;
            urlString += "&now_utc=" + URLEncoder.encode(exportName, "UTF-8");
            jsonArr = client.getJsonArray(urlString, null);
            // Returning here ends the transaction without marking it successful, and no change has
            // been made yet.
            if (jsonArr == null) return;
            // Every shared payment is hidden first. Payments still returned by the server are then
            // written back, including their hidden column, so those no longer shared stay hidden.
            database.execSQL("update shared_payment_table set hidden= 1 ");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);
                int userId = getOrCreateUserId(jsonObject.getString("email"));
                String hashKeyValue = jsonObject.getString("hash_key");
                // Rows are matched by hash_key together with the owner's user id, so equal hash
                // keys from different owners stay separate.
                int itemId = findRowId("shared_payment_table", hashKeyValue, userId, true);
                ContentValues vals = new ContentValues();
                vals.put("user_id", userId);
                for (String key : paymentColumns) {
                    String dt = jsonObject.getString(key);
                    if (dt != null) vals.put(key, dt);
                }
                if (itemId <= 0)
                    database.insert("shared_payment_table", null, vals);
                else {
                    database.update("shared_payment_table", vals, "hash_key=? and user_id=?", new String[]{hashKeyValue, "" + userId});
                }

            }
            database.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

    }

    public String getUserEmail(int id) {
        Cursor cursor;
        String email = null;
        cursor = database.rawQuery("select email from user_table where _id=?", new String[]{"" + id});
        cursor.moveToFirst();
        if (0 < cursor.getCount()) {
            email = cursor.getString(0);
        }
        cursor.close();
        return email;

    }

    public void deleteSharedPayment(int paymentId) {

        InvoiceTable invoiceTable = this.getPaymentIncludingHidden(paymentId);
        if (invoiceTable == null) return;
        String email = invoiceTable.getRemark(0);
        String hashKey = invoiceTable.getSpec(0);
        if (hashKey == null || email == null) return;
        try {
            database.beginTransaction();
            // The sync_table entry for a shared payment is keyed by joinKey of the owner's email
            // and the payment hash key.
            String key = joinKey(email, hashKey);
            database.execSQL("delete from sync_table where table_name = ?", new String[]{key});
            // Records that touch only this payment are deleted. Transfers keep their other side,
            // with this payment's column set to null. All steps run in one transaction.
            database.execSQL("delete from shared_record_table where (in_payment = ? and out_payment is null ) or (out_payment = ? and in_payment is null )", new String[]{"" + paymentId, "" + paymentId});
            database.execSQL("update  shared_record_table set out_payment=null where out_payment = ? and in_payment is not null ", new String[]{"" + paymentId});
            database.execSQL("update  shared_record_table set in_payment=null where in_payment = ? and out_payment is not null ", new String[]{"" + paymentId});
            database.delete("shared_payment_table", "_id = ?", new String[]{"" + paymentId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    private int getUserId(String email) {
        Cursor cursor;
        // 0 means no user with this email.
        int userId = 0;
        cursor = database.rawQuery("select _id from user_table where email=?", new String[]{email});
        cursor.moveToFirst();
        if (0 < cursor.getCount()) {
            userId = cursor.getInt(0);
        }
        cursor.close();
        return userId;

    }

    private int getOrCreateUserId(String email) {
        int userId = getUserId(email);
        if (userId == 0) {
            ContentValues vals = new ContentValues();
            try {
                vals.put("email", email);
                database.insert("user_table", null, vals);
            } catch (Exception e) {
                Log.e("savePref()", e.toString());

            }
            // Read back after the insert to get the new _id; stays 0 if the insert failed.
            userId = getUserId(email);
        }

        return userId;
    }

    private String joinKey(String email, String paymentHashKey) {
        // Email "u" and hash key "k" give "u_k".
        return email + "_" + paymentHashKey;
    }
}

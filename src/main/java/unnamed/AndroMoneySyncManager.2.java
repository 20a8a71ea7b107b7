package unnamed;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同期処理
 *
 */
public class AndroMoneySyncManager {
    private static AndroMoneySyncManager instance = null;
    public static String apiBaseUrl = "https://api.budget-sync.example";
    private Context context;
    private static SQLiteDatabase database;
    private String dbName;
    private String amountLabel;
    private String categoryLabel;

    private String amountTotalLabel;
    private String carrier;
    private String budget;
    private String recordTime;
    private String currencyCode;
    private String currencyCode3;
    private String accountType;
    private String headerPeriodic;
    private String headerInPayment;
    private String headerOutPayment;
    private static boolean initialized = false;
    private boolean busy;
    private final int version;
    private final String cardNumber;
    private final String lineBreakToken;
    private String lastSyncTime;
    private final String accountName;
    private String flagPath;
    private String backupName;
    private final HashMap<String, Integer> idCache;
    private int[] ids;

    public static class CategoryRow {
        public String code;
        public String inTotal;
        public String balance;
    }
    public static class TextTriple {
        public String key;
        public String name;
        public String value;

    }

    public final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "AndroMoney.db", null, 20);
        }

        /**
         * Builds a random 32-character hex id in the UUID version 4 layout, without hyphens. It is
         * 8+4 random digits, a '4', 3 random digits, one of A, B, 8 or 9, 3 random digits and 12
         * random digits.
         */
        public String randomIdSql() {
            return " (hex( randomblob(4)) ||  hex( randomblob(2)) || '4' || substr( hex( randomblob(2)), 2) || "
                    + "substr('AB89', 1 + (abs(random()) % 4) , 1)  || substr(hex(randomblob(2)), 2)  || hex(randomblob(6))) ";
        }

        public String localTimeSql() {
            return " (datetime('now','localtime')) ";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createRecordTable("record_table", db);
            createCategoryTable("category_table", db);
            createSubcategoryTable("subcategory_table", db);
            createPaymentTable("payment_table", db);
            createCurrencyTable("currency_table", db);
            createPeriodTable("period_table", db);
            createPayeeTable("payee_table", db);
            createPrefTable("pref_table", db);
            createProjectTable("project_table", db);
            createTransTable("trans_table", db);
            createDeleteTable("delete_table", db);
            createSyncTable("sync_table", db);
            createUserTable("user_table",db);
            createSavingTable("saving_table",db);
            createImageTable("image_table",db);
            createRecordIndexes(db, "record_table");
            createImageIndexes(db);
            createSharedTables(db);
            createExtraTables(db);

            // During onCreate, a new database still reports version 0, since SQLiteOpenHelper sets
            // the version afterwards. Default data and hash keys are written in one transaction,
            // so either all of them are present or none.
            if (db.getVersion() == 0) {
                db.beginTransaction();
                try {
                    createDefaultData(db);
                    fillDefaultHashKeys(db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // The triggers are created after the default rows, so they do not run for those
            // inserts.
            createTriggers(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    class NamedColumns {


        String sql;
        String[] args;

        public NamedColumns(String sql, String[] args) {
            super();
            this.sql = sql;
            this.args = args;
        }

    }

    /**
     * Downloads one shared payment account of another owner, page by page, into the shared_
     * tables. Rows are stored under the local id of ownerUser.
     */
    public void syncSharedPayments(String ownerUser, String appDeviceId, String token, String user,
                                   String paymentHashKey, ProgressMonitor progress, String googleSig) {
        String prefKey = buildSharedSyncKey(paymentHashKey, ownerUser);
        SyncHelper syncHelper = new SyncHelper(database, context);
        syncHelper.createUser(user, appDeviceId, token, googleSig);
        String lastSyncTime = getLastSyncTime(prefKey);
        int userId = getUserId(ownerUser);

        String[] tableNames = new String[]{"category_table","subcategory_table","period_table","payee_table","project_table","record_table"};


        String[] hashKeyColumns = new String[]{"hash_key","hash_key","hash_key","hash_key","hash_key","hash_key"};
        String[] backupTableNames = new String[]{"shared_category_table","shared_subcategory_table","shared_period_table","shared_payee_table","shared_project_table","shared_record_table"};
        boolean[] cacheIds = new boolean[]{true,true,true,true,true,false};
        // The (user_id, hash_key) unique index must exist before any rows are upserted, so that
        // one owner's row is never stored twice.
        for(String tableName:backupTableNames) {
            database.execSQL("create unique index if not exists " + tableName + "_index on " + tableName + "(user_id,hash_key)");
        }
        String[][] columns = new String[][]{
                new String[]{"category","type","hidden","photo_path","order_no","update_time"},
                new String[]{"subcategory","hidden","order_no","update_time"},
                new String[]{"start_date","end_date","update_date","period_type","period_num","order_no","update_time"},
                new String[]{"payee_name","hidden","type","order_no","update_time"},
                new String[]{"project_name","hidden","order_no","update_time"},
                new String[]{"mount","date","currency_code","amount_to_main","fee","remark","update_time","in_currency",
                    "out_currency","in_amount","out_amount"
                }
        };

        String[][] refColumns = new String[][]{
                null,
                new String[]{"id_category"},
                null,
                null,
                null,
                new String[]{"category","sub_category","in_payment","out_payment",
                        "payee","project","period","fee"
                }
        };
        String[][] refTables = new String[][]{
                null,
                new String[]{"shared_category_table"},
                null,
                null,
                null,
                new String[]{"shared_category_table","shared_subcategory_table","shared_payment_table","shared_payment_table",
                        "shared_payee_table","shared_project_table","shared_period_table","shared_record_table"
                }
        };
        boolean[] delete = new boolean[]{false,false,false,false,false,true};
        // This is only an upper bound until the first response. After each page it is replaced by
        // the server's total_pages, so the loop ends after the last page, and ends after page 1 if
        // the server reports 0 or 1.
        int totalPages = 10000;
        // The start time is taken before any page is fetched and is saved only after every page
        // has succeeded. Changes made on the server during the download are therefore fetched
        // again on the next run. A failure leaves the old sync time in place.
        String myDate = syncHelper.syncStart(user,appDeviceId,token,new int[]{0});


        String[] imageTableColumns = new String[]{"hash_key","record_hash_key","url"
                ,"order_no","update_time","dropbox_time","gdrive_time"};
        try {
            for(int i=1;i<=totalPages;i++) {
                String url = apiBaseUrl+"/api/v1/get_share_payment_datas?owner_user="+ownerUser+"&sync_time="+ URLEncoder.encode(lastSyncTime, "UTF-8") + "&payment_hash_key=" + paymentHashKey + "&page=" + i;


                url+="&user="+user;
                url+="&device="+appDeviceId;
                url+="&now_utc="+ URLEncoder.encode(syncHelper.nowUtc,"UTF-8");
                url+="&token="+URLEncoder.encode(token,"UTF-8");
                JSONObject result = new ApiClient().getJson(url,null);


                totalPages = result.getInt("total_pages");
                if(progress!=null){
                    String text = progress.read();
                    progress.write(text);
                    // The percentage of pages already finished. For example, page 3 of 5 gives
                    // (3-1)*100/5 = 40.
                    int percent = (i-1)*100/totalPages;
                    progress.writeEntry(text+" "+i+"/"+totalPages,percent+"");
                }
                JSONObject datas = result.getJSONObject("datas");
                // The order of tableNames matters: category rows must exist before subcategory
                // rows, and both before record rows, so that reference lookups can find them.
                for(int x=0;x<tableNames.length;x++) {
                    JSONArray jsonArrays = datas.getJSONArray(tableNames[x]);
                    upsertSyncRows(backupTableNames[x], jsonArrays, hashKeyColumns[x]
                            , columns[x], refColumns[x], refTables[x], userId, cacheIds[x], delete[x], progress);
                }

                saveSharedImages(datas.getJSONArray("images"),imageTableColumns);
                // The currency list is read from the first page only.
                if(i==1){
                    updateMainCurrency(userId,paymentHashKey,datas.getJSONArray("currency_table"));
                }
            }
            // Saved before the shared image files are synced, so an image sync that fails does not
            // cause the pages to be downloaded again.
            saveSyncTime(prefKey,myDate);
            RecordSyncDb.syncTables(database,"shared_image_table","hash_key",imageTableColumns,null,null,0,backupName,progress);
            if(progress!=null){
                progress.writeEntry(progress.read(),"100");
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveSharedImages(JSONArray jsonArray, String[] backUpImageColumn) {
        JSONArray deleteRows = new JSONArray();
        JSONArray insertRows = new JSONArray();
        for(int j=0;j<jsonArray.length();j++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                boolean isDelete = jsonObject.getBoolean("is_delete");
                // An entry whose is_delete cannot be read is dropped from both lists.
                if(!isDelete){
                    insertRows.put(jsonObject);
                }else{
                    deleteRows.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Deleted rows are removed before new rows are inserted. A row that is both deleted and
        // re-sent in the same batch therefore ends up inserted.
        RecordSyncDb.deleteRows(database,deleteRows,"shared_image_table","hash_key");
        try {
            for (int k = 0; k < deleteRows.length(); k++) {
                JSONObject rowData = deleteRows.getJSONObject(k);
                String fileName = rowData.getString("hash_key") + ".jpg";
                // A hash key containing a path separator would make the name differ from its last
                // path part. Such keys are skipped, so a delete never reaches outside the account
                // folder.
                if (!fileName.equals(new File(fileName).getName())) {
                    continue;
                }
                String deleteFilePath = accountName + "/" + fileName;
                File file = new File(deleteFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RecordSyncDb.insertRows(database,insertRows,"shared_image_table",backUpImageColumn,backUpImageColumn,null);

    }

    private void updateMainCurrency(int userId, String hashKey,JSONArray currencyTable) {
        //メイン通貨（シーケンスステータスが０のもの）の場合にのみ、連携口座の通貨コードを更新する。
        for(int y=0;y<currencyTable.length();y++){
            try {
                JSONObject eachCurrency = currencyTable.getJSONObject(y);
                int seqStatus = eachCurrency.getInt("sequence_status");
                // Only the first currency with sequence_status 0 is applied. Later ones are
                // ignored because of the break.
                if(seqStatus==0){
                    String currencyCode = eachCurrency.getString("currency_code");
                    String sql = "update shared_payment_table set main_currency_code=? where user_id="+userId
                            +" and hash_key=?";
                    database.execSQL(sql,new String[]{currencyCode,hashKey});
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the _id of the row with this hash key for this user, or 0 when there is none.
     */
    private int findRowId(String tableName, String hashKey, int userId, boolean useCache) {
        String cacheKey = tableName + "_" + hashKey + "_" + userId;
        if (useCache) {
            Integer cachedId = idCache.get(cacheKey);
            if (cachedId != null) {
                return cachedId;
            }
        }
        String sql = "select _id from " + tableName + " where hash_key=? and user_id=?";
        Cursor c = database.rawQuery(sql, new String[]{hashKey, "" + userId});
        c.moveToFirst();
        int rowId;
        if (c.getCount() > 0) {
            rowId = c.getInt(0);
        } else {
            rowId = 0;
        }
        c.close();
        // Only hits are cached, so a hash key that is still missing is queried again next time.
        // The key includes the table and the user, so equal hash keys in different tables or for
        // different owners never collide.
        if (useCache && rowId > 0) {
            idCache.put(cacheKey, rowId);
        }
        return rowId;
    }

    /**
     * Writes one page of one table into its shared_ table, all in a single transaction. Insert and
     * update bind the same positions: the data columns first, then the reference columns, then the
     * hash key at maxColumns+1 and user_id at maxColumns+2. For example, subcategory has 4 columns
     * and 1 reference, so the hash key is parameter 6 and user_id is parameter 7.
     */
    private void upsertSyncRows(String backupTableName, JSONArray jsonArrays, String hashKey, String[] columns, String[] refColumns,
                                String[] refTables, int userId, boolean useCache, boolean isDelete, ProgressMonitor progressMonitor) {
        try{
            database.beginTransaction();
            String insertRecord = "insert  into " + backupTableName;
            String updateRecord = "update " + backupTableName+" set ";
            String deleteRecord = "delete from " + backupTableName+" where user_id=? and "+hashKey+"=? ";
            int maxColumns = columns.length ;
            if(refColumns!=null)maxColumns+=refColumns.length;
            String columnString = "";
            String valueString = "";
            for(int q=0;q<columns.length;q++){
                if(q>0) {
                    columnString+=",";
                    valueString+=",";
                    updateRecord +=",";
                }
                columnString+=columns[q];
                // update_time はローカル時刻に変換して保存する
                if(columns[q].equals("update_time")){
                    // SQLite's datetime(?,'localtime') reads the bound value as UTC and stores it
                    // as device local time.
                    updateRecord += " "+columns[q]+"=datetime(?,'localtime')";
                    valueString+="datetime(?,'localtime')";
                }else{
                    updateRecord += " "+columns[q]+"=?";
                    valueString+="?";
                }
            }
            if(refColumns!=null){
                for(int w=0;w<refColumns.length;w++) {
                    if(w>0 || columns.length>0) {
                        columnString+=",";
                        valueString+=",";
                        updateRecord +=",";
                    }
                    columnString+=refColumns[w];
                    valueString+="?";
                    updateRecord += " "+refColumns[w]+"=?";
                }
            }
            // Only the insert sets sync_time. An update leaves the first sync time of the row
            // unchanged.
            insertRecord+= " ("+columnString+","+hashKey+",user_id,sync_time) values("+valueString+",?,?,(datetime('now','localtime')))";
            updateRecord+= " where "+hashKey+"=? and user_id=?";

            SQLiteStatement iSql = database.compileStatement(insertRecord);
            SQLiteStatement uSql = database.compileStatement(updateRecord);
            SQLiteStatement dSql = database.compileStatement(deleteRecord);
            int totalRows = jsonArrays.length();
            for(int x=0;x<totalRows;x++){
                if(progressMonitor!=null) {
                    progressMonitor.writeEntry(progressMonitor.read()+" "+(x+1)+"/"+totalRows, null);
                }
                JSONObject jsonObject;
                String recordHashKey;
                int _id;
                boolean isDeleteRow;
                try {
                    jsonObject = jsonArrays.getJSONObject(x);
                    recordHashKey = jsonObject.getString(hashKey);
                    _id = findRowId(backupTableName, recordHashKey, userId, useCache);
                    isDeleteRow = jsonObject.getBoolean("is_delete");
                }catch(JSONException e){
                    // A row that cannot be read ends the loop, and the rest of this array is
                    // skipped. Rows written before it are still committed, because the transaction
                    // is marked successful below.
                    break;
                }
                if(recordHashKey!=null) {
                    if (isDeleteRow) {
                        // A row is removed only when the caller allows deletes (only
                        // shared_record_table here) and a local row exists. For other tables, an
                        // is_delete row is ignored and is neither updated nor inserted.
                        if(_id>0 && isDelete) {
                            dSql.bindLong(1,userId);
                            dSql.bindString(2, recordHashKey);
                            dSql.executeUpdateDelete();
                        }
                    } else {
                        for (int i = 0; i < columns.length; i++) {
                            String value;
                            try {
                                value = jsonObject.getString(columns[i]);
                            } catch (Exception e) {
                                Log.d("downloadSyncInsert()", e.getMessage());
                                value = null;
                            }
                            // The JSON text "null", in any case, is stored as SQL NULL, just like
                            // a missing key.
                            if (value!= null && !value.equalsIgnoreCase("null")) {
                                if (_id > 0) {
                                    uSql.bindString(i + 1, value);
                                } else {
                                    iSql.bindString(i + 1, value);
                                }
                            } else {
                                if (_id > 0) {
                                    uSql.bindNull(i + 1);
                                } else {
                                    iSql.bindNull(i + 1);
                                }
                            }
                        }
                        if(refColumns!=null) {
                            for (int i = 0; i < refColumns.length; i++) {
                                String value;
                                try {
                                    value = jsonObject.getString(refColumns[i]);
                                } catch (Exception e) {
                                    Log.d("downloadSyncInsert()", e.getMessage());
                                    value = null;
                                }
                                // 参照先は hash_key から行の _id に置き換えて保存する
                                if (value != null && !value.equalsIgnoreCase("null")) {
                                    // Reference values arrive as hash keys and are stored as the
                                    // local _id of the row they point to. If no row is found, the
                                    // value is stored as NULL. The tables are synced with parents
                                    // before children, so the parents from the same page are
                                    // already written when the lookup runs.
                                    int rowId = findRowId(refTables[i],value, userId,true);
                                    if (rowId != 0) {
                                        if (_id > 0) {
                                            uSql.bindLong(columns.length + i + 1, rowId);
                                        } else {
                                            iSql.bindLong(columns.length + i + 1, rowId);
                                        }
                                    }else{
                                        if (_id > 0) {
                                            uSql.bindNull(columns.length + i + 1);
                                        } else {
                                            iSql.bindNull(columns.length + i + 1);
                                        }
                                    }
                                } else {
                                    if (_id > 0) {
                                        uSql.bindNull(columns.length + i + 1);
                                    } else {
                                        iSql.bindNull(columns.length + i + 1);
                                    }
                                }
                            }
                        }
                        if (_id > 0) {
                            uSql.bindString(maxColumns+1, recordHashKey);
                            uSql.bindLong(maxColumns+2,userId);
                            uSql.executeUpdateDelete();
                        } else {
                            iSql.bindString(maxColumns+1, recordHashKey);
                            iSql.bindLong(maxColumns + 2, userId);
                            iSql.executeInsert();
                        }
                    }
                }
            }
            uSql.close();
            iSql.close();
            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }
    }

    /**
     * Counts records that have been synced and use this payment on either side. A record with the
     * payment on both sides is counted once.
     */
    public int countSyncedPayments(int paymentId) {
        String sql = "select count(*) from record_table where " +
                "(in_payment =?  or out_payment=? )" +
                " and sync_time is not null; ";
        Cursor c = database.rawQuery(sql, new String[]{paymentId+"",paymentId+""});
        c.moveToFirst();
        int num = 0;
        if (c.getCount() > 0) {
            num =c.getInt(0);
        }
        c.close();
        return num;
    }

    public int countSyncedRecords() {
        String sql = "select count(*) from record_table where sync_time is not null; ";
        Cursor c = database.rawQuery(sql, null);
        c.moveToFirst();
        int num = 0;
        if (c.getCount() > 0) {
            num =c.getInt(0);
        }
        c.close();
        return num;
    }

    public boolean isPaymentSynced(int payId) {
        // True only when the payment row exists and has a sync_time.
        String sql = "select sync_time from payment_table where sync_time is not null and _id="+payId;
        Cursor c = database.rawQuery(sql, null);
        c.moveToFirst();
        boolean result = false;
        if (c.getCount() > 0) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * 同期開始前に必ずトークンの確認を行う
     * @return 成功時は 0、失敗時は 1、認証エラー時は 403
     */
    public int syncFromServer(String user, String appDeviceId, String token, ProgressMonitor progressMonitor, String googleSig, boolean importFlag,int maxMonths){
        synchronized (this) {
            if(token == null){
                return 1;
            }
            if(!AuthHelper.isAuthorized(context, token, user)){
                return 1;
            }
            // The flag is static, so only one full sync can run at a time across all instances. A
            // second call returns 1 at once instead of waiting.
            if (initialized) {
                return 1;
            } else {
                initialized = true;
            }
        }
        try {
            int result = 1;
            initSystemCategory();
            SyncHelper syncHelper = new SyncHelper(database,context);
            syncHelper.createUser(user, appDeviceId, token, googleSig);
            // progressMonitor must not be null here. It is used without a check, and the progress
            // steps are 10, 20, 60, 90 and 100.
            progressMonitor.writeEntry(syncHelper.syncingMessage, "10");

            TextTriple pref = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY",database);
            if(pref == null || !pref.name.equals(user)) savePref("SYNC_ANDROMONEY_KEY",user);
            int[] failedStatusCodes = new int[]{0};
            // failedStatusCodes is filled by syncStart. A 403 there is the only case that returns
            // something other than 0 or 1.
            String myDate = syncHelper.syncStart(user, appDeviceId, token,failedStatusCodes);
            if (myDate != null) {
                progressMonitor.writeEntry(syncHelper.syncingMessage, "20");


                SyncDownloader downloader = new SyncDownloader(database, context);
                downloader.syncToken = myDate;
                if (!downloader.downloadAndSync(user, appDeviceId, token, progressMonitor,accountName)) {
                    initialized = false;
                    return 1;
                }
                // Duplicate hash keys are removed after the download and before totals are
                // recalculated and local records are uploaded.
                dedupeHashKeys("record_table");
                recalculateTotals(true);

                progressMonitor.writeEntry(downloader.syncingMessage, "60");
                if(importFlag)
                    DownloadScheduler.getInstance().enqueue(context, loadTransfers(), database);
                long startTime = System.currentTimeMillis();
                RecordSyncer syncer = new RecordSyncer(database,context);
                syncer.syncToken = myDate;
                // Server changes are downloaded before local records are uploaded. Shared payments
                // are synced last.
                if(!syncer.syncRecordTable(user, appDeviceId, token, progressMonitor, googleSig)){
                    initialized = false;
                    return 1;
                }

                if(importFlag) {
                    UploadScheduler.getInstance().enqueue(
                            context, loadTransfersFor(user, maxMonths), database, user, appDeviceId, token, googleSig);
                }

                long endTime = System.currentTimeMillis();


                progressMonitor.writeEntry(syncer.syncingMessage, "90");
                syncAllSharedPayments(user, appDeviceId, token);
                RecordSyncDb.initDefaultCurrency(getDatabase());

                progressMonitor.writeEntry(syncer.syncingMessage, "100");
                AuthHelper.markAuthorized(context, token);

                result = 0;
            }else{
                initialized = false;
                if(failedStatusCodes[0] == HttpURLConnection.HTTP_FORBIDDEN){
                    return failedStatusCodes[0];
                }
                return 1;
            }
            return result;
        }catch (Exception e) {
            Log.e("dowlonad sync failed!", e.toString());
            return 1;
        } finally {
            // The flag is reset on every exit path, including exceptions, so a failed sync never
            // blocks the next one.
            initialized = false;
        }
    }

    /**
     * 受信済みの JSON から記録を同期する
     */
    public synchronized void applySyncJson(String user, String appDeviceId, String token, JSONObject payload, String googleSig, boolean importFlag, int maxMonths){
        try {
            // Without a record_table key the payload is ignored. All errors are only printed, so
            // the caller gets no result.
            if(payload.has("record_table")){
                initSystemCategory();
                SyncHelper syncHelper = new SyncHelper(database, context);
                syncHelper.createUser(user, appDeviceId, token, googleSig);
                TextTriple pref = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", database);
                if (pref == null || !pref.name.equals(user)) savePref("SYNC_ANDROMONEY_KEY", user);
                int[] failedStatusCodes = new int[]{0};
                String myDate = syncHelper.syncStart(user, appDeviceId, token, failedStatusCodes);
                if (myDate != null) {
                    dedupeHashKeys("record_table");
                    RecordSyncer syncer = new RecordSyncer(database, context);
                    syncer.syncToken = myDate;
                    boolean result =syncer.postJson(payload, googleSig);

                    if (result) {
                        // Rows are marked as synced only after the server has accepted the
                        // payload.
                        syncer.markSyncedRows(payload);

                        UploadScheduler uploader = UploadScheduler.getInstance();
                        // An upload that is already running is not queued a second time.
                        if (importFlag && !uploader.isRunning()) {
                            uploader.enqueue(
                                    context, loadTransfersFor(user, maxMonths), database, user, appDeviceId, token, googleSig);
                        }
                        RecordSyncDb.initDefaultCurrency(getDatabase());
                        AuthHelper.markAuthorized(context, token);
                    }

                }else {
                    if (failedStatusCodes[0] == HttpURLConnection.HTTP_FORBIDDEN) return;
                    return;
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    public synchronized void syncDownloadOnly(String user, String appDeviceId, String token, String googleSig, boolean importFlag) {
        try {
            initSystemCategory();
            SyncHelper syncHelper = new SyncHelper(database, context);
            syncHelper.createUser(user, appDeviceId, token, googleSig);
            TextTriple pref = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", database);
            if (pref == null || !pref.name.equals(user)) savePref("SYNC_ANDROMONEY_KEY", user);
            int[] failedStatusCodes = new int[]{0};
            String myDate = syncHelper.syncStart(user, appDeviceId, token, failedStatusCodes);
            if (myDate != null) {
                SyncDownloader downloader = new SyncDownloader(database, context);
                downloader.syncToken = myDate;
                if(downloader.syncDownload(user, appDeviceId, token,accountName)){
                    recalculateTotals(true);
                    dedupeHashKeys("record_table");
                    if (importFlag) DownloadScheduler.getInstance().enqueue(context, loadTransfers(), database);
                    syncAllSharedPayments(user, appDeviceId, token);

                    RecordSyncDb.initDefaultCurrency(getDatabase());
                    AuthHelper.markAuthorized(context, token);
                    // The UI broadcast is sent only when the download succeeded.
                    context.sendBroadcast(new Intent("com.jaldavel.ACTION_UPDATE_UI"));
                }
            }else{
                if(failedStatusCodes[0] == HttpURLConnection.HTTP_FORBIDDEN){
                    return;
                }
                return;
            }
        } catch (Exception e) {
            Log.e("dowlonad sync failed!", e.toString());
        }
    }

    public void updateCategoryIcons(String[] hashKeys, String[] imgStrings) {
        int i = 0;
        if(hashKeys!=null && imgStrings!=null) {
            for (String key : hashKeys) {
                // imgStrings must be at least as long as hashKeys. Each icon is stored with the
                // "category_icon/" prefix.
                String imgString = imgStrings[i];
                String sql = "update category_table set photo_path = ? where hash_key = ? ";
                database.execSQL(sql, new Object[]{"category_icon/" + imgString, key});
                i++;
            }
        }
    }

    /**
     * URL が設定されている画像の数を返す
     */
    public int countImages() {
        int imageNum = 0;
        // Counts rows, not distinct URLs.
        Cursor c = database.rawQuery("SELECT url FROM image_table WHERE url is not null", null);
        imageNum=c.getCount();
        c.close();
        return imageNum;
    }


    /**
     * 取引の hashKey に対応する画像に url が設定されているか
     * @param hashKey
     * @return
     */
    public boolean hasImageUrl(String hashKey) {
        boolean hasUrl = false;
        // A null or empty hash key gives false without a query. Only the first matching row is
        // checked.
        if(hashKey != null && !hashKey.isEmpty()){
            String sql = "SELECT url FROM image_table WHERE hash_key = ?";
            Cursor c = database.rawQuery(sql, new String[]{hashKey});
            c.moveToFirst();
            String imgUrl = null;
            if (c.getCount() > 0) {
                imgUrl = c.getString(0);
            }
            c.close();
            hasUrl =  (imgUrl != null);
        }
        return hasUrl;
    }

    /**
     * Returns the newest record, by largest _id, for this category and subcategory pair, or null
     * if there is none. An unknown payment gives an empty name, while an unknown project or payee
     * gives null.
     */
    public Record getLastRecordInfo(int categoryId, int subCategoryId){
        Cursor c = database.rawQuery("SELECT in_payment,out_payment,project,payee FROM record_table WHERE _id = ( select max(_id) from record_table WHERE category =? AND sub_category =?)",
                new String[]{String.valueOf(categoryId),String.valueOf(subCategoryId)});
        Record rec = null;
        if(c.getCount()>0) {
            c.moveToFirst();
            rec = new Record();
            rec.setInPaymentId(c.getInt(0));
            rec.setInPaymentName(getPaymentName(c.getInt(0)));
            rec.setOutPaymentId(c.getInt(1));
            rec.setOutPaymentName(getPaymentName(c.getInt(1)));
            rec.setProjectId((long) c.getInt(2));
            rec.setReference(getProjectName(c.getInt(2)));
            rec.setPayeeId((long) c.getInt(3)) ;
            rec.setExtra(getPayeeName(c.getInt(3)));
        }
        c.close();
        return rec;
    }

    /**
     * Uses the static database, so an instance must have opened it before this is called.
     */
    public static boolean hasRecordWithHash(String hashKey) {
        boolean ret = true;
        Cursor c = database.query("record_table", new String[] {"hash_key"},
                "hash_key=?", new String[] { hashKey }, null, null, null);
        if(c.getCount() > 0) c.close();
        else{
            c.close();
            ret = false;
        }
        return ret;
    }

    private String getPaymentName(int id){
        Cursor c = database.rawQuery("SELECT payment_name FROM payment_table WHERE _id =? ",new String[]{String.valueOf(id)});
        String name = "";
        if(c.getCount()>0){
            c.moveToFirst();
            name =  c.getString(0);
        }
        c.close();
        return name;
    }

    private String getProjectName(int id){
        Cursor c = database.rawQuery("SELECT project_name FROM project_table WHERE _id =? ",new String[]{String.valueOf(id)});
        String name = null;
        if(c.getCount()>0){
            c.moveToFirst();
            name =  c.getString(0);
        }
        c.close();
        return name;
    }

    private String getPayeeName(int id){
        Cursor c = database.rawQuery("SELECT payee_name FROM payee_table WHERE _id =? ",new String[]{String.valueOf(id)});
        String name = null;
        if(c.getCount()>0){
            c.moveToFirst();
            name =  c.getString(0);
        }
        c.close();
        return name;
    }

    /**
     * Returns "" when no row matches. A row whose url is NULL returns null.
     */
    public static String getSharedImageUrl(SQLiteDatabase database, String hashKey) {

        Cursor c = database.rawQuery("SELECT url FROM shared_image_table WHERE hash_key=? ",new String[]{hashKey});
        String url = "";
        if(c.getCount()>0) {
            c.moveToFirst();
            url=c.getString(0);
        }
        c.close();
        return url;
    }

    private String toCategoryIconPath(String iconPath) {
        // The prefix is added only when it is not already at the start. Null and empty paths are
        // returned unchanged.
        if(iconPath != null && !iconPath.isEmpty() && iconPath.indexOf("category_icon/")!=0){
            iconPath ="category_icon/"+iconPath;
        }
        return iconPath;
    }

}

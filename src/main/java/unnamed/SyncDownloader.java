/*
 * Pulls pages of JSON changes from the sync server and folds them into the local SQLite tables.
 * The first page also carries the lookup tables, which are applied and merged at once; the
 * preferences are then copied, and amounts are reconverted if the default currency changed. Each
 * page's image, record and transaction rows are only staged into temp_ tables, and after the last
 * page applyAll merges them in one pass and swaps the rebuilt transaction table in. The new sync
 * time is stored only when every step succeeds, so after a failed run the next request still sends
 * the old one. tempTableReady and mergeFailed carry state between these calls within one instance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDownloader extends SyncHelper {
    /**
     * Set once temp_trans_table has been rebuilt from the current trans and record rows; later
     * pages reuse that staging table, and finishTransSync merges and swaps it in only when this is
     * set.
     */
    private boolean tempTableReady = false;
    /**
     * Set by applyAll when the merge of images, records or transaction rows fails; downloadAndSync
     * then returns false before writing the sync time.
     */
    private boolean mergeFailed = false;

    public SyncDownloader(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    /**
     * Runs the download without a progress store, so no progress messages are written.
     */
    public boolean syncDownload(String googlemail, String device, String deviceName, String folder) throws JSONException {
        return downloadAndSync(googlemail, device, deviceName, null, folder);
    }

    /**
     * Returns false on a 403, on a failed lookup-table apply, on a failed page or on a failed merge; any of these
     * leaves the stored sync time unchanged. totalPages starts at 1 so at least one page is
     * fetched, and each response can raise it.
     */
    public boolean downloadAndSync(String googlemail, String device, String deviceName, KeyValueStore keyValueStore, String folder) throws JSONException {
        JSONObject singlePageJson;
        // Captured before anything is downloaded, so a change of default currency made by the
        // downloaded preferences can be detected after page 1.
        String mainCurrency = RecordSyncDb.getDefaultCurrency(this.database).getEndpoint();
        // One-slot array handed to the HTTP client through fetchPage; the status of each request
        // is read back from slot 0 after the call.
        int[] isOverHttpHeader = new int[]{0};
        int totalPages = 1;
        int page = 1;
        while (page <= totalPages) {
            singlePageJson = fetchPage(googlemail, device, deviceName, isOverHttpHeader, page);
            // the server refused the request
            if (isOverHttpHeader[0] == 403) {
                return false;
            }
            if (singlePageJson == null) {
                return false;
            }
            // Done before applyChanges deletes rows, so the records listed for deletion can still
            // be looked up for the notification; each page replaces the data stored by the page
            // before.
            SyncManager.setSyncData(this.database, singlePageJson.getJSONObject(this.recordTable));
            // Re-read from every page, so the loop follows the server's latest count; a missing
            // key throws JSONException out of this method.
            totalPages = singlePageJson.getInt("total_pages");
            if (page == 1) {
                // applyDownloadData returns 0 on success; lookup sections are only read from page
                // 1.
                if (applyDownloadData(singlePageJson, keyValueStore) != 0) {
                    return false;
                }
                RecordSyncDb.copyPreferences(this.database, this.context);
                String newCurrency = RecordSyncDb.getDefaultCurrency(this.database).getEndpoint();
                // Runs only when the downloaded preferences changed the default currency; the old
                // code was captured before page 1 was applied.
                if (!mainCurrency.equals(newCurrency)) {
                    RecordSyncDb.convertAmounts(this.database, newCurrency, mainCurrency, RecordSyncDb.getBaseRate(this.database));
                }
                // recreateTempTable runs for the record and image tables only here, after page 1,
                // so rows staged by every page stay together until applyAll merges them.
                loadDatabaseTimes();
            }
            if (keyValueStore != null) {
                // Progress reads like "message 2/5" for page 2 of 5.
                keyValueStore.writeEntry(this.syncingMessage + " " + page + "/" + totalPages, null);
            }
            if (!applyChanges(singlePageJson, folder)) {
                return false;
            }
            page++;
        }
        // Runs once after the last page, so the staged rows of all pages are merged together.
        applyAll(keyValueStore);
        if (this.mergeFailed) {
            return false;
        }
        // Written only after every step succeeded; fetchPage sends this value as sync_time on the
        // next run.
        replaceSyncTime(this.recordTable, this.nowUtc);
        // Looks up at most five updated records from the last page's record data, for the
        // notification.
        SyncManager.loadUpdatedRecords(this.database);
        return true;
    }

    /**
     * Delete and insert run in one transaction, leaving a single row per table name; if either
     * statement throws, endTransaction rolls both back.
     */
    private void replaceSyncTime(String table, String nowUtc2) {
        try {
            database.beginTransaction();
            this.database.execSQL("delete from sync_table where table_name = ?", new String[]{table});
            this.database.execSQL("insert into sync_table (table_name,sync_time ) values (?,?)", new String[]{table, nowUtc2});
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Builds the GET URL for one page and returns the parsed response with the HTTP status added
     * under "status"; returns null when the client yields no JSON or anything throws, URL encoding
     * errors included.
     */
    private JSONObject fetchPage(String googlemail, String deviceId, String deviceName, int[] isOverHttpHeader, int page) {
        String dataToSendWithURL;
        try {
            String str = "UTF-8";
            StringBuilder append = new StringBuilder().append(downloadUrl).append("?user=").append(URLEncoder.encode(googlemail, str)).append("&device=");
            // device (the hex Android id) is appended as given; user, token, sync_time and now_utc
            // are URL-encoded as UTF-8. sync_time is "2000-01-01 00:00:00" when nothing was synced yet.
            dataToSendWithURL = append.append(deviceId).append("&token=").append(URLEncoder.encode(deviceName, str)).append("&page=").append(page).append("&sync_time=").append(URLEncoder.encode(getLastSyncTime(recordTable), str)).append("&now_utc=").append(URLEncoder.encode(nowUtc, str)).toString();
            JSONObject getJson = new ApiClient().getJson(dataToSendWithURL, isOverHttpHeader);
            if (getJson != null) {
                getJson.put("status", isOverHttpHeader[0]);
                return getJson;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the nine lookup sections of page 1 in a fixed order and stops at the first that
     * fails; returns 0 on success and 1 on any failure, including a missing section, which makes
     * getJSONObject throw.
     */
    private int applyDownloadData(JSONObject getJson, KeyValueStore keyValueStore) {
        String message;
        int result = 1;
        try {
            message = this.syncingMessage;
            if (keyValueStore != null) {
                // Progress value 30 is written before the lookup tables and 40 after them.
                keyValueStore.writeEntry(message, "30");
            }
            // Categories, subcategories, payments, projects and payees pass isPublic true, so
            // their deletions hide rows instead of removing them; only subcategories pass
            // dependent columns and tables, so their staged hash keys are turned into local ids
            // when they merge.
            if (!applyTable(getJson.getJSONObject(this.categoryTable), this.categoryTable, this.categoryHashKeyColumn, true, this.categoryColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.subcategoryTable), this.subcategoryTable, this.subcategoryHashKeyColumn, true, this.subcategoryColumns, this.subcategoryCategoryColumns, this.subcategoryParentTables, keyValueStore) || !applyTable(getJson.getJSONObject(this.currencyTable), this.currencyTable, this.currencyCodeColumn, false, this.currencyColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.paymentTable), this.paymentTable, this.paymentHashKeyColumn, true, this.paymentTableColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.projectTable), this.projectTable, this.projectHashKeyColumn, true, this.projectColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.payeeTable), this.payeeTable, this.payeeHashKeyColumn, true, this.payeeColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.periodTable), this.periodTable, this.periodHashKeyColumn, false, this.periodColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject(this.prefTable), this.prefTable, this.prefKeyColumn, false, this.prefColumns, null, null, keyValueStore) || !applyTable(getJson.getJSONObject("carrier_table"), "carrier_table", "card_no", false, this.settingsColumns, null, null, keyValueStore)) {
                return result;
            }
            if (keyValueStore != null) {
                keyValueStore.writeEntry(message, "40");
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("getDownloadDataUrl()", ex.getMessage());
            return result;
        }
    }

    /**
     * Handles one lookup section: applies its delete list, then stages its update list in
     * temp_<table> and merges it at once. Returns false if a step fails or a key is missing;
     * deletions already made stay, since they run outside the merge transaction.
     */
    private boolean applyTable(JSONObject jsonObject, String table, String pk, boolean isPublic, String[] updateFields, String[] dependOn, String[] dependOnTables, KeyValueStore progress) {
        try {
            JSONArray deleted = jsonObject.getJSONArray("delete");
            if (deleted != null && deleted.length() > 0) {
                deleteOrHide(deleted, table, pk, isPublic);
            }
            JSONArray edited = jsonObject.getJSONArray("update");
            if (edited != null && edited.length() > 0) {
                // 0 makes mergeUpdates match only local rows whose user_id is null.
                int flag = 0;
                this.recreateTempTable(table);
                // JSON keys and column names are both updateFields here, so each value goes to the
                // column of the same name.
                if (!this.insertDownloaded(edited, table, updateFields, updateFields, dependOn)) {
                    return false;
                }
                if (!this.mergeUpdates(table, pk, updateFields, dependOn, dependOnTables, flag, progress)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Moves staged rows from temp_<table> into <table> in one transaction: local rows with the
     * same key take the staged values when those aren't older, then keys missing locally are
     * inserted. Every caller passes 0, so matching is limited to local rows whose user_id is null.
     * Returns false and rolls back if a statement outside the per-row updates throws.
     */
    private boolean mergeUpdates(String table, String pk, String[] updateFields, String[] dependOn, String[] dependOnTables, int userId, KeyValueStore progress) {
        String updateWhere;
        String tempTable;
        this.database.beginTransaction();
        try {
            if (userId > 0) {
                updateWhere = " user_id =" + userId;
            } else {
                updateWhere = " user_id is null ";
            }
            tempTable = "temp_" + table;
            // Stamps every staged row with the local time; insertMissing later requires a
            // sync_time later than 2000-01-01 00:00:00, which these stamps pass.
            String str = "update " + tempTable + " set sync_time=(datetime('now','localtime'))  ";
            this.database.execSQL(str);
            String[] fields;
            if (dependOn != null) {
                fields = new String[(updateFields.length + dependOn.length)];
                // replace the downloaded hash keys of referenced rows by their local ids
                for (int i = 0; i < dependOn.length; i++) {
                    // Example: a staged row whose dependent column holds hash key h gets the _id
                    // of the row in the matching parent table whose hash_key is h; with no such
                    // row the column becomes null.
                    String dependSql = "update " + tempTable + " set " + dependOn[i] + " = (select _id from " + dependOnTables[i] + " where " + tempTable + "." + dependOn[i] + "=" + dependOnTables[i] + ".hash_key and " + updateWhere + " ) where " + updateWhere;
                    this.database.execSQL(dependSql);
                    // Dependent columns come first in fields, followed by updateFields, so fields
                    // holds dependOn.length + updateFields.length names.
                    fields[i] = dependOn[i];
                }
                for (int i2 = 0; i2 < updateFields.length; i2++) {
                    fields[dependOn.length + i2] = updateFields[i2];
                }
            } else {
                fields = updateFields;
            }
            boolean updateSyncOnly = true;
            // Records and transaction rows overwrite local rows only when strictly newer; every
            // other table also takes rows with an equal update_time.
            if (table.equals("record_table") || table.equals("temp_trans_table")) {
                updateSyncOnly = false;
            }
            updateExisting(table, tempTable, fields, pk, null, progress, updateSyncOnly, 0);
            // Keys already present among local rows with a null user_id are not inserted again,
            // even when the update above skipped them as older.
            insertMissing(table, tempTable, fields, pk, null, "2000-01-01 00:00:00", false, 0);
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Copies staged rows whose key is absent from the local rows with the given user_id, taking
     * update_time as staged and sync_time defaulting to localTime. With exclude set, rows whose
     * exclude value already exists locally are skipped too; onlyNullSynced first stamps local rows
     * that have no sync_time.
     */
    private void insertMissing(String table, String tempTable, String[] columns, String pk, String exclude, String synced, boolean onlyNullSynced, int userId) {
        String userIdWhere = " is null ";
        if (userId != 0) {
            userIdWhere = " = " + userId + " ";
        }
        if (onlyNullSynced) {
            String syncTimeSql = "update " + table + " set sync_time=(datetime('now','localtime')) where sync_time is null ";
            this.database.execSQL(syncTimeSql);
        }
        String inNotExclude = "";
        if (exclude != null) {
            inNotExclude = " and " + exclude + " not in (select " + exclude + " from " + table + " )";
        }
        String columnList = "";
        for (int i = 0; i < columns.length; i++) {
            if (i == 0) {
                columnList = columns[i];
            } else {
                columnList = columnList + "," + columns[i];
            }
        }
        // Example: columns {a,b} and pk hash_key give insert into t(
        // a,b,update_time,sync_time,hash_key ) select
        // a,b,update_time,ifnull(sync_time,localTime),hash_key from temp_t where ..., with synced
        // bound as the only parameter.
        String insertSql = "insert into " + table + "( " + columnList + ",update_time,sync_time," + pk + " ) " + " select " + columnList + ",update_time,ifnull(sync_time,'" + this.localTime + "')," + pk + " from " + tempTable + "   where ifnull(sync_time,'" + this.localTime + "')>? and " + pk + " not in (select " + pk + " from " + table + " where user_id " + userIdWhere + " ) " + inNotExclude;
        this.database.execSQL(insertSql, new String[]{synced});
    }

    /**
     * Copies the listed columns and update_time of staged rows onto local rows with the same key,
     * one update per row, and sets sync_time to localTime. includeEqual lets ties in update_time
     * count as newer. A failing row is logged and skipped so the rest still run, and progress
     * shows the row index against the total.
     */
    private void updateExisting(String table, String tempTable, String[] updateFields, String pk, String exceLast, KeyValueStore progress, boolean includeEqual, int userId) {
        String userIdWhere = " is null ";
        if (userId != 0) {
            userIdWhere = " = " + userId + " ";
        }
        String greaterOrEqual = ">";
        if (includeEqual) {
            greaterOrEqual = ">=";
        }
        String fields = "";
        for (int i = 0; i < updateFields.length; i++) {
            if (i > 0) {
                fields = fields + ",";
            }
            fields = fields + "a." + updateFields[i];
        }
        // rows of the temp table that are newer than the local ones
        String sql = "select " + fields + ",a.update_time,a." + pk + " from " + tempTable + " a," + table + " b  " + "where b.user_id " + userIdWhere + " and a." + pk + "=b." + pk + " and a.update_time" + greaterOrEqual + "b.update_time ";
        Cursor cursorToUpdate = this.database.rawQuery(sql, null);
        cursorToUpdate.moveToFirst();
        int count = cursorToUpdate.getCount();
        String message = "";
        if (progress != null) {
            // The current message is read once, so each row appends its count to the same base
            // text.
            message = progress.read();
        }
        // Cursor layout: the update fields at 0..flen-1, update_time at flen and the key at flen +
        // 1; with three fields the key is read from column 4.
        int flen = updateFields.length;
        for (int cursorIndex = 0; cursorIndex < count; cursorIndex++) {
            try {
                ContentValues cv = new ContentValues();
                cv.clear();
                for (int fieldIndex = 0; fieldIndex < flen; fieldIndex++) {
                    String value = cursorToUpdate.getString(fieldIndex);
                    if (value != null) {
                        cv.put(updateFields[fieldIndex], value);
                    } else {
                        cv.putNull(updateFields[fieldIndex]);
                    }
                }
                cv.put("update_time", cursorToUpdate.getString(flen));
                cv.put("sync_time", this.localTime);
                int pkIndex = flen + 1;
                try {
                    String hash3 = cursorToUpdate.getString(pkIndex);
                    // The key is compared as text because it was read from the cursor as a string.
                    String where = "cast(" + pk + " as text)" + "=? and user_id " + userIdWhere;
                    this.database.update(table, cv, where, new String[]{hash3});
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("synUpdate() " + table, ex.toString());
                }
                if (progress != null) {
                    progress.writeEntry(message + " " + cursorIndex + "/" + count, null);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
                Log.e("update synUPdate" + table, ex2.toString() + ":" + ex2.getMessage());
            }
            cursorToUpdate.moveToNext();
        }
        cursorToUpdate.close();
        if (exceLast != null) {
            // exceLast is a ||-joined column list: "name||code" becomes "b.name||b.code" and
            // "<table>.name||<table>.code", so each local row takes the key of the staged row with
            // the same joined value. Callers in this class pass null, so this branch doesn't run
            // here.
            String aExclude = "b." + exceLast.replace("||", "||b.");
            String bInA = table + "." + exceLast.replace("||", "||" + table + ".");
            String updateSql = "update " + table + " set " + pk + " = (select " + pk + " from " + tempTable + " b where " + aExclude + "=" + bInA + " ) ,update_time=update_time,sync_time='" + this.localTime + "'" + " where " + table + ".user_id " + userIdWhere + " and " + exceLast + " in ( select " + exceLast + " from " + tempTable + ")";
            Log.d("" + table, "" + updateSql);
            this.database.execSQL(updateSql);
        }
    }

    /**
     * Stages a page's image section and then its record section; the record section is skipped
     * when the images fail, and the result is false if either fails. A missing section throws
     * JSONException to the caller.
     */
    private boolean applyChanges(JSONObject getJson3, String picFolder) throws JSONException {
        return !applyTableSync(getJson3.getJSONObject(this.imagesTableName), this.imageTable, this.imageHashKeyColumn, false, this.backupColumns, this.backupColumns, null, picFolder) ? false : applyTransactions(getJson3.getJSONObject(this.recordTable), picFolder);
    }

    /**
     * Stages only; merging waits for applyAll. dependOn is used as the column list and
     * dependOnTables as extra columns. Returns false if staging fails, otherwise true whenever nothing throws.
     */
    private boolean applyTableSync(JSONObject getJson, String table, String pk, boolean isPublic, String[] updateFields, String[] dependOn, String[] dependOnTables, String picFolderPath) throws JSONException {
        JSONArray deleted = getJson.getJSONArray("delete");
        // Deletions take effect at once rather than at merge time; for the image table the
        // matching .jpg files are removed as well.
        deleteOrHide(deleted, table, pk, isPublic);
        deleteImages(table, deleted, picFolderPath);
        JSONArray edited = getJson.getJSONArray("update");
        if (edited != null && edited.length() > 0) {
            if (!insertDownloaded(edited, table, updateFields, dependOn, dependOnTables)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stages the record section, then the transaction rows: each update row with a value in either
     * amount column is also written to temp_temp_trans_table by insertDownloaded, with
     * paymentRecordColumns as JSON keys, recordAmountColumns as columns and paymentColumns as
     * extra columns.
     */
    private boolean applyTransactions(JSONObject getJson, String picFolderPath) {
        try {
            if (!applyTableSync(getJson, this.recordTable, this.hashKeyColumn, false, this.recordColumns, this.recordColumns, this.mappingColumns, picFolderPath)) {
                return false;
            }
            JSONArray filtered = new JSONArray();
            JSONArray edited = getJson.getJSONArray("update");
            // keep only the rows where at least one of the two fields is set
            for (int i = 0; i < edited.length(); i++) {
                try {
                    JSONObject trans = edited.getJSONObject(i);
                    // A row missing either key throws and fails the whole page; getString yields
                    // "null" for a JSON null, so both a JSON null and the text null count as
                    // unset.
                    String iamount = trans.getString(this.recordAmountColumns[3]);
                    String icurrency = trans.getString(this.recordAmountColumns[6]);
                    if (!(iamount.equalsIgnoreCase("null") && icurrency.equalsIgnoreCase("null"))) {
                        filtered.put(trans);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            if (filtered.length() > 0) {
                // The transaction staging table is built once per instance, on the first page that
                // has transaction rows; later pages append to it.
                if (!this.tempTableReady) {
                    this.tempTableReady = true;
                    buildUrls();
                }
                if (!insertDownloaded(filtered, "temp_trans_table", this.paymentRecordColumns, this.recordAmountColumns, this.paymentColumns)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds temp_trans_table from trans_table joined to record_table on _id, putting the
     * record's amount, currency, hash_key, times and user_id next to the transaction columns, then
     * prepares its staging table. The merged result replaces trans_table later, so these columns
     * become the new trans_table's columns.
     */
    private void buildUrls() {
        this.database.execSQL("drop table if exists temp_trans_table;");
        this.database.execSQL("create table if not exists temp_trans_table as SELECT t._id _id,r.mount record_amount,r.currency_code record_currency ,t.in_payment in_payment,t.in_amount in_amount,t.in_currency in_currency,t.out_payment out_payment,t.out_amount out_amount,t.out_currency out_currency,r.hash_key hash_key,r.update_time update_time,r.sync_time sync_time,r.user_id user_id FROM trans_table t,record_table r where t._id=r._id;");
        recreateTempTable("temp_trans_table");
    }

    private void applyAll(KeyValueStore keyValueStore) {
        // This assignment sets mergeFailed from the image merge; finishTransSync can then only set
        // it to true.
        this.mergeFailed = !mergeUpdates(this.imageTable, this.imageHashKeyColumn, this.backupColumns, null, null, 0, keyValueStore);
        finishTransSync(keyValueStore);
    }

    /**
     * Records merge before transaction rows, and the _id refresh at the end reads record_table, so
     * the records' final ids are in place by then.
     */
    private void finishTransSync(KeyValueStore keyValueStore) {
        if (!mergeUpdates(this.recordTable, this.hashKeyColumn, this.recordColumns, this.mappingColumns, this.mappingTables, 0, keyValueStore)) {
            this.mergeFailed = true;
        }
        if (this.tempTableReady) {
            if (!mergeUpdates("temp_trans_table", "hash_key", this.recordAmountColumns, this.paymentColumns, this.paymentTables, 0, keyValueStore)) {
                this.mergeFailed = true;
            }
            // Drop, rename and _id refresh run in one transaction; if any of them throws, none is
            // applied and the old trans_table stays.
            this.database.beginTransaction();
            try {
                this.database.execSQL("drop table if exists trans_table;");
                this.database.execSQL("alter table temp_trans_table rename to trans_table;");
                // _id is taken again from record_table by hash_key, since records merged in this
                // run can have new local ids; a transaction with no matching record gets a null
                // _id.
                this.database.execSQL("update trans_table set _id=(select _id from record_table where trans_table.hash_key=record_table.hash_key)");
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        }
    }

    /**
     * Inserts a JSON array into temp_<existsTable> with one compiled statement inside one
     * transaction. allowChange names the columns and fields the JSON keys at the same positions;
     * extend names follow and serve as both. Missing keys and the text "null" are bound as SQL
     * null. A null or empty array returns true with nothing written; an SQL error rolls back every
     * row and returns false.
     */
    private boolean insertDownloaded(JSONArray jsonArray, String existsTable, String[] fields, String[] allowChange, String[] extend) {
        this.database.beginTransaction();
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                String tempTable = "temp_" + existsTable;
                String values = "";
                String columns = "";
                for (int i2 = 0; i2 < allowChange.length; i2++) {
                    if (i2 > 0) {
                        columns = columns + ",";
                        values = values + ",";
                    }
                    if (allowChange[i2].equals("update_time")) {
                        // SQLite reads the sent update_time as UTC and stores it converted to
                        // local time.
                        values = values + "datetime(?,'localtime')";
                    } else {
                        values = values + "?";
                    }
                    columns = columns + allowChange[i2];
                }
                if (extend != null) {
                    for (int i3 = 0; i3 < extend.length; i3++) {
                        // The comma test looks at allowChange.length, so extra columns follow the
                        // main ones with a separator, or start the list when allowChange is empty.
                        if (i3 > 0 || allowChange.length > 0) {
                            columns = columns + ",";
                            values = values + ",";
                        }
                        columns = columns + extend[i3];
                        values = values + "?";
                    }
                }
                // Example: allowChange {name,update_time} and extend {x} give insert into temp_t
                // (name,update_time,x) values(?,datetime(?,'localtime'),?).
                String sql1 = "insert into " + tempTable + " (" + columns + ") values(" + values + ")";
                SQLiteStatement statement = this.database.compileStatement(sql1);
                for (int i5 = 0; i5 < jsonArray.length(); i5++) {
                    JSONObject row;
                    try {
                        row = jsonArray.getJSONObject(i5);
                    } catch (JSONException ex3) {
                        ex3.printStackTrace();
                        // An entry that isn't an object ends the loop; rows before it are still
                        // committed.
                        break;
                    }
                    for (int j = 0; j < allowChange.length; j++) {
                        String pserver = null;
                        try {
                            pserver = row.getString(fields[j]);
                            pserver = normalizeSubcategory(existsTable, fields[j], pserver);
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                            Log.d("downloadSyncInsert()", ex1.getMessage());
                        }
                        if (pserver == null || pserver.equalsIgnoreCase("null")) {
                            statement.bindNull(j + 1);
                        } else {
                            statement.bindString(j + 1, pserver);
                        }
                    }
                    if (extend != null) {
                        for (int m = 0; m < extend.length; m++) {
                            String exText = null;
                            try {
                                exText = row.getString(extend[m]);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                                Log.d("downloadSyncInsert()", ex2.getMessage());
                            }
                            if (exText == null || exText.equalsIgnoreCase("null")) {
                                // Extra columns are bound after the main ones, from position
                                // allowChange.length + 1 on.
                                statement.bindNull(allowChange.length + m + 1);
                            } else {
                                statement.bindString(allowChange.length + m + 1, exText);
                            }
                        }
                    }
                    statement.executeInsert();
                }
                statement.close();
                this.database.setTransactionSuccessful();
            }
        } catch (Exception ex4) {
            ex4.printStackTrace();
            Log.e("downloadSyncInsert()", ex4.getMessage());
            return false;
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Returns the latest stored sync_time for the table, or 2000-01-01 00:00:00 when there is
     * none; the aggregate always yields one row, and max over no rows is null, which the null
     * check turns into the default.
     */
    private String getLastSyncTime(String table) {
        String dfltStr = "2000-01-01 00:00:00";
        String sql = "SELECT max(ifnull(sync_time," + "'" + dfltStr + "'" + ")) last_sync_time FROM sync_table where table_name=?";
        Cursor csr = this.database.rawQuery(sql, new String[]{table});
        csr.moveToFirst();
        int size = csr.getCount();
        String lastSyncDate = dfltStr;
        if (size > 0) {
            lastSyncDate = csr.getString(0);
        }
        csr.close();
        if (lastSyncDate == null) {
            lastSyncDate = dfltStr;
        }
        return lastSyncDate;
    }

    private void loadDatabaseTimes() {
        this.recreateTempTable(this.recordTable);
        this.recreateTempTable(this.imageTable);
    }

    /**
     * Removes, or for isPublic tables sets hidden=1 on, each local row whose pk equals the pk
     * value of a deleted entry. Statements run outside a transaction, so a JSON error stops the
     * loop with the earlier rows already changed.
     */
    private void deleteOrHide(JSONArray deleted, String table, String pk, boolean isPublic) {
        try {
            int i = 0;
            if (deleted != null && deleted.length() > 0) {
                SQLiteStatement statement = this.database.compileStatement(isPublic ? "update " + table + " set hidden=1 where " + pk + "=?" : "delete from " + table + " where " + pk + "=?");
                while (i < deleted.length()) {
                    statement.bindString(1, deleted.getJSONObject(i).getString(pk));
                    statement.execute();
                    i++;
                }
                statement.close();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("downloadSyncDelete()", ex.getMessage());
        }
    }

    /**
     * Acts only for the image table: for each deleted entry it deletes <folder>/<hash_key>.jpg
     * when that path resolves inside the folder.
     */
    private void deleteImages(String table, JSONArray deleted, String picFolderPath) throws JSONException {
        if (table.equals(this.imageTable)) {
            for (int i = 0; i < deleted.length(); i++) {
                File picfile = new File(picFolderPath + "/" + deleted.getJSONObject(i).getString("hash_key") + ".jpg");
                if (!isInsideFolder(new File(picFolderPath + "/"), picfile)) {
                    continue;
                }
                if (picfile.exists()) {
                    picfile.delete();
                }
            }
        }
    }

    /**
     * Compares canonical paths, walking up from the file's parent; example: folder /pics and file
     * /pics/../x.jpg resolve to /pics and /x.jpg, no parent of /x.jpg matches, so the result is
     * false. An I/O error also gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            File base = folder.getCanonicalFile();
            for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(base)) {
                    return true;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}

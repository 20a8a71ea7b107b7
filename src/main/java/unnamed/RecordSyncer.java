package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table names, column arrays, clauses such as urlNotNullClause, nowUtc, uploadUrl, syncingMessage,
 * normalizeSubcategory and the database handle every query uses are not declared here and come
 * through SyncHelper.
 */
public class RecordSyncer extends SyncHelper {

    /**
     * Change sets from the latest putCounts, one per table, each holding update, insert and delete
     * arrays plus a count; buildUrls reads only their counts to pick the tables to mark, so they
     * stay null until putCounts has run. deletedRecordCounts holds the image table's change set.
     */
    private JSONObject tableOneCounts,tableTwoCounts,tableThreeCounts,tableFourCounts,
            tableFiveCounts,tableSixCounts,tableSevenCounts,tableEightCounts,deletedRecordCounts,carrierCounts;

    /** The last delete_table row that syncRecordTable's snapshot holds; later entries are kept. */
    private long lastDeleteRow = Long.MAX_VALUE;

private static final String TAG = RecordSyncer.class.getSimpleName();
    /**
     * The database and context go straight to SyncHelper; no query runs until a sync method is
     * called.
     */
    public RecordSyncer(SQLiteDatabase database, Context context) {
        super(database, context);
    }

    // Uploads only the pending changes of the image table
    public void uploadChanges(String userHash, String dev, String token, String url) {
        // The image table is sent on its own, under the same user, device, token and now_utc
        // header that every payload carries.
        JSONObject root = createBaseJson(userHash, dev, token);

        // queryTableJson applies urlNotNullClause to the update and insert queries only; the image
        // table's delete entries are read unfiltered, and count is the sum of all three arrays.
        JSONObject imageJobj= queryTableJson(imageTable,imageHashKeyColumn,backupColumns,null,null,urlNotNullClause);;
        try {
            int imageAffected=imageJobj.getInt("count");
            if (imageAffected>0){
                root.put(imagesTableName,imageJobj);
            }
            // other_count is written even when it is zero and here equals the image count, so the
            // success branch below can read it back through getOtherCount.
            root.put("other_count",imageAffected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The post happens even when nothing is pending, with a payload holding only the header
        // and an other_count of 0.
        boolean postOk = postJson(root, url);
        if (postOk) {
            // o and imageAffected are the same number, so the table is cleared only when at least
            // one image row or delete entry was in the payload.
            int o=getOtherCount(root);
            if (o>0){
                try {
                    int affe=imageJobj.getInt("count");
                    if (affe >0){
                        // Stamps sync_time on pending image rows that meet urlNotNullClause and
                        // removes the image table's delete_table entries up to lastDeleteRow,
                        // which is Long.MAX_VALUE unless syncRecordTable has run on this object.
                        clearSyncedTable(imageTable,urlNotNullClause);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




    /*
    * insert the record table into temp_record_table
    * */
    public boolean syncRecordTable(String userHash, String dev, String token,KeyValueStore keyValueStore,String url){

        // Dropping first lets create table succeed when an earlier run returned early and left its
        // snapshot behind; the snapshot then lives until the next run or buildPayload drops it.
        final String top_record_table ="temp_record_table";
        database.execSQL("drop table if exists temp_record_table;");

        final String record_table="record_table";
        final String n_in_category="category_table";

        final String n_o_c="subcategory_table";

        // Picks this table's delete_table entries; the string is later prefixed with the column
        // list.
        String ss=" from delete_table where table_name="+"'"+record_table+"' ";
        String rd="";
        rd+="create table ";
        rd+=top_record_table;
        // Each lookup id is replaced with the hash_key of the row it points to, and left joins
        // keep a record whose id has no match, giving null for that column. in_payment and
        // out_payment both point into payment_table, so it is joined twice under the aliases x and
        // y. sync_time and user_id are copied so queryChanged can apply its usual filters to the
        // snapshot, and update_time is copied raw so the final clear can compare it with
        // record_table.
        rd+=" as select"+" "+record_table+".mount mount,"+n_in_category+".hash_key category,"+n_o_c+".hash_key sub_category, "+record_table+".date date"+",x.hash_key in_payment"
                +",y.hash_key out_payment"+",record_table.currency_code currency_code,"+record_table+".amount_to_main amount_to_main"+",payee_table.hash_key payee"
                +",project_table.hash_key project"
                +",period_table.hash_key period"
                +",trans_table.in_currency in_currency"+",trans_table.in_amount in_amount"+",trans_table.out_currency out_currency"+",trans_table.out_amount out_amount"
                +","+record_table+".fee fee,"+record_table+".remark remark,"+record_table+".hash_key hash_key,"
                +record_table+".update_time update_time,"
                +record_table+".sync_time sync_time,"
                +record_table+".user_id user_id"
                +","+record_table+".status,"+record_table+".record_time,"+record_table+".receipt_num receipt_num"
                +","+record_table+".status status"
                +" from "+record_table
                +" "
                +" left join trans_table on "+record_table+"._id=trans_table._id"
                +" left join "+n_in_category+" on "+record_table+".category="+n_in_category+"._id"
                +" left join "+n_o_c+" on "+record_table+".sub_category="+n_o_c+"._id"

                +" left join period_table on "+record_table+".period=period_table._id"
                +" left join payee_table on "+record_table+".payee=payee_table._id"
                +" left join project_table on "+record_table+".project=project_table._id"
                +" left join payment_table x on "+record_table+".in_payment=x._id"
                +" left join payment_table y on "+record_table+".out_payment=y._id"
                +"  "
        ;

        // Keeps only pending rows: never synced, or changed since the last sync, each with a null
        // user_id; a null sync_time makes the second comparison null, so the two branches never
        // overlap.
        String where=" where ("+record_table+".sync_time is null and "+record_table+".user_id is null ) "
                +"or ("+record_table+".update_time > "+record_table+".sync_time and "+record_table+".user_id is null )";

        String sqlStr= rd+where;

        database.execSQL(sqlStr);

        // fee holds the _id of another record_table row; this swaps it for that row's hash_key,
        // and an id with no matching row becomes null. Rows with a null fee are left alone.
        database.execSQL("update temp_record_table set fee=(select hash_key from record_table where temp_record_table.fee=record_table._id) where fee is not null;");

        // Column i of each cursor is sent under keys_ins[i], so keys and keys_ins must keep the
        // same order and length. record_time travels in its own field, as the download reads it.
        String[] keys ={"mount","category","sub_category","date","in_payment","out_payment","currency_code"
        ,"amount_to_main","payee","project","period","in_currency","in_amount","out_currency","out_amount","fee","remark","hash_key"
        ,"receipt_num","status"
        ,"update_time","record_time"
        };

        String[] keys_ins={
                "mount","category","sub_category","date","in_payment","out_payment","currency_code"
                ,"amount_to_main","payee","project","period","in_currency","in_amount","out_currency","out_amount","fee","remark","hash_key"
                ,"receipt_num","status"
                ,"update_time","record_time"
        };

        // Type 1 returns snapshot rows whose update_time is later than their sync_time, the update
        // set.
        Cursor cursor1= queryChanged(1, top_record_table, keys, null, null,"");

        // Type 2 returns snapshot rows whose sync_time is null, the insert set; no row lands in
        // both cursors because a null sync_time fails the type 1 comparison.
        Cursor cursor3 = queryChanged(2, top_record_table, keys, null, null,"");

        // Taken just before the delete query, so entries added afterwards get a larger rowid and
        // survive the final purge; ifnull yields 0 when delete_table is empty, and then the purge
        // removes none of this table's entries.
        lastDeleteRow = DatabaseUtils.longForQuery(database, "select ifnull(max(rowid),0) from delete_table", null);
        // Each delete entry's update_time is moved back one second and converted from local time
        // to UTC, the same shape queryDeletedRows produces for the other tables.
        String pp="select hash_key,datetime(update_time,'-1 seconds','UTC') "+""+ss;
        Cursor delete_cursor= database.rawQuery(pp,null);
        // moveToFirst is needed because the loop reads with getString before any moveToNext.
        delete_cursor.moveToFirst();


        int count_update=cursor1.getCount();
        int ins_cou=cursor3.getCount();
        int del_cou=delete_cursor.getCount();
        JSONArray update_jsonArr=new JSONArray();
        JSONArray insert_jsonArr=new JSONArray();
        JSONArray delet_jsonArr=new JSONArray();
        // The loop runs as many passes as the longest of the three lists; with 3 updates, 1200
        // inserts and 10 deletes, max_c is 1200 and the shorter lists stop contributing after
        // their own counts.
        int max_c= Math.max(del_cou,Math.max(ins_cou,count_update));
        int sy=0;

        for (int a=0;a<max_c;a++){
            try {
                // Each cursor row becomes one object with column i stored under keys_ins[i]; SQL
                // nulls are stored as JSON null so every key is present.
                if (a<count_update){
                    JSONObject updo=new JSONObject();
                    for (int i=0;i<keys_ins.length;i++){
                        String atr=cursor1.getString(i);
                        if (atr!=null){
                            updo.put(keys_ins[i],atr);
                        }else {
                            updo.put(keys_ins[i],JSONObject.NULL);
                        }
                    }
                    update_jsonArr.put(updo);
                }
                if (a<ins_cou){
                    JSONObject insho=new JSONObject();
                    for (int i=0;i<keys_ins.length;i++){
                        String atr=cursor3.getString(i);
                        if (atr!=null){
                            insho.put(keys_ins[i],atr);
                        }else {
                            insho.put(keys_ins[i],JSONObject.NULL);
                        }
                    }
                    insert_jsonArr.put(insho);
                }
                // A delete object leaves a key out when its column is null, instead of storing
                // JSON null as the update and insert objects do.
                if(a<del_cou){
                    JSONObject jobj_del=new JSONObject();
                    try {
                        String v1=delete_cursor.getString(0);
                        if (v1!=null){
                            jobj_del.put("hash_key",v1);
                        }
                        String v2=delete_cursor.getString(1);
                        if (v2!=null){
                            jobj_del.put("update_time",v2);
                        }
                        delet_jsonArr.put(jobj_del);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("error!","syncDeleteHttp");
                    }
                }
            } catch (Exception e) {
                // A failing row is logged and skipped, and the cursors still advance below, so one
                // bad row does not shift the later ones.
                e.printStackTrace();
                Log.e("error!","syncDeleteHttp");
            }
            // The three cursors advance together even past their ends; moveToNext on an exhausted
            // cursor only returns false, and the a<count guards keep those positions from being
            // read.
            cursor1.moveToNext();
            cursor3.moveToNext();
            delete_cursor.moveToNext();


            // Posts a batch at a = 500, 1000 and so on, so the first batch carries positions 0 to
            // 500 (501 per list) and later ones 500 each; with max_c 1200 the three posts hold
            // 501, 500 and finally 199 positions.
            if (a%500==0 && a>0) {
                //send changes to the the server
                try {
                    JSONObject root = createBaseJson(userHash, dev, token);
                    putChangeSets(root, insert_jsonArr, update_jsonArr, delet_jsonArr);
                    // Only the first batch gets the other tables' change sets and other_count, so
                    // they are sent once; later roots lack other_count and getOtherCount returns 0
                    // for them.
                    if (sy==0){
                        putCounts(root);
                    }


                    // keyValueStore is optional; when given it receives a status message before
                    // each post and a progress suffix after each successful one.
                    if(keyValueStore != null) {
                        keyValueStore.write(syncingMessage);

                    }
                    boolean postGood = postJson(root, url);
                    if (postGood) {
                        // After the first successful batch, the other tables whose change sets
                        // went with it are marked synced at once, while record_table waits for the
                        // end of the run.
                        if (sy==0 && getOtherCount(root)>0) buildUrls();
                        sy++;
                        if (keyValueStore != null) {
                            // Appends the current position and total, for example " : 500/1200"
                            // after the first batch of a 1200-pass run.
                            keyValueStore.writeEntry(keyValueStore.read()+" : "+a+"/"+max_c,null);
                        }
                        // Fresh arrays after a successful post keep the next batch from resending
                        // these rows.
                        update_jsonArr=new JSONArray();
                        insert_jsonArr=new JSONArray();
                        delet_jsonArr=new JSONArray();
                    } else {
                        // The cursors are closed on every return path; temp_record_table stays
                        // until the next run drops it.
                        Log.e("Upload data error!",root.toString());
                        cursor1.close();
                        cursor3.close();
                        delete_cursor.close();
                        return false;
                    }
                }catch (Exception e){
                    // Any exception while building or posting a batch, including one from
                    // keyValueStore, ends the run the same way as a failed post.
                    e.printStackTrace();
                    cursor1.close();
                    cursor3.close();
                    delete_cursor.close();
                    return false;
                }

            }

        }
        cursor1.close();
        cursor3.close();
        delete_cursor.close();
        // The last root carries what the loop collected after its final batch, or every row when
        // max_c is 500 or less.
        JSONObject root = createBaseJson(userHash, dev, token);
        putChangeSets(root, insert_jsonArr, update_jsonArr, delet_jsonArr);
        // When no batch was posted yet, this final root is the first one and so gets the other
        // tables' change sets here.
        if (sy==0){
            putCounts(root);
        }

        if(keyValueStore != null) {
            keyValueStore.write(syncingMessage);

        }
        boolean postGood;
        // nothing left to send: treat as uploaded
        if ((update_jsonArr.length()<=0 &&  insert_jsonArr.length()<=0 && delet_jsonArr.length()<=0) && (sy!=0 || getOtherCount(root)<=0)) {
            postGood=true;
        }else postGood= postJson(root, url);
        if (postGood) {
            // On the skipped path other_count is at most 0, so buildUrls runs only after a real
            // first post that carried other tables.
            if (sy==0 && getOtherCount(root)>0) buildUrls();
                // record_table is marked synced only here, after the last post. A batch that fails
                // returns false above while earlier batches have already been posted, and their
                // rows stay pending, so the next run selects them again. Only rows still as the
                // snapshot sent them are marked, and only the delete entries the snapshot held are
                // removed; a change made during the upload waits for the next run.
                clearSyncedTable(recordTable," and hash_key in (select hash_key from temp_record_table where temp_record_table.update_time is record_table.update_time)");
            if (keyValueStore != null) {
                // Progress ends at max_c/max_c, for example " : 0/0" when nothing was pending.
                keyValueStore.writeEntry(keyValueStore.read() + " : " + max_c + "/" + max_c, null);
            }
                return true;
        } else {
            return false;
        }

    }




    /*
    * upload the data of all to the url
    * */
    public boolean postJson(JSONObject root, String url){
        // A new ApiClient serves each call; the result is whatever submitAndCheck reports for
        // uploadUrl, root and url, and a false here makes syncRecordTable stop and uploadChanges
        // skip its clear.
        ApiClient apiClient=new ApiClient();
        return apiClient.submitAndCheck(uploadUrl,root,url);
    }


    /**
     * Builds the same payload as syncRecordTable in one object with no batching, posting, marking
     * or lastDeleteRow snapshot, and always adds the other tables' change sets, refreshing the
     * count fields as it does; markSyncedRows reads the layout returned here.
     */
    public JSONObject buildPayload(String userHash, String dev, String token) {

        final String top_record_table ="temp_record_table";
        // As in syncRecordTable, any earlier snapshot is dropped so create table does not fail.
        database.execSQL("drop table if exists temp_record_table;");
        final String record_table="record_table";
        final String n_in_category="category_table";

        final String n_o_c="subcategory_table";

        String ss=" from delete_table where table_name="+"'"+record_table+"' ";
        String rd="";
        rd+="create table ";
        rd+=top_record_table;
        rd+=" as select"+" "+record_table+".mount mount,"+n_in_category+".hash_key category,"+n_o_c+".hash_key sub_category, "+record_table+".date date"+",x.hash_key in_payment"
                +",y.hash_key out_payment"+",record_table.currency_code currency_code,"+record_table+".amount_to_main amount_to_main"+",payee_table.hash_key payee"
                +",project_table.hash_key project"
                +",period_table.hash_key period"
                +",trans_table.in_currency in_currency"+",trans_table.in_amount in_amount"+",trans_table.out_currency out_currency"+",trans_table.out_amount out_amount"
                +","+record_table+".fee fee,"+record_table+".remark remark,"+record_table+".hash_key hash_key,"
                +record_table+".update_time update_time,"
                +record_table+".sync_time sync_time,"
                +record_table+".user_id user_id"
                +","+record_table+".status,"+record_table+".record_time,"+record_table+".receipt_num receipt_num"
                +","+record_table+".status status"
                +" from "+record_table
                +" "
                +" left join trans_table on "+record_table+"._id=trans_table._id"
                +" left join "+n_in_category+" on "+record_table+".category="+n_in_category+"._id"
                +" left join "+n_o_c+" on "+record_table+".sub_category="+n_o_c+"._id"

                +" left join period_table on "+record_table+".period=period_table._id"
                +" left join payee_table on "+record_table+".payee=payee_table._id"
                +" left join project_table on "+record_table+".project=project_table._id"
                +" left join payment_table x on "+record_table+".in_payment=x._id"
                +" left join payment_table y on "+record_table+".out_payment=y._id"
                +"  "
        ;

        String where=" where ("+record_table+".sync_time is null and "+record_table+".user_id is null ) "
                +"or ("+record_table+".update_time > "+record_table+".sync_time and "+record_table+".user_id is null )";

        String sqlStr= rd+where;

        database.execSQL(sqlStr);

        // Same fee swap as in syncRecordTable: a fee id becomes the hash_key of the record_table
        // row it names, or null when none matches.
        database.execSQL("update temp_record_table set fee=(select hash_key from record_table where temp_record_table.fee=record_table._id) where fee is not null;");

        String[] keys ={"mount","category","sub_category","date","in_payment","out_payment","currency_code"
                ,"amount_to_main","payee","project","period","in_currency","in_amount","out_currency","out_amount","fee","remark","hash_key"
                ,"receipt_num","status"
                ,"update_time","record_time"
        };

        String[] keys_ins={
                "mount","category","sub_category","date","in_payment","out_payment","currency_code"
                ,"amount_to_main","payee","project","period","in_currency","in_amount","out_currency","out_amount","fee","remark","hash_key"
                ,"receipt_num","status"
                ,"update_time","record_time"
        };

        Cursor cursor1= queryChanged(1, top_record_table, keys, null, null,"");

        Cursor cursor3 = queryChanged(2, top_record_table, keys, null, null,"");

        // Delete entries are read here without a rowid snapshot, so lastDeleteRow keeps whatever
        // value an earlier syncRecordTable left.
        String pp="select hash_key,datetime(update_time,'-1 seconds','UTC') "+""+ss;
        Cursor delete_cursor= database.rawQuery(pp,null);
        delete_cursor.moveToFirst();


        int count_update=cursor1.getCount();
        int ins_cou=cursor3.getCount();
        int del_cou=delete_cursor.getCount();
        JSONArray update_jsonArr=new JSONArray();
        JSONArray insert_jsonArr=new JSONArray();
        JSONArray delet_jsonArr=new JSONArray();
        int max_c= Math.max(del_cou,Math.max(ins_cou,count_update));

        // One pass per position up to the longest list, as in syncRecordTable, but every row ends
        // up in a single set of arrays.
        for (int a=0;a<max_c;a++){
            try {
                if (a<count_update){
                    JSONObject updo=new JSONObject();
                    for (int i=0;i<keys_ins.length;i++){
                        String atr=cursor1.getString(i);
                        if (atr!=null){
                            updo.put(keys_ins[i],atr);
                        }else {
                            updo.put(keys_ins[i],JSONObject.NULL);
                        }
                    }
                    update_jsonArr.put(updo);
                }
                if (a<ins_cou){
                    JSONObject insho=new JSONObject();
                    for (int i=0;i<keys_ins.length;i++){
                        String atr=cursor3.getString(i);
                        if (atr!=null){
                            insho.put(keys_ins[i],atr);
                        }else {
                            insho.put(keys_ins[i],JSONObject.NULL);
                        }
                    }
                    insert_jsonArr.put(insho);
                }
                if(a<del_cou){
                    JSONObject jobj_del=new JSONObject();
                    try {
                        String v1=delete_cursor.getString(0);
                        if (v1!=null){
                            jobj_del.put("hash_key",v1);
                        }
                        String v2=delete_cursor.getString(1);
                        if (v2!=null){
                            jobj_del.put("update_time",v2);
                        }
                        delet_jsonArr.put(jobj_del);
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("error!","syncDeleteHttp");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error!","syncDeleteHttp");
            }
            // The cursors advance together; on an exhausted cursor moveToNext just returns false.
            cursor1.moveToNext();
            cursor3.moveToNext();
            delete_cursor.moveToNext();

        }

        cursor1.close();
        cursor3.close();
        delete_cursor.close();
        JSONObject root = createBaseJson(userHash, dev, token);
        putChangeSets(root, insert_jsonArr, update_jsonArr, delet_jsonArr);
        // Unlike syncRecordTable, which adds them to its first batch only, this single payload
        // always gets the other tables' change sets.
        putCounts(root);
        // Nothing is marked synced by this method, and temp_record_table is left in place.
        return root;
    }


    /**
     * Every payload starts with these four header keys; a JSONException is only printed and the
     * partly filled object is still returned.
     */
    private JSONObject createBaseJson(String userHash, String dev, String token){
        JSONObject root=new JSONObject();
        try {
            root.put("user",userHash);
            root.put("device",dev);
            root.put("token",token);
            root.put("now_utc",nowUtc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    private void putChangeSets(JSONObject root, JSONArray insJarr, JSONArray updJarr, JSONArray delJarr){
            // With all three arrays empty the record table key is left out of root, which
            // markSyncedRows then meets as a JSONException and skips.
            if (!(updJarr.length()>0 ||  insJarr.length()>0 || delJarr.length()>0)) {
                return;
            }
            try {
                JSONObject ins_up_derObj = buildChangeSet(insJarr, updJarr,delJarr);
                // The change set sits under the recordTable key with its update, insert, delete
                // and count entries.
                root.put(recordTable, ins_up_derObj);
            }catch (Exception e){
                e.printStackTrace();
            }
    }

    private void putCounts(JSONObject root){
        // Builds a change set for each of ten tables, keeps each in its field for buildUrls, and
        // adds a table to root only when its count is above 0. An exception midway skips the rest,
        // leaves other_count unset so getOtherCount returns 0, and leaves the later fields with
        // values from an earlier call or null.
        try {
            tableOneCounts= queryTableJson(categoryTable, categoryHashKeyColumn,categoryColumns, null, null,"");
            int count_one=tableOneCounts.getInt("count");
            if (count_one>0){
                root.put(categoryTable, tableOneCounts);
            }
            // Subcategory rows also carry, for each column in subcategoryCategoryColumns, the
            // hash_key of the parent row looked up in the matching subcategoryParentTables entry.
            tableTwoCounts = queryTableJson(subcategoryTable, subcategoryHashKeyColumn,subcategoryColumns,
                    subcategoryCategoryColumns,subcategoryParentTables,"");
            int count_two=tableTwoCounts.getInt("count");
            if (count_two>0){
                root.put(subcategoryTable,tableTwoCounts);
            }
            tableThreeCounts= queryTableJson(currencyTable, currencyCodeColumn,currencyColumns, null, null,"");
            int count_three=tableThreeCounts.getInt("count");
            if ( count_three >0){
                root.put(currencyTable,tableThreeCounts);
            }
            tableFourCounts= queryTableJson(paymentTable, paymentHashKeyColumn,paymentTableColumns, null, null,"");
            int count_four=tableFourCounts.getInt("count");
            if (count_four >0){
                root.put(paymentTable,tableFourCounts);
            }
            tableFiveCounts = queryTableJson(projectTable, projectHashKeyColumn, projectColumns, null,null,"");
            int count_five=tableFiveCounts.getInt("count");
            if (count_five >0){
                root.put(projectTable,tableFiveCounts);
            }
            tableSixCounts= queryTableJson(payeeTable, payeeHashKeyColumn, payeeColumns, null, null,"");
            int count_six=tableSixCounts.getInt("count");
            if (count_six >0){
                root.put(payeeTable,tableSixCounts);
            }
            tableSevenCounts = queryTableJson(prefTable, prefKeyColumn, prefColumns, null,null,"");
            int count_seven=tableSevenCounts.getInt("count");
            if (count_seven >0){
                root.put(prefTable,tableSevenCounts);
            }
            tableEightCounts = queryTableJson(periodTable, periodHashKeyColumn,periodColumns, null, null,"");
            int count_eight=tableEightCounts.getInt("count");
            if (count_eight >0){
                root.put(periodTable,tableEightCounts);
            }


            // Image rows are filtered by urlNotNullClause, the same selection uploadChanges sends.
            deletedRecordCounts = queryTableJson(imageTable, imageHashKeyColumn, backupColumns, null, null, urlNotNullClause);
            int count_delete= deletedRecordCounts.getInt("count");
            if (count_delete >0){
                root.put(imagesTableName,deletedRecordCounts);
            }

            // The carrier rows are queried from carrier_table by name with the settingsColumns
            // list and filed in root under the carrierTable key.
            carrierCounts=queryTableJson("carrier_table","card_no",settingsColumns,null,
                    null,"");
            int count_carrier=carrierCounts.getInt("count");
            if (count_carrier >0){
                root.put(carrierTable,carrierCounts);
            }
            // For example counts of 2 and 1 with 0 elsewhere give an other_count of 3, which makes
            // syncRecordTable call buildUrls after its first post.
            int other_count=count_carrier+count_eight+count_seven+count_six+count_five+count_four+count_three+count_two+count_one+count_delete;
            root.put("other_count",other_count);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    // 开始获取其他表的json array的数据
    private JSONObject queryTableJson(String tableName, String idName
            , String[] keys, String[] fore_key, String[] fore_table, String sql_other){
        // Collects updated rows, never-synced rows and delete_table entries for one table;
        // tableName serves as both subTable and mainTable, and sql_other narrows only the first
        // two, such as urlNotNullClause for images.
        JSONArray delArr;
        JSONArray update_jsonArr = queryChangedJson(1, tableName, tableName, keys,
                fore_key, fore_table, sql_other);
        JSONArray ins_jsonArr = queryChangedJson(2, tableName, tableName, keys, fore_key,
                fore_table, sql_other);
        // Delete objects are keyed by idName, for example currencyCodeColumn for the currency
        // table, rather than by a fixed hash_key.
        delArr=queryDeletedRows(tableName,idName);
        return buildChangeSet(ins_jsonArr, update_jsonArr,delArr);

    }


    /*
    * get deleted rows
    * */
    private JSONArray queryDeletedRows(String tableName, String idName) {
        String ss=" from delete_table where table_name="+"'"+tableName+"' ";
        // The time is shifted back one second and converted to UTC; an entry stamped 10:00:05
        // local time is sent as 10:00:04 moved by the device's UTC offset.
        String pp="select hash_key,datetime(update_time,'-1 seconds','UTC') "+""+ss;
        // Reads every delete_table entry for this table with no rowid bound, so entries added
        // after syncRecordTable's snapshot are sent but not purged by clearSyncedTable.
        Cursor delete_cursor= database.rawQuery(pp,null);
        delete_cursor.moveToFirst();
        int del_count=delete_cursor.getCount();
        JSONArray jsonArray=new JSONArray();
        for (int i=0;i<del_count;i++){
            JSONObject jobj_del=new JSONObject();
            try {
                String v1=delete_cursor.getString(0);
                if (v1!=null){
                    // A null column leaves the key out rather than storing JSON null.
                    jobj_del.put(idName,v1);
                }
                String v2=delete_cursor.getString(1);
                if (v2!=null){
                    jobj_del.put("update_time",v2);
                }
                jsonArray.put(jobj_del);
            }catch (Exception e){
                // A failed entry is skipped and the cursor still advances at the end of the pass.
                e.printStackTrace();
                Log.e("error!","syncDeleteHttp");
            }
            delete_cursor.moveToNext();
        }
        delete_cursor.close();
        return jsonArray;
    }


    private JSONObject buildChangeSet( JSONArray insertArray, JSONArray updateArray, JSONArray delete_array){

        // count totals all three arrays, so 2 updates, 3 inserts and 1 delete give 6; callers use
        // it to decide whether a table goes into root and later gets marked. On an exception the
        // result is null.
        int affected=updateArray.length()+insertArray.length();
        int c=delete_array.length()+affected;
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("update", updateArray);
            jsonObject.put("insert", insertArray);
            jsonObject.put("delete",delete_array);
            jsonObject.put("count", c);
        }catch (Exception e){
            e.printStackTrace();
            jsonObject=null;
        }
        return jsonObject;
    }


    // type 1 selects updated rows, any other type selects rows never synced
    private Cursor queryChanged(int type, String tableName,String[] keys,
                                         String[] fore_key,String[] fore_table,String condition_sql){
        // The select ends in " where ", so the filter below completes it.
        String select_str=buildSelectSql(tableName,keys,fore_key,fore_table);

        String where_str="";
        switch (type){
            case 1:
                // Rows with a null sync_time fail this comparison, so type 1 and the default type
                // split pending rows without overlap; rows with a non-null user_id are never
                // returned by either.
                where_str+=tableName+".update_time > "+tableName+".sync_time and "+tableName+".user_id is null ";
                break;
            default:
                where_str+=tableName+".sync_time is null  and "+tableName+".user_id is null ";
                break;
        }
        // condition_sql is appended with no connector, so a non-empty value has to start with its
        // own " and ..." to extend the filter.
        where_str+=condition_sql;
        String sqlStr= select_str+where_str;
        Cursor cursor= database.rawQuery(sqlStr,null);
        // The cursor comes back on its first row, ready for getString; the caller closes it.
        cursor.moveToFirst();
        return cursor;
    }


    /**
     * Turns every row from queryChanged into a JSON object, querying mainTable, or subTable when
     * mainTable is null, and passing subTable to normalizeSubcategory.
     */
    private JSONArray queryChangedJson(int type,String subTable,String mainTable,
                                              String[] keys,String[] fore_key,String[] fore_table,String condition_sql){

        Cursor cursor = queryChanged(type,mainTable==null ? subTable : mainTable,keys,fore_key,
                fore_table,condition_sql);
      int c=cursor.getCount();
        JSONArray jsonArray=new JSONArray();
        for (int i=0;i<c;i++){
            JSONObject jsonObject=new JSONObject();
            try {
                for (int j=0;j<keys.length;j++){
                    String ss_v=cursor.getString(j);
                    // Each value goes through normalizeSubcategory with the table and column name
                    // before it is stored; a null result is stored as JSON null.
                    String value= normalizeSubcategory(subTable,keys[j],ss_v);
                    if(value!=null){
                        jsonObject.put(keys[j],value);
                    }else {
                        jsonObject.put(keys[j],JSONObject.NULL);
                    }
                }

                if (fore_key!=null){
                    for(int c1=0;c1<fore_key.length;c1++){
                        // Foreign-key columns follow the plain columns in the select, so the c1-th
                        // one sits at index keys.length + c1.
                        int count_f=c1+keys.length;
                        String ss_v=cursor.getString(count_f);
                        if (ss_v!=null){
                            jsonObject.put(fore_key[c1],ss_v);
                        }else {
                            jsonObject.put(fore_key[c1],JSONObject.NULL);
                        }
                    }
                }
                // Every row object is logged at debug level before it joins the array.
                Log.d("JSON object",jsonObject.toString());
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error!","syncDeleteHttp");
            }
            cursor.moveToNext();
        }
        cursor.close();
        return jsonArray;
    }

    //build a select sql
    private String buildSelectSql(String tableName,String[] columns, String[] fore_key,String []fore_tables){
        // Builds "select <columns> from <table> <joins> where ", leaving the filter to the caller;
        // for table t with columns a and update_time and no foreign keys it yields "select t.a,
        // datetime(t.update_time,'UTC')  from t where ".
        String select_pr="";
        select_pr+="select ";

        for (int i=0;i<columns.length;i++){
            if (i>0){
                select_pr+=",";
            }
            switch (columns[i]){
                case "update_time":
                    // update_time is converted from local time to UTC on the way out; the
                    // expression gets no alias, and callers read cursors by position.
                    select_pr+=" datetime("+tableName+".update_time,'UTC') ";
                    break;
                case "hidden": //Boolean
                    // hidden becomes exactly 1 or 0, with null or any value other than 1 giving 0.
                    select_pr+=" case  when "+tableName+".hidden=1 then 1 else  0 end hidden ";
                    break;
                case "carrier":
                    // A null carrier is sent as 0.
                    select_pr+=" ifnull("+tableName+".carrier,0) carrier ";
                    break;
                default:
                    select_pr+= tableName+"."+columns[i];
                    break;
            }
        }
        if (fore_key!=null){
            String table_sql="";
            for (int c=0;c<fore_key.length;c++){
                // Each foreign key is sent as the parent row's hash_key under the key's own column
                // name, joined on the parent's _id; fore_tables needs at least as many entries as
                // fore_key.
                select_pr+=" ,"+fore_tables[c]+".hash_key "+fore_key[c];
                table_sql+=" left join "+fore_tables[c]+" on "+tableName+"."+fore_key[c]+"="+fore_tables[c]+"._id ";
            }
            select_pr+=" from "+tableName+""+table_sql+" where ";
        }else select_pr+=" from "+tableName+" where ";

       return select_pr;
    }

    // clear the data after uploading

    public synchronized void markSyncedRows(JSONObject jsonObject){
        try {
            // Expects a payload shaped like buildPayload's result; if the recordTable key or any
            // of its three arrays is absent, the JSONException lands in the catch before anything
            // is marked.
            JSONObject changSetJson = jsonObject.getJSONObject(recordTable);
            JSONArray updateArr = changSetJson.getJSONArray("update");
            JSONArray insArr=changSetJson.getJSONArray("insert");
            JSONArray delArr=changSetJson.getJSONArray("delete");

            int sd=updateArr.length();
            if (sd>0){
                StringBuilder sb=new StringBuilder();
                // A single key uses is and several use an IN list; quotes inside a key are doubled
                // so the literal stays intact, so keys a and b'c give " AND (record_table.hash_key
                // IN ('a', 'b''c'))".
                if (sd==1){
                    sb.append(" and record_table.hash_key is ");
                    sb.append("'");
                    String hashKey=updateArr.getJSONObject(0).getString("hash_key");
                    sb.append(hashKey.replace("'", "''"));
                    sb.append("'");
                }else {
                    sb.append(" AND (record_table.hash_key IN (");
                        for (int i=0;i<sd;i++){
                            JSONObject s=updateArr.getJSONObject(i);
                            String hashKey=s.getString("hash_key");
                            sb.append("'");
                            sb.append(hashKey.replace("'", "''"));
                            sb.append("'");
                            if (i<sd-1){
                                sb.append(", ");
                            }
                        }
                    sb.append("))");

                }
                // Marks only rows still pending that carry one of these hash keys; a row edited
                // after the payload was built is marked as well, since update_time is not
                // compared.
                markRowsSynced(recordTable, sb.toString());
            }


            int ds =insArr.length();
            if (ds>0){
                StringBuilder sb=new StringBuilder();
                if (ds==1){
                    sb.append(" and record_table.hash_key is ");
                    sb.append("'");
                    String hashKey=insArr.getJSONObject(0).getString("hash_key");
                    sb.append(hashKey.replace("'", "''"));
                    sb.append("'");
                }else {
                    sb.append(" AND (record_table.hash_key IN (");

                    for (int i=0;i<ds;i++){
                        JSONObject s=insArr.getJSONObject(i);
                        String hashKey=s.getString("hash_key");
                        sb.append("'");
                        sb.append(hashKey.replace("'", "''"));
                        sb.append("'");
                        if (i<ds-1){
                            sb.append(", ");
                        }
                    }
                    sb.append("))");

                }
                // Inserted rows are marked the same way, in a separate statement from the updates.
                markRowsSynced(recordTable, sb.toString());
            }

            int del=delArr.length();

            if (del>0){
                StringBuilder sb=new StringBuilder();
                if (del==1){
                    sb.append(" and delete_table.hash_key is ");
                    sb.append("'");
                    String hashKey=delArr.getJSONObject(0).getString("hash_key");
                    sb.append(hashKey.replace("'", "''"));
                    sb.append("'");
                }else {
                    sb.append(" AND (delete_table.hash_key IN (");

                    for (int i=0;i<del;i++){
                        JSONObject s=delArr.getJSONObject(i);
                        String hashKey=s.getString("hash_key");
                        sb.append("'");
                        sb.append(hashKey.replace("'", "''"));
                        sb.append("'");
                        if (i<del-1){
                            sb.append(", ");
                        }
                    }
                    sb.append("))");

                }

                // Removes the record table's delete_table entries whose hash_key was in the
                // payload; entries added since then stay.
                deleteSyncedRows(recordTable, sb.toString());

                //delete the picture of the delete record
                int otherCount=getOtherCount(jsonObject);
                if (otherCount>0){
                    StringBuilder bd=new StringBuilder();
                    JSONObject imageTableJson=jsonObject.getJSONObject(imagesTableName);
                    JSONArray imgArr=imageTableJson.getJSONArray("delete");
                    int del_image=imgArr.length();
                    if (del_image>0){
                        if (del_image==1){
                            bd.append(" and delete_table.hash_key is ");
                            bd.append("'");
                            String hashKey=imgArr.getJSONObject(0).getString("hash_key");
                            bd.append(hashKey.replace("'", "''"));
                            bd.append("'");
                        }else {
                            bd.append(" AND (delete_table.hash_key IN (");

                            for (int i=0;i<del_image;i++){
                                JSONObject s=imgArr.getJSONObject(i);
                                String hashKey=s.getString("hash_key");
                                bd.append("'");
                                bd.append(hashKey.replace("'", "''"));
                                bd.append("'");
                                if (i<del_image-1){
                                    bd.append(", ");
                                }
                            }
                            bd.append("))");

                        }
                        // Only the image table's delete_table entries are removed here; the image
                        // rows themselves are not marked.
                        deleteSyncedRows(imageTable, bd.toString());
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void markRowsSynced(String table, String whereString) {
        // update_time=update_time writes the column back with its own value, leaving it unchanged,
        // while sync_time gets the current local time, after which the row stays out of the
        // pending set until update_time moves past it.
        String sql_cc="update "+table+" set update_time=update_time, sync_time=(datetime('now','localtime')) where ";
        // The pending test is repeated so rows already synced or carrying a user_id are never
        // touched; whereString is appended as is and so must start with " and".
        sql_cc+=" (("+table+".sync_time is null  and "+table+".user_id is null ) or  ("
                +table+".update_time > "+table+".sync_time and "+table+".user_id is null)) "+ whereString;
        database.execSQL(sql_cc);

    }


    private void deleteSyncedRows(String table, String whereString) {
        String date_sql;
        // Limited to entries for this table name, then narrowed by whereString.
        date_sql="delete from delete_table WHERE (table_name="+"'"+table+"') "+ whereString;
        database.execSQL(date_sql);
    }


    private  void clearSyncedTable(String table, String otherString) {
        // Same stamp as markRowsSynced, with otherString narrowing the rows; an empty string marks
        // every pending row of the table.
        String sql_cc="update "+table+" set update_time=update_time, sync_time=(datetime('now','localtime')) where ";
        sql_cc+=" (("+table+".sync_time is null  and "+table+".user_id is null ) or  ("
                +table+".update_time > "+table+".sync_time and "+table+".user_id is null)) "+ otherString;
        database.execSQL(sql_cc);

        String date_sql;
        // Only the update uses otherString. The table's delete_table entries up to lastDeleteRow
        // are removed regardless, so every image delete entry goes even under urlNotNullClause.
        date_sql="delete from delete_table where table_name="+"'"+table+"' and rowid <= ?";
        // lastDeleteRow stays Long.MAX_VALUE until syncRecordTable sets it, so a call from
        // uploadChanges before then removes all of the table's entries.
        database.execSQL(date_sql, new Object[]{lastDeleteRow});

    }


    private boolean buildUrls(){

        boolean result=false;
        try {
            // Each of the ten tables is marked only if its stored change set had a count above 0;
            // the fields come from the latest putCounts, so this has to run after it.
            if (tableOneCounts.getInt("count")>0){
                clearSyncedTable(categoryTable,"");
            }
            if (tableTwoCounts.getInt("count")>0){
                clearSyncedTable(subcategoryTable,"");
            }
            if (tableThreeCounts.getInt("count")>0){
                clearSyncedTable(currencyTable,"");
            }
            if (tableFourCounts.getInt("count")>0){
                clearSyncedTable(paymentTable,"");
            }
            if (tableFiveCounts.getInt("count")>0){
                clearSyncedTable(projectTable,"");
            }

            if (tableSixCounts.getInt("count")>0){
                clearSyncedTable(payeeTable,"");
            }

            if (tableSevenCounts.getInt("count") >0){
                clearSyncedTable(prefTable,"");
            }
            if (tableEightCounts.getInt("count") >0){
                clearSyncedTable(periodTable,"");
            }

 // The image table is marked with urlNotNullClause, matching how putCounts selected its rows.
 if (deletedRecordCounts.getInt("count")>0){
                clearSyncedTable(imageTable,urlNotNullClause);
            }
            if(carrierCounts.getInt("count")>0){
                clearSyncedTable("carrier_table","");
            }
            // true only when every table was checked without an exception; a null field, as before
            // putCounts has ever filled it, ends the checks there and leaves the later tables
            // unmarked.
            result   =true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }


    /*
    * get the number of the Affected rows
    * */
    private int getOtherCount(JSONObject jsonObject){
        // Returns 0 when the root has no other_count, as with syncRecordTable's later batches, so
        // callers treat it as nothing else to mark.
        int count=0;
        try {
            count=jsonObject.getInt("other_count");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return count;
    }
}

package unnamed;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.CipherOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AndroMoneySyncManager {

    public static class CategoryRow {
        public String code, inTotal, balance;
    }

    /** A query text together with its selection arguments. */
    class NamedColumns {
        String sql;
        String[] args;

        public NamedColumns(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    public static class TextTriple {
        public String code, flagPath, name;
    }

    /**
     * Static, so every instance shares one database handle.
     */
    private static SQLiteDatabase database;
    private final int version;
    private final String dbName;
    private final Handler handler;
    private final Runnable messageTask;
    private final File databaseFile;
    private Context context;
    private DatabaseHelper account;
    private String lastSyncTime, budget,
            currencyCode, currencyCode2, amountLabel, categoryLabel, cardNumber,
            accountType, headerOutPayment, headerInPayment, flagPath,
            headerPeriodic, carrier, hashKeyLabel, recordTime,
            currencyCode3, amountTotalLabel;
    private int ids[];

    public InvoiceRecord[] getCategorySummaries(String beginDate,
            String finishDate, boolean ex, boolean ignoreDays)
    {
        String sqlQuery =  "SELECT category_table._id,category_table.category,category_table.photo_path" +
                " FROM category_table" +
                " WHERE category_table.type = 20";

        if (!ex) {
            sqlQuery = sqlQuery + " AND hidden = 0 ";
        }
        sqlQuery = sqlQuery + " order by order_no" ;

        Cursor cursor = database.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        InvoiceRecord amounts[] = new InvoiceRecord[rowCount];
        for(int i = 0; i < rowCount; i++){
            // Every type-20 category starts at "0", so categories without records in the range
            // still appear.
            amounts[i] = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),"0",20,cursor.getString(2),0);
            cursor.moveToNext();
        }
        cursor.close();

        sqlQuery = "SELECT record_table.category,SUM(record_table.amount_to_main)" +
                " FROM record_table" +
                " WHERE record_table.date BETWEEN ? AND ? ";

        if (ignoreDays) {
            // Keeps only rows whose status is even, with null taken as 0.
            sqlQuery = sqlQuery + " AND (cast(ifnull(status,0) as integer)%2 = 0 )" ;
        }
        sqlQuery = sqlQuery + " GROUP BY record_table.category";

        Cursor transferCursor = database.rawQuery(sqlQuery, new String[] { beginDate, finishDate });
        transferCursor.moveToFirst();
        int rowCount1 = transferCursor.getCount();
        for(int i = 0; i<rowCount1; i++){

            int id = transferCursor.getInt(0);
            // The sum is kept as Java's double text, e.g. 100 becomes "100.0".
            String s =  ""+transferCursor.getDouble(1);
            // Sums for categories missing from the first list are dropped; this includes hidden
            // ones when ex is false.
            for(InvoiceRecord item: amounts){
                if (item.getId()== id){
                    item.setAmount(s);
                }
            }
            transferCursor.moveToNext();
        }
        transferCursor.close();
        return amounts;
    }

    public InvoiceRecord getCategorySummary(String category, String beginDate,
            String finishDate, boolean ex, boolean ignoreDays) {
        // Through the outer join, the IS NULL branch keeps a category that has no records at all.
        String sqlQuery = "SELECT category_table._id,category_table.category,category_table.photo_path,SUM(record_table.amount_to_main)" +
                " FROM category_table" +
                " LEFT outer JOIN record_table on " +
                "category_table._id = record_table.category " +
                "WHERE category_table.category= ? " +
                " AND (record_table.date BETWEEN ? AND ? OR record_table.date IS NULL ) " +
                "AND category_table.type = 20 ";

        sqlQuery = appendStatusFilters(sqlQuery, ex, ignoreDays);

        sqlQuery = sqlQuery + " GROUP BY category_table._id , ? " +
                ",category_table.photo_path";

        // Arguments follow the order of the placeholders in the text.
        Cursor cursor = database.rawQuery(sqlQuery, new String[] { category, beginDate, finishDate, category });
        InvoiceRecord amount;
        // No matching category gives an id-0 record with an empty amount.
        if (cursor.getCount()<=0) {
            amount = new InvoiceRecord(0,category,"",20,"0",0);
        } else {
            cursor.moveToFirst();
            amount = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),""+cursor.getDouble(3),20,cursor.getString(2),0);
        }
        cursor.close();
        return amount;
    }

    public InvoiceRecord[] getCategoryTotals2(String beginDate, String finishDate,
            boolean ex, List<Integer> paymentIds, List<Integer> accountIds,
            List<Integer> projectIds, String s, List<Integer> payeeIds,
            List<Integer> groupIds, boolean ignoreDays, boolean ex2)
    {
        // Selects type 10 categories, plus type 30 when ex is set; abs makes the summed amounts
        // positive.
        String sqlQuery = "SELECT category_table._id,category_table.category,abs(SUM(record_table.amount_to_main)),category_table.photo_path"+
                " FROM record_table,category_table"+
                " WHERE record_table.date BETWEEN ? AND ?"+
                " AND category_table.type in ( 10" + (ex ? ",30" : "") +")"+
                " AND record_table.category = category_table._id"+
                " AND amount_to_main != 0 ";

        sqlQuery = appendStatusFilters(sqlQuery, ignoreDays, ex2);
        sqlQuery += buildPaymentFilterByType(paymentIds, false, 10);

        NamedColumns namedColumns = buildQuery(sqlQuery, null, paymentIds,  accountIds, projectIds, s, payeeIds, groupIds, "0", "0", false);
        sqlQuery = namedColumns.sql;
        // The date arguments go first because their placeholders come before anything buildQuery
        // adds. GROUP BY is appended only after buildQuery, so its filters stay in the WHERE
        // clause.
        String[] selectionArgs = concatArrays(new String[]{beginDate, finishDate}, namedColumns.args);
        sqlQuery = sqlQuery + " GROUP BY record_table.category";

        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        InvoiceRecord amounts[] =  new InvoiceRecord[rowCount];
        for(int i = 0; i<rowCount; i++){
            amounts[i] = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),""+cursor.getDouble(2),10,cursor.getString(3),0);
            cursor.moveToNext();
        }
        cursor.close();
        return amounts;
    }

    public InvoiceRecord[] getSubcategorySummaries(String beginDate, String finishDate, int categoryId, int type,
            List<Integer> paymentIds, List<Integer> accountIds, List<Integer> projectIds, String s, List<Integer> payeeIds,
            List<Integer> groupIds,  boolean ignoreDays, boolean ex2) {
        // Rounding to two places drops rows that would show as zero; for example, 0.004 rounds to
        // 0.00.
        String sqlQuery = "SELECT subcategory_table._id,subcategory_table.subcategory," +
                "abs(SUM(record_table.amount_to_main)),record_table.category" +
                " FROM record_table,subcategory_table" +
                " WHERE record_table.category =  ? " +
                " AND record_table.sub_category = subcategory_table._id" +
                " AND record_table.date BETWEEN ? AND ? " +
                "AND abs(round(amount_to_main,2)) > 0.001 " ;

        sqlQuery = appendStatusFilters(sqlQuery, ignoreDays, ex2);
        sqlQuery += buildPaymentFilterByType(paymentIds, false, type);

        NamedColumns namedColumns = buildQuery(sqlQuery, null, null, accountIds, projectIds, s, payeeIds, groupIds, "0", "0", false);

        sqlQuery = namedColumns.sql;
        // The category id binds the first placeholder, then come the two dates, then the arguments
        // from buildQuery.
        String[] selectionArgs = concatArrays(new String[]{"" + categoryId, beginDate, finishDate}, namedColumns.args);
        sqlQuery = sqlQuery + " GROUP BY record_table.sub_category";

        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
        InvoiceRecord[] amounts = new InvoiceRecord[rowCount];
        for(int i = 0; i < rowCount; i++){
            amounts[i] = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),""+cursor.getDouble(2),type,null,cursor.getInt(3));
            cursor.moveToNext();
        }
        cursor.close();
        return amounts;
    }

    public KeyValuePair[] getDailyTotals(String beginDate, String finishDate, int type, boolean ex, List<Integer> paymentIds,List<Integer> accountIds,
            List<Integer> projectIds, String s, List<Integer> payeeIds,
            List<Integer> groupIds)
    {
        // One slot per calendar day, with both ends included: a range whose ends are three days
        // apart gives four slots.
        KeyValuePair amounts[] = new KeyValuePair[MoneyUtils.daysBetween(beginDate, finishDate) +1 ];
        Calendar cal=MoneyUtils.parseCalendar(beginDate);
        String sqlQuery = "SELECT date,abs(SUM(amount_to_main))"+
                " FROM record_table WHERE "+
                "category IN (SELECT _id FROM category_table WHERE type in ( " + type + (ex ? ",30" : "") +" )) " +
                "AND date BETWEEN ? AND ? " +
                "AND amount_to_main != 0 ";

        sqlQuery = sqlQuery + buildPaymentFilterByType(paymentIds, false, type);

        NamedColumns namedColumns = buildQuery(sqlQuery, null, paymentIds,  accountIds, projectIds, s, payeeIds, groupIds, "0", "0", false);
        sqlQuery = namedColumns.sql;
        sqlQuery += " GROUP BY date";

        Cursor cursor = database.rawQuery(sqlQuery, concatArrays(new String[]{beginDate, finishDate}, namedColumns.args));
        cursor.moveToFirst();
        if(cursor.getCount()==0){
            for(int i = 0; i < amounts.length; i++)

            {
                amounts[i] = new KeyValuePair(MoneyUtils.formatYyyyMmdd(cal),"0");
                cal.add(Calendar.DATE,1);
            }
        }else{

            // Walks every day of the range in step with the cursor. The cursor must return dates
            // in ascending order and in the same text form formatYyyyMmdd produces. A day with no
            // matching row gets "0".
            for(int i = 0; i < amounts.length; i++){
                if(MoneyUtils.formatYyyyMmdd(cal).equals(cursor.getString(0))){

                    amounts[i] = new KeyValuePair(cursor.getString(0),""+cursor.getDouble(1));
                    // The cursor stays on its last row once it is reached; later days cannot equal
                    // that earlier date, so they fall to "0".
                    if(!cursor.isLast()){
                        cursor.moveToNext();
                    }

                }
                else{
                    amounts[i] = new KeyValuePair(MoneyUtils.formatYyyyMmdd(cal),"0");
                }
                cal.add(Calendar.DATE,1);
            }
        }
        cursor.close();
        return amounts;
    }

    public void backupTo(File backupFile) {
        BackupManager localBackupManager;
        try {
            FileOutputStream outputStream=new FileOutputStream(backupFile);
            // Copies the database file through an encrypting stream in 1 KB chunks. Closing the
            // cipher stream finishes the last block and also closes the file stream under it.
            CipherOutputStream outputStream2=new CipherOutputStream(outputStream, DatabaseCipher.forEncryption("CHANGEME"));
            FileInputStream localFileInputStream=new FileInputStream(context.getDatabasePath("AndroMoney.db").getAbsolutePath());
            byte[] arrayOfByte=new byte[1024];
            for(;;)
            {
                int j=localFileInputStream.read(arrayOfByte);
                if(j<=0)
                {
                    break;
                }
                else
                {
                    outputStream2.write(arrayOfByte, 0, j);
                }
            }
            outputStream2.close();
            localFileInputStream.close();
            // Tells the Android backup service that app data changed; this is reached only after
            // the copy completed.
            localBackupManager=new BackupManager(context);
            localBackupManager.dataChanged();
        } catch(FileNotFoundException localFileNotFoundException) {
            localFileNotFoundException.printStackTrace();
        } catch(Exception e) {
            Log.e("BackupDatabase Error", backupFile+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the given backup file and writes it over the named database file.
     * @param dbName database file name
     * @param dbFile the encrypted backup file
     */
    private void copyFileToDatabase(String dbName, File dbFile) {
        try {
            String path=context.getDatabasePath(dbName).getAbsolutePath();
            FileOutputStream output=new FileOutputStream(path);
            FileInputStream input=new FileInputStream(dbFile);
            // Decrypts by writing the backup through a decrypting stream straight into the
            // database path, replacing its contents.
            CipherOutputStream cipherOutput=new CipherOutputStream(output, DatabaseCipher.forDecryption("CHANGEME"));
            byte[] arrayOfByte=new byte[1024];
            int j=-1;
            for(;;) {
                j=input.read(arrayOfByte);
                if(j<=0) {
                    break;
                } else {
                    cipherOutput.write(arrayOfByte, 0, j);
                }
            }
            cipherOutput.close();
            input.close();
            output.close();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Restore the data base file from backupFile.
     * @param backupFile The database file being restored
     */
    public void restoreBackup(File backupFile) {
        // The open database is closed before its file is overwritten and reopened afterwards. The
        // two RecordSyncDb calls use the reopened handle, so they must stay after openDatabase.
        close();
        try {
            copyFileToDatabase("AndroMoney.db", backupFile);
            BackupManager bm=new BackupManager(context);
            bm.dataChanged();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // Reopens whether or not the copy succeeded; failures inside copyFileToDatabase are only
        // printed.
        openDatabase(context);
        RecordSyncDb.copyPreferences(database, context);
        RecordSyncDb.initDefaultCurrency(getDatabase());
    }

    public void uploadToGoogleDocs(OAuthConsumer consumer,
            ResourceIdHandler resourceIdHandler, MoneyUtils.DateRange dateRange) {

        // The title line comes first, then the record rows written by writeCsv with commas and
        // CRLF line ends.
        StringBuilder csv = new StringBuilder();
        csv.append("Google Documents" + ","+"AndroMoney"+  ","+MoneyUtils.formatYyyyMmdd(Calendar.getInstance()) +"\r\n");
        loadHeaderStrings();
        writeCsv(csv, ",", "\r\n", dateRange);

        if (resourceIdHandler.hasResourceId()) {
            // The stored resource id must contain a colon; the part after the first colon is the
            // document key used in the URL.
            String id = resourceIdHandler.getResourceId().split(":")[1];
            HttpDelete delete = new HttpDelete("https://docs.google.com/feeds/default/private/full/"
                    + id + "?delete=true");
            delete.addHeader("Host", "docs.google.com");
            delete.addHeader("GData-Version", "3.0");
            delete.setHeader("If-Match", "*");
            // A failed delete is only printed, and the upload below still runs.
            try {
                consumer.sign(delete);
                HttpClient client = new DefaultHttpClient();
                client.execute(delete);
            } catch (OAuthExpectationException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            } catch (OAuthMessageException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Posts the whole CSV as a new document named AndroMoney.csv.
        HttpPost post = new HttpPost("https://docs.google.com/feeds/default/private/full");
        post.addHeader("Host", "docs.google.com");
        post.addHeader("Content-Type", "text/csv");
        post.addHeader("GData-Version", "3.0");
        post.addHeader("Slug", "AndroMoney.csv");

        try {
            consumer.sign(post);
            post.setEntity(new StringEntity(csv.toString(), "UTF-8"));
            HttpClient client = new DefaultHttpClient();
            client.execute(post);

        } catch (OAuthExpectationException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        } catch (OAuthMessageException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void importFromGoogleSpreadsheet(String docsID, OAuthConsumer consumer, ProgressListener listener){
        HttpGet get = new HttpGet("https://spreadsheets.google.com/feeds/download/spreadsheets/Export?key="+ docsID +"&exportFormat=csv");
        get.addHeader("Host", "spreadsheets.google.com");
        get.addHeader("GData-Version", "3.0");
        HttpResponse re;
        try {
            consumer.sign(get);
            HttpClient client=new DefaultHttpClient();
            re=client.execute(get);
            Log.d("kay ==>",String.valueOf(re.getStatusLine().getStatusCode()));
            // Only a 200 response is saved over backupDbFile and imported, with overwrite allowed.
            if(re.getStatusLine().getStatusCode()==200)
            {
                MoneyUtils.copyStreamToFile(MoneyUtils.backupDbFile, re.getEntity().getContent());
                importCsv(MoneyUtils.backupDbFile, listener,true);
            }
        } catch (final OAuthExpectationException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        } catch (OAuthMessageException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportCsv(File csvFilePath, int type, MoneyUtils.DateRange dateRange) {
        String endOfLine = null,lg = this.context.getResources().getText(AppResources.StringIds.lan).toString();
        String charsetName = null;
        String delim  = ",";
        // Type 0 (BIG5) is kept only when the language resource is ZH or EN; any other language is
        // written as UTF-8, like type 4.
        if(type == 0){
            if(!lg.equals("ZH") && !lg.equals("EN")){
                type = 4;
            }
        }
        // Only types 0, 1, 2 and 4 set a charset. Only type 2 switches to tab separation, which
        // importCsv matches with its tab reader.
        switch (type){
            case 0:
                charsetName = "BIG5";
                // endOfLine carries the text of the first cell of the title row. importCsv picks
                // charset and delimiter by looking for "Windows", "Google", "Mac Excel" or "Mac
                // Numbers" in that cell.
                endOfLine = "Windows Excel";
                break;
            case 1:
                charsetName = "UTF16";
                endOfLine = "Mac Numbers";
                break;
            case 2:
                charsetName = "UTF16";
                endOfLine = "Mac Excel";
                delim = "\t";
                break;
            case 4:
                charsetName = "UTF-8";
                endOfLine = "Google Documents";
                break;
        }
        try {

            CsvWriter csvWrite=new CsvWriter(new OutputStreamWriter(
                    new FileOutputStream(csvFilePath), charsetName), delim.charAt(0));
            String tmp[] = {endOfLine, this.context.getResources().getString(AppResources.StringIds.app_name), MoneyUtils.formatYyyyMmdd(Calendar.getInstance())};
            csvWrite.writeNext(tmp);
            loadHeaderStrings();
            writeRecords(csvWrite, dateRange);
            csvWrite.flush();
            csvWrite.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeRecords(CsvWriter csvWrite, MoneyUtils.DateRange dateRange) {
        // These fourteen labels line up, in order, with the fourteen columns selected in
        // buildRecordQuery. The column numbers in formatCsvValue refer to the same positions.
        String[] headers = { this.currencyCode ,this.currencyCode2,this.amountLabel,
                this.categoryLabel,this.cardNumber,this.accountType,
                this.headerOutPayment ,this.headerInPayment ,
                this.flagPath,this.headerPeriodic,this.carrier,this.hashKeyLabel,this.recordTime,this.budget};
        csvWrite.writeNext(headers);
        String sqlQuery = buildRecordQuery(dateRange);
        Cursor cursor = database.rawQuery(sqlQuery, buildRecordArgs(dateRange));
        cursor.moveToFirst();
        String[] arrayStrs;
        int rowCount = cursor.getCount(), colCount = cursor.getColumnCount();
        for (int i = 0; i < rowCount; i++) {
            arrayStrs = new String[colCount];
            for (int j = 0; j < colCount; j++) {
                String s = cursor.getString(j);
                arrayStrs[j] = formatCsvValue(s, j);
            }
            csvWrite.writeNext(arrayStrs);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Compose value for csv record.
     * @param value the data from database
     * @param column the column index of the data
     * @return The encoded value for writing to csv
     */
    private String formatCsvValue(String value, int column){
        String res;
        if(value!=null && !value.equals(""))
            switch(column){
                case 3: //category
                    // Cases 3, 4, 6 and 7 expect a numeric id here; the exported cell holds the
                    // looked-up name instead of the id.
                    value = lookupName("category","category_table","_id",Integer.valueOf(value).intValue());
                    break;
                case 4: //subcategory
                    value = lookupName("subcategory","subcategory_table","_id",Integer.valueOf(value).intValue());
                    break;
                case 6://out payment
                    value = lookupName("payment_name","payment_table","_id",Integer.valueOf(value).intValue());
                    break;
                case 7://in payment
                    value = lookupName("payment_name","payment_table","_id",Integer.valueOf(value).intValue());
                    break;
                case 9: //period
                    int _id = MoneyUtils.parseIntSafe(value);
                    if(_id>0){
                        PeriodInfo period = getPeriodById(MoneyUtils.parseIntSafe(value));
                        // Packs the period as id|label|start|end|interval|count. insertRecordRow
                        // splits it back in this order and needs all six parts.
                        value  = period.getId()+"|"+period.getLabel()+"|"+period.getStartDate()+"|"+period.getEndDate()+"|"+period.getInterval()+"|"+period.getCount();
                    }else
                        value="";
                    break;
                case 10: //project
                    _id = MoneyUtils.parseIntSafe(value);
                    if(_id>0)
                        value = lookupName("project_name","project_table","_id",_id);
                    else
                        value="";
                    break;
                case 11: //payee
                    _id = MoneyUtils.parseIntSafe(value);
                    if(_id>0)
                        value = lookupName("payee_name","payee_table","_id",_id);
                    else
                        value="";
                    break;
            }
        // Commas become full-width commas and line breaks become a literal " \n ", so a value
        // never splits a CSV cell or row. For example, "a,b" is written as "a，b". insertRecordRow
        // reverses both.
        res = value==null?"":value.replace(",", "，").replace("\n"," \\n ");
        return res;
    }

    /**
     * Look up the data given index from database.
     * @param field the data field from the table
     * @param table The database table
     * @param fieldId The column in the table
     * @param index The value of fieldId to match
     * @return The value, or an empty string when no row matches
     */
    private String lookupName(String field, String table, String fieldId, int index) {
        // index is an int, so the comparison needs no quoting; the other parts are joined as
        // given.
        String sqlQuery = "SELECT " + field + " FROM " + table + " WHERE " + fieldId + " = " + index;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        String value = cursor.getCount() == 0 ? "" : cursor.getString(0);
        cursor.close();
        return value;
    }

    private String buildRecordQuery(MoneyUtils.DateRange dateRange) {
        // "where 1" lets every date filter start with "and".
        String sqlQuery = "SELECT _id,currency_code,mount,category,sub_category,date,out_payment," +
                "in_payment,remark,period,project,payee,hash_key,record_time FROM record_table where 1 ";
        if(dateRange!=null){
            if (dateRange.startDate != null) {
                sqlQuery = "SELECT _id,currency_code,mount,category,sub_category,date,out_payment," +
                        "in_payment,remark,period,project,payee,hash_key,record_time FROM record_table where 1 "+
                        " and date >= ? ";
            }
            // Placeholders appear start first, then end, matching buildRecordArgs.
            if(dateRange.endDate!=null){
                sqlQuery = sqlQuery + " and date <= ? ";
            }
        }
        sqlQuery = sqlQuery + " order by date";
        return sqlQuery;
    }

    private String[] buildRecordArgs(MoneyUtils.DateRange dateRange) {
        List<String> args = new ArrayList<String>();
        if (dateRange != null) {
            if (dateRange.startDate != null) {
                args.add(String.valueOf(dateRange.startDate));
            }
            if (dateRange.endDate != null) {
                args.add(String.valueOf(dateRange.endDate));
            }
        }
        // Returns null rather than an empty array when no date is set, for a query with no
        // placeholders.
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    public boolean importCsv(File srcFile, ProgressListener listener, boolean allowOverwrite) {
        boolean filed=false;
        try {
            // The file's line count is reported first as the progress total; rows are then
            // reported every 20.
            int columnCount = MoneyUtils.countLines(srcFile.getPath());
            listener.update(columnCount,0);
            CsvReader reader = new CsvReader(new InputStreamReader(
                    new FileInputStream(srcFile),
                    "BIG5"), ',');
            // The first line is read as BIG5 only to inspect its first cell. The Google and Mac
            // branches reopen the file with their charset and skip that line again. The Windows
            // branch keeps reading from the BIG5 reader.
            String[] leader = reader.readNext();
            if(leader!=null){
                if(leader[0].contains("Windows")){
                    Log.d("Kay test =>", "Windows");
                }else if (leader[0].contains("Google")){
                    reader = new CsvReader(new InputStreamReader(
                            new FileInputStream(srcFile),
                            "UTF-8"), ',');
                    reader.readNext();
                }else {
                    reader = new CsvReader(new InputStreamReader(
                            new FileInputStream(srcFile),
                            "UTF16"), ',');
                    String[] excel = reader.readNext();
                    if(excel[0].contains("Mac Excel")){
                        Log.d("Kay test =>", "Mac excel");
                        reader=new CsvReader(new InputStreamReader(
                                new FileInputStream(srcFile),
                                "UTF16"),'\t');
                        reader.readNext();
                    }else if(!excel[0].contains("Mac Numbers")){
                        // The title cell matched none of the known programs, so nothing is
                        // imported and false is returned.
                        return filed;
                    }
                }
                filed=importRecords(reader, listener, allowOverwrite);
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filed;
    }

    private boolean importRecords(CsvReader reader, ProgressListener listener, boolean reset)
    {
        boolean success=true;
        int itemNum=0;
        try {
            String[] items = reader.readNext();
            loadHeaderStrings();
            // ids[i] is the insertRecordRow case number for file column i; a header that matches
            // no label keeps 0.
            ids=new int[items.length];
            for(int i=0;i<items.length;i++)
            {
                if(items[i].equals(this.currencyCode))
                    ids[i]=0;
                if(items[i].equals(this.currencyCode2))
                    ids[i]=1;
                else if(items[i].equals(this.amountLabel))
                    ids[i]=2;
                else if(items[i].equals(this.categoryLabel))
                    ids[i]=3;
                else if(items[i].equals(this.cardNumber))
                    ids[i]=4;
                else if(items[i].equals(this.accountType))
                    ids[i]=5;
                else if(items[i].equals(this.currencyCode3))
                    ids[i]=6;
                else if(items[i].equals(this.flagPath))
                    ids[i]=7;
                else if(items[i].equals(this.headerInPayment))
                    ids[i]=8;
                else if(items[i].equals(this.headerOutPayment))
                    ids[i]=9;
                else if(items[i].equals(this.headerPeriodic))
                    ids[i]=10;
                else if(items[i].equals(this.carrier))
                    ids[i]=11;
                else if(items[i].equals(this.hashKeyLabel))
                    ids[i]=12;
                else if(items[i].equals(this.recordTime))
                    ids[i]=13;
                else if(items[i].equals(this.budget))
                    ids[i]=14;
                else if(items[i].equals(this.amountTotalLabel))
                    ids[i]=15;
            }
            // With reset set, payment totals are reset before any row is inserted.
            if(reset){
                resetPaymentTotals();
            }

            items = reader.readNext();
            itemNum=0;

            while (items != null) {
                insertRecordRow(items);
                items = reader.readNext();
                itemNum++;
                if(itemNum%20==0){
                    listener.update(0,itemNum);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("error in insertAllRecordIntoDbFromCsv", e.getMessage());
        } catch(Exception e){
            // Any other failure stops the import and reports the number of rows inserted before
            // the failing one. Those rows were already handed to saveRecord.
            postMessage(String.format(this.context.getResources().getText(AppResources.StringIds.import_faile_msg).toString(),
                    Integer.valueOf(itemNum)));
            success=false;
        }
        return success;
    }

    /**
     * Posts a message through the handler.
     * @param message The message to be posted
     */
    private void postMessage(String message) {
        lastSyncTime=message;
        // The message is left in lastSyncTime before posting; messageTask runs later on the
        // handler's thread.
        handler.post(messageTask);
    }

    /**
     * Parse and insert one record in csv form
     * @param items the record parsed from Csv file.
     */
    private void insertRecordRow(String[] items) {
        Record record = new Record();
        int payeeCount = 0;
        for(int i = 0; i<items.length; i++){
            // Undoes the escaping of formatCsvValue on every cell. Cells beyond the header row are
            // unescaped too, then ignored.
            items[i] =items[i].replace("，", ",");
            items[i] =items[i].replace(" \\n ", "\n");
            if(i>=ids.length)
                break;
            switch(ids[i]){
                case 0:
                    record.setId(MoneyUtils.parseIntSafe(items[i]));
                    break;
                case 1:
                    record.setCurrencyCode(items[i]);
                    break;
                case  2:
                    record.setAmount(items[i]);
                    // amount_to_main is the amount divided by the rate of the record's currency,
                    // times the base rate; for example 100 at rate 4 with base rate 2 gives 100 /
                    // 4 * 2 = 50. The currency column must come before the amount column in the
                    // file, or the rate is looked up before the code is set.
                    record.setAmountToMain(MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(),
                            RecordSyncDb.getDefaultCurrency(record.getCurrencyCode(), database).getRate()),
                            RecordSyncDb.getBaseRate(getDatabase())));
                    break;
                case 3:
                    record.setCategory(items[i]);
                    break;
                case 4:
                    record.setSubcategory(items[i]);
                    break;
                case 5:
                    record.setDate(items[i]);
                    break;
                case 6:
                    // Relies on the category column coming before this one. A record whose
                    // category equals the fixed text in the condition gets an in payment and type
                    // 10; any other gets an out payment and type 20.
                    if(record.getCategory().equals("收入")){
                        record.setInPayment(items[i]);
                        record.setType(10);
                    }else
                    {
                        record.setOutPayment(items[i]);
                        record.setType(20);
                    }
                    break;
                case 7:
                    record.setRemark(items[i]);
                    break;
                case 8:
                    if(!items[i].equals("")) {
                        // Each non-empty payment cell counts toward payeeCount.
                        payeeCount++;
                        record.setInPayment(items[i]);
                        record.setType(10);
                    }
                    break;
                case 9:
                    if(!items[i].equals("")) {
                        payeeCount++;
                        record.setOutPayment(items[i]);
                        record.setType(20);
                    }
                    break;
                case 10:
                    if(!items[i].equals(""))
                    {
                        // Expects the six-part form written by formatCsvValue. Fewer parts throw,
                        // and the import ends through the catch in importRecords.
                        String[] temp = items[i].split("\\|");
                        int len = temp.length;
                        int i1 = MoneyUtils.parseIntSafe(temp[0]);
                        String str1 = temp[1];
                        String str2 = temp[2];
                        String str3 = temp[3];
                        int i2 = MoneyUtils.parseIntSafe(temp[4]);
                        int i6 = MoneyUtils.parseIntSafe(temp[5]);
                        PeriodInfo period = new PeriodInfo(i1, str1, str2, str3, i2, i6);
                        record.setPeriod(period);
                        record.setPeriodId(i1);
                    }
                    break;
                case 11:
                    record.setProject(items[i]);
                    break;
                case 12:
                    record.setPayee(items[i]);
                    break;
                case 13:
                    record.setHashKey(items[i]);
                    break;
                case 14:
                    record.setRecordTime(items[i]);
                    break;
                case 15:
                    record.setStatus(MoneyUtils.parseIntSafe(items[i]));
                    break;
            }
        }
        // both an in and an out payment make it a transfer
        if(payeeCount==2) {
            record.setType(30);
        }
        saveRecord(record);
    }
}

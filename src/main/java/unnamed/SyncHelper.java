/*
 * Holds the table and column names used by sync and the server URLs, and talks to the sync server.
 * The constructor loads the server base URL from DatabaseManager, rebuilds the request URLs from
 * it and reads the current local and UTC time from SQLite. createUser and syncStart post JSON
 * bodies through ApiClient. A successful syncStart replaces nowUtc with the server's start time,
 * so later requests carry that value. getInfo reads the stored account from default preferences,
 * and the remaining helpers prepare temp tables and normalize values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

public class SyncHelper {
  // Constants
  final String tempTableName = "temp_trans_table";
  /**
   * Filled by loadDatabaseTimes; nowUtc is sent as now_utc by createUser and syncStart.
   */
  String localTime = null;
  public String nowUtc = null;
  public String syncingMessage = "";

  final int batchSize = 500;
  final String countColumn = "count";
  private String serverUrl = "https://api.sync.example";
  private String syncStartUrl = serverUrl + "/api/v1/sync/start";
  String uploadUrl = serverUrl + "/api/v2/upload/upload_data";
  String downloadUrl = serverUrl + "api/v2/download/download_data";
  String recordTable = "record_table";
  String[] recordColumns={"mount", "date", "currency_code", "amount_to_main", "remark",
      "hash_key", "in_currency", "in_amount", "out_currency", "out_amount",
      "receipt_num", "status", "update_time", "record_time"};
  /**
   * mappingColumns and mappingTables are parallel arrays: the column at index i refers to the
   * table at index i, so in_payment and out_payment both point to payment_table.
   */
  String[] mappingColumns={"category","sub_category","in_payment","out_payment",
      "payee","project","period","fee"};
  String [] mappingTables={"category_table","subcategory_table","payment_table","payment_table",
      "payee_table","project_table","period_table","record_table"};
  String hashKeyColumn="hash_key";
  String[] paymentRecordColumns={"mount", "currency_code", "in_payment", "in_amount",
      "in_currency", "out_payment", "out_amount", "out_currency", "hash_key", "update_time"};
  String[] recordAmountColumns={"record_amount", "record_currency", "in_payment",
      "in_amount", "in_currency", "out_payment", "out_amount", "out_currency",
      "hash_key","update_time"};
  /**
   * Parallel to paymentTables by index, in the same way as mappingColumns and mappingTables.
   */
  String[] paymentColumns={"in_payment","out_payment"};
  String[] paymentTables={"payment_table","payment_table"};

  String[] categoryColumns = {"category", "type", "hidden", "photo_path",
      "order_no", "update_time", "hash_key"};
  String categoryTable = "category_table";
  String categoryHashKeyColumn="hash_key";
  String[] subcategoryColumns = {"subcategory", "hidden",
      "order_no", "photo_path", "update_time", "hash_key"};
  String[] subcategoryCategoryColumns = {"id_category"};
  String[] subcategoryParentTables = {"category_table"};
  String subcategoryTable="subcategory_table";
  String subcategoryHashKeyColumn="hash_key";
  String[] currencyColumns ={"currency_code","rate","currency_remark",
      "sequence_status","flag_path","order_no",
      "update_time"};
  String currencyTable="currency_table";
  String currencyCodeColumn="currency_code";
  String[] prefColumns={"key","value","update_time"};
  String prefTable="pref_table";
  String prefKeyColumn="key";
  String[] paymentTableColumns={"kind","payment_name","total","currency_code",
      "rate","out_total","hidden","order_no","update_time",
      "bill_date","pay_date","remark",
      "hash_key","card_number","card_encrypt",
      "carrier"};
  String paymentTable="payment_table";
  String paymentHashKeyColumn="hash_key";
  String[] projectColumns={"project_name","hidden","order_no",
      "update_time","hash_key"};
  String projectTable="project_table";
  String projectHashKeyColumn="hash_key";
  String[] payeeColumns={"payee_name","hidden","type",
      "order_no","update_time","hash_key"};
  String payeeTable="payee_table";
  String payeeHashKeyColumn="hash_key";
  String[] periodColumns={"start_date","end_date","update_date",
      "period_type","period_num","order_no",
      "update_time","hash_key"};
  String periodTable="period_table";
  String periodHashKeyColumn="hash_key";
  String[] backupColumns={"hash_key","record_hash_key","url",
      "order_no","update_time","dropbox_time","gdrive_time"};
  String[] settingsColumns={"auto_sync", "card_no", "card_name",
      "card_type", "card_encrypt",
      "category_hash_key", "subcategory_hash_key", "payment_hash_key",
      "project_hash_key", "status", "sync_day", "order_no",
      "update_time"};
  protected String imageTable="image_table";
  protected String imagesTableName="images";
  protected String imageHashKeyColumn="hash_key";
  /**
   * Starts with " and ", so it can only be appended after an existing where condition.
   */
  protected String urlNotNullClause=" and url is not null and url <> '' ";
  protected String carrierTable="carrier_table";

  //json keys
  final String userColumn = "user";
  final String deviceColumn = "device";
  final String tokenColumn = "token";
  final String nowUtcColumn = "now_utc";
  final String pageColumn = "page";
  final String totalPagesColumn = "total_pages";
  final String syncTimeColumn = "sync_time";

  //action
  final String deleteAction = "delete";
  final String updateAction = "update";

  protected SQLiteDatabase database;
  protected Context context;

  public SyncHelper(SQLiteDatabase database, Context context) {
    this.database = database;
    this.context = context;
    syncingMessage = context.getString(R.string.syncing);

    // The app's one server setting overrides the default server. buildUrls must follow, because
    // the field initializers built the URLs from the default.
    DatabaseManager.getInstance().loadServerUrl();
    serverUrl = DatabaseManager.apiBaseUrl;
    buildUrls();
    loadDatabaseTimes();
  }

  /**
   * Reads the current serverUrl, so it has to run again whenever serverUrl changes, or the URLs
   * keep the old base.
   */
  private void buildUrls() {
    syncStartUrl = serverUrl + "/api/v1/sync/start";
    uploadUrl = serverUrl + "/api/v2/upload/upload_data";
    downloadUrl = serverUrl + "/api/v2/download/download_data";
  }

  /**
   * One query returns both the local and the UTC clock as SQLite datetime text, for example
   * "2020-01-31 08:00:00".
   */
  private void loadDatabaseTimes() {
    Cursor cursor= database.rawQuery("select (datetime('now','localtime')),(datetime('now'))", null);
    cursor.moveToFirst();
    // If no row comes back, localTime and nowUtc keep their previous values, which are null on
    // first use.
    if(0<(cursor.getCount())){
      localTime=cursor.getString(0);
      nowUtc=cursor.getString(1);
    }
    cursor.close();
  }

  /**
   * The signed-in sync account: userId is the Google mail and token its stored access token.
   */
  public static class Info {
    public String userId;
    public String token;
  }

  /**
   * Null until an account has been chosen and its token stored.
   */
  public static Info getInfo(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String mail = GoogleAccountPrefs.getGoogleMail(prefs);
    String token = GoogleAccountPrefs.getGoogleToken(prefs);
    // Both values are required; if either is missing the method returns null rather than a partly
    // filled Info.
    if (mail == null || token == null) {
      return null;
    }
    Info info = new Info();
    info.userId = mail;
    info.token = token;
    return info;
  }

  /**
   * Posts the user, device, token, nowUtc, device id and a fixed mobile_type of "0" to the users
   * endpoint. The result status is only logged. Any exception, including a missing RESULT_STATUS,
   * is caught and logged, so the caller learns nothing about the outcome.
   */
  public void createUser(String user, String device, String token, String deviceId) {
    String url = serverUrl + "/api/v1/users";
    try {
      JSONObject json = new JSONObject();
      json.put("user", user);
      json.put("device", device);
      json.put("token", token);
      json.put("now_utc", nowUtc);
      json.put("device_id", deviceId);
      json.put("mobile_type", "0");

      ApiClient client = new ApiClient();
      JSONObject result = client.post(url, null, json);

      int resultStatus = result.getInt("RESULT_STATUS");
      Log.d("Sync", "createSyncUser result status: " + resultStatus);
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.e("Sync", "createSyncUser error! syncDeleteHttp");
    }
  }

  /**
   * resultStatus is an optional out-parameter: when it is non-null and has at least one slot, slot
   * 0 receives the server status. The method returns sync_start_time only when the status is 200,
   * otherwise null. If an exception happens before the status is read, resultStatus is left
   * untouched.
   */
  public String syncStart (String user,  String device, String token, int[] resultStatus) {
    String nowUtcString = null;

    JSONObject json = new JSONObject();
    try {
      json.put(userColumn, user);
      json.put(deviceColumn, device);
      json.put(tokenColumn, token);
      json.put(nowUtcColumn, nowUtc);
      ApiClient client = new ApiClient();
      JSONObject result = client.post(syncStartUrl, null, json);

      int status = result.getInt("RESULT_STATUS");
      if (resultStatus != null && resultStatus.length > 0) resultStatus[0] = status;
      Log.d("Sync", "syncStart result_status: " + status);
      if (status == 200) {
        nowUtcString = result.getString("sync_start_time");
        // Later requests from this helper send the server's start time instead of the device clock
        // read at construction.
        nowUtc = nowUtcString;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("Sync", "syncStart error!");
    }
    return nowUtcString;
  }

  /**
   * Creates an empty table with the source table's columns, named with a temp_ prefix; for
   * example, payee_table becomes temp_payee_table. Copying one row with limit 1 and then deleting
   * it leaves only the column layout. CREATE TABLE AS in SQLite does not carry over constraints or
   * keys. The name is concatenated into SQL directly, so it must be a valid table name.
   */
  void recreateTempTable(String tableName) {
    database.execSQL("drop table if exists temp_" + tableName);
    database.execSQL("create table temp_" + tableName + "  as select * from " + tableName + " limit 1;");
    database.execSQL("delete from temp_" + tableName);
  }

  /**
   * Only for the subcategory column of subcategory_table, null or the text "null" in any case
   * becomes "". For example, ("subcategory_table", "subcategory", "NULL") gives "", while
   * ("category_table", "subcategory", null) returns null unchanged.
   */
  String normalizeSubcategory(String subCategoryTableName, String columnName, String value) {
    // equals is called on subCategoryTableName and columnName, so both must be non-null.
    if (subCategoryTableName.equals(subcategoryTable) &&
        columnName.equals("subcategory") && (value == null || value.equalsIgnoreCase("null")))
      value = "";
    return value;
  }
}

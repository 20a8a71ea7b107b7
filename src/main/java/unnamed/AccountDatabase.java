package unnamed;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * The SQLiteDatabase field is static, so all instances share one database reference.
 */
public class AccountDatabase {
	private Context context;
	
	private final String dbName;
	
	private final String tableName;
	
	private final File databaseFile ;
	
	// 資料庫版本
	private final int version;
	
	// 引用場景資料庫
	private static SQLiteDatabase database;
	
	private final String backupDir;
	
	private int[] intValues;
	private String firstText;
	private String secondText;
	private String thirdText;
	private String fourthText;
	private String fifthText;
	private String sixthText;
	private String seventhText;
	private String eighthText;
	private String ninthText;
	private String tenthText;
	private String eleventhText;
	private String twelfthText;
	private String thirteenthText;
	private String fourteenthText;
	private String fifteenthText;

	public static class Entry {
		public String first;
		public String second;
		public String third;
	}

	class NamedValues {
		String name;
		String[] values;

		public NamedValues(String name, String[] values) {
			this.name = name;
			this.values = values;
		}
	}

	public static class Item {
		public String first;
		public String second;
		public String third;
	}

    /**
     * Every table is created with IF NOT EXISTS, so creating it again leaves an existing table and
     * its rows unchanged, even if its columns differ.
     */
    public final class DatabseHelper extends SQLiteOpenHelper {

		/**
		 * A duplicate card_no fails the insert, and CARRIER_UPDATE_TIME_TRIGGER finds rows by
		 * card_no. ON DELETE CASCADE acts only when foreign key enforcement is on for the
		 * connection.
		 */
		private void createCarrierTable( SQLiteDatabase db){
			db.execSQL( "CREATE TABLE IF NOT EXISTS carrier_table "
					+ "" + "(_id INTEGER PRIMARY KEY,"
					+ "auto_sync INTEGER," 
					+ "card_no TEXT NOT NULL UNIQUE,"
					+ "card_encrypt TEXT NOT NULL," 
					+ "card_name TEXT NOT NULL,"					
					+ "card_type TEXT NOT NULL,"
					+ "category_hash_key TEXT ,"
					+ "subcategory_hash_key TEXT ,"
					+ "payment_hash_key TEXT,"
					+ "project_hash_key TEXT,"
					+ "status INTEGER,"
					+ "order_no INTEGER,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE,"
					+ "sync_time DATETIME,"
					+ "update_time DATETIME default " + localTimeSql() + " not null,"
					+ "sync_day INTEGER" 
					+ ");");
		}
		// 建立共享資料表
		public void createSharedTables(SQLiteDatabase db){
			// The shared tables are built by the same create methods as the main tables, so their
			// columns match. createRecordIndexes also touches image_table.
			createRecordTable("shared_record_table", db);
			createCategoryTable("shared_category_table", db);
			createSubcategoryTable("shared_subcategory_table", db);
			createPaymentTable("shared_payment_table", db);
			createPeriodTable("shared_period_table", db);
			createPayeeTable("shared_payee_table", db);
			createImageTable("shared_image_table", db);
			createProjectTable("shared_project_table", db); 
			createRecordIndexes(db,"shared_record_table");
		}
		/**
		 * period_exception_table is left in place. Drop order does not matter, because the shared
		 * tables reference only user_table.
		 */
		public void dropSharedTables( SQLiteDatabase db){
			db.execSQL(" drop table if exists shared_record_table");
			db.execSQL(" drop table if exists shared_category_table");
			db.execSQL(" drop table if exists shared_subcategory_table");
			db.execSQL(" drop table if exists shared_payment_table");
			db.execSQL(" drop table if exists shared_period_table");
			db.execSQL(" drop table if exists shared_payee_table");
			db.execSQL(" drop table if exists shared_image_table");
			db.execSQL(" drop table if exists shared_project_table"); 
			
		}
		private void fillDefaultHashKeys( SQLiteDatabase db){ 
			// Every existing row gets the same fixed update_time, and every category key is
			// rewritten.
			updateColumnValue( db, "category_table", "hash_key", "_id||'_'||type");
			updateColumnValue( db, "category_table", "update_time", "'2000-01-01 00:00:00'");
			
			updateColumnValue( db, "subcategory_table", "update_time", "'2000-01-01 00:00:00'");
			
			updateColumnValue( db, "payment_table", "hash_key", "_id");
			updateColumnValue( db, "payment_table", "update_time", "'2000-01-01 00:00:00'");
			updateColumnValue( db, "project_table", "hash_key", "_id");
			updateColumnValue( db, "project_table", "update_time", "'2000-01-01 00:00:00'");
			updateColumnValue( db, "payee_table", "hash_key", "_id");
			updateColumnValue( db, "payee_table", "update_time", "'2000-01-01 00:00:00'");
			updateColumnValue( db, "currency_table", "update_time", "'2000-01-01 00:00:00'");
 
			// This runs last, so its category keys replace the _id||'_'||type values written
			// above.
			updateCategoryHashKeys( );
		}
		// 依類型 (20, 30, 10) 以列順序產生分類與子分類的 hash_key
		private void updateCategoryHashKeys( ){
			// Each key is the row's offset from the lowest _id of its type, plus one, followed by
			// the type. For example, if the lowest type 20 category has _id 5, the row with _id 7
			// becomes "3_20". Gaps in _id carry over into the numbers. Subcategories are counted
			// per type of their parent category, not per parent category.
			database.execSQL("update subcategory_table set update_time=update_time, hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=20))+1)||'_20' where id_category in (select _id from category_table where type=20)");
			database.execSQL("update subcategory_table set update_time=update_time,hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=30))+1)||'_30' where id_category in (select _id from category_table where type=30)");
			database.execSQL("update subcategory_table set update_time=update_time,hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=10))+1)||'_10' where id_category in (select _id from category_table where type=10)");  
			
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=20)+1)||'_20' where type=20");
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=30)+1)||'_30' where type=30");
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=10)+1)||'_10' where type=10");
			
		}
		
		/**
		 * The value is pasted into the SQL as an expression, so text needs its own quotes, as in
		 * "'2000-01-01 00:00:00'". There is no WHERE clause, so every row of the table is
		 * rewritten.
		 */
		private void updateColumnValue( SQLiteDatabase db, String table, String column, String value){
			db.execSQL(" update "+ table+" set "+column+" = " + value );
		}
		
		private void createRecordTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" " + "(_id INTEGER PRIMARY KEY,"
					+ "mount TEXT ,"
					+ "category INTEGER ,"
					+ "sub_category INTEGER,"
					+ "date DATE ," 
					+ "in_payment INTEGER,"
					+ "out_payment INTEGER,"
					+ "remark TEXT," 
					+ "currency_code TEXT ,"
					+ "amount_to_main TEXT ,"
					+ "receipt_num TEXT," 
					+ "location_long REAL,"
					+ "location_latitude REAL,"
					+ "location_name TEXT,"
					+ "record_time DATE,"
					+ "period INTEGER,"
					+ "payee INTEGER,"
					+ "fee INTEGER,"
					+ "project INTEGER,"
					+ "in_amount TEXT,"
					+ "in_currency TEXT," 
				    + "out_amount TEXT," 
					+ "out_currency TEXT," 
					+ "'split_group' TEXT,"
					+ "user TEXT,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE,"
					+ "update_time DATETIME default " + localTimeSql() + ","
					+ "sync_time DATETIME ," 
			        + "hash_key TEXT default " + randomIdSql() + "," // hash_key
			        + "status INTEGER "
					+ ");");
			
		}
		private void createSyncTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "table_name TEXT NOT NULL," 
					+ "hash_key TEXT NOT NULL ,"
					+ "update_time DATETIME default " + localTimeSql() + " "
							+ " not null ," 
					+ "sync_time DATETIME "
					+ ");");
		}
		/**
		 * table_name is unique and sync_time is required, so this table holds at most one sync
		 * time per table name.
		 */
		private void createTableNameTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "table_name TEXT NOT NULL unique," 
					+ "sync_time DATETIME  NOT NULL "
					+ ");");
		}
		private void createCategoryTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "category TEXT NOT NULL,"
					+ "type INTEGER NOT NULL,"
					+ "photo_path TEXT NOT NULL,"
					+ "hidden INTEGER NOT NULL,"
					+ "order_no INTEGER ,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE,"
					+ "budget TEXT ," 
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ," 
					 + "hash_key TEXT default "+randomIdSql()+" not null " 
					+ ");");
		}
		
		private void createUserTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "email TEXT NOT NULL UNIQUE,"
					+ "name TEXT ,"
					+ "hidden INTEGER NOT NULL default 0,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME "
					+ ");");
		}
		private void createSavingTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (hash_key TEXT PRIMARY KEY DEFAULT" + randomIdSql() + "," 
				    + "begin_date DATETIME ,"
					+ "finish_date DATETIME ,"  
					+ "target_date DATETIME, " // 達成期限
					+ "target_amount TEXT ," 
					+ "avg_day_balance TEXT ," 
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME "
					+ ");");
		}
		private void createImageTable( String name, SQLiteDatabase db){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (hash_key TEXT PRIMARY KEY DEFAULT" + randomIdSql() + "," 
					+ "file_name TEXT ,"
					+ "remote_path TEXT ," 
					+ "record_hash_key TEXT ,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					 + "sync_time DATETIME ,"
					 + "url TEXT ," 
					 + "order_no INTEGER ,"
					 + "dropbox_time DATETIME ,"
					 + "gdrive_time DATETIME ,"
					 + "local_update_time DATETIME "
					 + ");");
		}
		private void createSubcategoryTable(String name ,SQLiteDatabase db) {  
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "id_category INTEGER ,"
					+ "subcategory TEXT NOT NULL,"
					+ "hidden INTEGER NOT NULL,"
					+ "photo_path TEXT,"
					+ "order_no INTEGER,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ,"
					+ "hash_key TEXT default " + randomIdSql() + " not null " 
					+ ");");
		}
		
		private void createPaymentTable(String name ,SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "kind INTEGER NOT NULL,"
					+ "payment_name TEXT NOT NULL ,"
					+ "total TEXT NOT NULL,"
					+ "currency_code TEXT , "
					+ "rate TEXT , "
					+ "out_total INTEGER , "
					+ "hidden INTEGER NOT NULL,"
					+ "order_no INTEGER,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ,"
					+ "hash_key TEXT default " + randomIdSql() + " not null ,"
					+ "bill_date TEXT ,"
					+ "pay_date TEXT  ,"
					+ "main_currency_code TEXT , "
					+ "clear TEXT , " 
					+ "permission INTEGER , " 
					+ "remark TEXT, " 
					+ "card_number TEXT, "
					+ "card_encrypt TEXT, "
					+ "carrier INTEGER " 
					+ ");");
		}
		private void createCurrencyTable(String name, SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" "+"(currency_code TEXT PRIMARY KEY,"
					+ "rate TEXT NOT NULL,"
					+ "currency_remark TEXT,"
					+ "sequence_status INTEGER NOT NULL,"
					+ "flag_path TEXT NOT NULL,"
					+ "order_no INTEGER,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "sync_time DATETIME ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null "
					+ ");");
		}
		private void createPeriodTable(String name, SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "start_date DATE NOT NULL,"
					+ "end_date DATE DEFAULT NULL,"
					+ "update_date DATE DEFAULT NULL,"
					+ "period_type INTEGER NOT NULL,"
					+ "period_num INTEGER NOT NULL,"
					+ "order_no INTEGER ,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ,"
					+ "hash_key TEXT  default "+ randomIdSql() + " not null " 
					+ ");");
				// period_exception_table always references period_table and is created on every
				// call, including when the call is for shared_period_table.
				db.execSQL("CREATE TABLE IF NOT EXISTS period_exception_table (_id INTEGER PRIMARY KEY," +
					"id INTEGER NOT NULL,"+
					"start_date DATE NOT NULL,"+
					"FOREIGN KEY(id) REFERENCES period_table(_id) ON UPDATE CASCADE);");
		}
		private void createPayeeTable(String name, SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "payee_name TEXT NOT NULL,"
					+ "hidden INTEGER NOT NULL,"
					+ "type INTEGER ,"
					+ "order_no INTEGER ,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ,"
					+ "hash_key TEXT  default "+ randomIdSql() + " not null " 
					+ ");");
		}
		
		private void createProjectTable(String name, SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "project_name TEXT NOT NULL,"
					+ "hidden INTEGER NOT NULL,"
					+ "order_no INTEGER,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE ,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME ,"
					+ "hash_key TEXT  default "+ randomIdSql() + " not null " 
					+ ");");
		}
		
		private void createRecordSummaryTable(String name, SQLiteDatabase db){
			db.execSQL(" CREATE TABLE IF NOT EXISTS "+ name + 
					" (_id integer primary key, "+
					"record_amount text, "+
					"record_currency text, "+
					"in_payment integer ,"+
					"in_amount text,"+
					"in_currency text, "+
					"out_payment integer,"+
					"out_amount text, "+
					"out_currency text,"+
					"hash_key text,"+
					"update_time text"+
			");");
			
		}
		
		//　系統參數預備欄位
		private void createPrefTable( String name ,SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + name + 
					" (_id INTEGER PRIMARY KEY,"
					+ "key TEXT NOT NULL,"
					+ "value TEXT ,"
					+ "user_id INTEGER REFERENCES user_table(_id) ON DELETE CASCADE,"
					+ "update_time DATETIME default " + localTimeSql() + "  not null ,"
					+ "sync_time DATETIME "
					+ ");");
		}
		
		private void createRecordIndexes(SQLiteDatabase db, String recordTableName){
			// SQLite index names are shared across the whole schema. With these fixed names, IF
			// NOT EXISTS skips an index whose name already exists on another table: if
			// record_table already has RECORD_DATE_INDEX, shared_record_table gets none. The first
			// failure skips every later index and is only logged.
			try {
				db
				.execSQL("CREATE INDEX IF NOT EXISTS RECORD_DATE_INDEX ON " + recordTableName + " ( date DESC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS IN_PAYMENT_INDEX ON " + recordTableName + " ( in_payment ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS OUT_PAYMENT_INDEX ON " + recordTableName + " ( out_payment ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS RECORD_CATEGORY_INDEX ON " + recordTableName + " ( category ASC,sub_category ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS PAYEE_INDEX ON " + recordTableName + " ( payee ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS PROJECT_INDEX ON " + recordTableName + " ( project ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS HASH_KEY_INDEX ON " + recordTableName + " ( hash_key ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS UPDATE_TIME_INDEX ON " + recordTableName + " ( update_time DESC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS SYNC_TIME_INDEX ON " + recordTableName + " ( sync_time DESC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS USER_ID_INDEX ON " + recordTableName + " ( user_id ASC )");
				
				// These two image_table indexes are built whatever table name was passed in. They
				// are the same two that createImageIndexes creates.
				db
				.execSQL("CREATE INDEX IF NOT EXISTS IMAGE_RECORD_HASH_INDEX ON image_table ( record_hash_key ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS IMAGE_FILE_NAME_INDEX ON image_table ( file_name ASC )");
			} catch (Exception e) {
				Log.e("createIndex failed!!","createIndex failed!!");
			}
		}
		private void createImageIndexes(SQLiteDatabase db){
			try {
				db
				.execSQL("CREATE INDEX IF NOT EXISTS IMAGE_RECORD_HASH_INDEX ON image_table ( record_hash_key ASC )");
				db
				.execSQL("CREATE INDEX IF NOT EXISTS IMAGE_FILE_NAME_INDEX ON image_table ( file_name ASC )");
			} catch (Exception e) {
				Log.e("create ImageTable Index failed!!","create ImageTable Index failed!!");
			}
		}	
		
		// 建立 update_time 觸發器
		public void createTriggers(SQLiteDatabase db) {
				// Each trigger rewrites update_time on the row being updated. SQLite leaves
				// recursive triggers off by default, so the inner UPDATE does not fire the trigger
				// again. Every table named here must already exist: the first statement that
				// throws stops the rest, and the failure is only logged.
				try {
					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS  RECORD_UPDATE_TIME_TRIGGER "
									+ "BEFORE UPDATE ON record_table FOR EACH ROW  BEGIN "
									+ " UPDATE  record_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");

					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS CATEGORY_UPDATE_TIME_TRIGGER  " 
									+ "BEFORE UPDATE ON category_table "
									+ "FOR EACH ROW  BEGIN "
									+ " UPDATE  category_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");

					db
							.execSQL(" CREATE TRIGGER  IF NOT EXISTS SUBCATEGORY_UPDATE_TIME_TRIGGER  " 
									+ "BEFORE UPDATE ON subcategory_table "
									+ "FOR EACH ROW  BEGIN "
									+ " UPDATE  subcategory_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");
					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS PERIOD_UPDATE_TIME_TRIGGER  " 
									+ "BEFORE UPDATE ON period_table "
									+ "FOR EACH ROW  BEGIN "
									+ " UPDATE  period_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");
					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS PAYEE_UPDATE_TIME_TRIGGER  "
									+ "BEFORE UPDATE ON payee_table "
									+ "FOR EACH ROW  BEGIN "
									+ " UPDATE  payee_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");
					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS PROJECT_UPDATE_TIME_TRIGGER  " 
									+ "BEFORE UPDATE ON project_table "
									+ "FOR EACH ROW  BEGIN "
									+ " UPDATE  project_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");
					db
							.execSQL(" CREATE TRIGGER IF NOT EXISTS PREF_UPDATE_TIME_TRIGGER "
									+ "BEFORE UPDATE ON pref_table FOR EACH ROW  BEGIN "
									+ " UPDATE  pref_table   SET  update_time = " + localTimeSql() + " "
									+ " WHERE _id= old._id;" + " END");
					
					// Currency rows are matched by currency_code, image and saving rows by
					// hash_key, and carrier rows by card_no, because those tables have no _id
					// column.
					db
					.execSQL(" CREATE TRIGGER IF NOT EXISTS CURRENCY_UPDATE_TIME_TRIGGER  " 
							+ "BEFORE UPDATE ON currency_table "
							+ "FOR EACH ROW  BEGIN "
							+ " UPDATE  currency_table   SET  update_time = " + localTimeSql() + " "
							+ " WHERE currency_code= old.currency_code;" + " END");
					
					db
					.execSQL(" CREATE TRIGGER IF NOT EXISTS IMAGE_UPDATE_TIME_TRIGGER  " 
							+ "BEFORE UPDATE ON image_table "
							+ "FOR EACH ROW  BEGIN "
							+ " UPDATE  image_table   SET  update_time = " + localTimeSql() + " "
							+ " WHERE hash_key= old.hash_key;" + " END");

					db
					.execSQL(" CREATE TRIGGER IF NOT EXISTS SAVING_UPDATE_TIME_TRIGGER  " 
							+ "BEFORE UPDATE ON saving_table "
							+ "FOR EACH ROW  BEGIN "
							+ " UPDATE  saving_table   SET  update_time = " + localTimeSql() + " "
							+ " WHERE hash_key= old.hash_key;" + " END");
					
					db
					.execSQL(" CREATE TRIGGER IF NOT EXISTS CARRIER_UPDATE_TIME_TRIGGER  " 
							+ "BEFORE UPDATE ON carrier_table "
							+ "FOR EACH ROW  BEGIN "
							+ " UPDATE  carrier_table   SET  update_time = " + localTimeSql() + " "
							+ " WHERE card_no= old.card_no;" + " END");
					
					} catch (Exception e) {
					Log.e("createTrigger failed!!","createTrigger failed!!");
					Log.e("createTrigger failed!!","createTrigger failed!!");
					Log.e("createTrigger failed!!","createTrigger failed!!");
					Log.e("createTrigger failed!!","createTrigger failed!!");
					Log.e("createTrigger failed!!","createTrigger failed!!");
					}
		}
		/**
		 * This override replaces SQLiteOpenHelper's default, which throws on a downgrade. The file
		 * is opened as it is, with no schema change.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("SMDS", "dBonDowngrade, old version=" + oldVersion + ", new version="+newVersion);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("SMDS", "dBonUpgrade, old version=" + oldVersion + ", new version="+newVersion);
			
			// The backup is taken before the transaction opens, so it holds the file as it was
			// before any step ran.
			backupTo(databaseFile);
			db.beginTransaction();
			
			try {
				// Inside onUpgrade the stored version has not yet been moved to newVersion, so
				// this equals oldVersion.
				int currentVersion = db.getVersion();
				// Steps run from the stored version up to 19, one step per old version. A file at
				// version 4 runs upgradeVersion4 through upgradeVersion19 in that order, so each
				// step may rely on the ones before it. Versions 0 and 1 have no step. The bound is
				// fixed at 20 and newVersion is never read, so a new step needs both its own case
				// and a higher bound.
				for (int i = currentVersion; i < 20; i++) {
					switch (i) {
					case 2:
						upgradeVersion2(db);
						break;
					case 3:
						upgradeVersion3( db);
						break;
					case 4:
						upgradeVersion4( db);
					break;
					case 5:
						upgradeVersion5( db);
					break;
					case 6:
						upgradeVersion6(db);
					break;
					case 7: 
						upgradeVersion7(db);
					break;
					case 8:
						upgradeVersion8(db);
					break;
					case 9:
						upgradeVersion9(db);
					break;
					case 10:
						upgradeVersion10(db);
					break;
					case 11:
						upgradeVersion11(db);
					break;
					case 12:
						upgradeVersion12(db);
					break;
					case 13:
						upgradeVersion13(db);
					break;
					case 14:
						upgradeVersion14(db);
					break;
					case 15:
						upgradeVersion15(db);
					break;
					case 16:
						upgradeVersion16(db);
					break;
					case 17:
						upgradeVersion17(db);
					break; 
					case 18:
						upgradeVersion18(db);
					break; 
					case 19:
						upgradeVersion19(db);
					break;  
						
					default:
						break;
					}
				}
				// The transaction is marked successful only after every step has returned. An
				// exception that escapes a step undoes all steps together.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		private void upgradeVersion2( SQLiteDatabase db){
			// Any statement that throws ends this block silently. The remaining statements in it
			// are skipped, and the loop moves on to the next version.
			try { 
				createPeriodTable("period_table" , db);
				// With foreign keys enabled, SQLite rejects an added REFERENCES column whose
				// default is not NULL, so the default stays NULL.
				db
				.execSQL("ALTER "+ " TABLE record_table ADD COLUMN period INTEGER DEFAULT NULL REFERENCES" +
						" period_table(_id) ON UPDATE CASCADE");
			} catch (Exception e) {
			}
		}
		
		private void upgradeVersion3( SQLiteDatabase db){
			// Unlike upgradeVersion6, this call is not wrapped. A failure here leaves onUpgrade
			// and rolls back every step in the transaction.
			insertDefaultCurrencies( db);
		}
		private void upgradeVersion4( SQLiteDatabase db){
			try { 
			createPayeeTable("payee_table", db);
				db.execSQL("ALTER "+ " TABLE record_table ADD COLUMN payee INTEGER DEFAULT NULL REFERENCES" +
						" payee_table(_id) ON UPDATE CASCADE");
				db.execSQL("ALTER "+ " TABLE category_table ADD COLUMN order_no INTEGER DEFAULT NULL ");
				db.execSQL("ALTER "+ " TABLE subcategory_table ADD COLUMN order_no INTEGER DEFAULT NULL ");
				db.execSQL("ALTER "+ " TABLE payment_table ADD COLUMN order_no INTEGER DEFAULT NULL ");
				db.execSQL("ALTER "+ " TABLE currency_table ADD COLUMN order_no INTEGER DEFAULT NULL ");
				db.execSQL("ALTER "+ " TABLE period_table ADD COLUMN order_no INTEGER DEFAULT NULL ");
			} catch (Exception e) {
			}
		}
		
		private void upgradeVersion5( SQLiteDatabase db){
			try {
				db.execSQL("ALTER  TABLE record_table ADD COLUMN fee INTEGER DEFAULT NULL ");
				db.execSQL("ALTER  TABLE record_table ADD COLUMN user TEXT DEFAULT NULL ");
				db.execSQL("ALTER  TABLE record_table ADD COLUMN update_time DATETIME DEFAULT NULL ");
			} catch (Exception e) { }
		}
		private void upgradeVersion6( SQLiteDatabase db){
			try {
				insertDefaultCurrencies( db);
			} catch (Exception e) { }
		}
	
	}
 
}

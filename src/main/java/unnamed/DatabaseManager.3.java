package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DatabaseManager{	
	private static DatabaseManager instance = null;
	private	  String amountLabel,hashKeyLabel,amountTotalLabel,recordTime,categoryLabel,currencyCode,flagPath;
	private	  String currencyCode3,budget,headerInPayment,headerOutPayment,headerPeriodic,accountType,cardNumber,carrier;
	private   Context context;	
	private   static SQLiteDatabase database;
	
	private   final String accountName;
	private   final String dbName;
	private   final String backupDir;
	private   final String imageDirPath;
	private   final int    version;
	
	private int[]          ids;

	//--------------------------------------------------------------------------------
	class NamedColumns{
		String sql;
		String[] args;
		public 	NamedColumns(String sql, String[] args){
			this.sql=sql;
			this.args = args;
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	public static class TextTriple
	{
		public String code;
		public String name;
		public String flagPath;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	public static class CategoryRow
	{
		public  String code;
		public  String inTotal;
		public  String balance;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public final class DatabaseHelper extends SQLiteOpenHelper {
		
		private void upgradeCurrencies(SQLiteDatabase db) {
			// insertCurrency takes no database argument, so the helper is pointed at db first. The
			// other steps set database=db for the same reason.
			useDatabase(db);
			try {
				// One try covers every insert, so a failing insert skips the ones after it.
				insertCurrency("TJS","4.7652","Tajikistani somoni","Tajikistan.png");
				insertCurrency("GEL","1.6204","Georgian lari","Georgia.png");
				insertCurrency("MMK","841.0","Burmese kyat","Burma.png");
				insertCurrency("KHR","4135.03","Cambodian riel","Cambodia.png");
				insertCurrency("BAM","1.57894","Bosnia and Herzegovina","Bosnia.png");
				insertCurrency("AAA","1","Other Currency","world.png");
			} catch (Exception e) {}
		}
		private void upgradePrefTableAndBudget(SQLiteDatabase db) {
			try {
				createPrefTable("pref_table", db);
				// ADD COLUMN throws when the column already exists. Catching it lets the step run
				// again without failing.
				db.execSQL( "ALTER  TABLE category_table ADD COLUMN budget TEXT DEFAULT NULL ");
			} catch (Exception e) {}
		}
		private void upgradeProjectsAndPayees(SQLiteDatabase db) {
			try {
			       createProjectTable("project_table", db);
			       createPayeeTable("payee_table", db);
			} catch (Exception e) {return;}
			try {
				db.execSQL( "ALTER  TABLE record_table ADD COLUMN project INTEGER DEFAULT NULL REFERENCES project_table(_id) ON UPDATE CASCADE");
			} catch (Exception e) {}
		    try {
		    	db.execSQL( "ALTER  TABLE payee_table ADD COLUMN type INTEGER DEFAULT NULL ");
			} catch (Exception e) {}
		}
        private void upgradeIndexesAndFeeCategory(SQLiteDatabase db) {
			try {
				createRecordIndexes(db,"record_table");
			} catch (Exception e) {}
			try {
				insertDefaultProjects(db);
				insertDefaultPayees(db);
			} catch (Exception e) {}
			try {
				insertCategoryWithIcons(AppResources.Strings.db_default_cat_fees,"fee.png",20,-1);
			} catch (Exception e) {}
        }
        private void upgradeTransferTable(SQLiteDatabase db) {
			try {
				createTransTable("trans_table", db);
			} catch (Exception e) {return;}
			try {
			// Each ALTER has its own try, so one existing column does not block the others.
			db.execSQL( "ALTER  TABLE payment_table ADD COLUMN currency_code TEXT DEFAULT NULL ");
			} catch (Exception e) {}
			try {
			db.execSQL( "ALTER  TABLE payment_table ADD COLUMN rate TEXT DEFAULT NULL ");
			} catch (Exception e) {}

			try {
				db.execSQL( "ALTER  TABLE payment_table ADD COLUMN out_total INTEGER DEFAULT 0 ");
			} catch (Exception e) {}

        }
        
      // Copies the old columns of table into tempTable, drops table and renames tempTable to it.
      void recreateTable(String table,String tempTable,String[] oldColumns,String[] newColumns,SQLiteDatabase db){
    	  // An empty column array leaves an empty list and the INSERT below fails.
    	  String oldColumnNamesStr="";
    	  for(int i=0;i<oldColumns.length;i++){
    		  if(i>0) 	oldColumnNamesStr+=","+oldColumns[i];  
    		  else 		oldColumnNamesStr=oldColumns[i];
    	  }
    	  String newColumnNamesStr="";
    	  for(int i=0;i<newColumns.length;i++){
    		  if(i>0) 	newColumnNamesStr+=","+newColumns[i];
    		  else 		newColumnNamesStr=newColumns[i];
    	  }
		  // Each entry of oldColumns feeds the entry of newColumns at the same position, so both
		  // arrays must have the same length and order. An old entry may be an SQL expression
		  // instead of a column. Names are joined into the SQL text, not bound.
		  db.execSQL(" insert into "+tempTable+"("+newColumnNamesStr+") select "+oldColumnNamesStr+" from "+table);
    	  // Dropping the old table also drops its indexes and triggers, so callers rebuild those
    	  // after the rename.
    	  db.execSQL(" drop table if exists "+table);
    	  db.execSQL(" ALTER TABLE "+tempTable+"  RENAME TO "+table);    	  
      }
      
		private void upgradeHashKeys(SQLiteDatabase db) {			
			try {
				database=db;
				backupPreferences();
				
				// Foreign keys are off while referenced tables are dropped and renamed. The
				// finally block turns them back on even when a step throws, and the exception
				// still propagates.
				db.execSQL("PRAGMA foreign_keys = OFF;");
				// recreateTable only copies, so the target table must already exist with the new
				// columns.
				createRecordTable("record_table"+"2", db);
			    String[] oldRecordColumns={
			    		"mount",
			    		"amount_to_main",
			    		"currency_code",
			    		"date",
			    		"_id",
			    		"category",
			    		"fee",
			    		"in_payment",
			    		"out_payment",
			    		"payee",
			    		"period",
			    		"project",
			    		"sub_category",
			    		"remark",
			    		"'2001-01-01 00:00:00'",
			    		"_id||currency_code||mount||'_'||category||'_'||ifnull(sub_category,'')"
			    };
			    String[] newRecordColumns={
			    		"mount",
			    		"amount_to_main",
			    		"currency_code",
			    		"date",
			    		"_id",
			    		"category",
			    		"fee",
			    		"in_payment",
			    		"out_payment",
			    		"payee",
			    		"period",
			    		"project",
			    		"sub_category",
			    		"remark",
			    		"update_time",
			    		"hash_key"
			    };
		        recreateTable("record_table", "record_table"+"2", oldRecordColumns,newRecordColumns,db);
				
				String[] oldCategoryColumns={
						"budget",
						"category",
						"hidden",
						"photo_path",
						"_id",
						"type",
						"order_no",
						"_id||'_'||type",
						"'2001-01-01 00:00:00'"
				};
				String[] newCategoryColumns={
						"budget",
						"category",
						"hidden",
						"photo_path",
						"_id",
						"type",
						"order_no",
						"hash_key",
						"update_time"
				};
				createCategoryTable("category_table"+"2", db);
				recreateTable("category_table", "category_table"+"2", oldCategoryColumns, newCategoryColumns, db);
				
				String[] oldSubcategoryColumns={
						"_id",
						"hidden",
						"id_category",
						"order_no",
						"subcategory",
						"_id||'_'||id_category",
						"'2001-01-01 00:00:00'"
				};
				String[] newSubcategoryColumns={
						"_id",
						"hidden",
						"id_category",
						"order_no",
						"subcategory",
						"hash_key",
						"update_time"
				};
				createSubcategoryTable("subcategory_table"+"2", db);
				recreateTable("subcategory_table", "subcategory_table"+"2", oldSubcategoryColumns, newSubcategoryColumns, db);
				// Runs only after both the category and subcategory tables have been rebuilt with
				// hash_key columns.
				updateCategoryHashKeys();
				
			    String[] oldPaymentColumns={
			    		"currency_code",
			    		"hidden",
			    		"_id",
			    		"kind",
			    		"payment_name",
			    		"order_no",
			    		"out_total",
			    		"rate",
			    		"total",
			    		"_id",
			    		"'2001-01-01 00:00:00'"
			    };
				String[] newPaymentColumns={
						"currency_code",
			    		"hidden",
			    		"_id",
			    		"kind",
			    		"payment_name",
			    		"order_no",
			    		"out_total",
			    		"rate",
			    		"total",
			    		"hash_key",
			    		"update_time"
				};
			    createPaymentTable("payment_table"+"2", db);
				recreateTable("payment_table", "payment_table"+"2", oldPaymentColumns, newPaymentColumns, db);				
				
			    String[] oldCurrencyColumns={
			    		"currency_code",
			    		"flag_path",
			    		"order_no",
			    		"rate",
			    		"currency_remark",
			    		"sequence_status",
			    		"'2001-01-01 00:00:00'"
			    }; 
				String[] newCurrencyColumns={
				    	"currency_code",
			    		"flag_path",
			    		"order_no",
			    		"rate",
			    		"currency_remark",
			    		"sequence_status",
			    		"update_time"
				}; 			    
			    createCurrencyTable("currency_table"+"2", db);
				recreateTable("currency_table", "currency_table"+"2", oldCurrencyColumns, newCurrencyColumns, db);				
								
			    String[] oldPeriodColumns={
			    		"end_date",
			    		"_id",
			    		"order_no",
			    		"period_num",
			    		"period_type",
			    		"start_date",
			    		"update_date",
			    		"'2001-01-01 00:00:00'",
			    		"_id||'_'||start_date||'_'||period_type||'_'||period_num"
			    };
				String[] newPeriodColumns={
			    		"end_date",
			    		"_id",
			    		"order_no",
			    		"period_num",
			    		"period_type",
			    		"start_date",
			    		"update_date",
			    		"update_time",
			    		"hash_key"
				};			    
			    createPeriodTable("period_table"+"2", db);
				recreateTable("period_table", "period_table"+"2", oldPeriodColumns, newPeriodColumns, db);	    
				
			    String[] oldPayeeColumns={
			    		"hidden",
			    		"_id",
			    		"order_no",
			    		"payee_name",
			    		"type",			    		
			    		"_id", 			    		
			    		"'2001-01-01 00:00:00'"
			    };
				String[] newPayeeColumns={
			    		"hidden",
			    		"_id",
			    		"order_no",
			    		"payee_name",
			    		"type",			    		
			    		"hash_key",
			    		"update_time"
				};						    
			    createPayeeTable("payee_table"+"2", db);
				recreateTable("payee_table", "payee_table"+"2", oldPayeeColumns, newPayeeColumns, db);
				
				String[] oldPrefColumns={
			    		"_id",
			    		"key",
			    		"value",
			    		"'2001-01-01 00:00:00'"
			    };
			 
				String[] newPrefColumns={
			    		"_id",
			    		"key",
			    		"value",
			    		"update_time"
				};			 			    
			    createPrefTable("pref_table"+"2", db);
				recreateTable("pref_table", "pref_table"+"2", oldPrefColumns, newPrefColumns, db);
				
				 String[] oldProjectColumns={
						    "hidden",
						    "_id",
						    "order_no",
						    "project_name",
						    "_id",		    		
						    "'2001-01-01 00:00:00'"
						};
				 String[] newProjectColumns={
						    "hidden",
						    "_id",
						    "order_no",
						    "project_name",
						    "hash_key",
						    "update_time"
					};				 
				 createProjectTable("project_table"+"2", db);
				 recreateTable("project_table", "project_table"+"2", oldProjectColumns, newProjectColumns, db);
					
				 // The indexes and triggers went with the dropped tables and are created again
				 // here.
				 createRecordIndexes(db,"record_table");
				 createTriggers(db);
				
			} finally {
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
		}
		
		private void upgradeSyncTables(SQLiteDatabase db) {
			database=db;
			// These inserts sit outside any try, so a failure aborts this step before foreign keys
			// are switched off.
			insertCurrency("BTC","1","Bitcoin","bitcoin.png");
			insertCurrency("IQD","1163.2","Iraq, Dinar","iraq.png"); 
			insertCurrency("BBD","2","Barbadian Dollar","barbados.png");
			try {
				db.execSQL("PRAGMA foreign_keys = OFF;");		
				
				createSyncTable("delete_table", db);	
				createTableNameTable("sync_table", db);
				// These columns were only just added and hold only NULL, so leaving them out of
				// the payment copy below loses no data.
				try {db.execSQL( "ALTER  TABLE payment_table ADD COLUMN bill_date DATE DEFAULT NULL ");} catch (Exception e) {}
				try {db.execSQL( "ALTER  TABLE payment_table ADD COLUMN pay_date DATE DEFAULT NULL ");} catch (Exception e) {}
				createRecordTable("record_table"+"2", db);
			    // The old and new lists are identical. The copy keeps the data while the table
			    // takes the definition from createRecordTable. The same holds for the tables that
			    // follow.
			    String[] oldRecordColumns={
			    		"mount",
			    		"amount_to_main",
			    		"currency_code",	
			    		"date",		    		
			    		"_id",
			    		"category",
			    		"fee", 
			    		"in_payment",
			    		"out_payment",
			    		"payee",	
			    		"period",
			    		"project",
			    		"sub_category",
			    		"remark",
			    		"update_time",
			    		"hash_key"
			    }; 
				String[] newRecordColumns={
			    		"mount",
			    		"amount_to_main",
			    		"currency_code",	
			    		"date",		    		
			    		"_id",
			    		"category",
			    		"fee",
			    		"in_payment",
			    		"out_payment",
			    		"payee",	
			    		"period",
			    		"project",
			    		"sub_category",
			    		"remark",
			    		"update_time",
			    		"hash_key"
				}; 
								    
				recreateTable("record_table", "record_table"+"2", oldRecordColumns,newRecordColumns, db);
				
				String[] categoryOldColumns={
						"budget",
						"category",
						"hidden",
						"photo_path", 
						"_id",
						"type", 
						"order_no", 
						"hash_key",
 			    		"update_time"
				};			    
				String[] categoryNewColumns={
						"budget",
						"category",
						"hidden",
						"photo_path", 
						"_id",
						"type", 
						"order_no", 
						"hash_key",
  			    		"update_time"
				}; 
				
				createCategoryTable("category_table"+"2", db);
				recreateTable("category_table", "category_table"+"2", categoryOldColumns,categoryNewColumns, db);
				
				String[] subcategoryOldColumns={
						"_id",
						"hidden",
						"id_category", 
						"order_no", 
						"subcategory", 
						"hash_key",
  			    		"update_time"
				};
				String[] subcategoryNewColumns={
						"_id",
						"hidden",
						"id_category", 
						"order_no", 
						"subcategory",
						"hash_key",
  			    		"update_time"
				};
				createSubcategoryTable("subcategory_table"+"2",db);
				recreateTable("subcategory_table","subcategory_table"+"2",subcategoryOldColumns,subcategoryNewColumns,db);
				
				String[] paymentOldColumns={
					"currency_code",	
					"hidden",
					"_id",
					"kind",
					"payment_name", 
					"order_no", 
					"out_total", 
					"rate", 
					"total", 
					"hash_key",
 			    	"update_time"
				};
				String[] paymentNewColumns={
					"currency_code",	
					"hidden",
					"_id",
					"kind",
					"payment_name", 
					"order_no", 
					"out_total", 
					"rate", 
					"total", 
					"hash_key",
 			    	"update_time"
				};				
				createPaymentTable("payment_table"+"2",db);
				recreateTable("payment_table","payment_table"+"2",paymentOldColumns,paymentNewColumns,db);
				
			} finally {
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
		}
		private void upgradeUsers(SQLiteDatabase db) {
			database=db;
			refreshSchema();
			createSharedTables(db);			
			createUserTable("user_table", db);			
			try {
				// SQLite only lets ADD COLUMN carry a REFERENCES clause when the default is NULL.
				// Deleting a user row cascades to the rows that point at it.
				db.execSQL( "ALTER  TABLE record_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE category_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE subcategory_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE project_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE payee_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE period_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE payment_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE payment_table ADD COLUMN permission INTEGER  ");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE payment_table ADD COLUMN main_currency_code TEXT  ");
			} catch (Exception e) {}
			try {
				db.execSQL( "ALTER  TABLE currency_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");
			} catch (Exception e) {}
			try {db.execSQL( "ALTER  TABLE pref_table ADD COLUMN user_id INTEGER DEFAULT NULL REFERENCES user_table(_id) ON DELETE CASCADE");} catch (Exception e) {}
			try {db.execSQL("CREATE INDEX IF NOT EXISTS USER_ID_INDEX ON record_table ( user_id ASC )");} catch (Exception e) {}

		}
		
		private void upgradeSavingTable(SQLiteDatabase db) {
			database=db;
			refreshSchema();			
			try {createSavingTable("saving_table", db);} catch (Exception e) {}	
		}
		
		private void upgradeImageTables(SQLiteDatabase db) {
			database=db;
			refreshSchema();	
			try {db.execSQL( "ALTER  TABLE record_table ADD COLUMN status INTEGER DEFAULT NULL; ");} catch (Exception e) {}
			try {db.execSQL( "ALTER  TABLE shared_record_table ADD COLUMN status INTEGER DEFAULT NULL; ");} catch (Exception e) {}						
			try {db.execSQL( "ALTER  TABLE payment_table ADD COLUMN remark TEXT DEFAULT NULL; ");} catch (Exception e) {}
			try {db.execSQL( "ALTER  TABLE shared_payment_table ADD COLUMN remark TEXT DEFAULT NULL; ");} catch (Exception e) {}	
			
			try {				
				createImageTable("image_table", db);
				createImageTable("shared_image_table", db);
				createTriggers(db);
				createImageIndexes(db);				
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}
		
		private void upgradeSplitGroups(SQLiteDatabase db) {
			database=db;
			refreshSchema();
			// One try wraps every statement, so the first one that throws, such as an ALTER on a
			// column that already exists, skips all later ones, including the DOP flag update.
			try {
			// Only rows with no sync_time are rewritten. SQLite's substr starting at 0 returns 31
			// characters, so a 300-character key becomes its first 31 characters, then '_' and the
			// date.
			db.execSQL("update record_table set hash_key=substr(hash_key,0,32)||'_'||date where length(hash_key)>255 and sync_time is null");
			db.execSQL( "ALTER  TABLE subcategory_table ADD COLUMN photo_path TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE shared_subcategory_table ADD COLUMN photo_path TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE record_table ADD COLUMN 'split_group' TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE shared_record_table ADD COLUMN 'split_group' TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE payment_table ADD COLUMN clear TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE shared_payment_table ADD COLUMN clear TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE image_table ADD COLUMN remote_path TEXT DEFAULT NULL; ");
			db.execSQL( "ALTER  TABLE shared_image_table ADD COLUMN remote_path TEXT DEFAULT NULL; ");
			db.execSQL("update currency_table set flag_path='dominican_republic.png' where currency_code='DOP';");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the static database field, so the caller must set it first. Each column has its own
		 * try, so an existing column only skips itself.
		 */
		private void addCardColumns(String paymentTableName) {	
			try{
				database.execSQL( "ALTER  TABLE "+paymentTableName+" ADD COLUMN card_number TEXT DEFAULT NULL ; ");		
			}catch (Exception err){
				err.printStackTrace();
			}
			try{
				database.execSQL( "ALTER  TABLE "+paymentTableName+" ADD COLUMN card_encrypt TEXT DEFAULT NULL ; ");		
			}catch (Exception err){
				err.printStackTrace();
			}	
			try{
				database.execSQL( "ALTER  TABLE "+paymentTableName+" ADD COLUMN carrier INTEGER DEFAULT NULL ; ");		
			}catch (Exception err){			
				err.printStackTrace();	
			}

		}
		
		/**
		 * Same pattern as addCardColumns: each column is added independently, and failures are
		 * printed, not thrown.
		 */
		private void addCloudSyncColumns(String imageTableName) {	
			try{
				database.execSQL( "ALTER  TABLE "+imageTableName+" ADD COLUMN url TEXT ; ");		
			}catch (Exception err){
				err.printStackTrace();
			}
			try{
				database.execSQL( "ALTER  TABLE "+imageTableName+" ADD COLUMN order_no integer; ");		
			}catch (Exception err){
				err.printStackTrace();
			}	
			try{
				database.execSQL( "ALTER  TABLE "+imageTableName+" ADD COLUMN dropbox_time DATETIME; ");		
			}catch (Exception err){			
				err.printStackTrace();	
			}
			try{
				database.execSQL( "ALTER  TABLE "+imageTableName+" ADD COLUMN gdrive_time DATETIME; ");		
			}catch (Exception err){			
				err.printStackTrace();	
			}	
			try{
				database.execSQL( "ALTER  TABLE "+imageTableName+" ADD COLUMN local_update_time DATETIME; ");		
			}catch (Exception err){			
				err.printStackTrace();	
			}		
		}
		
		// Registers every .jpg in the image directory, named after a record id, in image_table.
		private void importImageFiles() {
			try{
			// names of the files in the dir
			File path = new File(imageDirPath);
			if( path.exists() && path.isDirectory()) {
				File[] imageFiles = path.listFiles();
				for (File image : imageFiles) {					
					if( image.isFile() ) {
						String tableName = image.getName();
						if( tableName.endsWith(".jpg") ) {
							// Every ".jpg" in the name is removed, not only the suffix. For
							// example, "12.jpg" becomes "12".
							tableName = tableName.replace(".jpg", "");								
							try{
							// The file name is bound as the record _id. A file that matches no
							// record selects zero rows and inserts nothing. randomIdSql() is
							// spliced into the statement text as the hash_key expression.
							database.execSQL( "insert into image_table (hash_key,file_name,record_hash_key,order_no,local_update_time) select "+randomIdSql()+",_id,hash_key,1, (datetime('now','localtime'))  from record_table where _id=?", new Object[]{tableName} );						
							}catch (Exception err){
								err.printStackTrace();
							}
						}
					}
				}			
			}
			}catch (Exception e) {}
		}
		private void migrateImagesAndCurrencies(SQLiteDatabase db) {
			database=db;
			addCloudSyncColumns("image_table");
			addCloudSyncColumns("shared_image_table");			
			addCardColumns("payment_table");
			addCardColumns("shared_payment_table");
			// Runs after the image columns exist, since the insert fills local_update_time and
			// order_no.
			importImageFiles();
			insertCurrency("LAK","8035.78","Laotian Kip","laos.png");
			insertCurrency("LYD","1.38272","Libyan Dinar","Libya.png");
			insertCurrency("KGS","67.1523","Kyrgyzstani Som","Kyrgyzstan.png");
		}
		private void runImageMigrations(SQLiteDatabase db) {
			database=db;
			createCarrierTable(db);
			// Triggers are created after the carrier table they may depend on.
			createTriggers(db);	
		}
        @Override
    	public void onOpen(SQLiteDatabase db) {
    		// SQLite starts each connection with foreign keys off, so they are enabled on every
    		// open.
    		db.execSQL("PRAGMA foreign_keys = ON;");
        } 
	}
}

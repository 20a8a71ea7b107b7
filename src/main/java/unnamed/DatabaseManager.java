/*
 * Keeps the app's SQLite ledger behind one DatabaseManager: init creates the single instance,
 * openDatabase opens the file through the inner SQLiteOpenHelper, which creates or upgrades the
 * schema, and every method then works through the static database field. Saving a record resolves
 * category, account, project and payee names to ids, creates missing rows, and keeps account
 * totals and the conversion rows in trans_table in step. Queries are built by appending filter
 * fragments through buildQuery. Sync methods pull server JSON into the shared_* tables,
 * archiveDeleted logs deleted synced rows, and CSV, encrypted-backup and spreadsheet paths move
 * record sets in and out.
 */
package unnamed;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import javax.crypto.CipherOutputStream;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process: the constructor is private, so callers run init once and
 * then use getInstance.
 */
public class DatabaseManager {

	/**
	 * Stays null until init runs, so getInstance returns null before that; a later init with other
	 * arguments is ignored while the first instance exists.
	 */
	private static DatabaseManager instance = null;
	/**
	 * Set while recalculateTotals rebuilds totals and cleared only after its commit; while it is
	 * set and a transaction is open, recalculateTotals returns without doing anything.
	 */
	private boolean busy = false;

	/**
	 * Creates the singleton on the first call only. username becomes both accountName, used in
	 * image-transfer items and image file paths, and the image folder that importImageFiles scans;
	 * databasePath is where onUpgrade writes its encrypted backup before any step runs.
	 */
	public static void init(Context context, String username, File databasePath) {
		if (instance == null) {
			instance = new DatabaseManager(context, username, databasePath);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * Bound to the main looper, so toasts posted from background sync or import threads are shown
	 * on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Reads lastSyncTime when it runs, not when it is posted, so two quick postMessage calls both
	 * show the later text.
	 */
	private final Runnable messageTask = new Runnable() {	
		@Override    
		public void run () {
			Toast.makeText(context, lastSyncTime, Toast.LENGTH_SHORT).show(); 
		}
	};
	
	/**
	 * Target file of backupTo when onUpgrade starts; it must be set before openDatabase, which the
	 * constructor order ensures.
	 */
	private final File databaseFile;
	/**
	 * Folder scanned for .jpg files during the version-18 upgrade step; holds the same value as
	 * accountName.
	 */
	private final String imageDirPath;

	/**
	 * Order matters. accountName, databaseFile and imageDirPath are set before openDatabase, so an
	 * upgrade run from it has its backup file and photo folder; openDatabase sets context before
	 * loadServerUrl runs.
	 */
	private DatabaseManager(Context context, String username, File databasePath) {
		this.accountName = username;
		this.databaseFile = databasePath;
		this.imageDirPath = username;
		openDatabase(context);
		loadServerUrl();
	}

	/**
	 * Filled by loadTimestamps with SQLite datetime text ('YYYY-MM-DD HH:MM:SS'): backupName gets
	 * local time, exportName UTC. exportName is sent as now_utc in share requests and backupName
	 * is handed to RecordSyncDb.syncTables.
	 */
	private String backupName = null;
	private String exportName = null;

	/**
	 * Prefixes the paths of shared image files deleted in saveSharedImages and is passed to
	 * TransferItem and the sync downloader.
	 */
	private final String accountName;

	/**
	 * Three decimal strings filled by sumPaymentTotals and addForeignTotals: balance is inTotal
	 * minus code, inTotal sums money coming in, and code, despite its name, sums money going out.
	 */
	public static class CategoryRow {
		public String code;
		public String balance;
		public String inTotal;
	}

	// Holds a SQL statement together with its selection arguments
	class NamedColumns {
		String sql;
		/**
		 * Bind values in placeholder order; buildQuery leaves this null when no search text was
		 * given, and rawQuery accepts null as no arguments.
		 */
		String[] args;

		public NamedColumns(String sql, String[] args) {
			this.sql = sql;
			this.args = args;
		}
	}

	/**
	 * Returned by RecordSyncDb.getPref; the sync methods compare its name field with the current
	 * user before storing the sync key.
	 */
	public static class TextTriple {
		public String code;
		public String name;
		public String flagPath;
	}

	/**
	 * Maps each CSV column position to a field code from 0 to 15. importRecords fills it from the
	 * header row and insertRecordRow reads it for every data row, so it must be filled before any
	 * row is parsed.
	 */
	private int[] ids;

	/**
	 * CSV header labels loaded by loadHeaderStrings. The field names do not match the labels they
	 * hold (currencyCode holds the id header, flagPath the remark header, budget the time header),
	 * so follow loadHeaderStrings when changing column order.
	 */
	private String currencyCode, amountLabel;
	private String categoryLabel;
	private String cardNumber;
	private String accountType, currencyCode3, flagPath;
	private String headerInPayment, headerOutPayment, headerPeriodic;
	private String carrier, hashKeyLabel, budget;
	private String recordTime;
	private String amountTotalLabel;
	private String currencyCode2;

	/**
	 * Matches the version number handed to DatabaseHelper and the upper bound of the onUpgrade
	 * loop.
	 */
	private final int version = 20;

	private final String tableName = ",";
	private final String backupDir = "\uff0c";
	private final String dbName = "\n";
	/**
	 * The newline escape that formatCsvValue writes into exported cells and insertRecordRow turns
	 * back into a line break on import.
	 */
	private final String lineBreakToken = " \\n ";

	/**
	 * Memoizes findRowId lookups under the key table_hashKey_userId; only positive ids are stored
	 * and entries live as long as the singleton.
	 */
	private final HashMap<String, Integer> idCache = new HashMap<>();

	// Current application context
	private Context context;

	/**
	 * Server base for sync and sharing requests; loadServerUrl overwrites it from preferences in
	 * the constructor, so this initial value only holds before the singleton exists.
	 */
	public static String apiBaseUrl = "https://api.ledger-service.example";
	/**
	 * Keeps syncFromServer from running twice at once: checked and set inside a synchronized block
	 * and cleared in that method's finally.
	 */
	private static boolean initialized = false;

	/**
	 * Static so the static hasRecordWithHash can query it. Upgrade steps and the default-data
	 * helpers reassign it to the database they receive, because the insert helpers all write
	 * through this field rather than through a parameter.
	 */
	private static SQLiteDatabase database;
	/**
	 * Created once by openDatabase and reused; its first getWritableDatabase call runs onCreate or
	 * onUpgrade as the file's version requires.
	 */
	private DatabaseHelper account = null;
	/**
	 * Despite the name, holds the text of the next toast, set by postMessage and read by
	 * messageTask.
	 */
	private String lastSyncTime = "";

	Context getContext() {
		return context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	// Makes duplicated hash keys unique by appending the row id
	private void dedupeHashKeys(String table) {

		// Dropping first keeps a table left over from an interrupted run from making the create
		// fail.
		database.execSQL("drop table if exists temp_hash_key");
		// group by 1 groups on the first selected column, hash_key, so the temp table holds the
		// lowest _id for each key.
		database.execSQL("create table temp_hash_key as select hash_key,min(_id) _id from " + table + " group by 1");
		// Every later duplicate gets its own _id appended while the first keeps its key. Example:
		// rows 5 and 9 both hold 'ab', so row 9 becomes 'ab9' and row 5 stays 'ab'.
		database.execSQL("update " + table + " set hash_key=hash_key||_id where _id not in ( select _id from temp_hash_key)");
		database.execSQL("drop table if exists temp_hash_key ");

	}
	
	// Back up budget preferences into pref_table
	private void backupPreferences() {

		// Two parallel lists keep each preference key and its value at the same index.
		ArrayList<String> prefNameList = new ArrayList<String>();
		ArrayList<String> prefValueList = new ArrayList<String>();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		InvoiceRecord[] catList = listCategories();

		for (InvoiceRecord cat : catList) {
			// One budget preference per visible category, read with '0' as the default when it was
			// never set.
			String prefName = MoneyUtils.budgetDetailKey(cat);
			String prefValue = sharedPref.getString(prefName, "0");
			prefNameList.add(prefName);
			prefValueList.add(prefValue);
		}

		// Store budget summary
		prefNameList.add("totalExpenseBudget");
		sharedPref.getString("totalExpenseBudget", "0");
		prefValueList.add(sharedPref.getString("totalExpenseBudget", "0"));

		// pref_table is emptied first so it holds exactly the current keys; a failed insert is
		// logged and that key is left out.
		database.delete("pref_table", null, null);

		for (int i = 0; i < prefNameList.size(); i++) {

			ContentValues cv = new ContentValues();
			try {
				cv.put("key", prefNameList.get(i));
				cv.put("value", prefValueList.get(i));
				database.insert("pref_table", null, cv);
			} catch (Exception e) {
				Log.e("backupPref()", e.toString());
			}
		}
	}

	// Create default data
	private void createDefaultData(SQLiteDatabase database) {
		// Runs inside onCreate's transaction on a brand-new file. The static field is set first
		// because every insert helper below writes through it; context must already be set by
		// openDatabase since the defaults come from string resources.
		DatabaseManager.database = database;

		insertDefaultCategories(database);
		insertDefaultAccounts(database);
		insertDefaultCurrencies(database);
		insertDefaultProjects(database);
		insertDefaultPayees(database);
	}

	// Create default project table
	private void insertDefaultProjects(SQLiteDatabase database) {
		DatabaseManager.database = database;
		// One project per entry of the default project array; saveProject unhides a same-named
		// project instead of adding a second one.
		String[] projectArray = context.getResources().getStringArray(R.array.db_default_project);
		for (String project : projectArray) {
			saveProject(new TimestampedText(0L, project));
		}
	}

	// Create default payee table
	private void insertDefaultPayees(SQLiteDatabase database) {
		DatabaseManager.database = database;
		// One payee of type 0 per entry of the default payee array; savePayee unhides an existing
		// same-named payee.
		String[] payeeArray = context.getResources().getStringArray(R.array.db_default_payee);
		for (String payee : payeeArray) {
			savePayee(new PartyRecord(0L, payee, 0));
		}
	}

	// Create default category table
	private void insertDefaultCategories(SQLiteDatabase database) {

		DatabaseManager.database = database;

		// EXPENSE = 20;
		// INCOME = 10;
		// TRANSFER = 30;

		insertCategoryWithIcons(R.array.db_default_cat_food, "cat_food.gif", 20, -1);
		// Each array holds the category name first and its subcategory names after it; the icon
		// path is stored on the category only.
		insertCategoryWithIcons(R.array.db_default_cat_cloth, "cat_cloth.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_live, "cat_live.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_travel, "cat_travel.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_education, "cat_edu.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_entertainment, "cat_game.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_3C, "cat_3C.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_books, "cat_book.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_carandmotor, "cat_carandmotor.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_medical, "cat_medical.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_social, "cat_social.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_investment, "cat_invest.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_others, "cat_other.png", 20, -1);
		insertCategoryWithIcons(R.array.db_default_cat_fees, "fee.png", 20, -1);

		// INCOME
		insertCategoryWithIcons(R.array.db_default_cat_general_income, "cat_income.png", 10, -1);
		insertCategoryWithIcons(R.array.db_default_cat_investment_income, "cat_invest_income.png", 10, -1);

		// TRANSFER
		insertCategoryWithIcons(R.array.db_default_cat_transfer, "cat_transfer.png", 30, -1);

	}

	// Insert category with icons
	private void insertCategoryWithIcons(int group, String icon, int type, int parent) {

		// Element 0 of the resource array is the category name. With parent -1, the form every
		// call here uses, the remaining elements become its subcategories; any other parent copies
		// subcategory rows read through CategoryDbHelper instead.
		String[] catData = context.getResources().getStringArray(group);

		addCategory(catData[0], type, "category_icon/" + icon);

		if (parent == -1) {

			// findCategoryId does not filter on hidden, so this finds the row just inserted or
			// unhidden, and also an existing visible one for which addCategory only showed a
			// toast, so missing subcategories are still added.
			int parentId = findCategoryId(catData[0], type);

			for (int i = 1; i < catData.length; i++) {
				String catName = catData[i];
				addSubcategory(parentId, catName, (String)null);
			}
		} else {

			CategoryDbHelper categoryDbHelper = new CategoryDbHelper(context);
			Cursor subCatCursor = categoryDbHelper.querySubCategories(parent);

			subCatCursor.moveToFirst();

			int count = subCatCursor.getCount();
			int parentId = findCategoryId(catData[0], type);

			for (int i = 0; i < count; i++) {
				String catName = subCatCursor.getString(parent);
				addSubcategory(parentId, catName, (String)null);
				subCatCursor.moveToNext();
			}

			subCatCursor.close();
			categoryDbHelper.close();
		}
	}

	// Default accounts table
	private void insertDefaultAccounts(SQLiteDatabase database) {

		DatabaseManager.database = database;

		// Seeds three accounts named from the cash, credit card and bank string resources;
		// addPayment skips any name that already exists.
		addPayment(new InvoiceDetail(0, context.getResources().getText(R.string.account_cash).toString(), "0", null));
		addPayment(new InvoiceDetail(1, context.getResources().getText(R.string.account_credit_card).toString(), "0", null));
		addPayment(new InvoiceDetail(2, context.getResources().getText(R.string.account_bank).toString(), "0", null));
	}

	// Default currency table
	private void insertDefaultCurrencies(SQLiteDatabase database) {

		// Seeds currency_table with code, rate, display name and flag image. Every row starts
		// disabled (sequence_status -1). currency_code is the primary key, so re-running this from
		// the version 3 and 6 upgrade steps leaves codes already present, and their rates,
		// unchanged.
		DatabaseManager.database = database;

		insertCurrency("AED", "3.6730", "UAE dirham ", "UAE.png");
		insertCurrency("AMD", "412.25", "Armenian Dram", "armenia.png");
		insertCurrency("ANG", "1.7500", "Netherlands Antillean Guilder", "Netherlands.png");
		insertCurrency("ARS", "4.2150", " Argentinian Peso", "Argentina.png");
		insertCurrency("AUD", "0.9357", "Australian Dollar", "Australia.png");
		insertCurrency("BDT", "77.1700", "Bangladeshi Taka", "Bangladesh.png");
		insertCurrency("BGN", "1.3642", "Bulgarian Lev", "Bulgaria.png");
		insertCurrency("BHD", "0.3770", "Bahraini Dinar", "Bahrain.png");
		insertCurrency("BND", "1.2854", "Brunei Dollar", "Brunei.png");
		insertCurrency("BOB", "6.8900", "Bolivian Boliviano", "Bolivia.png");
		insertCurrency("BRL", "1.5810", "Brasilian Real", "Brazil.png");
		insertCurrency("BWP", "7.4294", "Bostwanan Pula", "Botswana.png");
		insertCurrency("CAD", "0.9690", "Canadian Dollar", "Canada.png");
		insertCurrency("CHF", "0.8498", "Swiss Franc", "Switzerland.png");
		insertCurrency("CLP", "508.4000", "Chilean Peso", "Chile.png");
		insertCurrency("CNY", "6.4814", "Chinese Yuan Renminbi", "China.png");
		insertCurrency("COP", "1934.5000", "Colombian Peso", "Colombia.png");
		insertCurrency("CRC", "501.9500", "Costa Rican Colon", "Costa Rica.png");
		insertCurrency("CZK", "16.8780", "Czech Koruna", "Czech.png");
		insertCurrency("DKK", "5.2034", "Danish Krone", "Denmark.png");
		insertCurrency("DOP", "38.4100", "Dominican Peso", "dominican_republic.png");
		insertCurrency("DZD", "74.7100", "Algerian Dinar", "Algeria.png");
		insertCurrency("EEK", "11.7303", "Estonian Kroon", "Estonia.png");
		insertCurrency("EGP", "6.0057", "Egyptian Pound", "Egypt.png");
		insertCurrency("EUR", "0.6976", "Euro", "Europe.png");
		insertCurrency("FJD", "1.8159", "Fijian Dollar", "Fiji.png");
		insertCurrency("GBP", "0.6136", "Pound Sterling", "Britain.png");
		insertCurrency("HKD", "7.7855", "Hong Kong Dollar", "Hong_Kong.png");
		insertCurrency("HNL", "18.9200", "Honduran Lempira", "Honduras.png");
		insertCurrency("HRK", "5.1624", "Croatian Kuna", "Croatia.png");
		insertCurrency("HUF", "185.2200", "Hungarian Forint", "Hungary.png");
		insertCurrency("IDR", "8545", "Indonesian Rupiah", "Indonesia.png");
		insertCurrency("ILS", "3.7587", "Israeli New Sheqel", "Israel.png");
		insertCurrency("INR", "44.7300", "Indian Rupee", "India.png");
		insertCurrency("JMD", "85.6500", "Jamaican Dollar", "Jamaica.png");
		insertCurrency("JOD", "0.7090", "Jordanian Dinar", "Jordan.png");
		insertCurrency("JPY", "80.7400", "Japanese Yen", "Japan.png");
		insertCurrency("KRW", "1083", "South Korean Won", "South_Korea.png");
		insertCurrency("KWD", "0.2770", "Kuwaiti Dinar", "Kuwait.png");
		insertCurrency("KYD", "0.8200", "Cayman Islands Dollar", "Cayman Islands.png");
		insertCurrency("KZT", "147.6700", "Kazakhstani Tenge", "Kazakhstan.png");
		insertCurrency("LBP", "1505.5000", "Lebanese Pound", "Lebanon.png");
		insertCurrency("LKR", "113.8900", "Sri Lankan Rupee", "Sri Lanka.png");
		insertCurrency("LTL", "2.4086", "Lithuanian Litas", "Lithuania.png");
		insertCurrency("LVL", "0.4943", "Latvian Lats", "Latvia.png");
		insertCurrency("MAD", "8.3369", "Moroccan Dirham", "Morocco.png");
		insertCurrency("MDL", "11.7850", "Moldovan Leu", "Moldova.png");
		insertCurrency("MKD", "45.6250", "Macedonian Denar", "Macedonia.png");
		insertCurrency("MUR", "28.0500", "Mauritian Rupee", "Mauritius.png");
		insertCurrency("MVR", "15.4800", "Maldivian Rufiyaa", "Maldives.png");
		insertCurrency("MXN", "11.8345", "Mexican Peso", "Mexico.png");
		insertCurrency("MYR", "3.0323", "Malaysian Ringgit", "Malaysia.png");
		insertCurrency("NAD", "8.0450", "Namibian Dollar", "Namibia.png");
		insertCurrency("NGN", "161.6500", "Nigerian Naira", "Nigeria.png");
		insertCurrency("NIO", "22.8900", "Nicaraguan C\u00f3rdoba", "Nicaragua.png");
		insertCurrency("NOK", "5.4511", "Norwegian Krone", "Norway.png");
		insertCurrency("NPR", "81.4300", "Nepalese Rupee", "Nepal.png");
		insertCurrency("NZD", "1.2282", "New Zealand Dollar", "New_Zealand.png");
		insertCurrency("OMR", "0.3850", "Omani Rial", "Oman.png");
		insertCurrency("PEN", "2.6980", "Peruvian Nuevo Sol", "Peru.png");
		insertCurrency("PGK", "2.2272", "Papua New Guinean Kina", "Papua New Guinea.png");
		insertCurrency("PHP", "43.4800", "Philippine Peso", "Philippines.png");
		insertCurrency("PKR", "89.4500", "Pakistani Rupee", "Pakistan.png");
		insertCurrency("PLN", "2.7500", "Polish Zloty", "Poland.png");
		insertCurrency("PYG", "4462", "Paraguayan Guarani", "Paraguay.png");
		insertCurrency("QAR", "3.6415", "Qatari Rial", "Qatar.png");
		insertCurrency("RON", "2.9143", "New Romanian Leu", "Romania.png");
		insertCurrency("RSD", "77.4757", "Serbian Dinar", "Serbia(Yugoslavia).png");
		insertCurrency("RUB", "27.9286", "Russian Rouble", "Russia.png");
		insertCurrency("SAR", "3.7503", "Saudi Riyal", "Saudi Arabia.png");
		insertCurrency("SCR", "12.6500", "Seychellois Rupee", "Seychelles.png");
		insertCurrency("SEK", "6.3688", "Swedish Krona", "Sweden.png");
		insertCurrency("SGD", "1.2342", "Singapore Dollar", "Singapore.png");
		insertCurrency("SKK", "22.4737", "Slovak Koruna", "Slovakia.png");
		insertCurrency("SLL", "4400", "Sierra Leonean Leone", "Sierra Leone.png");
		insertCurrency("SVC", "8.7500", "Salvadoran Col\u00f3n", "El Salvador.png");
		insertCurrency("THB", "30.5100", "Thai Baht", "Thailand.png");
		insertCurrency("TND", "1.4720", "Tunisian Dinar", "Tunisia.png");
		insertCurrency("TRY", "1.5951", "Turkish Lira", "Turkey.png");
		insertCurrency("TTD", "6.3750", "Trinidad and Tobago Dollar", "Trinidad & Tobago.png");
		insertCurrency("TWD", "28.8420", "New Taiwan Dollar", "Taiwan.png");
		insertCurrency("TZS", "1665", "Tanzanian Shilling", "Tanzania.png");
		insertCurrency("UAH", "8.0080", "Ukrainian Hryvnia", "Ukraine.png");
		insertCurrency("UGX", "2557.5448", "Uganda Shilling", "Uganda.png");
		insertCurrency("USD", "1", "US Dollar", "America.png");
		insertCurrency("UYU", "19.7000", "Uruguayan Peso", "Uruguay.png");
		insertCurrency("UZS", "1780.2200", "Uzbekistan Som", "Uzbekistan.png");
		insertCurrency("VEF", "4.2946", "Venezuelan Bol\u00edvar", "Venezuela.png");
		insertCurrency("VND", "21010", "Vietnamese Dong", "Viet Nam.png");
		insertCurrency("XOF", "489.1700", "CFA Franc BCEAO", "Togo.png");
		insertCurrency("XCD", "2.7", "East Caribbean Dollar", "Dominica.png");
		insertCurrency("YER", "217.8700", "Yemeni Rial", "Yemen.png");
		insertCurrency("ZAR", "6.8191", "South African Rand", "South_Africa.png");
		insertCurrency("ZMK", "5085", "Zambian Kwacha", "Zambia.png");
		insertCurrency("MOP", "7.99908", "Macau Pataca", "Macau.png");
		insertCurrency("BYR", "8050.9743", "Belarussian Ruble", "Belarus.png");
		insertCurrency("MNT", "1320", "Mongolia Tugrik", "Mongolia.png");
		insertCurrency("GTQ", "7.778", "Guatemala Quetzal", "Guatemala.png");
		insertCurrency("IRR", "12240.0", "Iranian Rial", "Iran.png");
		insertCurrency("TJS", "4.7652", "Tajikistani somoni", "Tajikistan.png");
		insertCurrency("GEL", "1.6204", "Georgian lari", "Georgia.png");
		insertCurrency("MMK", "841.0", "Burmese kyat", "Burma.png");
		insertCurrency("KHR", "4135.03", "Cambodian riel", "Cambodia.png");
		insertCurrency("BAM", "1.57894", "Bosnia and Herzegovina", "Bosnia.png");
		insertCurrency("GHS", "1.94499", "Ghana cedi", "Ghana.png");
		insertCurrency("KES", "87.3515", "Kenyan shilling", "kenya.png");
		insertCurrency("BTC", "1", "Bitcoin", "bitcoin.png");
		insertCurrency("LTC", "1", "Litecoin", "litecoin.png");
		insertCurrency("IQD", "1163.2", "Iraq, Dinar", "iraq.png");
		insertCurrency("BBD", "2", "Barbadian Dollar", "barbados.png");
		insertCurrency("AZN", "0.784300", "Azerbaijani New Manat", "azerbaijan.png");
		insertCurrency("ISK", "115.101", "Icelandic Krona Rate", "iceland.png");
		insertCurrency("LAK", "8035.78", "Laotian Kip", "laos.png");
		insertCurrency("LYD", "1.38272", "Libyan Dinar", "Libya.png");
		insertCurrency("KGS", "67.1523", "Kyrgyzstani Som", "Kyrgyzstan.png");
		insertCurrency("AAA", "1", "Other Currency", "world.png");
	}

	/**
	 * Points the static field at the database under upgrade so helpers such as insertCurrency
	 * write into that file.
	 */
	private void useDatabase(SQLiteDatabase database) {
		DatabaseManager.database = database;
	}

	// Insert one currency row
	private void insertCurrency(String currencyCode, String currencyRate, String currencyRemark, String flagPath) {

		// A duplicate code makes insert return -1 instead of throwing, so the catch is reached
		// only by other errors and re-seeding keeps existing rates.
		try {
			ContentValues values = new ContentValues();

			values.put("currency_code", currencyCode); // CurrencyCode
			values.put("rate", currencyRate); // Rate
			values.put("sequence_status", -1); // sequence
			values.put("currency_remark", currencyRemark); // name
			values.put("flag_path", flagPath); // filename

			database.insert("currency_table", null, values);

		} catch (Exception e) {
			Log.d("Currency", currencyCode + " insert failed!!");
		}

	}

	public DatabaseHelper getDatabaseHelper() {
		return account;
	}

	/**
	 * context is set before getWritableDatabase because onCreate and onUpgrade read resources and
	 * paths through it. The helper is created once; later calls, such as the one in restoreBackup,
	 * reopen a closed connection through the same helper.
	 */
	public void openDatabase(Context context) {
		this.context = context;
		if (account == null) {
			account = new DatabaseHelper(context);
		}
		database = account.getWritableDatabase();
	}

	/**
	 * Close errors are ignored; any later query needs openDatabase first.
	 */
	public void closeDatabase() {
		try {
			database.close();
		} catch (Exception e) {
			// Ignore close errors
		}
	}

	// Delete all records and periods and reset every payment total to zero
	private void clearRecords() {
		// Removes every record and period directly, without logging them in delete_table, then
		// sets each account's total to 0 one row at a time. CSV import calls it when asked to
		// overwrite.
		database.delete("record_table", null, null);
		database.delete("period_table", null, null);
		ContentValues values = new ContentValues();
		values.put("total", 0);
		Cursor cursor = database.rawQuery("SELECT _id FROM payment_table", null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			String where = "_id = " + cursor.getInt(0);
			database.update("payment_table", values, where, null);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Sum by category type over a date range with no list filters; fix keeps only even statuses
	 * and foreign only statuses below 100.
	 */
	public String sumAmount(String startDate, String endDate, int type, boolean fix, boolean foreign) {
		return sumAmountWithFilters(startDate, endDate, type, false, null, null, null, null, null, null, null, null, fix, foreign);
	}

	
	/**
	 * Parameters reach buildQuery by position: accountIds as accounts, paymentPayerPayeeIds as
	 * categories, fromPayeeIds as subcategories, year as the remark search text, projectIds as
	 * projects, tagIds as payees, and location and memo as minimum and maximum amount.
	 */
	public String sumAmountWithFilters(String startDate, String endDate, int type, boolean includeTransfer, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds, List<Integer> fromPayeeIds, String year,
			List<Integer> projectIds, List<Integer> tagIds, String location, String memo, boolean fix, boolean foreign) {

		// type 10 and 20 are income and expense categories; includeTransfer adds 30. Dates compare
		// as text, so both bounds and stored dates must share one zero-padded form such as
		// yyyyMMdd; the range is inclusive at both ends.
		String sql = "SELECT SUM(amount_to_main) FROM record_table WHERE category IN (SELECT _id FROM category_table WHERE type in ( " + type
				+ ((includeTransfer) ? ",30" : "") + " )) AND date BETWEEN '" + startDate + "' AND '" + endDate + "'";

		sql = appendStatusFilters(sql, fix, foreign);
		// The account filter is applied here by type and again by buildQuery on either side; both
		// must hold, so for type 10 a record counts only when its in_payment is in the list.
		sql += buildPaymentFilterByType(accountIds, false, type);
		NamedColumns query = buildQuery(sql, null, accountIds, paymentPayerPayeeIds, fromPayeeIds, year, projectIds, tagIds, location, memo, false);

		sql = query.sql;

		Cursor result = database.rawQuery(sql, query.args);

		result.moveToFirst();

		// SUM always returns one row; with no matches it is NULL, which getDouble reads as 0.0, so
		// the result is '0.0' rather than the '0' default.
		String amount = "0";

		if (result.getCount() != 0) {
			amount = "" + result.getDouble(0);
		}

		result.close();

		return amount;
	}

	
	public String sumCategoryAmount(String startDate, String endDate, int type, int filterType, boolean includeTransfer, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds2, List<Integer> fromPayeeIds,
			String year, List<Integer> projectIds, List<Integer> tagIds, String location, String memo) {

		// The type filter here reads category_table.type, so baseRecordJoins() supplies a FROM clause
		// joining category_table and ending in WHERE. filterType, not type, drives the payment
		// filter.
		String sql = "SELECT SUM(amount_to_main)" + baseRecordJoins() + " category_table.type in ( " + type + ((includeTransfer) ? ",30" : "") + " ) AND date BETWEEN '" + startDate + "' AND '"
				+ endDate + "'";

		// filterType chooses which side the account filter checks; passing true to buildQuery
		// widens the search text to all joined names, which only works because baseRecordJoins
		// brought in those tables and aliases.
		sql += buildPaymentFilterByType(accountIds, false, filterType);
		NamedColumns query = buildQuery(sql, null, accountIds, paymentPayerPayeeIds2, fromPayeeIds, year, projectIds, tagIds, location, memo, true);

		sql = query.sql;

		Cursor result = database.rawQuery(sql, query.args);

		result.moveToFirst();

		String amount = "0";

		if (result.getCount() != 0) {
			amount = "" + result.getDouble(0);
		}

		result.close();

		return amount;
	}

	/**
	 * year '2023' gives the range 20230101 to 20231231. location is passed in
	 * sumAmountWithFilters' year slot, so it acts as the remark search text.
	 */
	public String sumIncomeForYear(String year, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds, List<Integer> fromPayeeIds, String location, List<Integer> projectIds, List<Integer> tagIds, boolean fix, boolean foreign) {

		String startDate = year + "0101";
		String endDate = year + "1231";

		return sumAmountWithFilters(startDate, endDate, 10, false, accountIds, paymentPayerPayeeIds, fromPayeeIds, location, projectIds, tagIds, null, null, fix, foreign);
	}

	/**
	 * closeDate is parsed as an integer date and getMonthRangeByStartDay turns it, with the
	 * context's settings, into the range summed here.
	 */
	public String sumIncomeForPeriod(String closeDate, boolean fixed, boolean foreign) {
		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);
		return sumAmount(dr.startDate, dr.endDate, 10, fixed, foreign);
	}

	/**
	 * Income over the range derived from closeDate, with the list filters passed by position as in
	 * sumAmountWithFilters.
	 */
	public String sumIncomeForPeriodFiltered(String closeDate, List<Integer> accountIds, List<Integer> who, List<Integer> from, String year, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 10, false, accountIds, who, from, year, project, tag, null, null, fixed, foreign);
	}

	/**
	 * Income over the week range derived from startDate; currency fills the search-text slot.
	 */
	public String sumIncomeForPeriodAlt(String startDate, List<Integer> accountNames, List<Integer> payee, List<Integer> payer, String currency, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getWeekRange(MoneyUtils.parseIntSafe(startDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 10, false, accountNames, payee, payer, currency, project, tag, null, null, fixed, foreign);
	}

	// Total income on a single date
	public String sumIncomeOnDate(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {

		// Both bounds are the same day, so only records dated exactly startDate count; tags fills
		// the search-text slot.
		return sumAmountWithFilters(startDate, startDate, 10, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	/**
	 * Expense counterpart of sumIncomeForYear over year0101 to year1231.
	 */
	public String sumExpenseForYear(String year, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		String startDate = year + "0101";
		String endDate = year + "1231";

		return sumAmountWithFilters(startDate, endDate, 20, false, accountNames, who, from, tags, project, tag, null, null, fixed, foreign);
	}

	/**
	 * Expense over the range derived from closeDate, with list filters by position.
	 */
	public String sumExpenseForPeriodFiltered(String closeDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 20, false, accountNames, who, from, tags, project, tag, null, null, fixed, foreign);
	}

	/**
	 * Unfiltered expense total over the range derived from closeDate.
	 */
	public String sumExpenseForPeriod(String closeDate, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);
		return sumAmount(dr.startDate, dr.endDate, 20, fixed, foreign);
	}

	/**
	 * Expense over the week range derived from startDate.
	 */
	public String sumExpenseForPeriodAlt(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getWeekRange(MoneyUtils.parseIntSafe(startDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 20, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	/**
	 * Expense on one exact date with list filters.
	 */
	public String sumExpenseOnDate(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {
		return sumAmountWithFilters(startDate, startDate, 20, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	/**
	 * Unfiltered expense total on one date.
	 */
	public String sumExpenseOnDateRange(String selectedDate, boolean fixed, boolean foreign) {
		return sumAmount(selectedDate, selectedDate, 20, fixed, foreign);
	}

	/**
	 * Same shape as NamedColumns: SQL text with its bind arguments.
	 */
	class SqlStatement {
		String sql;
		String[] args;

		public SqlStatement(String sql, String[] args) {
			this.sql = sql;
			this.args = args;
		}
	}

	/**
	 * Labels must be loaded before writeCsv, writeRecords or importRecords run, since those write
	 * or compare them. Most come from string resources, so a header written under one language
	 * only matches on import under the same resources.
	 */
	private void loadHeaderStrings() {
		currencyCode = context.getResources().getString(
				R.string.db_csv_header_id);
		currencyCode2 = context.getResources().getString(
				R.string.db_csv_header_currency);
		amountLabel = context.getResources().getString(
				R.string.db_csv_header_amount);
		categoryLabel = context.getResources().getString(
				R.string.db_csv_header_category);
		cardNumber = context.getResources().getString(
				R.string.db_csv_header_subcategory);
		accountType = context.getResources().getString(
				R.string.db_csv_header_date);
		currencyCode3 = context.getResources().getString(
				R.string.db_csv_header_payment);
		flagPath = context.getResources().getString(
				R.string.db_csv_header_remark);
		headerInPayment = context.getResources().getString(
				R.string.db_csv_header_in_payment);
		headerOutPayment = context.getResources().getString(
				R.string.db_csv_header_out_payment);

		headerPeriodic = context.getResources().getString(
				R.string.db_csv_header_periodic);
		carrier = context.getResources().getString(
				R.string.db_csv_header_project);
		hashKeyLabel = context.getResources().getString(
				R.string.db_csv_header_payee);
		budget = context.getResources().getString(
				R.string.db_csv_header_time);
		// status and uid are fixed strings, not resources, so these two headers match in any
		// language.
		amountTotalLabel = "status";
		recordTime = "uid";
	}

	/**
	 * Appends a header line, then one line per record, to payment_name; out_record_type is the
	 * field separator and old_record_type the line end. uploadToGoogleDocs passes a comma and
	 * CRLF.
	 */
	private void writeCsv(StringBuilder payment_name, String out_record_type,
			String old_record_type, MoneyUtils.DateRange record_type) {
		// Get complete data set
		String out_payment = buildRecordQuery(record_type);
		Cursor data = database.rawQuery(out_payment, buildRecordArgs(record_type));
		data.moveToFirst();
		// Writes complete data with new line
		int point = 0;
		int max1 = data.getCount();
		int max2 = data.getColumnCount();
		// Header labels follow buildRecordQuery's 14 columns: id, currency, amount, category,
		// subcategory, date, out account, in account, remark, periodic, project, payee, hash key,
		// time.
		payment_name.append(currencyCode).append(out_record_type)
				.append(currencyCode2).append(out_record_type)
				.append(amountLabel).append(out_record_type).append(categoryLabel)
				.append(out_record_type).append(cardNumber).append(out_record_type)
				.append(accountType).append(out_record_type).append(headerOutPayment)
				.append(out_record_type).append(headerInPayment).append(out_record_type).append(flagPath)
				.append(out_record_type).append(headerPeriodic).append(out_record_type)
				.append(carrier).append(out_record_type).append(hashKeyLabel)
				.append(out_record_type).append(recordTime)
				.append(out_record_type).append(budget).append(old_record_type);
		// Every data field, the last included, is followed by a separator; the header line has
		// none after its last label.
		while (point < max1) {
			for (int j = 0; j < max2; j++) {
				payment_name.append(formatCsvValue(data.getString(j), j)).append(out_record_type);
			}
			payment_name.append(old_record_type);
			data.moveToNext();
			point++;
		}
		data.close();
	}

	/**
	 * With isOldDb true the SQL first goes through renameTablesToShared and so reads the shared_
	 * copies. Callers pass this flag under names such as shared, rowId, record or includeHidden,
	 * and in each case it only switches tables.
	 */
	private Cursor queryRows(String SQL, String[] Params, boolean isOldDb) {
		String NEWSQL=SQL;
		if(isOldDb) {
			NEWSQL = renameTablesToShared(SQL);
		}
		return database.rawQuery(NEWSQL, Params);
	}
	/**
	 * Keeps rows whose status, read as an integer with NULL as 0, is below 100: NULL or 3 pass,
	 * 100 or 150 do not. A null or empty alias leaves the column unqualified.
	 */
	private String notDoneFilter(String tableAlias) {
		String prefix = (tableAlias == null || tableAlias
				.equals("")) ? "" : tableAlias + ".";
		return " AND cast(ifnull(" + prefix + "status,0) as integer)< 100 ";
	}

	/**
	 * Keeps rows whose integer status is even, NULL counting as 0: 0, 2 and 4 pass, 1 and 3 do
	 * not.
	 */
	private String evenStatusFilter(String tableAlias) {
		String prefix = (tableAlias == null || tableAlias
				.equals("")) ? "" : tableAlias + ".";
		return " AND cast(ifnull(" + prefix + "status,0) as integer)%2=0";
	}

	/**
	 * criteria adds the even-status test and reditPoint the below-100 test, both qualified with
	 * record_table, so the SQL being extended must have record_table in its FROM.
	 */
	private String appendStatusFilters(String payment_type, boolean criteria,
								 boolean reditPoint) {
		String payment_name = payment_type;
		if (criteria) {
			payment_name += evenStatusFilter("record_table");
		}
		if (reditPoint) {
			payment_name += notDoneFilter("record_table");
		}
		return payment_name;
	}

	private CategoryRow addForeignTotals(String payment_name,
											 CategoryRow type, int out_record_type, String out_payment_type,
											 boolean record) {
		// Plus A>B income
		String out_payment = "SELECT  sum(round(ifnull(in_amount,0),2)) in_amount   FROM record_table "
				+ "WHERE in_payment =  " + out_record_type + " AND currency_code != ?";
		// Adds the converted amounts of records on account out_record_type that are in another
		// currency than out_payment_type: in_amount totals add to balance and inTotal. A non-null
		// payment_name limits to date <= that value; record selects the shared tables.
		if (payment_name != null) {
			out_payment += " AND date<=" + payment_name;
		}
		Cursor old_record_type = queryRows(out_payment, new String[] { out_payment_type }, record);
		old_record_type.moveToFirst();
		if (old_record_type.getCount() > 0) {
			double paymentText = old_record_type.getDouble(0);
			type.balance = MoneyUtils.addDecimal(type.balance,
					"" + paymentText);
			type.inTotal = MoneyUtils.addDecimal(type.inTotal,
					"" + paymentText);
		}
		old_record_type.close();
		// Minus A>B expense
		out_payment = "SELECT  sum(round(ifnull(out_amount,0),2)) out_amount  FROM record_table "
				+ "WHERE out_payment =  " + out_record_type + " AND currency_code != ? ";
		if (payment_name != null) {
			out_payment += " AND date<=" + payment_name;
		}
		Cursor record_type = queryRows(out_payment, new String[] { out_payment_type }, record);
		record_type.moveToFirst();
		// out_amount totals are subtracted from balance and added to code, the outgoing total.
		if (record_type.getCount() > 0) {
			double paymentText2 = record_type.getDouble(0);
			type.balance = MoneyUtils.subtractDecimal(type.balance,
					"" + paymentText2);
			type.code = MoneyUtils.addDecimal(type.code,
					"" + paymentText2);
		}
		record_type.close();
		return type;
	}

	public CategoryRow sumPaymentTotals(String min, int hasNext,
											   String index, String name, boolean rowId) {
		CategoryRow str = new CategoryRow();
		// min is an optional date upper bound; the below-100 status filter is always added,
		// unqualified, so every query here needs an unambiguous status column.
		String next = min != null ? (" AND date<=" + min + " ") : "";
		next += notDoneFilter(null);

		// name and index are currency codes. When they match, one UNION ALL query sums
		// amount_to_main: its first row holds money in, its second money out.
		if (name.equals(index)) {
			//Query in a single pass
			Cursor cursor = queryRows(
					" SELECT sum(round(amount_to_main,2)) in_amount,0 out_amount  FROM record_table "
							+ "where in_payment="
							+ hasNext
							+ next

							+ " union all  "
							+ "select 0 in_amount,sum(round(amount_to_main,2)) out_amount  from record_table  "
							+ "where out_payment="
							+ hasNext
							+ next, null, rowId);

			cursor.moveToFirst();

			// Example: in 120.5 and out 20 give inTotal '120.5', code '20.0' and balance '100.5';
			// a NULL sum reads as 0.0.
			str.balance = str.inTotal = str.code = "0";

			int max = cursor.getCount();

			for(int i=0;i<max;i++){
				str.inTotal = MoneyUtils.addDecimal("" + cursor.getDouble(0),// In default currency
						str.inTotal);
				str.code= MoneyUtils.addDecimal("" + cursor.getDouble(1),// In default currency
						str.code);
				cursor.moveToNext();
			}

			str.balance = MoneyUtils.subtractDecimal(str.inTotal, str.code);
		} else {
			// Get currency rate
			ApiRequestParams currency = RecordSyncDb
					.findCurrency(name, database);
			if (currency != null) {
				currency.getApiKey();
			}
			// Otherwise mount is summed only for records in currency name, and converted amounts
			// of records in other currencies are added below.
			str.balance = "0";
			// Plus amount
			Cursor cursor = queryRows(
					"SELECT  SUM(round(record_table.mount,2)), "
							+ "sum(round(ifnull(in_amount,0),2)) in_amount   FROM record_table "
							+ "WHERE in_payment =  "
							+ hasNext
							+ " AND currency_code = ? " + next, new String[] { name }, rowId);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				str.balance = "" + cursor.getDouble(0);
				str.inTotal = "" + cursor.getDouble(0);
			}
			cursor.close();
			// Minus amount
			Cursor record_type = queryRows(
					"SELECT  SUM(round(record_table.mount,2)) , "
							+ "sum(round(ifnull(out_amount,0),2)) out_amount  FROM record_table "
							+ "WHERE out_payment =  "
							+ hasNext
							+ " AND currency_code = ? " + next, new String[] { name }, rowId);
			record_type.moveToFirst();
			if (record_type.getCount() > 0) {
				str.balance = MoneyUtils.subtractDecimal(
						str.balance, "" + record_type.getDouble(0));
				str.code = "" + record_type.getDouble(0);
			}
			record_type.close();
			// Adjust totals for records with foreign currencies
			if (rowId) {
				str = addForeignTotals(min, str, hasNext, name, rowId);
			} else {
				Cursor cursor1 = queryRows("SELECT sum(ifnull(t.in_amount,0)) FROM trans_table t,record_table r where t._id=r._id and t.in_payment="
						+ hasNext
						+ " and r.in_payment="
						+ hasNext
						+ " and t.in_currency=? "
						+ next, new String[] { name }, rowId);
				cursor1.moveToFirst();
				if (cursor1.getCount() > 0) {
					str.balance = MoneyUtils.addDecimal(
							str.balance, "" + cursor1.getDouble(0));
					str.inTotal = MoneyUtils.addDecimal(
							str.inTotal, "" + cursor1.getDouble(0));
				}
				String out_record_type = "SELECT sum(ifnull(t.out_amount,0))"
						+ " FROM trans_table t,record_table r where "
						+ "t._id=r._id and t.out_payment=" + hasNext

						+ " and r.out_payment="
						+ hasNext + " and t.out_currency=? " + next ;
				cursor1.close();
				Cursor cursor3 = queryRows(out_record_type, new String[] { name }, rowId);
				cursor3.moveToFirst();
				if (cursor3.getCount() > 0) {
					str.balance = MoneyUtils.subtractDecimal(
							str.balance, "" + cursor3.getDouble(0));
					str.code = MoneyUtils.addDecimal(str.code, "" + cursor3.getDouble(0)); // Add A>B expense
				}
				cursor3.close();
			}
		}

		return str; // Return totals
	}

	/**
	 * Archives every opening-balance record of the account: category SYSTEM of type 10 with
	 * subcategory INIT_AMOUNT on either side. Without a SYSTEM category both ids are 0 and nothing
	 * matches.
	 */
	private void deleteInitRecords(int account_id) {
		int category_id = findCategoryId("SYSTEM", 10);
		archiveDeleted("hash_key", "record_table",
				" (in_payment =  "
						+ account_id + " OR out_payment = " + account_id + " )  "
						+ "AND category = "
						+ category_id
						+ " AND sub_category = "
						+ findSubcategoryId(category_id, "INIT_AMOUNT")
						+ "  ", null);
	}

	public void insertInitialBalance(String mount, String currency_code,
										 int account_id) {
		// Only for an existing, visible account. Adding "0" through addDecimal normalizes the
		// amount text.
		InvoiceTable account = getPayment(account_id);
		if (account != null) {
			Record record = new Record();
			mount = MoneyUtils.addDecimal(mount, "0");
			// Get default currency rate
			String target = "1";
			ApiRequestParams currency = RecordSyncDb
					.findCurrency(currency_code, database);
			if (currency != null) {
				target = currency.getApiKey();
			}

			// Check if there is already an INIT record
			int short_text = findInitRecordId(account_id);
			// An existing opening record is read, so it keeps its _id, and then deleted;
			// saveRecord below inserts it again under that id.
			if (short_text != 0) {
				record = getRecord(short_text);
				record.setCurrencyCode(currency_code);
				record.setAmount(mount);
				record.setAmountToMain(MoneyUtils.multiplyDecimal(mount,
						target));

				deleteInitRecords(account_id);
			}
			record.setAmount(mount);
			record.setAmountToMain(MoneyUtils.multiplyDecimal(mount,
					target));
			record.setCurrencyCode(currency_code);
			record.setCategoryName("SYSTEM");
			record.setSubcategoryName("INIT_AMOUNT");
			record.setRemark("");
			// Date 10100101 sorts before any real yyyyMMdd date, so the opening balance comes
			// first in date order; the record is type 10 with only an in account.
			record.setDate("10100101");
			record.setOutPaymentName("");
			record.setOutPaymentId(0);
			record.setType(10);
			record.setInPaymentId(account_id);
			record.setInPaymentName(account.getName(0));

			if (account.getRemark(0) != null) {
				record.setInPaymentNote(account.getRemark(0));
			}
			saveRecord(record);
		}
	}

	/**
	 * Looks in the local tables only.
	 */
	private int findInitRecordId(int account_id) {
		return findInitAmountId(account_id, false);
	}

	/**
	 * record selects the shared tables for all three lookups. Returns the first matching record's
	 * _id, or 0 when none.
	 */
	public int findInitAmountId(int account_id, boolean record) {
		int out_payment = 0;
		int category_id = queryCategoryId("SYSTEM", 10, record);
		Cursor cursor = queryRows(
				"SELECT _id FROM record_table WHERE (in_payment =  "
						+ account_id + " OR out_payment = " + account_id + " )  "
						+ "AND category = "
						+ category_id
						+ " AND sub_category = "
						+ querySubcategoryId(category_id, "INIT_AMOUNT", record)
						+ "  ", null, record);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			out_payment = cursor.getInt(0);
			cursor.close();
		}
		return out_payment;
	}


	public void saveRecord(Record record) {
		// Getter names do not match columns: getReference holds the project name, getExtra the
		// payee name, getStartTime and getEndTime the project and payee ids, getInPaymentNote the
		// hash_key, getAccountId the period id, getTypeCode the fee (linked record) id and
		// getFlags the status.
		int payment = record.getId();
		String paymentId = record.getAmount();
		String paymentName = record.getAmountToMain();
		String categoryCode = record.getCategoryName();
		String subcategoryName = record.getSubcategoryName();
		String inPaymentName = record.getInPaymentName();
		String outPaymentName = record.getOutPaymentName();
		String paymentCurrencyCode = record.getReference();
		String recordRemark = record.getExtra();
		double recordLocationLong = record.getLongitude();
		double recordLocationLatitude = record.getLatitude();
		int status = record.getType();

		// A project given only by name is reused, hidden ones included, or created; the id goes
		// back into the record before it is written.
		if (record.getStartTime() == 0 && paymentCurrencyCode != null && !paymentCurrencyCode.equals("")) {
			TimestampedText recordCarrier = findProjectByName(paymentCurrencyCode);
			if (recordCarrier == null) {
				record.setStartTime(saveProject(new TimestampedText(0L, paymentCurrencyCode)));
			} else {
				record.setStartTime((long)recordCarrier.getTimestamp());
			}
		}

		// Transfers (type 30) never keep a payee; for other types a payee given only by name is
		// looked up, hidden ones included, or created.
		if (status == 30) {
			record.setEndTime(0L);
		} else if (record.getEndTime() == 0 && recordRemark != null && !recordRemark.equals("")) {
			PartyRecord recordDebt = findPayee(recordRemark);
			if (recordDebt == null) {
				record.setEndTime(savePayee(new PartyRecord(0L, recordRemark, 0)));
			} else {
				record.setEndTime((long)recordDebt.getId());
			}
		}

		// Category resolved by name within the record's type and created if missing; getIconPath
		// must not be null here since equals is called on it.
		int camera_view_image = record.getCategoryId();
		if (camera_view_image == 0) {
			camera_view_image = findCategoryId(categoryCode, status);
			if (camera_view_image == 0) {
				String photoPath = record.getIconPath();
				addCategory(categoryCode, status, photoPath.equals("") ? "" : photoPath);
				camera_view_image = findCategoryId(categoryCode, status);
			}
		}
		// A subcategory is only resolved when a name is given; with id 0 and no name, sub_category
		// stays out of the row.
		int core_photos_num = record.getSubcategoryId();
		if (core_photos_num == 0 && !subcategoryName
				.equals("")) {
			core_photos_num = findSubcategoryId(camera_view_image,
					subcategoryName);
			if (core_photos_num == 0) {
				addSubcategory(camera_view_image, subcategoryName, null);
				core_photos_num = findSubcategoryId(
						camera_view_image, subcategoryName);
			}
		}
		// Accounts given by name are matched exactly, hidden ones included, so a hidden account is
		// reused as is; only a name that matches nothing creates a new account. Both names must be
		// non-null.
		int inPaymentId = record.getInPaymentId();
		int outPaymentId = record.getOutPaymentId();
		if (inPaymentId == 0 && !inPaymentName.equals("")) {
			inPaymentId = findPaymentIdStrict(inPaymentName);
			if (inPaymentId == 0) {
				addPayment(new InvoiceDetail(0, inPaymentName, "0", null));
				inPaymentId = findPaymentIdStrict(inPaymentName);
				record.setInPaymentId(inPaymentId);
			}
		}
		if (outPaymentId == 0
				&& !outPaymentName.equals("")) {
			outPaymentId = findPaymentIdStrict(outPaymentName);
			if (outPaymentId == 0) {
				addPayment(new InvoiceDetail(0, outPaymentName, "0", null));
				outPaymentId = findPaymentIdStrict(outPaymentName);
				record.setOutPaymentId(outPaymentId);
			}
		}
		ContentValues cv = new ContentValues();
		// A repeat rule without a period id gets a new period_table row whose id is stored; with
		// an id, the period row is inserted again if it no longer exists.
		if (record.getPaymentMethod() != null) {
			if (record.getAccountId() == 0) {
				// Add period if doesn't exists
				long paymentId2 = insertPeriod(record.getPaymentMethod());
				if (paymentId2 > 0) {
					cv.put("period", paymentId2);
				}
			} else {
				// If period exists, check if already exists in period table
				if(loadPeriod(record.getAccountId())==null){
					insertPeriod(record.getPaymentMethod());
				}
				cv.put("period", record.getAccountId());
			}
		}
		// A non-zero id is written explicitly, so re-saving a record (import, opening balance)
		// keeps its _id; with 0 SQLite assigns the next rowid.
		if (payment != 0) {
			cv.put("_id", payment);
		}

		cv.put("mount", paymentId);

		cv.put("category", camera_view_image);

		cv.put("currency_code", record.getCurrencyCode());
		cv.put("amount_to_main", paymentName);

		cv.put("date", record.getDate());

		cv.put("remark", record.getRemark());

		cv.put("location_long", recordLocationLong);

		cv.put("location_latitude", recordLocationLatitude);

		String recordDateTime = record.getTimeText();
		if(recordDateTime != null) {
			cv.put("record_time", recordDateTime);
		}else{
			cv.putNull("record_time");
		}

		String recordInvoice = record.getReceiptNum();
		if(recordInvoice != null) {
			cv.put("receipt_num", recordInvoice);
		}else{
			cv.putNull("receipt_num");
		}

		// A status of 0 is stored as NULL; the status filters read NULL as 0, so both count the
		// same.
		int recordUid = record.getFlags();
		if(recordUid != 0) {
			cv.put("status", recordUid);
		}else{
			cv.putNull("status");
		}
		// fee holds the id of a linked record (see findLinkedTransaction), not an amount; 0 leaves
		// the column unset.
		if(record.getTypeCode()!=0) {
			cv.put("fee", record.getTypeCode());
		}
		//Insert the Id if not 0
		if(record.getStartTime()!=0) {
			cv.put("project", record.getStartTime());
		}
		if(record.getEndTime()!=0) {
			cv.put("payee", record.getEndTime());
		}
		if(record.getInPaymentNote() != null && !record.getInPaymentNote().equals("")) {
			cv.put("hash_key", record.getInPaymentNote());
		}

		if(core_photos_num!=0) {
			cv.put("sub_category", core_photos_num);
		}
		if(inPaymentId!=0) {
			cv.put("in_payment", inPaymentId);
		}
		if(outPaymentId!=0) {
			cv.put("out_payment", outPaymentId);
		}
		// The resolved account ids are copied back first because resolveCurrencyAmounts looks the
		// accounts up by id to decide whether a converted amount is needed.
		record.setInPaymentId(inPaymentId);
		record.setOutPaymentId(outPaymentId);
		record = resolveCurrencyAmounts(record);
		if(record.getTag() != null) {
			cv.put("in_currency", record.getTag());
		}else{
			cv.putNull("in_currency");
		}

		if(record.getCategoryCode() != null) {
			cv.put("in_amount", record.getCategoryCode());
		}else{
			cv.putNull("in_amount");
		}

		if(record.getLabel() != null) {
			cv.put("out_currency", record.getLabel());
		}else{
			cv.putNull("out_currency");
		}

		if(record.getMemo() != null) {
			cv.put("out_amount", record.getMemo());
		}else{
			cv.putNull("out_amount");
		}

		// insert returns -1 rather than throwing when the row is rejected, so no exception reaches
		// the caller.
		database.insert("record_table", null, cv);

		//Insert transaction
		insertTransaction(record);
		// When record.isUnderLimit() is true the account totals are adjusted in place; otherwise
		// they wait for the next recalculateTotals.
		if ((record.isUnderLimit())) {
			updatePaymentTotals(record, false);
		}
	}

	/**
	 * card_no is UNIQUE in carrier_table, so at most one row can match.
	 */
	public boolean hasCard(String cardNo) {
		return RecordSyncDb.recordExists(database, "carrier_table", "card_no", cardNo);
	}

	/**
	 * insertOrThrow raises SQLiteConstraintException for a card_no already present, which
	 * migrateLegacyCards uses to fall back to updateCard. Category, subcategory and account are
	 * stored as hash keys and looked up again by key in queryCards; order_no 1000 is the list
	 * order.
	 */
	public void insertCard(Card card) {
		ContentValues values = new ContentValues();
		values.put("card_no", card.cardNo);
		values.put("card_encrypt", card.cardEncrypt);
		values.put("card_name", card.cardName);
		values.put("card_type", card.cardType.getCode());
		values.put("status", card.status);
		values.put("auto_sync", card.autoSync);
		values.put("sync_day", card.syncDay);
		values.put("category_hash_key", card.category.getMemo());
		values.put("subcategory_hash_key", card.subcategory.getMemo());
		values.put("payment_hash_key", card.getAccountMemo());
		values.put("order_no", 1000);
		database.insertOrThrow("carrier_table", null, values);
	}

	/**
	 * Rows are keyed by card_no; order_no keeps its old value.
	 */
	public void updateCard(Card card) {
		ContentValues values = new ContentValues();
		values.put("card_no", card.cardNo);
		values.put("card_encrypt", card.cardEncrypt);
		values.put("card_name", card.cardName);
		values.put("card_type", card.cardType.getCode());
		values.put("status", card.status);
		values.put("auto_sync", card.autoSync);
		values.put("sync_day", card.syncDay);
		values.put("category_hash_key", card.category.getMemo());
		values.put("subcategory_hash_key", card.subcategory.getMemo());
		values.put("payment_hash_key", card.getAccountMemo());
		String[] whereArgs = new String[]{card.cardNo};
		database.update("carrier_table", values, "card_no=?", whereArgs);
	}

	/**
	 * A card that was synced is logged by card_no in delete_table before removal.
	 */
	public void deleteCard(String cardNo) {
		archiveDeleted("card_no", "carrier_table", "card_no=?", new String[]{cardNo});
	}

	public Card[] listAllCards() {
		return queryCards((String)null);
	}

	/**
	 * auto_sync holds 0 or 1 from a boolean, so > 0 selects the enabled cards.
	 */
	public Card[] listAutoSyncCards() {
		return queryCards("auto_sync>0");
	}

	/**
	 * Matches payment_hash_key against getRemark(0) of the visible local account returned by
	 * getPayment.
	 */
	public Card[] listCardsByPayment(int paymentId) {
		String selection = "payment_hash_key=?";

		return queryCards(selection, new String[]{getPayment(paymentId).getRemark(0)});
	}

	public Card[] queryCards(String selection) {
		return queryCards(selection, null);
	}

	/**
	 * The projection is a single string holding all ten names; the query builder joins projection
	 * entries with commas, so it reads as ten columns, ordered by order_no.
	 */
	private Card[] queryCards(String selection, String[] selectionArgs) {
		String[] projection = new String[]{"card_no,card_encrypt,card_name,card_type,status,auto_sync,sync_day,category_hash_key,subcategory_hash_key,payment_hash_key"};
		Cursor c = database.query("carrier_table", projection, selection, selectionArgs, null, null, "order_no");
		c.moveToFirst();
		Card[] cards = new Card[c.getCount()];

		for(int i = 0; i < c.getCount(); ++i) {
			// card_type stores the code of a PaymentSubcategory.
			PaymentSubcategory pct = PaymentSubcategory.fromCode(c.getString(3));
			InvoiceRecord category = this.getCategoryByHashKey(c.getString(7));
			// Category falls back to the e-invoice category when no row has the stored hash key.
			if (category == null) {
				category = this.getCategoryByHashKey("CATEGORY_EINVOICE");
			}

			// getSubcategoryByHashKey skips hidden rows, so a hidden or missing subcategory falls
			// back to the one keyed by the card type.
			InvoiceRecord subcategory = this.getSubcategoryByHashKey(c.getString(8));
			if (subcategory == null) {
				subcategory = this.getSubcategoryByHashKey(pct.getKey());
			}

			// Expects a visible account with the stored payment hash key; getItem(0) is its first
			// row.
			cards[i] = new Card(c.getString(0), c.getString(1), c.getString(2), pct, c.getInt(4), c.getInt(5) > 0, c.getInt(6), category, subcategory, this.getPaymentByHash(c.getString(9)).getItem(0));
			c.moveToNext();
		}

		c.close();
		return cards;
	}

	/**
	 * Turns every visible account of kind 3 into a carrier_table card: the account's origin, grade
	 * and itemName become card number, encrypted number and name, with status 0, auto sync off and
	 * sync day 7.
	 */
	public void migrateLegacyCards() {
		InvoiceTable accounts = queryPaymentList(" AND payment_table.kind=?", new String[]{"3"}, false);

		for(int i = 0; i < accounts.getSize(); ++i) {
			InvoiceDetail account = accounts.getItem(i);
			PaymentSubcategory pct = PaymentSubcategory.EASY_CARD;
			// weight 2 maps to the phone bar code carrier; any other weight keeps the easy-card
			// default.
			if (account.weight == 1) {
				pct = PaymentSubcategory.EASY_CARD;
			} else if (account.weight == 2) {
				pct = PaymentSubcategory.PHONE_BAR_CODE;
			}

			Card card = new Card(account.origin, account.grade, account.itemName, pct, 0, false, 7, this.getCategoryByHashKey("CATEGORY_EINVOICE"), this.getSubcategoryByHashKey(pct.getKey()), account);

			try {
				this.insertCard(card);
			} catch (SQLiteConstraintException ex) {
				this.updateCard(card);
			}

			// Saving kind 1 moves the account out of kind 3, so a second run finds nothing to
			// migrate; the name is passed unchanged, so updatePayment does no merge.
			account.quantity = 1;
			this.updatePayment(account, account.itemName);
		}

	}

	public void deleteRecord(int payment) {
		Record record = getRecord(payment);
		if(record!=null) {
			// Totals are reversed before the row goes, because updatePaymentTotals reads the
			// converted amounts from trans_table, which deleteTransaction removes right after.
			// Unknown ids do nothing.
			if ((record.isUnderLimit())) {
				updatePaymentTotals(record, true);
			}
			archiveDeleted("hash_key", "record_table", "_id = " + payment, null);
			// DELETE TRANSACTION
			deleteTransaction(payment);
		}
	}

	public void updateRecord(Record record) {

		int recordId = record.getId();
		// The old row must exist: its totals are reversed after the update succeeds.
		Record oldRecord = getRecord(recordId);

		String amt1 = record.getAmountToMain();
		int in_payment = record.getInPaymentId();
		int out_payment = record.getOutPaymentId();
		long startTime = record.getStartTime();
		long endTime = record.getEndTime();
		int type = record.getTypeCode();

		ContentValues cv = new ContentValues();

		cv.put("mount", record.getAmount());

		cv.put("amount_to_main", amt1);

		// CATEGORY
		String categoryCode = record.getCategoryName();
		String subcategoryName = record.getSubcategoryName();
		int recordType = record.getType();
		int categoryId = findCategoryId(categoryCode, recordType);
		int parentCategoryId = record.getCategoryId();
		// CHECK IF CATEGORY EXISTS
		if (parentCategoryId == 0) {
			parentCategoryId = findCategoryId(categoryCode, recordType);
			if (parentCategoryId == 0) {
				addCategory(categoryCode,recordType, "");
				parentCategoryId = findCategoryId(categoryCode, recordType);
			}
		}
		// Unlike saveRecord, an empty category, subcategory, date or currency leaves that column
		// unchanged, while absent accounts, project, payee, fee, period, status, time and receipt
		// are written as NULL.
		if (!record.getCategoryName().equals(""))
			cv.put("category", parentCategoryId);

		// SUBCATEGORY
		int subcategoryId = record.getSubcategoryId();
		// CHECK IF SUBCATEGORY EXISTS
		if (subcategoryId == 0 && !record.getSubcategoryName().equals("")) {
			subcategoryId = findSubcategoryId(parentCategoryId,
					subcategoryName);
			if (subcategoryId == 0) {
				addSubcategory(parentCategoryId,
						subcategoryName, null);
				subcategoryId = findSubcategoryId(parentCategoryId,
						subcategoryName);
			}
		}
		if (!record.getSubcategoryName().equals(""))
			cv.put("sub_category", subcategoryId);

		// DATE
		if (!record.getDate().equals("")) {
			cv.put("date", record.getDate());
		}

		String recordDateTime = record.getTimeText();
		if(recordDateTime != null) {
			cv.put("record_time", recordDateTime);
		}else{
			cv.putNull("record_time");
		}

		int recordUid = record.getFlags();
		if(recordUid != 0) {
			cv.put("status", recordUid);
		}else{
			cv.putNull("status");
		}

		String recordInvoice = record.getReceiptNum();
		if(recordInvoice != null) {
			cv.put("receipt_num", recordInvoice);
		}else{
			cv.putNull("receipt_num");
		}

		// PAYMENT/ PLUS
		if (in_payment != 0) {
			cv.put("in_payment", in_payment);
		} else {
			cv.putNull("in_payment");
		}

		// PAYMENT/ MINUS
		if (out_payment != 0) {
			cv.put("out_payment", out_payment);
		} else {
			cv.putNull("out_payment");
		}

		// PERIOD
		PeriodInfo payment = record.getPaymentMethod();
		// A new repeat rule gets a period row starting on the record's date; an existing one is
		// updated in place and the column left as is; no rule clears the column, and after a
		// successful update the old period row is deleted.
		if (payment != null) {
			if (record.getAccountId() == 0) {
				payment.setStartDate(record.getDate());
				cv.put("period", insertPeriod(payment));
			} else {
				updatePeriod(record.getAccountId(),
						record.getPaymentMethod());
			}
		} else {
			cv.putNull("period");
		}

		// REMARK
		cv.put("remark", record.getRemark());

		// CURRENCY_CODE
		if (!record.getCurrencyCode().equals(""))
			cv.put("currency_code", record.getCurrencyCode());


		if(type!=0){
			cv.put("fee", type);
		}else{
			cv.putNull("fee");
		}

		//Insert the Id if not 0
		if(startTime!=0) {
			cv.put("project", startTime);
		}else{
			cv.putNull("project");
		}
		// No payee for type 30 records
		if(record.getType() == 30 || endTime==0){
			cv.putNull("payee");
		}else{
			cv.put("payee", endTime);
		}

		// Conversion amounts are computed from the record's account ids, which were read above
		// from the record as given.
		record = resolveCurrencyAmounts(record);
		if(record.getTag() != null) {
			cv.put("in_currency", record.getTag());
		}else{
			cv.putNull("in_currency");
		}

		if(record.getCategoryCode() != null) {
			cv.put("in_amount", record.getCategoryCode());
		}else{
			cv.putNull("in_amount");
		}

		if(record.getLabel() != null) {
			cv.put("out_currency", record.getLabel());
		}else{
			cv.putNull("out_currency");
		}

		if(record.getMemo() != null) {
			cv.put("out_amount", record.getMemo());
		}else{
			cv.putNull("out_amount");
		}

		String whereClause = "_id = " + recordId;
		int h = database.update("record_table", cv, whereClause,
				null);

		if (h > 0) {

			// Update payment database
			if ((oldRecord.isUnderLimit())) {
				updatePaymentTotals(oldRecord, true);
			}
			if(record.getAccountId()!=0 ){
				if (record.getPaymentMethod()==null){
					deletePeriod(record.getAccountId());
				}
			}

			//Insert transaction
			insertTransaction(record);
			if ((record.isUnderLimit())) {
				updatePaymentTotals(record, false);
			}
		}
	}


	/**
	 * Largest _id plus one, as text; '1' on an empty table. Example: ids 3 and 7 present give '8'.
	 * expandRepeats numbers generated rows from this value.
	 */
	public String nextRecordId() {
		Cursor cursor = database.query("record_table",
				new String[] { "_id" }, null, null, null, null, "_id DESC", "1");
		cursor.moveToFirst();
		String last_id = cursor.getCount() == 0 ? "1" : String.valueOf(cursor.getInt(0) + 1);
		cursor.close();
		return last_id;
	}

	/**
	 * All visible categories of every type, SYSTEM included, in table order.
	 */
	public InvoiceRecord[] listCategories() {
		String sqlQuery = "SELECT _id,category,type,photo_path,hash_key FROM category_table WHERE hidden = 0";
		Cursor cursor = database.rawQuery(sqlQuery, null);
		cursor.moveToFirst();
		int size = cursor.getCount();
		InvoiceRecord[] categories = new InvoiceRecord[size];
		for (int i = 0; i < size; i++) {
			categories[i] = new InvoiceRecord((cursor.getInt(0)),
					cursor.getString(1), cursor.getInt(2), cursor.getString(3),cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return categories;
	}

	private Record queryTopRecord(String startDate, String endDate, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
		// database.query adds the WHERE, so the selection starts with the condition itself. The
		// inner joins on subcategory drop records without one, and only expense categories (type
		// 20) qualify.
		String where="category_table.type = " + 20 + " AND record_table.category = category_table._id AND record_table.sub_category = subcategory_table._id AND date BETWEEN ? AND ?";
		
		where = appendStatusFilters(where, firstStatus, secondStatus);
		
		// The '0' bounds switch the amount filter off, since buildAmountFilter only adds bounds
		// above zero.
		NamedColumns query = buildQuery(where, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
		String selection = query.sql;
		// The two date placeholders come first in the selection, so their values lead the argument
		// list.
		String[] selectionArgs = concatArrays(new String[]{startDate, endDate}, query.args);
		
		// Ordered by amount_to_main as a number, largest first, keeping one row; only currency,
		// amount, category and subcategory names are read, and an empty Record, not null, is
		// returned when nothing matches.
		Cursor cursor = database.query("record_table,category_table,subcategory_table", new String[]{
				"record_table.currency_code","record_table.mount","category_table.category","subcategory_table.subcategory"}, selection, selectionArgs, null, null, 
				"cast (amount_to_main as real) DESC", "1");
		
		cursor.moveToFirst();
		
		Record record=new Record();
		if(cursor.getCount()!=0){
			

			record.setCurrencyCode(cursor.getString(0));
			record.setAmount(cursor.getString(1));
			record.setCategoryName(cursor.getString(2));
			record.setSubcategoryName(cursor.getString(3));
			
		}
		cursor.close();
		
		return record;
	}
	
	/**
	 * Largest expense from year0101 to year1231.
	 */
	public Record getTopRecordForYear(String year, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
		return queryTopRecord(year + "0101", year + "1231", paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
	
public Record getTopRecordForDate(String date,boolean firstStatus,boolean secondStatus) {
		
		// Largest expense in the month range derived from date, with no list filters.
		int dateValue=MoneyUtils.parseIntSafe(date);
		MoneyUtils.DateRange range=MoneyUtils.getMonthRangeByStartDay(dateValue, context);
		
		return queryTopRecord(range.startDate, range.endDate, null, null, null, null, null,null, firstStatus,secondStatus);
	}
	
public Record getTopRecordForMonth(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
	
		// Largest expense in the month range derived from date, with list filters.
		int dateValue=MoneyUtils.parseIntSafe(date);
		MoneyUtils.DateRange range=MoneyUtils.getMonthRangeByStartDay(dateValue, context);
	
		return queryTopRecord(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
	
public Record getTopRecordForRange(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
	
		int dateValue=MoneyUtils.parseIntSafe(date);
		// Largest expense in the week range derived from date.
		MoneyUtils.DateRange range=MoneyUtils.getWeekRange(dateValue, context);
	
		return queryTopRecord(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
public Record getTopRecordForDay(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus){
	
	// Largest expense on one exact date.
	return queryTopRecord(date, date,paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	
}
	private String buildPaymentFilter(List<Integer> ids, boolean asWhere) {
		// Type 0 checks both account sides.
		return buildPaymentFilterByType(ids, asWhere, 0);
	}
	
	/**
	 * Type 10 checks in_payment only, 20 out_payment only, anything else either side; asWhere
	 * starts the fragment with WHERE instead of AND. Null or empty lists give ''. Example: [3,5],
	 * type 0 gives ' AND (record_table.in_payment in (3,5 )  OR record_table.out_payment in (3,5 )
	 * )'.
	 */
	private String buildPaymentFilterByType(List<Integer> ids, boolean asWhere, int type) {
		int size;
		String result = "";
		String inClause = "";
		String outClause = "";
		if (ids == null) {
			result = "";
		} else {
			size = ids.size();
			for (int index = 0; index < size; ++index) {
				if (index == 0) {
					inClause = "record_table.in_payment in (" + ids.get(index);
					outClause = "record_table.out_payment in (" + ids.get(index);
				} else {
					inClause += ("," + ids.get(index));
					outClause += ("," + ids.get(index));
				}

				if (index == size - 1) {
					inClause += " ) ";
					outClause += " ) ";
					
					if(type== 10){
						if(asWhere)
							result = " WHERE (" + inClause + ")";
						else
							result = " AND (" + inClause + ")";
					}
					else if(type== 20){
						if(asWhere)
							result = " WHERE (" + outClause + ")";
						else
							result = " AND (" + outClause + ")";
					}
					else{
					
					if (asWhere)
						result = " WHERE (" + inClause + " OR " + outClause + ")";
					else
						result = " AND (" + inClause + " OR " + outClause + ")";
					}
				}

			}
		}
		return result;
	}

	/**
	 * Same pattern on record_table.category; ids are integers, so they are written into the SQL
	 * directly.
	 */
	private String buildCategoryFilter(List<Integer> ids, boolean asWhere) {
		String clause = "";
		String result = "";
		if (ids == null) {
			result = "";
		} else {
			int size = ids.size();

			for (int index = 0; index < size; ++index) {
				if (index == 0) {
					clause = "record_table.category in (" + ids.get(index);
				} else {
					clause += ("," + ids.get(index));
				}

				if (index == size - 1) {
					clause += " ) ";
					if (asWhere)
						result = " WHERE (" + clause + ")";
					else
						result = " AND (" + clause + ")";
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern on record_table.sub_category.
	 */
	private String buildSubCategoryFilter(List<Integer> ids, boolean asWhere) {
		String clause = "";
		String result = "";
		if (ids == null) {
			result = "";
		} else {
			int size = ids.size();

			for (int index = 0; index < size; ++index) {
				if (index == 0) {
					clause = "record_table.sub_category in (" + ids.get(index);
				} else {
					clause += ("," + ids.get(index));
				}

				if (index == size - 1) {
					clause += " ) ";
					if (asWhere)
						result = " WHERE (" + clause + ")";
					else
						result = " AND (" + clause + ")";
				}
			}
		}
		return result;
	}
	
	/**
	 * A 0 in the list also admits records without a project: [0,4] gives ' AND
	 * (record_table.project in (0,4 )  OR record_table.project is null )'.
	 */
	private String buildProjectFilter(List<Integer> ids, boolean asWhere) {
		String clause = "";
		String result = "";
		String idText = "";
		boolean includesNone = false;
		if (ids == null) {
			result = "";
		} else {
			int size = ids.size();

			for (int index = 0; index < size; ++index) {
				idText = "" + ids.get(index);
				if (idText.equals("0"))
					includesNone = true;
				if (index == 0) {
					clause = "record_table.project in (" + idText;
				} else {
					clause += ("," + idText);
				}

				if (index == size - 1) {
					clause += " ) ";
					if(includesNone)
						clause+=" OR record_table.project is null ";
					if (asWhere)
						result = " WHERE (" + clause + ")";
					else
						result = " AND (" + clause + ")";
				}
			}
		}
		return result;
	}
	
	/**
	 * Bounds on amount_to_main, the main-currency amount, are added only for values above zero, so
	 * null, '0' or negatives mean no bound; '10' and '50' keep amounts from 10 to 50 inclusive.
	 */
	private String buildAmountFilter(String minAmount, String maxAmount) {
		String result = "";

		if (minAmount != null)
			if (MoneyUtils.compareDecimal(minAmount, "0") > 0) {
				// Each bound is re-printed with BigDecimal.toPlainString, so '1E+2' is written as
				// 100.
				result = " AND record_table.amount_to_main * 1.0 >=" + new java.math.BigDecimal(minAmount.trim()).toPlainString() + " ";
			}

		if (maxAmount != null)
			if (MoneyUtils.compareDecimal(maxAmount, "0") > 0) {
				result += " AND record_table.amount_to_main * 1.0 <=" + new java.math.BigDecimal(maxAmount.trim()).toPlainString() + " ";
			}
		return result;
	}
	
	/**
	 * Same as the project filter for payees: 0 also admits records without a payee.
	 */
	private String buildPayeeFilter(List<Integer> ids, boolean asWhere) {
		String clause = "";
		String result = "";
		String idText="";
		boolean includesNone = false;
		if (ids == null) {
			result = "";
		} else {
			int size = ids.size();

			for (int index = 0; index < size; ++index) {
				idText = ""+ids.get(index);
				if(idText.equals("0"))
					includesNone = true;
				if (index == 0) {
				clause = "record_table.payee in (" + idText;
				}
				else{
					clause += ("," + idText);
				}

				if (index == size - 1) {
					clause += " ) ";
					if(includesNone)
						clause+=" OR record_table.payee is null ";
					if (asWhere)
						result = " WHERE (" + clause + ")";
					else
						result = " AND (" + clause + ")";
				}
			}
		}
		return result;
	}

	/**
	 * Splits on runs of spaces and wraps each word as a LIKE pattern: 'rent  june' gives
	 * ['%rent%', '%june%']. Null, empty or all-space text gives null, which the search filters
	 * treat as no search.
	 */
	private String[] splitSearchTerms(String text) {
		String[] terms = null;
		if (text == null) {
			terms = null;
		} else {
			List<String> patterns = new ArrayList<String>();
			String separator = " +";
			String empty = "";
			for (String word : text.split(separator)) {
				if (!((word.equals(empty))))
					patterns.add("%" + word + "%");
			}
			if (patterns.size() == 0) {
				terms = null;
			} else {
				terms = new String[patterns.size()];
				for (int i = 0; i < patterns.size(); i++) {
					terms[i] = patterns.get(i);
				}
			}
		}
		return terms;
	}

	/**
	 * Null arrays count as empty and the result is never null, so rawQuery always receives an
	 * array, possibly of length 0.
	 */
	private String[] concatArrays(String[] a1, String[] a2){
		int len1,len2;
		if(a1!=null)
		len1=a1.length;
		else
		len1=0;
		
		if(a2!=null)
		len2=a2.length;
		else
		len2=0;
		
		String[] result=new String[len1+len2];
		for(int i=0;i<len1;i++){
			result[i]=a1[i];
		}
		for(int i=len1;i<len1+len2;i++){
			result[i]=a2[i-len1];
		}
		return result;
	}
	
	/**
	 * One 'remark like ?' per term, joined by OR, so a record matches when its remark contains any
	 * word; the placeholders line up with the terms buildQuery returns as args.
	 */
	private String buildRemarkFilter(String[] terms, boolean asWhere) {
		String result = "";
		String clause = "";
		if(terms==null){
			result ="";
		}
		else if(terms.length==0){
			result ="";
		}
		else{
			int len1=terms.length;
			for(int i=0;i<len1;i++){
				if(i==0){
					clause="record_table.remark like ? ";
				}
				else{
					clause+=" OR record_table.remark like ? ";
				}
			}
			if(asWhere)
				result=" WHERE (" + clause + ") ";
			else
				result=" AND (" + clause + ") ";
		}
		return result;
	}
	
	

/**
 * Spreads the search over eight joined columns: each term becomes an OR over all columns and the
 * terms are ORed together, so there are columns × terms placeholders. It needs the aliases p1 and
 * p2 and the tables joined by baseRecordJoins.
 */
private NamedColumns buildSearchFilter(NamedColumns query,boolean asWhere){
	
	String whereClause= "";
	if(query.args==null)
		return query;
	int keywordsNum=query.args.length;
	if(keywordsNum==0)
		return query;
	
	String [] searchCols=new String[]{
			"record_table.remark",
			"record_table.currency_code",
			"category_table.category",
			"subcategory_table.subcategory",
			"p1.payment_name",
			"p2.payment_name",
			"payee_table.payee_name",
			"project_table.project_name"};
	
	// Example: terms a and b give 16 placeholders, filled with the 'a' pattern eight times, then
	// the 'b' pattern eight times, in the order the clauses were written.
	String[] newArgs=new String[searchCols.length*keywordsNum];
	
	for(int i=0;i<searchCols.length;i++){
		if(i>0)
			whereClause+=" or ";
		whereClause+=searchCols[i]+" like ? ";
	}
	
	String whereClause2="";
	for(int i=0;i<keywordsNum;i++){
		if(i==0)
			whereClause2 = whereClause;
		else
			whereClause2 += " OR " + whereClause;
		for(int colIndex=0;colIndex<searchCols.length;colIndex++){
			// The args already read '%a%' from splitSearchTerms, so this wrap gives '%%a%%', which
			// LIKE matches the same way.
			newArgs[i*searchCols.length+colIndex]="%"+query.args[i]+"%";
		}
	}
	
	if(asWhere)
		whereClause2 = " WHERE (" + whereClause2 + ") ";
	else 
		whereClause2 = " AND (" + whereClause2 + ") ";

	query.sql+=whereClause2;
	query.args=newArgs;
	
	return query;
}

/**
 * Collects distinct texts from the chosen sources (remarks, categories, subcategories, accounts,
 * payees, projects) containing any of the words; each selected SELECT gets its own 'and ( col like
 * ? or ... )' block, and the parts are joined by UNION.
 */
public String[] searchSuggestions(String text,
		boolean includeRemarks, boolean includeCategories, boolean includeSubcategories,
		boolean includePayments, boolean includePayees, boolean includeProjects){
	
	String[] keywords=new String[0];
	int keywordsNum=0;
	if(text!=null){
		// split on a single space keeps empty words for double spaces, and their '%%' pattern
		// matches every value.
		keywords=text.split(" ");
		keywordsNum=keywords.length;
	}
	String[] selectWords=new String[]{
			" SELECT remark,rowid _id FROM record_table where remark is not null ",
			" SELECT category,rowid _id FROM category_table where category is not null ",
			" SELECT subcategory,rowid _id FROM subcategory_table where subcategory is not null ",
			" SELECT payment_name,rowid _id FROM payment_table where payment_name is not null ",
			" SELECT payee_name,rowid _id FROM payee_table where payee_name is not null ",
			" SELECT project_name,rowid _id FROM project_table where project_name is not null ",
	};
	String[] colNames=new String[]{
			"remark",
			"category",
			"subcategory",
			"payment_name",
			"payee_name",
			"project_name"
	};
	
	String sql="";
	String[] newArgs=new String[keywords.length*colNames.length];
	int selectedTables=0;
	boolean[] selectedFlags=new boolean[]{
			includeRemarks,includeCategories,includeSubcategories,includePayments,includePayees,includeProjects
	};
	
	// Arguments are stored per selected source in order, so the array holds selectedTables ×
	// keywords values at the front; the copy below trims the unused tail.
	for(int i=0;i<selectWords.length;i++){
		if(selectedFlags[i]){

			if(selectedTables>0)
			sql=sql+" union ";
			sql=sql+selectWords[i];
			for(int j=0;j<keywordsNum;j++){
			sql=sql+(j==0?" and ( ":" or ")+colNames[i]+" like ? ";
			newArgs[selectedTables*keywordsNum+j]="%"+keywords[j]+"%";
			}
			if(keywordsNum>0)
			sql=sql+" ) ";
			sql=sql+" group by 1 ";
			selectedTables++;
		}
	}
	// bind exactly as many arguments as placeholders were written
	String[] bindArgs=Arrays.copyOf(newArgs, selectedTables*keywordsNum);
	// The outer group by 1 leaves one row per distinct text across all sources; null texts come
	// back as ''.
	Cursor result=database.rawQuery("select * from ("+sql+") group by 1",bindArgs);
	result.moveToFirst();
	int resultNum=result.getCount();
	String[] searchTexts=new String[resultNum];
	
	for(int i=0;i<resultNum;i++){
		searchTexts[i]=result.getString(0);
		if(searchTexts[i]==null)
			searchTexts[i]="";
		result.moveToNext();
	}
	result.close();
	
	Log.d("search text",searchTexts.toString());
	return searchTexts; 
}
		
	

	/**
	 * Same pattern on record_table._id.
	 */
	private String buildRecordIdFilter(List<Integer> ids, boolean asWhere) {
		String clause = "";
		String result = "";
		if (ids == null) {
			result = "";
		} else {
			int size = ids.size();

			for (int index = 0; index < size; ++index) {
				if (index == 0) {
					clause = "record_table._id in (" + ids.get(index);
				} else {
					clause += ("," + ids.get(index));
				}

				if (index == size - 1) {
					clause += " ) ";
					if (asWhere)
						result = " WHERE (" + clause + ")";
					else
						result = " AND (" + clause + ")";
				}
			}
		}
		return result;
	}


	/**
	 * Counts records in the range after the same filters as queryRecords, without a type filter;
	 * the two date placeholders come first, so their values lead the arguments.
	 */
	private int countRecords(String startDate, String endDate,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		String sql = "SELECT count(*) FROM record_table WHERE date BETWEEN ? AND ?";
		
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
		String fullSql = query.sql;
		Cursor c = database.rawQuery(fullSql, concatArrays(new String[]{startDate, endDate}, query.args));
		c.moveToFirst();

		int count = 0;
		
		if(c.getCount()!=0){
			count = c.getInt(0);
		}
		
		c.close();
		return count;
	}

	/**
	 * Both bounds are the same day.
	 */
	public int countRecordsOnDate(String date,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		return countRecords(date, date, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}

	/**
	 * Range year0101 to year1231.
	 */
	public int countRecordsInYear(String year, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		return countRecords(year + "0101", year + "1231", paymentIds, categoryIds, subcategoryIds, searchText, projectIds,
				payeeIds);
	}

	/**
	 * month is yyyyMM. month01 to month31 works for every month because dates compare as text:
	 * '202302' covers '20230201' through '20230231'.
	 */
	public int countRecordsInMonth(String month,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		return countRecords(month + "01", month+"31", paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}
	
	/**
	 * Count over the week range derived from date.
	 */
	public int countRecordsInRange(String date,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		int dateValue = MoneyUtils.parseIntSafe(date);
		MoneyUtils.DateRange range = MoneyUtils.getWeekRange(dateValue, context);
		return countRecords(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}
	
	/**
	 * Each source name is replaced by the target at the same index, in order. subcategory_table is
	 * first parked as XXXXX01_TABLE so that the category_table step does not rewrite the middle of
	 * subcategory_table; the fourth step then turns the placeholder into shared_subcategory_table.
	 */
	private String renameTablesToShared(String sql) {
		String[] src = new String[] {"record_table", "subcategory_table",
				"category_table", "XXXXX01_TABLE", "payment_table",
				"period_table", "payee_table", "project_table", "image_table"};
		String[] dst = new String[] {"shared_record_table",
				"XXXXX01_TABLE", "shared_category_table",
				"shared_subcategory_table", "shared_payment_table",
				"shared_period_table", "shared_payee_table",
				"shared_project_table", "shared_image_table"};
		for (int i = 0; i < dst.length; ++i) {
			sql = sql.replace(src[i], dst[i]);
		}
		return sql;
	}

	/**
	 * readRecord reads this select list by position (0 to 32), so adding or moving a column means
	 * updating readRecord's indexes. It ends in baseRecordJoins, which leaves an open 'and', so
	 * callers append a condition directly.
	 */
	private String baseRecordQuery(){
		String sql = "select "+
				" record_table._id, "+
				" record_table.mount, "+
				" record_table.category, "+
				" record_table.sub_category, "+
				" record_table.date, "+
				" ifnull(record_table.out_payment, 0) id_out_payment, "+
				" ifnull(record_table.in_payment, 0) id_in_payment, "+
				" record_table.currency_code, " +
				" ifnull(record_table.remark, '') remark, " +
				" category_table.type, "+
				" category_table.photo_path, "+
				" record_table.amount_to_main, "+
				" record_table.period, "+
				" record_table.fee, "+
				" record_table.project, "+
				" record_table.payee, "+
				" record_table.hash_key, "+
				" ifnull(category_table.category,''), "+
				" ifnull(subcategory_table.subcategory,''), "+
				" ifnull(p1.payment_name,'') out_payment_name, "+
				" ifnull(p2.payment_name,'') in_payment_name, "+
				" project_table.project_name, "+
				" payee_table.payee_name, "+
				" record_table.in_currency, " +
				" record_table.in_amount, " +
				" record_table.out_currency, " +
				" record_table.out_amount, "+ 
				" record_table.status, "+
				" record_table.record_time, "+
				" record_table.receipt_num, "+
				" subcategory_table.photo_path, "+
				" image_table.hash_key ,image_table.file_name"+
				
				baseRecordJoins()	;
		return sql;
	}
	/**
	 * Category is an inner join through the WHERE; subcategory, both accounts, project and payee
	 * are LEFT JOINs, so records missing them still appear. The image subquery groups by
	 * record_hash_key, giving each record at most one image row so records are not repeated.
	 */
	private String baseRecordJoins(){
		return 
				" from record_table , category_table "+
				" LEFT JOIN subcategory_table ON (subcategory_table._id = record_table.sub_category) " +
				" LEFT JOIN payment_table p1 ON (record_table.out_payment = p1._id) "+
				" LEFT JOIN payment_table p2 ON ( record_table.in_payment = p2._id ) "+
				" LEFT JOIN project_table ON (record_table.project = project_table._id) "+
				" LEFT JOIN payee_table ON (record_table.payee = payee_table._id) " +

				" LEFT JOIN (select record_hash_key,hash_key,file_name from  image_table group by record_hash_key  ) " +
				" image_table ON (record_table.hash_key = image_table.record_hash_key) "+
				" where category_table._id = record_table.category "+
				" and ";
	}
	/**
	 * Records that have comments in the local comment copy, newest first, whose remark, category
	 * or any comment holds the search text (all of them for an empty text); read with readRecord.
	 */
	public Cursor queryCommentRecords(String keyword) {
		CommentDatabase.getInstance().open();
		// The same pattern is bound to all three LIKE placeholders.
		String like = "%" + keyword + "%";
		return database.rawQuery(baseRecordQuery()
				+ " record_table.hash_key IN (SELECT record_hash_key FROM comment_table)"
				+ " AND (ifnull(record_table.remark,'') LIKE ? OR category_table.category LIKE ?"
				+ " OR record_table.hash_key IN (SELECT record_hash_key FROM comment_table WHERE content LIKE ?))"
				+ " ORDER BY record_table.date DESC, record_table._id DESC", new String[]{like, like, like});
	}

	/**
	 * Reads the cursor's current row without moving it; the cursor must come from a
	 * baseRecordQuery-based query.
	 */
	public Record readRecord(Cursor c) {
		int id = c.getInt(0);

		Record rec = new Record(id);
		rec.setAmount(c.getString(1));
		rec.setCategoryId(c.getInt(2));
		rec.setSubcategoryId(c.getInt(3));
		rec.setDate(c.getString(4));
		rec.setOutPaymentId(c.getInt(5));
		rec.setInPaymentId(c.getInt(6));
		rec.setCurrencyCode(c.getString(7));
		rec.setRemark(c.getString(8));
		rec.setType(c.getInt(9));
		// Column 10 is the category icon, prefixed with category_icon/; column 30, the subcategory
		// icon, replaces it further down when set.
		rec.setIconPath(toCategoryIconPath(c.getString(10)));
		rec.setAmountToMain(c.getString(11));
		
		rec.setAccountId(c.getInt(12));
		rec.setTypeCode(c.getInt(13));
		rec.setStartTime((long) c.getInt(14));
		rec.setEndTime((long) c.getInt(15));
		
		// A period id loads the period row and stamps it with this record's id.
		if(rec.getAccountId()!=0){
			rec.setPaymentMethod(loadPeriod(rec.getAccountId()));
			PeriodInfo periodInfo = rec.getPaymentMethod();
			if(periodInfo!=null)
				periodInfo.setId(id);
		}
		
		rec.setInPaymentNote(c.getString(16));
		rec.setCategoryName(c.getString(17));
		rec.setSubcategoryName(c.getString(18));
		rec.setOutPaymentName(c.getString(19));
		rec.setInPaymentName(c.getString(20));
		
		// Project and payee names are set only when their ids are non-zero.
		if(rec.getStartTime()!=0)
		rec.setReference(c.getString(21));
		if(rec.getEndTime()!=0)
		rec.setExtra(c.getString(22));
		
		rec.setTag(c.getString(23));
		rec.setCategoryCode(c.getString(24));
		rec.setLabel(c.getString(25));
		rec.setMemo(c.getString(26));
		
		rec.setFlags(c.getInt(27));
		rec.setTimeText(c.getString(28));
		rec.setReceiptNum(c.getString(29));
		
		// The image hash key in column 31 is stored twice, as account and receipt reference.
		String categoryPath=c.getString(30);
		if(categoryPath!=null&&(!categoryPath.equals("")))
			rec.setIconPath(toCategoryIconPath(categoryPath));
		
		String iconPath=c.getString(31);
		rec.setAccountRef((iconPath));
		rec.setReceiptRef((iconPath));
		
		return rec;
	}

	/**
	 * Records touching the account on either side, newest first, then by record_time (NULL as '')
	 * and _id descending. The optional date bounds are bound as arguments; shared reads the
	 * shared_ tables.
	 */
	public Cursor queryRecordsByPayment(int paymentId, String fromDate, String toDate, boolean shared) {
		String sql = baseRecordQuery() + " ( record_table.in_payment = " + paymentId + " OR record_table.out_payment = " + paymentId + " ) ";
		List<String> dateArgs = new ArrayList<String>();
		
		if (fromDate != null) {
			sql += (" AND record_table.date>=? ");
			dateArgs.add(fromDate);
		}

		if (toDate!= null) {
			sql += (" AND record_table.date<=? ");
			dateArgs.add(toDate);
		}

		String orderedSql = sql + " order by record_table.date desc ,ifnull(record_table.record_time,'') desc ,record_table._id desc ";
		// No bounds gives null arguments, which rawQuery accepts.
		String[] selectionArgs = dateArgs.isEmpty() ? (String[]) null : dateArgs.toArray(new String[dateArgs.size()]);
		return queryRows(orderedSql, selectionArgs, shared);
	}
	
	/**
	 * Every record in the range, unfiltered, in ascending date, time and id order, fully read into
	 * Record objects.
	 */
	public Record[] getRecordsBetween(String startDate, String endDate){
		Cursor c =queryRecords(startDate,endDate,null,null,null,null,null,null,0,false,false,false,0,null,null,false);
		c.moveToFirst();
		int cnt = c.getCount();
		Record[] rec = new Record[cnt];
		for(int i=0;i<cnt;i++){
			rec[i]=readRecord(c);
			c.moveToNext();
		}
		c.close();
		return rec;
	}
	
	/**
	 * Main record list query over the inclusive date range; the two date placeholders come first
	 * in the arguments.
	 */
	public Cursor queryRecords(String startDate, String endDate,
			List<Integer> paymentIds, List<Integer> categoryIds,
			List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, int sortMode, boolean dateDesc,
			boolean amountDesc, boolean timeDesc, int type,
			String minAmount, String maxAmount, boolean extraOption) {
		
		
	String sql = baseRecordQuery() + 
				
	"record_table.date between ? and ?  ";
		
		// A non-zero type limits the category type and also selects which side the account filter
		// checks.
		if (type != 0) {
			sql += " and category_table.type=" + type + " ";
		}
		
		sql += (buildPaymentFilterByType(paymentIds, false, type));
		
		// extraOption true widens the search text from remarks to all joined names.
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, minAmount, maxAmount, extraOption);
		sql = query.sql;
		
		// sortMode 0 orders by date, 1 by amount_to_main as a number; both break ties by
		// record_time (NULL as '') and then _id. Any other value leaves the order unspecified.
		switch (sortMode) {
			case 0: 
				if (dateDesc) {
					sql += " order by record_table.date desc , ";
				} else {
					sql += " order by record_table.date asc, ";
				}

				if (timeDesc) {
					sql += "ifnull(record_table.record_time,'') desc , record_table._id desc ";
				} else {
					sql += "ifnull(record_table.record_time,'') asc , record_table._id asc ";
				}
				break;
			case 1: 
				if (amountDesc) {
					sql += " order by CAST(record_table.amount_to_main AS REAL) desc, ";
				} else {
					sql += " order by CAST(record_table.amount_to_main AS REAL) asc, ";
				}

				if (timeDesc) {
					sql += "ifnull(record_table.record_time,'') desc , record_table._id desc ";
				} else {
					sql += "ifnull(record_table.record_time,'') asc , record_table._id asc ";
				}

				break;
		}

		return database.rawQuery(sql, concatArrays(new String[]{startDate, endDate}, query.args));
	}
	
	
	/**
	 * Local tables only.
	 */
	public Record getRecord(int id) {
		return getRecordById(id, false);
	}
	
	
	/**
	 * The record with this hash_key, from the shared copies when shared is set; null when none.
	 */
	public Record findRecord(String hashKey, boolean shared) {
		// The first matching row is used when several share the hash key.
		Cursor cursor = queryRows(baseRecordQuery() + "record_table.hash_key = ?", new String[]{hashKey}, shared);
		Record record = null;
		if (cursor.moveToFirst()) {
			record = readRecord(cursor);
		}
		cursor.close();
		return record;
	}

	/**
	 * id is an int written straight into the SQL; null when no row matches.
	 */
	public Record getRecordById(int id, boolean shared) {
		String sql = baseRecordQuery() + "record_table._id = " + id;
		Cursor cursor = queryRows(sql, (String[]) null, shared);
		Record record = null;
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			record=readRecord(cursor);
			cursor.close();
		}
		
		return record;
	}
	
	/**
	 * Per-category absolute expense totals in the range: type 20, plus 30 when includeType30.
	 * Records whose rounded amount is within 0.001 of zero are skipped, and categories with no
	 * remaining records are not returned.
	 */
	public InvoiceRecord[] getCategoryTotals(String startDate, String endDate, boolean includeType30, List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds, List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {

		String sql = "SELECT category_table._id,category_table.category,abs(SUM(record_table.amount_to_main)),category_table.photo_path FROM record_table,category_table WHERE record_table.date BETWEEN ? AND ? AND category_table.type in ( " + 20 + (( includeType30 )? ",30" : "") + " ) AND record_table.category = category_table._id AND abs(round(amount_to_main,2)) > 0.001 ";
		sql = appendStatusFilters(sql, firstStatus, secondStatus);
		// The account filter checks out_payment here and either side again in buildQuery; both
		// must hold.
		sql += buildPaymentFilterByType(paymentIds, false, 20);
		
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
		// The date placeholders come first, so their values lead the arguments.
		sql = query.sql + 
				" GROUP BY record_table.category";
		
		Cursor cursor = database.rawQuery(sql, concatArrays(new String[]{startDate, endDate}, query.args));
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord[] totals = new InvoiceRecord[count];
		InvoiceRecord rec;
		for (int i = 0; i < count; i++) {
			rec = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2) + "", 20,cursor.getString(3),0);

			totals[i] = rec;
			cursor.moveToNext();
		}
		cursor.close();
		return totals;
	}

	/**
	 * Visible categories of one type except SYSTEM, by order_no. type is written as quoted text;
	 * SQLite converts '20' to 20 because the column has INTEGER affinity.
	 */
	public InvoiceRecord[] getCategories(int type) {
		String sql = "SELECT _id,category,photo_path,hash_key FROM category_table WHERE type = '" + type
				+ "' AND category != 'SYSTEM' AND hidden = 0  ORDER BY order_no";
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord[] entries = new InvoiceRecord[count];
		for (int index = 0; index < count; index++) {
			entries[index] = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), type, cursor.getString(2), cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	/**
	 * The where text also carries the ORDER BY, since querySubcategories appends it verbatim.
	 */
	public InvoiceRecord[] getSubcategories(int categoryId) {
		return querySubcategories("id_category = ? AND hidden = 0 ORDER BY order_no,_id", new String[]{"" + categoryId});
	}

	/**
	 * Visible subcategories of every category of the given type.
	 */
	public InvoiceRecord[] getSubcategoriesByType(int type) {
		return querySubcategories("id_category in ( select _id from category_table where type=? ) and hidden = 0 ORDER BY order_no,_id",
				new String[]{"" + type});
	}

	/**
	 * Icon paths get the category_icon/ prefix; a null photo_path stays null.
	 */
	private InvoiceRecord[] querySubcategories(String where, String[] args) {
		String sql = "SELECT _id,subcategory,id_category,photo_path,hash_key FROM subcategory_table WHERE " + where;
		Cursor cursor = database.rawQuery(sql, args);
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord[] entries = new InvoiceRecord[count];
		for (int index = 0; index < count; index++) {
			String photoPath = cursor.getString(3);
			entries[index] = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), toCategoryIconPath(photoPath), cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	// Subcategories ordered by how many records use them, filtered by record kind.
	public InvoiceRecord[] getFrequentSubcategories(int type) {
		String sql = "SELECT subcategory_table._id,subcategory_table.subcategory,subcategory_table.id_category,subcategory_table.photo_path , count(*) cn  FROM record_table,subcategory_table WHERE subcategory_table._id=record_table.sub_category AND subcategory_table.hidden= 0 ";
		// Type 20 keeps records with only an out account, 10 only an in account, 30 both; other
		// types apply no side filter. Results are capped at 1000, most used first, and
		// subcategories never used are not listed.
		if (type == 20) {
			sql = new StringBuilder()
					.append("SELECT subcategory_table._id,subcategory_table.subcategory,subcategory_table.id_category,subcategory_table.photo_path , count(*) cn  FROM record_table,subcategory_table WHERE subcategory_table._id=record_table.sub_category AND subcategory_table.hidden= 0 ")
					.append(" AND ifnull(record_table.out_payment,0)!=0 and ifnull(record_table.in_payment,0)=0 ")
					.toString();
		}
		if (type == 10) {
			sql = sql + " AND ifnull(record_table.out_payment,0)=0 and ifnull(record_table.in_payment,0)!=0 ";
		}
		String query = (type == 30
				? sql + " AND ifnull(record_table.out_payment,0)!=0 and ifnull(record_table.in_payment,0)!=0 " : sql)
				+ " group by subcategory_table._id order by cn desc limit 1000";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord[] entries = new InvoiceRecord[count];
		for (int index = 0; index < count; index++) {
			entries[index] = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), toCategoryIconPath(cursor.getString(3)), null);
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	/**
	 * Hidden subcategories return null.
	 */
	public InvoiceRecord getSubcategory(int id) {
		Cursor cursor = database.rawQuery("SELECT _id,subcategory,id_category,photo_path,hash_key FROM subcategory_table WHERE _id = ? AND hidden = 0 ORDER BY order_no,_id",
				new String[]{"" + id});
		cursor.moveToFirst();
		InvoiceRecord entry = 0 < cursor.getCount()
				? new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), toCategoryIconPath(cursor.getString(3)),
				cursor.getString(4)) : null;
		cursor.close();
		return entry;
	}

	/**
	 * Hidden subcategories return null; the hash key is not re-read, the argument is reused.
	 */
	public InvoiceRecord getSubcategoryByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT _id,subcategory,id_category,photo_path FROM subcategory_table WHERE hash_key = ? AND hidden = 0 ORDER BY order_no,_id",
				new String[]{hashKey});
		cursor.moveToFirst();
		InvoiceRecord entry = 0 < cursor.getCount()
				? new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), toCategoryIconPath(cursor.getString(3)), hashKey) : null;
		cursor.close();
		return entry;
	}

	/**
	 * Three outcomes: no category with that name and type inserts a visible one with order_no
	 * 1000; a hidden one is unhidden and gets the new icon; a visible one shows a toast and
	 * returns false. The same name may exist once per type.
	 */
	public boolean addCategory(String name, int type, String photoPath) {
		boolean added = true;
		int existingId = findCategoryId(name, type);
		ContentValues values = new ContentValues();
		if (existingId == 0) {
			values.put("category", name);
			values.put("type", Integer.valueOf(type));
			values.put("photo_path", photoPath);
			values.put("hidden", Integer.valueOf(0));
			values.put("order_no", Integer.valueOf(1000));
			database.insert("category_table", null, values);
		} else if (isCategoryHidden(existingId)) {
			String where = "_id = " + existingId;
			values.put("hidden", Integer.valueOf(0));
			values.put("photo_path", photoPath);
			database.update("category_table", values, where, null);
		} else {
			postMessage(context.getResources().getString(R.string.db_toast_category_exist));
			added = false;
		}
		return added;
	}

	/**
	 * categoryId 0 returns false silently. Otherwise the same three outcomes as addCategory within
	 * the parent; an empty photo path is stored as NULL on insert but as given when unhiding.
	 */
	public boolean addSubcategory(int categoryId, String name, String photoPath) {
		if (categoryId != 0) {
			ContentValues values = new ContentValues();
			int existingId = findSubcategoryId(categoryId, name);
			if (existingId == 0) {
				values.put("id_category", Integer.valueOf(categoryId));
				values.put("subcategory", name);
				values.put("photo_path", photoPath != null && photoPath.equals("") ? null : photoPath);
				values.put("hidden", Integer.valueOf(0));
				values.put("order_no", Integer.valueOf(1000));
				database.insert("subcategory_table", null, values);
				return true;
			}
			if (isSubcategoryHidden(existingId)) {
				String where = "_id = " + existingId;
				values.put("hidden", Integer.valueOf(0));
				values.put("photo_path", photoPath);
				database.update("subcategory_table", values, where, null);
				return true;
			}
			postMessage(context.getResources().getString(R.string.db_toast_subcategory_exist));
		}
		return false;
	}

	// Creates or unhides the e-invoice category and its carrier subcategories.
	public boolean ensureEinvoiceCategory() {
		// Keyed by the fixed hash key CATEGORY_EINVOICE, not by name, so renaming the category
		// does not create a second one. Returns false in every case.
		InvoiceRecord entry = getCategoryByHashKey("CATEGORY_EINVOICE");
		if (entry == null) {
			ContentValues values = new ContentValues();
			values.put("category", "\u96fb\u5b50\u767c\u7968");
			values.put("hash_key", "CATEGORY_EINVOICE");
			values.put("type", Integer.valueOf(20));
			values.put("photo_path", "category_icon/einvoice.png");
			values.put("hidden", Integer.valueOf(0));
			values.put("order_no", Integer.valueOf(1000));
			database.insertOrThrow("category_table", null, values);
			// Read back to get the new row's _id for its two subcategories.
			InvoiceRecord created = getCategoryByHashKey("CATEGORY_EINVOICE");
			ensureEinvoiceSubcategory(created.getSerial(), PaymentSubcategory.PHONE_BAR_CODE);
			ensureEinvoiceSubcategory(created.getSerial(), PaymentSubcategory.EASY_CARD);
		} else {
			if (isCategoryHiddenByHashKey("CATEGORY_EINVOICE")) {
				String where = "hash_key = '" + entry.getMemo() + "'";
				ContentValues values = new ContentValues();
				values.put("hidden", Integer.valueOf(0));
				database.update("category_table", values, where, null);
			}
			ensureEinvoiceSubcategory(entry.getSerial(), PaymentSubcategory.PHONE_BAR_CODE);
			ensureEinvoiceSubcategory(entry.getSerial(), PaymentSubcategory.EASY_CARD);
		}
		return false;
	}

	/**
	 * A carrier subcategory, keyed by getKey() and labelled getLabel(), is inserted when no
	 * visible row has that key; the id used for unhiding is looked up by label within the
	 * category.
	 */
	private void ensureEinvoiceSubcategory(int categoryId, PaymentSubcategory carrier) {
		int subcategoryId = findSubcategoryId(categoryId, carrier.getLabel());
		boolean missing = getSubcategoryByHashKey(carrier.getKey()) == null;
		String hashKey = carrier.getKey();
		if (missing) {
			ContentValues values = new ContentValues();
			values.put("id_category", Integer.valueOf(categoryId));
			values.put("subcategory", carrier.getLabel());
			values.put("hash_key", hashKey);
			values.put("hidden", Integer.valueOf(0));
			values.put("order_no", Integer.valueOf(1000));
			database.insertOrThrow("subcategory_table", null, values);
		} else if (isSubcategoryHiddenByHashKey(hashKey)) {
			String where = "_id = " + subcategoryId;
			ContentValues values = new ContentValues();
			values.put("hidden", Integer.valueOf(0));
			database.update("subcategory_table", values, where, null);
		}
	}

	/**
	 * Expects a row with this key: on an empty cursor getInt throws.
	 */
	private boolean isCategoryHiddenByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT hidden FROM category_table WHERE hash_key = ?", new String[]{hashKey});
		cursor.moveToFirst();
		int hidden = cursor.getInt(0);
		cursor.close();
		return hidden != 0;
	}

	/**
	 * Expects a row with this key: on an empty cursor getInt throws.
	 */
	private boolean isSubcategoryHiddenByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT hidden FROM subcategory_table WHERE hash_key = ?", new String[]{hashKey});
		cursor.moveToFirst();
		int hidden = cursor.getInt(0);
		cursor.close();
		return hidden != 0;
	}

	// Hides a category that is still in use, otherwise deletes it with its subcategories.
	public void deleteCategory(int id) {
		String where = "_id = " + id;
		if (hasCategoryRecords(id)) {
			ContentValues values = new ContentValues();
			values.put("hidden", Integer.valueOf(1));
			database.update("category_table", values, where, null);
		} else {
			// Subcategories go one at a time through archiveDeleted, so each synced one is logged
			// in delete_table before removal.
			InvoiceRecord[] subcategories = getSubcategories(id);
			int length = subcategories.length;
			for (int index = 0; index < length; index++) {
				archiveDeleted("hash_key", "subcategory_table", "_id = " + subcategories[index].getSerial(), (String[]) null);
			}
			archiveDeleted("hash_key", "category_table", where, (String[]) null);
		}
	}

	/**
	 * Null keys are ignored.
	 */
	public void deleteImage(String hashKey) {
		if (hashKey != null) {
			archiveDeleted("hash_key", "image_table", "hash_key = ?", new String[]{hashKey});
		}
	}

	/**
	 * The image's own hash key doubles as its file name; order_no is 1, and update_time and
	 * local_update_time get the same instant, which is the condition listLocalImages checks.
	 */
	public void insertImage(String hashKey, String recordHashKey) {
		database.execSQL("insert into image_table( hash_key,record_hash_key,file_name,order_no,update_time,local_update_time) values(?,?,?,1, (datetime('now','localtime')) , (datetime('now','localtime')) )",
				new String[]{hashKey, recordHashKey, hashKey});
	}

	/**
	 * Images with a url whose update_time is later than local_update_time by
	 * DateTimeUtils.isAfter; syncFromServer and syncDownloadOnly queue them for download.
	 */
	private List<TransferItem> listUnsyncedImages() throws ParseException {
		Cursor cursor = database.rawQuery("SELECT url,local_update_time,update_time,hash_key FROM image_table", null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		List<TransferItem> list = new ArrayList<>();
		for (int index = 0; index < count; index++) {
			String url = cursor.getString(0);
			String localUpdate = cursor.getString(1);
			String serverUpdate = cursor.getString(2);
			String hashKey = cursor.getString(3);
			// ParseException from the date comparison propagates to the caller.
			if (url != null && DateTimeUtils.isAfter(serverUpdate, localUpdate)) {
				list.add(new TransferItem(hashKey, url, accountName));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	// Newest synced images, up to the given limit minus the images already counted.
	private List<TransferItem> listLocalImages(String baseUrl, int limit) {
		int imageCount = countImages();
		List<TransferItem> list;
		// The cap counts images that already have a url: with limit 50 and 45 of those, at most 5
		// rows are scanned. Only rows whose local and server times are equal are listed, and
		// skipped rows still use up the cap. The callers pass the user as baseUrl and maxMonths as
		// limit.
		if (imageCount >= limit) {
			list = Collections.emptyList();
		} else {
			Cursor cursor = database.rawQuery("SELECT url,local_update_time,update_time,hash_key FROM image_table ORDER BY local_update_time desc",
					null);
			cursor.moveToFirst();
			int count = cursor.getCount();
			list = new ArrayList<>();
			for (int index = 0; index < count && index < limit - imageCount; index++) {
				cursor.getString(0);
				String localUpdate = cursor.getString(1);
				String serverUpdate = cursor.getString(2);
				String hashKey = cursor.getString(3);
				if (localUpdate != null && localUpdate.equals(serverUpdate)) {
					list.add(new TransferItem(hashKey, ImageUrls.buildImageUrl(baseUrl, hashKey), accountName));
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Hidden rows included; null when the id is unknown.
	 */
	public InvoiceRecord getCategory(int id) {
		Cursor cursor = database.rawQuery("SELECT _id,category,type,photo_path,hash_key FROM category_table WHERE _id=? ",
				new String[]{"" + id});
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord entry = null;
		for (int index = 0; index < count; index++) {
			entry = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
					cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return entry;
	}

	/**
	 * Hidden rows included; with duplicate keys the last row read wins, and null comes back when
	 * none matches.
	 */
	public InvoiceRecord getCategoryByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT _id,category,type,photo_path FROM category_table WHERE hash_key=? ",
				new String[]{hashKey});
		cursor.moveToFirst();
		int count = cursor.getCount();
		InvoiceRecord entry = null;
		for (int index = 0; index < count; index++) {
			entry = new InvoiceRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), hashKey);
			cursor.moveToNext();
		}
		cursor.close();
		return entry;
	}

	/**
	 * Id 0 is ignored; a subcategory still used by records is only hidden, an unused one is
	 * archived and deleted.
	 */
	public void deleteSubcategory(int id) {
		if (id != 0) {
			String where = "_id = " + id;
			if (hasSubCategoryRecords(id)) {
				ContentValues values = new ContentValues();
				values.put("hidden", Integer.valueOf(1));
				database.update("subcategory_table", values, where, null);
			} else {
				archiveDeleted("hash_key", "subcategory_table", where, (String[]) null);
			}
		}
	}

	// Renames a category; an existing category with the new name and type is merged into it.
	public void updateCategory(String name, int type, int id, String oldName, int oldType) {
		if (type != oldType || !name.equals(oldName)) {
			ContentValues values = new ContentValues();
			int existingId = findCategoryId(name, type);
			// Merge case: the other category's records and subcategories move onto id, then the
			// now unused category is deleted outright, since hasCategoryRecords is false for it.
			if (existingId != 0) {
				values.clear();
				values.put("category", Integer.valueOf(id));
				String recordWhere = "category = " + existingId;
				database.update("record_table", values, recordWhere, null);
				values.clear();
				values.put("id_category", Integer.valueOf(id));
				String subcategoryWhere = "id_category = " + existingId;
				database.update("subcategory_table", values, subcategoryWhere, null);
				deleteCategory(existingId);
			}
			values.clear();
			values.put("category", name);
			values.put("type", Integer.valueOf(type));
			String where = "_id = " + id;
			database.update("category_table", values, where, null);
		}
	}

	/**
	 * Archives records by category, then by each visible subcategory; the second pass only finds
	 * records whose subcategory belongs here but whose category column differs.
	 */
	public void deleteCategoryRecords(int categoryId) {
		if (categoryId != 0) {
			archiveDeleted("hash_key", "record_table", "category = " + categoryId, (String[]) null);
			// Only visible subcategories are returned here.
			InvoiceRecord[] subcategories = getSubcategories(categoryId);
			int length = subcategories.length;
			for (int index = 0; index < length; index++) {
				archiveDeleted("hash_key", "record_table", "sub_category=" + subcategories[index].getSerial(), (String[]) null);
			}
		}
	}

	public void setCategoryPhoto(String photoPath, int id) {
		ContentValues values = new ContentValues();
		values.put("photo_path", photoPath);
		database.update("category_table", values, "_id = ? ", new String[]{"" + id});
	}

	/**
	 * True when at least one row has column equal to value; table and column are written into the
	 * SQL, value is bound.
	 */
	private boolean exists(String table, String column, String value) {
		boolean found = true;
		String sql = " select count(*) from " + table + " where " + column + " =? ";
		Cursor cursor = database.rawQuery(sql, new String[]{value});
		cursor.moveToFirst();
		int count = cursor.getCount();
		int matches = 0;
		for (int index = 0; index < count; index++) {
			matches = cursor.getInt(0);
		}
		cursor.close();
		return matches <= 0 ? false : found;
	}

	// Moves a subcategory to another category; a same-named subcategory there is merged into it.
	public void updateSubcategory(InvoiceRecord original, InvoiceRecord updated) {
		// getQuantity holds the parent category id, getSerial the subcategory id, getTitle the
		// name and getDescription the icon path. Both categories must exist, otherwise nothing
		// changes.
		int newCategoryId = updated.getQuantity();
		int oldCategoryId = original.getQuantity();
		updated.getQuantity();
		original.getQuantity();
		String name = updated.getTitle();
		original.getTitle();
		original.getDescription();
		updated.getDescription();
		boolean newCategoryExists = exists("category_table", "_id", "" + newCategoryId);
		boolean oldCategoryExists = exists("category_table", "_id", "" + oldCategoryId);
		if (newCategoryExists && oldCategoryExists) {
			ContentValues values = new ContentValues();
			int duplicateId = findSubcategoryId(newCategoryId, updated.getTitle());
			int subcategoryId = original.getSerial();
			// A same-named subcategory in the target, other than this one, hands its records over
			// and is then deleted; deleteSubcategory finds it unused and removes it.
			if (duplicateId != 0 && duplicateId != subcategoryId) {
				try {
					values.clear();
					values.put("sub_category", Integer.valueOf(subcategoryId));
					String where = "sub_category = " + duplicateId;
					database.update("record_table", values, where, null);
					deleteSubcategory(duplicateId);
				} catch (Exception e) {
					Log.e("modifyOneSubcategory", e.toString());
				}
			}
			values.clear();
			values.put("id_category", Integer.valueOf(newCategoryId));
			values.put("subcategory", name);
			String where = "_id = " + subcategoryId;
			if (updated.getDescription() != null) {
				values.put("photo_path", updated.getDescription());
			} else {
				values.putNull("photo_path");
			}
			database.update("subcategory_table", values, where, null);
			// Every record using this subcategory moves to the new category as well, so a record's
			// category and subcategory stay consistent.
			values.clear();
			values.put("category", Integer.valueOf(newCategoryId));
			String recordWhere = "sub_category = " + subcategoryId;
			database.update("record_table", values, recordWhere, null);
		}
	}

	public void deleteSubcategoryRecords(int subcategoryId) {
		if (subcategoryId != 0) {
			archiveDeleted("hash_key", "record_table", "sub_category = " + subcategoryId, (String[]) null);
		}
	}

	/**
	 * Appends the currency to the enabled list: sequence_status becomes the current maximum plus
	 * one, so with 0 (main), 1 and 2 in use it gets 3.
	 */
	public void enableCurrency(String code) {
		ContentValues values = new ContentValues();
		Cursor cursor = database.rawQuery("SELECT MAX(sequence_status) FROM currency_table", null);
		cursor.moveToFirst();
		values.put("sequence_status", Integer.valueOf(cursor.getInt(0) + 1));
		cursor.close();
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	/**
	 * The stored rate is MoneyUtils.divideToPlain(base rate, rate), the same conversion
	 * queryCurrencies applies when reading; null arguments leave their column unchanged.
	 */
	public void updateCurrency(String code, String rate, String remark) {
		ContentValues values = new ContentValues();
		if (rate != null) {
			values.put("rate", MoneyUtils.divideToPlain(RecordSyncDb.getBaseRate(getDatabase()), rate));
		}
		if (remark != null) {
			values.put("currency_remark", remark);
		}
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	/**
	 * -1 is the value queryCurrencies treats as disabled.
	 */
	public void disableCurrency(String code) {
		ContentValues values = new ContentValues();
		values.put("sequence_status", Integer.valueOf(-1));
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	/**
	 * Every currency, ordered by code.
	 */
	public ApiRequestParams[] getAllCurrencies() {
		return queryCurrencies(-2);
	}

	/**
	 * Records already in the main currency get amount_to_main copied from mount where the two
	 * differ; getEndpoint of the default currency holds its code here.
	 */
	private void fixRecordAmounts() {
		ApiRequestParams currency = RecordSyncDb.getDefaultCurrency(database);
		if (currency != null) {
			String sql = " update record_table set amount_to_main=mount where currency_code='" + currency.getEndpoint()
					+ "' AND mount!=amount_to_main";
			database.execSQL(sql);
		}
	}

	public ApiRequestParams[] getEnabledCurrencies() {
		return queryCurrencies(1);
	}

	public ApiRequestParams[] getDisabledCurrencies() {
		return queryCurrencies(-1);
	}

	// -2: all currencies, -1: disabled ones, 1: enabled ones in their order.
	private ApiRequestParams[] queryCurrencies(int filter) {
		// Each result carries the stored rate and divideToPlain(base rate, rate). sequence_status
		// 0 marks the main currency, so the enabled list (> 0) leaves it out; any other filter
		// value lists all rows unordered.
		String baseRate = RecordSyncDb.getBaseRate(getDatabase());
		String sql = "SELECT currency_code,rate,currency_remark,flag_path FROM currency_table";
		switch (filter) {
			case -2:
				sql = new StringBuilder()
						.append("SELECT currency_code,rate,currency_remark,flag_path FROM currency_table")
						.append(" ORDER BY currency_code ASC").toString();
				break;
			case -1:
				sql = new StringBuilder()
						.append("SELECT currency_code,rate,currency_remark,flag_path FROM currency_table")
						.append(" WHERE ").append("sequence_status").append(" = ").append(-1).append(" ORDER BY ")
						.append("currency_code").append(" ASC").toString();
				break;
			case 1:
				sql = new StringBuilder()
						.append("SELECT currency_code,rate,currency_remark,flag_path FROM currency_table")
						.append(" WHERE ").append("sequence_status").append(" > ").append(0).append(" ORDER BY ")
						.append("sequence_status").append(" ASC").toString();
				break;
			default:
				break;
		}
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		ApiRequestParams[] currencies = new ApiRequestParams[count];
		for (int index = 0; index < count; index++) {
			String rate = cursor.getString(1);
			currencies[index] = new ApiRequestParams(cursor.getString(0), rate, MoneyUtils.divideToPlain(baseRate, rate), cursor.getString(2), cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();
		return currencies;
	}

	/**
	 * Gives this currency sequence_status 0 without moving the current main one;
	 * changeMainCurrency does both, then reloads defaults.
	 */
	public void markMainCurrency(String code) {
		String sql = "update currency_table set sequence_status=0,update_time=update_time where currency_code = ?";
		database.execSQL(sql, new Object[]{code});
		RecordSyncDb.initDefaultCurrency(getDatabase());
	}

	// Makes the given currency the main one and converts the stored records to it.
	public void changeMainCurrency(String code) {
		// MoneyUtils.currencyCode is set first because convertAmounts below reads it as the new
		// code.
		MoneyUtils.currencyCode = code;
		ApiRequestParams previous = RecordSyncDb.getDefaultCurrency(database);
		new ContentValues();
		database.beginTransaction();
		try {
			// Inside one transaction the previous main currency (status 0) moves to the end of the
			// enabled list and the new one gets 0.
			if (previous != null) {
				Cursor cursor = database.rawQuery("SELECT MAX(sequence_status) FROM currency_table", null);
				cursor.moveToFirst();
				int nextStatus = cursor.getInt(0) + 1;
				cursor.close();
				String sql = "update currency_table set sequence_status=" + nextStatus
						+ " , update_time=update_time  where sequence_status = 0";
				database.execSQL(sql);
			}
			String sql = "update currency_table set sequence_status=0 , update_time=update_time  where currency_code = ?";
			database.execSQL(sql, new Object[]{code});
			RecordSyncDb.initDefaultCurrency(getDatabase());
			// Stored amounts are converted from the previous main currency to the new one; with no
			// previous main currency nothing is converted.
			if (previous != null)
				RecordSyncDb.convertAmounts(database, MoneyUtils.currencyCode, previous.getEndpoint(), RecordSyncDb.getBaseRate(getDatabase()));
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns the id of the account with this exact name, hidden rows included: new rows are
	 * visible with order_no 1000. Field mapping: quantity is kind, itemCode total, stock
	 * out_total, sequence pay_date, price bill_date, unit remark, spec currency_code, total
	 * user_id.
	 */
	public int addPayment(InvoiceDetail payment) {
		int id = findPaymentIdStrict(payment.itemName);
		ContentValues values = new ContentValues();
		if (id == 0) {
			values.put("kind", Integer.valueOf(payment.quantity));
			values.put("payment_name", payment.itemName);
			values.put("total", payment.itemCode);
			values.put("hidden", Integer.valueOf(0));
			// Zero numbers become NULL for out_total, pay_date and bill_date; user_id is stored
			// only when positive.
			if (payment.stock == 0) {
				values.putNull("out_total");
			} else {
				values.put("out_total", Integer.valueOf(payment.stock));
			}
			if (payment.sequence == 0) {
				values.putNull("pay_date");
			} else {
				values.put("pay_date", Integer.valueOf(payment.sequence));
			}
			if (payment.price == 0) {
				values.putNull("bill_date");
			} else {
				values.put("bill_date", Integer.valueOf(payment.price));
			}
			if (payment.unit == null) {
				values.putNull("remark");
			} else {
				values.put("remark", payment.unit);
			}
			values.put("order_no", Integer.valueOf(1000));
			if (payment.spec != null) {
				values.put("currency_code", payment.spec);
			}
			if (payment.total > 0) {
				values.put("user_id", Integer.valueOf(payment.total));
			}
			database.insert("payment_table", null, values);
			id = findPaymentIdStrict(payment.itemName);
		} else if (isPaymentHidden(id)) {
			String sql = "update payment_table set hidden=0,kind=" + payment.quantity
					+ ",update_time=(datetime('now','localtime')) where _id = " + id;
			database.execSQL(sql);
		} else {
			postMessage(context.getResources().getString(R.string.db_toast_payment_exist));
		}
		return id;
	}

	// Hides a payment that is still referenced, otherwise deletes it.
	public void deletePayment(int id) {
		String where = "_id = " + id;
		if (!hasInPaymentRecords(id) && !hasOutPaymentRecords(id)) {
			archiveDeleted("hash_key", "payment_table", where, (String[]) null);
		} else {
			String sql = "update payment_table set hidden=1,update_time=(datetime('now','localtime')) where _id = " + id;
			database.execSQL(sql);
		}
	}

	/**
	 * Id 0 is ignored; records on either side are archived.
	 */
	public void deletePaymentRecords(int id) {
		if (id != 0) {
			archiveDeleted("hash_key", "record_table", "in_payment = " + id + " OR out_payment = " + id, (String[]) null);
		}
	}

    /**
     * hidden true erases the payee's records and then the payee; hidden false keeps records and
     * only hides a payee that has them, deleting an unused one. Always returns 0.
     */
    public int togglePayeeHidden(int payeeId, boolean hidden) {
        if (payeeId != 0) {
            String sql = "SELECT count(*)  FROM record_table WHERE payee = " + payeeId;
            Cursor c = database.rawQuery(sql, null);
            c.moveToFirst();
            int referenced = c.getInt(0);
            c.close();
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

    /**
     * Visible projects by order_no as columns _id, project_name; a non-empty keyword adds a bound
     * substring LIKE.
     */
    public Cursor queryProjects(String keyword) {
        String columns = "SELECT _id,project_name FROM project_table WHERE hidden = 0 ";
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

    /**
     * Returns null when the query fails; TimestampedText carries the project id in its timestamp
     * slot.
     */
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

    /**
     * Visible payees by order_no as columns _id, payee_name, type; a non-empty keyword adds a
     * bound substring LIKE.
     */
    public Cursor queryPayees(String keyword) {
        String columns = "SELECT _id,payee_name,type FROM payee_table WHERE hidden = 0 ";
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

    /**
     * period is used as the category id and project as the subcategory id; visible payees used by
     * such records are listed, and byAmountSumFirst puts name order ahead of the count.
     */
    public Cursor queryPayeesByCategory(int period, int project, boolean byAmountSumFirst) {
        String columns = "SELECT _id,payee_name,type, count(*) count FROM payee_table WHERE hidden = 0 AND _id in (  SELECT payee FROM record_table WHERE category=" + period + " AND sub_category=" + project + ")  GROUP BY 1,2,3 ORDER BY " + (byAmountSumFirst ? " payee_name asc , " : "") + " count(*) desc ";
        String[] params = null;
        return database.rawQuery(columns, params);
    }

    /**
     * Same as queryPayeesByCategory for projects: period is the category id, project the
     * subcategory id.
     */
    public Cursor queryProjectsByCategory(int period, int project, boolean byAmountSumFirst) {
        String columns = "SELECT _id,project_name, count(*) count FROM project_table WHERE hidden = 0 AND _id in (  SELECT project FROM record_table WHERE category=" + period + " AND sub_category=" + project + ")  GROUP BY 1,2 ORDER BY " + (byAmountSumFirst ? " project_name asc , " : "") + " count(*) desc ";
        String[] params = null;
        return database.rawQuery(columns, params);
    }

    /**
     * Returns null when the query fails.
     */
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

    /**
     * Exact name within the type, hidden rows included; 0 when none.
     */
    public int findCategoryId(String categoryName, int categoryType) {
        return queryCategoryId(categoryName, categoryType, false);
    }

    /**
     * includeHidden is passed to queryRows, where true runs the lookup on shared_category_table;
     * hidden is never filtered here.
     */
    private int queryCategoryId(String categoryName, int categoryType, boolean includeHidden) {
        String sql = "SELECT _id FROM category_table WHERE category = ? AND type = " + categoryType;
        Cursor cursor = queryRows(sql, new String[]{categoryName}, includeHidden);
        cursor.moveToFirst();
        int result = cursor.getCount() != 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * Exact name within the parent, hidden rows included; 0 when none.
     */
    public int findSubcategoryId(int parentCategoryId, String subcategoryName) {
        return querySubcategoryId(parentCategoryId, subcategoryName, false);
    }

    /**
     * includeHidden switches to the shared tables through queryRows, as in queryCategoryId.
     */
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
     * Hidden accounts included.
     */
    private int findPaymentIdStrict(String name) {
        return queryPaymentId("payment_table", name, true);
    }

    /**
     * includeHidden false limits the match to visible accounts.
     */
    public int findPaymentId(String name, boolean includeHidden) {
        return queryPaymentId("payment_table", name, includeHidden);
    }

    /**
     * First match's _id by exact name, 0 when none.
     */
    private int queryPaymentId(String table, String name, boolean includeHidden) {
        String sql = "SELECT _id FROM " + table + " WHERE payment_name = ? ";
        if (!includeHidden) {
            sql = sql + " AND hidden = 0";
        }
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        cursor.moveToFirst();
        int result = cursor.getCount() != 0 ? cursor.getInt(0) : 0;
        cursor.close();
        return result;
    }

    /**
     * column comes from fixed names in the callers; any matching row makes it true.
     */
    private boolean hasRecordsWith(String column, int id) {
        String sql = "SELECT _id FROM record_table WHERE " + column + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        int existing = cursor.getCount();
        cursor.close();
        return existing != 0;
    }

    /**
     * Used to decide between hiding and deleting a category.
     */
    private boolean hasCategoryRecords(int categoryId) {
        return hasRecordsWith("category", categoryId);
    }

    private boolean hasSubCategoryRecords(int subcategoryId) {
        return hasRecordsWith("sub_category", subcategoryId);
    }

    public boolean hasInPaymentRecords(int paymentId) {
        return hasRecordsWith("in_payment", paymentId);
    }

    public boolean hasOutPaymentRecords(int paymentId) {
        return hasRecordsWith("out_payment", paymentId);
    }

    /**
     * Reads field as text and treats anything but '0' as set; a missing row or a NULL value makes
     * it throw, so callers pass ids they have already found.
     */
    private boolean isFlagSet(String field, String table, String idColumn, int id) {
        String sql = "SELECT " + field + " FROM " + table + " WHERE " + idColumn + " = " + id;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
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

    /**
     * Keeps a non-zero id and returns the new rowid, or -1 when the row is rejected.
     */
    public long insertPeriod(PeriodInfo period) {
        ContentValues values = new ContentValues();
        if (period.getId() != 0) {
            values.put("_id", period.getId());
        }
        values.put("start_date", period.getStartDate());
        // An empty or non-positive end date is stored as NULL, an open-ended repeat.
        if (period.getEndDate() == null || period.getEndDate().equals("") || MoneyUtils.parseIntSafe(period.getEndDate()) <= 0) {
            values.putNull("end_date");
        } else {
            values.put("end_date", period.getEndDate());
        }
        // A missing update date falls back to the start date, so expansion resumes from the start.
        if (period.getUpdateDate() == null || period.getUpdateDate().equals("") || MoneyUtils.parseIntSafe(period.getUpdateDate()) <= 0) {
            values.put("update_date", period.getStartDate());
        } else {
            values.put("update_date", period.getUpdateDate());
        }
        values.put("period_num", period.getPeriodNum());
        values.put("period_type", period.getPeriodType());
        return database.insert("period_table", null, values);
    }

    /**
     * Records are detached first so none keeps pointing at the removed period; returns the period
     * rows deleted.
     */
    public int deletePeriod(int periodId) {
        ContentValues values = new ContentValues();
        values.putNull("period");
        String recordClause = "period = " + periodId;
        database.update("record_table", values, recordClause, null);
        String periodClause = "_id = " + periodId;
        return archiveDeleted("hash_key", "period_table", periodClause, null);
    }

    /**
     * With startDate only occurrences after that date go and the period row stays; without it
     * every occurrence and the period row go. Totals are then rebuilt over all dates, and the
     * count returned is the period rows removed in the second case.
     */
    public int deletePeriodRecords(int periodId, String startDate) {
        String clause = "period = " + periodId;
        if (startDate != null) {
            clause = clause + " AND date > '" + startDate + "'";
        }
        int deleted = archiveDeleted("hash_key", "record_table", clause, null);
        if (startDate == null) {
            deleted = archiveDeleted("hash_key", "period_table", "_id = " + periodId, null);
        }
        recalculateTotals(true);
        return deleted;
    }

    /**
     * Deletes the records whose ids sit in the fee column of this period's records. The leading 0
     * keeps the IN list valid when there are none; fees 12 and 15 give '_id IN ( 0 ,12,15 ) '.
     */
    public int deleteFeeRecords(int periodId, String afterDate) {
        String sql = "SELECT fee FROM record_table WHERE period = " + periodId;
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int rowCount = cursor.getCount();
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

    /**
     * Moves the period's start to its earliest remaining record date, or deletes the period when
     * none remain; returns the rows deleted, 0 after an update.
     */
    public int refreshPeriodStart(int periodId) {
        int deleted = 0;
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
            values.put("start_date", minDate);
            String clause = "_id = " + periodId;
            database.update("period_table", values, clause, null);
        }
        return deleted;
    }

    /**
     * Same defaults as insertPeriod, except that a non-positive end date is stored as given rather
     * than as NULL.
     */
    public int updatePeriod(int periodId, PeriodInfo period) {
        ContentValues values = new ContentValues();
        values.put("start_date", period.getStartDate());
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

    /**
     * Null when no period has this id.
     */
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
            // PeriodInfo takes the update date before the end date, unlike the select order.
            result = new PeriodInfo(jid, start, updated, end, type, num);
            cursor.close();
        }
        return result;
    }

    /**
     * Selects each recurring record that is its period's first occurrence (record date equals
     * start date) while the period is open: end_date NULL, or after update_date (and, with
     * fromDate, on or after it). Dates compare as quoted text.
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
        // update_date, the last occurrence generated, must be NULL or before toDate, otherwise
        // nothing is left to expand.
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
            result[i] = new Record(amount, main, start, sub, ppid, inId, outId, category, code, note, period, fee, project, payee);
            result[i].setId(rid);
            result[i].setInPaymentNote(hash);
            result[i].setTag(inc);
            result[i].setCategoryCode(vin);
            result[i].setLabel(vot);
            result[i].setMemo(vout);
            result[i].setFlags(tid);
            // Type comes from the accounts set: out only 20, in only 10, both 30.
            if (outId > 0) {
                result[i].setType(20);
            }
            if (inId > 0) {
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

    /**
     * Casts values as recordToValues stores them: Integer for ids and status, Long for project and
     * payee, String for amounts and text; category, sub_category and status are always cast, so
     * they must be present.
     */
    private void bulkInsertRecords(List<ContentValues> rows) {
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
        // All rows go in one transaction; any error is logged and the whole batch rolls back.
        database.beginTransaction();
        try {
            int total = rows.size();
            for (int i = 0; i < total; i++) {
                inserter.prepareForInsert();
                ContentValues v = rows.get(i);
                if (v.get("_id") != null) {
                    inserter.bind(colId, ((Integer) v.get("_id")).intValue());
                }
                inserter.bind(colDate, (String) v.get("date"));
                inserter.bind(colMount, (String) v.get("mount"));
                inserter.bind(colMainAmount, (String) v.get("amount_to_main"));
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

    /**
     * Same column mapping as saveRecord without name resolution, so ids must already be set; zero
     * ids and null currency fields are left out and those columns stay NULL.
     */
    private ContentValues recordToValues(Record record) {
        ContentValues values = new ContentValues();
        if (record.getId() != 0) {
            values.put("_id", record.getId());
        }
        values.put("date", record.getDate());
        values.put("mount", record.getAmount());
        values.put("amount_to_main", record.getAmountToMain());
        values.put("category", record.getCategoryId());
        values.put("sub_category", record.getSubcategoryId());
        if (record.getInPaymentId() != 0) {
            values.put("in_payment", record.getInPaymentId());
        }
        if (record.getOutPaymentId() != 0) {
            values.put("out_payment", record.getOutPaymentId());
        }
        if (record.getAccountId() != 0) {
            values.put("period", record.getAccountId());
        }
        values.put("currency_code", record.getCurrencyCode());
        values.put("remark", record.getRemark());
        if (record.getTypeCode() != 0) {
            values.put("fee", record.getTypeCode());
        }
        if (record.getStartTime() != 0L) {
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

    /**
     * Materializes recurring records up to today: each open period's template is expanded into
     * dated rows with new ids while the period update dates advance, then all rows are inserted
     * together. Returns the row count.
     */
    public int insertAllRecords() {
        String today = MoneyUtils.todayYyyyMmdd();
        Record[] records = queryPeriodRecords(null, today);
        List<ContentValues> rows = new ArrayList<>();
        // Start '0' parses to 0, so no occurrence lies before the range and every step after the
        // last update date is produced.
        appendRecordRows(rows, records, "0", today, true);
        bulkInsertRecords(rows);
        return rows.size();
    }

    /**
     * Expands one record's repeats up to today and applies totals; the record must carry a period,
     * since expandRepeats reads getPaymentMethod() unconditionally.
     */
    public int insertSingleRecord(int recordId, String today) {
        int written = 0;
        Record record = getRecord(recordId);
        if (record != null) {
            Record[] records = new Record[]{ record };
            List<ContentValues> rows = new ArrayList<>();
            appendRecordRows(rows, records, "0", today, true);
            bulkInsertRecords(rows);
            updatePaymentTotals(record, false);
            written = rows.size();
        }
        return written;
    }

    /**
     * Sets valueColumn per key in one transaction and touches update_time; lists of different
     * sizes do nothing.
     */
    public void updateColumnsByKeys(String table, String keyColumn, List<String> keys, String valueColumn, List<Integer> values) {
        if (values.size() != keys.size()) {
            return;
        }
        database.beginTransaction();
        try {
            for (int i = 0; i < keys.size(); i++) {
                // Keys are written unquoted, so they must be numbers or already-quoted SQL
                // literals.
                String sql = "update " + table + " set update_time= (datetime('now','localtime')), " + valueColumn + "=" + String.valueOf(values.get(i)) + " where " + keyColumn + " = " + keys.get(i);
                database.execSQL(sql);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Previews occurrences of recurring records in fromDate..beforeDate without writing anything.
     */
    public List<Record> queryRecordsForPeriod(String fromDate, String beforeDate, List<Integer> projectIds, List<Integer> payeeIds, List<Integer> flagIds, String noteFilter, List<Integer> fromCategoryIds, List<Integer> toCategoryIds) {
        List<Record> output = new ArrayList<>();
        Record[] periodRecords = queryPeriodRecords(fromDate, beforeDate);
        if (periodRecords.length > 0) {
            List<Integer> recordIds = new ArrayList<>();
            for (Record item : periodRecords) {
                recordIds.add(item.getId());
            }
            // Filters reach queryTransactions by position: projectIds as accounts, payeeIds as
            // categories, flagIds as subcategories, noteFilter as search text, fromCategoryIds as
            // projects, toCategoryIds as payees.
            Record[] baseRecords = queryTransactions(recordIds, projectIds, payeeIds, flagIds, noteFilter, fromCategoryIds, toCategoryIds);
            // The same first three lists and the note filter are applied to linked records in
            // findLinkedTransaction.
            expandRepeats(output, baseRecords, fromDate, beforeDate, false, projectIds, payeeIds, flagIds, noteFilter);
            // Up to 200 results are sorted with quickSort; larger lists keep generation order.
            if (output.size() <= 200) {
                MoneyUtils.quickSort(output, 0, output.size() - 1);
            }
        }
        return output;
    }

    /**
     * isBulkInsert true makes expandRepeats emit ContentValues and advance the period rows; the
     * argument called unused is the range start.
     */
    private void appendRecordRows(List target, Record[] src, String unused, String fallbackDate, boolean isBulkInsert) {
        expandRepeats(target, src, unused, fallbackDate, isBulkInsert, null, null, null, null);
    }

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
     * Expands repeating records into one record per occurrence between startDate and endDate.
     */
    private void expandRepeats(List results, Record[] records, String startDate,
                               String endDate, boolean isSync, List<Integer> projectIds,
                               List<Integer> categoryIds, List<Integer> payees, String remarkFilters) {
        // Ids for generated rows start at the current maximum _id plus one and rise per row; in
        // sync mode they become the inserted rows' _id.
        int nextRecordId = MoneyUtils.parseIntSafe(nextRecordId());
        String[] splitRemarks = null;
        if (remarkFilters != null) {
            splitRemarks = remarkFilters.split(" +");
        }
        for (Record record : records) {
            // currentDate is the range start. kind is the period type: 0 days, 1 weeks, 2 months,
            // any other value years; step, the interval, is raised to at least 1.
            int currentDate = MoneyUtils.parseIntSafe(startDate);
            PeriodInfo periodic2 = record.getPaymentMethod();
            int kind = periodic2.getPeriodType();
            int step = periodic2.getPeriodNum();
            String remark = record.getInPaymentNote();
            // New hash keys are the template key's first 32 characters plus '_' and the occurrence
            // date, giving each occurrence its own stable key.
            String simpleRemark = remark.substring(0, remark.length() > 32 ? 32 : remark.length());
            if (step < 1) step = 1;
            int currendPeri2_key = MoneyUtils.parseIntSafe(periodic2.getUpdateDate());
            int repeatStart = MoneyUtils.parseIntSafe(periodic2.getStartDate());
            int repeatEnd = MoneyUtils.parseIntSafe(periodic2.getEndDate());
            int convertedEnd = MoneyUtils.parseIntSafe(endDate);
            // Expansion resumes from update_date when set, the last occurrence already produced,
            // else from the start date; the first computed date is one step later, so the resume
            // date is not produced again.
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
            // lastDate is the earlier of the period's end date (0 means none) and the range end.
            int lastDate = repeatEnd != 0 && repeatEnd <= convertedEnd ? repeatEnd : convertedEnd;
            int nextpaymentDate = 0;
            while (true) {
                switch (kind) {
                    case 0:
                        // first occurrence before the range: jump close to the start date
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            // Example, kind 0, step 10, start 20240101, range from 20240125: 24
                            // days / 10 * 10 = 20 gives 20240121; that is still before the range,
                            // so it becomes the start and the next pass yields 20240131.
                            nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart,
                                    MoneyUtils.daysBetween(Integer.toString(repeatStart), startDate) / step * step));
                            break;
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart, step));
                        break;
                    case 1:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            // Same catch-up in whole weeks: the day gap is rounded down to a
                            // multiple of step × 7.
                            nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart,
                                    MoneyUtils.daysBetween(Integer.toString(repeatStart), startDate) / (step * 7) * step * 7));
                            break;
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(repeatStart, step * 7));
                        break;
                    case 2:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            // Months: the month gap is rounded down to a multiple of step and
                            // added through shiftDate.
                            nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDate(repeatStart,
                                    MoneyUtils.monthsBetween(Integer.toString(repeatStart), startDate) / step * step));
                            break;
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDate(repeatStart, step));
                        break;
                    default:
                        if (nextpaymentDate == 0 && repeatStart < currentDate) {
                            nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDate(repeatStart,
                                    MoneyUtils.monthsBetween(Integer.toString(repeatStart), startDate) / (step * 12) * (step * 12)));
                            break;
                        }
                        nextpaymentDate = MoneyUtils.parseIntSafe(MoneyUtils.shiftDate(repeatStart, step * 12));
                        break;
                }
                // Dates are yyyyMMdd integers, so numeric order is date order.
                if (nextpaymentDate > lastDate) {
                    break;
                }
                // Occurrences before the range only advance the start.
                if (nextpaymentDate < currentDate) {
                    repeatStart = nextpaymentDate;
                    continue;
                }
                record.setDate("" + nextpaymentDate);
                record.setInPaymentNote(simpleRemark + "_" + nextpaymentDate);
                // A linked record is emitted alongside each occurrence with the same date.
                if (relatedRecord != null) {
                    relatedRecord.setDate("" + nextpaymentDate);
                    relatedRecord.setInPaymentNote(simpleRemark2 + "_" + nextpaymentDate);
                    if (isSync) {
                        relatedRecord.setId(nextRecordId);
                        relatedRecord.setTypeCode(nextRecordId + 1);
                        results.add(recordToValues(relatedRecord));
                        nextRecordId++;
                    } else {
                        results.add((Record) relatedRecord.clone());
                    }
                }
                // In sync mode the pair points at each other: with next id n, the linked record
                // gets id n and fee n+1, the main record id n+1 and fee n.
                if (isSync) {
                    if (relatedRecord != null) {
                        record.setTypeCode(nextRecordId - 1);
                    }
                    record.setId(nextRecordId);
                    nextRecordId++;
                    results.add(recordToValues(record));
                    // The update date is saved after every emitted occurrence, so the stored date
                    // ends as the last date emitted.
                    periodic2.setUpdateDate("" + nextpaymentDate);
                    updatePeriod(record.getAccountId(), periodic2);
                    repeatStart = nextpaymentDate;
                    continue;
                }
                // Preview mode adds clones, so each entry keeps its own date while record keeps
                // being changed.
                results.add((Record) record.clone());
                repeatStart = nextpaymentDate;
            }
        }
    }

    /**
     * Only a transfer (type 30) with a non-zero fee id has a linked record, the record with that
     * id, which must be an expense (type 20) with its own fee id. The filters test it: account ids
     * against either side, category ids, subcategory ids, and at least one remark word as a
     * substring.
     */
    private Record findLinkedTransaction(Record record, List<Integer> projectIds,
                                         List<Integer> categoryIds, List<Integer> payees, String[] remarkFilters) {
        Record relatedRecord;
        boolean matches = false;
        relatedRecord = null;
        if (record.getTypeCode() != 0 && record.getType() == 30) {
            relatedRecord = getRecord(record.getTypeCode());

            if (relatedRecord == null ||
                    relatedRecord.getType() != 20 ||
                    relatedRecord.getTypeCode() == 0 ||
                    notInList(relatedRecord.getOutPaymentId(), relatedRecord.getInPaymentId(), projectIds) ||
                    notInList(relatedRecord.getCategoryId(), -1, categoryIds) ||
                    notInList(relatedRecord.getSubcategoryId(), -1, payees)) {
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
     * A null list means no filter and gives false; true only when neither id is in the list, so
     * callers pass -1 to test one value.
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

    /**
     * Reads the template records by id through the filters, newest first; an empty id list returns
     * null.
     */
    private Record[] queryTransactions(List<Integer> recordIds, List<Integer> paymentIds, List<Integer> categoryIds,
                                       List<Integer> subcategoryIds, String keyword, List<Integer> projectIds,
                                       List<Integer> payeeIds) {
        String sql, orderKey;
        Cursor cursor;
        Record[] records;

        // ' 1=1 ' fills the open 'and' left by baseRecordJoins so the filters can follow with AND.
        sql = baseRecordQuery() + " 1=1 ";
        if (recordIds.size() > 0) {
            NamedColumns namedColumns = buildQuery(sql, recordIds, paymentIds, categoryIds, subcategoryIds, keyword,
                    projectIds, payeeIds, "0", "0", false);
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

    /**
     * Appends filters in a fixed order: record ids, accounts on either side, categories,
     * subcategories, projects, payees, amount bounds, then search text. The returned args hold
     * only the search patterns; callers prepend any earlier placeholders such as dates.
     */
    private NamedColumns buildQuery(String sql, List<Integer> recordIds, List<Integer> paymentIds,
                                    List<Integer> categoryIds, List<Integer> subcategoryIds, String keyword,
                                    List<Integer> projectIds, List<Integer> payeeIds, String minAmount,
                                    String maxAmount, boolean isClear) {
        String[] params;
        if (recordIds != null) sql += buildRecordIdFilter(recordIds, false);
        if (paymentIds != null) sql += buildPaymentFilter(paymentIds, false);
        if (categoryIds != null) sql += buildCategoryFilter(categoryIds, false);
        if (subcategoryIds != null) sql += buildSubCategoryFilter(subcategoryIds, false);
        if (projectIds != null) sql += buildProjectFilter(projectIds, false);
        if (payeeIds != null) sql += buildPayeeFilter(payeeIds, false);
        sql += buildAmountFilter(minAmount, maxAmount);
        params = splitSearchTerms(keyword);
        // isClear true searches all joined name columns and needs baseRecordJoins; false searches
        // remarks only.
        if (isClear) {
            return buildSearchFilter(new NamedColumns(sql, params), false);
        } else {
            sql += buildRemarkFilter(params, false);
            return new NamedColumns(sql, params);
        }
    }

    /**
     * Removes the record's conversion row, if any.
     */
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
        // For each side with an account, the account's currency, or the main currency when it has
        // none, is compared with the record's. A differing side gets that currency and, unless a
        // non-zero amount is already given, amount ÷ record-currency getDeviceId() ×
        // account-currency getDeviceId(): 100 with 2 and 6 gives 300.
        ApiRequestParams primaryCurency, secondAry, secondAry2;
        InvoiceTable incomePayment = null, outPayment = null;

        if (record.getInPaymentId() > 0)
            incomePayment = getPayment(record.getInPaymentId());
        if (record.getOutPaymentId() > 0)
            outPayment = getPayment(record.getOutPaymentId());
        primaryCurency = RecordSyncDb.findCurrency(record.getCurrencyCode(), database);

        if (incomePayment != null && incomePayment.getSize() > 0) {

            String code = incomePayment.getBrand(0);
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                secondAry = RecordSyncDb.findCurrency(code, database);
                record.setTag(code);
                if (record.getCategoryCode() == null || Math.abs(MoneyUtils.parseDoubleSafe(record.getCategoryCode())) < 0.0001) {
                    record.setCategoryCode(MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(), primaryCurency.getDeviceId()), secondAry.getDeviceId()));

                }

            } else {

                // Same currency clears this side, so only cross-currency records keep conversion
                // fields; tag and categoryCode serve the in side, label and memo the out side.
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
        // The old row is always removed; a new one is written only when some side's account
        // currency differs from the record's.
        deleteTransaction(record.getId());
        if (record.getInPaymentId() > 0)
            incomePayment = getPayment(record.getInPaymentId());
        if (record.getOutPaymentId() > 0)
            outgolePayment = getPayment(record.getOutPaymentId());
        vals = new ContentValues();
        vals.put("_id", record.getId());
        primaryCurency = RecordSyncDb.findCurrency(record.getCurrencyCode(), database);


        // Given non-zero amounts are kept; missing ones are converted as in
        // resolveCurrencyAmounts.
        if (incomePayment != null && incomePayment.getSize() > 0) {
            String code = incomePayment.getBrand(0);
            if (code == null) {
                code = MoneyUtils.getCurrencyCode(getDatabase());
            }
            if (code != null && !code.equals(record.getCurrencyCode())) {
                inTotal = RecordSyncDb.findCurrency(code, database);
                vals.put("in_payment", incomePayment.getSerial(0));
                vals.put("in_currency", code);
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
        // The row is keyed by the record's id and carries its currency, amount and hash key;
        // getOutPaymentLabel fills update_time when set.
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
        // RecordSyncDb.getPref decides between updating the existing key and inserting a new one.
        String[] args;
        ContentValues vals;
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
        sql = "select (datetime('now','localtime')),(datetime('now'))";
        cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();

        // Results stay cached in the two fields; callers reload only when exportName is null,
        // except fetchSharedUsers, which always reloads.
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
        // Adjusts payment_table.total in place for one record: the in account gains and the out
        // account loses the amount. Zero amounts change nothing.
        int inPayment, outPayment;
        String sql2, sql;
        sql2 = "";
        PaymentDetail paymentDetail;
        if (record != null && MoneyUtils.parseDoubleSafe(record.getAmount()) != 0) {
            // Reversing appends '*-1': amount 25 on the out side gives 'ifnull(total,0)-25*-1',
            // which adds 25.
            if (isReverse) {
                sql2 = "*-1";
            }
            inPayment = record.getInPaymentId();
            if (inPayment > 0) {
                InvoiceTable payment = getPayment(inPayment);
                if (payment.getSize() > 0) {
                    // When the account's currency equals the record's, the record amount is used
                    // directly.
                    if (record.getCurrencyCode().equals(payment.getBrand(0))) {
                        sql = " update payment_table set total=" + "ifnull(total,0)+" +
                                MoneyUtils.normalizeDecimal(record.getAmount()) + sql2 + " where _id=" + inPayment;
                        database.execSQL(sql);
                    } else {

                        // Otherwise the converted amount comes from trans_table; a missing row or
                        // value leaves the total unchanged.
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

    /**
     * Field mapping: number is in_amount, title in_currency, bankCode out_amount, issuer
     * out_currency, kind the record id. Null when the record has no row.
     */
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
        // The one server setting of the app (sync, sharing, photos, ...); a missing preference
        // falls back to the default.
        apiBaseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("SERVER_URL_KEY", "https://api.sync-service.example");
    }

    /**
     * get last_sync_time by tableName
     *
     * @return
     */
    private String getLastSyncTime(String tableName) {
        // Falls back to '2000-01-01 00:00:00' when nothing is stored, and that value is then sent
        // as the since-time.
        String sql;
        Cursor cursor;
        String lastSyncTime;
        lastSyncTime = "2000-01-01 00:00:00";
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
        // table_name is UNIQUE in sync_table, so delete then insert in one transaction keeps one
        // row per key.
        String sql1, sql2;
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
        // sql is the WHERE condition shared by the copy and the delete, so args must fit both.
        // Only rows with a sync_time are logged; rows never synced are just deleted. Returns the
        // deleted count; tableName and columnName come from fixed strings in the callers.
        String sql1;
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
        // Gives the SYSTEM income category and its INIT_AMOUNT subcategory the fixed hash keys
        // 'SYSTEM' and 'INIT_AMOUNT', so they are the same on every device that runs it; nothing
        // happens without a SYSTEM category.
        int type = 10;
        String sql, sql2;
        int id = findCategoryId("SYSTEM", type);
        if (id > 0) {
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
        // kind 1 posts to the share endpoint with the given permission type.
        return syncShare(serverUser, serverPassword, hashKey, ownerUser, shareUser, paymentKey, type, 1);
    }

    /**
     * kind 2 posts to the delete endpoint with permission 0.
     */
    public boolean deleteShare(String serverUser, String serverPassword, String hashKey, String ownerUser, String shareUser, String paymentKey) {
        return syncShare(serverUser, serverPassword, hashKey, ownerUser, shareUser, paymentKey, 0, 2);
    }

    /**
     * Posts owner, sharer, user, serverPassword as device, hashKey as token, the cached UTC time
     * and the account hash key as JSON.
     */
    private boolean syncShare(String serverUser, String serverPassword, String hashKey, String ownerUser, String shareUser, String paymentKey, int type, int kind) {

        int status;
        boolean success = true;
        JSONObject jsonObj;
        String urlString = apiBaseUrl;
        if (exportName == null) loadTimestamps();

        // Any kind other than 1 or 2 posts to the bare base URL.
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
            // True only when RESULT_STATUS is 200; no reply or a non-JSON reply counts as failure.
            status = jsonObj.getInt("RESULT_STATUS");
            if (status != 200) success = false;


        } catch (Exception e) {
            // No reply (server unreachable or not JSON) is a failure too.
            success = false;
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
            // Only token and now_utc are URL-encoded; any failure, a null token included, returns
            // null.
            urlString += "&token=" + URLEncoder.encode(hashKey, "UTF-8");
            urlString += "&now_utc=" + URLEncoder.encode(exportName, "UTF-8");
            jsonArr = client.getJsonArray(urlString, null);
        } catch (Exception e) {


        }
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
            // A null reply returns inside the transaction without marking it successful, so
            // endTransaction in finally rolls back.
            if (jsonArr == null) return;
            // All shared accounts are hidden first and each returned one is then written with the
            // server's hidden value, so accounts no longer shared stay hidden.
            database.execSQL("update shared_payment_table set hidden= 1 ");
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObject = jsonArr.getJSONObject(i);
                int userId = getOrCreateUserId(jsonObject.getString("email"));
                String hashKeyValue = jsonObject.getString("hash_key");
                int itemId = findRowId("shared_payment_table", hashKeyValue, userId, true);
                ContentValues vals = new ContentValues();
                vals.put("user_id", userId);
                // getString throws when a key is missing, which rolls back the whole batch.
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

    /**
     * Removes a shared account and its local traces in one transaction; the sync_table key is
     * joinKey(getRemark(0), getSpec(0)), and both must be non-null.
     */
    public void deleteSharedPayment(int paymentId) {

        InvoiceTable invoiceTable = this.getPaymentIncludingHidden(paymentId);
        if (invoiceTable == null) return;
        String email = invoiceTable.getRemark(0);
        String hashKey = invoiceTable.getSpec(0);
        if (hashKey == null || email == null) return;
        try {
            database.beginTransaction();
            String key = joinKey(email, hashKey);
            database.execSQL("delete from sync_table where table_name = ?", new String[]{key});
            // Records using only this account are deleted.
            database.execSQL("delete from shared_record_table where (in_payment = ? and out_payment is null ) or (out_payment = ? and in_payment is null )", new String[]{"" + paymentId, "" + paymentId});
            // Transfers that also use another account keep that side and lose only this one.
            database.execSQL("update  shared_record_table set out_payment=null where out_payment = ? and in_payment is not null ", new String[]{"" + paymentId});
            database.execSQL("update  shared_record_table set in_payment=null where in_payment = ? and out_payment is not null ", new String[]{"" + paymentId});
            database.delete("shared_payment_table", "_id = ?", new String[]{"" + paymentId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * 0 when the email is unknown.
     */
    private int getUserId(String email) {
        Cursor cursor;
        int userId = 0;
        cursor = database.rawQuery("select _id from user_table where email=?", new String[]{email});
        cursor.moveToFirst();
        if (0 < cursor.getCount()) {
            userId = cursor.getInt(0);
        }
        cursor.close();
        return userId;

    }

    /**
     * email is UNIQUE, so a failed insert still resolves to the existing id on the second lookup.
     */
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
            userId = getUserId(email);
        }

        return userId;
    }

    /**
     * ('owner', 'k1') gives 'owner_k1'.
     */
    private String joinKey(String email, String paymentHashKey) {
        return email + "_" + paymentHashKey;
    }

    /**
     * Expense categories, visible only unless ex, start with total '0'; the range sums are then
     * filled in by id. ignoreDays keeps only even statuses; sums keep their sign.
     */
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
            amounts[i] = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),"0",20,cursor.getString(2),0);
            cursor.moveToNext();
        }
        cursor.close();

        sqlQuery = "SELECT record_table.category,SUM(record_table.amount_to_main)" +
                " FROM record_table" +
                " WHERE record_table.date BETWEEN ? AND ? ";

        if (ignoreDays) {
            sqlQuery = sqlQuery + " AND (cast(ifnull(status,0) as integer)%2 = 0 )" ;
        }
        sqlQuery = sqlQuery + " GROUP BY record_table.category";

        Cursor transferCursor = database.rawQuery(sqlQuery, new String[] { beginDate, finishDate });
        transferCursor.moveToFirst();
        int rowCount1 = transferCursor.getCount();
        for(int i = 0; i<rowCount1; i++){

            int id = transferCursor.getInt(0);
            String s =  ""+transferCursor.getDouble(1);
            // Sums for categories not in the list are ignored.
            for(InvoiceRecord item: amounts){
                if (item.getSerial()== id){
                    item.setCode(s);
                }
            }
            transferCursor.moveToNext();
        }
        transferCursor.close();
        return amounts;
    }

    /**
     * The LEFT JOIN with 'date IS NULL' keeps a category without any records, giving a 0.0 sum;
     * when no row comes back a placeholder with id 0 and amount '' is returned.
     */
    public InvoiceRecord getCategorySummary(String category, String beginDate,
            String finishDate, boolean ex, boolean ignoreDays) {
        String sqlQuery = "SELECT category_table._id,category_table.category,category_table.photo_path,SUM(record_table.amount_to_main)" +
                " FROM category_table" +
                " LEFT outer JOIN record_table on " +
                "category_table._id = record_table.category " +
                "WHERE category_table.category= ? " +
                " AND (record_table.date BETWEEN ? AND ? OR record_table.date IS NULL ) " +
                "AND category_table.type = 20 ";

        sqlQuery = appendStatusFilters(sqlQuery, ex, ignoreDays);

        // The bound name is a constant GROUP BY term, so grouping is by category id and photo
        // path.
        sqlQuery = sqlQuery + " GROUP BY category_table._id , ? " +
                ",category_table.photo_path";

        Cursor cursor = database.rawQuery(sqlQuery, new String[] { category, beginDate, finishDate, category });
        InvoiceRecord amount;
        if (cursor.getCount()<=0) {
            amount = new InvoiceRecord(0,category,"",20,"0",0);
        } else {
            cursor.moveToFirst();
            amount = new InvoiceRecord(cursor.getInt(0),cursor.getString(1),""+cursor.getDouble(3),20,cursor.getString(2),0);
        }
        cursor.close();
        return amount;
    }

    /**
     * Income counterpart of getCategoryTotals: type 10, plus 30 when ex, non-zero amounts only.
     */
    public InvoiceRecord[] getCategoryTotals2(String beginDate, String finishDate,
            boolean ex, List<Integer> paymentIds, List<Integer> accountIds,
            List<Integer> projectIds, String s, List<Integer> payeeIds,
            List<Integer> groupIds, boolean ignoreDays, boolean ex2)
    {
        String sqlQuery = "SELECT category_table._id,category_table.category,abs(SUM(record_table.amount_to_main)),category_table.photo_path"+
                " FROM record_table,category_table"+
                " WHERE record_table.date BETWEEN ? AND ?"+
                " AND category_table.type in ( 10" + (ex ? ",30" : "") +")"+
                " AND record_table.category = category_table._id"+
                " AND amount_to_main != 0 ";

        sqlQuery = appendStatusFilters(sqlQuery, ignoreDays, ex2);
        sqlQuery += buildPaymentFilterByType(paymentIds, false, 10);

        // Arguments by position: accountIds as categories, projectIds as subcategories, s as
        // search text, payeeIds as projects, groupIds as payees.
        NamedColumns namedColumns = buildQuery(sqlQuery, null, paymentIds,  accountIds, projectIds, s, payeeIds, groupIds, "0", "0", false);
        sqlQuery = namedColumns.sql;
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

    /**
     * Per-subcategory absolute totals for one category in the range; each entry also carries the
     * category id.
     */
    public InvoiceRecord[] getSubcategorySummaries(String beginDate, String finishDate, int categoryId, int type,
            List<Integer> paymentIds, List<Integer> accountIds, List<Integer> projectIds, String s, List<Integer> payeeIds,
            List<Integer> groupIds,  boolean ignoreDays, boolean ex2) {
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
        // The category id is the first placeholder, so it leads the arguments ahead of the dates.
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
        // One entry per day from beginDate to finishDate inclusive; days without records get '0'.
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

            // Expects rows in ascending date order: a matching day consumes the row and others get
            // '0'. Example: 20240101 to 20240103 with a sum only on the 2nd gives '0', that sum,
            // '0'.
            for(int i = 0; i < amounts.length; i++){
                if(MoneyUtils.formatYyyyMmdd(cal).equals(cursor.getString(0))){

                    amounts[i] = new KeyValuePair(cursor.getString(0),""+cursor.getDouble(1));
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

    /**
     * Streams the database file through a CipherOutputStream into backupFile in 1 KB chunks;
     * errors are only printed.
     */
    public void backupTo(File backupFile) {
        BackupManager backupManager;
        try {
            FileOutputStream outputStream=new FileOutputStream(backupFile);
            CipherOutputStream outputStream2=new CipherOutputStream(outputStream, DatabaseCipher.forEncryption("CHANGEME"));
            FileInputStream databaseInput=new FileInputStream(context.getDatabasePath("AndroMoney.db").getAbsolutePath());
            byte[] buffer=new byte[1024];
            for(;;)
            {
                int j=databaseInput.read(buffer);
                if(j<=0)
                {
                    break;
                }
                else
                {
                    outputStream2.write(buffer, 0, j);
                }
            }
            outputStream2.close();
            databaseInput.close();
            // BackupManager is told the data changed so the platform backup can pick up the new
            // file.
            backupManager=new BackupManager(context);
            backupManager.dataChanged();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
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
            // Decryption runs on the write side: encrypted bytes go into a decrypting
            // CipherOutputStream over the database file, and closing it writes the final block.
            CipherOutputStream cipherOutput=new CipherOutputStream(output, DatabaseCipher.forDecryption("CHANGEME"));
            byte[] buffer=new byte[1024];
            int j=-1;
            for(;;) {
                j=input.read(buffer);
                if(j<=0) {
                    break;
                } else {
                    cipherOutput.write(buffer, 0, j);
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
        // The database is closed before its file is overwritten and reopened after, so the helper
        // opens the restored file, running onUpgrade if that file is older; preferences and the
        // main currency are then reloaded from it.
        closeDatabase();
        try {
            copyFileToDatabase("AndroMoney.db", backupFile);
            BackupManager bm=new BackupManager(context);
            bm.dataChanged();
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        openDatabase(context);
        RecordSyncDb.copyPreferences(database, context);
        RecordSyncDb.initDefaultCurrency(getDatabase());
    }

    public void uploadToGoogleDocs(OAuthConsumer consumer,
            ResourceIdHandler resourceIdHandler, MoneyUtils.DateRange dateRange) {

        // The export is built in memory as CSV with commas and CRLF line ends.
        StringBuilder csv = new StringBuilder();
        csv.append("Google Documents" + ","+"AndroMoney"+  ","+MoneyUtils.formatYyyyMmdd(Calendar.getInstance()) +"\r\n");
        loadHeaderStrings();
        writeCsv(csv, ",", "\r\n", dateRange);

        // A feed that could not be read (null) has no entry to replace.
        if (resourceIdHandler != null && resourceIdHandler.hasEntries()) {
            // The previously uploaded document, when the handler holds one, is deleted first; its
            // id is the text after the first ':' of the resource id.
            String id = resourceIdHandler.getResourceId().split(":")[1];
            HttpDelete delete = new HttpDelete("https://docs.google.com/feeds/default/private/full/"
                    + id + "?delete=true");
            delete.addHeader("Host", "docs.google.com");
            delete.addHeader("GData-Version", "3.0");
            delete.setHeader("If-Match", "*");
            try {
                consumer.sign(delete);
                HttpClient client = new DefaultHttpClient();
                client.execute(delete);
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both requests are OAuth-signed by consumer; failures are only printed.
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

        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void importFromGoogleSpreadsheet(String docsID, OAuthConsumer consumer, ProgressListener listener){
        // The sheet is downloaded as CSV into MoneyUtils.backupDbFile.
        HttpGet get = new HttpGet("https://spreadsheets.google.com/feeds/download/spreadsheets/Export?key="+ docsID +"&exportFormat=csv");
        get.addHeader("Host", "spreadsheets.google.com");
        get.addHeader("GData-Version", "3.0");
        HttpResponse re;
        try {
            consumer.sign(get);
            HttpClient client=new DefaultHttpClient();
            re=client.execute(get);
            Log.d("kay ==>",String.valueOf(re.getStatusLine().getStatusCode()));
            if(re.getStatusLine().getStatusCode()==200)
            {
                MoneyUtils.copyStreamToFile(MoneyUtils.backupDbFile, re.getEntity().getContent());
                // allowOverwrite true clears all records and periods before importing; any status
                // but 200 does nothing.
                importCsv(MoneyUtils.backupDbFile, listener,true);
            }
        } catch (final OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exportCsv(File csvFilePath, int type, MoneyUtils.DateRange dateRange) throws IOException {
        String endOfLine = null,lg = this.context.getResources().getText(R.string.lan).toString();
        String charsetName = null;
        String delim  = ",";
        // Type 0 becomes UTF-8 (type 4) unless the lan resource is ZH or EN.
        if(type == 0){
            if(!lg.equals("ZH") && !lg.equals("EN")){
                type = 4;
            }
        }
        // Types 0, 1 and 2 set their own charset; any other type is written as UTF-8 like type 4.
        // Only type 2 switches to tab separation, which importCsv matches with its tab reader.
        switch (type){
            case 0:
                charsetName = "BIG5";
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
            default:
                charsetName = "UTF-8";
                endOfLine = "Google Documents";
                break;
        }
        try {

            CsvWriter csvWrite=new CsvWriter(new OutputStreamWriter(
                    new FileOutputStream(csvFilePath), charsetName), delim.charAt(0));
            // First row: format tag, app name and today's date; importCsv reads the tag to choose
            // charset and separator.
            String tmp[] = {endOfLine, this.context.getResources().getString(R.string.app_name), MoneyUtils.formatYyyyMmdd(Calendar.getInstance())};
            csvWrite.writeNext(tmp);
            loadHeaderStrings();
            writeRecords(csvWrite, dateRange);
            csvWrite.flush();
            csvWrite.close();
            // CsvWriter keeps its write error instead of throwing; it is rethrown after close so
            // the caller sees it.
            if (csvWrite.writeError != null) {
                throw csvWrite.writeError;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void writeRecords(CsvWriter csvWrite, MoneyUtils.DateRange dateRange) {
        // Labels in the same order as buildRecordQuery's 14 columns.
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
        // Column numbers follow buildRecordQuery: 3 category, 4 subcategory, 6 and 7 accounts, 9
        // period, 10 project, 11 payee; ids become names, other columns pass through.
        if(value!=null && !value.equals(""))
            switch(column){
                case 3: //category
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
                        PeriodInfo period = loadPeriod(MoneyUtils.parseIntSafe(value));
                        // Packs the period as id|start|update|end|type|num. insertRecordRow
                        // splits it back in this order and needs all six parts.
                        value  = period.getId()+"|"+period.getStartDate()+"|"+period.getUpdateDate()+"|"+period.getEndDate()+"|"+period.getPeriodType()+"|"+period.getPeriodNum();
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
        // Commas become the wide comma and newlines ' \n '; insertRecordRow reverses both.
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
        String sqlQuery = "SELECT " + field + " FROM " + table + " WHERE " + fieldId + " = " + index;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        String value = cursor.getCount() == 0 ? "" : cursor.getString(0);
        cursor.close();
        return value;
    }

    /**
     * Both export paths share these 14 columns, ordered by date. 'where 1' lets optional bounds
     * start with 'and'; the start-only, end-only and both-bounds forms match buildRecordArgs.
     */
    private String buildRecordQuery(MoneyUtils.DateRange dateRange) {
        String sqlQuery = "SELECT _id,currency_code,mount,category,sub_category,date,out_payment," +
                "in_payment,remark,period,project,payee,hash_key,record_time FROM record_table where 1 ";
        if(dateRange!=null){
            if (dateRange.startDate != null) {
                sqlQuery = "SELECT _id,currency_code,mount,category,sub_category,date,out_payment," +
                        "in_payment,remark,period,project,payee,hash_key,record_time FROM record_table where 1 "+
                        " and date >= ? ";
            }
            if(dateRange.endDate!=null){
                sqlQuery = sqlQuery + " and date <= ? ";
            }
        }
        sqlQuery = sqlQuery + " order by date";
        return sqlQuery;
    }

    /**
     * Null when there are no bounds, which rawQuery accepts as no arguments.
     */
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
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    public boolean importCsv(File srcFile, ProgressListener listener, boolean allowOverwrite) {
        boolean filed=false;
        try {
            // The line count is reported first as the progress total.
            int columnCount = MoneyUtils.countLines(srcFile.getPath());
            listener.onProgress(columnCount,0);
            CsvReader reader = new CsvReader(new InputStreamReader(
                    new FileInputStream(srcFile),
                    "BIG5"), ',');
            String[] leader = reader.readNext();
            if(leader!=null){
                // The first cell is read as BIG5 to find the format: a Windows tag keeps this
                // reader, a Google tag reopens as UTF-8, anything else reopens as UTF-16.
                if(leader[0].contains("Windows")){
                    Log.d("Kay test =>", "Windows");
                }else if (leader[0].contains("Google")){
                    reader = new CsvReader(new InputStreamReader(
                            new FileInputStream(srcFile),
                            "UTF-8"), ',');
                    reader.readNext();
                }else {
                    // Under UTF-16, 'Mac Excel' reopens with tab separation, 'Mac Numbers' keeps
                    // commas, and any other tag returns false.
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
                        return filed;
                    }
                }
                // Each branch has consumed the tag row, so importRecords reads the header next.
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
            // Header labels are matched exactly to field codes; unmatched headers keep code 0, the
            // id slot.
            String[] items = reader.readNext();
            loadHeaderStrings();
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
            // reset clears all records and periods before the first data row.
            if(reset){
                clearRecords();
            }

            items = reader.readNext();
            itemNum=0;

            while (items != null) {
                insertRecordRow(items);
                items = reader.readNext();
                itemNum++;
                // Progress is reported every 20 rows.
                if(itemNum%20==0){
                    listener.onProgress(0,itemNum);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("error in insertAllRecordIntoDbFromCsv", e.getMessage());
        } catch(Exception e){
            postMessage(String.format(this.context.getResources().getText(R.string.import_faile_msg).toString(),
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
        // Safe to call from any thread: the toast runs through the main-thread handler.
        lastSyncTime=message;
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
            items[i] =items[i].replace("，", ",");
            items[i] =items[i].replace(" \\n ", "\n");
            // Cells beyond the header's width are ignored.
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
                    // The amount is converted with the record's currency, so the currency column
                    // must come before it and name a known currency.
                    record.setAmountToMain(MoneyUtils.multiplyDecimal(MoneyUtils.divideFormatted(record.getAmount(),
                            RecordSyncDb.findCurrency(record.getCurrencyCode(), database).getDeviceId()),
                            RecordSyncDb.getBaseRate(getDatabase())));
                    break;
                case 3:
                    record.setCategoryName(items[i]);
                    break;
                case 4:
                    record.setSubcategoryName(items[i]);
                    break;
                case 5:
                    record.setDate(items[i]);
                    break;
                case 6:
                    // The single payment column chooses its side by the category name, so the
                    // category column must come first.
                    if(record.getCategoryName().equals("收入")){
                        record.setInPaymentName(items[i]);
                        record.setType(10);
                    }else
                    {
                        record.setOutPaymentName(items[i]);
                        record.setType(20);
                    }
                    break;
                case 7:
                    record.setRemark(items[i]);
                    break;
                case 8:
                    if(!items[i].equals("")) {
                        payeeCount++;
                        record.setInPaymentName(items[i]);
                        record.setType(10);
                    }
                    break;
                case 9:
                    if(!items[i].equals("")) {
                        payeeCount++;
                        record.setOutPaymentName(items[i]);
                        record.setType(20);
                    }
                    break;
                case 10:
                    if(!items[i].equals(""))
                    {
                        String[] temp = items[i].split("\\|");
                        int len = temp.length;
                        int periodId = MoneyUtils.parseIntSafe(temp[0]);
                        String periodStart = temp[1];
                        String periodUpdate = temp[2];
                        String periodEnd = temp[3];
                        int periodType = MoneyUtils.parseIntSafe(temp[4]);
                        int periodNum = MoneyUtils.parseIntSafe(temp[5]);
                        PeriodInfo period = new PeriodInfo(periodId, periodStart, periodUpdate, periodEnd, periodType, periodNum);
                        record.setPaymentMethod(period);
                        record.setAccountId(periodId);
                    }
                    break;
                case 11:
                    record.setReference(items[i]);
                    break;
                case 12:
                    record.setExtra(items[i]);
                    break;
                case 13:
                    record.setInPaymentNote(items[i]);
                    break;
                case 14:
                    record.setTimeText(items[i]);
                    break;
                case 15:
                    record.setFlags(MoneyUtils.parseIntSafe(items[i]));
                    break;
            }
        }
        // both an in and an out payment make it a transfer
        if(payeeCount==2) {
            record.setType(30);
        }
        // saveRecord creates any category, account, project or payee named in the file that does
        // not exist yet.
        saveRecord(record);
    }

    public void syncSharedPayments(String ownerUser, String appDeviceId, String token, String user,
                                   String paymentHashKey, KeyValueStore progress, String googleSig) {
        // The sync time for this shared account is stored under joinKey(paymentHashKey,
        // ownerUser), and the next call only asks for changes since then.
        String prefKey = joinKey(paymentHashKey, ownerUser);
        SyncHelper syncHelper = new SyncHelper(database, context);
        syncHelper.createUser(user, appDeviceId, token, googleSig);
        String lastSyncTime = getLastSyncTime(prefKey);
        int userId = getUserId(ownerUser);

        // Dependency order: categories, subcategories, periods, payees, projects, then records,
        // because upsertSyncRows resolves each reference hash key to a row already stored.
        String[] tableNames = new String[]{"category_table","subcategory_table","period_table","payee_table","project_table","record_table"};


        String[] hashKeyColumns = new String[]{"hash_key","hash_key","hash_key","hash_key","hash_key","hash_key"};
        String[] backupTableNames = new String[]{"shared_category_table","shared_subcategory_table","shared_period_table","shared_payee_table","shared_project_table","shared_record_table"};
        // All tables but records cache ids; only record rows are deleted when the server flags
        // them.
        boolean[] cacheIds = new boolean[]{true,true,true,true,true,false};
        for(String tableName:backupTableNames) {
            // A unique index on (user_id, hash_key) keeps one row per owner and key in each shared
            // table.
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

        // refColumns[i] pairs with refTables[i]: the server sends a hash key and the id is looked
        // up in that table; a record's fee refers to another shared record.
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
        int totalPages = 10000;
        // The server time returned here is saved as the new sync time after all pages.
        String myDate = syncHelper.syncStart(user,appDeviceId,token,new int[]{0});


        String[] imageTableColumns = new String[]{"hash_key","record_hash_key","url"
                ,"order_no","update_time","dropbox_time","gdrive_time"};
        try {
            // totalPages starts high and is replaced by each reply's total_pages.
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
                    // Percent counts pages done before this one: page 3 of 10 gives 20.
                    int percent = (i-1)*100/totalPages;
                    progress.writeEntry(text+" "+i+"/"+totalPages,percent+"");
                }
                JSONObject datas = result.getJSONObject("datas");
                for(int x=0;x<tableNames.length;x++) {
                    JSONArray jsonArrays = datas.getJSONArray(tableNames[x]);
                    upsertSyncRows(backupTableNames[x], jsonArrays, hashKeyColumns[x]
                            , columns[x], refColumns[x], refTables[x], userId, cacheIds[x], delete[x], progress);
                }

                saveSharedImages(datas.getJSONArray("images"),imageTableColumns);
                if(i==1){
                    // The owner's currency list is read from the first page only.
                    updateMainCurrency(userId,paymentHashKey,datas.getJSONArray("currency_table"));
                }
            }
            saveSyncTime(prefKey,myDate);
            RecordSyncDb.syncTables(database,"shared_image_table","hash_key",imageTableColumns,null,null,0,backupName,progress);
            if(progress!=null){
                progress.writeEntry(progress.read(),"100");
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            // An encoding or JSON error ends the loop before the sync time is saved, so the next
            // run repeats from the old time.
            e.printStackTrace();
        }
    }

    /**
     * Rows are split by is_delete; flagged rows are deleted with their local .jpg files under the
     * account folder, the rest inserted.
     */
    private void saveSharedImages(JSONArray jsonArray, String[] backUpImageColumn) {
        JSONArray deleteRows = new JSONArray();
        JSONArray insertRows = new JSONArray();
        for(int j=0;j<jsonArray.length();j++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                boolean isDelete = jsonObject.getBoolean("is_delete");
                if(!isDelete){
                    insertRows.put(jsonObject);
                }else{
                    deleteRows.put(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RecordSyncDb.deleteRows(database,deleteRows,"shared_image_table","hash_key");
        try {
            for (int k = 0; k < deleteRows.length(); k++) {
                JSONObject rowData = deleteRows.getJSONObject(k);
                String fileName = rowData.getString("hash_key") + ".jpg";
                // A hash key that adds a directory part (the name differs from File.getName()) is
                // skipped.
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
            // Only the first currency with sequence_status 0 is read; the loop ends after updating
            // the shared account with that code.
            try {
                JSONObject eachCurrency = currencyTable.getJSONObject(y);
                int seqStatus = eachCurrency.getInt("sequence_status");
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
     * Looks up _id by (hash_key, user_id); with useCache positive results are kept in idCache. 0
     * when none.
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
        if (useCache && rowId > 0) {
            idCache.put(cacheKey, rowId);
        }
        return rowId;
    }

    private void upsertSyncRows(String backupTableName, JSONArray jsonArrays, String hashKey, String[] columns, String[] refColumns,
                                String[] refTables, int userId, boolean useCache, boolean isDelete, KeyValueStore progressMonitor) {
        // Applies one table's JSON rows to a shared_ table in one transaction with three
        // precompiled statements.
        try{
            database.beginTransaction();
            String insertRecord = "insert  into " + backupTableName;
            String updateRecord = "update " + backupTableName+" set ";
            String deleteRecord = "delete from " + backupTableName+" where user_id=? and "+hashKey+"=? ";
            int maxColumns = columns.length ;
            if(refColumns!=null)maxColumns+=refColumns.length;
            String columnString = "";
            String valueString = "";
            // Placeholders: data columns first, then one per reference column, then hash key and
            // user id. For subcategories, 4 columns and 1 reference put the hash key at 6 and the
            // user id at 7.
            for(int q=0;q<columns.length;q++){
                if(q>0) {
                    columnString+=",";
                    valueString+=",";
                    updateRecord +=",";
                }
                columnString+=columns[q];
                // update_time はローカル時刻に変換して保存する
                if(columns[q].equals("update_time")){
                    updateRecord += " "+columns[q]+"=datetime(?,'localtime')";
                    valueString+="datetime(?,'localtime')";
                }else{
                    updateRecord += " "+columns[q]+"=?";
                    valueString+="?";
                }
            }
            if(refColumns!=null){
                for(int w=0;w<refColumns.length;w++) {
                    // The separator before the first reference is needed only when data columns
                    // precede it.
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
            // Inserted rows get sync_time set to local now.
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
                    // A row inserted earlier in this sync is found here, which is how records
                    // resolve categories stored in the same run.
                    _id = findRowId(backupTableName, recordHashKey, userId, useCache);
                    isDeleteRow = jsonObject.getBoolean("is_delete");
                }catch(JSONException e){
                    // A malformed row ends the loop; rows already applied are still committed.
                    break;
                }
                if(recordHashKey!=null) {
                    if (isDeleteRow) {
                        // Deletes only when the table allows it and the row exists locally.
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
                            // Missing values and the text 'null' bind NULL.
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
                                    // A reference hash key with no matching row binds NULL.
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
                        // Existing rows are updated by (hash_key, user_id), others inserted.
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
     * Records on this account with a sync_time, i.e. sent to the server at least once.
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

    /**
     * Records with a sync_time.
     */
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

    /**
     * True when the account row has a sync_time.
     */
    public boolean isPaymentSynced(int payId) {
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
    public int syncFromServer(String user, String appDeviceId, String token, KeyValueStore progressMonitor, String googleSig, boolean importFlag,int maxMonths){
        synchronized (this) {
            if(token == null){
                return 1;
            }
            if(!AuthHelper.isAuthorized(context, token, user)){
                return 1;
            }
            // The check and set of initialized happen under the lock, and the finally clears it on
            // every exit.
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
            progressMonitor.writeEntry(syncHelper.syncingMessage, "10");

            TextTriple pref = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY",database);
            if(pref == null || !pref.name.equals(user)) savePref2("SYNC_ANDROMONEY_KEY",user);
            int[] failedStatusCodes = new int[]{0};
            // syncStart returns the server time used for both download and upload, or null on
            // failure with the HTTP status in failedStatusCodes.
            String myDate = syncHelper.syncStart(user, appDeviceId, token,failedStatusCodes);
            if (myDate != null) {
                progressMonitor.writeEntry(syncHelper.syncingMessage, "20");


                SyncDownloader downloader = new SyncDownloader(database, context);
                downloader.nowUtc = myDate;
                if (!downloader.downloadAndSync(user, appDeviceId, token, progressMonitor,accountName)) {
                    initialized = false;
                    return 1;
                }
                // Keys are deduplicated after merging and before totals are rebuilt and local
                // records are uploaded.
                dedupeHashKeys("record_table");
                recalculateTotals(true);

                progressMonitor.writeEntry(downloader.syncingMessage, "60");
                // Progress moves through 10, 20, 60, 90 and 100.
                if(importFlag)
                    DownloadScheduler.getInstance().enqueue(context, listUnsyncedImages(), database);
                long startTime = System.currentTimeMillis();
                RecordSyncer syncer = new RecordSyncer(database,context);
                syncer.nowUtc = myDate;
                if(!syncer.syncRecordTable(user, appDeviceId, token, progressMonitor, googleSig)){
                    initialized = false;
                    return 1;
                }

                if(importFlag) {
                    UploadScheduler.getInstance().enqueue(
                            context, listLocalImages(user, maxMonths), database, user, appDeviceId, token, googleSig);
                }

                long endTime = System.currentTimeMillis();


                progressMonitor.writeEntry(syncer.syncingMessage, "90");
                // Shared accounts are refreshed last, after local data is in step.
                syncSharedPayments(user, appDeviceId, token);
                RecordSyncDb.initDefaultCurrency(getDatabase());

                progressMonitor.writeEntry(syncer.syncingMessage, "100");
                AuthHelper.markAuthorized(context, token);

                result = 0;
            }else{
                initialized = false;
                // A forbidden status is returned as 403; every other failure returns 1.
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
            initialized = false;
        }
    }

    /**
     * 受信済みの JSON から記録を同期する
     */
    public synchronized void applySyncJson(String user, String appDeviceId, String token, JSONObject payload, String googleSig, boolean importFlag, int maxMonths){
        try {
            if(payload.has("record_table")){
                initSystemCategory();
                SyncHelper syncHelper = new SyncHelper(database, context);
                syncHelper.createUser(user, appDeviceId, token, googleSig);
                TextTriple pref = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", database);
                if (pref == null || !pref.name.equals(user)) savePref2("SYNC_ANDROMONEY_KEY", user);
                int[] failedStatusCodes = new int[]{0};
                String myDate = syncHelper.syncStart(user, appDeviceId, token, failedStatusCodes);
                if (myDate != null) {
                    dedupeHashKeys("record_table");
                    RecordSyncer syncer = new RecordSyncer(database, context);
                    syncer.nowUtc = myDate;
                    // Sends a payload built elsewhere; only acts when it contains record_table.
                    boolean result =syncer.postJson(payload, googleSig);

                    if (result) {
                        // After a successful post the payload's rows are marked synced, and images
                        // are queued only when no upload is running.
                        syncer.markSyncedRows(payload);

                        UploadScheduler uploader = UploadScheduler.getInstance();
                        if (importFlag && !uploader.isRunning()) {
                            uploader.enqueue(
                                    context, listLocalImages(user, maxMonths), database, user, appDeviceId, token, googleSig);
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
            if (pref == null || !pref.name.equals(user)) savePref2("SYNC_ANDROMONEY_KEY", user);
            int[] failedStatusCodes = new int[]{0};
            String myDate = syncHelper.syncStart(user, appDeviceId, token, failedStatusCodes);
            if (myDate != null) {
                SyncDownloader downloader = new SyncDownloader(database, context);
                downloader.nowUtc = myDate;
                // Here totals are rebuilt before keys are deduplicated, and a UI update action is
                // broadcast at the end.
                if(downloader.syncDownload(user, appDeviceId, token,accountName)){
                    recalculateTotals(true);
                    dedupeHashKeys("record_table");
                    if (importFlag) DownloadScheduler.getInstance().enqueue(context, listUnsyncedImages(), database);
                    syncSharedPayments(user, appDeviceId, token);

                    RecordSyncDb.initDefaultCurrency(getDatabase());
                    AuthHelper.markAuthorized(context, token);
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

    /**
     * Pairs hashKeys[i] with imgStrings[i], so imgStrings must be at least as long; each path gets
     * the category_icon/ prefix.
     */
    public void updateCategoryIcons(String[] hashKeys, String[] imgStrings) {
        int i = 0;
        if(hashKeys!=null && imgStrings!=null) {
            for (String key : hashKeys) {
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
        // listLocalImages subtracts this count from its limit.
        int imageNum = 0;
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
        // Null or empty keys give false without a query.
        boolean hasUrl = false;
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
     * Defaults for a new record in this category and subcategory: accounts, project and payee of
     * the newest record there (highest _id). Null when none; NULL ids read as 0.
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
            rec.setStartTime((long) c.getInt(2));
            rec.setReference(getProjectName(c.getInt(2)));
            rec.setEndTime((long) c.getInt(3)) ;
            rec.setExtra(getPayeeName(c.getInt(3)));
        }
        c.close();
        return rec;
    }

    /**
     * Static and reads the static database field, so it works only after init has opened the
     * database.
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

    /**
     * '' when the id is unknown; the project and payee lookups below return null instead.
     */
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
     * Takes the database explicitly; '' when the key is unknown.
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

    /**
     * 'cat_food.gif' becomes 'category_icon/cat_food.gif'; paths already prefixed, null and ''
     * pass through.
     */
    private String toCategoryIconPath(String iconPath) {
        if(iconPath != null && !iconPath.isEmpty() && iconPath.indexOf("category_icon/")!=0){
            iconPath ="category_icon/"+iconPath;
        }
        return iconPath;
    }

	public void updatePayment(InvoiceDetail payment, String idrekening)
	{
		ContentValues cv = new ContentValues();
		String total = null;
		// idrekening is the account's previous name. When it changed and another account already
		// has the new name, that account is merged: totals added, records moved, the emptied
		// account deleted.
		if (!idrekening.equals(payment.itemName))
		{
			Cursor c = database.rawQuery("SELECT _id , total FROM payment_table WHERE payment_name = ?", new String[] { payment.itemName });
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				int id1 = c.getInt(0);
				String total1 = c.getString(1);
				c.close();
				c = database.rawQuery("SELECT _id , total FROM payment_table WHERE _id = ?", new String[] { "" + payment.serialNo });
				c.moveToFirst();
				int id2 = payment.serialNo;
				String total2 = c.getString(1);
				
				c.close();
				// Example: totals '100' and '20.5' give '120.5'.
				total = MoneyUtils.addDecimal(total2, total1);
				
				// move the records of the merged payment to this one
				cv.clear();
				cv.put("in_payment", id2);
				database.update("record_table", cv, "in_payment = " + id1, null);
				
				cv.clear();
				cv.put("out_payment", id2);
				database.update("record_table", cv, "out_payment = " + id1, null);
				deletePayment(id1);
			}
		}
		
		cv.clear();
		cv.put("payment_name", payment.itemName);
		cv.put("kind", payment.quantity);
		if (total != null)
		{
			cv.put("total", total);
		}
		if (payment.spec != null)
		{
			cv.put("currency_code", payment.spec);
		}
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

		// payment_table has no update trigger, so update_time is set here.
		database.execSQL("update payment_table set update_time=(datetime('now','localtime')) where _id = ?", new String[] { payment.serialNo + "" });
	}

	/**
	 * Visible accounts with the owner's email from user_table, by order_no; column 7 is total ×
	 * rate. includeHidden true makes queryRows read shared_payment_table; hidden rows are always
	 * excluded.
	 */
	private Cursor queryPayments(String whereClause, String[] whereArgs, boolean includeHidden)
	{
		whereClause = whereClause == null ? "" : whereClause;
		Cursor cursor = queryRows("SELECT payment_table._id , payment_table.kind , payment_table.payment_name , payment_table.total , payment_table.currency_code , payment_table.rate , payment_table.out_total , payment_table.total * rate , payment_table.hash_key , payment_table.user_id,email , payment_table.permission , payment_table.main_currency_code , payment_table.bill_date , payment_table.pay_date,payment_table.remark,payment_table.carrier,payment_table.card_number,payment_table.card_encrypt FROM payment_table left join user_table on user_id = user_table._id  WHERE payment_table.hidden = 0 "+ whereClause + " ORDER BY payment_table.order_no",
				 whereArgs, includeHidden);
		return cursor;
	}

	/**
	 * A non-empty keyword adds a bound substring match on the account name.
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
	 * Copies each row into parallel arrays by position, matching queryPayments' 19 columns, and
	 * closes the cursor.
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
			// getDouble turns numbers into text like '100.0'; NULL reads as 0.
			double l1 = cursor.getDouble(3);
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
	

	/**
	 * Visible local accounts.
	 */
	public InvoiceTable getAllPayments()
	{
		return queryPaymentList("", null, false);
	}

	/**
	 * Visible accounts from shared_payment_table.
	 */
	public InvoiceTable getSharedPayments()
	{
		return queryPaymentList("", null, true);
	}

	/**
	 * The shared account with this hash_key whose owner is ownerEmail; getSize() is 0 when none.
	 */
	public InvoiceTable getSharedPayment(String paymentHash, String ownerEmail)
	{
		return queryPaymentList(" AND payment_table.hash_key = ? AND email = ? ", new String[] { paymentHash, ownerEmail }, true);
	}

	public void recalculateTotals(boolean includeHidden)
	{				
		// recalculates the totals of all payments, per currency, including transfers between currencies
		if(!database.inTransaction() || !busy)		
		{
		// Rebuilds total, currency_code and rate of every account from scratch in one transaction;
		// each account's currency comes from its opening-balance record, else the main currency.
		busy = true;
		String currencyCode=MoneyUtils.getCurrencyCode(getDatabase());
		int cat_id = findCategoryId("SYSTEM", 10);
			int subcat_id = findSubcategoryId(cat_id, "INIT_AMOUNT");
		ApiRequestParams mainCurrency = RecordSyncDb.getDefaultCurrency(database); // code && rate of currency_main
		database.beginTransaction();
		try
		{
			database.execSQL("drop table if exists temp_payment_table");
				// rate is the main currency's getDeviceId() over the currency rate; one row per
				// account and currency, ordered by code.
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
			// Duplicate trans_table rows per record are reduced to the first before the rebuild.
			database.execSQL("delete from trans_table where rowid not in (select min(rowid) from trans_table group by _id )");
			///
			// create temp_trans_in_table
			///
			database.execSQL("drop table if exists temp_trans_in_table ");
			// Converted in-amount: the stored trans_table value if any, else rate2 / rate1 ×
			// mount, rounded to 2 places; mount 100 at rate 1 into an account currency at rate 30
			// gives 3000.00. Without includeHidden, stored values join only for records dated up
			// to today.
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
				// Main-currency accounts sum amount_to_main; other accounts sum mount of records
				// in their own currency plus converted trans_table amounts. Zero sums are dropped.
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
			// Balance is in minus out per account; accounts without totals get 0 through the LEFT
			// JOIN.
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
			// Errors are printed and the transaction rolls back, leaving the previous totals.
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

	/**
	 * Visible local account by id; on error an empty table of size 0 comes back instead of an
	 * exception.
	 */
	public InvoiceTable getPayment(int paymentId)
	{
		try
		{
			return queryPaymentList(" AND payment_table._id = " + paymentId+" ", null, false);
		} catch (Exception e)
		{
			Log.d("ffffffffffffffffffffffffffff", e.toString());
			return new InvoiceTable(null, null, null, null,null,null,null, null, null,null,null,null,null, null, null,null,0,null,null,null);
		}
	}

	/**
	 * Visible local account by hash key; empty table on error.
	 */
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

	/**
	 * true selects shared_payment_table in queryRows; hidden rows are still excluded.
	 */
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

	/**
	 * TimestampedText carries the project id in its timestamp slot; null when missing.
	 */
	private TimestampedText getProject(long projectId)
	{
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

	/**
	 * Null when missing.
	 */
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
	 * includeHidden true also matches hidden projects; null when none.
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
	 * Hidden projects included.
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

	/**
	 * includeHidden true also matches hidden payees; null when none.
	 */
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
	 * An existing payee of this name, hidden or not, is unhidden and 0 returned; otherwise a new
	 * row is inserted and its id returned. saveRecord only calls this after findPayee found
	 * nothing.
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

	/** The visible projects, in list order, with their sync hash keys (the share-link project picker). */
	public Project[] getProjects() {
		Cursor c = database.rawQuery("SELECT project_name, hash_key FROM project_table WHERE hidden = 0 ORDER BY order_no, project_name", null);
		Project[] projects = new Project[c.getCount()];
		// moveToNext from before the first row visits every row once.
		for (int i = 0; c.moveToNext(); i++) {
			projects[i] = new Project(c.getString(0), c.getString(1));
		}
		c.close();
		return projects;
	}

	/**
	 * Like savePayee, but returns -1 when the project already existed.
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
	 * If another project has the new name, records move to it, this project is archived and the
	 * other unhidden, and 0 is returned; otherwise the name changes and the row count is returned.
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
			archiveDeleted("hash_key", "project_table", "_id = "+ project.getTimestamp(), (String[]) null);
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
	 * Same merge rule as renameProject for payees.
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
			archiveDeleted("hash_key", "payee_table", "_id = "+ payee.getId(), (String[]) null);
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
	 * toErase true archives the project's records and then the project; false hides a used project
	 * and deletes an unused one. Always 0.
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
				archiveDeleted("hash_key", "record_table", "project = "+projectId, (String[]) null);

			// a project that still has records is only hidden
			if (recordCount != 0 && !toErase){
				ContentValues cv = new ContentValues();
				cv.put("hidden", 1); // make sure we will have it invisible
				database.update("project_table", cv, "_id = "+ projectId, null);
			}
			else {
				archiveDeleted("hash_key", "project_table", "_id = "+projectId, (String[]) null);
			}
		}
		return 0;
	}

    /**
     * Inner, not static, so its steps can call the outer insert helpers, which write through the
     * static database field.
     */
    public final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Version 20 must match the onUpgrade loop bound.
            super(context, "AndroMoney.db", null, 20);
        }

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
            createRecordSummaryTable("trans_table", db);
            createSyncTable("delete_table", db);
            createTableNameTable("sync_table", db);
            createUserTable("user_table",db);
            createSavingTable("saving_table",db);
            createImageTable("image_table",db);
            createRecordIndexes(db, "record_table");
            createImageIndexes(db);
            createSharedTables(db);
            createCarrierTable(db);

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
            createTriggers(db);
        }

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
 
			updateCategoryHashKeys( );
		}
		// 依類型 (20, 30, 10) 以列順序產生分類與子分類的 hash_key
		private void updateCategoryHashKeys( ){
			database.execSQL("update subcategory_table set update_time=update_time, hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=20))+1)||'_20' where id_category in (select _id from category_table where type=20)");
			database.execSQL("update subcategory_table set update_time=update_time,hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=30))+1)||'_30' where id_category in (select _id from category_table where type=30)");
			database.execSQL("update subcategory_table set update_time=update_time,hash_key=(_id-(select min(_id) from subcategory_table where id_category in (select _id from category_table where type=10))+1)||'_10' where id_category in (select _id from category_table where type=10)");  
			
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=20)+1)||'_20' where type=20");
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=30)+1)||'_30' where type=30");
			database.execSQL("update category_table set update_time=update_time, hash_key=(_id-(select min(_id) from category_table where type=10)+1)||'_10' where type=10");
			
		}
		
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
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("SMDS", "dBonDowngrade, old version=" + oldVersion + ", new version="+newVersion);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("SMDS", "dBonUpgrade, old version=" + oldVersion + ", new version="+newVersion);
			
			backupTo(databaseFile);
			db.beginTransaction();
			
			try {
				int currentVersion = db.getVersion();
				// Steps run from the stored version up to 19, one step per old version. A file at
				// version 4 runs upgradeVersion4 through runImageMigrations (19) in that order, so each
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
						upgradeCurrencies(db);
					break;
					case 8:
						upgradePrefTableAndBudget(db);
					break;
					case 9:
						upgradeProjectsAndPayees(db);
					break;
					case 10:
						upgradeIndexesAndFeeCategory(db);
					break;
					case 11:
						upgradeTransferTable(db);
					break;
					case 12:
						upgradeHashKeys(db);
					break;
					case 13:
						upgradeSyncTables(db);
					break;
					case 14:
						upgradeUsers(db);
					break;
					case 15:
						upgradeSavingTable(db);
					break;
					case 16:
						upgradeImageTables(db);
					break;
					case 17:
						upgradeSplitGroups(db);
					break; 
					case 18:
						migrateImagesAndCurrencies(db);
					break; 
					case 19:
						runImageMigrations(db);
					break;  
						
					default:
						break;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		private void upgradeVersion2( SQLiteDatabase db){
			try { 
				createPeriodTable("period_table" , db);
				db
				.execSQL("ALTER "+ " TABLE record_table ADD COLUMN period INTEGER DEFAULT NULL REFERENCES" +
						" period_table(_id) ON UPDATE CASCADE");
			} catch (Exception e) {
			}
		}
		
		private void upgradeVersion3( SQLiteDatabase db){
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
		
		private void upgradeCurrencies(SQLiteDatabase db) {
			useDatabase(db);
			try {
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
				insertCategoryWithIcons(R.array.db_default_cat_fees,"fee.png",20,-1);
			} catch (Exception e) {}
        }
        private void upgradeTransferTable(SQLiteDatabase db) {
			try {
				createRecordSummaryTable("trans_table", db);
			} catch (Exception e) {return;}
			try {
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
		  db.execSQL(" insert into "+tempTable+"("+newColumnNamesStr+") select "+oldColumnNamesStr+" from "+table);
    	  db.execSQL(" drop table if exists "+table);
    	  db.execSQL(" ALTER TABLE "+tempTable+"  RENAME TO "+table);    	  
      }
      
		private void upgradeHashKeys(SQLiteDatabase db) {			
			try {
				database=db;
				backupPreferences();
				
				db.execSQL("PRAGMA foreign_keys = OFF;");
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
					
				 createRecordIndexes(db,"record_table");
				 createTriggers(db);
				
			} finally {
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
		}
		
		private void upgradeSyncTables(SQLiteDatabase db) {
			database=db;
			insertCurrency("BTC","1","Bitcoin","bitcoin.png");
			insertCurrency("IQD","1163.2","Iraq, Dinar","iraq.png"); 
			insertCurrency("BBD","2","Barbadian Dollar","barbados.png");
			try {
				db.execSQL("PRAGMA foreign_keys = OFF;");		
				
				createSyncTable("delete_table", db);	
				createTableNameTable("sync_table", db);
				try {db.execSQL( "ALTER  TABLE payment_table ADD COLUMN bill_date DATE DEFAULT NULL ");} catch (Exception e) {}
				try {db.execSQL( "ALTER  TABLE payment_table ADD COLUMN pay_date DATE DEFAULT NULL ");} catch (Exception e) {}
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
			createSharedTables(db);			
			createUserTable("user_table", db);			
			try {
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
			try {createSavingTable("saving_table", db);} catch (Exception e) {}	
		}
		
		private void upgradeImageTables(SQLiteDatabase db) {
			database=db;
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
			try {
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
							tableName = tableName.replace(".jpg", "");								
							try{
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
			importImageFiles();
			insertCurrency("LAK","8035.78","Laotian Kip","laos.png");
			insertCurrency("LYD","1.38272","Libyan Dinar","Libya.png");
			insertCurrency("KGS","67.1523","Kyrgyzstani Som","Kyrgyzstan.png");
		}
		private void runImageMigrations(SQLiteDatabase db) {
			database=db;
			createCarrierTable(db);
			createTriggers(db);	
		}
        @Override
    	public void onOpen(SQLiteDatabase db) {
    		db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }
}

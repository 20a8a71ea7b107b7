package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseManager {

	private static DatabaseManager instance = null;
	private boolean busy = false;

	/**
	 * Only the first call creates the instance. Later calls, even with a different username or
	 * path, leave it unchanged.
	 */
	public static void init(Context context, String username, File databasePath) {
		if (instance == null) {
			instance = new DatabaseManager(context, username, databasePath);
		}
	}

	/**
	 * Returns null until init has run.
	 */
	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Runs through the handler bound to the main looper, since a Toast must be shown from a looper
	 * thread. It shows whatever lastSyncTime holds when it runs.
	 */
	private final Runnable messageTask = new Runnable() {	
		@Override    
		public void run () {
			Toast.makeText(context, lastSyncTime, Toast.LENGTH_SHORT).show(); 
		}
	};
	
	private final File databaseFile;

	/**
	 * Order matters. openDatabase sets context before loadServerUrl runs, while accountName and
	 * databaseFile are assigned afterwards. Anything reached from those two calls sees both fields
	 * as null.
	 */
	private DatabaseManager(Context context, String username, File databasePath) {
		openDatabase(context);
		loadServerUrl();
		this.accountName = username;
		this.databaseFile = databasePath;
	}

	private String backupName = null;
	private String exportName = null;

	private final String accountName;

	public static class CategoryRow {
		public String code;
		public String balance;
		public String inTotal;
	}

	// Holds a SQL statement together with its selection arguments
	class NamedColumns {
		String sql;
		String[] args;

		public NamedColumns(String sql, String[] args) {
			this.sql = sql;
			this.args = args;
		}
	}

	public static class TextTriple {
		public String code;
		public String name;
		public String flagPath;
	}

	private int[] ids;

	private String currencyCode, amountLabel;
	private String categoryLabel;
	private String cardNumber;
	private String accountType, currencyCode3, flagPath;
	private String headerInPayment, headerOutPayment, headerPeriodic;
	private String carrier, hashKeyLabel, budget;
	private String recordTime;
	private String amountTotalLabel;
	private String currencyCode2;

	private final int version = 20;

	private final String tableName = ",";
	private final String backupDir = "\uff0c";
	private final String dbName = "\n";
	/**
	 * In Java this is a space, a backslash, the letter n and a space, not a newline character.
	 */
	private final String lineBreakToken = " \\n ";

	private final HashMap<String, Integer> idCache = new HashMap<>();

	// Current application context
	private Context context;

	public static String apiBaseUrl = "https://api.ledger-service.example";
	private static boolean initialized = false;

	/**
	 * Static, so every instance shares one handle. Each helper below that assigns it replaces the
	 * handle that all queries here use.
	 */
	private static SQLiteDatabase database;
	private DatabaseHelper account = null;
	private String lastSyncTime = "";

	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	// Makes duplicated hash keys unique by appending the row id
	private void dedupeHashKeys(String table) {

		// Dropping first clears a temp_hash_key left behind by an earlier run that stopped before
		// the final drop.
		database.execSQL("drop table if exists temp_hash_key");
		database.execSQL("create table temp_hash_key as select hash_key,min(_id) _id from " + table + " group by 1");
		database.execSQL("update " + table + " set hash_key=hash_key||_id where _id not in ( select _id from temp_hash_key)");
		database.execSQL("drop table if exists temp_hash_key ");

	}
	
	// Back up budget preferences into pref_table
	private void backupPreferences() {

		ArrayList<String> prefNameList = new ArrayList<String>();
		ArrayList<String> prefValueList = new ArrayList<String>();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		InvoiceRecord[] catList = listCategories();

		for (InvoiceRecord cat : catList) {
			String prefName = MoneyUtils.budgetDetailKey(cat);
			String prefValue = sharedPref.getString(prefName, "0");
			prefNameList.add(prefName);
			prefValueList.add(prefValue);
		}

		// Store budget summary
		prefNameList.add("totalExpenseBudget");
		sharedPref.getString("totalExpenseBudget", "0");
		prefValueList.add(sharedPref.getString("totalExpenseBudget", "0"));

		// Emptied before the inserts, so the table only holds the keys from this run. A failing
		// insert is logged and the loop continues with the next key.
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
		String[] projectArray = context.getResources().getStringArray(R.array.db_default_project);
		for (String project : projectArray) {
			saveProject(new TimestampedText(0L, project));
		}
	}

	// Create default payee table
	private void insertDefaultPayees(SQLiteDatabase database) {
		DatabaseManager.database = database;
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

		String[] catData = context.getResources().getStringArray(group);

		insertCategoryRow(catData[0], type, "category_icon/" + icon);

		if (parent == -1) {

			// Resolves the id for catData[0] with the same type. The subcategories below are
			// linked to that id.
			int parentId = findOrCreateCategory(catData[0], type);

			for (int i = 1; i < catData.length; i++) {
				String catName = catData[i];
				insertSubcategory(parentId, catName, (String)null);
			}
		} else {

			CategoryDbHelper categoryDbHelper = new CategoryDbHelper(context);
			Cursor subCatCursor = categoryDbHelper.querySubCategories(parent);

			subCatCursor.moveToFirst();

			int count = subCatCursor.getCount();
			int parentId = findOrCreateCategory(catData[0], type);

			for (int i = 0; i < count; i++) {
				String catName = subCatCursor.getString(parent);
				insertSubcategory(parentId, catName, (String)null);
				subCatCursor.moveToNext();
			}

			subCatCursor.close();
			categoryDbHelper.close();
		}
	}

	// Default accounts table
	private void insertDefaultAccounts(SQLiteDatabase database) {

		DatabaseManager.database = database;

		insertAccount(new AccountRecord(0, context.getResources().getText(R.string.account_cash).toString(), "0", null));
		insertAccount(new AccountRecord(1, context.getResources().getText(R.string.account_credit_card).toString(), "0", null));
		insertAccount(new AccountRecord(2, context.getResources().getText(R.string.account_bank).toString(), "0", null));
	}

	// Default currency table
	private void insertDefaultCurrencies(SQLiteDatabase database) {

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
	 * Replaces the shared static handle for every instance.
	 */
	private void useDatabase(SQLiteDatabase database) {
		DatabaseManager.database = database;
	}

	// Insert one currency row
	private void insertCurrency(String currencyCode, String currencyRate, String currencyRemark, String flagPath) {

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
	 * The context is stored before anything else. The DatabaseHelper from the first call is reused
	 * even if a different context is passed later. getWritableDatabase is called every time, so
	 * this also reopens a closed handle.
	 */
	public void openDatabase(Context context) {
		this.context = context;
		if (account == null) {
			account = new DatabaseHelper(context);
		}
		database = account.getWritableDatabase();
	}

	/**
	 * Closes the shared static handle. Any exception, including a null handle, is swallowed.
	 * Queries fail until openDatabase runs again.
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
	 * Dates are compared as text with BETWEEN, so start and end must use the same fixed-width
	 * digit format, as in year + "0101". Otherwise string order will not match date order.
	 */
	public String sumAmount(String startDate, String endDate, int type, boolean fix, boolean foreign) {
		return sumAmountWithFilters(startDate, endDate, type, false, null, null, null, null, null, null, null, null, fix, foreign);
	}

	
	public String sumAmountWithFilters(String startDate, String endDate, int type, boolean includeTransfer, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds, List<Integer> fromPayeeIds, String year,
			List<Integer> projectIds, List<Integer> tagIds, String location, String memo, boolean fix, boolean foreign) {

		// Type 10 is income, 20 expense and 30 transfer. Setting includeTransfer adds 30 to the IN
		// list. Dates are placed in the SQL text, while only buildQuery supplies the bound
		// arguments.
		String sql = "SELECT SUM(amount_to_main) FROM record_table WHERE category IN (SELECT _id FROM category_table WHERE type in ( " + type
				+ ((includeTransfer) ? ",30" : "") + " )) AND date BETWEEN '" + startDate + "' AND '" + endDate + "'";

		// Status filters go on first, then the payment filter, and buildQuery appends its clauses
		// and arguments last.
		sql = appendStatusFilters(sql, fix, foreign);
		sql += buildPaymentFilterByType(accountIds, false, type);
		NamedColumns query = buildQuery(sql, null, accountIds, paymentPayerPayeeIds, fromPayeeIds, year, projectIds, tagIds, location, memo, false);

		sql = query.sql;

		Cursor result = database.rawQuery(sql, query.args);

		result.moveToFirst();

		String amount = "0";

		// An aggregate query always returns exactly one row, so this branch always runs. With no
		// matching records SUM is NULL, getDouble reads it as 0.0, and the result is "0.0" rather
		// than "0".
		if (result.getCount() != 0) {
			amount = "" + result.getDouble(0);
		}

		result.close();

		return amount;
	}

	
	public String sumCategoryAmount(String startDate, String endDate, int type, int filterType, boolean includeTransfer, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds2, List<Integer> fromPayeeIds,
			String year, List<Integer> projectIds, List<Integer> tagIds, String location, String memo) {

		// The type filter here reads category_table.type, so getField() must supply a FROM clause
		// joining category_table and ending in WHERE. filterType, not type, drives the payment
		// filter.
		String sql = "SELECT SUM(amount_to_main)" + getField() + " category_table.type in ( " + type + ((includeTransfer) ? ",30" : "") + " ) AND date BETWEEN '" + startDate + "' AND '"
				+ endDate + "'";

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

	public String sumIncomeForYear(String year, List<Integer> accountIds, List<Integer> paymentPayerPayeeIds, List<Integer> fromPayeeIds, String location, List<Integer> projectIds, List<Integer> tagIds, boolean fix, boolean foreign) {

		// Covers the whole year inclusive: year "Y" gives "Y0101" to "Y1231".
		String startDate = year + "0101";
		String endDate = year + "1231";

		return sumAmountWithFilters(startDate, endDate, 10, false, accountIds, paymentPayerPayeeIds, fromPayeeIds, location, projectIds, tagIds, null, null, fix, foreign);
	}

	/**
	 * closeDate is parsed to an int and turned into a month range by MoneyUtils. Both ends are
	 * inclusive.
	 */
	public String sumIncomeForPeriod(String closeDate, boolean fixed, boolean foreign) {
		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);
		return sumAmount(dr.startDate, dr.endDate, 10, fixed, foreign);
	}

	public String sumIncomeForPeriodFiltered(String closeDate, List<Integer> accountIds, List<Integer> who, List<Integer> from, String year, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 10, false, accountIds, who, from, year, project, tag, null, null, fixed, foreign);
	}

	/**
	 * Same as the filtered period sum, but over the week range MoneyUtils derives from startDate.
	 */
	public String sumIncomeForPeriodAlt(String startDate, List<Integer> accountNames, List<Integer> payee, List<Integer> payer, String currency, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getWeekRange(MoneyUtils.parseIntSafe(startDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 10, false, accountNames, payee, payer, currency, project, tag, null, null, fixed, foreign);
	}

	// Total income on a single date
	public String sumIncomeOnDate(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {

		return sumAmountWithFilters(startDate, startDate, 10, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	public String sumExpenseForYear(String year, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		String startDate = year + "0101";
		String endDate = year + "1231";

		return sumAmountWithFilters(startDate, endDate, 20, false, accountNames, who, from, tags, project, tag, null, null, fixed, foreign);
	}

	public String sumExpenseForPeriodFiltered(String closeDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> project, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 20, false, accountNames, who, from, tags, project, tag, null, null, fixed, foreign);
	}

	public String sumExpenseForPeriod(String closeDate, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(closeDate), context);
		return sumAmount(dr.startDate, dr.endDate, 20, fixed, foreign);
	}

	public String sumExpenseForPeriodAlt(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {

		MoneyUtils.DateRange dr = MoneyUtils.getWeekRange(MoneyUtils.parseIntSafe(startDate), context);

		return sumAmountWithFilters(dr.startDate, dr.endDate, 20, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	/**
	 * Start and end are the same string, so only records dated exactly startDate match.
	 */
	public String sumExpenseOnDate(String startDate, List<Integer> accountNames, List<Integer> who, List<Integer> from, String tags, List<Integer> projects, List<Integer> tag, boolean fixed, boolean foreign) {
		return sumAmountWithFilters(startDate, startDate, 20, false, accountNames, who, from, tags, projects, tag, null, null, fixed, foreign);
	}

	/**
	 * Both ends are selectedDate, so only that single date is summed.
	 */
	public String sumExpenseOnDateRange(String selectedDate, boolean fixed, boolean foreign) {
		return sumAmount(selectedDate, selectedDate, 20, fixed, foreign);
	}

}

package unnamed;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoneyDatabase {
	private static SQLiteDatabase database;
	private static MoneyDatabase instance = null;
	private int[] typeOrder;
	private Context context;
	private String exportName;
	private String lastSyncTime;
	private String categoryLabel;
	private String recordTime;
	private String amountLabel;
	private String currencyCode;
	private String accountType;
	private String cardNumber;
	private String headerInPayment;
	private String headerOutPayment;
	private String budget;
	private final int version;
	private final String backupDir;
	private final String dbName;
	private boolean busy;
	private SyncHelper syncHelper;
	private String backupName;
	private final Handler handler;
	private final Runnable messageTask;
	private String pendingMessage;
	private String statusText;
	private final String accountName;
	private final File databaseFile;

	public static class TextTriple {
		public String first;
		public String second;
		public String third;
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
		public String code;
		public String balance;
		public String inTotal;
	}

	/**
	 * The type is pasted into the SQL. The SYSTEM category and hidden rows are left out. Photo
	 * paths are returned unresolved, unlike subcategory lists.
	 */
	public CategoryEntry[] getCategories(int type) {
		String sql = "SELECT _id,category,photo_path,hash_key FROM category_table WHERE type = '" + type
				+ "' AND category != 'SYSTEM' AND hidden = 0  ORDER BY order_no";
		Cursor cursor = database.rawQuery(sql, null);
		// On zero rows the loop never runs, so the empty cursor is not read.
		cursor.moveToFirst();
		int count = cursor.getCount();
		CategoryEntry[] entries = new CategoryEntry[count];
		for (int index = 0; index < count; index++) {
			entries[index] = new CategoryEntry(cursor.getInt(0), cursor.getString(1), type, cursor.getString(2), cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	public CategoryEntry[] getSubcategories(int categoryId) {
		return querySubcategories("id_category = ? AND hidden = 0 ORDER BY order_no,_id", new String[]{"" + categoryId});
	}

	public CategoryEntry[] getSubcategoriesByType(int type) {
		return querySubcategories("id_category in ( select _id from category_table where type=? ) and hidden = 0 ORDER BY order_no,_id",
				new String[]{"" + type});
	}

	/**
	 * The caller's clause follows WHERE directly and must carry its own ORDER BY. Args bind its ?
	 * marks.
	 */
	private CategoryEntry[] querySubcategories(String where, String[] args) {
		String sql = "SELECT _id,subcategory,id_category,photo_path,hash_key FROM subcategory_table WHERE " + where;
		Cursor cursor = database.rawQuery(sql, args);
		cursor.moveToFirst();
		int count = cursor.getCount();
		CategoryEntry[] entries = new CategoryEntry[count];
		for (int index = 0; index < count; index++) {
			entries[index] = new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
			String photoPath = cursor.getString(3);
			entries[index].setPhotoPath(resolvePhotoPath(photoPath));
			entries[index].setHashKey(cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	// Subcategories ordered by how many records use them, filtered by record kind.
	public CategoryEntry[] getFrequentSubcategories(int type) {
		String sql = "SELECT subcategory_table._id,subcategory_table.subcategory,subcategory_table.id_category,subcategory_table.photo_path , count(*) cn  FROM record_table,subcategory_table WHERE subcategory_table._id=record_table.sub_category AND subcategory_table.hidden= 0 ";
		// Type 20 rebuilds the query from the base and keeps records with an out_payment but no
		// in_payment. ifnull makes NULL count as 0.
		if (type == 20) {
			sql = new StringBuilder()
					.append("SELECT subcategory_table._id,subcategory_table.subcategory,subcategory_table.id_category,subcategory_table.photo_path , count(*) cn  FROM record_table,subcategory_table WHERE subcategory_table._id=record_table.sub_category AND subcategory_table.hidden= 0 ")
					.append(" AND ifnull(record_table.out_payment,0)!=0 and ifnull(record_table.in_payment,0)=0 ")
					.toString();
		}
		// Type 10 keeps records with an in_payment but no out_payment.
		if (type == 10) {
			sql = sql + " AND ifnull(record_table.out_payment,0)=0 and ifnull(record_table.in_payment,0)!=0 ";
		}
		// Type 30 keeps records that have both sides. Any other type applies no payment filter.
		// Subcategories without records never appear, because of the inner join.
		String query = (type == 30
				? sql + " AND ifnull(record_table.out_payment,0)!=0 and ifnull(record_table.in_payment,0)!=0 " : sql)
				+ " group by subcategory_table._id order by cn desc limit 1000";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		CategoryEntry[] entries = new CategoryEntry[count];
		for (int index = 0; index < count; index++) {
			entries[index] = new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
			entries[index].setPhotoPath(resolvePhotoPath(cursor.getString(3)));
			cursor.moveToNext();
		}
		cursor.close();
		return entries;
	}

	/**
	 * Returns null when there is no visible row, so a hidden subcategory reads as absent.
	 */
	public CategoryEntry getSubcategory(int id) {
		Cursor cursor = database.rawQuery("SELECT _id,subcategory,id_category,photo_path,hash_key FROM subcategory_table WHERE _id = ? AND hidden = 0 ORDER BY order_no,_id",
				new String[]{"" + id});
		cursor.moveToFirst();
		CategoryEntry entry = 0 < cursor.getCount()
				? new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), resolvePhotoPath(cursor.getString(3)),
				cursor.getString(4)) : null;
		cursor.close();
		return entry;
	}

	public CategoryEntry getSubcategoryByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT _id,subcategory,id_category,photo_path FROM subcategory_table WHERE hash_key = ? AND hidden = 0 ORDER BY order_no,_id",
				new String[]{hashKey});
		cursor.moveToFirst();
		CategoryEntry entry = 0 < cursor.getCount()
				? new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), resolvePhotoPath(cursor.getString(3)), hashKey) : null;
		cursor.close();
		return entry;
	}

	/**
	 * Returns true when a row is inserted or a hidden one is unhidden. When the category is
	 * visible, it shows a toast and returns false. Unhiding also overwrites photo_path.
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
			showToast(context.getResources().getString(R.string.db_toast_category_exist));
			added = false;
		}
		return added;
	}

	/**
	 * A categoryId of 0 returns false with no toast. An empty photo path is stored as NULL on
	 * insert, but stored as given on unhide.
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
			showToast(context.getResources().getString(R.string.db_toast_subcategory_exist));
		}
		return false;
	}

	// Creates or unhides the e-invoice category and its carrier subcategories.
	public boolean ensureEinvoiceCategory() {
		CategoryEntry entry = getCategoryByHashKey("CATEGORY_EINVOICE");
		if (entry == null) {
			ContentValues values = new ContentValues();
			values.put("category", "\u96fb\u5b50\u767c\u7968");
			values.put("hash_key", "CATEGORY_EINVOICE");
			values.put("type", Integer.valueOf(20));
			values.put("photo_path", "category_icon/einvoice.png");
			values.put("hidden", Integer.valueOf(0));
			values.put("order_no", Integer.valueOf(1000));
			database.insertOrThrow("category_table", null, values);
			// The row is read again to get the _id assigned by the insert.
			CategoryEntry created = getCategoryByHashKey("CATEGORY_EINVOICE");
			ensureEinvoiceSubcategory(created.getId(), EinvoiceCarrier.PHONE_BAR_CODE);
			ensureEinvoiceSubcategory(created.getId(), EinvoiceCarrier.EASY_CARD);
		} else {
			if (isCategoryHiddenByHashKey("CATEGORY_EINVOICE")) {
				String where = "hash_key = '" + entry.getHashKey() + "'";
				ContentValues values = new ContentValues();
				values.put("hidden", Integer.valueOf(0));
				database.update("category_table", values, where, null);
			}
			ensureEinvoiceSubcategory(entry.getId(), EinvoiceCarrier.PHONE_BAR_CODE);
			ensureEinvoiceSubcategory(entry.getId(), EinvoiceCarrier.EASY_CARD);
		}
		return false;
	}

	/**
	 * Presence is decided by hash key, but unhiding targets the row found by carrier name under
	 * categoryId.
	 */
	private void ensureEinvoiceSubcategory(int categoryId, EinvoiceCarrier carrier) {
		int subcategoryId = findSubcategoryId(categoryId, carrier.getName());
		boolean missing = getSubcategoryByHashKey(carrier.getHashKey()) == null;
		String hashKey = carrier.getHashKey();
		if (missing) {
			ContentValues values = new ContentValues();
			values.put("id_category", Integer.valueOf(categoryId));
			values.put("subcategory", carrier.getName());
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
	 * Assumes a row with this hash key exists, since it reads the first row without checking the
	 * count.
	 */
	private boolean isCategoryHiddenByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT hidden FROM category_table WHERE hash_key = ?", new String[]{hashKey});
		cursor.moveToFirst();
		int hidden = cursor.getInt(0);
		cursor.close();
		return hidden != 0;
	}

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
		if (isCategoryInUse(id)) {
			ContentValues values = new ContentValues();
			values.put("hidden", Integer.valueOf(1));
			database.update("category_table", values, where, null);
		} else {
			CategoryEntry[] subcategories = getSubcategories(id);
			int length = subcategories.length;
			for (int index = 0; index < length; index++) {
				archiveDeleted("hash_key", "subcategory_table", "_id = " + subcategories[index].getId(), (String[]) null);
			}
			archiveDeleted("hash_key", "category_table", where, (String[]) null);
		}
	}

	public void deleteImage(String hashKey) {
		if (hashKey != null) {
			archiveDeleted("hash_key", "image_table", "hash_key = ?", new String[]{hashKey});
		}
	}

	public void insertImage(String hashKey, String recordHashKey) {
		database.execSQL("insert into image_table( hash_key,record_hash_key,file_name,order_no,update_time,local_update_time) values(?,?,?,1, (datetime('now','localtime')) , (datetime('now','localtime')) )",
				new String[]{hashKey, recordHashKey, hashKey});
	}

	/**
	 * Only images with a url whose update_time is after local_update_time are returned.
	 */
	private List<ImageItem> listUnsyncedImages() throws ParseException {
		Cursor cursor = database.rawQuery("SELECT url,local_update_time,update_time,hash_key FROM image_table", null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		List<ImageItem> list = new ArrayList<>();
		for (int index = 0; index < count; index++) {
			String url = cursor.getString(0);
			String localUpdate = cursor.getString(1);
			String serverUpdate = cursor.getString(2);
			String hashKey = cursor.getString(3);
			if (url != null && DateUtils2.isAfter(serverUpdate, localUpdate)) {
				list.add(new ImageItem(hashKey, url, accountName));
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	// Newest synced images, up to the given limit minus the images already counted.
	private List<ImageItem> listLocalImages(String baseUrl, int limit) {
		int imageCount = getImageCount();
		List<ImageItem> list;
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
				// Only images whose local and server times match are listed. Their URL is built
				// from baseUrl and the hash key.
				if (localUpdate != null && localUpdate.equals(serverUpdate)) {
					list.add(new ImageItem(hashKey, ImageUrls.build(baseUrl, hashKey), accountName));
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns null when nothing matches. If several rows match, the last one wins.
	 */
	public CategoryEntry getCategory(int id) {
		Cursor cursor = database.rawQuery("SELECT _id,category,type,photo_path,hash_key FROM category_table WHERE _id=? ",
				new String[]{"" + id});
		cursor.moveToFirst();
		int count = cursor.getCount();
		CategoryEntry entry = null;
		for (int index = 0; index < count; index++) {
			entry = new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
					cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return entry;
	}

	public CategoryEntry getCategoryByHashKey(String hashKey) {
		Cursor cursor = database.rawQuery("SELECT _id,category,type,photo_path FROM category_table WHERE hash_key=? ",
				new String[]{hashKey});
		cursor.moveToFirst();
		int count = cursor.getCount();
		CategoryEntry entry = null;
		for (int index = 0; index < count; index++) {
			entry = new CategoryEntry(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), hashKey);
			cursor.moveToNext();
		}
		cursor.close();
		return entry;
	}

	public void deleteSubcategory(int id) {
		if (id != 0) {
			String where = "_id = " + id;
			if (isSubcategoryInUse(id)) {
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
		// Does nothing when neither name nor type changes.
		if (type != oldType || !name.equals(oldName)) {
			ContentValues values = new ContentValues();
			int existingId = findCategoryId(name, type);
			// Another category already has the new name and type. Its records and subcategories
			// are repointed to id first, so deleteCategory finds no subcategories under existingId
			// to archive and the moved rows survive.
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
	 * Archives records by category, then by each visible subcategory of it.
	 */
	public void deleteCategoryRecords(int categoryId) {
		if (categoryId != 0) {
			archiveDeleted("hash_key", "record_table", "category = " + categoryId, (String[]) null);
			CategoryEntry[] subcategories = getSubcategories(categoryId);
			int length = subcategories.length;
			for (int index = 0; index < length; index++) {
				archiveDeleted("hash_key", "record_table", "sub_category=" + subcategories[index].getId(), (String[]) null);
			}
		}
	}

	public void setCategoryPhoto(String photoPath, int id) {
		ContentValues values = new ContentValues();
		values.put("photo_path", photoPath);
		database.update("category_table", values, "_id = ? ", new String[]{"" + id});
	}

	/**
	 * count(*) always yields one row, so the result is true exactly when the count is above 0.
	 * Table and column are pasted into the SQL and only the value is bound.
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
	public void updateSubcategory(CategoryEntry original, CategoryEntry updated) {
		int newCategoryId = updated.getCategoryId();
		int oldCategoryId = original.getCategoryId();
		updated.getType();
		original.getType();
		String name = updated.getName();
		original.getName();
		original.getPhotoPath();
		updated.getPhotoPath();
		boolean newCategoryExists = exists("category_table", "_id", "" + newCategoryId);
		boolean oldCategoryExists = exists("category_table", "_id", "" + oldCategoryId);
		if (newCategoryExists && oldCategoryExists) {
			ContentValues values = new ContentValues();
			int duplicateId = findSubcategoryId(newCategoryId, updated.getName());
			int subcategoryId = original.getId();
			// A different subcategory with the same name in the target category is merged. Its
			// records are repointed to this one before it is deleted. A failure here is only
			// logged, and the move below still runs.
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
			// A null photo path clears the column instead of keeping the old one.
			if (updated.getPhotoPath() != null) {
				values.put("photo_path", updated.getPhotoPath());
			} else {
				values.putNull("photo_path");
			}
			database.update("subcategory_table", values, where, null);
			values.clear();
			// Records follow their subcategory, so their category column stays consistent with the
			// new parent.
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

	public void enableCurrency(String code) {
		ContentValues values = new ContentValues();
		Cursor cursor = database.rawQuery("SELECT MAX(sequence_status) FROM currency_table", null);
		cursor.moveToFirst();
		// MAX + 1 places the currency after every enabled one. On an empty table MAX is NULL,
		// getInt yields 0 and the status becomes 1.
		values.put("sequence_status", Integer.valueOf(cursor.getInt(0) + 1));
		cursor.close();
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	public void updateCurrency(String code, String rate, String remark) {
		ContentValues values = new ContentValues();
		if (rate != null) {
			// The rate is stored through divideToPlain against the base rate. queryCurrencies
			// applies the same division when reading it back. A null rate or remark leaves that
			// column unchanged.
			values.put("rate", AppState.divideToPlain(CurrencyDao.getBaseRate(getDatabase()), rate));
		}
		if (remark != null) {
			values.put("currency_remark", remark);
		}
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	/**
	 * sequence_status meanings in this class: -1 is disabled, 0 is the main currency, and values
	 * above 0 give the order of enabled currencies.
	 */
	public void disableCurrency(String code) {
		ContentValues values = new ContentValues();
		values.put("sequence_status", Integer.valueOf(-1));
		String where = "currency_code = ?";
		database.update("currency_table", values, where, new String[]{code});
	}

	public CurrencyItem[] getAllCurrencies() {
		return queryCurrencies(-2);
	}

	/**
	 * For records already in the main currency, amount_to_main is reset to mount wherever the two
	 * differ.
	 */
	private void fixRecordAmounts() {
		CurrencyItem currency = CurrencyDao.getDefaultCurrency(database);
		if (currency != null) {
			String sql = " update record_table set amount_to_main=mount where currency_code='" + currency.getCurrencyCode()
					+ "' AND mount!=amount_to_main";
			database.execSQL(sql);
		}
	}

	public CurrencyItem[] getEnabledCurrencies() {
		return queryCurrencies(1);
	}

	public CurrencyItem[] getDisabledCurrencies() {
		return queryCurrencies(-1);
	}

	// -2: all currencies, -1: disabled ones, 1: enabled ones in their order.
	private CurrencyItem[] queryCurrencies(int filter) {
		String baseRate = CurrencyDao.getBaseRate(getDatabase());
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
		CurrencyItem[] currencies = new CurrencyItem[count];
		for (int index = 0; index < count; index++) {
			String rate = cursor.getString(1);
			// Each item carries the stored rate and the base rate divided by it.
			currencies[index] = new CurrencyItem(cursor.getString(0), rate, AppState.divideToPlain(baseRate, rate), cursor.getString(2), cursor.getString(3));
			cursor.moveToNext();
		}
		cursor.close();
		return currencies;
	}

	/**
	 * Sets status 0 without demoting the row that currently holds 0. update_time is written back
	 * to itself.
	 */
	public void markMainCurrency(String code) {
		String sql = "update currency_table set sequence_status=0,update_time=update_time where currency_code = ?";
		database.execSQL(sql, new Object[]{code});
		CurrencyDao.refreshBaseRate(getDatabase());
	}

	// Makes the given currency the main one and converts the stored records to it.
	public void changeMainCurrency(String code) {
		AppState.currencyCode = code;
		CurrencyItem previous = CurrencyDao.getDefaultCurrency(database);
		new ContentValues();
		database.beginTransaction();
		try {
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
			CurrencyDao.refreshBaseRate(getDatabase());
			CurrencyDao.convertMainCurrency(database, AppState.currencyCode, previous.getCurrencyCode(), CurrencyDao.getBaseRate(getDatabase()));
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns the id of the inserted row (looked up again by name), of a hidden row now shown
	 * again, or of the visible existing one. Zero counts and dates are stored as NULL. Unhiding
	 * only resets hidden, kind and update_time.
	 */
	public int addPayment(PaymentItem payment) {
		int id = findPaymentId(payment.name);
		ContentValues values = new ContentValues();
		if (id == 0) {
			values.put("kind", Integer.valueOf(payment.kind));
			values.put("payment_name", payment.name);
			values.put("total", payment.total);
			values.put("hidden", Integer.valueOf(payment.hidden));
			if (payment.outTotal == 0) {
				values.putNull("out_total");
			} else {
				values.put("out_total", Integer.valueOf(payment.outTotal));
			}
			if (payment.payDate == 0) {
				values.putNull("pay_date");
			} else {
				values.put("pay_date", Integer.valueOf(payment.payDate));
			}
			if (payment.billDate == 0) {
				values.putNull("bill_date");
			} else {
				values.put("bill_date", Integer.valueOf(payment.billDate));
			}
			if (payment.remark == null) {
				values.putNull("remark");
			} else {
				values.put("remark", payment.remark);
			}
			values.put("order_no", Integer.valueOf(1000));
			if (payment.currencyCode != null) {
				values.put("currency_code", payment.currencyCode);
			}
			if (payment.userId > 0) {
				values.put("user_id", Integer.valueOf(payment.userId));
			}
			database.insert("payment_table", null, values);
			id = findPaymentId(payment.name);
		} else if (isPaymentHidden(id)) {
			String sql = "update payment_table set hidden=0,kind=" + payment.kind
					+ ",update_time=(datetime('now','localtime')) where _id = " + id;
			database.execSQL(sql);
		} else {
			showToast(context.getResources().getString(R.string.db_toast_payment_exist));
		}
		return id;
	}

	// Hides a payment that is still referenced, otherwise deletes it.
	public void deletePayment(int id) {
		// The row is archived only when isPaymentInUse and isPaymentReferenced are both false.
		// Otherwise it is hidden.
		String where = "_id = " + id;
		if (!isPaymentInUse(id) && !isPaymentReferenced(id)) {
			archiveDeleted("hash_key", "payment_table", where, (String[]) null);
		} else {
			String sql = "update payment_table set hidden=1,update_time=(datetime('now','localtime')) where _id = " + id;
			database.execSQL(sql);
		}
	}

	public void deletePaymentRecords(int id) {
		if (id != 0) {
			// Matches records that use the payment on either side.
			archiveDeleted("hash_key", "record_table", "in_payment = " + id + " OR out_payment = " + id, (String[]) null);
		}
	}
}

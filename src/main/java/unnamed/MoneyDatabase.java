package unnamed;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoneyDatabase {
	private static SQLiteDatabase database;

	private int[] intValues;
	
	private final String accountName;

	private final String tableName;
	private final String backupDir;
	private final String lastSyncTime;
	private final int version;

	private String lineBreakToken;

	private String carrier;
	private String budget;
	private String recordTime; 
	private String hashKeyLabel; 
	private String flagPath;

	private String currencyCode3;
	
	private String accountType;
	private String currencyCode;

	private String headerPeriodic;
	private String headerInPayment;
	private String categoryLabel;

	private String amountLabel;
	private String cardNumber; 
	private String amountTotalLabel;
	
	private Context context;

	public static class TextTriple {
		public String flagPath, name, code;
	}

	/**
	 * Holds SQL text and its positional arguments. Both must stay aligned: every "?" in sql needs
	 * a matching entry in args, in the same order.
	 */
	class NamedColumns {
		String sql;
		String[] args;

		public NamedColumns(String sql, String[] args) {
			this.sql = sql;
			this.args = args;
		}
	}

	public static class CategoryRow{
		public String balance, inTotal, code;
	}

	private Record queryTopRecord(String startDate, String endDate, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
		String where="category_table.type = " + 20 + " AND record_table.category = category_table._id AND record_table.sub_category = subcategory_table._id AND date BETWEEN ? AND ?";
		
		where = appendStatusFilters(where, firstStatus, secondStatus);
		
		NamedColumns query = buildQuery(where, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
		String selection = query.sql;
		// Date arguments come first because "date BETWEEN ? AND ?" precedes every placeholder that
		// buildQuery adds.
		String[] selectionArgs = concatArrays(new String[]{startDate, endDate}, query.args);
		
		// Ordered by the amount cast to real with limit 1, so the single largest amount of
		// category type 20 is returned.
		Cursor cursor = database.query("record_table,category_table,subcategory_table", new String[]{
				"record_table.currency_code","record_table.mount","category_table.category","subcategory_table.subcategory"}, selection, selectionArgs, null, null, 
				"cast (amount_to_main as real) DESC", "1");
		
		cursor.moveToFirst();
		
		// When nothing matches, an empty Record is returned rather than null.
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
	
	public Record getTopRecordForYear(String year, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
		// "yyyy" becomes "yyyy0101".."yyyy1231". This relies on dates being compared as yyyyMMdd
		// strings.
		return queryTopRecord(year + "0101", year + "1231", paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
	
public Record getTopRecordForDate(String date,boolean firstStatus,boolean secondStatus) {
		
		int dateValue=MoneyUtils.parseIntSafe(date);
		// The month range is taken from MoneyUtils with a configured start day, so it need not run
		// from day 1 to the month's end.
		MoneyUtils.DateRange range=MoneyUtils.getMonthRangeByStartDay(dateValue, context);
		
		return queryTopRecord(range.startDate, range.endDate, null, null, null, null, null,null, firstStatus,secondStatus);
	}
	
public Record getTopRecordForMonth(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
	
		int dateValue=MoneyUtils.parseIntSafe(date);
		MoneyUtils.DateRange range=MoneyUtils.getMonthRangeByStartDay(dateValue, context);
	
		return queryTopRecord(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
	
public Record getTopRecordForRange(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {
	
		int dateValue=MoneyUtils.parseIntSafe(date);
		// Unlike getTopRecordForMonth, this uses the week containing the parsed date.
		MoneyUtils.DateRange range=MoneyUtils.getWeekRange(dateValue, context);
	
		return queryTopRecord(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	}
public Record getTopRecordForDay(String date, List<Integer> paymentIds,
		List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
		List<Integer> payeeIds, boolean firstStatus, boolean secondStatus){
	
	return queryTopRecord(date, date,paymentIds, categoryIds, subcategoryIds, searchText, projectIds,payeeIds, firstStatus, secondStatus);
	
}
	private String buildPaymentFilter(List<Integer> ids, boolean asWhere) {
		return buildPaymentFilterByType(ids, asWhere, 0);
	}
	
	/**
	 * type 10 matches only in_payment, type 20 only out_payment, and any other value matches
	 * either. An empty or null list yields "" (no filter). Ids are concatenated into the SQL, not
	 * bound.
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
	 * An empty or null list yields "", so no filter is applied.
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
				// Id 0 stands for "no project" and also matches rows whose project is null. The OR
				// stays inside the outer parentheses so it cannot escape the preceding AND.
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
	 * Only bounds greater than zero are applied, so "0" means unbounded. toPlainString keeps
	 * exponent notation out of the SQL, e.g. "1E+3" becomes 1000. "* 1.0" forces a numeric rather
	 * than text comparison.
	 */
	private String buildAmountFilter(String minAmount, String maxAmount) {
		String result = "";

		if (minAmount != null)
			if (MoneyUtils.compareDecimal(minAmount, "0") > 0) {
				result = " AND record_table.amount_to_main * 1.0 >=" + new java.math.BigDecimal(minAmount.trim()).toPlainString() + " ";
			}

		if (maxAmount != null)
			if (MoneyUtils.compareDecimal(maxAmount, "0") > 0) {
				result += " AND record_table.amount_to_main * 1.0 <=" + new java.math.BigDecimal(maxAmount.trim()).toPlainString() + " ";
			}
		return result;
	}
	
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
				// As with projects, id 0 also selects records without a payee.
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
	 * Splits on runs of spaces and skips empty tokens, such as the one produced by a leading
	 * space. Each word is wrapped in % for LIKE. Returns null, not an empty array, when no word
	 * remains.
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
	 * A null input counts as empty. The result is never null, though it may have length 0.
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
	 * One placeholder per term, joined with OR. The caller must bind the terms in the same order.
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
 * Treats query.args as raw keywords and replaces them with the expanded LIKE arguments. The query
 * object passed in is changed and returned. The SQL being extended must already have these tables
 * and the p1/p2 aliases in its FROM clause.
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
	
	// Arguments are keyword-major to match the SQL, which repeats the whole column group per
	// keyword. With 2 keywords and 8 columns there are 16 placeholders: args 0-7 are "%k0%" and
	// args 8-15 are "%k1%".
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

public String[] searchSuggestions(String text,
		boolean includeRemarks, boolean includeCategories, boolean includeSubcategories,
		boolean includePayments, boolean includePayees, boolean includeProjects){
	
	String[] keywords=new String[0];
	int keywordsNum=0;
	if(text!=null){
		// With null text there are no keywords and no placeholders, so each selected table
		// contributes its plain select.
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
	
	for(int i=0;i<selectWords.length;i++){
		if(selectedFlags[i]){

			if(selectedTables>0)
			sql=sql+" union ";
			sql=sql+selectWords[i];
			for(int j=0;j<keywordsNum;j++){
			sql=sql+" or "+colNames[i]+" like ? ";
			// Indices are packed by selected table, not by table position. Only the first
			// selectedTables*keywordsNum slots are filled, which is why the array is trimmed
			// before binding.
			newArgs[selectedTables*keywordsNum+j]="%"+keywords[j]+"%";
			}
			sql=sql+" group by 1 ";
			selectedTables++;
		}
	}
	// bind exactly as many arguments as placeholders were written
	String[] bindArgs=Arrays.copyOf(newArgs, selectedTables*keywordsNum);
	// The outer group by removes the same text coming from different tables.
	Cursor result=database.rawQuery("select * from ("+sql+") group by 1",bindArgs);
	result.moveToFirst();
	int resultNum=result.getCount();
	String[] searchTexts=new String[resultNum];
	
	for(int i=0;i<resultNum;i++){
		searchTexts[i]=result.getString(0);
		// Null text becomes "" so callers never receive null entries.
		if(searchTexts[i]==null)
			searchTexts[i]="";
		result.moveToNext();
	}
	result.close();
	
	Log.d("search text",searchTexts.toString());
	return searchTexts; 
}
		
	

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


	private int countRecords(String startDate, String endDate,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		String sql = "SELECT count(*) FROM record_table WHERE date BETWEEN ? AND ?";
		
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
		String fullSql = query.sql;
		Cursor c = database.rawQuery(fullSql, concatArrays(new String[]{startDate, endDate}, query.args));
		c.moveToFirst();

		int count = 0;
		
		// count(*) always yields one row; the check only guards the read.
		if(c.getCount()!=0){
			count = c.getInt(0);
		}
		
		c.close();
		return count;
	}

	public int countRecordsOnDate(String date,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		return countRecords(date, date, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}

	public int countRecordsInYear(String year, List<Integer> paymentIds,
			List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		return countRecords(year + "0101", year + "1231", paymentIds, categoryIds, subcategoryIds, searchText, projectIds,
				payeeIds);
	}

	public int countRecordsInMonth(String month,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		// Day "31" covers every month: under string comparison, shorter months just have no rows
		// past their last day.
		return countRecords(month + "01", month+"31", paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}
	
	public int countRecordsInRange(String date,
			List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText,
			List<Integer> projectIds, List<Integer> payeeIds) {
		int dateValue = MoneyUtils.parseIntSafe(date);
		MoneyUtils.DateRange range = MoneyUtils.getWeekRange(dateValue, context);
		return countRecords(range.startDate, range.endDate, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds);
	}
	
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
		// Replacement is by substring and runs in array order. "category_table" is inside
		// "subcategory_table", so subcategory is first parked under the intermediate token
		// XXXXX01_TABLE. It is renamed to its shared name only after category_table has been
		// replaced. The input SQL must not already contain that token.
		return sql;
	}

	private String baseRecordQuery(){
		// Column order here is fixed by the indices read in readRecord (0-32). Moving or adding a
		// column means updating readRecord too.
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
	private String baseRecordJoins(){
		// Ends with " and ", so every caller must append a condition. Category is inner-joined
		// through the WHERE clause, and the other tables are left-joined. The image subquery is
		// grouped by record_hash_key so a record with several images still yields one row.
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
	public Record readRecord(Cursor c) {
		// Indices follow the select list in baseRecordQuery.
		int id = c.getInt(0);

		Record rec = new Record(id);
		rec.setAmount(c.getString(1));
		rec.setCategoryId(c.getInt(2));
		rec.setSubcategoryId(c.getInt(3));
		rec.setDate(c.getString(4));
		// The ifnull in the query turns a missing payment into id 0.
		rec.setOutPaymentId(c.getInt(5));
		rec.setInPaymentId(c.getInt(6));
		rec.setCurrencyCode(c.getString(7));
		rec.setRemark(c.getString(8));
		rec.setType(c.getInt(9));
		rec.setPhotoPath(toCategoryIconPath(c.getString(10)));
		rec.setAmountToMain(c.getString(11));
		
		rec.setPeriodId(c.getInt(12));
		rec.setFee(c.getInt(13));
		rec.setProjectId((long) c.getInt(14));
		rec.setPayeeId((long) c.getInt(15));
		
		// Period details are loaded only for periodic records and are tagged with this record's
		// id.
		if(rec.getPeriodId()!=0){
			rec.setPeriodInfo(getPeriodInfo(rec.getPeriodId()));
			PeriodInfo periodInfo = rec.getPeriodInfo();
			if(periodInfo!=null)
				periodInfo.setId(id);
		}
		
		rec.setHashKey(c.getString(16));
		rec.setCategoryName(c.getString(17));
		rec.setSubcategoryName(c.getString(18));
		rec.setOutPaymentName(c.getString(19));
		rec.setInPaymentName(c.getString(20));
		
		// Names are set only when an id is present, so records without a project or payee keep
		// their default name.
		if(rec.getProjectId()!=0)
		rec.setProjectName(c.getString(21));
		if(rec.getPayeeId()!=0)
		rec.setPayeeName(c.getString(22));
		
		rec.setInCurrency(c.getString(23));
		rec.setInAmount(c.getString(24));
		rec.setOutCurrency(c.getString(25));
		rec.setOutAmount(c.getString(26));
		
		rec.setStatus(c.getInt(27));
		rec.setRecordTime(c.getString(28));
		rec.setReceiptNum(c.getString(29));
		
		// A non-empty subcategory icon overrides the category icon set above.
		String categoryPath=c.getString(30);
		if(categoryPath!=null&&(!categoryPath.equals("")))
			rec.setPhotoPath(toCategoryIconPath(categoryPath));
		
		String iconPath=c.getString(31);
		rec.setImageHashKey((iconPath));
		rec.setImageFileKey((iconPath));
		
		return rec;
	}

	public Cursor queryRecordsByPayment(int paymentId, String fromDate, String toDate, boolean shared) {
		// paymentId is concatenated, and a record matches if the account is on either side.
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

		// record_time and then _id break ties so records on the same date keep a stable order.
		String orderedSql = sql + " order by record_table.date desc ,ifnull(record_table.record_time,'') desc ,record_table._id desc ";
		// With no date bounds the arguments are null rather than an empty array.
		String[] selectionArgs = dateArgs.isEmpty() ? (String[]) null : dateArgs.toArray(new String[dateArgs.size()]);
		return queryRows(orderedSql, selectionArgs, shared);
	}
	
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
	
	public Cursor queryRecords(String startDate, String endDate,
			List<Integer> paymentIds, List<Integer> categoryIds,
			List<Integer> subcategoryIds, String searchText, List<Integer> projectIds,
			List<Integer> payeeIds, int sortMode, boolean dateDesc,
			boolean amountDesc, boolean timeDesc, int type,
			String minAmount, String maxAmount, boolean extraOption) {
		
		
	String sql = baseRecordQuery() + 
				
	"record_table.date between ? and ?  ";
		
		// A non-zero type restricts the category type and also decides which payment column the
		// payment filter below checks.
		if (type != 0) {
			sql += " and category_table.type=" + type + " ";
		}
		
		sql += (buildPaymentFilterByType(paymentIds, false, type));
		
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, minAmount, maxAmount, extraOption);
		sql = query.sql;
		
		// Only sortMode 0 (date) and 1 (amount) add an ORDER BY; any other value leaves the order
		// to SQLite.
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
	
	
	public Record getRecord(int id) {
		return getRecordById(id, false);
	}
	
	
	public Record getRecordById(int id, boolean shared) {
		String sql = baseRecordQuery() + "record_table._id = " + id;
		Cursor cursor = queryRows(sql, (String[]) null, shared);
		Record record = null;
		// Returns null when no record has this id.
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			record=readRecord(cursor);
			cursor.close();
		}
		
		return record;
	}
	
	public InvoiceRecord[] getCategoryTotals(String startDate, String endDate, boolean includeType30, List<Integer> paymentIds, List<Integer> categoryIds, List<Integer> subcategoryIds, String searchText, List<Integer> projectIds, List<Integer> payeeIds, boolean firstStatus, boolean secondStatus) {

		// Only category type 20 is included, plus type 30 when requested. Rows whose amount rounds
		// to zero are excluded. Each category's sum is returned as an absolute value.
		String sql = "SELECT category_table._id,category_table.category,abs(SUM(record_table.amount_to_main)),category_table.photo_path FROM record_table,category_table WHERE record_table.date BETWEEN ? AND ? AND category_table.type in ( " + 20 + (( includeType30 )? ",30" : "") + " ) AND record_table.category = category_table._id AND abs(round(amount_to_main,2)) > 0.001 ";
		sql = appendStatusFilters(sql, firstStatus, secondStatus);
		// Type 20 limits the payment filter to out_payment.
		sql += buildPaymentFilterByType(paymentIds, false, 20);
		
		NamedColumns query = buildQuery(sql, null, paymentIds, categoryIds, subcategoryIds, searchText, projectIds, payeeIds, "0", "0", false);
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
}

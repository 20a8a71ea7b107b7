/*
 * Opens the app's preferences SQLite database at version 1 and looks up the sub-category names
 * stored for one main category. A caller passes a main category index, and categoryName maps it to
 * the stored main name. querySubCategories then runs the lookup on a readable handle that it keeps
 * in a field, and close releases that handle before the helper's own.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class CategoryDbHelper extends SQLiteOpenHelper {
private static String DATABASE_NAME = "preferences.db";
	
	private SQLiteDatabase database;
	private static String databasePath;

	public CategoryDbHelper(final Context context) {
	    super(context, DATABASE_NAME, null, 1);
	    File db = context.getDatabasePath("preferences.db");
	    databasePath = db.getPath();
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}
	
	@Override
	public synchronized void close() {
		// Guards the case where no query has run yet, so the field was never set.
		if (database != null) {
			 database.close();
		}
	    super.close();
	}
	
	  public Cursor querySubCategories(int mainCategoryOrder) {
		  String mainCategory = categoryName(mainCategoryOrder);
		  database = getReadableDatabase();
		  
	      Cursor mCursor =
	    		  database.rawQuery(
	    		  "select sub from category where main = " + "'" + mainCategory + "'", null);
	      // The cursor comes back on its first row when any row matched, and the caller is left to
	      // close it.
	      mCursor.moveToFirst();
	    return mCursor;
	  
	  }
	  
		public String categoryName(int t) {
		    String cateName = "";
		    
		    // Indexes 0 to 7 select a fixed main name; any other index falls to the default and
		    // returns an empty string.
		    switch (t) {
		    case 0:
		        cateName = "食";
		        break;
		    case 1:
		        cateName = "衣";
		        break;
		    case 2:
		        cateName = "住";
		        break;
		    case 3:
		        cateName = "行";
		        break;
		    case 4:
		        cateName = "育";
		        break;
		    case 5:
		        cateName = "樂";
		        break;
		    case 6:
		        cateName = "其他";
		        break;
		    case 7:
		        cateName = "收入";
		        break;
		    default:
		        break;
		    }
			
			return cateName;
		}
}

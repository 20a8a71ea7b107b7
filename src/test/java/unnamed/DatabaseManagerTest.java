/*
 * Robolectric tests of DatabaseManager against a real SQLite file. They cover the install done
 * during application startup, a record saved and read back, and an upgrade from schema version 19
 * to 20. Each test reads the database through getDatabase and checks it with plain SQL counts.
 * tearDown resets the singleton so the next test starts from a newly initialised manager.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.jaldavel.AndroMoneyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The one database class, a fresh install and an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @After
    public void tearDown() throws Exception {
        AppState.reset();
    }

    /**
     * Runs a single-value query and returns its first column as an int. It assumes at least one
     * row and closes the cursor before returning.
     */
    static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Builds a type 20 record with an outgoing account, the same shape the widget tests use for
     * expenses. Its main-currency amount equals its amount.
     */
    static Record expense(String amount, String category, String subcategory, String account, String date) {
        Record record = new Record();
        record.setAmount(amount);
        record.setAmountToMain(amount);
        record.setCurrencyCode("USD");
        record.setCategoryName(category);
        record.setSubcategoryName(subcategory);
        record.setOutPaymentName(account);
        record.setDate(date);
        record.setType(20);
        return record;
    }

    @Test
    public void freshInstallThroughTheApplicationCreatesTablesAndDefaults() {
        // The manifest's Application has initialised the database before the test runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndroMoneyApplication);
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        for (String table : new String[]{"record_table", "category_table", "subcategory_table", "payment_table",
                "currency_table", "period_table", "payee_table", "project_table", "pref_table", "trans_table",
                "delete_table", "sync_table", "image_table", "carrier_table"}) {
            // sqlite_master lists every schema object, so exactly one table row per name shows
            // that each table exists once.
            assertEquals(table, 1, count(db, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", table));
        }
        // Categories and currencies are checked with lower bounds, while exactly three payment
        // accounts must be seeded.
        assertTrue(count(db, "SELECT count(*) FROM category_table") >= 17);
        assertEquals(3, count(db, "SELECT count(*) FROM payment_table"));
        assertTrue(count(db, "SELECT count(*) FROM currency_table") > 50);
        assertTrue(count(db, "SELECT count(*) FROM sqlite_master WHERE type='trigger'") > 0);
    }

    @Test
    public void savedRecordReadsBackWithAmountCategoryAccountAndDate() {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.saveRecord(expense("120", "Food", "Lunch", "Cash", "20261214"));
        SQLiteDatabase db = manager.getDatabase();
        assertEquals(1, count(db, "SELECT count(*) FROM record_table WHERE date='20261214'"));
        // The largest _id is the record just saved, because this is the only insert in the test.
        Record saved = manager.getRecord(count(db, "SELECT max(_id) FROM record_table"));
        // compareDecimal compares the amounts by value, so a stored amount with different
        // formatting still counts as equal.
        assertEquals(0, MoneyUtils.compareDecimal("120", saved.getAmount()));
        assertEquals("Food", saved.getCategoryName());
        assertEquals("Lunch", saved.getSubcategoryName());
        assertEquals("Cash", saved.getOutPaymentName());
        assertEquals("20261214", saved.getDate());
    }

    @Test
    public void upgradeFromAnOlderVersionKeepsRows() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.saveRecord(expense("75", "Food", "Dinner", "Cash", "20261210"));
        SQLiteDatabase db = manager.getDatabase();
        // Dropping carrier_table and marking the file as version 19 makes it look like an older
        // install without that table.
        db.execSQL("DROP TABLE carrier_table");
        db.setVersion(19);
        // The singleton is forgotten and init runs again on the same file, so the lower version
        // sends it through the upgrade path.
        AppState.reset();
        DatabaseManager.init(RuntimeEnvironment.getApplication(), AppUtils.photosDir, AppUtils.upgradeDatabaseFile);
        db = DatabaseManager.getInstance().getDatabase();
        assertEquals(20, db.getVersion());
        assertEquals(1, count(db, "SELECT count(*) FROM record_table WHERE date='20261210'"));
        // The upgrade rebuilt carrier_table, and the record saved before the upgrade is still
        // readable.
        assertEquals(1, count(db, "SELECT count(*) FROM sqlite_master WHERE name='carrier_table'"));
        assertNotNull(DatabaseManager.getInstance().getRecord(1));
    }
}

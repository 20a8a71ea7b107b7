package unnamed;

import java.lang.reflect.Field;

/** Test helper: the database manager is a process-wide singleton; each test gets a fresh install. */
public final class AppState {
    private AppState() {}

    public static void reset() throws Exception {
        DatabaseManager manager = DatabaseManager.getInstance();
        if (manager != null) manager.closeDatabase();
        for (String name : new String[]{"instance", "database"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initialized = DatabaseManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }
}

/*
 * Test helpers shared by the database and sync tests. reset closes and forgets the DatabaseManager
 * singleton so the next init builds a new one, and startServer launches a StubServer on a free
 * port and saves its url in the default preferences.
 */
package unnamed;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** Test helper: the database manager is a process-wide singleton; each test gets a fresh install. */
public final class AppState {
    private AppState() {}

    /**
     * Clears the instance, the database and the initialized flag, leaving the same static state as
     * a process in which init was never called.
     */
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

    /** Starts the stand-in server and points the app's one server setting at it. */
    public static StubServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one it chose.
        StubServer server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SERVER_URL_KEY", server.url()).commit();
        return server;
    }
}

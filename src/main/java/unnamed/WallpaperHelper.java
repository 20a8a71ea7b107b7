/*
 * Returns the current system wallpaper as a Drawable through WallpaperManager.
 */
package unnamed;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

public class WallpaperHelper {
	
	static {
		try {
			Class.forName("android.app.WallpaperManager");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Calling this forces class initialization, which runs the static Class.forName lookup.
	 */
	public static void preload() {}

	public static Drawable getWallpaper(Context context) {
		WallpaperManager wManager = WallpaperManager.getInstance(context);
		return wManager.getDrawable();
	}
}

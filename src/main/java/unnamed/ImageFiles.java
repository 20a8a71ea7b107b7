/*
 * Path helpers for the app's image directory, AppUtils.photosDir: one tests whether a path lies
 * inside it, and the other names a copy file in it.
 */
package unnamed;

import java.io.File;

/** The app's image directory (AppUtils.photosDir) and the files picked images are copied to. */
public class ImageFiles {

    public static boolean isInAppDirectory(String path) {
        // The trailing separator keeps a sibling such as photos2/a.jpg from matching photos. A
        // null path gives false.
        return path != null && new File(path).getAbsolutePath().startsWith(new File(AppUtils.photosDir).getAbsolutePath() + File.separator);
    }

    /** The copy of the index-th picked image, in the app's image directory (made when missing). */
    public static File newImageFile(int index) {
        File dir = new File(AppUtils.photosDir);
        // The result of mkdirs is not checked; the same index always gives the same file name.
        dir.mkdirs();
        return new File(dir, "picked_" + index + ".jpg");
    }
}

/*
 * Checks that the image picker, opened in add mode, returns a copy of the photo the user taps. A
 * fake MediaStore provider serves one row per temporary file. The test taps the second photo,
 * presses finish and reads the result intent, which must hold one item whose file sits in
 * AppUtils.photosDir with the picked file's bytes. Photos.files is static, so the test that fills
 * it and the provider instance Robolectric creates share one list, and tearDown must clear it
 * along with AppState.
 */
package com.jaldavel.android.addnewrecord;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldavel.android.R;
import com.jaldavel.gallery.MediaStoreData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import unnamed.AppState;
import unnamed.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image picker, started by its intent in add mode, returns the picked photos. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The device's photos: the MediaStore images table, one row per file given. */
    public static class Photos extends ContentProvider {
        /**
         * The list order sets each row's id: the first file gets id 1 and the second gets id 2.
         */
        static final ArrayList<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor.addRow needs exactly one value per column, so this only works when the
            // caller's projection names six columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // The modification time is given twice, once in milliseconds and once divided by
                // 1000 into seconds. For example, 1700000000123 ms becomes 1700000000.
                cursor.addRow(new Object[]{i + 1, f.lastModified(), f.lastModified() / 1000, "image/jpeg", 0, f.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() throws Exception {
        Photos.files.clear();
        AppState.reset();
    }

    @Test
    public void aPickedPhotoIsCopiedIntoTheAppAndReturned() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so any background load in the gallery
        // has finished by the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dcim = Files.createTempDirectory("dcim").toFile();
        for (String name : new String[]{"beach", "receipt"}) {
            File f = new File(dcim, name + ".jpg");
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            Photos.files.add(f);
        }
        ProviderInfo media = new ProviderInfo();
        // Registering under MediaStore.AUTHORITY routes the gallery's MediaStore queries to Photos
        // instead of an empty provider.
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Photos.class).create(media);
        // Granted up front so a runtime check for read access passes without showing a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("EXTRA_BOOLEAN_ADD_IMAGE", true);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.activity_gallery_rv);
        // The adapter is attached only after loading, so the grid is not read before it exists.
        AddRecordTest.until(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A RecyclerView creates no view holders until it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition returns null.
        grid.measure(1000, 4000);
        grid.layout(0, 0, 1000, 4000);
        // Position 1 is the second file added, "receipt".
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.menu_finish);

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<MediaStoreData> picked = shadowOf(gallery).getResultIntent()
                .getParcelableArrayListExtra("EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST");
        assertEquals(1, picked.size());
        File copy = new File(picked.get(0).path);
        // The returned path must point into the app's photo directory, not at the original file
        // under the temporary dcim folder.
        assertEquals(new File(AppUtils.photosDir).getAbsolutePath(), copy.getParentFile().getAbsolutePath());
        assertArrayEquals("receipt".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(copy.toPath()));
    }
}

/*
 * An AsyncTaskLoader that queries the external images table, newest picture first by date taken,
 * and turns each row into a MediaStoreData with its content uri. The first result is kept in
 * cached, and later starts deliver that list without a new query.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.AsyncTaskLoader;

import com.jaldavel.gallery.MediaStoreData;

import java.util.ArrayList;
import java.util.List;

/** Loads the MediaStore's images, newest first. */
public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {
    /**
     * Set only after a successful query; a null cursor leaves it null, so the next start queries
     * again.
     */
    private List<MediaStoreData> cached;

    public MediaStoreLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (cached != null) {
            deliverResult(cached);
        } else {
            forceLoad();
        }
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        // Column order matters: the loop below reads these columns by their index 0 to 5.
        String[] projection = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATA
        };
        List<MediaStoreData> data = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return data;
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            // Arguments follow the projection: 3 is the MIME type, 1 date taken, 2 date modified,
            // 4 orientation and 5 the file path.
            data.add(new MediaStoreData(id, uri, cursor.getString(3), cursor.getLong(1), cursor.getLong(2),
                    cursor.getInt(4), cursor.getString(5), MediaStoreData.MediaType.IMAGE));
        }
        cursor.close();
        cached = data;
        return data;
    }
}

/*
 * Lets the user choose images for a record from a MediaStore thumbnail grid, and can add more by
 * camera capture or through a content picker. When the launching intent already carries images and
 * has no EXTRA_BOOLEAN_ADD_IMAGE flag, it skips the grid and hands them straight to
 * SelectedImagesActivity. Storage permission gates the grid and camera permission gates capture.
 * After a denial, each is requested again only while the system still wants a rationale shown.
 * Finishing copies selected images that are outside the app directory into new files. It then
 * returns the list or passes it to SelectedImagesActivity, whose result is relayed back.
 * currentPhotoPath ties createImageFile to the handling of the capture result and is kept in saved
 * state.
 */
package com.jaldavel.android.addnewrecord;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.Snackbar;
import com.jaldavel.android.BaseActivity;
import com.jaldavel.gallery.MediaStoreData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.jaldavel.android.R;
import unnamed.GridSpacingDecoration;
import unnamed.ImageFiles;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import unnamed.MediaStoreInserter;
import unnamed.MediaStoreLoader;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.core.app.ActivityCompat;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.SelectedMediaAdapter;
import unnamed.Toaster;

/**
 * Activity that displays a RecyclerView with thumbnail images of images from MediaStore.
 * It enables features like selecting images, taking new images and picking images through a file manager.
 */
public class GalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    /**
     * Absolute path of the file created for the pending camera capture. deleteDuplicateImage and
     * scanMediaFile read it after request 1 returns, so it is saved and restored in case the
     * activity was recreated meanwhile.
     */
    private String currentPhotoPath;

    /**
     * Kept so that updateGridLayout can remove the previous decoration before adding a new one;
     * without that, spacing would stack up on each configuration change.
     */
    private GridSpacingDecoration spacingDecoration;
    /**
     * Column count from AppUtils.calculateColumns, used both to work out the grid span and as an
     * argument to the adapter.
     */
    private int columnCount;
    /**
     * Rebuilt in showMediaData on every loader delivery and null until the first one arrives;
     * onPrepareOptionsMenu checks for that.
     */
    private SelectedMediaAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * True when initGallery forwarded straight to SelectedImagesActivity without building the
     * grid. In that case a cancel with no data finishes this activity, and an edit request must
     * build the grid from scratch.
     */
    private boolean openedSelectedImages;
    /**
     * Taken from EXTRA_BOOLEAN_EDIT on a cancelled SelectedImagesActivity result. When true,
     * showMediaData starts with no preselected images instead of those from the launching intent.
     */
    private boolean editRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the capture path so that a camera result arriving after recreation can still
        // locate the photo file.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("current_photo_path");
        }

        setContentView(R.layout.activity_gallery);

        // Without storage access the grid is not built here; initGallery runs later from
        // onRequestPermissionsResult once request 1 is granted.
        if (hasStoragePermission()) {
            initGallery();
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("current_photo_path", currentPhotoPath);
    }

    /**
     * Either forwards the intent's images to SelectedImagesActivity or builds the grid and starts
     * the loader. For example, an intent with two images and no add-image flag goes straight to
     * request 3. The same intent with the flag set shows the grid with those two preselected.
     */
    private void initGallery() {
        columnCount = AppUtils.calculateColumns(this, 3);
        ArrayList<MediaStoreData> data = getIntent().getParcelableArrayListExtra(
                "EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST");

        if (!getIntent().getBooleanExtra("EXTRA_BOOLEAN_ADD_IMAGE", false)
                && data != null && !data.isEmpty()) {
            this.openedSelectedImages = true;

            Intent intent = new Intent(this, SelectedImagesActivity.class);

            intent.putParcelableArrayListExtra(
                    "EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST",
                    data);

            startActivityForResult(intent, 3);

        } else {
            updateGridLayout();
            // Raises Glide's memory category while the thumbnail grid is in use; onDestroy clears
            // Glide memory again.
            Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
            // The loader delivers to onLoadFinished, which builds the adapter. updateGridLayout
            // must already have assigned recyclerView by then.
            getSupportLoaderManager().initLoader(
                    R.id.loader_id_media_store_data, null, this);
            // Re-runs onPrepareOptionsMenu now that storage access is confirmed, so the camera and
            // picker items appear.
            invalidateOptionsMenu();
        }
    }

    /**
     * Counts storage as granted when either the read or the write permission is held. Both
     * onCreate and onPrepareOptionsMenu decide on this.
     */
    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Code 1 is storage and code 2 is camera. A denial requests the same permission again
        // unless the system no longer asks the user for it.
        switch (requestCode) {
            case 1:
                // Only the first result is checked. For request 1 that is the read permission,
                // which requestStoragePermission lists first.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initGallery();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    requestStoragePermission();
                }
                break;
            case 2:

                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, "android.permission.CAMERA")) {
                    requestCameraPermission();
                }
                break;
            default:
                // Any other request code is left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    private void requestStoragePermission() {
        final String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};

        // The rationale snackbar appears only when the system wants a rationale for both
        // permissions; otherwise request 1 goes out at once. The snackbar stays until its action
        // is tapped, and the action issues the same request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")
                && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(
                            (Activity) GalleryActivity.this, permissions, 1);
                }
            };
            Snackbar.make(findViewById(R.id.activity_gallery_rv),
                    "AndroMoney requires permission to use image feature.", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.OK, listener)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    permissions, 1);
        }
    }

    private void requestCameraPermission() {
        final String[] permissions = {"android.permission.CAMERA"};

        // Same pattern as storage: ask directly unless a rationale is due, in which case an
        // indefinite snackbar's action issues request 2.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions((Activity) GalleryActivity.this,
                            permissions, 2);
                }
            };
            Snackbar.make(findViewById(R.id.activity_gallery_rv),
                    "AndroMoney需要相機權限", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.OK, listener).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Without storage permission all three items are hidden. With it, camera and picker are shown
     * while getItems is empty, and are swapped for the finish item once it holds any image. The
     * adapter's onSelectionChanged re-runs this through invalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem camera = menu.findItem(R.id.menu_camera);
        MenuItem addToPhotos = menu.findItem(R.id.menu_add_to_photos);
        MenuItem finish = menu.findItem(R.id.menu_finish);

        if (!hasStoragePermission()) {
            camera.setVisible(false);
            addToPhotos.setVisible(false);
            finish.setVisible(false);

            return true;
        }

        camera.setVisible(true);
        addToPhotos.setVisible(true);
        finish.setVisible(false);

        if (adapter != null && adapter.getItems() != null) {

            if (!adapter.getItems().isEmpty()) {
                camera.setVisible(false);
                addToPhotos.setVisible(false);
                finish.setVisible(true);

                return true;
            }

            return super.onPrepareOptionsMenu(menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add_to_photos) {
            pickImageFromGallery();

            return true;
        } else if (id == R.id.menu_camera) {
            openCamera();

            return true;
        } else if (id == R.id.menu_finish) {
            // Builds the result list from getItems. Images already in the app directory pass
            // through unchanged. Any other image is copied into ImageFiles.newImageFile(i) and
            // replaced by a new MediaStoreData whose id is the index i and whose uri and path
            // point at the copy, with mime type, dates, orientation and type carried over.
            Intent data = new Intent();
            ArrayList<MediaStoreData> selectedData = adapter.getItems();
            ArrayList<MediaStoreData> dataPath = new ArrayList<>();

            for (int i = 0; i < selectedData.size(); i++) {
                final MediaStoreData mediaStoreData = selectedData.get(i);

                if (ImageFiles.isInAppDirectory(mediaStoreData.path)) {
                    dataPath.add(mediaStoreData);
                    continue;
                }

                File originalFile = new File(mediaStoreData.path);
                File newFile = ImageFiles.newImageFile(i);

                // Removes any file left at that name so the copy is written into a newly created
                // empty file.
                newFile.delete();

                try {
                    newFile.createNewFile();
                    MoneyUtils.copyStreamToFile(newFile, new java.io.FileInputStream(originalFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                dataPath.add(new MediaStoreData(
                        i, Uri.fromFile(newFile), mediaStoreData.mimeType,
                        mediaStoreData.dateTaken, mediaStoreData.dateModified,
                        mediaStoreData.orientation, newFile.getPath(),
                        mediaStoreData.type));
            }

            data.putParcelableArrayListExtra(
                    "EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST", dataPath);

            // In add-image mode the caller receives the list directly. Otherwise the same intent
            // is retargeted at SelectedImagesActivity as request 3, and onActivityResult relays
            // that activity's answer.
            if (getIntent().getBooleanExtra("EXTRA_BOOLEAN_ADD_IMAGE", false)) {
                setResult(Activity.RESULT_OK, data);
                finish();

                return true;
            }

            data.setClass(GalleryActivity.this, SelectedImagesActivity.class);
            startActivityForResult(data, 3);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        // Neither id nor args is used; each call builds a new MediaStoreLoader.
        return new MediaStoreLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader,
                               List<MediaStoreData> data) {
        showMediaData(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> data) {

    }

    /**
     * Replaces the adapter with a new one over the loaded images on each delivery. Preselection
     * comes from the launching intent's list unless an edit was requested, in which case the grid
     * starts with nothing selected. The listener refreshes the menu on selection changes and shows
     * a toast when the adapter reports its maximum.
     */
    public void showMediaData(Loader<List<MediaStoreData>> loader,
                              List<MediaStoreData> data) {

        ArrayList<MediaStoreData> previouslySelected =
                editRequested ? new ArrayList<MediaStoreData>() : getIntent().getParcelableArrayListExtra(
                        "EXTRA_MEDIA_STORE_DATA_PARCELABLE_ARRAY_LIST");
        RequestManager requestManager = Glide.with(this);

        adapter = new SelectedMediaAdapter(this, data, previouslySelected,
                requestManager, columnCount,
                new SelectedMediaAdapter.SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        GalleryActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onMaxReached() {
                        Toaster.showToast(R.string.select_max_images_msg,
                                GalleryActivity.this.getBaseContext());
                    }
                });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 3:

                // An accepted result from SelectedImagesActivity is handed unchanged to this
                // activity's own caller.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }

                if (resultCode == Activity.RESULT_CANCELED) {

                    // A cancel without data finishes only when the grid was never shown; otherwise
                    // the user stays on the grid.
                    if (data == null) {

                        if (openedSelectedImages) {
                            finish();
                            return;
                        }
                    } else {
                        this.editRequested =
                                data.getBooleanExtra("EXTRA_BOOLEAN_EDIT", false);

                        // On an edit, a grid that was skipped is built now: layout,
                        // setupContentView, grid setup and loader, in that order, since
                        // updateGridLayout looks up the freshly inflated RecyclerView. An existing
                        // grid is refreshed in place instead.
                        if (editRequested) {

                            if (openedSelectedImages) {
                                setContentView(R.layout.activity_gallery);
                                setupContentView();
                                updateGridLayout();
                                getSupportLoaderManager().initLoader(
                                        R.id.loader_id_media_store_data, null,
                                        this);
                            } else {
                                adapter.refresh();
                            }
                        }
                    }
                }

                break;
            case 2:

                if (resultCode == Activity.RESULT_OK) {
                    // Request 2 is the content picker; the picked image is inserted into
                    // MediaStore.
                    saveStreamToGallery(data);
                }
                break;

            case 1:

                if (resultCode == Activity.RESULT_OK) {
                    // Request 1 is the camera capture into currentPhotoPath. A MediaStore row that
                    // looks like a copy of the photo is removed first, then the file is sent for
                    // media scanning.
                    deleteDuplicateImage();
                    scanMediaFile();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes spans and spacing for the new configuration.
        updateGridLayout();
    }

    @Override
    public void onDestroy() {
        System.gc();
        // Releases the Glide memory that initGallery raised to HIGH.
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Looks recyclerView up from the current layout each time, so it must run after
     * setContentView, including after the edit path inflates the layout again.
     */
    private void updateGridLayout() {
        int spanCount = AppUtils.calculateSpanCount(this, columnCount);

        recyclerView = (RecyclerView) findViewById(R.id.activity_gallery_rv);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Turns change animations off so that items updated in place, such as toggled selections,
        // are redrawn without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));

        if (spacingDecoration != null) {
            recyclerView.removeItemDecoration(spacingDecoration);
        }

        spacingDecoration = new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.images_spacing), spanCount);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    private void pickImageFromGallery() {
        Intent selectImageFromFileManager = new Intent(
                Intent.ACTION_GET_CONTENT).setType("image/*");

        if (selectImageFromFileManager.resolveActivity(getPackageManager()) != null) {

            startActivityForResult(selectImageFromFileManager, 2);
        }
    }

    private void openCamera() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, "android.permission.CAMERA");

        // Without camera permission only the request is made; onRequestPermissionsResult calls
        // back here once code 2 is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;

                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // If the file could not be created, no capture is started.
                if (photoFile != null) {
                    // The file is exposed through the FileProvider authority formed from the
                    // package name plus .fileprovider, so the camera app writes into
                    // currentPhotoPath through a content uri.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // Write access to the uri is granted according to API level. From Lollipop the
                    // flag alone is used. On Jelly Bean the uri is also set as clip data so the
                    // flag covers it. Earlier versions give each matching camera activity an
                    // explicit grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        takePictureIntent.setClipData(ClipData.newUri(
                                getContentResolver(), "A photo",
                                photoURI));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        List<ResolveInfo> resInfoList = getPackageManager().
                                queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }

                    startActivityForResult(takePictureIntent, 1);
                }
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // The prefix is JPEG_ followed by a yyyyMMdd_HHmmss timestamp and an underscore.
        // createTempFile adds a unique part before .jpg, so two captures in the same second still
        // get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .toString() + "/AndroMoney");

        // A missing directory is created. An existing writable entry that is not a directory is
        // deleted and replaced by a directory.
        if (!storageDir.exists()) {
            storageDir.mkdir();
        } else {

            if (!storageDir.isDirectory()
                    && storageDir.canWrite()) {
                storageDir.delete();
                storageDir.mkdirs();
            }
        }

        final File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded so that the capture result can find this file.
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    private void deleteDuplicateImage() {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATA
        };
        // Rows are sorted by _ID descending, so the first row is the most recently inserted image.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            int duplicateRowID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            String imagePath = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

            File mediaFile = new File(imagePath);
            File realFile = new File(currentPhotoPath);

            // The newest MediaStore entry is removed when it looks like a copy of the captured photo
            if (Math.abs(mediaFile.lastModified() - realFile.lastModified()) < 5000L
                    && mediaFile.length() == realFile.length()
                    && !imagePath.equals(currentPhotoPath)) {
                // For example, a 3000 ms gap between modification times with equal lengths and a
                // different path deletes the row, while a 6000 ms gap keeps it. The row is deleted
                // by its _ID.
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.ImageColumns._ID + "=?",
                        new String[]{Long.toString(duplicateRowID)});
            }

            cursor.close();
        }
    }

    /**
     * Broadcasts the captured file to the media scanner so that it is indexed into MediaStore.
     */
    private void scanMediaFile() {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * If the picked uri cannot be opened, the error is logged and nothing is inserted.
     * MediaStoreInserter receives empty strings for its last two arguments.
     */
    private void saveStreamToGallery(Intent data) {
        InputStream inputStream = null;

        try {
            inputStream = getContentResolver().openInputStream(data.getData());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        if (inputStream != null) {
            MediaStoreInserter.insertImage(
                    getContentResolver(), inputStream, "", "");
        }
    }

}

/*
 * An image button that holds an optional photo for a record and shows it, scaled, as its
 * background. A click opens a chooser (camera, gallery or none) when there is no image, or a
 * full-screen preview with rotate and replace buttons when there is one. Camera and gallery
 * intents are started through the fragment given to setStartActivityFragment, which must be set
 * before a click, and that fragment must pass results back to onActivityResult with request codes
 * 1337 and 1336. The image field is the state shared by preview, rotation and savePhoto, which
 * writes it as a JPEG named after the record id in AppUtils.photosDir. release drops the fragment
 * and recycles the bitmap.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.BaseAddNewRecordFragment;
import unnamed.MoneyUtils;

public class CameraButton extends ImageButton {

    Context context;
    /**
     * Used only for gallery decodes: RGB_565 and a sample size of 2 halve each side, so a
     * 2000x1500 picture decodes to 1000x750.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * The camera writes its capture to this path, and the 1337 result reads it back.
     */
    private final String photoPath = MoneyUtils.appDir + "/pic.jpg";
    /**
     * Holds the view id of the checked radio button, not an index.
     */
    int selectedSource = 0;
    private Bitmap image = null;
    /**
     * Set to true after every handled result and by rotateImage; this class only ever sets it to
     * true.
     */
    public boolean imageChanged;
    /**
     * Quarter turns applied in the preview dialog; reset to zero each time the preview opens.
     */
    private int rotationSteps;

    private BaseAddNewRecordFragment activityStarter;

    public CameraButton(Context context) 
    {
    	super(context);   	
		// Layout editors skip initialization, so no listener or decode options are set up there.
		if (! isInEditMode()) {			
			initialize(context);
		}
	}

    public CameraButton(Context context, AttributeSet attributeSettings) 
    {
    	super(context, attributeSettings);
    	if (! isInEditMode()) {
    		initialize(context);
    	}
    }
        
    public CameraButton(Context context, AttributeSet attributeSettings, int filterType) 
    {
    	super(context, attributeSettings, filterType);
    	if (! isInEditMode()) {
    		initialize(context);
    	}
    }
    
    void initialize(Context context)
    {
    	this.context = context;
    	bindClickListener();
    	
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.decodeOptions.inPurgeable = true;
        this.decodeOptions.inInputShareable = true;
        this.decodeOptions.inSampleSize = 2;
    }
    
	private void bindClickListener() {
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(context, MoneyUtils.pressAction, "onCamera");
				
		        // No image opens the chooser; an existing image opens the preview.
		        if (image == null)
		        	showSourceDialog(0);
		        else
		        {
		        	rotationSteps = 0;
		        	showSourceDialog(2);
		        }

			}
		});
	}
        
    /**
     * Clears image, so a later savePhoto deletes the file, but still draws the bundled placeholder
     * as the background.
     */
    public void resetToDefaultPhoto()
    {
        this.image = null;
        Bitmap photoBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.photo2);
        setCamaraPhoto(photoBitmap);
    }
    
    /**
     * Scales the bitmap to the view's current size and uses it as the background; note that
     * scaleBitmap takes height before width.
     */
    private void setCamaraPhoto(final Bitmap bitmap)
    {
    	int aWidth =  this.getWidth();
        int aHeight  =  this.getHeight();

        if (aWidth == 0 || aHeight ==0) {
        	// Fall back to the dimension resources when the view has no size yet
        	Resources resources = getResources();
        	aWidth = (int)resources.getDimension(R.dimen.camara_width);
        	aHeight = (int)resources.getDimension(R.dimen.camara_height);

        }        
        
    	Bitmap scaledBitmap = MoneyUtils.scaleBitmap(bitmap, aHeight, aWidth);
        setBackgroundDrawable(new BitmapDrawable(scaledBitmap));
    }
    
    /**
     * The stored bitmap keeps its full size; only the background copy is scaled.
     */
    public void setImage(Bitmap aImage)
    {
    	this.image = aImage;
        setCamaraPhoto(this.image);
    }
    
    /**
     * 1336 is the gallery pick and 1337 the camera capture; other codes and cancelled results
     * change nothing. A failed decode falls back to the placeholder, yet imageChanged is still
     * set.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode) {
        case 1336:
            if (resultCode == Activity.RESULT_OK) {
            	try
            	{
	            	Uri selectedImage = data.getData();
	                InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
	                setImage(BitmapFactory.decodeStream(imageStream, null, decodeOptions));
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace(); 
            		this.resetToDefaultPhoto();
            	}
            	finally
            	{
                   	System.gc();
            	}
                
                this.imageChanged = true;
            }
            break;

        case 1337:
            if (resultCode == Activity.RESULT_OK) {
            	
                try
                {
                	// Reads back the file the camera wrote to photoPath.
                	this.image = MoneyUtils.decodeScreenBitmap(this.photoPath, this.context, 3);
                    Matrix matrix = new Matrix();
                    File photoFile = new File(this.photoPath);
                    Uri photoUri = Uri.fromFile(photoFile);
                    this.context.getContentResolver().notifyChange(photoUri, null);
                    int rotation = 0;
                    // Maps the EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 180,
                    // ROTATE_270 270, and every other value, including flips, gives 0.
                    switch (new ExifInterface(photoFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotation = 180;
                            Log.d("ROTATION", "ROTATION_180");
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Log.d("ROTATION", "ROTATION_90");
                            rotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotation = 270;
                            Log.d("ROTATION", "ROTATION_270");
                            break;
                        default:
                            Log.d("ROTATION", "ROTATION_0");
                            break;
                    }
                    matrix.postRotate(rotation);
                    // The rotated copy replaces image; for 90 or 270 degrees its width and height
                    // are swapped.
                    setImage(Bitmap.createBitmap(this.image, 0,0, image.getWidth(), image.getHeight(),matrix,true));
                }
                catch(Exception ex) {ex.printStackTrace(); this.resetToDefaultPhoto();}
                finally {System.gc();}
                
                this.imageChanged = true;
            }
            break;
    	}
    }
    
    
    /**
     * Option 2 opens the preview; any other value opens the source chooser.
     */
    private void showSourceDialog(int requestedOption)
    {
        Dialog dialog;
    	switch (requestedOption) {
			
			case 2:
				dialog = createPreviewDialog(context);
				break;

			default:
				dialog = createSourceDialog(context);
				break;
		}
        
        if ( dialog !=null) 
        {
	    	dialog.show();
        }
    }
    
	private Dialog createSourceDialog(Context context) 
	{
		View layout = LayoutInflater.from(this.context).inflate(R.layout.alert, null);
		
		final RadioButton cameraButton = (RadioButton)layout.findViewById(R.id.camera);
		final RadioButton photosButton = (RadioButton)layout.findViewById(R.id.photos);
		final RadioButton noneButton = (RadioButton)layout.findViewById(R.id.none);
		final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.photoSelect);
		
		// The chooser starts on "none" when there is no image and on "camera" otherwise; with an
		// image it is reached only from the preview's update button.
		if (this.image == null ) //no image set
		{
			this.selectedSource = noneButton.getId();
		}
		else
		{
			this.selectedSource = cameraButton.getId();
		}
		
		radioGroup.check(this.selectedSource);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				selectedSource = checkedId;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.pictures);
        builder.setTitle(R.string.alertTitle);
        builder.setView(layout);
        builder.setNegativeButton(R.string.CANCEL, null);
        
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {            	
            	if (selectedSource == cameraButton.getId())
                {
            		// A file: Uri may not leave the app (targetSdk 24+), so the camera gets the
            		// app's FileProvider Uri of photoPath and may write to it.
            		Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(photoPath));
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri); 
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    activityStarter.startActivityForResult(intent, 1337);                
                } 
	            else if(selectedSource == photosButton.getId())
	            {
	                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	                intent.setType("image/*");
                    activityStarter.startActivityForResult(intent, 1336);
	            }
                else if (selectedSource == noneButton.getId())
                {
                    // Choosing none leaves the image as it is and hands control back to the
                    // fragment's amount menu.
                    activityStarter.showAmountMenu();
                }
            }
        };
        
		
        builder.setPositiveButton(R.string.OK, positiveListener);
        
        return builder.create();
	}


    /**
     * Needs an Activity context for the window cast; the layout is sized to 97% of the visible
     * frame, so a 1080x1920 frame gives at least 1047x1862.
     */
    private Dialog createPreviewDialog(Context context)
	{
         LayoutInflater inflater = LayoutInflater.from(this.context);
        final View layout = inflater.inflate(R.layout.imageshow, null);
        final TouchImageView pictureView = (TouchImageView) layout.findViewById(R.id.picture);
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Holo_Light_NoActionBar);
        final Rect rect = new Rect();
        
        Window window = ((Activity) context).getWindow();  
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        
        layout.setMinimumWidth((int)(rect.width() * 0.97f));
        layout.setMinimumHeight((int)(rect.height() * 0.97f));
        pictureView.setImageBitmap(image);
        pictureView.setMaxZoom(3f);
        dialog.setContentView(layout);

        // Show button layout
        LinearLayout buttonLayout = (LinearLayout) layout.findViewById(R.id.button_layout);
        buttonLayout.setVisibility(View.VISIBLE);
        Button ok = (Button) layout.findViewById(R.id.ok);
        Button update = (Button) layout.findViewById(R.id.update);
        Button rotate = (Button) layout.findViewById(R.id.rotate);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The preview's turns change only the displayed bitmap; for example five taps
            	// leave 5, and 5 % 4 = 1, so 5 is passed on, while four taps make a full turn and
            	// request nothing.
            	if (rotationSteps % 4 != 0)
            		activityStarter.requestActivityAction(rotationSteps);
                dialog.dismiss();
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The chooser opens first and the preview is dismissed after it.
            	showSourceDialog(0);
                dialog.dismiss();
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                
                rotationSteps++;
                
                // Rotates whatever the preview shows now, so each tap adds another 90 degrees to
                // the previous turns.
                BitmapDrawable drawable = (BitmapDrawable) pictureView.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                Bitmap rotateBitmap = Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(), bitmap.getHeight(),matrix,true);
                pictureView.setImageBitmap(rotateBitmap);
            }
        });

        return dialog;
    }
	    
    /**
     * Deletes the JPEG named after the record id, if it exists; a null id does nothing.
     */
    public static void deletePhotoFile(String recordID)
    {
        if (recordID != null)
        {
            final String photoDataFile = AppUtils.photosDir + "/" + recordID + ".jpg";
            final File aFile = new File(photoDataFile);
            if (aFile.exists())
            	aFile.delete();
        }
    }
    
    /**
     * A missing file leaves the current image and background untouched; a decode error is only
     * printed.
     */
    public void loadPhoto(String recordID)
    {
    	String photoDataFile = AppUtils.photosDir + "/" + recordID + ".jpg";
    	File file = new File(photoDataFile);
    	
    	if (file.exists())
    	{   
    		try {
				image = MoneyUtils.decodeScreenBitmap(photoDataFile, context, 3);
				setCamaraPhoto(image);
			} 
    		catch (Exception e) {
				e.printStackTrace();
			}    		    		
    	}
    }
    
    private void ensureStorageDir()
    {
        File dir = new File(AppUtils.photosDir);
        if (!dir.exists()) 
        	dir.mkdirs();
    }

    /**
     * With an image, writes it as a JPEG at quality 80 and returns the id; without one, deletes
     * any old file and returns null. On an exception the id is returned as it stood at that point.
     */
    public String savePhoto(String recordID)
    {
        try
        {
        	ensureStorageDir();
            String photoDataFile = AppUtils.photosDir + "/" + recordID + ".jpg";
            File aFile = new File(photoDataFile);

            if (image ==null)
            {
                if (aFile.exists())
                	aFile.delete();
            	recordID = null;
            }
            else
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(aFile));
                image.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();            	
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return recordID;
    }
    
    /**
     * Deletes the photo file named by prodID, and the stored image row by photoKey when that key
     * is not null.
     */
    public static void removePhotoRecord(String photoKey, String prodID)
    {
		CameraButton.deletePhotoFile(prodID);
			
		if (photoKey != null)
			DatabaseManager.getInstance().deleteImage(photoKey);
    }

	public Bitmap getImage() {
		return image;
	}

    public void setStartActivityFragment(BaseAddNewRecordFragment activity)
    {
        this.activityStarter = activity;
    }

	/**
	 * Requires a non-null image; steps of 3 turn it by 270 degrees, replace the stored bitmap,
	 * redraw the background and mark it changed.
	 */
	public void rotateImage(int steps)
	{
		imageChanged = true;
	    Matrix matrix = new Matrix();
	    matrix.postRotate(steps*90);	    
	    this.image = Bitmap.createBitmap(this.image, 0,0, image.getWidth(), image.getHeight(),matrix,true);
	    setCamaraPhoto(this.image);
	}


    /**
     * After this the bitmap is recycled, so the button should not draw, rotate or save it again.
     */
    public void release()
    {
        this.activityStarter = null;

        if (this.image != null)
            image.recycle();
    }
}

/*
 * Holds the one CameraSource that its start, stop, resume and release methods act on. c simply
 * calls a(). The release paths set the field to null, after which the other methods do nothing
 * until a source is passed in again.
 */
package com.jaldavel.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

import unnamed.CameraSource;

/**
 * The area that shows the camera picture and runs its camera source.
 */
public class CameraSourcePreview extends FrameLayout {
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the given source; the overlay draws over the picture.
     */
    public void a(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        // An IOException from start reaches the caller, and the source stays set.
        cameraSource.start();
    }

    /**
     * Stops the running source; it can be started again.
     */
    public void a() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Resumes scanning with the last source.
     */
    public void b() {
        if (cameraSource != null) {
            try {
                cameraSource.start();
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Pauses scanning.
     */
    public void c() {
        a();
    }

    /**
     * Releases the source for good.
     */
    public void d() {
        // After release the field is null, so a repeat call does nothing.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }
}

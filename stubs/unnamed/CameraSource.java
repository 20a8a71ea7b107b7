package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;

import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the camera source of the barcode scanner (the camera and its frame pump, which do
 * not run on the JVM). It shows no picture: scan(text) hands the text to the running source's
 * detector as one frame holding one code.
 */
public class CameraSource {
    private static CameraSource running;
    private final BarcodeDetector detector;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    /**
     * Only marks this source running; Play services' start opens the camera and feeds frames to
     * the detector.
     */
    public void start() throws IOException {
        running = this;
    }

    public void stop() {
        if (running == this) {
            running = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public void setFlashMode(String flashMode) {
    }

    /**
     * Hands text to the running source as one scanned code; false when no source runs.
     */
    public static boolean scan(String text) {
        if (running == null) {
            return false;
        }
        running.detector.setNextCode(text);
        running.detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.allocate(16 * 16 * 3 / 2), 16, 16, ImageFormat.NV21).build());
        return true;
    }

    public static class Builder {
        private final BarcodeDetector detector;

        public Builder(Context context, BarcodeDetector detector) {
            this.detector = detector;
        }

        /**
         * Ignored; Play services' builder applies facing, preview size and frame rate to the
         * camera.
         */
        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setFocusMode(String mode) {
            return this;
        }

        public Builder setFlashMode(String mode) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}

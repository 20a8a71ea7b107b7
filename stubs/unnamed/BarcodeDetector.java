package unnamed;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Stand-in for the on-device barcode detector (Play services' detector needs its downloaded
 * model): a frame holds the code last handed over through CameraSource.scan, as a new QR code.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private String nextCode;
    private int nextId;

    void setNextCode(String text) {
        nextCode = text;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> codes = new SparseArray<>();
        if (nextCode != null) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = nextCode;
            barcode.displayValue = nextCode;
            codes.append(nextId++, barcode);
            nextCode = null;
        }
        return codes;
    }
}

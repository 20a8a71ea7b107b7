/*
 * Creates one Mobile Vision tracker per detected barcode and forwards only that barcode's first
 * sighting, so a code kept in view is not sent again on every frame.
 */
package unnamed;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each newly detected barcode's text to the presenter, once per barcode.
 */
public class BarcodeProcessor implements MultiProcessor.Factory<Barcode> {
    private final BarcodeCapturePresenter presenter;

    public BarcodeProcessor(BarcodeCapturePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                // A null rawValue is passed on; onBarcode drops it.
                presenter.onBarcode(item.rawValue);
            }
        };
    }
}

/*
 * Screen operations the invoice scanner presenter calls to show progress, switch the camera
 * scanner on and off, and present the scanned record.
 */
package unnamed;

/**
 * What the invoice scanner presenter asks of its screen.
 */
public interface BarcodeCaptureView {
    void showLeftQrCode();

    void showRightQrCode();

    /**
     * A short message over the camera picture.
     */
    void showProgressDialog(String msg);

    void showLoadingIndicator();

    void hideLoadingIndicator();

    void setRecord(Record record);

    void startScanner();

    void stopScanner();

    void showRecordDetail();

    void hideRecordDetail();

    /**
     * Clears both QR indicators at once.
     */
    void hideQrCodes();
}

// Stand-in for ZBar's Image (net.sourceforge.zbar, native zbarjni, which cannot load on this
// machine): holds one camera frame for the stand-in ImageScanner. Only the members the app calls.
package net.sourceforge.zbar;

public class Image {
    private byte[] data = new byte[0];

    public Image(int width, int height, String format) {
    }

    /**
     * Ignored here; ZBar scans only the cropped area.
     */
    public void setCrop(int x, int y, int width, int height) {
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] getData() {
        return data;
    }
}

/*
 * Holds one image transfer's name, remote URL and local file path.
 */
package unnamed;

public class TransferItem {

    private String fileName;
    private String url;
    private String localPath;

    public TransferItem(String fileName, String url, String dir) {
        this.fileName = fileName;
        this.url = url;
        // The path is fixed here: dir "/data/img" and fileName "r1" give "/data/img/r1.jpg".
        this.localPath = dir + "/" + fileName + ".jpg";
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    String getLocalPath() {
        return localPath;
    }
}

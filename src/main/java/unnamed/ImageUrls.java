package unnamed;

public class ImageUrls {

    public static String buildImageUrl(String moneyId, String fileName) {
        StringBuilder sb = new StringBuilder(moneyId).reverse();

        String key = moneyId + sb.toString();
        String hash = DigestUtils.sha256Hex(key);
        String url1 = "$url1";
        String bucket = "/andromoney-image";

        // moneyId needs at least six characters: "abcdefg" yields "/abc/def/abcdefg/", then ten
        // characters of the SHA-256 hex of key and fileName.jpg.
        String build = url1 + bucket +
                "/" + moneyId.substring(0, 3) +
                "/" + moneyId.substring(3, 6) +
                "/" + moneyId +
                "/" + hash.substring(0, 10) +
                "/" + fileName + ".jpg";

        return build;
    }

}

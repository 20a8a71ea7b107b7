/*
 * Builds the GET URLs for the e-invoice API's carrier invoice list, carrier invoice detail and
 * winning list requests. Each URL starts with the host read through DatabaseManager and appends
 * query parameters by string concatenation. Only card numbers, seller names and amounts are
 * URL-encoded; the other values go in as given. The carrier requests carry a timeStamp made from
 * the current clock.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InvoiceUrlBuilder {

    private static int apiVersion = 1;

    /**
     * The code is sent as the onlyWinningInv parameter: "Y" for YES, "N" for NO.
     */
    public enum ChoiceFlag {
        YES("Y"),
        NO("N");

        private String code;

        ChoiceFlag(String code) {
            this.code = code;
        }
    }

    public static String buildCarrierInvoiceCheckUrl(
            PaymentSubcategory subcategory, String cardNo,
            String startDate, String endDate,
            ChoiceFlag onlyWinningInv, String uuid, String appId, String cardEncrypt) {
        // Only cardNo is URL-encoded here; the dates, UUID, app ID and card encryption value are
        // inserted as given.
        return host() + "/PB2CAPIVAN/invServ/InvServ" +
                "?action=carrierInvChk" +
                "&appID=" + appId +
                "&cardEncrypt=" + cardEncrypt +
                "&cardNo=" + urlEncode(cardNo) +
                "&cardType=" + subcategory.getCode() +
                "&endDate=" + endDate +
                "&expTimeStamp=" + "1811300324" +
                "&onlyWinningInv=" + onlyWinningInv.code +
                "&startDate=" + startDate +
                "&timeStamp=" + currentTimestamp() +
                "&uuid=" + uuid +
                "&version=" + 0.3f;
    }

    public static String buildWinningListUrl(String invTerm, String uuid, String appId) {
        // None of these parameters are encoded, and the version here is 0.2 instead of 0.3.
        return host() + "/PB2CAPIVAN/invapp/InvApp" +
                "?version=0.2&action=QryWinningList" +
                "&invTerm=" + invTerm +
                "&uuid=" + uuid +
                "&appID=" + appId;
    }

    /**
     * sellerName and amount are URL-encoded, so characters such as '&' or spaces in them
     * do not change the query.
     */
    public static String buildCarrierInvoiceDetailUrl(PaymentSubcategory subcategory, String cardNo,
                                                      String invNum, String invDate, String uuid,
                                                      String sellerName, String amount,
                                                      String appId, String cardEncrypt) {
        return host() + "/PB2CAPIVAN/invServ/InvServ" +
                "?version=0.3" +
                "&cardType=" + subcategory.getCode() +
                "&cardNo=" + urlEncode(cardNo) +
                "&expTimeStamp=" + "1811300324" +
                "&action=carrierInvDetail" +
                "&timeStamp=" + currentTimestamp() +
                "&invNum=" + invNum +
                "&invDate=" + invDate +
                "&uuid=" + uuid +
                "&appID=" + appId +
                "&cardEncrypt=" + cardEncrypt +
                "&sellerName=" + urlEncode(sellerName) +
                "&amount=" + urlEncode(amount);
    }

    /**
     * The e-invoice API's host: the app's one server setting (SERVER_URL_KEY), read on each call.
     */
    private static String host() {
        DatabaseManager.getInstance().loadServerUrl();
        return DatabaseManager.apiBaseUrl;
    }

    private static String urlEncode(String str) {
        try {
            // UTF-8 is always supported, so the fallback of returning the string unencoded only
            // runs if encoding throws.
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    private static String currentTimestamp() {
        // Unix time in seconds, plus ten. Example: 12,345 ms gives 12 + 10 = "22".
        return String.valueOf((System.currentTimeMillis() / 1000L) + 10L);
    }
}

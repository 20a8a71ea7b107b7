/*
 * Asks ComicApi for one share link with the device's Android id, the user and the token. On
 * success it turns the JSON reply into a ShareLinkDetail and a list of ShareRecord and passes both
 * to the Callback. The loading flag is raised before the request and dropped before either outcome
 * is reported.
 */
package unnamed;

import android.content.Context;

import com.jaldavel.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Loads one share link from the server: first its detail, then its records. A cancelled load
 * reports nothing more.
 */
public class ShareLinkLoader {

    /**
     * Success calls onLoadingChanged(false), onShareInfoLoaded, onRecordsLoaded and onComplete in
     * that order; failure calls onLoadingChanged(false) and onError, never onComplete.
     */
    public interface Callback {
        void onLoadingChanged(boolean loading);

        void onShareInfoLoaded(ShareLinkDetail detail);

        void onRecordsLoaded(List<ShareRecord> records);

        void onError(String message);

        void onComplete();
    }

    /**
     * A second load replaces this field, so cancel reaches only the latest request.
     */
    private Call call;

    public void load(final Context context, String linkId, String user, String token, final Callback callback) {
        callback.onLoadingChanged(true);
        call = ComicApi.getInstance().loadShareLink(linkId, user, AppUtils.getAndroidId(context), token,
                new ComicApi.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject link) {
                        callback.onLoadingChanged(false);
                        callback.onShareInfoLoaded(new ShareLinkDetail(link.optString("title"),
                                link.optString("expired_date", "N/A"), link.optBoolean("editable")));
                        JSONArray array = link.optJSONArray("records");
                        List<ShareRecord> records = new ArrayList<>();
                        // A reply without records yields an empty list, not null, because the null
                        // check ends the loop at once.
                        for (int i = 0; array != null && i < array.length(); i++) {
                            records.add(ShareRecord.fromJson(array.optJSONObject(i)));
                        }
                        callback.onRecordsLoaded(records);
                        callback.onComplete();
                    }

                    @Override
                    public void onError(String message) {
                        callback.onLoadingChanged(false);
                        callback.onError(message);
                    }

                    @Override
                    public void onNoNetwork() {
                        // Routes through onError above, so the loading flag is dropped here too,
                        // with the no-network text as the message.
                        onError(context.getString(R.string.no_network));
                    }
                });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}

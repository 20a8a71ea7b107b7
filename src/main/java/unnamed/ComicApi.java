/*
 * Sends form POSTs to the app server for the comic list, sections and pages, record comments and
 * share links. Every callback-style call goes through post, which drops null-valued fields,
 * reloads the server URL before building the request, queues the request on OkHttp's threads, and
 * uses a Parser to turn a 200 body into the result. post hands the outcome to deliver, which
 * reposts it on the main thread and drops it if the call has been cancelled by then. loadSections
 * instead runs a blocking request inside an Observable, and getInstance supplies the one shared
 * instance.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Client of the app server's comment and share-link calls under DatabaseManager.apiBaseUrl. Each
 * call is a form POST run on OkHttp's threads; the answer comes on the main thread, unless the
 * call was cancelled: onNoNetwork when the server cannot be reached, onError with the body's
 * "message" for a status other than 200 or a body that cannot be read.
 */
public class ComicApi {

    /**
     * At most one of these methods runs per call, on the main thread, and none runs once the call
     * has been cancelled.
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(String message);

        void onNoNetwork();
    }

    /**
     * Reads the result out of the body of a 200 answer.
     */
    interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    /**
     * Reads the boolean "result"; a missing key reads as false through optBoolean, yet still
     * counts as success.
     */
    private static final Parser<ApiResponse> RESPONSE = new Parser<ApiResponse>() {
        @Override
        public ApiResponse parse(String body) throws JSONException {
            return new ApiResponse(new JSONObject(body).optBoolean("result"));
        }
    };

    /**
     * Ignores the body, so any 200 answer is reported as success with TRUE.
     */
    private static final Parser<Boolean> DONE = new Parser<Boolean>() {
        @Override
        public Boolean parse(String body) {
            return Boolean.TRUE;
        }
    };

    /**
     * Created lazily under the class lock; all calls share one OkHttpClient and one main-thread
     * Handler.
     */
    private static ComicApi instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ComicApi getInstance() {
        if (instance == null) {
            instance = new ComicApi();
        }
        return instance;
    }

    /**
     * The comic books the server offers.
     */
    public void loadComicBooks(Callback<List<ComicBook>> callback) {
        // The body must be a JSON array of books; one malformed element fails the whole parse, and
        // onError receives the exception's message.
        post("/api/v1/comics/list", new Parser<List<ComicBook>>() {
            @Override
            public List<ComicBook> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<ComicBook> books = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    books.add(ComicBook.fromJson(array.getJSONObject(i)));
                }
                return books;
            }
        }, callback);
    }

    /**
     * One page (1-based) of a book's sections, in ascending or descending order. The request runs
     * when the stream is subscribed to, on the subscriber's scheduler; a status other than 200
     * ends the stream with the body's "message".
     */
    public Observable<SectionResponse> loadSections(final String bookId, final int page, final boolean ascending) {
        // fromCallable defers the work, including loadServerUrl, until subscription; execute
        // blocks, so the stream must be subscribed on a background scheduler.
        return Observable.fromCallable(new Callable<SectionResponse>() {
            @Override
            public SectionResponse call() throws Exception {
                DatabaseManager.getInstance().loadServerUrl();
                FormBody form = new FormBody.Builder().add("book_id", bookId)
                        .add("page", String.valueOf(page)).add("asc", String.valueOf(ascending)).build();
                // try-with-resources closes the response on success and when an error is thrown.
                try (Response response = client.newCall(new Request.Builder()
                        .url(DatabaseManager.apiBaseUrl + "/api/v1/comics/sections").post(form).build()).execute()) {
                    String body = response.body().string();
                    if (response.code() != 200) {
                        // The status text is used when the body has no "message"; an error body
                        // that is not JSON ends the stream with a JSONException instead.
                        throw new IOException(new JSONObject(body).optString("message", response.message()));
                    }
                    return SectionResponse.fromJson(new JSONObject(body));
                }
            }
        });
    }

    /**
     * The image URLs of all pages of a book, first page first.
     */
    public void loadPages(String bookId, Callback<List<String>> callback) {
        // The body must be a JSON array of strings, kept in server order.
        post("/api/v1/comics/pages", new Parser<List<String>>() {
            @Override
            public List<String> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<String> urls = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
                return urls;
            }
        }, callback, "book_id", bookId);
    }

    /**
     * Comments changed since the given time, of one shared account, or of the user's own records
     * when paymentUserEmail and paymentHashKey are null.
     */
    public void getComments(String user, String token, String deviceId, String since,
                            String paymentUserEmail, String paymentHashKey, Callback<List<Comment>> callback) {
        // Null payment fields are dropped by post, so the server sees neither key when listing the
        // user's own records.
        post("/api/v1/comments/list", new Parser<List<Comment>>() {
            @Override
            public List<Comment> parse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                List<Comment> comments = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    comments.add(Comment.fromJson(array.getJSONObject(i)));
                }
                return comments;
            }
        }, callback, "user", user, "token", token, "device", deviceId, "since", since,
                "payment_user_email", paymentUserEmail, "payment_hash_key", paymentHashKey);
    }

    public void postComment(String user, String ownerEmail, String token, String deviceId,
                            String recordHashKey, String content, Callback<ApiResponse> callback) {
        // The answer's boolean "result" arrives wrapped in an ApiResponse.
        post("/api/v1/comments/create", RESPONSE, callback, "user", user, "owner_email", ownerEmail,
                "token", token, "device", deviceId, "record_hash_key", recordHashKey, "content", content);
    }

    public void updateComment(String user, String ownerEmail, String token, String deviceId,
                              String commentId, String content, Callback<ApiResponse> callback) {
        post("/api/v1/comments/update", RESPONSE, callback, "user", user, "owner_email", ownerEmail,
                "token", token, "device", deviceId, "id", commentId, "content", content);
    }

    public void deleteComment(String user, String ownerEmail, String token, String deviceId,
                              String commentId, Callback<Boolean> callback) {
        // The body is ignored; only the status decides success.
        post("/api/v1/comments/delete", DONE, callback, "user", user, "owner_email", ownerEmail,
                "token", token, "device", deviceId, "id", commentId);
    }

    /**
     * One share link: title, expired_date, editable and its records. The returned call can be
     * cancelled.
     */
    public Call loadShareLink(String linkId, String user, String deviceId, String token,
                              Callback<JSONObject> callback) {
        // Cancelling the returned Call suppresses the callback, even if the answer has already
        // arrived and is waiting on the main thread.
        return post("/api/v1/share_links/show", new Parser<JSONObject>() {
            @Override
            public JSONObject parse(String body) throws JSONException {
                return new JSONObject(body);
            }
        }, callback, "id", linkId, "user", user, "device", deviceId, "token", token);
    }

    public void updateShareLinkTitle(String linkId, String user, String deviceId, String token,
                                     String title, Callback<Boolean> callback) {
        post("/api/v1/share_links/update_title", DONE, callback, "id", linkId, "user", user,
                "device", deviceId, "token", token, "title", title);
    }

    /**
     * expiredDate is "y-M-d HH:mm:ss" or "N/A" (never expires).
     */
    public void updateShareLinkExpiredDate(String linkId, String user, String deviceId, String token,
                                           String expiredDate, Callback<Void> callback) {
        // A 200 answer calls onSuccess with null.
        post("/api/v1/share_links/update_expired_date", new Parser<Void>() {
            @Override
            public Void parse(String body) {
                return null;
            }
        }, callback, "id", linkId, "user", user, "device", deviceId, "token", token,
                "expired_date", expiredDate);
    }

    public void addShareRecords(String linkId, String user, String deviceId, String token,
                                List<String> recordHashKeys, Callback<Boolean> callback) {
        // The list travels as one form field holding a JSON array string, such as ["a","b"].
        post("/api/v1/share_links/add_records", DONE, callback, "id", linkId, "user", user,
                "device", deviceId, "token", token, "record_hash_keys", new JSONArray(recordHashKeys).toString());
    }

    public void deleteShareRecords(String linkId, String user, String deviceId, String token,
                                   List<String> recordHashKeys, Callback<Boolean> callback) {
        post("/api/v1/share_links/delete_records", DONE, callback, "id", linkId, "user", user,
                "device", deviceId, "token", token, "record_hash_keys", new JSONArray(recordHashKeys).toString());
    }

    /**
     * The caller's own share links and the links shared with them.
     */
    public void fetchShareData(String user, String token, String deviceId, Callback<ShareData> callback) {
        post("/api/v1/share_links/list", new Parser<ShareData>() {
            @Override
            public ShareData parse(String body) throws JSONException {
                return ShareData.fromJson(body);
            }
        }, callback, "user", user, "token", token, "device", deviceId);
    }

    /**
     * Makes a share link to one project of the caller; the answer is the new link's id.
     */
    public void createShareLink(String user, String deviceId, String token, String projectHashKey,
                                Callback<String> callback) {
        // A missing "id" makes getString throw, which turns a 200 into onError with the
        // exception's message.
        post("/api/v1/share_links/create", new Parser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return new JSONObject(body).getString("id");
            }
        }, callback, "user", user, "device", deviceId, "token", token, "project_hash_key", projectHashKey);
    }

    /**
     * Same request as updateShareLinkTitle.
     */
    public void updateTitle(String linkId, String user, String deviceId, String token, String title,
                            Callback<Boolean> callback) {
        updateShareLinkTitle(linkId, user, deviceId, token, title, callback);
    }

    public void updateExpiry(String linkId, String user, String deviceId, String token, String expiredDate,
                             Callback<Void> callback) {
        updateShareLinkExpiredDate(linkId, user, deviceId, token, expiredDate, callback);
    }

    /**
     * writable is sent as the text "true" or "false".
     */
    public void updatePermission(String linkId, String user, String deviceId, String token, boolean writable,
                                 Callback<Boolean> callback) {
        post("/api/v1/share_links/update_permission", DONE, callback, "id", linkId, "user", user,
                "device", deviceId, "token", token, "writable", String.valueOf(writable));
    }

    /**
     * Unlike the other share-link calls, the parameters come in the order deviceId, then user.
     */
    public void deleteLink(String linkId, String deviceId, String user, String token, Callback<Boolean> callback) {
        post("/api/v1/share_links/delete", DONE, callback, "id", linkId, "user", user, "device", deviceId,
                "token", token);
    }

    /**
     * keyValues holds name, value pairs; pairs with a null value are left out.
     */
    private <T> Call post(String path, final Parser<T> parser, final Callback<T> callback, String... keyValues) {
        FormBody.Builder form = new FormBody.Builder();
        // Pairs are read two at a time, so an odd trailing key is ignored; for example, ("id",
        // null, "user", "u") sends only user=u.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                form.add(keyValues[i], keyValues[i + 1]);
            }
        }
        // apiBaseUrl is static and refreshed here, so it must be loaded before the URL is built.
        DatabaseManager.getInstance().loadServerUrl();
        final Call call = client.newCall(new Request.Builder()
                .url(DatabaseManager.apiBaseUrl + path).post(form.build()).build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Any IOException OkHttp reports, including a timeout, is reported as onNoNetwork.
                deliver(call, new Runnable() {
                    @Override
                    public void run() {
                        callback.onNoNetwork();
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // The body is read once, before the status is checked, so both branches can use
                // it.
                String body = response.body().string();
                String message = response.message();
                try {
                    if (response.code() == 200) {
                        // A JSONException from the parser lands in the catch below with status
                        // 200.
                        final T result = parser.parse(body);
                        deliver(call, new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                        return;
                    }
                    // On a non-200 status, the body's "message" replaces the status text when
                    // present.
                    message = new JSONObject(body).optString("message", message);
                } catch (JSONException e) {
                    // An error body that is not JSON keeps the status text.
                    if (response.code() == 200) {
                        // A 200 body the parser rejected is reported with the parser's exception
                        // message.
                        message = e.getMessage();
                    }
                }
                final String error = message;
                deliver(call, new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
        // The same Call object that deliver checks for cancellation.
        return call;
    }

    /**
     * Cancellation is checked on the main thread just before the answer runs, so a cancel made on
     * that thread before this point always suppresses the answer.
     */
    private void deliver(final Call call, final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    answer.run();
                }
            }
        });
    }
}

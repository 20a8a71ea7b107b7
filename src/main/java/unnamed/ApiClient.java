/*
 * Wraps Apache HttpClient calls to a JSON web API. GET helpers fetch a body and parse it as a
 * JSONObject or JSONArray. POST helpers send either URL-encoded form pairs or a JSON envelope, and
 * return the parsed reply with the HTTP status added under "RESULT_STATUS". Every request builds a
 * fresh client through createHttpClient, which sends http over port 80 and https over port 443
 * through TlsSocketFactory. sendFeedback and sendLoan flatten their arguments into form pairs,
 * refresh DatabaseManager.apiBaseUrl with loadServerUrl, and post to that base plus "/api/".
 * Failures are printed and show up as null results or a status of 0, never as thrown exceptions.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Builds an HTTP/1.1 client with UTF-8 as its content charset, whose connections come from a
     * thread-safe pool over the two registered schemes. If any step throws, a DefaultHttpClient
     * with library defaults is returned instead, so callers never receive null.
     */
    private DefaultHttpClient createHttpClient() {
        DefaultHttpClient result = null;
        try {
            HttpParams params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // https connections are opened by TlsSocketFactory, which checks the certificate
            // against the host name after connecting.
            registry.register(new Scheme("https", new TlsSocketFactory(), 443));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            result = new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            // fall back to a default client
            result = new DefaultHttpClient();
        }
        return result;
    }

    /**
     * Posts to url and returns the JSON reply with "RESULT_STATUS" set to the HTTP status code. If
     * both list and jobj are given, the JSON entity replaces the form entity because setEntity is
     * called second. Returns null when the reply is not a JSON object or when building the JSON
     * body fails.
     */
    public JSONObject post (String url, List<NameValuePair> list, JSONObject jobj) {
        JSONObject resultJson = null;
        InputStream inputStream = null;
        // Stays 0 if no response was received, so callers can tell a transport failure from an
        // HTTP error status.
        int resultStatus = 0;
        try {
            HttpClient client = createHttpClient();
            HttpPost post = new HttpPost(url);
            if (list != null) {
                post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            }
            if (jobj != null) {
                post.setHeader("Accept","application/json");
                post.setHeader("Content-type", "application/json");
                // The payload is wrapped as {"body": jobj}, so the server finds the caller's
                // object one level down.
                JSONObject params = new JSONObject();
                try {
                    params.put("body", jobj);
                    StringEntity entity = new StringEntity(params.toString(),"UTF-8");
                    post.setEntity(entity);
                } catch (Exception e) {
                    // Returns before any request is sent, while resultJson is still null.
                    return resultJson;
                }
            }
            HttpResponse response = client.execute(post);
            resultStatus = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            inputStream = entity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even after a caught exception. With inputStream still null, parseJson fails to
        // read, ends with empty text and returns null, so this method returns null.
        resultJson = parseJson(inputStream);
        if (resultJson != null) {
            try {
                resultJson.put("RESULT_STATUS", resultStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultJson;
    }

    /**
     * Plain holder for the loan form. sendLoan sends each field under a fixed form key, answer1 to
     * answer13 as a1 to a13, and numeric fields as decimal strings.
     */
    static public class LoanRequest {
        public String mail;
        public String type;
        public String name;
        public String phone;
        public int area;
        public int gender;
        public int age;
        public String answer1;
        public String answer2;
        public String answer3;
        public String answer4;
        public String answer5;
        public String answer6;
        public String answer7;
        public String answer8;
        public String answer9;
        public String answer10;
        public String answer11;
        public String answer12;
        public String answer13;
        public String amount;
    }

    /**
     * Reads the whole stream as UTF-8 lines joined with "\n", then parses the text as one JSON
     * object. A read failure leaves the text empty, and empty or non-object text fails to parse,
     * so the result is null rather than an exception.
     */
    private JSONObject parseJson(InputStream inputStream) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            // The stream is closed only on the success path; a read error skips this close.
            inputStream.close();
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Same line-by-line UTF-8 read as parseJson, but returns the raw text. On a read error the
     * result is still the empty string it started as.
     */
    private String readStream(InputStream inputStream) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            result = sb.toString();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * GETs url and parses the body as a JSON object, giving null if the request failed or the body
     * is not an object. If status is non-empty, element 0 receives the HTTP code.
     */
    public JSONObject getJson(String url, int[] status) {
        JSONObject resultJson = null;
        try {
            String resultString = fetchBody(url, status);
            // Null only when fetchBody caught an exception; an empty body still reaches the parser
            // and fails there.
            if (resultString != null) {
                resultJson = new JSONObject(resultString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Performs the GET and returns the body text, or null if anything throws. status is an
     * out-parameter: a caller passes for example new int[1] and reads the code from status[0]; a
     * null or empty array is skipped.
     */
    private String fetchBody(String url, int[] status) {
        String resultString = null;
        try {
            HttpClient client = createHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            // The status is stored before the body is read, so it is set even when reading the
            // body fails.
            if (status != null && status.length > 0) {
                status[0] = response.getStatusLine().getStatusCode();
            }
            HttpEntity entity = response.getEntity();
            resultString = readStream(entity.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Same flow as getJson, but the body must be a top-level JSON array.
     */
    public JSONArray getJsonArray(String url, int[] status) {
        JSONArray result = null;
        try {
            String resultString = fetchBody(url, status);
            if (resultString != null) {
                result = new JSONArray(resultString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a feedback form tagged "FEEDBACK", with gender and age as decimal strings; for example
     * 2 becomes "2".
     */
    public JSONObject sendFeedback(String mail, String type, String a1, String a2, String a3, int gender, int age) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("tag", "FEEDBACK"));
        pairs.add(new BasicNameValuePair("mail", mail));
        pairs.add(new BasicNameValuePair("type", type));
        pairs.add(new BasicNameValuePair("a1", a1));
        pairs.add(new BasicNameValuePair("a2", a2));
        pairs.add(new BasicNameValuePair("a3", a3));
        pairs.add(new BasicNameValuePair("gender", "" + gender));
        pairs.add(new BasicNameValuePair("age", "" + age));
        // The base URL is reloaded before each send, so a changed server setting applies to the
        // next request.
        DatabaseManager.getInstance().loadServerUrl();
        return post(DatabaseManager.apiBaseUrl + "/api/", pairs, null);
    }

    /**
     * Sends the loan form tagged "LOAN2", built from every LoanRequest field.
     */
    public JSONObject sendLoan(final LoanRequest req) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("tag", "LOAN2"));
        pairs.add(new BasicNameValuePair("mail", req.mail));
        pairs.add(new BasicNameValuePair("type", req.type));
        pairs.add(new BasicNameValuePair("a1", req.answer1));
        pairs.add(new BasicNameValuePair("a2", req.answer2));
        pairs.add(new BasicNameValuePair("a3", req.answer3));
        pairs.add(new BasicNameValuePair("a4", req.answer4));
        pairs.add(new BasicNameValuePair("a5", req.answer5));
        pairs.add(new BasicNameValuePair("a6", req.answer6));
        pairs.add(new BasicNameValuePair("a7", req.answer7));
        pairs.add(new BasicNameValuePair("a8", req.answer8));
        pairs.add(new BasicNameValuePair("a9", req.answer9));
        pairs.add(new BasicNameValuePair("a10", req.answer10));
        pairs.add(new BasicNameValuePair("a11", req.answer11));
        pairs.add(new BasicNameValuePair("a12", req.answer12));
        pairs.add(new BasicNameValuePair("a13", req.answer13));
        pairs.add(new BasicNameValuePair("amount", "" + req.amount));
        pairs.add(new BasicNameValuePair("gender", "" + req.gender));
        pairs.add(new BasicNameValuePair("age", "" + req.age));
        // The "" + prefix turns a null name or phone into the text "null" instead of a null value.
        pairs.add(new BasicNameValuePair("name", "" + req.name));
        pairs.add(new BasicNameValuePair("phone", "" + req.phone));
        pairs.add(new BasicNameValuePair("area", "" + req.area));
        DatabaseManager.getInstance().loadServerUrl();
        return post(DatabaseManager.apiBaseUrl + "/api/", pairs, null);
    }

    /**
     * Posts body together with the device id signee and reports whether the server answered HTTP
     * 200. Any exception, including from a missing reply, gives false.
     */
    public boolean submitAndCheck(String url, JSONObject body, String signee) {
        try {
            // getInt reads the status that postWithDevice stored under "RESULT_STATUS".
            if (postWithDevice(url, null, body, signee).getInt("RESULT_STATUS") != 200) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Works like post, but the JSON envelope also carries the device id: {"body": jobj,
     * "device_id": deviceId}. Only IOException is caught around the request; that also covers
     * encoding and protocol errors, since both extend it.
     */
    private JSONObject postWithDevice (String url, List<NameValuePair> list, JSONObject jobj, String deviceId) {
        JSONObject resultJson = null;
        InputStream inputStream = null;
        int resultStatus = 0;
        try {
            HttpClient client = createHttpClient();
            HttpPost post = new HttpPost(url);
            if (list != null) {
                post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
            }
            if (jobj != null) {
                post.setHeader("Accept","application/json");
                post.setHeader("Content-type", "application/json");
                JSONObject params = new JSONObject();
                try {
                    params.put("body", jobj);
                    params.put("device_id", deviceId);
                    StringEntity entity = new StringEntity(params.toString(),"UTF-8");
                    post.setEntity(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    return resultJson;
                }
            }
            HttpResponse response = client.execute(post);
            resultStatus = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultJson = parseJson(inputStream);
        try {
            resultJson.put("RESULT_STATUS", resultStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJson;
    }
}

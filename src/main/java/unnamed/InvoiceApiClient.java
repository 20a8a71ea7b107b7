/*
 * Single client for the e-invoice API. Each query first makes sure it has an AppInfo credential;
 * it downloads one through S3Transfer the first time and caches it in carrierCredential for later
 * calls, then starts a task or thread with it. Carrier sync goes syncStaleCarriers, then
 * syncCarriers, then syncCarriersWithCredential, which queues one job per carrier on a fresh
 * worker thread. Each job calls fetchCarrierInvoices, which downloads the invoice list and the
 * details of unseen invoices and maps them to Records. The jobs save those Records and store a
 * per-card sync time in the same preferences file as the device UUID. loadCertificates fills the
 * static TLS fields independently of the instance.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.time.DateUtils;

public class InvoiceApiClient {

    /**
     * The one preferences file for the device UUID entry and for each carrier's last sync time,
     * which is keyed by card number.
     */
    private static final String PREF_INVOICES = "PREF_E_INVOICE";
    private static final String INVOICE_UUID = "INVOICE_UUID";
    /**
     * Broadcast once after each carrier's records are saved.
     */
    private static final String ACTION_UPDATE_UI = "com.jaldavel.ACTION_UPDATE_UI";

    /**
     * Both static TLS fields are null until loadCertificates has run.
     */
    public static X509TrustManager trustManager;
    public static SSLSocketFactory sslSocketFactory;

    private static InvoiceApiClient instance;
    /**
     * The worker of the most recent sync; each new sync asks the old one to quit and replaces it.
     */
    private SerialTaskThread workerThread;
    /**
     * Null until the first credential download succeeds; after that every query and sync reuses it
     * without downloading again.
     */
    private AppInfo carrierCredential;

    public static InvoiceApiClient getInstance() {
        // Creates the shared client on the first call and returns that same object afterwards.
        if (instance == null) {
            instance = new InvoiceApiClient();
        }
        return instance;
    }

    /**
     * Builds an SSLContext whose only trust manager comes from the given certificates, then keeps
     * that trust manager and the context's socket factory.
     */
    public static void loadCertificates(InputStream certificateInput) {
        try {
            trustManager = createTrustManager(certificateInput);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Security setup errors come out as unchecked exceptions. The IllegalArgumentException
            // and IllegalStateException from createTrustManager pass through unchanged.
            throw new RuntimeException(e);
        } finally {
            try {
                // The stream is closed whether setup succeeded or failed; a failure to close is
                // only printed.
                certificateInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static X509TrustManager createTrustManager(InputStream in)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates
                = certificateFactory.generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        // Put the certificates in a key store.
        char[] password = "password".toCharArray();
        KeyStore keyStore = createKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Each certificate is stored under its index as the alias: "0", "1", and so on.
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        // Use it to build an X509 trust manager.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising from this key store makes the certificates above the trust anchors, instead
        // of the platform's default set.
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one trust manager, of the X509 kind, is required; any other result is rejected.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    private static KeyStore createKeyStore(char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Loading from a null stream creates a new, empty key store.
            keyStore.load(null, password);
            return keyStore;

        } catch (IOException e) {
            // An IOException here is treated as impossible and turned into an AssertionError
            // instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    public void queryInvoices(
            final Context context,
            final PaymentSubcategory cardType,
            final String cardNo,
            final String deviceInfo,
            final String startDate,
            final String endDate,
            final ResultCallback<List<PrizeResult>> callback) {
        // The dates are passed to the task unchanged, and onlyWinningInv is set to YES here.
        if (carrierCredential == null) {
            S3Transfer s3Transfer = S3Transfer.getInstance(context);
            final S3Transfer.TransferCallback transferCallback = new S3Transfer.TransferCallback() {
                @Override
                public void onSuccess(AppInfo appInfo) {
                    // The credential is cached before the task starts, so later queries skip the
                    // download.
                    carrierCredential = appInfo;
                    new PrizeResultListTask(context, cardType, cardNo,
                            startDate, endDate,
                            InvoiceUrlBuilder.ChoiceFlag.YES, getOrCreateDeviceUuid(context),
                            appInfo, deviceInfo, callback).execute();
                }

                @Override
                public void onError2(Exception e) {
                    // A failed credential download is reported with the exception's message; no
                    // task is started.
                    callback.onError(e.getLocalizedMessage());
                }
            };
            s3Transfer.downloadKey(context, transferCallback);
        } else {
            new PrizeResultListTask(context, cardType, cardNo,
                    startDate, endDate,
                    InvoiceUrlBuilder.ChoiceFlag.YES, getOrCreateDeviceUuid(context),
                    carrierCredential, deviceInfo, callback).execute();
        }
    }

    public void queryCarrierInvoices(final Context context,
                                     final Card card,
                                     final String startDate,
                                     final String endDate,
                                     final ResultCallback<Record[]> callback) {
        // Same credential handling as queryInvoices, but the task is given the whole Card. Here a
        // null callback is allowed on download failure.
        if (carrierCredential == null) {
            S3Transfer s3Transfer = S3Transfer.getInstance(context);
            final S3Transfer.TransferCallback transferCallback = new S3Transfer.TransferCallback() {
                @Override
                public void onSuccess(AppInfo appInfo) {
                    carrierCredential = appInfo;
                    new PrizeDetailTask(context, getOrCreateDeviceUuid(context), card,
                            appInfo, startDate, endDate, callback).execute();
                }

                @Override
                public void onError2(Exception e) {
                    if (callback != null) {
                        callback.onError(e.getLocalizedMessage());
                    }
                }
            };
            s3Transfer.downloadKey(context, transferCallback);
        } else {
            new PrizeDetailTask(context, getOrCreateDeviceUuid(context), card, carrierCredential,
                    startDate, endDate, callback).execute();
        }
    }

    public static String formatInvoiceDate(String invoiceDate) {
        // The first four characters are the year, minus 1911, and characters 6 and 7 are appended.
        // Example: "1912xx05" gives "1" + "05" = "105".
        int year = Integer.parseInt(invoiceDate.substring(0, 4)) - 1911;
        return year + invoiceDate.substring(6, 8);
    }

    private static synchronized String getOrCreateDeviceUuid(Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sp = context.getSharedPreferences(PREF_INVOICES, 0);
        String uuid = sp.getString(INVOICE_UUID, null);
        if (uuid == null) {
            // Synchronizing the method means two threads calling it for the first time at once
            // cannot both generate and store different UUIDs.
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the UUID is stored before it is returned.
            sp.edit().putString(INVOICE_UUID, uuid).commit();
        }
        return uuid;
    }

    private void fetchCarrierInvoices(Context context, Card card,
                                      AppInfo appInfo, String startDate, String endDate,
                                      ResultCallback<Record[]> callback) {
        String uuid = getOrCreateDeviceUuid(context);
        // The ROC start and end dates are converted to Gregorian for the URL, and onlyWinningInv
        // is NO, so all invoices in the range are listed.
        String checkUrl = InvoiceUrlBuilder.buildCarrierInvoiceCheckUrl(card.cardType,
                card.cardNo, DateConverter.rocToAdDate(startDate),
                DateConverter.rocToAdDate(endDate), InvoiceUrlBuilder.ChoiceFlag.NO,
                uuid, appInfo.getAppId(), card.cardEncrypt);

        try {
            // A blocking network call that runs on the caller's thread; during sync that is the
            // worker thread.
            String json = HttpFetcher.fetchUrl(checkUrl);
            Gson gson = new Gson();
            InvoiceResponse resp = gson.fromJson(json, InvoiceResponse.class);
            // Any code other than "200" is reported with the response's message, and no details
            // are fetched.
            if (resp.getCode().equals("200")) {
                List<InvoiceResponse.Invoice> invoices = resp.getDetails();
                List<DetailResponse> detailList = new ArrayList<>();
                for (InvoiceResponse.Invoice invoice : invoices) {
                    String invNum = invoice.getInvNum();
                    // Invoices whose number is already stored are skipped, so only new invoices
                    // are downloaded and returned; if all are known, the result is an empty array.
                    boolean hasRecord = DatabaseManager.hasRecordWithHash(invNum);
                    // invoice already exists in db
                    if (hasRecord) continue;

                    String detailUrl = InvoiceUrlBuilder.buildCarrierInvoiceDetailUrl(
                            card.cardType, card.cardNo, invNum,
                            DateConverter.formatRocParts(invoice.getInvDate()),
                            uuid, invoice.getSellerName(),
                            invoice.getAmount(), appInfo.getAppId(), card.cardEncrypt);
                    json = HttpFetcher.fetchUrl(detailUrl);
                    gson = new Gson();
                    detailList.add(gson.fromJson(json, DetailResponse.class));
                }
                // Records keep the order of the detail responses, which follows the order of the
                // list response.
                Record[] invoiceList = new Record[detailList.size()];
                int size = detailList.size();
                for (int i = 0; i < size; ++i) {
                    invoiceList[i] = buildInvoice(card, detailList.get(i));
                }

                // The callback runs on the thread that called this method.
                callback.onSuccess(invoiceList);
            } else {
                callback.onError(resp.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof UnknownHostException) {
                // An unknown host is reported with the app's no-network text instead of the
                // exception message.
                callback.onError(context.getString(R.string.no_network));
            } else {
                callback.onError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Maps one detail response to a Record. The invoice number and the amount each fill two
     * fields. The card supplies the category, subcategory, account name, category icon and status.
     */
    public static Record buildInvoice(Card card, DetailResponse detail) {
        return new Record(
                0,
                detail.getAmount(),
                card.category.getTitle(),
                card.subcategory.getTitle(),
                detail.getInvDate(),
                "",
                card.getAccountName(),
                buildInvoiceDescription(detail),
                "TWD",
                detail.getAmount(),
                detail.getInvNum(),
                0.0,
                0.0,
                "",
                formatInvoiceTime(detail),
                20,
                card.getDisplayCategory(),
                detail.getInvNum(),
                card.status
        );
    }

    private static String formatInvoiceTime(DetailResponse detail) {
        // Expects at least "hour:minute". Example: "9:5:30" gives "0905"; fewer parts or
        // non-numbers make this throw.
        String[] time = detail.getInvTime().split(":");
        return String.format(Locale.getDefault(),
                "%02d%02d", Integer.parseInt(time[0]), Integer.parseInt(time[1]));
    }

    private static String buildInvoiceDescription(DetailResponse detail) {
        List<DetailResponse.DetailLine> detailLines = detail.getItems();
        // The first line holds the invoice number, and each item adds a line like "Tea[NT$30] x
        // 2".
        StringBuilder description = new StringBuilder("發票號碼:" + detail.getInvNum() + "\n");
        for (int i = 0; i < detailLines.size(); i++) {
            DetailResponse.DetailLine detailLine = detailLines.get(i);
            description.append(detailLine.getDescription()).
                    append("[NT$").
                    append(detailLine.getUnitPrice().equals("0") ? detailLine.getAmount()
                            : detailLine.getUnitPrice()).
                    append("]").
                    append(" x ").append(detailLine.getQuantity());
            // Items are separated by newlines, with none after the last one.
            if (i < detailLines.size() - 1) {
                description.append("\n");
            }
        }
        return description.toString();
    }

    /**
     * A carrier with no stored sync time counts as never synced, so it is stale. Only carriers
     * with an account, last synced on an earlier calendar day, are synced. No callback is given.
     */
    public void syncStaleCarriers(Context context, DatabaseManager manager) {
        final Card[] carriers = manager.listAutoSyncCards();

        List<Card> staleCarriers = new ArrayList<>();

        if (carriers.length > 0) {
            for (Card carrier : carriers) {
                SharedPreferences sp = context.getSharedPreferences(PREF_INVOICES, 0);
                // The stored value is the time of the last successful sync in milliseconds, keyed
                // by card number.
                long syncTime = sp.getLong(carrier.cardNo, 0);
                if (carrier.hasAccount() &&
                        !DateUtils.isSameDay(new Date(syncTime), new Date())) {
                    staleCarriers.add(carrier);
                }
            }
        }

        if (staleCarriers.size() > 0) {
            // No callback, so results show up only through saved records, the broadcast and the
            // updated sync times.
            syncCarriers(context, manager, staleCarriers, null);
        }
    }

    public void syncCarriers(final Context context,
                             final DatabaseManager manager,
                             final List<Card> carriers,
                             final ResultCallback<Integer> callback) {
        // On the first call the credential is downloaded first, and the sync starts from its
        // success callback.
        if (carrierCredential == null) {
            S3Transfer s3Transfer = S3Transfer.getInstance(context);
            final S3Transfer.TransferCallback transferCallback = new S3Transfer.TransferCallback() {
                @Override
                public void onSuccess(AppInfo appInfo) {
                    carrierCredential = appInfo;
                    syncCarriersWithCredential(appInfo, carriers, context, manager, callback);
                }

                @Override
                public void onError2(Exception e) {
                    if (callback != null) {
                        callback.onError(e.getLocalizedMessage());
                    }
                }
            };
            s3Transfer.downloadKey(context, transferCallback);
        } else {
            syncCarriersWithCredential(carrierCredential,
                    carriers, context, manager, callback);
        }
    }

    private void syncCarriersWithCredential(
            final AppInfo appInfo,
            List<Card> carriers,
            final Context context,
            final DatabaseManager manager,
            final ResultCallback<Integer> callback) {
        // Asks any previous worker to quit before starting a new one.
        shutdownWorker();

        workerThread = new SerialTaskThread("GetCarrierInvoice");
        workerThread.start();
        // Must start worker thread first
        workerThread.initHandler();

        // One slot per carrier, filled by that carrier's successful fetch. Failed carriers keep 0,
        // so the sum counts only new records that were saved.
        final int[] counts = new int[carriers.size()];
        int cnt = carriers.size();
        for (int i = 0; i < cnt; i++) {
            final int index = i;
            final Card carrier = carriers.get(i);
            Runnable task;
            // Every task except the last only saves records; the last task also reports to the
            // callback.
            if (i < cnt - 1) {
                task = new Runnable() {
                    @Override
                    public void run() {
                        // The range runs from syncDay days ago up to today, as ROC dates.
                        fetchCarrierInvoices(context, carrier, appInfo,
                                DateConverter.getRocDateDaysAgo(carrier.syncDay), DateConverter.getTodayRocDate(),
                                new ResultCallback<Record[]>() {
                                    @Override
                                    public void onSuccess(Record[] records) {
                                        for (Record record : records) {
                                            manager.saveRecord(record);
                                        }
                                        counts[index] = records.length;
                                        SharedPreferences sp = context.getSharedPreferences(
                                                PREF_INVOICES, 0);
                                        // The sync time is stored only on success, so a failed
                                        // carrier still counts as stale on the next
                                        // syncStaleCarriers.
                                        sp.edit().putLong(carrier.cardNo, new Date().getTime()).commit();
                                        // Notify app to update ui
                                        context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                                        MoneyUtils.enabledFlag = true;

                                        // Both outcomes end with notifyTaskFinished, so the worker
                                        // is told the task is over either way.
                                        workerThread.notifyTaskFinished();
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        workerThread.notifyTaskFinished();
                                    }
                                });
                    }
                };
            } else {
                final int last = i;
                task = new Runnable() {

                    @Override
                    public void run() {
                        fetchCarrierInvoices(context, carrier, appInfo,
                                DateConverter.getRocDateDaysAgo(carrier.syncDay), DateConverter.getTodayRocDate(),
                                new ResultCallback<Record[]>() {
                                    @Override
                                    public void onSuccess(Record[] records) {
                                        for (Record record : records) {
                                            manager.saveRecord(record);
                                        }
                                        counts[last] = records.length;
                                        SharedPreferences sp = context.getSharedPreferences(
                                                PREF_INVOICES, 0);
                                        sp.edit().putLong(carrier.cardNo, new Date().getTime()).commit();
                                        // Notify app to update ui
                                        context.sendBroadcast(new Intent(ACTION_UPDATE_UI));
                                        MoneyUtils.enabledFlag = true;

                                        if (callback != null) {
                                            int sum = 0;
                                            // Sums all the slots. Example: with three carriers
                                            // saving 2, 0 (failed) and 5 records, the callback
                                            // gets 7.
                                            for (int c : counts) {
                                                sum += c;
                                            }
                                            final int cnt = sum;
                                            // The callback is posted to the main thread, unlike
                                            // the fetch callbacks, which run on the worker thread.
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onSuccess(cnt);
                                                }
                                            });
                                        }

                                        workerThread.notifyTaskFinished();
                                    }

                                    @Override
                                    public void onError(final String errorMsg) {
                                        // Only the last carrier's outcome decides between
                                        // onSuccess and onError; errors from earlier carriers are
                                        // not reported. With an empty carrier list no task is
                                        // queued and the callback is never called.
                                        if (callback != null) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onError(errorMsg);
                                                }
                                            });
                                        }
                                        workerThread.notifyTaskFinished();
                                    }
                                });
                    }
                };
            }
            // Tasks are queued in list order, so the last one queued is the one that reports.
            workerThread.enqueue(task);
        }
    }

    public void queryInvoiceList(final Context context,
                                 final PaymentSubcategory cardType,
                                 final String cardNo,
                                 final String deviceInfo,
                                 final ResultCallback<InvoiceResponse> callback) {
        // Today as a ROC date is converted back to Gregorian and used as both start and end, so
        // the query covers only today, with onlyWinningInv NO.
        final String today = DateConverter.getTodayRocDate();
        if (carrierCredential == null) {
            S3Transfer s3Transfer = S3Transfer.getInstance(context);
            final S3Transfer.TransferCallback transferCallback = new S3Transfer.TransferCallback() {
                @Override
                public void onSuccess(AppInfo appInfo) {
                    carrierCredential = appInfo;
                    final String todayF = DateConverter.rocToAdDate(today);
                    new InvoiceQueryTask(context, cardType, cardNo, todayF, todayF,
                            InvoiceUrlBuilder.ChoiceFlag.NO, getOrCreateDeviceUuid(context),
                            appInfo, deviceInfo, callback).execute();
                }

                @Override
                public void onError2(Exception e) {
                    callback.onError(e.getLocalizedMessage());
                }
            };
            s3Transfer.downloadKey(context, transferCallback);
        } else {
            final String todayF = DateConverter.rocToAdDate(today);
            new InvoiceQueryTask(context, cardType, cardNo, todayF, todayF,
                    InvoiceUrlBuilder.ChoiceFlag.NO, getOrCreateDeviceUuid(context),
                    carrierCredential, deviceInfo, callback).execute();
        }
    }

    /**
     * Downloads one term's winning numbers (QryWinningList, term as ROC yyyMM) on a new thread;
     * the callback runs on that thread.
     */
    public void fetchWinningList(final Context context, final String invTerm, final AppInfo appInfo,
                                 final ResultCallback<WinningNumbers> callback) {
        // Each call starts its own thread, whose callback runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = HttpFetcher.fetchUrl(InvoiceUrlBuilder.buildWinningListUrl(
                            invTerm, getOrCreateDeviceUuid(context), appInfo.getAppId()));
                    WinningNumbers numbers = new Gson().fromJson(json, WinningNumbers.class);
                    // The constant is compared first, so a missing code takes the error branch
                    // rather than throwing.
                    if ("200".equals(numbers.getCode())) {
                        callback.onSuccess(numbers);
                    } else {
                        callback.onError(numbers.getMsg());
                    }
                } catch (Exception e) {
                    // Failures, including a null parse result, are reported here; an unknown host
                    // gives the no-network text.
                    callback.onError(e instanceof UnknownHostException
                            ? context.getString(R.string.no_network) : e.getLocalizedMessage());
                }
            }
        }).start();
    }

    public void shutdownWorker() {
        if (workerThread != null) {
            // quitSafely (API 18 and up) lets messages that are already due finish; on older
            // versions quit drops pending work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
        }
    }

    /**
     * One callback type for every query. Whether it runs on the main thread depends on the method:
     * only the sync result is posted there.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(String errorMsg);
    }
}

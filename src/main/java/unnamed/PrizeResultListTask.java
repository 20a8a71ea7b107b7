/*
 * Lists prize results for the invoices on a carrier, off the UI thread. doInBackground fetches the
 * invoice list and makes sure the winning-number file for every period it mentions is cached on
 * disk, downloading only the missing ones. It then matches each invoice against its period's
 * cached numbers with PrizeMatcher. onPostExecute passes the list to onSuccess or the recorded
 * message to onError; an empty invoice list counts as a success with an empty list.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PrizeResultListTask extends AsyncTask<Void, Void, List<PrizeResult>> {
	private final InvoiceApiClient.ResultCallback<List<PrizeResult>> callback;
	private final String requestUrl, noNetworkMessage;
	/**
	 * userId actually holds sheetNo, which is sent with each winning-list request.
	 */
	private String errorMessage = null, userId;
	private AppInfo deviceInfo;

	@Override
	protected List<PrizeResult> doInBackground(Void[] params) {
		return fetchInvoices(params);
	}

	@Override
	protected void onPostExecute(List<PrizeResult> result) {
		deliverResult(result);
	}

	public PrizeResultListTask(Context context, PaymentSubcategory subcategory, String cardNo,
							   String startDate, String endDate, InvoiceUrlBuilder.ChoiceFlag choiceFlag,
							   String sheetNo, AppInfo appInfo, String checkCode,
							   InvoiceApiClient.ResultCallback<List<PrizeResult>> callback) {
		this.noNetworkMessage = context.getString(R.string.no_network);
		this.userId = sheetNo;
		this.deviceInfo = appInfo;
		this.callback = callback;
		this.requestUrl = InvoiceUrlBuilder.buildCarrierInvoiceCheckUrl(subcategory, cardNo, startDate, endDate,
				choiceFlag, sheetNo, appInfo.getAppId(), checkCode);
	}

	protected List<PrizeResult> fetchInvoices(Void... params) {
		try {
			String jsonResponse = HttpFetcher.fetchUrl(requestUrl);
			InvoiceResponse invoiceResponse = new Gson().fromJson(jsonResponse, InvoiceResponse.class);
			if (invoiceResponse.getCode().equals("200")) {
				List<InvoiceResponse.Invoice> cloudInvoices = invoiceResponse.getDetails();
				// Returns before touching the cache directory or making any further network calls;
				// errorMessage stays null, so the empty list reaches onSuccess.
				if (cloudInvoices.isEmpty()) return Collections.emptyList();
				// Cache the winning list of each period locally, downloading only missing ones
				for (String invoiceDate : collectFileNames(cloudInvoices)) {
					File saveDir = new File(MoneyUtils.invoiceDir);
					// The directory is created on first use. An existing file for a period means
					// that period is never downloaded again; the file is made only by a download.
					if (!saveDir.exists()) saveDir.mkdirs();
					File localFile = new File(saveDir, invoiceDate);
					if (localFile.exists()) continue;
					String apiUrl = InvoiceUrlBuilder.buildWinningListUrl(invoiceDate, userId, deviceInfo.getAppId());
					jsonResponse = HttpFetcher.fetchUrl(apiUrl);
					// A refused list (e.g. a term not drawn yet) is reported, not cached.
					WinningNumbers numbers = new Gson().fromJson(jsonResponse, WinningNumbers.class);
					if (!"200".equals(numbers.getCode())) {
						errorMessage = numbers.getMsg() != null ? numbers.getMsg() : numbers.getCode();
						return null;
					}
					// On a write failure the partial file is closed and deleted before rethrowing,
					// so a broken file is never later taken as a cached list; the rethrown
					// exception reaches the outer catch.
					FileOutputStream outputStream = new FileOutputStream(localFile);
					try {
						outputStream.write(jsonResponse.getBytes());
						outputStream.close();
					} catch (IOException e) {
						try {
							outputStream.close();
						} catch (IOException ignored) {
						}
						localFile.delete();
						throw e;
					}
				}
				List<PrizeResult> prizeResultList = new ArrayList<>();
				for (int i = 0, len = cloudInvoices.size(); i < len; i++) {
					InvoiceResponse.Invoice invoice = cloudInvoices.get(i);
					try {
						// A read failure for any one period drops all results gathered so far and
						// reports only that error.
						prizeResultList.add(PrizeMatcher.match(invoice, loadCachedResponse(invoice.getInvPeriod())));
					} catch (IOException e) {
						e.printStackTrace();
						prizeResultList.clear();
						errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
						return null;
					}
				}
				return prizeResultList;
			} else {
				errorMessage = invoiceResponse.getMsg() != null ? invoiceResponse.getMsg() : invoiceResponse.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof UnknownHostException) {
				errorMessage = noNetworkMessage;
			} else {
				// toString is never null, so a failure never reaches onSuccess.
				errorMessage = e.toString();
			}
		}
		return null;
	}

	protected void deliverResult(List<PrizeResult> result) {
		super.onPostExecute(result);
		if (errorMessage != null) {
			callback.onError(errorMessage);
		} else {
			callback.onSuccess(result);
		}
	}

	/**
	 * Maps each invoice period to its cache file name with InvoiceApiClient.formatInvoiceDate, and
	 * the set removes duplicates so each period is fetched at most once. loadCachedResponse must
	 * use the same mapping, or it would not find the files written here.
	 */
	private String[] collectFileNames(List<InvoiceResponse.Invoice> invoices) {
		HashSet<String> fileNameSet = new HashSet<>();
		for (int i = 0, len = invoices.size(); i < len; i++) {
			fileNameSet.add(InvoiceApiClient.formatInvoiceDate(invoices.get(i).getInvPeriod()));
		}
		return fileNameSet.toArray(new String[fileNameSet.size()]);
	}

	/**
	 * Reads the file that the download loop wrote for this period through
	 * MoneyUtils.readFileToString; the matching loop handles its IOException.
	 */
	private WinningNumbers loadCachedResponse(String invoicePeriod) throws IOException {
		File saveDir = new File(MoneyUtils.invoiceDir);
		File winningFile = new File(saveDir, InvoiceApiClient.formatInvoiceDate(invoicePeriod));
		return new Gson().fromJson(MoneyUtils.readFileToString(winningFile), WinningNumbers.class);
	}
}

/*
 * Fetches full details for carrier invoices that are not yet stored locally and turns them into
 * Record objects, off the UI thread. doInBackground first requests the invoice list for the period
 * and date range. For each invoice whose number DatabaseManager does not already report, it then
 * requests and parses the detail, and finally converts each detail with
 * InvoiceApiClient.buildInvoice. onPostExecute passes the array to onSuccess, or the recorded
 * message to onError.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PrizeDetailTask extends AsyncTask<Void, Void, Record[]> {
	private final InvoiceApiClient.ResultCallback<Record[]> callback;
	private final String period, fromDate, toDate;
	private final Card settings;
	private String errorMessage;
	private final AppInfo deviceInfo;
	private final String noNetworkMessage;

	@Override
	protected Record[] doInBackground(Void[] params) {
		return fetchPrizes(params);
	}

	@Override
	protected void onPostExecute(Record[] result) {
		deliverResult(result);
	}

	/**
	 * sheetNo is stored as period and sent with both the list request and each detail request.
	 */
	public PrizeDetailTask(Context context, String sheetNo, Card settings, AppInfo appInfo, String fromDate, String toDate, InvoiceApiClient.ResultCallback<Record[]> callback) {
		this.noNetworkMessage = context.getString(R.string.no_network);
		this.period = sheetNo;
		this.settings = settings;
		this.deviceInfo = appInfo;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.callback = callback;
	}

	protected Record[] fetchPrizes(Void... params) {
		// Both dates go through DateConverter.rocToAdDate before use, and the list request always
		// uses ChoiceFlag.NO.
		String apiUrl = InvoiceUrlBuilder.buildCarrierInvoiceCheckUrl(settings.cardType, settings.cardNo,
				DateConverter.rocToAdDate(fromDate), DateConverter.rocToAdDate(toDate),
				InvoiceUrlBuilder.ChoiceFlag.NO, period, deviceInfo.getAppId(), settings.cardEncrypt);
		try {
			String jsonResponse = HttpFetcher.fetchUrl(apiUrl);
			InvoiceResponse invoiceResponse = new Gson().fromJson(jsonResponse, InvoiceResponse.class);
			if (invoiceResponse.getCode().equals("200")) {
				List<InvoiceResponse.Invoice> cloudInvoices = invoiceResponse.getDetails();
				List<DetailResponse> detailResponses = new ArrayList<>();
				for (InvoiceResponse.Invoice invoice : cloudInvoices) {
					String invNum = invoice.getInvNum();
					// Invoices that are already known are skipped. When every invoice is known, or
					// the list is empty, the result is an empty array and onSuccess still runs.
					if (!DatabaseManager.hasRecordWithHash(invNum)) {
						apiUrl = InvoiceUrlBuilder.buildCarrierInvoiceDetailUrl(settings.cardType, settings.cardNo,
								invNum, DateConverter.formatRocParts(invoice.getInvDate()), period, invoice.getSellerName(),
								invoice.getAmount(), deviceInfo.getAppId(), settings.cardEncrypt);
						// Requests run one after another. A failure on any of them aborts the
						// whole batch, drops the details fetched so far and reports only that
						// error.
						jsonResponse = HttpFetcher.fetchUrl(apiUrl);
						detailResponses.add(new Gson().fromJson(jsonResponse, DetailResponse.class));
					}
				}
				// Sized after the loop, because skipped invoices leave fewer details than there
				// are listed invoices.
				Record[] records = new Record[detailResponses.size()];
				for (int i = 0, len = detailResponses.size(); i < len; i++) {
					DetailResponse detailResponse = detailResponses.get(i);
					records[i] = InvoiceApiClient.buildInvoice(settings, detailResponse);
				}
				return records;
			} else {
				errorMessage = invoiceResponse.getMsg() != null ? invoiceResponse.getMsg() : invoiceResponse.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof UnknownHostException) {
				errorMessage = noNetworkMessage;
			} else {
				errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}
		return null;
	}

	protected void deliverResult(Record[] result) {
		super.onPostExecute(result);
		if (errorMessage != null) {
			callback.onError(errorMessage);
		} else {
			callback.onSuccess(result);
		}
	}
}

/*
 * Runs one carrier-invoice check request off the UI thread and hands the parsed response to a
 * callback. The constructor builds the request URL and reads the no-network text up front.
 * doInBackground fetches the response, parses it with Gson and keeps it only when its code is
 * "200", otherwise recording an error message. onPostExecute then calls onError when a message was
 * recorded and onSuccess otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.net.UnknownHostException;

public class InvoiceQueryTask extends AsyncTask<Void, Void, InvoiceResponse> {
	private final InvoiceApiClient.ResultCallback<InvoiceResponse> callback;
	private final String requestUrl;
	private final String noNetworkMessage;
	/**
	 * Written on the worker thread by fetchResponse and read in deliverResult; it is never reset,
	 * which holds because an AsyncTask instance executes only once.
	 */
	private String errorMessage;

	@Override
	protected InvoiceResponse doInBackground(Void[] params) {
		return fetchResponse(params);
	}

	@Override
	protected void onPostExecute(InvoiceResponse result) {
		deliverResult(result);
	}

	public InvoiceQueryTask(Context context, PaymentSubcategory subcategory, String cardNo,
							String startDate, String endDate, InvoiceUrlBuilder.ChoiceFlag choiceFlag,
							String sheetNo, AppInfo appInfo, String checkCode,
							InvoiceApiClient.ResultCallback<InvoiceResponse> callback) {
		this.callback = callback;
		// Only the resolved string is kept, not the Context itself.
		this.noNetworkMessage = context.getString(R.string.no_network);
		this.requestUrl = InvoiceUrlBuilder.buildCarrierInvoiceCheckUrl(subcategory, cardNo, startDate, endDate,
				choiceFlag, sheetNo, appInfo.getAppId(), checkCode);
	}

	protected InvoiceResponse fetchResponse(Void... params) {
		try {
			String jsonResponse = HttpFetcher.fetchUrl(requestUrl);
			InvoiceResponse invoiceResponse = new Gson().fromJson(jsonResponse, InvoiceResponse.class);
			// An empty body or a missing code raises NullPointerException here, and the catch
			// below turns it into an error message.
			if (invoiceResponse.getCode().equals("200")) {
				return invoiceResponse;
			} else {
				errorMessage = invoiceResponse.getMsg() != null ? invoiceResponse.getMsg() : invoiceResponse.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// UnknownHostException maps to the localized no-network text; any other failure keeps
			// its own message, falling back to toString so that errorMessage is set after every
			// failure.
			if (e instanceof UnknownHostException) {
				errorMessage = noNetworkMessage;
			} else {
				errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
			}
		}
		return null;
	}

	protected void deliverResult(InvoiceResponse response) {
		super.onPostExecute(response);
		if (errorMessage != null) {
			callback.onError(errorMessage);
		} else {
			callback.onSuccess(response);
		}
	}
}

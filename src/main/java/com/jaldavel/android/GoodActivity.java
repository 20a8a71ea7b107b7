/*
 * Lists advertisements fetched as a JSON array from the server's ads endpoint, and opens an ad's
 * link in a browser when its row is tapped, then reports the click to the server. onCreate builds
 * AdAdapter and calls reload, which starts LoadAdsTask. That task shows a progress dialog,
 * downloads the array on a background thread, then on the UI thread stores it in ads and refreshes
 * the list. The ads field is shared state read by getCount, getItem, getView and onAdClicked; it
 * stays null, and the list empty, until a load succeeds. Exceptions in clicking, reporting and row
 * binding are caught and ignored.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.GoogleAccountPrefs;
import unnamed.ImageLoader;
import unnamed.MoneyUtils;
import unnamed.Toaster;


@SuppressWarnings("unused")
public class GoodActivity extends AppCompatActivity {
	ListView listView;

	AdAdapter adapter;
	final String apiPath = "/api/v1/ads";
	JSONArray ads = null;
	LoadAdsTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good);
		setupActionBar();

		adapter = new AdAdapter(this);
		listView = (ListView)findViewById(R.id.ListView);
		listView.setAdapter(adapter);

		// The list is still empty here; rows appear when LoadAdsTask finishes.
		adapter.reload();

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
									long id) {
				onAdClicked(position);
			}
		};

		listView.setOnItemClickListener(itemClickListener);
	}


	public void onAdClicked(int position){
		// Ignores taps made before the first successful load and positions beyond the current
		// array.
		if(ads == null) return;
		if(position < 0 || position >= ads.length()) return;

		String link;
		String adId;

		try {
			JSONObject obj = ads.getJSONObject(position);

			// A missing link or id throws, so nothing opens and no click is reported. The report
			// is sent only after startActivity returns.
			link = obj.getString("link");
			adId = obj.getString("id");

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(browserIntent);

			reportClick(adId);
		}
		catch(Exception exc){

		}


	}

	void reportClick(final String adId){
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// The report runs on its own thread, because network calls are not allowed on the main
		// thread; its outcome is not checked.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					ApiClient client = new ApiClient();
					JSONObject parameters = new JSONObject();
					parameters.put("email", GoogleAccountPrefs.getGoogleMail(prefs));
					parameters.put("ad_id", adId);
					parameters.put("uuid", AppUtils.getAndroidId(GoodActivity.this));
					// loadServerUrl runs before apiBaseUrl is read, which lets the static base URL
					// be set for this request.
					DatabaseManager.getInstance().loadServerUrl();
					String url = DatabaseManager.apiBaseUrl + "/api/v1/ads/click";
					client.post(url, null, parameters);
				}
				catch(Exception exc){

				}
			}
		});

		thread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.good, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this activity.
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running doInBackground finish, but onPostExecute will not run
		// afterwards, so the dialog must be dismissed here or it would outlive the activity's
		// window.
		if (loadTask != null) {
			loadTask.cancel(false);
			if (loadTask.progressDialog != null && loadTask.progressDialog.isShowing())
				loadTask.progressDialog.dismiss();
		}
		super.onDestroy();
	}

	void setupActionBar(){
		MoneyUtils.applyActionBarColor(this);
		String title = getResources().getString(R.string.goods);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.rating);
	}

	/**
	 * Inner class so it can read GoodActivity.this.ads directly.
	 */
	class AdAdapter extends BaseAdapter {
		final int maxItems = 100;
		private LayoutInflater inflater;
		Context context;
		ImageLoader imageLoader;

		public AdAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			imageLoader = new ImageLoader(this.context, this);
		}

		public void reload(){
			loadTask = new LoadAdsTask(GoodActivity.this);
			loadTask.execute();
			// This runs immediately, while ads still holds the previous data; the task refreshes
			// the list again when it completes.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// No data yet means zero rows.
			return GoodActivity.this.ads == null ? 0 : ads.length();
		}

		@Override
		public Object getItem(int arg0) {
			Object result = null;

			try {
				if (arg0 < ads.length() && arg0 >= 0)
					result = ads.get(arg0);
			}
			catch(Exception exc){

			}

			return result;
		}

		@Override
		public long getItemId(int arg0) {

			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = new ViewHolder();

			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.image_view, null);

				holder.image = (ImageView)view.findViewById(R.id.image);
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.description = (TextView)view.findViewById(R.id.description);
				view.setTag(holder);

			}
			else{
				// Recycled rows reuse the holder stored in their tag; the new holder created above
				// is then discarded.
				holder = (ViewHolder)view.getTag();
			}

			String picLink;
			String title;
			String description;
			// Each row reads pic_link, title and content from the ad object at its position.
			if(position < ads.length()) {
				try {
					JSONObject object = ads.getJSONObject(position);

					picLink = object.getString("pic_link");
					title = object.getString("title");
					description = object.getString("content");

					holder.title.setText(title);
					holder.description.setText(description);
					// context is the activity passed in from onCreate, so the cast holds.
					imageLoader.display(picLink, (Activity) context, holder.image);
				}
				catch(Exception exc){

				}
			}

			return view;
		}

		class ViewHolder {
			ImageView image;
			TextView title;
			TextView description;
		}
	}

	public class LoadAdsTask extends AsyncTask<Void, Integer, Boolean> {
		String statusCode = "0";
		ProgressDialog progressDialog;
		Context context;
		boolean succeeded = false;
		JSONArray loaded = null;

		public LoadAdsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			statusCode = "0";
			this.progressDialog = new ProgressDialog(this.context);
			progressDialog.setTitle(R.string.currency_task_convert_message);
			progressDialog.setMessage(context.getResources()
					.getString(R.string.please_wait).toString());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The back key can close the dialog, but that does not cancel the task.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		/**
		 * Do the task in background/non UI thread
		 *
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			// Reset in case the same task object runs again.
			succeeded = false;

			try {
				DatabaseManager.getInstance().loadServerUrl();
				String apiUrl = DatabaseManager.apiBaseUrl + "/api/v1/ads";
				ApiClient client = new ApiClient();
				loaded = client.getJsonArray(apiUrl, null);
				succeeded = true;
			}
			catch(Exception exc){
				System.out.println(exc.toString());
			}

			// The outcome travels in succeeded and loaded, not in this returned Boolean, which
			// onResult does not consult.
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onProgress(progress);
		}


		protected void onProgress(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		protected void onResult(Boolean result){
			progressDialog.dismiss();

			if(succeeded){
				// Replaces the whole array, then redraws every row from it.
				ads = loaded;
				adapter.notifyDataSetChanged();
			}
			else{
				// On failure the previous ads array is left untouched.
				Toaster.showToast(R.string.operation_failed, context);
			}
		}
	}


}

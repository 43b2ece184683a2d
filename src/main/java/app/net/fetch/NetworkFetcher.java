/*
 * Adapts HttpFetchTask to RecordSource: fetch checks connectivity, builds a GET task with a
 * 30-second timeout for the request URL and runs it on an AsyncTask background thread. The result
 * reaches the Callback later as a status code and a list holding the body only on success.
 */
package app.net.fetch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.sdk.core.data.record.api.Callback;
import app.sdk.core.data.record.api.RecordSource;

public class NetworkFetcher implements RecordSource<FetchRequest> {

	@Override
	public int fetch(int requestId,FetchRequest request,Callback callback) {
			final HttpFetchTask task = HttpFetchTask.create(
					request.url, new FetchCallback() {
				@Override
				public void onResult(int statusCode,
						String result, int requestId) {
					// Status 0 yields a one-element list with the body; a failure passes an empty
					// list, not null, together with its code.
					ArrayList data = new ArrayList();
					if (statusCode == 0) {
						data.add(result);
					}
					callback.onResult(statusCode, data);
				}
				
			}, requestId,
			30 * 1000, isNetworkAvailable(request.context));
			new AsyncTask<Void, Void, Void>() {
			    protected Void doInBackground(Void... params) {
					try {
						task.run();
					} catch (Exception e) {
						e.printStackTrace();
						// An exception escaping run is reported as -1 with null data instead of a
						// list.
						callback.onResult(-1,null);
					}
					return null;
				}
			}.execute((Void)null);
		// Returns at once, before the background fetch has finished.
		return 0;
	}

	/**
	 * An exception during the query falls through to true, so a failed check still lets the fetch
	 * go ahead.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			} else {
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo == null) {
					return false;
				}
				if (!activeNetworkInfo.isConnected()) {
					return false;
				}
				if (!activeNetworkInfo.isAvailable()) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}

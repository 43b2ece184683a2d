/*
 * Input for a fetch: the URL to GET and an Android context.
 */
package app.net.fetch;

import android.content.Context;

public class FetchRequest {
	public Context context;
	public String url;
}

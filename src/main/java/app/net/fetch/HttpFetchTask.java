/*
 * Performs one blocking HTTP or HTTPS GET and passes the outcome to a FetchCallback as a status
 * code plus optional text. create fills the fields, then run checks connectivity, parses the URL,
 * opens and configures the connection, requires a 200 response and reads the whole body. Code 0
 * carries the body, codes in the 1100s name the failing stage, and an unexpected exception becomes
 * 1200 plus the last step reached. cancel releases the stream and connection; it runs before each
 * report and again in run's finally block.
 */
package app.net.fetch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpFetchTask implements Runnable{
	/**
	 * Name/value pairs read by applyHeaders, each row as [0] name and [1] value.
	 */
	private static final String[][] DEFAULT_HEADERS = new String[][] {
		{"User-Agent", "SafeMOBILE#AndroidVersion#2.4#"},
		{"Accept", "application/xml,application/xhtml+xml,text/html;text/xml;q=0.9,text/plain;q=0.8"},
		{"Accept-Language", "pt-br,pt;q=0.8,en-us;q=0.5,en;q=0.3"},
		{"Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"},
		{"Cache-Control", "no-transform"},
		{"Connection", "close"}
	};
	
	private FetchCallback callback = null;
	private String url = null;
	private String[][] headers = null;
	private int requestId = 0;
	private int timeoutMillis = 0;
	/**
	 * Set once the connection type is known; cancel disconnects it and sets it back to null.
	 */
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * When false, run reports 1114 without parsing the URL or opening anything.
	 */
	private boolean networkAvailable = true;

	// The verifier is created but never used.
	static {
		new HostnameVerifier() {
			@Override
	        public boolean verify(String hostname, SSLSession session) {
	           return true;
	        }
		};
	}
	
	/**
	 * Every task built here gets DEFAULT_HEADERS; timeoutMillis is applied to both connect and
	 * read, and 0 means no timeout under HttpURLConnection rules.
	 */
	public static HttpFetchTask create(String urlStr, FetchCallback callback,
			int requestId, int timeoutMillis, boolean networkAvailable) {
		HttpFetchTask task = new HttpFetchTask();
		task.url = urlStr;
		task.callback = callback;
		task.requestId = requestId;
		task.timeoutMillis = timeoutMillis;
		task.headers = DEFAULT_HEADERS;
		task.networkAvailable = networkAvailable;
		return task;
	}
	
	/**
	 * Frees the stream and connection before calling back, so the callback runs with the socket
	 * already released; with a null callback the result is dropped.
	 */
	private void reportResult(int statusCode, String result) {
		cancel();
		if (callback != null) {
			callback.onResult(statusCode, result, requestId);
		}
	}
	/**
	 * Tries disconnect a second time if the first throws, then clears the field even if both fail,
	 * so later calls skip this block.
	 */
	private void disconnectConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				try {
					connection.disconnect();
				} catch (Exception e1) {}
			}
			connection = null;
		}
	}

	/**
	 * Must run before connect, because HttpURLConnection rejects request properties once
	 * connected.
	 */
	private void applyHeaders() {
		if (headers != null) {
			for (int i = 0; i < headers.length; ++i) {
				connection.setRequestProperty(headers[i][0], headers[i][1]);
			}
		}
	}
	/**
	 * Can be called repeatedly: each step tolerates null fields or swallows its exception, and
	 * cleared fields make later calls do nothing more. Locking on the task keeps a cancel from
	 * another thread from interleaving with one from reportResult or finally.
	 */
	public void cancel() {
		synchronized (this) {
			if (timerTask != null) {
				try {
					timerTask.cancel();
				} catch (Exception e) {}
			}
			if (timer != null) {
				try {
					timer.cancel();
				} catch (Exception e) {}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {}
				inputStream = null;
			}
			disconnectConnection();
	    }
	 }

	@Override
	public void run() {
		// Progress marker: an unexpected exception is reported as 1200 + step.
		int step = 0;
		try {
			if (!networkAvailable) {
				reportResult(1114, null); // no network
				return;
			}
			step = 1;
			
			URL url = null;
			try {
				url = new URL(this.url);
			} catch (MalformedURLException e) {
				step = 3;
				reportResult(1101, null); // malformed URL
				return;
			}
			
			step = 4;
			boolean isHttps = url.getProtocol().toLowerCase().equals("https");
			
			URLConnection conn = null;
			step = 8;
			try {
				conn = url.openConnection();
			} catch (IOException e) {
				// A missing connection is reported below.
			}
			
			if (conn == null) {
				step = 11;
				reportResult(1102, null); // no connection
				return;
			}
			
			boolean isHttpConn = false;
			// HttpsURLConnection extends HttpURLConnection, so the first test alone decides the
			// result.
			if (conn instanceof HttpURLConnection || conn instanceof HttpsURLConnection) {
				isHttpConn = true;
			}
			
			if (!isHttpConn) {
				step = 13;
				reportResult(1103, null); // not an HTTP connection
				return;
			}
			
			int code = 0;
			if (isHttps) {
				step = 16;
				HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
				step = 18;
				httpsConn.setAllowUserInteraction(false);
				step = 19;
				httpsConn.setInstanceFollowRedirects(true);
				step = 20;
				httpsConn.setRequestMethod("GET");
				step = 21;
				httpsConn.setConnectTimeout(timeoutMillis);
                httpsConn.setReadTimeout(timeoutMillis);
				step = 22;
                // The specific catches must come before IOException, which both
                // SocketTimeoutException and UnknownHostException extend: a timeout gives 1110, an
                // unresolved host 1115, a SecurityException 1109.
                try {
	                httpsConn.connect();
                } catch (SecurityException e) {
                	reportResult(1109, null);
                	return;
                } catch (SocketTimeoutException e) {
                	reportResult(1110, null);
                	return;
                } catch (UnknownHostException e) {
                	reportResult(1115, null);
                	return;
                } catch (IOException e) {
                	// This message gets 1112 here but 1113 in the plain HTTP branch, so the code
                	// shows which branch failed; other IO errors share 1104.
                	if (e.getMessage().contains("Illegal character in authority at index")) {
                		reportResult(1112, e.getClass().getSimpleName());
                	} else {
                		reportResult(1104, e.getClass().getSimpleName());
                	}
                	return;
                }
                connection = httpsConn;
			} else {
				step = 30;
				HttpURLConnection httpConn = (HttpURLConnection)conn;
				// Stored before connect, so cancel can disconnect this connection even when
				// connect throws.
				connection = httpConn;
				step = 31;
				httpConn.setAllowUserInteraction(false);
				step = 32;
				httpConn.setInstanceFollowRedirects(true);
				step = 33;
				httpConn.setRequestMethod("GET");
				step = 34;
				httpConn.setConnectTimeout(timeoutMillis);
                httpConn.setReadTimeout(timeoutMillis);
				step = 35;
				applyHeaders();
				step = 36;
                try {
	                httpConn.connect();
                } catch (SecurityException e) {
                	reportResult(1109, null);
                	return;
                } catch (SocketTimeoutException e) {
                	reportResult(1110, null);
                	return;
                } catch (UnknownHostException e) {
                	reportResult(1115, null);
                	return;
                } catch (IOException e) {
                	if (e.getMessage().contains("Illegal character in authority at index")) {
                		reportResult(1113, e.getClass().getSimpleName());
                	} else {
                		reportResult(1104, e.getClass().getSimpleName());
                	}
                	return;
                }
			}
			
			try {
				// Only 200 passes, since both constants equal 200; a 404, for example, is reported
				// as 1106 with the text "404".
				code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK && code != HttpsURLConnection.HTTP_OK) {
					reportResult(1106, "" + code); // unexpected response code
					return;
				}
			} catch (Exception e) {
				step = 44;
				reportResult(1105, null); // response code not readable
				return;
			}
			try {
	        	inputStream = connection.getInputStream();
		        // Reads up to 2000 chars per call in the platform default charset until read
		        // returns -1; a 4500-char body takes reads of 2000, 2000 and 500 before -1 ends
		        // the loop.
		        char[] buff = new char[2000];
		        InputStreamReader in = new InputStreamReader(inputStream);
				StringBuffer strBuff = new StringBuffer();
				int rsz = 0;
		        do {
		            rsz = in.read(buff);
		            if (rsz > 0) {
		            	strBuff.append(String.copyValueOf(buff, 0, rsz));
		            }
		            buff = new char[2000];
		        } while (rsz > 0);
		        // An empty body counts as a failure, not as a 0 result with empty text.
		        if (strBuff.length() > 0) {
		        	reportResult(0, strBuff.toString());
		        	return;
		        } else {
		        	reportResult(1107, null); // empty body
		        	return;
		        }
	        } catch (Throwable e) {
	        	step = 55;
	        	reportResult(1108, null); // reading the body failed
	        	return;
	        }
		} catch (Exception e) {
			// For example, if setRequestMethod throws in the HTTPS branch, step is 20 and the
			// callback gets 1220 with the exception's simple class name.
			reportResult(1200 + step, e.getClass().getSimpleName());
			return;
		} finally {
			// Runs after every return above; it matters where no report ran first, such as an
			// Error thrown outside the body-reading block.
			cancel();
		}
	}
}

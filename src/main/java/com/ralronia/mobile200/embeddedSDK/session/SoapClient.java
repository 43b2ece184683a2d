/*
 * call runs the whole exchange on the calling thread: it opens the connection, writes the
 * envelope, reads the reply and always disconnects before handing the outcome to exactly one
 * callback method. Because it blocks on network I/O, it must not run on Android's main thread,
 * where such calls throw. read gathers the reply body.
 */
package com.ralronia.mobile200.embeddedSDK.session;

import d.b.a.c.callback.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

/*
 Transport of the server calls, SOAP 1.1: a POST to the server URL plus the service endpoint whose
 body holds one element named as the operation, with one string child (arg0) holding the request
 token. The reply's one string (return, inside <operation>Response) goes to onSuccess. Any other
 HTTP status goes to onFailure with that status (a SOAP fault comes as 500); a failed TLS set-up
 gives 0x900, a refused connection 0x903 and any other transport error -1.
 */
public class SoapClient {

    public void call(String url, String operation, String payload, RequestCallback callback) {
        String reply = null;
        int code;
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 expects the SOAPAction header value in double quotes, so the operation name
            // is wrapped in them.
            connection.setRequestProperty("SOAPAction", "\"" + operation + "\"");
            OutputStream out = connection.getOutputStream();
            // payload is placed between the arg0 tags verbatim, so it must already be text that is
            // valid inside XML.
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><" + operation + "><arg0>" + payload + "</arg0></" + operation + "></soap:Body></soap:Envelope>").getBytes("UTF-8"));
            out.close();
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String body = read(connection.getInputStream());
                // 8 is the length of <return>. A body without the tag makes substring throw, which
                // the generic catch turns into code -1 with a null reply.
                reply = body.substring(body.indexOf("<return>") + 8, body.indexOf("</return>"));
            } else {
                // For a non-200 status, code keeps the HTTP status and the error carries the
                // status line's message.
                error = new IOException(connection.getResponseMessage());
            }
        } catch (SSLException e) {
            // Both specific catches must come before the catch of Exception, or they would never
            // be reached.
            code = 0x900;
            error = e;
        } catch (ConnectException e) {
            code = 0x903;
            error = e;
        } catch (Exception e) {
            code = -1;
            error = e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // The callback runs after finally, so the connection is already closed. An exception
        // thrown by the callback is not caught here.
        if (reply != null)
            callback.onSuccess(reply);
        else
            callback.onFailure(code, error);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at -1, the end of the stream; the buffer is never empty, so a read never returns
        // 0.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        // The body is decoded as UTF-8 whatever charset the response headers state.
        return out.toString("UTF-8");
    }
}

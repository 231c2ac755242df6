/*
 * Serves HTTP requests for an embedded Apache HttpCore server. Each request path is either sent as
 * a text command to a static Android Handler, answered with a status string built from static
 * MainActivity fields, or answered with a text file from the app's assets under webui. The body is
 * produced lazily by an EntityTemplate, so the path is parsed and the command sent only when the
 * server writes the response. Every response is labelled text/html, whatever asset is served.
 */
package de.galraro.webserver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import de.galraro.smartwomo.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class GenericRequestHandler implements HttpRequestHandler {
	/**
	 * Static, so it is shared by every instance; commands are silently dropped while it is null.
	 */
	public static Handler handler = null;
	private Context context = null;

	public GenericRequestHandler(Context context) {
		super();
		this.context = context;
	}

	public void handle(final HttpRequest request, final HttpResponse response,
			final HttpContext context) throws HttpException, IOException {
		HttpEntity body = new EntityTemplate(new ContentProducer() {

			String resp = "";

			public void writeTo(final OutputStream outstream)
					throws IOException {

				OutputStreamWriter writer = new OutputStreamWriter(outstream,
						"UTF-8");

				final String request_line = request.getRequestLine().toString();
				Log.i("request: ", request_line);
				// A request line such as "GET /l_on HTTP/1.1" splits into ["GET", "/l_on",
				// "HTTP/1.1"], so words[1] is the path. Any query string stays attached, so exact
				// matches fail and the request falls through to the asset branch.
				String[] words = request_line.split(" ");
				Log.i("ressource: ", words[1]);

				if ("/l_on".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "l on").sendToTarget();
					}
					// "/l_on" becomes "l_on", then ["l", "on"], giving resp "l on". This echoes
					// the same text that was sent to the handler.
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/l_off".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "l off").sendToTarget();
					}
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/h_off".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "h off").sendToTarget();
					}
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/h_frost".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "h frost").sendToTarget();
					}
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/h_night".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "h night").sendToTarget();
					}
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/h_warm".equals(words[1])) {
					if (handler != null) {
						handler.obtainMessage(MainActivity.MESSAGE_READ, "h warm").sendToTarget();
					}
					String words1[] = words[1].substring(1).split("_");
					resp = words1[0] + " "
							+ words1[1];
				} else if ("/refresh".equals(words[1])) {
					// Three fields are joined with '@': the heating status (empty when null),
					// "l_on" or "l_off", and the connection status.
					resp = MainActivity.currentHeatingStatus == null ? "" : MainActivity.currentHeatingStatus;
					resp += "@"
							+ (MainActivity.switchAIsOn ? "l_on" : "l_off");
					resp += "@"
							+ MainActivity.connectionStatusOnUi;
				}

				else if ("/".equals(words[1])) {
					resp = loadAssetTextAsString("webui/index.html");
				} else {
					// Other paths map directly onto asset names, so "/app.js" becomes
					// "webui/app.js". A missing asset yields null, whose write below throws and is
					// swallowed, leaving an empty body.
					resp = loadAssetTextAsString("webui" + words[1]);
				}

				try {
					writer.write(resp);
					writer.flush();
				} catch (Exception e) {
					// do nothing
				}
			}
		});

		response.setHeader("Content-Type", "text/html");
		response.setEntity(body);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Rejoins lines with '\n' but adds none after the last line, so "a\nb\n" comes back as "a\nb".
	 * Returns null if the asset cannot be opened or read.
	 */
	private static String loadAssetTextAsString(String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = MainActivity.Assets.open(name);
			in = new BufferedReader(new InputStreamReader(is));

			String str;
			boolean isFirst = true;
			while ((str = in.readLine()) != null) {
				if (isFirst)
					isFirst = false;
				else
					buf.append('\n');
				buf.append(str);
			}
			return buf.toString();
		} catch (IOException e) {
			Log.e("HomeRequestHandler", "Error opening asset " + name);
		} finally {
			// in is set only after open succeeds, so this check also covers a failed open.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("HomeRequestHandler", "Error closing asset " + name);
				}
			}
		}

		return null;
	}

}

/*
 * Builds one HttpService whose processors add date, content length and connection headers to each
 * response, and whose mapper sends every path to a GenericRequestHandler. startServer binds the
 * port, then an accept thread hands each socket to a thread of its own. That thread keeps serving
 * requests on its connection until it closes or fails.
 */
package de.galraro.webserver;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * The web server on port 8080: every request goes to one GenericRequestHandler. It serves on
 * threads of its own, so startServer() returns at once.
 */
public class WebServer {
	private static final String TAG = "WebServer";
	private static final int PORT = 8080;

	private final HttpService httpService;

	public WebServer(Context context) {
		UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
		// The pattern "*" matches every request path.
		mapper.register("*", new GenericRequestHandler(context));
		httpService = new HttpService(HttpProcessorBuilder.create().add(new ResponseDate())
				.add(new ResponseContent()).add(new ResponseConnControl()).build(), mapper);
	}

	public void startServer() {
		final ServerSocket serverSocket;
		try {
			// If the port cannot be bound, e.g. because an earlier call holds it, the error is
			// logged and no server runs.
			serverSocket = new ServerSocket(PORT);
		} catch (IOException e) {
			Log.e(TAG, "cannot listen on port " + PORT, e);
			return;
		}
		new Thread("WebServer") {
			@Override
			public void run() {
				// Loops forever: a failed accept is logged and the next one tried; the server
				// socket is not closed here.
				while (true) {
					try {
						serve(serverSocket.accept());
					} catch (IOException e) {
						Log.e(TAG, "accept failed", e);
					}
				}
			}
		}.start();
	}

	private void serve(final Socket socket) {
		new Thread("WebServer connection") {
			@Override
			public void run() {
				DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8 * 1024);
				try {
					connection.bind(socket);
					// Several requests can come over one connection. A malformed request or a
					// closed client ends the loop with an exception, and the finally block shuts
					// the connection down.
					while (connection.isOpen()) {
						httpService.handleRequest(connection, new BasicHttpContext());
					}
				} catch (IOException | HttpException e) {
					Log.d(TAG, "connection ended: " + e);
				} finally {
					try {
						connection.shutdown();
					} catch (IOException e) {
						Log.e(TAG, "shutdown failed", e);
					}
				}
			}
		}.start();
	}
}

// Stand-in for the phone's runtime (DoJa), not the phone's code: an HTTP connection handed on to
// java.net.HttpURLConnection, whose response stream, as a phone's, hands on what has arrived so far.
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.microedition.io.Connection;

public class HttpConnection implements Connection {
	public static final String GET = "GET";
	private final HttpURLConnection connection;

	HttpConnection(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
	}

	public void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	public void connect() throws IOException {
		connection.connect();
	}

	public InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	public void close() {
		connection.disconnect();
	}
}

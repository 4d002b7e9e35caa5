// Stand-in for the phone's runtime (DoJa), not the phone's code: the phone's URLs behind
// javax.microedition.io.Connector. resource:///NAME is read from the class path; scratchpad:///0;pos=N is a file
// of SPsize bytes (all zeros when new), read and written from N; http:// opens an HttpConnection.
package com.nttdocomo.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import org.microemu.microedition.io.ConnectorAdapter;

public class ConnectorImpl extends ConnectorAdapter {
	private final File scratchpad;
	private final int size;

	public ConnectorImpl(String scratchpad, int size) {
		this.scratchpad = new File(scratchpad);
		this.size = size;
	}

	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (url.startsWith("http://")) {
			return new HttpConnection(url);
		}
		throw new ConnectionNotFoundException(url);
	}

	public InputStream openInputStream(String url) throws IOException {
		if (url.startsWith("resource:///")) {
			InputStream in = ConnectorImpl.class.getResourceAsStream("/" + url.substring(12));
			if (in == null) {
				throw new ConnectionNotFoundException(url);
			}
			return in;
		}
		return Channels.newInputStream(scratchpad(url));
	}

	public OutputStream openOutputStream(String url) throws IOException {
		return Channels.newOutputStream(scratchpad(url));
	}

	private FileChannel scratchpad(String url) throws IOException {
		if (!url.startsWith("scratchpad:///0;pos=")) {
			throw new ConnectionNotFoundException(url);
		}
		boolean created = !scratchpad.exists();
		RandomAccessFile file = new RandomAccessFile(scratchpad, "rw");
		if (created) {
			file.setLength(size);
		}
		return file.getChannel().position(Long.parseLong(url.substring(20)));
	}
}

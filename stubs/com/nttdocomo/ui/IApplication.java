// Stand-in for the phone's runtime (DoJa), not the phone's code: the application, and the host's launcher that
// reads the application descriptor (.jam: AppClass, AppParam, PackageURL, SPsize), creates AppClass and starts it.
//   java com.nttdocomo.ui.IApplication DESCRIPTOR [LAUNCHTYPE]   (launch type 0 by default; 3 a standby application)
// The scratchpad is the file that the system property "scratchpad" names (default target/scratchpad).
package com.nttdocomo.ui;

import com.nttdocomo.io.ConnectorImpl;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Properties;
import org.microemu.microedition.ImplFactory;

public abstract class IApplication {
	private static IApplication current;
	private String[] args;
	private String sourceURL;
	private int launchType;

	public abstract void start();

	public String[] getArgs() {
		return args;
	}

	public int getLaunchType() {
		return launchType;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public static IApplication getCurrentApp() {
		return current;
	}

	/** Ends the application: the window closes and the application's thread stops. */
	public void terminate() {
		Display.close();
		throw new ThreadDeath();
	}

	/** Starts the application that the descriptor names on this thread; returns when it has ended. */
	public static void launch(String descriptor, int launchType) throws Exception {
		Properties jam = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(descriptor), "UTF-8")) {
			jam.load(in);
		}
		ImplFactory.registerGCF(ImplFactory.DEFAULT, new ConnectorImpl(System.getProperty("scratchpad",
			"target/scratchpad"), Integer.parseInt(jam.getProperty("SPsize").trim())));
		IApplication app = (IApplication) Class.forName(jam.getProperty("AppClass").trim())
			.getDeclaredConstructor().newInstance();
		String url = jam.getProperty("PackageURL").trim();
		app.sourceURL = url.substring(0, url.lastIndexOf('/') + 1);
		app.args = jam.getProperty("AppParam", "").trim().split("\\s+");
		app.launchType = launchType;
		if (app instanceof MApplication) {
			((MApplication) app).active = launchType != 3;
		}
		current = app;
		try {
			app.start();
		} catch (ThreadDeath terminated) {
			// terminate() ended it
		}
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		launch(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.exit(0);
	}
}

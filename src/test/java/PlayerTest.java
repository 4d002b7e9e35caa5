/*
 * Runs the application end to end. Each test has ../shared/mkdoc build a document and its 40-byte
 * parts in a temporary directory, which an HttpServer on the loopback address serves. It then
 * launches A on its own thread with a launch type, standard input for dialogs and an action
 * repeated while it runs. Checks look at the paths the server was asked for, the first scratchpad
 * byte, pixels of SDPScreen.CANVAS and the printed output.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the application as the phone would, on documents that ../shared/mkdoc makes and a local server serves. */
class PlayerTest {
	/**
	 * Shared header words; each test appends one more header word and the body, and some change
	 * one word with replace.
	 */
	static final String HEAD = "header 50 50 50 ffffff 000000 8 8 ";
	static HttpServer server;
	static Path dir;
	/**
	 * Written on the server's handler threads and read by the test thread, hence a list that
	 * allows both.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static volatile boolean trickle; // the server sends each body in two pieces, the second a moment later
	static ByteArrayOutputStream out;
	Path scratchpad;

	@BeforeAll
	static void serve() throws Exception {
		dir = Files.createTempDirectory("docs");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			requests.add(x.getRequestURI().getPath());
			Path file = dir.resolve(x.getRequestURI().getPath().substring(1));
			// A path with no regular file behind it gets 404 with length -1, that is, no body.
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				// With trickle on, a 100-byte body goes out as 50 bytes, a flush, a 0.3 s pause
				// and then the other 50.
				int half = trickle ? body.length / 2 : body.length;
				x.getResponseBody().write(body, 0, half);
				x.getResponseBody().flush();
				LockSupport.parkNanos(trickle ? 300_000_000L : 0);
				x.getResponseBody().write(body, half, body.length - half);
			}
			x.close();
		});
		server.start();
		// AppParam gives A the arguments doc and Test, and PackageURL's directory becomes the
		// source URL, so documents come from this server.
		Files.writeString(dir.resolve("A.jam"), "AppClass = A\nAppParam = doc Test\nSPsize = 4096\n"
			+ "PackageURL = http://127.0.0.1:" + server.getAddress().getPort() + "/A.jar\n");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@BeforeEach
	void fresh() throws Exception {
		// A new directory per test with the file not yet there, so the first connection creates it
		// as SPsize zero bytes and no test sees another's install.
		scratchpad = Files.createTempDirectory("sp").resolve("sp");
		System.setProperty("scratchpad", scratchpad.toString());
		trickle = false;
	}

	/** Puts the document that SOURCE describes on the server as NAME, in parts of 40 bytes. */
	static void doc(String name, String source) throws Exception {
		Path text = dir.resolve(name + ".txt");
		Files.writeString(text, source);
		Process mkdoc = new ProcessBuilder("python3", "../shared/mkdoc", text.toString(), dir.resolve(name).toString(),
			"--part", "40").inheritIO().start();
		assertEquals(0, mkdoc.waitFor());
	}

	/** Starts the application with the launch type and standard input; ACTION runs every 50 ms until it has ended. */
	static String run(int type, String input, Runnable action) throws Exception {
		PrintStream console = System.out;
		out = new ByteArrayOutputStream();
		// Each dialog answer takes one line from this input; an empty input answers no.
		System.setIn(new ByteArrayInputStream(input.getBytes(UTF_8)));
		System.setOut(new PrintStream(out, true, UTF_8));
		requests.clear();
		// launch returns only when the application ends, so it runs apart while this thread drives
		// it.
		Thread app = new Thread(() -> {
			try {
				IApplication.launch(dir.resolve("A.jam").toString(), type);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		app.start();
		// For up to 20 s, the action runs and then the thread gets up to 50 ms to end.
		for (long end = System.currentTimeMillis() + 20000; app.isAlive() && System.currentTimeMillis() < end; ) {
			action.run();
			app.join(50);
		}
		System.setOut(console);
		boolean running = app.isAlive();
		if (running) app.stop(); // so that it does not run on into the next test
		assertFalse(running, "the application has not ended: " + out.toString(UTF_8));
		return out.toString(UTF_8);
	}

	static String run(int type) throws Exception {
		return run(type, "", () -> {});
	}

	/** Presses and releases the key in turn. */
	static Runnable key(int code) {
		int[] n = {0};
		return () -> {
			// Calls made before the canvas exists do nothing and leave the count alone, so the
			// first call that reaches the canvas is a press (type 0) and the next is a release.
			if (SDPScreen.CANVAS != null) SDPScreen.CANVAS.processEvent(n[0]++ % 2, code);
		};
	}

	static int pixel(int x, int y) {
		// getRGB puts alpha in the top byte; the mask leaves 0xRRGGBB.
		return SDPScreen.CANVAS.screen.getRGB(x, y) & 0xffffff;
	}

	int state() throws Exception {
		// Tests expect 0 after a failed download, 2 after the own document is installed and 1
		// after another document is launched.
		return Files.readAllBytes(scratchpad)[0];
	}

	static int count(String text, String part) {
		// Splitting with limit -1 keeps empty ends, so the number of pieces minus one counts the
		// matches: "call 9 x call 9" gives three pieces and a count of 2. PART is a regular
		// expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	void firstStartDownloadsTheSplitDocumentInstallsAndPlaysIt() throws Exception {
		doc("doc", HEAD + "0\nrect 0 0 0 50 50 ff0000\nnew 0 0 0 0\nframe\nend");
		trickle = true; // so a read of a part returns fewer bytes than asked for
		String said = run(0);
		// The 40-byte part size splits this document in two, fetched as /doc and then /doc.1.
		assertEquals(List.of("/doc", "/doc.1"), requests);
		assertEquals(2, state());
		assertEquals(0xff0000, pixel(10, 10));
		assertTrue(said.contains("アプリの実行完了"), said);
	}

	@Test
	void nextStartPlaysTheInstalledCopyWithoutARequest() throws Exception {
		doc("doc", HEAD + "0\nrect 0 0 0 50 50 ff0000\nnew 0 0 0 0\nframe\nend");
		run(0);
		// With the file gone from the server, the picture can only come from the installed copy.
		Files.delete(dir.resolve("doc"));
		String said = run(0);
		assertEquals(List.of(), requests);
		assertEquals(0xff0000, pixel(10, 10));
		assertTrue(said.contains("アプリの実行完了"), said);
	}

	@Test
	void failedDownloadAsksToReconnectYesTriesAgainNoEnds() throws Exception {
		doc("doc", HEAD + "0\nframe\nend");
		Files.delete(dir.resolve("doc"));
		// The first reconnect question gets y and brings a second request; the second gets n, and
		// nothing is installed.
		String said = run(0, "y\nn\n", () -> {});
		assertEquals(List.of("/doc", "/doc"), requests);
		assertEquals(2, count(said, "電波断再接続？"), said);
		assertEquals(0, state());
	}

	@Test
	void documentWhoseFirstByteIsNot3Ends() throws Exception {
		doc("doc", HEAD + "0 _ 4\nframe\nend"); // mkdoc reads MAGIC after one more word
		String said = run(0);
		assertTrue(said.contains("終了") && !said.contains("アプリの実行完了"), said);
	}

	@Test
	void framesDrawInstancesWithTheColourTransformInTheDocumentsSizeAndColours() throws Exception {
		doc("doc", "header 100 80 50 ffffcc 336699 16 32 0\n"
			+ "rect 0 0 0 10 10 ff0000\noval 1 0 0 20 20 00ff00\nimage 2 src/main/resources/p1\n"
			+ "text 9 0x71100300 800000 MMMM\n"
			+ "new 0 0 5 5 100 128 -50\nnew 1 1 30 5\nnew 0 2 5 30\nnew 2 3 0 60\nnew 9 20 40 55 127 0 0\nframe\n"
			+ "delete 2\nnew 1 1 30 30\nframe\nend");
		run(0);
		assertEquals(0xff8000, pixel(9, 9));
		assertEquals(0x00ff00, pixel(40, 40));
		assertEquals(0xffffcc, pixel(40, 15));
		assertEquals(0xffffcc, pixel(9, 34));
		assertEquals(0x0000ff, pixel(5, 65));
		assertEquals(0x336699, pixel(150, 10));
		assertEquals(0x336699, pixel(5, 90));
		boolean text = false;
		// The text's 800000 with red +127 gives 0x80 + 127 = 255, so ff0000 must show somewhere in
		// this box.
		for (int x = 40; x < 100; x++) for (int y = 35; y < 55; y++) text |= pixel(x, y) == 0xff0000;
		assertTrue(text);
	}

	@Test
	void buttonRunsItsActionsWhenItsKeyGoesDown() throws Exception {
		doc("doc", HEAD + "0\nbutton 0 0x20 0 bg 00ff00 ; play\nnew 0 0 0 0\ndo stop\nframe\nframe\nend");
		// key(5) sets bit 1 << 5 = 0x20, the button's key mask, so its bg and play actions run.
		run(0, "", key(5));
		assertEquals(0x00ff00, pixel(10, 10));
	}

	@Test
	void actionsJumpStopPlayAndDriveThePhone() throws Exception {
		doc("doc", HEAD.replace(" 50 ffffff", " 100 ffffff") + "0\nsound 1 src/main/resources/w\n"
			+ "do goto 2\nframe\ndo call 111\nframe\n"
			+ "do random 255:4 ; left L ; right R ; backlight 0 ; vibrate 1 ; call 0123 ; sound 1 ; stopsound\nframe\n"
			+ "do call 333\nframe\ndo launchtype 0 6\nframe\ndo call 555\nframe\ndo delay 10 8 ; stop\nframe\n"
			+ "do call 777\nframe\ndo play ; bg 00ff00\nframe\ndo quit\nframe\nend");
		String said = run(0);
		// The regex matches any call made only of the digits 1, 3, 5 and 7, so each frame holding
		// such a call must be passed over.
		assertTrue(said.contains("Phone: call 0123") && !said.matches("(?s).*call [1357]{3}.*"), said);
		assertTrue(said.contains("AudioPresenter: play") && said.contains("AudioPresenter: stop"), said);
		assertEquals(0, PhoneSystem.getAttribute(0));
		assertEquals(1, PhoneSystem.getAttribute(1));
		assertArrayEquals(new String[] {"L", "R"}, SDPScreen.CANVAS.softLabels);
		assertEquals(0x00ff00, pixel(10, 10));
		assertFalse(said.contains("アプリの実行完了"), said);
	}

	@Test
	void launchPlaysAnotherDocumentAndTheNextStartSetsTheOwnOneUpAgain() throws Exception {
		doc("doc", HEAD + "0\nrect 0 0 0 50 50 ff0000\ndo launchtype 1 2\nframe\nend\nframe\ndo launch other\nframe");
		doc("other", "header 50 50 50 00ff00 000000 8 8 0\nframe\nend");
		run(0);
		Field label = SDPScreen.class.getDeclaredField("SDC_DOWNLOAD_TYPE"); // a new start on the phone has it unset
		label.setAccessible(true);
		label.set(null, null);
		run(1);
		assertEquals(List.of("/other"), requests);
		assertEquals(0x00ff00, pixel(10, 10));
		assertEquals(1, state());
		run(0);
		// The next normal start fetches the own document again, and the first byte goes back to 2.
		assertEquals("/doc", requests.get(0));
		assertEquals(2, state());
	}

	@Test
	void endLoopsTheDocument() throws Exception {
		doc("doc", HEAD + "1\nbutton 0 2 0 quit\nnew 0 0 0 0\ndo call 9\nframe\nend");
		Runnable press = key(1);
		String said = run(0, "", () -> {
			// Key 1 sets bit 2, the button's mask, whose quit ends the run; it is pressed only
			// after call 9 has been printed more than twice, that is, after the document has
			// started over.
			if (count(out.toString(UTF_8), "call 9") > 2) press.run();
		});
		assertTrue(count(said, "call 9") > 2, said);
	}

	@Test
	void standbyDocumentSleepsUntilTheWakeupTimerFiresItsButtonAndShowsNoDialogWhileDeactivated() throws Exception {
		doc("doc", HEAD + "0\nbutton 0 0 1 play\nnew 0 0 0 0\ndo deactivate ; timer 100 ; sleep ; stop\nframe\nend");
		String said = run(3);
		assertTrue(said.contains("MApplication: sleep"), said);
		assertFalse(said.contains("アプリの実行完了"), said);
	}

	@Test
	void mailAttributeChangeFiresItsButton() throws Exception {
		doc("doc", HEAD + "0\nbutton 0 0 0x08 bg 00ff00 ; play\nnew 0 0 0 0\ndo stop\nframe\nframe\nend");
		int[] n = {0};
		// Attribute 3 flips between 0 and 1 at every poll, against the button's event mask 0x08.
		run(0, "", () -> PhoneSystem.setAttribute(3, n[0]++ % 2));
		assertEquals(0x00ff00, pixel(10, 10));
	}

	@Test
	void keyActivatesAStandbyApplicationSoDialogsShowAgain() throws Exception {
		doc("doc", HEAD.replace(" 50 ffffff", " 10 ffffff") + "0\nbutton 0 2 0 play\nnew 0 0 0 0\ndo stop\n"
			+ "frame\nframe\nframe\nend");
		// A key press makes processEvent call activate, which queues MODE_CHANGED_EVENT; A then
		// sets MA_STATE to 0, and the completion dialog is expected again.
		String said = run(3, "", key(1));
		assertTrue(said.contains("アプリの実行完了"), said);
	}
}

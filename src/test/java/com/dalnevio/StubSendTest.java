/*
 * Tests the Send screen: installs and selects the sample questionnaire, stores broken-off
 * interviews, then sends them to a StubServer set as the client name and checks what the stub
 * received and what the screen counts. A second test points the client name at a socket that
 * answers with non-HTTP text and expects an error toast with the Send button still usable. The
 * static helpers installAndSelect, storeBreak and button are shared by the Nebu tests.
 */
package com.dalnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalnevio.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** Send: every stored result goes to the survey server (the stub), and leaves the counts. */
@RunWith(RobolectricTestRunner.class)
public class StubSendTest {
	StubServer stub;

	@After
	public void stopStub() {
		// The stub is assigned at the start of each test, and stopping it here frees the port for
		// the next test.
		stub.stop();
	}

	/** Installs the sample questionnaire unless there, checks it in Select and presses OK. */
	public static void installAndSelect(android.app.Activity app, StubServer stub) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "dalneVio/SAMPLE.sqlite");
		// The copy and install are skipped when the file is already there, for example after a
		// Nebu login has synchronised it.
		if (!file.exists()) {
			Files.copy(new File(stub.folder(), "SAMPLE.sqlite").toPath(), file.toPath());
			assertTrue(dalneVioActivity.installQuestionnaire(file.getPath()));
		}
		SelectActivity select = AppStartTest.open(app, "Select", SelectActivity.class);
		// The first row of Select's list is picked, so the sample must be the only or the first
		// questionnaire.
		shadowOf(ManageStubTest.find(select.findViewById(R.id.listLayout), ListView.class)).performItemClick(0);
		button(select.findViewById(R.id.mainLayout), "OK").performClick();
		// loadedId shows that OK loaded the chosen questionnaire.
		assertEquals("SAMPLE", dalneVioActivity.loadedId);
	}

	/** A result left as a break, as the interview menu's Close leaves it. */
	public static void storeBreak() {
		// Starts an interview and breaks it off at once, so every call adds exactly one break to
		// the stored results.
		dalneVioActivity.startQuestionnaire("7", "device", dalneVioActivity.getDate(), "-1000", "-1000", dalneVioActivity.getTimeDate());
		dalneVioActivity.breakInterview("");
	}

	/**
	 * Depth-first search for the first Button whose text equals text exactly; null if none.
	 */
	public static Button button(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void sendPostsEveryResultAndEmptiesTheCounts() throws Exception {
		// Port 0 takes a free port, read back with stub.port() to build the client name.
		stub = ManageStubTest.startStub(0, null);
		dalneVioActivity app = AppStartTest.startApp();
		app.getSharedPreferences("dalneVio_settings", 0).edit().putString("clientname", "127.0.0.1:" + stub.port()).commit();
		installAndSelect(app, stub);
		storeBreak();
		storeBreak();

		SendActivity send = AppStartTest.open(app, "Send", SendActivity.class);
		List<String> texts = AppStartTest.texts(send.findViewById(R.id.contentLayout));
		assertTrue(texts.toString(), texts.contains("breaks: 2"));
		button(send.findViewById(R.id.mainLayout), "Send").performClick();
		// breaks: 0 on screen shows that the send finished and the stored results were cleared.
		ManageStubTest.waitFor(() -> AppStartTest.texts(send.findViewById(R.id.contentLayout)).contains("breaks: 0"));
		// Each stored break arrives as a separate result, so two breaks give two entries.
		assertEquals(2, stub.results().size());
		assertTrue(stub.results().get(0), stub.results().get(0).contains("<param name=\"Status\" value=\"incomplete\"/>"));
		assertTrue(stub.requests().get(0).startsWith("POST /DubServices/do/DubInterViewer"));
	}

	@Test
	public void protocolErrorSaysNoConnection() throws Exception {
		stub = ManageStubTest.startStub(0, null);
		// A loopback socket on a free port with a backlog of 1, answering one connection only.
		ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Writes a line that is not HTTP, closes its output, then reads until the app closes
			// the connection; errors are ignored because the test only looks at the app's
			// reaction.
			try (Socket s = other.accept()) {
				s.getOutputStream().write("not http\r\n".getBytes());
				s.shutdownOutput();
				s.getInputStream().readAllBytes();
			} catch (Exception e) {
			}
		}).start();
		dalneVioActivity app = AppStartTest.startApp();
		app.getSharedPreferences("dalneVio_settings", 0).edit().putString("clientname", "127.0.0.1:" + other.getLocalPort()).commit();
		installAndSelect(app, stub);
		storeBreak();
		SendActivity send = AppStartTest.open(app, "Send", SendActivity.class);
		button(send.findViewById(R.id.mainLayout), "Send").performClick();
		// Waits for any toast, then checks its text separately so a different message shows in the
		// failure.
		ManageStubTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
		// After the failure the Send button must be enabled again, so sending can be retried.
		assertTrue(button(send.findViewById(R.id.mainLayout), "Send").isEnabled());
		other.close();
	}
}

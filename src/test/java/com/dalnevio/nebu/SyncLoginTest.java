/*
 * Tests the Nebu login and synchronisation against a StubServer used as the CAPI server: a good
 * login fetches and installs the sample questionnaire and shows the menu, while bad passwords, a
 * missing client name or a refused download bring the login back. The static helpers
 * stubAndClientName, login and synchronize are shared with NebuStartTest. The client name is set
 * through the login screen's dialog before login, and the stub is stopped after each test.
 */
package com.dalnevio.nebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dalnevio.AppStartTest;
import com.dalnevio.ManageStubTest;
import com.dalnevio.R;
import com.dalnevio.StubSendTest;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The Nebu login and synchronisation with the CAPI server (the stub). */
@RunWith(RobolectricTestRunner.class)
public class SyncLoginTest {
	/**
	 * The login screen's texts, with empty strings for the two empty fields, used both as the
	 * expected screen and as a waitFor stop condition.
	 */
	static final List<String> LOGIN = List.of("User name", "", "Password", "", "OK", "Client name");
	StubServer stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	public static SharedPreferences settings() {
		// The same preferences file the app and the other tests write.
		return RuntimeEnvironment.getApplication().getSharedPreferences("dalneVio_settings", 0);
	}

	public static List<String> screen(dalneVioActivity app) {
		return AppStartTest.texts(app.findViewById(R.id.contentLayout));
	}

	/** Types user and password into the login screen and presses OK; returns once the login or menu shows again. */
	public static void login(dalneVioActivity app, String user, String password) throws Exception {
		// The user name goes into the first EditText and the password into the second, so the
		// login form must keep that order.
		ManageStubTest.find(app.findViewById(R.id.contentLayout), EditText.class).setText(user);
		List<EditText> fields = new java.util.ArrayList<>();
		collect(app.findViewById(R.id.contentLayout), fields);
		fields.get(1).setText(password);
		StubSendTest.button(app.findViewById(R.id.contentLayout), "OK").performClick();
		// With the typed name on screen the texts differ from LOGIN, so the wait ends when the
		// menu appears or the login shows again empty; a failed login returns instead of timing
		// out.
		ManageStubTest.waitFor(() -> screen(app).contains("Synchronize") || screen(app).equals(LOGIN));
	}

	/**
	 * Collects every EditText under v in depth-first order, v itself first.
	 */
	static void collect(android.view.View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			collect(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/** A stub, and the client name set to it through the login screen's Client name dialog. */
	public static StubServer stubAndClientName(dalneVioActivity app) throws Exception {
		// Port 0 takes a free port, which becomes part of the client name.
		StubServer stub = ManageStubTest.startStub(0, null);
		StubSendTest.button(app.findViewById(R.id.contentLayout), "Client name").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("127.0.0.1:" + stub.port());
		// The positive button stores the typed client name, and the idle runs what that click
		// posts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return stub;
	}

	/**
	 * The folder under external storage that installed questionnaires and results are read from.
	 */
	public static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "dalneVio");
	}

	@Test
	public void loginSynchronisesAndShowsTheMenu() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		login(app, "anna", "secret");
		assertEquals(List.of("Start", "Select", "Results", "Synchronize", "Settings", "About", "Exit"), screen(app));
		assertTrue(new File(dir(), "SAMPLE.sqlite").isFile());
		assertEquals("SAMPLE", dalneVioActivity.getQuestionnaires(dir().getPath()).get(0).code);
		// The questionnaire was fetched by code; the logged requests are the failure message.
		assertTrue(stub.requests().toString(), stub.requests().stream().anyMatch(r -> r.startsWith("GET /DubPlanner/rest/capi/v1/QuestionnaireDataFile/SAMPLE/NIKE")));
		// A successful login stores a numeric interviewer id.
		assertTrue(settings().getString("_interviewerId_", "").matches("\\d+"));
	}

	@Test
	public void wrongPasswordReturnsToLogin() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		// The stub rejects "guess", so the login screen comes back with a toast and no
		// questionnaire file.
		login(app, "anna", "guess");
		assertEquals(LOGIN, screen(app));
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir(), "SAMPLE.sqlite").exists());
	}

	@Test
	public void noClientNameReturnsToLogin() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		// No stub and no client name: the login ends with the "no accountname is given" toast.
		login(app, "anna", "secret");
		assertEquals(LOGIN, screen(app));
		assertEquals("no accountname is given", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clientNameIsLockedWhileResultsExist() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		login(app, "anna", "secret");
		StubSendTest.installAndSelect(app, stub);
		StubSendTest.storeBreak();
		// A new app start shows the login again, where the Client name button now meets the stored
		// break.
		app = AppStartTest.startApp();
		StubSendTest.button(app.findViewById(R.id.contentLayout), "Client name").performClick();
		assertEquals("Results are not sent yet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// The client name kept its earlier value, so the locked dialog changed nothing.
		assertEquals("127.0.0.1:" + stub.port(), settings().getString("clientname", ""));
	}

	/** A listed questionnaire that the server does not deliver: nothing is installed and the login comes back. */
	@Test
	public void refusedDownloadEndsTheLoginAndWritesNothing() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		// Renaming the stub's copy changes the questionnaire name it lists, and the app asks for
		// SAMPLE(2).
		assertTrue(new File(stub.folder(), "SAMPLE.sqlite").renameTo(new File(stub.folder(), "SAMPLE(2).sqlite")));
		login(app, "anna", "secret");
		assertTrue(stub.requests().toString(), stub.requests().contains("GET /DubPlanner/rest/capi/v1/QuestionnaireDataFile/SAMPLE(2)/NIKE"));
		assertEquals(LOGIN, screen(app));
		// After the refused download no SAMPLE.sqlite is written and the login screen returns.
		assertFalse(new File(dir(), "SAMPLE.sqlite").exists());
	}

	/** Synchronize from the menu sends the stored results, with a respondent id, and shows the menu again. */
	public static void synchronize(dalneVioActivity app) throws Exception {
		StubSendTest.button(app.findViewById(R.id.contentLayout), "Synchronize").performClick();
		// Waits until the menu with its Synchronize entry shows again.
		ManageStubTest.waitFor(() -> screen(app).contains("Synchronize"));
	}

	@Test
	public void synchronizeFromTheMenuSendsResults() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		login(app, "anna", "secret");
		StubSendTest.installAndSelect(app, stub);
		StubSendTest.storeBreak();
		synchronize(app);
		assertEquals(1, stub.results().size());
		// The sent result carries a Respondent parameter whose value is not 0.
		assertFalse(stub.results().get(0).contains("<param name=\"Respondent\" value=\"0\"/>"));
		assertTrue(stub.results().get(0).contains("<param name=\"Respondent\" value=\""));
		// After synchronising, no results remain stored in the folder.
		assertFalse(dalneVioActivity.hasResults(dir().getPath()));
	}

	@Test
	public void offlineLoginTakesTheLastGoodPasswordOnly() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		stub = stubAndClientName(app);
		login(app, "anna", "secret");
		// With the stub stopped, the next logins have no server and rely on the password kept from
		// the last good login.
		stub.stop();
		app = AppStartTest.startApp();
		login(app, "anna", "wrong");
		assertEquals(LOGIN, screen(app));
		login(app, "anna", "secret");
		// The earlier good password still opens the menu while the wrong one was refused.
		assertTrue(screen(app).contains("Synchronize"));
	}
}

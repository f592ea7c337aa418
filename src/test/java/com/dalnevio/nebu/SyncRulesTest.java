/*
 * Robolectric tests of which server questionnaires a synchronisation downloads or removes. Each
 * test logs in once, which downloads SAMPLE, then changes the info row of the stub's SAMPLE.sqlite
 * with the sqlite3 tool and synchronises again. Downloads are counted from the stub's request log,
 * and the local state is read back from the app's questionnaire list.
 */
package com.dalnevio.nebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnevio.AppStartTest;
import com.dalnevio.QuestionnaireActivity;
import com.dalnevio.StubSendTest;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.stubs.StubServer;
import com.dalnevio.structures.Questionnaire;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** What a synchronisation downloads and removes, by version, dates and state of the server's questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	StubServer stub;
	dalneVioActivity app;

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Changes the questionnaire on the server, e.g. "version=2". */
	void remote(String set) throws Exception {
		// Needs the sqlite3 tool on the PATH. The argument is pasted after "UPDATE info SET", so
		// it must be valid SQL for that clause, and exit code 0 proves the update ran.
		Process p = new ProcessBuilder("sqlite3", new File(stub.folder(), "SAMPLE.sqlite").getPath(), "UPDATE info SET " + set).start();
		assertEquals(0, p.waitFor());
	}

	long downloads() {
		// Every request for SAMPLE's data file counts as one download.
		return stub.requests().stream().filter(r -> r.contains("/QuestionnaireDataFile/SAMPLE/")).count();
	}

	ArrayList<Questionnaire> local() {
		ArrayList<Questionnaire> l = dalneVioActivity.getQuestionnaires(SyncLoginTest.dir().getPath());
		// getQuestionnaires may return null, and this turns that into an empty list so the tests
		// can call isEmpty() and size().
		return l == null ? new ArrayList<>() : l;
	}

	void loginOnce() throws Exception {
		app = AppStartTest.startApp();
		stub = SyncLoginTest.stubAndClientName(app);
		SyncLoginTest.login(app, "anna", "secret");
		// The first login downloads SAMPLE exactly once, which is the baseline for the counts in
		// each test.
		assertEquals(1, downloads());
	}

	static String daysFromNow(int days) {
		// The multiplication is done in long (86400000L), so large day counts cannot overflow int.
		// For example, -1 gives yesterday's date in the default time zone as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	@Test
	public void downloadsByVersionAndModificationDate() throws Exception {
		loginOnce();
		SyncLoginTest.synchronize(app);
		assertEquals("unchanged: not again", 1, downloads());

		remote("version=2");
		SyncLoginTest.synchronize(app);
		assertEquals("newer version", 2, downloads());
		assertEquals(2, local().get(0).version);

		remote("modificationDate='" + daysFromNow(-1) + "'");
		SyncLoginTest.synchronize(app);
		assertEquals("modified since", 3, downloads());

		// A newer version with an end date in the past is neither downloaded nor kept. The
		// download count stays at 3 and the local list becomes empty.
		remote("version=3, endDate='" + daysFromNow(-1) + "'");
		SyncLoginTest.synchronize(app);
		assertEquals("newer but ended: not downloaded", 3, downloads());
		assertTrue("ended: removed", local().isEmpty());
	}

	/** Removed while selected, it still starts until another is selected. */
	@Test
	public void closedQuestionnaireIsRemoved() throws Exception {
		loginOnce();
		StubSendTest.installAndSelect(app, stub);
		// State 2 is what SAMPLE holds after it has been installed and selected.
		assertEquals(2, local().get(0).state);
		// The stub reports any state above 4 as Closed.
		remote("state=9");
		SyncLoginTest.synchronize(app);
		assertTrue(local().isEmpty());
		assertFalse(new File(SyncLoginTest.dir(), "SAMPLE.sqlite").exists());
		AppStartTest.open(app, "Start", QuestionnaireActivity.class);
		// Starting the interview still works after the removal, and the form loaded is named
		// INTRO.
		assertEquals("INTRO", dalneVioActivity.getForm("").formName);
	}

	/** A list the app cannot read (a control character in a title) ends the sync once and removes nothing. */
	@Test
	public void unreadableListRemovesNothing() throws Exception {
		loginOnce();
		// Appends a form feed (char 12) to the title, which makes the questionnaire list
		// unreadable for the app.
		remote("title='Cars' || char(12)");
		SyncLoginTest.synchronize(app);
		// The sleep lets the background sync finish, and idling the main looper then runs the UI
		// steps it posted.
		Thread.sleep(500);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(7, SyncLoginTest.screen(app).size());
		// The questionnaire that was already downloaded is still present locally.
		assertEquals(1, local().size());
	}

	@Test
	public void questionnaireNoLongerListedIsRemoved() throws Exception {
		loginOnce();
		// Deleting the file drops SAMPLE from the list the stub serves, so the next sync no longer
		// finds it.
		assertTrue(new File(stub.folder(), "SAMPLE.sqlite").delete());
		SyncLoginTest.synchronize(app);
		assertTrue(local().isEmpty());
	}
}

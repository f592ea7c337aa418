/*
 * Tests the questionnaire engine through the static methods of dalneVioActivity, which share
 * static state such as currentQuestionnaire and loadedId. sample starts the app, copies the
 * prebuilt SAMPLE database into the app folder, installs and loads it, and marks it selected.
 * start then opens an interview with fixed ids, coordinates and timestamp, and most tests call the
 * two in that order. counts reads the six result tallies in a fixed order: complete, incomplete,
 * full, nonTarget, saved, crashed. Every array assertion compares against that order.
 */
package com.dalnevio;

import static com.dalnevio.dalneVioActivity.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.dalnevio.structures.DatabaseOption;
import com.dalnevio.structures.Form;
import com.dalnevio.structures.MediaBuffer;
import com.dalnevio.structures.Questionnaire;
import com.dalnevio.structures.Results;
import com.dalnevio.structures.RestorePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** libquest: catalogue, pages, answers, routes and ends, results, restore points, sending, media. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	static String dir() {
		return Environment.getExternalStorageDirectory() + "/dalneVio";
	}

	/** Starts the app (init) and installs and loads the sample as a download would. */
	static String sample() throws Exception {
		AppStartTest.startApp();
		File f = new File(dir(), "SAMPLE.sqlite");
		// REPLACE_EXISTING lets each test overwrite a copy left behind by an earlier one.
		Files.copy(new File("target/questionnaires/SAMPLE.sqlite").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertTrue(installQuestionnaire(f.getPath()));
		assertTrue(loadQuestionnaire(f.getPath()));
		// Marks the sample as the selected questionnaire, which the interview screen opens when
		// built.
		currentQuestionnaire = f.getPath();
		loadedId = "SAMPLE";
		return f.getPath();
	}

	static void start() {
		startQuestionnaire("7", "dev-1", "20240101", "52.1", "4.3", "20240101T10:00:00");
	}

	static String page() {
		// An empty name asks getForm for the current page, so its formName shows where the
		// interview now stands.
		return getForm("").formName;
	}

	static int[] counts() {
		Results r = getResults();
		return new int[] { r.complete, r.incomplete, r.full, r.nonTarget, r.saved, r.crashed };
	}

	@Test
	public void catalogueListsUpdatesAndRemoves() throws Exception {
		String path = sample();
		List<Questionnaire> qs = getQuestionnaires(dir());
		assertEquals(1, qs.size());
		Questionnaire q = qs.get(0);
		assertEquals("SAMPLE", q.code);
		assertEquals(1, q.version);
		assertEquals(path, q.fileName);
		assertNotNull(q.startDate);
		assertTrue(new File(dir(), "SAMPLE/logo.png").length() > 0);
		assertEquals("None of these", getNoneOfTheseText());
		assertEquals("No answer", getNoneText());

		// The re-read catalogue must show the new state 9 and the new end year.
		assertTrue(updateQuestionnaireInfo(path, "2024-02-01", "2030-12-31", "2024-03-01", 9, 15));
		q = getQuestionnaires(dir()).get(0);
		assertEquals(9, q.state);
		assertEquals(2030, q.endDate.get(Calendar.YEAR));

		// data.sqlite is the app's own database, not a questionnaire, so installing it fails.
		// Loading a missing file fails too.
		assertFalse(installQuestionnaire(dir() + "/data.sqlite"));
		assertFalse(loadQuestionnaire(dir() + "/missing.sqlite"));
		// After the failed load nothing is loaded, so getResults returns null.
		assertNull(getResults());
		assertTrue(removeQuestionnaire(path));
		assertFalse(new File(path).exists());
		assertFalse(new File(dir(), "SAMPLE").exists());
		assertTrue(getQuestionnaires(dir()).isEmpty());
	}

	@Test
	public void formsCarryWhatTheViewsRead() throws Exception {
		sample();
		start();
		Form f = getForm("");
		assertEquals("INTRO", f.formName);
		assertEquals("5", f.others.get("TimeOut"));
		assertEquals("logo.png", f.media[0].fileName);
		// An intro page still carries a question object, only with no options.
		assertEquals(0, f.question.options.length);
		Form g = getForm("PERSON");
		assertEquals(6, g.formType);
		assertEquals(2, g.group.columns);
		assertEquals("PERSON_AGE", g.group.groupItems[1].formName);
		assertEquals(5, getForm("PERSON_AGE").question.questionType);
		Form grid = getForm("GRID4");
		assertEquals(3, grid.question.labels.length);
		assertTrue(grid.question.labels[0].isTitle);
		assertTrue(getForm("CONTACT").question.options[1].isEmail);
		assertEquals("60", getForm("CONTACT").question.options[0].others.get("MaxLength"));
		assertEquals("END_FULL", getForm("SCREEN").question.options[2].route);
		assertTrue(getForm("CARUSE").question.options[4].exclusive);
		assertNull(getForm("NOPE"));
	}

	@Test
	public void valuesClearAndResolve() throws Exception {
		sample();
		start();
		// An indexed setValue stores under Q_ plus the index, keeping caption and typed text
		// together. The bare code Q reads 5 after both calls.
		setValue("Q", "Two", "typed", 2);
		setValue("Q", "Five", "", 5);
		setValueSingleItem("QX", "age", "42");
		assertEquals("typed", getValue("Q_2").value);
		assertEquals("Two", getValue("Q_2").caption);
		assertEquals("5", getValue("Q").value);
		// resolveIntFeature turns a stored value into a number and takes a literal number as
		// itself. It gives 0 for an empty stored value, as with Q_5, or for an unknown code.
		assertEquals(42, resolveIntFeature("QX"));
		assertEquals(-3, resolveIntFeature("-3"));
		assertEquals(0, resolveIntFeature("Q_5"));
		assertEquals(0, resolveIntFeature("nothing"));
		// Clearing Q also drops its indexed entries but keeps QX, even though that code starts
		// with Q.
		clearValue("Q");
		assertNull(getValue("Q"));
		assertNull(getValue("Q_5"));
		assertEquals("42", getValue("QX").value);
	}

	@Test
	public void databaseQuestionFiltersByPrefix() throws Exception {
		sample();
		String query = getForm("CITY").question.databaseQuery;
		// The prefix match ignores case: "be" finds Berlin and then Bern, each with its code from
		// the query's rows.
		DatabaseOption[] o = getDatabaseOptions(query, "be");
		assertEquals("Berlin Bern", o[0].name + " " + o[1].name);
		assertEquals(2, o.length);
		assertEquals("3", o[0].code);
		// An empty prefix returns all 16 rows of the sample. No match gives an empty array, not
		// null.
		assertEquals(16, getDatabaseOptions(query, "").length);
		assertEquals(0, getDatabaseOptions(query, "Atlantis").length);
	}

	@Test
	public void routesBackAndEndsThroughTheInterviewScreen() throws Exception {
		sample();
		// Built with no intent, the screen opens the selected sample at INTRO, and Next leaves it
		// for SCREEN.
		QuestionnaireActivity qa = Robolectric.buildActivity(QuestionnaireActivity.class).setup().get();
		AppStartTest.click(qa.findViewById(R.id.mainLayout), "Next");
		assertEquals("SCREEN", page());
		AppStartTest.click(qa.findViewById(R.id.mainLayout), "18 to 64"); // forward
		assertEquals("CAR", page());
		AppStartTest.click(qa.findViewById(R.id.mainLayout), "No"); // route past CARUSE
		assertEquals("SHOPS", page());
		assertTrue(canBack());
		// Back returns to CAR with its answer kept, stored as option 2 for No.
		qa.onBackPressed();
		assertEquals("CAR", page());
		assertEquals("2", getValue("CAR").value);
		// breakInterview ends this run before the second interview starts.
		breakInterview("");

		qa = Robolectric.buildActivity(QuestionnaireActivity.class).setup().get();
		AppStartTest.click(qa.findViewById(R.id.mainLayout), "Next");
		AppStartTest.click(qa.findViewById(R.id.mainLayout), "65 or older"); // route to END_FULL
		// 65 or older routes to END_FULL, so the interview can no longer be saved. The tally shows
		// the earlier break plus one full.
		assertFalse(canSave());
		assertArrayEquals(new int[] { 0, 1, 1, 0, 0, 0 }, counts());
	}

	@Test
	public void statusCountsAndSending() throws Exception {
		String path = sample();
		start();
		// onNext returns true while the interview goes on and false once it reaches an end page.
		// After PERSON that end is END_COMPLETE.
		assertTrue(onNext("t", "PERSON"));
		// The value contains <, &, quotes and > so the XML built later must escape each of them.
		setValueSingleItem("PERSON_AGE", "", "<30 & \"young\">");
		assertFalse(onNext("t1", "")); // falls through to END_COMPLETE
		start();
		assertFalse(onNext("t", "END_FULL"));
		start();
		assertFalse(onNext("t", "END_NONTARGET"));
		start();
		// An empty name records a break, and a given name saves a restore point. The interview
		// still open when the app restarts counts as crashed, so each of the six tallies ends at
		// 1.
		breakInterview("");
		start();
		breakInterview("later");
		start(); // left running: the app stops
		AppStartTest.startApp();
		assertTrue(loadQuestionnaire(path));
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1 }, counts());
		assertTrue(hasResults(dir()));

		// Four finished results are queued: complete, break, full and non-target. The saved and
		// crashed ones are not.
		assertEquals(4, loadBuffers("dev-1"));
		// With false, getNextBuffer returns the current message without marking it sent. The
		// complete one comes first, as respondent 0.
		String m = getNextBuffer(false, "");
		assertTrue(m, m.contains("<param name=\"Respondent\" value=\"0\"/>"));
		assertTrue(m, m.contains("<param name=\"Status\" value=\"complete\"/>"));
		assertTrue(m, m.contains("<param name=\"PERSON_AGE\" value=\"&lt;30 &amp; &quot;young&quot;&gt;\"/>"));
		// A non-empty reason with false leaves the current message unsent and moves to the next,
		// here the full one.
		m = getNextBuffer(false, "refused"); // the complete one stays unsent
		assertTrue(m, m.contains("value=\"full\""));
		// true marks the current message sent and returns the next, until null ends the queue.
		while (m != null)
			m = getNextBuffer(true, "");
		closeBuffers();
		// A second close after the first must change nothing.
		closeBuffers();
		assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 1 }, counts());

		// loadAllBuffers queues across the folder, and only the unsent complete remains.
		assertEquals(1, loadAllBuffers(dir(), "dev-1"));
		assertNotNull(getNextBuffer(false, ""));
		assertNull(getNextBuffer(true, ""));
		closeAllBuffers(dir());
		// Once the last message is sent and closed, nothing is left to send, and only saved and
		// crashed stay counted.
		assertFalse(hasResults(dir()));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1 }, counts());
	}

	@Test
	public void restorePointsAndCrashRestore() throws Exception {
		sample();
		start();
		// The first onNext leaves INTRO. With SCREEN answered as option 2, the second reaches CAR.
		onNext("t", "");
		setValue("SCREEN", "18 to 64", "", 2);
		onNext("t", "");
		breakInterview("Anna");
		RestorePoint[] p = enumRestorePoints();
		assertEquals("Anna", p[0].name);
		// Restoring returns to the saved page with its answers and removes the point, as the empty
		// list below shows.
		assertTrue(restoreRestorePoint(p[0].id));
		assertEquals("CAR", page());
		assertEquals("2", getValue("SCREEN").value);
		// onPrevious works after a restore, so the page history comes back as well.
		assertTrue(onPrevious());
		assertEquals("SCREEN", page());
		assertEquals(0, enumRestorePoints().length);

		// Restarting with the restored interview still running turns it into a crash restore under
		// the same id.
		AppStartTest.startApp(); // restored, running, then the app stopped; SAMPLE stays selected
		assertEquals(p[0].id, String.valueOf(getRestoreFromCrashId()));
		assertEquals(1, getResults().crashed);
		// Building the interview screen offers the restore. Accepting it lands on SCREEN, where
		// the interview stood, and the crash id goes back to 0.
		Robolectric.buildActivity(QuestionnaireActivity.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SCREEN", page());
		assertEquals(0, getRestoreFromCrashId());

		breakInterview("Bob");
		// An unknown id returns false.
		assertFalse(removeRestorePoint("999"));
		assertTrue(removeRestorePoint(enumRestorePoints()[0].id));
		assertEquals(0, enumRestorePoints().length);
		// With the restore points and the crash gone, all six tallies are 0.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0 }, counts());
	}

	@Test
	public void mediaRecordsFollowTheRespondent() throws Exception {
		sample();
		start();
		String file = dir() + "/SAMPLE/mediaData/000.jpg";
		// addMedia ties a file to a question of the current respondent.
		addMedia(file, "INTRO");
		assertFalse(onNext("t", "END_COMPLETE"));
		// Nothing is listed while the result itself is still unsent.
		assertEquals(0, getMediaBuffers(dir()).length);
		loadAllBuffers(dir(), "dev-1");
		assertNotNull(getNextBuffer(false, ""));
		// The respondent id set here, 4711, is the one the sent result's media record carries once
		// the send is confirmed.
		setRespondent(dir(), 4711);
		assertNull(getNextBuffer(true, ""));
		closeAllBuffers(dir());
		MediaBuffer[] m = getMediaBuffers(dir());
		assertEquals(Arrays.asList("SAMPLE", "4711", "INTRO", file),
				Arrays.asList(m[0].projectId, m[0].respondentId, m[0].questionCode, m[0].filename));
		// updateMediaBuffer marks the record done, so it is no longer listed.
		updateMediaBuffer(dir(), m[0].id);
		assertEquals(0, getMediaBuffers(dir()).length);
	}
}

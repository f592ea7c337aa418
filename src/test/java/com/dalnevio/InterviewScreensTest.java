/*
 * Drives the app's own screens under Robolectric: the menu, SelectActivity, QuestionnaireActivity,
 * ResultsActivity, and a StubServer for online sending. Every test uses the sample questionnaire
 * that install copies in, optionally changed first with SQL run through the sqlite3 command. The
 * engine keeps static state between tests, so @Before clears the selection. Helpers find views by
 * caption and click them. idle advances the main looper one second so animations, dialogs and
 * posted work finish. page reads the engine's current page to check where each step led. Menu
 * screens come back through pause and resume of the same controller, as if the started screen had
 * finished.
 */
package com.dalnevio;

import static com.dalnevio.AppStartTest.click;
import static com.dalnevio.AppStartTest.find;
import static com.dalnevio.AppStartTest.texts;
import static com.dalnevio.EngineTest.page;
import static com.dalnevio.dalneVioActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalnevio.stubs.StubServer;
import com.dalnevio.structures.RestorePoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Select, interview, its menu, results, crash restore, online sending and exit, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class InterviewScreensTest {
	/** A Text view in the GRID3 popup, which the sample lacks. */
	static final String GRID3_TEXT = "INSERT INTO others(form, option, key, value) VALUES ('GRID3', NULL, 'Text', '1'), ('GRID3', NULL, 'TextCaption', 'Other:');";

	@Before
	public void noSelectionLeftOver() {
		currentQuestionnaire = null; // static: another test class may have left one selected
	}

	/** AppStartTest.startApp, keeping the controller so the menu can be paused and resumed. */
	static ActivityController<dalneVioActivity> launch() {
		return Robolectric.buildActivity(dalneVioActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	/** Puts the sample where a download would and installs it (sql: changes to the copy first). */
	static void install(String... sql) throws Exception {
		File f = new File(EngineTest.dir(), "SAMPLE.sqlite");
		Files.copy(new File("target/questionnaires/SAMPLE.sqlite").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Each statement runs through the sqlite3 command, which must be on the path. A non-zero
		// exit fails the test before the changed copy is installed.
		for (String s : sql)
			assertEquals(0, new ProcessBuilder("sqlite3", f.getPath(), s).inheritIO().start().waitFor());
		assertTrue(installQuestionnaire(f.getPath()));
	}

	static void idle() {
		// One second covers the 300 ms screen flip and any short delayed work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Clicks a menu button, lets the animation end and returns the intent it started. */
	static Intent press(Activity from, String button) {
		click(from.findViewById(R.id.mainLayout), button);
		idle();
		return shadowOf(from).getNextStartedActivity();
	}

	static <T extends Activity> T build(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** In SelectActivity: checks the first questionnaire, types the interviewer id and presses OK. */
	static void pick(SelectActivity select, String id) {
		// Idling first lets pending main-thread work run before the list rows are read.
		idle();
		ListView list = all(root(select), ListView.class).get(0);
		// The mark is taken before the click, so the comparison proves that the row's drawn check
		// changed.
		Drawable mark = AppStartTest.mark(list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertNotSame("the picked row shows its mark", mark, AppStartTest.mark(list));
		all(root(select), EditText.class).get(0).setText(id);
		click(root(select), "OK");
		idle();
		assertTrue(select.isFinishing());
	}

	/** The menu with the sample installed and chosen in Select. */
	static ActivityController<dalneVioActivity> ready(String... sql) throws Exception {
		ActivityController<dalneVioActivity> menu = launch();
		install(sql);
		// An empty id keeps whatever interviewer id is already stored.
		pick(build(SelectActivity.class, press(menu.get(), "Select")), "");
		return menu;
	}

	/** Back on the menu, Start. */
	static QuestionnaireActivity interview(ActivityController<dalneVioActivity> menu) {
		// Pausing and resuming brings the menu back to the front, as after the last started screen
		// closed.
		menu.pause().resume();
		return build(QuestionnaireActivity.class, press(menu.get(), "Start"));
	}

	static <T extends View> List<T> all(View v, Class<T> c) {
		List<T> out = new ArrayList<>();
		if (c.isInstance(v))
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	static List<TextView> all(Activity a, String text) {
		List<TextView> out = new ArrayList<>();
		for (TextView t : all(root(a), TextView.class))
			if (t.getText().toString().equals(text))
				out.add(t);
		return out;
	}

	/** Taps the n-th caption with this text (the option's row takes the tap). */
	static void tap(Activity a, String text, int n) {
		all(a, text).get(n).performClick();
	}

	static void tap(Activity a, String text) {
		tap(a, text, 0);
	}

	static void type(Activity a, String... values) {
		List<EditText> edits = all(root(a), EditText.class);
		for (int i = 0; i < values.length; i++)
			edits.get(i).setText(values[i]);
	}

	/** QuestionnaireActivity adds a Next button per page: the last one is the live one. */
	static void next(Activity a) {
		List<TextView> n = all(a, "Next");
		n.get(n.size() - 1).performClick();
	}

	static void shown(Activity a, String text) {
		View v = find(root(a), text);
		// isShown also needs every ancestor to be visible, so a message that is present but hidden
		// fails here.
		assertTrue(text + " not on screen: " + texts(root(a)), v != null && v.isShown());
	}

	/** The button of the n-th option row whose caption is this text. */
	static boolean checked(Activity a, String text, int n) {
		// Each option row holds its button as the first child, with the caption after it.
		return ((CompoundButton) ((ViewGroup) all(a, text).get(n).getParent()).getChildAt(0)).isChecked();
	}

	static boolean checked(Activity a, String text) {
		return checked(a, text, 0);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Interview menu Close; button OK, or Save with this name typed. */
	static void close(QuestionnaireActivity qa, String saveAs) {
		shadowOf(qa).clickMenuItem(R.id.item3);
		assertEquals("Close the interview?", shadowOf(dialog()).getMessage().toString());
		// null closes with the positive button. A name uses the neutral Save, which opens a second
		// dialog for typing it.
		dialog().getButton(saveAs == null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		if (saveAs != null) {
			((EditText) shadowOf(dialog()).getView()).setText(saveAs);
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertTrue(qa.isFinishing());
	}

	/** From the start to REGION, the dropdown page, by CAR "No" and its route. */
	static void toRegion(QuestionnaireActivity qa) {
		next(qa);
		tap(qa, "18 to 64"); // forward
		tap(qa, "No"); // route to SHOPS
		tap(qa, "Supermarket");
		next(qa);
		assertEquals("REGION", page());
	}

	@Test
	public void selectListsLoadsAndKeepsInterviewerId() throws Exception {
		ActivityController<dalneVioActivity> menu = launch();
		install();
		SelectActivity select = build(SelectActivity.class, press(menu.get(), "Select"));
		idle();
		List<String> rows = texts(all(root(select), ListView.class).get(0));
		// Each row shows the title and a line with the code and version.
		assertTrue(rows.toString(), rows.contains("Travel habits (sample)") && rows.contains("code: SAMPLE version: 1"));
		pick(select, "");
		assertEquals(new File(EngineTest.dir(), "SAMPLE.sqlite").getPath(), currentQuestionnaire);
		// With the box left empty on first use, the stored id becomes 999.
		assertEquals("999", select.getSharedPreferences("dalneVio_settings", 0).getString("_interviewerId_", null));
		// A count of 0 rather than null shows that Select also loaded the questionnaire.
		assertEquals(0, getResults().complete); // loaded

		menu.pause().resume();
		pick(build(SelectActivity.class, press(menu.get(), "Select")), "4711");
		assertEquals("4711", select.getSharedPreferences("dalneVio_settings", 0).getString("_interviewerId_", null));
	}

	@Test
	public void interviewThroughEveryPageTypeToTheEnd() throws Exception {
		ActivityController<dalneVioActivity> menu = launch();
		install();
		pick(build(SelectActivity.class, press(menu.get(), "Start")), ""); // nothing chosen: Select first
		menu.pause().resume(); // the menu goes on to the interview
		idle();
		QuestionnaireActivity qa = build(QuestionnaireActivity.class, shadowOf(menu.get()).getNextStartedActivity());
		assertEquals("INTRO", page());
		// INTRO's TimeOut of 5 moves the page on by itself after five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // TimeOut 5
		assertEquals("SCREEN", page());
		next(qa);
		// Next with nothing chosen on SCREEN shows the prompt and stays on the page.
		shown(qa, "Please answer the question.");
		tap(qa, "18 to 64");
		// A single choice on CAR moves on to CARUSE without Next.
		tap(qa, "Yes");
		assertEquals("CARUSE", page());
		for (String s : List.of("Work", "Shopping", "Holidays", "Visiting family"))
			tap(qa, s);
		next(qa);
		// Four picks exceed CARUSE's limit of three, and untapping Holidays brings the answer
		// within it.
		shown(qa, "At most 3 answers");
		tap(qa, "Holidays");
		next(qa);
		assertEquals("SHOPS", page());
		tap(qa, "Supermarket");
		tap(qa, "Another shop:");
		// Ticking the other option lets its box take text, and type fills the first EditText on
		// the page.
		type(qa, "Kiosk");
		next(qa);
		all(root(qa), Spinner.class).get(0).setSelection(2); // REGION: South
		next(qa);
		// Entry 2 of the dropdown is stored as 3.
		assertEquals("3", getValue("REGION").value);
		tap(qa, "Daily", 0); // GRID3, one row per label
		tap(qa, "Weekly", 1);
		tap(qa, "Never", 2);
		next(qa);
		tap(qa, "Bus", 0); // GRID4: Morning
		tap(qa, "Train", 0);
		tap(qa, "Bike", 1); // Evening
		next(qa);
		assertEquals("TRIPS", page());
		// The total updates as the numbers are typed: 30 + 30 + 0 shows 60, over the page's limit
		// of 50.
		type(qa, "30", "30", "0");
		shown(qa, "Total: 60");
		next(qa);
		shown(qa, "The total must be at most 50");
		type(qa, "10", "5", "0");
		next(qa);
		type(qa, "More trains"); // COMMENT
		next(qa);
		type(qa, "Anna", "anna@"); // CONTACT
		next(qa);
		shown(qa, "Invalid e-mail address");
		type(qa, "Anna", "anna@example.org");
		next(qa);
		assertEquals("CITY", page());
		type(qa, "Ber");
		((View) find(root(qa), "Bern").getParent()).performClick();
		type(qa, "Berl"); // Bern is no longer shown: not an answer
		// Because the pick no longer counts, Next stays on CITY until a shown entry is chosen.
		next(qa);
		assertEquals("CITY", page());
		((View) find(root(qa), "Berlin").getParent()).performClick();
		next(qa);
		assertEquals("Berlin", getValue("CITY").caption);
		tap(qa, "Deutsch"); // LANG
		next(qa);
		all(root(qa), DatePicker.class).get(0).updateDate(2024, 2, 15); // WHEN
		all(root(qa), TimePicker.class).get(0).setHour(9);
		all(root(qa), TimePicker.class).get(0).setMinute(31); // on to the next step of 15
		next(qa);
		// DatePicker months count from 0, so month 2 is stored as 03. 9:31 was moved to the next
		// step, 9:45, and the hour has no leading zero.
		assertEquals("20240315T9:45:00", getValue("WHEN").value);
		all(root(qa), SeekBar.class).get(0).setProgress(7); // RATE
		next(qa);
		tap(qa, "4", 0); // SATISFIED: radio scales
		tap(qa, "2", 1);
		next(qa);
		assertEquals("PERSON", page());
		tap(qa, "Female");
		type(qa, "42");
		next(qa);
		// The last Next ends the interview, and idle lets the closing flip finish before the
		// check.
		idle();
		assertTrue(qa.isFinishing());
		assertEquals(1, getResults().complete);
	}

	@Test
	public void backShowsEarlierAnswers() throws Exception {
		QuestionnaireActivity qa = interview(ready());
		next(qa);
		tap(qa, "18 to 64");
		tap(qa, "Yes");
		tap(qa, "Work");
		tap(qa, "Shopping");
		next(qa);
		assertEquals("SHOPS", page());
		// item2 steps back one page, as the Back key does below.
		shadowOf(qa).clickMenuItem(R.id.item2);
		assertEquals("CARUSE", page());
		assertTrue(checked(qa, "Work") && checked(qa, "Shopping"));
		assertFalse(checked(qa, "Holidays"));
		qa.onBackPressed();
		assertEquals("CAR", page());
		assertTrue(checked(qa, "Yes"));
		assertFalse(checked(qa, "No"));
	}

	@Test
	public void closeBreaksOrSavesUnderAName() throws Exception {
		ActivityController<dalneVioActivity> menu = ready();
		close(interview(menu), null);
		// A plain close counts as a break.
		assertEquals(1, getResults().incomplete);
		close(interview(menu), "Anna");
		close(interview(menu), "");
		List<String> names = new ArrayList<>();
		for (RestorePoint p : enumRestorePoints())
			names.add(p.name);
		// A save with an empty name is stored as untitled. Sorting makes the check independent of
		// the order the engine lists them in.
		names.sort(null);
		assertEquals(List.of("Anna", "untitled"), names);
		assertEquals(2, getResults().saved);
		assertEquals(1, getResults().incomplete);
	}

	@Test
	public void resultsShowCountsAndResumeASavedInterview() throws Exception {
		ActivityController<dalneVioActivity> menu = ready();
		QuestionnaireActivity qa = interview(menu);
		next(qa);
		tap(qa, "Under 18"); // off target
		// Off target ends the interview, and the screen closes by itself.
		idle();
		assertTrue(qa.isFinishing());
		qa = interview(menu);
		next(qa);
		tap(qa, "65 or older"); // quota full
		idle();
		close(interview(menu), null); // break
		qa = interview(menu);
		next(qa);
		tap(qa, "18 to 64");
		// Back from CAR shows SCREEN again with its answer ticked, and that state is what gets
		// saved.
		qa.onBackPressed(); // SCREEN again, answered
		close(qa, "Anna");
		interview(menu); // left running when the app stops
		// Launching a new menu while an interview is still open counts that interview as crashed.
		menu = launch();

		Intent asked = press(menu.get(), "Results");
		ResultsActivity results = build(ResultsActivity.class, asked);
		List<String> all = texts(root(results));
		// completes stays 0 because the only answered interview was saved, not finished.
		assertTrue(all.toString(), all.containsAll(List.of("completes: 0", "breaks: 1", "quota full: 1", "off target: 1", "saved: 1", "crashed: 1")));
		click(root(results), "Saved interviews");
		ListView list = (ListView) shadowOf(dialog()).getView();
		idle();
		assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.restoreName)).getText().toString());
		// Picking the saved row finishes Results with a result that the menu must receive before
		// it starts the interview.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertTrue(results.isFinishing());

		// Hands the Results code and intent to the menu, which then starts the interview from the
		// restore point.
		shadowOf(menu.get()).receiveResult(asked, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		qa = build(QuestionnaireActivity.class, shadowOf(menu.get()).getNextStartedActivity());
		assertEquals("SCREEN", page());
		assertTrue(checked(qa, "18 to 64"));
		tap(qa, "65 or older");
		idle();
		assertTrue(qa.isFinishing());
		// The resumed interview ends as the second quota full, and its saved point is used up.
		assertEquals(2, getResults().full);
		assertEquals(0, getResults().saved);
	}

	@Test
	public void crashedInterviewDeletedStartsAnew() throws Exception {
		ActivityController<dalneVioActivity> menu = ready();
		next(interview(menu)); // left running at SCREEN
		menu = launch();
		// A positive id means a crash restore is pending.
		assertTrue(getRestoreFromCrashId() > 0);
		QuestionnaireActivity qa = build(QuestionnaireActivity.class, press(menu.get(), "Start"));
		assertEquals("An interview was not finished. Restore it?", shadowOf(dialog()).getMessage().toString());
		// Declining deletes the pending restore, and the new interview starts at INTRO.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, getRestoreFromCrashId());
		assertEquals(0, enumRestorePoints().length);
		assertEquals("INTRO", page());
		next(qa);
		assertEquals("SCREEN", page());
	}

	@Test
	public void onlineModeSendsTheResultSilently() throws Exception {
		StubServer server = new StubServer(0, Files.createTempDirectory("survey").toFile(), "u", "p", null).start();
		try {
			ActivityController<dalneVioActivity> menu = ready();
			menu.get().getSharedPreferences("dalneVio_settings", 0).edit().putBoolean("online", true)
					.putString("clientname", "127.0.0.1:" + server.port()).commit();
			PausedExecutorService background = new PausedExecutorService();
			// Background tasks wait on a paused executor, so the test can see the state between
			// the end of the interview and the send.
			ShadowPausedAsyncTask.overrideExecutor(background);
			QuestionnaireActivity qa = interview(menu);
			next(qa);
			tap(qa, "Under 18"); // off target: the interview ends
			// nonTarget is 1 before the queued send runs and 0 after it, so a completed send takes
			// the result out of the tally.
			assertEquals(1, getResults().nonTarget);
			background.runAll();
			idle();
			assertTrue(qa.isFinishing());
			assertEquals(1, server.results().size());
			assertTrue(server.results().get(0), server.results().get(0).contains("name=\"SCREEN\" value=\"1\""));
			// The send is silent: no progress dialog was shown at any point.
			for (Dialog d : ShadowDialog.getShownDialogs())
				assertFalse(d instanceof ProgressDialog);
			assertEquals(0, getResults().nonTarget);
		} finally {
			server.stop();
		}
	}

	@Test
	public void exitAndBackCloseTheQuestionnaire() throws Exception {
		ActivityController<dalneVioActivity> menu = ready();
		click(root(menu.get()), "Exit");
		// Exit and the Back key both unload the questionnaire, leaving no selection and no
		// results.
		assertNull(currentQuestionnaire);
		assertNull(getResults());
		assertTrue(menu.get().isFinishing());
		menu = ready();
		menu.get().onBackPressed();
		assertNull(currentQuestionnaire);
		assertNull(getResults());
		assertTrue(menu.get().isFinishing());
	}

	@Test
	public void dropdownReachesItsQuestionAndVerticalPopupExtrasTick() throws Exception {
		// The SQL adds a Text box to GRID3 and makes REGION move on as soon as it is answered.
		QuestionnaireActivity qa = interview(ready(GRID3_TEXT, "UPDATE forms SET forward = 1 WHERE name = 'REGION';"));
		toRegion(qa);
		idle(); // laid out: the Spinner shows its first entry, nothing is picked yet
		assertEquals("REGION", page());
		all(root(qa), Spinner.class).get(0).setSelection(4); // "Rather not say"
		idle();
		assertEquals("GRID3", page()); // the pick completed the question, which went forward
		assertEquals("99999997", getValue("REGION").value);
		qa.onBackPressed(); // the answer shown again is no pick: the page stays
		idle();
		assertEquals("REGION", page());
		next(qa);

		assertEquals(3, all(qa, "Daily").size()); // vertical: options under each label
		tap(qa, "Daily", 0);
		tap(qa, "Other:", 0); // Text view: takes the label's answer
		// Choosing Other on a row unticks the option picked earlier on the same row.
		assertFalse(checked(qa, "Daily"));
		type(qa, "Tram pass");
		tap(qa, "Weekly", 1);
		tap(qa, "Never", 2);
		next(qa);
		assertEquals("Tram pass", getValue("GRID3_1_99999996").value);
		tap(qa, "Bus", 1); // GRID4 Evening
		tap(qa, "Not at all", 1); // None clears it
		assertFalse(checked(qa, "Bus", 1));
		tap(qa, "Bus", 0);
		next(qa);
		assertEquals("TRIPS", page());
		assertEquals("99999997", getValue("GRID4_2").value);
	}

	@Test
	@Config(qualifiers = "land")
	public void popupGridDrawnAcrossInLandscape() throws Exception {
		// The SQL adds the Text column to GRID3 and makes GRID4's third option a hidden number
		// entry.
		QuestionnaireActivity qa = interview(ready(GRID3_TEXT, "UPDATE options SET isNumber = 1, isPassword = 1 WHERE form = 'GRID4' AND number = '3';"));
		toRegion(qa);
		next(qa);
		assertEquals("GRID3", page());
		// The first cell of the header row is skipped, so only the column captions are compared.
		assertEquals(List.of("Daily", "Weekly", "Rarely", "Never", "Other:"), texts(all(root(qa), android.widget.TableRow.class).get(0)).subList(1, 6));
		List<RadioButton> cells = all(root(qa), RadioButton.class);
		assertEquals(15, cells.size()); // 3 labels x (4 options + Text)
		AppStartTest.screenshot(qa, "grid-land");
		// With five cells to a row, index 0 is row one Daily, index 6 is row two Weekly, and index
		// 12 is row three Rarely.
		cells.get(0).performClick(); // Bus: Daily
		cells.get(6).performClick(); // Train: Weekly
		cells.get(12).performClick(); // Tram: Rarely
		next(qa);
		assertEquals("GRID4", page());
		// Each row stores the position of its picked option.
		assertEquals("1 2 3", getValue("GRID3_1").value + " " + getValue("GRID3_2").value + " " + getValue("GRID3_3").value);
		assertTrue(all(root(qa), EditText.class).get(0).getTransformationMethod() instanceof PasswordTransformationMethod); // Bike: a hidden number
	}

	@Test
	public void numbersWithDecimalsNoneAnswersTimeStepsAndScaleExtras() throws Exception {
		// The SQL routes CAR's No to TRIPS and gives TRIPS one decimal and a limit of 10. It adds
		// a none-of-these option to SATISFIED and makes that page move on once answered. It also
		// adds a media entry whose file does not exist and sets a 2-minute time step.
		QuestionnaireActivity qa = interview(ready("UPDATE options SET route = 'TRIPS' WHERE form = 'CAR' AND number = '2';"
				+ "INSERT INTO others(form, option, key, value) VALUES ('TRIPS', NULL, 'Decimals', '1'), ('TRIPS', NULL, 'MaxValue', '10'),"
				+ " ('SATISFIED', NULL, 'NoneOfThese', '1'), ('SATISFIED', NULL, 'NoneOfTheseCaption', 'None of them');"
				+ "INSERT INTO media(form, option, fileName, position) VALUES ('TRIPS', '2', 'missing.png', 4);" // left, no such file
				+ "UPDATE others SET value = '2' WHERE form = 'WHEN' AND key = 'TimeInterval';"
				+ "UPDATE forms SET forward = 1 WHERE name = 'SATISFIED';"));
		next(qa);
		tap(qa, "18 to 64");
		tap(qa, "No"); // to TRIPS
		type(qa, "12.5", "0.5", "0");
		// 12.5 + 0.5 + 0 is 13, shown without decimals.
		shown(qa, "Total: 13");
		next(qa);
		// 12.5 is over the new MaxValue of 10.
		shown(qa, "The value must be at most 10");
		type(qa, "2.5", "0.5", "0");
		next(qa);
		assertEquals("2.5", getValue("TRIPS_1").value);
		type(qa, "More trains"); // COMMENT
		next(qa);
		type(qa, "Anna", "anna@example.org"); // CONTACT
		next(qa);
		((View) find(root(qa), "Not in the list").getParent()).performClick(); // CITY: None
		next(qa);
		assertEquals("Not in the list", getValue("CITY").caption);
		tap(qa, "Deutsch"); // LANG
		next(qa);
		TimePicker time = all(root(qa), TimePicker.class).get(0); // WHEN, in steps of 2
		time.setMinute(30);
		// With a step of 2, a one-minute change becomes a full step in that direction: 30 to 31
		// lands on 32, and 32 to 31 lands on 30.
		time.setMinute(31); // one up
		assertEquals(32, time.getMinute());
		time.setMinute(31); // one down
		assertEquals(30, time.getMinute());
		next(qa);
		next(qa); // RATE
		tap(qa, "4", 0); // SATISFIED: every row answered goes forward
		tap(qa, "2", 1);
		assertEquals("PERSON", page());
		assertEquals("4", getValue("SATISFIED_1").value);
		qa.onBackPressed();
		// The none option answers the whole page, so it moves on as well.
		tap(qa, "None of them"); // goes forward too
		assertEquals("PERSON", page());
		assertEquals("99999992", getValue("SATISFIED").value);
	}

	@Test
	public void eachVideoEndHidesItsOwnLayout() throws Exception {
		QuestionnaireActivity qa = interview(ready("INSERT INTO media(form, fileName, type, position) VALUES ('INTRO', 'a.mp4', 2, 4), ('INTRO', 'b.mp4', 2, 4);"));
		List<android.widget.VideoView> videos = all(root(qa), android.widget.VideoView.class);
		assertEquals(2, videos.size());
		// Completing the first video hides only its own parent layout, so each listener is bound
		// to its own layout.
		shadowOf(videos.get(0)).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, ((View) videos.get(0).getParent()).getVisibility());
		assertEquals(View.VISIBLE, ((View) videos.get(1).getParent()).getVisibility());
		shadowOf(videos.get(1)).getOnCompletionListener().onCompletion(null);
		assertEquals(View.GONE, ((View) videos.get(1).getParent()).getVisibility());
	}

	@Test
	public void timeoutOfAPageLeftBehindDoesNothing() throws Exception {
		ActivityController<dalneVioActivity> menu = ready();
		// A FormView for INTRO is built and dropped at once, while its 5-second timeout is still
		// posted.
		java.lang.ref.WeakReference<FormView> left = new java.lang.ref.WeakReference<>(new FormView(menu.get(), getForm("INTRO"))); // TimeOut 5 pending
		// GC runs until the weak reference clears, which shows the posted timeout does not keep
		// the page alive.
		for (int i = 0; i < 100 && left.get() != null; i++)
			System.gc();
		assertNull(left.get());
		// The dropped page's timeout falls due here and must move nothing on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		close(interview(menu), null); // its INTRO timeout still pending
		interview(menu);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("SCREEN", page()); // moved on once, by its own INTRO only
	}
}

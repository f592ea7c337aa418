/*
 * Robolectric tests of the launcher menu, plus static helpers that the other test classes reuse.
 * startApp builds the menu activity through its full start lifecycle. open clicks a menu button,
 * advances the main looper past the switch animation, and builds whatever activity was started.
 * find, click and texts walk a view tree depth first by TextView text. The tests check the menu
 * captions, the first-run dialog and data file, About, the Settings preferences, the GPS
 * listener's lifecycle, and that an empty interviewer id keeps the stored one.
 */
package com.dalnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The dalneVio app from its launcher: menu, notice, About and Settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	public static dalneVioActivity startApp() {
		return Robolectric.buildActivity(dalneVioActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Lays the screen out at 480x800 and saves a picture of it in target/screenshots. */
	public static void screenshot(android.app.Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the decor view to 480x800, so the view and the bitmap it is drawn
		// into match pixel for pixel.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The result of mkdirs is ignored because it is also false when the folder already exists.
		new File("target/screenshots").mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screenshots/" + name + ".png")) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The check mark the first row of a questionnaire list draws now. */
	public static android.graphics.drawable.Drawable mark(android.widget.ListView list) {
		// getCurrent gives the drawable the check mark shows for its present state, so comparing
		// two calls shows whether the row's checked state changed.
		return ((android.widget.CheckedTextView) list.getChildAt(0).findViewById(R.id.title)).getCheckMarkDrawable().getCurrent();
	}

	/**
	 * Collects text depth first, parent before children. A Button is a TextView, so button
	 * captions are included.
	 */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Clicks the menu button with this text, lets the animation end and starts the screen it asked for. */
	public static <T extends android.app.Activity> T open(android.app.Activity from, String button, Class<T> expected) {
		click(from.findViewById(R.id.mainLayout), button);
		// One second of looper time covers the 300 ms flip, which must end before the next screen
		// is started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	public static void click(View root, String text) {
		View b = find(root, text);
		assertTrue("no " + text, b != null);
		b.performClick();
	}

	/**
	 * Returns the first match in depth-first order, so when captions repeat it is the one earliest
	 * in the tree.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void startShowsMenuAndNotice() throws Exception {
		dalneVioActivity app = startApp();
		screenshot(app, "dalneVio");
		// contentLayout holds only the menu buttons, in this order, so any extra text view there
		// breaks the equality.
		assertEquals(List.of("Start", "Select", "Results", "Send", "Settings", "About", "Exit"), texts(app.findViewById(R.id.contentLayout)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dalneVio/data.sqlite").length() > 0);
	}

	@Test
	public void aboutShowsNameVersionAndDevice() {
		dalneVioActivity app = startApp();
		AboutActivity about = open(app, "About", AboutActivity.class);
		String all = String.join("\n", texts(about.findViewById(R.id.contentLayout)));
		assertTrue(all, all.contains("dalneVio 1.0"));
		assertTrue(all, all.contains(dalneVioActivity.deviceUuidFactory.getDeviceUuid().toString()));
	}

	@Test
	public void settingsKeepClientNameAndOnlineToggle() {
		SettingsActivity settings = open(startApp(), "Settings", SettingsActivity.class);
		click(settings.findViewById(R.id.mainLayout), "Client name");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("127.0.0.1:8080");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second round accepts the dialog untouched, which checks that it reopens with the
		// saved name instead of an empty box.
		click(settings.findViewById(R.id.mainLayout), "Client name");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("127.0.0.1:8080", settings.getSharedPreferences("dalneVio_settings", 0).getString("clientname", null));

		// The toggle is found by its Offline caption, and one click switches the stored online
		// flag to true.
		click(settings.findViewById(R.id.mainLayout), "Offline");
		assertTrue(settings.getSharedPreferences("dalneVio_settings", 0).getBoolean("online", false));

		click(settings.findViewById(R.id.mainLayout), "Questionnaires");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ManageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gpsListenerGoesWithTheMenu() {
		ActivityController<dalneVioActivity> menu = InterviewScreensTest.launch();
		org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager) menu.get().getSystemService(android.content.Context.LOCATION_SERVICE));
		assertEquals(1, gps.getLocationUpdateListeners().size());
		// Driving the controller through pause, stop and destroy checks that the menu's single
		// location listener is gone by the end of its lifecycle.
		menu.pause().stop().destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void selectWithTheBoxEmptyKeepsTheStoredInterviewerId() throws Exception {
		ActivityController<dalneVioActivity> menu = InterviewScreensTest.ready();
		// Pause and resume bring the menu back to the front, as after a started screen closes,
		// before Select is pressed again.
		menu.pause().resume();
		InterviewScreensTest.pick(open(menu.get(), "Select", SelectActivity.class), "4711");
		menu.pause().resume();
		SelectActivity select = open(menu.get(), "Select", SelectActivity.class);
		// The stored id comes back as the box's hint.
		assertEquals("4711", InterviewScreensTest.all(InterviewScreensTest.root(select), EditText.class).get(0).getHint().toString());
		// An empty box on the second pick must leave the stored id at 4711.
		InterviewScreensTest.pick(select, "");
		assertEquals("4711", select.getSharedPreferences("dalneVio_settings", 0).getString("_interviewerId_", null));
	}
}

/*
 * Robolectric tests for media captured during an interview: they drive the "Create media" menu
 * through the audio, photo and video screens, then close the interview, synchronise and check what
 * the stub server received. interview() logs in against a StubServer and starts
 * QuestionnaireActivity, and it also sets the stub field that the @After step stops. For each
 * capture, createMedia() takes the questionnaire's request, record() or camera() acts out the
 * capture screen by writing bytes to that request's "filename" path, and returnTo() passes the
 * screen's result back to the questionnaire. The helpers must run in that order because each one
 * reads what the previous step started.
 */
package com.dalnevio.nebu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dalnevio.AppStartTest;
import com.dalnevio.QuestionnaireActivity;
import com.dalnevio.R;
import com.dalnevio.StubSendTest;
import com.dalnevio.addons.AudioActivity;
import com.dalnevio.addons.PhotoActivity;
import com.dalnevio.addons.VideoActivity;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Media in a Nebu interview: each capture screen returns its file, which is registered and uploaded by the next sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncMediaTest {
	/**
	 * Set only inside interview(). stopStub() calls stop() on it after every test, so each test
	 * must reach interview() first.
	 */
	StubServer stub;

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Menu "Create media", item n; returns the capture screen's request (its "filename" extra names the file). */
	static IntentForResult createMedia(QuestionnaireActivity q, int item) {
		// R.id.item4 opens a list dialog whose items 0, 1 and 2 lead to the audio, photo and video
		// screens, as the screens array in the first test asserts.
		q.onOptionsItemSelected(new RoboMenuItem(R.id.item4));
		// Clicks in whatever dialog was shown last, so no other dialog may open between the menu
		// click and this line.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		// Removes the request from the shadow's queue, so every call consumes exactly one
		// started-for-result intent.
		return shadowOf(q).getNextStartedActivityForResult();
	}

	/** The device's media scanner: the file a camera is asked to write keeps its own address. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Answers every method with EXTRA_STREAM set to a file Uri of the given path, so a lookup
		 * for a path returns that same path. The other overrides do nothing and return null, 0 or
		 * true.
		 */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(android.net.Uri u) { return null; }
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	/** Plays the camera app: writes the picture or film where it was asked to, and answers OK. */
	static void camera(Activity screen, String button, byte[] data) throws Exception {
		// Finds the button by its label under mainLayout. The click makes the screen start its
		// capture intent, which the next line takes from the queue.
		StubSendTest.button(screen.findViewById(R.id.mainLayout), button).performClick();
		IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
		// The screen was built from the questionnaire's request, so its "filename" extra is the
		// same path that returnTo() and the test read afterwards.
		Files.write(new File(screen.getIntent().getStringExtra("filename")).toPath(), data);
		// The result carries no data intent (null), so the screen can only find the captured file
		// through its own "filename" path.
		shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
	}

	/** Records "sound" (the microphone writes the file) and leaves with OK or Cancel. */
	static void record(Activity screen, byte[] data, String leave) throws Exception {
		StubSendTest.button(screen.findViewById(R.id.mainLayout), "Start recording").performClick();
		// The bytes are written between Start and Stop so that the file already holds known
		// content when the recording is stopped and then kept or cancelled.
		Files.write(new File(screen.getIntent().getStringExtra("filename")).toPath(), data);
		StubSendTest.button(screen.findViewById(R.id.mainLayout), "Stop recording").performClick();
		StubSendTest.button(screen.findViewById(R.id.mainLayout), leave).performClick();
	}

	static void returnTo(QuestionnaireActivity q, IntentForResult request, Activity screen) {
		// Ensures the screen called finish() on the OK or Cancel path before its result is
		// forwarded.
		assertTrue(screen.isFinishing());
		// Delivers the screen's own result code and intent to the questionnaire as the answer to
		// the original request, the way Android does when the child screen closes.
		shadowOf(q).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Logs in, selects the sample and starts an interview. */
	QuestionnaireActivity interview(dalneVioActivity app) throws Exception {
		stub = SyncLoginTest.stubAndClientName(app);
		SyncLoginTest.login(app, "anna", "secret");
		StubSendTest.installAndSelect(app, stub);
		StubSendTest.button(app.findViewById(R.id.contentLayout), "Start").performClick();
		// Runs main-looper tasks that fall due within one second, so the questionnaire launch that
		// follows the Start click has been issued before the next line reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return Robolectric.buildActivity(QuestionnaireActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Menu Close, then Break: the interview is stored. */
	static void close(QuestionnaireActivity q) {
		// R.id.item3 opens the close dialog. The positive button on the next line is the choice
		// that stores the interview.
		q.onOptionsItemSelected(new RoboMenuItem(R.id.item3));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the pending main-thread work, so storing has finished before the test goes on to
		// synchronise.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void capturedMediaAreUploadedAndCancelledOnesDeleted() throws Exception {
		// Registered before the app starts, so every media store call the app makes during the
		// test reaches MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, android.provider.MediaStore.AUTHORITY);
		dalneVioActivity app = AppStartTest.startApp();
		QuestionnaireActivity q = interview(app);

		List<byte[]> kept = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// The index in this array equals the dialog item number, so screens[item] is the screen
		// each item must start.
		Class<?>[] screens = { AudioActivity.class, PhotoActivity.class, VideoActivity.class };
		// The fourth pass is a second audio recording. By then names holds three entries, so
		// record() leaves it with Cancel.
		for (int item : new int[] { 0, 1, 2, 0 }) {
			IntentForResult request = createMedia(q, item);
			assertEquals(screens[item].getName(), request.intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[item], request.intent).setup().get();
			// Each payload is unique, e.g. the fourth pass writes "media 3 of type 0", so the byte
			// checks can tell the uploads apart.
			byte[] data = ("media " + names.size() + " of type " + item).getBytes();
			if (item == 0)
				record(screen, data, names.size() < 3 ? "OK" : "Cancel");
			else
				camera(screen, item == 1 ? "Take photo" : "Take video", data);
			returnTo(q, request, screen);
			File file = new File(request.intent.getStringExtra("filename"));
			// Only the first three captures are kept. For the cancelled recording, the file at its
			// requested path must no longer exist.
			if (names.size() < 3) {
				kept.add(data);
				names.add(file.getName());
			} else
				assertFalse("cancelled recording kept", file.exists());
		}
		// Each kind starts its own numbering at 000, with an extension that depends on the kind.
		assertEquals(List.of("000.3gp", "000.jpg", "000.mp4"), names);

		close(q);
		SyncLoginTest.synchronize(app);

		// The cancelled recording is not uploaded. Only the three kept files arrive.
		assertEquals(3, stub.uploads().size());
		// Takes the respondent number from the first result message. (?s) lets .* span line
		// breaks. If there is no match, the whole message is returned, and the name checks below
		// then fail.
		String respondent = stub.results().get(0).replaceAll("(?s).*<param name=\"Respondent\" value=\"(\\d+)\"/>.*", "$1");
		for (int i = 0; i < 3; i++) {
			File up = stub.uploads().get(i);
			// Uploads arrive in the order the media were created, and each file name is prefixed
			// by the respondent number and an underscore.
			assertEquals(respondent + "_" + names.get(i), up.getName());
			// StubServer builds the storage folders from the upload URL's segments, so this path
			// shows the project, interviewer id and respondent the app sent.
			assertTrue(up.getPath(), up.getPath().contains("/uploads/SAMPLE/" + SyncLoginTest.settings().getString("_interviewerId_", "") + "/" + respondent + "/"));
			assertArrayEquals(kept.get(i), Files.readAllBytes(up.toPath()));
		}
		// No media buffers remain in the app's folder after the uploads succeed.
		assertEquals(0, dalneVioActivity.getMediaBuffers(SyncLoginTest.dir().getPath()).length);
	}

	/** A login with a wrong password: the server refuses the upload, its message shows and the recording stays. */
	@Test
	public void refusedUploadShowsTheServersMessage() throws Exception {
		// This first session logs in correctly and creates the stub, so the recording is stored
		// under a valid login.
		QuestionnaireActivity q = interview(AppStartTest.startApp());
		IntentForResult request = createMedia(q, 0);
		Activity screen = Robolectric.buildActivity(AudioActivity.class, request.intent).setup().get();
		record(screen, "sound".getBytes(), "OK");
		returnTo(q, request, screen);
		close(q);
		// A fresh app start with the wrong password. The pending recording is sent during this
		// login.
		dalneVioActivity app = AppStartTest.startApp();
		SyncLoginTest.login(app, "anna", "guess");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unauthorized", shadowOf(dialog).getTitle().toString());
		// The stub's 401 result carries "wrong user or password". The "(errorcode: 401)" suffix is
		// added by the app when it shows the message.
		assertEquals("wrong user or password (errorcode: 401)", shadowOf(dialog).getMessage().toString());
		assertEquals(SyncLoginTest.LOGIN, SyncLoginTest.screen(app));
		// Nothing is stored by the stub, and the one media buffer is still kept locally for a
		// later sync.
		assertEquals(0, stub.uploads().size());
		assertEquals(1, dalneVioActivity.getMediaBuffers(SyncLoginTest.dir().getPath()).length);
	}
}

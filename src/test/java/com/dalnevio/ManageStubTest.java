/*
 * Tests Settings → Questionnaires against a local StubServer: the password check, the remote
 * questionnaire list, downloading a questionnaire and the package update check, including what
 * happens when the stub stops mid-way. Each test calls manage(), which starts the stub with a
 * freshly packaged apk, points download_url at it, opens ManageActivity and submits a password.
 * waitFor drives the Robolectric main looper while the app's background work runs on real threads.
 * The stub is kept in a field so stopStub can shut it down after every test.
 */
package com.dalnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnevio.stubs.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Settings → Questionnaires against the stub: password, remote list, download, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class ManageStubTest {
	/**
	 * Set by manage() and replaced by some tests; stopStub stops whatever is held last.
	 */
	StubServer stub;

	@After
	public void stopStub() {
		// The null check covers a test that failed before any stub was started.
		if (stub != null)
			stub.stop();
	}

	/** A stub serving a copy of the built SAMPLE questionnaire, user "anna", password "secret". */
	public static StubServer startStub(int port, File apk) throws Exception {
		// Each stub gets its own temporary folder, so tests that delete or rename the copy never
		// touch the built file.
		File dir = Files.createTempDirectory("stub").toFile();
		Files.copy(new File("target/questionnaires/SAMPLE.sqlite").toPath(), new File(dir, "SAMPLE.sqlite").toPath());
		return new StubServer(port, dir, "anna", "secret", apk).start();
	}

	/** Runs the main looper (and its clock) until the condition holds, while background tasks work. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 200 rounds of 100 ms looper time plus 50 ms real sleep, that is 20 s of
		// looper clock and about 30 s of wall time, then fails.
		for (int i = 0; i < 200; i++) {
			// Advancing the looper clock lets posted and delayed callbacks run, including results
			// handed back from background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean())
				return;
			// The real sleep gives the app's worker threads and the stub time to progress between
			// looper rounds.
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** The app package with another version code, built like the app's own (unsigned). */
	static File apk(int versionCode) throws Exception {
		// Only the literal versionCode="1" is rewritten; if the manifest says anything else, the
		// package keeps its own version.
		File dir = Files.createTempDirectory("apk").toFile(), manifest = new File(dir, "AndroidManifest.xml");
		Files.writeString(manifest.toPath(), Files.readString(new File("src/main/AndroidManifest.xml").toPath())
				.replace("android:versionCode=\"1\"", "android:versionCode=\"" + versionCode + "\""));
		File apk = new File(dir, "dalneVio.apk");
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", "src/main/res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).redirectErrorStream(true).start();
		// The tool's combined output is read before waitFor, so a full output pipe cannot block
		// the process, and it becomes the message if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return apk;
	}

	/** Main menu → Settings → Questionnaires, with download_url set to the stub; types the password and presses OK. */
	ManageActivity manage(String password, int versionCode) throws Exception {
		// Port 80 is used, unlike the other tests' port 0, and a stub restarted on the same port
		// serves the same URL.
		stub = startStub(80, apk(versionCode));
		dalneVioActivity app = AppStartTest.startApp();
		app.getSharedPreferences("dalneVio_settings", 0).edit().putString("download_url", stub.url()).commit();
		SettingsActivity settings = AppStartTest.open(app, "Settings", SettingsActivity.class);
		AppStartTest.click(settings.findViewById(R.id.mainLayout), "Questionnaires");
		// Idling lets the click's activity start be recorded before getNextStartedActivity reads
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ManageActivity manage = Robolectric.buildActivity(ManageActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// The password goes into the first EditText found under mainLayout.
		find(manage.findViewById(R.id.mainLayout), EditText.class).setText(password);
		AppStartTest.click(manage.findViewById(R.id.mainLayout), "OK");
		return manage;
	}

	/**
	 * Depth-first search that checks v itself before its children and returns the first match, or
	 * null when none is of the given type.
	 */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Returns null until a ListView appears under listLayout, which the tests use as the sign that
	 * the remote list has arrived.
	 */
	static ListView list(ManageActivity manage) {
		return find(manage.findViewById(R.id.listLayout), ListView.class);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ManageActivity manage = manage("guess", 1);
		// The wait ends only on an AlertDialog whose message is exactly "Password incorrect".
		waitFor(() -> "Password incorrect".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertNull(list(manage));
	}

	@Test
	public void rightPasswordListsDownloadsAndInstalls() throws Exception {
		ManageActivity manage = manage("secret", 1);
		waitFor(() -> list(manage) != null);
		ListView list = list(manage);
		assertEquals(1, list.getCount());
		// The row's texts are joined as the failure message, so a mismatch shows what the row
		// held.
		assertTrue(String.join(",", AppStartTest.texts(list.getChildAt(0))), AppStartTest.texts(list.getChildAt(0)).contains("Travel habits (sample)"));
		android.graphics.drawable.Drawable mark = AppStartTest.mark(list);
		shadowOf(list).performItemClick(0);
		// The row's mark drawable is read before and after the click; a different instance shows
		// that the pick changed it.
		assertNotSame("the picked row shows its mark", mark, AppStartTest.mark(list));
		AppStartTest.click(manage.findViewById(R.id.listLayout), "Download");
		// The latest dialog right after the Download click is the progress dialog, kept so its
		// dismissal can be awaited.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dalneVio/SAMPLE.sqlite").isFile());

		// A fresh app start must list the downloaded questionnaire in Select with code SAMPLE.
		SelectActivity select = AppStartTest.open(AppStartTest.startApp(), "Select", SelectActivity.class);
		assertEquals(1, select.quests.size());
		assertEquals("SAMPLE", select.quests.get(0).code);
	}

	@Test
	public void newerPackageIsDownloadedAndUnsignedOneDeleted() throws Exception {
		// The stub serves an apk with versionCode 2, one above the manifest's value of 1.
		ManageActivity manage = manage("secret", 2);
		File apk = new File(Environment.getExternalStorageDirectory(), "dalneVio.apk");
		// Ends only when the stub has logged the apk GET, the latest dialog is closed and no
		// dalneVio.apk is left in external storage.
		waitFor(() -> stub.requests().contains("GET /version.php?get=dalneVio.apk") && !ShadowDialog.getLatestDialog().isShowing() && !apk.exists());
		// No activity was started from ManageActivity, so no install screen was opened.
		assertNull(shadowOf(manage).getNextStartedActivity());
	}

	@Test
	public void samePackageIsNotDownloaded() throws Exception {
		ManageActivity manage = manage("secret", 1);
		waitFor(() -> list(manage) != null);
		assertTrue(stub.requests().contains("POST /version.php"));
		// With the same version code, no request carries get=; the logged request list is the
		// failure message.
		assertFalse(stub.requests().toString(), stub.requests().toString().contains("get="));
	}

	/** Waits until the stub has answered the request, without running the main looper meanwhile. */
	void answered(String request) throws InterruptedException {
		// Polls the stub's request log in real time for up to about 10 s.
		for (int i = 0; i < 200 && !stub.requests().contains(request); i++)
			Thread.sleep(50);
		// The extra second lets the response reach the app while the main looper stays still, so
		// callbacks the response posts have not run yet.
		Thread.sleep(1000);
	}

	@Test
	public void failedListSaysSoAndOkWorksAgain() throws Exception {
		ManageActivity manage = manage("secret", 1);
		answered("POST /manager/validate?pass=secret");
		// Stopping after validate is answered makes the next request, the list, fail.
		stub.stop();
		waitFor(() -> "No connection".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		// The restarted stub takes port 80 again, so download_url still points at it.
		stub = startStub(80, null);
		AppStartTest.click(manage.findViewById(R.id.mainLayout), "OK");
		waitFor(() -> list(manage) != null);
	}

	@Test
	public void emptyListIsShownEmpty() throws Exception {
		ManageActivity manage = manage("secret", 1);
		// The copy is deleted before waitFor runs the looper again; the list then arrives with no
		// rows.
		assertTrue(new File(stub.folder(), "SAMPLE.sqlite").delete());
		waitFor(() -> list(manage) != null);
		assertEquals(0, list(manage).getCount());
	}

	@Test
	public void failedDownloadSaysSo() throws Exception {
		ManageActivity manage = manage("secret", 1);
		waitFor(() -> list(manage) != null);
		// The list is already shown, so only the download request meets the stopped stub.
		stub.stop();
		shadowOf(list(manage)).performItemClick(0);
		AppStartTest.click(manage.findViewById(R.id.listLayout), "Download");
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals("No connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/**
	 * The stub holds a versionCode 2 apk, so the update check asks for a download.
	 */
	@Test
	public void failedUpdateDownloadUnblocks() throws Exception {
		manage("secret", 2);
		answered("POST /manager/validate?pass=secret");
		// A single idle runs the callbacks queued after validate, so the version check is sent.
		shadowOf(Looper.getMainLooper()).idle();
		answered("POST /version.php");
		// Stopping after version.php is answered makes the apk download fail.
		stub.stop();
		// Passes once a progress dialog that was shown is closed again after the failure.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
	}
}

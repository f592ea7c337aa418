/*
 * Starts the Nebu app from its launcher and checks the login screen it shows and the Nebu form of
 * the Results and Settings screens. The second test logs in through a StubServer, using
 * SyncLoginTest's and StubSendTest's helpers to install, select and store a break. The stub is
 * stopped in a finally block so the port is freed even when an assertion fails.
 */
package com.dalnevio.nebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.dalnevio.AppStartTest;
import com.dalnevio.R;
import com.dalnevio.ResultsActivity;
import com.dalnevio.SettingsActivity;
import com.dalnevio.StubSendTest;
import com.dalnevio.dalneVioActivity;
import com.dalnevio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The Nebu app from its launcher: the login, and the screens in their Nebu form. */
@RunWith(RobolectricTestRunner.class)
public class NebuStartTest {

	@Test
	public void startShowsLogin() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		AppStartTest.screenshot(app, "Nebu");
		// forNebu must be true and the package name must be the Nebu one, so this test only passes
		// in that build.
		assertTrue(dalneVioActivity.forNebu);
		assertEquals("com.dalnevio.nebu", app.getPackageName());
		// The empty strings are the two input fields, user name and password, shown empty.
		assertEquals(List.of("User name", "", "Password", "", "OK", "Client name"), AppStartTest.texts(app.findViewById(R.id.contentLayout)));
	}

	@Test
	public void resultsAndSettingsInNebuForm() throws Exception {
		dalneVioActivity app = AppStartTest.startApp();
		// Sets the client name through the login screen's dialog before logging in.
		StubServer stub = SyncLoginTest.stubAndClientName(app);
		try {
			SyncLoginTest.login(app, "anna", "secret");
			StubSendTest.installAndSelect(app, stub);
			StubSendTest.storeBreak();
			ResultsActivity results = AppStartTest.open(app, "Results", ResultsActivity.class);
			assertTrue(AppStartTest.texts(results.findViewById(R.id.contentLayout)).contains("breaks: 1"));

			SettingsActivity settings = AppStartTest.open(app, "Settings", SettingsActivity.class);
			// Settings shows only Client name and Offline in this form.
			assertEquals(List.of("Client name", "Offline"), AppStartTest.texts(settings.findViewById(R.id.contentLayout)));
			AppStartTest.click(settings.findViewById(R.id.mainLayout), "Client name");
			// With a stored break, opening Client name shows a dialog titled "Results are not sent
			// yet".
			assertEquals("Results are not sent yet", org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		} finally {
			stub.stop();
		}
	}
}

package com.dalnevio.nebu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalnevio.AppStartTest;
import com.dalnevio.R;
import com.dalnevio.dalneVioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Nebu app from its launcher: the login. */
@RunWith(RobolectricTestRunner.class)
public class NebuStartTest {

	@Test
	public void startShowsLogin() throws Exception {
		dalneVioActivity app = Robolectric.buildActivity(dalneVioActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AppStartTest.screenshot(app, "Nebu");
		assertTrue(dalneVioActivity.forNebu);
		assertEquals("com.dalnevio.nebu", app.getPackageName());
		assertEquals(List.of("User name", "", "Password", "", "OK", "Client name"), AppStartTest.texts(app.findViewById(R.id.contentLayout)));
	}
}

/*
 * Robolectric test of the launcher: it stores a download folder in the default shared preferences,
 * builds MainActivity through its full start-up, and checks that the folder is shown and that the
 * settings button starts PreferencesActivity.
 */
package com.lanrovex.avdapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garnolix.video.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher screen, as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void showsTheDownloadFolderAndOpensTheSettings() {
		// Written and committed before the activity is built, because MainActivity reads the
		// folder only in onCreate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("downloadFolder", "/sdcard/Film").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("/sdcard/Film", ((TextView) a.findViewById(R.id.textSaveFolder)).getText().toString());
		a.findViewById(R.id.settingsBtn).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Robolectric tests of PreferencesActivity. Rate and More apps must start market: links, and fall
 * back to the web store page when nothing resolves market: links. The Folder entry must start
 * DirectoryChooserActivity, whose chooser stores the picked folder as downloadFolder and starts
 * MainActivity, while Cancel stores nothing. One helper clicks a preference and returns the intent
 * it started; another stores a start folder, follows the Folder entry into a real chooser and
 * returns the chooser's view.
 */
package com.lanrovex.avdapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The settings screen's entries and the folder chooser that its Folder entry opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Clicks the preference as its screen would, then takes the intent that the click started; the
	 * shadow hands each started intent out once, so each call sees only the latest click's intent,
	 * or null if none.
	 */
	private Intent click(PreferencesActivity p, String key) {
		p.findPreference(key).performClick(p.getPreferenceScreen());
		return shadowOf(p).getNextStartedActivity();
	}

	@Test
	public void rateAndMoreAppsOpenTheStore() {
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals("market://details?id=com.lanrovex.avdapp", click(p, "customRate").getDataString());
		assertEquals("market://search?q=pub:LanroVex", click(p, "customMore").getDataString());

		// Nothing handles market: links, a browser handles the store page
		String page = "https://play.google.com/store/apps/details?id=com.lanrovex.avdapp";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the https store page gets a handler; market: links still have none.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		// From here startActivity throws for an intent that no activity resolves, so the market:
		// link fails and the screen must start the https page instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(page, click(p, "customRate").getDataString());
	}

	/**
	 * Stores start as the download folder before the settings screen is built, then builds the
	 * chooser activity from the Folder entry's own intent and returns the view of the fragment
	 * tagged RDC.
	 */
	private View chooser(File start) {
		prefs.edit().putString("downloadFolder", start.getPath()).commit();
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Intent intent = click(p, "folder");
		assertEquals(DirectoryChooserActivity.class.getName(), intent.getComponent().getClassName());
		DirectoryChooserActivity c = Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();
		return c.getSupportFragmentManager().findFragmentByTag("RDC").getView();
	}

	@Test
	public void folderChosenInTheChooserIsStored() throws Exception {
		File film = tmp.newFolder("film");
		File serie = tmp.newFolder("serie");
		// Both folders share one temporary parent: from serie, position 0 is the ".." entry, and
		// in the parent's sorted list position 1 is film, which sorts ahead of serie.
		View chooser = chooser(serie);
		ListView list = chooser.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0); // ".." up to the parent
		list.performItemClick(null, 1, 1); // film, the first sub-folder
		// button1 is the chooser's OK, which reports the folder it is showing.
		chooser.findViewById(android.R.id.button1).performClick();

		// The chosen folder replaces serie in the preference, and the chooser then starts
		// MainActivity.
		assertEquals(film.getPath(), prefs.getString("downloadFolder", null));
		DirectoryChooserActivity c = (DirectoryChooserActivity) chooser.getContext();
		assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelInTheChooserStoresNothing() throws Exception {
		File serie = tmp.newFolder("serie");
		View chooser = chooser(serie);
		// button2 is the chooser's Cancel.
		chooser.findViewById(android.R.id.button2).performClick();

		// Cancel leaves the stored folder as it was, starts nothing and keeps the chooser open.
		assertEquals(serie.getPath(), prefs.getString("downloadFolder", null));
		DirectoryChooserActivity c = (DirectoryChooserActivity) chooser.getContext();
		assertNull(shadowOf(c).getNextStartedActivity());
		assertFalse(c.isFinishing());
	}
}

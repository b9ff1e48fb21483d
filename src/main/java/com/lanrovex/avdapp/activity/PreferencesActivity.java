/*
 * Shows the settings screen built from the preferences XML and attaches click handlers to entries
 * found by key. When Utils.TARGET_MARKET is "GooglePlay", the rating entry opens a store listing
 * and the more entry opens a publisher search. The folder entry always opens a directory chooser
 * screen, with a second chooser screen as fallback.
 */
package com.lanrovex.avdapp.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.garnolix.video.downloader.R;
import com.lanrovex.avdapp.Utils;

public class PreferencesActivity extends PreferenceActivity {

	protected SharedPreferences settings;
	private String PACKAGE_NAME;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The XML must define the keys "customRate", "customMore" and "folder", because
		// findPreference returns null for a missing key and the calls below would throw.
		addPreferencesFromResource(R.xml.preferences);
		
		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		if (Utils.TARGET_MARKET.equals("GooglePlay")) {
			findPreference("customRate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	Intent i;
	            	// Try Google play
	            	if (PACKAGE_NAME.equals("com.garnolix.video.downloader")) {
	            		try {
	            			// The market: scheme needs an installed store app; without one,
	            			// startActivity throws ActivityNotFoundException and the catch opens
	            			// the same listing as a web page.
	            			i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanrovex.avdapp"));
							startActivity(i);
						} catch (ActivityNotFoundException anfe) {
		            		i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanrovex.avdapp"));
		            		startActivity(i);
						}
	            	} else {
	            		try {
	        				i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanrovex.avdapp"));
	        				startActivity(i);
	        			} catch (ActivityNotFoundException anfe) {
	        				i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanrovex.avdapp"));
	        				startActivity(i);
	        			}
	            	}
	                // Returning true marks the click as handled.
	                return true;
	            }
	        });
			
			findPreference("customMore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:LanroVex"));
					startActivity(i);
	                return true;
	            }
	        });
		}
		
		findPreference("folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Cerca directory
				try {
					
					// Any exception from starting this screen, such as an undeclared activity,
					// sends the user to the reactive chooser instead.
					startActivity(new Intent(getApplicationContext(), DirectoryChooserActivity.class));
					
				} catch (Exception e) {

					// Fall back to the reactive folder selector
					startActivity(new Intent(getApplicationContext(), ReactiveDirectoryChooserActivity.class));		
				}
				// Returning false leaves the click unhandled, so the preference's default click
				// handling still runs.
				return false;
			}
		});
		
	}

	
}

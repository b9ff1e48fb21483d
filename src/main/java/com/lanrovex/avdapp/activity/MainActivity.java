/*
 * Launcher screen: on creation it shows the stored download folder in textSaveFolder and makes the
 * settings button start PreferencesActivity. It keeps no state of its own, and the text is set
 * only in onCreate, so a folder changed in settings shows here only once onCreate runs again.
 */
package com.lanrovex.avdapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garnolix.video.downloader.R;

/**
 * Launcher: shows the download folder and opens the settings screen.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Same default as the download screen
		((TextView) findViewById(R.id.textSaveFolder)).setText(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo"));

		findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An explicit intent by class, which MainActivityTest checks through the started
				// component's class name.
				startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
			}
		});
	}
}

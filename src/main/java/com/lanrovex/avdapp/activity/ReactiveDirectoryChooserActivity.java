/*
 * Hosts a library directory chooser fragment and stores the folder the user picks. The chooser
 * opens at the saved "downloadFolder" path, or at a default folder under external storage. The
 * library reports the result through onEvent, and a chosen folder is committed to the preference
 * before the main screen is brought back.
 */
package com.lanrovex.avdapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.garnolix.video.downloader.R;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;
import com.turhanoz.android.reactivedirectorychooser.ui.DirectoryChooserFragment;
import com.turhanoz.android.reactivedirectorychooser.ui.OnDirectoryChooserFragmentInteraction;

import java.io.File;

public class ReactiveDirectoryChooserActivity extends AppCompatActivity implements OnDirectoryChooserFragmentInteraction {

	File currentRootDirectory = Environment.getExternalStorageDirectory();

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Runs after setContentView, because the fragment goes into R.id.container from that
		// layout.
		addDirectoryChooserFragment();
	}

	void addDirectoryChooserFragment() {

		// Adding to the back stack makes back pop the chooser fragment before it leaves the
		// activity.
		getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack("RDC")
				.add(R.id.container,DirectoryChooserFragment.newInstance(
						new File(PreferenceManager.getDefaultSharedPreferences(this)
								.getString("downloadFolder",
										Environment.getExternalStorageDirectory().getAbsolutePath()+"/CrazyApp"))),
						"RDC")
				.commit();
	}

	void addDirectoryChooserAsFloatingFragment(){
		DirectoryChooserFragment chooserFragment = DirectoryChooserFragment.newInstance(
				new File(PreferenceManager.getDefaultSharedPreferences(this)
						.getString("downloadFolder",
								Environment.getExternalStorageDirectory().getAbsolutePath()+"/CrazyApp")));
		//Directory chooser can be shown as a floating dialog.
		chooserFragment.show(getSupportFragmentManager().beginTransaction(), "RDC");
	}

	@Override
	public void onEvent(OnDirectoryCancelEvent onDirectoryCancelEvent) {
	}

	@Override
	public void onEvent(OnDirectoryChosenEvent onDirectoryChosenEvent) {

		File directoryChosenByUser = onDirectoryChosenEvent.getFile();
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("downloadFolder", directoryChosenByUser.toString());
		// commit writes synchronously, so the next screen reading "downloadFolder" sees the new
		// path.
		editor.commit();

		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task and drops the screens above it;
		// finish then removes this one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
}

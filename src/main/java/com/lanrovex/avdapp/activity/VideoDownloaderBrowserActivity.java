/*
 * Takes a video link from the launching intent, either its data URI or shared text. It derives a
 * target folder and file name and lets the user edit the name before downloading. A start tap goes
 * through an overwrite prompt, a one-time disclaimer and, for one package, a countdown. Then
 * startDownload hands the link to the system DownloadManager or, if building that request throws,
 * streams it in DownloadFileAsync with progress shown in a custom notification. The steps share
 * dataS, folderString, nomeFile, fileExtension and nFiles, so gestisciFolder must run after
 * settings and dataS are set. Interstitial ads are shown around the start tap and the download.
 */
package com.lanrovex.avdapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garnolix.video.downloader.R;
import com.lanrovex.avdapp.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class VideoDownloaderBrowserActivity extends AppCompatActivity {

	private SharedPreferences settings;
	/**
	 * folderString is the download folder read from "downloadFolder"; dataS is the link as text,
	 * or null once it has been rejected.
	 */
	private String folderString, dataS;
	/**
	 * Full output path, the folder plus "/" plus nomeFile, set in startDownload and again by the
	 * background task.
	 */
	private String newoutput="";
	private int numeroAperture;
	private TextView textSaveFolder,terms;
	private static String PACKAGE_NAME;
	/**
	 * pesoVideo is the content length in whole MiB for the notification text; progresso is the
	 * last percent shown, so updates only move forward.
	 */
	private int pesoVideo, progresso;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Stays empty until gestisciFolder derives it from the link, then keeps its value so a later
	 * onResume doesn't overwrite it.
	 */
	private String nomeFile = "";
	/**
	 * Notification ID picked per background download.
	 */
	private int notificationN;
	private EditText editFileName;
	/**
	 * Count of entries in the download folder, used to build fallback names such as "File_7".
	 */
	private int nFiles = 0;
	private String fileExtension;
	private Uri data = null;
	private Button startBtn;
	private SharedPreferences.Editor editor;
	private InterstitialAd mInterstitialAd;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads settings and the folder so a folder chosen in the chooser screen takes effect.
		// nomeFile keeps the name already taken from the link or chosen by the user.
		PACKAGE_NAME = getPackageName();
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		gestisciFolder();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_download);
		// The answer arrives in onRequestPermissionsResult, request code 1
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

		// Set up Interstitial Ads
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		
		// When this ad is closed, the same object loads again so another can be shown.
		mInterstitialAd.setAdListener(new AdListener () {
	         @Override
	         public void onAdClosed() {
	             // Load the next interstitial.
	             mInterstitialAd.loadAd(new AdRequest.Builder().build());
	         }
	     });
		
		PACKAGE_NAME = getPackageName();

		// Load admob
		if (PACKAGE_NAME.equals("com.garnolix.video.downloader")) {
			// Replaces the interstitial set up above with one from newInterstitialAd, whose close
			// handler swaps in a fresh ad each time.
			mInterstitialAd = newInterstitialAd();
			loadInterstitial();
			((AdView) findViewById(R.id.adViewDownload)).loadAd(new AdRequest.Builder().build());
		}
		
		Intent intent = getIntent();
		// A data URI takes priority over shared text as the source of the link.
		data = intent.getData();
		
		textSaveFolder = findViewById(R.id.textSaveFolder);
		editFileName = findViewById(R.id.editFileName);
		
		startBtn = findViewById(R.id.startBtn);
		
		if(data != null) {
			dataS = data.toString();
		} else {
			// Check shared link
			try {
				// getStringExtra returns null when there is no text extra, so dataS can be null
				// here.
				dataS = intent.getStringExtra(Intent.EXTRA_TEXT);
			} catch (NullPointerException npe) {
				Log.w("Error", "nullPointerException");
				alertboxGeneric("Error!", getString(R.string.noVideoLink), true);
				dataS = null;
			}
		}
		try {
			// A null link makes equals throw, and the catch ends the process. An empty or
			// single-space link shows the error dialog, which finishes the activity when closed,
			// and sets dataS to null.
			if (dataS.equals("")||dataS.equals(" ")) {
				alertboxGeneric("Error!", getString(R.string.noVideoLink), true);
				dataS = null;
			}
		} catch (NullPointerException npe) {
			System.exit(0);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Must run before any start tap, because it sets editor, which the disclaimer dialog
		// writes through.
		controllaVisita();
		
		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Built once here; DownloadFileAsync reuses this one notification object for every
		// progress update.
		configureNotificationBar();
		
		gestisciFolder();
		
		// Shows the folder and name prepared by gestisciFolder.
		textSaveFolder.setText(folderString);
		editFileName.setText(nomeFile);
		startBtn.setEnabled(true);
		editFileName.setEnabled(true);
		
		startBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A name the user typed also passes through gestisciNomeFile, so it gets the
				// link's extension, the 40-character cap and the slash removal. An unchanged name
				// skips this and the ad.
				if (!nomeFile.equals(editFileName.getText().toString())) {
					nomeFile = editFileName.getText().toString();
					gestisciNomeFile();
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}
				// Uses the processed name, so the check matches the path startDownload writes to.
				File file = new File(folderString + "/" + nomeFile);
				Log.i("CheckFile",folderString + "/" + nomeFile);
				if (file.exists()) {
					confermaAlert();
				} else {
					showDisclaimer();
				}
			}
		});		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1, sent from onCreate, is handled; a grant needs no action, and a
		// denial only shows a toast while the screen stays usable.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

					// Permission denied
					Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}
	
	/**
	 * Shown when the target file already exists. Yes disables the start button and goes straight
	 * to startDownload, skipping the disclaimer and countdown. No only closes the dialog.
	 */
	protected void confermaAlert() {
		// set up the builder
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.exist));
		alertDialog.setMessage(getString(R.string.sure));
		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
				startBtn.setEnabled(false);                       			
				alertDialog.cancel();
				startDownload();
		    }
		});
		// Setting Negative "NO" Button
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.cancel();
			}
		});
	
		alertDialog.setIcon(R.mipmap.ic_launcher);
		alertDialog.show();
	}
	
	protected void showDisclaimer() {
		// The preference defaults to true, so the dialog appears until the user ticks its remind
		// box and confirms.
		if (settings.getBoolean("disclaimerDownload", true)) {
			alertboxDisclaimerDownload(VideoDownloaderBrowserActivity.this, editor);
		} else {
			if (PACKAGE_NAME.equals("com.garnolix.video.downloader")) {
				// Disabled so that more taps start no more countdowns
				startBtn.setEnabled(false);
				// Counts down 4 s in 1 s ticks, and the label shows whole seconds by integer
				// division, e.g. 2999 ms shows 2.
				new CountDownTimer(4000,1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						startBtn.setText("Download will start in: "+millisUntilFinished/1000);
					}
					
					@Override
					public void onFinish() {
						startDownload();
					}
				}.start();
			} else {
				startDownload();
			}
		}
	}
	
	private void alertboxDisclaimerDownload(final Context con,final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(con);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_disclaimer);
		// Back presses and outside taps are ignored, so only the two buttons close the dialog.
		dialog.setCancelable(false);
		final CheckBox checkRemind = dialog.findViewById(R.id.checkRemind);
		final Button buttonCancel = dialog.findViewById(R.id.Button02);
		final Button buttonOk = dialog.findViewById(R.id.Button01);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Storing false makes showDisclaimer skip this dialog on later taps.
				if (checkRemind.isChecked()) {
					editor.putBoolean("disclaimerDownload", false);
					editor.commit();
				}
				
				// startDownload finishes the activity; the dialog is dismissed after it.
				startDownload();

				dialog.dismiss();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel stores nothing and leaves the start button enabled.
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	private void configureNotificationBar() {
		int icon = R.mipmap.ic_launcher;
		// Tapping the notification opens MainActivity, and FLAG_AUTO_CANCEL removes the
		// notification on that tap.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		notification = new Notification(icon, getString(R.string.notificationTitle),System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Custom layout with an icon, a text view with ID Button01 and a progress bar;
		// onProgressUpdate rewrites the text and the bar.
		notification.contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
		notification.contentIntent = contentIntent;
		notification.contentView.setImageViewResource(R.id.status_icon, R.mipmap.ic_launcher);
		notification.contentView.setTextViewText(R.id.Button01, "simulation in progress");
		// The bar starts at 10 of 100 until the first update arrives.
		notification.contentView.setProgressBar(R.id.status_progress, 100, 10, false);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	private void gestisciFolder() {
		
		// When the preference is unset, the default is an Xvideo folder under external storage.
		folderString = settings.getString("downloadFolder",
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo");
		
		nFiles = 0;
		// listFiles returns null for a missing or unreadable folder, which makes .length throw.
		// The chain retries without the trailing slash, then with doubled slashes collapsed, which
		// also changes folderString, and finally falls back to 0.
		try {
			nFiles += new File(folderString + "/").listFiles().length;
		} catch (NullPointerException npe) {
			try { 
				nFiles += new File(folderString).listFiles().length;
			} catch (NullPointerException npe2) {
				try {
					folderString = folderString.replace("//", "/");
					nFiles += new File(folderString + "/").listFiles().length;
				} catch (NullPointerException npe3) {
					nFiles = 0;
				}
			}
		}
	    Log.i("nFiles",""+nFiles);
	    // No link: the error dialog is already up. A name already set is kept.
	    if (dataS == null || !nomeFile.equals("")) return;

		//get nomefile from dataS
	    try {
	    	nomeFile = dataS.substring(dataS.lastIndexOf("/"), dataS.length());	    	
	    } catch (StringIndexOutOfBoundsException siex) {
	    	
	    	alertboxGeneric("Error!", getString(R.string.noVideoLink), true);
	    }
				
		// check if the file has its own extension, otherwise add it  
		fileExtension = Utils.getFileExtension(dataS);
		
		// Needs fileExtension, which is set just above from the full link.
		gestisciNomeFile();
	}
	
	private void gestisciNomeFile(){
		// Appends the extension only when it is absent, and a match anywhere in the name counts.
		// With ".mp4", "/clip" becomes "/clip.mp4", while "/clip.mp4" stays as it is.
		if (!nomeFile.contains(fileExtension)) {
			nomeFile = nomeFile + fileExtension;
			//aggiunge l'estensione del file
			Log.i("notContainsExt", nomeFile);
		}
	    				
		// check for max nomeFile length
		if (nomeFile.length() > 40) {
			Log.w("gestisciNomeFile", "nomeFile " + nomeFile);
			// A name over 40 characters is replaced; with 7 folder entries and ".mp4" it becomes
			// "File_7.mp4".
			nomeFile = "File_" + nFiles + fileExtension;
		}
		
		nomeFile = Utils.normalizzaStringaPerDownload(nomeFile);
		// Runs last, so every slash is removed, including the one kept from the link.
		nomeFile = nomeFile.replace("/", "");
	}
	
	private void controllaVisita() {
		// Kept in a field for the download disclaimer dialog; Utils.alertboxDisclaimerFull also
		// receives it.
		editor = settings.edit();
		
		// Show the full disclaimer while the preference is set
		if (settings.getBoolean("disclaimerFull", true)) {
			Utils.alertboxDisclaimerFull(this, editor);
		}
		
		// Counts screen opens, e.g. a stored 4 becomes 5 and is committed at once.
		numeroAperture = settings.getInt("numApertureDownloaderBrowser", 0) + 1;
		SharedPreferences.Editor editapert = settings.edit();
		editapert.putInt("numApertureDownloaderBrowser", numeroAperture);
		editapert.commit();
		
	}
	
	private void startDownload() {
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Reset so the first progress update of the fallback task is shown.
		progresso = 0;
		
		// disabilita pulsante di avvio download
		startBtn.setEnabled(false);
		
		// Try DownloadManager first, fall back to a manual download if it fails
		Uri Download_Uri = Uri.parse(dataS);
		// DownloadManager.Request throws for links that are not http or https, and enqueue can
		// fail too. Either failure sends the link to DownloadFileAsync, which writes to the same
		// path.
		try {
			newoutput = folderString + "/" + nomeFile;
			Log.i("Output",newoutput);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			request.setDestinationUri(Uri.parse("file://" + newoutput));
			request.setMimeType(Utils.getMimeType("file://" + newoutput));
			dm.enqueue(request);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("getExternalPath",Environment.getExternalStorageDirectory().getAbsolutePath());
			new DownloadFileAsync().execute(dataS);
		}
		
		if (PACKAGE_NAME.equals("com.garnolix.video.downloader")){
			showInterstitial();
		}
		
		// finish only schedules the close, so the toast below still shows.
		finish();
		Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Close is the only way out of this dialog; with exit true, it also finishes the activity.
	 */
	protected void alertboxGeneric(String title, String mymessage, final boolean exit) {
		new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title)
				.setCancelable(false)
				.setNeutralButton(getString(R.string.alertClose),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								if (exit) {
									finish();
								}
							}
						}).show();
	}
	
	Long downloadID;
	
	/**
	 * Fallback download that streams the link on a background thread into folderString/nomeFile
	 * and reports percents through publishProgress. It returns null on success or the exception
	 * text on failure.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Random ID from 0 to 9990 in steps of 10, e.g. a draw of 37 gives 370.
			notificationN = new Random().nextInt(1000)*10;
		}

		@Override
		protected String doInBackground(String... aurl) {
			InputStream in = null;
			OutputStream output = null;
			try {
				URL u = new URL(aurl[0]);
				URLConnection c = u.openConnection();
				c.connect();
				// getContentLength gives -1 when the server sends no length, and then no progress
				// is published.
				int lenghtOfFile = c.getContentLength();
				// Whole MiB by integer division, e.g. 5,500,000 bytes gives 5.
				pesoVideo = lenghtOfFile / 1048576;
				Log.d("ANDRO_ASYNC", "Lenght of file: " + pesoVideo);
				newoutput = folderString + "/" + nomeFile;
				in = new BufferedInputStream(u.openStream());
				output = new FileOutputStream(newoutput);

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				// Reads up to 1024 bytes per pass until read returns -1 at the end of the stream.
				while ((count = in.read(data)) != -1) {
					total += count;
					// Progress in percent of the content length in bytes
					if (lenghtOfFile > 0) {
						// For example, 2,750,000 of 5,500,000 bytes gives 50; total is a long, so
						// the product doesn't overflow on large files.
						publishProgress(""+(int)((total*100)/lenghtOfFile));
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Closes what was opened and drops the partial file; the error goes to onPostExecute
				try {
					if (output != null) {
						output.close();
						new File(newoutput).delete();
					}
					if (in != null) in.close();
				} catch (Exception closeError) {
					closeError.printStackTrace();
				}
				return e.toString();
			}
			return null;
		}
		protected void onProgressUpdate(String... progress) {
			
			// Skips percents not above the last one, so the notification is redrawn at most once
			// per percent.
			if (Integer.parseInt(progress[0]) > progresso) {
				Log.d("ANDRO_ASYNC", progress[0]);
				progresso = Integer.parseInt(progress[0]);
				// Text such as "<downloading> clip.mp4 - 5 Mb - 50 %".
				notification.contentView.setTextViewText(R.id.Button01, getText(R.string.downloading) + " " + nomeFile + " - " + pesoVideo + " Mb - " + progress[0] + " %");
				notification.contentView.setProgressBar(R.id.status_progress,100, progresso, false);
				notificationManager.notify(notificationN, notification);
			}
		}
		@Override
		protected void onPostExecute(String error) {
			try {
				// cancelAll removes every notification this app has posted, not only this task's.
				notificationManager.cancelAll();
				// doInBackground returns null only when the whole file was written
				Toast.makeText(VideoDownloaderBrowserActivity.this, error == null ? getText(R.string.downloadOk) + " " + newoutput : getText(R.string.downloadProblem),Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(VideoDownloaderBrowserActivity.this, getText(R.string.downloadProblem),Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Builds an unloaded interstitial whose close handler swaps in a fresh ad, so each show is
	 * followed by a new load.
	 */
	private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdClosed() {
            	loadNextInterstitial();
            }
        });
        return interstitialAd;
    }
    
    /**
     * Shows the ad only when it has loaded; otherwise replaces it with a new one and starts
     * loading that for a later call.
     */
    private void showInterstitial() {
    	
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            loadNextInterstitial();
        }
        
       
    }
    
    private void loadInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
    
    private void loadNextInterstitial() {
        // Create and load a fresh interstitial for the next show
        mInterstitialAd = newInterstitialAd();
        loadInterstitial();
    }
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
}

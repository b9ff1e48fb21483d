/*
 * Robolectric tests of VideoDownloaderBrowserActivity, started by an ACTION_VIEW link or by
 * ACTION_SEND text. Each test starts from a fresh temporary download folder with the full
 * disclaimer already accepted. It then drives the Start button, the download disclaimer and other
 * dialogs, and checks the DownloadManager requests, notifications, toasts and stored preferences
 * that result. The cases cover the proposed name and MIME type, name cleaning and numbering,
 * overwrite confirmation, the countdown once the disclaimer is switched off, the copy by hand of
 * links DownloadManager refuses, and a denied storage permission.
 */
package com.lanrovex.avdapp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garnolix.video.downloader.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The download screen, started by a link opened with the app or shared to it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderBrowserActivityTest {

	/**
	 * Its last path segment clip.mp4 becomes the proposed name, and its .mp4 extension gives the
	 * MIME type video/mp4.
	 */
	private static final String LINK = "http://example.com/v/clip.mp4";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private File folder;

	@Before
	public void setUp() throws Exception {
		folder = tmp.newFolder("Xvideo");
		// With disclaimerFull false the full disclaimer does not open, so the latest dialog in
		// each test is the one that test expects.
		prefs.edit().putString("downloadFolder", folder.getPath()).putBoolean("disclaimerFull", false).commit();
	}

	/**
	 * setup() takes the activity through to resumed and visible; the controller is returned for
	 * tests that pause and resume the screen later.
	 */
	private static ActivityController<VideoDownloaderBrowserActivity> openWithController(String link) {
		return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
	}

	private static VideoDownloaderBrowserActivity open(String link) {
		return openWithController(link).get();
	}

	private static VideoDownloaderBrowserActivity share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		return Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
	}

	private static String text(VideoDownloaderBrowserActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs every task already due on the main looper; tests call it after a dialog click so that
	 * the work the click posts has run before the checks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start, then OK on the download disclaimer. */
	private static void startAndAccept(VideoDownloaderBrowserActivity a) {
		a.findViewById(R.id.startBtn).performClick();
		// Button01 is OK on the download disclaimer, which is the latest dialog once Start is
		// pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
	}

	/**
	 * The shadow's count is shared between screens: in disclaimerNotShownAgainCountsDownInstead
	 * the second screen still sees the first screen's request.
	 */
	private static int requests(VideoDownloaderBrowserActivity a) {
		return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	/** The latest DownloadManager request is for folder/name, with the name's MIME type, and the screen finishes. */
	private void assertEnqueued(VideoDownloaderBrowserActivity a, String name, String mime) {
		DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(requests(a) - 1);
		assertEquals("file://" + folder.getPath() + "/" + name, shadowOf(request).getDestination().toString());
		assertEquals(mime, shadowOf(request).getMimeType());
		assertTrue(a.isFinishing());
	}

	@Test
	public void linkOpenedWithTheAppIsDownloaded() {
		VideoDownloaderBrowserActivity a = open(LINK);
		assertEquals(folder.getPath(), text(a, R.id.textSaveFolder));
		assertEquals("clip.mp4", text(a, R.id.editFileName));
		startAndAccept(a);
		assertEnqueued(a, "clip.mp4", "video/mp4");
	}

	@Test
	public void linkSharedAsTextIsDownloaded() {
		VideoDownloaderBrowserActivity a = share(LINK);
		assertEquals("clip.mp4", text(a, R.id.editFileName));
		startAndAccept(a);
		assertEnqueued(a, "clip.mp4", "video/mp4");
	}

	@Test
	public void textThatIsNoLinkShowsTheErrorAndCloseFinishes() {
		// Plain words and a lone space are both rejected; each pass builds a new screen, so the
		// latest alert belongs to it.
		for (String text : new String[] {"just some words", " "}) {
			VideoDownloaderBrowserActivity a = share(text);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.noVideoLink), shadowOf(dialog).getMessage().toString());
			// The neutral button closes the error, and idle lets the finish it causes run before
			// the check.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void editedNameIsCleanedAndLongNameIsNumbered() throws Exception {
		// The query string plays no part in the extension: .webm is kept, and the MIME type is
		// video/webm.
		ActivityController<VideoDownloaderBrowserActivity> c = openWithController("http://example.com/v/clip.webm?x=1");
		VideoDownloaderBrowserActivity a = c.get();
		a.<TextView>findViewById(R.id.editFileName).setText("my clip!");
		a.findViewById(R.id.startBtn).performClick();
		c.pause().resume(); // an interstitial shown over the screen and closed before the disclaimer's OK
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		// "my clip!" becomes my_clip_, with the space and the '!' each replaced by '_', and then
		// the link's .webm is added.
		assertEnqueued(a, "my_clip_.webm", "video/webm");

		// With files a and b in the folder, the too-long name is replaced by File_2 plus the
		// link's extension.
		new File(folder, "a").createNewFile();
		new File(folder, "b").createNewFile();
		VideoDownloaderBrowserActivity b = open("http://example.com/v/clip.webm");
		b.<TextView>findViewById(R.id.editFileName).setText("a name that is far too long for the file system");
		startAndAccept(b);
		assertEnqueued(b, "File_2.webm", "video/webm");
	}

	@Test
	public void existingFileAsksBeforeOverwriting() throws Exception {
		// An existing clip.mp4 makes Start ask first, in an alert titled with R.string.exist.
		new File(folder, "clip.mp4").createNewFile();
		VideoDownloaderBrowserActivity no = open(LINK);
		no.findViewById(R.id.startBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(no.getString(R.string.exist), shadowOf(dialog).getTitle().toString());
		// Negative leaves no request and keeps the screen open; on the second screen, positive
		// leads straight to the request and finish without any disclaimer click.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, requests(no));
		assertFalse(no.isFinishing());

		VideoDownloaderBrowserActivity yes = open(LINK);
		yes.findViewById(R.id.startBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEnqueued(yes, "clip.mp4", "video/mp4");
	}

	/**
	 * Ticking checkRemind before OK stores disclaimerDownload false. The next screen then skips
	 * the dialog and counts down on its Start button, showing 4 after the first idle, and enqueues
	 * once four more seconds pass.
	 */
	@Test
	public void disclaimerNotShownAgainCountsDownInstead() {
		VideoDownloaderBrowserActivity a = open(LINK);
		a.findViewById(R.id.startBtn).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkRemind)).setChecked(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		assertFalse(prefs.getBoolean("disclaimerDownload", true));

		VideoDownloaderBrowserActivity b = open(LINK);
		b.findViewById(R.id.startBtn).performClick();
		idle();
		assertEquals("Download will start in: 4", text(b, R.id.startBtn));
		assertEquals(1, requests(b)); // the first screen's download alone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, requests(b));
		assertEnqueued(b, "clip.mp4", "video/mp4");
	}

	@Test
	public void fullDisclaimerShowsUntilAcceptedAndOpeningsAreCounted() {
		// With the flag removed, the full disclaimer shows on opening; its OK stores
		// disclaimerFull false, and each opening adds one to numApertureDownloaderBrowser.
		prefs.edit().remove("disclaimerFull").commit();
		open(LINK);
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.disclaimerFull), shadowOf(disclaimer).getMessage().toString());
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, prefs.getInt("numApertureDownloaderBrowser", 0));

		open(LINK);
		// The second opening shows no new alert, so the latest is still the first one, while the
		// count still rises to 2.
		assertSame(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, prefs.getInt("numApertureDownloaderBrowser", 0));
	}

	@Test
	public void linkThatDownloadManagerRefusesIsCopiedByHand() throws Exception {
		// A file: URI to a local 5000-byte file whose last byte is 7; DownloadManager takes no
		// request for it, so the screen copies the bytes itself.
		File source = new File(tmp.newFolder("source"), "clip.mp4");
		byte[] video = new byte[5000];
		video[4999] = 7;
		Files.write(source.toPath(), video);
		// AsyncTask work runs inline on the calling thread, so the copy happens inside the looper
		// tasks that the test steps through.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		VideoDownloaderBrowserActivity a = open(source.toURI().toString());
		startAndAccept(a);
		assertEquals(0, requests(a));
		NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Steps the main looper one task at a time, at most 100 tasks, until a notification has
		// been posted.
		for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(notifications).size() > 0);
		idle();
		assertArrayEquals(video, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
		// The success toast is downloadOk, a space and the full destination path.
		assertEquals(a.getText(R.string.downloadOk) + " " + folder.getPath() + "/clip.mp4", ShadowToast.getTextOfLatestToast());

		// A source file that does not exist gives the downloadProblem toast instead.
		VideoDownloaderBrowserActivity missing = open(new File(source.getParentFile(), "gone.mp4").toURI().toString());
		startAndAccept(missing);
		idle();
		assertEquals(missing.getText(R.string.downloadProblem).toString(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedStoragePermissionShowsAToast() {
		VideoDownloaderBrowserActivity a = open(LINK);
		// Just opening the screen asks for WRITE_EXTERNAL_STORAGE with request code 1; answering
		// denied gives the toast checked below.
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		a.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
	}
}

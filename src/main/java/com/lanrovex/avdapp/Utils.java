package com.lanrovex.avdapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.garnolix.video.downloader.R;

/**
 * File name rules and dialogs shared by the screens.
 */
public class Utils {

	// Store of this build: the settings screen's Rate and More apps entries exist only for it.
	public static final String TARGET_MARKET = "GooglePlay";

	/**
	 * The extension of the link's file, with its dot; ".mp4" when the file has none.
	 */
	public static String getFileExtension(String link) {
		String nome = Uri.parse(link).getLastPathSegment();
		if (nome == null || !nome.contains(".")) {
			return ".mp4";
		}
		return nome.substring(nome.lastIndexOf("."));
	}

	/**
	 * Each character other than letters, digits, '.', '-', '_' and '/' becomes '_'.
	 */
	public static String normalizzaStringaPerDownload(String nome) {
		return nome.replaceAll("[^A-Za-z0-9._/-]", "_");
	}

	/**
	 * The MIME type of the url's extension, null when unknown.
	 */
	public static String getMimeType(String url) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
	}

	/**
	 * The full disclaimer, until it is accepted: accepting stores "disclaimerFull" false.
	 */
	public static void alertboxDisclaimerFull(Context con, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(con).setMessage(R.string.disclaimerFull)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						editor.putBoolean("disclaimerFull", false);
						editor.commit();
					}
				}).show();
	}
}

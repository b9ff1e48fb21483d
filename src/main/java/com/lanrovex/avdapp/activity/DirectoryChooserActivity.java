package com.lanrovex.avdapp.activity;

/**
 * The folder chooser that the settings screen starts: the same screen as ReactiveDirectoryChooserActivity.
 */
public class DirectoryChooserActivity extends ReactiveDirectoryChooserActivity {
}

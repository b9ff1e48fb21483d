// Stands in for the reactivedirectorychooser library, which no registry here serves.
package com.turhanoz.android.reactivedirectorychooser.event;

import java.io.File;

public class OnDirectoryChosenEvent {

	private final File file;

	public OnDirectoryChosenEvent(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}

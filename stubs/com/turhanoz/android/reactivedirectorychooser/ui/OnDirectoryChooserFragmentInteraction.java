// Stands in for the reactivedirectorychooser library, which no registry here serves.
package com.turhanoz.android.reactivedirectorychooser.ui;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

public interface OnDirectoryChooserFragmentInteraction {

	void onEvent(OnDirectoryCancelEvent event);

	void onEvent(OnDirectoryChosenEvent event);
}

// Stands in for the reactivedirectorychooser library, which no registry here serves.
package com.turhanoz.android.reactivedirectorychooser.event;

public class OnDirectoryCancelEvent {
}

// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a kit handed to
// Fabric.with; does nothing.
package com.crashlytics.android;

public class Crashlytics {
    /**
     * Does nothing here, unlike the real Crashlytics, which is a Fabric kit that reports crashes.
     */
    public Crashlytics() {
    }
}

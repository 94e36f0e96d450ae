// Crash reporting stand-in: the native crash kit (does nothing).
package com.crashlytics.android.ndk;

/**
 * Empty, whereas the real native crash kit captures crashes in native code.
 */
public class CrashlyticsNdk {
}

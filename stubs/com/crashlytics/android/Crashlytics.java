// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which is not served: a kit that
// reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

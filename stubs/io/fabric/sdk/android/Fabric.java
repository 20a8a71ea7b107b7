// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served: with() starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}

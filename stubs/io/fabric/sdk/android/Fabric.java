// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): starts no kit, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric singleton = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return singleton;
    }
}

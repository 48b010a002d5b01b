package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves. The crash reporting
 * service is not rebuilt: the kits are logged and kept, and nothing is sent.
 */
public final class Fabric {

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "kit " + kit.getClass().getName());
        return new Fabric(kits);
    }
}

// Stand-in for Fabric (io.fabric.sdk.android.Fabric): crash-reporting bootstrap; does nothing real.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        // Ignores the kits, while the real Fabric.with starts each kit it is given.
        Log.d("Fabric", "Stand-in: " + kits.length + " kit(s) accepted, nothing is reported");
        return new Fabric();
    }
}

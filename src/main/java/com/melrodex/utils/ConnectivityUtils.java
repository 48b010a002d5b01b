package com.melrodex.utils;

import android.content.Context;

/** Whether the device is online (the network check of MelrodexUtils). */
public class ConnectivityUtils {

    public static boolean isConnected(Context context) {
        return MelrodexUtils.isNetworkConnected(context);
    }
}

/*
 * Reports connectivity from the system's ConnectivityManager, which is read afresh on each call.
 */
package ru.valvirel.umkiosk.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected network.
public class NetworkMonitor {
    private final Context context;

    public NetworkMonitor(Context context) {
        // Keeps the application context so the monitor holds no activity.
        this.context = context.getApplicationContext();
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service or no active network, the answer is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

/*
 * Static checks of the network that need no Context: the Application is found by reflection and
 * its ConnectivityManager is asked. isDownloadAllowed builds on isConnected.
 */
package net.mivorio.dev594165.app913207;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The state of the device's network, as the offline cache needs it.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    private static ConnectivityManager connectivityManager() {
        try {
            // The running application, which the framework keeps for its process.
            final Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure gives null, which isConnected reads as offline.
            return null;
        }
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = connectivityManager();
        final NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network, or one that is not yet connected, counts as offline.
        return network != null && network.isConnected();
    }

    /**
     * Downloads in the background are allowed while connected, unless the user restricted
     * background data for this app.
     */
    public static boolean isDownloadAllowed() {
        if (!isConnected()) {
            return false;
        }
        // The background-restriction status exists from Android 7, and older devices count as
        // allowed; the whitelisted and disabled statuses allow downloads too.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || connectivityManager().getRestrictBackgroundStatus()
                != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}

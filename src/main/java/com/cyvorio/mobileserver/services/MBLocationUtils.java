package com.cyvorio.mobileserver.services;

import android.location.Location;

/**
 * Decides whether a new location fix should replace the last accepted one.
 */
public class MBLocationUtils {

    private static final long SIGNIFICANT_TIME_MS = 2 * 60 * 1000;
    private static final float SIGNIFICANT_ACCURACY_LOSS_M = 200;

    /**
     * Any fix beats none. A fix much newer wins and one much older loses; otherwise a fix wins
     * when it is more accurate, newer and no less accurate, or newer from the same provider and
     * not much less accurate.
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > SIGNIFICANT_TIME_MS) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_TIME_MS) {
            return false;
        }
        float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
        boolean isNewer = timeDelta > 0;
        boolean sameProvider = location.getProvider() == null
                ? currentBest.getProvider() == null : location.getProvider().equals(currentBest.getProvider());
        return accuracyDelta < 0
                || (isNewer && accuracyDelta <= 0)
                || (isNewer && sameProvider && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS_M);
    }
}

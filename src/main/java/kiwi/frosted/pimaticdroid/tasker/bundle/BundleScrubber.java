package kiwi.frosted.pimaticdroid.tasker.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against extras that cannot be read: another app may send a Parcelable whose class this
 * app does not have, and reading it would throw.
 */
public final class BundleScrubber {

    private BundleScrubber() {
    }

    /**
     * @return true when the intent's extras could not be read and were removed
     */
    public static boolean scrub(Intent intent) {
        if (intent != null && scrub(intent.getExtras())) {
            intent.replaceExtras((Bundle) null);
            return true;
        }
        return false;
    }

    /**
     * @return true when the bundle could not be read and was cleared
     */
    @SuppressWarnings("deprecation")
    public static boolean scrub(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        try {
            // values are unparcelled lazily, so each one is read
            for (String key : bundle.keySet()) {
                bundle.get(key);
            }
            return false;
        } catch (RuntimeException e) {
            bundle.clear();
            return true;
        }
    }
}

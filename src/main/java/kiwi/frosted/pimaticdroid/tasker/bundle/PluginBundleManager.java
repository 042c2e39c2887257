package kiwi.frosted.pimaticdroid.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

/**
 * Class for managing the plug-in Bundle.
 */
public final class PluginBundleManager {
    /**
     * Type: {@code int}.
     * <p>
     * versionCode of the plug-in that saved the Bundle.
     */
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "kiwi.frosted.pimaticdroid.extra.INT_VERSION_CODE"; //$NON-NLS-1$
    /**
     * Type: {@code String}.
     * <p>
     * JSON data describing the action to perform.
     */
    public static final String BUNDLE_EXTRA_DATA = "kwii.frosted.pimaticdroid.extra.DATA"; //$NON-NLS-1$

    /**
     * Method to generate the plug-in's {@code Bundle}.
     *
     * @param context                Application context.
     * @param actionData             JSON data describing the action.
     * @return A plug-in bundle.
     */
    public static Bundle generateBundle(final Context context, final String actionData) {
        final Bundle result = new Bundle();
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, getVersionCode(context));
        result.putString(BUNDLE_EXTRA_DATA, actionData);
        return result;
    }

    /**
     * @param context Application context.
     * @return The versionCode of the app, or 1 if the package manager does not support the lookup.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final UnsupportedOperationException e) {
            return 1;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /*
     * prevent instantiation
     */
    private PluginBundleManager() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @param bundle bundle to inspect
     * @return {@code true} if the Bundle is valid, {@code false} if the bundle is invalid.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }

        return true;
    }
}

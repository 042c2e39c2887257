package kiwi.frosted.pimaticdroid.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kiwi.frosted.pimaticdroid.tasker.bundle.BundleScrubber;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

/**
 * This is the "condition query" BroadcastReceiver, which receives Locale's requests for querying the state of the
 * plug-in's condition.
 * <p>
 * The objective of a condition query is to return Locale one of three results back:
 * <ul>
 * <li>Satisfied: the plug-in's condition is TRUE with the given configuration</li>
 * <li>Unsatisfied: the plug-in's condition is FALSE with the given configuration</li>
 * <li>Unknown: the plug-in's condition cannot be determined</li>
 * </ul>
 * </p>
 */
public final class QueryReceiver extends BroadcastReceiver
{

    /**
     * The result code indicating that the plug-in could not determine the state of the setting.
     */
    public static final int RESULT_CONDITION_UNKNOWN = com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_UNKNOWN;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {

        if (-1 == TaskerPlugin.Event.retrievePassThroughMessageID(intent))
        {
			/*
			 * The query was not triggered by one of this plug-in's own events, so the state is unknown.
			 */

            setResultCode(RESULT_CONDITION_UNKNOWN);
            return;
        }
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        {
            return;
        }
        /*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
		 */
        BundleScrubber.scrub(intent);
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        /*
		 * Every input should be validated. A malicious third-party app could send a malformed Intent.
		 */
        BundleScrubber.scrub(bundle);

        // Without the saved setting or the event's data the state is unknown.
        final Bundle passThrough = TaskerPlugin.Event.retrievePassThroughData(intent);
        if (bundle == null || passThrough == null || passThrough.getString(PluginBundleManager.BUNDLE_EXTRA_DATA) == null)
        {
            setResultCode(RESULT_CONDITION_UNKNOWN);
            return;
        }

        final String reportedValue, storedValue;

        reportedValue = passThrough.getString(PluginBundleManager.BUNDLE_EXTRA_DATA);
        storedValue = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_DATA);

        if (reportedValue.equals(storedValue))
        {
            /*
			 * Report that the state matches the setting.
			 */
            setResultCode(com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_SATISFIED);
        }
        else
        {
            /*
			 * Report that the state does not match the setting.
			 */
            setResultCode(com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_UNSATISFIED);
        }
    }
}

package kiwi.frosted.pimaticdroid.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The parts of Tasker's extension of the Locale plug-in protocol that this plug-in uses: what the
 * host says it can do, variables handed back to the host, and data that a condition query carries
 * from the event to the host and back.
 */
public final class TaskerPlugin {

    private static final String EXTRAS = "net.dinglisch.android.tasker.extras.";

    /**
     * Type: {@code int}, a bit set of the CAPABILITY_ flags, in the extras of the host's edit and
     * fire intents.
     */
    public static final String EXTRA_HOST_CAPABILITIES = EXTRAS + "HOST_CAPABILITIES";
    public static final int CAPABILITY_RETURN_VARIABLES = 1;
    public static final int CAPABILITY_SYNCHRONOUS_EXECUTION = 2;
    public static final int CAPABILITY_FIRE_VARIABLE_REPLACEMENT = 4;

    public static final String EXTRA_VARIABLES = EXTRAS + "VARIABLES";
    public static final String EXTRA_VARIABLE_REPLACE_KEYS = EXTRAS + "VARIABLE_REPLACE_KEYS";
    public static final String EXTRA_REQUESTED_TIMEOUT = EXTRAS + "REQUESTED_TIMEOUT";
    public static final String EXTRA_PASS_THROUGH_DATA = EXTRAS + "PASS_THROUGH_DATA";
    public static final String EXTRA_PASS_THROUGH_MESSAGE_ID = EXTRAS + "PASS_THROUGH_MESSAGE_ID";

    /**
     * A Tasker variable: '%', a letter, then letters, digits or underscores, not ending with an
     * underscore, e.g. "%temp" or "%room_2".
     */
    private static final String VARIABLE_NAME = "%[a-zA-Z]\\w*[a-zA-Z0-9]";

    private TaskerPlugin() {
    }

    public static boolean variableNameValid(String name) {
        return name != null && name.matches(VARIABLE_NAME);
    }

    /**
     * Puts the variables into a fire receiver's result extras, for a host that returns variables.
     */
    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    private static boolean hostCan(Bundle extras, int capability) {
        return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
    }

    public static final class Setting {

        private Setting() {
        }

        public static boolean hostSupportsVariableReturn(Bundle extras) {
            return hostCan(extras, CAPABILITY_RETURN_VARIABLES);
        }

        public static boolean hostSupportsSynchronousExecution(Bundle extras) {
            return hostCan(extras, CAPABILITY_SYNCHRONOUS_EXECUTION);
        }

        public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
            return hostCan(editActivity.getIntent().getExtras(), CAPABILITY_FIRE_VARIABLE_REPLACEMENT);
        }

        /**
         * Names the bundle's string extras in which the host replaces variables before it fires.
         */
        public static void setVariableReplaceKeys(Bundle bundle, String[] keys) {
            bundle.putString(EXTRA_VARIABLE_REPLACE_KEYS, String.join(" ", keys));
        }

        /**
         * Asks the host to wait this long for the fire receiver's result.
         */
        public static void requestTimeoutMS(Intent editResult, int timeoutMS) {
            editResult.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMS);
        }
    }

    public static final class Event {

        private static final AtomicInteger lastMessageID = new AtomicInteger();

        private Event() {
        }

        /**
         * The host hands this bundle back in the QUERY_CONDITION that follows the REQUEST_QUERY.
         */
        public static void addPassThroughData(Intent requestQuery, Bundle data) {
            requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, data);
        }

        public static Bundle retrievePassThroughData(Intent queryCondition) {
            return queryCondition.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        /**
         * Marks the query as one of this plug-in's own events; the id is positive.
         */
        public static int addPassThroughMessageID(Intent requestQuery) {
            int id = lastMessageID.incrementAndGet();
            requestQuery.putExtra(EXTRA_PASS_THROUGH_MESSAGE_ID, id);
            return id;
        }

        /**
         * @return the id, or -1 when the query was not started by one of this plug-in's events
         */
        public static int retrievePassThroughMessageID(Intent queryCondition) {
            return queryCondition.getIntExtra(EXTRA_PASS_THROUGH_MESSAGE_ID, -1);
        }
    }
}

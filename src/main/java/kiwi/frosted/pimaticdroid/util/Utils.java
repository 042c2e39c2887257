package kiwi.frosted.pimaticdroid.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import kiwi.frosted.pimaticdroid.R;

public class Utils
{
    /**
     * Creates a simple dialog with a title, a message text and a close button.
     *
     * @param context      Android {@link Context}
     * @param titleText    title of the dialog, or null for no title
     * @param messageText  message text of the dialog
     * @return              the {@link Dialog} that was created
     */
    static public Dialog createErrorDialog(Context context, String titleText, String messageText)
    {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
        if (titleText != null) errorBuilder.setTitle(titleText);
        errorBuilder.setMessage(messageText).setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { }
        });

        return errorBuilder.create();
    }
}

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
     * @param nContext      Android {@link Context}
     * @param mTitleText    title of the dialog, or null for no title
     * @param nMessageText  message text of the dialog
     * @return              the {@link Dialog} that was created
     */
    static public Dialog createErrorDialog(Context nContext, String mTitleText, String nMessageText)
    {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(nContext);
        if (mTitleText != null) errorBuilder.setTitle(mTitleText);
        errorBuilder.setMessage(nMessageText).setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) { }
        });

        return errorBuilder.create();
    }
}

/*
 * Helpers for showing dialogs from an Activity. One shows a DialogFragment under a tag, replacing
 * any fragment already shown with that tag. The other shows a titled message box with an icon and
 * an OK button that closes it.
 */
package com.calretra.CalretraLib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;

public class MiscUtil {

    public static void ShowDialogFragment(Activity activity, DialogFragment dialogFragment, String tag) {
        // Shorthand that shows the dialog as cancelable.
        ShowDialogFragment(activity, dialogFragment, tag, true);
    }

    /**
     * Shows the dialog fragment under tag, replacing one already shown under the same tag.
     */
    public static void ShowDialogFragment(Activity activity, DialogFragment dialogFragment, String tag, boolean cancelable) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // Removing the old fragment in the same transaction that show commits keeps two
            // dialogs from sharing one tag.
            ft.remove(prev);
        }
        dialogFragment.setCancelable(cancelable);
        dialogFragment.show(ft, tag);
    }

    public static void MessageBox(Context context, String title, String text, int iconRes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setIcon(iconRes)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}

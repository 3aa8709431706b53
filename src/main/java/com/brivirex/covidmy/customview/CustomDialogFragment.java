/*
 * Stores the alert's content in fields set by the constructor and builds an AlertDialog from them
 * in onCreateDialog. The fields are not saved to a Bundle, so a fragment recreated through the
 * no-argument constructor has null texts, icon 0 and no buttons.
 */
package com.brivirex.covidmy.customview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Map;
import java.util.Objects;

/**
 * Alert with a title, message and icon; each non-null entry adds a button (label, listener).
 */
public class CustomDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private int icon;
    private Map.Entry<String, DialogInterface.OnClickListener> positive;
    private Map.Entry<String, DialogInterface.OnClickListener> negative;

    /**
     * Needed by the fragment framework to recreate the dialog.
     */
    public CustomDialogFragment() {
    }

    public CustomDialogFragment(String title, String message, int icon,
                                Map.Entry<String, DialogInterface.OnClickListener> positive,
                                Map.Entry<String, DialogInterface.OnClickListener> negative,
                                boolean cancelable) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.positive = positive;
        this.negative = negative;
        // Applies to back presses and outside touches; DialogFragment carries this flag to the
        // dialog it creates.
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull throws if the fragment is not attached to an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon);
        // A null entry leaves that button out; clicking either button runs its listener and also
        // closes the dialog.
        if (positive != null) {
            builder.setPositiveButton(positive.getKey(), positive.getValue());
        }
        if (negative != null) {
            builder.setNegativeButton(negative.getKey(), negative.getValue());
        }
        return builder.create();
    }
}

/*
 * Builds an alert dialog whose title resource and message are read from the arguments that
 * newInstance stores, with one OK button that only dismisses it. It must be created through
 * newInstance, because onCreateDialog reads the arguments without checking them.
 */
package it.calbenia.audia.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An error dialog with a title, a message and an OK button. Both values are kept in the arguments,
 * so the dialog survives being re-created.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String TITLE_RES_ID = "titleResId";
    private static final String MESSAGE = "message";

    /**
     * The title is a string resource id, but the message is plain text, so callers can pass
     * runtime error text.
     */
    public static ErrorDialogFragment newInstance(int pTitleResId, String pMessage) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_RES_ID, pTitleResId);
        args.putString(MESSAGE, pMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleResId = getArguments().getInt(TITLE_RES_ID);
        String message = getArguments().getString(MESSAGE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Only dismisses; the host gets no callback.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }
}

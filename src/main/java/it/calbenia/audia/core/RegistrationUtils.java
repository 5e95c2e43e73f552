package it.calbenia.audia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;

import it.calbenia.audia.R;

/**
 * Checks of the login, registration and password-restore forms, and the dialogs that report a
 * failed check. The dialogs need an activity context.
 */
public final class RegistrationUtils {

    /** A password shorter than this is too weak. */
    private static final int PASSWORD_MIN_LENGTH = 8;

    private RegistrationUtils() {
    }

    /** True for null, empty or blank text. */
    public static boolean isEmpty(String pText) {
        return pText == null || pText.trim().length() == 0;
    }

    /** True when the text is missing or is not an e-mail address. The username is the e-mail. */
    public static boolean isEmailNotValid(String pEmail) {
        if (isEmpty(pEmail)) {
            return true;
        }
        return !Patterns.EMAIL_ADDRESS.matcher(pEmail.trim()).matches();
    }

    /**
     * True when the password is too weak: shorter than PASSWORD_MIN_LENGTH, or without at least one
     * letter and one digit.
     */
    public static boolean isPasswordNotValid(String pPassword) {
        if (pPassword == null || pPassword.length() < PASSWORD_MIN_LENGTH) {
            return true;
        }
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < pPassword.length(); i++) {
            char c = pPassword.charAt(i);
            if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            }
        }
        return !(hasLetter && hasDigit);
    }

    /** True when the confirmation differs from the password. */
    public static boolean isPasswordsNotMatch(String pPassword, String pConfirmPassword) {
        return !pPassword.equals(pConfirmPassword);
    }

    public static void showDialog(Context pContext, String pTitle, String pMessage) {
        new AlertDialog.Builder(pContext)
                .setTitle(pTitle)
                .setMessage(pMessage)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /** Tells that the field named pFieldName must be filled in. */
    public static void showDialogRequired(Context pContext, String pFieldName) {
        String title = pContext.getResources().getString(R.string.login_field_required);
        String message = pContext.getResources().getString(R.string.login_field_required_message, pFieldName);
        showDialog(pContext, title, message);
    }
}

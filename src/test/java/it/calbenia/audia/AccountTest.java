/*
 * Drives the account screens through the real activity: each test starts the app through
 * AppHelper, reaches a screen from the drawer's user item, types into fields and taps buttons,
 * then checks the dialog, toast, action bar title or top fragment that follows. The private
 * helpers look for a view first in the fragment on top of content_frame and then in the whole
 * activity, so drawer items and form fields are reached the same way. Each tap runs the looper
 * until the view exists, so no test needs a fixed delay. Sign-ups use emails made unique with
 * System.nanoTime, and restore mails are counted through files in a directory.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import it.calbenia.audia.fragment.CouponPagerFragment;
import it.calbenia.audia.fragment.HomeFragment;
import it.calbenia.audia.fragment.LoginFragment;
import it.calbenia.audia.fragment.RegistrationFragment;
import it.calbenia.audia.fragment.RestorePasswordFragment;

/** The account jobs: log in and out, register, restore a password. */
public class AccountTest extends AppHelper {
    /**
     * The seeded account, used for login, for the taken-email registration and for the password
     * restore.
     */
    static final String MARIO = "mario.rossi@example.com";

    @Test
    public void logInOpensMyCouponsAndLogOutGoesHome() {
        startApp();
        tap(R.id.item_user);
        type(R.id.edittext_username, "mario.rossi");
        tap(R.id.button_login);
        // The invalid-email dialog is expected at once after the tap, with no waiting for a
        // result.
        assertEquals(s(R.string.login_invalid_email), dialog());
        type(R.id.edittext_username, MARIO);
        type(R.id.edittext_password, "Wrong1234");
        tap(R.id.button_login);
        // The wrong password is refused only after the login attempt runs, so this polls for the
        // error dialog.
        waitFor(() -> dialog().equals(s(R.string.login_error)));
        type(R.id.edittext_password, "Password1");
        tap(R.id.button_login);
        // Waiting also for the pager view to be shown makes sure the coupons screen is laid out
        // before its title and the drawer are read.
        waitFor(() -> top() instanceof CouponPagerFragment && view(R.id.couponLinearPager).isShown());
        // Read after a pause and resume, so it checks the title restored from the fragment's
        // action bar, not only the one set on the first show.
        assertEquals(s(R.string.lbl_my_coupon), titleAfterResume());
        // The drawer's user item shows the full name while logged in and goes back to the generic
        // label after logout.
        assertEquals("Mario Rossi", text(R.id.txtItemUser));
        tap(R.id.item_user);
        tap(R.id.button_logout);
        waitFor(() -> top() instanceof HomeFragment);
        assertEquals(s(R.string.lbl_user), text(R.id.txtItemUser));
    }

    @Test
    public void facebookSignInIsRefused() {
        startApp();
        tap(R.id.item_user);
        tap(R.id.button_facebook);
        // The refusal is a toast, not a dialog, so the latest toast's text is polled.
        waitFor(() -> "Facebook sign-in is not available here".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void registrationChecksEachFieldInOrderThenSignsUp() {
        startApp();
        tap(R.id.item_user);
        tap(R.id.button_registration);
        waitFor(() -> top() instanceof RegistrationFragment);
        assertEquals(s(R.string.login_registration), titleAfterResume());
        // The arrays are parallel: field i gets wrong[i], the tap must show shown[i], then the
        // field is set to right[i], so each check is reached only once every earlier field is
        // valid.
        int[] fields = {R.id.edittext_firstname, R.id.edittext_lastname, R.id.edittext_email,
                R.id.edittext_password, R.id.edittext_confirm_password};
        // For example at i = 2 both names already hold valid values and the email lacks an at
        // sign, so the invalid-email dialog must be the one shown.
        String[] wrong = {"", "", "anna.neri", "short", "Password2"};
        // The nanoTime suffix makes each run sign up a new account.
        String[] right = {"Anna", "Neri", "anna" + System.nanoTime() + "@example.com", "Password1", "Password1"};
        // Empty names give the required-field dialog, which dialog() and required() both render as
        // title, colon, message.
        String[] shown = {required(R.string.login_hint_firstname), required(R.string.login_hint_lastname),
                s(R.string.login_invalid_email), s(R.string.login_stronger_password),
                s(R.string.login_passwords_not_match)};
        for (int i = 0; i < fields.length; i++) {
            type(fields[i], wrong[i]);
            tap(R.id.button_register);
            assertEquals(shown[i], dialog());
            type(fields[i], right[i]);
        }
        // A plain click, not tap, so the looper does not run and the sign-up's result cannot have
        // been delivered yet.
        view(R.id.button_register).performClick();
        // The current user has no object id yet, which shows the click returned without waiting
        // for the sign-up.
        assertNull("the click waited for the sign-up", ParseUser.getCurrentUser().getObjectId());
        waitFor(() -> top() instanceof CouponPagerFragment);
        assertEquals("Anna Neri", text(R.id.txtItemUser));
    }

    @Test
    public void registrationWithATakenEmailSaysAlreadyRegistered() {
        register("Mario", "Bis", MARIO);
        // The failure dialog is found by its fragment tag before its title is compared.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        assertEquals(s(R.string.login_registered), dialog());
        assertTrue(top() instanceof RegistrationFragment);
        // No one is logged in after the failure, so the drawer keeps the generic label.
        assertEquals(s(R.string.lbl_user), text(R.id.txtItemUser));
    }

    @Test
    public void registrationWithAnEmailInUseSaysWhy() throws Exception {
        // The account is made directly on the backend with another username and then logged out,
        // so the app's sign-up collides only on the email.
        String email = "anna" + System.nanoTime() + "@example.com";
        ParseUser other = new ParseUser();
        other.setUsername("fb" + System.nanoTime());
        other.setEmail(email);
        other.setPassword("Password1");
        other.signUp();
        ParseUser.logOut();
        register("Anna", "Neri", email);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        // The backend's own message is shown as the dialog's message.
        assertEquals("Account already exists for this email address.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(top() instanceof RegistrationFragment);
    }

    @Test
    public void restorePasswordMailsTheUser() {
        // Counted before starting, so only a mail sent by this restore raises the count.
        int before = mailsTo(MARIO);
        startApp();
        tap(R.id.item_user);
        tap(R.id.button_forgot_password);
        waitFor(() -> top() instanceof RestorePasswordFragment);
        assertEquals(s(R.string.lbl_restore_password), titleAfterResume());
        type(R.id.edittext_username, "mario");
        tap(R.id.button_send);
        assertEquals(s(R.string.login_invalid_email), dialog());
        type(R.id.edittext_username, MARIO);
        tap(R.id.button_send);
        // Success shows the check-your-mail dialog and goes back to the login screen.
        waitFor(() -> dialog().equals(s(R.string.restore_password_dialog_check_title))
                && top() instanceof LoginFragment);
        // The mail is written outside the app, so its file is polled for.
        waitFor(() -> mailsTo(MARIO) > before);
    }

    /** Starts the app and sends the registration form filled with a valid password. */
    private void register(String firstName, String lastName, String email) {
        startApp();
        tap(R.id.item_user);
        tap(R.id.button_registration);
        type(R.id.edittext_firstname, firstName);
        type(R.id.edittext_lastname, lastName);
        type(R.id.edittext_email, email);
        type(R.id.edittext_password, "Password1");
        type(R.id.edittext_confirm_password, "Password1");
        tap(R.id.button_register);
    }

    private String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds the text that dialog() returns for a required field: the dialog title, a colon, then
     * the message formatted with that field's hint.
     */
    private String required(int field) {
        return s(R.string.login_field_required) + ": "
                + RuntimeEnvironment.getApplication().getString(R.string.login_field_required_message, s(field));
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view with that id in the screen on top, else in the drawer menu. */
    private View view(int id) {
        // Drawer items such as item_user are not inside the top fragment, so the activity is
        // searched next.
        View v = top().getView().findViewById(id);
        return v != null ? v : activity.findViewById(id);
    }

    private void tap(int id) {
        // Waits for the view because the previous step may still be loading the screen; the final
        // waitFor with a true condition runs the looper once so the click's posted work is done
        // before the caller checks.
        waitFor(() -> view(id) != null);
        view(id).performClick();
        waitFor(() -> true);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The title of the dialog shown last, with its message when the title alone does not tell. */
    private String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog is showing, so the polled comparisons are false instead
        // of throwing.
        if (d == null || !d.isShowing()) return "";
        String title = String.valueOf(shadowOf(d).getTitle());
        // The required-field title is the same for every field, so the message is added to tell
        // which field.
        return title.equals(s(R.string.login_field_required)) ? title + ": " + shadowOf(d).getMessage() : title;
    }

    private String titleAfterResume() {
        // Pause and resume make the activity apply the top fragment's action bar again; the title
        // is then read from the custom view.
        controller.pause().resume();
        waitFor(() -> true);
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    private static int mailsTo(String email) {
        String dir = System.getenv("AUDIA_MAIL_DIR");
        // With no environment setting a fixed default directory is used; a missing directory lists
        // as null and counts zero.
        File[] files = new File(dir != null ? dir : "/tmp/audia-mail").listFiles();
        int count = 0;
        for (File f : files != null ? files : new File[0]) {
            try {
                // A file counts when its text holds the exact "to" pair with one space after the
                // colon; other spacing would not match.
                if (new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("\"to\": \"" + email + "\"")) count++;
            } catch (java.io.IOException notYetWritten) {
                // counted on the next look
            }
        }
        return count;
    }
}

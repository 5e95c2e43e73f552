/*
 * Exercises the coupon flows of a user: booking a free deal, paying for one through
 * PaymentActivity, listing the user's coupons split into active and inactive tabs, deleting one,
 * and surviving a recreation or an early exit from the list. Each test signs up a fresh user with
 * newUser before or after startApp, so coupon counts start at zero. Tests read the backend through
 * Utility (mine, getCoupon) to check what the screens did. openDeal, openPayment and tab locate
 * the deal dialog, the payment screen and the coupon tabs.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseUser;
import com.stripe.android.Stripe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import it.calbenia.audia.activity.PaymentActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.CouponListActiveFragment;
import it.calbenia.audia.fragment.CouponListNotActiveFragment;
import it.calbenia.audia.fragment.DealDetailFragment;
import it.calbenia.audia.fragment.HomeFragment;
import it.calbenia.audia.model.OfferDeal;

/** Booking, buying, listing and deleting coupons, each for a user of its own. */
public class CouponTest extends AppHelper {

    @Test
    public void bookFreeCouponNeedsLoginThenShowsInMyCoupons() throws Exception {
        startApp();
        // With nobody logged in, pressing the book button must ask for a login rather than book.
        click(openDeal("deal03"), R.id.btnSave);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accesso richiesto", shadowOf(prompt).getTitle());
        // The positive button leads to the login screen, which the next wait checks for.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> root().findViewById(R.id.button_login).isShown());

        newUser();
        // The user signed up after the app started, so the drawer is told to refresh its user part
        // before the deal is reopened.
        activity.updateMenuUser();
        View deal = openDeal("deal03").getView();
        Button save = deal.findViewById(R.id.btnSave);
        // A new user has one booking left on deal03; after the single booking the label turns to
        // the limit text and the button is disabled.
        assertEquals("Prenota (ancora 1)", save.getText().toString());
        save.performClick();
        waitFor(() -> "Limite raggiunto".equals(save.getText().toString()));
        assertFalse(save.isEnabled());
        // the booked coupon counts against the deal's 30
        assertEquals("29", ((TextView) deal.findViewById(R.id.dealDisp)).getText().toString());

        // The booked coupon's objectId is the code the list shows, so the wait looks for that
        // exact "Codice: ..." text.
        String code = Utility.getCoupon(ParseUser.getCurrentUser()).get(0).objectId;
        root().findViewById(R.id.item_coupon).performClick();
        waitFor(() -> find(tab(CouponListActiveFragment.class), "Codice: " + code) != null);
        assertNotNull(find(tab(CouponListActiveFragment.class), "Sconto 20% sulla cena"));
    }

    @Test
    public void unpaidCardIsRefusedAndCreatesNothing() throws Exception {
        newUser();
        startApp();
        DealDetailFragment deal = openDeal("deal04");
        click(deal, R.id.btnSave);
        // Robolectric only records the started intent, so the test builds the PaymentActivity
        // itself from that intent in openPayment.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PaymentActivity pay = openPayment(started);
        // Paying with empty fields fails validation on the card number, and the screen stays open.
        pay.findViewById(R.id.btnPay).performClick();
        assertEquals("Numero di carta non valido",
                String.valueOf(((EditText) pay.findViewById(R.id.cardNumber)).getError()));
        assertFalse(pay.isFinishing());

        fillCard(pay);
        pay.findViewById(R.id.btnPay).performClick();
        waitFor(pay::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pagamento non riuscito"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // Hands the cancelled result back to the main activity, which must then close the deal
        // dialog and create no coupon.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dealDetail") == null);
        assertEquals(0, mine("deal04"));
    }

    @Test
    public void paidCardCreatesTheChosenQuantity() throws Exception {
        newUser();
        startApp();
        click(openDeal("deal10"), R.id.btnSave);
        Intent started = shadowOf(activity).getNextStartedActivity();
        PaymentActivity pay = openPayment(started);
        ((Spinner) pay.findViewById(R.id.quantity)).setSelection(1);
        fillCard(pay);
        // Stripe.paid is reset in finally even if the wait fails, so later tests such as the
        // unpaid one find it false.
        Stripe.paid = true;
        try {
            pay.findViewById(R.id.btnPay).performClick();
            waitFor(pay::isFinishing);
        } finally {
            Stripe.paid = false;
        }
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The payment result carries extra "result" equal to 1 even though two coupons were
        // bought.
        assertEquals(1, result.getIntExtra("result", 0));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        waitFor(() -> "Acquisto completato".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Waiting for at least two and then asserting exactly two after a second's sleep catches a
        // late extra coupon.
        waitFor(() -> mine("deal10") >= 2);
        Thread.sleep(1000);
        assertEquals(2, mine("deal10"));
    }

    @Test
    public void myCouponsSplitByStateAndActiveOnesCanBeDeleted() throws Exception {
        newUser();
        startApp();
        // deal09 lands in the active tab and deal06, an expired deal, lands only in the inactive
        // tab under "Scaduti".
        saveCoupon("deal09");
        saveCoupon("deal06");
        root().findViewById(R.id.item_coupon).performClick();
        waitFor(() -> find(tab(CouponListActiveFragment.class), "Settimana di prova gratuita") != null);
        assertNull(find(tab(CouponListActiveFragment.class), "Saldi di fine stagione"));
        View inactive = tab(CouponListNotActiveFragment.class);
        assertNotNull(find(inactive, "Scaduti"));
        assertNotNull(find(inactive, "Saldi di fine stagione"));

        // Enters select mode, checks the first active row and deletes it; each tap re-fetches its
        // view through the Callable and waits until it is shown.
        tap(() -> root().findViewById(R.id.menu_select));
        tap(() -> ((ListView) tab(CouponListActiveFragment.class).findViewById(R.id.couponList))
                .getChildAt(0).findViewById(R.id.couponCheckbox));
        tap(() -> root().findViewById(R.id.menu_delete));
        waitFor(() -> find(tab(CouponListActiveFragment.class), "Non hai coupon attivi") != null);
        // The deletion must reach the backend, not just the list.
        assertEquals(0, mine("deal09"));
    }

    @Test
    public void myCouponsOutliveARecreation() throws Exception {
        newUser();
        startApp();
        root().findViewById(R.id.item_coupon).performClick();
        waitFor(() -> tab(CouponListActiveFragment.class).isShown());
        // After recreate the old activity is gone, so activity is reassigned and helpers that read
        // it see the new instance.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> tab(CouponListActiveFragment.class).isShown());
    }

    @Test
    public void leavingMyCouponsWhileTheyLoad() throws Exception {
        newUser();
        startApp();
        // Opening the coupon list and going home at once leaves its load running after the list is
        // gone.
        root().findViewById(R.id.item_coupon).performClick();
        root().findViewById(R.id.item_home).performClick();
        AtomicBoolean loaded = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submit order, so once this task has run,
        // tasks queued before it have also run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitFor(loaded::get);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    /** Signs up a new user, who becomes the current one. */
    private static void newUser() throws Exception {
        // nanoTime makes the address unique, so each call signs up a new account with no coupons.
        String email = "coupon" + System.nanoTime() + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("Password1");
        user.signUp();
    }

    /** Shows a deal's dialog as the app's lists do, once it has loaded. */
    private DealDetailFragment openDeal(String dealId) {
        // The "dealDetail" tag is the one the unpaid test waits to disappear after the cancelled
        // payment.
        DealDetailFragment deal = DealDetailFragment.newInstance(activity, dealId, true);
        deal.show(activity.getSupportFragmentManager(), "dealDetail");
        // The dialog's content is only ready once deal_detail becomes VISIBLE, which the caller
        // relies on before clicking.
        waitFor(() -> deal.getView().findViewById(R.id.deal_detail).getVisibility() == View.VISIBLE);
        return deal;
    }

    private static void click(DealDetailFragment deal, int id) {
        deal.getView().findViewById(id).performClick();
    }

    private PaymentActivity openPayment(Intent started) {
        // Fails early if the book button started anything other than PaymentActivity.
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
        // Returns only after btnPay is enabled, so the caller's clicks are not lost.
        waitFor(() -> pay.findViewById(R.id.btnPay).isEnabled());
        return pay;
    }

    private static void fillCard(PaymentActivity pay) {
        ((EditText) pay.findViewById(R.id.cardNumber)).setText("4242424242424242");
        ((EditText) pay.findViewById(R.id.expMonth)).setText("12");
        ((EditText) pay.findViewById(R.id.expYear)).setText(
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        ((EditText) pay.findViewById(R.id.cvc)).setText("123");
    }

    /** The current user's coupons for a deal, as the backend counts them. */
    private static int mine(String dealId) {
        // Counts through the backend for the current user, so it sees coupons regardless of what
        // the screens show.
        return Utility.checkCoupon(Utility.getDealById(dealId)).numberOfCouponsBoughtByMe;
    }

    private void saveCoupon(String dealId) {
        // Tri-state flag in an array so the anonymous callback can write it: 0 pending, 1
        // complete, -1 failed; the wait ends on either outcome and the assert then demands
        // success.
        final int[] done = {0};
        OfferDeal offer = Utility.getOfferDealById(dealId);
        Utility.saveCoupon(offer.deal, offer.dealer, new Utility.ParseInterface() {
            public void onComplete(String operation) {
                done[0] = 1;
            }

            public void onFailure(String operation) {
                done[0] = -1;
            }
        });
        waitFor(() -> done[0] != 0);
        assertEquals(1, done[0]);
    }

    /** Clicks a view once it shows. */
    private void tap(Callable<View> view) throws Exception {
        // The Callable is called twice, once to wait and once to click, so a view replaced between
        // the two calls is still found.
        waitFor(() -> view.call().isShown());
        view.call().performClick();
    }

    /** The view of one tab of my coupons. */
    private View tab(Class<? extends Fragment> type) {
        // The coupon pager is whatever sits in content_frame; its tabs are its child fragments,
        // and null is returned if no child has the given type.
        Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment child : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) return child.getView();
        }
        return null;
    }
}

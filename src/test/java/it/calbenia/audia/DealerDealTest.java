/*
 * Exercises the dealer page and the deal dialog opened from it on a tall screen. openDealer adds
 * dealer01's DealerDetailFragment and waits for its list; confirm taps a row, answers its confirm
 * dialog and returns the intent it started. The tests check the row texts and the call,
 * navigation, web and mail intents, that a deal row opens its own deal, that a reload does not
 * duplicate rows, that an unknown dealer ends with an error toast, and that a refresh does not
 * crash the rotating banner. showDeal, dealText and dealView find the deal dialog by its
 * "dealDetail" tag.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.fragment.DealDetailFragment;
import it.calbenia.audia.fragment.DealerDetailFragment;

/** A tall screen, so that every row of the dealer page is laid out. */
@Config(qualifiers = "h1200dp")
public class DealerDealTest extends AppHelper {

    /** Opens Pizzeria Da Gino's page as the app does and waits for its rows. */
    private ListView openDealer() {
        startApp();
        activity.addContent(DealerDetailFragment.newInstance(activity, "dealer01"));
        // More than two rows means the list holds more than its first rows, with contact rows
        // still possibly arriving later.
        waitFor(() -> root().findViewById(R.id.dealerDetailList).getVisibility() == View.VISIBLE
                && ((ListView) root().findViewById(R.id.dealerDetailList)).getAdapter().getCount() > 2);
        return (ListView) root().findViewById(R.id.dealerDetailList);
    }

    /** Taps a row, checks the confirm dialog's question, answers yes and returns the started intent. */
    private Intent confirm(ListView list, int position, String question) {
        // Clicks by position with a null view, so only the list's item click listener runs.
        list.performItemClick(null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's handler run before the started intent is read;
        // without it the intent could still be missing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dealerPageShowsDealsAndContactRowsThatAskBeforeActing() {
        ListView list = openDealer();
        waitFor(() -> find(list, "info@dagino.example.com") != null);
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals("Pizzeria Da Gino", title.getText().toString());
        assertEquals("[Offerte, Menu Pizza E Bibita, Pizza Margherita Omaggio, Informazioni, Via dei Serpenti 12, Roma, "
                + "06 1234567, www.dagino.example.com, info@dagino.example.com]", texts(list).toString());
        Intent call = confirm(list, 4, "Vuoi chiamare questo numero?");
        // Action and data are joined into one string so a failure shows both at once.
        assertEquals(Intent.ACTION_CALL + " tel:06 1234567", call.getAction() + " " + call.getData());
        Intent go = confirm(list, 3, "Vuoi avviare la navigazione?");
        assertEquals("http://maps.google.com/maps?daddr=41.903,12.499", go.getDataString());
        Intent web = confirm(list, 5, "Vuoi aprire il sito web?");
        assertEquals(Intent.ACTION_VIEW + " http://www.dagino.example.com", web.getAction() + " " + web.getData());
        Intent mail = confirm(list, 6, "Vuoi inviare una email?");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@dagino.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void dealRowOpensThatDealNotTheDealersFirst() {
        // The dealer's own list holds deal01 first; the page lists deal02 ("Menu ...") first.
        openDealer().performItemClick(null, 1, 1);
        waitFor(() -> dealView(R.id.deal_detail).isShown());
        assertEquals("Menu pizza e bibita", dealText(R.id.dealTitle));
    }

    @Test
    public void reloadingTheDealerPageDoesNotRepeatItsRows() {
        ListView list = openDealer();
        int rows = list.getAdapter().getCount();
        // The observer flags the adapter's change notice, which tells the test the reload has
        // reached the list.
        boolean[] reloaded = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        // Cycling the lifecycle makes the page load again; the row count must then match the count
        // before.
        controller.pause().stop().start().resume();
        waitFor(() -> reloaded[0]);
        assertEquals(rows, list.getAdapter().getCount());
    }

    @Test
    public void dealerThatCannotBeFetchedEndsItsLoadingWithAnError() {
        startApp();
        activity.addContent(DealerDetailFragment.newInstance(activity, "nosuchdealer"));
        // The progress bar going GONE marks the end of the failed load, after which the latest
        // toast must be the retrieval error.
        waitFor(() -> page().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.problems_retrieving_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerRotatesOnWhileARefreshReloadsTheDealer() throws Exception {
        openDealer();
        waitFor(() -> page().findViewById(R.id.bannerContainer).isShown());
        // The refresh event reloads the dealer while the banner keeps rotating.
        EventBus.getDefault().post(activity.new PushReceivedRefershContentDealer());
        CountDownLatch held = holdBackgroundTasks();
        // The latch is counted down only after crashWithin(6000) returns, and the test passes only
        // if it returns null.
        Throwable crash = crashWithin(6000);
        held.countDown();
        assertNull(crash);
    }

    private View page() {
        // Returns the view of whatever fragment is in content_frame, the dealer page here.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void dealDialogShowsStockAndItsButtonStateBookableOrExpired() throws Exception {
        // a user holding none of deal01's coupons (the seed gives the merchant none): 2 of 2 left
        ParseUser.logIn("merchant@example.com", "Password1");
        startApp();
        showDeal("deal01");
        assertEquals("Pizza margherita omaggio", dealText(R.id.dealTitle));
        // the end date 2035-12-31 (midnight UTC) as dd/MM/yyyy in the device's time zone
        assertTrue(dealText(R.id.dealValidity).matches("(31|30)/12/2035|01/01/2036"));
        // The exact stock can change between runs, so only the range 1 to 50 is checked.
        int left = Integer.parseInt(dealText(R.id.dealDisp));
        assertTrue(left > 0 && left <= 50);
        assertEquals("Prenota (ancora 2)", dealText(R.id.btnSave));
        assertTrue(dealView(R.id.btnSave).isEnabled());
        ((DealDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("dealDetail")).dismiss();
        showDeal("deal06");
        assertEquals("Saldi di fine stagione", dealText(R.id.dealTitle));
        // For an expired deal the button shows the expired text and is disabled.
        assertEquals("Offerta scaduta", dealText(R.id.btnSave));
        assertFalse(dealView(R.id.btnSave).isEnabled());
    }

    /** Shows a deal's dialog as the app does and waits until it is loaded. */
    private void showDeal(String id) {
        DealDetailFragment.newInstance(activity, id, true).show(activity.getSupportFragmentManager(), "dealDetail");
        // Visibility alone is not enough; the title must also be filled before the tests read the
        // texts.
        waitFor(() -> dealView(R.id.deal_detail).isShown() && !dealText(R.id.dealTitle).isEmpty());
    }

    private String dealText(int id) {
        return ((TextView) dealView(id)).getText().toString();
    }

    private View dealView(int id) {
        // Both showDeal and the tests look up the dialog by the "dealDetail" tag, so only one such
        // dialog can be open at a time.
        return activity.getSupportFragmentManager().findFragmentByTag("dealDetail").getView().findViewById(id);
    }
}

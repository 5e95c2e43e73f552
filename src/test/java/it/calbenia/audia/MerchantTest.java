/*
 * Exercises what the merchant account sees: the drawer entry hidden from an ordinary user, the
 * deal list with coupon counts in each title, a deal's coupon pager, and that pager's accept,
 * reject and sort actions. Coupons are booked straight through Utility.saveCoupon by the user in
 * turn logged in, then openDeals logs in as the merchant to inspect them. list, names and row read
 * one tab of the pager, and menu fires options items as the action bar would. The pager tabs are
 * used as 0 for coupons waiting, 1 for accepted ones and 2 for removed ones.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.CouponDealListFragment;
import it.calbenia.audia.fragment.DealerDetailFragment;
import it.calbenia.audia.fragment.MerchantCouponPagerFragment;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Dealer;

/** The merchant's jobs: its menu entry, its deals with their coupon counts, and a deal's coupons. */
public class MerchantTest extends AppHelper {
    /**
     * MARIO is an ordinary user; PIZZA and MENU are deal titles, which the merchant's list shows
     * followed by " (count)".
     */
    static final String MARIO = "mario.rossi@example.com";
    static final String PIZZA = "Pizza margherita omaggio";
    static final String MENU = "Menu pizza e bibita";

    @Test
    public void merchantEntryStaysHiddenFromOtherUsers() throws Exception {
        ParseUser.logIn(MARIO, "Password1");
        startApp();
        waitFor(() -> "Mario Rossi".equals(((TextView) activity.findViewById(R.id.txtItemUser)).getText().toString()));
        AtomicBoolean roleChecked = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in submit order, so this task running means tasks queued
        // before it, such as the role check, have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> roleChecked.set(true));
        waitFor(roleChecked::get);
        waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.item_coupon_merchant).getVisibility());
    }

    @Test
    public void merchantSeesCouponCountsAndOpensOwnDealerPage() throws Exception {
        ParseUser.logIn(MARIO, "Password1");
        // The count is taken before booking, so the expected label is before plus one: with 3
        // coupons already, the row must read "Pizza margherita omaggio (4)".
        int before = ParseQuery.getQuery("Coupon")
                .whereEqualTo("deal", ParseObject.createWithoutData("Deal", "deal01")).count();
        saveCoupon("deal01");
        openDeals();
        waitFor(() -> find(root(), PIZZA + " (" + (before + 1) + ")") != null);
        menu(R.id.coupon_dealer_menu_open_detail);
        waitFor(() -> top() instanceof DealerDetailFragment && "Pizzeria Da Gino".equals(title()));
    }

    @Test
    public void merchantAcceptsAndRejectsTheCouponsOfADeal() throws Exception {
        // The new user books two coupons, then openDeal logs in as the merchant to see them.
        String name = newUser("Test");
        saveCoupon("deal01");
        saveCoupon("deal01");
        openDeal(PIZZA);
        assertEquals(PIZZA, title());
        assertEquals(2, Collections.frequency(names(0), name));
        // Accepting one coupon moves it to tab 1, leaving one of the two in tab 0.
        row(0, name).findViewById(R.id.couponButtonAccept).performClick();
        waitFor(() -> names(1).contains(name));
        assertEquals(1, Collections.frequency(names(0), name));
        menu(R.id.menu_select);
        // row searches only laid-out children, so the checkbox clicked is on a visible row holding
        // the name.
        row(0, name).findViewById(R.id.couponCheckbox).performClick();
        menu(R.id.menu_delete);
        waitFor(() -> names(2).contains(name));
        assertFalse(names(0).contains(name));
    }

    @Test
    public void merchantSortsAcceptedCouponsByName() throws Exception {
        ParseUser.logIn(MARIO, "Password1");
        saveCoupon("deal02");
        String name = newUser("Aldo");
        saveCoupon("deal02");
        ParseUser.logIn("merchant@example.com", "Password1");
        // As merchant, sets every coupon of deal02 with status 0 to status 1, so both users'
        // coupons appear in tab 1.
        for (Coupon coupon : Utility.getCouponByDeal(Utility.getDealById("deal02"))) {
            if (coupon.statusNumber == 0) Utility.updateCoupon(coupon.objectId, 1);
        }
        openDeal(MENU);
        list(1);
        menu(R.id.menu_sort_item_name_desc);
        List<String> desc = names(1);
        // Descending puts "Mario Rossi" before the "Aldo U..." name, since M sorts after A;
        // indexOf >= 0 also proves Mario's row is present.
        assertTrue(desc.toString(), desc.indexOf("Mario Rossi") >= 0 && desc.indexOf("Mario Rossi") < desc.indexOf(name));
        menu(R.id.menu_sort_item_name_asc);
        List<String> asc = names(1);
        assertTrue(asc.toString(), asc.indexOf(name) < asc.indexOf("Mario Rossi"));
    }

    @Test
    public void aDealsCouponsOutliveARecreation() throws Exception {
        openDeal(PIZZA);
        controller.recreate();
        activity = controller.get();
        // The list must belong to the recreated activity's window, not the destroyed one, and tab
        // 1 must exist too.
        waitFor(() -> list(0).getRootView() == root() && list(1) != null);
    }

    @Test
    public void leavingADealsCouponsWhileTheyLoad() throws Exception {
        openDeals();
        waitFor(() -> find(root(), PIZZA + " (") != null);
        ((View) find(root(), PIZZA + " (").getParent()).performClick();
        activity.onBackPressed();
        AtomicBoolean loaded = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitFor(loaded::get);
        waitFor(() -> top() instanceof CouponDealListFragment);
    }

    /** Signs up a new user, who becomes the current one; returns the name the merchant sees. */
    private String newUser(String firstName) throws Exception {
        // nanoTime makes the last name, and so the username, unique per call; the returned "first
        // last" is the text the merchant's rows show.
        String lastName = "U" + System.nanoTime();
        ParseUser user = new ParseUser();
        user.setUsername(lastName.toLowerCase() + "@example.com");
        user.setPassword("Password1");
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.signUp();
        return firstName + " " + lastName;
    }

    /** Books a coupon of the dealer01's deal as the current user, as the deal dialog does. */
    private void saveCoupon(String dealId) {
        // Only the objectId is set on the Dealer passed to saveCoupon.
        Dealer dealer = new Dealer();
        dealer.objectId = "dealer01";
        AtomicInteger saved = new AtomicInteger();
        Utility.saveCoupon(Utility.getDealById(dealId), dealer, new Utility.ParseInterface() {
            public void onComplete(String operation) {
                saved.incrementAndGet();
            }

            public void onFailure(String operation) {
                fail(operation);
            }
        });
        // The callback counts completions, and the wait requires exactly one; a failure calls fail
        // instead.
        waitFor(() -> saved.get() == 1);
    }

    /** Logs in as the merchant and opens the merchant's deal list from the drawer. */
    private void openDeals() throws Exception {
        ParseUser.logIn("merchant@example.com", "Password1");
        startApp();
        View entry = activity.findViewById(R.id.item_coupon_merchant);
        // The merchant entry is shown only after the app has settled the role, so the click waits
        // for VISIBLE.
        waitFor(() -> entry.getVisibility() == View.VISIBLE);
        entry.performClick();
    }

    private void openDeal(String title) throws Exception {
        openDeals();
        waitFor(() -> find(root(), title + " (") != null);
        ((View) find(root(), title + " (").getParent()).performClick();
        // The wait ends only when the pager is on top and its first tab's list exists.
        waitFor(() -> top() instanceof MerchantCouponPagerFragment && list(0) != null);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** Shows the tab of the merchant's coupon pager and returns its list. */
    private ListView list(int tab) {
        ((ViewPager) top().getView().findViewById(R.id.pager)).setCurrentItem(tab);
        waitFor(() -> true);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds the page for the tab just selected.
        Fragment page = top().getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return (ListView) page.getView().findViewById(R.id.couponList);
    }

    /** The user names of the tab's rows, in the list's order. */
    private List<String> names(int tab) {
        ListView list = list(tab);
        List<String> names = new ArrayList<>();
        // Rows are built through the adapter rather than read from children, so rows off screen
        // count too; a list that is not VISIBLE yields an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.couponUser)).getText().toString());
        }
        return names;
    }

    private View row(int tab, String name) {
        ListView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        // The error lists the row texts so a failure shows what the tab held.
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** Picks an item of the options menu as the action bar shows it now. */
    private void menu(int id) {
        // The popup stands in for the action bar menu; its clicks go to the activity's
        // onOptionsItemSelected.
        PopupMenu popup = new PopupMenu(activity, root());
        popup.setOnMenuItemClickListener(activity::onOptionsItemSelected);
        activity.onPrepareOptionsMenu(popup.getMenu());
        // The item must be present in the menu as onPrepareOptionsMenu leaves it, so an item
        // hidden in the current mode fails here.
        assertNotNull(popup.getMenu().findItem(id));
        popup.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }
}

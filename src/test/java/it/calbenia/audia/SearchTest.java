/*
 * Robolectric tests of the search screen opened from the drawer, plus checks of Utility's backend
 * queries against seeded data. Most tests go through search(), which opens the screen and fires
 * the keyboard's search key on the action bar field. Results are read back from resultsList with
 * texts() and find(). title() and top() read the action bar's title and the fragment in
 * content_frame. The recreation test swaps activity for the one the controller rebuilds.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseGeoPoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.SearchWithoutCategoriesFragment;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.Offer;
import it.calbenia.audia.model.OfferDeal;

public class SearchTest extends AppHelper {

    /** Opens Search from the drawer and presses the keyboard's search key on its field. */
    private ListView search(String typed) {
        startApp();
        root().findViewById(R.id.item_search).performClick();
        // Both conditions are needed, because the field is taken from the action bar's custom view
        // and must be an EditText before the cast below.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof SearchWithoutCategoriesFragment && activity.getSupportActionBar().getCustomView() instanceof EditText);
        EditText field = (EditText) activity.getSupportActionBar().getCustomView();
        // Null leaves the field untouched, which the empty-search test relies on.
        if (typed != null) field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns at once without waiting for results; callers poll the list themselves.
        return (ListView) root().findViewById(R.id.resultsList);
    }

    private String title() {
        // Looks up R.id.title inside whatever custom view the action bar holds at the time of the
        // call, so it also works after a result has been opened.
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void textSearchListsVisibleDealersAndDealsAndOpensTheDealer() {
        // A search with no matches comes first, so the second search must also hide the not-found
        // text (checked below).
        search("zzzz");
        View notFound = root().findViewById(R.id.txtResultsSearchNotFound);
        waitFor(notFound::isShown);
        EditText field = (EditText) activity.getSupportActionBar().getCustomView();
        field.setText("pizza");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) root().findViewById(R.id.resultsList);
        waitFor(() -> find(list, "Pizzeria Da Gino") != null);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Pizza margherita omaggio") && shown.contains("Menu pizza e bibita"));
        // Checked on the joined row texts, so the name must appear in no row at all.
        assertFalse(shown.toString().contains("Pizzeria Chiusa"));
        assertFalse(notFound.isShown());
        // Clicks position 0 with no view; the opened title proves that Pizzeria Da Gino is the
        // first row.
        list.performItemClick(null, 0, 0);
        waitFor(() -> "Pizzeria Da Gino".equals(title()) && find(root(), "forno a legna dal 1970") != null);
    }

    @Test
    public void searchKeyOnUntouchedFieldSearchesEverything() {
        ListView list = search(null);
        // an empty search matches every tag: the nearest dealer, whose tags lack "pizza", is listed
        waitFor(() -> list.isShown() && find(list, "Caffè del Centro") != null);
        assertFalse(root().findViewById(R.id.txtResultsSearchNotFound).isShown());
    }

    @Test
    public void bannersRotateOnWhileALocationEventReloadsThem() throws Exception {
        startApp();
        root().findViewById(R.id.item_search).performClick();
        waitFor(() -> top() instanceof SearchWithoutCategoriesFragment
                && top().getView().findViewById(R.id.bannerContainer).isShown());
        // The latch is released only after the six-second watch, so the reload that the event
        // starts cannot finish while the banners rotate. It is released before the assert, so held
        // tasks are not left blocked if the assert fails.
        CountDownLatch held = holdBackgroundTasks();
        // CenterPinOnMyLocation is an inner class of the activity, hence the qualified new.
        EventBus.getDefault().post(activity.new CenterPinOnMyLocation());
        Throwable crash = crashWithin(6000);
        held.countDown();
        assertNull(crash);
    }

    @Test
    public void searchScreenComesBackWhenTheActivityIsRecreated() {
        startApp();
        root().findViewById(R.id.item_search).performClick();
        waitFor(() -> top() instanceof SearchWithoutCategoriesFragment);
        controller.recreate();
        // recreate() builds a new activity; without this reassignment top() and root() would still
        // read the old, destroyed one.
        activity = controller.get();
        // A non-null view shows that the restored fragment has also built its layout.
        waitFor(() -> top() instanceof SearchWithoutCategoriesFragment && top().getView() != null);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void backendGivesSeededCategoriesOffersAndDealWithItsDealer() {
        startApp();
        ParseGeoPoint centre = new ParseGeoPoint(41.9, 12.5);
        List<String> titles = new ArrayList<>();
        for (MacroCategory macro : Utility.getMacrocategoriesAndOffers(centre, 100)) {
            // Each entry is the macro title followed by its offer list, for example "Tempo libero"
            // + [Cinema Lux] gives "Tempo libero[Cinema Lux]".
            titles.add(macro.title + offerTitles(macro));
        }
        assertEquals("[Tempo libero[Cinema Lux], Benessere[Massaggio rilassante], "
                + "Shopping[Boutique Eleganza, Buono libro], "
                + "Ristorazione[Margherita omaggio, Trattoria Roma Antica]]", titles.toString());
        // In this query Ristorazione comes first, although it comes last in the combined query
        // above.
        MacroCategory food = Utility.getOnlyMacrocategories(centre, 100).get(0);
        assertEquals("Ristorazione", food.title);
        assertEquals("#D32F2F", food.color);
        assertEquals("[Margherita omaggio, Trattoria Roma Antica]",
                offerTitles(Utility.getOffersByMacroCategory(centre, 100, food)).toString());
        // One id lookup yields the deal, its dealer and its category together.
        OfferDeal found = Utility.getOfferDealById("deal03");
        assertEquals("Sconto 20% sulla cena", found.deal.title);
        assertEquals("Trattoria Roma Antica", found.dealer.title);
        assertEquals("Ristoranti", found.category.title);
    }

    /**
     * Keeps the order of macro.offers, which the string comparisons above depend on.
     */
    private static List<String> offerTitles(MacroCategory macro) {
        List<String> out = new ArrayList<>();
        for (Offer offer : macro.offers) out.add(offer.title);
        return out;
    }
}

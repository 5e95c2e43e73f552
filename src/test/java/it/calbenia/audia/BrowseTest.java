/*
 * Browsing tests against the seeded dealers, deals and categories. Each starts the app, reaches a
 * screen by tapping as a user would or by calling switchContent, addContent or replaceContent
 * directly, then polls with waitFor until given texts are visible. Views are found by their text,
 * and rows or containers are tapped by climbing to an ancestor with a given id or by list
 * position. Maps are checked through the markers of the MapView, banners through one pixel's
 * colour, links through the next started activity. settle drains AsyncTask's serial queue twice so
 * tasks started by finished tasks also complete; the carousel tests pause the Choreographer before
 * starting.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import it.calbenia.audia.fragment.AroundFragment;
import it.calbenia.audia.fragment.DealListFragment;
import it.calbenia.audia.fragment.DealerDetailFragment;
import it.calbenia.audia.fragment.DealerListFragment;
import it.calbenia.audia.fragment.LoginFragment;
import it.calbenia.audia.fragment.OffersFragment;
import it.calbenia.audia.fragment.SearchFragment;
import it.calbenia.audia.model.MacroCategory;

import it.calbenia.audia.core.Utility;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.OfferDealer;

/** Browsing: Home, its map, offers, banners, the offers screen with its places, deal and dealer lists. */
public class BrowseTest extends AppHelper {

    @Test
    public void homeShowsMacroCategoriesWithNearbyOffers() {
        startApp();
        // Both the macro category and its offer come from background loading, so both are awaited.
        waitFor(() -> find(root(), "Ristorazione") != null && find(root(), "Margherita omaggio") != null);
        // contains needs an exact visible text, unlike find's substring match.
        assertTrue(texts(root()).contains("Shopping"));
        assertTrue(texts(root()).contains("Buono libro"));
    }

    @Test
    public void homeRowBoundOnANewViewSlidesItsOffers() {
        startApp();
        waitFor(() -> find(root(), "Margherita omaggio") != null);
        ListView list = root().findViewById(R.id.categoryList);
        int food = 0;
        while (!"Ristorazione".equals(((MacroCategory) list.getAdapter().getItem(food)).title)) food++;
        // as when the list rebinds a position to a recycled row: that row's pager slides
        ViewPager pager = list.getAdapter().getView(food, null, list).findViewById(R.id.pager);
        // Even that fresh row's pager must slide to its second page.
        waitFor(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void locationIsReadOnlyWhileConnectedAndPermitted() {
        startApp();
        // Right after start-up the activity holds the faked fix.
        assertEquals(41.9, activity.getMyLocationAndUpdateit().getLatitude(), 1e-9);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(45.4);
        // Longitude is left unset; only latitude is compared.
        moved.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With permission denied the moved fix must not be read, so the old latitude stays.
        shadowOf(activity.getApplication()).denyPermissions(location);
        assertEquals(41.9, activity.getMyLocationAndUpdateit().getLatitude(), 1e-9);
        shadowOf(activity.getApplication()).grantPermissions(location);
        controller.pause().stop();
        // While stopped the fix is not read either, even with permission granted again.
        assertEquals(41.9, activity.getMyLocationAndUpdateit().getLatitude(), 1e-9);
        controller.start().resume();
        // After start and resume the new fix is read, which may take looper rounds, so it is
        // polled.
        waitFor(() -> activity.getMyLocationAndUpdateit().getLatitude() == 45.4);
    }

    @Test
    public void homeMapPinsTheMacroCategoryDealersAndOpensOne() {
        startApp();
        waitFor(() -> find(root(), "Ristorazione") != null);
        // Opens the map through the options item, as the action bar would.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_map));
        GoogleMap map = map();
        // pins() sorts the titles, so the order of marker creation does not matter.
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals(Arrays.asList("Caffè del Centro", "Pizzeria Da Gino", "Trattoria Roma Antica"), pins(map));
        // An info window click opens that dealer's page, checked through one of its deals.
        map.performInfoWindowClick(map.getMarkers().stream()
                .filter(pin -> pin.getTitle().equals("Caffè del Centro")).findFirst().get());
        waitFor(() -> top() instanceof DealerDetailFragment && find(topView(), "Colazione Completa") != null);
    }

    @Test
    public void offersOpenTheirDealOrDealer() {
        startApp();
        waitFor(() -> find(root(), "Margherita omaggio") != null);
        // Tapping an offer's container opens the deal in a dialog fragment tagged "dealDetail".
        tapUp(find(root(), "Margherita omaggio"), R.id.offerContainer);
        waitFor(() -> find(dealDialog().getView(), "Pizza margherita omaggio") != null);
        // Dismissed so the Home list can be tapped again.
        dealDialog().dismiss();
        // Climbing from a dealer's name to its container leads to the dealer's page instead.
        tapUp(find(root(), "Trattoria Roma Antica"), R.id.offerContainer);
        waitFor(() -> top() instanceof DealerDetailFragment && find(topView(), "Sconto 20% Sulla Cena") != null);
    }

    @Test
    public void bannersOpenTheirDealerOrAskBeforeTheirWebsite() {
        startApp();
        View home = topView();
        ImageView banner = (ImageView) home.findViewById(R.id.bannerImage);
        waitFor(() -> colour(banner) == 0xffffc107); // banner01, gold: dealer01
        // The container, not the image, takes the click.
        home.findViewById(R.id.bannerContainer).performClick();
        waitFor(() -> top() instanceof DealerDetailFragment && find(topView(), "Pizza Margherita Omaggio") != null);
        // Back returns to Home, where the wait lasts until the banner with a web address is shown.
        activity.onBackPressed();
        waitFor(() -> colour(banner) == 0xff7b1fa2); // banner03, purple: a web address
        home.findViewById(R.id.bannerContainer).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Nothing is started before the alert is confirmed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted handling of the positive button's click.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/promo", browser.getDataString());
    }

    @Test
    public void offersScreenReloadsAroundTheChosenPlace() {
        // Frames follow the looper's clock: the carousel's smooth scroll asks for a frame after each
        // frame, which would otherwise run without end.
        ShadowChoreographer.setPaused(true);
        startApp();
        // Puts the offers screen in content_frame directly, without the drawer.
        activity.switchContent(OffersFragment.newInstance(activity));
        waitFor(() -> top() instanceof OffersFragment && find(topView(), "Margherita omaggio") != null);
        ListView places = (ListView) topView().findViewById(R.id.placesList);
        TextView location = (TextView) topView().findViewById(R.id.locationTitle);
        // The drag area opens the places panel.
        topView().findViewById(R.id.dragArea).performClick();
        waitFor(() -> find(places, "Ostia") != null);
        tapRow(places, "Ostia");
        // Waits for the reload started by the place choice and for anything that reload starts.
        settle();
        assertEquals("Ostia", location.getText().toString());
        // Offers near the chosen place replace the earlier ones, so the first offer is gone.
        assertNull(find(topView(), "Margherita omaggio"));
        topView().findViewById(R.id.dragArea).performClick();
        // Row 0 is the user's own position, which brings the first offers and the my-position
        // label back.
        places.performItemClick(places.getChildAt(0), 0, 0);
        waitFor(() -> find(topView(), "Margherita omaggio") != null);
        assertEquals(activity.getString(R.string.lbl_my_position), location.getText().toString());
    }

    @Test
    public void offersCarouselCategoryListsItsCategories() {
        // Paused for the same reason as in the places test.
        ShadowChoreographer.setPaused(true);
        startApp();
        activity.switchContent(OffersFragment.newInstance(activity));
        waitFor(() -> top() instanceof OffersFragment && find(topView(), "Benessere") != null);
        // A carousel category opens the category screen of that macro category.
        tapRow((ListView) topView().findViewById(R.id.categoryList), "Benessere");
        waitFor(() -> top() instanceof SearchFragment && find(topView(), "Palestre") != null);
        settle();
        assertTrue(find(topView(), "Centri Benessere") != null);
        // A category of another macro category stays out.
        assertNull(find(topView(), "Pizzerie"));
    }

    @Test
    public void homeRowListsTheMacroCategoryDealsAndMapsTheirDealers() {
        startApp();
        waitFor(() -> find(root(), "Ristorazione") != null);
        // Tapping a Home row opens the deal list of its macro category.
        tapUp(find(root(), "Ristorazione"), R.id.row);
        waitFor(() -> top() instanceof DealListFragment && find(topView(), "Menu degustazione") != null);
        assertTrue(texts(topView()).containsAll(Arrays.asList("Pizza margherita omaggio", "Colazione completa")));
        // A seeded deal that must stay out of this list.
        assertNull(find(topView(), "Aperitivo nascosto"));
        // Two parents up from the title text is the row that holds the deal image.
        View row = (View) find(topView(), "Menu degustazione").getParent().getParent();
        assertTrue(((ImageView) row.findViewById(R.id.imgDeal)).getDrawable() != null); // its poster
        // The deal list's map pins the dealers of those deals.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.dealer_menu_open_map));
        GoogleMap map = map();
        waitFor(() -> map.getMarkers().size() == 3);
        assertEquals(Arrays.asList("Caffè del Centro", "Pizzeria Da Gino", "Trattoria Roma Antica"), pins(map));
    }

    @Test
    public void categoryDealListShowsThatCategorysDeals() {
        startApp();
        OfferDealer gino = Utility.getOfferDealerById("dealer01");
        // The category gets a list with this one dealer only, so only its deals should show.
        gino.category.dealers = new ArrayList<>(Arrays.asList(gino.dealer));
        // The geo point is the same spot as the faked location.
        activity.addContent(DealListFragment.newInstance(activity, "Pizzerie", gino.category, new ParseGeoPoint(41.9, 12.5)));
        waitFor(() -> top() instanceof DealListFragment && find(topView(), "Pizza margherita omaggio") != null);
        assertTrue(find(topView(), "Menu pizza e bibita") != null);
        // A deal of another dealer stays out.
        assertNull(find(topView(), "Menu degustazione"));
    }

    @Test
    public void macroCategoryDealerListMapsItsDealers() {
        startApp();
        // macro() takes the macro category from a fresh query, not from any screen.
        activity.addContent(DealerListFragment.newInstance(activity, macro("Ristorazione")));
        waitFor(() -> top() instanceof DealerListFragment && find(topView(), "Pizzeria Da Gino") != null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.dealer_menu_open_map));
        GoogleMap map = map();
        waitFor(() -> map.getMarkers().size() == 3);
    }

    @Test
    public void categoriesBannersRotateOnWhileALocationEventReloadsThem() throws Exception {
        startApp();
        activity.addContent(SearchFragment.newInstance(activity, "Ristorazione", macro("Ristorazione")));
        waitFor(() -> top() instanceof SearchFragment && topView().findViewById(R.id.bannerContainer).isShown());
        // Holding the serial queue keeps the reload the event triggers from finishing while the
        // banners keep rotating.
        java.util.concurrent.CountDownLatch held = holdBackgroundTasks();
        // CenterPinOnMyLocation is an inner class of the activity, hence activity.new.
        EventBus.getDefault().post(activity.new CenterPinOnMyLocation());
        // Any thread ending with an exception within six seconds fails the test.
        Throwable crash = crashWithin(6000);
        // Released before the assert, so a failure does not leave later tasks blocked.
        held.countDown();
        assertNull(crash);
    }

    @Test
    public void categoriesScreenComesBackWholeAfterAReplaceAndARecreate() {
        startApp();
        activity.switchContent(SearchFragment.newInstance(activity, "Ristorazione", macro("Ristorazione")));
        waitFor(() -> top() instanceof SearchFragment && find(topView(), "Pizzerie") != null);
        // Back from the login screen must return to the categories screen.
        activity.replaceContent(LoginFragment.newInstance(activity));
        waitFor(() -> top() instanceof LoginFragment);
        activity.onBackPressed();
        waitFor(() -> top() instanceof SearchFragment && find(topView(), "Pizzerie") != null);
        settle();
        // After coming back the places list holds three entries again.
        assertEquals(3, ((ListView) topView().findViewById(R.id.placesList)).getAdapter().getCount());
        // recreate destroys the old instance, so the field is refreshed.
        controller.recreate();
        activity = controller.get();
        // The restored top fragment must have a view.
        waitFor(() -> top() instanceof SearchFragment && topView() != null);
    }

    @Test
    public void aroundCategoryListsItsDealersAndMapsThem() {
        startApp();
        // The Around item of the drawer, tapped as a user would.
        activity.findViewById(R.id.item_around).performClick();
        waitFor(() -> find(topView(), "Pizzerie") != null);
        settle();
        // A category row opens that category's dealer list.
        tapRow((ListView) topView().findViewById(R.id.categoriesList), "Pizzerie");
        waitFor(() -> top() instanceof DealerListFragment && find(topView(), "Pizzeria Da Gino") != null);
        // A seeded closed dealer stays out of the list and off the map.
        assertNull(find(topView(), "Pizzeria Chiusa"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.dealer_menu_open_map));
        GoogleMap map = map();
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(Arrays.asList("Pizzeria Da Gino"), pins(map));
    }

    @Test
    public void homeBannersRotateAgainAfterAPause() {
        startApp();
        ImageView banner = (ImageView) topView().findViewById(R.id.bannerImage);
        waitFor(() -> colour(banner) == 0xffffc107);
        // A pause must not leave the rotation stopped; after resume the image changes again.
        controller.pause().resume();
        waitFor(() -> colour(banner) != 0xffffc107);
    }

    @Test
    public void aroundScreenComesBackWholeAfterBeingReplacedOrRecreated() {
        startApp();
        activity.findViewById(R.id.item_around).performClick();
        waitFor(() -> find(topView(), "Pizzerie") != null);
        activity.replaceContent(LoginFragment.newInstance(activity));
        waitFor(() -> top() instanceof LoginFragment);
        activity.onBackPressed();
        waitFor(() -> find(topView(), "Pizzerie") != null);
        settle();
        assertEquals(3, ((ListView) topView().findViewById(R.id.placesList)).getAdapter().getCount());
        controller.recreate();
        activity = controller.get();
        // After recreate the around screen shows its places again.
        waitFor(() -> top() instanceof AroundFragment && find(topView(), "Ostia") != null);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View topView() {
        return top().getView();
    }

    private DialogFragment dealDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dealDetail");
    }

    private GoogleMap map() {
        // Reads the map of the MapView in the top fragment; a screen without one throws, which
        // waitFor counts as not yet.
        return ((MapView) topView().findViewById(R.id.map)).getMap();
    }

    private static List<String> pins(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        // A null comparator sorts the titles in natural order.
        titles.sort(null);
        return titles;
    }

    private static int colour(ImageView image) {
        // Reads the pixel at (1,1); a drawable that is not a BitmapDrawable throws on the cast,
        // which waitFor counts as not yet.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
    }

    /** Taps the view with the given id that holds the given view. */
    private static void tapUp(View view, int id) {
        while (view.getId() != id) view = (View) view.getParent();
        // The id must be on an ancestor of the view, since the climb stops only at a match.
        view.performClick();
    }

    private static void tapRow(ListView list, String text) {
        int position = list.getPositionForView(find(list, text));
        // Child index is position minus the first visible position, since a ListView's children
        // are its visible rows only.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /** Waits until the app's background tasks, and those that they start, have shown their results. */
    private void settle() {
        for (int round = 0; round < 2; round++) {
            // An empty task queued after all current ones; once it is done every task ahead of it
            // has finished.
            FutureTask<Void> last = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(last);
            waitFor(last::isDone);
            // Then the looper delivers their results; the second round covers tasks those results
            // started.
            waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    private static MacroCategory macro(String title) {
        // Queried within radius 100 around the faked location; null when no macro category has
        // that title.
        for (MacroCategory macro : Utility.getMacrocategoriesAndOffers(new ParseGeoPoint(41.9, 12.5), 100)) {
            if (macro.title.equals(title)) return macro;
        }
        return null;
    }
}

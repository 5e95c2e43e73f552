package it.calbenia.audia.analytics;

import android.content.Context;

import it.calbenia.audia.core.Utility;

/**
 * Records what the user looks at. No analytics service is used: each event is written to the
 * app log through Utility.log, one line per event with its screen and, when there is one, the
 * title, dealer id or URL it concerns.
 */
public final class AnalyticsCore {

    private AnalyticsCore() {
    }

    public static void trackHome(Context pContext) {
        track(pContext, "home", null);
    }

    /** pTarget is the objectId of the banner's dealer or the URL the banner opens. */
    public static void trackBanner(Context pContext, String pTarget) {
        track(pContext, "banner", pTarget);
    }

    public static void trackSearch(Context pContext) {
        track(pContext, "search", null);
    }

    public static void trackMacrocategory(Context pContext, String pTitle) {
        track(pContext, "macrocategory", pTitle);
    }

    public static void trackCities(Context pContext) {
        track(pContext, "cities", null);
    }

    public static void trackCategory(Context pContext, String pTitle) {
        track(pContext, "category", pTitle);
    }

    public static void trackDealer(Context pContext, String pTitle) {
        track(pContext, "dealer", pTitle);
    }

    public static void trackDeal(Context pContext, String pTitle) {
        track(pContext, "deal", pTitle);
    }

    public static void trackCredits(Context pContext) {
        track(pContext, "credits", null);
    }

    private static void track(Context pContext, String pEvent, String pValue) {
        String packageName = (pContext != null) ? pContext.getPackageName() : "";
        Utility.log(AnalyticsCore.class.getSimpleName() + " - " + packageName + " - event: " + pEvent
                + (pValue != null ? " - value: " + pValue : ""));
    }
}

/*
 * Fetches app data from a Parse backend and turns each ParseObject into the app's model objects,
 * such as MacroCategory, Offer, Dealer, Deal, Coupon, Banner and SearchResult. It also holds a few
 * Android helpers for confirmation dialogs, toasts and dp-to-pixel conversion. Most read methods
 * build ParseQuery objects with CACHE_ELSE_NETWORK and the shared mMaxCacheAge, run them
 * synchronously with find, getFirst or count, and swallow exceptions, so callers get an empty
 * list, null or a partly filled result instead of an error. Coupon counts and the checkCoupon
 * availability report use network-first policies with zero cache age so stock figures are current.
 * The save methods write Coupon rows in the background and report through ParseInterface, and the
 * merchant methods tie the current ParseUser to roles named after a Dealer objectId.
 */
package it.calbenia.audia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.parse.ParseRelation;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import it.calbenia.audia.R;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.CheckCouponAvailability;
import it.calbenia.audia.model.Coupon;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;
import it.calbenia.audia.model.MacroCategoryFiles;
import it.calbenia.audia.model.Offer;
import it.calbenia.audia.model.OfferDeal;
import it.calbenia.audia.model.OfferDealer;
import it.calbenia.audia.model.SearchResult;
import it.calbenia.audia.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Utility {
	/**
	 * Cache lifetime in milliseconds, shared by most read queries: 1000 * 60 * 60 * 24 =
	 * 86,400,000 ms, one day, so a cached result younger than that is served without a network
	 * call.
	 */
	public static long mMaxCacheAge = 1000 * 60 * 60 * 24; // 24 ore
	/**
	 * One millisecond of cache age, used by the coupon lists, so a cached result is almost always
	 * too old and the query falls through to the network.
	 */
	public static long mMinCacheAge = 1;
	
	/**
	 * Single switch for log and traceTime; it returns a constant false, so both produce no output
	 * and traceTime returns an empty string.
	 */
	public static boolean isDebugMode(){
		return false;
	}
	
	public static void log(String logText) {
		if (isDebugMode()) {
			traceTime();
			// Writes to logcat under the tag "WUT", prefixed by the timestamp that traceTime
			// builds.
			Log.d("WUT", traceTime() + " " + logText);
		}
	}
	
	/**
	 * Returns an empty string when debug mode is off; otherwise returns "time: " followed by
	 * day/month/year and hours, minutes, seconds and milliseconds, with hh giving 12-hour clock
	 * hours.
	 */
	public static String traceTime(){
		String returnString = "";
		
		if (isDebugMode()) {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss SSS");
			returnString = "time: " + sdf.format(d);
		}
		return returnString;
	}
	
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
	 * nearest pixel: 10 dp at density 1.5 gives 15.5, then 15; 3 dp at density 1.5 gives 4.5 + 0.5
	 * = 5.0, then 5.
	 */
	public static int ConvertDpToPx(Context pContext, int pDp) {
	    final float scale = pContext.getResources().getDisplayMetrics().density;
	    return (int) (pDp * scale + 0.5f);
	}
	
	/**
	 * Joins street, number and city, skipping any part that is null or empty: "Main St", "12",
	 * "Springfield" gives "Main St 12, Springfield". A missing street leaves the separators in
	 * place, so "12" and "Springfield" alone give " 12, Springfield".
	 */
	public static String getDealerAddress(Dealer pDealer){
		String returnValue = "";
		
		if (!TextUtils.isEmpty(pDealer.address))
			returnValue+=pDealer.address;
		if (!TextUtils.isEmpty(pDealer.streetNumber))
			returnValue+=" " + pDealer.streetNumber;
		if (!TextUtils.isEmpty(pDealer.city))
			returnValue+=", " + pDealer.city;
		
		return returnValue;
	}
	
	/**
	 * Loads every macrocategory, sorted by sortIndex descending, then for each one runs two more
	 * queries, for its subcategories and for its offers inside the radius, so N macrocategories
	 * cost 1 + 2N queries. Each macrocategory is appended as soon as it is complete, so an
	 * exception in the loop returns the ones already finished rather than an empty list.
	 */
	public static ArrayList<MacroCategory> getMacrocategoriesAndOffers(ParseGeoPoint pCenterPoint, double pCenterPointRadius){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK; 
		ArrayList<MacroCategory> returnedMacroCategories = new ArrayList<MacroCategory>();
		
		try {
			// Definisco la query per recuperare le macrocategorie.
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MacroCategory");
			// seleziono l'execution policy.
			query.setCachePolicy(mCachePolicy);
			query.setMaxCacheAge(mMaxCacheAge);
			query.orderByDescending("sortIndex");
			// Eseguo la query.
			List<ParseObject> macroCategories = query.find();
			
			log("getMacrocategoriesAndOffers - macrocategory prelevate");
			// Ciclo tra le macrocategorie
			for (ParseObject macroCategory : macroCategories) {
				// getMacroCategoryFiles catches missing or mistyped file fields itself, so a
				// macrocategory without icons still gets a MacroCategoryFiles with empty URLs.
				MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
				// per ogni macrocategoria prelevo le sue sottocategorie.
				ParseQuery<ParseObject> queryCategory = new ParseQuery<ParseObject>("Category");
				queryCategory.whereEqualTo("parentCategory", macroCategory);
				queryCategory.setCachePolicy(mCachePolicy);
				queryCategory.setMaxCacheAge(mMaxCacheAge);
				// Faccio partire la query per le sottocategorie.
				List<ParseObject> subCategories = queryCategory.find();
				
				log("getMacrocategoriesAndOffers - subCategories prelevate");
				// Null entries are dropped from the subcategory list before it is stored; the last
				// argument, the HTML color, is null here, while getOnlyMacrocategories passes the
				// stored htmlColor.
				MacroCategory modelMacroCategory = MacroCategory.newInstance(macroCategory.getObjectId(),macroCategory.getString("title"),macroCategoryFiles, removeNullElements((ArrayList<ParseObject>)subCategories), null);
				
				
				// Preparo la query per le offerte di ogni macrocategoria.
				ParseQuery<ParseObject> offersQuery = new ParseQuery<ParseObject>("Offer");
				offersQuery.whereEqualTo("macroCategory", macroCategory);
				offersQuery.setCachePolicy(mCachePolicy);
				offersQuery.setMaxCacheAge(mMaxCacheAge);
				// The radius is in kilometers; offers without a location inside the circle around
				// pCenterPoint are not returned.
				offersQuery.whereWithinKilometers("location", pCenterPoint, pCenterPointRadius);
				// Ordering by the geo field sorts nearest first; priorityType descending is only a
				// secondary key, applied among offers that compare equal on the first.
				offersQuery.orderByAscending("location");
				offersQuery.addDescendingOrder("priorityType");
				
				// Faccio partire la query per le offerte della macrocategoria.
				List<ParseObject> offers = offersQuery.find();
				// Array temporaneo dove inserisco le offerte della macrocategoria.
				ArrayList<Offer> macroCategoryOffers = new ArrayList<Offer>();
				
				// metto le offerte nella macrocategoria.
				for (ParseObject offer : offers) {
					
					ParseFile imageOffer = null;
					try {
						// If imageFile holds something other than a ParseFile the cast fails and
						// is caught, so the offer is still added with a null image.
						imageOffer = (ParseFile)offer.get("imageFile");
					} catch (Exception e) {
					}

					macroCategoryOffers.add(Offer.newInstance(offer.getString("title"),offer.getString("address"), offer.getString("discountDescription"),
							(ParseGeoPoint) offer.get("location"),
							imageOffer,
							offer.getInt("badgeType"),
							offer.getInt("referenceObjectType"),
							offer.getString("referenceObjectId")));
					
				}
				
				// The list is assigned only after every offer is converted, so the model never
				// holds a partial offer list from this loop.
				modelMacroCategory.offers = macroCategoryOffers;
				// finalmente inserisco la macrocategoria con sottocategorie e offerte nella lista delle macrocategorie da mostrare.
				returnedMacroCategories.add(modelMacroCategory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnedMacroCategories;
	}
	
	/**
	 * Returns dealers inside the radius whose category is one of the macrocategory's subcategories
	 * and whose hidden flag is not true, converted to Dealer models. It returns null on any
	 * exception, while getParseDealerByMacrocategory returns an empty list in the same case.
	 */
	public static ArrayList<Dealer> getDealerByMacrocategory(MacroCategory pMacrocategory, ParseGeoPoint pCenterPoint, double pCenterPointRadius){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		List<ParseObject> dealers;
		try {
			ParseQuery<ParseObject> dealersQuery = new ParseQuery<ParseObject>("Dealer");
			dealersQuery.setCachePolicy(mCachePolicy);
			dealersQuery.setMaxCacheAge(mMaxCacheAge);
			// Raises the row cap to 1000 so a dense area is not cut off at the backend's smaller
			// default page size.
			dealersQuery.setLimit(1000);
			
			dealersQuery.whereWithinKilometers("pfLocation", pCenterPoint, pCenterPointRadius);
			
			// Matches the category pointer against each ParseObject in the macrocategory's
			// subcategory list; an empty list matches no dealer.
			dealersQuery.whereContainedIn("category", pMacrocategory.subCategories);
			// whereNotEqualTo keeps rows where hidden is false or missing; only rows with hidden
			// set to true are excluded.
			dealersQuery.whereNotEqualTo("hidden", true);
			// Including deals makes the deals array hold fetched Deal rows rather than bare
			// pointers, which the Dealer model receives directly.
			dealersQuery.include("deals");
			
			dealers = dealersQuery.find();
			ArrayList<Dealer> modelDealers = new ArrayList<Dealer>();
			
			for (ParseObject dealer : dealers) {
				modelDealers.add(Dealer.newInstance(dealer.getObjectId(), 
													dealer.getString("title"),
													(ParseGeoPoint)dealer.get("pfLocation"),
													dealer.getString("city"), 
													dealer.getString("address"),
													dealer.getString("streetNumber"),
													dealer.getString("email"),
													dealer.getString("infos"),
													dealer.getString("phoneNumber"), 
													dealer.getString("webAddress"),
													(ArrayList<ParseFile>)dealer.get("images"),
													checkStringForNull(dealer.get("Icona")),
													(ArrayList<ParseObject>)dealer.get("deals")));		
			}
			if (modelDealers != null)
				log("Dealer trovati: " + modelDealers.size());
			
			return modelDealers;
		} catch (Exception e) {
			
		}
		
		
		
		// Reached only after an exception, so callers must handle null as the failure value.
		return null;
	}
	
	/**
	 * Runs the same dealer filter as getDealerByMacrocategory but returns the raw ParseObjects
	 * without including deals.
	 */
	public static List<ParseObject> getParseDealerByMacrocategory(MacroCategory pMacrocategory, ParseGeoPoint pCenterPoint, double pCenterPointRadius){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		List<ParseObject> dealers = new ArrayList<ParseObject>();
		try {
			ParseQuery<ParseObject> dealersQuery = new ParseQuery<ParseObject>("Dealer");
			dealersQuery.setCachePolicy(mCachePolicy);
			dealersQuery.setMaxCacheAge(mMaxCacheAge);
			dealersQuery.setLimit(1000);
			
			dealersQuery.whereWithinKilometers("pfLocation", pCenterPoint, pCenterPointRadius);
			
			dealersQuery.whereContainedIn("category", pMacrocategory.subCategories);
			dealersQuery.whereNotEqualTo("hidden", true);
			
			dealers = dealersQuery.find();
			return dealers;
		} catch (Exception e) {
			
		}
		
		// On failure this is the empty list created at the start, never null.
		return dealers;
	}
	
	/**
	 * Searches dealers and then deals inside the radius whose tags contain the upper-cased search
	 * text, so "piz" becomes "PIZ" and matches a tag such as "PIZZERIA". Dealers come first,
	 * sorted by title, then deals, sorted by title; the combined list is not re-sorted. If the
	 * dealer query throws, the deal query is skipped and the list is returned as it stands.
	 */
	public static ArrayList<SearchResult> getSearchResult(ParseGeoPoint pCenterPoint, double pCenterPointRadius, String pSearchString){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		ArrayList<SearchResult> returnedSearchResult = new ArrayList<SearchResult>();
		
		try {
			ParseQuery<ParseObject> dealersQuery = new ParseQuery<ParseObject>("Dealer");
			dealersQuery.setCachePolicy(mCachePolicy);
			dealersQuery.setMaxCacheAge(mMaxCacheAge);
			
			dealersQuery.whereWithinKilometers("pfLocation", pCenterPoint, pCenterPointRadius);
			// Upper-casing the input only finds tags that are stored upper-case on the backend.
			dealersQuery.whereContains("tags", pSearchString.toUpperCase());
			dealersQuery.whereNotEqualTo("hidden", true);
			dealersQuery.orderByAscending("title");
			

			for (ParseObject dealer : dealersQuery.find()) {

				returnedSearchResult.add(SearchResult.newInstance(SearchResult.SearchResultType.DEALER,
																 Dealer.newInstance(dealer.getObjectId(), 
																					dealer.getString("title"),
																					(ParseGeoPoint) dealer.get("pfLocation"),
																					dealer.getString("city"), 
																					dealer.getString("address"),
																					dealer.getString("streetNumber"),
																					dealer.getString("email"),
																					dealer.getString("infos"),
																					dealer.getString("phoneNumber"), 
																					dealer.getString("webAddress"),
																					(ArrayList<ParseFile>)dealer.get("images"),
																					checkStringForNull(dealer.get("Icona")),
																					(ArrayList<ParseObject>)dealer.get("deals")),
																 null));		
			}	

			
			ParseQuery<ParseObject> dealsQuery = new ParseQuery<ParseObject>("Deal");
			// Including dealer fetches the pointed-to Dealer together with each deal in one round
			// trip.
			dealsQuery.include("dealer");
			dealsQuery.setCachePolicy(mCachePolicy);
			dealsQuery.setMaxCacheAge(mMaxCacheAge);
			dealsQuery.whereContains("tags",pSearchString.toUpperCase());
			dealsQuery.whereNotEqualTo("hidden", true);
			// Deals are filtered by their own pfLocation, not by their dealer's position.
			dealsQuery.whereWithinKilometers("pfLocation", pCenterPoint, pCenterPointRadius);
			
			
			dealsQuery.orderByAscending("title");
			
			for (ParseObject deal : dealsQuery.find()) {
				Date availabilityStartDate = deal.getDate("availabilityStartDate");
				Date availabilityEndDate = deal.getDate("availabilityEndDate");
				
				// getBoolean returns false when hidden is missing, so only deals explicitly marked
				// true are skipped; the query already excludes them as well.
				if (!deal.getBoolean("hidden")) {
					// Deal results carry a null dealer slot, and dealer results a null deal slot.
					returnedSearchResult.add(SearchResult.newInstance(SearchResult.SearchResultType.DEAL, null, Deal.newInstance(deal.getObjectId(), deal.getString("title"), deal.getString("infos"), (ArrayList<ParseFile>)deal.get("images"), deal.getString("Locandina"), availabilityStartDate, availabilityEndDate, deal.getInt("couponAvailabilityNumber"), deal.getInt("maxCouponsPerUser"), deal, deal.getDouble("price"),deal.getString("paypalURLString") ) ));
				}
			}
			
		} catch (ParseException e) {
			
		}
		
		return returnedSearchResult;
		
	}

	/**
	 * Lists a dealer's visible deals sorted by title, returning an empty list on failure. If the
	 * dealer itself is hidden, the inner query matches nothing and no deals are returned.
	 */
	public static ArrayList<Deal> getDealsByDealer(Dealer pDealer){
		ArrayList<Deal> returnedResult = new ArrayList<Deal>();
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		
		try {
			ParseQuery<ParseObject> dealerQuery = ParseQuery.getQuery("Dealer");
			dealerQuery.setCachePolicy(mCachePolicy);
			dealerQuery.setMaxCacheAge(mMaxCacheAge);
			dealerQuery.include("deals");
			dealerQuery.whereEqualTo("objectId",pDealer.objectId);
			dealerQuery.whereNotEqualTo("hidden", true);
			
			ParseQuery<ParseObject> dealsQuery = new ParseQuery<ParseObject>("Deal");
			dealsQuery.setCachePolicy(mCachePolicy);
			dealsQuery.setMaxCacheAge(mMaxCacheAge);
			// A deal matches only when its dealer pointer refers to a row the inner dealer query
			// selects, that is, this exact dealer and not hidden.
			dealsQuery.whereMatchesQuery("dealer", dealerQuery);
			dealsQuery.whereNotEqualTo("hidden", true);
			dealsQuery.orderByAscending("title");
			
			for (ParseObject deal : dealsQuery.find()) {
				
				Date dateEndValidity = deal.getDate("availabilityEndDate");
				Date dateStartValidity = deal.getDate("availabilityStartDate");
				if (!deal.getBoolean("hidden")) {
					returnedResult.add(Deal.newInstance(deal.getObjectId(), deal.getString("title"), deal.getString("infos"), (ArrayList<ParseFile>)deal.get("images"), deal.getString("Locandina"), dateStartValidity, dateEndValidity, deal.getInt("couponAvailabilityNumber"), deal.getInt("maxCouponsPerUser"), deal, deal.getDouble("price"),deal.getString("paypalURLString") ) );
				}
			}			
		} catch (ParseException e) {
		}
		return returnedResult;
	}
	
	/**
	 * Loads a visible dealer by id, then the macrocategory whose subCategories contain that
	 * dealer's category, and packs both into an OfferDealer. getFirst throws when no row matches:
	 * an unknown or hidden id leaves both parts null, and a missing macrocategory leaves only the
	 * category null.
	 */
	public static OfferDealer getOfferDealerById(String pObjectId){
		Dealer modelDealer = null;
		Category modelCategory = null;
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		
		try {
			ParseQuery<ParseObject> dealerQuery = ParseQuery.getQuery("Dealer");
			// Include gli oggetti one to many.
			dealerQuery.include("category");
			dealerQuery.setCachePolicy(mCachePolicy);
			dealerQuery.setMaxCacheAge(mMaxCacheAge);
			dealerQuery.include("deals");
			dealerQuery.whereEqualTo("objectId",pObjectId);
			dealerQuery.whereNotEqualTo("hidden", true);
			
			ParseObject dealer = dealerQuery.getFirst();
			modelDealer =  Dealer.newInstance(dealer.getObjectId(), 
											  dealer.getString("title"),
											  (ParseGeoPoint) dealer.get("pfLocation"),
											  dealer.getString("city"), 
											  dealer.getString("address"),
											  dealer.getString("streetNumber"),
											  dealer.getString("email"),
											  dealer.getString("infos"),
											  dealer.getString("phoneNumber"), 
											  dealer.getString("webAddress"),
											  (ArrayList<ParseFile>)dealer.get("images"),
											  checkStringForNull(dealer.get("Icona")),
											  (ArrayList<ParseObject>)dealer.get("deals"));
			
			ParseObject category = (ParseObject) dealer.get("category");
			
			ParseQuery<ParseObject> macroCategoryQuery = new ParseQuery<ParseObject>("MacroCategory");
			// With an array field, whereEqualTo matches any macrocategory whose subCategories
			// array contains this category.
			macroCategoryQuery.whereEqualTo("subCategories", category);
			macroCategoryQuery.setCachePolicy(mCachePolicy);
			macroCategoryQuery.setMaxCacheAge(mMaxCacheAge);
			
			ParseObject macroCategory = macroCategoryQuery.getFirst();
			MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
			modelCategory = Category.newInstance(category.getObjectId(),category.getString("title"),macroCategory.getString("title"),macroCategory.getObjectId(),macroCategoryFiles);
			
			
		} catch (ParseException e) {
			// The message is computed but not logged; the method continues with whatever was
			// assigned before the failure.
			e.getLocalizedMessage();
		}
		
		return OfferDealer.newInstance(modelDealer, modelCategory);
	}
	
	/**
	 * Builds an OfferDeal in two stages, each in its own try: first the visible deal, then its
	 * dealer, with category and macrocategory. A failure in the first stage leaves deal null and
	 * skips the second; a failure in the second keeps the deal while dealer and category stay
	 * null.
	 */
	public static OfferDeal getOfferDealById(String pObjectId){
		ParseObject deal = null;
		Deal modelDeal = null;
		Dealer modelDealer = null;
		Category modelCategory = null;
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		
		try {
			// Far partire una query per cercare l'oggetto deal
			log("getOfferDealById - deal - pObjectId: " + pObjectId);
			ParseQuery<ParseObject> dealQuery = new ParseQuery<ParseObject>("Deal");
			dealQuery.setCachePolicy(mCachePolicy);
			dealQuery.setMaxCacheAge(mMaxCacheAge);
			dealQuery.whereEqualTo("objectId",pObjectId);
			dealQuery.whereNotEqualTo("hidden", true);
			// Throws when no visible deal has this id, so deal stays null and the second stage
			// logs and does nothing.
			deal = dealQuery.getFirst();
			log("getOfferDealById - deal: " + deal.getString("title"));
			Date dateEndValidity = deal.getDate("availabilityEndDate");
			Date dateStartValidity = deal.getDate("availabilityStartDate");
			int couponAvailabilityNumber = deal.getInt("couponAvailabilityNumber");
			int maxCouponsPerUser = deal.getInt("maxCouponsPerUser");
			if (!deal.getBoolean("hidden")) {
				modelDeal = Deal.newInstance(deal.getObjectId(), deal.getString("title"), deal.getString("infos"), (ArrayList<ParseFile>)deal.get("images"), deal.getString("Locandina"), dateStartValidity, dateEndValidity, couponAvailabilityNumber, maxCouponsPerUser, deal, deal.getDouble("price"), deal.getString("paypalURLString"));
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
			log("getOfferDealById - deal errore: " + e1.getMessage());
		}
		
		try {
			if (deal == null){
				log("getOfferDealById - dealer - deal null");
			} else {
				log("getOfferDealById - dealer loading");
				// Deal trovato, quindi prelevo l'oggetto dealer una volta trovato il deal.
				ParseObject dealer = (ParseObject) deal.get("dealer");
				log("getOfferDealById - dealer objectId: " + dealer.getObjectId());
				
				// Eseguo una query sul dealer per recuperare la categoria e i deals con multiple includes.				
				ParseQuery<ParseObject> dealerQuery = ParseQuery.getQuery("Dealer");
				dealerQuery.include("category");
				dealerQuery.include("deals");
				dealerQuery.setCachePolicy(mCachePolicy);
				dealerQuery.setMaxCacheAge(mMaxCacheAge);
				dealerQuery.whereEqualTo("objectId", dealer.getObjectId());
				dealerQuery.whereNotEqualTo("hidden", true);
				
				// The dealer query repeats the hidden filter, so a deal whose dealer is hidden
				// ends up with no dealer and no category.
				dealer = dealerQuery.getFirst();
				modelDealer =  Dealer.newInstance(dealer.getObjectId(), 
						  dealer.getString("title"),
						  (ParseGeoPoint) dealer.get("pfLocation"),
						  dealer.getString("city"), 
						  dealer.getString("address"),
						  dealer.getString("streetNumber"),
						  dealer.getString("email"),
						  dealer.getString("infos"),
						  dealer.getString("phoneNumber"), 
						  dealer.getString("webAddress"),
						  (ArrayList<ParseFile>)dealer.get("images"),
						  checkStringForNull(dealer.get("Icona")),
						  (ArrayList<ParseObject>)dealer.get("deals"));
											  
				ParseObject category = (ParseObject) dealer.get("category");
				
				ParseQuery<ParseObject> macroCategoryQuery = new ParseQuery<ParseObject>("MacroCategory");
				// Same array-contains lookup as in getOfferDealerById: the first macrocategory
				// listing the dealer's category is taken.
				macroCategoryQuery.whereEqualTo("subCategories", category);
				macroCategoryQuery.setCachePolicy(mCachePolicy);
				macroCategoryQuery.setMaxCacheAge(mMaxCacheAge);
				
				ParseObject macroCategory = macroCategoryQuery.getFirst();
				MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
				modelCategory = Category.newInstance(category.getObjectId(),category.getString("title"),macroCategory.getString("title"),macroCategory.getObjectId(),macroCategoryFiles);
				// Fine dealer.
			}	
		} catch (ParseException e1) {
			e1.printStackTrace();
			log("getOfferDealById dealer errore: " + e1.getMessage());
		}

		return OfferDeal.newInstance(modelDeal, modelDealer, modelCategory);
	}
	
	/**
	 * Copies the non-null entries into a new list in their original order, so [a, null, b] gives
	 * [a, b]; a null input gives an empty list rather than null.
	 */
	public static ArrayList<ParseObject> removeNullElements(ArrayList<ParseObject> listOfObjects){
			ArrayList<ParseObject> returnedList = new ArrayList<ParseObject>();
			
			if (listOfObjects != null) {
				for (int i = 0; i < listOfObjects.size(); i++) {
					if (listOfObjects.get(i) != null){
						try {
							ParseObject po = listOfObjects.get(i);
							returnedList.add(po);
						} catch (Exception e) {
						}
						

					}
				}
			}
		
			return returnedList;
	}
	
	/**
	 * Returns the value when it is a String and an empty string otherwise: null gives "", and an
	 * Integer 5 fails the cast, which is caught, and also gives "".
	 */
	public static String checkStringForNull(Object possibleString){
		String returnString = "";
		
		if (possibleString != null){
			try {
				returnString = (String)possibleString;
			} catch (Exception e) {
			}
		}
		
		return returnString;
	}
	
	
	/**
	 * Asks for confirmation before leaving the app; only the positive button opens pUrl with
	 * ACTION_VIEW in whatever app handles that URI.
	 */
	public static void clickOnWebsite(final Context pContext, final String pUrl){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(pContext);
		
        // Setting Dialog Title
        alertDialog.setTitle(pContext.getResources().getString(R.string.warning));
 
        // Setting Dialog Message
        alertDialog.setMessage(pContext.getResources().getString(R.string.go_to_website));
 
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(pContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	// No exception handling surrounds this call, so a URL no installed app can
                	// open makes startActivity throw here.
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
                	pContext.startActivity(browserIntent);
                }
        });
 
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(pContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; no other action runs.
                        dialog.cancel();
                }
        });
 
        // Showing Alert Message
        alertDialog.show();
	}

	/**
	 * Shows the same confirmation dialog, then opens an ACTION_SEND compose screen with
	 * pMailAddress as recipient.
	 */
	public static void clickOnMail(final Context pContext, final String pMailAddress){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(pContext);
		
        // Setting Dialog Title
        alertDialog.setTitle(pContext.getResources().getString(R.string.warning));
 
        // Setting Dialog Message
        alertDialog.setMessage(pContext.getResources().getString(R.string.send));
 
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(pContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                	Intent intent;
                	try {
                	    intent = new Intent(Intent.ACTION_SEND);
                	    // The message/rfc822 MIME type narrows the chooser to apps that handle
                	    // email messages.
                	    intent.setType("message/rfc822");
                	} catch ( Exception e ) {
                	    intent = new Intent(Intent.ACTION_SEND);
                	    intent.setType("plain/text");
                	}

                	// EXTRA_EMAIL expects a String array, even for a single recipient.
                	intent.putExtra(Intent.EXTRA_EMAIL, new String[]{pMailAddress});
                	pContext.startActivity(intent);
                }
        });
 
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(pContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                }
        });
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	/**
	 * Confirms, then places the call with ACTION_CALL, which dials straight away rather than
	 * opening the dialer.
	 */
	public static void clickOnPhone(final Context pContext, final String pPhoneNumber){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(pContext);
		
        // Setting Dialog Title
        alertDialog.setTitle(pContext.getResources().getString(R.string.warning));
 
        // Setting Dialog Message
        alertDialog.setMessage(pContext.getResources().getString(R.string.dial));
 
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(pContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
        			Intent intent = new Intent(Intent.ACTION_CALL);
        			intent.setData(Uri.parse("tel:" + pPhoneNumber));
        			// ACTION_CALL needs the CALL_PHONE permission; a SecurityException, or no app
        			// to handle the intent, is caught and silently ignored.
        			try {
        				pContext.startActivity(intent );
        			} catch (Exception ex){
        				
        			}
                }
        });
 
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(pContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                }
        });
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	/**
	 * Confirms, then opens a Google Maps directions URL with the coordinates as destination.
	 */
	public static void clickOnAddress(final Context pContext, final double pLat, final double pLng){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(pContext);
		
        // Setting Dialog Title
        alertDialog.setTitle(pContext.getResources().getString(R.string.warning));
 
        // Setting Dialog Message
        alertDialog.setMessage(pContext.getResources().getString(R.string.navigate));
 
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(pContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    String url = "http://maps.google.com/maps?daddr=" + String.valueOf(pLat) + "," + String.valueOf(pLng);
                    Intent drn = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    pContext.startActivity(drn);
                }
        });
 
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(pContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                }
        });
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	/**
	 * Reads the icon and map-pin file URLs and the default image name from a macrocategory row.
	 * Each file lookup sits in its own try, so a missing file (null, then getUrl fails) leaves
	 * that URL as "" without affecting the other; defaultImageName may be null.
	 */
	private static MacroCategoryFiles getMacroCategoryFiles(ParseObject pParsObject){
		String imageIconUrl = "";
		try {
			ParseFile imageIcon = (ParseFile)pParsObject.get("imageFile");
			imageIconUrl = imageIcon.getUrl();
		} catch (Exception e) {
		}
		
		String mapPinIconUrl = "";
		try {
			ParseFile mapPinIcon = (ParseFile)pParsObject.get("mapPinFile");
			mapPinIconUrl = mapPinIcon.getUrl();
		} catch (Exception e) {
		}
	
		String defaultImageUrl = pParsObject.getString("defaultImageName");
		
		return MacroCategoryFiles.newInstance(imageIconUrl, mapPinIconUrl, defaultImageUrl); 
	}
	
	
	/***
	 * 
	 * metodo per la lista dei banner
	 * 
	 ****/
	
	public static ArrayList<Banner> getBanners(ParseGeoPoint pCenterPoint, double pCenterPointRadius){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		
		ArrayList<Banner> returnedBanners = new ArrayList<Banner>(); 
		
		try {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Banner");
			query.setCachePolicy(mCachePolicy);
			query.setMaxCacheAge(mMaxCacheAge);
			
			query.whereWithinKilometers("location", pCenterPoint, pCenterPointRadius);
		
			query.orderByDescending("priorityType");
			
			List<ParseObject> banners = query.find();
			for (ParseObject banner : banners) {
				try {
					// targetDealer comes back as an unfetched pointer, or null when unset; radius,
					// priorityType and rotationPeriod read as 0 when missing.
					Banner modelBanner = Banner.newInstance((ParseFile)banner.get("imageFile"),
							banner.getParseObject("targetDealer"),
							banner.getInt("radius"),
							(ParseGeoPoint) banner.get("location"),
							banner.getInt("priorityType"),
							banner.getInt("rotationPeriod"),
							banner.getString("targetURL"));
					returnedBanners.add(modelBanner);
				} catch (Exception e) {
					// il banner non valido viene saltato
				}
			}
		} catch (Exception e) {
		}
		
		return returnedBanners;
	}
	
	/**
	 * Loads all macrocategories with their subcategories and HTML color but no offers, one
	 * subcategory query per macrocategory. The list is only copied into the result after the whole
	 * loop, so any exception returns an empty list, unlike getMacrocategoriesAndOffers, which
	 * returns partial results.
	 */
	public static ArrayList<MacroCategory> getOnlyMacrocategories(ParseGeoPoint pCenterPoint, double pCenterPointRadius){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK; 
		ArrayList<MacroCategory> returnedMacroCategories = new ArrayList<MacroCategory>();
		
		try {
			// Definisco la query per recuperare le macrocategorie.
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MacroCategory");
			// seleziono l'execution policy.
			query.setCachePolicy(mCachePolicy);
			query.setMaxCacheAge(mMaxCacheAge);
			query.orderByDescending("sortIndex");
			// Eseguo la query.
			List<ParseObject> macroCategories = query.find();
			
			log("getOnlyMacrocategories - macrocategory prelevate");
			
			ArrayList<MacroCategory> listMacroCategories = new ArrayList<MacroCategory>();
			
			// Ciclo tra le macrocategorie
			for (ParseObject macroCategory : macroCategories) {
				// per ogni macrocategoria prelevo le sue sottocategorie.
				ParseQuery<ParseObject> queryCategory = new ParseQuery<ParseObject>("Category");
				queryCategory.whereEqualTo("parentCategory", macroCategory);
				queryCategory.setCachePolicy(mCachePolicy);
				queryCategory.setMaxCacheAge(mMaxCacheAge);
				// Faccio partire la query per le sottocategorie.
				List<ParseObject> subCategories = queryCategory.find();
				
				log("getOnlyMacrocategories - subCategories prelevate per title: " + macroCategory.getString("title"));
				MacroCategoryFiles macroCategoryFiles = getMacroCategoryFiles(macroCategory);
				String htmlColor = macroCategory.getString("htmlColor");
				log("getOnlyMacrocategories - htmlColor: " + htmlColor);
				MacroCategory modelMacroCategory = MacroCategory.newInstance(macroCategory.getObjectId(),macroCategory.getString("title"),macroCategoryFiles, removeNullElements((ArrayList<ParseObject>)subCategories), htmlColor);
				// Offers start as an empty list here; getOffersByMacroCategory fills them later
				// for one macrocategory at a time.
				ArrayList<Offer> macroCategoryOffers = new ArrayList<Offer>();
				modelMacroCategory.offers = macroCategoryOffers;
				// finalmente inserisco la macrocategoria nella lista delle macrocategorie da mostrare.
				listMacroCategories.add(modelMacroCategory);
			}
			
			// inverto l'ordine delle macrocategorie
			for (int i = listMacroCategories.size() - 1; i >=0 ; i--) {
				// Walking the list backwards reverses the server order: sortIndex values fetched
				// as 3, 2, 1 are returned as 1, 2, 3.
				MacroCategory macroCategory = listMacroCategories.get(i);
				returnedMacroCategories.add(macroCategory);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnedMacroCategories;
	}
	
	/**
	 * Loads one macrocategory's offers inside the radius and stores them on the passed object,
	 * which is also returned. On failure the object comes back unchanged, with whatever offers it
	 * already had.
	 */
	public static MacroCategory getOffersByMacroCategory(ParseGeoPoint pCenterPoint, double pCenterPointRadius, MacroCategory pMacroCategory){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK; 
		
		try {
			
			ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("MacroCategory");
			innerQuery.setCachePolicy(mCachePolicy);
			innerQuery.setMaxCacheAge(mMaxCacheAge);
			// Filtering through an inner query by objectId avoids needing the macrocategory's
			// ParseObject; only the model's id string is used.
			innerQuery.whereEqualTo("objectId", pMacroCategory.objectId);
			
			// Preparo la query per le offerte di ogni macrocategoria.
			ParseQuery<ParseObject> offersQuery = new ParseQuery<ParseObject>("Offer");
			offersQuery.setCachePolicy(mCachePolicy);
			offersQuery.setMaxCacheAge(mMaxCacheAge);
			offersQuery.whereWithinKilometers("location", pCenterPoint, pCenterPointRadius);
			offersQuery.orderByAscending("location");
			offersQuery.addDescendingOrder("priorityType");
			offersQuery.whereMatchesQuery("macroCategory", innerQuery);
			
			// Faccio partire la query per le offerte della macrocategoria.
			List<ParseObject> offers = offersQuery.find();
			// Array temporaneo dove inserisco le offerte della macrocategoria.
			ArrayList<Offer> macroCategoryOffers = new ArrayList<Offer>();
			
			// metto le offerte nella macrocategoria.
			for (ParseObject offer : offers) {
				ParseFile imageOffer = null;
				try {
					imageOffer = (ParseFile)offer.get("imageFile");
				} catch (Exception e) {
				}

				macroCategoryOffers.add(Offer.newInstance(offer.getString("title"),offer.getString("address"), offer.getString("discountDescription"),
						(ParseGeoPoint) offer.get("location"),
						imageOffer,
						offer.getInt("badgeType"),
						offer.getInt("referenceObjectType"),
						offer.getString("referenceObjectId")));
				
			}
			
			pMacroCategory.offers = macroCategoryOffers;
		
		} catch (Exception e) {
		}
		

		
		
		return pMacroCategory;
	}
	
	// Questo metodo restituisce il numero di cupon comprati (di tutti senza distinguere a chi appartengono)
	// Serve per verificare se la deal e' esaurita
	public static int getNumberOfCouponBoughtByDeal(Deal pDeal) {
		// Counts every coupon for the deal in Active or Burned state, whoever owns it, always from
		// the network. On failure it returns couponAvailabilityNumber, so with 50 available the
		// count is 50, and checkCoupon's test 50 > 50 fails, treating the deal as sold out.
		int returnedValue = 0;
		CachePolicy mCachePolicy = CachePolicy.NETWORK_ONLY;

		try {
			ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Deal");

			innerQuery.whereEqualTo("objectId", pDeal.objectId);

			ParseQuery<ParseObject> couponQuery = new ParseQuery<ParseObject>(
					"Coupon");
			couponQuery.setCachePolicy(mCachePolicy);
			couponQuery.setMaxCacheAge(0);

			couponQuery.whereMatchesQuery("deal", innerQuery);
			couponQuery.whereContainedIn("statusNumber", Arrays.asList(Coupon.kCouponStatus_Active, Coupon.kCouponStatus_Burned));
			returnedValue = couponQuery.count();

		} catch (Exception e) {
			returnedValue = pDeal.couponAvailabilityNumber;
		}

		return returnedValue;
	}
	
	/**
	 * Counts the current user's coupons for the deal in any status, always from the network; on
	 * failure it returns 0.
	 */
	public static int getNumberOfMyCouponBoughtByDeal(Deal pDeal) {
		int returnedValue = 0;
		CachePolicy mCachePolicy = CachePolicy.NETWORK_ONLY;

		try {
			ParseUser currentUser = ParseUser.getCurrentUser();

			ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Deal");

			innerQuery.whereEqualTo("objectId", pDeal.objectId);

			ParseQuery<ParseObject> couponQuery = new ParseQuery<ParseObject>(
					"Coupon");
			couponQuery.setCachePolicy(mCachePolicy);
			couponQuery.setMaxCacheAge(0);
			couponQuery.whereMatchesQuery("deal", innerQuery);
			couponQuery.whereEqualTo("user", currentUser);
			returnedValue = couponQuery.count();
		} catch (Exception e) {

		}

		return returnedValue;
	}
	
	/**
	 * Lists coupons, newest first, with their deals included, for the given user, or for every
	 * coupon the backend lets the caller read when parseUser is null. Coupons whose deal is hidden
	 * are skipped. A coupon with no deal throws inside the loop, which stops it and returns the
	 * coupons collected so far.
	 */
	public static ArrayList<Coupon>	getCoupon(ParseUser parseUser){
		CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
		ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();
		Deal deal = null;
		
		try {
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Coupon");
			query.include("deal");
			query.setCachePolicy(mCachePolicy);
			// The one-millisecond age makes CACHE_ELSE_NETWORK go to the network almost every
			// time.
			query.setMaxCacheAge(mMinCacheAge);
			if (parseUser != null)
				query.whereEqualTo("user", parseUser);
			query.orderByDescending("createdAt");
			List<ParseObject> parseObjects = query.find();
			log("getCoupon - coupon prelevati " + parseObjects.size());
			ParseObject parseObjectDeal;
			for (ParseObject parseObject : parseObjects) {
				parseObjectDeal = parseObject.getParseObject("deal");
				log("getCoupon - parseObjectDeal: " + parseObjectDeal);
				Date dateEndValidity = parseObjectDeal.getDate("availabilityEndDate");
				Date dateStartValidity = parseObjectDeal.getDate("availabilityStartDate");
				if (!parseObjectDeal.getBoolean("hidden")) {
				    deal = Deal.newInstance(parseObjectDeal.getObjectId(), 
										    parseObjectDeal.getString("title"), 
										    parseObjectDeal.getString("infos"), 
										    (ArrayList<ParseFile>)parseObjectDeal.get("images"), 
										    parseObjectDeal.getString("Locandina"), 
										    dateStartValidity, 
										    dateEndValidity, 
										    parseObjectDeal.getInt("couponAvailabilityNumber"), 
										    parseObjectDeal.getInt("maxCouponsPerUser"), 
										    parseObjectDeal, 
										    parseObjectDeal.getDouble("price"),
										    parseObjectDeal.getString("paypalURLString"));
									 
					Coupon coupon = Coupon.newInstance(parseObject.getObjectId(), parseObject.getInt("statusNumber"), parseObject.getCreatedAt());  
					coupon.deal = deal;
					listCoupon.add(coupon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listCoupon;
	}
	
	/**
	 * Lists a deal's coupons, newest first, with each coupon's user included and turned into a
	 * User model. Each coupon is given the passed Deal object rather than a fresh copy, and a
	 * coupon without a user stops the loop, keeping those already added.
	 */
	public static ArrayList<Coupon>	getCouponByDeal(Deal deal){
		CachePolicy mCachePolicy = CachePolicy.NETWORK_ELSE_CACHE;
		ArrayList<Coupon> listCoupon = new ArrayList<Coupon>();
		
		try {
			ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Deal");

			innerQuery.whereEqualTo("objectId", deal.objectId);
			
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Coupon");
			query.include("user");
			query.setCachePolicy(mCachePolicy);
			query.setMaxCacheAge(mMinCacheAge);
			query.whereMatchesQuery("deal", innerQuery);			
			query.orderByDescending("createdAt");
			List<ParseObject> parseObjects = query.find();
			log("getCouponByDeal - coupon prelevati " + parseObjects.size());
			ParseObject parseObjectUser;
			for (ParseObject parseObject : parseObjects) {
				parseObjectUser = parseObject.getParseObject("user");
				log("getCouponByDeal - parseObjectUser: " + parseObjectUser);
				User user = User.newInstance(parseObjectUser.getObjectId(),
						parseObjectUser.getString("username"),
						parseObjectUser.getString("firstName"),
						parseObjectUser.getString("lastName"),
						parseObjectUser.getString("email"));
				Coupon coupon = Coupon.newInstance(parseObject.getObjectId(), parseObject.getInt("statusNumber"), parseObject.getCreatedAt());  
				coupon.deal = deal;
				coupon.user = user;
				listCoupon.add(coupon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listCoupon;
	}

	
		/**
		 * Creates one active coupon for the current user and a deal, then adds it to the user's
		 * coupons relation. The two saves are chained, so onComplete fires only after both
		 * succeed, and onFailure fires if either fails. An exception while building the object is
		 * only printed, and then neither callback runs.
		 */
		public static void saveCoupon(Deal pDeal, Dealer pDealer, final ParseInterface pParseInterface) {
			
			try {
				final ParseUser user = ParseUser.getCurrentUser();
				final ParseObject coupon = new ParseObject("Coupon");
				
				coupon.put("deal", pDeal.parseObject);
				coupon.put("statusNumber", Coupon.kCouponStatus_Active);
				coupon.put("user", user);
				
				String roleName = pDealer.objectId;
		
				ParseACL couponACL = new ParseACL();
				couponACL.setPublicReadAccess(true);
				// The role named after the dealer's objectId, as created by
				// linkMeToMerchantForMerchantWithId, gets write access so that dealer's staff can
				// change the coupon status; anyone can read it.
				couponACL.setRoleWriteAccess(roleName, true);
				couponACL.setWriteAccess(user, true);
				coupon.setACL(couponACL);
				
				coupon.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException exception) {
						if (exception == null) {
							// The coupon must be saved before it is added, because a relation can
							// only reference an object that already has an objectId.
							ParseRelation<ParseObject> relation = user.getRelation("coupons");
							relation.add(coupon);
							user.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException exception) {
									if (exception == null){
										pParseInterface.onComplete("saveCoupon");
									} else {
										pParseInterface.onFailure("saveCoupon");
									}
								}
							});
						} else {
							pParseInterface.onFailure("saveCoupon");
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Creates quantity coupons, each saved on its own with the same two-step chain as
		 * saveCoupon, so the callback fires once per coupon, in any order: a quantity of 3 gives
		 * up to three onComplete or onFailure calls, and a quantity of 0 or less saves nothing and
		 * calls nothing.
		 */
		public static void saveCouponBuy(final Object transaction, Deal pDeal, Dealer pDealer, int quantity, final ParseInterface pParseInterface) {
			final ParseUser user = ParseUser.getCurrentUser();
			for (int i=0; i<quantity; i++ ) {
				try {
					final ParseObject coupon = new ParseObject("Coupon");
					
					coupon.put("deal", pDeal.parseObject);
					coupon.put("statusNumber", Coupon.kCouponStatus_Active);
					coupon.put("user", user);
					// A PayPal PaymentConfirmation is stored as its JSON form under
					// paypalTransaction; any other transaction object is stored as given under
					// stripeTransaction.
					if (transaction instanceof PaymentConfirmation)
						coupon.put("paypalTransaction",((PaymentConfirmation) transaction).toJSONObject());
					else
						coupon.put("stripeTransaction", transaction);
					
					String roleName = pDealer.objectId;
			
					ParseACL couponACL = new ParseACL();
					couponACL.setPublicReadAccess(true);
					couponACL.setRoleWriteAccess(roleName, true);
					couponACL.setWriteAccess(user, true);
					coupon.setACL(couponACL);
					
					coupon.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException exception) {
							if (exception == null) {
								ParseRelation<ParseObject> relation = user.getRelation("coupons");
								relation.add(coupon);
								user.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(ParseException exception) {
										if (exception == null){
											pParseInterface.onComplete("saveCoupon");
										} else {
											pParseInterface.onFailure("saveCoupon");
										}
									}
								});
							} else {
								pParseInterface.onFailure("saveCoupon");
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		/**
		 * Builds an availability report for the current user and a deal, using a freshly fetched
		 * copy and two live coupon counts. Example: 100 available, 40 sold, 2 allowed per user and
		 * 2 held by me gives areCouponsAvailable false, areCouponFinisehdForMe true and
		 * remainingCoupons 0; holding 1 instead gives available true and 1 remaining.
		 */
		public static CheckCouponAvailability checkCoupon(Deal pDeal) {
			
			CheckCouponAvailability checkCouponAvailability = new CheckCouponAvailability();
			boolean areCouponsAvailable = false;
			boolean isDealOutOfDate = false;
			boolean areCouponFinisehdForMe = false;
			int numberOfCouponsBoughtByMe = 0;
			int numberOfCouponsAlreadyBought = 0;
			int remainingCoupons = 0;
			
			// Aggiorno la deal
			Deal refreshedDeal = getDealById(pDeal.objectId);
			if (refreshedDeal == null)
				refreshedDeal = pDeal;
			
			// Verifico le date di validita'
			Date now = new Date();
			
			// Both bounds are inclusive, and a missing start or end date counts as out of date; in
			// that case every count and remainingCoupons stay 0.
			if ( (refreshedDeal.availabilityStartDate != null) && (refreshedDeal.availabilityEndDate != null) && (now.compareTo(refreshedDeal.availabilityStartDate)>=0) && (now.compareTo(refreshedDeal.availabilityEndDate)<=0)) {
				// Conto i coupon emessi per la deal		
				numberOfCouponsAlreadyBought = getNumberOfCouponBoughtByDeal(refreshedDeal);
				
				// Conto i coupon dell'utente per quella deal
				numberOfCouponsBoughtByMe = getNumberOfMyCouponBoughtByDeal(refreshedDeal);
				
				if (refreshedDeal.couponAvailabilityNumber > numberOfCouponsAlreadyBought) {
					// Verifico se ce li ho gia tutti
					if (refreshedDeal.maxCouponsPerUser > numberOfCouponsBoughtByMe)
						areCouponsAvailable = true;
						else 
							areCouponFinisehdForMe = true;
				}
				else {
					// I coupon per l'iniziativa sono finiti
					// Pero potrei aver comunque usato tutti i miei coupon, ma quelli degli altri non mi interessano
					if (refreshedDeal.couponAvailabilityNumber > 0) {
						if (numberOfCouponsBoughtByMe == refreshedDeal.maxCouponsPerUser) 
							areCouponFinisehdForMe = true;
					}
					
				}
				// This is the user's own remaining allowance, not the deal's stock: with 3 allowed
				// and 1 held it is 2 even when the deal is sold out.
				remainingCoupons = refreshedDeal.maxCouponsPerUser-numberOfCouponsBoughtByMe;
			}
			else
				isDealOutOfDate = true;
			
			checkCouponAvailability.couponAvailabilityNumber = refreshedDeal.couponAvailabilityNumber;
			checkCouponAvailability.areCouponsAvailable = areCouponsAvailable;
			checkCouponAvailability.numberOfCouponsAlreadyBought = numberOfCouponsAlreadyBought;
			checkCouponAvailability.numberOfCouponsBoughtByMe = numberOfCouponsBoughtByMe;
			checkCouponAvailability.isDealOutOfDate = isDealOutOfDate;
			checkCouponAvailability.areCouponFinisehdForMe = areCouponFinisehdForMe;
			checkCouponAvailability.remainingCoupons = remainingCoupons;
			checkCouponAvailability.maxCouponPerUser = refreshedDeal.maxCouponsPerUser;
			
			return checkCouponAvailability;
		}
		
		/**
		 * Sets a coupon's statusNumber by id; errors are only printed.
		 */
		public static void updateCoupon(final String objectId, final int statusNumber) {
				try {
					log("updateCoupon - objectId: " + objectId + " updating...");
					// async is a local constant false, so the blocking get-and-save branch runs;
					// the background branch performs the same steps through callbacks.
					boolean async = false;
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Coupon");
			
					if (async) {
						query.getInBackground(objectId, new GetCallback<ParseObject>() {
						  public void done(ParseObject parseObject, ParseException e) {
						    if (e == null) {
								parseObject.put("statusNumber", statusNumber);
								parseObject.saveInBackground(new SaveCallback() {

									@Override
									public void done(ParseException pe) {
										if (pe == null) {
											log("updateCoupon - objectId: " + objectId + " updated");
										} else {
											pe.printStackTrace();
										}
									}
								});
						    } else {
						    	e.printStackTrace();
						    }
						  }
						});
					}
					else {
						
						ParseObject parseObject = query.get(objectId);
						parseObject.put("statusNumber", statusNumber);
						parseObject.save();
						log("updateCoupon - objectId: " + objectId + " updated");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Fetches the coupon and deletes it, both blocking; a missing id or a refused delete is
		 * printed and otherwise ignored.
		 */
		public static void deleteCoupon(String objectId) {
			try {
				ParseQuery<ParseObject> query = ParseQuery.getQuery("Coupon");
				ParseObject parseObject = query.get(objectId);
				parseObject.delete();
				log("deleteCoupon - objectId: " + objectId + " deleted");
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Returns the visible deals matched by the query as models, or null on failure. The
		 * objectId filter is a fixed literal, so at most that single Deal is returned.
		 */
		public static ArrayList<Deal> getDealByMerchant(ParseUser parseUser) {
			CachePolicy mCachePolicy = CachePolicy.CACHE_ELSE_NETWORK;
			List<ParseObject> listParseObject;
			try {
				ParseQuery<ParseObject> dealsQuery = new ParseQuery<ParseObject>("Deal");
				dealsQuery.setCachePolicy(mCachePolicy);
				dealsQuery.setMaxCacheAge(mMaxCacheAge);
				dealsQuery.whereNotEqualTo("hidden", true);
				dealsQuery.whereEqualTo("objectId", "VxsQdsxOAA");
				
				listParseObject = dealsQuery.find();
				ArrayList<Deal> listDeals = new ArrayList<Deal>();
				
				for (ParseObject parseObjectDeal : listParseObject) {
					Date dateEndValidity = parseObjectDeal.getDate("availabilityEndDate");
					Date dateStartValidity = parseObjectDeal.getDate("availabilityStartDate");			
					if (!parseObjectDeal.getBoolean("hidden")) {
						listDeals.add(Deal.newInstance(parseObjectDeal.getObjectId(), parseObjectDeal.getString("title"), parseObjectDeal.getString("infos"), (ArrayList<ParseFile>)parseObjectDeal.get("images"), parseObjectDeal.getString("Locandina"), dateStartValidity, dateEndValidity, parseObjectDeal.getInt("couponAvailabilityNumber"), parseObjectDeal.getInt("maxCouponsPerUser"), parseObjectDeal, parseObjectDeal.getDouble("price"),parseObjectDeal.getString("paypalURLString") ) );
					}
				}
				
				if (listDeals != null)
					log("Deal trovati: " + listDeals.size());
				
				return listDeals;
				
			} catch (Exception e) {
			}
			return null;
		}
		
		/**
		 * Returns true when the current user belongs to at least one role of any name. Both
		 * queries prefer the network and fall back to cache only when it fails; a ParseException
		 * yields false.
		 */
		public static boolean isUserMerchant(){
			boolean returnedValue = false;
			ParseQuery.CachePolicy cachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
			
			try {
				ParseUser user = ParseUser.getCurrentUser();
				
				ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
				innerQuery.setCachePolicy(cachePolicy);
				innerQuery.setMaxCacheAge(0);
				innerQuery.whereEqualTo("objectId", user.getObjectId());
				
				ParseQuery<ParseRole> aquery = ParseRole.getQuery();
				aquery.setCachePolicy(cachePolicy);
				aquery.setMaxCacheAge(0);
				// The role's users relation is matched against a query that selects only the
				// current user.
				aquery.whereMatchesQuery("users", innerQuery);
				
				int count = aquery.count();
				
				if (count > 0)
					returnedValue = true;
				
			} catch (ParseException e) {
			}
			
			return returnedValue;
		}
		
		/**
		 * Adds the current user to the role named pMerchantId, creating that role first when the
		 * lookup finds none, and saves it with a blocking call. It returns false for a user not
		 * yet saved (null objectId), for a failed save, or for any other exception.
		 */
		public static boolean linkMeToMerchantForMerchantWithId(String pMerchantId){
			boolean returnedValue = false;
			
			try {
				ParseUser user = ParseUser.getCurrentUser();
				
				if (user.getObjectId() == null)
					return false;
				
				ParseRole merchantRole = null;
				
				try {
					ParseQuery<ParseRole> query = ParseRole.getQuery();
					query.setMaxCacheAge(0);
					query.whereEqualTo("name",pMerchantId);
					// getFirst throws when no role has this name, which is the signal to create
					// one.
					merchantRole = query.getFirst();
				} catch (ParseException e) {
					// ruolo non trovato: lo creo
					if (merchantRole == null){
						ParseACL roleACL = new ParseACL();
						roleACL.setPublicReadAccess(true);
						// The new role is publicly readable but not publicly writable.
						roleACL.setPublicWriteAccess(false);
						
						merchantRole = new ParseRole(pMerchantId,roleACL);
					}						
				}
				
				try {
					ParseRelation<ParseObject> relation = merchantRole.getRelation("users");
					relation.add(user);
					merchantRole.save();
					
				} catch (ParseException e) {
					return false;
				}

				returnedValue = true;
			} catch (Exception e) {
			}
			
			return returnedValue;
		}
		
		/**
		 * Finds the visible Dealer whose objectId equals the name of a role the current user
		 * belongs to. Each role overwrites the result, so with several roles the last match wins;
		 * a role with no such dealer makes getFirst throw, which ends the loop and returns the
		 * dealer found so far, or null.
		 */
		public static Dealer getDealerForUserMerchant() {
			ArrayList<Dealer> listDealers = new ArrayList<Dealer>();
			Dealer returnedResult = null;
			ParseQuery.CachePolicy cachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
			
			try {
				ParseUser user = ParseUser.getCurrentUser();
				
				ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
				userQuery.setCachePolicy(cachePolicy);
				userQuery.setMaxCacheAge(0);
				userQuery.whereEqualTo("objectId", user.getObjectId());
				
				ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
				roleQuery.setCachePolicy(cachePolicy);
				roleQuery.setMaxCacheAge(0);
				roleQuery.whereMatchesQuery("users", userQuery);
				
				for (ParseRole parseRole : roleQuery.find()) {
					
					ParseQuery<ParseObject> dealerQuery = ParseQuery.getQuery("Dealer");
					dealerQuery.setCachePolicy(cachePolicy);
					dealerQuery.setMaxCacheAge(mMaxCacheAge);
					dealerQuery.whereEqualTo("objectId",parseRole.getString("name"));
					dealerQuery.whereNotEqualTo("hidden", true);
					
					
					ParseObject dealer = dealerQuery.getFirst();
					returnedResult = Dealer.newInstance(dealer.getObjectId(), 
														dealer.getString("title"),
														(ParseGeoPoint) dealer.get("pfLocation"),
														dealer.getString("city"), 
														dealer.getString("address"), 
														dealer.getString("streetNumber"),
														dealer.getString("email"),
														dealer.getString("infos"),
														dealer.getString("phoneNumber"), 
														dealer.getString("webAddress"),
														(ArrayList<ParseFile>)dealer.get("images"),
														checkStringForNull(dealer.get("Icona")),
														(ArrayList<ParseObject>)dealer.get("deals"));
				}
		   
			} catch (ParseException e) {
			}
			
			return returnedResult;
		}
		
		/**
		 * Collects the visible deals of every dealer whose objectId equals one of the current
		 * user's role names, sorted by title within each dealer. A role with no matching dealer
		 * simply yields no deals, because find returns an empty list rather than throwing.
		 */
		public static List<Deal> getDealForUserMerchant() {
			ArrayList<Dealer> listDealers = new ArrayList<Dealer>();
			List<Deal> returnedResult = new ArrayList<Deal>();
			ParseQuery.CachePolicy cachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE;
			
			try {
				ParseUser user = ParseUser.getCurrentUser();
				
				ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
				userQuery.setCachePolicy(cachePolicy);
				userQuery.setMaxCacheAge(0);
				userQuery.whereEqualTo("objectId", user.getObjectId());
				
				ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
				roleQuery.setCachePolicy(cachePolicy);
				roleQuery.setMaxCacheAge(0);
				roleQuery.whereMatchesQuery("users", userQuery);
				
				for (ParseRole parseRole : roleQuery.find()) {
					ParseQuery<ParseObject> dealerQuery = ParseQuery.getQuery("Dealer");
					dealerQuery.setCachePolicy(cachePolicy);
					dealerQuery.setMaxCacheAge(mMaxCacheAge);
					dealerQuery.whereEqualTo("objectId",parseRole.getString("name"));
					dealerQuery.whereNotEqualTo("hidden", true);
					
					ParseQuery<ParseObject> dealsQuery = new ParseQuery<ParseObject>("Deal");
					dealsQuery.include("dealer");
					dealsQuery.setCachePolicy(cachePolicy);
					dealsQuery.setMaxCacheAge(mMaxCacheAge);
					dealsQuery.whereMatchesQuery("dealer", dealerQuery);
					dealsQuery.whereNotEqualTo("hidden", true);
					dealsQuery.orderByAscending("title");
					
					for (ParseObject deal : dealsQuery.find()) {
						
						Date dateEndValidity = deal.getDate("availabilityEndDate");
						Date dateStartValidity = deal.getDate("availabilityStartDate");
						if (!deal.getBoolean("hidden")) {
							Deal d = Deal.newInstance(deal.getObjectId(), 
														deal.getString("title"), 
														deal.getString("infos"), 
														(ArrayList<ParseFile>)deal.get("images"), 
														deal.getString("Locandina"), 
														dateStartValidity, 
														dateEndValidity, 
														deal.getInt("couponAvailabilityNumber"), 
														deal.getInt("maxCouponsPerUser"), 
														deal, 
														deal.getDouble("price"),
														deal.getString("paypalURLString") );
							// Find number of coupons
							int numberOfCoupons = 0;
							// A failed count is caught here, so the deal is still added with 0
							// coupons.
							try {
					    		ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Deal");
					    		innerQuery.whereEqualTo("objectId", deal.getObjectId());
					    		
					    		ParseQuery<ParseObject> couponQuery = new ParseQuery<ParseObject>("Coupon");
					    		couponQuery.setCachePolicy(cachePolicy);
					    		couponQuery.setMaxCacheAge(0);
					    		couponQuery.whereMatchesQuery("deal", innerQuery);
					    		// This count covers every coupon status, unlike
					    		// getNumberOfCouponBoughtByDeal, which counts only Active and
					    		// Burned.
					    		numberOfCoupons = couponQuery.count();
							} catch (Exception e2) {
							}
							d.numberOfCoupons = numberOfCoupons;
							returnedResult.add(d);
						}
					}

				}
		   
			} catch (ParseException e) {
			}
			
			return returnedResult;
		}
		
		/**
		 * Fetches a deal by id from the network, using the cache only when the network fails. The
		 * query has no hidden filter, so a hidden deal is found but returned as null; a missing id
		 * or any error also returns null.
		 */
		public static Deal getDealById(String pObjectId) {
			Deal d = null;
			
			try {
				CachePolicy cachePolicy = CachePolicy.NETWORK_ELSE_CACHE;
				ParseQuery<ParseObject> dealQuery = new ParseQuery<ParseObject>("Deal");
				dealQuery.setCachePolicy(cachePolicy);
				dealQuery.setMaxCacheAge(0);
				dealQuery.whereEqualTo("objectId", pObjectId);
				
				ParseObject deal = dealQuery.getFirst();
				
				Date dateEndValidity = deal.getDate("availabilityEndDate");
				Date dateStartValidity = deal.getDate("availabilityStartDate");
				if (!deal.getBoolean("hidden")) {
					d = Deal.newInstance(deal.getObjectId(), 
										deal.getString("title"), 
										deal.getString("infos"), 
										(ArrayList<ParseFile>)deal.get("images"), 
										deal.getString("Locandina"), 
										dateStartValidity, 
										dateEndValidity, 
										deal.getInt("couponAvailabilityNumber"), 
										deal.getInt("maxCouponsPerUser"), 
										deal, 
										deal.getDouble("price"),
										deal.getString("paypalURLString") );					
				}

		   
			} catch (Exception e) {
				
			}
			
			return d;
		}
		
		/**
		 * Returns the first deal whose dealer pointer equals the given dealer id, built with
		 * createWithoutData so no dealer fetch is needed. No ordering is set, so which deal comes
		 * first is up to the server; if that deal is hidden the result is null even when the
		 * dealer has other visible deals.
		 */
		public static Deal getDealByIdDealer(String idDealer) {
			Deal d = null;
			
			try {
				CachePolicy cachePolicy = CachePolicy.NETWORK_ELSE_CACHE;
				ParseQuery<ParseObject> dealQuery = new ParseQuery<ParseObject>("Deal");
				dealQuery.setCachePolicy(cachePolicy);
				dealQuery.setMaxCacheAge(0);
				dealQuery.whereEqualTo("dealer", ParseObject.createWithoutData("Dealer", idDealer));
				
				ParseObject deal = dealQuery.getFirst();
				
				Date dateEndValidity = deal.getDate("availabilityEndDate");
				Date dateStartValidity = deal.getDate("availabilityStartDate");
				if (!deal.getBoolean("hidden")) {
					d = Deal.newInstance(deal.getObjectId(), 
										deal.getString("title"), 
										deal.getString("infos"), 
										(ArrayList<ParseFile>)deal.get("images"), 
										deal.getString("Locandina"), 
										dateStartValidity, 
										dateEndValidity, 
										deal.getInt("couponAvailabilityNumber"), 
										deal.getInt("maxCouponsPerUser"), 
										deal, 
										deal.getDouble("price"),
										deal.getString("paypalURLString") );					
				}

		   
			} catch (Exception e) {
				
			}
			
			return d;
		}
		
		/**
		 * True only when a current user exists and has a non-empty username; any exception gives
		 * false.
		 */
		public static boolean isUserLogged(){
			boolean returnedValue = false;
			try {
				ParseUser currentUser = ParseUser.getCurrentUser();
				if (currentUser != null) {
					String username = currentUser.getUsername();
					if ((username != null) && !username.equals(""))
						returnedValue = true;
				}
				
			} catch (Exception e) {
			}

			return returnedValue;
		}
		

		/**
		 * Shows a short toast with the shared network-error text.
		 */
		public static void showMessageForNetworkError(Context pContext) {
			Toast.makeText(pContext, pContext.getString(R.string.problems_retrieving_data), Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * 
		 * Callback for the result of Parse save operations
		 * 
		 */
		
		public interface ParseInterface{
	        /**
	         * Receives the operation name; both coupon save methods pass "saveCoupon" for success
	         * and for failure.
	         */
	        public void onComplete(String operation);
	        public void onFailure(String operation);
	    }
		
}

/*
 * Shows one deal in a dialog and lets the user save it for free or buy it, with the save button's
 * label and enabled state taken from a live coupon availability check. A factory method builds the
 * fragment from a deal, a deal plus dealer and category, or only an object id. onCreateView binds
 * the views and starts LoadDataTask, which fetches the offer by id in the background, collects
 * image URLs and availability, then fills the views on the UI thread. The button sends free deals
 * to saveCoupon and paid ones to PaymentActivity, whose result returns through onActivityResult to
 * saveCouponBuy; Utility reports back through onComplete and onFailure, and a completed save
 * reruns the availability check in RefreshCouponButton. The shared isLoading flag keeps a second
 * load from starting while one runs.
 */
package it.calbenia.audia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.parse.ParseGeoPoint;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.greenrobot.event.EventBus;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.activity.PaymentActivity;
import it.calbenia.audia.adapter.DealImagesPagerAdapter;
import it.calbenia.audia.analytics.AnalyticsCore;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.core.WutApplication;
import it.calbenia.audia.model.Banner;
import it.calbenia.audia.model.Category;
import it.calbenia.audia.model.CheckCouponAvailability;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.OfferDeal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Implements Utility.ParseInterface so Utility.saveCoupon and Utility.saveCouponBuy can report
 * back by call name through onComplete and onFailure.
 */
public class DealDetailFragment extends DialogFragment implements Utility.ParseInterface {

    private static final String TAG = DealDetailFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in callPaymentCard; onActivityResult acts only
     * on results carrying this same code.
     */
    public static final int PAYMENT_REQUEST = 88;

    RelativeLayout mBannerContainer;
    ImageView mBannerImage;
    Banner mInLineBanner;

    Timer bannerTimer = null;
    int mMinSectionBannerPriorityType = Banner.PRIORITY_GOLD;
    int mMaxSectionBannerPriorityType = Banner.PRIORITY_GOLD;
    ArrayList<Banner> mBanners;

    /**
     * Search radius used by updateMyLocation when the user prefers the device location; the stored
     * radius is used otherwise.
     */
    double mDefaulRadius = 100;
    boolean mCenterMyLocationFirstTime = true;
    Dealer mDealer;
    Deal mDeal;
    boolean mShowDealer;
    Button mBtnSaveCoupon;
    Category mCategory;
    BaseActivity mBaseActivity;
    DealImagesPagerAdapter mDealImagesPagerAdapter;

    ImageLoader mImageLoader;
    AnimateDisplayListener mAnimateListener;
    DisplayImageOptions uilOptions;

    ViewPager mPager;
    UnderlinePageIndicator mPagerIndicator;
    ImageView mImgPlaceholderMacrocategory;
    LoadDataTask mLoadDataTask;


    /**
     * Set by the factories; when the fragment is built some other way, onCreateView falls back to
     * the application context.
     */
    private Context mContext;


    RelativeLayout mLoading;
    ProgressBar mProgressBar;
    TextView mTxtDealDescription;
    TextView mTxtDealerTitle;
    TextView dealTitle, dealValidity, dealDisp;
    View deal_detail;
    RelativeLayout mBkgDealMain;
    LinearLayout dispContainer;

    /**
     * Set true in LoadDataTask.onPreExecute and false at the end of onPostExecute; loadData starts
     * no new task while it is true, so a push refresh during a load is dropped.
     */
    boolean isLoading;

    /**
     * Builds from a known deal, dealer and category; these fill the title and share text at once,
     * but because the deal's id is also stored, LoadDataTask fetches the offer again and replaces
     * all three.
     */
    public static DealDetailFragment newInstance(Context context, Category pCategory, Dealer pDealer, Deal pDeal, boolean pShowDealer) {
        DealDetailFragment dealFragment = new DealDetailFragment();
        dealFragment.mContext = context;
        dealFragment.mCategory = pCategory;
        dealFragment.mDeal = pDeal;
        dealFragment.mDealer = pDealer;
        dealFragment.mShowDealer = pShowDealer;

        dealFragment.mDealObjectId = pDeal.objectId;
        dealFragment.mFragmentTitle = pDeal.title;


        dealFragment.mImageLoader = ImageLoader.getInstance();
        // Images are cached in memory only and decoded as RGB_565, two bytes per pixel instead of
        // four, with a stub tile shown while loading; these options are used for the macrocategory
        // placeholder.
        dealFragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showStubImage(R.drawable.bkg_tile_fake)
                .build();
        dealFragment.mAnimateListener = new AnimateDisplayListener();

        return dealFragment;
    }

    /**
     * The dealer is taken from the deal itself and no category is given, so the category arrives
     * only with the fetch in LoadDataTask.
     */
    public static DealDetailFragment newInstance(Context context, Deal pDeal, boolean pShowDealer) {
        DealDetailFragment dealFragment = new DealDetailFragment();
        dealFragment.mContext = context;
        dealFragment.mDeal = pDeal;
        dealFragment.mDealer = pDeal.dealer;
        dealFragment.mShowDealer = pShowDealer;

        dealFragment.mImageLoader = ImageLoader.getInstance();
        dealFragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showStubImage(R.drawable.bkg_tile_fake)
                .build();
        dealFragment.mAnimateListener = new AnimateDisplayListener();

        dealFragment.mDealObjectId = pDeal.objectId;
        dealFragment.mFragmentTitle = pDeal.title;

        return dealFragment;
    }

    String mDealObjectId;
    String mFragmentTitle;
    ImageView ic_close = null;

    /**
     * Id-only factory: deal and dealer stay null and the title empty, so the share text and views
     * stay blank until LoadDataTask has fetched the offer.
     */
    public static DealDetailFragment newInstance(Context context, String pDealObjectId, boolean pShowDealer) {
        DealDetailFragment dealFragment = new DealDetailFragment();
        dealFragment.mContext = context;
        dealFragment.mDealObjectId = pDealObjectId;
        dealFragment.mDeal = null;
        dealFragment.mDealer = null;
        dealFragment.mShowDealer = pShowDealer;
        dealFragment.mFragmentTitle = "";

        dealFragment.mImageLoader = ImageLoader.getInstance();
        dealFragment.uilOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showStubImage(R.drawable.bkg_tile_fake)
                .build();
        dealFragment.mAnimateListener = new AnimateDisplayListener();
        return dealFragment;
    }

    /**
     * Map center and radius filled by loadData from either the device location or the stored
     * preferences.
     */
    double mCenterLatitude;
    double mCenterLongitude;
    double mCenterPointRadius;

    ParseGeoPoint mCenterPoint;
    /**
     * Built by refreshOptionMenu once both deal and dealer are known; until then it is null and
     * shareContent sends a null text.
     */
    String mShareString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.deal_new_detail, null);
        // getDialog() returns null when the fragment is not shown as a dialog; the try keeps that
        // exception from stopping view creation.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mContext == null) {
            mContext = getActivity().getApplicationContext();
        }

        // The host must be a BaseActivity; the cast fails with any other activity.
        mBaseActivity = (BaseActivity) getActivity();
        // Sets the share text right away when a factory supplied both deal and dealer; for the
        // id-only factory this does nothing.
        refreshOptionMenu();

        mLoading = (RelativeLayout) v.findViewById(R.id.loading);
        // The dealer row and mTxtDealerTitle exist only when mShowDealer is true, so onPostExecute
        // sets the dealer title under the same flag.
        if (mShowDealer) {
            RelativeLayout dealerContainer = (RelativeLayout) v.findViewById(R.id.dealerContainer);
            dealerContainer.setVisibility(View.VISIBLE);
            dealerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the dealer's own detail by id and closes this dialog, so mDealer must
                    // already be loaded when the row is tapped.
                    mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, mDealer.objectId));
                    DealDetailFragment.this.dismiss();
                }
            });
            mTxtDealerTitle = (TextView) v.findViewById(R.id.dealerTitle);
        } else {
            RelativeLayout dealerContainer = (RelativeLayout) v.findViewById(R.id.dealerContainer);
            dealerContainer.setVisibility(View.GONE);
        }

        dealTitle = (TextView) v.findViewById(R.id.dealTitle);
        dealTitle.setText(mFragmentTitle);
        mTxtDealDescription = (TextView) v.findViewById(R.id.dealDescription);

        dealValidity = (TextView) v.findViewById(R.id.dealValidity);
        dealDisp = (TextView) v.findViewById(R.id.dealDisp);
        dispContainer = (LinearLayout) v.findViewById(R.id.dispContainer);

        mImgPlaceholderMacrocategory = (ImageView) v.findViewById(R.id.placeholderMacrocategory);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPagerIndicator = (UnderlinePageIndicator) v.findViewById(R.id.indicator);
        // The adapter starts empty; LoadDataTask passes it the image URLs once they are known.
        mDealImagesPagerAdapter = new DealImagesPagerAdapter(mContext);
        mPager.setAdapter(mDealImagesPagerAdapter);
        mPagerIndicator.setViewPager(mPager);


        mBtnSaveCoupon = (Button) v.findViewById(R.id.btnSave);
        mBtnSaveCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free deals are saved directly, paid ones go through payment
                if (mDeal != null && mDeal.price.doubleValue() == 0)
                    saveCoupon();
                else
                    callPaymentCard();
            }
        });

        // Recreated here so the listener exists even when the fragment was not built through a
        // factory.
        mAnimateListener = new AnimateDisplayListener();
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        deal_detail = v.findViewById(R.id.deal_detail);
        ic_close = (ImageView) v.findViewById(R.id.ic_close);
        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DealDetailFragment.this.dismiss();
            }
        });

        mBkgDealMain = (RelativeLayout) v.findViewById(R.id.dealContainer);

        ImageButton shareButton = (ImageButton) v.findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               shareContent();
                                           }
                                       }


        );

        // Loading starts only when BaseActivity reports its services connected; otherwise the
        // layout stays as inflated until a push refresh arrives.
        if (mBaseActivity.servicesConnected())
            loadData();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the overlay raised by saveCoupon or callPaymentCard, for example when coming back
        // from PaymentActivity.
        hideLoading();
        // Paired with unregister in onPause, so onEvent runs only while the fragment is resumed.
        EventBus.getDefault().register(this);
    }


    /**
     * Centers on the current device location with the default radius of 100.
     */
    private void updateMyLocation() {
        Location myloc = mBaseActivity.getMyLocationAndUpdateit();

        mCenterLatitude = myloc.getLatitude();
        mCenterLongitude = myloc.getLongitude();
        mCenterPointRadius = mDefaulRadius;
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
    }

    /**
     * Chooses the center from preferences: with myLocationPreference set it uses the device,
     * otherwise it parses the stored strings, where a missing key gives "0" and so a center of
     * 0.0, 0.0 and radius 0.
     */
    private void loadData() {
        if (!isLoading) {
            SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
            boolean myLocationPreference = pref.getBoolean("myLocationPreference", false);
            if (myLocationPreference) {
                updateMyLocation();
            } else {
                mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
                mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
                mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
                mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
            }
            // A new task is made on each call because an AsyncTask instance can execute only once.
            mLoadDataTask = new LoadDataTask();
            mLoadDataTask.execute();
        }
    }

    /**
     * Fills the share template by replacing #1# to #5# with deal title, dealer title, dealer
     * address and the two store strings, then hands the text to the activity; with either object
     * null the text is left unchanged.
     */
    private void refreshOptionMenu() {
        if (mDeal != null && mDealer != null) {
            mShareString = mContext.getString(R.string.share_string_deal);
            mShareString = mShareString.replace("#1#", mDeal.title);
            mShareString = mShareString.replace("#2#", mDealer.title);
            mShareString = mShareString.replace("#3#", Utility.getDealerAddress(mDealer));
            mShareString = mShareString.replace("#4#", mContext.getString(R.string.wut_on_playstore));
            mShareString = mShareString.replace("#5#", mContext.getString(R.string.wut_on_appstore));

            mBaseActivity.setShareText(mShareString);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background work; the fetch is then followed by an
        // isCancelled check so no images or availability are gathered.
        if (mLoadDataTask != null)
            mLoadDataTask.cancel(true);
    }

    // Reloads the deal when a push notification asks for a refresh
    public void onEvent(BaseActivity.PushReceivedRefershContentDeal event) {
        // Same guard as onCreateView; loadData itself ignores the event while a load is still
        // running.
        if (mBaseActivity.servicesConnected())
            loadData();
    }

    /**
     * Background load: onPreExecute hides the content and shows the spinner, doInBackground
     * fetches the offer and builds the URL list and availability, and onPostExecute fills every
     * view and sets the save button.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the worker thread and read only in onPostExecute, which AsyncTask runs on the
         * UI thread after doInBackground returns.
         */
        ArrayList<String> urls = new ArrayList<String>();
        CheckCouponAvailability checkCouponAvailability;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            deal_detail.setVisibility(View.GONE);

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean returnValue = true;
            // With a stored id the deal, dealer and category are all overwritten by the fetched
            // offer, including any objects passed to a factory.
            if (!TextUtils.isEmpty(mDealObjectId)) {
                OfferDeal ofd = Utility.getOfferDealById(mDealObjectId);
                mDeal = ofd.deal;
                mDealer = ofd.dealer;
                mCategory = ofd.category;
            }

            // A cancel during the fetch makes the task return false; AsyncTask then calls
            // onCancelled instead of onPostExecute, so no view is touched.
            if (isCancelled()) {
                return false;
            } else {
                if (mDeal != null) {
                    // Each image URL is read separately and one that throws is skipped, so a bad
                    // entry does not drop the rest.
                    if (mDeal.images != null && mDeal.images.size() > 0) {
                        for (int i = 0; i < mDeal.images.size(); i++) {
                            try {
                                String url = mDeal.images.get(i).getUrl();
                                urls.add(url);
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        // Without deal images the poster name is appended to the base image URL,
                        // so a loaded deal always yields at least one URL.
                        urls.add(mContext.getString(R.string.img_base_url) + mDeal.locandina);
                    }

                    // The availability check runs here, off the UI thread, and its result drives
                    // the button in onPostExecute.
                    checkCouponAvailability = Utility.checkCoupon(mDeal);
                }
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // A null dealer means the offer could not be loaded: the user sees the network
                // error and the dialog closes.
                if (mDealer == null) {
                    Utility.showMessageForNetworkError(mContext);
                    DealDetailFragment.this.dismiss();
                    return;
                } else {
                    // For an id-based load the share text can only be built now, after deal and
                    // dealer have arrived.
                    if (!TextUtils.isEmpty(mDealObjectId)) {
                        refreshOptionMenu();

                        mFragmentTitle = mDeal.title;
                    }

                    if (mShowDealer)
                        mTxtDealerTitle.setText(mDealer.title);

                    dealTitle.setText(mDeal.title);
                    // Shows only the end of validity, formatted as day/month/year.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String dateEndValidity = sdf.format(mDeal.availabilityEndDate);
                    dealValidity.setText(dateEndValidity);
                    // The deal info is HTML, so it is rendered as styled text instead of raw tags.
                    mTxtDealDescription.setText(Html.fromHtml(mDeal.infos));

                    if (mCategory != null) {
                        if (mCategory.macroCategoryFiles != null) {
                            String imageName = "";
                            if (!TextUtils.isEmpty(mCategory.macroCategoryFiles.defaultImage)) {
                                imageName = mCategory.macroCategoryFiles.defaultImage.replace(".png", "");
                            } else {
                                imageName = mCategory.macroCategoryFiles.imageIcon.replace(".png", "");
                            }
                            String imageUri = "drawable://" + mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
                            mImageLoader.displayImage(imageUri, mImgPlaceholderMacrocategory, uilOptions, mAnimateListener);
                        }
                    }

                    mDealImagesPagerAdapter.setImagesUrl(urls);
                    // The page indicator appears only when there is more than one image to swipe
                    // through.
                    if (urls.size() > 1) {
                        mPagerIndicator.setVisibility(View.VISIBLE);
                        mPagerIndicator.setSelectedColor(mContext.getResources().getColor(R.color.highlighted_text));
                        mPagerIndicator.setFades(false);
                    } else {
                        mPagerIndicator.setVisibility(View.GONE);
                    }

                    mProgressBar.setVisibility(View.GONE);
                    deal_detail.setVisibility(View.VISIBLE);

                    // Returns both pager and indicator to the first image after each load.
                    mPager.setCurrentItem(0);
                    mPagerIndicator.setCurrentItem(0);

                    // An expired deal hides the stock count and disables the button with the
                    // expired label.
                    if (checkCouponAvailability.isDealOutOfDate) {
                        dispContainer.setVisibility(View.INVISIBLE);
                        mBtnSaveCoupon.setText(mContext.getString(R.string.coupon_expired));
                        mBtnSaveCoupon.setEnabled(false);
                    } else {

                        // Stock left is the total minus all coupons already taken: 10 offered and
                        // 7 taken gives 3, labelled book for a free deal and buy now for a paid
                        // one; 0 or less gives the save label and hides the stock count.
                        int availabiltyNumber = checkCouponAvailability.couponAvailabilityNumber - checkCouponAvailability.numberOfCouponsAlreadyBought;

                        String initButtonString = "";
                        if (availabiltyNumber > 0) {
                            if (mDeal.price.doubleValue() == 0)
                                initButtonString = mContext.getString(R.string.coupon_book);
                            else
                                initButtonString = mContext.getString(R.string.coupon_buy_now);

                        } else {
                            initButtonString = mContext.getString(R.string.coupon_save);
                            dispContainer.setVisibility(View.INVISIBLE);
                        }
                        dealDisp.setText(String.valueOf(availabiltyNumber));

                        // For a logged-in user the per-user maximum applies only while stock
                        // remains, otherwise the maximum is 1; with a maximum of 2 and 1 already
                        // owned, totLeft is 1 and the coupon_remaining text with #1 set to 1 is
                        // appended to the label.
                        if (Utility.isUserLogged()) {

                            int max = 1;
                            if (availabiltyNumber > 0)
                                max = checkCouponAvailability.maxCouponPerUser;

                            if (checkCouponAvailability.numberOfCouponsBoughtByMe < max) {
                                int totLeft = max - checkCouponAvailability.numberOfCouponsBoughtByMe;
                                if (totLeft > 0) {
                                    String availableString = mContext.getString(R.string.coupon_remaining);
                                    initButtonString += availableString.replace("#1", String.valueOf(totLeft));
                                    mBtnSaveCoupon.setEnabled(true);
                                } else {
                                    mBtnSaveCoupon.setEnabled(false);
                                }
                                mBtnSaveCoupon.setText(initButtonString);
                            } else {
                                initButtonString = mContext.getString(R.string.coupon_expired_nomore);
                                mBtnSaveCoupon.setText(initButtonString);
                                mBtnSaveCoupon.setEnabled(false);
                            }
                        } else {
                            // Logged-out users always get an enabled button, which leads them to
                            // the login prompt in saveCoupon or callPaymentCard.
                            mBtnSaveCoupon.setText(initButtonString);
                            mBtnSaveCoupon.setEnabled(true);
                        }

                    }
                    // A disabled button fades the card background over 1000 ms; the layout must
                    // give dealContainer a TransitionDrawable background for this cast.
                    if (!mBtnSaveCoupon.isEnabled()) {
                        TransitionDrawable td = (TransitionDrawable) mBkgDealMain.getBackground();
                        td.startTransition(1000);
                    }

                    // Records a view of this deal in analytics on each successful load.
                    AnalyticsCore.trackDeal(mContext, mDeal.title);
                }
            }
            isLoading = false;
        }
    }

    /**
     * Static so it keeps no reference to the fragment; it fades the loaded image in over 1000 ms
     * and sets the view height to keep the bitmap's aspect ratio at the view's current width.
     */
    private static class AnimateDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Failures get only the default listener behaviour; the stub image set in uilOptions
            // stays visible.
            super.onLoadingFailed(imageUri, view, failReason);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            if (loadedImage != null) {
                FadeInBitmapDisplayer.animate(imageView, 1000);

                // Aspect-ratio height: a 400 px wide view and an 800 by 600 bitmap give a ratio of
                // 0.5 and a height of 300; a view not yet laid out has width 0 and gets height 0.
                double viewWidthToBitmapWidthRatio = (double) imageView.getWidth() / loadedImage.getWidth();
                imageView.getLayoutParams().height = (int) (loadedImage.getHeight() * viewWidthToBitmapWidthRatio);
            }
        }

    }

    /**
     * Free save: a logged-in user sees the overlay while Utility.saveCoupon runs and calls back
     * onComplete or onFailure with "savecoupon"; others get a dialog whose positive button closes
     * this dialog and replaces the content with LoginFragment.
     */
    private void saveCoupon() {
        if (Utility.isUserLogged()) {
            showLoading();
            Utility.saveCoupon(mDeal, mDealer, this);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.dialog_login_required_title));
            alertDialog.setMessage(mContext.getString(R.string.dialog_login_required_message));
            alertDialog.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment newContent = LoginFragment.newInstance(mContext);
                    if (newContent != null) {
                        DealDetailFragment.this.dismiss();
                        mBaseActivity.replaceContent(newContent);
                    }
                }
            });
            alertDialog.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        Toast.makeText(getActivity(), "saveCoupon", Toast.LENGTH_LONG);
    }

    /**
     * Runs after a paid checkout: shows the success dialog and records the purchase through
     * Utility.saveCouponBuy with the charge response, quantity and this fragment's deal and
     * dealer, with results coming back through onComplete or onFailure; a logged-out user gets the
     * same login prompt as in saveCoupon.
     */
    private void saveCouponBuy(Object chargeResponse, Deal deal, Dealer dealer, int mCounter) {
        if (Utility.isUserLogged()) {
            showLoading();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.dialog_buy_success_title));
            alertDialog.setMessage(mContext.getString(R.string.dialog_buy_success_message));
            alertDialog.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
            Utility.saveCouponBuy(chargeResponse, mDeal, mDealer, mCounter, this);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.dialog_login_required_title));
            alertDialog.setMessage(mContext.getString(R.string.dialog_login_required_message));
            alertDialog.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment newContent = LoginFragment.newInstance(mContext);
                    if (newContent != null) {
                        DealDetailFragment.this.dismiss();
                        mBaseActivity.replaceContent(newContent);
                    }
                }
            });
            alertDialog.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Paid path: a logged-in user gets the overlay and PaymentActivity with the deal title and the
     * deal itself as extras; starting it from the fragment sends the result to this fragment's
     * onActivityResult under PAYMENT_REQUEST.
     */
    private void callPaymentCard() {

        if (Utility.isUserLogged()) {
            showLoading();
            Intent i = new Intent(getActivity(), PaymentActivity.class);
            i.putExtra("title", mDeal.title);
            i.putExtra("deal", mDeal);

            startActivityForResult(i, PAYMENT_REQUEST);
            mProgressBar.setVisibility(View.VISIBLE);
            Log.i("DealDetailFragment", "callPaymentCard-callPaymentCard-callPaymentCard");
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle(mContext.getString(R.string.dialog_login_required_title));
            alertDialog.setMessage(mContext.getString(R.string.dialog_login_required_message));
            alertDialog.setPositiveButton(mContext.getString(R.string.dialog_login_required_positive_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    LoginFragment newContent = LoginFragment.newInstance(mContext);
                    if (newContent != null) {
                        DealDetailFragment.this.dismiss();
                        mBaseActivity.replaceContent(newContent);
                    }
                }
            });
            alertDialog.setNegativeButton(mContext.getString(R.string.dialog_login_required_negative_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }

    }

    @Override
    public void onComplete(String pCall) {
        if (pCall.equalsIgnoreCase("savecoupon")) {
            new RefreshCouponButton().execute();
        }
    }

    @Override
    public void onFailure(String pCall) {
        hideLoading();
        if (pCall.equalsIgnoreCase("savecoupon")) {
            Toast.makeText(mContext, "Salvataggio fallito", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    private void shareContent() {
        // Sends the share text through the system chooser so the user picks the receiving app.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareString);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideLoading();
        if (requestCode == PAYMENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                if (data.getExtras().containsKey("result")) {

                    if (data.getIntExtra("result", 0) == 1) {

                        // Charge, deal and quantity are read from static fields on WutApplication
                        // rather than from the intent, so they must be set before this result is
                        // delivered.
                        Object chargeResponse = WutApplication.responseCharge;
                        Deal deal = WutApplication.deal;
                        int mCounter = WutApplication.quantity;
                        saveCouponBuy(chargeResponse, deal, deal.dealer, mCounter);
                    }
                }
            } else {
                this.dismiss();
            }
        }
    }

    /**
     * Reruns the availability check after a save and updates the button with the same stock and
     * per-user rules as LoadDataTask, except that positive stock is always labelled book whatever
     * the price.
     */
    private class RefreshCouponButton extends AsyncTask<Void, Void, Boolean> {
        CheckCouponAvailability checkCouponAvailability;

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean returnValue = true;
            try {
                checkCouponAvailability = Utility.checkCoupon(mDeal);
            } catch (Exception e) {
                // Any exception from the check turns into a false result, which leaves the button
                // and stock count as they were.
                returnValue = false;
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The overlay comes down whether or not the check succeeded, ending the wait begun in
            // saveCoupon.
            hideLoading();
            if (result) {
                if (checkCouponAvailability.isDealOutOfDate) {
                    dispContainer.setVisibility(View.INVISIBLE);
                    mBtnSaveCoupon.setText(mContext.getString(R.string.coupon_expired));
                    mBtnSaveCoupon.setEnabled(false);
                } else {

                    int availabiltyNumber = checkCouponAvailability.couponAvailabilityNumber - checkCouponAvailability.numberOfCouponsAlreadyBought;

                    String initButtonString = "";
                    if (availabiltyNumber > 0) {
                        initButtonString = mContext.getString(R.string.coupon_book);
                    } else {
                        initButtonString = mContext.getString(R.string.coupon_save);
                        dispContainer.setVisibility(View.INVISIBLE);
                    }
                    dealDisp.setText(String.valueOf(availabiltyNumber));

                    if (Utility.isUserLogged()) {

                        int max = 1;
                        if (availabiltyNumber > 0)
                            max = checkCouponAvailability.maxCouponPerUser;

                        if (checkCouponAvailability.numberOfCouponsBoughtByMe < max) {
                            int totLeft = max - checkCouponAvailability.numberOfCouponsBoughtByMe;
                            if (totLeft > 0) {
                                String availableString = mContext.getString(R.string.coupon_remaining);
                                initButtonString += availableString.replace("#1", String.valueOf(totLeft));
                                mBtnSaveCoupon.setEnabled(true);
                            } else {
                                mBtnSaveCoupon.setEnabled(false);
                            }
                            mBtnSaveCoupon.setText(initButtonString);
                        } else {
                            initButtonString = mContext.getString(R.string.coupon_expired_nomore);
                            mBtnSaveCoupon.setText(initButtonString);
                            mBtnSaveCoupon.setEnabled(false);
                        }
                    } else {
                        mBtnSaveCoupon.setText(initButtonString);
                        mBtnSaveCoupon.setEnabled(true);
                    }

                }
                if (!mBtnSaveCoupon.isEnabled()) {
                    TransitionDrawable td = (TransitionDrawable) mBkgDealMain.getBackground();
                    td.startTransition(1000);
                }
            }
        }
    }
}

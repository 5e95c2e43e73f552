/*
 * Shows the camera preview under a layer of tappable labels, one per dealer of the macro category
 * picked in the action bar, each giving the dealer's name and distance and slid sideways by how
 * far its bearing lies from the compass heading. onCreateView fixes the centre, radius and origin
 * point, then LoadDataTask fills the action-bar list, and each new choice runs LoadDealersTask,
 * whose result goes to showLabels. The camera and sensors are taken in onResume and given back in
 * onPause. The preview starts only once both the camera is open and the surface exists, in
 * whichever order they arrive. Children of mLabels and entries of mBearings share indices, and
 * updateLabels repositions them on every sensor reading and layout change.
 */
package it.calbenia.audia.ar.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.ParseGeoPoint;

import it.calbenia.audia.R;
import it.calbenia.audia.activity.BaseActivity;
import it.calbenia.audia.adapter.MacroCategoryAbsAdapter;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.fragment.BaseFragment;
import it.calbenia.audia.fragment.DealerDetailFragment;
import it.calbenia.audia.model.Dealer;
import it.calbenia.audia.model.MacroCategory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Camera view with a label for each dealer of the macro category chosen in the action bar, placed
 * across the screen by the dealer's bearing relative to the compass heading.
 */
public class AugmentedRealityFragment extends BaseFragment implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * Half the horizontal field of view, in degrees: labels further off the heading are hidden.
     */
    static final float HALF_FIELD_OF_VIEW = 30f;

    private Context mContext;
    private BaseActivity mBaseActivity;
    private FrameLayout mLabels;
    private View mProgressBar;
    private SurfaceHolder mHolder;
    private boolean mSurfaceReady = false;
    private Camera mCamera;
    private SensorManager mSensorManager;
    /**
     * Last accelerometer and magnetometer readings, used only when there is no rotation vector
     * sensor; no heading is computed until both are set.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Degrees, from -180 to 180, since the azimuth from getOrientation is in radians from -π to π.
     */
    private float mHeading = 0;

    // Same centre and radius rules as HomeFragment
    double mCenterLatitude = 40.717366;
    double mCenterLongitude = -74.003627;
    double mDefaulRadius = 100.0;
    /**
     * When the location preference is on but there is no fix, the centre stays at the defaults
     * above with this default radius.
     */
    double mCenterPointRadius = mDefaulRadius;
    ParseGeoPoint mCenterPoint;
    /**
     * Origin of every distance and bearing shown on the labels.
     */
    Location mDeviceLocation;

    ArrayList<MacroCategory> mMacroCategories;
    /**
     * Compared by reference in showCategory and LoadDealersTask to tell which selection is
     * current.
     */
    MacroCategory mMacroCategoryInLine = null;
    /**
     * Bearing from the device to the dealer of each label, by child index.
     */
    ArrayList<Float> mBearings = new ArrayList<Float>();

    public AugmentedRealityFragment() {
        // BaseActivity turns an AR bar into landscape with list navigation
        getFragmentActionBar().setArActionbar(true);
        getFragmentActionBar().setMenuType(BaseActivity.MENU_NONE);
    }

    public static AugmentedRealityFragment newInstance() {
        return new AugmentedRealityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        mBaseActivity = (BaseActivity) getActivity();
        View view = inflater.inflate(R.layout.augmented_reality, container, false);
        mHolder = ((SurfaceView) view.findViewById(R.id.cameraPreview)).getHolder();
        mHolder.addCallback(this);
        mLabels = (FrameLayout) view.findViewById(R.id.arLabels);
        // Labels are centred on their bearing once their widths are known
        mLabels.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLabels();
            }
        });
        mProgressBar = view.findViewById(R.id.progressBar);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        // With the preference off, the centre and radius come from stored strings; absent keys
        // give centre 0,0 and radius 0.
        SharedPreferences pref = mContext.getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
        Location location = mBaseActivity.getMyLocationAndUpdateit();
        if (pref.getBoolean("myLocationPreference", false)) {
            if (location != null) {
                mCenterLatitude = location.getLatitude();
                mCenterLongitude = location.getLongitude();
                mCenterPointRadius = mDefaulRadius;
            }
        } else {
            mCenterLatitude = Double.valueOf(pref.getString("mCenterLatitude", "0"));
            mCenterLongitude = Double.valueOf(pref.getString("mCenterLongitude", "0"));
            mCenterPointRadius = Double.valueOf(pref.getString("mCenterPointRadius", "0"));
        }
        mCenterPoint = new ParseGeoPoint(mCenterLatitude, mCenterLongitude);
        // Without a fix the bearings are taken from the centre
        mDeviceLocation = location;
        if (mDeviceLocation == null) {
            mDeviceLocation = new Location("centre");
            mDeviceLocation.setLatitude(mCenterLatitude);
            mDeviceLocation.setLongitude(mCenterLongitude);
        }

        // Runs once per view creation, not on each resume.
        new LoadDataTask().execute();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The camera is reopened on every resume because onPause releases it; if opening
            // fails, the labels still work over an empty preview.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        // The surface may not exist yet, in which case surfaceCreated starts the preview instead.
        startPreview();

        // The rotation vector sensor is preferred. Without it and without the accelerometer and
        // magnetometer pair, mHeading keeps its last value (0 at first) and the labels never move.
        Sensor rotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            mSensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null && magnetometer != null) {
                mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every sensor registered for this listener in onResume, whichever branch
        // registered them.
        mSensorManager.unregisterListener(this);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        // Both conditions are needed because onResume and surfaceCreated can run in either order;
        // each one calls this method.
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later startPreview does not attach a destroyed surface.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // On the fallback path each event refreshes only one of the two arrays, and
        // getRotationMatrix returns false when it cannot build a matrix, so that reading is
        // skipped.
        float[] rotation = new float[9];
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = event.values.clone();
            } else {
                mGeomagnetic = event.values.clone();
            }
            if (mGravity == null || mGeomagnetic == null
                    || !SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
                return;
            }
        }
        // With the device's Z axis as Y, the azimuth is the heading the camera looks at
        float[] remapped = new float[9];
        float[] orientation = new float[3];
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, orientation);
        // Converts the azimuth from radians to degrees, the unit used by the bearings in
        // mBearings.
        mHeading = (float) Math.toDegrees(orientation[0]);
        updateLabels();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Shows the labels within the field of view, from the left edge at -30 degrees to the right
     * edge at +30, and hides the others.
     */
    private void updateLabels() {
        // The width is 0 before the first layout; the layout listener calls this method again once
        // sizes are known.
        int width = mLabels.getWidth();
        for (int i = 0; i < mLabels.getChildCount(); i++) {
            View label = mLabels.getChildAt(i);
            // Folds the difference into -180 to 180, since Java's % keeps the sign of the
            // dividend. For example, bearing 10 and heading 350 give -340, then 200, then 200
            // again, and finally an offset of 20, so the dealer lies 20 degrees to the right.
            float offset = ((mBearings.get(i) - mHeading) % 360 + 540) % 360 - 180;
            if (Math.abs(offset) <= HALF_FIELD_OF_VIEW) {
                label.setVisibility(View.VISIBLE);
                // Maps -30..30 degrees onto 0..width and centres the label there. For example,
                // with a width of 1080 px and an offset of 15, the label is centred at 540 × 1.5 =
                // 810 px.
                label.setTranslationX(width / 2f * (1 + offset / HALF_FIELD_OF_VIEW) - label.getWidth() / 2f);
            } else {
                label.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both lists are cleared together so that index i keeps pointing at the same dealer in each.
     */
    private void showLabels(ArrayList<Dealer> pDealers) {
        mLabels.removeAllViews();
        mBearings.clear();
        int padding = Utility.ConvertDpToPx(mContext, 8);
        for (final Dealer dealer : pDealers) {
            // A dealer without a location gets neither a label nor a bearing, so the indices stay
            // paired.
            if (dealer.location == null) {
                continue;
            }
            Location target = new Location("dealer");
            target.setLatitude(dealer.location.getLatitude());
            target.setLongitude(dealer.location.getLongitude());
            float distance = mDeviceLocation.distanceTo(target);

            TextView label = new TextView(mContext);
            // 850.4 m gives "850 m" and 2345 m gives "2,3 km", because Locale.ITALY uses a comma
            // as the decimal separator.
            label.setText(distance < 1000
                    ? String.format(Locale.ITALY, "%s\n%d m", dealer.title, Math.round(distance))
                    : String.format(Locale.ITALY, "%s\n%.1f km", dealer.title, distance / 1000));
            label.setTextColor(getResources().getColor(R.color.text_light));
            label.setBackgroundColor(getResources().getColor(R.color.bkg_loading));
            label.setPadding(padding, padding, padding, padding);
            // Staggered rows keep labels with close bearings apart
            label.setTranslationY(padding + (mBearings.size() % 4) * padding * 7);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBaseActivity.addContent(DealerDetailFragment.newInstance(mContext, dealer.objectId));
                }
            });
            mLabels.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Added after addView so the new bearing and the new child share the same index.
            mBearings.add(mDeviceLocation.bearingTo(target));
        }
        updateLabels();
    }

    private void showCategory(MacroCategory pMacroCategory) {
        // Choosing the current category again does nothing; a different choice starts a new task
        // even while an earlier one is still running.
        if (pMacroCategory != mMacroCategoryInLine) {
            mMacroCategoryInLine = pMacroCategory;
            new LoadDealersTask(pMacroCategory).execute();
        }
    }

    /**
     * Loads the macro categories around the centre and lists them in the action bar.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, ArrayList<MacroCategory>> {

        @Override
        protected ArrayList<MacroCategory> doInBackground(Void... params) {
            // Reuses the list kept on the activity; a freshly fetched list is stored there in
            // onPostExecute.
            if (mBaseActivity.mSavedMacroCategories != null) {
                return mBaseActivity.mSavedMacroCategories;
            }
            return Utility.getOnlyMacrocategories(mCenterPoint, mCenterPointRadius);
        }

        @Override
        protected void onPostExecute(ArrayList<MacroCategory> result) {
            // The task can finish after the fragment has left its activity, when the views and
            // context should no longer be touched.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mMacroCategories = result;
            // A null result is stored as null, so the next load fetches again, while an empty list
            // is kept and reused.
            mBaseActivity.mSavedMacroCategories = result;
            if (result == null || result.isEmpty()) {
                Utility.showMessageForNetworkError(mContext);
                return;
            }
            ActionBar actionBar = mBaseActivity.getSupportActionBar();
            MacroCategoryAbsAdapter adapter = new MacroCategoryAbsAdapter(actionBar.getThemedContext());
            adapter.setCategories(mMacroCategories);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    showCategory(mMacroCategories.get(itemPosition));
                    return true;
                }
            });
            // Loads the first category directly; if the action bar also reports that position,
            // showCategory drops the repeat by its reference check.
            showCategory(mMacroCategories.get(0));
        }
    }

    /**
     * Loads the dealers of a macro category around the centre, once, and keeps them on it as
     * HomeFragment does.
     */
    private class LoadDealersTask extends AsyncTask<Void, Void, ArrayList<Dealer>> {
        MacroCategory mMacroCategory;

        LoadDealersTask(MacroCategory pMacroCategory) {
            mMacroCategory = pMacroCategory;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Dealer> doInBackground(Void... params) {
            // Dealers are kept on the MacroCategory object, so returning to a category skips the
            // query. A null result is not kept, so the query is retried next time.
            if (mMacroCategory.dealers == null) {
                mMacroCategory.dealers = Utility.getDealerByMacrocategory(mMacroCategory, mCenterPoint, mCenterPointRadius);
            }
            return mMacroCategory.dealers;
        }

        @Override
        protected void onPostExecute(ArrayList<Dealer> result) {
            // A later choice wins over this one
            if (!isAdded() || mMacroCategory != mMacroCategoryInLine) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // A null result means the load failed; an empty list reaches showLabels and leaves no
            // labels.
            if (result == null) {
                Utility.showMessageForNetworkError(mContext);
                return;
            }
            showLabels(result);
        }
    }
}

package it.calbenia.audia.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

import it.calbenia.audia.R;
import it.calbenia.audia.fragment.HomeFragment;
import it.calbenia.audia.fragment.MenuFragment;

/**
 * The launcher: a drawer holding the side menu, and the content frame where the menu's screens are
 * shown, starting with Home.
 */
public class FirstLevelActivity extends BaseActivity {

    /** Request code of the location permission asked at start; 101 and 102 are used elsewhere. */
    public static final int LOCATION_PERMISSION_REQUEST = 103;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both must be set before any content switch, which closes the drawer one second later.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // On a first run no search area is stored yet: start from the device position, as the
        // "my position" row of the places lists does.
        SharedPreferences pref = getSharedPreferences("userPreferences", Context.MODE_MULTI_PROCESS);
        if (!pref.contains("myLocationPreference")) {
            pref.edit().putBoolean("myLocationPreference", true).commit();
        }

        // After a re-creation the fragment manager restores the menu and the content itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, MenuFragment.newInstance())
                    .commit();
            switchContent(HomeFragment.newInstance(this));
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Home loaded without the device position while the permission was missing: once it is
        // granted, Home is shown again so that it loads around the device position.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment) {
            switchContent(HomeFragment.newInstance(this));
        }
    }

    /** Refreshes the user entry of the side menu after a login, logout or sign-up. */
    public void updateMenuUser() {
        MenuFragment menuFragment = getMenuFragment();
        if (menuFragment != null) {
            menuFragment.updateMenuUser();
        }
    }

    /** Selects Home in the side menu. */
    public void updateMenuHome() {
        MenuFragment menuFragment = getMenuFragment();
        if (menuFragment != null) {
            menuFragment.updateMenuHome();
        }
    }

    /** The side menu, once its view exists; null before. */
    private MenuFragment getMenuFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        if (fragment instanceof MenuFragment && fragment.getView() != null) {
            return (MenuFragment) fragment;
        }
        return null;
    }
}

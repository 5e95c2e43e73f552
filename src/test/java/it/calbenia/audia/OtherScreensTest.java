/*
 * Robolectric tests that start the app, tap a side-menu item and poll with waitFor until the new
 * screen's views exist, then check what they show. The credits test reads the HTML handed to the
 * WebView through its shadow. The augmented-reality test first grants the camera permission and
 * adds fake accelerometer and magnetometer sensors. It then opens the screen, pushes readings that
 * aim the device, and taps the label that appears.
 */
package it.calbenia.audia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The credits page and the augmented-reality view, opened from the side menu. */
public class OtherScreensTest extends AppHelper {

    @Test
    public void creditsShowTheVersion() {
        startApp();
        root().findViewById(R.id.item_credits).performClick();
        waitFor(() -> root().findViewById(R.id.webview).isShown());
        WebView web = root().findViewById(R.id.webview);
        // The shadow records the data of the last loadDataWithBaseURL call, so the page text can
        // be checked without rendering it.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Versione 1.0"));
        // The version text must be present and the raw "#1#" token must not be.
        assertFalse(html.contains("#1#"));
    }

    @Test
    public void augmentedRealityLabelsTheDealersAheadAndOpensThem() {
        startApp();
        // The permission and both sensors are set up before the menu tap, so they already exist
        // when the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The shadow manager starts with no sensors; send() looks them up with getDefaultSensor,
        // so each type must be added here first.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        root().findViewById(R.id.item_ar).performClick();
        // Readings are sent only once at least one label has been added.
        waitFor(() -> ((ViewGroup) root().findViewById(R.id.arLabels)).getChildCount() > 0);

        // From the seed centre (41.9, 12.5) Caffè del Centro (41.901, 12.503) lies at about 66
        // degrees and Pizzeria Da Gino (41.903, 12.499) at about -14: face 66 degrees.
        double heading = Math.toRadians(66);
        send(sensors, Sensor.TYPE_ACCELEROMETER, 9.81f, 0, 0);
        // With a heading of 66 degrees the field is about (-20, 27.4, -12.2), since sin 66° ≈
        // 0.914 and cos 66° ≈ 0.407.
        send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -20f, (float) (30 * Math.sin(heading)),
                (float) (-30 * Math.cos(heading)));
        waitFor(() -> find(root(), "Caffè del Centro") != null);
        // The pizzeria lies about 80 degrees to the left of this heading (-14 against 66), so it
        // must get no label.
        assertNull(find(root(), "Pizzeria Da Gino"));

        // Tapping the label must lead to a screen that shows "Colazione Completa".
        find(root(), "Caffè del Centro").performClick();
        waitFor(() -> find(root(), "Colazione Completa") != null);
    }

    /**
     * Builds one event for the default sensor of the type and delivers it to every listener
     * registered on the shadow manager.
     */
    private static void send(SensorManager sensors, int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
    }
}

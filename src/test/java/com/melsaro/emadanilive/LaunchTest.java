/*
 * Launches StartActivity the way the home screen does and checks what it writes to the "Settings"
 * preferences before opening MainActivity and finishing. The device ID comes from
 * Settings.Secure.ANDROID_ID and is stored only once; when that value is null or empty a random
 * hex ID is stored instead, with DeviceID_Type telling the two apart. selectedRegion is reset to
 * an empty string on every launch.
 */
package com.melsaro.emadanilive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StartActivity, the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SharedPreferences prefs;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static StartActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and the rest, so StartActivity has already started
        // MainActivity and called finish when this returns.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void launchStoresTheDeviceIdOnceClearsTheRegionAndOpensMain() {
        // Written through the application's content resolver, which is where StartActivity reads
        // ANDROID_ID.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b677");
        prefs.edit().putString("selectedRegion", "Durban").apply();
        StartActivity start = launch();
        assertEquals("5f3a9c01d2e4b677", prefs.getString("DeviceID", null));
        assertEquals("SecureAndroidID", prefs.getString("DeviceID_Type", null));
        assertEquals("", prefs.getString("selectedRegion", null));
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // A second launch with a different ANDROID_ID leaves the first stored ID, so DeviceID is
        // written only while it is absent.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0000000000000001");
        launch();
        assertEquals("5f3a9c01d2e4b677", prefs.getString("DeviceID", null));
    }

    @Test
    public void withoutAnAndroidIdARandomHexIdIsStored() {
        for (String androidId : new String[]{null, ""}) {
            // commit() clears at once, so the second pass starts without the DeviceID left by the
            // first; otherwise the stored ID would be kept and the empty-string case never
            // reached.
            prefs.edit().clear().commit();
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
            launch();
            // Between one and sixteen lower-case hex digits.
            assertTrue(prefs.getString("DeviceID", "").matches("[0-9a-f]{1,16}"));
            assertEquals("UUID", prefs.getString("DeviceID_Type", null));
        }
    }
}

/*
 * Starts MainActivity under Robolectric and checks its theme, its app name and its Expo-wrapped
 * default React delegate for component "main". It also checks that the application's host gives
 * out both native modules by name, and that back finishes the activity on Android S and later but
 * moves the task back on R and older.
 */
package com.eltetia.myposug

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheReactHostWithBothModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val application = activity.application as MainApplication
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        assertEquals("MyPOSUg", activity.getString(R.string.app_name))
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        // Expo wraps the delegate, so the check looks at the delegate inside the wrapper.
        assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
        assertEquals("main", wrapper.mainComponentName)
        val host = application.reactNativeHost
        assertTrue(host.getNativeModule("MyPosPrinter") is MyPosPrinterModule)
        assertTrue(host.getNativeModule("MyPosAlarm") is MyPosAlarmModule)
    }

    @Test
    fun backFinishesTheActivityOnAndroidSAndLater() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At the test's default SDK level, back finishes the activity and leaves the task in
        // front.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backMovesTheTaskToBackOnAndroidROrOlder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // SDK_INT is forced to R so the branch for older releases runs. The finally block sets it
        // back to 35 even if the call throws, so later tests in the process do not see R.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            activity.invokeDefaultOnBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // On R the activity is not finishing; its task is only moved to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}

package org.tellabex.torch

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.orhanobut.hawk.Hawk
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.PremiumUtils
import com.zipoapps.premiumhelper.ui.purchase.PurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.tellabex.torch.activities.TorchActivity
import org.tellabex.torch.activities.settings.SettingsActivity
import org.tellabex.torch.service.TorchService

@RunWith(RobolectricTestRunner::class)
class TorchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): ActivityController<TorchActivity> =
        Robolectric.buildActivity(TorchActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun TorchActivity.hint() = findViewById<View>(R.id.hint_container).visibility

    @After
    fun tearDown() {
        PremiumUtils.isPremium = false
    }

    @Test
    fun startOpensTheMainScreenAndStartsTheService() {
        val activity = launch().get()
        assertTrue(Hawk.isBuilt())
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(activity.getString(R.string.main_title), toolbar.title)
        assertTrue(toolbar.menu.findItem(R.id.action_settings).isVisible)
        assertTrue(toolbar.menu.findItem(R.id.action_premium).isVisible)
        assertEquals(TorchService::class.java.name, startedService())
        assertEquals(View.VISIBLE, activity.hint())
        assertEquals("DONT HAVE PROXIMITY SENSOR", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true)
        assertEquals(View.GONE, launch().get().hint())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun sensitivityBarStoresTheCoefficientAndRefreshesTheService() {
        Hawk.put("SENSITIVITY_COEF", 0.5f)
        val bar = launch().get().findViewById<SeekBar>(R.id.sensitivity_seek_bar)
        assertEquals(25, bar.progress)
        while (shadowOf(app).nextStartedService != null) Unit
        bar.progress = 75
        assertEquals(1.5f, Hawk.get<Float>("SENSITIVITY_COEF"))
        assertEquals(TorchService::class.java.name, startedService())
    }

    @Test
    fun settingRowsToggleTheirSwitchesAndStoreThem() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.vibrate_layout).performClick()
        assertFalse(activity.findViewById<Switch>(R.id.vibrate_switch).isChecked)
        assertFalse(Hawk.get<Boolean>("VIBRATE_KEY"))
        activity.findViewById<View>(R.id.startup_layout).performClick()
        assertFalse(Hawk.get<Boolean>("STARTUP_KEY"))
    }

    @Test
    fun pauseSpinnerStoresTheIntervalAndSelectsItAgain() {
        val spinner = launch().get().findViewById<Spinner>(R.id.pause_spinner)
        spinner.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3000L, Hawk.get<Long>("FLASHLIGHT_EVENTS_PAUSE"))
        assertEquals(2, launch().get().findViewById<Spinner>(R.id.pause_spinner).selectedItemPosition)
    }

    @Test
    fun helpShowsTheAnimatedHintAndOkOpensThePowerDialog() {
        Hawk.put("FIRST_START_KEY", false)
        val activity = launch().get()
        assertEquals(View.GONE, activity.hint())
        activity.findViewById<View>(R.id.help_image).performClick()
        assertEquals(View.VISIBLE, activity.hint())
        assertTrue((activity.findViewById<ImageView>(R.id.hint_animation).drawable as AnimationDrawable).isRunning)
        activity.findViewById<View>(R.id.hint_button).performClick()
        assertEquals(View.GONE, activity.hint())
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun batteryDialogOpensTheSystemSettingsOrToastsWhereThereAreNone() {
        val action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"
        val activity = launch().get()
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.battery_optimization_button).performClick()
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Battery Optimization Activity not found", ShadowToast.getTextOfLatestToast())

        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), ResolveInfo())
        activity.findViewById<View>(R.id.battery_optimization_button).performClick()
        val dialog = latestDialog()
        assertEquals(
            "Not optimized",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().substringAfter("choose ").substringBefore(" for")
        )
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(action, shadowOf(app).nextStartedActivity.action)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun callDetectionAsksForThePhoneStateAndFollowsTheAnswer() {
        val activity = launch().get()
        val switch = activity.findViewById<Switch>(R.id.call_detection_switch)
        activity.findViewById<View>(R.id.call_detection_layout).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(switch.isChecked)
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(switch.isChecked)
        assertTrue(Hawk.get<Boolean>("CALL_DETECTION_KEY"))
    }

    @Test
    fun serviceToggleAsksForNotificationsWithARationaleWhereDue() {
        Hawk.put("IS_SERVICE_ENABLED", false)
        val activity = launch().get()
        assertEquals(null, startedService())
        activity.findViewById<View>(R.id.service_toggle).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        activity.findViewById<View>(R.id.service_toggle).performClick()
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text
        assertEquals(activity.getString(R.string.notification_rationale), message.toString())
    }

    @Test
    fun menuOpensSettingsAndPurchaseAndHidesPremiumOncePaid() {
        val controller = launch()
        val menu = controller.get().findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.action_premium, 0)
        assertEquals(PurchaseActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        PremiumUtils.isPremium = true
        controller.pause().resume()
        assertFalse(menu.findItem(R.id.action_premium).isVisible)
    }

    @Test
    fun backLeavesOrFirstAsksForARatingAfterAPositiveIntent() {
        var activity = launch().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        PremiumHelper.getInstance().rateHelper.preferences.edit().putString("rate_intent", "positive").commit()
        activity = launch().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}

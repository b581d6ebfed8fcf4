package org.tellabex.torch

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.tellabex.torch.activities.TorchActivity
import org.tellabex.torch.controller.TorchController
import org.tellabex.torch.service.TorchService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TorchServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val camera = app.getSystemService(CameraManager::class.java)
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val states = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        TorchController.instance = null
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", characteristics)
        sensors.addSensor(accelerometer)
        camera.setTorchMode("0", false)
    }

    private fun startService() = Robolectric.buildService(TorchService::class.java).create().startCommand(0, 1)
        .also { TorchService.iconStateListener = { states.add(it) } }

    /** An acceleration of [beyondGravity] m/s² on top of gravity. */
    private fun shake(beyondGravity: Float = 20f) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(800))
        val values = floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH + beyondGravity)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build(), accelerometer)
    }

    private fun torchOn() = shadowOf(camera).getTorchMode("0")

    @Test
    fun tappingTheBulbSwitchesTheTorchAndItsImage() {
        val activity = Robolectric.buildActivity(TorchActivity::class.java).setup().get()
        val bulb = activity.findViewById<ImageView>(R.id.torch_image)
        bulb.performClick()
        assertTrue(torchOn())
        assertEquals(R.drawable.layer_bulb_on, shadowOf(bulb.drawable).createdFromResId)
        bulb.performClick()
        assertFalse(torchOn())
        assertEquals(R.drawable.layer_bulb_off, shadowOf(bulb.drawable).createdFromResId)
    }

    @Test
    fun serviceToggleStartsAndStopsTheService() {
        Hawk.put("IS_SERVICE_ENABLED", false)
        val activity = Robolectric.buildActivity(TorchActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.service_toggle).performClick()
        assertEquals(TorchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Hawk.get<Boolean>("IS_SERVICE_ENABLED"))
        assertEquals(activity.getString(R.string.text_turn_off), activity.findViewById<TextView>(R.id.service_tv).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.service_running_text).visibility)
        assertTrue(activity.findViewById<View>(R.id.sensitivity_seek_bar).isEnabled)

        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, TorchService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        activity.findViewById<View>(R.id.service_layout).performClick()
        assertEquals(TorchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(Hawk.get<Boolean>("IS_SERVICE_ENABLED"))
        assertFalse(activity.findViewById<View>(R.id.sensitivity_seek_bar).isEnabled)
    }

    @Test
    fun aStrongShakeTogglesTheTorchVibratesAndTellsTheScreen() {
        val notification = shadowOf(startService().get()).lastForegroundNotification
        val opens = shadowOf(notification.contentIntent).savedIntent.component!!.className
        assertEquals(TorchActivity::class.java.name, opens)
        shake()
        assertTrue(torchOn())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(listOf(true), states)
        shake(3f)
        assertTrue(torchOn())
        shake()
        assertFalse(torchOn())
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun shakesInsideThePauseAreIgnored() {
        Hawk.put("FLASHLIGHT_EVENTS_PAUSE", 3000L)
        startService()
        shake()
        shake()
        assertTrue(torchOn())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        shake()
        assertFalse(torchOn())
    }

    @Test
    fun noShakeCountsWithSensitivityZeroDuringACallOrWhileCovered() {
        Hawk.put("SENSITIVITY_COEF", 0f)
        startService().also { shake(100f) }.destroy()
        assertFalse(torchOn())

        Hawk.put("SENSITIVITY_COEF", 1f)
        Hawk.put("CALL_DETECTION_KEY", true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        startService().also { shake() }.destroy()
        assertFalse(torchOn())

        Hawk.put("CALL_DETECTION_KEY", false)
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(proximity).setMaximumRange(5f)
        sensors.addSensor(proximity)
        startService()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build(), proximity)
        shake()
        assertFalse(torchOn())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(5f)).build(), proximity)
        shake()
        assertTrue(torchOn())
    }

    @Test
    fun bootStartsTheServiceUnlessStartupIsOff() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TorchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Hawk.put("STARTUP_KEY", false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}

/*
 * Runs the torch screen: a bulb button that toggles the flashlight through a shared
 * TorchController, controls that start and stop TorchService, and switches and a slider whose
 * values are stored in Hawk under string keys. onStart syncs the screen from stored state and
 * registers the icon listener on TorchService, and onStop clears it, so service updates reach the
 * bulb only between those two calls. Starting the service first checks the camera permission and
 * may request it through EasyPermissions instead of starting anything; results return through the
 * PermissionCallbacks methods. Only invalidateButtons sets the toggle, label, warning and slider
 * to match whether the service runs.
 */
package org.tellabex.torch.activitys

import android.Manifest
import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.annotation.Keep

import pub.devrel.easypermissions.EasyPermissions
import org.tellabex.torch.controller.TorchController

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.orhanobut.hawk.Hawk

import pub.devrel.easypermissions.helper.PermissionHelper

import org.tellabex.torch.utils.AppLog

import kotlin.math.roundToInt

import org.tellabex.torch.R
import org.tellabex.torch.service.TorchService

@Keep
class TorchActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Evaluated on first use in onStart; it only decides whether a warning toast appears.
     */
    private val hasProximitySensor by lazy { packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY) }

    /**
     * Posting through runOnUiThread lets this be invoked from any thread, as when TorchService
     * calls it through iconStateListener, while this activity also calls it directly.
     */
    private val torchIconStateListener = { newState: Boolean ->
        runOnUiThread {
            findViewById<ImageView>(R.id.lightButton).setImageResource(if (newState) R.drawable.layer_bulb_on else R.drawable.layer_bulb_off)
        }
    }

    /**
     * Called after each start or stop that went through, with the intended state rather than a
     * queried one. It also makes sure the shared controller exists and redraws the bulb from the
     * controller's current state.
     */
    private fun invalidateButtons(isServiceRunning: Boolean) {
        findViewById<ToggleButton>(R.id.startServiceButton).isChecked = isServiceRunning
        findViewById<TextView>(R.id.startServiceLabel).setText(if (isServiceRunning) R.string.stop_service else R.string.start_service)
        // Reads the checked state set just above, so the warning shows exactly when
        // isServiceRunning is true.
        findViewById<TextView>(R.id.shakeDetectionWarning).visibility = if (findViewById<ToggleButton>(R.id.startServiceButton).isChecked) View.VISIBLE else View.GONE
        // The slider is usable only while the service runs, so user drags cannot reach its
        // listener's TorchService.start call while it is stopped.
        findViewById<SeekBar>(R.id.sensitivity).isEnabled = isServiceRunning

        // the torch controller is created once and shared
        if (TorchController.instance == null) {
            // The application context is used because the instance outlives this activity.
            TorchController.instance = TorchController(applicationContext)
        }
        // Just assigned above, so this is non-null unless the instance is cleared in between.
        val controller = TorchController.instance
                ?: throw UninitializedPropertyAccessException("lateinit property controller has not been initialized")

        torchIconStateListener(controller.isTorchOn())
    }


    companion object {
        /**
         * Request code passed with every camera permission request and matched by EasyPermissions
         * when results arrive.
         */
        private const val CAMERA_REQUEST_ID = 1001
    }

    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.startService -> {
                // Decides by asking ActivityManager whether a TorchService is running, not by the
                // stored flag; the flag is then written so onStart repeats the same choice.
                if ((getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE).any { TorchService::class.java.name == it.service.className }) {
                    // running
                    stopService()
                    Hawk.put("IS_SERVICE_ENABLED", false)
                } else {
                    startService()
                    Hawk.put("IS_SERVICE_ENABLED", true)
                }
            }
            R.id.startServiceButton -> {
                // Same logic as the row above; clicking the ToggleButton flips its checked state
                // itself, and invalidateButtons then sets it to match.
                if ((getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE).any { TorchService::class.java.name == it.service.className }) {
                    // running
                    stopService()
                    Hawk.put("IS_SERVICE_ENABLED", false)
                } else {
                    startService()
                    Hawk.put("IS_SERVICE_ENABLED", true)
                }
            }
            R.id.startup -> {
                // Toggling fires the switch's checked-change listener from onCreate, which stores
                // the value.
                findViewById<Switch>(R.id.startupSwitch).toggle()
            }
            R.id.vibrate -> {
                findViewById<Switch>(R.id.vibrateSwitch).toggle()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun openPowerSettings() {
        AlertDialog.Builder(this).apply {
            val body = getString(R.string.battery_optimization_information).let {
                // FROM_HTML_MODE_COMPACT needs API 24; older versions use the single-argument
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(it)
            }

            setMessage(body)
        }.setPositiveButton(R.string.disable_optimization) { dialog, _ ->
            try {
                val intent = Intent()
                intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                startActivity(intent)
                // The dialog is dismissed only after startActivity returns; if no activity handles
                // the intent, the toast shows and the dialog stays open.
                dialog.dismiss()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@TorchActivity, "Battery Optimization Activity not found", Toast.LENGTH_LONG).show()
            }
        }.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }.create().show()
    }

    private fun requestPermission() {
        val rationale: String? = getString(R.string.camera_permission)
        val perms = arrayOf(Manifest.permission.CAMERA)

        val requester = PermissionHelper.newInstance(this)
        val rationaleText = rationale ?: requester.context.getString(R.string.rationale_ask)
        val positiveText = requester.context.getString(android.R.string.ok)
        val negativeText = requester.context.getString(android.R.string.cancel)

        // When the permission is missing, the rationale dialog is shown if the system says the
        // user should see one, otherwise the system prompt is requested directly; either way the
        // result arrives later through onRequestPermissionsResult.
        if (!EasyPermissions.hasPermissions(requester.context, *perms)) {
            if (perms.any { requester.shouldShowRequestPermissionRationale(it) }) {
                requester.showRequestPermissionRationale(rationaleText, positiveText, negativeText, -1, CAMERA_REQUEST_ID, *perms)
            } else {
                requester.directRequestPermissions(CAMERA_REQUEST_ID, *perms)
            }
            return
        }

        // already granted: report every permission as granted
        EasyPermissions.onRequestPermissionsResult(CAMERA_REQUEST_ID, perms, IntArray(perms.size) { PackageManager.PERMISSION_GRANTED }, requester.host)
    }

    /**
     * True only on API levels below 23 while CAMERA is not held; on 23 and above it is always
     * false, so startService and the bulb button never request the permission there.
     */
    private fun requiresCameraPermission(): Boolean = Build.VERSION.SDK_INT < 23 && !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)

    internal fun showHintContainer() {
        findViewById<FrameLayout>(R.id.shakeHintContainer).visibility = View.VISIBLE
        findViewById<Button>(R.id.ok).setOnClickListener {
            findViewById<FrameLayout>(R.id.shakeHintContainer).visibility = View.GONE
            if (Build.VERSION.SDK_INT >= 23) {
                openPowerSettings()
            }
        }
        (findViewById<ImageView>(R.id.shakeAnimation).drawable as Animatable).start()
    }

    private fun startService() {
        // When a permission request is made instead, the service is not started and the buttons
        // are left unchanged.
        if (requiresCameraPermission()) {
            requestPermission()
        } else {
            TorchService.start(this@TorchActivity)
            invalidateButtons(true)
        }
    }

    private fun stopService() {
        // Calls Context.stopService with an explicit Intent, a different overload from this
        // no-argument method.
        stopService(Intent(this@TorchActivity, TorchService::class.java))
        invalidateButtons(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        AppLog.log("onCreate")
        setContentView(R.layout.activity_torch)

        findViewById<ImageView>(R.id.helpIcon).setOnClickListener {
            showHintContainer()
        }

        findViewById<ImageView>(R.id.lightButton).setOnClickListener {
            if (requiresCameraPermission()) {
                requestPermission()
            } else {
                // the torch controller is created once and shared
                if (TorchController.instance == null) {
                    TorchController.instance = TorchController(applicationContext)
                }
                val controller = TorchController.instance
                        ?: throw UninitializedPropertyAccessException("lateinit property controller has not been initialized")

                // The icon uses isTorchOn read after setTorchOn, so it shows the state the
                // controller reports, not the one requested.
                controller.setTorchOn(!controller.isTorchOn())
                torchIconStateListener(controller.isTorchOn())
            }
        }

        findViewById<LinearLayout>(R.id.startService).setOnClickListener(onClickListener)
        findViewById<ToggleButton>(R.id.startServiceButton).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.startup).setOnClickListener(onClickListener)
        findViewById<Switch>(R.id.startupSwitch).setOnCheckedChangeListener { _, isChecked ->
            Hawk.put("STARTUP_KEY", isChecked)
        }
        findViewById<LinearLayout>(R.id.vibrate).setOnClickListener(onClickListener)
        findViewById<Switch>(R.id.vibrateSwitch).setOnCheckedChangeListener { _, isChecked ->
            Hawk.put("VIBRATE_KEY", isChecked)
        }

        val sensitivity = findViewById<SeekBar>(R.id.sensitivity)

        // Maps the stored coefficient to progress as coefficient times half of max; with max 100
        // the default 1 gives 50 and 1.5 gives 75. This runs before the change listener is
        // attached, so it neither stores a value nor starts the service.
        Hawk.get("SENSITIVITY_COEF", 1f).let { sensitivityCoef ->
            val value = sensitivityCoef * (sensitivity.max / 2)

            sensitivity.progress = value.roundToInt()
        }

        sensitivity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Inverse of the mapping above. With max 100, progress 75 gives 75 / 50 = 1.5.
                // max / 2 is integer division, so a max below 2 makes the divisor 0 and the float
                // result Infinity or NaN.
                val newSensitivityCoef = progress.toFloat() / (sensitivity.max / 2)

                Hawk.put("SENSITIVITY_COEF", newSensitivityCoef)
                // Runs on every progress change, including each step of a drag, so
                // TorchService.start is called once per step.
                TorchService.start(this@TorchActivity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        if (Build.VERSION.SDK_INT >= 23) {
            // The battery optimization controls appear only on API 23 and above, the level
            // openPowerSettings is marked for.
            findViewById<LinearLayout>(R.id.disableBatteryOptimizationContainer).visibility = View.VISIBLE
            findViewById<Button>(R.id.disableBatteryOptimization).setOnClickListener { openPowerSettings() }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A denial re-enters requestPermission at once, which shows the rationale or the system
        // prompt again.
        requestPermission()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // do nothing
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onStart() {
        super.onStart()

        TorchService.iconStateListener = torchIconStateListener

        // The flag defaults to true, so the first launch starts the service; both branches end in
        // invalidateButtons unless a permission request is made instead.
        if (Hawk.get("IS_SERVICE_ENABLED", true)) {
            startService()
        } else {
            stopService()
        }

        // Setting isChecked fires the listeners from onCreate, which write the same value back to
        // Hawk; both settings default to true.
        findViewById<Switch>(R.id.startupSwitch).isChecked = Hawk.get("STARTUP_KEY", true)
        findViewById<Switch>(R.id.vibrateSwitch).isChecked = Hawk.get("VIBRATE_KEY", true)

        // The hint shows on every start until the activity has stopped once, which sets this flag
        // to false in onStop.
        if (Hawk.get("FIRST_START_KEY", true)) {
            showHintContainer()
        }

        if (!hasProximitySensor) {
            Toast.makeText(this, "DONT HAVE PROXIMITY SENSOR", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStop() {
        super.onStop()
        TorchService.iconStateListener = null
        // After this, onStart no longer shows the hint by itself; helpIcon still opens it.
        Hawk.put("FIRST_START_KEY", false)
    }
}

/*
 * Hosts the torch screen. It toggles the torch, starts and stops TorchService, and stores the
 * user's switches, sensitivity and pause interval in Hawk under string keys that the listeners
 * write and onStart reads back. A click on the service row decides between startService and
 * stopService by looking for a running TorchService. The call-detection switch goes through
 * READ_PHONE_STATE: onRequestPermissionsResult sorts the results and passes them to
 * onPermissionsGranted or onPermissionsDenied, which set the switch again. From onStart to onStop,
 * TorchService holds torchIconStateListener so the bulb image can follow the torch state.
 */
package org.tellabex.torch.activities

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.orhanobut.hawk.Hawk
import com.zipoapps.permissions.MultiplePermissionsRequester
import com.zipoapps.premiumhelper.ExitRateListener
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.PremiumUtils
import com.zipoapps.premiumhelper.configuration.Configuration
import com.zipoapps.premiumhelper.preferences.Preferences
import com.zipoapps.premiumhelper.ui.purchase.PurchaseActivity
import com.zipoapps.premiumhelper.ui.rate.RateHelper
import kotlinx.coroutines.launch
import org.tellabex.torch.R
import org.tellabex.torch.activities.settings.SettingsActivity
import org.tellabex.torch.controller.TorchController
import org.tellabex.torch.databinding.ActivityTorchBinding
import org.tellabex.torch.model.PauseInterval
import org.tellabex.torch.service.TorchService
import org.tellabex.torch.utils.AppLog
import org.tellabex.torch.utils.PermissionDialogs
import org.tellabex.torch.utils.UserActionHelper
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.lang.reflect.InvocationTargetException
import kotlin.math.roundToInt

@Keep
class TorchActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onPermissionsGranted and
         * onPermissionsDenied, so both results can be told apart from other requests.
         */
        private const val PHONE_STATE_PERMISSION_REQUEST = 1002
    }

    private lateinit var binding: ActivityTorchBinding
    private lateinit var permissionsRequester: MultiplePermissionsRequester

    /**
     * Kept from onPrepareOptionsMenu so that onResume can change its visibility without waiting
     * for the menu to be prepared again.
     */
    private var premiumMenuItem: MenuItem? = null

    /**
     * The feature lookup runs once, on first access in onStart, and the result is reused on later
     * starts.
     */
    private val hasProximitySensor: Boolean by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)
    }

    /**
     * Brings the toggle, its label, the running text and the seek bar in line with the service
     * state, then repaints the bulb from the shared TorchController. It creates that controller if
     * none exists yet.
     */
    private fun invalidateButtons(on: Boolean) {
        binding.serviceToggle.isChecked = on

        binding.serviceTv.setText(if (on) R.string.text_turn_off else R.string.text_turn_on)

        // Reads the checked state set two lines above, so the text is shown exactly when on is
        // true.
        binding.serviceRunningText.visibility = if (binding.serviceToggle.isChecked) View.VISIBLE else View.GONE
        binding.sensitivitySeekBar.isEnabled = on

        if (TorchController.instance == null) {
            TorchController.instance = TorchController(applicationContext)
        }
        val controller = TorchController.instance!!
        torchIconStateListener(controller.isTorchOn())
    }

    /**
     * Shared by the service, startup, vibrate and call-detection rows. Tapping a row toggles its
     * switch, so that switch's change listener does the storing.
     */
    private val mOnClickListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.startup_layout -> binding.startupSwitch.toggle()
            R.id.vibrate_layout -> binding.vibrateSwitch.toggle()
            R.id.service_layout, R.id.service_toggle -> {

                val premiumHelper = PremiumHelper.getInstance()
                // Set before the coroutine is launched, so the flag is already in place when
                // onHappyMoment runs. The launch is tied to lifecycleScope and is cancelled if the
                // activity is destroyed.
                premiumHelper.appOpenManager.ignoreNextAppStart = true
                lifecycleScope.launch {
                    premiumHelper.onHappyMoment(this@TorchActivity)
                }

                val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // Works as a toggle. If a TorchService is listed among the running services, it is
                // stopped and false is stored, and the early return skips the start below. If it
                // is not listed, it is started and true is stored.
                for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                    if (TorchService::class.java.name == service.service.className) {
                        stopService()
                        Hawk.put("IS_SERVICE_ENABLED", false)
                        return@OnClickListener
                    }
                }
                startService()
                Hawk.put("IS_SERVICE_ENABLED", true)
            }
            R.id.call_detection_layout -> binding.callDetectionSwitch.toggle()
            else -> {
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread, and the image change still
     * happens on the main thread.
     */
    private val torchIconStateListener: (Boolean) -> Unit = { state ->
        runOnUiThread {
            binding.torchImage.setImageResource(
                if (state) R.drawable.layer_bulb_on
                else R.drawable.layer_bulb_off
            )
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in force before any view is inflated.
        setTheme(R.style.Theme_Torch)
        super.onCreate(savedInstanceState)
        AppLog.log("onCreate")

        binding = ActivityTorchBinding.inflate(layoutInflater).also { setContentView(it.root) }

        // Built once here and reused by every startService call, which resets its callbacks before
        // each request.
        permissionsRequester = MultiplePermissionsRequester(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS))

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = getString(R.string.main_title)

        // The default is true, so on a first launch the service is started and the notification
        // permission is requested.
        val isServiceEnabled = Hawk.get("IS_SERVICE_ENABLED", true)
        if (isServiceEnabled) startService()
        else stopService()

        binding.helpImage.setOnClickListener { showHintContainer() }
        binding.torchImage.setOnClickListener {
            if (TorchController.instance == null) {
                TorchController.instance = TorchController(applicationContext)
            }
            val controller = TorchController.instance!!
            // Flips the torch from its current state and then reads the state back for the icon,
            // so the image shows what the controller reports rather than what was asked for.
            controller.setTorchOn(!controller.isTorchOn())
            torchIconStateListener(controller.isTorchOn())
        }
        binding.serviceLayout.setOnClickListener(mOnClickListener)
        binding.serviceToggle.setOnClickListener(mOnClickListener)
        binding.startupLayout.setOnClickListener(mOnClickListener)
        binding.startupSwitch.setOnCheckedChangeListener { _, isChecked ->
            UserActionHelper.onSettingChanged(this)
            Hawk.put("STARTUP_KEY", isChecked)
        }

        binding.vibrateLayout.setOnClickListener(mOnClickListener)
        binding.vibrateSwitch.setOnCheckedChangeListener { _, isChecked ->
            UserActionHelper.onSettingChanged(this)
            Hawk.put("VIBRATE_KEY", isChecked)
        }
        binding.callDetectionLayout.setOnClickListener(mOnClickListener)
        // Checking without READ_PHONE_STATE stores nothing here. The outcome arrives in
        // onPermissionsGranted or onPermissionsDenied, which set the switch. Setting the switch
        // there re-enters this listener, which then stores the value without asking again.
        binding.callDetectionSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_PHONE_STATE),
                    PHONE_STATE_PERMISSION_REQUEST
                )
            } else {
                UserActionHelper.onSettingChanged(this)
                Hawk.put("CALL_DETECTION_KEY", isChecked)
            }
        }
        // The stored coefficient is scaled by half the seek bar's maximum. With a maximum of 100,
        // a coefficient of 1.0 gives progress 50 and 1.5 gives 75. The listener is attached
        // afterwards, so restoring the value neither writes it back nor starts the service.
        binding.sensitivitySeekBar.progress = (
            Hawk.get(
                "SENSITIVITY_COEF",
                1.0f
            ) * (binding.sensitivitySeekBar.max / 2)
        ).roundToInt()
        binding.sensitivitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reverses the mapping above: with a maximum of 100, progress 75 is stored as 75 /
                // 50 = 1.5. max / 2 is integer division, so an odd maximum of 101 also divides by
                // 50.
                Hawk.put("SENSITIVITY_COEF", progress.toFloat() / (binding.sensitivitySeekBar.max / 2))
                // Runs on every progress step, whether it comes from the user or from code, and
                // hands TorchService a null argument.
                TorchService.start(this@TorchActivity, null)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                //nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // nothing
            }
        })
        // The entries are listed in PauseInterval declaration order, so a spinner position is also
        // an index into PauseInterval.values().
        binding.pauseSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            PauseInterval.values().map { getString(it.textResId) }
        )
        binding.pauseSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                UserActionHelper.onSettingChanged(this@TorchActivity)
                (parent?.getChildAt(0) as TextView?)?.textSize = 18f
                Hawk.put(
                    "FLASHLIGHT_EVENTS_PAUSE",
                    PauseInterval.values().getOrElse(position) { PauseInterval.NONE }.timeMillis
                )
                // The spinner also reports its first selection on layout; a disabled service stays off.
                if (Hawk.get("IS_SERVICE_ENABLED", true)) TorchService.start(this@TorchActivity, null)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                //nothing
            }
        }
        // Finds the entry whose timeMillis matches the stored pause. If none matches, indexOfFirst
        // returns -1 and coerceAtLeast turns that into the first entry.
        binding.pauseSpinner.setSelection(
            PauseInterval.values()
                .indexOfFirst { it.timeMillis == Hawk.get("FLASHLIGHT_EVENTS_PAUSE", PauseInterval.NONE.timeMillis) }
                .coerceAtLeast(0)
        )

        binding.batteryOptimizationButton.setOnClickListener { openPowerSettings() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val premiumHelper = PremiumHelper.getInstance()
                val rateHelper = premiumHelper.rateHelper
                val configuration = rateHelper.configuration
                // Decides whether the rate dialog is shown on exit instead of leaving right away
                val showRate = if (configuration.getBoolean(Configuration.RATE_ON_EXIT)) {
                    // VALIDATE_INTENT shows the dialog only if the stored rate_intent is exactly
                    // positive. ALL always shows it, and NONE never does.
                    when (configuration.getEnum(Configuration.RATE_MODE)) {
                        RateHelper.RateMode.VALIDATE_INTENT ->
                            Preferences.getString(rateHelper.preferences, "rate_intent", "") == "positive"
                        RateHelper.RateMode.ALL -> true
                        RateHelper.RateMode.NONE -> false
                    }
                } else {
                    false
                }
                val canExit = if (showRate) {
                    RateHelper.showRateDialog(
                        this@TorchActivity,
                        ExitRateListener(this@TorchActivity, premiumHelper)
                    )
                    // While the rate dialog is up, back is consumed and the activity stays.
                    false
                } else {
                    premiumHelper.exitHandler.onExit(this@TorchActivity)
                }
                if (canExit) {
                    // The callback is turned off before dispatching again. Otherwise the same
                    // callback would catch the repeated back press and the default handling would
                    // never run.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                UserActionHelper.onNavigate(this)
                true
            }
            R.id.action_premium -> {
                PremiumHelper.getInstance()
                PurchaseActivity.start(this, "toolbar_main", -1)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        premiumMenuItem = menu.findItem(R.id.action_premium)
        // The premium entry is hidden once PremiumUtils reports premium. Settings is always
        // visible.
        menu.findItem(R.id.action_premium).isVisible = !PremiumUtils.isPremium
        menu.findItem(R.id.action_settings).isVisible = true
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Sorts the results by index into granted and denied lists. For example, a single
        // READ_PHONE_STATE result under 1002 ends up in onPermissionsGranted or
        // onPermissionsDenied with that code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val host: Any = this
        val granted: MutableList<String> = ArrayList()
        val denied: MutableList<String> = ArrayList()
        for (i in permissions.indices) {
            val perm = permissions[i]
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm)
            } else {
                denied.add(perm)
            }
        }
        // host is this activity, which implements PermissionCallbacks, so every non-empty list
        // reaches the matching override below.
        if (granted.isNotEmpty() && host is EasyPermissions.PermissionCallbacks) {
            host.onPermissionsGranted(requestCode, granted)
        }
        if (denied.isNotEmpty() && host is EasyPermissions.PermissionCallbacks) {
            host.onPermissionsDenied(requestCode, denied)
        }
        // Once everything was granted, run the methods annotated for this request code
        if (granted.isNotEmpty() && denied.isEmpty()) {
            var clazz: Class<*>? = host.javaClass
            // For a class named with a trailing underscore that implements HasViews, the search
            // starts one class up. If the library class is absent, the lookup's
            // ClassNotFoundException counts as false.
            val isUsingAndroidAnnotations = host.javaClass.simpleName.endsWith("_") && try {
                Class.forName("org.androidannotations.api.view.HasViews").isInstance(host)
            } catch (e: ClassNotFoundException) {
                false
            }
            if (isUsingAndroidAnnotations) {
                clazz = clazz?.superclass
            }
            // Walks from the starting class up to the top of the hierarchy. Inherited and private
            // annotated methods whose value equals requestCode are also invoked.
            while (clazz != null) {
                for (method in clazz.declaredMethods) {
                    val annotation = method.getAnnotation(AfterPermissionGranted::class.java)
                    if (annotation != null && annotation.value == requestCode) {
                        val paramTypes = method.parameterTypes
                        if (paramTypes.isNotEmpty()) {
                            // A matching method that takes any parameter stops the dispatch with a
                            // RuntimeException. Methods checked later are not invoked.
                            throw RuntimeException(
                                "Cannot execute method " + method.name +
                                    " because it is non-void method and/or has input parameters."
                            )
                        }
                        try {
                            // Private annotated methods become callable this way. Access and
                            // target exceptions are only logged, and the walk goes on to the next
                            // method.
                            if (!method.isAccessible) {
                                method.isAccessible = true
                            }
                            method.invoke(host)
                        } catch (e: IllegalAccessException) {
                            Log.e("EasyPermissions", "runDefaultMethod:IllegalAccessException", e)
                        } catch (e: InvocationTargetException) {
                            Log.e("EasyPermissions", "runDefaultMethod:InvocationTargetException", e)
                        }
                    }
                }
                clazz = clazz.superclass

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the cached premium entry on each resume, for example after returning from
        // PurchaseActivity. The entry stays null until the menu has been prepared.
        premiumMenuItem?.run { isVisible = !PremiumUtils.isPremium }
    }

    public override fun onStart() {
        super.onStart()
        // TorchService can update the bulb only while this activity is started. onStop removes the
        // reference.
        TorchService.iconStateListener = torchIconStateListener
        // Setting isChecked calls the onCreate listeners only when the value differs. A restored
        // value is then stored again, and a restored true for call detection asks for
        // READ_PHONE_STATE if it is no longer held.
        binding.startupSwitch.isChecked = Hawk.get("STARTUP_KEY", true)
        binding.vibrateSwitch.isChecked = Hawk.get("VIBRATE_KEY", true)
        binding.callDetectionSwitch.isChecked = Hawk.get("CALL_DETECTION_KEY", false)
        // The hint opens by itself on the very first start only, because the flag is cleared right
        // after.
        if (Hawk.get("FIRST_START_KEY", true)) {
            showHintContainer()
            Hawk.put("FIRST_START_KEY", false)
        }
        if (!hasProximitySensor) {
            // Shown on every start while the device reports no proximity sensor feature.
            Toast.makeText(this, "DONT HAVE PROXIMITY SENSOR", Toast.LENGTH_LONG).show()
        }
    }

    public override fun onStop() {
        super.onStop()
        TorchService.iconStateListener = null
    }

    override fun onPermissionsGranted(requestCode: Int, permissions: List<String>) {
        when (requestCode) {
            // Setting the switch re-enters its listener, which stores true now that the permission
            // is held. The put that follows stores the same value again.
            PHONE_STATE_PERMISSION_REQUEST -> {
                UserActionHelper.onSettingChanged(this)
                binding.callDetectionSwitch.isChecked = true
                Hawk.put("CALL_DETECTION_KEY", true)
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, permissions: List<String>) {
        when (requestCode) {
            PHONE_STATE_PERMISSION_REQUEST -> {
                // Unchecking re-enters the switch listener with false, which stores false. A
                // denial therefore leaves call detection off.
                binding.callDetectionSwitch.isChecked = false
            }
        }
    }

    private fun openPowerSettings() {
        // The message string is rendered as compact HTML, so markup in the resource shows up as
        // formatting in the dialog.
        val builder = AlertDialog.Builder(this)
            .setMessage(
                HtmlCompat.fromHtml(
                    getString(R.string.power_settings_message),
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )
            )
            .setPositiveButton(R.string.go_to_settings) { dialog, _ ->
                try {
                    val intent = Intent()
                    // If no activity handles this action, ActivityNotFoundException is caught
                    // below and a toast tells so; the button closes the dialog all the same.
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    startActivity(intent)

                    // Called only after startActivity returns without throwing, so a missing
                    // settings screen skips it.
                    PremiumHelper.getInstance().ignoreNextAppStart()

                    dialog.dismiss()
                } catch (e: ActivityNotFoundException) {
                    AppLog.logException(e)
                    Toast.makeText(
                        this,
                        "Battery Optimization Activity not found",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }.setNegativeButton(R.string.btn_close) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Each call sets up the hint button again. That button hides the hint and opens the battery
     * dialog, and the hint animation restarts.
     */
    private fun showHintContainer() {
        binding.hintContainer.visibility = View.VISIBLE
        binding.hintButton.setOnClickListener {
            binding.hintContainer.visibility = View.GONE
            openPowerSettings()
        }
        (binding.hintAnimation.drawable as Animatable).start()
    }

    private fun startService() {
        // The grant and denial handlers do nothing, so the service is started below whatever the
        // notification answer is. Only rationale and permanent denial show a dialog.
        val requester = permissionsRequester
        requester.onGranted = { }
        requester.onDenied = { _, _ -> }
        requester.onRationale = { _, _ -> PermissionDialogs.showRationale(this, requester) }
        requester.onPermanentlyDenied = { _, _, _ -> PermissionDialogs.showSettingsDialog(this) }
        requester.request()
        // Runs right after the request is made and does not wait for its result.
        TorchService.start(this, null)
        invalidateButtons(true)
    }

    private fun stopService() {
        // Takes an Intent, so this resolves to the platform Context.stopService and not to the
        // private no-argument method it sits in.
        stopService(Intent(this, TorchService::class.java))
        invalidateButtons(false)
    }
}

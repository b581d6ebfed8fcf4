package org.tellabex.torch.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.widget.Toolbar
import org.tellabex.torch.R

/**
 * The views of layout activity_torch, as view binding would generate them.
 */
class ActivityTorchBinding private constructor(val root: FrameLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val torchImage: ImageView = root.findViewById(R.id.torch_image)
    val helpImage: ImageView = root.findViewById(R.id.help_image)
    val serviceLayout: LinearLayout = root.findViewById(R.id.service_layout)
    val serviceTv: TextView = root.findViewById(R.id.service_tv)
    val serviceToggle: ToggleButton = root.findViewById(R.id.service_toggle)
    val serviceRunningText: TextView = root.findViewById(R.id.service_running_text)
    val sensitivitySeekBar: SeekBar = root.findViewById(R.id.sensitivity_seek_bar)
    val startupLayout: LinearLayout = root.findViewById(R.id.startup_layout)
    val startupSwitch: Switch = root.findViewById(R.id.startup_switch)
    val vibrateLayout: LinearLayout = root.findViewById(R.id.vibrate_layout)
    val vibrateSwitch: Switch = root.findViewById(R.id.vibrate_switch)
    val callDetectionLayout: LinearLayout = root.findViewById(R.id.call_detection_layout)
    val callDetectionSwitch: Switch = root.findViewById(R.id.call_detection_switch)
    val pauseSpinner: Spinner = root.findViewById(R.id.pause_spinner)
    val batteryOptimizationButton: Button = root.findViewById(R.id.battery_optimization_button)
    val hintContainer: FrameLayout = root.findViewById(R.id.hint_container)
    val hintAnimation: ImageView = root.findViewById(R.id.hint_animation)
    val hintButton: Button = root.findViewById(R.id.hint_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityTorchBinding(inflater.inflate(R.layout.activity_torch, null, false) as FrameLayout)
    }
}

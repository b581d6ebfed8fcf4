// Stand-in for an outside library that is not served: asks for runtime permissions through
// androidx's activity result API.
package com.zipoapps.permissions

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Built in the activity's onCreate, before it starts. */
class MultiplePermissionsRequester(
    private val activity: AppCompatActivity,
    private val permissions: Array<String>
) {
    var onGranted: () -> Unit = {}
    var onDenied: (MultiplePermissionsRequester, List<String>) -> Unit = { _, _ -> }
    var onRationale: (MultiplePermissionsRequester, List<String>) -> Unit = { _, _ -> }
    var onPermanentlyDenied: (MultiplePermissionsRequester, List<String>, Map<String, Boolean>) -> Unit = { _, _, _ -> }

    private var rationaleShown = false

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val denied = result.filterValues { !it }.keys.toList()
        when {
            denied.isEmpty() -> onGranted()
            denied.any { !activity.shouldShowRequestPermissionRationale(it) } -> onPermanentlyDenied(this, denied, result)
            else -> onDenied(this, denied)
        }
    }

    /** Calls onGranted when all are granted, else shows the rationale once where one is due, else asks. */
    fun request() {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        when {
            missing.isEmpty() -> onGranted()
            !rationaleShown && missing.any { activity.shouldShowRequestPermissionRationale(it) } -> {
                rationaleShown = true
                onRationale(this, missing)
            }
            else -> {
                rationaleShown = false
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

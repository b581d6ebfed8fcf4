package org.tellabex.torch.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zipoapps.permissions.MultiplePermissionsRequester
import org.tellabex.torch.R

object PermissionDialogs {
    /** Says why notifications are needed; OK asks again. */
    fun showRationale(activity: AppCompatActivity, requester: MultiplePermissionsRequester) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.notification_rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> requester.request() }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }

    /** For a permission that can no longer be asked: offers the app's page in the system settings. */
    fun showSettingsDialog(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.notification_settings)
            .setPositiveButton(R.string.go_to_settings) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton(R.string.btn_close, null)
            .show()
    }
}

// Stand-in, part of the premium helper: a plain rate dialog; no store is opened.
package com.zipoapps.premiumhelper.ui.rate

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.zipoapps.premiumhelper.configuration.Configuration

class RateHelper(context: Context) {

    enum class RateMode { VALIDATE_INTENT, ALL, NONE }

    fun interface OnRateFlowCompleteListener {
        fun onRateFlowComplete()
    }

    val configuration = Configuration()
    val preferences: SharedPreferences = context.getSharedPreferences("premium_helper", Context.MODE_PRIVATE)

    companion object {
        /** Each answer closes the dialog and calls the listener. */
        fun showRateDialog(activity: Activity, listener: OnRateFlowCompleteListener) {
            AlertDialog.Builder(activity)
                .setMessage("Do you like this app? Please rate it.")
                .setPositiveButton("Rate", null)
                .setNegativeButton("Later", null)
                .setOnDismissListener { listener.onRateFlowComplete() }
                .show()
        }
    }
}

// Stand-in, part of the premium helper: closes the activity once the rate dialog is done.
package com.zipoapps.premiumhelper

import android.app.Activity
import com.zipoapps.premiumhelper.ui.rate.RateHelper

class ExitRateListener(private val activity: Activity, premiumHelper: PremiumHelper) :
    RateHelper.OnRateFlowCompleteListener {
    override fun onRateFlowComplete() {
        activity.finish()
    }
}

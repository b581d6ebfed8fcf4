// Stand-in for an ads, billing and rating service that is not rebuilt here: it shows no ads and
// lets the user leave.
package com.zipoapps.premiumhelper

import android.app.Activity
import android.app.Application
import com.zipoapps.premiumhelper.ui.rate.RateHelper

class PremiumHelper private constructor(application: Application) {

    class AppOpenManager {
        var ignoreNextAppStart = false
    }

    class ExitHandler {
        /** Whether the activity may close now. */
        fun onExit(activity: Activity) = true
    }

    val appOpenManager = AppOpenManager()
    val rateHelper = RateHelper(application)
    val exitHandler = ExitHandler()

    fun ignoreNextAppStart() {
        appOpenManager.ignoreNextAppStart = true
    }

    /** A moment to show an ad at; the stand-in shows none. */
    fun onHappyMoment(activity: Activity) {}

    companion object {
        private var instance: PremiumHelper? = null

        fun initialize(application: Application) {
            instance = PremiumHelper(application)
        }

        fun getInstance(): PremiumHelper = checkNotNull(instance) { "PremiumHelper is not initialized" }
    }
}

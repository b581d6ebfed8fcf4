package org.tellabex.torch

import android.app.Application
import com.orhanobut.hawk.Hawk
import com.zipoapps.premiumhelper.PremiumHelper

class TorchApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
        PremiumHelper.initialize(this)
    }
}

package org.tellabex.torch.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.orhanobut.hawk.Hawk

/**
 * Starts shake detection when the device has booted, if the user asked for that.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED &&
            Hawk.get("STARTUP_KEY", true) && Hawk.get("IS_SERVICE_ENABLED", true)
        ) {
            TorchService.start(context)
        }
    }
}

package org.tellabex.torch.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zipoapps.premiumhelper.PremiumHelper
import kotlinx.coroutines.launch

/**
 * Reports the user's actions to the premium helper, as the service toggle does.
 */
object UserActionHelper {
    fun onSettingChanged(activity: AppCompatActivity) = onUserAction(activity)

    fun onNavigate(activity: AppCompatActivity) = onUserAction(activity)

    private fun onUserAction(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            PremiumHelper.getInstance().onHappyMoment(activity)
        }
    }
}

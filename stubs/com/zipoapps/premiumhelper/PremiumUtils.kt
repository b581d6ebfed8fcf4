// Stand-in for the billing state of a service that is not rebuilt here: always unpaid.
package com.zipoapps.premiumhelper

import androidx.annotation.VisibleForTesting

object PremiumUtils {
    var isPremium = false
        @VisibleForTesting set
}

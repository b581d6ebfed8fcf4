// Stand-in, part of the premium helper: its settings, each at its default.
package com.zipoapps.premiumhelper.configuration

import com.zipoapps.premiumhelper.ui.rate.RateHelper

class Configuration {
    class Param<T>(val default: T)

    fun getBoolean(param: Param<Boolean>): Boolean = param.default

    fun <T : Enum<T>> getEnum(param: Param<T>): T = param.default

    companion object {
        val RATE_ON_EXIT = Param(true)
        val RATE_MODE = Param(RateHelper.RateMode.VALIDATE_INTENT)
    }
}

package org.tellabex.torch.utils

import android.util.Log

object AppLog {
    private const val TAG = "Torch"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logException(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}

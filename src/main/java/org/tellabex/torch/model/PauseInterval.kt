package org.tellabex.torch.model

import org.tellabex.torch.R

/**
 * The pause after a shake has switched the torch, during which further shakes are ignored.
 */
enum class PauseInterval(val textResId: Int, val timeMillis: Long) {
    NONE(R.string.pause_none, 0L),
    ONE_SECOND(R.string.pause_1s, 1000L),
    THREE_SECONDS(R.string.pause_3s, 3000L),
    FIVE_SECONDS(R.string.pause_5s, 5000L)
}

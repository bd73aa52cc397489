/*
 * Runs a main-thread countdown that calls onReconnect four times, each after a longer wait, and
 * then calls onFinish. One shared Job field lets a new timer replace the old one and lets
 * stopReconnectionTimer cancel it.
 */
package com.syvavex.base.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReconnectionUtils {

    private var timerJob: Job? = null

    fun getReconnectionTimer(reconnectionEvents: ReconnectionEvents) {
        // Cancels any running timer first, so two countdowns never send callbacks at the same
        // time.
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Main).launch {
            for (i in 1.. RECONNECTION_ATTEMPTS_COUNT) {

                // Attempts 1 to 4 wait 1, 15, 30 and 45 seconds, 91 s in all. The first attempt's
                // zero is replaced by i, so it waits 1 s.
                var startValue = (i - 1) * 15
                if (startValue ==0) {
                    startValue = i
                }

                for (j in startValue downTo 1) {
                    delay(1000)
                    // Reports the seconds left after each 1 s delay, so a 15 s wait ticks 14 down
                    // to 0.
                    reconnectionEvents.onTick(j - 1)
                }
                reconnectionEvents.onReconnect()
            }

            reconnectionEvents.onFinish()
        }
    }

    fun stopReconnectionTimer() {
        timerJob?.let { job ->
            if (job.isActive) {
                job.cancel()
            }
        }
    }

    interface ReconnectionEvents {
        fun onTick(remainSeconds: Int)
        fun onReconnect()
        fun onFinish()
    }

    companion object {
        private const val RECONNECTION_ATTEMPTS_COUNT = 4
    }
}

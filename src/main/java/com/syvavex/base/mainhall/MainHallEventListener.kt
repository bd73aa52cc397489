/*
 * Event listener whose progress-dialog callback is empty, so that event is ignored.
 */
package com.syvavex.base.mainhall

import com.syvavex.base.listeners.TCPClientEventListener

class MainHallEventListener : TCPClientEventListener {

    override fun canCloseProgressDialog() {
    }
}

/*
 * Holds a connection state and, on each assignment, passes the new value to every listener in the
 * map whose weak reference is still alive. The map's string keys let callers replace or remove
 * their own listener, and the weak references never keep a listener alive.
 */
package com.syvavex.base.game.model

import java.lang.ref.WeakReference
import kotlin.properties.Delegates

class ConnectionStateModel(state: STATE = STATE.DISCONNECTED_STATE) {
    companion object {
        const val TYPE_LISTENER = "ConnectionStateModel_listener"
    }

    var listeners = mutableMapOf<String, WeakReference<OnChangeConnectionStateListener>>()

    /**
     * Fires on every assignment, even one repeating the current value; the constructor's initial
     * value is not broadcast.
     */
    var state: STATE by Delegates.observable(state) { _, _, newValue ->
        listeners.forEach { (_, value) ->
            value.get()?.onStateUpdate(newValue)
        }
    }

    enum class STATE {
        DISCONNECTED_STATE, //соединение с сервером потеряно
        CONNECTED_STATE,
        RECONNECT_STATE
    }

    interface OnChangeConnectionStateListener {

        /**
         * При получении обновления состояния соединения
         *
         * @param state новое состояние соединения
         */
        fun onStateUpdate(state: STATE)

    }
}

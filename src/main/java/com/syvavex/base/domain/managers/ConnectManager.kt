/*
 * Owns one TCP client and tracks its connection state in a ConnectionStateModel that listener
 * callbacks update. On construction it gets a client from TCPClientHolder and registers the
 * standing listener, which sets the disconnected state on bad login parameters and the reconnect
 * state on connection loss. attemptToReconnect swaps that listener for a temporary one until the
 * connection comes back. Client messages from either listener go to messageCallback.
 */
package com.syvavex.base.domain.managers

import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.data.network.TCPClientHolder
import com.syvavex.base.game.model.ConnectionStateModel
import com.syvavex.base.listeners.OnServerIssuesListener

class ConnectManager(var messageCallback: (title: String, error: String) -> Unit) {

    enum class NetworkError {
        INCORRECT_LOGIN_PARAMETERS,
        RECONNECT_ERROR
    }

    /**
     * Any NetworkError other than INCORRECT_LOGIN_PARAMETERS, such as RECONNECT_ERROR, leaves the
     * state unchanged.
     */
    private val onServerErrorListener = object : OnServerIssuesListener {
        override fun onErrorOccurred(error: NetworkError) {
            when (error) {
                NetworkError.INCORRECT_LOGIN_PARAMETERS -> stateModel.state =
                    ConnectionStateModel.STATE.DISCONNECTED_STATE
                else -> {
                }
            }
        }

        override fun onConnectionEstablished() {

        }

        override fun onConnectionLost() {
            stateModel.state = ConnectionStateModel.STATE.RECONNECT_STATE
        }

        override fun showClientMessage(title: String, error: String) {
            messageCallback(title, error)
        }
    }
    private var currentTcpClientID: Int = -1
    var tcpClient: TCPClient? = null
        private set
    private val stateModel = ConnectionStateModel()

    /**
     * Runs after the property initializers above it, so stateModel and the listener already exist
     * when the listener is registered.
     */
    init {
        currentTcpClientID = TCPClientHolder().generateTCPClient().id
        tcpClient = TCPClientHolder.getTCPClient(currentTcpClientID)
        registerOnTCPClientListener(onServerErrorListener)
    }

    fun getStateModel(): ConnectionStateModel {
        return stateModel
    }

    /**
     * True whenever a client was obtained; it does not read stateModel.
     */
    val isGameActive: Boolean
        get() = tcpClient != null

    private fun registerOnTCPClientListener(listener: OnServerIssuesListener) {
        tcpClient?.registerOnErrorListener(listener)
    }

    private fun unregisterOnTCPClientListener(listener: OnServerIssuesListener) {
        tcpClient?.unregisterOnErrorListener(listener)
    }

    /**
     * The standing listener is removed first, so a connection loss during the attempt does not set
     * RECONNECT_STATE. The temporary listener ignores errors and losses, sets CONNECTED_STATE on
     * success, and then restores the standing listener. The catch covers only exceptions thrown
     * directly here.
     */
    fun attemptToReconnect() {
        try {
            // remove onServerErrorListener from listeners
            unregisterOnTCPClientListener(onServerErrorListener)

            // add temporary reconnect listener
            registerOnTCPClientListener(object : OnServerIssuesListener {
                override fun onErrorOccurred(error: NetworkError) {}
                override fun onConnectionEstablished() {
                    stateModel.state = ConnectionStateModel.STATE.CONNECTED_STATE
                    unregisterOnTCPClientListener(this)
                    registerOnTCPClientListener(onServerErrorListener)
                }

                override fun onConnectionLost() {
                }

                override fun showClientMessage(title: String, error: String) {
                    messageCallback(title, error)
                }
            })
            tcpClient?.reconnect()
        } catch (e: Exception) {
            stateModel.state = ConnectionStateModel.STATE.DISCONNECTED_STATE
            e.printStackTrace()
        }
    }
}

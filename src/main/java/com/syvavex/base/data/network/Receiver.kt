/*
 * Decodes binary server packets from a DataInputStream and passes the parsed values on to the
 * DataProvider, GotWinnerHelper or the owning TCPClient. launchReceiver is the entry point: it
 * takes a packet type code and a stream positioned at that packet's body, then sends control to
 * exactly one private handler. Each handler reads its fields in wire order with big-endian
 * DataInputStream calls and then makes one downstream call. All handlers share the TCPClient
 * passed in at construction and the dataProvider taken from it; some also change TCPClient state
 * such as the progress dialog, the connection, the outgoing-message list and serverTimeoutTimer.
 * Read failures are not caught here and reach the caller as IOException.
 */
package com.syvavex.base.data.network

import com.syvavex.base.BaseApplication
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.domain.helpers.GotWinnerHelper
import com.syvavex.base.domain.managers.ConnectManager
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.zenberel.utils.Log
import java.io.DataInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Timer
import java.util.TimerTask

/**
 * Stateless apart from its two references, so every packet is handled on its own; a handler must
 * read exactly its own fields, because each read moves the shared stream forward and a wrong width
 * or order shifts every later field.
 */
class Receiver(private val tcpClient: TCPClient) {

    /**
     * Read once when the Receiver is built, so this instance keeps using the DataProvider the
     * TCPClient had at that moment.
     */
    private val dataProvider = tcpClient.dataProvider

    /**
     * Unknown types are only logged and their bodies are not read here. Because the code goes
     * through toByte(), values 128 to 255 in the low byte become negative, for example 0x80
     * becomes -128, so they fall into the else branch. 0x17F becomes 127 and goes to
     * onRecieveYouAre.
     */
    @Throws(IOException::class)
    fun launchReceiver(typeByte: Int, distream: DataInputStream) {
        // packet type is the low byte of typeByte
        when (typeByte.toByte().toInt()) {
            2 -> onRecieveJoin(distream)
            3 -> onRecieveLeave(distream)
            4 -> onRecieveTableOpt(distream)
            5 -> onRecieveTablePlayer(distream)
            11 -> onRecieveTableLeave(distream)
            6 -> onRecieveMessage(distream)
            7 -> onRecieveGame(distream)
            8 -> onRecieveMove(distream)
            9 -> onRecieveStat(distream)
            10 -> onRecieveLag(distream)
            1 -> onRecieveError(distream)
            23 -> onRecieveInvite(distream)
            24 -> onRecieveGameProgress(distream)
            26 -> onRecieveSwap(distream)
            29 -> onRecieveDeal(distream)
            21 -> onRecieveFinger(distream)
            30 -> onRecieveScore(distream)
            127 -> onRecieveYouAre(distream)
            15 -> onRecieveWin(distream)
            35 -> onRecieveWin2(distream)
            27 -> onRecieveAlive(distream)
            31 -> onMoneyRecieved(distream)
            25 -> onRecieveTableOwn(distream)
            36 -> onReceiveTimeout(distream)
            32 -> onRecieveAvatar(distream)
            28 -> onRecieveCommand(distream)
            34 -> onRecieveStringCommand(distream)
            22 -> onRecieveProtocolVersion(distream)
            else -> Log.w("Recieved unknown packet with type: $typeByte")
        }
    }

    /**
     * Resolves string resources through the application singleton, so error texts can be built
     * without an Activity context.
     */
    private fun getString(res: Int): String {
        return BaseApplication.instance.getString(res)
    }

    @Throws(IOException::class)
    private fun onRecieveProtocolVersion(istream: DataInputStream) {
        Log.d("Protocol version message recieved")
    }

    /**
     * Body is an unsigned 16-bit player id followed by a 32-bit money amount in cents. The HTTP
     * client's balance flag is reset before the DataProvider records who the local player is.
     */
    @Throws(IOException::class)
    private fun onRecieveYouAre(istream: DataInputStream) {
        val myPid = istream.readUnsignedShort()
        val moneyCents = istream.readInt()
        HTTPClient.getInstance().balanceDidChange = false
        dataProvider.setIAm(myPid, moneyCents)
    }

    /**
     * Maps a (category, number) pair to a localized string and shows it through TCPClient. Text
     * placed in errorDescription is shown with the R.string.error title, and text placed in
     * messageDescription is shown under "Message". Any pair not listed, such as category 1 number
     * 2 or category 5, shows nothing.
     */
    @Throws(IOException::class)
    private fun onRecieveError(istream: DataInputStream) {
        val category = istream.readUnsignedByte()
        val number = istream.readUnsignedByte()
        // Both start as null; each branch sets at most one of them, so a packet produces at most
        // one dialog.
        var errorDescription: String? = null
        var messageDescription: String? = null
        Log.d("TCPClient.onRecieveError; category = $category ; number = $number")
        when (category) {
            // login / system
            0 -> {
                when (number) {
                    // Success case: it only allows the progress dialog to close and leaves both
                    // descriptions null, so no dialog appears.
                    1 -> {
                        tcpClient.canCloseProgressDialog()
                    }
                    2 -> errorDescription = getString(R.string.LOGIN_TWICE)
                    3 -> errorDescription = getString(R.string.LOGIN_BADPASS)
                    4 -> errorDescription = getString(R.string.LOGIN_EXIST)
                    // The only login error that ends the session: it closes the connection, hides
                    // the notification and reports INCORRECT_LOGIN_PARAMETERS, and it still shows
                    // the dialog afterwards.
                    5 -> {
                        errorDescription = getString(R.string.LOGIN_NONEXIST)
                        tcpClient.shutdownConnection()
                        tcpClient.hideNotification()
                        tcpClient.serverErrorOccurred(ConnectManager.NetworkError.INCORRECT_LOGIN_PARAMETERS)
                    }
                    6 -> errorDescription = getString(R.string.LOGIN_BANNED)
                    7 -> errorDescription = getString(R.string.LOGIN_SERVER_FULL)
                    8 -> errorDescription = getString(R.string.LOGIN_PLEASE)
                    9 -> errorDescription = getString(R.string.LOGIN_SERVER_DOWN)
                    10 -> errorDescription = getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS)
                    11 -> errorDescription = getString(R.string.LOGIN_MONEY)
                    12 -> errorDescription = getString(R.string.LOGIN_WRONG_PROTOCOL)
                    13 -> errorDescription = getString(R.string.LOGIN_ENTER_ROOM)
                    14 -> errorDescription = getString(R.string.LOGIN_RESERVED2)
                    15 -> errorDescription = getString(R.string.LOGIN_NOT_PASSED)
                    16 -> errorDescription = getString(R.string.LOGIN_CHECKING)
                    17 -> errorDescription = getString(R.string.LOGIN_CONNECTED)
                    18 -> errorDescription = getString(R.string.LOGIN_HOST_NOTFOUND)
                    19 -> errorDescription = getString(R.string.LOGIN_CHECKING_PASSWORD)
                    20 -> errorDescription = getString(R.string.LOGIN_RECONNECT)
                    21 -> errorDescription = getString(R.string.LOGIN_RC_FORCE)
                }
            }
            // table / invite
            1 -> {
                when (number) {
                    0 -> errorDescription = getString(R.string.TABLE_OK)
                    1 -> {
                        errorDescription = getString(R.string.TABLE_ALREADY_ON)
                        Log.d("TCPClient.onRecieveError = $errorDescription")
                    }
                    3 -> errorDescription = getString(R.string.TABLE_UNINVITED)
                    4 -> errorDescription = getString(R.string.TABLE_REOPTION)
                    5 -> errorDescription = getString(R.string.TABLE_NOT_CREATOR)
                    6 -> errorDescription = getString(R.string.TABLE_FULL)
                    7 -> errorDescription = getString(R.string.TABLE_SERVER_FULL)
                    // Besides the message, this code triggers a reconnect on the TCPClient.
                    8 -> {
                        errorDescription = getString(R.string.TABLE_NOT_PLAYER)
                        tcpClient.reconnect()
                    }
                    9 -> errorDescription = getString(R.string.TABLE_NONEXIST)
                    10 -> errorDescription = getString(R.string.TABLE_NO_INVITEE)
                    11 -> errorDescription = getString(R.string.TABLE_INVITE_DECL)
                    12 -> errorDescription = getString(R.string.TABLE_OPPONENT_LEFT)
                    13 -> errorDescription = getString(R.string.TABLE_ASK_CLOSE)
                    14 -> errorDescription = getString(R.string.TABLE_WAIT_OPPONENT)
                    15 -> errorDescription = getString(R.string.TABLE_INVITATION_SENT)
                    16 -> errorDescription = getString(R.string.TABLE_U_A_INVITED)
                    17 -> errorDescription = getString(R.string.TABLE_TOO_MANY)
                    18 -> errorDescription = getString(R.string.TABLE_YOU_LEFT)
                    19 -> errorDescription = getString(R.string.TABLE_JOINED)
                    // The only code that uses the "Message" title instead of the error title.
                    20 -> messageDescription = getString(R.string.TABLE_BANNED)
                }
            }
            // tournament
            7 -> {
                when (number) {
                    0 -> errorDescription = getString(R.string.TOUR_ENTER)
                    // Codes 1 to 4 of this category also allow the progress dialog to close, so a
                    // waiting spinner does not stay over the error.
                    1 -> {
                        errorDescription = getString(R.string.TOUR_CANT_START)
                        tcpClient.canCloseProgressDialog()
                    }
                    2 -> {
                        errorDescription = getString(R.string.TOUR_NO_ACCOUNT)
                        tcpClient.canCloseProgressDialog()
                    }
                    3 -> {
                        errorDescription = getString(R.string.TOUR_CANT_WATCH)
                        tcpClient.canCloseProgressDialog()
                    }
                    4 -> {
                        errorDescription = getString(R.string.TOUR_DIF_OPPONENT)
                        tcpClient.canCloseProgressDialog()
                    }
                }
            }
            // game play
            3 -> {
                when (number) {
                    0 -> errorDescription = getString(R.string.PLAY_OK)
                    1 -> errorDescription = getString(R.string.PLAY_NO_START)
                    2 -> errorDescription = getString(R.string.PLAY_NO_TURN)
                    3 -> errorDescription = getString(R.string.PLAY_ILLEGAL)
                    4 -> errorDescription = getString(R.string.PLAY_WAIT_START)
                    11 -> errorDescription = getString(R.string.PLAY_WAIT_CONFIRM)
                    12 -> errorDescription = getString(R.string.PLAY_REFUSED)
                    14 -> errorDescription = getString(R.string.PLAY_RESERVED1)
                    20 -> errorDescription = getString(R.string.PLAY_REVIEW)
                    // Deliberately ignored: no text and no side effect.
                    13 -> {
                    }
                }
            }
            // commands
            4 -> {
                when (number) {
                    2 -> errorDescription = getString(R.string.COMMAND_FORMAT)
                    0 -> errorDescription = getString(R.string.COMMAND_OK)
                    1 -> errorDescription = getString(R.string.COMMAND_UNKNOWN)
                    4 -> errorDescription = getString(R.string.COMMAND_NO_PLAYER)
                }
            }
            // various
            6 -> {
                when (number) {
                    9 -> errorDescription = getString(R.string.VARI_RC_OPPCONN)
                    4 -> errorDescription = getString(R.string.VARI_INCORRECT_TIME)
                    5 -> errorDescription = getString(R.string.VARI_HELP_NOT_FOUND)
                    8 -> errorDescription = getString(R.string.VARI_SEND_DIRECT)
                    0 -> errorDescription = getString(R.string.NOT_IMPLEMENTED)
                    10 -> errorDescription = getString(R.string.VARI_TPM_EXP)
                    1 -> errorDescription = getString(R.string.TOO_MANY_OFFERS)
                    6 -> errorDescription = getString(R.string.VARI_NOT_VIP)
                    7 -> errorDescription = ""
                    2 -> errorDescription = getString(R.string.VARI_TO_ALL_FREQUENT)
                    11 -> errorDescription = getString(R.string.VARI_FOR_VIP_ONLY)
                    3 -> errorDescription = getString(R.string.VARI_PLEASE_WAIT)
                    12 -> errorDescription = getString(R.string.VARI_1_MINUTE)
                }
            }
        }
        // Runs after the when block, so the side effects above, such as shutdown or reconnect,
        // happen before the dialog is requested.
        if (errorDescription != null) {
            Log.e(String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, errorDescription))
            tcpClient.showClientMessage(getString(R.string.error), errorDescription)
        }
        if (messageDescription != null) {
            Log.e(String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, messageDescription))
            tcpClient.showClientMessage("Message", messageDescription)
        }
    }

    @Throws(IOException::class)
    private fun onRecieveJoin(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val name = istream.readUTF()
        val rank = istream.readUnsignedShort()
        val money = istream.readInt()
        val isVip = istream.readBoolean()
        val isBlocked = istream.readBoolean()
        val avatarVersion = istream.readUnsignedShort()
        val player: Player
        // game id 9 sends an extra status byte
        if (Game.getInstance().gameId == 9) {
            val onShash = istream.readUnsignedByte().toByte()
            player = Player(pid, name, rank, money, isVip, isBlocked, avatarVersion, onShash)
        } else {
            player = Player(pid, name, rank, money, isVip, isBlocked, avatarVersion)
        }
        dataProvider.joinPlayer(player)
    }

    @Throws(IOException::class)
    private fun onRecieveLeave(istream: DataInputStream) {
        val pid = istream.readShort().toInt()
        val reason = istream.readUnsignedByte()
        dataProvider.leavePlayer(pid, reason)
        Log.d("TCPClient.onRecieveLeave; leavePlayer")
    }

    @Throws(IOException::class)
    private fun onRecieveAvatar(istream: DataInputStream) {
        val pid = istream.readShort().toInt()
        val size = istream.readUnsignedByte()
        val avatarData = ByteArray(istream.readUnsignedShort())
        istream.readFully(avatarData, 0, avatarData.size)
        dataProvider.updatePlayerAvatar(pid, size, avatarData)
    }

    @Throws(IOException::class)
    private fun onRecieveTableOpt(istream: DataInputStream) {
        val tid = istream.readShort().toInt()
        var tableOptions: TableOptions? = null
        try {
            val constructor = BaseApplication.instance.tableOptionsClass.getConstructor(DataInputStream::class.java)
            if (constructor != null) {
                tableOptions = constructor.newInstance(istream) as TableOptions
            }
        } catch (e: NoSuchMethodException) {
            throw IOException(e)
        } catch (e: IllegalAccessException) {
            throw IOException(e)
        } catch (e: InstantiationException) {
            throw IOException(e)
        } catch (e: InvocationTargetException) {
            // Wraps the exception raised inside the constructor, for example an EOFException while
            // reading options, instead of the reflection wrapper. If no cause is present, the
            // wrapper itself is used.
            throw IOException(e.cause ?: e)
        }

        dataProvider.joinTable(tid, tableOptions)
        Log.d("TCPClient.onRecieveTableOpt; joinTable")
    }

    @Throws(IOException::class)
    private fun onRecieveTablePlayer(istream: DataInputStream) {
        val tid = istream.readShort().toInt()
        val slotNumber = istream.readUnsignedByte().toInt()
        val pidLeft = istream.readShort().toInt()
        // The lambda lets the DataProvider allow the progress dialog to close as part of handling
        // the join.
        dataProvider.tablePlayerJoined(tid, pidLeft, slotNumber) { tcpClient.canCloseProgressDialog() }
    }

    @Throws(IOException::class)
    private fun onRecieveTableLeave(istream: DataInputStream) {
        val tid = istream.readShort().toInt()
        val slotNumber = istream.readUnsignedByte().toInt()
        val pidLeft = istream.readShort().toInt()
        dataProvider.tablePlayerLeft(tid, pidLeft, slotNumber, false)
    }

    @Throws(IOException::class)
    private fun onRecieveTableOwn(istream: DataInputStream) {
        val tid = istream.readShort().toInt()
        val pidOwner = istream.readUnsignedShort()
        dataProvider.tableOwnerChanged(tid, pidOwner)
    }

    @Throws(IOException::class)
    private fun onRecieveMessage(istream: DataInputStream) {
        val type = istream.readByte()
        val pidSender = istream.readShort().toInt()
        val tid = istream.readShort().toInt()
        val message = istream.readUTF()
        val color = istream.readUTF()
        Log.d("Message: $message color: $color type: $type")
        // Stays -1 when the sender is someone else or when no queued message matches.
        var pidReciever = -1
        val me = dataProvider.currentPlayer
        if (me != null && pidSender == me!!.pid) {
            val outgoingMessages = tcpClient.outgoingMessages
            var outgoingMessage: TCPClient.OutgoingMessage? = null
            // The first case-insensitive match wins, so two queued messages with the same text
            // resolve to the earlier one.
            for (m in outgoingMessages) {
                if (m!!.text.equals(message, ignoreCase = true)) {
                    outgoingMessage = m
                    break
                }
            }

            if (outgoingMessage != null) {
                pidReciever = outgoingMessage!!.recieverPid
            }
        }
        dataProvider.gotChatMessage(type, pidSender, pidReciever, tid, message, color)
    }

    @Throws(IOException::class)
    private fun onRecieveStat(istream: DataInputStream) {
        val pid = istream.readShort().toInt()
        val stat = Player.Stat(istream)
        dataProvider.updatePlayerStat(pid, stat)
    }

    @Throws(IOException::class)
    private fun onRecieveAlive(istream: DataInputStream) {
        val mode = istream.readByte()
        val pid = istream.readShort().toInt()
        dataProvider.gotAliveMode(pid, mode)
    }

    @Throws(IOException::class)
    private fun onRecieveInvite(istream: DataInputStream) {
        val inviteVal = istream.readUnsignedByte()
        val pidFrom = istream.readShort().toInt()
        val invite = InviteType.fromVal(inviteVal)
        dataProvider.gotInvite(pidFrom, invite)

    }

    @Throws(IOException::class)
    private fun onRecieveWin(istream: DataInputStream) {
        val reason = istream.readByte().toInt()
        val tid = istream.readShort()
        val pidWinner = istream.readShort()
        val amount = istream.readShort().toInt()
        GotWinnerHelper.instance.gotWin(pidWinner, tid, reason, amount)


    }

    @Throws(IOException::class)
    private fun onRecieveWin2(istream: DataInputStream) {
        val reason = istream.readByte().toInt()
        val count = istream.readUnsignedByte()
        val pids = ShortArray(count)
        for (i in 0 until count) {
            pids[i] = istream.readShort()
        }
        val tid = istream.readShort()
        val amount = istream.readShort().toInt()
        GotWinnerHelper.instance.gotWin2(tid, reason, pids, amount)
    }

    @Throws(IOException::class)
    private fun onRecieveGame(istream: DataInputStream) {
        val tid = istream.readShort().toInt()
        val pid = istream.readShort().toInt()
        val gameType = istream.readShort().toInt()
        val size = istream.readUnsignedByte()
        val data = ByteArray(size)
        istream.readFully(data, 0, size)
        dataProvider.gotGame(tid, pid, gameType, data)

    }

    @Throws(IOException::class)
    private fun onRecieveMove(istream: DataInputStream) {
        if (!BaseApplication.instance.isExtendedMoveCommand) {
            val tid = istream.readShort().toInt()
            val pid = istream.readShort().toInt()
            val moveTag = istream.readInt()
            // In the binary form the payload length is an unsigned 16-bit value, from 0 to 65535
            // bytes.
            val size = istream.readUnsignedShort()
            val data = ByteArray(size)
            istream.readFully(data)
            dataProvider.gotMove(tid, pid, moveTag, data)
        } else {
            // The extended form reads the table id and tag only to move past them; just the player
            // id and the UTF move text are passed on.
            istream.readShort()
            val pid = istream.readShort().toInt()
            istream.readInt()
            val move = istream.readUTF()

            dataProvider.gotMove(pid, move)
        }
    }

    @Throws(IOException::class)
    private fun onRecieveGameProgress(istream: DataInputStream) {
        val type = istream.readByte()
        val tid = istream.readShort().toInt()
        val progress = istream.readByte()
        val count = istream.readUnsignedByte()
        val data = IntArray(count)
        for (i in 0 until count) {
            data[i] = istream.readInt()
        }
        val comment = istream.readUTF()
        dataProvider.gotGameProgress(type, tid, progress, data, comment)
    }

    @Throws(IOException::class)
    private fun onRecieveFinger(istream: DataInputStream) {
        val pidTarget = istream.readShort().toInt()
        val targetName = istream.readUTF()
        val finger = istream.readUTF()
        dataProvider.goFingerPlayer(pidTarget, finger, targetName)
    }

    @Throws(IOException::class)
    private fun onRecieveLag(istream: DataInputStream) {
        val mode = istream.readByte().toInt()
        val tableId = istream.readShort().toInt()
        val pidLag = istream.readShort().toInt()
        val latency = istream.readLong()

        dataProvider.gotLagMode(mode, tableId, pidLag, latency)
    }

    @Throws(IOException::class)
    private fun onRecieveScore(istream: DataInputStream) {
        val tableId = istream.readShort().toInt()
        val playerId = istream.readShort().toInt()
        val size = istream.readUnsignedByte()
        val result = IntArray(size)
        for (i in 0 until size) {
            result[i] = istream.readShort().toInt()
        }
        dataProvider.gotScore(tableId, playerId, result)
    }

    @Throws(IOException::class)
    private fun onRecieveDeal(istream: DataInputStream) {
        val tableId = istream.readShort().toInt()
        val playerId = istream.readShort().toInt()
        val deal = istream.readUTF()
        dataProvider.gotDeal(tableId, playerId, deal)
    }

    @Throws(IOException::class)
    private fun onReceiveTimeout(istream: DataInputStream) {
        val tid = istream.readShort()
        var amount = istream.readInt()
        if (tcpClient.serverTimeoutTimer != null) {
            tcpClient.serverTimeoutTimer?.cancel()
            tcpClient.serverTimeoutTimer = null
        }
        dataProvider.gotNetDelay(tid.toInt(), false)
        if (amount > 0) {
            amount += 3000
            tcpClient.serverTimeoutTimer = Timer()
            // Although the timer is fixed-rate, the task cancels and clears the timer on its first
            // run, so it fires once. It calls gotNetDelay(tid, true) on the Timer's background
            // thread.
            tcpClient.serverTimeoutTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (tcpClient.serverTimeoutTimer != null) {
                        tcpClient.serverTimeoutTimer?.cancel()
                        tcpClient.serverTimeoutTimer = null
                    }
                    dataProvider.gotNetDelay(tid.toInt(), true)
                }
            }, amount.toLong(), amount.toLong())
        }
    }

    @Throws(IOException::class)
    private fun onRecieveCommand(istream: DataInputStream) {
        val cmd = istream.readByte().toInt()
        val tid = istream.readShort().toInt()
        val pidSender = istream.readShort().toInt()
        val param = istream.readInt()

        dataProvider.gotCommand(cmd, tid, pidSender, param)
    }

    @Throws(IOException::class)
    private fun onRecieveStringCommand(istream: DataInputStream) {
        val cmd = istream.readByte().toInt()
        val param = istream.readUTF()
        dataProvider.gotStringCommand(cmd, param)

    }

    @Throws(IOException::class)
    private fun onMoneyRecieved(istream: DataInputStream) {
        val pid = istream.readShort().toInt()
        val amount = istream.readFloat()
        val tid = istream.readShort().toInt()
        dataProvider.gotMoney(amount, pid, tid)
    }

    @Throws(IOException::class)
    private fun onRecieveSwap(istream: DataInputStream) {
        val tableId = istream.readShort().toInt()
        val size = istream.readUnsignedByte()
        val players = IntArray(size)
        for (i in 0 until size) {
            players[i] = istream.readInt()
        }
        dataProvider.gotPlayersSwap(tableId, players)
    }

    /**
     * Exposes Receiver through SingletonHolderUtils, which gets the constructor reference so it
     * can build the instance from a TCPClient.
     */
    companion object : SingletonHolderUtils<Receiver, TCPClient>(::Receiver)
}

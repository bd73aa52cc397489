/*
 * Decodes packets from the server and hands their contents to the client's data provider, to
 * GotWinnerHelper or back to the TCPClient. launchReceiver takes a packet type and the input
 * stream and picks a private handler by type. That handler reads the packet's fields in a fixed
 * order and then passes them on. Some handlers also act on the TCPClient itself, through dialogs,
 * reconnects and timers. The DataProvider is taken once from the TCPClient when the receiver is
 * built, so every handler reports into that same instance. A short or broken stream makes the
 * reads throw IOException, which passes up to whoever called launchReceiver.
 */
package com.syvavex.base.network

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
 * The handlers use several parts of the one TCPClient this receiver is built from: its
 * dataProvider, its outgoing message list, its progress dialog and its timeout timer. The
 * companion below keeps one shared instance.
 */
class Receiver(private val tcpClient: TCPClient) {

    /**
     * Read once when the receiver is created, so this receiver keeps the provider the TCPClient
     * had at that moment, even if the client later holds a different one.
     */
    private val dataProvider: DataProvider = this.tcpClient.dataProvider

    /**
     * Dispatch uses the low eight bits of typeByte, read as a signed byte. Values from 128 to 255
     * wrap to negative numbers and never match, so 255 becomes -1 and only logs a warning. Values
     * above 255 wrap around: 257 becomes 1 and reaches onRecieveError. Unlisted numbers such as 12
     * also fall to the else branch. Each handler must read exactly its packet's fields, or later
     * reads from the same stream start at the wrong byte.
     */
    @Throws(IOException::class)
    fun launchReceiver(typeByte: Int, distream: DataInputStream) {
        when (typeByte.toByte().toInt()) {
            1 -> this.onRecieveError(distream)
            2 -> this.onRecieveJoin(distream)
            3 -> this.onRecieveLeave(distream)
            4 -> this.onRecieveTableOpt(distream)
            5 -> this.onRecieveTablePlayer(distream)
            6 -> this.onRecieveMessage(distream)
            7 -> this.onRecieveGame(distream)
            8 -> this.onRecieveMove(distream)
            9 -> this.onRecieveStat(distream)
            10 -> this.onRecieveLag(distream)
            11 -> this.onRecieveTableLeave(distream)
            15 -> this.onRecieveWin(distream)
            21 -> this.onRecieveFinger(distream)
            22 -> this.onRecieveProtocolVersion(distream)
            23 -> this.onRecieveInvite(distream)
            24 -> this.onRecieveGameProgress(distream)
            25 -> this.onRecieveTableOwn(distream)
            26 -> this.onRecieveSwap(distream)
            27 -> this.onRecieveAlive(distream)
            28 -> this.onRecieveCommand(distream)
            29 -> this.onRecieveDeal(distream)
            30 -> this.onRecieveScore(distream)
            31 -> this.onMoneyRecieved(distream)
            32 -> this.onRecieveAvatar(distream)
            34 -> this.onRecieveStringCommand(distream)
            35 -> this.onRecieveWin2(distream)
            36 -> this.onReceiveTimeout(distream)
            127 -> this.onRecieveYouAre(distream)
            else -> Log.w("Recieved unknown packet with type: $typeByte")
        }
    }

    /**
     * Resolves a resource id against the application instance; every user-facing text in
     * onRecieveError goes through here.
     */
    private fun getString(res: Int): String {
        return BaseApplication.getInstance().getString(res)
    }

    @Throws(IOException::class)
    private fun onRecieveProtocolVersion(istream: DataInputStream) {
        Log.d("Protocol version message recieved")
    }

    /**
     * Reads an unsigned 16-bit number and then a 32-bit rating. It clears the HTTP client's
     * balance-changed flag before the provider records them through setIAm.
     */
    @Throws(IOException::class)
    private fun onRecieveYouAre(istream: DataInputStream) {
        val INPnumber = istream.readUnsignedShort()
        val INPrating = istream.readInt()
        HTTPClient.getInstance().isBalanceDidChange = false
        dataProvider.setIAm(INPnumber, INPrating)
    }

    /**
     * Maps a two-byte code to a localized text: the category comes first, then the number, each 0
     * to 255. Most codes fill pmsg, which is shown under the error title. Only category 1, number
     * 20 fills msg, which is shown under a plain "Message" title. Pairs that are not listed, such
     * as category 2 or category 0 with number 0, leave both null, so nothing appears beyond the
     * debug log.
     */
    @Throws(IOException::class)
    private fun onRecieveError(istream: DataInputStream) {
        val category = istream.readUnsignedByte()
        val number = istream.readUnsignedByte()

        var msg: String? = null
        Log.d("TCPClient.onRecieveError; category = $category ; number = $number")
        var pmsg: String? = null
        when (category) {
            0 -> when (number) {
                // Sets no text at all; it only lets the progress dialog close.
                1 -> tcpClient.canCloseProgressDialog()
                2 -> pmsg = getString(R.string.LOGIN_TWICE)
                3 -> pmsg = getString(R.string.LOGIN_BADPASS)
                4 -> pmsg = getString(R.string.LOGIN_EXIST)
                5 -> {
                    pmsg = getString(R.string.LOGIN_NONEXIST)
                    // Shutdown, hiding the notification and the incorrect-login report all run
                    // before the dialog at the end of this method shows the text.
                    tcpClient.shutdownConnection()
                    tcpClient.hideNotification()
                    tcpClient.serverErrorOccurred(ConnectManager.NetworkError.INCORRECT_LOGIN_PARAMETERS)
                }
                6 -> pmsg = getString(R.string.LOGIN_BANNED)
                7 -> pmsg = getString(R.string.LOGIN_SERVER_FULL)
                8 -> pmsg = getString(R.string.LOGIN_PLEASE)
                9 -> pmsg = getString(R.string.LOGIN_SERVER_DOWN)
                10 -> pmsg = getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS)
                11 -> pmsg = getString(R.string.LOGIN_MONEY)
                12 -> pmsg = getString(R.string.LOGIN_WRONG_PROTOCOL)
                13 -> pmsg = getString(R.string.LOGIN_ENTER_ROOM)
                14 -> pmsg = getString(R.string.LOGIN_RESERVED2)
                15 -> pmsg = getString(R.string.LOGIN_NOT_PASSED)
                16 -> pmsg = getString(R.string.LOGIN_CHECKING)
                17 -> pmsg = getString(R.string.LOGIN_CONNECTED)
                18 -> pmsg = getString(R.string.LOGIN_HOST_NOTFOUND)
                19 -> pmsg = getString(R.string.LOGIN_CHECKING_PASSWORD)
                20 -> pmsg = getString(R.string.LOGIN_RECONNECT)
                21 -> pmsg = getString(R.string.LOGIN_RC_FORCE)
            }// end server errors
            1 -> when (number) {
                0 -> pmsg = getString(R.string.TABLE_OK)
                1 -> {
                    pmsg = getString(R.string.TABLE_ALREADY_ON)
                    Log.d("TCPClient.onRecieveError = $pmsg")
                }
                3 -> pmsg = getString(R.string.TABLE_UNINVITED)
                4 -> pmsg = getString(R.string.TABLE_REOPTION)
                5 -> pmsg = getString(R.string.TABLE_NOT_CREATOR)
                6 -> pmsg = getString(R.string.TABLE_FULL)
                7 -> pmsg = getString(R.string.TABLE_SERVER_FULL)
                8 -> {
                    pmsg = getString(R.string.TABLE_NOT_PLAYER)
                    // The only table code that also acts on the connection. The reconnect starts
                    // before the message dialog below is shown.
                    tcpClient.reconnect()
                }
                9 -> pmsg = getString(R.string.TABLE_NONEXIST)
                10 -> pmsg = getString(R.string.TABLE_NO_INVITEE)
                11 -> pmsg = getString(R.string.TABLE_INVITE_DECL)
                12 -> pmsg = getString(R.string.TABLE_OPPONENT_LEFT)
                13 -> pmsg = getString(R.string.TABLE_ASK_CLOSE)
                14 -> pmsg = getString(R.string.TABLE_WAIT_OPPONENT)
                15 -> pmsg = getString(R.string.TABLE_INVITATION_SENT)
                16 -> pmsg = getString(R.string.TABLE_U_A_INVITED)
                17 -> pmsg = getString(R.string.TABLE_TOO_MANY)
                18 -> pmsg = getString(R.string.TABLE_YOU_LEFT)
                19 -> pmsg = getString(R.string.TABLE_JOINED)
                // a ban is shown as a plain message, not as an error
                20 -> msg = getString(R.string.TABLE_BANNED)
            }// end table / invitation errors
            3 -> when (number) {
                0 -> pmsg = getString(R.string.PLAY_OK)
                1 -> pmsg = getString(R.string.PLAY_NO_START)
                2 -> pmsg = getString(R.string.PLAY_NO_TURN)
                3 -> pmsg = getString(R.string.PLAY_ILLEGAL)
                4 -> pmsg = getString(R.string.PLAY_WAIT_START)
                11 -> pmsg = getString(R.string.PLAY_WAIT_CONFIRM)
                12 -> pmsg = getString(R.string.PLAY_REFUSED)
                14 -> pmsg = getString(R.string.PLAY_RESERVED1)
                20 -> pmsg = getString(R.string.PLAY_REVIEW)
            }// end game action errors
            4 -> when (number) {
                0 -> pmsg = getString(R.string.COMMAND_OK)
                1 -> pmsg = getString(R.string.COMMAND_UNKNOWN)
                2 -> pmsg = getString(R.string.COMMAND_FORMAT)
                4 -> pmsg = getString(R.string.COMMAND_NO_PLAYER)
            }// end command errors
            6 -> when (number) {
                0 -> pmsg = getString(R.string.NOT_IMPLEMENTED)
                1 -> pmsg = getString(R.string.TOO_MANY_OFFERS)
                2 -> pmsg = getString(R.string.VARI_TO_ALL_FREQUENT)
                3 -> pmsg = getString(R.string.VARI_PLEASE_WAIT)
                4 -> pmsg = getString(R.string.VARI_INCORRECT_TIME)
                5 -> pmsg = getString(R.string.VARI_HELP_NOT_FOUND)
                6 -> pmsg = getString(R.string.VARI_NOT_VIP)
                7 -> pmsg = ""
                8 -> pmsg = getString(R.string.VARI_SEND_DIRECT)
                9 -> pmsg = getString(R.string.VARI_RC_OPPCONN)
                10 -> pmsg = getString(R.string.VARI_TPM_EXP)
                11 -> pmsg = getString(R.string.VARI_FOR_VIP_ONLY)
                12 -> pmsg = getString(R.string.VARI_1_MINUTE)
            }// end various errors
            7 -> when (number) {
                0 -> pmsg = getString(R.string.TOUR_ENTER)
                // Codes 1 to 4 in this category also let the progress dialog close, while code 0
                // only sets the text.
                1 -> {
                    pmsg = getString(R.string.TOUR_CANT_START)
                    tcpClient.canCloseProgressDialog()
                }
                2 -> {
                    pmsg = getString(R.string.TOUR_NO_ACCOUNT)
                    tcpClient.canCloseProgressDialog()
                }
                3 -> {
                    pmsg = getString(R.string.TOUR_CANT_WATCH)
                    tcpClient.canCloseProgressDialog()
                }
                4 -> {
                    pmsg = getString(R.string.TOUR_DIF_OPPONENT)
                    tcpClient.canCloseProgressDialog()
                }
            }// end tourney errors
        }

        // The two checks are independent, but in the listed cases no code sets both variables, so
        // at most one dialog appears per packet.
        if (pmsg != null) {
            Log.e(String.format("Tcp client error message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, pmsg))
            tcpClient.showClientMessage(getString(R.string.error), pmsg)
        }
        if (msg != null) {
            Log.e(String.format("Tcp client message:\n\tcategory = %d\n\tnumber = %d\n\tdescription = %s", category, number, msg))
            tcpClient.showClientMessage("Message", msg)
        }
    }

    /**
     * Reads, in order: pid, nick, team, rating, the guest and VIP flags, and prize. When the
     * running Game's gameId equals 9, one more unsigned byte follows and is passed to Player as
     * status; otherwise the packet ends after prize. This check must match what the server sends
     * for that game, or every later read is off by one byte.
     */
    @Throws(IOException::class)
    private fun onRecieveJoin(istream: DataInputStream) {
        val pid = istream.readUnsignedShort()
        val nick = istream.readUTF()
        val team = istream.readUnsignedShort()
        val rating = istream.readInt()
        val isGuest = istream.readBoolean()
        val isVIP = istream.readBoolean()
        val prize = istream.readUnsignedShort()

        val game = Game.getInstance()
        var player: Player? = null
        if (game.gameId == 9) {
            val status = istream.readUnsignedByte().toByte()
            player = Player(pid, nick, team, rating, isGuest, isVIP, prize, status)
        } else {
            player = Player(pid, nick, team, rating, isGuest, isVIP, prize)
        }

        dataProvider.joinPlayer(player)
    }

    @Throws(IOException::class)
    private fun onRecieveLeave(istream: DataInputStream) {
        // Read as a signed short, unlike the unsigned pid in onRecieveJoin, so an id such as 40000
        // arrives here as -25536.
        val pid = istream.readShort()
        val reason = istream.readUnsignedByte()

        dataProvider.leavePlayer(pid, reason)
        Log.d("TCPClient.onRecieveLeave; leavePlayer")
    }

    /**
     * Reads a length-prefixed blob: an unsigned 16-bit length (0 to 65535), then exactly that many
     * bytes. readFully blocks until all of them arrive, or throws EOFException if the stream ends
     * first. A length of 0 still passes an empty array on with the command byte.
     */
    @Throws(IOException::class)
    private fun onRecieveAvatar(istream: DataInputStream) {
        val pid = istream.readShort()
        val command = istream.readUnsignedByte()
        val len = istream.readUnsignedShort()
        val bufferRead = ByteArray(len)
        istream.readFully(bufferRead, 0, len)

        dataProvider.updatePlayerAvatar(pid, command, bufferRead)
    }

    /**
     * Everything after the pid is parsed by the TableOptions class the application names, through
     * its constructor that takes a DataInputStream, so that class defines the rest of the packet's
     * layout. Any of the four reflection failures is printed and leaves to null, and joinTable is
     * still called with the pid and the null options. An IOException thrown inside that
     * constructor arrives wrapped in InvocationTargetException, so it is printed here rather than
     * passed up.
     */
    @Throws(IOException::class)
    private fun onRecieveTableOpt(istream: DataInputStream) {
        val pid = istream.readShort()
        var to: TableOptions? = null
        try {
            val objectConstructor = BaseApplication.getInstance().tableOptionsClass.getConstructor(DataInputStream::class.java)
            if (objectConstructor != null) {
                to = objectConstructor.newInstance(istream) as TableOptions
            }
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }

        dataProvider.joinTable(pid, to)
        Log.d("TCPClient.onRecieveTableOpt; joinTable")
    }

    /**
     * The fields arrive as player, counter, table, but the provider takes player, table, counter.
     * The lambda gives the provider a way to let the progress dialog close; whether and when it
     * runs is up to tablePlayerJoined.
     */
    @Throws(IOException::class)
    private fun onRecieveTablePlayer(istream: DataInputStream) {
        val pname = istream.readShort()
        val counter = istream.readUnsignedByte()
        val tid = istream.readShort()

        dataProvider.tablePlayerJoined(pname, tid, counter) {
           tcpClient.canCloseProgressDialog()
        }
    }

    /**
     * Same layout as onRecieveTablePlayer, with a reason byte where the counter was. The trailing
     * false is a constant for every packet of this type.
     */
    @Throws(IOException::class)
    private fun onRecieveTableLeave(istream: DataInputStream) {
        val pname = istream.readShort()
        val reason = istream.readUnsignedByte()
        val tid = istream.readShort()

        dataProvider.tablePlayerLeft(pname, tid, reason, false)
    }

    @Throws(IOException::class)
    private fun onRecieveTableOwn(istream: DataInputStream) {
        val tid = istream.readShort()
        val newOwner = istream.readUnsignedShort()

        dataProvider.tableOwnerChanged(tid, newOwner)
    }

    /**
     * Reads channel, author, table, text and colour. When the author is the current player, the
     * message is an echo of one this client sent. The first queued outgoing message whose text
     * matches, ignoring case, then supplies the recipient pid. In every other case recipient stays
     * -1, including when there is no current player or no match. Two queued texts that differ only
     * in case resolve to the earlier one.
     */
    @Throws(IOException::class)
    private fun onRecieveMessage(istream: DataInputStream) {
        val channelType = istream.readByte()
        val authorPlayerId: Short = istream.readShort()
        val tableId: Short = istream.readShort()
        val message = istream.readUTF()
        val color = istream.readUTF()
        Log.d("Message: " + message + " color: " + color + " type: " + channelType)

        var recipient = -1
        val current = dataProvider.getCurrentPlayer()
        if (current != null && authorPlayerId.toInt() == current.pid) {
            // our own message echoed back: find out whom it was sent to
            var out: TCPClient.OutgoingMessage? = null
            for (om in tcpClient.outgoingMessages) {
                if (om.text.equals(message, ignoreCase = true)) {
                    out = om
                    break
                }
            }
            if (out != null) {
                recipient = out.recieverPid
            }
        }
        dataProvider.gotChatMessage(channelType, authorPlayerId, recipient, tableId, message, color)
    }

    /**
     * Everything after the pid is parsed by Player.Stat's stream constructor, which decides how
     * many bytes this packet uses.
     */
    @Throws(IOException::class)
    private fun onRecieveStat(istream: DataInputStream) {
        val pid = istream.readShort()
        val stat = Player.Stat(istream)

        dataProvider.updatePlayerStat(pid, stat)
    }

    /**
     * The type comes before the pid in the packet, but the provider takes them the other way
     * round.
     */
    @Throws(IOException::class)
    private fun onRecieveAlive(istream: DataInputStream) {
        val type = istream.readByte()
        val pid = istream.readShort()

        dataProvider.gotAliveMode(pid, type)
    }

    /**
     * The raw unsigned type byte is turned into an InviteType before the provider sees it.
     */
    @Throws(IOException::class)
    private fun onRecieveInvite(istream: DataInputStream) {
        val typeInput = istream.readUnsignedByte()
        val pid = istream.readShort()

        dataProvider.gotInvite(pid, InviteType.fromVal(typeInput))
    }

    /**
     * Packet order is type, own rating, opponent rating, pid. gotWin receives the two ratings
     * swapped relative to that order, opponent first.
     */
    @Throws(IOException::class)
    private fun onRecieveWin(istream: DataInputStream) {
        val winnerType = istream.readByte()
        val rating = istream.readShort()
        val opponentRating = istream.readShort()
        val pid = istream.readShort()

        val ggwh = GotWinnerHelper.getInstance()
        ggwh.gotWin(opponentRating, rating, winnerType, pid)
    }

    /**
     * A count byte comes before the winner ids, each a 16-bit short; for example, a count of 2
     * uses four bytes before rating and pid are read. A count of 0 gives an empty array, and
     * reading goes straight on to the rating.
     */
    @Throws(IOException::class)
    private fun onRecieveWin2(istream: DataInputStream) {
        val winType = istream.readByte()
        val winnersCount = istream.readByte()
        val winners = ShortArray(winnersCount.toInt())
        for (i in 0 until winnersCount) {
            winners[i] = istream.readShort()
        }
        val rating = istream.readShort()
        val pid = istream.readShort()

        val ggwh = GotWinnerHelper.getInstance()
        ggwh.gotWin2(rating, winType, winners, pid)
    }

    /**
     * The payload length is a single byte, and exactly that many bytes are read into temp. temp
     * goes to the provider together with table, player and GUID.
     */
    @Throws(IOException::class)
    private fun onRecieveGame(istream: DataInputStream) {
        val tid = istream.readShort()
        val pid = istream.readShort()
        val playerGUID = istream.readShort()
        val len = istream.readByte()
        val temp = ByteArray(len.toInt())
        istream.readFully(temp, 0, len.toInt())

        dataProvider.gotGame(tid, pid, playerGUID, temp)
    }

    /**
     * Two formats, chosen by the application's isExtendedMoveCommand flag rather than by anything
     * in the packet. The compact form carries a 16-bit length and raw bytes. The extended form
     * carries the move as a UTF string; its leading short and int are read only to skip them, so
     * only the table id and the string reach the provider.
     */
    @Throws(IOException::class)
    private fun onRecieveMove(istream: DataInputStream) {
        if (!BaseApplication.getInstance().isExtendedMoveCommand) {
            val n = istream.readShort()
            val pid = istream.readShort()
            val moveNumber = istream.readInt()
            val len = istream.readShort()
            val temp = ByteArray(len.toInt())
            istream.readFully(temp)
            dataProvider.gotMove(n, pid, moveNumber, temp)
        } else {
            istream.readShort()
            val tid = istream.readShort()
            istream.readInt()
            val moveString = istream.readUTF()
            dataProvider.gotMove(tid, moveString)
        }
    }

    /**
     * dataCount is unsigned (0 to 255) and each entry is a 4-byte int, so a count of 3 uses 12
     * bytes before the flags string.
     */
    @Throws(IOException::class)
    private fun onRecieveGameProgress(istream: DataInputStream) {
        val progressType = istream.readByte()
        val tid = istream.readShort()
        val gameId = istream.readByte()
        val dataCount = istream.readUnsignedByte()
        val data = IntArray(dataCount)
        for (i in 0 until dataCount) {
            data[i] = istream.readInt()
        }
        val flags = istream.readUTF()

        dataProvider.gotGameProgress(progressType, tid, gameId, data, flags)
    }

    /**
     * The two strings arrive as close, then main; the provider receives them the other way round,
     * main first.
     */
    @Throws(IOException::class)
    private fun onRecieveFinger(istream: DataInputStream) {
        val sourcePid = istream.readShort()
        val close = istream.readUTF()
        val main = istream.readUTF()

        dataProvider.goFingerPlayer(sourcePid, main, close)
    }

    /**
     * The GUID here is a 64-bit long, whereas onRecieveGame reads its playerGUID as a 16-bit
     * short.
     */
    @Throws(IOException::class)
    private fun onRecieveLag(istream: DataInputStream) {
        val lagType = istream.readByte()
        val pid = istream.readShort()
        val tid = istream.readShort()
        val playerGUID = istream.readLong()

        dataProvider.gotLagMode(lagType, pid, tid, playerGUID)
    }

    /**
     * Each score entry arrives as a 16-bit short and is widened to Int; for example, a scoreSize
     * of 4 uses eight bytes.
     */
    @Throws(IOException::class)
    private fun onRecieveScore(istream: DataInputStream) {
        val pid = istream.readShort()
        val tid = istream.readShort()
        val scoreSize = istream.readByte()
        val score = IntArray(scoreSize.toInt())
        for (i in 0 until scoreSize) {
            score[i] = istream.readShort().toInt()
        }

        dataProvider.gotScore(pid, tid, score)
    }

    /**
     * The deal arrives as a single UTF string and is passed on without being parsed.
     */
    @Throws(IOException::class)
    private fun onRecieveDeal(istream: DataInputStream) {
        val tid = istream.readShort()
        val pid = istream.readShort()
        val data = istream.readUTF()

        dataProvider.gotDeal(tid, pid, data)
    }

    /**
     * Reads type, table, player and then a 32-bit command value, and passes them to the provider
     * in the same order.
     */
    @Throws(IOException::class)
    private fun onRecieveCommand(istream: DataInputStream) {
        val commandType = istream.readByte()
        val tid = istream.readShort()
        val pid2 = istream.readShort()
        val command = istream.readInt()

        dataProvider.gotCommand(commandType, tid, pid2, command)
    }

    /**
     * First cancels any running server timeout timer and tells the provider there is no delay for
     * this table. When commandId is positive, it starts a new timer with commandId + 3000 ms as
     * both delay and period, so a commandId of 2000 fires after 5000 ms. The task cancels and
     * clears the timer before reporting the delay, so it runs at most once. A later timeout packet
     * that arrives before then cancels it instead. A commandId of zero or less leaves no timer
     * running.
     */
    @Throws(IOException::class)
    private fun onReceiveTimeout(istream: DataInputStream) {
        val tid = istream.readShort()
        val commandId = istream.readInt()
        if (tcpClient.serverTimeoutTimer != null) {
            tcpClient.serverTimeoutTimer!!.cancel()
            tcpClient.serverTimeoutTimer = null
        }
        dataProvider.gotNetDelay(tid.toInt(), false)
        if (commandId > 0) {
            tcpClient.serverTimeoutTimer = Timer()
            tcpClient.serverTimeoutTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (tcpClient.serverTimeoutTimer != null) {
                        tcpClient.serverTimeoutTimer!!.cancel()
                        tcpClient.serverTimeoutTimer = null
                    }
                    dataProvider.gotNetDelay(tid.toInt(), true)
                }
            }, (commandId + 3000).toLong(), (commandId + 3000).toLong())
        }
    }

    /**
     * Carries a type byte and one UTF string, which are handed on as they arrive.
     */
    @Throws(IOException::class)
    private fun onRecieveStringCommand(istream: DataInputStream) {
        val commandType = istream.readByte()
        val command = istream.readUTF()

        dataProvider.gotStringCommand(commandType, command)
    }

    /**
     * The count n and votes are 16-bit shorts on either side of a 4-byte float; the provider takes
     * money first.
     */
    @Throws(IOException::class)
    private fun onMoneyRecieved(istream: DataInputStream) {
        val n = istream.readShort()
        val money = istream.readFloat()
        val votes = istream.readShort()

        dataProvider.gotMoney(money, n, votes)
    }

    /**
     * Each swapped player entry is a full 4-byte int, unlike the shorts used for player ids
     * elsewhere; a count of 3 uses 12 bytes.
     */
    @Throws(IOException::class)
    private fun onRecieveSwap(istream: DataInputStream) {
        val tid = istream.readShort()
        val count = istream.readByte()
        val players = IntArray(count.toInt())
        for (i in 0 until count) {
            players[i] = istream.readInt()
        }

        dataProvider.gotPlayersSwap(tid, players)
    }

    /**
     * Holds one shared Receiver built from a TCPClient through the constructor reference;
     * SingletonHolderUtils decides how that instance is cached.
     */
    companion object : SingletonHolderUtils<Receiver, TCPClient>(::Receiver)
}

/*
 * Builds binary request packets for a game server and hands them to the socket thread's handler to
 * be sent. Each send method writes a one-byte command code and its fields into an in-memory
 * DataOutputStream, which writes shorts, ints and longs big-endian. It then copies the bytes and
 * posts them as the obj of an android.os.Message with what 2, except sendQuit, which uses 4. The
 * handler is looked up through the nullable client on every call, so a missing client, socket
 * thread or handler drops the packet silently. Most methods swallow exceptions, so callers never
 * learn that a packet was not built or queued.
 */
package com.syvavex.base.domain.helpers

import android.os.Message
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.network.TCPClient
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.TableOptions
import com.syvavex.base.utils.SingletonHolderUtils
import com.zenberel.utils.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Locale

/**
 * The client can be null, in which case every send method still builds its packet but posts
 * nothing.
 */
class SendMessageHelper(
    private var client: TCPClient?
) {
    /**
     * sendJoinTable writes each value as a single byte. Negative values go out in two's
     * complement, so LEAVE (-2) becomes 0xFE and LEAVE_S (-3) becomes 0xFD.
     */
    enum class JoinMode(val value: Int) {
        LEAVE_S(-3),
        LEAVE(-2),
        PLAY(0),
        WATCH(1),
        INVITED(2),
        WPLAY(3),
        RE_PLAY(4)
    }
    /**
     * sendService writes the value as one byte, directly after the command code 10.
     */
    enum class ServiceType(val value: Int) {
        // commands related to common services
        EMAIL(1),
        R_TIMO(2),
        R_WAIT(3),
        PM_WAIT(4),
        AVATAR(5),
        ALERT(6),
        AVATAR_IMG(7)
    }

    /**
     * The packet is three bytes: the code, then tid as a two-byte short. writeShort keeps only the
     * low 16 bits of tid.
     */
    fun sendGetGameProgress(tid: Int) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(20)
            outStream.writeShort(tid)
            // If any link in client, socketThread or loopHandler is null, the let block is skipped
            // and no error is raised. The same pattern recurs in every method below.
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * The packet uses the same six-byte layout as sendPlay: code, play command, pid, tid. For
     * example, pid 300 is written as 0x01 0x2C.
     */
    fun sendDice(pid: Int, tid: Int) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(4)
            outStream.writeByte(TCPClient.PlayCommand.GET_DICE.value)
            outStream.writeShort(pid)
            outStream.writeShort(tid)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ex: Exception) {
        }
    }


    fun sendCommand(pid: Int, tid: Int, cmd: Int, command: String) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(16)
            outStream.writeShort(pid)
            outStream.writeShort(tid)
            outStream.writeShort(cmd)
            // Kotlin's toByteArray encodes as UTF-8, so this is a byte count rather than a
            // character count; an accented letter counts as 2. writeByte keeps only the low 8
            // bits, so a 300-byte command gets a length byte of 44.
            val clen = command.toByteArray().size
            outStream.writeByte(clen)
            outStream.write(command.toByteArray())
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ex: Exception) {
        }
    }

    fun sendPlay(command: TCPClient.PlayCommand, pid: Int, tid: Int) {
        // This check runs before the try block, so the RuntimeException reaches the caller instead
        // of being swallowed like the errors below.
        if (command === TCPClient.PlayCommand.GET_DICE) throw RuntimeException("Use sendDice method to send GET_DICE command.")
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(4)
            outStream.writeByte(command.value)
            outStream.writeShort(pid)
            outStream.writeShort(tid)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ex: Exception) {
        }
    }

    /**
     * The packet is only the command code. It is posted with what 4 rather than 2, so the socket
     * thread's handler can treat it separately from the other packets.
     */
    fun sendQuit() {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(5)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 4, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendAlive(mode: Byte) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(14)
            // Converting the Byte to Int and back through writeByte sends the same 8 bits,
            // including negative modes.
            outStream.writeByte(mode.toInt())
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(
                        it,
                        2,
                        outArray.toByteArray()
                    )
                )
            }
            outStream.close()
        } catch (ex: Exception) {
        }
    }

    fun sendMove(move: String, tid: Int, time: Int) {
        try {
            Log.d("Sending move to server: $move, tid = $tid, time = $time")
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            // The flag is read from the application instance on every call, so the packet format
            // can change between moves without rebuilding this helper.
            if (!BaseApplication.instance.isExtendedMoveCommand) {
                outStream.writeByte(13)
                outStream.writeShort(tid)
                outStream.writeInt(time)
                // The length byte counts the UTF-16 characters of move, while the payload is
                // whatever the decoder's encode returns. The two values are not tied to each other
                // here.
                outStream.writeByte(move.length)
                outStream.write(client?.dataProvider?.decoder?.encode(move))
            } else {
                outStream.writeByte(13)
                outStream.writeShort(tid)
                outStream.writeInt(time)
                // writeUTF writes a two-byte length prefix followed by modified UTF-8. If the
                // encoded text is longer than 65535 bytes, it throws; the exception is caught here
                // and nothing is posted.
                outStream.writeUTF(move)
            }
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendTable(tid: Int, tblOptions: TableOptions) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(3)
            outStream.writeShort(tid)
            // TableOptions writes its own fields after the tid. This method does not know their
            // length.
            tblOptions.writeToStream(outStream)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
            // This log line runs only when every earlier step succeeded.
            Log.d("TCPClient.sendTable; tid = $tid")
        } catch (ignored: Exception) {
        }
    }

    fun sendTableOp(pid: Int, tid: Int, mode: TCPClient.TableOpMode) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            // The field order is mode, then tid, then pid. sendDice and sendPlay use pid before
            // tid.
            outStream.writeByte(15)
            outStream.writeByte(mode.value)
            outStream.writeShort(tid)
            outStream.writeShort(pid)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendFingerPid(pid: Int) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(9)
            outStream.writeShort(pid)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * The time is written as an 8-byte long, making the packet 14 bytes. This is the only method
     * that logs when an exception occurs.
     */
    fun sendLagMode(lagReq: TCPClient.LagMode, pid: Int, tid: Int, time: Long) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(7)
            outStream.writeByte(lagReq.value)
            outStream.writeShort(pid)
            outStream.writeShort(tid)
            outStream.writeLong(time)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (e: Exception) {
            Log.e("Cannot send lag")
        }
    }

    fun sendMessage(pid: Int, text: String?, mode: Int) {
        // Outgoing messages with a positive mode are recorded on the client, with a null text
        // stored as empty. The recording happens before the packet is built, so it is kept even if
        // sending later fails.
        if (mode > 0) {
            client?.addOutgoingMessages(mode, text ?: "")
        }
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(1)
            outStream.writeShort(mode)
            outStream.writeShort(pid)
            // A null text makes writeUTF throw. The exception is swallowed, so nothing is posted,
            // although a positive mode has already been recorded above.
            outStream.writeUTF(text)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * The packet is six bytes: code, invite type byte, pid, tid.
     */
    fun sendInvite(pid: Int, tid: Int, type: InviteType) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(12)
            outStream.writeByte(type.value)
            outStream.writeShort(pid) // who we're inviting
            outStream.writeShort(tid) // table to invite to
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendService(type: ServiceType, pid: Int, tid: Int) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            // sendService writes tid before pid. sendInvite, next to it, writes pid first.
            outStream.writeByte(10)
            outStream.writeByte(type.value)
            outStream.writeShort(tid)
            outStream.writeShort(pid)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * The packet is four bytes: code, two-byte tid, one-byte join mode.
     */
    fun sendJoinTable(tid: Int, joinMode: JoinMode) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(2)
            outStream.writeShort(tid) // table to join to
            outStream.writeByte(joinMode.value) // joinMode
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(
                        it,
                        2,
                        outArray.toByteArray()
                    )
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendLocale() {
        try {
            val context = BaseApplication.instance
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(19)
            val configuration = context.getResources().getConfiguration()
            // The configuration locale is used only for the log line. The packet itself carries
            // the app's locale string resource.
            val locale: Locale = configuration.locale
            outStream.writeUTF(context.getString(R.string.locale))
            Log.d("Sending locale: " + locale.getLanguage())
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendLogin(usr: String?, session: String?) {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            // The code 127 is followed by a fixed zero byte, and then the two UTF strings.
            outStream.writeByte(127)
            outStream.writeByte(0)
            // write user first!
            outStream.writeUTF(if (usr != null) usr else "")
            // A null session is sent as empty, so the server always receives two strings in this
            // order.
            outStream.writeUTF(if (session != null) session else "")
            Log.d("Sending login: $usr")
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    fun sendIdentification() {
        try {
            val outArray = ByteArrayOutputStream()
            val outStream = DataOutputStream(outArray)
            outStream.writeByte(18)
            outStream.writeByte(0)
            val context = BaseApplication.instance
            // getPackageInfo throws if the package is not found; the exception is caught and
            // nothing is sent. A null versionName still concatenates, producing "android null".
            val appVersion = "android " + context.packageManager
                .getPackageInfo(context.packageName, 0).versionName
            outStream.writeUTF(appVersion)
            client?.socketThread?.loopHandler?.let {
                client?.socketThread?.loopHandler?.sendMessage(
                    Message.obtain(it, 2, outArray.toByteArray())
                )
            }
            outStream.close()
        } catch (ignored: Exception) {
        }
    }

    /**
     * The companion passes the constructor reference to SingletonHolderUtils, with TCPClient as
     * the argument type that reaches the client field.
     */
    companion object : SingletonHolderUtils<SendMessageHelper, TCPClient>(
        ::SendMessageHelper
    )
}

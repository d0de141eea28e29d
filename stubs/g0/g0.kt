// Stand-in for obfuscated library data channels over UDP on this machine.
package g0

import java.io.Closeable
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException

/** A UDP source: [v] binds a DatagramSocket on the spec's port (0 lets the system pick). */
class UdpSource : Closeable {
    @JvmField var socket: DatagramSocket? = null

    @Throws(S.B_2::class)
    fun v(spec: InetSocketAddress) {
        try {
            socket = DatagramSocket(spec)
        } catch (e: SocketException) {
            throw S.B_2(e)
        }
    }

    override fun close() {
        socket?.close()
    }
}

/** A data channel: closable, and [m] tells its local port (-1 while not bound). */
open class d_2 : Closeable {
    @JvmField val m = UdpSource()

    fun m(): Int = m.socket?.localPort ?: -1

    override fun close() = m.close()
}

/** Kind 8's channel: [v] opens it on the spec's port. */
class F_2 : d_2() {
    @Throws(S.B_2::class)
    fun v(spec: InetSocketAddress) = m.v(spec)
}

/** A UDP channel, with [n] its paired channel. */
class G_2 : d_2() {
    @JvmField var n: G_2? = null
}

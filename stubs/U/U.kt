// Stand-in for obfuscated host code: t gives the spec of a local port that the data channels bind.
package U

import java.net.InetAddress
import java.net.InetSocketAddress

object A_2 {
    @JvmStatic fun t(port: Int): InetSocketAddress = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
}

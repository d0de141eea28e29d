// Stand-in for obfuscated host code: z is the Flutter tool's generated plugin registration (the
// plugin list lives in the Dart project, so nothing registers here); t gives the spec of a local
// port that the data channels bind.
package U

import io.flutter.embedding.engine.FlutterEngine
import java.net.InetAddress
import java.net.InetSocketAddress

object A_2 {
    @JvmStatic fun z(flutterEngine: FlutterEngine) {}

    @JvmStatic fun t(port: Int): InetSocketAddress = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
}

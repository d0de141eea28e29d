// Stand-in for an obfuscated library helper: k closes a channel, swallowing errors.
package a

import java.io.Closeable

object a_2 {
    @JvmStatic fun k(channel: Closeable?) {
        try {
            channel?.close()
        } catch (_: Throwable) {
        }
    }
}

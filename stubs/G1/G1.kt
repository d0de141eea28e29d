// Stand-in for an obfuscated library logger: b0 logs the formatted line.
package G1

import android.util.Log

open class b_2 {
    companion object {
        @JvmStatic fun b0(format: String, args: Array<Any?>) {
            Log.d("G1", String.format(format, *args))
        }
    }
}

// Stand-in for an obfuscated library object: the stored offset of the wall clock from
// SystemClock.elapsedRealtime(), its two locks and its done mark.
package p0

import android.os.SystemClock

object b_2 {
    @JvmField val a = Any()
    @JvmField val b = Any()
    @JvmField var c = false
    @JvmField var d = 0L

    @JvmStatic fun a(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
}

// Stand-in for obfuscated library errors of data loading.
package S

import java.io.IOException

/** A channel that could not open. */
class B_2(cause: Throwable?) : IOException(cause)

/** An HTTP status [p]. */
class v(@JvmField val p: Int) : IOException("HTTP $p")

/** Never retried. */
class s_2(message: String? = null) : IOException(message)

/** An error with reason [m]. */
class i_2(@JvmField val m: Int, cause: Throwable? = null) : IOException("reason $m", cause)

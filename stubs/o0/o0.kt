// Stand-in for obfuscated library types: interfaces AppHelper implements, an error kind that is
// never retried, and the fallback options of a failed load.
package o0

import java.io.IOException

interface p_2 {
    fun g()
}

interface l_2 {
    fun i()
    fun j()
}

class n_2(message: String? = null) : IOException(message)

/** The fallback options: [a] says whether fallback [type] (1 or 2) is available. */
class i_2(private vararg val available: Int) {
    fun a(type: Int): Boolean = type in available
}

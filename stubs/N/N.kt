// Stand-in for an obfuscated library error that is never retried.
package N

import java.io.IOException

class H_2(message: String? = null) : IOException(message)

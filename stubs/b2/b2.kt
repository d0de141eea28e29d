// Stand-in for an obfuscated library type: the APK entry found, [m] the open ZipFile, [n] its entry.
package b2

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class b_2 {
    @JvmField var m: ZipFile? = null
    @JvmField var n: ZipEntry? = null
}

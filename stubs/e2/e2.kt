// Stand-in for an obfuscated library type: the ObjectInputStream that AppHelper.decodeList reads with.
package e2

import java.io.InputStream
import java.io.ObjectInputStream

class L_2(input: InputStream) : ObjectInputStream(input)

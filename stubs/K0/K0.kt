// Stand-in for an obfuscated library type: a load error, [n] the error and [m] the attempt count
// (1 for the first).
package K0

class e_2(@JvmField val n: Throwable?, @JvmField val m: Int)

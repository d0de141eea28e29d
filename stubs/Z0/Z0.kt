// Stand-in for an obfuscated library type: the fallback chosen for a failed load.
package Z0

class e_2(@JvmField val exclusionMs: Long, @JvmField val type: Int)

// Stand-in for obfuscated library types that AppHelper implements, takes or gives.
package s0

interface g_2 {
    fun e(value: A_2?)
    fun l()
    fun q(id: Int, type: Int): G_2
}

interface q_2 {
    fun f(): Long
    fun h(): Long
    fun next(): Boolean
}

interface A_2

interface G_2

class n_2 : G_2

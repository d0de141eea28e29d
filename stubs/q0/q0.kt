// Stand-in for an obfuscated library interface that AppHelper implements.
package q0

interface t_2 {
    fun r()
}

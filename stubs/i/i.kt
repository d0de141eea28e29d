// Stand-in for obfuscated library types that AppHelper implements or takes.
package i

interface n_2 {
    fun a()
    fun b(source: i_2?, value: Boolean)
    fun c(target: s_2?): Boolean
}

interface i_2

interface s_2

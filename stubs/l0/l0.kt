// Stand-in for an obfuscated library interface that AppHelper implements.
package l0

interface m_2 {
    fun d(value: Long): Long
}

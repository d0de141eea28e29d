// Stand-in for an obfuscated holder: keeps the report that AudioPlugReceiver has posted and not yet run.
package v2

class p_2 {
    @JvmField var a: Runnable? = null
}

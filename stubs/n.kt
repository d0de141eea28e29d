// Stand-in for an obfuscated class of the root package that MainActivity and AppHelper name: f says
// whether the plugins are registered already (never, here), e_2 and h_2 are set-up hooks with no
// work to do outside the real host.
object n {
    @JvmField var f = false

    @JvmStatic fun e_2() {}

    @JvmStatic fun h_2() {}
}

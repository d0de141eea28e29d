/*
 * Robolectric tests that pin AppHelper's behaviour: per-kind list encoding, finding native
 * libraries across base and split APKs, retry delays and fallback choices for errors, binding
 * datagram sockets in pairs or by port id, the stored time offset, and the default answers of its
 * instances. The apk helper builds zip files in a TemporaryFolder, and the library tests point the
 * application's applicationInfo at them.
 */
package app.apk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppHelperTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The value the retry test expects for every error that is never retried.
     */
    private val unset = -9223372036854775807L

    /**
     * Each entry is only a name with no content; the library lookups need no more than the entry
     * names.
     */
    private fun apk(name: String, vararg entries: String): String {
        val file = File(folder.root, name)
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() } }
        return file.path
    }

    @Test
    fun listsRoundTripAndKind5KeepsNullWhileOtherKindsKeepOnlyStrings() {
        val kind5 = AppHelper(5)
        // Kind 5 round-trips mixed elements, null included, and maps a null list back to null.
        assertEquals(listOf("a", 1, null), kind5.decodeList(kind5.encodeList(listOf("a", 1, null))))
        assertNull(kind5.decodeList(kind5.encodeList(null)))
        // An input that is not an encoded list must fail with a RuntimeException.
        assertThrows(RuntimeException::class.java) { kind5.decodeList("bm90IGEgbGlzdA==") }
        val other = AppHelper(0)
        // Any other kind keeps only the strings, so ["a", 1, "b"] comes back as ["a", "b"], and a
        // null list throws.
        assertEquals(listOf("a", "b"), other.decodeList(other.encodeList(listOf("a", 1, "b"))))
        assertThrows(NullPointerException::class.java) { other.encodeList(null) }
    }

    @Test
    fun nativeLibrariesAreFoundAcrossTheBaseAndSplitApks() {
        val context = RuntimeEnvironment.getApplication()
        val info = context.applicationInfo
        // The base holds libx.so for two ABIs plus liby.so; the split holds libx.so for a third
        // ABI.
        val base = apk("base.apk", "lib/arm64-v8a/libx.so", "lib/x86/libx.so", "lib/x86/liby.so")
        val split = apk("split.apk", "lib/armeabi-v7a/libx.so")
        info.sourceDir = base
        info.splitSourceDirs = arrayOf(split)
        // Paths come back as the base first, then the splits in their order.
        assertArrayEquals(arrayOf(base, split), AppHelper.getApkPaths(context))
        // toSet ignores order; all three ABIs that hold libx.so are found across the two APKs.
        assertEquals(setOf("arm64-v8a", "x86", "armeabi-v7a"), AppHelper.listLibrariesFor(context, "libx.so").toSet())
        // Each APK is closed again: no open file of this process still points at one.
        val apks = setOf(File(base).canonicalPath, File(split).canonicalPath)
        // Scans the process's open file descriptors under /proc/self/fd; a descriptor whose path
        // cannot be resolved counts as no match.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() in apks })

        // The ABIs are tried in the given order: mips has no entry, so the x86 entry of the base
        // is returned even though arm64-v8a is also present.
        val found = AppHelper.findLibraryEntry(context, arrayOf("mips", "x86", "arm64-v8a"), "libx.so", G1.b_2())!!
        assertEquals(base, found.m!!.name)
        assertEquals("lib/x86/libx.so", found.n!!.name)
        // The returned m is still open, so the test closes it.
        found.m!!.close()
        // No listed ABI holds the library, so the result is null.
        assertNull(AppHelper.findLibraryEntry(context, arrayOf("mips"), "libx.so", G1.b_2()))
        // An APK that cannot be opened is skipped.
        info.sourceDir = File(folder.root, "missing.apk").path
        // The missing base is skipped and the search goes on into the split.
        assertEquals("lib/armeabi-v7a/libx.so", AppHelper.findLibraryEntry(context, arrayOf("armeabi-v7a"), "libx.so", G1.b_2())!!.n!!.name)
    }

    @Test
    fun retryDelayGrowsPerAttemptUpTo5sAndNeverRetriedErrorsGetTimeUnset() {
        // Worked points of the delay: attempt 1 gives 0 ms, attempt 3 gives 2000 ms, and attempt 9
        // stops at the 5000 ms cap.
        assertEquals(0L, AppHelper.getRetryDelayMsFor(K0.e_2(IOException(), 1)))
        assertEquals(2000L, AppHelper.getRetryDelayMsFor(K0.e_2(IOException(), 3)))
        assertEquals(5000L, AppHelper.getRetryDelayMsFor(K0.e_2(S.i_2(2007), 9)))
        // The last case wraps S.i_2(2008) as the cause of an IOException, so the cause chain is
        // checked too.
        for (never in listOf(N.H_2(), FileNotFoundException(), S.s_2(), o0.n_2(), IOException(IOException(S.i_2(2008))))) {
            assertEquals(unset, AppHelper.getRetryDelayMsFor(K0.e_2(never, 2)))
        }
    }

    @Test
    fun fallbackOnlyForListedStatusesPreferringOption1() {
        // With options 1 and 2 and S.v(404), option 1 is chosen with a 300000 ms exclusion; with
        // only option 2 and S.v(503), option 2 with 60000 ms.
        val first = AppHelper.getFallbackSelectionFor(o0.i_2(1, 2), K0.e_2(S.v(404), 1))!!
        assertEquals(300000L to 1, first.exclusionMs to first.type)
        val second = AppHelper.getFallbackSelectionFor(o0.i_2(2), K0.e_2(S.v(503), 1))!!
        assertEquals(60000L to 2, second.exclusionMs to second.type)
        // No options, a status not on the list, or an error without a status all give null.
        assertNull(AppHelper.getFallbackSelectionFor(o0.i_2(), K0.e_2(S.v(410), 1)))
        assertNull(AppHelper.getFallbackSelectionFor(o0.i_2(1, 2), K0.e_2(S.v(401), 1)))
        assertNull(AppHelper.getFallbackSelectionFor(o0.i_2(1, 2), K0.e_2(IOException(), 1)))
    }

    @Test
    fun dataChannelsBindAnEvenOddPairOrKind8sPortIdTimesTwo() {
        // Kind 0 with id 0 binds a pair: an even m() and an n whose m() is one higher.
        val pair = AppHelper(0).createDataChannel(0) as g0.G_2
        assertEquals(0, pair.m() % 2)
        assertEquals(pair.m() + 1, pair.n!!.m())
        pair.n!!.close()
        pair.close()

        // Binds ephemeral loopback sockets until one has an even port, closing each odd one; the
        // even socket stays open.
        val taken = generateSequence { DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
            .first { it.localPort % 2 == 0 || run { it.close(); false } }
        val port = taken.localPort
        // While that port is taken, kind 8 with half the port fails; once it is closed, id port /
        // 2 binds exactly that port, for example 50000 from id 25000.
        assertThrows(S.B_2::class.java) { AppHelper(8).createDataChannel(port / 2) }
        taken.close()
        AppHelper(8).createDataChannel(port / 2).use { assertEquals(port, it.m()) }
    }

    @Test
    fun timeOffsetIsComputedOnceAndStored() {
        // Clearing p0.b_2.c makes the next g() compute the value; the test expects d within 1000
        // of p0.b_2.a().
        p0.b_2.c = false
        AppHelper(0).g()
        assertTrue(p0.b_2.c)
        assertEquals(p0.b_2.a().toDouble(), p0.b_2.d.toDouble(), 1000.0)
        // With c now set, a second g() must leave the planted 42 in place.
        p0.b_2.d = 42L
        AppHelper(0).g()
        assertEquals(42L, p0.b_2.d)
    }

    @Test
    fun kind19RefusesCallbacksOtherKindsAnswerDefaultsAndHelpers() {
        val refusing = AppHelper(19)
        // Kind 19 throws UnsupportedOperationException from e, l and q alike.
        assertThrows(UnsupportedOperationException::class.java) { refusing.e(null) }
        assertThrows(UnsupportedOperationException::class.java) { refusing.l() }
        assertThrows(UnsupportedOperationException::class.java) { refusing.q(1, 2) }
        // The no-argument instance shows the defaults: e and l return quietly, q gives an s0.n_2,
        // f and h throw NoSuchElementException, next is false, and d echoes its argument.
        val plain = AppHelper()
        plain.e(null)
        plain.l()
        assertTrue(plain.q(1, 2) is s0.n_2)
        assertThrows(NoSuchElementException::class.java) { plain.f() }
        assertThrows(NoSuchElementException::class.java) { plain.h() }
        assertEquals(false, plain.next())
        assertEquals(7L, plain.d(7L))
        // mapCode maps 7 to 6 and 8 to 3.
        assertEquals(6 to 3, plain.mapCode(7) to plain.mapCode(8))

        var closed = false
        AppHelper.closeQuietly(null)
        // The close runs, and its IOException is swallowed; null is accepted as well.
        AppHelper.closeQuietly(Closeable { closed = true; throw IOException("close") })
        assertTrue(closed)
    }
}

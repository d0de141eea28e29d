/*
 * Implements several callback interfaces in one class, with the constructor-fixed kind choosing
 * between behaviours. Most overrides do nothing or return fixed values, while kind 19 makes e, l
 * and q throw UnsupportedOperationException. Kind-dependent helpers open data channels and
 * round-trip lists through Java serialization and Base64. The companion's getApkPaths lists the
 * base and split APKs, which findLibraryEntry and listLibrariesFor scan for lib/<abi>/<soName>
 * entries. The last two companion helpers turn the IOException held in info.n into a fallback
 * selection or a retry delay.
 */
package app.apk

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.regex.Pattern
import java.util.zip.ZipFile

/** Shared implementation of several callbacks; [kind] selects the behaviour where it differs. */
class AppHelper : i.n_2, l0.m_2, o0.p_2, o0.l_2, q0.t_2, s0.g_2, s0.q_2 {

  /**
   * Set once per instance; 5, 8 and 19 select special branches, and any other value takes the else
   * branches.
   */
  @JvmField
  val kind: Int

  constructor(kind: Int) {
    this.kind = kind
  }

  /**
   * owner is accepted but never stored; only kind is kept.
   */
  constructor(owner: Any?, kind: Int) {
    this.kind = kind
  }

  /**
   * kind 4 matches no special case, so every kind switch takes its else branch.
   */
  constructor() {
    kind = 4
    n.e_2()
    n.h_2()
  }

  private fun noop() {}

  private fun ignore(value: s0.A_2) {}

  override fun a() {}

  override fun b(source: i.i_2?, value: Boolean) {}

  override fun c(target: i.s_2?): Boolean {
    return false
  }

  override fun d(value: Long): Long {
    return value
  }

  override fun e(value: s0.A_2?) {
    when (kind) {
      19 -> throw UnsupportedOperationException()
      else -> return
    }
  }

  /**
   * Always throws; next always returns false, so there is never an element to read.
   */
  override fun f(): Long {
    throw NoSuchElementException()
  }

  /**
   * The outer lock on p0.b_2.a serializes callers, so the check of c and the later store cannot
   * interleave. The time is fetched outside lock b, and once c is true later calls return at the
   * first check.
   */
  override fun g() {
    synchronized(p0.b_2.a) {
      val lock = p0.b_2.b
      synchronized(lock) {
        if (p0.b_2.c) {
          return
        }
      }
      val time = p0.b_2.a()
      synchronized(lock) {
        p0.b_2.d = time
        p0.b_2.c = true
      }
    }
  }

  override fun h(): Long {
    throw NoSuchElementException()
  }

  override fun i() {}

  override fun j() {}

  override fun l() {
    when (kind) {
      19 -> throw UnsupportedOperationException()
      else -> return
    }
  }

  /** Kind 8 opens one channel; otherwise a pair of channels on an even/odd port pair is opened. */
  @Throws(S.B_2::class)
  fun createDataChannel(id: Int): g0.d_2 {
    // Passes id * 2 to U.A_2.t, so id 3 gives 6.
    when (kind) {
      8 -> {
        val channel = g0.F_2()
        channel.v(U.A_2.t(id * 2))
        return channel
      }
      else -> {
        var first = g0.G_2()
        val second = g0.G_2()
        var even = false
        try {
          // first is set up with 0 and then reports a port. If that port is 5000, second gets 5001
          // and first is returned with second in n. If it is 5001, second gets 5000, and second is
          // returned with first in n, so the returned channel is the one on the even number.
          first.m.v(U.A_2.t(0))
          val port = first.m()
          if (port % 2 == 0) {
            even = true
          }
          second.m.v(U.A_2.t(if (even) port + 1 else port - 1))
          if (even) {
            first.n = second
          } else {
            second.n = first
            first = second
          }
          return first
        } catch (e: IOException) {
          closeQuietly(first)
          closeQuietly(second)
          throw e
        }
      }
    }
  }

  /** Decodes a Base64 serialized list. */
  fun decodeList(listString: String): List<*>? {
    // Kind 5 wraps IOException and ClassNotFoundException in RuntimeException and allows a
    // serialized null. Other kinds let both exceptions escape, and a null fails the non-null cast.
    when (kind) {
      5 -> {
        try {
          return ObjectInputStream(ByteArrayInputStream(Base64.decode(listString, Base64.DEFAULT))).readObject() as List<*>?
        } catch (e: IOException) {
          throw RuntimeException(e)
        } catch (e: ClassNotFoundException) {
          throw RuntimeException(e)
        }
      }
      else -> {
        val bytes = Base64.decode(listString, Base64.DEFAULT)
        val decoded = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as List<*>
        // Only the String items are kept
        val list = ArrayList<Any?>()
        for (item in decoded) {
          if (item is String) {
            list.add(item)
          }
        }
        return list
      }
    }
  }

  override fun next(): Boolean {
    return false
  }

  /** Serializes the list and encodes it as Base64. */
  @Throws(IOException::class)
  fun encodeList(list: List<*>?): String {
    // Kind 5 wraps IOException and can serialize null; other kinds propagate IOException and throw
    // on a null list.
    when (kind) {
      5 -> {
        try {
          val stream = ByteArrayOutputStream()
          val objectStream = ObjectOutputStream(stream)
          objectStream.writeObject(list)
          objectStream.flush()
          return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
          throw RuntimeException(e)
        }
      }
      else -> {
        val stream = ByteArrayOutputStream()
        val objectStream = ObjectOutputStream(stream)
        objectStream.writeObject(list!!)
        objectStream.flush()
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
      }
    }
  }

  override fun q(id: Int, type: Int): s0.G_2 {
    when (kind) {
      19 -> throw UnsupportedOperationException()
      else -> return s0.n_2()
    }
  }

  override fun r() {}

  /**
   * 7 maps to 6; every other code, such as 0 or 8, maps to 3.
   */
  fun mapCode(code: Int): Int {
    return if (code == 7) 6 else 3
  }

  companion object {

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
      if (closeable != null) {
        try {
          closeable.close()
        } catch (e: IOException) {
        }
      }
    }

    /**
     * Looks in the installed APKs for an entry of the form lib/<abi>/<soname> for one of the
     * given ABIs, trying to open each APK up to 5 times.
     *
     * @return The APK file and entry, or null if no entry is found.
     */
    @JvmStatic
    fun findLibraryEntry(
      applicationContext: Context,
      supportedAbis: Array<String>,
      soName: String,
      logger: G1.b_2,
    ): b2.b_2? {
      // Each APK is opened up to 5 times; if every attempt fails, libZipFile stays null and the
      // APK is skipped.
      for (apkPath in getApkPaths(applicationContext)) {
        var libZipFile: ZipFile? = null
        var trial = 0
        while (trial++ < 5) {
          try {
            libZipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
          } catch (e: IOException) {
            continue
          }
          break
        }

        if (libZipFile != null) {
          var pass = 0
          // ABIs are tried in the order given. On a match the ZipFile stays open inside the
          // result; otherwise it is closed before the next APK.
          while (pass++ < 5) {
            for (abi in supportedAbis) {
              val entryPath: String = "lib" + File.separatorChar + abi + File.separatorChar + soName
              G1.b_2.b0("Looking for %s in APK %s...", arrayOf<Any?>(entryPath, apkPath))
              val entry = libZipFile.getEntry(entryPath)
              if (entry != null) {
                val result = b2.b_2()
                result.m = libZipFile
                result.n = entry
                return result
              }
            }
          }
          try {
            libZipFile.close()
          } catch (e: IOException) {
          }
        }
      }
      return null
    }

    /** Returns a fallback for HTTP status errors, or null if none applies. */
    @JvmStatic
    fun getFallbackSelectionFor(options: o0.i_2, info: K0.e_2): Z0.e_2? {
      // info.n must be an IOException or null, or the cast throws. Option 1 takes precedence over
      // option 2.
      val error = info.n as IOException?
      if (error is S.v) {
        val code = error.p
        if (code == 403 || code == 404 || code == 410 || code == 416 || code == 500 || code == 503) {
          if (options.a(1)) {
            return Z0.e_2(300000L, 1)
          }
          if (options.a(2)) {
            return Z0.e_2(60000L, 2)
          }
          return null
        }
      }
      return null
    }

    /** Returns the retry delay, or -9223372036854775807 when the error must not be retried. */
    @JvmStatic
    fun getRetryDelayMsFor(info: K0.e_2): Long {
      // For the four excluded types, or any S.i_2 with m 2008 found along the cause chain, the
      // sentinel is returned. Otherwise the delay grows by 1000 per attempt beyond the first and
      // is capped at 5000, so m 3 gives 2000 and m 10 gives 5000.
      var error: Throwable? = info.n as IOException?
      if (error !is N.H_2 && error !is FileNotFoundException && error !is S.s_2 && error !is o0.n_2) {
        while (true) {
          if (error == null) {
            return Math.min((info.m - 1) * 1000, 5000).toLong()
          }
          if (error is S.i_2 && error.m == 2008) {
            break
          }
          error = error.cause
        }
      }
      return -9223372036854775807L
    }

    /** Returns the ABI folder names under lib/ that contain [soName] in any of the APKs. */
    @JvmStatic
    fun listLibrariesFor(applicationContext: Context, soName: String): Array<String> {
      val separatorChar = File.separatorChar
      // With '/' as separator and soName libx.so, the entry lib/arm64-v8a/libx.so yields
      // arm64-v8a. soName is not quoted, so any regex characters in it, such as '.', act as regex
      // syntax.
      val pattern: Pattern =
          Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + soName)
      // A HashSet merges ABIs found in several APKs, so the returned order is unspecified.
      val abis = HashSet<String>()
      for (apkPath in getApkPaths(applicationContext)) {
        val zipFile: ZipFile
        try {
          // APKs that cannot be opened are skipped and not retried.
          zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
        } catch (e: IOException) {
          continue
        }
        val entries = zipFile.entries()
        while (entries.hasMoreElements()) {
          val matcher = pattern.matcher(entries.nextElement().name)
          if (matcher.matches()) {
            abis.add(matcher.group(1))
          }
        }
        zipFile.close()
      }
      return abis.toTypedArray()
    }

    /** Returns the base APK path followed by any split APK paths. */
    @JvmStatic
    fun getApkPaths(applicationContext: Context): Array<String> {
      val applicationInfo = applicationContext.applicationInfo
      val splitSourceDirs = applicationInfo.splitSourceDirs
      // Two splits give an array of 3: sourceDir, split 0, split 1.
      if (splitSourceDirs != null && splitSourceDirs.isNotEmpty()) {
        return Array(splitSourceDirs.size + 1) { index ->
          if (index == 0) applicationInfo.sourceDir else splitSourceDirs[index - 1]
        }
      }
      return arrayOf(applicationInfo.sourceDir)
    }
  }
}

/*
 * Robolectric tests of ApplicationUpdateModule's download, verify and install calls against a
 * loopback HTTP server and real archives. The server serves a full 200000-byte file and a 404. It
 * also serves a request that blocks on the held latch until a test or stop releases it, and
 * brokenPort adds a raw socket that cuts a transfer short. Archives are built with aapt and signed
 * with jarsigner from a lazily made keystore. SigningPackageManager is shadowed so that the
 * installed app's signing can be set to match or differ.
 */
package com.obrinia

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.obrinia.stubs.SigningPackageManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SigningPackageManager::class])
class ApplicationUpdateTest {
  private val js = JsSide()
  private val update = js.module<ApplicationUpdateModule>()
  private val updates = File(js.app.cacheDir, "update")
  /**
   * Released in stop too, so a held request's handler thread never stays blocked after a test.
   */
  private val held = CountDownLatch(1)
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/app.apk") { it.sendResponseHeaders(200, 200_000); it.responseBody.use { out -> out.write(ByteArray(200_000)) } }
    createContext("/gone.apk") { it.sendResponseHeaders(404, -1); it.close() }
    createContext("/held.apk") { held.await(); it.sendResponseHeaders(200, 1); it.responseBody.use { out -> out.write(1) } }
    // A pooled executor lets the held request wait without stalling the other paths.
    executor = Executors.newCachedThreadPool()
    start()
  }

  @After
  fun stop() { held.countDown(); server.stop(0) }

  /** The address's download, once the one before has let go of the update slot. */
  private fun download(name: String) = Answer().also {
    // The pause gives the previous download time to release the update slot, so a new one does not
    // come back busy.
    Thread.sleep(100)
    // A name with a colon is a host:port path of its own, as for brokenPort; any other name is a
    // path on this server.
    update.download(if (name.contains(':')) "http://$name" else "http://127.0.0.1:${server.address.port}/$name", it)
  }

  /** A server that breaks the connection off after a part of the promised bytes. */
  private fun brokenPort(): Int {
    val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    thread {
      socket.accept().use {
        // The header promises 200000 bytes, but only 1000 follow.
        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 200000\r\n\r\n".toByteArray() + ByteArray(1000))
        // A zero linger makes the close reset the connection, so the client sees an error rather
        // than a clean end.
        it.setSoLinger(true, 0)
      }
      socket.close()
    }
    return socket.localPort
  }
  /**
   * Gives the verdict string on resolve, or the rejection message otherwise.
   */
  private fun verify(file: File) = Answer().also { update.verify(file.path, it) }.let { it.value ?: it.message }

  @Test
  fun downloadReportsProgressAndKeepsTheUpdate() {
    val path = download("app.apk").await().value as String
    // Canonical paths are compared, so symbolic links in the temporary folders do not change the
    // result.
    assertEquals(updates.canonicalPath, File(path).parentFile!!.canonicalPath)
    assertEquals(200_000L, File(path).length())
    val percents = js.events.filter { it.first == "uaflix.update.progress" }.map { (it.second as ReadableMap).getInt("percent") }
    // The list equals its sorted, distinct copy only when the percents strictly rise with no
    // repeats.
    assertEquals(percents.sorted().distinct(), percents)
    assertEquals(100, percents.last())
  }

  @Test
  fun downloadFailures() {
    assertEquals("http", download("gone.apk").await().code)
    val first = download("held.apk")
    // The held download still owns the slot, so this one is refused with busy.
    assertEquals("busy", download("app.apk").await().code)
    held.countDown()
    first.await()
    // A connection reset after 1000 of the 200000 bytes counts as a download failure.
    assertEquals("download", download("127.0.0.1:${brokenPort()}/app.apk").await().code)
    // Only the held download's file stands; the failed transfer left nothing.
    assertEquals(listOf(first.value), updates.listFiles()!!.map { it.path })
  }

  @Test
  fun verifyGivesEachVerdictAndDeletesWhatIsNotReady() {
    // The installed app is set to carry the owner's signing, taken from a version 24 archive.
    shadowOf(js.app.packageManager).getInternalMutablePackageInfo(js.app.packageName).signingInfo =
      SigningPackageManager.signingInfo(apk("com.obrinia", 24, "owner").path)
    updates.mkdirs()
    val ready = apk("com.obrinia", 25, "owner")
    val verdicts = mapOf(
      ready to "ready",
      apk("com.obrinia", 24, "owner") to "not-newer",
      apk("com.obrinia", 25, "stranger") to "another-signature",
      apk("org.example.other", 25, "owner") to "another-application",
      File(updates, "junk.apk").apply { writeText("not an archive") } to "unreadable",
    )
    // The file name is the assertion's message, so a failure shows which archive gave the wrong
    // verdict.
    for ((file, verdict) in verdicts) assertEquals(file.name, verdict, verify(file))
    // Every archive that was not ready has been deleted.
    assertEquals(listOf(ready), updates.listFiles()!!.toList())

    // A path outside the update folder is never read.
    val outside = apk("com.obrinia", 25, "owner", js.app.cacheDir)
    assertEquals("unreadable", verify(outside))
  }

  @Test
  fun installHandsTheArchiveToTheSystemInstaller() {
    updates.mkdirs()
    val archive = File(updates, "update-1.apk").apply { writeText("apk") }
    assertEquals(null, Answer().also { update.install(archive.path, it) }.await().value)
    val started = shadowOf(js.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("content://com.obrinia.updates/update/update-1.apk", started.data.toString())
    assertEquals("application/vnd.android.package-archive", started.type)
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    archive.delete()
    assertEquals("missing", Answer().also { update.install(archive.path, it) }.code)
  }

  @Test
  fun installingUnknownAppsIsReportedAndAskedFor() {
    val packages = shadowOf(js.app.packageManager)
    packages.setCanRequestPackageInstalls(true)
    assertEquals(true, Answer().also(update::mayInstall).value)

    // With nothing to resolve the unknown-sources settings intent, asking gives false and starts
    // no activity.
    assertEquals(false, Answer().also(update::askToAllowInstalling).value)
    val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:com.obrinia"))
    packages.addResolveInfoForIntent(settings, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Unknown" } })
    assertEquals(true, Answer().also(update::askToAllowInstalling).value)
    assertEquals("package:com.obrinia", shadowOf(js.app).nextStartedActivity.data.toString())
    assertNull(shadowOf(js.app).peekNextStartedActivity())
  }

  /** An archive of [packageName] at [versionCode], built with aapt and signed with jarsigner by [signer]. */
  private fun apk(packageName: String, versionCode: Int, signer: String, into: File = updates): File {
    val work = Files.createTempDirectory("apk").toFile()
    val manifest = File(work, "AndroidManifest.xml").apply {
      writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" android:versionCode="$versionCode" />""")
    }
    val apk = File(into.apply { mkdirs() }, "$packageName-$versionCode-$signer.apk")
    // aapt packages only the manifest against the platform's framework resources, which gives an
    // archive with that package name and version code.
    run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
    run("jarsigner", "-keystore", keys.path, "-storepass", "secret", apk.path, signer)
    return apk
  }

  private fun run(vararg command: String) {
    // aapt is taken from the PATH; keytool and jarsigner come from the running JDK's bin folder.
    val tool = if (command[0] == "aapt") command[0] else "${System.getProperty("java.home")}/bin/${command[0]}"
    val process = ProcessBuilder(tool, *command.drop(1).toTypedArray()).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    // A failing tool fails the test and shows the tool's combined output.
    check(process.waitFor() == 0) { output }
  }

  /**
   * Made once per test instance, on first use: a PKCS12 store holding one EC key pair for owner
   * and one for stranger, valid for two days.
   */
  private val keys: File by lazy {
    File(Files.createTempDirectory("keys").toFile(), "signers.p12").also { store ->
      for (signer in listOf("owner", "stranger")) {
        run("keytool", "-genkeypair", "-keystore", store.path, "-storepass", "secret", "-alias", signer, "-keyalg", "EC", "-dname", "CN=$signer", "-validity", "2")
      }
    }
  }
}

package com.obrinia

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Downloads, checks and installs an update of this application.
 *
 * download(url)
 *   fetches the APK into the application's cache directory and reports
 *   progress through the PROGRESS event.
 *
 * verify(path)
 *   checks that a downloaded archive is this application, signed by the same
 *   signer, with a higher version code; anything else is deleted.
 *
 * install(path)
 *   hands the file to the system package installer through a FileProvider uri.
 *
 * mayInstall / askToAllowInstalling
 *   report and open the "Install unknown apps" setting for this application.
 */
class ApplicationUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ApplicationUpdate"

  @ReactMethod
  fun mayInstall(promise: Promise) {
    // Permission did not exist before this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return promise.resolve(true)
    promise.resolve(reactApplicationContext.packageManager.canRequestPackageInstalls())
  }

  // Resolves true once the settings screen has been opened; the caller checks
  // mayInstall() afterwards for the outcome.
  @ReactMethod
  fun askToAllowInstalling(promise: Promise) {
    // Below Android 8 there is no per-application setting to open, so this resolves false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return promise.resolve(false)

    val intent =
      Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        .setData(Uri.parse("package:${reactApplicationContext.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    val activity = reactApplicationContext.currentActivity

    if (activity == null) {
      // No activity on screen: start from the application context.
      if (intent.resolveActivity(reactApplicationContext.packageManager) == null) return promise.resolve(false)

      reactApplicationContext.startActivity(intent)
      return promise.resolve(true)
    }

    if (intent.resolveActivity(activity.packageManager) == null) return promise.resolve(false)

    activity.startActivity(intent)
    promise.resolve(true)
  }

  /**
   * Only one download runs per process, because the flag lives in the companion.
   */
  @ReactMethod
  fun download(url: String, promise: Promise) {
    // One update at a time.
    if (!downloading.compareAndSet(false, true)) return promise.reject("busy", "an update is already downloading")

    // The transfer runs on its own thread, and that thread settles the promise.
    thread(start = true) {
      var incoming: File? = null
      var connection: HttpURLConnection? = null

      try {
        val directory = updateDirectory()
        directory.mkdirs()

        connection =
          (URL(url).openConnection() as HttpURLConnection).apply {
            // Waits up to 30 s to connect and 60 s between reads.
            connectTimeout = 30_000
            readTimeout = 60_000
            // HttpURLConnection still does not follow a redirect that switches between http and
            // https.
            instanceFollowRedirects = true
          }
        connection.connect()

        val responseCode = connection.responseCode
        // Any other status is rejected, including other 2xx codes. No file exists yet, so there is
        // nothing to delete.
        if (responseCode != HttpURLConnection.HTTP_OK) {
          return@thread promise.reject("http", "the update address answered $responseCode")
        }

        // A fresh, uniquely named file is used for every download.
        val file = File.createTempFile("update-", ".apk", directory).also { incoming = it }
        // Is -1 when the length is unknown; no progress is then emitted.
        val total = connection.contentLength.toLong()

        connection.inputStream.use { from ->
          file.outputStream().use { to ->
            val buffer = ByteArray(64 * 1024)
            var received = 0L
            // Starting at -1 makes the first chunk emit, even at 0%.
            var reported = -1

            while (true) {
              val read = from.read(buffer)
              // read() returns -1 at end of stream.
              if (read <= 0) break

              to.write(buffer, 0, read)
              received += read

              if (total > 0) {
                // Done in Long so the product cannot overflow. For example, 65536 of 200000 bytes
                // gives 32.
                val percent = (received * 100 / total).toInt()
                if (percent != reported) {
                  reported = percent
                  emitProgress(percent)
                }
              }
            }
          }
        }

        promise.resolve(file.absolutePath)
      } catch (error: Exception) {
        promise.reject("download", error.message ?: error.javaClass.simpleName, error)
        // Removes the partial file so an incomplete archive is not left behind.
        incoming?.delete()
      } catch (error: Throwable) {
        // Errors other than Exception leave the promise unsettled and propagate on the worker
        // thread.
        incoming?.delete()
        throw error
      } finally {
        connection?.disconnect()
        // Cleared on every exit path so a later download can start.
        downloading.set(false)
      }
    }
  }

  @ReactMethod
  fun verify(path: String, promise: Promise) {
    val file = File(path)

    // Only a file inside the update directory is ever read.
    if (!file.isFile || file.parentFile?.canonicalPath != updateDirectory().canonicalPath) return promise.resolve(UNREADABLE)

    try {
      val packages = reactApplicationContext.packageManager
      val ownId = reactApplicationContext.packageName
      val archivePath = file.absolutePath

      // Is null when the file does not parse as a package.
      val archive = archiveInfo(packages, archivePath)
      val installed = installedInfo(packages, ownId)

      val verdict =
        when {
          archive == null -> UNREADABLE
          archive.packageName != ownId -> ANOTHER_APPLICATION

          // The archive must be signed by the installed application's signer.
          !sameSigner(installed, archive) -> ANOTHER_SIGNATURE

          // Only a strictly newer version code is accepted.
          PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(installed) -> NOT_NEWER
          else -> READY
        }

      // Archives that will not be installed are deleted.
      if (verdict != READY) file.delete()

      promise.resolve(verdict)
    } catch (error: Exception) {
      // On an exception the archive is kept.
      promise.reject("verify", error.message ?: error.javaClass.simpleName, error)
    }
  }

  @ReactMethod
  fun install(path: String, promise: Promise) {
    try {
      val file = File(path)
      if (!file.isFile) return promise.reject("missing", "there is no file at $path to install")

      // FLAG_GRANT_READ_URI_PERMISSION lets the package installer read this
      // file through the uri.
      val uri = FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.updates", file)

      val intent =
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          // Needed when started from the application context.
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

      // Falls back to the application context, which is why NEW_TASK is set.
      val starter = reactApplicationContext.currentActivity ?: reactApplicationContext
      starter.startActivity(intent)
      // Resolves once the installer is started; the install outcome is not reported.
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("install", error.message ?: error.javaClass.simpleName, error)
    }
  }

  // Accepted for the JS event emitter; progress is sent regardless of listeners.
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  private fun updateDirectory(): File = File(reactApplicationContext.cacheDir, "update")

  private fun archiveInfo(packages: PackageManager, path: String): PackageInfo? =
    packages.getPackageArchiveInfo(path, signatureFlags())

  @Suppress("DEPRECATION")
  private fun installedInfo(packages: PackageManager, ownId: String): PackageInfo =
    packages.getPackageInfo(ownId, signatureFlags())

  /**
   * GET_SIGNING_CERTIFICATES exists from Android 9 on.
   */
  private fun signatureFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }

  /**
   * Whether the archive is signed by the installed application's signer. With a
   * single signer the archive's signing certificate history is accepted too;
   * with multiple signers both signer sets must be equal. Missing signing data
   * counts as a mismatch.
   */
  @Suppress("DEPRECATION") // signatures predate Android 9
  private fun sameSigner(installed: PackageInfo, archive: PackageInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val now = installed.signingInfo ?: return false
      val next = archive.signingInfo ?: return false

      if (now.hasMultipleSigners() || next.hasMultipleSigners()) {
        // Order is ignored and rotation history is not consulted.
        return now.apkContentsSigners.toSet() == next.apkContentsSigners.toSet()
      }

      val current = now.apkContentsSigners.firstOrNull() ?: return false
      // The history lists the archive's current and rotated-from certificates, so a key rotated
      // from the installed one still matches.
      val permitted = next.signingCertificateHistory ?: next.apkContentsSigners
      return current in permitted
    }

    val current = installed.signatures ?: return false
    val incoming = archive.signatures ?: return false
    // An empty signature array counts as a mismatch.
    if (current.isEmpty() || incoming.isEmpty()) return false

    // Before Android 9 the signature sets are compared directly.
    return current.toSet() == incoming.toSet()
  }

  private fun emitProgress(percent: Int) {
    // Called from the download thread.
    val payload = Arguments.createMap().apply { putInt("percent", percent) }

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(PROGRESS, payload)
  }

  private companion object {
    val downloading = AtomicBoolean(false)

    // Verdicts returned by verify().
    const val READY = "ready"
    const val UNREADABLE = "unreadable"
    const val ANOTHER_APPLICATION = "another-application"
    const val ANOTHER_SIGNATURE = "another-signature"
    const val NOT_NEWER = "not-newer"

    // Name of the download progress event.
    const val PROGRESS = "uaflix.update.progress"
  }
}

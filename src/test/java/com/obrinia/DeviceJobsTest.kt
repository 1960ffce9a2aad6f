/*
 * Robolectric tests of the session key, installation marks and app version modules. The key test
 * registers KeyStoreStandIn as a provider and reads the public JWK. It then checks a signature of
 * a fixed string with SunEC's own P-256 verifier, so the module's key handling and JwsEncoding's
 * output are checked end to end.
 */
package com.obrinia

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.obrinia.stubs.KeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
  private val js = JsSide()

  /**
   * Runs a module method with a fresh Answer and waits up to ten seconds for it to settle.
   */
  private fun call(method: (Answer) -> Unit) = Answer().also(method).await().value

  @Test
  fun sessionKeyGivesAJwkAndSignaturesThatVerifyUnderIt() {
    Security.addProvider(KeyStoreStandIn())
    val module = js.module<SessionKeyModule>()
    val jwk = call(module::publicJwk) as ReadableMap
    assertEquals(listOf("EC", "P-256"), listOf(jwk.getString("kty"), jwk.getString("crv")))
    // 32 bytes are 256 bits, which need 43 characters in unpadded base64url.
    assertEquals(listOf(43, 43), listOf(jwk.getString("x")!!.length, jwk.getString("y")!!.length))
    // A second call gives the same key, so the pair is kept rather than made anew.
    assertEquals(jwk.toHashMap(), (call(module::publicJwk) as ReadableMap).toHashMap())

    val signature = call { module.sign("header.payload", it) } as String
    // The 64 bytes of r and s are 512 bits, which need 86 characters in unpadded base64url.
    assertEquals(86, signature.length)
    val curve = AlgorithmParameters.getInstance("EC", "SunEC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
    fun coordinate(name: String) = BigInteger(1, Base64.getUrlDecoder().decode(jwk.getString(name)))
    val publicKey = KeyFactory.getInstance("EC", "SunEC").generatePublic(ECPublicKeySpec(ECPoint(coordinate("x"), coordinate("y")), curve))
    // P1363 format is r followed by s, each 32 bytes, the same layout that derToRaw yields.
    val verifier = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC").apply { initVerify(publicKey); update("header.payload".toByteArray()) }
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))

    // A stored entry that is not a usable key pair is replaced.
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Overwrites the key entry with a certificate-only entry under the same alias.
    store.setCertificateEntry("uaflix-session-key", store.getCertificate("uaflix-session-key"))
    val replaced = call(module::publicJwk) as ReadableMap
    assertNotEquals(jwk.getString("x"), replaced.getString("x"))
  }

  @Test
  fun installationMarksAndVersion() {
    Settings.Secure.putString(js.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    ShadowBuild.setManufacturer("Maker")
    ShadowBuild.setModel("Box 4K")
    val marks = call(js.module<InstallationMarksModule>()::read) as ReadableMap
    assertEquals(mapOf("androidId" to "a1b2c3", "widevineId" to null, "model" to "Maker Box 4K"), marks.toHashMap())

    val installed = js.app.packageManager.getPackageInfo(js.app.packageName, 0).versionName
    assertEquals(installed, call(js.module<AppVersionModule>()::getVersion))
  }

  @Test
  fun installationMarkRules() {
    fun read() = call(js.module<InstallationMarksModule>()::read) as ReadableMap
    Settings.Secure.putString(js.app.contentResolver, Settings.Secure.ANDROID_ID, "  ")
    ShadowBuild.setManufacturer("Maker")
    ShadowBuild.setModel("maker Box")
    assertNull(read().getString("androidId"))
    // A model that already starts with the manufacturer, ignoring case, is not prefixed again.
    assertEquals("maker Box", read().getString("model"))
    ShadowBuild.setModel("")
    // An empty model leaves only the manufacturer.
    assertEquals("Maker", read().getString("model"))
  }
}

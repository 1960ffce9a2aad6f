package com.obrinia

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * A P-256 signing key held in the Android Keystore. Only the public half is
 * handed out, as a JWK; signatures are ES256.
 */
object SessionKey {
  private const val KEYSTORE = "AndroidKeyStore"
  private const val ALIAS = "uaflix-session-key"
  private val lock = Any()

  /** The public key as a JWK, or null if it cannot be produced. */
  fun publicJwk(): PublicJwk? = try {
    // Loading and creation are serialised so concurrent callers never both generate a key under
    // the same alias.
    val (_, publicKey) = synchronized(lock) { loadOrCreate() } ?: return null
    val ecPoint = publicKey.w
    // A BigInteger's bytes can be shorter than the coordinate or carry a leading sign byte, so
    // each coordinate is fixed to one length before encoding.
    val x = JwsEncoding.fixedLength(ecPoint.affineX)
    val y = JwsEncoding.fixedLength(ecPoint.affineY)
    PublicJwk(x = base64Url(x), y = base64Url(y))
  } catch (error: Exception) { null }

  /** An ES256 signature over [signingInput], in JWS raw (r,s) form. */
  fun sign(signingInput: String): String? = try {
    val (privateKey, _) = synchronized(lock) { loadOrCreate() } ?: return null
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(privateKey)
      update(signingInput.toByteArray(Charsets.UTF_8))
    }.sign()
    // The platform returns a DER-encoded ECDSA signature, while ES256 in JWS uses raw r followed
    // by s.
    base64Url(JwsEncoding.derToRaw(signature))
  } catch (error: Exception) { null }

  /**
   * Exceptions propagate here; the public callers turn them into null.
   */
  private fun loadOrCreate(): Pair<PrivateKey, ECPublicKey>? {
    val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    loaded(keyStore)?.let { return it }
    // An entry that does not load as a usable key pair is replaced.
    if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS)

    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
      initialize(
        KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(false)
          .build(),
      )
      generateKeyPair()
    }
    return loaded(keyStore)
  }

  private fun loaded(keyStore: KeyStore): Pair<PrivateKey, ECPublicKey>? {
    val privateKey = keyStore.getKey(ALIAS, null) as? PrivateKey ?: return null
    val publicKey = keyStore.getCertificate(ALIAS)?.publicKey as? ECPublicKey ?: return null
    return privateKey to publicKey
  }

  /**
   * URL-safe, unpadded and on one line, as JWK and JWS values are written.
   */
  private fun base64Url(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  data class PublicJwk(val x: String, val y: String)
}

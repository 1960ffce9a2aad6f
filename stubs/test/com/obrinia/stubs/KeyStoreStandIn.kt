/*
 * Stand-in for the device's keystore, which a JVM does not have: a java.security Provider named
 * "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator that takes a KeyGenParameterSpec,
 * keeps the pair in memory under the spec's alias and gives back a certificate carrying the
 * public key. The keys themselves are the JDK's. Tests install it with Security.addProvider.
 */
package com.obrinia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreSpi
import java.security.KeyPairGeneratorSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in for the device's keystore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    /** A certificate that only carries its public key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding is the bare public key, not a DER certificate as AndroidKeyStore gives, and
         * verify accepts every key.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "certificate of $key"
        override fun getPublicKey() = key
    }

    class Entry(val key: Key?, val certificate: Certificate?)

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = entries[alias]?.certificate
        /**
         * Always null here, while AndroidKeyStore reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { entries[alias] = Entry(null, cert) }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String) = alias in entries && entries[alias]?.key == null
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            // The pair comes from the first other provider that makes EC keys.
            val maker = Security.getProviders("KeyPairGenerator.EC").first { it !is KeyStoreStandIn }
            // Only the spec's algorithm parameters are used, and its purposes and other
            // restrictions go unenforced, unlike in AndroidKeyStore. The private key is an
            // ordinary JDK key whose encoding is available, where AndroidKeyStore's private keys
            // give none.
            val pair = KeyPairGenerator.getInstance("EC", maker).apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            entries[spec.keystoreAlias] = Entry(pair.private, KeyCertificate(pair.public))
            return pair
        }
    }

    companion object {
        /** The keystore's contents, by alias. */
        val entries: MutableMap<String, Entry> = Collections.synchronizedMap(mutableMapOf())
    }
}

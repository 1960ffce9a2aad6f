/*
 * Stand-in for the signature-reading part of the system's package manager. Robolectric's package
 * manager reads an archive's package and version but no signers; this shadow reads the archive's
 * signer certificates with the JDK's jar verification and fills signingInfo. Tests enable it with
 * @Config(shadows = [SigningPackageManager::class]).
 */
package com.obrinia.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.security.cert.X509Certificate
import java.util.jar.JarFile

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        @Suppress("DEPRECATION")
        val signatures = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signatures.inv()) ?: return null
        // Only signingInfo is filled, and only from v1 jar signatures. Android's package manager
        // also reads v2 and v3 signing blocks and fills signatures for GET_SIGNATURES.
        if (flags and signatures != 0) info.signingInfo = signingInfo(archiveFilePath)
        return info
    }

    companion object {
        /** The v1 signers of an archive, or null when it carries none that verify. */
        fun signingInfo(archiveFilePath: String): SigningInfo? = JarFile(archiveFilePath, true).use { jar ->
            val manifest = jar.getJarEntry("AndroidManifest.xml") ?: return null
            // An entry's signers are known once it has been read through.
            jar.getInputStream(manifest).use { it.readBytes() }
            val certificates = manifest.codeSigners?.map { it.signerCertPath.certificates[0] as X509Certificate } ?: return null
            // Robolectric's SigningInfo keeps its signers in its shadow.
            SigningInfo().also { shadowOf(it).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray()) }
        }
    }
}

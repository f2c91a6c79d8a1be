// Stand-in for Android's device keystore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes a
// KeyGenParameterSpec (its alias and key size). The tests and the start example register it with
// install(); SavedShareStore uses it as it would use the device's.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    /**
     * Keys live only in this map, and SecretKeySpec exposes their bytes through getEncoded.
     * Android's keystore keeps keys across restarts, and its getEncoded returns null.
     */
    private val secretKeys: MutableMap<String, SecretKey> = ConcurrentHashMap()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineIsKeyEntry(alias: String) = alias in secretKeys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
        override fun engineSize() = secretKeys.size
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secretKeys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Only secret keys are kept")
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
        }
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "The generator was not initialised" }
            // Only the alias and key size are read from the spec. Its purposes, block modes and
            // paddings are not enforced, whereas Android's keystore rejects cipher use outside
            // them.
            val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { secretKeys[spec.keystoreAlias] = it }
        }
    }
}

/*
 * Stand-in for the device's Android Keystore, which the JVM lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyStore keeps keys in memory and whose AES KeyGenerator takes a
 * KeyGenParameterSpec, makes a random key and keeps it under the spec's alias. Ciphers stay the
 * JVM's. A test installs it with Security.addProvider(AndroidKeyStore()).
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * Keys live only in process memory, shared by every instance and across tests; the real
         * Keystore keeps them on the device.
         */
        private val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(mutableMapOf())
    }

    /** Holds keys by alias; members that Vault does not call are left unimplemented. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = TODO()
        override fun engineSize(): Int = TODO()
        override fun engineAliases(): Enumeration<String> = TODO()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = TODO()
        override fun engineGetCertificate(alias: String): Certificate = TODO()
        override fun engineGetCreationDate(alias: String): Date = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineDeleteEntry(alias: String) = TODO()
        override fun engineIsKeyEntry(alias: String): Boolean = TODO()
        override fun engineIsCertificateEntry(alias: String): Boolean = TODO()
        override fun engineGetCertificateAlias(cert: Certificate): String = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = TODO("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = TODO("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            // Makes 32 raw random bytes whatever the spec says, usable by any JVM cipher mode;
            // real Keystore keys hide their bytes and only allow the spec's purposes, modes and
            // paddings.
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES")
            keys[checkNotNull(alias) { "not initialised" }] = key
            return key
        }
    }
}

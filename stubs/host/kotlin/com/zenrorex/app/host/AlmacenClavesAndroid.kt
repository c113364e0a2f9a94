package com.zenrorex.app.host

import java.io.InputStream
import java.io.OutputStream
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

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM lacks (Robolectric has none).
 * Host side only (tests and the start example call registrar()); the app's code never sees this class.
 * It generates real AES keys (KeyGenerator "AES" with a KeyGenParameterSpec) and keeps them in memory
 * under their alias for the life of the JVM (KeyStore "AndroidKeyStore"); the JVM's own AES/GCM cipher
 * then seals and opens with them, as TokenSeguroZenrorex does.
 */
class AlmacenClavesAndroid : Provider("AndroidKeyStore", "1.0", "ZenroRex: in-memory AndroidKeyStore stand-in") {

    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    companion object {
        internal val claves = ConcurrentHashMap<String, SecretKey>()

        /** Adds the provider once per JVM. */
        @JvmStatic
        fun registrar() {
            if (Security.getProvider("AndroidKeyStore") == null) {
                Security.addProvider(AlmacenClavesAndroid())
            }
        }
    }

    /** KeyStore view of the in-memory keys; load/store need no file. */
    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            claves[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("Solo claves secretas")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException()
        }
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** AES key generator: init(KeyGenParameterSpec) names the alias and size; the key is kept under it. */
    class GeneradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { azar = it }
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name: the spec is android.security.keystore.KeyGenParameterSpec of the sandbox.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val tam = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (tam > 0) bits = tam
            engineInit(random)
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(bits / 8).also { azar.nextBytes(it) }
            val clave = SecretKeySpec(bytes, "AES")
            alias?.let { claves[it] = clave }
            return clave
        }
    }
}

/*
 * Registers a JCA provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share one
 * in-memory map of alias to key. Generating a key with a KeyGenParameterSpec stores it under the
 * spec's alias, and the KeyStore looks keys up there; no certificates are ever held.
 */
package com.torvaren.client.core

import android.security.keystore.KeyGenParameterSpec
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Plays the system's AndroidKeyStore, which Robolectric lacks: AES keys kept in memory. */
object FakeAndroidKeyStore {
    /**
     * Every access is locked; engineAliases copies the keys, so its enumeration does not follow
     * later changes.
     */
    private val keys = Collections.synchronizedMap(HashMap<String, Key>())

    fun install() {
        // addProvider puts the provider last in preference, and the name check keeps repeat calls
        // from adding it twice.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Store.P())
    }

    /**
     * newInstance calls make, so each service builds its SPI from the lambda and never loads a
     * class by name.
     */
    private class Svc(p: Provider, type: String, alg: String, val make: () -> Any) :
        Provider.Service(p, type, alg, "fake", null, null) {
        override fun newInstance(param: Any?) = make()
    }

    private class Store : KeyStoreSpi() {
        class P : Provider("AndroidKeyStore", "1.0", "test keystore") {
            init {
                // Each KeyStore.getInstance gets a new Store, but all of them share the one map.
                putService(Svc(this, "KeyStore", "AndroidKeyStore") { Store() })
                putService(Svc(this, "KeyGenerator", "AES") { Gen() })
            }
        }
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * There is nothing to read: load(null), which a KeyStore needs before use, just succeeds.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private class Gen : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Only this form is supported; params that are not a KeyGenParameterSpec fail the cast.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * SunJCE's AES generator makes the key at the spec's size, and the key is stored under the
         * spec's alias before being returned, so a later getKey(alias) finds it.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
                .also { keys[spec.keystoreAlias] = it }
    }
}

/*
 * Encrypts a session token with an AES-256-GCM key held in the Android Keystore, and reads the
 * encrypted token back from shared preferences. `cifrar` only returns Base64 of the IV followed by
 * the ciphertext; it does not save anything. `obtener` reads the string stored under `CLAVE_TOKEN`
 * in `PREFS`, splits off the first 12 bytes as the IV, and decrypts the rest. Both call `clave`,
 * which creates the key on first use. If that key is ever replaced, values encrypted with the old
 * key no longer decrypt, and `obtener` returns null for them.
 */
package com.zenrorex.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object TokenSeguroZenrorex {

    private const val PREFS = "zenrorex_usuario"
    private const val CLAVE_TOKEN = "token_sesion_cifrado"
    private const val ALIAS = "zenrorex_chat_token_aes"

    /**
     * Returns the key stored under `ALIAS` if one exists. Otherwise it generates a new key, which
     * the Keystore stores under that alias.
     */
    private fun clave(): SecretKey {

        val store = KeyStore.getInstance("AndroidKeyStore")
        store.load(null)

        val existente = store.getKey(ALIAS, null)

        if (existente is SecretKey) {
            return existente
        }

        val generador = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )

        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        generador.init(spec)

        return generador.generateKey()
    }

    fun cifrar(token: String): String {

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        cipher.init(
            Cipher.ENCRYPT_MODE,
            clave()
        )

        // The cipher creates a fresh IV during `init`, so the IV must be read after `init` and
        // stored with the ciphertext.
        val iv = cipher.iv

        val cifrado = cipher.doFinal(
            token.toByteArray(Charsets.UTF_8)
        )

        // IV (12 bytes) seguido del texto cifrado
        return Base64.encodeToString(
            iv + cifrado,
            Base64.NO_WRAP
        )
    }

    /**
     * Returns null when nothing is stored, when the data is too short, or when anything throws,
     * for example bad Base64, a failed tag check or a Keystore error.
     */
    fun obtener(contexto: Context): String? {

        return try {

            val cifrado = contexto.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            ).getString(CLAVE_TOKEN, null)
                ?: return null

            val datos = Base64.decode(
                cifrado,
                Base64.NO_WRAP
            )

            // With 12 bytes or fewer there is no ciphertext after the IV. Longer data that is
            // still shorter than the tag reaches `doFinal`, which throws, and the catch turns that
            // into null.
            if (datos.size <= 12) {
                return null
            }

            val iv = datos.copyOfRange(0, 12)

            val contenido = datos.copyOfRange(
                12,
                datos.size
            )

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            cipher.init(
                Cipher.DECRYPT_MODE,
                clave(),
                GCMParameterSpec(128, iv)
            )

            String(
                cipher.doFinal(contenido),
                Charsets.UTF_8
            )

        } catch (_: Exception) {
            null
        }
    }
}

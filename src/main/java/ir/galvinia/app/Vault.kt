/*
 * Keeps session values (tokens, organization id, user names) in private SharedPreferences, each
 * encrypted with AES-GCM under one Android Keystore key made on first use. write stores IV plus
 * ciphertext as Base64; read reverses this and wipes the store when anything fails. save and
 * saveIdentity map a login or refresh reply onto the named entries that ApiClient reads. Instances
 * lock only on themselves but share one preferences file and key.
 */
package ir.galvinia.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.json.JSONObject
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore protects the session material. An authenticated
 * store prevents corruption and tampering from being interpreted as a valid
 * token, and every write rotates the IV.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("galvinia_secure_session", Context.MODE_PRIVATE)
    /**
     * Changing this name creates a new key, so old entries fail to decrypt and read clears the
     * store.
     */
    private val alias = "galvinia.mobile.session.v1"

    @Synchronized
    fun read(name: String): String {
        // A missing entry reads as an empty string.
        val packed = prefs.getString(name, null) ?: return ""
        return try {
            val bytes = Base64.decode(packed, Base64.NO_WRAP)
            // Layout is 12 IV bytes, then ciphertext and a 16-byte tag: a 5-byte value packs to 33
            // bytes; shorter input throws here.
            val iv = bytes.copyOfRange(0, 12)
            val encrypted = bytes.copyOfRange(12, bytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        } catch (e: Exception) {
            // Any failure wipes all entries, not only this one, and returns "".
            clear()
            ""
        }
    }

    @Synchronized
    fun write(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed; the Keystore generates one, which cipher.iv returns for packing.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val packed = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // apply updates the in-memory map at once, so an immediate read sees the value, while the
        // disk write happens later.
        prefs.edit().putString(name, Base64.encodeToString(packed, Base64.NO_WRAP)).apply()
    }

    fun save(data: JSONObject) {
        // Missing token fields are stored as "", which ApiClient treats as no session.
        write("access", data.optString("access_token"))
        write("refresh", data.optString("refresh_token"))
        // A missing or non-positive id leaves the previous organization in place.
        data.optJSONObject("selected_workspace")?.optInt("id")?.takeIf { it > 0 }?.let {
            write("organization", it.toString())
        }
        saveIdentity(data)
    }

    fun saveIdentity(data: JSONObject) {
        val user = data.optJSONObject("user") ?: return
        val fullName = listOf(user.optString("first_name").trim(), user.optString("last_name").trim())
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val username = user.optString("username").trim()
        if (username.isNotBlank()) write("username", username)
        // First name "X" with a blank last name gives "X"; both blank falls back to username; if
        // that is blank too, nothing is written.
        fullName.ifBlank { username }.takeIf { it.isNotBlank() }?.let { write("display_name", it) }
    }

    /**
     * Removes every entry but keeps the Keystore key.
     */
    fun clear() = prefs.edit().clear().apply()

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        // Reached only on first use or after the key was deleted.
        return generator.generateKey()
    }
}

package dev.alvin.smbexplorer

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONArray
import org.json.JSONObject

class SavedShareStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("saved_shares", Context.MODE_PRIVATE)
    private val alias = "smb_explorer_saved_shares_v1"

    fun load(): List<SavedShare> {
        // No stored value means nothing has been saved yet, so an empty list is returned rather
        // than an error.
        val encoded = preferences.getString(PreferenceKey, null) ?: return emptyList()
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // The 12-byte IV must be followed by at least one byte of ciphertext.
        require(bytes.size > 12) { "Saved shares are damaged" }
        // The 12-byte GCM IV is stored in front of the ciphertext.
        val cipher = Cipher.getInstance(Transformation)
        // The 128-bit tag is checked in doFinal, which throws if the stored data or the key no
        // longer matches.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
        val array = JSONArray(String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            SavedShare(
                id = item.getString("id"),
                target = SmbTarget(
                    host = item.getString("host"),
                    share = item.getString("share"),
                    port = item.getInt("port"),
                    username = item.getString("username"),
                    password = item.getString("password"),
                    domain = item.getString("domain"),
                ),
                folder = item.optString("folder"),
            )
        }
    }

    fun save(target: SmbTarget, folder: String, existingId: String? = null): SavedShare {
        val item = SavedShare(existingId ?: UUID.randomUUID().toString(), target, folder)
        // The whole list is re-encrypted on every write; an entry saved under an existing id
        // replaces the old one and moves to the end. A list that can no longer be read (damaged,
        // or its key lost) is replaced.
        write(runCatching { load() }.getOrDefault(emptyList()).filterNot { it.id == item.id } + item)
        return item
    }

    /**
     * An unknown id leaves the list as it was but still rewrites it; a list that can no longer be
     * read is cleared.
     */
    fun delete(id: String) = write(runCatching { load() }.getOrDefault(emptyList()).filterNot { it.id == id })

    private fun write(items: List<SavedShare>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("host", item.target.host)
                put("share", item.target.share)
                put("port", item.target.port)
                put("username", item.target.username)
                put("password", item.target.password)
                put("domain", item.target.domain)
                put("folder", item.folder)
            })
        }
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The keystore picks the IV on each encryption, so it is stored ahead of the ciphertext
        // for load to split off.
        val encrypted = cipher.iv + cipher.doFinal(array.toString().toByteArray(Charsets.UTF_8))
        // Commit (not apply) so that a failed write is reported to the caller.
        check(preferences.edit().putString(PreferenceKey, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit()) {
            "Could not save shares"
        }
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val PreferenceKey = "connections"
        const val Transformation = "AES/GCM/NoPadding"
    }
}

/*
 * Keeps Windows credentials in memory, encrypted with DPAPI through JNA and saved as JSON. On
 * construction the JSON file is read once and flattened into a map keyed by service and account.
 * getPassword decrypts from that map, while setPassword updates it and then rewrites the whole
 * file through a temporary file and a lock.
 */
package com.jetbrains.keychain

import com.sun.jna.platform.win32.Crypt32Util
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import org.slf4j.LoggerFactory

/**
 * OS keystore implementation for Windows.
 *
 * Uses the Windows Data Protection API (DPAPI) to store credentials
 * encrypted per-user. The encrypted blobs are stored as base64-encoded
 * JSON in a file under the configurable store directory.
 */
class WindowsDpapiBackend(private val storeDirectory: Path) : KeychainBackend {
    companion object {
        /**
         * The same bytes are passed as extra entropy to both protect and unprotect, so stored
         * blobs decrypt only with this exact value.
         */
        private val entropy = "9fa4b70a-cef3-4c7e-bff7-3d36a9c701fd".toByteArray(Charsets.UTF_8)
        private const val fileName = "keystore.json"
        private val logger = LoggerFactory.getLogger(WindowsDpapiBackend::class.java)
    }

    override val name: String = "windows-dpapi"

    override val isAvailable: Boolean get() = true

    /**
     * Values are base64 DPAPI blobs; the concurrent map lets reads proceed without taking the file
     * lock.
     */
    private val store = ConcurrentHashMap<Pair<String, String>, String>()

    private val fileWriteLock = Any()

    private val storeFile: Path = storeDirectory.resolve(fileName)

    /**
     * Runs after storeFile is set, since initialisers run in declaration order; a missing or
     * unreadable file leaves the map empty.
     */
    init {
        for ((service, keychainItem) in readStore().credentials) {
            for ((key, value) in keychainItem) {
                store[Pair(service, key)] = value
            }
        }
    }

    override fun getPassword(service: String, account: String): String? {
        val value = store[Pair(service, account)] ?: return null

        // Throws if the text is not valid base64 or DPAPI cannot decrypt it, for example under
        // another Windows user.
        val decoded = Crypt32Util.cryptUnprotectData(Base64.decode(value), entropy, 0, null)

        return decoded.toString(Charsets.UTF_8)
    }

    override fun setPassword(service: String, account: String, password: String) {
        val key = Pair(service, account)

        // An empty password deletes the entry instead of storing an encrypted empty string.
        if (password.isEmpty()) {
            store.remove(key)
        } else {
            val encoded = password.toByteArray(Charsets.UTF_8)
            val result = Crypt32Util.cryptProtectData(encoded, entropy, 0, "", null)

            store[key] = Base64.encode(result)
        }

        writeStore()
    }

    /**
     * Every failure yields an empty store, so a corrupt file is treated like a missing one and
     * replaced on the next write.
     */
    private fun readStore(): CredStore {
        try {
            return storeFile.inputStream().use { CredStoreJson.decodeFromStream(it) }
        } catch (e: NoSuchFileException) {
            return CredStore(emptyMap())
        } catch (e: SerializationException) {
            logger.error("Failed to decode keychain store json at $storeFile")

            return CredStore(emptyMap())
        } catch (ex: IOException) {
            logger.error("Failed to read keychain store json at $storeFile", ex)

            return CredStore(emptyMap())
        }
    }

    private fun writeStore() {
        // The snapshot is taken under the lock, so an older one is never written over a newer one.
        synchronized(fileWriteLock) {
            // Regroups flat keys into nested maps, e.g. (svc, a) and (svc, b) become {svc: {a,
            // b}}.
            val storeMap = HashMap<String, HashMap<String, String>>()

            for ((k, v) in store) {
                val group = storeMap.getOrPut(k.first) { HashMap() }
                group[k.second] = v
            }

            val credential = CredStore(storeMap)

            val tempFile = storeFile.parent.resolve("$fileName.tmp")

            Files.createDirectories(storeDirectory)

            try {
                tempFile.outputStream().use { CredStoreJson.encodeToStream(credential, it) }

                try {
                    Files.move(
                        tempFile,
                        storeFile,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    // A plain replacing move is used when the file system cannot move atomically.
                    Files.move(
                        tempFile,
                        storeFile,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            } finally {
                // Removes the temporary file if writing or moving failed; after a successful move
                // it is already gone.
                Files.deleteIfExists(tempFile)
            }
        }
    }
}

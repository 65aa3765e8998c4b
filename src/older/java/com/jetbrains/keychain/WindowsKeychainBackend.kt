/*
 * Stores each password as one generic credential in the Windows Credential Manager, under a key
 * made of service and account joined by a dash. Passwords over 2560 bytes are gzipped and marked
 * with the comment "gzip", which getPassword checks to decide whether to gunzip. Read, write and
 * delete failures are logged and never thrown, so getPassword returns null and setPassword returns
 * normally.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.CREDENTIAL
import com.jetbrains.keychain.interop.CredAdvapi32
import com.jetbrains.keychain.interop.PCREDENTIAL
import com.jetbrains.keychain.interop.byteArrayPointer
import com.sun.jna.Platform
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import org.slf4j.LoggerFactory

class WindowsKeychainBackend : KeychainBackend {

    private val logger = LoggerFactory.getLogger(WindowsKeychainBackend::class.java)

    override val name = "windows-system"

    override val isAvailable: Boolean
        get() = Platform.isWindows()

    override fun getPassword(service: String, account: String): String? {
        // For example, service "app" and account "me" give the key "app-me".
        val key = getKey(service, account)
        val pcred = PCREDENTIAL()
        try {
            // Credential type 1: generic
            val ok = CredAdvapi32.INSTANCE.CredRead(key, 1, 0, pcred)
            return if (ok) {
                // The blob is copied into a Kotlin array inside the try, before the finally frees
                // the native credential.
                val cred = CREDENTIAL(pcred.credential!!)
                cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize)
                    ?.let { credentialBlobBytes ->
                        if ("gzip" == cred.Comment?.toString()) gunzip(credentialBlobBytes) else credentialBlobBytes
                    }
                    ?.let { String(it) }
            } else {
                logger.debug("Can't get credentials for $key: ${Kernel32Util.getLastErrorMessage()}")
                null
            }
        } catch (t: Throwable) {
            logger.error("Failed to get credentials", t)
            return null
        } finally {
            // CredFree runs only when CredRead set the pointer, and it also runs when reading the
            // blob threw.
            pcred.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        val key = getKey(service, account)

        if (password.isEmpty()) {
            logger.debug("Provided password is empty. About to remove credentials for $key.")
            try {
                // Deletion uses the same key and type as reads and writes, so it removes exactly
                // the credential that getPassword would find.
                if (CredAdvapi32.INSTANCE.CredDelete(key, 1, 0)) {
                    logger.debug("Credentials removed")
                } else {
                    logger.error(
                        "Failed to remove credentials for $key => [whoami: ${runWhoAmI()}] ${Kernel32.INSTANCE.GetLastError()}: ${Kernel32Util.getLastErrorMessage()}"
                    )
                }
            } catch (t: Throwable) {
                logger.error("Failed to remove credentials", t)
            }
                return
        } else {
            val maxCredentialBytes = 2560
            val passwordBytes = password.toByteArray()
            var isCompressed = false
            // The check is strict: 2560 bytes stay plain and 2561 are gzipped. The compressed size
            // is only logged.
            val source = if (passwordBytes.size > maxCredentialBytes) {
                logger.debug("Password size exceeds max credential bytes size: ${passwordBytes.size} vs $maxCredentialBytes, using gzip...")
                gzip(passwordBytes).also {
                    logger.debug(
                        "Compressed password size: ${it.size} (max: $maxCredentialBytes)"
                    )
                    isCompressed = true
                }
            } else {
                passwordBytes
            }
            // Only compressed blobs get a comment, so a plain blob has a null Comment and is
            // returned as is.
            val cred = buildCred(key, account, source, if (isCompressed) "gzip" else null)
            try {
                // The outcome is only logged, so callers cannot tell whether the password was
                // stored.
                if (CredAdvapi32.INSTANCE.CredWrite(cred, 0)) {
                    logger.debug("Credentials for $key successfully set")
                } else {
                    logger.debug(
                        "Failed to set credentials for $key => [whoami: ${runWhoAmI()}] ${Kernel32.INSTANCE.GetLastError()}: ${Kernel32Util.getLastErrorMessage()}"
                    )
                }
            } catch (t: Throwable) {
                logger.error("Failed to set credentials", t)
            }
        }
    }

    /**
     * Starts whoami, waits for it to exit, and returns its first output line; it is used only to
     * add the user to failure logs.
     */
    fun runWhoAmI(): String {
        val process = ProcessBuilder("whoami").start()
        process.waitFor()
        return process.inputStream.bufferedReader().use { it.readLine() }
    }

    private fun gzip(payload: ByteArray): ByteArray {
        val os = ByteArrayOutputStream()
        val gos = GZIPOutputStream(os)

        gos.write(payload)
        // Closing the GZIP stream writes its trailer, so the bytes are complete before
        // toByteArray.
        gos.close()
        os.close()

        return os.toByteArray()
    }

    /**
     * A ZipException while reading is logged and becomes null, which getPassword passes on as no
     * password.
     */
    private fun gunzip(payload: ByteArray): ByteArray? {
        val inputStream = ByteArrayInputStream(payload)
        val gzipInputStream = GZIPInputStream(inputStream)

        return try {
            gzipInputStream.readAllBytes()
        } catch (e: ZipException) {
            logger.error("Failed to unzip credentials", e)
            null
        }
    }

    private fun buildCred(
        key: String,
        username: String,
        credentialBlob: ByteArray,
        comment: String? = null
    ): CREDENTIAL {
        val cred = CREDENTIAL()

        cred.Flags = 0
        cred.Type = 1
        cred.TargetName = WString(key)
        cred.Comment = comment?.let { WString(it) }
        cred.CredentialBlobSize = credentialBlob.size
        // The blob is copied into native memory whose size equals CredentialBlobSize, since
        // CredWrite reads exactly that many bytes.
        cred.CredentialBlob = byteArrayPointer(credentialBlob)
        cred.Persist = 1
        cred.UserName = WString(username)

        return cred
    }

    private fun getKey(service: String, id: String): String = service + "-" + id
}

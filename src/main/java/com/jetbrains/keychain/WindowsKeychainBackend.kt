/*
 * Keeps passwords in the Windows Credential Manager as generic credentials, choosing one of three
 * layouts by size. A password of up to 2560 bytes is stored as is under the base key. A larger one
 * is gzipped and stored under the base key with the comment "gzip" when the result fits. Otherwise
 * the gzipped bytes are split across chunk keys, and their count is written under a count key.
 * getPassword checks the count key first and falls back to the base key, and each successful write
 * removes the other layout's entries. Failures are logged rather than thrown.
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
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import kotlin.math.min
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Takes the CredAdvapi32 to call, so an implementation other than the loaded advapi32 one can be
 * passed in.
 */
class WindowsKeychainBackend(
  private val credAdvapi32: CredAdvapi32 = CredAdvapi32.INSTANCE
) : KeychainBackend {
  private val logger: Logger = LoggerFactory.getLogger(WindowsKeychainBackend::class.java)

  override val name: String
    get() = "windows-system"

  override val isAvailable: Boolean
    get() = Platform.isWindows()

  override fun getPassword(service: String, account: String): String? {

    // The count key is checked first because a chunked write deletes the base-key credential,
    // while each successful non-chunked write removes the count key.
    val chunksCountKey = ChunksCountKey.from(service, account)

    val chunksCountBlob = readCredentialsWithUncompression(chunksCountKey)

    // When there is no count, the password, if any, is one credential under the base key, stored
    // plain or gzipped as its comment says.
    if (chunksCountBlob == null) {
      return readCredentialsWithUncompression(chunksCountKey.baseKey)
    }
    val numberOfChunks = chunksCountBlob.toInt()

    val chunksToRead = ChunkedCredentialsKey.createKeysFrom(numberOfChunks, chunksCountKey.baseKey)

    // Chunks are read raw, with no per-chunk gunzip, because each holds only a slice of one gzip
    // stream that becomes valid once the slices are joined.
    val results = chunksToRead
      .map { ChunkedKeyLoadingResult(it, readRawCredentials(it)) }

    val (loadedKeys, missingKeys) = results.partition { it.value != null }

    if (missingKeys.isNotEmpty()) {
      logger.error("Fetching credentials failed. All password chunks must be present. Missing chunks ${missingKeys.map { it.key.value }}")
      return null
    }

    val joined = loadedKeys.mapNotNull { it.value }.joinToArray()

    // The joined bytes form one gzip stream. For example, chunks of 2560, 2560 and 880 bytes
    // rejoin into 6000 bytes, which gunzip to the UTF-8 password. A stream that fails to unzip is
    // logged and gives null.
    return joined.gunzip()
      ?.let { String(it) }?.also { logger.debug("loaded key: ${chunksCountKey.baseKey.value}") }
  }

  override fun setPassword(service: String, account: String, password: String) {
    val baseKey = BaseKey.from(service, account)

    // An empty password deletes both the base-key credential and any chunk set, so neither layout
    // can be read back afterwards.
    if (password.isEmpty()) {
      removePasswordBy(baseKey)

      //clean chunks if exists
      removeChunkedCredentialsIfExistBy(baseKey)
    } else {
      val credentialBlob = password.toByteArray()
      // The limit is inclusive and counts UTF-8 bytes: 2560 bytes are stored plain, and 2561 bytes
      // move on to gzip.
      if (isWithinAllowedKeystoreSpace(credentialBlob)) {
        val cred = buildCred(baseKey.value, account, credentialBlob)

        // A failed write returns before any cleanup, so the entries stored earlier stay in place.
        if (!writeToKeychain(cred, baseKey.value)) return

        // Once the base key holds the password, old chunks are deleted. Otherwise getPassword
        // would still find the count key and read the stale chunks.
        removeChunkedCredentialsIfExistBy(baseKey)
      } else {
        logger.debug("Password size exceeds max credential bytes size: ${credentialBlob.size} vs $MAX_WINDOWS_KEYSTORE_BYTES, using gzip...")
        val compressedBlob = credentialBlob.gzip()
        logger.debug("Compressed password size: ${compressedBlob.size} (max: $MAX_WINDOWS_KEYSTORE_BYTES)")

        val COMMENT_FOR_COMPRESSION = "gzip"

        if (isWithinAllowedKeystoreSpace(compressedBlob)) {
          // The "gzip" comment is what isCompressed checks on read to decide whether to gunzip.
          val cred = buildCred(baseKey.value, account, compressedBlob, COMMENT_FOR_COMPRESSION)

          if (!writeToKeychain(cred, baseKey.value)) return


          removeChunkedCredentialsIfExistBy(baseKey)
        } else {
          logger.debug("Compressed password still too big. Splitting compressed password to chunks")
          val list = compressedBlob.splitTokenToChunks()

          // The count is written after all chunks, so a failed chunk leaves the stored password readable.
          list.forEachIndexed { index, bytes ->
            val cred = buildCred(ChunkedCredentialsKey.from(index, baseKey).value, account, bytes, COMMENT_FOR_COMPRESSION)

            // The key passed here is used only in log messages, so a failed chunk is logged under
            // the base key.
            if (!writeToKeychain(cred, baseKey.value)) return
          }

          // The count is written without the gzip comment, so readCredentialsWithUncompression
          // returns it as plain text.
          if (!list.saveChunksNumber(baseKey, account)) return

          // With the chunks and count stored, the single base-key credential is deleted;
          // getPassword would skip it anyway, since the count key is checked first.
          removePasswordBy(baseKey)
        }

      }
    }
  }

  /**
   * Writes the list size as decimal text, for example "3" for three chunks, under the count key
   * derived from the base key.
   */
  private fun List<ByteArray>.saveChunksNumber(
    baseKey: BaseKey,
    account: String,
  ): Boolean {
    val numberOfChunks = this.size.toString().toByteArray()

    val cred = buildCred(ChunksCountKey.from(baseKey).value, account, numberOfChunks)

    return writeToKeychain(cred, baseKey.value)
  }

  /**
   * Deletes as many chunk keys as the stored count names, then the count key itself. With no count
   * stored, only the count-key delete runs, and a missing entry is logged at debug level.
   */
  private fun removeChunkedCredentialsIfExistBy(key: BaseKey) {
    val chunksKey = ChunksCountKey.from(key)

    readCredentialsWithUncompression(chunksKey)?.toInt()?.let { chunksCount ->
      ChunkedCredentialsKey.createKeysFrom(chunksCount, key).forEach {
        removePasswordBy(it)
      }
    }
    removePasswordBy(chunksKey)
  }

  /**
   * Returns whether CredWrite succeeded. A false result or a thrown error is only logged, so each
   * caller decides whether to stop.
   */
  private fun writeToKeychain(
    cred: CREDENTIAL,
    key: String,
  ): Boolean {
    try {
      if (credAdvapi32.CredWrite(cred, 0)) {
        logger.debug("Credentials for $key successfully set")
        return true
      } else {
        logger.debug(
          "Failed to set credentials for $key" +
            " => [whoami: ${runWhoAmI()}] " + "${Kernel32.INSTANCE.GetLastError()}: ${Kernel32Util.getLastErrorMessage()}"
        )
      }
    } catch (t: Throwable) {
      logger.error("Failed to set credentials", t)
    }
    return false
  }

  /**
   * Keeps CredRead, block and CredFree together. block runs while the native credential is still
   * allocated, so it must copy out what it needs. The finally frees that memory even when block
   * throws.
   */
  private fun <T> readCredentialsBy(
    key: Key,
    block: (CREDENTIAL) -> T?
  ): T? {
    val pCredential = PCREDENTIAL()
    try {
      val result = credAdvapi32.CredRead(key.value, CredAdvapi32.CRED_TYPE_GENERIC, 0, pCredential)
      return if (result) {
        val credential = CREDENTIAL(pCredential.credential!!)
        block(credential)
      } else {
        logger.debug("Can't get credentials for ${key.value}: ${Kernel32Util.getLastErrorMessage()}")
        null
      }
    } catch (e: Throwable) {
      logger.error("Failed to get credentials", e)
      return null
    } finally {
      pCredential.credential?.let { credAdvapi32.CredFree(it) }
    }
  }

  private fun readRawCredentials(key: Key): ByteArray? {
    return readCredentialsBy(key) { credential ->
      credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize)
    }
  }

  /**
   * Copies the blob, gunzips it when the comment is exactly "gzip", and decodes it as UTF-8; a
   * failed gunzip gives null.
   */
  private fun readCredentialsWithUncompression(key: Key): String? {
    return readCredentialsBy(key) { credential ->
      credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize)?.let { readCredentials: ByteArray ->
        if (credential.isCompressed()) {
          readCredentials.gunzip()
        } else {
          readCredentials
        }?.let { String(it) }
      }
    }
  }

  /**
   * Takes step-sized slices starting from 0 and cuts the last one at the array end. For example,
   * 6000 bytes give 2560, 2560 and 880; an empty array gives an empty list.
   */
  private fun ByteArray.splitTokenToChunks(chunkSize: Int = MAX_WINDOWS_KEYSTORE_BYTES): List<ByteArray> {
    return (0 until this.size step chunkSize).map { leftBoundaryOfTheArray ->
      this.copyOfRange(leftBoundaryOfTheArray, min(chunkSize + leftBoundaryOfTheArray, this.size))
    }
  }

  private fun removePasswordBy(key: Key) {
    logger.debug("Provided password is empty. About to remove credentials for ${key.value}.")
    try {
      if (credAdvapi32.CredDelete(key.value, CredAdvapi32.CRED_TYPE_GENERIC, 0)) {
        logger.debug("Credentials removed")
      } else {
        // GetLastError is read right after CredDelete fails, before another call can overwrite it.
        if (isCredentialsNotFoundError()) {
          logger.debug("Failed to remove credentials for ${key.value}. Entry is missing.")
        } else {
          logger.error(
            "Failed to remove credentials for ${key.value}" +
              " => [whoami: ${runWhoAmI()}] " + "${Kernel32.INSTANCE.GetLastError()}: ${Kernel32Util.getLastErrorMessage()}"
          )
        }
      }
    } catch (t: Throwable) {
      logger.error("Failed to remove credentials", t)
    }
  }

  private fun isCredentialsNotFoundError(): Boolean {
    val statusCode = Kernel32.INSTANCE.GetLastError()
    return ERROR_NOT_FOUND == statusCode
  }

  fun runWhoAmI(): String {
    val process = ProcessBuilder("whoami").start()
    process.waitFor()
    return process.inputStream.bufferedReader().use { it.readLine() }
  }

  companion object {
    const val ERROR_NOT_FOUND = 1168
    const val MAX_WINDOWS_KEYSTORE_BYTES = 2560
  }

  private fun ByteArray.gunzip(): ByteArray? {
    val byteArrayInputStream = ByteArrayInputStream(this)
    val gzipInputStream = GZIPInputStream(
      byteArrayInputStream
    )
    return try {
      gzipInputStream.readAllBytes()
    } catch (e: ZipException) {
      logger.error("Failed to unzip credentials", e)
      null
    }
  }

  private fun List<ByteArray>.joinToArray(): ByteArray {
    val totalLength = this.sumOf { it.size }
    val buffer = ByteBuffer.allocate(totalLength)
    for (byteArray in this) {
      buffer.put(byteArray)
    }
    return buffer.array()
  }

  private fun CREDENTIAL.isCompressed(): Boolean {
    return "gzip" == Comment?.toString()
  }

  private fun ByteArray.gzip(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)

    gzipOutputStream.write(this)

    // Closing the GZIP stream writes its trailer, so it must happen before toByteArray for the
    // bytes to be a complete stream.
    gzipOutputStream.close()
    byteArrayOutputStream.close()

    return byteArrayOutputStream.toByteArray()
  }

  private fun buildCred(
    key: String,
    username: String,
    credentialBlob: ByteArray,
    comment: String? = null
  ): CREDENTIAL {
    return CREDENTIAL().apply {
      Flags = 0
      Type = CredAdvapi32.CRED_TYPE_GENERIC
      TargetName = WString(key)
      Comment = comment?.let { WString(it) }
      CredentialBlobSize = credentialBlob.size
      CredentialBlob = credentialBlob.byteArrayPointer()
      Persist = CredAdvapi32.CRED_PERSIST_LOCAL_MACHINE
      UserName = WString(username)
    }
  }

  /**
   * The size is measured in bytes, not characters, so multi-byte UTF-8 text reaches the limit
   * sooner.
   */
  private fun isWithinAllowedKeystoreSpace(bytes: ByteArray): Boolean {
    logger.debug("Credentials is of size ${bytes.size}. Allowed size $MAX_WINDOWS_KEYSTORE_BYTES")
    return bytes.size <= MAX_WINDOWS_KEYSTORE_BYTES
  }
}

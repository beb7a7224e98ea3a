/*
 * Compresses CSV text into gzip bytes for storage and expands them again.
 */
package io.ralraro.insights.backend.obfuscated

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Stored exports are gzip-compressed UTF-8 CSV. */
object ExportPayloadCodec {
    /**
     * use closes the gzip stream before the buffer is read, so the gzip trailer is part of the
     * result.
     */
    fun encode(content: String): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(content.toByteArray()) } }.toByteArray()

    /**
     * Returns the raw bytes; the caller turns them into text.
     */
    fun decode(payload: ByteArray): ByteArray = GZIPInputStream(payload.inputStream()).use { it.readBytes() }
}

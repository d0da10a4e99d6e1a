/*
 * Writes string data to Cloud Storage as text/plain objects through one client shared by all
 * instances, whose host WYVERN_GCS_HOST can override.
 */
package com.dalrodor.wyvern

import com.google.cloud.storage.BlobId
import com.google.cloud.storage.BlobInfo
import com.google.cloud.storage.StorageOptions
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date

class GCSWriter {
    fun writeToGCS(bucket: String, filename: String, data: String) {
        val blob = service.create(
            BlobInfo.newBuilder(BlobId.of(bucket, filename)).setContentType("text/plain").build())
            ?: throw IOException("Unable to create GCS file gs://$bucket/$filename")

        // use closes the writer, which completes the upload.
        blob.writer().use {
            it.write(ByteBuffer.wrap(data.toByteArray()))
        }
    }

    fun createVersionStamp(): String {
        return SimpleDateFormat("yyyy.MM.dd-HH:mm:ss").format(Date())
    }

    companion object {
        private val service = StorageOptions.newBuilder()
            .setHost(System.getenv("WYVERN_GCS_HOST") ?: "https://storage.googleapis.com").build().service
    }
}

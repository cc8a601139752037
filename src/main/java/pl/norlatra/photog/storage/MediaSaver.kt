/*
 * Writes photos and videos into MediaStore under names built from the current time. saveStream
 * inserts an entry, streams bytes into it and, on API 29+, clears the pending flag once the write
 * succeeds; savePhoto only supplies the image collection and folder. newVideoUri and publishVideo
 * split those steps for callers that write the file themselves. Such callers insert the pending
 * entry first, write through the resolver, then call publishVideo so other apps can see it.
 */
package pl.norlatra.photog.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaSaver {
    /**
     * The name is PG_, then year-month-day, an underscore, hour-minute-second and the extension,
     * resolved to the second in the default time zone. Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    fun displayName(timestampMillis: Long, extension: String): String =
        "PG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timestampMillis)) + ".$extension"

    fun savePhoto(context: Context, bytes: ByteArray, mime: String, extension: String): Uri? =
        saveStream(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "Pictures/PhotoG", mime, extension) { it.write(bytes) }

    /**
     * Inserts a MediaStore entry (is_pending on API 29+) and streams [write]
     * into it; removes the entry if opening or writing fails. Below API 29
     * RELATIVE_PATH/IS_PENDING are not set.
     */
    fun saveStream(
        context: Context,
        collection: Uri,
        relativePath: String,
        mime: String,
        extension: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName(System.currentTimeMillis(), extension))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                // While IS_PENDING is 1, other apps cannot see the entry; the update after a
                // successful write sets it back to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // If the insert fails, nothing is written and the caller gets null.
        val uri = resolver.insert(collection, values) ?: return null
        try {
            // use closes the stream even when write throws, so the file is closed before the
            // pending flag is cleared.
            resolver.openOutputStream(uri)?.use(write) ?: return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null, null)
            }
            return uri
        } catch (e: Exception) {
            // Any exception from opening, writing or the pending update removes the half-made
            // entry, and callers see only null.
            resolver.delete(uri, null, null)
            return null
        }
    }

    /** Inserts a video entry (pending on API 29+) for the caller to write into and publish later. */
    fun newVideoUri(context: Context): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName(System.currentTimeMillis(), "mp4"))
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/PhotoG")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // Nothing is written here, so on API 29+ the entry stays hidden until the caller writes it
        // and calls publishVideo.
        return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }

    fun publishVideo(context: Context, uri: Uri) {
        // Below API 29 no pending flag was set, so there is nothing to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.update(uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null, null)
        }
    }
}

package util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

object FileUris {
    fun uriFor(file: File): Uri = Uri.parse("content://${AppContextHolder.context.packageName}.files/${Uri.encode(file.name)}")
}

/** Serves the files of externalCacheDir read-only under the URIs that [FileUris] makes. */
class CacheFileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Only the final name part of the decoded segment is kept, and the file opens read-only
     * whatever mode is requested; a URI with no path segment throws.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.externalCacheDir, File(uri.lastPathSegment!!).name), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/octet-stream"

    /**
     * Query, insert, delete and update do nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

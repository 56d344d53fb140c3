/*
 * Serves packaged assets to other apps through a content URI by copying the requested asset into
 * the app's cache directory and returning a read-only descriptor on that copy. openAssetFile turns
 * the URI path into an asset name and keeps the target inside the cache directory. It creates any
 * missing parent folders, then calls copyToCacheFile before opening the file. The query, insert,
 * update, delete and getType methods return null or zero, so opening files is the only thing this
 * provider does.
 */
package com.smart.widget

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.content.res.AssetManager
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException

class AssetsProvider : ContentProvider() {
    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?,
        cancellationSignal: CancellationSignal?
    ): Cursor? {
        // The framework's default for this overload delegates to the five-argument query below,
        // which returns null.
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun update(
        uri: Uri, contentValues: ContentValues?, selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }


    override fun onCreate(): Boolean {
        return false
    }

    @Throws(FileNotFoundException::class)
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        Log.v(TAG, "openAssetFile(" + uri.path + ", " + mode)

        // find the filename, such as:
        // path: '/item-cached.html'
        val fileName = uri.path!!.substring(1, uri.path!!.length)
        Log.v(TAG, "opening asset with filename: $fileName")

        // determine path to app cache directory
        val dir: File = getContext()!!.cacheDir
        // construct file for item
        val tmp = File(dir, fileName)
        // Canonical paths resolve ".." and symbolic links, so a name such as ../shared_prefs/x
        // lands outside the cache and is refused. The appended separator stops a sibling folder
        // like cache2 from passing the prefix test.
        if (!tmp.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw FileNotFoundException(fileName)
        }

        // where to place cached content
        val path = tmp.parentFile
        // A name with subfolders, such as web/index.html, needs its parent folders to exist before
        // the output stream can be opened.
        if (!path!!.exists()) {
            // this path doesn't exist yet
            tmp.parentFile!!.mkdirs()
        }
        // The copy runs on every open and overwrites any earlier copy. If the asset is missing,
        // AssetManager.open throws an IOException before a descriptor is made.
        copyToCacheFile(fileName, tmp)
        val pfd = ParcelFileDescriptor.open(
            tmp,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
        // Offset zero with UNKNOWN_LENGTH exposes the whole file, whatever its size.
        return AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    private fun copyToCacheFile(assetName: String, foutFile: File) {
        getContext()!!.assets
            .open(assetName, AssetManager.ACCESS_BUFFER).use { input ->

                // Create the file on the storage
                FileOutputStream(foutFile, false).use { fos ->

                    // A buffer for storing pieces of data we're going to write to the file
                    val buffer = ByteArray(1024)
                    var i: Int
                    // Read the data chunk by chunk while there's any data available
                    while (input.read(buffer).also { i = it } > 0) {
                        fos.write(buffer, 0, i)
                    }
                }
            }
    }

    companion object {
        private var TAG = "AssetsProvider"
    }
}

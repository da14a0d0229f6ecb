/*
 * Turns files and content URIs into Base64 strings, copies shared content into app-private storage
 * and reads a bundled text asset. Most failures are caught and logged, so callers mostly see an
 * empty string, null or an unwritten file rather than an exception. getFilePathFromURI names its
 * copy after the last segment of the URI path, then hands off to copy, which streams the content
 * through copyStream in 2 KB buffered chunks.
 */
package com.zenvitra.realname.util

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.StandardCharsets

object FileUtils {

    private val TAG = "FileUtils"

    // 将文件转成base64 字符串
    fun toBase64FromFileUri(context: Context, srcUri: Uri?): String {
        // Stays empty when the stream cannot be opened or reading fails; a null srcUri, however,
        // fails the !! with an exception this method does not catch.
        var base64Str = ""
        var inputStream: InputStream? = null
        try {
            // A null stream returns the empty string at once, and the finally block still runs.
            inputStream = context.contentResolver.openInputStream(srcUri!!)?: return base64Str
            // A content stream may report fewer bytes available than it holds, so it is read to its end.
            base64Str = Base64.encodeToString(inputStream.readBytes(), Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        Log.d(TAG, "toBase64FromFileUri ${base64Str.length}")
        return base64Str
    }

    fun fileToBase64(path: String?): String {
        val file = File(path)
        if (!file.exists()) {
            Log.e(TAG, "file not exist")
            return ""
        }
        Log.d(TAG, "fileToBase64$path")
        var base64Str = ""
        var input: FileInputStream? = null
        try {
            input = FileInputStream(file)
            // The buffer is sized by available() and only the lens bytes from one read are
            // encoded; for an empty file both are 0 and the result is an empty string.
            val buffer = ByteArray(input.available())
            val lens = input.read(buffer)
            base64Str = Base64.encodeToString(buffer, 0, lens, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        Log.d(TAG, "fileToBase64 ${base64Str.length}")
        return base64Str
    }

    /**
     * Copies the content into filesDir under the URI's last path segment and returns that copy's
     * path, e.g. a path /docs/a.jpg yields filesDir/a.jpg; a later file with the same name
     * overwrites it, and the path is returned whether or not copy succeeded.
     */
    fun getFilePathFromURI(context: Context, contentUri: Uri?): String? {
        //copy file and send new file path
        val rootDataDir = context.filesDir
        val fileName = getFileName(contentUri)
        if (!TextUtils.isEmpty(fileName)) {
            val copyFile = File(rootDataDir.toString() + File.separator + fileName)
            copy(context, contentUri, copyFile)
            return copyFile.absolutePath
        }
        return null
    }

    /**
     * Takes the text after the last '/' of the URI path: /docs/a.jpg gives a.jpg, a path ending in
     * '/' gives an empty name (so getFilePathFromURI returns null), and a path with no '/' gives
     * null.
     */
    private fun getFileName(uri: Uri?): String? {
        if (uri == null) return null
        var fileName: String? = null
        val path = uri.path!!
        val cut = path.lastIndexOf('/')
        if (cut != -1) {
            fileName = path.substring(cut + 1)
        }
        return fileName
    }

    fun copy(context: Context, srcUri: Uri?, dstFile: File?) {
        try {
            // A null stream returns before dstFile is opened; any exception, a null srcUri
            // included, is caught and printed.
            val inputStream = context.contentResolver.openInputStream(srcUri!!) ?: return
            val outputStream: OutputStream = FileOutputStream(dstFile)
            copyStream(inputStream, outputStream)
            // copyStream has already closed both streams through its wrappers, so these calls
            // close them a second time.
            inputStream.close()
            outputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1 and returns the total, e.g. 5000 bytes can
     * arrive as 2048 + 2048 + 904; both wrappers, and the streams under them, are closed in
     * finally with close errors ignored.
     */
    private fun copyStream(input: InputStream, output: OutputStream?): Int {
        val BUFFER_SIZE = 1024 * 2
        val buffer = ByteArray(BUFFER_SIZE)
        val input = BufferedInputStream(input, BUFFER_SIZE)
        val out = BufferedOutputStream(output, BUFFER_SIZE)
        var count = 0
        var n = 0
        try {
            while (input.read(buffer, 0, BUFFER_SIZE).also { n = it } != -1) {
                out.write(buffer, 0, n)
                count += n
            }
            out.flush()
        } finally {
            try {
                out.close()
            } catch (e: IOException) {
            }
            try {
                input.close()
            } catch (e: IOException) {
            }
        }
        return count
    }

    /**
     * Reads the bundled asset a.txt as UTF-8 line by line, appending a newline after each line, so
     * non-empty content always ends with one; a missing asset or read error returns an empty
     * string.
     */
    fun getFileContentFromAsset(context: Context): String {
        val assetManager = context.resources.assets
        try {
            val inputStream = assetManager.open("a.txt")
            val isr = InputStreamReader(inputStream, StandardCharsets.UTF_8)
            val br = BufferedReader(isr)
            var line: String?
            val sb = StringBuilder()
            while (br.readLine().also { line = it } != null) {
                sb.append(line).append("\n")
            }
            br.close()
            isr.close()
            inputStream.close()
            val content = sb.toString()
            Log.d(TAG, "getFileContentFromAsset $content")
            return content
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
    }

}

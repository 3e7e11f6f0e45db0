/*
 * Gathers file and content-URI helpers, called as static functions through a companion object.
 * Copying takes two routes: copyFile and copyStream stream bytes through a 1 KB buffer and report
 * success as a Boolean, logging failures through SystemUtils, while copyRecursively walks a tree
 * and passes each regular file to copyFileContents, which creates missing parents and copies with
 * FileChannel.transferFrom. copyFolderContents runs copyRecursively on each child of a folder. The
 * other helpers delete files or trees, read a file as Base64 or text, write text, list a tree, and
 * resolve a content URI's display name or size through ContentResolver. Several of them throw on
 * error instead of returning a status.
 */
package com.welrotix.utilities

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

class FileUtils {
    companion object {
        /**
         * FileOutputStream creates the destination or truncates an existing one. Any exception is
         * logged and turns into false.
         */
        fun copyFile(
            sourceFile: File,
            destinationFile: File
        ): Boolean {
            try {
                val inputStream: InputStream = FileInputStream(sourceFile)
                val outputStream: OutputStream = FileOutputStream(destinationFile)
                val buffer = ByteArray(1024)
                var length: Int
                // read returns -1 at end of file, which ends the loop, and each pass writes only
                // the bytes that read filled.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(
                        buffer,
                        0,
                        length
                    )
                }
                inputStream.close()
                outputStream.close()
                return true
            } catch (ex: Exception) {
                SystemUtils.logError(ex)
            }
            return false
        }

        /**
         * Works like copyFile, but the caller supplies the input stream; on success it is closed
         * here, so the caller must not reuse it.
         */
        fun copyStream(
            sourceInputStream: InputStream,
            destinationFile: File
        ): Boolean {
            try {
                val outputStream: OutputStream = FileOutputStream(destinationFile)
                val buffer = ByteArray(1024)
                var length: Int
                while (sourceInputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(
                        buffer,
                        0,
                        length
                    )
                }
                sourceInputStream.close()
                outputStream.close()
                return true
            } catch (ex: Exception) {
                SystemUtils.logError(ex)
            }
            return false
        }

        /**
         * Copies the children of sourceFolder, not the folder itself, e.g. src/a.txt lands at
         * dst/a.txt rather than dst/src/a.txt. listFiles gives null when sourceFolder is not a
         * readable directory, and then nothing is copied.
         */
        fun copyFolderContents(
            sourceFolder: File,
            destinationFolder: File
        ) {
            val files = sourceFolder.listFiles()
            if (files != null) {
                for (it in files) {
                    copyRecursively(
                        it,
                        destinationFolder
                    )
                }
            }
        }

        /**
         * The !! on parentFile throws for a destination path with no parent. Both channels are
         * closed by use even when the transfer throws, and that exception reaches the caller.
         */
        private fun copyFileContents(
            source: File,
            destination: File
        ) {
            if (!destination.parentFile!!.exists()) {
                destination.parentFile!!.mkdirs()
            }
            if (!destination.exists()) {
                destination.createNewFile()
            }
            // The lambda parameters shadow the File arguments, so inside these blocks source and
            // destination are the FileChannels, and source.size() bytes are transferred starting
            // at position 0.
            FileInputStream(source).channel.use { source ->
                FileOutputStream(destination).channel.use { destination ->
                    destination.transferFrom(
                        source,
                        0,
                        source.size()
                    )
                }
            }
            // Outside the use blocks, source again means the File, so the log shows its path.
            SystemUtils.logMessage("Archivo ${source.absolutePath} movido")
        }

        /**
         * Copies source into destinationFolder under its own name, and subdirectories recurse with
         * the new path as their destination. An empty or unlistable directory is created
         * explicitly, because no file copy inside it would create it. e.g. copying d, which holds
         * an empty folder e and a file f.txt, into out yields out/d/e and out/d/f.txt.
         */
        fun copyRecursively(
            source: File,
            destinationFolder: File
        ) {
            val destinationFullPath = File(
                destinationFolder.path,
                source.name
            )
            if (source.isDirectory) {
                val files = source.listFiles()
                if (files.isNullOrEmpty()) {
                    destinationFullPath.mkdirs()
                    SystemUtils.logMessage("Carpeta ${destinationFullPath.absolutePath} copiado")
                } else {
                    for (it in files) {
                        copyRecursively(
                            it,
                            destinationFullPath
                        )
                    }
                }
            } else {
                copyFileContents(
                    source,
                    destinationFullPath
                )
            }
        }

        /**
         * Copies into the app cache directory under the same name, replacing any file already
         * there. It returns null when copyFile reports failure.
         */
        fun copyToCache(
            context: Context,
            source: File
        ): File? {
            val destination = File(
                context.cacheDir,
                source.name
            )
            return if (!copyFile(
                    source,
                    destination
                )
            ) {
                null
            } else destination
        }

        /**
         * A null or blank path counts as success with nothing deleted. Otherwise the result of
         * File.delete is returned, which is false for a missing file or a non-empty directory, and
         * any exception gives false.
         */
        fun deleteFile(filePath: String?): Boolean {
            SystemUtils.logMessage("delete file $filePath")
            return try {
                if (!filePath.isNullOrBlank()) File(filePath).delete() else true
            } catch (ex: Exception) {
                false
            }
        }

        /**
         * Works depth-first, deleting children before their directory, because File.delete only
         * removes an empty folder. listFiles()!! throws for a directory that cannot be listed, and
         * a false result from delete is ignored.
         */
        fun deleteRecursive(file: File) {
            SystemUtils.logMessage("deleteRecursive ${file.absolutePath}")
            if (file.isDirectory) for (child in file.listFiles()!!) deleteRecursive(child)
            file.delete()
        }

        /**
         * A blank path is skipped without touching the file system.
         */
        fun deleteRecursiveByPath(filePath: String) {
            SystemUtils.logMessage("deleteRecursive $filePath")
            if (filePath.isNotBlank()) {
                deleteRecursive(File(filePath))
            }
        }

        /**
         * Reads the whole file into memory in 8 KB chunks. Base64.DEFAULT wraps its output with
         * line breaks. An IOException during reading is logged, and the bytes read so far are
         * still encoded. A failure to open the file returns null.
         */
        fun readFileAsBase64(filePath: String): String? {
            return try {
                val fis = FileInputStream(filePath)
                val bufferSize = 8192
                val buffer = ByteArray(bufferSize)
                var read: Int
                val bos = ByteArrayOutputStream()
                try {
                    while (fis.read(buffer).also { read = it } != -1) {
                        bos.write(
                            buffer,
                            0,
                            read
                        )
                    }
                } catch (e: IOException) {
                    SystemUtils.logError(e)
                }
                fis.close()
                val bytes = bos.toByteArray()
                Base64.encodeToString(
                    bytes,
                    Base64.DEFAULT
                )
            } catch (ex: Exception) {
                null
            }
        }

        /**
         * Queries the provider and reads DISPLAY_NAME from the first row. A null cursor, an empty
         * cursor, a missing column or any other Throwable all yield null.
         */
        private fun getDisplayName(
            context: Context,
            uri: Uri
        ): String? {
            return try {
                context.contentResolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null
                )?.use {
                    it.moveToFirst()
                    val nameIndex = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    it.getString(nameIndex)
                }
            } catch (e: Throwable) {
                null
            }
        }

        fun getFileNameFromUri(
            context: Context,
            uri: Uri
        ): String? {
            uri.scheme?.let {
                if (it == "content") return getDisplayName(
                    context,
                    uri
                )
            }
            return uri.path?.let { File(it).name }
        }

        /**
         * Returns the descriptor's statSize, which is -1 when the size is unknown, or 0 if
         * openFileDescriptor returns null. FileNotFoundException and other errors propagate.
         */
        fun getFileSize(
            context: Context,
            fileUri: Uri
        ): Long {
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(
                fileUri,
                "r"
            )
            return parcelFileDescriptor?.use { it.statSize } ?: 0
        }

        /**
         * Builds a pre-order list in which each entry is followed by its descendants, and
         * directories are included too. A non-directory gives an empty list, and listFiles()!!
         * throws for an unreadable directory.
         */
        fun listFilesRecursive(parentDir: File): ArrayList<File> {
            val foundFiles = ArrayList<File>()
            if (parentDir.isDirectory) {
                val files = parentDir.listFiles()!!
                for (file in files) {
                    foundFiles.add(file)
                    if (file.isDirectory) {
                        foundFiles.addAll(listFilesRecursive(file))
                    }
                }
            }
            return foundFiles
        }

        /**
         * Context.getDir creates the folder if needed and prefixes the name with app_ under the
         * app's data directory.
         */
        fun getLogsDirectory(context: Context): String {
            val outputDir = context.getDir(
                "Logs",
                Context.MODE_APPEND
            )
            return outputDir.absolutePath
        }

        /**
         * Lines are joined with \n. When addNewLine is true, another \n follows each line, so the
         * lines a and b give "a\n\nb\n"; when it is false they give "a\nb". The platform default
         * charset is used, and exceptions propagate.
         */
        fun readTextFile(
            path: String,
            addNewLine: Boolean
        ): String {
            val file = File(path)
            val inputStream = FileInputStream(file)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var i = 0
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                if (i > 0) {
                    stringBuilder.append("\n")
                }
                stringBuilder.append(line)
                if (addNewLine) {
                    stringBuilder.append("\n")
                }
                i++
            }
            bufferedReader.close()
            inputStream.close()
            return stringBuilder.toString()
        }

        /**
         * createNewFile does nothing for an existing file, and FileOutputStream then truncates it,
         * so fileContent replaces the old contents. A missing parent directory throws, which is
         * logged and returns false.
         */
        fun writeTextFile(
            file: File,
            fileContent: String
        ): Boolean {
            try {
                file.createNewFile()
                val fOut = FileOutputStream(file)
                val myOutWriter = OutputStreamWriter(fOut)
                myOutWriter.append(fileContent)
                myOutWriter.close()
                fOut.flush()
                fOut.close()
                return true
            } catch (e: Exception) {
                SystemUtils.logWithThrowable(
                    "File write failed",
                    e
                )
            }
            return false
        }

        fun writeTextToPath(
            filePath: String,
            fileContent: String
        ): Boolean {
            return writeTextFile(
                File(filePath),
                fileContent
            )
        }
    }
}

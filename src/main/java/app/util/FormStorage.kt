/*
 * Resolves where form files live and writes attachments there. initStorage must run first. It sets
 * currentFolder to the app-private "form" directory and, unless a marker file shows it already
 * happened for this device, copies the legacy external-storage folder into it. Other paths are
 * built from currentFolder plus a user's company name, so files are grouped per company. The
 * remaining methods create timestamped or field-specific file names, copy or downscale images from
 * content URIs, and decode Base64 payloads into files.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import app.util.ImageUtils.loadBitmapFromUri
import app.util.ImageUtils.saveBitmapAsJpeg
import app.util.ImageUtils.scaleBitmap
import com.welrotix.form.model.User
import com.welrotix.form.ui.helpers.BaseApplication
import com.welrotix.utilities.FileUtils
import com.welrotix.utilities.SystemUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.sqrt

class FormStorage {
    companion object {
        /**
         * This is null until initStorage runs. Until then getBaseDirRequired throws, and so do the
         * path builders that depend on it.
         */
        private var currentFolder: String? = null

        /**
         * Legacy location on external storage. It is set in the companion's init block and read as
         * the migration source.
         */
        private val baseDir: String
        const val deviceInfoFileName = "DeviceInfo.txt"

        fun createUserFolder(user: User) {
            val newFolderPath = getUserDirPath(user)
            File(newFolderPath).mkdirs()
        }

        fun getBaseDirPath(): String {
            return baseDir
        }

        fun getCompanyDir(): String {
            // Takes the user from BaseApplication.formEngine, whereas getUserDirPath receives it
            // as an argument. Both build "<currentFolder><company>/".
            val currentUser = BaseApplication.formEngine.user
            val userCompanyName = currentUser.company.name
            return "${getBaseDirRequired()}${userCompanyName}/"
        }

        fun getUserDirPath(user: User): String {
            val userCompanyName = user.company.name
            return "${getBaseDirRequired()}${userCompanyName}/"
        }

        fun getBaseDir(): String = getCompanyDir()

        fun initialize(context: Context) = initStorage(context)

        fun saveUser(user: User) = createUserFolder(user)

        fun removeUser(user: User) = deleteUserFiles(user)

        fun getCompanyFilePath(fileName: String): String {
            return getCompanyDir() + fileName
        }

        /**
         * Returns the current storage folder.
         * @throws NullPointerException if the current folder is not set
         */
        fun getBaseDirRequired(): String {
            return currentFolder!!
        }

        fun initStorage(context: Context) {
            // The folder is set only when missing, so repeated calls keep the first directory.
            // getDir creates the directory if needed.
            if (currentFolder == null || currentFolder!!.isBlank()) {
                val contextBaseDir = context.getDir("form", Context.MODE_APPEND)
                val appBaseDir = contextBaseDir.absolutePath + "/"
                currentFolder = appBaseDir
            }

            // This check runs on each initStorage call until the marker matches. A migration that
            // failed before writing the marker is therefore retried next time.
            if (!isMigrationDone(context)) {
                migrateLegacyFolder(context)
            }
        }

        // The migration marker file holds the device id once the legacy folder has been copied
        private fun isMigrationDone(context: Context): Boolean {
            // Any read failure, including a missing marker, counts as not migrated. A marker
            // holding a different device id also fails the comparison.
            val migrationFilePath = "${getBaseDirRequired()}migration.txt"
            val expectedTxt = SystemUtils.getAndroidId(context)
            return try {
                val actualContent = FileUtils.readTextFile(migrationFilePath, false)
                actualContent == expectedTxt
            } catch (e: Exception) {
                SystemUtils.logWithContext("Migration file not found")
                false
            }
        }

        private fun migrateLegacyFolder(context: Context) {
            val legacyDir = File(getBaseDirPath())
            try {
                val newDir = File(getBaseDirRequired())
                // The marker is written after the copy, so an exception during copying skips it
                // and is only logged.
                FileUtils.copyFolderContents(legacyDir, newDir)
                FileUtils.writeTextFile(File(getBaseDirRequired(), "migration.txt"), SystemUtils.getAndroidId(context))
                SystemUtils.logWithContext("Folder: ${legacyDir.name}")
                val allNewPaths = FileUtils.listFilesRecursive(newDir)

                // The counts cover everything now in the private folder, including the marker, not
                // just what this run copied.
                var copiedFolders = 0
                var copiedFiles = 0
                for (item in allNewPaths) {
                    if (item.isDirectory) {
                        copiedFolders++
                    } else {
                        copiedFiles++
                    }
                }
                SystemUtils.logWithContext("Migradas $copiedFolders carpetas, $copiedFiles archivos.", true, context)
            } catch (ex: Exception) {
                SystemUtils.logThrowable(ex)
            }
        }

        fun buildFieldFile(
            formId: String,
            fieldOrder: Int,
            filename: String,
        ): File {
            val currentFormFolder = getCompanyDir()
            // Splits at the first dot. "photo.jpg" with formId "F1" and fieldOrder 3 gives
            // "photo_F1-3.jpg", while "a.b.jpg" gives "a_F1-3.b.jpg". A name without a dot makes
            // substring throw.
            val extension = filename.substring(filename.indexOf("."))
            val newFilename = filename.substring(0, filename.indexOf("."))
            val bsFilename = "${newFilename}_${formId}-$fieldOrder$extension"
            return File(currentFormFolder, bsFilename)
        }

        fun newJpgFile(): File {
            val currentFormFolder = getCompanyDir()
            // Names have one-second resolution, so two calls within the same second return the
            // same file.
            val dateFormatted = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val bsFilename = "$dateFormatted.jpg"
            return File(currentFormFolder, bsFilename)
        }

        fun newJpgPath(): String {
            return "${getCompanyDir()}${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}.jpg"
        }

        fun newPngFile(): File {
            val currentFormFolder = getCompanyDir()
            val dateFormatted = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val bsFilename = "$dateFormatted.png"
            return File(currentFormFolder, bsFilename)
        }

        fun deleteUserFiles(user: User) {
            FileUtils.deleteRecursiveByPath(getUserDirPath(user))
        }

        fun saveUriToFile(context: Context, uri: Uri): String? {
            var bsPath: String? = null
            try {
                // The stream is opened before the size check, but only the small-file branch reads
                // it (copyStream closes it); the other branch closes it unread.
                val inputStream = context.contentResolver.openInputStream(uri)
                val fileSize = FileUtils.getFileSize(context, uri)
                if (fileSize > 2.5 * 1024 * 1024) {
                    inputStream?.close()
                    // Downscale large images before saving them as JPEG
                    val inputBitmap = loadBitmapFromUri(context, uri)
                    // The factor is 1/(2*sqrt(size/2621440)). A 10 MiB file gives sqrt(4)=2, so
                    // the factor is 1/4 = 0.25. Just above the 2.5 MiB threshold it is about 0.5.
                    var currentFactor = 1 / (sqrt(fileSize / 2621440.0) * 2)
                    val outputBitmap = scaleBitmap(inputBitmap, currentFactor)
                    bsPath = newJpgPath()
                    saveBitmapAsJpeg(outputBitmap, bsPath)
                } else {
                    val newFile = newJpgFile()
                    newFile.parentFile.mkdirs()
                    // If the resolver returned a null stream, the !! throws and the catch below
                    // runs, so the method returns null there as well.
                    if (!FileUtils.copyStream(inputStream!!, newFile)) {
                        return null
                    }
                    bsPath = newFile.path
                }
            } catch (ex: Exception) {
                SystemUtils.logThrowable(ex)
            }
            return bsPath
        }

        fun saveBase64File(formId: String, fieldOrder: Int, base64Data: String, filename: String): String {
            val extension = filename.substring(filename.indexOf("."))
            val newFilename = filename.substring(0, filename.indexOf("."))
            val bsFilename = "${newFilename}_${formId}-$fieldOrder$extension"
            val navFilePath = "${getCompanyDir()}${bsFilename}"
            val bsFile = File(navFilePath)
            try {
                bsFile.createNewFile()
                val bsWriter = FileOutputStream(bsFile)
                bsWriter.write(Base64.decode(base64Data, Base64.DEFAULT))
                bsWriter.flush()
                bsWriter.close()
            } catch (e: Exception) {
                SystemUtils.logWithThrowable("File write failed: ", e)
            }
            // Returns only the file name, not the full path, and returns it even when writing
            // failed.
            return bsFilename
        }

        init {
            baseDir = "${Environment.getExternalStorageDirectory().path}/form/"
        }
    }
}

/*
 * Gathers device identity, version and MIME helpers with a logger that writes only while a
 * debugger is attached, all held as members of a companion object. Every log entry point funnels
 * into writeLog. It walks the stack to find the first frame outside the logger, takes an app label
 * and a class name from that frame, and writes a timestamped Logcat line with an optional toast.
 * Device identity is found locally, preferring the IMEI, then a MAC address, then the Android ID.
 * It can also come from an ordered broadcast whose final receiver hands back an id and a type,
 * with the local lookup used when either is missing.
 */
package com.welrotix.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.jaredrummler.android.device.DeviceName as DeviceNameProvider
import java.io.OutputStream
import java.io.PrintStream
import java.net.NetworkInterface
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Splits on a regular expression, so callers must escape metacharacters such as the pipe.
 */
private fun String.splitPattern(pattern: String): List<String> = split(Regex(pattern))

private fun displayToast(message: String, context: Context) =
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()

private val Any.simpleNameOf: String
    get() = javaClass.simpleName

class SystemUtils {

    /**
     * A single-method interface, so Java and Kotlin callers can pass a lambda to receive the
     * asynchronous id result.
     */
    fun interface SystemIdCallback {
        fun onResult(idPair: Pair<String?, Int?>)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {

        /**
         * Runs as the final receiver of the ordered broadcast, so it sees the result extras left
         * by every receiver before it.
         */
        private class SystemIdReceiver(
            private val callback: (Pair<String?, Int?>) -> Unit
        ) : BroadcastReceiver() {
            @SuppressLint("NewApi")
            override fun onReceive(context: Context, intent: Intent) {
                // Passing true gives an empty bundle instead of null when no receiver set extras,
                // so missing keys simply become nulls.
                val extras = getResultExtras(true)
                val trackId = extras.getString("TrackDeviceId")
                // A missing or non-numeric type becomes null, so "abc" gives null while "3" gives
                // 3.
                val trackType = extras.getString("TrackDeviceType")?.toIntOrNull()
                callback(Pair(trackId, trackType))
            }
        }

        /* ===================== INTERNAL UTILS ===================== */

        private fun getCallerElements(): List<StackTraceElement> {
            val allElements = Thread.currentThread().stackTrace
            for (i in allElements.indices) {
                val el = allElements[i]
                val file = el.fileName
                val method = el.methodName

                // The i > 1 guard skips the frames for the stack-trace call and for this method.
                // Frames from this file and from the log helper names are also skipped, so the
                // first match is the code that asked to log.
                if (file != "SystemUtils.kt" &&
                    file != "SystemUtilitiesKt.kt" &&
                    method != "log" &&
                    method != "getCaller" &&
                    method != "log\$default" &&
                    i > 1
                ) {
                    // Returns the calling frame plus, when there is one, the frame that called it.
                    // An empty list sends writeLog into its catch branch.
                    val result = mutableListOf(el)
                    try {
                        allElements.getOrNull(i + 1)?.let { result.add(it) }
                    } catch (_: Exception) {}
                    return result
                }
            }
            return emptyList()
        }

        private fun resolveAppName(caller: StackTraceElement): String {
            var appName = caller.className
            val parts = appName.split(".")

            // Class names with one fixed prefix get a fixed label. Otherwise, when the second
            // dot-separated segment equals the expected one, the third segment is capitalized, so
            // x.<that segment>.task.Main gives Task. Any other name keeps the full class name.
            if (appName.startsWith("video.resources")) appName = "Track"
            else if (parts.size > 2 && parts[1] == "welrotix")
                appName = parts[2].capitalize()

            return appName
        }

        private fun getSimpleClassName(el: StackTraceElement): String {
            val full = el.className
            // Drops everything through the first dot, so com.a.Main becomes a.Main. A name without
            // dots comes back whole, because indexOf gives -1 and the substring starts at 0.
            return full.substring(full.indexOf(".") + 1)
        }

        /* ===================== NETWORKING ===================== */

        private fun getMacAddressOf(interfaceName: String): String {
            return try {
                // Each hardware byte becomes two uppercase hex digits joined by colons, so bytes
                // 0x0a and 0xff give 0A:FF. An absent interface, a null address or any exception
                // gives an empty string.
                NetworkInterface.getNetworkInterfaces().asSequence()
                    .firstOrNull { it.name == interfaceName }
                    ?.hardwareAddress
                    ?.joinToString(":") { "%02X".format(it) }
                    ?.uppercase()
                    ?: ""
            } catch (_: Exception) {
                ""
            }
        }

        /* ===================== LOGGING ===================== */

        private fun logByPriority(title: String, message: String, priority: Int) {
            // Maps Log priority constants to the matching call. DEBUG, ASSERT and unknown values
            // all log at debug level.
            when (priority) {
                Log.VERBOSE -> Log.v(title, message)
                Log.INFO -> Log.i(title, message)
                Log.WARN -> Log.w(title, message)
                Log.ERROR -> Log.e(title, message)
                else -> Log.d(title, message)
            }
        }

        @JvmOverloads
        fun logException(
            throwable: Throwable,
            showToast: Boolean = false,
            context: Context? = null
        ) {
            // No message is passed, so writeLog adds only the throwable's stack trace.
            writeLog(
                throwable = throwable,
                showToast = showToast,
                context = context
            )
        }

        /* ===================== DEVICE / SYSTEM ===================== */

        fun getAppVersionCode(context: Context, appCode: Int): Long {
            // Only four app codes map to packages. Any other code returns -1 without querying the
            // package manager.
            val packageName = when (appCode) {
                2 -> "com.welrotix.task"
                3 -> "com.welrotix.sign"
                8 -> "com.welrotix.form"
                9 -> "com.welrotix.annex"
                else -> return -1L
            }
            return getPackageVersionCode(context, packageName)
        }

        fun getVersion(context: Context, appCode: Int): Long = getAppVersionCode(context, appCode)

        fun getPackageVersionCode(context: Context, packageName: String): Long {
            // Returns 0 when the package cannot be read, for example when it is not installed.
            // From Android P the long version code is used, and older releases widen the int one.
            return try {
                val info = context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    info.longVersionCode
                else
                    @Suppress("DEPRECATION") info.versionCode.toLong()
            } catch (e: Exception) {
                logException(e)
                0L
            }
        }

        fun generateUuid(): String = UUID.randomUUID().toString()

        fun getAndroidId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        @SuppressLint("HardwareIds", "MissingPermission")
        fun getImei(context: Context): String {
            // The device id is attempted only below Android 10. Devices with no phone radio fall
            // through to the empty result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    if (tm.phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                        @Suppress("DEPRECATION")
                        return tm.deviceId
                    }
                } catch (e: Exception) {
                    logException(e)
                }
            } else {
                logWithContext("Android 10, IMEI no disponible")
            }
            // An empty string means no IMEI, and getSystemId treats it as absent.
            return ""
        }

        fun getSystemId(context: Context): Pair<String?, Int?> {
            val imei = getImei(context)
            val mac = getMacAddress()
            val androidId = getAndroidId(context)

            // Picks the first non-empty source and tags it with a type code: 1 for IMEI, 3 for
            // MAC, and 5 for the Android ID used as the last resort.
            return when {
                imei != "" -> Pair(imei, 1)
                mac != "" -> Pair(mac, 3)
                else -> Pair(androidId, 5)
            }
        }

        fun getMacAddress(): String {
            // Tries the wireless and then the wired interface names in order and stops at the
            // first one that yields an address, because the lazy sequence never probes the rest.
            return listOf(
                "wlan0","wlan1","wlan2","wlan3",
                "eth0","eth1","eth2","eth3"
            ).asSequence()
                .map { getMacAddressOf(it) }
                .firstOrNull { it.isNotEmpty() }
                ?: run {
                    logWithContext("Android 11, MAC no disponible")
                    ""
                }
        }

        fun getManufacturer(): String = Build.MANUFACTURER.uppercase(Locale.getDefault())

        /* ===================== MIME ===================== */

        fun getMimeType(extension: String): String? =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        fun getMimeTypesFromPattern(extensions: String): Array<String> {
            val extensionList = extensions.splitPattern("\\|")
            return getMimeTypes(extensionList.toTypedArray())
        }

        fun getMimeTypes(extensions: Array<String>): Array<String> =
            extensions.mapNotNull { getMimeType(it) }.toTypedArray()

        fun getDeviceName(context: Context): String {
            val manufacturer = getManufacturer()
            val originalErr = System.err
            // System.err is swapped for a discarding stream while the device-name library runs and
            // is restored afterwards, so the library's error output is suppressed.
            System.setErr(PrintStream(NullOutputStream()))

            val modelName = DeviceNameProvider.getDeviceName()
            // When the model starts with the manufacturer, the manufacturer and one following
            // character are dropped, so ABC and "ABC X1" give "X1". The check is case-sensitive
            // against the uppercased manufacturer.
            val deviceName =
                if (modelName.startsWith(manufacturer)) modelName.substring(manufacturer.length + 1)
                else modelName

            System.setErr(originalErr)
            return deviceName
        }

        /**
         * Discards every byte written to it.
         */
        private class NullOutputStream : OutputStream() {
            override fun write(b: Int) {}
        }

        fun getAndroidVersion(): String {
            // Known API levels map to release numbers and any other level shows as the raw number,
            // so API 33 gives Android 33.
            val version = when (Build.VERSION.SDK_INT) {
                21 -> "5.0"
                22 -> "5.1"
                23 -> "6.0"
                24 -> "7.0"
                25 -> "7.1"
                26 -> "8.0"
                27 -> "8.1"
                28 -> "9.0"
                29 -> "10.0"
                30 -> "11.0"
                31 -> "12.0"
                else -> Build.VERSION.SDK_INT.toString()
            }
            return "Android $version"
        }

        /* ===================== BROADCAST ===================== */

        fun requestSystemId(context: Context, callback: SystemIdCallback) {
            // The broadcast result is used only when both the id and the type are present.
            // Otherwise the local identity lookup answers.
            requestSystemIdBroadcast(context) { result ->
                if (result.first != null && result.second != null) {
                    callback.onResult(result)
                } else {
                    callback.onResult(getSystemId(context))
                }
            }
        }

        fun requestSystemIdBroadcast(context: Context, callback: (Pair<String?, Int?>) -> Unit) {
            // An ordered broadcast with no permission, handler or initial data, whose only extra
            // is the sender's package name. It starts with result code RESULT_OK, and the receiver
            // runs after all the others.
            context.sendOrderedBroadcast(
                Intent("video.resources.OrderedBroadcast").apply {
                    putExtra("PackageName", context.packageName)
                },
                null,
                SystemIdReceiver(callback),
                null,
                Activity.RESULT_OK,
                null,
                null
            )
        }

        /* ===================== LOG API ===================== */

        fun logDefault() = logWithContext()

        fun logMessage(message: String?) = logWithContext(message)

        fun logWithThrowable(text: String, throwable: Throwable) =
            writeLog(message = text, throwable = throwable)

        @JvmOverloads
        fun logWithContext(
            message: String? = null,
            showToast: Boolean = false,
            context: Context? = null
        ) = writeLog(
            message = message,
            showToast = showToast,
            context = context
        )

        fun logThrowable(throwable: Throwable) = logException(throwable)

        /* Names the callers use for the log calls above. */
        fun log(message: String?) = logMessage(message)
        fun logDebug(message: String?) = logMessage(message)
        fun logError(throwable: Throwable) = logException(throwable)
        fun logError(text: String, throwable: Throwable) = logWithThrowable(text, throwable)
        fun reportException(throwable: Throwable) = logException(throwable)
        fun logWithException(text: String, throwable: Throwable) = logWithThrowable(text, throwable)
        /**
         * WARN is passed explicitly, so the throwable does not raise the entry to ERROR.
         */
        fun logWarning(text: String, throwable: Throwable) = writeLog(text, throwable, priority = Log.WARN)
        fun warn(text: String, throwable: Throwable) = logWarning(text, throwable)
        fun w(text: String, throwable: Throwable) = logWarning(text, throwable)
        fun logMethodCall() = logDefault()
        fun logCall() = logDefault()
        /**
         * A fresh throwable captures the current stack, so the stack is printed the way an error's
         * would be.
         */
        fun logStackTrace() = writeLog(throwable = Throwable("Stack trace"))

        /** The parameters of the last link the login screen was opened with. */
        var lastParams: String? = null
            /**
             * Only saveLastParams changes it.
             */
            private set

        fun saveLastParams(params: String?) {
            lastParams = params
        }

        /* ===================== CORE LOGGER ===================== */

        @JvmOverloads
        fun writeLog(
            message: String? = null,
            throwable: Throwable? = null,
            showToast: Boolean = false,
            context: Context? = null,
            priority: Int = Log.DEBUG
        ) {
            // A toast needs a context, so asking for one without a context fails before anything
            // else happens.
            if (showToast && context == null)
                throw Exception("context null")

            // Nothing is logged unless a debugger is attached.
            if (!android.os.Debug.isDebuggerConnected()) return

            // With neither a message nor a throwable the entry reads Start. With only a throwable,
            // no message text is added.
            val msg = message ?: if (throwable == null) "Start" else null
            var logLine = Date().formatDateTime()

            var fullMessage = if (msg.isNullOrEmpty()) "" else " - $msg"
            var finalPriority = priority
            if (throwable != null) {
                fullMessage += "\n${Log.getStackTraceString(throwable)}"
                // Entries with a throwable at the default priority are raised to ERROR, while
                // explicit priorities stay as given.
                if (priority == Log.DEBUG) finalPriority = Log.ERROR
            }

            try {
                val callers = getCallerElements()
                // An empty caller list throws here, which sends control to the catch below.
                val caller = callers[0]
                val appName = resolveAppName(caller)
                val activityName = getSimpleClassName(caller)

                // With a second frame the line reads: timestamp [Outer.method (12)] - Class.method
                // (34) - message.
                if (callers.size == 2) {
                    val extra = callers[1]
                    logLine += " [${getSimpleClassName(extra)}.${extra.methodName} (${extra.lineNumber})]"
                }

                logLine +=
                    " - $activityName.${caller.methodName} (${caller.lineNumber})$fullMessage"

                if (showToast) displayToast("$activityName: $logLine", context!!)

                // The tag combines a fixed prefix with the resolved app label.
                logByPriority("3G $appName Log", logLine, finalPriority)
            } catch (e: Exception) {
                // The fallback tag uses the companion object's class name. The line gets the
                // message text appended, since logLine holds only what was built before the
                // failure.
                if (showToast) displayToast(logLine, context!!)
                logByPriority(
                    "3G Log ${this.simpleNameOf}",
                    logLine + fullMessage,
                    priority
                )
            }
        }
    }

}

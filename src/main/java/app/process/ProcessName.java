/*
 * Looks up the running process's name from the kernel's per-pid cmdline entry and keeps it in
 * static fields. A failed read leaves the name null, so later calls retry while the pid stays
 * cached.
 */
package app.process;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import com.google.android.gms.common.util.IOUtils;

import logging.Logger;

public class ProcessName {

    private static String cachedName;
    private static int cachedPid;

    // Reads the current process name from /proc/<pid>/cmdline once and caches it.
    public static String getProcessName() {
        if (cachedName == null) {
            if (cachedPid == 0)
                cachedPid = android.os.Process.myPid();
            cachedName = null;
            if (cachedPid > 0) {
                BufferedReader reader = null;
                StrictMode.ThreadPolicy savedPolicy;

                try {
                    String path;
                    String cmdline;

                    path = "/proc/" + cachedPid + "/cmdline";
                    // Only opening the file runs with disk reads allowed; the inner finally
                    // restores the saved policy before readLine.
                    savedPolicy = StrictMode.allowThreadDiskReads();
                    try {
                        reader = new BufferedReader(new FileReader(path));
                    } finally {
                        StrictMode.setThreadPolicy(savedPolicy);
                    }
                    cmdline = reader.readLine();
                    Logger.i(cmdline);
                    // trim removes characters up to U+0020, including the NUL bytes that cmdline
                    // places after each argument, so a trailing NUL does not end up in the name.
                    cachedName = cmdline.trim();
                } catch (IOException exception) {
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
        }
        return cachedName;
    }
}

/*
 * Checks that ProcessName reports the same name as the Linux /proc cmdline file of the running
 * JVM, after the shadow process id is set to the real pid.
 */
package app.process;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessNameTest {
    @Test
    public void readsTheNameFromTheProcessCommandLine() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        // String.trim strips every character up to U+0020, which includes the NUL bytes that end
        // the file's contents.
        String cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline")));

        assertEquals(cmdline.trim(), ProcessName.getProcessName());
    }
}

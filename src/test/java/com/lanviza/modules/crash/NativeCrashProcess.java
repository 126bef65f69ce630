/*
 * Installs the native crash handler with a delegate that writes each report to the file named by
 * the crash.report property, then crashes its own JVM on purpose.
 */
package com.lanviza.modules.crash;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Run by NativeCrashHandlerTest in a child JVM, which the crash ends; surefire's own pattern
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashProcess {

    public static class FileDelegate {
        public void didCrash(String info, String report) throws IOException {
            // FileWriter uses the default charset, which the parent fixes to UTF-8 with
            // -Dfile.encoding.
            try (FileWriter writer = new FileWriter(System.getProperty("crash.report"))) {
                writer.write(report);
            }
        }
    }

    @Test
    public void crash() throws IOException {
        NativeCrashHandler.loadNativeLibrary();
        // The second argument is the canonical form of the java.library.path value the parent
        // passes down.
        NativeCrashHandler.initializeCrashHandler(new FileDelegate(),
                new File(System.getProperty("java.library.path")).getCanonicalPath());
        // The parent expects this call to end the JVM with a non-zero exit status.
        NativeCrashHandler.crashIntentionally();
    }
}

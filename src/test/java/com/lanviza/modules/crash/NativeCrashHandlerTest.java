/*
 * Covers NativeCrashHandler from three sides: the return codes of setup and teardown, a real
 * native crash in a child JVM, and the tombstone parser. The child JVM's report is checked for an
 * Apple-style layout. The parser is fed a hand-written tombstone with several fields left out.
 */
package com.lanviza.modules.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {

    public static class Delegate {
        public Context appContext;
        public String report;

        public void didCrash(String info, String report) {
            this.report = report;
        }
    }

    @Test
    public void initializesOnceUntilDeinitialized() {
        // The native library must be loaded before any handler call that reaches native code.
        NativeCrashHandler.loadNativeLibrary();
        Delegate delegate = new Delegate();
        assertEquals(NativeCrashHandler.OK, NativeCrashHandler.initializeCrashHandler(delegate, "/nowhere"));
        // A second setup without teardown is refused with ALREADY_INITIALIZED.
        assertEquals(NativeCrashHandler.ALREADY_INITIALIZED, NativeCrashHandler.initializeCrashHandler(delegate, "/nowhere"));
        System.gc();
        NativeCrashHandler.deinitializeCrashHandler();
        assertFalse(NativeCrashHandler.deinitialize());
    }

    @Test
    public void nativeCrashReachesTheDelegateAsAnAppleStyleReport() throws Exception {
        // Deleted first so that a report left by an earlier run cannot make the test pass.
        File report = new File("target", "native-crash-report.txt");
        Files.deleteIfExists(report.toPath());
        // The crash ends the JVM, so NativeCrashProcess runs in a child JVM with the same class
        // path and library path. crash.report tells its delegate where to write, and the JVM's own
        // error log and console output go to separate files beside the report.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dfile.encoding=UTF-8",
                "-Dcrash.report=" + report, "-XX:ErrorFile=" + report + ".hs_err",
                "org.junit.runner.JUnitCore", NativeCrashProcess.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(report + ".log")).start();
        // Up to three minutes for the child to die; a non-zero exit shows it did not end normally.
        assertTrue(child.waitFor(3, TimeUnit.MINUTES));
        assertNotEquals(0, child.exitValue());
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Exception Type:  SIGSEGV"));
        // Stack frame line: frame number, library name, tabs, hex address and a symbol starting
        // with Java_com_lanviza.
        assertTrue(text, Pattern.compile("(?m)^\\d+\\tliblanviza-lib\\.so\\t+0x[0-9a-f]+\\tJava_com_lanviza").matcher(text).find());
        // Binary image line: address range, library name, one token, a 40-digit hex build id in
        // angle brackets and an absolute path.
        assertTrue(text, Pattern.compile("(?m)^0x[0-9a-f]+ - 0x[0-9a-f]+ liblanviza-lib\\.so \\S+ <[0-9a-f]{40}> /").matcher(text).find());
    }

    @Test
    public void parsesTombstonesWithMissingFields() {
        // The tombstone has no process line and no ABI line, so those fields must fall back to
        // placeholders.
        String tombstone = "Build fingerprint: 'vendor/device'\n"
                + "signal 7 (SIGBUS), code 2 (BUS_ADRERR), fault addr 0x10\n"
                + "    x0  0000000000000010  x1  0000000000000000\n"
                + "\n"
                + "backtrace:\n"
                + "    #00 pc 0000000000001234  /data/libfoo.so foo+8 0123456789abcdef0123456789abcdef01234567\n";
        Delegate delegate = new Delegate();
        delegate.appContext = RuntimeEnvironment.getApplication();
        // The delegate is set directly instead of through initializeCrashHandler, so this test
        // never loads the native library.
        NativeCrashHandler.delegate = delegate;
        NativeCrashHandler.reportNativeCrash("signal 7", tombstone);
        assertTrue(delegate.report.contains("Version:         1.0 (1)\n"));
        assertTrue(delegate.report.contains("Process:         <unknown>[<unknown>]\n"));
        assertTrue(delegate.report.contains("Code Type:       <UNKNOWN>\n"));
        assertTrue(delegate.report.contains("Exception Type:  SIGBUS\nException Codes: BUS_ADRERR\n"));
        // Each register is rewritten as "name:" with a 0x prefix on its value.
        assertTrue(delegate.report.contains("    x0:  0x0000000000000010  x1:  0x0000000000000000\n"));
        assertTrue(delegate.report.contains("0\tlibfoo.so\t\t\t\t0x0000000000001234\tfoo+8 (in libfoo.so)\n"));
        // With no load address in the tombstone, the pc serves as both the start and the end of
        // the image range.
        assertTrue(delegate.report.contains("0x0000000000001234 - 0x0000000000001234 libfoo.so <unknown> <0123456789abcdef0123456789abcdef01234567> /data/libfoo.so\n"));

        // Without an app context the version falls back to "?".
        delegate.appContext = null;
        NativeCrashHandler.reportNativeCrash("signal 7", tombstone);
        assertTrue(delegate.report.contains("Version:         ?\n"));
    }
}

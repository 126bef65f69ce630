/*
 * Loads a native crash-handling library and registers a delegate object with it. It turns a
 * tombstone text dump into a report laid out like an Apple crash log and hands that report to the
 * delegate. State is static and shared: loaded guards the library load, and delegate is read both
 * to deliver the report and to look up the app version. The expected order is loadNativeLibrary,
 * then initializeCrashHandler, whose result logInitializationResult can log. reportNativeCrash
 * normalizes the text with fixNativeBacktrace and builds the report in universalize, which pulls
 * each header field through a find helper that scans line by line and falls back to "<unknown>"
 * placeholders.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This class converts the Tombstone format (the WHOLE backtrace)
 * to the layout of an Apple Crash Report (iOS CrashLog).
 */
public class NativeCrashHandler {

    public static String TAG = "TESTFAIRYSDK";
    /**
     * Set only after System.loadLibrary returns, so a failed load leaves it false and a later call
     * tries again.
     */
    public static boolean loaded;
    /**
     * Read by reportNativeCrash and by findVersion. When it is null, the report is only logged and
     * the version becomes "?".
     */
    public static Object delegate;
    public static final int OK = 0;
    public static final int ALREADY_INITIALIZED = 1;
    public static final int ERROR_DURING_SIGNAL_HANDLER = 2;

    public static int initializeCrashHandler(Object delegate, String whiteListPrefix) {
        Log.v(TAG, "Native crash handler was initialized with delegate: " + delegate);

        // Stored whatever initialize returns, including ALREADY_INITIALIZED, so a second call
        // replaces the first delegate.
        NativeCrashHandler.delegate = delegate;

        return initialize(whiteListPrefix);
    }

    public static void deinitializeCrashHandler() {
        Log.v(TAG, "Native crash handler was deinitialized.");

        // Cleared before the native deinitialize. A reportNativeCrash call after this fails its
        // reflective lookup and only logs.
        NativeCrashHandler.delegate = null;

        deinitialize();
    }



    public static native int initialize(String whitelistPrefix);
    public static native boolean deinitialize();
    public static native void crashIntentionally();

    public static void loadNativeLibrary() {
        if (loaded) {
            return;
        }
        Log.d(TAG, "Loading native lib");
        // On Android this name maps to liblanviza-lib.so. An UnsatisfiedLinkError propagates and
        // leaves loaded false.
        System.loadLibrary("lanviza-lib");
        Log.d(TAG, "Loaded native lib");

        loaded = true;
    }

    public static void logInitializationResult(int result) {
        switch (result) {
            case OK:
                Log.i(TAG, "Native crash handler initialized.");
                break;
            case ERROR_DURING_SIGNAL_HANDLER:
                Log.e(TAG, "Native crash handler couldn't be initialized due to invalid signal handler.");
                break;
            case ALREADY_INITIALIZED:
                Log.w(TAG, "Native crash handler can't be initialized twice.");
                break;
        }
    }

    public static void reportNativeCrash(String info, String backtrace) {
        // The info text is passed as universalize's signal argument and ends up on the "Abort
        // message:" line.
        String atos = universalize(fixNativeBacktrace(backtrace), info);
        Log.v(TAG, "Crash occurred in native code: " + info + "\n" + atos);

        try {
            // getDeclaredMethod only finds a didCrash(String, String) declared on the delegate's
            // own class, not an inherited one. A null delegate, a missing method or an exception
            // thrown by didCrash is caught and only logged.
            Method m = delegate.getClass().getDeclaredMethod("didCrash", String.class, String.class);
            m.invoke(delegate, info, atos);
        } catch (Throwable t) {
            Log.v(TAG, "Throwable during reportNativeCrash", t);
        }
    }

    public static final class ProcessInfo {
        public final String identifier;
        public final String pid;
        public final String processName;

        public ProcessInfo(String pid, String tid, String processName, String identifier) {
            this.pid = pid;
            this.processName = processName;
            this.identifier = identifier;
        }
    }

    public static final class SignalInfo {
        public final String signal;
        public final String code;

        @SuppressWarnings("unused")
        public SignalInfo(String signal, String code, String addr) {
            this.signal = signal;
            this.code = code;
        }
    }

    /**
     * A letter is uppercased only at the start or after whitespace, and non-letters keep the flag
     * set. "samsung galaxy" gives "Samsung Galaxy", and "x -y" gives "X -Y". Null or empty input
     * is returned unchanged.
     */
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case sensitive. With manufacturer "Acme", model "Acme X1" gives "Acme X1",
        // while model "x1" gives "Acme x1", with the model part left uncapitalized.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static String getNowAsISO() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        return nowAsISO;
    }

    // Convert the NDK crash log to Apple styled crash log.
    public static String universalize(String backtrace, String signal) {
        StringBuilder b = new StringBuilder();

        // The same random id ends the incident identifier and forms the CrashReporter Key, which
        // ties the two lines together.
        String randIdentifier = UUID.randomUUID().toString();
        String nowAsISO = getNowAsISO();
        String buildFingerprint = findFingerPrint(backtrace);
        String buildRevision = findRevision(backtrace);
        String abi = findABI(backtrace);
        ProcessInfo processInfo = findProcessInfo(backtrace);
        SignalInfo signalInfo = findSignalInfo(backtrace);
        String registers = findRegisters(backtrace);
        String nativeBacktrace = findBacktrace(backtrace);
        String applicationVersion = findVersion();
        String androidVersion = "Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        String vendorOs = System.getProperty("os.version");

        b.append("Incident Identifier: " + buildFingerprint + "-" + buildRevision + "-" + randIdentifier + "\n");
        b.append("CrashReporter Key:   " + randIdentifier + "\n");
        b.append("Hardware Model:      Android " + getDeviceName() + "\n");
        b.append("Process:         " + processInfo.processName + "[" + processInfo.pid + "]\n");
        b.append("Identifier:      " + processInfo.identifier + "\n");
        b.append("Version:         " + applicationVersion + "\n");
        b.append("Code Type:       " + abi.toUpperCase(Locale.ENGLISH) + "\n");
        b.append("Parent Process:  ??? [1]\n");
        b.append("\n");
        b.append("Date/Time:       " + nowAsISO + "\n");
        b.append("OS Version:      " + androidVersion + " - Vendor OS: " + vendorOs + "\n");
        b.append("Report Version:  ?" + "\n");
        b.append("\n");
        b.append("Exception Type:  " + signalInfo.signal + "\n");
        b.append("Exception Codes: " + signalInfo.code + "\n");
        b.append("Crashed Thread:  ?" + "\n");
        b.append("\n");

        b.append("Thread ? Crashed:" + "\n");

        int frameNum = 0;
        // All four maps are keyed by the binary path in parts[4]. An id is recorded only when the
        // frame line ends in a 40-character token, and only those paths appear under Binary
        // Images.
        HashMap<String, String> binaryUuids = new HashMap<String, String>();
        HashMap<String, String> fromAddresses = new HashMap<String, String>();
        HashMap<String, String> toAddresses = new HashMap<String, String>();
        HashMap<String, String> libnames = new HashMap<String, String>();
        for (String line : nativeBacktrace.split("\n")) {
            try {
                // Trimmed and split on single spaces, "#00 pc 0001a2b3  /system/lib/libc.so
                // (abort+52)" yields the hex offset in parts[2], an empty parts[3] from the double
                // space, and the path in parts[4].
                String[] parts = line.trim().split(" ");
                if (parts[parts.length-1].length() == 40) {
                    binaryUuids.put(parts[4], parts[parts.length-1]);
                }
                String[] nameParts = parts[4].split("/");
                long addr = Long.valueOf(parts[2], 16);
                // Check the fromAddress for the specific binary!!!
                String currentFrom = fromAddresses.get(parts[4]);
                // fromAddresses keeps the lowest address per binary and toAddresses the highest,
                // so frames at 0x1a00 and 0x0f00 give 0x0f00 - 0x1a00. substring(2) strips the
                // stored "0x" before parsing.
                if (currentFrom != null && Long.valueOf(currentFrom.substring(2), 16) < addr) {
                    // Found path, but its lower address
                } else {
                    fromAddresses.put(parts[4], "0x" + parts[2]);
                }
                String currentTo = toAddresses.get(parts[4]);
                if (currentTo != null && Long.valueOf(currentTo.substring(2), 16) > addr) {
                    // Found path, but its higher address
                } else {
                    toAddresses.put(parts[4], "0x" + parts[2]);
                }


                libnames.put(parts[4], nameParts[nameParts.length-1]);

                b.append(frameNum + "\t");
                b.append(nameParts[nameParts.length-1]);

                int numTabsAdded = 0;
                // Max. 5 tabs
                while (numTabsAdded < 5 - nameParts[nameParts.length-1].length() / 8) {
                    b.append("\t");
                    numTabsAdded++;
                }

                b.append("0x" + parts[2] + "\t");

                // Copies tokens from index 5 up to, but not including, the last token.
                for (int i = 5; i < parts.length - 1; i++) {
                    b.append(parts[i] + " ");
                }

                b.append("(in " + nameParts[nameParts.length-1] + ")\n");
            } catch (Throwable t) {
                b.append(frameNum + "   " + "?" + "\n");
            }
            frameNum++;
        }

        b.append("\n");

        b.append("Thread ? crashed with " + abi.toUpperCase(Locale.ENGLISH) + " Thread State:" + "\n");

        b.append(registers);

        b.append("\n" + "\n");

        b.append("Binary Images:" + "\n");
        // Iterates in HashMap order, so images are not sorted by address. A path whose address
        // never parsed has neither bound and is skipped.
        for (String path : binaryUuids.keySet()) {
            String uuid = binaryUuids.get(path);
            String fromAddress = fromAddresses.get(path);
            String toAddress = toAddresses.get(path);
            if (fromAddress == null) {
                fromAddress = toAddress;
            }
            if (toAddress == null) {
                toAddress = fromAddress;
            }
            if (fromAddress != null && toAddress != null) {
                b.append(fromAddress + " - " + toAddress + " " + libnames.get(path) + " " + abi + " <" + uuid + "> " + path + "\n");
            }
        }

        b.append("\n" + "\n" + "\n");
        // The raw dump is appended below the report. Each line containing "signal" is followed by
        // an Abort message line that carries the caller's info text.
        for (String line : backtrace.split("\n")) {
            if (line.contains("signal")) {
                b.append(line + "\n");
                b.append("Abort message: " + signal + "\n");
            } else if (line.trim().startsWith("#")) {
                String[] parts = line.split(" ");
                String lastPart = parts[parts.length-1];
                boolean replaced = false;
                // The 40-character token is checked as five 8-digit hex chunks, because the whole
                // value does not fit in a long. If all five parse, every occurrence of the token
                // is removed from the line; otherwise the line is kept as it is.
                if (lastPart.length() == 40) {
                    try {
                        Long.valueOf(lastPart.substring(0, 8), 16);
                        Long.valueOf(lastPart.substring(8, 16), 16);
                        Long.valueOf(lastPart.substring(16, 24), 16);
                        Long.valueOf(lastPart.substring(24, 32), 16);
                        Long.valueOf(lastPart.substring(32, 40), 16);
                        b.append(line.replace(lastPart, ""));
                        b.append('\n');
                        replaced = true;
                    } catch (NumberFormatException e) {
                        replaced = false;
                    }
                }
                if (!replaced) {
                    b.append(line + "\n");
                }
            } else {
                b.append(line + "\n");
            }
        }


        return b.toString();
    }

    /**
     * Returns the first line that contains needle, with single quotes removed, or defaultValue.
     * Each caller's default contains its own marker, so splitting on it still gives a second part.
     * "Revision: '0'" becomes "Revision: 0", and findRevision returns "0".
     */
    public static String findLineContaining(String haystack, String needle, String defaultValue) {

        String[] lines = haystack.split("\n");

        for (String line : lines) {
            if (line.contains(needle)) {
                return line.replace("'", "");
            }
        }
        return defaultValue;
    }

    public static String findRevision(String data) {
        String revisionLine = findLineContaining(data, "Revision:", "Revision: <unknown>");
        String[] parts = revisionLine.split("Revision:");
        String revisionNumber = parts[1].trim();
        return revisionNumber;
    }

    public static String findBacktrace(String data) {

        StringBuilder backtraceStringBuilder = new StringBuilder();

        String[] lines = data.split("\n");
        // The counter ends one past the "backtrace:" line, so copying starts on the next line.
        // Without such a line it reaches lines.length and the result is "".
        int firstBacktraceLine = 0;
        for (String line : lines) {
            firstBacktraceLine++;
            if (line.contains("backtrace:")) {
                break;
            }
        }
        if (firstBacktraceLine > 0) {
            for (int i = firstBacktraceLine; i < lines.length; i++) {
                backtraceStringBuilder.append(lines[i]);
                backtraceStringBuilder.append("\n");
            }
            return backtraceStringBuilder.toString();
        } else {
            return "";
        }
    }

    public static String findABI(String data) {
        String abiLine = findLineContaining(data, "ABI:", "ABI: <unknown>");

        String[] parts = abiLine.split("ABI:");
        String abi = parts[1].trim();
        return abi;
    }

    public static String findFingerPrint(String data) {
        String fingerPrintLine = findLineContaining(data, "Build fingerprint:", "Build fingerprint: <unknown>");
        String[] parts = fingerPrintLine.split("Build fingerprint:");
        String fingerPrint = parts[1].trim();
        return fingerPrint;
    }

    public static SignalInfo findSignalInfo(String data) {
        String signal = "<unknown>";
        String code = "<unknown>";
        String addr = "<unknown>";

        try {
            String signal_line = findLineContaining(data, "signal ", "signal <unknown> (<unknown>), code <unknown> (<unknown>), fault addr <unknown>");
            String code_line = findLineContaining(data, "code ", "signal <unknown> (<unknown>), code <unknown> (<unknown>), fault addr <unknown>");
            String addr_line = findLineContaining(data, "fault addr ", "signal <unknown> (<unknown>), code <unknown> (<unknown>), fault addr <unknown>");

            try {
                // For "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0", the second word
                // after "signal " is "(SIGSEGV),". Stripping "(" and ")," leaves "SIGSEGV", and
                // code is read the same way as "SEGV_MAPERR". A field keeps "<unknown>" if its
                // line has too few parts.
                signal = signal_line.split("signal ")[1].split(" ")[1].replace("(", "").replace("),", "").trim();
            } catch (NullPointerException npe) { } catch (IndexOutOfBoundsException ioobe) { }

            try {
                code = code_line.split("code ")[1].split(" ")[1].replace("(", "").replace("),", "").trim();
            } catch (NullPointerException npe) { } catch (IndexOutOfBoundsException ioobe) { }

            try {
                addr = addr_line.split("fault addr ")[1].trim();
            } catch (NullPointerException npe) { } catch (IndexOutOfBoundsException ioobe) { }
        } catch (Throwable t) {

        }

        return new SignalInfo(signal, code, addr);
    }

    public static ProcessInfo findProcessInfo(String data) {
        final String processDefault = "<unknown>";

        String pid = processDefault;
        String tid  = processDefault;
        String name  = processDefault;
        String identifier  = processDefault;

        try {

                // Each search takes the first line with its marker, so the fields may come from
                // different lines. "pid: 1234, tid: 1250, name: worker  >>> com.example.app <<<"
                // gives pid "1234", tid "1250", name "worker" (the text before " >>> ", trimmed)
                // and identifier "com.example.app".
                String pidLine = findLineContaining(data, "pid:", "pid: <unknown>, tid: <unknown>, name: <unknown>  >>> <unknown> <<<");
                String tidLine = findLineContaining(data, "tid:", "pid: <unknown>, tid: <unknown>, name: <unknown>  >>> <unknown> <<<");
                String nameLine = findLineContaining(data, "name:", "pid: <unknown>, tid: <unknown>, name: <unknown>  >>> <unknown> <<<");
                String identifierLine = findLineContaining(data, " >>> ", "pid: <unknown>, tid: <unknown>, name: <unknown>  >>> <unknown> <<<");

                try {
                    pid = pidLine.split("pid: ")[1].split(",")[0].trim();
                } catch (NullPointerException npe) {
                    pid = processDefault;
                } catch (IndexOutOfBoundsException ioobe) {
                    pid = processDefault;
                }
                try {
                    tid = tidLine.split("tid: ")[1].split(",")[0].trim();
                } catch (NullPointerException npe) {
                    tid = processDefault;
                } catch (IndexOutOfBoundsException ioobe) {
                    tid = processDefault;
                }
                try {
                    name = nameLine.split("name: ")[1].split(" >>> ")[0].trim();
                } catch (NullPointerException npe) {
                    name = processDefault;
                } catch (IndexOutOfBoundsException ioobe) {
                    name = processDefault;
                }
                try {
                    identifier = identifierLine.split(">>> ")[1].split(" <<<")[0].trim();
                } catch (NullPointerException npe) {
                } catch (IndexOutOfBoundsException ioobe) {
                }


        } catch (Throwable t) {

        }
        return new ProcessInfo(pid, tid, name, identifier);
    }

    public static String findRegisters(String data) {
        String[] lines = data.split("\n");

        // firstRegisterLine ends one past the "fault addr" line. firstStackLine ends one short of
        // the line just above "backtrace:", so that line is excluded. Without a "backtrace:" line,
        // the registers run to the end of the text.
        int firstRegisterLine = 0;
        for (String line : lines) {
            firstRegisterLine++;
            if (line.contains("fault addr")) {
                break;
            }
        }
        int firstStackLine = 0;
        for (String line : lines) {
            if (line.contains("backtrace:")) {
                firstStackLine--;
                break;
            }
            firstStackLine++;
        }
        if (firstRegisterLine > 0 && firstStackLine > 0) {
            StringBuilder registerStringBuilder = new StringBuilder();
            for (int i = firstRegisterLine; i < firstStackLine; i++) {

                // Put a colon after register names and prefix hex values with 0x
                String lineWithRegisters = lines[i];
                for (String part : lines[i].split(" ")) {
                    // Tokens of 2 to 7 characters get a colon, and tokens of 8, 16, 32 or 64
                    // characters get a "0x" prefix. "    r0 00000000  r1 12345678" becomes "
                    // r0: 0x00000000  r1: 0x12345678". Empty tokens from repeated spaces match
                    // neither branch.
                    if (part.length() < 8 && part.length() > 1 && part.charAt(0) != ' ') {
                        lineWithRegisters = lineWithRegisters.replace(part + " ", part + ": ");
                    } else if (part.length() == 8 || part.length() == 16 || part.length() == 32 || part.length() == 64) {
                        lineWithRegisters = lineWithRegisters.replaceFirst(" " + part, " 0x" + part);
                    }
                }
                registerStringBuilder.append(lineWithRegisters);
                registerStringBuilder.append("\n");
            }
            return registerStringBuilder.toString();
        } else {
            return "";
        }
    }

    public static String findVersion() {
        String version = "?";

        try {
            // The field must be declared on the delegate's own class and hold a Context, and its
            // accessibility is restored after the read. Any failure leaves "?".
            Field f = delegate.getClass().getDeclaredField("appContext");
            final boolean oldAccessible = f.isAccessible();
            f.setAccessible(true);

            Context context = (Context) f.get(delegate);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28 on; older releases read the int versionCode.
            // Either way the result looks like "1.2 (34)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version = packageInfo.versionName + " (" + packageInfo.getLongVersionCode() + ")";
            } else {
                version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            }

            f.setAccessible(oldAccessible);
        } catch (Throwable t) {

        }

        return version;
    }


    // Copies lines up to and including the "backtrace:" line, then the collected lines after it
    public static String fixNativeBacktrace(String backtrace) {


        StringBuilder returnStringBuilder = new StringBuilder();
        LinkedList<String> pendingLines = new LinkedList<String>();
        boolean storing = false;

        for (String line : backtrace.split("\n")) {
            // A second "backtrace:" line met while storing is written at once, ahead of the lines
            // stored before it.
            if (line.endsWith("backtrace:")) {
                storing = true;
                returnStringBuilder.append(line);
                returnStringBuilder.append('\n');
            } else if (storing) {
                pendingLines.add(line);
            } else {
                returnStringBuilder.append(line);
                returnStringBuilder.append('\n');
            }
        }

        // Lines are taken from the head of the list, so they keep their input order. Every output
        // line ends with '\n', and split has already dropped any trailing empty lines.
        int size = pendingLines.size();
        for (int i = 0; i < size; i++) {
            returnStringBuilder.append(pendingLines.remove(0));
            returnStringBuilder.append('\n');
        }

        return returnStringBuilder.toString();
    }
}

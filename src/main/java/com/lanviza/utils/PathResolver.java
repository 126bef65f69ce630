package com.lanviza.utils;

import java.io.File;

public class PathResolver {

    // Relative names resolve under java.io.tmpdir, which Android sets to the app's cache directory.
    public static String resolve(String name) {
        File file = new File(name);
        // An absolute name is returned exactly as given, not normalized.
        if (file.isAbsolute()) {
            return name;
        }
        return new File(System.getProperty("java.io.tmpdir"), name).getPath();
    }
}

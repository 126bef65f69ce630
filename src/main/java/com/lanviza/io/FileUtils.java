/*
 * Reads a file whole as raw bytes, as UTF-8 text or as one Java-serialized object. It writes
 * bytes, UTF-8 text or a serialized string map, and deletes single files or whole directory trees.
 * The try-prefixed writers wrap the private writers and turn an IOException into a false result.
 * writeBytes passes its name through PathResolver first. delete and deleteRecursively call each
 * other, so a tree is removed from the bottom up.
 */
package com.lanviza.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

import com.lanviza.utils.PathResolver;

public class FileUtils {

    public static String readTextFile(String filename) throws IOException {
        final File file = new File(filename);
        return readText(file);
    }

    /**
     * Expects the file to start with one serialized object, such as the map writeMapToFile stores;
     * the caller must cast the result.
     */
    public static Object readObject2(String filename) throws IOException, ClassNotFoundException {
        try (FileInputStream in = new FileInputStream(filename);
             ObjectInputStream stream= new ObjectInputStream(in)) {
            return stream.readObject();
        }
    }

    public static String readText(final File file) throws IOException {
        final byte[] encoded = readBytes(file);
        return new String(encoded, "UTF-8");
    }

    public static byte[] readBytes(File file) throws IOException {
        // The buffer is sized once, from the length reported before the file is opened. Bytes
        // appended later are not read, and if the file shrinks the tail stays zero. An empty file
        // gives an empty array.
        byte[] b = new byte[(int) file.length()];
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            int i = 0;
            int l;
            // read may return fewer bytes than asked for, so the offset advances until the buffer
            // is full; -1 at end of file ends the loop.
            while(i < b.length && (l = fileInputStream.read(b, i, b.length - i)) > 0){
                i += l;
            }
        }
        return b;
    }

    public static void deleteQuietly(File file) {
        // Catching Throwable also swallows the NullPointerException that a null file raises at
        // exists() inside delete.
        try { FileUtils.delete(file); } catch (Throwable t) {}
    }

    public static void writeBytes(String name, byte[] data) throws IOException {

        writeBytesToFile(new File(PathResolver.resolve(name)), data);
    }

    private static void writeBytesToFile(File f, byte[] data) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(data);
            fos.flush();
        }
    }

    public static boolean tryWriteBytes(File f, byte[] data) {
        try {
            writeBytesToFile(f, data);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    public static boolean tryWriteText(File f, String text) {
        try {
            writeTextToFile(f, text);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    public static boolean tryWriteMap(File f, Map<String,String> data) {
        try {
            writeMapToFile(f, data);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            // Each child goes through delete(), so nested directories are removed depth first
            // before their parent.
            // listFiles() gives null when the directory can't be listed; then only the delete
            // below is tried.
            File[] children = f.listFiles();
            for (File d : children == null ? new File[0] : children) {
                delete(d);
            }
            f.delete();
        }
    }

    private static void writeTextToFile(File f, String text) throws IOException {
        // Text is written as UTF-8, the charset readText decodes.
        try (FileOutputStream fos = new FileOutputStream(f);
             OutputStreamWriter sw = new OutputStreamWriter(fos, "UTF-8");
             BufferedWriter bw = new BufferedWriter(sw)) {
            bw.write(text);
        }
    }

    private static void writeMapToFile(File f, Map<String,String> data) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(data);
            oos.flush();
        }
    }

    public static void delete(File file) {
        // A missing path is a no-op. Directories take the recursive route because File.delete
        // fails on a directory that still has entries.
        if (!file.exists()) return;
        if (file.isDirectory()) {
            deleteRecursively(file);
        } else {
            file.delete();
        }
    }

}

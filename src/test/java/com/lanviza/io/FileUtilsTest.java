/*
 * Exercises FileUtils against real files: a relative name lands under java.io.tmpdir while an
 * absolute path is used as given. It also checks that text round-trips non-ASCII characters and
 * that a serialized map reads back without leaving the file open. Finally, the try-methods must
 * return false when the parent folder is missing, and delete must remove a whole directory tree.
 */
package com.lanviza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesReadsAndDeletesFiles() throws Exception {
        // nanoTime keeps the name unique in the shared temp directory, which TemporaryFolder does
        // not clean, so the test deletes the file itself.
        String name = "lanviza-" + System.nanoTime() + ".bin";
        FileUtils.writeBytes(name, new byte[] {1, 2, 3});
        // The expected location is built the same way PathResolver.resolve builds it for a
        // relative name.
        File resolved = new File(System.getProperty("java.io.tmpdir"), name);
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.readBytes(resolved));
        FileUtils.delete(resolved);
        File absolute = new File(folder.getRoot(), "absolute.bin");
        FileUtils.writeBytes(absolute.getPath(), new byte[] {4});
        assertArrayEquals(new byte[] {4}, FileUtils.readBytes(absolute));

        File text = new File(folder.getRoot(), "text.txt");
        assertTrue(FileUtils.tryWriteText(text, "Grüße °C"));
        assertEquals("Grüße °C", FileUtils.readTextFile(text.getPath()));

        File map = new File(folder.getRoot(), "map.ser");
        assertTrue(FileUtils.tryWriteMap(map, Collections.singletonMap("key", "value")));
        assertEquals("value", ((Map<?, ?>) FileUtils.readObject2(map.getPath())).get("key"));
        // Counts descriptors in /proc/self/fd that point at the map file; 0 means the read and
        // write streams were closed.
        assertEquals(0, openHandles(map));

        // The parent folder "missing" does not exist, so both writes must fail.
        File missing = new File(folder.getRoot(), "missing/file");
        assertFalse(FileUtils.tryWriteBytes(missing, new byte[] {1}));
        assertFalse(FileUtils.tryWriteText(missing, "x"));

        File tree = new File(folder.getRoot(), "a/b/c");
        assertTrue(tree.mkdirs());
        assertTrue(FileUtils.tryWriteBytes(new File(tree, "leaf"), new byte[] {1}));
        // Deleting "a" must also remove b, c and the leaf file inside them.
        FileUtils.delete(new File(folder.getRoot(), "a"));
        assertFalse(new File(folder.getRoot(), "a").exists());
    }

    private static long openHandles(File file) throws IOException {
        // Canonical form so it matches the resolved targets of the descriptor links; this only
        // works where /proc exists.
        Path target = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    // A descriptor that closes or cannot be read while the list is walked is
                    // simply not counted.
                    return false;
                }
            }).count();
        }
    }
}

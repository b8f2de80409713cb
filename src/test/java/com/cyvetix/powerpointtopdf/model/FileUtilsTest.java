/*
 * Checks FileUtils' static helpers on the plain JVM, without Robolectric. It covers grouping files
 * under directory headers and recursive collection from a temporary folder, once for images only
 * and once for all files. It also covers byte counts formatted with units. rows() writes a header
 * as its name in brackets, so grouping and order compare as one list.
 */
package com.cyvetix.powerpointtopdf.model;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static FileItem file(String directory, String name) {
        FileItem item = new FileItem();
        item.setDirectoryPath(directory);
        item.setName(name);
        return item;
    }

    private static List<String> rows(List<FileItem> items) {
        List<String> rows = new ArrayList<>();
        for (FileItem item : items) {
            rows.add(item.isDirectory() ? "[" + item.getName() + "]" : item.getName());
        }
        return rows;
    }

    @Test
    public void groupByDirectoryPutsEachFolderHeaderBeforeItsFiles() {
        ArrayList<FileItem> files = new ArrayList<>();
        files.add(file("/sd/Pictures", "a.jpg"));
        files.add(file("/sd/Scans", "b.jpg"));
        files.add(file("/sd/Pictures", "c.png"));

        ArrayList<FileItem> grouped = FileUtils.groupByDirectory(files);

        // Headers appear in the order their directory first occurs, and later files of the same
        // directory move up under that header. c.png follows a.jpg even though b.jpg came between
        // them. Each header carries the bare folder name and the full directory path.
        assertEquals(List.of("[Pictures]", "a.jpg", "c.png", "[Scans]", "b.jpg"), rows(grouped));
        assertEquals("/sd/Pictures", grouped.get(0).getDirectoryPath());
    }

    @Test
    public void collectFilesKeepsImagesAndCollectAllFilesEverything() throws Exception {
        folder.newFile("a.JPG");
        folder.newFile("notes.txt");
        folder.newFolder("sub");
        folder.newFile("sub/b.png");

        ArrayList<FileItem> images = new ArrayList<>();
        FileUtils.collectFiles(folder.getRoot(), images);
        ArrayList<FileItem> all = new ArrayList<>();
        FileUtils.collectAllFiles(folder.getRoot(), all);

        // collectFiles keeps a.JPG and b.png and drops notes.txt, so the extension match ignores
        // case while the stored type is lower case. Neither list has a row for the sub folder
        // itself, and root files are expected before those in sub.
        assertEquals(List.of("a.JPG", "b.png"), rows(images));
        assertEquals("jpg", images.get(0).getType());
        assertEquals(new File(folder.getRoot(), "sub").getPath(), images.get(1).getDirectoryPath());
        assertEquals(List.of("a.JPG", "notes.txt", "b.png"), rows(all));
    }

    @Test
    public void formatFileSizeUsesTheLargestFittingUnit() {
        // 512 stays in bytes. 1536 / 1024 gives 1.5 KB, 1258291 / 1048576 is about 1.19, shown as
        // 1.2 MB, and the argument is a long so that 2 GB fits.
        assertEquals("512 B", FileUtils.formatFileSize(512));
        assertEquals("1.5 KB", FileUtils.formatFileSize(1536));
        assertEquals("1.2 MB", FileUtils.formatFileSize(1258291));
        assertEquals("2.0 GB", FileUtils.formatFileSize(2L * 1024 * 1024 * 1024));
    }
}

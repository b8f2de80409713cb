/*
 * A plain row bean for the chooser. For a file, directoryPath is its folder. For a header,
 * directory is true and name is the folder's last path part. size is formatted text such as 1.5
 * KB, and type is the lower-cased text after the last dot.
 */
package com.cyvetix.powerpointtopdf.model;

/**
 * A row of the file chooser: a file, or the header of the folder whose files follow it.
 */
public class FileItem {
    private String name;
    private String directoryPath;
    private String size;
    private String type;
    private boolean directory;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }
}

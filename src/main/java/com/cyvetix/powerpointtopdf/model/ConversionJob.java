/*
 * A serializable bean that DocumentStore writes to disk inside its lists, and that MimeHelper,
 * PdfDeliveryTask and the list screen read and fill. Records carry filePath and extension. A
 * finished entry built by PdfDeliveryTask copies the record's id and name, takes its filePath as
 * sourcePath and its extension as format, and gets outputPath once MimeHelper has copied it to
 * Downloads.
 */
package com.cyvetix.powerpointtopdf.model;

import java.io.Serializable;

/**
 * One conversion: a queued input, a record of its PDF, or a finished entry waiting for download.
 * State numbers: 2 running, 4 downloaded, 5 creation failed, 9 download failed.
 */
public class ConversionJob implements Serializable {
    /**
     * Kept fixed so files DocumentStore has already written still deserialize after compatible
     * field changes. A mismatch would throw an IOException, and read would then fall back to empty
     * lists.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The one id behind both getRecordId and getJobId. DocumentStore matches entries on it with
     * Objects.equals, so two null ids count as a match.
     */
    private String id;
    private String fileName;
    private String filePath;
    private String fileSize;
    /**
     * Free text; getProcessedFiles and getFinishedFiles in DocumentStore treat only an exact
     * PROCESSED as ready.
     */
    private String status;
    /**
     * Holds the numeric codes listed above; getRunningFiles filters on 2 and getFailedFiles on 5
     * or 9.
     */
    private int state;
    private int type;
    private String date;
    private String extension;
    private String conversionType;
    private long timestamp;
    private String source;
    /**
     * For a finished entry, this is the file copied to Downloads and the file that
     * DocumentStore.deleteFile removes.
     */
    private String sourcePath;
    private String outputPath;
    /**
     * An extension without a dot; it names the Downloads copy and picks its MIME type.
     */
    private String format;

    public void setUniqueId(String id) {
        this.id = id;
    }

    public String getRecordId() {
        return id;
    }

    public String getJobId() {
        return id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setConversionType(String conversionType) {
        this.conversionType = conversionType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}

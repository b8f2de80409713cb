/*
 * Keeps an outer list of four ConversionJob lists, indexed by the constants below, as one
 * serialized object. Each public change runs read, modify and write inside a synchronized method
 * on the single instance. Helpers such as replace, remove and add each do a full read and write,
 * so compound moves cost several file writes. getInstance rebuilds the instance when a different
 * application context is passed.
 */
package com.cyvetix.powerpointtopdf.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The conversion records, kept as one serialized file in the app's private storage: the queue of
 * inputs, the records of created PDFs, the finished entries waiting for download and the history.
 * Every call reads the file and every change writes it, so callers get copies and a restart loses
 * nothing.
 */
public class DocumentStore {
    /**
     * These index into the outer list. read builds HISTORY + 1 = 4 empty lists, so a new list
     * needs an index above HISTORY or a change to that loop.
     */
    private static final int QUEUE = 0;
    private static final int RECORDS = 1;
    private static final int FINISHED = 2;
    private static final int HISTORY = 3;

    private static DocumentStore instance;

    private final Context context;
    private final File file;

    /**
     * Package-private, so code outside this package goes through getInstance. The file sits in the
     * app's files directory under the name document_store.
     */
    DocumentStore(Context context) {
        this.context = context.getApplicationContext();
        this.file = new File(this.context.getFilesDir(), "document_store");
    }

    public static synchronized DocumentStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DocumentStore(context);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ArrayList<ConversionJob>> read() {
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (ArrayList<ArrayList<ConversionJob>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.e("DocumentStore", "unreadable store", e);
            }
        }
        ArrayList<ArrayList<ConversionJob>> lists = new ArrayList<>();
        for (int i = 0; i <= HISTORY; i++) {
            lists.add(new ArrayList<ConversionJob>());
        }
        return lists;
    }

    private void write(ArrayList<ArrayList<ConversionJob>> lists) {
        // FileOutputStream truncates the file first. A failure is only logged, so callers cannot
        // tell that the change was not saved.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(lists);
        } catch (IOException e) {
            Log.e("DocumentStore", "store not written", e);
        }
    }

    /**
     * Returns a freshly deserialized list, so edits to it reach disk only through replace or a
     * full write.
     */
    private ArrayList<ConversionJob> list(int which) {
        return read().get(which);
    }

    /** Replaces the entry of the given list that has job's id, if there is one. */
    private synchronized void replace(int which, ConversionJob job) {
        ArrayList<ArrayList<ConversionJob>> lists = read();
        ArrayList<ConversionJob> jobs = lists.get(which);
        for (int i = 0; i < jobs.size(); i++) {
            if (Objects.equals(jobs.get(i).getJobId(), job.getJobId())) {
                jobs.set(i, job);
                write(lists);
                return;
            }
        }
    }

    /** Removes the entries of the given list that have job's id and returns them. */
    private synchronized ArrayList<ConversionJob> remove(int which, ConversionJob job) {
        ArrayList<ArrayList<ConversionJob>> lists = read();
        ArrayList<ConversionJob> removed = new ArrayList<>();
        for (ConversionJob entry : lists.get(which)) {
            if (Objects.equals(entry.getJobId(), job.getJobId())) {
                removed.add(entry);
            }
        }
        lists.get(which).removeAll(removed);
        write(lists);
        return removed;
    }

    private synchronized void add(int which, ConversionJob job) {
        ArrayList<ArrayList<ConversionJob>> lists = read();
        lists.get(which).add(job);
        write(lists);
    }

    /** The stored record with the given id, or null. */
    private ConversionJob findRecord(String id) {
        for (ConversionJob record : list(RECORDS)) {
            if (Objects.equals(record.getRecordId(), id)) {
                return record;
            }
        }
        return null;
    }

    public synchronized void saveFileList(ArrayList<ConversionJob> files) {
        ArrayList<ArrayList<ConversionJob>> lists = read();
        // The whole queue is replaced with a shallow copy of files; an empty list clears the
        // queue.
        lists.set(QUEUE, new ArrayList<>(files));
        write(lists);
    }

    public synchronized ArrayList<ConversionJob> getPendingFiles() {
        return list(QUEUE);
    }

    /**
     * Matches on filePath, not id, and keeps every other entry in order. All entries with an equal
     * path are dropped, and null paths match each other.
     */
    public synchronized void removeFileFromQueue(ConversionJob file) {
        ArrayList<ArrayList<ConversionJob>> lists = read();
        ArrayList<ConversionJob> kept = new ArrayList<>();
        for (ConversionJob queued : lists.get(QUEUE)) {
            if (!Objects.equals(queued.getFilePath(), file.getFilePath())) {
                kept.add(queued);
            }
        }
        lists.set(QUEUE, kept);
        write(lists);
    }

    public synchronized void saveFileRecord(ConversionJob record) {
        add(RECORDS, record);
    }

    public synchronized void updateFileRecord(ConversionJob record) {
        replace(RECORDS, record);
    }

    public synchronized void removeFileRecord(ConversionJob record) {
        remove(RECORDS, record);
    }

    /**
     * Each removed record's file at filePath is deleted; the boolean result of delete is ignored,
     * so a missing file passes silently.
     */
    public synchronized void deleteFileRecord(ConversionJob record) {
        for (ConversionJob removed : remove(RECORDS, record)) {
            new File(removed.getFilePath()).delete();
        }
    }

    public synchronized ArrayList<ConversionJob> getFileRecordList() {
        return list(RECORDS);
    }

    public synchronized ArrayList<ConversionJob> getRunningFiles() {
        ArrayList<ConversionJob> running = new ArrayList<>();
        for (ConversionJob record : list(RECORDS)) {
            if (record.getState() == 2) {
                running.add(record);
            }
        }
        return running;
    }

    /**
     * Keeps only records that are in state 2 and also have the status PROCESSED.
     */
    public synchronized ArrayList<ConversionJob> getProcessedFiles() {
        ArrayList<ConversionJob> processed = new ArrayList<>();
        for (ConversionJob record : getRunningFiles()) {
            if ("PROCESSED".equals(record.getStatus())) {
                processed.add(record);
            }
        }
        return processed;
    }

    /**
     * States 5 and 9 both count as failed.
     */
    public synchronized ArrayList<ConversionJob> getFailedFiles() {
        ArrayList<ConversionJob> failed = new ArrayList<>();
        for (ConversionJob record : list(RECORDS)) {
            if (record.getState() == 5 || record.getState() == 9) {
                failed.add(record);
            }
        }
        return failed;
    }

    /**
     * The stored record is looked up by id rather than by record's own id; only record's filePath
     * is copied onto it. An unknown id changes nothing.
     */
    public synchronized void updateFilePath(ConversionJob record, String id) {
        ConversionJob stored = findRecord(id);
        if (stored != null) {
            stored.setFilePath(record.getFilePath());
            replace(RECORDS, stored);
        }
    }

    public synchronized void setFileNameAndPath(ConversionJob record, String path) {
        ConversionJob stored = findRecord(record.getRecordId());
        if (stored != null) {
            stored.setFilePath(path);
            // The name is the text after the last slash: /a/b/out.pdf gives out.pdf. A path with
            // no slash gives lastIndexOf -1 + 1 = 0, so the whole path becomes the name.
            stored.setFileName(path.substring(path.lastIndexOf('/') + 1));
            replace(RECORDS, stored);
        }
    }

    public synchronized void updateFileValue(ConversionJob record, String path) {
        ConversionJob stored = findRecord(record.getRecordId());
        if (stored != null) {
            stored.setSourcePath(path);
            replace(RECORDS, stored);
        }
    }

    /**
     * Every record with the id is moved. Each add reads and writes the file again, so moving n
     * entries costs n + 1 writes, and the steps are not written together as one.
     */
    public synchronized void moveFileToHistory(ConversionJob record) {
        for (ConversionJob moved : remove(RECORDS, record)) {
            add(HISTORY, moved);
        }
    }

    public synchronized void moveFileToRecent(ConversionJob record) {
        for (ConversionJob moved : remove(HISTORY, record)) {
            add(RECORDS, moved);
        }
    }

    /**
     * Removing before adding leaves exactly one finished entry for this id, so PdfDeliveryTask can
     * deliver the same record again without making a duplicate.
     */
    public synchronized void addFile(ConversionJob file) {
        remove(FINISHED, file);
        add(FINISHED, file);
    }

    public synchronized void updateFile(ConversionJob file) {
        replace(FINISHED, file);
    }

    /**
     * Copies only status and state onto each stored entry with the id. Each match costs a replace,
     * which rewrites the first stored entry with that id.
     */
    public synchronized void updateFileStatus(ConversionJob file) {
        for (ConversionJob entry : list(FINISHED)) {
            if (Objects.equals(entry.getJobId(), file.getJobId())) {
                entry.setStatus(file.getStatus());
                entry.setState(file.getState());
                replace(FINISHED, entry);
            }
        }
    }

    public synchronized void removeFileEntry(ConversionJob file) {
        remove(FINISHED, file);
    }

    /**
     * Deletes the file at sourcePath; for entries made by PdfDeliveryTask this is the record's
     * filePath.
     */
    public synchronized void deleteFile(ConversionJob file) {
        for (ConversionJob removed : remove(FINISHED, file)) {
            new File(removed.getSourcePath()).delete();
        }
    }

    /**
     * Entries whose status is anything other than PROCESSED stay stored but are not returned.
     */
    public synchronized ArrayList<ConversionJob> getFinishedFiles() {
        ArrayList<ConversionJob> finished = new ArrayList<>();
        for (ConversionJob entry : list(FINISHED)) {
            if ("PROCESSED".equals(entry.getStatus())) {
                finished.add(entry);
            }
        }
        return finished;
    }

    /**
     * A failed copy is only logged. copyFile has already removed any partly written target.
     */
    public synchronized void storeFileCopy(File source, String path) {
        try {
            FileUtils.copyFile(source, new File(path));
        } catch (IOException e) {
            Log.e("DocumentStore", "copy of " + source + " failed", e);
        }
    }
}

/*
 * Deletes file trees recursively and extracts a ZIP archive into an existing directory.
 * unzipArchiveToLocation first checks both paths, then empties the target with deleteDirectory,
 * then streams each entry to disk. Apart from the argument checks, which throw
 * IllegalArgumentException, failures are logged and reported as a false return rather than thrown.
 * Files written before a failure stay on disk.
 */
package com.dc.libraries;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {
    public static void deleteDirectory(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                // Children go first because File.delete removes a directory only when it is empty.
                File[] files = file.listFiles();
                for (File child : files)
                    deleteDirectory(child);
            }
            file.delete();
        }
    }

    public static Boolean unzipArchiveToLocation(File archiveName, File targetDirectory) throws IllegalArgumentException {
        if(!targetDirectory.exists() || !targetDirectory.isDirectory())
            throw new IllegalArgumentException("Destination directory does not exist.");
        if(!archiveName.exists() || !archiveName.isFile())
            throw new IllegalArgumentException("Zip file does not exist");

        // Removes the target's existing entries, folders with their contents, before extracting.
        String[] children = targetDirectory.list();
        for (String child : children) {
            // Each existing child of the target is removed recursively, so the target ends up
            // empty but still exists.
            deleteDirectory(new File(targetDirectory, child));
        }

        try {
            ZipInputStream zipStream = new ZipInputStream(new FileInputStream(archiveName));
            try {

                ZipEntry entry = null;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Entry names are resolved relative to the target directory.
                    File file = new File(targetDirectory, entry.getName());
                    // Reject entries that would end up outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                        // Canonical paths resolve ".." segments, so an entry such as "../x" lands
                        // outside the target and aborts the whole extraction, which the catch
                        // below turns into a false return.
                        throw new IOException("Zip entry outside target directory: " + entry.getName());
                    }
                    // Only the parent folders are created; a directory entry gets no folder of its
                    // own until a file inside it is written.
                    file.getParentFile().mkdirs();
                    if (!entry.isDirectory()) {
                        FileOutputStream outStream = new FileOutputStream(file);
                        try {
                            int read;
                            byte[] buffer = new byte[1024];

                            // read returns -1 at the end of the current entry, not the archive, so
                            // this loop copies exactly one entry.
                            while ((read = zipStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, read);
                            }
                        } finally {
                            outStream.close();
                        }
                    }
                }
                // Reached only after every entry has been written; the finally block still closes
                // the stream before returning.
                return true;
            }catch(Exception ex) {
                Log.d("FileHelper", ex.getLocalizedMessage() );
            }finally {
                zipStream.close();
            }
        }catch(FileNotFoundException fnf) {
            // Thrown by the FileInputStream constructor when the archive cannot be opened.
            Log.d("FileHelper", "Zip file not found at '" + archiveName.getAbsolutePath() + "\"");
        }catch(Exception ex) {
            Log.d("FileHelper", ex.getLocalizedMessage() );
        }

        return false;
    }
}

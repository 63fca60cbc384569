/*
 * Static helpers for files on device storage: copy an asset to a path, delete a file or a whole
 * tree, and unpack a zip archive into a folder. Both copy paths share one buffered stream copy.
 * Try-with-resources closes every stream even when a copy throws.
 */
package com.elvora.file;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileOperationUtil {

    /**
     * 复制assets中的文件到destPath
     */
    public static void assets2Files(Context context, String destPath, String assetName) throws IOException {
        File dest = new File(destPath);
        // Creates any missing parent folders first. A bare name with no parent would make
        // getParentFile return null, and this line would throw.
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /**
     * 删除文件，或目录及其中的一切
     */
    public static void deleteFile(File file) throws IOException {
        // listFiles returns null for a plain file, so the loop runs only for directories. It
        // empties them children-first, because a directory that still has contents cannot be
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // A failure stops the walk with an IOException and can leave part of the tree already
        // deleted.
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /**
     * 解压zipPath中的所有目录和文件到outDir
     */
    public static void UnZipFolder(String zipPath, String outDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined to outDir as given, so an entry named a/b.txt lands in
                // outDir/a/b.txt.
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // Copies only the current entry, because ZipInputStream reports end of
                        // stream at the end of each entry. The inner try closes only the output
                        // file, not the zip.
                        copy(zip, os);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The last read may fill only part of the buffer, which is why only n bytes are written
        // each time.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}

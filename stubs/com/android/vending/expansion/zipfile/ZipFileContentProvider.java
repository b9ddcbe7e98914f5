/*
 * STAND-IN for the expansion zip library's content provider. It serves the entry named in the URI
 * path from the main expansion file, main.<versionCode>.<package>.obb in the app's OBB folder,
 * copied out once per expansion file into the cache folder so that a player gets a plain file.
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ws.handcrafted.AppConfig;

public class ZipFileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * This stub copies the entry into the cache folder and opens that copy, while the library's
     * provider returns a descriptor pointing into the expansion zip itself.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        String entryName = uri.getPath().substring(1);
        File expansionFile = new File(context.getObbDir(), "main." + AppConfig.getInstance().versionCode(context)
                + "." + context.getPackageName() + ".obb");
        File entryFile = new File(context.getCacheDir(), expansionFile.getName() + "_" + entryName.replace('/', '_'));

        if (!entryFile.exists()) {
            try (ZipFile zip = new ZipFile(expansionFile)) {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) {
                    throw new FileNotFoundException(entryName + " is not in " + expansionFile);
                }
                File partFile = new File(entryFile.getPath() + ".part");
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(partFile.toPath(), entryFile.toPath());
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw new FileNotFoundException(expansionFile + ": " + e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(entryFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The library's provider answers a query with a cursor listing the zip's entries; this
        // stub gives null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

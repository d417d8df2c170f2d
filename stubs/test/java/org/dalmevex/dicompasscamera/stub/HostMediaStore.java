package org.dalmevex.dicompasscamera.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the device's media store (content://media), which the host lacks. From Android 11
 * on, a camera request of an app targeting an earlier SDK has its file:// output scanned into the
 * media store and handed on as a content:// URI; the camera app writes the picture through that
 * URI into the file. This store scans files and opens them by their URI, nothing else. A test or
 * the start registers it with Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY).
 */
public class HostMediaStore extends ContentProvider {

    private final List<File> files = new ArrayList<File>();

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            files.add(new File(path));
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = (int) ContentUris.parseId(uri);
        if (id < 1 || id > files.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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

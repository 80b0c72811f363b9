package com.lorlatra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;

/**
 * The device's storage documents provider, as the system's folder picker hands it to the app: a folder on the host
 * disk served under the external-storage authority with tree URIs ("primary:Recordings"), speaking the documents
 * protocol (query, create and delete calls, open). A plain ContentProvider: Robolectric's ContentResolver.query
 * calls the string-selection query, which android.provider.DocumentsProvider refuses (final, "Pre-Android-O query
 * format not supported"), where a device goes through the Bundle form.
 */
public final class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    static File base;

    /** Registers the provider over dir/Recordings and returns the tree URI the picker would return. */
    static Uri install(File dir) {
        base = dir;
        new File(dir, "Recordings").mkdirs();
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Recordings");
    }

    static File file(String id) { return new File(base, id.substring("primary:".length())); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File f = file(DocumentsContract.getDocumentId(uri));
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
        if (f.exists()) c.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "video/mp2t").add(Document.COLUMN_SIZE, f.length());
        return c;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri", Uri.class);
        String id = DocumentsContract.getDocumentId(uri);
        try {
            if (method.equals("android:createDocument")) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                if (!new File(file(id), name).createNewFile()) throw new IOException("exists: " + name);
                Bundle out = new Bundle();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
                return out;
            }
            if (method.equals("android:deleteDocument")) {
                if (!file(id).delete()) throw new IOException("no " + id);
                return new Bundle();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return super.call(method, arg, extras);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "video/mp2t"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

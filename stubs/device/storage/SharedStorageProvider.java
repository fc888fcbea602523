/*
 * Stand-in for the phone's shared storage, the provider behind com.android.externalstorage.documents.
 * A device is not rebuilt: this DocumentsProvider keeps the documents in a local folder, the document
 * id "primary:<path>" being "<folder>/<path>". Built with the tests and the example only.
 */
package storage;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import app.files.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharedStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    private static File folder;

    /** Registers the stand-in for the authority, backed by the given folder. */
    public static void register(File storage) {
        folder = storage;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(SharedStorageProvider.class).create(info);
    }

    private static File file(String documentId) {
        return new File(folder, documentId.substring("primary:".length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        // Every row gets the same flags, and every file gets application/octet-stream. The
        // system's provider sets FLAG_DIR_SUPPORTS_CREATE only on writable folders and takes the
        // MIME type from the file extension.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // This returns no root rows, whereas the system's external storage provider lists its
        // primary root.
        return new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        if (!file(documentId).exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String[] names = file(parentDocumentId).list();
        for (int i = 0; names != null && i < names.length; i++) {
            addRow(cursor, parentDocumentId + "/" + names[i]);
        }
        return cursor;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        File file = file(documentId);
        try {
            // An existing name makes this throw, whereas the system's provider picks a unique name
            // with a numbered suffix instead.
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdirs() : file.createNewFile())) {
                throw new FileNotFoundException("cannot create " + documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) {
        FileUtils.deletePath(file(documentId).getPath());
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    /**
     * The system hands a DocumentsProvider every query in the Bundle form, but Robolectric hands on
     * the older form, which DocumentFile uses, as it is. This shadow, named in robolectric.properties,
     * turns it into the Bundle form as the system does.
     */
    @Implements(DocumentsProvider.class)
    public static class ShadowDocumentsProvider {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}

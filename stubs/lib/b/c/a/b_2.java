/*
 * Stand-in for an outside library class under a shrunk name (a document inside a granted tree),
 * written from its callers: no reachable registry serves it. Names and children are read through
 * DocumentsContract and the ContentResolver.
 */
package b.c.a;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.util.ArrayList;
import java.util.List;

public class b_2 extends a_2 {
    public Context a_5;
    public Uri b;

    public b_2(a_2 parent, Context context, Uri uri) {
        this.a_5 = context;
        this.b = uri;
    }

    @Override
    public String a() {
        try (Cursor cursor = a_5.getContentResolver().query(b, new String[] {Document.COLUMN_DISPLAY_NAME}, (Bundle) null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public a_2[] b() {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(b, DocumentsContract.getDocumentId(b));
        List<a_2> result = new ArrayList<>();
        try (Cursor cursor = a_5.getContentResolver().query(children, new String[] {Document.COLUMN_DOCUMENT_ID}, (Bundle) null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                result.add(new b_2(this, a_5, DocumentsContract.buildDocumentUriUsingTree(b, cursor.getString(0))));
            }
        }
        return result.toArray(new a_2[0]);
    }
}

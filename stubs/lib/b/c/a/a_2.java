/*
 * Stand-in for an outside library class under a shrunk name (a file of a document tree reached
 * through the Storage Access Framework), written from its callers: no reachable registry serves it.
 */
package b.c.a;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class a_2 {
    /** The root document of a tree that the picker granted. */
    public static a_2 a(Context context, Uri treeUri) {
        return new b_2(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /** The document's display name. */
    public abstract String a();

    /** The document's children, an empty array when it has none. */
    public abstract a_2[] b();
}

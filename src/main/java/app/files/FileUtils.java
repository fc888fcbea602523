package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Local file work for the clock widget screens: unpacking bundled zips, building the .mrc zip,
 * and holding the Storage Access Framework grant to the theme manager's .data tree.
 */
public class FileUtils {
    public static final String DATA_TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.android.thememanager%2Ffiles%2FMIUI%2Ftheme%2F.data";

    /**
     * Unpacks the named asset zip into outDir, making folders as needed. Existing files are
     * replaced only when replace is true.
     */
    public static void unzipAsset(Context context, String assetName, String outDir, boolean replace) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (replace || !out.exists()) {
                    out.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(out)) {
                        copy(zip, output);
                    }
                }
            }
        }
    }

    /**
     * Zips the listed files into zipPath, each under its own name. Folders are added with their
     * content when recursive is true.
     */
    public static void compressZip(String zipPath, List<File> files, boolean recursive) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : files) {
                addToZip(zip, file, file.getName(), recursive);
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String name, boolean recursive) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            File[] children = file.listFiles();
            for (int i = 0; recursive && children != null && i < children.length; i++) {
                addToZip(zip, children[i], name + "/" + children[i].getName(), true);
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream input = new FileInputStream(file)) {
            copy(input, zip);
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        for (int length = input.read(buffer); length != -1; length = input.read(buffer)) {
            output.write(buffer, 0, length);
        }
    }

    /** Moves a file, replacing the target and making its folder. */
    public static void moveFile(String from, String to) throws IOException {
        File target = new File(to);
        target.getParentFile().mkdirs();
        Files.move(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deletePath(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deletePath(child.getPath());
            }
        }
        file.delete();
    }

    /** True when a persisted read and write grant to the .data tree is held. */
    public static boolean hasTreePermission(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(DATA_TREE) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** Opens the system folder picker at the .data folder; the tree comes back to onActivityResult. */
    public static void requestTreeAccess(Activity activity, int requestCode) {
        Uri tree = Uri.parse(DATA_TREE);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Persists the read and write grant of the tree that the picker returned. */
    public static void persistUriPermission(Context context, Intent data) {
        context.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}

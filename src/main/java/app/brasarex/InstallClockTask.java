/*
 * Copies the six staged files that PrepareClockTask lists into the theme manager's .data tree
 * through the Storage Access Framework, on a worker thread. It first makes sure the content, meta
 * and preview folders and their clock_2x4 and theme subfolders exist. It then copies each file
 * into its folder in a fixed order. The first copy that fails calls installFailed and stops;
 * otherwise finish runs after the last copy and deletes the local staging tree.
 */
package app.brasarex;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import net.dallevan.mikuweather.v13.setClockMtzActivity;

public class InstallClockTask implements Runnable {
    public final setClockMtzActivity activity;
    /**
     * Indexes 0 to 3 go to content/clock_2x4, content/theme, meta/clock_2x4 and meta/theme. Index
     * 4 is the preview image, and index 5 is the preview folder, used here only for its name.
     */
    public final List<File> files;

    public InstallClockTask(setClockMtzActivity activity, List<File> files) {
        this.activity = activity;
        this.files = files;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The progress text travels as an extra keyed by the action string, and ProgressReceiver
        // shows it in the dialog.
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent(setClockMtzActivity.getLocalAction()).putExtra(setClockMtzActivity.getLocalAction(), "添加到小部件"));

        // This URI must equal the one onActivityResult accepts, character for character, since
        // only that tree was granted.
        DocumentFile dataTree = DocumentFile.fromTreeUri(this.activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.android.thememanager%2Ffiles%2FMIUI%2Ftheme%2F.data"));

        // Parents are created before children, because each findChild call below looks up a folder
        // that must already exist.
        setClockMtzActivity.createChildDir(dataTree, "content");
        setClockMtzActivity.createChildDir(dataTree, "meta");
        setClockMtzActivity.createChildDir(dataTree, "preview");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "content"), "clock_2x4");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "content"), "theme");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "meta"), "clock_2x4");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "meta"), "theme");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "preview"), "theme");
        if (!setClockMtzActivity.copyFileToDocument(this.activity, setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "content"), "clock_2x4"), this.files.get(0))) {
            this.activity.installFailed();
            return;
        }
        if (!setClockMtzActivity.copyFileToDocument(this.activity, setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "content"), "theme"), this.files.get(1))) {
            this.activity.installFailed();
            return;
        }
        if (!setClockMtzActivity.copyFileToDocument(this.activity, setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "meta"), "clock_2x4"), this.files.get(2))) {
            this.activity.installFailed();
            return;
        }
        if (!setClockMtzActivity.copyFileToDocument(this.activity, setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "meta"), "theme"), this.files.get(3))) {
            this.activity.installFailed();
            return;
        }
        // A subfolder named after the staged preview folder is made first, so the image lands in
        // preview/theme/<that name>, mirroring the staging layout.
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "preview"), "theme"), this.files.get(5).getName());
        if (!setClockMtzActivity.copyFileToDocument(this.activity, setClockMtzActivity.findChild(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "preview"), "theme"), this.files.get(5).getName()), this.files.get(4))) {
            this.activity.installFailed();
            return;
        }

        this.activity.finish();
    }
}

/*
 * Hosts the clock widget install. launch passes the clock choices as extras; onCreate reads them,
 * shows a non-cancellable progress dialog, registers ProgressReceiver and starts PrepareClockTask
 * on a new thread. The tasks report progress by broadcasting text under getLocalAction, and the
 * receiver puts that text in the dialog. The static helpers list, find and create children in a
 * DocumentFile tree and copy a local file into it; removeClockMtzActivity reuses them. finish is
 * overridden so that any call to it deletes the local staging folder.
 */
package net.dallevan.mikuweather.v13;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.brasarex.InstallClockTask;
import app.brasarex.PrepareClockTask;
import app.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class setClockMtzActivity extends Activity {
    /**
     * These are filled from the launch intent: clockName names the built .mrc, clockType and
     * showCity choose the layout zip, isMikuPic chooses the picture zip, and zipFileName names the
     * asset unpacked into the staging tree.
     */
    public String clockName;
    public int clockType;
    public boolean isMikuPic;
    public ProgressDialog progressDialog;
    public ProgressReceiver receiver;
    public boolean showCity;
    public String zipFileName;
    /**
     * PrepareClockTask sets this on its worker thread, and onActivityResult reads it on the UI
     * thread to start the install after a grant.
     */
    public List<File> files;

    /**
     * The returned string serves both as the broadcast action and as the extra key that holds the
     * progress text.
     */
    public static String getLocalAction()
    {
        return "local";
    }

    /**
     * Replaces any same-named child of folder with a copy of file. Returns false when the copy
     * fails, for example when createFile fails and document is null.
     */
    public static boolean copyFileToDocument(setClockMtzActivity activity, DocumentFile folder, File file) {
        if (activity == null) {
            throw new NullPointerException();
        }
        // The check and the delete both match ignoring case, so a child whose name differs only in
        // case is also replaced.
        if (hasChild(folder, file.getName())) {
            removeClockMtzActivity.deleteChildDocument(folder, file.getName());
        }
        String name = file.getName();
        DocumentFile document = folder.createFile("*/*", name);
        byte[] buffer = new byte[1024];
        try (FileInputStream input = new FileInputStream(file);
             OutputStream output = activity.getContentResolver().openOutputStream(document.getUri())) {
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of file.
            while (true) {
                int length = input.read(buffer);
                if (length == -1) {
                    break;
                }
                output.write(buffer, 0, length);
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Tells the user that the install failed and finishes, which deletes the staging tree. Worker
     * threads call it, so the toast goes through the UI thread.
     */
    public void installFailed() {
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Toast.makeText(setClockMtzActivity.this, "失败，请重试", Toast.LENGTH_LONG).show();
            }
        });
        finish();
    }

    /**
     * Creates the directory unless any child already has that name ignoring case; for example, an
     * existing Content stops content from being created.
     */
    public static void createChildDir(DocumentFile parent, String name) {
        boolean found = false;
        DocumentFile[] children = parent.listFiles();
        if (children.length != 0) {
            for (int j = 0; j < children.length; j++) {
                if (children[j].getName().toLowerCase().equals(name.toLowerCase())) {
                    found = true;
                }
            }
        }
        if (!found) {
            parent.createDirectory(name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10086)
        {
            String message;
            if (resultCode == RESULT_OK)
            {
                if ("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.android.thememanager%2Ffiles%2FMIUI%2Ftheme%2F.data".equals(data.getData().toString()))
                {
                    FileUtils.persistUriPermission(this, data);
                    // Reuses the list that PrepareClockTask stored before it showed the permission
                    // dialog.
                    InstallClockTask runnable = new InstallClockTask(this, this.files);
                    Thread thread = new Thread(runnable);
                    thread.start();
                    return;
                }
                else
                {
                    message = "失败，请不要更改其他目录";
                }
            }
            else
            {
                message = "失败，请重试";
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // After any denial or wrong folder, access is requested again at once with the same
            // code.
            FileUtils.requestTreeAccess(this, requestCode);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.zipFileName = intent.getStringExtra("assetsZipFile");
        // When an extra is absent, the picture and city default to true and the type to 0. Type 0
        // with the city reaches prepareClockFiles as 0 and picks its default zip.
        this.isMikuPic = intent.getBooleanExtra("isMikuPic", true);
        this.clockType = intent.getIntExtra("clockType", 0);
        this.clockName = intent.getStringExtra("clockName");
        this.showCity = intent.getBooleanExtra("showCity", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(-12991045);
            getWindow().setStatusBarColor(-12991045);
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("准备中");
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // The receiver ignores its constructor argument, and onDestroy unregisters it.
        this.receiver = new ProgressReceiver(null);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(setClockMtzActivity.getLocalAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);

        // Preparation runs off the UI thread and reaches the install either directly or through
        // onActivityResult.
        new Thread(new PrepareClockTask(this)).start();
    }

    /**
     * Builds the clock .mrc by unpacking the layout zip and the picture zip into tmp/clock_2x4. It
     * rezips that folder and moves the result to content/clock_2x4/<clockName>.mrc. Returns false
     * if either unzip, the rezip or the move fails, leaving tmp in place.
     */
    public static boolean prepareClockFiles(Context context, boolean isMikuPic, int clockType, String clockName) {
        // Work happens in tmp under the app's external files folder, separate from the staging
        // .data tree that receives the result.
        File file = new File(context.getExternalFilesDir(null), "tmp");

        if (!file.exists()) {
            file.mkdirs();
        }
        String tmpPath = file.getPath();
        String zipName;
        // Types 1 to 4 pick a named zip. Any other value falls to the default, including 0 and 5
        // (type 2 without the city).
        switch (clockType) {
            case 1:
                zipName = "mikuClock.zip";
                break;
            case 2:
                zipName = "classicalClock.zip";
                break;
            case 3:
                zipName = "mikuClock_time_left.zip";
                break;
            case 4:
                zipName = "mikuClock_no_city.zip";
                break;
            default:
                zipName = "mikuClock_time_left_no_city.zip";
                break;
        }

        try {
            FileUtils.unzipAsset(context, zipName, tmpPath + "/clock_2x4", true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            String picZipName;

            picZipName = isMikuPic ? "pic_miku.zip" : "pic_snow.zip";

            // Both zips unpack into the same tmp/clock_2x4 folder, so the .mrc holds the layout
            // files and the picture files together.
            FileUtils.unzipAsset(context, picZipName, tmpPath + "/clock_2x4", true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Only the top-level entries of clock_2x4 are passed to compressZip. If the folder is
            // missing, listFiles returns null, Arrays.asList throws, and the catch returns false.
            List<File> list = Arrays.asList(new File(tmpPath, "clock_2x4").listFiles());
            FileUtils.compressZip(tmpPath + "/clock_2x4.zip", list, true);//得到 mrc压缩包
            // The target is content/clock_2x4 in the staging tree, the folder from which
            // PrepareClockTask later takes index 0.
            FileUtils.moveFile(tmpPath + "/clock_2x4.zip", context.getExternalFilesDir(null).getPath() + "/MIUI/theme/.data" + "/content/clock_2x4/" + clockName + ".mrc");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // finish deletes only the folder that holds .data, so tmp is cleared here.
        FileUtils.deletePath(tmpPath);
        return true;
    }

    /**
     * Returns true if any child's name equals name ignoring case; an empty folder gives false.
     */
    public static boolean hasChild(DocumentFile parent, String name) {
        boolean found = false;
        DocumentFile[] children = parent.listFiles();
        if (children.length != 0) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].getName().toLowerCase().equals(name.toLowerCase())) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Returns the matching child, or null if none matches. If several names differ only in case,
     * the last one listed wins.
     */
    public static DocumentFile findChild(DocumentFile parent, String name) {
        DocumentFile result = null;
        DocumentFile[] children = parent.listFiles();
        if (children.length != 0) {
            for (int j = 0; j < children.length; j++) {
                if (children[j].getName().toLowerCase().equals(name.toLowerCase())) {
                    result = children[j];
                }
            }
        }
        return result;
    }

    @Override
    public void finish() {
        // The local staging folder is deleted on every call, whether the install succeeded or
        // failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getLocalAction()).putExtra(getLocalAction(), "清理缓存"));

        FileUtils.deletePath(new File(getExternalFilesDir(null), "MIUI").getPath());
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    /**
     * The extra keys set here must match the ones onCreate reads.
     */
    public static void launch(Context context, String assetsZipFile, boolean isMikuPic, int clockType, String clockName, boolean showCity) {
        Intent intent = new Intent(context, setClockMtzActivity.class);
        intent.putExtra("assetsZipFile", assetsZipFile);
        intent.putExtra("isMikuPic", isMikuPic);
        intent.putExtra("clockType", clockType);
        intent.putExtra("clockName", clockName);
        intent.putExtra("showCity", showCity);
        context.startActivity(intent);
    }

    public class ProgressReceiver extends BroadcastReceiver {
        public ProgressReceiver(PrepareClockTask task) {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers broadcasts on the main thread, so the worker tasks
            // can update the dialog this way.
            setClockMtzActivity.this.progressDialog.setMessage(intent.getStringExtra(setClockMtzActivity.getLocalAction()));
        }
    }
}

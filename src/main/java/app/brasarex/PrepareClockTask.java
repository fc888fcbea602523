/*
 * Stages a clock install in the app's external files folder, then hands it to InstallClockTask. On
 * a worker thread it unpacks the chosen asset zip into the staging .data folder, builds the clock
 * .mrc with prepareClockFiles and records six staged files in activity.files. It then moves to the
 * UI thread. If tree permission is already held it starts the install at once; otherwise it asks
 * the user to grant the .data folder, and onActivityResult starts the install with the same list.
 */
package app.brasarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.files.FileUtils;
import net.dallevan.mikuweather.v13.setClockMtzActivity;

//这个task 整体上的目标是从assets中解压 资源打包压缩 并复制过去
public class PrepareClockTask implements Runnable {
    public final setClockMtzActivity activity;

    public PrepareClockTask(setClockMtzActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent(setClockMtzActivity.getLocalAction()).putExtra(setClockMtzActivity.getLocalAction(), "生成临时文件"));
        // zipFileName comes from the launch intent's assetsZipFile extra and names an asset, not a
        // file on disk.
        final String assetsZipFile = this.activity.zipFileName;
        try {
            // A failed unzip ends the install, as the lookups below need the unpacked folders.
            FileUtils.unzipAsset(this.activity, assetsZipFile, this.activity.getExternalFilesDir(null).getPath() + "/MIUI/theme/.data", true);
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.installFailed();
            return;
        }
        // without the city the clock type is shifted by 3
        if (!setClockMtzActivity.prepareClockFiles(this.activity, this.activity.isMikuPic,
                !this.activity.showCity ? this.activity.clockType + 3 : this.activity.clockType, this.activity.clockName)) {
            // For example, clockType 1 without the city is passed as 4, which selects
            // mikuClock_no_city.zip. Any unzip, rezip or move failure inside prepareClockFiles
            // ends here.
            this.activity.installFailed();
            return;
        }
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(new Intent(setClockMtzActivity.getLocalAction()).putExtra(setClockMtzActivity.getLocalAction(), "检测小部件信息"));

        // The list is stored on the activity because onActivityResult builds InstallClockTask from
        // activity.files after a grant, so it must be filled before the dialog below can lead
        // there.
        this.activity.files = new ArrayList<>();
        File themedata = new File(this.activity.getExternalFilesDir(null), "MIUI" + File.separator + "theme" + File.separator + ".data");
        // Each lookup takes the first entry that listFiles returns for that folder. requireNonNull
        // throws if the folder does not exist.
        File clockMrc = Objects.requireNonNull(new File(themedata, "content" + File.separator + "clock_2x4").listFiles())[0];
        this.activity.files.add(clockMrc);
        File themeMrc = Objects.requireNonNull(new File(themedata, "content" + File.separator + "theme").listFiles())[0];
        this.activity.files.add(themeMrc);
        File clockMrm = Objects.requireNonNull(new File(themedata, "meta" + File.separator + "clock_2x4").listFiles())[0];
        this.activity.files.add(clockMrm);
        File themeMrm = Objects.requireNonNull(new File(themedata, "meta" + File.separator + "theme").listFiles())[0];
        this.activity.files.add(themeMrm);
        File previewFolder = Objects.requireNonNull(new File(themedata, "preview" + File.separator + "theme").listFiles())[0];
        // Index 4 is a file inside the preview folder, while index 5 is the folder itself, whose
        // name InstallClockTask reuses for a subfolder.
        this.activity.files.add(new File(previewFolder,"preview_clock_2x4_0.png"));//0 preview clock png
        this.activity.files.add(previewFolder);

        // Dialogs and the permission request need the UI thread, so the rest runs there.
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (FileUtils.hasTreePermission(PrepareClockTask.this.activity)) {
                    Thread thread = new Thread(new InstallClockTask(PrepareClockTask.this.activity, PrepareClockTask.this.activity.files));
                    thread.start();
                    return;
                }
                LocalBroadcastManager.getInstance(PrepareClockTask.this.activity).sendBroadcast(new Intent(setClockMtzActivity.getLocalAction()).putExtra(setClockMtzActivity.getLocalAction(), "权限申请"));
                new AlertDialog.Builder(PrepareClockTask.this.activity).setTitle("提示").setMessage("软件即将通过系统储存框架（SAF）添加小部件，请允许授权以进行接下来的操作，直接点击允许访问、允许使用此文件夹即可\n注意：软件将申请.data目录访问权限，不要去切换到其他目录，若目录一直不正确可以尝试打开一次系统主题壁纸APP").setPositiveButton("开始", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        // 10086 is the request code that onActivityResult checks for.
                        FileUtils.requestTreeAccess(PrepareClockTask.this.activity, 10086);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling finishes the activity, which also deletes the staged files.
                        PrepareClockTask.this.activity.finish();
                    }
                }).show();
            }
        });
    }
}

package net.dallevan.mikuweather.v13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.files.FileUtils;
import storage.SharedStorageProvider;

/**
 * The host's part around the two screens under Robolectric: the phone's storage (the stand-in), the
 * user's taps, the system folder picker, and waiting for the worker threads on the paused main looper.
 */
final class Host {
    static final Uri DATA_TREE = Uri.parse(FileUtils.DATA_TREE);

    final Application app = RuntimeEnvironment.getApplication();
    /** The .data tree as files in the storage stand-in's folder. */
    final File data;
    /** Every progress text sent on the "local" action. */
    final List<String> progress = new ArrayList<>();

    Host(File storage) {
        SharedStorageProvider.register(storage);
        data = new File(storage, "Android/data/com.android.thememanager/files/MIUI/theme/.data");
        data.mkdirs();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("local"));
            }
        }, new IntentFilter("local"));
    }

    /** A grant that an earlier run persisted. */
    void grant() {
        app.getContentResolver().takePersistableUriPermission(DATA_TREE, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    setClockMtzActivity install(String assetsZipFile, boolean isMikuPic, int clockType, String clockName, boolean showCity) {
        // The app's other screens call launch from an activity.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        setClockMtzActivity.launch(caller, assetsZipFile, isMikuPic, clockType, clockName, showCity);
        return run(Robolectric.buildActivity(setClockMtzActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get());
    }

    removeClockMtzActivity remove() {
        return run(Robolectric.buildActivity(removeClockMtzActivity.class).setup().get());
    }

    /** Idles the main looper while worker threads run, until the screen finishes, asks, or opens the picker. */
    static <T extends Activity> T run(T activity) {
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && asking() == null && shadowOf(activity).peekNextStartedActivityForResult() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The dialog "提示" when it is showing. */
    static AlertDialog asking() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && "提示".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    static <T extends Activity> T press(T activity, int button) {
        asking().getButton(button).performClick();
        return run(activity);
    }

    /** Answers the open folder picker; a null tree backs out of it. */
    static <T extends Activity> T answerPicker(T activity, Uri tree) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, tree != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                tree != null ? new Intent().setData(tree) : null);
        return run(activity);
    }

    /** The files below the folder, as sorted relative paths. */
    static List<String> files(File folder) throws IOException {
        List<String> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            walk.filter(Files::isRegularFile).forEach(path -> files.add(folder.toPath().relativize(path).toString()));
        }
        Collections.sort(files);
        return files;
    }
}

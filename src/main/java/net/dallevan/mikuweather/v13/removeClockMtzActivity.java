/*
 * Removes installed clock widget files from the theme manager's .data tree through the Storage
 * Access Framework. onCreate shows a progress dialog and starts RemoveClockTask on a new thread if
 * tree permission is already held. Otherwise it asks the user to pick the .data folder, and
 * onActivityResult starts the task once exactly that tree is granted. removeClockFiles deletes the
 * .mrc, .mrm and preview entries for one theme id and one clock id, using setClockMtzActivity's
 * case-insensitive folder helpers.
 */
package net.dallevan.mikuweather.v13;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import app.brasarex.RemoveClockTask;
import app.files.FileUtils;

public class removeClockMtzActivity extends Activity {
    public static void removeClockFiles(removeClockMtzActivity activity, String themeId, String clockId)
    {
        if (activity == null) {
            throw new NullPointerException();
        }
        // This is the same fixed tree URI as in the install path, and it is usable only after the
        // grant checked in onActivityResult.
        DocumentFile dataTree = DocumentFile.fromTreeUri(activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.android.thememanager%2Ffiles%2FMIUI%2Ftheme%2F.data"));

        // Missing folders are created so that each findChild call below finds a parent; deleting
        // from a freshly made empty folder then does nothing.
        setClockMtzActivity.createChildDir(dataTree, "content");
        setClockMtzActivity.createChildDir(dataTree, "meta");
        setClockMtzActivity.createChildDir(dataTree, "preview");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "content"), "clock_2x4");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "content"), "theme");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "meta"), "clock_2x4");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "meta"), "theme");
        setClockMtzActivity.createChildDir(setClockMtzActivity.findChild(dataTree, "preview"), "theme");

        // Clock files are named after clockId and theme files after themeId, with .mrc under
        // content and .mrm under meta. For example, clockId c yields content/clock_2x4/c.mrc and
        // meta/clock_2x4/c.mrm.
        removeClockMtzActivity.deleteChildDocument(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "content"), "clock_2x4"), clockId + ".mrc");
        removeClockMtzActivity.deleteChildDocument(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "content"), "theme"), themeId + ".mrc");
        removeClockMtzActivity.deleteChildDocument(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "meta"), "clock_2x4"), clockId + ".mrm");
        removeClockMtzActivity.deleteChildDocument(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "meta"), "theme"), themeId + ".mrm");
        // The preview entry is named after themeId alone, with no extension added.
        removeClockMtzActivity.deleteChildDocument(setClockMtzActivity.findChild(setClockMtzActivity.findChild(dataTree, "preview"), "theme"), themeId);
    }

    /**
     * Deletes the child whose name matches ignoring case. A missing child is silently skipped, and
     * the result of delete is not checked.
     */
    public static void deleteChildDocument(DocumentFile parent, String name) {
        if (setClockMtzActivity.hasChild(parent, name)) {
            DocumentFile child = setClockMtzActivity.findChild(parent, name);
            if (child != null) {
                child.delete();
            }
            else
            {
                throw new NullPointerException();
            }
        }
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the tree-access request code are handled, and the same code is reused
        // when asking again below.
        if (requestCode == 10086)
        {
            String message;
            if (resultCode == RESULT_OK)
            {
                // Only this exact tree URI is accepted; picking any other folder counts as a
                // failure.
                if ("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.android.thememanager%2Ffiles%2FMIUI%2Ftheme%2F.data".equals(data.getData().toString()))
                {
                    FileUtils.persistUriPermission(this, data);
                    RemoveClockTask runnable = new RemoveClockTask(this);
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
            // After a denial or a wrong folder, the user sees the reason and the picker opens
            // again right away, with no retry limit.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            FileUtils.requestTreeAccess(this, requestCode);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setNavigationBarColor(-12991045);
            getWindow().setStatusBarColor(-12991045);
        }
        // The dialog cannot be cancelled, so it stays until the activity finishes.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("移除中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // With an existing grant, removal starts at once; otherwise the explanation dialog below
        // leads to the picker.
        if (FileUtils.hasTreePermission(this))
        {
            RemoveClockTask runnable = new RemoveClockTask(this);
            Thread thread = new Thread(runnable);
            thread.start();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("软件即将通过系统储存框架（SAF）移除小部件，请允许授权以进行接下来的操作，直接点击允许访问、允许使用此文件夹即可\n注意：软件将申请.data目录访问权限，不要去切换到其他目录，若目录一直不正确可以尝试打开一次系统主题壁纸APP").setPositiveButton("开始", new DialogInterface.OnClickListener()
            {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which)
                {
                    FileUtils.requestTreeAccess(removeClockMtzActivity.this, 10086);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling ends the activity without touching any files.
                    removeClockMtzActivity.this.finish();
                }
            }).show();
        }
    }
}

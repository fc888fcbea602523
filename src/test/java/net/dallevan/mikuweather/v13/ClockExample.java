/*
 * Drives one install or remove screen through the Host helper and prints what a user would see. It
 * answers the confirm dialog and the folder picker at most once each, then reports the progress
 * texts, the latest toast, whether the picker came up again, whether the screen is finishing, and
 * every file left in the .data tree with its size.
 */
package net.dallevan.mikuweather.v13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import app.files.FileUtils;

/**
 * Runs one screen as a user would, with Robolectric as the host (see README): -Dscreen=install|remove,
 * -Dasset, -DclockName, -DclockType, -DshowCity, -DisMikuPic, -Dpick (the folder the user picks),
 * -Dstorage (the folder behind the phone's storage stand-in, kept between runs). Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockExample {
    @Test
    public void run() throws IOException {
        Host host = new Host(new File(System.getProperty("storage", "target/phone")));
        // Any screen value other than remove runs install. parseBoolean reads every text except
        // true as false, and a non-numeric clockType throws before any screen starts.
        Activity screen = "remove".equals(System.getProperty("screen"))
                ? host.remove()
                : host.install(System.getProperty("asset", "7e93299e-baad-4a7c-a430-e2bdaba9036b.zip"),
                        Boolean.parseBoolean(System.getProperty("isMikuPic", "true")),
                        Integer.parseInt(System.getProperty("clockType", "1")),
                        System.getProperty("clockName", "7f302c3c-c3e6-48a5-adde-c6015477b275"),
                        Boolean.parseBoolean(System.getProperty("showCity", "true")));
        // Host.run stops idling once the titled dialog shows, and press clicks the button and then
        // idles again until the next stop.
        if (Host.asking() != null) {
            System.out.println("dialog 提示: pressing 开始");
            Host.press(screen, DialogInterface.BUTTON_POSITIVE);
        }
        // Only the first picker request is answered here; if a second one appears, it is only
        // reported below.
        if (shadowOf(screen).peekNextStartedActivityForResult() != null) {
            Uri pick = Uri.parse(System.getProperty("pick", FileUtils.DATA_TREE));
            System.out.println("folder picker: picking " + pick);
            Host.answerPicker(screen, pick);
        }
        for (String text : host.progress) {
            System.out.println("progress: " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (shadowOf(screen).peekNextStartedActivityForResult() != null) {
            System.out.println("folder picker: opened again");
        }
        System.out.println("screen finished: " + screen.isFinishing());
        System.out.println("files in the .data tree:");
        for (String path : Host.files(host.data)) {
            System.out.println("  " + path + " (" + new File(host.data, path).length() + " bytes)");
        }
    }
}

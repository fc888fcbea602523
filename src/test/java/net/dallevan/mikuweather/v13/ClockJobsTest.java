package net.dallevan.mikuweather.v13;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.files.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ClockJobsTest {
    /**
     * Each THEME id names an asset zip (id + ".zip"), and each CLOCK id names the clock .mrc and
     * .mrm files that install writes.
     */
    static final String THEME_1 = "7e93299e-baad-4a7c-a430-e2bdaba9036b", CLOCK_1 = "7f302c3c-c3e6-48a5-adde-c6015477b275";
    static final String THEME_2 = "1c9af369-6592-4672-b28f-cb6de685f6bc", CLOCK_2 = "e1dac6e9-8d0a-4294-ad35-a2ffb1afe898";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host(folder.newFolder("storage"));
    }

    @Test
    public void installLandsAllPiecesAndClearsStaging() throws IOException {
        // With the grant already held, install is expected to run through without the dialog or
        // picker, so Host.run returns only once the screen is finishing.
        host.grant();
        setClockMtzActivity activity = host.install(THEME_1 + ".zip", false, 2, CLOCK_1, true);

        assertTrue(activity.isFinishing());
        // Host.files sorts the relative paths, so this must be the exact and complete set. Every
        // entry of the asset zip must also match its file byte for byte.
        assertEquals(Arrays.asList("content/clock_2x4/" + CLOCK_1 + ".mrc", "content/theme/" + THEME_1 + ".mrc",
                "meta/clock_2x4/" + CLOCK_1 + ".mrm", "meta/theme/" + THEME_1 + ".mrm",
                "preview/theme/" + THEME_1 + "/preview_clock_2x4_0.png"), Host.files(host.data));
        for (Map.Entry<String, byte[]> piece : unzip(activity.getAssets().open(THEME_1 + ".zip")).entrySet()) {
            assertArrayEquals(piece.getKey(), piece.getValue(), Files.readAllBytes(new File(host.data, piece.getKey()).toPath()));
        }
        // clockType 2 with showCity true expects classicalClock, and isMikuPic false expects the
        // snow picture.
        assertClock(new File(host.data, "content/clock_2x4/" + CLOCK_1 + ".mrc"), "classicalClock", "pic_snow.zip");
        assertFalse(new File(activity.getExternalFilesDir(null), "MIUI").exists());
    }

    @Test
    public void aFailedUnpackOrCopyIsToldAndEndsTheInstall() throws IOException {
        host.grant();
        // An asset that doesn't exist must end the screen with the retry toast.
        setClockMtzActivity activity = host.install("missing.zip", true, 1, CLOCK_1, true);
        assertTrue(activity.isFinishing());
        assertEquals("失败，请重试", ShadowToast.getTextOfLatestToast());

        // A file where the meta/theme folder should be: the .mrm can't be created there.
        assertTrue(new File(host.data, "meta").mkdirs() && new File(host.data, "meta/theme").createNewFile());
        // Writing the theme .mrm fails here, and the install must still finish with a second
        // toast. Files written before the failure stay, and the preview image is not written.
        activity = host.install(THEME_1 + ".zip", true, 1, CLOCK_1, true);
        assertTrue(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("content/clock_2x4/" + CLOCK_1 + ".mrc", "content/theme/" + THEME_1 + ".mrc",
                "meta/clock_2x4/" + CLOCK_1 + ".mrm", "meta/theme"), Host.files(host.data));
        assertFalse(new File(activity.getExternalFilesDir(null), "MIUI").exists());
    }

    @Test
    public void pickingTheDataTreePersistsTheGrantAndRunsTheInstall() {
        // No grant is held, so the screen stops at the dialog, and the positive button must open
        // the tree picker with request code 10086.
        setClockMtzActivity activity = host.install(THEME_1 + ".zip", true, 1, CLOCK_1, true);
        Host.press(activity, BUTTON_POSITIVE);

        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(10086, picker.requestCode);
        // Answering with exactly the data tree must persist the grant, which hasTreePermission
        // finds by string equality with DATA_TREE.
        Host.answerPicker(activity, Host.DATA_TREE);
        assertTrue(activity.isFinishing());
        assertTrue(new File(host.data, "meta/theme/" + THEME_1 + ".mrm").isFile());
        assertTrue(FileUtils.hasTreePermission(activity));
    }

    @Test
    public void anotherFolderOrBackingOutReopensThePicker() {
        removeClockMtzActivity activity = host.remove();
        Host.press(activity, BUTTON_POSITIVE);

        // A tree under another folder must be refused with its own toast and the picker requested
        // again. Backing out gives the retry toast and must reopen it too, or the next
        // answerPicker would find no request. Only the right tree finishes the screen.
        Host.answerPicker(activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload"));
        assertEquals("失败，请不要更改其他目录", ShadowToast.getTextOfLatestToast());
        assertEquals(10086, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Host.answerPicker(activity, null);
        assertEquals("失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Host.answerPicker(activity, Host.DATA_TREE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesAndDeletesStaging() {
        // Staging must already exist while the dialog waits, and the negative button must delete
        // it as well as finish the screen.
        setClockMtzActivity activity = host.install(THEME_1 + ".zip", true, 1, CLOCK_1, true);
        File staging = new File(activity.getExternalFilesDir(null), "MIUI");
        assertTrue(staging.isDirectory());

        Host.press(activity, BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(staging.exists());
    }

    @Test
    public void progressTextsReachTheDialog() {
        setClockMtzActivity activity = host.install(THEME_1 + ".zip", true, 1, CLOCK_1, true);

        // Progress texts arrive over the local broadcast in this order and stop at the permission
        // step while the dialog waits. The dialog then shows the last of them.
        assertEquals(Arrays.asList("生成临时文件", "检测小部件信息", "权限申请"), host.progress);
        assertEquals("权限申请", shadowOf(activity.progressDialog).getMessage());
    }

    @Test
    public void removalDeletesBothPairsAndSkipsWhatIsAbsent() throws IOException {
        host.grant();
        // Two installs leave two theme and clock pairs. One .mrm is then deleted, so removal must
        // cope with a missing file, and other.mrc belongs to neither pair, so it must survive.
        host.install(THEME_1 + ".zip", true, 1, CLOCK_1, true);
        host.install(THEME_2 + ".zip", true, 1, CLOCK_2, true);
        assertTrue(new File(host.data, "meta/theme/" + THEME_1 + ".mrm").delete());
        assertTrue(new File(host.data, "content/theme/other.mrc").createNewFile());

        assertTrue(host.remove().isFinishing());
        assertEquals(Collections.singletonList("content/theme/other.mrc"), Host.files(host.data));
    }

    @Test
    public void layoutFollowsTypeAndCityAndPictureFollowsChoice() throws IOException {
        // Each row holds clockType, showCity and the expected layout. With showCity true, types 1
        // to 4 give four layouts, and type 0 falls to mikuClock_time_left_no_city. With showCity
        // false, type 1 gives mikuClock_no_city and type 2 gives mikuClock_time_left_no_city.
        Object[][] cases = {{1, true, "mikuClock"}, {2, true, "classicalClock"}, {3, true, "mikuClock_time_left"},
                {4, true, "mikuClock_no_city"}, {0, true, "mikuClock_time_left_no_city"},
                {1, false, "mikuClock_no_city"}, {2, false, "mikuClock_time_left_no_city"}};
        for (int i = 0; i < cases.length; i++) {
            // Even rows use the miku picture and odd rows the snow picture, so both pictures are
            // checked against several layouts.
            boolean miku = i % 2 == 0;
            setClockMtzActivity activity = host.install(THEME_1 + ".zip", miku, (Integer) cases[i][0], CLOCK_1, (Boolean) cases[i][1]);
            // The staged .mrc is read before cancelling, because the negative button deletes
            // staging and the next install must start afresh.
            File staged = new File(activity.getExternalFilesDir(null), "MIUI/theme/.data/content/clock_2x4/" + CLOCK_1 + ".mrc");
            assertClock(staged, (String) cases[i][2], miku ? "pic_miku.zip" : "pic_snow.zip");
            Host.press(activity, BUTTON_NEGATIVE);
        }
    }

    @Test
    public void existingEntriesAreMatchedWithoutCaseAndReplaced() throws IOException {
        // Upper-case folders stand for entries already in the tree. Install must write into them
        // instead of adding lower-case twins, including the theme .mrc under CONTENT, and must
        // replace the old bytes.
        File old = new File(host.data, "CONTENT/Clock_2x4/" + CLOCK_1 + ".mrc");
        old.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(old)) {
            output.write("old".getBytes());
        }
        host.grant();
        host.install(THEME_1 + ".zip", true, 3, CLOCK_1, true);

        assertEquals(Arrays.asList("CONTENT/Clock_2x4/" + CLOCK_1 + ".mrc", "CONTENT/theme/" + THEME_1 + ".mrc",
                "meta/clock_2x4/" + CLOCK_1 + ".mrm", "meta/theme/" + THEME_1 + ".mrm",
                "preview/theme/" + THEME_1 + "/preview_clock_2x4_0.png"), Host.files(host.data));
        assertClock(old, "mikuClock_time_left", "pic_miku.zip");
    }

    /** The .mrc holds the layout's manifest.xml and the picture's bg.png. */
    private void assertClock(File mrc, String layout, String pictureZip) throws IOException {
        Map<String, byte[]> entries = unzip(new FileInputStream(mrc));
        // Exactly two entries are allowed: the layout's manifest.xml and the picture's bg.png.
        assertEquals(2, entries.size());
        assertTrue(new String(entries.get("manifest.xml"), "UTF-8").contains("name=\"" + layout + "\""));
        // bg.png must match, byte for byte, the one inside the chosen picture asset zip.
        assertArrayEquals(unzip(host.app.getAssets().open(pictureZip)).get("bg.png"), entries.get("bg.png"));
    }

    /**
     * Reads each entry of the zip stream into a map keyed by entry name; if a name repeats, the
     * last entry wins.
     */
    private static Map<String, byte[]> unzip(InputStream input) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                zip.transferTo(bytes);
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }
}

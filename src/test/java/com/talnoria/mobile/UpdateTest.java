/*
 * Checks the update flow behind the appInfo, updateCheck and updateInstall bridge actions against
 * a release that PhoneUpdates publishes on GatewayStandIn. The before method withdraws any
 * release, makes the installed signer match, clears the install permission and clears
 * FileProvider's cached roots, so each test starts with nothing published. Progress is read back
 * from the update progress scripts in app.seen. Downloads are kept in the cache directory's
 * updates folder, where a cut download leaves its bytes for the next try.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.talnoria.stubs.PhoneUpdates;
import com.talnoria.stubs.gateway.GatewayStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The update channel through MainActivity's listener to AndroidUpdater and the stand-in channel. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final JSONObject NONE = new JSONObject();
    /**
     * Group 1 captures the percent N from a progress event script of the form detail:N.
     */
    private static final Pattern PROGRESS = Pattern.compile("bafangmian-update-progress',\\{detail:(\\d+)}");

    @Before
    public void installedWithTheUpdateKeyAndNothingPublished() throws Exception {
        GatewayStandIn.shared().withdrawRelease();
        PhoneUpdates.installedSigner(true);
        // Robolectric keeps the install permission from test to test, and FileProvider the first
        // test's cache directory although each test has its own.
        PhoneUpdates.installPermission(false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void appInfoReportsThisBuild() throws Exception {
        JSONObject info = new App().value("appInfo", NONE);
        // These are the version name and version code of this build.
        assertEquals("0.4.55", info.getString("version"));
        assertEquals(76, info.getInt("versionCode"));
        assertTrue(info.getBoolean("publicUpdatesEnabled"));
    }

    @Test
    public void updateCheckReportsNothingUntilANewerReleaseIsPublished() throws Exception {
        App app = new App();
        // Before a release is published, available and published are both false.
        JSONObject none = app.value("updateCheck", NONE);
        assertFalse(none.getBoolean("available"));
        assertFalse(none.getBoolean("published"));
        // After release, updateCheck reports 0.4.56 and its notes.
        PhoneUpdates.release();
        JSONObject newer = app.value("updateCheck", NONE);
        assertTrue(newer.getBoolean("available"));
        assertEquals("0.4.56", newer.getString("latestVersion"));
        assertEquals("修复了若干问题。", newer.getString("notes"));
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        App app = new App();
        PhoneUpdates.release();
        // Without install permission, updateInstall answers needsPermission and opens the
        // unknown-sources settings for this package.
        assertTrue(app.value("updateInstall", NONE).getBoolean("needsPermission"));
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.talnoria.mobile", settings.getDataString());
    }

    @Test
    public void withInstallPermissionTheDownloadIsHandedToTheInstaller() throws Exception {
        App app = new App();
        PhoneUpdates.release();
        PhoneUpdates.installPermission(true);
        // The download must reach 100 percent before the installer starts with a content URI from
        // the updates authority and read permission granted.
        assertTrue(app.value("updateInstall", NONE).getBoolean("launched"));
        assertEquals(100, last(progress(app)));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri apk = install.getData();
        assertEquals("content", apk.getScheme());
        assertEquals("com.talnoria.mobile.updates", apk.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void noInstallWhileAPracticeRuns() throws Exception {
        App app = new App();
        app.signIn();
        // The one-question run is left open, so updateInstall fails with a message asking the user
        // to end the practice first, and nothing is started.
        app.value("practiceStart", new JSONObject().put("direction", "Java 后端").put("level", "基础")
                .put("language", "中文").put("count", 1));
        PhoneUpdates.release();
        PhoneUpdates.installPermission(true);
        assertEquals("请先结束当前练习或面试，再安装更新。", error(app.send("updateInstall", NONE)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void aCutDownloadKeepsItsBytesAndTheNextInstallResumesFromThem() throws Exception {
        App app = new App();
        File kept = cutDownload(app);
        long keptBytes = kept.length();
        // Clears the recorded scripts so the progress list only covers the resumed download.
        app.seen.clear();
        assertTrue(app.value("updateInstall", NONE).getBoolean("launched"));
        List<Integer> percents = progress(app);
        // The kept bytes count from the start, and a resumed body never goes back below them.
        assertEquals(keptBytes * 100 / kept.length(), (long) percents.get(0));
        // The list equals its sorted copy only if the percents never go down.
        assertEquals(percents.stream().sorted().toList(), percents);
        assertEquals(100, last(percents));
    }

    @Test
    public void bytesThatDoNotMatchThePublishedSha256AreDeleted() throws Exception {
        App app = new App();
        File kept = cutDownload(app);
        // read takes the first byte and moves the pointer, so write puts its inverse over the
        // second byte and changes the kept part.
        try (RandomAccessFile file = new RandomAccessFile(kept, "rw")) {
            file.write(~file.read());
        }
        // The kept bytes fail the published SHA-256, so updateInstall reports the check failure
        // and the file is deleted.
        assertEquals("安装包校验未通过，更新已取消。请重新下载。", error(app.send("updateInstall", NONE)));
        assertFalse(kept.exists());
    }

    @Test
    public void anApkSignedByAnotherKeyIsRefusedAndDeleted() throws Exception {
        App app = new App();
        // The release that launches above, against an app installed with another key.
        PhoneUpdates.installedSigner(false);
        PhoneUpdates.release();
        PhoneUpdates.installPermission(true);
        // The apk is refused on its signer, nothing is started, and the updates folder is left
        // empty.
        assertEquals("安装包身份校验未通过，更新已取消。", error(app.send("updateInstall", NONE)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(0, new File(app.activity.getCacheDir(), "updates").listFiles().length);
    }

    /** Publishes the release, lets the channel close the first download early and returns the kept part. */
    private static File cutDownload(App app) throws Exception {
        PhoneUpdates.release();
        PhoneUpdates.installPermission(true);
        // The channel closes the next download after 20000 bytes. updateInstall then reports an
        // error saying progress was kept, and exactly one non-empty file of at most 20000 bytes
        // must remain.
        GatewayStandIn.shared().cutNextDownloadAfter(20_000);
        assertTrue(error(app.send("updateInstall", NONE)).contains("进度已保留"));
        File[] kept = new File(app.activity.getCacheDir(), "updates").listFiles();
        assertEquals(1, kept.length);
        assertTrue(kept[0].length() > 0 && kept[0].length() <= 20_000);
        return kept[0];
    }

    /**
     * Asserts that the reply failed and returns its error message.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Collects percents in script order, at most one per script, because find is called once on
     * each.
     */
    private static List<Integer> progress(App app) {
        List<Integer> percents = new ArrayList<>();
        for (String script : app.seen) {
            Matcher matcher = PROGRESS.matcher(script);
            if (matcher.find()) percents.add(Integer.parseInt(matcher.group(1)));
        }
        return percents;
    }

    /**
     * Returns the last element and throws IndexOutOfBoundsException on an empty list, so a
     * download with no progress scripts fails here.
     */
    private static int last(List<Integer> values) {
        return values.get(values.size() - 1);
    }
}

/*
 * Serves JSON requests from a native gateway to report build info, check a published release
 * manifest, and download, verify and hand a new APK to the system installer. handle validates each
 * message on the calling thread and answers appInfo at once. Checks and installs run on one
 * background thread, behind a busy flag that lets only one of them run at a time. An install
 * fetches the manifest into a Release, resumes or downloads the cached APK while hashing it,
 * checks its package identity and signers against the installed app, then starts the installer on
 * the UI thread. Every outcome returns through reply as an envelope keyed by the request id.
 */
package com.talnoria.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidUpdater {
    /**
     * Upper bound on the manifest body; readBounded throws once buffered plus newly read bytes
     * would pass it.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    /**
     * Install requests get this budget from the moment they are accepted; checkDeadline enforces
     * it between steps and inside read loops.
     */
    private static final long INSTALL_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(4);

    private final Activity activity;
    /**
     * One thread, so queued jobs run one after another; close shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by handle before work is queued and cleared exactly once per job: by the worker's
     * finally, or by the UI-thread runnable when the worker hands off to it.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Receives whole percentages of release.bytes, called from the worker thread, and only when
     * the value changes during streaming.
     */
    interface Progress {
        void changed(int percent);
    }

    AndroidUpdater(Activity activity) {
        this.activity = activity;
    }

    static boolean isAction(String action) {
        return "appInfo".equals(action)
            || "updateCheck".equals(action)
            || "updateInstall".equals(action);
    }

    /**
     * A reply needs a valid id, so a message without one is dropped silently. updateAllowed is
     * consulted before work starts, on every downloaded buffer and again just before the installer
     * opens.
     */
    void handle(String rawMessage, NativeGateway.Reply reply, Progress progress, BooleanSupplier updateAllowed) {
        String requestId = null;
        try {
            // A null or oversized message throws before requestId is set, so the outer catch sends
            // no reply.
            if (rawMessage == null || rawMessage.length() > 8192) {
                throw new IllegalArgumentException();
            }
            JSONObject message = new JSONObject(rawMessage);
            requestId = message.optString("id", "");
            // Ids outside 1 to 80 letters, digits, underscores or hyphens get no reply at all; a
            // missing id defaults to an empty string and fails here.
            if (!requestId.matches("[A-Za-z0-9_-]{1,80}")) {
                return;
            }
            String action = message.optString("action", "");
            // A payload object is required even though no action reads its contents.
            if (!isAction(action) || message.optJSONObject("payload") == null) {
                throw new IllegalArgumentException();
            }
            // Answered synchronously without taking the busy flag, so it works even while a
            // download runs.
            if ("appInfo".equals(action)) {
                reply(reply, requestId, info(), null);
                return;
            }
            // With public updates off, a check still succeeds with an unavailable result, while an
            // install gets an error.
            if (!publicUpdatesEnabled()) {
                if ("updateCheck".equals(action)) {
                    reply(reply, requestId, unavailable(), null);
                } else {
                    reply(reply, requestId, null, "当前正式版请使用提供的正式安装包更新。");
                }
                return;
            }
            if ("updateInstall".equals(action) && !updateAllowed.getAsBoolean()) {
                reply(reply, requestId, null, "请先结束当前练习或面试，再安装更新。");
                return;
            }
            // A second check or install arriving while one is in flight gets an immediate error
            // rather than being queued.
            if (!busy.compareAndSet(false, true)) {
                reply(reply, requestId, null, "正在检查或下载更新，请稍候。");
                return;
            }
            // Only installs carry a real deadline; checks pass Long.MAX_VALUE.
            long deadlineNanos = "updateInstall".equals(action)
                ? System.nanoTime() + INSTALL_TIMEOUT_NANOS
                : Long.MAX_VALUE;
            // requestId is reassigned above and so cannot be captured by the lambda; this copy
            // can.
            String replyId = requestId;
            worker.execute(() -> {
                // Becomes true when a UI-thread runnable takes over releasing busy, so the finally
                // below does not release it early.
                boolean handoff = false;
                try {
                    // Null means the manifest endpoint answered 404, meaning nothing is published.
                    Release release = fetchRelease(deadlineNanos);
                    if ("updateInstall".equals(action)) {
                        checkDeadline(deadlineNanos);
                    }
                    if ("updateCheck".equals(action)) {
                        reply(
                            reply,
                            replyId,
                            release == null ? unavailable() : release.toResult(),
                            null
                        );
                        return;
                    }
                    // Installs go ahead only when UpdatePolicy.newer reports the published code as
                    // newer than the running build's VERSION_CODE.
                    if (release == null || !UpdatePolicy.newer(release.versionCode, BuildConfig.VERSION_CODE)) {
                        reply(reply, replyId, null, "当前没有需要安装的新版。");
                        return;
                    }
                    // Without install permission the job opens the system settings page for this
                    // package and replies needsPermission; the caller must send the install
                    // request again after the user grants it.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        activity.runOnUiThread(() -> {
                            try {
                                Intent settings = new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                                );
                                activity.startActivity(settings);
                                reply(reply, replyId, result("needsPermission", true), null);
                            } catch (Exception ignored) {
                                reply(reply, replyId, null, "请在系统设置中允许八方面安装更新，然后重试。");
                            } finally {
                                busy.set(false);
                            }
                        });
                        handoff = true;
                        return;
                    }
                    File apk = download(release, progress, updateAllowed, deadlineNanos);
                    // The deleted file is not reused on the next attempt. Failures of type
                    // UpdateFailure keep their own message; others, such as the
                    // IllegalStateException from verifyPackage, become the identity error.
                    try {
                        checkDeadline(deadlineNanos);
                        verifyPackage(apk, release);
                        checkDeadline(deadlineNanos);
                    } catch (UpdateFailure e) {
                        apk.delete();
                        throw e;
                    } catch (Exception e) {
                        apk.delete();
                        throw new UpdateFailure("安装包身份校验未通过，更新已取消。");
                    }
                    // Time has passed since the worker's checks, so the deadline, activity state
                    // and updateAllowed are checked again on the UI thread before the installer
                    // opens.
                    activity.runOnUiThread(() -> {
                        try {
                            checkDeadline(deadlineNanos);
                            if (activity.isFinishing()
                                || activity.isDestroyed()
                                || !updateAllowed.getAsBoolean()) {
                                reply(reply, replyId, null, "请返回应用并结束当前练习，再安装更新。");
                                return;
                            }
                            // getUriForFile throws IllegalArgumentException if the file lies
                            // outside the paths configured for this authority; that lands in the
                            // generic catch below.
                            Uri uri = FileProvider.getUriForFile(
                                activity,
                                "com.talnoria.mobile.updates",
                                apk
                            );
                            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            install.setData(uri);
                            // The ClipData and read-grant flag let the installer read the content
                            // URI.
                            install.setClipData(ClipData.newRawUri("八方面更新", uri));
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(install);
                            reply(reply, replyId, result("launched", true), null);
                        } catch (UpdateFailure e) {
                            apk.delete();
                            reply(reply, replyId, null, e.getMessage());
                        } catch (Exception e) {
                            reply(reply, replyId, null, "系统安装界面未能打开，请稍后再试。");
                        } finally {
                            busy.set(false);
                        }
                    });
                    handoff = true;
                } catch (UpdateFailure e) {
                    reply(reply, replyId, null, e.getMessage());
                } catch (Exception e) {
                    reply(reply, replyId, null, "更新暂时无法完成，请检查网络后重试。");
                } finally {
                    if (!handoff) {
                        busy.set(false);
                    }
                }
            });
        } catch (Exception e) {
            if (requestId != null && requestId.matches("[A-Za-z0-9_-]{1,80}")) {
                reply(reply, requestId, null, "更新请求无效，请重试。");
            }
        }
    }

    void close() {
        // Interrupts a running job; the download loop notices the interrupt and stops with its
        // progress kept.
        worker.shutdownNow();
    }

    /**
     * Base object that unavailable, result and Release.toResult extend with extra keys.
     */
    private static JSONObject info() throws Exception {
        JSONObject value = new JSONObject();
        value.put("platform", "android");
        value.put("version", BuildConfig.VERSION_NAME);
        value.put("versionCode", BuildConfig.VERSION_CODE);
        value.put("personal", BuildConfig.PERSONAL_BUILD);
        value.put("publicHttps", BuildConfig.PUBLIC_HTTPS_BUILD);
        value.put("publicUpdatesEnabled", publicUpdatesEnabled());
        value.put("development", BuildConfig.DEVELOPMENT_BUILD);
        value.put("environment", "production");
        return value;
    }

    /**
     * A fresh copy of info with both flags false, used both for "nothing published" and "updates
     * disabled".
     */
    private static JSONObject unavailable() throws Exception {
        JSONObject value = info();
        value.put("available", false);
        value.put("published", false);
        return value;
    }

    private static boolean publicUpdatesEnabled() {
        // Always called with the same fixed arguments, so the result depends only on UpdatePolicy
        // and the application id.
        return UpdatePolicy.publicUpdatesEnabled(
            false,
            false,
            true,
            BuildConfig.APPLICATION_ID
        );
    }

    /**
     * Returns null only for 404. Any other non-200 status, including an unfollowed redirect,
     * throws IllegalStateException. Invalid JSON, a schema other than 1, and values rejected by
     * UpdatePolicy become the manifest UpdateFailure.
     */
    private Release fetchRelease(long deadlineNanos) throws Exception {
        checkDeadline(deadlineNanos);
        HttpURLConnection connection = open(
            UpdatePolicy.manifestUrl(BuildConfig.APPLICATION_ID).toURL()
        );
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("manifest status");
            }
            // Read outside the inner try, so an oversized body fails with the generic network
            // message rather than the manifest one.
            byte[] bytes = readBounded(connection.getInputStream(), MAX_MANIFEST_BYTES, deadlineNanos);
            try {
                JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (value.getInt("schema") != 1) {
                    throw new IllegalArgumentException("schema");
                }
                UpdatePolicy.checkApplicationId(
                    value.getString("applicationId"),
                    BuildConfig.APPLICATION_ID
                );
                int code = value.getInt("versionCode");
                String version = value.getString("version");
                URL apk = UpdatePolicy.apkUrl(
                    value.getString("url"),
                    version,
                    BuildConfig.APPLICATION_ID
                ).toURL();
                String sha256 = UpdatePolicy.sha256(value.getString("sha256"));
                long size = UpdatePolicy.byteCount(value.getLong("bytes"));
                String notes = UpdatePolicy.cleanNotes(value.optString("notes", ""));
                // Checked after every field is parsed; a zero or negative code is rejected like
                // any other bad field.
                if (code <= 0) {
                    throw new IllegalArgumentException("versionCode");
                }
                return new Release(code, version, apk, sha256, size, notes);
            } catch (JSONException | IllegalArgumentException e) {
                throw new UpdateFailure("更新信息校验未通过，请稍后再试。");
            }
        } finally {
            // Runs for every path, including the 404 early return.
            connection.disconnect();
        }
    }

    /**
     * The cache file is named after the release hash, so a partial file resumes only for the same
     * release. The digest always covers the whole file: existing bytes are rehashed before new
     * bytes are appended.
     */
    private File download(
        Release release,
        Progress progress,
        BooleanSupplier updateAllowed,
        long deadlineNanos
    ) throws Exception {
        checkDeadline(deadlineNanos);
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cache");
        }
        File apk = new File(directory, "bafangmian-" + release.sha256 + ".apk");
        // Removes cached APKs from other releases, by this naming pattern or the fixed legacy
        // name, leaving the current target untouched.
        File[] oldFiles = directory.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                if (!oldFile.equals(apk)
                    && oldFile.isFile()
                    && (oldFile.getName().matches("bafangmian-[a-f0-9]{64}\\.apk")
                    || oldFile.getName().equals("bafangmian-update.apk"))) {
                    oldFile.delete();
                }
            }
        }
        long existingLength = apk.exists() ? apk.length() : 0;
        // A file longer than the release cannot be a prefix of it, so it is discarded and the
        // download starts over.
        if (existingLength > release.bytes) {
            if (!apk.delete()) {
                throw new IllegalStateException("cache");
            }
            existingLength = 0;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Example: bytes is 1,000,000 and 400,000 are cached; those are hashed, progress reports
        // 40, and the request asks for bytes=400000-.
        if (existingLength > 0) {
            try (InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkDeadline(deadlineNanos);
                    digest.update(buffer, 0, read);
                }
            }
            progress.changed((int) (existingLength * 100 / release.bytes));
            // A complete cached file is verified by hash alone, with no network request; a
            // mismatch deletes it.
            if (existingLength == release.bytes) {
                if (!release.sha256.equals(hex(digest.digest()))) {
                    apk.delete();
                    throw new UpdateFailure("安装包校验未通过，更新已取消。请重新下载。");
                }
                return apk;
            }
        }
        HttpURLConnection connection = open(release.apk);
        if (existingLength > 0) {
            connection.setRequestProperty("Range", "bytes=" + existingLength + "-");
        }
        try {
            int status = connection.getResponseCode();
            boolean append;
            if (status == HttpURLConnection.HTTP_OK
                || status == HttpURLConnection.HTTP_PARTIAL) {
                try {
                    // appendRange decides from the status and Content-Range whether the body
                    // continues the cached prefix; if it rejects the response, the partial file is
                    // deleted.
                    append = UpdatePolicy.appendRange(
                        status,
                        connection.getHeaderField("Content-Range"),
                        existingLength,
                        release.bytes
                    );
                } catch (IllegalArgumentException e) {
                    apk.delete();
                    throw new UpdateFailure("下载内容校验未通过，请重新下载。");
                }
            } else {
                // Other statuses keep the partial file so a later attempt can resume.
                throw new UpdateFailure(
                    "新版安装包暂时无法下载，已有进度已保留，请稍后重试。"
                );
            }
            // When not appending, the output stream opened below truncates the file, so the digest
            // and count must restart from zero too.
            if (!append) {
                digest.reset();
                existingLength = 0;
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes; the
            // per-buffer bound below still applies.
            long remote = connection.getContentLengthLong();
            if (remote > release.bytes - existingLength) {
                apk.delete();
                throw new UpdateFailure("安装包校验未通过，更新已取消。");
            }
            long downloaded = existingLength;
            try (InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(apk, append)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                int lastPercent = -1;
                while ((read = input.read(buffer)) != -1) {
                    checkDeadline(deadlineNanos);
                    downloaded += read;
                    // Checked before each buffer is written, so stopping keeps only bytes already
                    // on disk and a later call resumes from them.
                    if (!updateAllowed.getAsBoolean()) {
                        throw new UpdateFailure("下载已暂停，进度已保留。返回后再次点击下载可继续。");
                    }
                    // Caps the total at both the manifest size and UpdatePolicy.MAX_APK_BYTES; an
                    // overrun deletes the file.
                    if (downloaded > release.bytes
                        || downloaded > UpdatePolicy.MAX_APK_BYTES) {
                        apk.delete();
                        throw new UpdateFailure("安装包校验未通过，更新已取消。");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new UpdateFailure("下载已暂停，进度已保留，返回后可继续下载。");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Integer division: 999,999 of 1,000,000 bytes reports 99; 100 appears only
                    // when the download is complete.
                    int percent = (int) (downloaded * 100 / release.bytes);
                    if (percent != lastPercent) {
                        progress.changed(percent);
                        lastPercent = percent;
                    }
                }
                checkDeadline(deadlineNanos);
                // Forces the bytes to storage before the file is hashed, checked and handed to the
                // installer.
                output.getFD().sync();
            }
            checkDeadline(deadlineNanos);
            // A body that ends early keeps the partial file, so the next attempt can resume.
            if (downloaded != release.bytes) {
                throw new UpdateFailure("下载暂时中断，进度已保留，请再次点击下载继续。");
            }
            if (!release.sha256.equals(hex(digest.digest()))) {
                apk.delete();
                throw new UpdateFailure("安装包校验未通过，更新已取消。请重新下载。");
            }
            return apk;
        } catch (IOException e) {
            throw new UpdateFailure("下载暂时中断，进度已保留，请检查网络后继续下载。");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts the archive only if its package name, version code and version name match the
     * release, and its signer set equals the installed app's. Failures throw
     * IllegalStateException, which the caller turns into the identity error and a deleted file.
     */
    private void verifyPackage(File apk, Release release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // From API 28 signing certificates replace the deprecated signatures field; signatures
        // reads the matching field.
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags);
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), signatureFlags);
        long archiveCode = archive == null ? 0
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode()
            : archive.versionCode;
        if (archive == null
            || !activity.getPackageName().equals(archive.packageName)
            || archiveCode != release.versionCode
            || !release.version.equals(archive.versionName)) {
            throw new IllegalStateException("package identity");
        }
        Signature[] archiveSignatures = signatures(archive);
        Signature[] installedSignatures = signatures(current);
        // Compared as sets, so signer order does not matter but every signer must match; a missing
        // or empty list on either side fails.
        if (archiveSignatures == null
            || installedSignatures == null
            || archiveSignatures.length == 0
            || installedSignatures.length == 0
            || !new HashSet<>(Arrays.asList(archiveSignatures)).equals(
                new HashSet<>(Arrays.asList(installedSignatures))
            )) {
            throw new IllegalStateException("package signature");
        }
    }

    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    private static HttpURLConnection open(URL url) throws Exception {
        // Called on the full URL before any connection opens; its return value is ignored.
        UpdatePolicy.requestUrl(url.toExternalForm(), BuildConfig.APPLICATION_ID);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx status reaches the callers' status checks and fails
        // there.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty(
            "Accept",
            "application/json, application/vnd.android.package-archive"
        );
        return connection;
    }

    /**
     * The try-with-resources also closes the caller's stream. The size check runs before each
     * write: with 14,000 bytes buffered, a 4,096-byte read under a 16,384 limit throws.
     */
    private static byte[] readBounded(InputStream input, int limit, long deadlineNanos) throws Exception {
        try (input;
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkDeadline(deadlineNanos);
                if (output.size() + read > limit) {
                    throw new IllegalStateException("manifest size");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 becomes the 64 characters the cache
     * file pattern expects.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format("%02x", item & 0xff));
        }
        return value.toString();
    }

    private static void checkDeadline(long deadlineNanos) throws UpdateFailure {
        // Compares by difference rather than directly, as System.nanoTime values should be
        // compared; reaching the deadline exactly also fails.
        if (System.nanoTime() - deadlineNanos >= 0) {
            throw new UpdateFailure("下载等待时间较长，进度已保留，请再次点击下载继续。");
        }
    }

    private static JSONObject result(String key, Object value) throws Exception {
        JSONObject result = info();
        result.put(key, value);
        return result;
    }

    /**
     * A success has ok true, status 200 and the value; a failure has ok false, status 400, a null
     * value and error.message. Errors while building or sending are swallowed so a failed reply
     * cannot escape from a worker or UI runnable.
     */
    private static void reply(NativeGateway.Reply reply, String id, JSONObject value, String error) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("id", id);
            envelope.put("ok", error == null);
            envelope.put("value", error == null ? value : JSONObject.NULL);
            JSONObject errorValue = new JSONObject();
            if (error != null) {
                errorValue.put("message", error);
            }
            envelope.put("error", error == null ? JSONObject.NULL : errorValue);
            envelope.put("status", error == null ? 200 : 400);
            reply.reply(envelope);
        } catch (Exception ignored) {
        }
    }

    /**
     * The manifest values after fetchRelease has checked them; download, verifyPackage and the
     * install step all rely on these values.
     */
    private static final class Release {
        final int versionCode;
        final String version;
        final URL apk;
        final String sha256;
        final long bytes;
        final String notes;

        Release(int versionCode, String version, URL apk, String sha256,
            long bytes, String notes) {
            this.versionCode = versionCode;
            this.version = version;
            this.apk = apk;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.notes = notes;
        }

        JSONObject toResult() throws Exception {
            JSONObject result = info();
            result.put("published", true);
            // available can be false even when a release is published, if it is not newer than the
            // running build.
            result.put("available", UpdatePolicy.newer(versionCode, BuildConfig.VERSION_CODE));
            result.put("latestVersion", version);
            result.put("latestVersionCode", versionCode);
            result.put("notes", notes);
            return result;
        }
    }

    /**
     * Carries a message meant for the user; handlers forward getMessage unchanged as the reply
     * error.
     */
    private static final class UpdateFailure extends Exception {
        UpdateFailure(String message) {
            super(message);
        }
    }
}

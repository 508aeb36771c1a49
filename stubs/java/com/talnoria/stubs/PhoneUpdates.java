// Stand-in for the phone's side of an app update under Robolectric (not a phone): the installed
// app's signing certificate, the "install unknown apps" switch, and the package manager's reading of
// a downloaded APK, which Robolectric cannot do (see release); also publishes the build's update APK
// on the stand-in update channel.
package com.talnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.talnoria.stubs.gateway.GatewayStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;

public final class PhoneUpdates {
    private PhoneUpdates() {}

    /**
     * Publishes the build's APK (target/standin/update.apk: 77 / 0.4.56, signed by update.p12) on
     * the stand-in update channel. Robolectric's getPackageArchiveInfo returns null whenever it is
     * asked for signers (its JAR reader is native; its v2/v3 digest needs Android's
     * DirectByteBuffer), so the package manager is also told what the APK holds at the path where
     * the app caches it: the manifest as Robolectric parses it, and the JAR signature's certificate.
     */
    public static void release() throws Exception {
        File apk = new File(System.getProperty("standin.update"));
        byte[] bytes = Files.readAllBytes(apk.toPath());
        GatewayStandIn.shared().publishRelease(77, "0.4.56", bytes, "修复了若干问题。");
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packages = context.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry block = zip.stream().filter(e -> e.getName().matches("META-INF/[^/]+\\.RSA"))
                    .findFirst().orElseThrow();
            try (InputStream in = zip.getInputStream(block)) {
                archive.signingInfo = signedBy(CertificateFactory.getInstance("X.509").generateCertificates(in)
                        .iterator().next());
            }
        }
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        File cached = new File(context.getCacheDir(), "updates/bafangmian-" + sha256 + ".apk");
        shadowOf(packages).setPackageArchiveInfo(cached.getPath(), archive);
    }

    /** The installed app's signing certificate: the update key's (true) or another one (false). */
    public static void installedSigner(boolean updateKey) throws Exception {
        File keystore = updateKey ? new File(new File(System.getProperty("standin.update")).getParent(), "update.p12")
                : new File(System.getProperty("standin.keystore"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "standin".toCharArray());
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
                signedBy(keys.getCertificate(keys.aliases().nextElement()));
    }

    /** Whether the user has allowed this app to install other apps (canRequestPackageInstalls). */
    public static void installPermission(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private static SigningInfo signedBy(Certificate certificate) throws Exception {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
        return info;
    }
}

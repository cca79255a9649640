/*
 * Handles the installApk method call by streaming a readable APK into a new full-install
 * PackageInstaller session and committing it. A missing or unreadable path is refused with
 * APK_NOT_FOUND before any session is created. Any IOException or runtime failure during the
 * session work becomes INSTALL_FAILED carrying the exception's message.
 */
package app.kiosk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.bravavex.spot_player.ApkInstallStatusReceiver;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK file through PackageInstaller. The session's status is sent to
 * ApkInstallStatusReceiver; the reply only says that the session was committed.
 */
public final class ApkInstaller implements MethodChannel.MethodCallHandler {
    public final Context context;

    public ApkInstaller(Context context) {
        this.context = context;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Any other method name, such as uninstall in the tests, is answered with notImplemented.
        if (!"installApk".equals(methodCall.method)) {
            result.notImplemented();
            return;
        }
        String path = methodCall.argument("path");
        File apk = path != null ? new File(path) : null;
        // A missing path argument, or a null arguments map, leaves apk null and gives the same
        // APK_NOT_FOUND error as an unreadable file.
        if (apk == null || !apk.isFile() || !apk.canRead()) {
            result.error("APK_NOT_FOUND", "Cannot read APK file: " + path, null);
            return;
        }
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            // The inner try closes the file and session streams before commit, which needs all
            // writes finished; the outer try then closes the session handle once commit has
            // returned.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk);
                        OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    session.fsync(out);
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable.
                PendingIntent statusIntent = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(context, ApkInstallStatusReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(statusIntent.getIntentSender());
            }
            result.success(Boolean.TRUE);
        } catch (IOException | RuntimeException e) {
            result.error("INSTALL_FAILED", e.getMessage(), null);
        }
    }
}

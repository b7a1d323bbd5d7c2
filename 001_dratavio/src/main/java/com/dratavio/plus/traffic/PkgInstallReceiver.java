/*
 * Receives PKG_INSTALL_RESULT, the broadcast the PackageInstaller sends through the PendingIntent
 * PkgUpdater.install commits a session with. When Android needs the user to confirm, the
 * confirmation screen it hands over is started and install() keeps waiting for the final status;
 * every other status goes to PkgUpdater.finished with its session id.
 */
package com.dratavio.plus.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class PkgInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        PkgUpdater.finished(session, status);
    }
}

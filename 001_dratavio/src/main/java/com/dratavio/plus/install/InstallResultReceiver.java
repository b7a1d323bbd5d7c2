/*
 * Passes every installer result broadcast to InstallCoordinator.get for this context and does no
 * work itself.
 */
package com.dratavio.plus.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InstallCoordinator.get(context).onInstallerResult(intent);
    }
}

/*
 * Carries a point file shared from iGO into the share screens. iGO sends a selected KML point as
 * a My_drive.dratavio file served by its own share.files provider, by launching the KML
 * dispatcher with ACTION_SEND (stream extra) or ACTION_VIEW (data). outgoing recognises such a
 * launch, relays the whole intent, wrapped in an extra, to ExportActivity (the screen that trusts
 * iGO's provider) and closes the dispatcher, so no profile command is looked for. incoming is the
 * other end: it unwraps the relayed intent, and returns any other delivery unchanged.
 */
package com.dratavio.plus.look;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

public final class PointShare {
    private static final String TAG = "DrataVio-PointShare";
    /**
     * Extra holding the intent iGO delivered to the dispatcher.
     */
    private static final String RELAYED = "com.dratavio.plus.look.PointShare.RELAYED";

    private PointShare() {}

    /** Relay an outgoing point file from iGO; true when this launch was one. */
    public static boolean outgoing(Activity activity) {
        Intent launch = activity.getIntent();
        Uri file = launch == null ? null : uri(launch);
        if (file == null) return false;
        // The clip passes iGO's read grant on to the export screen together with the relay.
        Intent relay = new Intent().setClassName(activity, "com.dratavio.share.plus.ExportActivity")
                .putExtra(RELAYED, launch)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        relay.setClipData(ClipData.newRawUri("", file));
        // The delivery is consumed here, so a later resume of the dispatcher finds a plain launch.
        activity.setIntent(new Intent());
        try {
            activity.startActivity(relay);
        } catch (RuntimeException e) {
            Log.i(TAG, "outgoing: " + e);
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
        return true;
    }

    /** The intent whose file is to be read: the relayed one when present, else the delivery. */
    public static Intent incoming(Activity activity, Intent delivered) {
        if (delivered == null) return null;
        Parcelable relayed = delivered.getParcelableExtra(RELAYED);
        return relayed instanceof Intent ? (Intent) relayed : delivered;
    }

    private static Uri uri(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            return stream instanceof Uri ? (Uri) stream : null;
        }
        return Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
    }
}

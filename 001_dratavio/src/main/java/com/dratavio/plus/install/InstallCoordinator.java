/*
 * Runs a queue of APKs one at a time through Android's PackageInstaller: each is verified, copied
 * into a new session, committed, confirmed by the user, checked again once installed, and then
 * recorded as a receipt before the next one starts. Every step is saved to SharedPreferences
 * before the listener hears of it, and the constructor restores that record, so a restarted
 * process resumes from the last saved checkpoint. Verification and copying run on a single worker
 * thread, and all state changes happen under the instance lock. Listeners receive immutable
 * snapshots on the main thread. Callers get the instance, attach an activity, then call start,
 * continueInstallation or retryCurrentInstallation, while onInstallerResult is fed the broadcast
 * that Android sends back for each commit.
 */
package com.dratavio.plus.install;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dratavio.share.plus.PageTransitions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton, so that the installer result broadcast and every screen see the same
 * queue and session.
 */
public final class InstallCoordinator {
    /**
     * SUCCEEDED and FAILED are terminal for a queue. RECOVERY_REQUIRED stops progress until a
     * continue or retry is judged allowed.
     */
    public enum State {
        IDLE, READY, VERIFYING, STAGING, AWAITING_RESULT, USER_ACTION, SUCCEEDED, FAILED, RECOVERY_REQUIRED
    }
    /**
     * ACTION and the session/nonce data URI built in statusSender are what onInstallerResult
     * matches to accept a callback.
     */
    private static final String ACTION = "com.dratavio.plus.INSTALL_RESULT", PREFS = "package-installer-v1";
    private static InstallCoordinator instance;
    /**
     * A receipt is only ever created with installerStatus "success", either after verifying an
     * installed APK or when read back from a saved record.
     */
    public static final class Receipt {
        public final String componentId, packageName, sha256, signerSha256;
        public final long versionCode; public final int sessionId; public final String installerStatus;
        Receipt(ApkSpec s, String signer, int session) { componentId=s.componentId; packageName=s.packageName; sha256=s.sha256; signerSha256=signer; versionCode=s.versionCode; sessionId=session; installerStatus="success"; }
        /**
         * Throws on any missing field or any status other than "success", which makes restore fall
         * back to RECOVERY_REQUIRED instead of trusting the record.
         */
        Receipt(JSONObject o) throws JSONException { componentId=o.getString("component_id"); packageName=o.getString("package_name"); sha256=o.getString("sha256"); signerSha256=o.getString("signer_sha256"); versionCode=o.getLong("version_code"); sessionId=o.getInt("session_id"); installerStatus=o.getString("installer_status"); if (!"success".equals(installerStatus)) throw new JSONException("Invalid receipt"); }
        public JSONObject toJson() throws JSONException { return new JSONObject().put("component_id",componentId).put("package_name",packageName).put("sha256",sha256).put("signer_sha256",signerSha256).put("version_code",versionCode).put("session_id",sessionId).put("installer_status",installerStatus); }
    }
    /**
     * Both callbacks run on the main thread. onUserAction receives Android's confirmation intent
     * to launch.
     */
    public interface Listener { void onChanged(Snapshot s); void onUserAction(Intent confirmation); }
    public static final class Snapshot {
        public final State state; public final int index, total, sessionId, installerStatus; public final String componentId, componentSha256, message, installerMessage, errorCode; public final List<Receipt> receipts; public final boolean canRetryCurrent; public final String diagnostics;
        /**
         * Taken while the lock is held. The component fields are empty once index has passed the
         * end of the queue, and the receipts are copied so later changes don't show through.
         * canRetryCurrent queries PackageInstaller, so building a snapshot can touch the system
         * service.
         */
        Snapshot(InstallCoordinator c){ state=c.state; index=c.index; total=c.queue.size(); sessionId=c.sessionId; componentId=c.index<c.queue.size()?c.queue.get(c.index).componentId:""; componentSha256=c.index<c.queue.size()?c.queue.get(c.index).sha256:""; message=c.message; receipts=Collections.unmodifiableList(new ArrayList<>(c.receipts)); installerStatus=c.lastInstallerStatus; installerMessage=c.lastInstallerMessage; errorCode=c.errorCode; canRetryCurrent=c.canRetryCurrent(); diagnostics=c.diagnosticTrail(); }
    }
    private final Context context; private final SharedPreferences prefs; private final Handler main=new Handler(Looper.getMainLooper()); private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * receipts holds this queue's verified installs and must have exactly index entries; history
     * keeps receipts across queues for findReceipt. lastInstallerStatus is Integer.MIN_VALUE until
     * a callback arrives. nonce ties a result broadcast to one staging attempt.
     */
    private final ArrayList<ApkSpec> queue=new ArrayList<>(); private final ArrayList<Receipt> receipts=new ArrayList<>(); private final ArrayList<Receipt> history=new ArrayList<>(); private WeakReference<Activity> activity=new WeakReference<>(null); private Listener listener; private State state=State.IDLE; private int index=0, sessionId=-1, lastInstallerStatus=Integer.MIN_VALUE; private String nonce="", message="", currentSigner="", lastInstallerMessage="", errorCode=""; private Intent pendingConfirmation; private boolean confirmationLaunched, commitSubmitted;

    /**
     * Restoring inside the constructor means the saved checkpoint is loaded before any caller can
     * act on the instance.
     */
    private InstallCoordinator(Context c){ context=c; prefs=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE); restore(); }
    /**
     * Holds only the application context, so the singleton never keeps an activity alive.
     */
    public static synchronized InstallCoordinator get(Context c){ if(instance==null) instance=new InstallCoordinator(c.getApplicationContext()); return instance; }
    public synchronized Snapshot snapshot(){ return new Snapshot(this); }
    /**
     * Reads the log written by event, so it shows whatever survived the 3500-character cap.
     */
    public synchronized String diagnosticTrail(){
        return context.getSharedPreferences("package-installer-diagnostics", Context.MODE_PRIVATE).getString("events", "");
    }
    /**
     * Best effort: runtime errors while writing are swallowed so that logging never interrupts an
     * install step.
     */
    private void event(String message) {
        try {
            SharedPreferences diagnostics = context.getSharedPreferences("package-installer-diagnostics", Context.MODE_PRIVATE);
            String value=diagnostics.getString("events","")+System.currentTimeMillis()+" "+state+" session="+sessionId+" "+message+"\n";
            // Keeps the newest 3500 characters; a 3600-character log loses its first 100, which
            // can cut the oldest line in half.
            if(value.length()>3500) value=value.substring(value.length()-3500);
            diagnostics.edit().putString("events",value).commit();
        } catch(RuntimeException ignored){}
    }
    /**
     * Searches newest first and compares hashes without regard to case, so a component installed
     * twice returns its latest receipt.
     */
    public synchronized Receipt findReceipt(String componentId, String sha256) { for(int i=history.size()-1;i>=0;i--){ Receipt r=history.get(i); if(r.componentId.equals(componentId)&&r.sha256.equalsIgnoreCase(sha256)) return r; } return null; }

    /**
     * Re-emitting gives a newly attached screen the current state, and a confirmation that arrived
     * while no screen was attached is delivered now.
     */
    public synchronized void attach(Activity a, Listener l){ activity=new WeakReference<>(a); listener=l; emit(); if(state==State.USER_ACTION&&pendingConfirmation!=null) deliverConfirmation(); }
    /**
     * Clears only when the same listener detaches, so a late detach from an old screen can't undo
     * a newer attach.
     */
    public synchronized void detach(Listener l){ if(listener==l){ listener=null; activity.clear(); } }

    /**
     * Begins a new queue, or resumes or replays the current one when the same specs are passed
     * again.
     */
    public synchronized void start(List<ApkSpec> specs) throws IOException {
        if(specs==null||specs.isEmpty()) throw new IOException("APK queue is empty");
        // Starting the same queue again after success only re-emits the saved result; nothing is
        // reinstalled.
        if(state==State.SUCCEEDED&&InstallRecoveryPolicy.sameQueue(queue,specs)){ event("duplicate_start_replays_saved_success"); emit(); return; }
        // While a queue is in flight, only the same queue may be passed again, and that resumes it
        // rather than restarting it.
        if(state!=State.IDLE && state!=State.SUCCEEDED && state!=State.FAILED){
            if(!InstallRecoveryPolicy.sameQueue(queue,specs)) throw new IOException("INSTALLATION_ALREADY_ACTIVE_OTHER_COMPONENT");
            emit(); if(state==State.READY) scheduleNext(); else if(state==State.USER_ACTION&&pendingConfirmation!=null) deliverConfirmation(); return;
        }
        // Rejects null entries and repeated component IDs (HashSet.add returns false on a repeat),
        // and refuses to install this app's own package.
        Set<String> ids=new HashSet<>(); for(ApkSpec s:specs){ if(s==null||!ids.add(s.componentId)) throw new IOException("Duplicate component ID"); if(context.getPackageName().equals(s.packageName)) throw new IOException("Self-update is not supported in this installer queue"); }
        if(!context.getPackageManager().canRequestPackageInstalls()) throw new IOException("Allow installation from this source in Android settings first");
        // receipts resets with the queue but history is kept, so earlier installs remain findable.
        queue.clear(); queue.addAll(specs); receipts.clear(); index=0; sessionId=-1; nonce=""; currentSigner=""; message=""; state=State.READY;
        confirmationLaunched=false; commitSubmitted=false; lastInstallerStatus=Integer.MIN_VALUE; lastInstallerMessage=""; errorCode="";
        persist(); emit(); scheduleNext();
    }

    /**
     * Resumes whatever the saved state calls for, using the given activity for any confirmation
     * screen.
     */
    public synchronized void continueInstallation(Activity a) throws IOException { activity=new WeakReference<>(a);
        // A recorded Android success whose receipt was never saved is verified again instead of
        // being reinstalled. Verification errors move the queue to RECOVERY_REQUIRED.
        if(InstallRecoveryPolicy.canVerifySuccess(state.name(),lastInstallerStatus,index<queue.size(),!currentSigner.isEmpty())){
            try{ verifyAndFinishSuccessfulInstall(); }catch(Exception e){ setRecoveryFailure(e); }
            return;
        }
        if(!context.getPackageManager().canRequestPackageInstalls()) throw new IOException("Allow installation from this source in Android settings first");
        if(state==State.READY){ scheduleNext(); return; }
        // Launches the stored confirmation directly from the caller's activity and then waits for
        // Android's result.
        if(state==State.USER_ACTION&&pendingConfirmation!=null){ PageTransitions.start(a,pendingConfirmation); pendingConfirmation=null; confirmationLaunched=true; state=State.AWAITING_RESULT; event("confirmation_launched"); persist(); emit(); return; }
        if(state==State.USER_ACTION||state==State.AWAITING_RESULT||state==State.RECOVERY_REQUIRED){
            PackageInstaller i=context.getPackageManager().getPackageInstaller(); PackageInstaller.SessionInfo info=i.getSessionInfo(sessionId);
            // A vanished session gives no proof of success, so the component is never marked
            // installed here.
            if(info==null){ state=State.RECOVERY_REQUIRED; errorCode="INSTALL_RESULT_UNKNOWN"; message="Android session is no longer available; no success receipt was received. Contact support before retrying."; event("session_missing_waiting_for_result"); persist(); emit(); return; }
            // A positive installer status is a recorded failure; only retryCurrentInstallation
            // cleans up after it.
            if(lastInstallerStatus>0){ event("continue_requires_failed_session_cleanup"); emit(); return; }
            // Avoids a second commit when one was already submitted, a confirmation was shown, or
            // Android still reports the session as active.
            if(commitSubmitted||confirmationLaunched||info.isActive()){ event("continue_waiting_for_active_android_session"); emit(); return; }
            // Recommits an idle session that still exists. commitSubmitted is set before commit and
            // saved after it, so a repeated call, even after a restart, waits instead of committing
            // again.
            try(PackageInstaller.Session s=i.openSession(sessionId)) { state=State.AWAITING_RESULT; errorCode=""; event("recommit_idle_existing_session"); persist(); emit(); commitSubmitted=true; s.commit(statusSender()); persistFailure(); }
        }
    }

    /**
     * True only while a component is pending and InstallRecoveryPolicy.sameSpec accepts the given
     * spec as that component.
     */
    public synchronized boolean matchesCurrent(ApkSpec spec){ return index<queue.size()&&InstallRecoveryPolicy.sameSpec(queue.get(index),spec); }
    /**
     * Abandons the current session if Android still has it, then restages the same component from
     * the beginning.
     */
    public synchronized void retryCurrentInstallation(Activity a) throws IOException {
        activity=new WeakReference<>(a); if(!canRetryCurrent()) throw new IOException("INSTALL_RETRY_NOT_SAFE");
        if(!context.getPackageManager().canRequestPackageInstalls()) throw new IOException("Allow installation from this source in Android settings first");
        PackageInstaller installer=context.getPackageManager().getPackageInstaller(); if(sessionId>=0&&installer.getSessionInfo(sessionId)!=null){
            // If abandoning throws but the session has already gone, the retry still proceeds;
            // otherwise the error is reported as an IOException.
            try{ installer.abandonSession(sessionId); }catch(SecurityException | IllegalArgumentException error){ if(installer.getSessionInfo(sessionId)!=null) throw new IOException("Cannot close the previous Android install session", error); event("failed_session_already_removed"); }
            // Abandoning can finish later, so while the session is still listed the queue waits in
            // RECOVERY_REQUIRED instead of opening a second session.
            if(installer.getSessionInfo(sessionId)!=null){ state=State.RECOVERY_REQUIRED; errorCode="INSTALL_SESSION_CLEANUP_PENDING"; message="Android is still closing the previous install session. Wait, then retry."; event("waiting_for_android_session_cleanup"); persist(); emit(); return; }
        }
        // The index is kept, so the same APK is verified and staged again under a new session and
        // nonce.
        sessionId=-1; nonce=""; currentSigner=""; pendingConfirmation=null; confirmationLaunched=false; commitSubmitted=false; lastInstallerStatus=Integer.MIN_VALUE; lastInstallerMessage=""; errorCode=""; message=""; state=State.READY; persist(); emit(); scheduleNext();
    }
    private boolean canRetryCurrent(){
        // The session counts as missing when none was created or Android no longer lists it. A
        // lookup error leaves it counted as present.
        boolean missing=false;try{missing=sessionId<0||context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId)==null;}catch(RuntimeException ignored){}
        return InstallRecoveryPolicy.canRetry(state.name(),lastInstallerStatus,index<queue.size(),missing);
    }

    /**
     * Does nothing unless READY with work left. VERIFYING is saved before the worker starts, and
     * the spec is read under the lock so the worker stages exactly that entry.
     */
    private synchronized void scheduleNext() throws IOException { if(state!=State.READY||index>=queue.size()) return; commitSubmitted=false; lastInstallerStatus=Integer.MIN_VALUE; lastInstallerMessage=""; errorCode=""; if(!context.getPackageManager().canRequestPackageInstalls()) throw new IOException("Allow installation from this source in Android settings first"); state=State.VERIFYING; message=""; persist(); emit(); ApkSpec spec=queue.get(index); worker.execute(()->stageAndCommit(spec)); }
    /**
     * Runs on the worker thread. Verification and session creation happen outside the lock; only
     * publishing the new session, nonce and signer takes it. On Android 12 and later the session
     * always asks for user confirmation.
     */
    private void stageAndCommit(ApkSpec spec){ int session=-1; try { String signer=ApkVerifier.verify(context,spec); PackageInstaller installer=context.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams params=new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(spec.packageName); params.setSize(spec.file.length()); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED); session=installer.createSession(params); String value=UUID.randomUUID().toString(); synchronized(InstallCoordinator.this){ sessionId=session; nonce=value; currentSigner=signer; state=State.STAGING; persist(); emit(); }
            // Copies in 128 KiB chunks while hashing the same bytes, so the staged data is exactly
            // what was checked against spec.sha256. Any failure abandons the session and marks the
            // component FAILED with its code and message.
            try(PackageInstaller.Session ps=installer.openSession(session)) { MessageDigest digest=ApkVerifier.digest(); long copied=0; try(FileInputStream input=new FileInputStream(spec.file); OutputStream output=ps.openWrite("base.apk",0,spec.file.length())) { byte[] buffer=new byte[128*1024]; while(true){ int n=input.read(buffer); if(n==-1) break; output.write(buffer,0,n); digest.update(buffer,0,n); copied+=n; } ps.fsync(output); } if(copied<=0||!ApkVerifier.hex(digest.digest()).equals(spec.sha256)) throw new IOException("APK changed while staging; installation stopped"); synchronized(InstallCoordinator.this){ state=State.AWAITING_RESULT; persist(); emit(); event("commit_new_session"); commitSubmitted=true; ps.commit(statusSender()); persistFailure(); } } } catch(Exception failure){ if(session>=0) try{ PackageInstaller installer=context.getPackageManager().getPackageInstaller(); installer.abandonSession(session); }catch(Exception ignored){} synchronized(InstallCoordinator.this){ state=State.FAILED; errorCode=code(failure,"APK_PREPARATION_FAILED"); message=safeMessage(failure); persistFailure(); emit(); } } }

    /**
     * The request code is the session ID, so each session has its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes one reused for the same ID. On API 31 and later one more flag
     * is added.
     */
    private IntentSender statusSender(){ Intent i=new Intent(context,InstallResultReceiver.class).setAction(ACTION).setData(Uri.parse("dratavio-install://result/"+sessionId+"/"+nonce)); int flags=PendingIntent.FLAG_UPDATE_CURRENT; if(Build.VERSION.SDK_INT>=31) flags|=PendingIntent.FLAG_MUTABLE; return PendingIntent.getBroadcast(context,sessionId,i,flags).getIntentSender(); }
    synchronized void onInstallerResult(Intent i){ if(!ACTION.equals(i.getAction())||i.getData()==null||!i.getData().toString().equals("dratavio-install://result/"+sessionId+"/"+nonce)||index>=queue.size()||(state!=State.AWAITING_RESULT&&state!=State.USER_ACTION&&state!=State.RECOVERY_REQUIRED)){event("ignored_callback_wrong_session_or_terminal_state");return;}
        // A session ID extra, when present, must also match. A result without it still passes on
        // the URI check.
        if(i.hasExtra(PackageInstaller.EXTRA_SESSION_ID)&&i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID,-1)!=sessionId){event("ignored_callback_session_id_mismatch");return;}
        // A result with no status is treated as a failure.
        int status=i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE); event("callback_status="+status);
        // The installer message is capped at 1000 characters before being saved and shown.
        lastInstallerStatus=status; String rawInstallerMessage=i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE); lastInstallerMessage=rawInstallerMessage==null?"":rawInstallerMessage.substring(0,Math.min(rawInstallerMessage.length(),1000));
        try {
            // Pending user action stores the confirmation and tries to show it. On success the
            // package name, if Android sends one, must match; a mismatch clears the saved status
            // so the result cannot later be verified as a success. Any other status stops the
            // queue, for example status 3 becomes PACKAGE_INSTALLER_3.
            if(status==PackageInstaller.STATUS_PENDING_USER_ACTION){Intent confirm;if(Build.VERSION.SDK_INT>=33)confirm=i.getParcelableExtra(Intent.EXTRA_INTENT,Intent.class);else confirm=i.getParcelableExtra(Intent.EXTRA_INTENT);if(confirm==null)throw new IOException("Android did not supply confirmation screen");pendingConfirmation=confirm;confirmationLaunched=false;state=State.USER_ACTION;message="Confirm installation in Android";persist();emit();deliverConfirmation();return;}pendingConfirmation=null;confirmationLaunched=false; if(status==PackageInstaller.STATUS_SUCCESS){ ApkSpec spec=queue.get(index); String gotName=i.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME); if(gotName!=null&&!gotName.equals(spec.packageName)){lastInstallerStatus=Integer.MIN_VALUE;throw new ApkVerifier.VerificationException("INSTALL_RESULT_PACKAGE_MISMATCH","Android result package differs from manifest");} state=State.AWAITING_RESULT; errorCode=""; persist(); verifyAndFinishSuccessfulInstall(); return; } state=State.FAILED; errorCode="PACKAGE_INSTALLER_"+status; message="PackageInstaller failed (status "+status+"). Installation stopped."; persist(); emit(); }
        catch(Exception failure) { setRecoveryFailure(failure); }
    }

    /**
     * Must run under the lock. It is reached from a success callback or from continueInstallation.
     */
    private void verifyAndFinishSuccessfulInstall() throws IOException {
        if(!InstallRecoveryPolicy.canVerifySuccess(state.name(),lastInstallerStatus,index<queue.size(),!currentSigner.isEmpty())) throw new IOException("No recorded Android success to verify");
        // The installed APK's signer must equal the signer recorded when it was staged, which
        // links the install to the verified file.
        ApkSpec spec=queue.get(index); String installedSigner=ApkVerifier.verifyInstalled(context,spec); if(!installedSigner.equals(currentSigner)) throw new IOException("Installed APK certificate differs from staged APK");
        // The old values are kept so the advance can be undone if saving fails. The last component
        // moves to SUCCEEDED; any other moves to READY.
        Receipt receipt=new Receipt(spec,installedSigner,sessionId); int oldIndex=index; int oldSessionId=sessionId; String oldNonce=nonce; String oldSigner=currentSigner; receipts.add(receipt); history.add(receipt); index++; sessionId=-1; nonce=""; currentSigner=""; state=index==queue.size()?State.SUCCEEDED:State.READY; message=""; errorCode="";
        // Rolling back to AWAITING_RESULT while keeping lastInstallerStatus lets
        // continueInstallation repeat this verification instead of reinstalling.
        try{persist();}catch(IOException failure){receipts.remove(receipts.size()-1);history.remove(history.size()-1);index=oldIndex;sessionId=oldSessionId;nonce=oldNonce;currentSigner=oldSigner;state=State.AWAITING_RESULT;throw new ApkVerifier.VerificationException("RECEIPT_SAVE_FAILED","Cannot save the verified Android success receipt; retry verification.");}
        // Advances to the next APK only while an activity is visible. Otherwise it waits in READY
        // for continueInstallation or start.
        event("success_receipt_saved"); emit(); if(state==State.READY&&foreground()) scheduleNext();
    }
    /**
     * Used for errors after Android has reported a result, where retrying without checking could
     * install twice.
     */
    private void setRecoveryFailure(Exception failure){state=State.RECOVERY_REQUIRED;errorCode=code(failure,"INSTALL_RECOVERY_REQUIRED");message=safeMessage(failure);persistFailure();emit();}
    /**
     * Only VerificationException carries its own code; every other exception gets the caller's
     * fallback.
     */
    private static String code(Exception e,String fallback){return e instanceof ApkVerifier.VerificationException?((ApkVerifier.VerificationException)e).code:fallback;}
    /**
     * Requires both a listener and an activity that is neither finishing nor destroyed.
     */
    private boolean foreground(){Activity a=activity.get();return listener!=null&&a!=null&&!a.isFinishing()&&!a.isDestroyed();}

    // The listener is called outside the lock; the state only advances if nothing changed it meanwhile.
    private void deliverConfirmation() { main.post(()->{ Listener l; Intent i; synchronized(this){ if(!foreground()||pendingConfirmation==null) return; l=listener; i=pendingConfirmation; pendingConfirmation=null; } try{ l.onUserAction(i); }catch(RuntimeException launchFailure){ synchronized(this){ pendingConfirmation=i; confirmationLaunched=false; state=State.USER_ACTION; message="Open the app and continue to confirm installation"; event("confirmation_launch_failed"); persistFailure(); emit(); } return; } synchronized(this){ if(state==State.USER_ACTION){ confirmationLaunched=true; state=State.AWAITING_RESULT; event("confirmation_launched"); persistFailure(); emit(); } } }); }
    /**
     * The snapshot is built now, under the caller's lock. The listener is read only at delivery,
     * so a listener that detached meanwhile is skipped.
     */
    private void emit(){ Snapshot s=new Snapshot(this); main.post(()->{ Listener l; synchronized(this){l=listener;} if(l!=null) l.onChanged(s); }); }
    /**
     * commit() writes synchronously and returns false on failure, which becomes an IOException so
     * callers never advance on an unsaved state.
     */
    private void persist() throws IOException { try { JSONArray q=new JSONArray(), r=new JSONArray(); JSONArray h=new JSONArray(); for(ApkSpec s:queue)q.put(s.toJson()); for(Receipt x:receipts)r.put(x.toJson()); for(Receipt x:history)h.put(x.toJson()); JSONObject o=new JSONObject().put("queue",q).put("receipts",r).put("index",index).put("session",sessionId).put("nonce",nonce).put("signer",currentSigner).put("state",state.name()).put("message",message).put("history",h).put("installer_status",lastInstallerStatus).put("installer_message",lastInstallerMessage).put("error_code",errorCode).put("commit_submitted",commitSubmitted).put("confirmation_launched",confirmationLaunched); if(!prefs.edit().putString("record",o.toString()).commit()) throw new IOException("Cannot save installer state"); } catch(JSONException e){ throw new IOException("Cannot serialize installer state",e); } }

    /**
     * If saving fails, the in-memory state still switches to RECOVERY_REQUIRED so nothing proceeds
     * as if it were saved.
     */
    private void persistFailure(){ try { persist(); } catch(IOException persistFailure){ state=State.RECOVERY_REQUIRED; message="Cannot save installer state. Stop and contact support."; } }

    /**
     * The checkpoint is rejected unless index is within the queue and equals the number of
     * receipts. A checkpoint caught in VERIFYING or STAGING abandons its session and returns to
     * READY so the APK is verified again. Any parse or validation error leaves RECOVERY_REQUIRED.
     */
    private void restore() { String value=prefs.getString("record",null); if(value==null) return; try { JSONObject o=new JSONObject(value); JSONArray q=o.getJSONArray("queue"), r=o.getJSONArray("receipts"); for(int i=0;i<q.length();i++) queue.add(ApkSpec.fromJson(q.getJSONObject(i))); for(int i=0;i<r.length();i++) receipts.add(new Receipt(r.getJSONObject(i))); JSONArray h=o.optJSONArray("history"); if(h!=null) for(int i=0;i<h.length();i++) history.add(new Receipt(h.getJSONObject(i))); index=o.getInt("index"); sessionId=o.getInt("session"); nonce=o.getString("nonce"); currentSigner=o.getString("signer"); state=State.valueOf(o.getString("state")); message=o.getString("message"); lastInstallerStatus=o.optInt("installer_status", Integer.MIN_VALUE); lastInstallerMessage=o.optString("installer_message",""); errorCode=o.optString("error_code",""); commitSubmitted=o.optBoolean("commit_submitted"); confirmationLaunched=o.optBoolean("confirmation_launched"); if(index<0||index>queue.size()||receipts.size()!=index) throw new IOException("Invalid installer checkpoint"); if(state==State.STAGING||state==State.VERIFYING){ if(sessionId>=0) try{ context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }catch(Exception ignored){} sessionId=-1; nonce=""; currentSigner=""; state=State.READY; message="Preparation was interrupted; continue to verify and stage this APK again"; persist(); } } catch(Exception e){ state=State.RECOVERY_REQUIRED; message="Installer checkpoint cannot be read; no success assumed. Contact support."; } }
    /**
     * The text of an IOException is passed to the user; for any other exception only its class
     * name is shown.
     */
    private static String safeMessage(Exception e){ if(e instanceof IOException) return e.getMessage()==null?"Installation stopped":e.getMessage(); return "Installation stopped ("+e.getClass().getSimpleName()+")"; }
}

/*
 * Runs one installation session as a foreground service, with the work done on a single worker
 * thread. The worker checks storage permission and the session state with a backend, validates and
 * sorts the file manifest, then takes each component in turn: it reuses a matching receipt, or
 * downloads or copies the file, verifies its SHA-256 and reports each stage to the backend. An
 * archive is extracted in place, while an APK is saved as pending and the flow returns until it is
 * installed. Phase, progress, the plan and a rolling diagnostic log are kept in the "flow"
 * SharedPreferences, which the static pause, diagnostic and report methods also use from other
 * threads. A generation counter held under WORK_LOCK makes a pause request invalidate every start
 * intent issued before it.
 */
package com.dratavio.plus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.dratavio.plus.core.Hashes;
import com.dratavio.plus.core.SafeZipExtractor;
import com.dratavio.plus.install.ApkSpec;
import com.dratavio.plus.install.InstallCoordinator;
import com.dratavio.plus.ui.DownloadContinuation;
import com.dratavio.plus.ui.FailureReporter;
import com.dratavio.plus.ui.InstallationSpaceBudget;
import com.dratavio.plus.ui.ServiceAvailability;
import com.dratavio.plus.ui.SlowConnectionMonitor;
import com.dratavio.plus.ui.TermsAcceptanceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only one instance runs the flow at a time, and it is tracked in activeService. The static fields
 * link start intents and pause requests to that instance, while the instance fields last only as
 * long as the worker.
 */
public final class DemoWorkService extends Service {
	/**
	 * startGeneration is read and written only under WORK_LOCK; for example, startIntent issues
	 * generation 5, a later requestPause raises it to 6, and onStartCommand then rejects the
	 * intent carrying 5. lastPhase, lastTitle and lastProgressAt hold what status last wrote,
	 * which it uses for throttling.
	 */
	private static final String CHANNEL="installation";private static final Object WORK_LOCK=new Object();private static final Object DIAGNOSTIC_LOCK=new Object();private static volatile DemoWorkService activeService;private static long startGeneration;private static boolean closeRequested;JSONObject archiveComponent;private final Handler main=new Handler(Looper.getMainLooper());private FlowState flow;private volatile boolean running,pauseRequested;private volatile Thread workerThread;private int latestStartId;private long lastProgressAt;private String lastPhase="",lastTitle="";
	/**
	 * Reads the volatile reference once, so the null check and the running flag both refer to the
	 * same instance.
	 */
	public static boolean isRunning(){DemoWorkService service=activeService;return service!=null&&service.running;}
	/**
	 * requestPause raises the generation before anything else, so start intents already in flight
	 * are rejected. It writes PAUSED with a synchronous commit whenever the prefs show a working
	 * phase, even if no worker is alive, so a stale phase cannot survive a crash. pauseRequested
	 * is set before the interrupt, so the worker's catch block records PAUSED rather than
	 * WORKER_FAILED.
	 */
	public static Intent startIntent(Context c){synchronized(WORK_LOCK){closeRequested=false;return new Intent(c,DemoWorkService.class).putExtra("start_generation",++startGeneration);}}public static void requestPause(Context c){DemoWorkService service;synchronized(WORK_LOCK){closeRequested=true;startGeneration++;service=activeService;}recordDiagnostic(c,"CLOSE_REQUESTED",null);SharedPreferences prefs=c.getSharedPreferences("flow",MODE_PRIVATE);String phase=prefs.getString("phase","NEW");if(service!=null&&service.running||phase.equals("ACTIVE")||phase.equals("DOWNLOADING")||phase.equals("EXTRACTING")||phase.equals("COMPLETING"))prefs.edit().putString("phase","PAUSED").remove("error").commit();if(service!=null&&service.running){service.pauseRequested=true;Thread thread=service.workerThread;if(thread!=null)thread.interrupt();}c.stopService(new Intent(c,DemoWorkService.class));}
	/**
	 * Demo mode uses the local backend and every other mode the remote one with the current
	 * language. TermsAcceptanceStore is attached on every call before the backend is built.
	 */
	static Backend backend(Context c){TermsAcceptanceStore.attach(c);return AppMode.demo(c)?new LocalBackend(c):new WordPressBackend(Texts.language(c));}
	static SessionStore session(Context c){return new SessionStore(c,AppMode.demo(c));}
	/**
	 * The id and hash are format-checked before they are joined into a file name, so neither can
	 * carry a path separator. For example, id "maps_1" gives "maps_1-<64 hex>.part" under
	 * filesDir/dl, the same pattern that cleanDownloads matches.
	 */
	static File downloadFile(Context c,JSONObject item)throws Exception{String id=item.getString("id"),hash=item.getString("sha256");if(!id.matches("[A-Za-z0-9_-]{1,128}")||!hash.matches("[a-fA-F0-9]{64}"))throw new IOException("INVALID_MANIFEST");File root=new File(c.getFilesDir(),"dl");if(!root.isDirectory()&&!root.mkdir())throw new IOException("CACHE_UNAVAILABLE");return new File(root,id+"-"+hash+".part");}
	/**
	 * onStartCommand works in this order: check the generation, enter the foreground, claim
	 * activeService, start the worker. A rejected start stops the service only when no worker is
	 * running, so it never ends live work. A second start on the running instance only updates
	 * latestStartId. The worker's finally block posts to the main thread and stops with the newest
	 * start id.
	 */
	@Override public void onCreate(){super.onCreate();flow=new FlowState(this);getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"DrataVio Plus",NotificationManager.IMPORTANCE_LOW));}@Override public int onStartCommand(Intent request,int flags,int id){latestStartId=id;synchronized(WORK_LOCK){if(closeRequested||request==null||request.getLongExtra("start_generation",-1L)!=startGeneration){recordDiagnostic(this,"CANCELLED_START_IGNORED",null);if(!running)stopSelfResult(id);return START_NOT_STICKY;}}try{startForeground(61,notification(Texts.t(this,"working")));}catch(RuntimeException e){recordDiagnostic(this,"FOREGROUND_START_FAILED",e);flow.error(errorText(e));stopSelfResult(id);return START_NOT_STICKY;}synchronized(WORK_LOCK){if(activeService!=null){recordDiagnostic(this,"DUPLICATE_WORKER_START_IGNORED",null);if(activeService!=this){stopForeground(STOP_FOREGROUND_REMOVE);stopSelfResult(id);}return START_NOT_STICKY;}activeService=this;running=true;pauseRequested=false;}recordDiagnostic(this,"WORKER_STARTED",null);workerThread=new Thread(()->{try{runFlow();}catch(Exception e){if(pauseRequested||Thread.currentThread().isInterrupted()||e instanceof InterruptedException){flow.set("PAUSED");recordDiagnostic(this,"WORKER_PAUSED",null);}else{recordDiagnostic(this,"WORKER_FAILED",e);flow.error(ArchiveContinuation.workerError(this,e));}}finally{main.post(()->{synchronized(WORK_LOCK){running=false;if(activeService==this)activeService=null;}workerThread=null;stopForeground(STOP_FOREGROUND_REMOVE);stopSelfResult(latestStartId);});}} ,"DrataVio-install-worker");workerThread.start();return START_NOT_STICKY;}
	/**
	 * onDestroy interrupts a worker that is still running and marks the flow PAUSED. onTimeout
	 * sends the service through the same path as a pause from the user. The notification's
	 * PendingIntent is immutable and opens MainActivity.
	 */
	@Override public void onDestroy(){SlowConnectionMonitor.endInstallation();if(running){pauseRequested=true;Thread thread=workerThread;if(thread!=null)thread.interrupt();flow.set("PAUSED");recordDiagnostic(this,"WORKER_STOP_REQUESTED",null);}super.onDestroy();}@Override public IBinder onBind(Intent request){return null;}@Override public void onTimeout(int foregroundServiceType,int startId){recordDiagnostic(this,"SERVICE_TIMEOUT",new IOException("SERVICE_TIMEOUT"));requestPause(this);}private Notification notification(String text){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);return new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("DrataVio Plus").setContentText(text).setContentIntent(open).setOngoing(true).build();}
	// Progress-only updates are throttled to one per 500 ms and saved asynchronously; phase or title changes are committed at once.
	private void status(String phase,String title,long progress,long total){String safeTitle=ArchiveContinuation.title(this,title,FailureReporter.visibleStatus(this,phase));long now=SystemClock.elapsedRealtime();boolean changed=!phase.equals(lastPhase)||!safeTitle.equals(lastTitle),due=changed||progress==total||now-lastProgressAt>=500;if(!due)return;if(!StorageAccess.granted(this))throw new FlowAbort("PERMISSION_REQUIRED");if(Thread.currentThread().isInterrupted())throw new FlowAbort("CANCELLED");SharedPreferences.Editor editor=flow.p.edit().putString("phase",phase).putString("title",safeTitle).putLong("progress",progress).putLong("total",total);if(changed&&!editor.commit())throw new FlowAbort("STATE_SAVE_FAILED");if(!changed)editor.apply();if(changed)recordDiagnostic(this,phase,null);lastProgressAt=now;lastPhase=phase;lastTitle=safeTitle;}
	/**
	 * A "completed" session is accepted only when this device has already stored
	 * complete_requested for the same scope. The space gate runs once per scope, so resumed runs
	 * skip it. For each component, a receipt means acknowledge and skip, and an APK ends the run
	 * once it is saved as pending. The space check needs the remaining download bytes plus
	 * unpacked_size plus a 1 GiB margin; for example, 300 MB left to fetch and a 2 GB archive
	 * needs 300 MB plus 3 GiB, and addExact fails on overflow. complete_requested is committed
	 * before "complete" is called.
	 */
	private void runFlow()throws Exception{ArchiveInstall.clearComponent(this);Backend api=backend(this);SessionStore sessions=session(this);if(!flow.p.edit().putBoolean("mode_demo",api.demo()).commit())throw new IOException("STATE_SAVE_FAILED");recordDiagnostic(this,"CHECK_PERMISSION",null);if(!StorageAccess.granted(this))throw new IOException("PERMISSION_REQUIRED");ArchiveContinuation.checkAvailability(this,api);recordDiagnostic(this,"CHECK_SESSION",null);JSONObject auth=sessions.auth();JSONObject session=api.call("session",auth);if(session.optString("status").equals("completed")){if(!scope(sessions).equals(sessions.p.getString("complete_requested","")))throw new IOException("LOCAL_COMPLETION_NOT_CONFIRMED");cleanDownloads();ArchiveInstall.finished(this);sessions.complete();flow.set("COMPLETE");return;}if(!session.optBoolean("can_continue"))throw new IOException(session.optString("message","SESSION_STOPPED"));recordDiagnostic(this,"READ_MANIFEST",null);JSONObject manifestObject=api.call("files",auth);List<JSONObject> files=validateManifest(manifestObject);savePlan(sessions,files);if(!api.demo()&&(session.getInt("session_no")!=sessions.p.getInt("session_no",0)||manifestObject.getInt("session_no")!=session.getInt("session_no")||!manifestObject.getString("kit_version").equals(session.getString("kit_version"))))throw new IOException("SESSION_SNAPSHOT_MISMATCH");if(!scope(sessions).equals(sessions.p.getString("space_gate_scope",""))){if(StorageAccess.free()<InstallationSpaceBudget.required(this,manifestObject.getLong("min_free_bytes")))throw new IOException("SPACE_REQUIRED");if(!sessions.p.edit().putString("space_gate_scope",scope(sessions)).commit())throw new IOException("STATE_SAVE_FAILED");}if(!api.demo()){Set<String> installed=new HashSet<>();JSONArray apks=new JSONArray();for(JSONObject item:files)if(item.getString("operation").equals("install_apk")){if(item.optBoolean("installed")||scopedReceipt(sessions,item)!=null)installed.add(item.getString("id"));apks.put(item);}recordDiagnostic(this,"CHECK_INSTALLED_APPS",null);JSONArray conflicts=AppConflicts.find(this,apks,installed);if(conflicts.length()>0){flow.p.edit().putString("conflicts",conflicts.toString()).commit();throw new IOException("APP_CONFLICT: "+conflicts.length());}flow.p.edit().remove("conflicts").commit();}boolean hasArchive=false;for(JSONObject item:files)if(item.getString("operation").equals("extract_zip")&&ArchiveInstall.preflight(this,sessions,item)!=null)hasArchive=true;if(!hasArchive)SafeZipExtractor.assertDestinationAbsent(StorageAccess.root());for(JSONObject item:files){try{if(!StorageAccess.granted(this))throw new IOException("PERMISSION_REQUIRED");if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("CANCELLED");String id=item.getString("id"),operation=item.getString("operation");flow.p.edit().putString("diag_component",id).putString("current_id",id).commit();recordDiagnostic(this,"COMPONENT_BEGIN",null);JSONObject receipt=ArchiveInstall.componentReceipt(this,sessions,item);File file=downloadFile(this,item);if(item.optString("stage").equals("skipped")){if(item.getBoolean("required"))throw new IOException("REQUIRED_COMPONENT_SKIPPED");deleteDownload(file);markDone(id);continue;}if(receipt==null&&operation.equals("install_apk")){InstallCoordinator.Receipt installed=InstallCoordinator.get(this).findReceipt(installerId(sessions,item),item.getString("sha256"));if(installed!=null){boolean contractMatches=installed.packageName.equals(item.getString("package"))&&installed.versionCode==item.getLong("version_code")&&(item.optString("signer_sha256").isEmpty()||installed.signerSha256.equalsIgnoreCase(item.getString("signer_sha256")));if(!contractMatches)throw new IOException("APK_RECEIPT_MISMATCH");receipt=new JSONObject().put("stage","installed").put("installer_status","success").put("package",installed.packageName).put("version_code",installed.versionCode).put("signer_sha256",installed.signerSha256);saveReceipt(sessions,item,receipt);}}if(receipt!=null){if(operation.equals("install_apk"))verifyInstalledReceipt(item,receipt);if(!item.optBoolean("installed"))ack(api,auth,id,receipt);ArchiveInstall.releaseDownload(item,file);markDone(id);continue;}if(item.optBoolean("installed"))throw new IOException(operation.equals("extract_zip")?"ARCHIVE_OWNERSHIP":"LOCAL_APK_NOT_CONFIRMED");if(operation.equals("install_apk")&&resumeActiveInstaller(sessions,item))return;if(operation.equals("extract_zip"))SafeZipExtractor.assertDestinationAbsent(StorageAccess.root());boolean cachedOnly=item.optBoolean("verified");if(cachedOnly&&(!file.isFile()||file.length()!=item.getLong("size")))throw new IOException("VERIFIED_FILE_MISSING: contact seller; no success assumed");long unpackedSize=Math.addExact(item.optLong("unpacked_size",0L),1024L*1024*1024L);long downloadBytes=Math.max(0L,item.getLong("size")-file.length());if(StorageAccess.free()<Math.addExact(downloadBytes,unpackedSize))throw new IOException("SPACE_REQUIRED");status("DOWNLOADING",item.getString("title"),file.length(),item.getLong("size"));if(file.length()!=item.getLong("size")){if(api.demo())copyAsset(item.getString("asset"),file);else{ResumableDownload.Links links=()->api.call("link",new JSONObject(auth.toString()).put("file_id",id));DownloadContinuation.fetch(file,item.getLong("size"),item.getString("sha256"),links,Texts.language(this),(ResumableDownload.Progress)(done,total)->{SlowConnectionMonitor.installationProgress(this,item,done,total);status("DOWNLOADING",item.optString("title"),done,total);});}}if(file.length()!=item.getLong("size"))throw new IOException("SIZE_MISMATCH");status("VERIFYING_FILE",item.getString("title"),0,0);recordDiagnostic(this,"VERIFY_SHA256",null);String sha=Hashes.sha256(file);if(!sha.equalsIgnoreCase(item.getString("sha256"))){deleteDownload(file);ack(api,auth,id,new JSONObject().put("stage","verified").put("sha256",sha));throw new IOException("SHA_MISMATCH");}if(!item.optBoolean("verified")){ack(api,auth,id,new JSONObject().put("stage","downloaded"));ack(api,auth,id,new JSONObject().put("stage","verified").put("sha256",sha));}if(!StorageAccess.granted(this))throw new IOException("PERMISSION_REQUIRED");if(operation.equals("install_apk")){if(resumeActiveInstaller(sessions,item))return;if(!flow.p.edit().putString("pending_apk",item.toString()).putString("phase","WAIT_APK").commit())throw new IOException("STATE_SAVE_FAILED");recordDiagnostic(this,"WAIT_APK_CONFIRMATION",null);return;}status("EXTRACTING",item.getString("title"),0,item.getLong("unpacked_size"));ack(api,auth,id,ArchiveInstall.extract(this,sessions,item,file,(done,total)->status("EXTRACTING",item.optString("title"),done,total)));markDone(id);}catch(Exception error){if(!pauseRequested&&!Thread.currentThread().isInterrupted())recordDiagnostic(this,"COMPONENT_FAILED",error);reportFailure(api,auth,item,error);throw error;}}ArchiveInstall.beforeComplete(this,sessions);status("COMPLETING","",0,0);if(!sessions.p.edit().putString("complete_requested",scope(sessions)).commit())throw new IOException("STATE_SAVE_FAILED");if(!api.call("complete",auth).optString("status").equals("completed"))throw new IOException("COMPLETION_NOT_CONFIRMED");cleanDownloads();ArchiveInstall.finished(this);sessions.complete();flow.set("COMPLETE");recordDiagnostic(this,"COMPLETE",null);}    private boolean resumeActiveInstaller(SessionStore sessions,JSONObject item)throws Exception{InstallCoordinator.Snapshot active=InstallCoordinator.get(this).snapshot();boolean installerPending=active.state!=InstallCoordinator.State.IDLE&&active.state!=InstallCoordinator.State.SUCCEEDED&&active.state!=InstallCoordinator.State.FAILED;if(!installerPending)return false;if(!installerId(sessions,item).equals(active.componentId)||!item.getString("sha256").equalsIgnoreCase(active.componentSha256))throw new IOException("OTHER_APK_INSTALLATION_ACTIVE");if(!flow.p.edit().putString("pending_apk",item.toString()).putString("phase","APK_INSTALLING").remove("error").commit())throw new IOException("STATE_SAVE_FAILED");recordDiagnostic(this,"RESUME_EXISTING_ANDROID_INSTALL",null);return true;}
	/**
	 * Reads, edits and writes back the log under DIAGNOSTIC_LOCK, so the worker and UI threads
	 * cannot lose each other's lines. The new line is appended, then only the last 24 lines are
	 * kept; for example, 25 lines drop the oldest one. Stage names are reduced to letters, digits
	 * and "_. -". Only the time of day is stamped.
	 */
	public static void recordDiagnostic(Context c,String stage,Throwable error){synchronized(DIAGNOSTIC_LOCK){SharedPreferences prefs=c.getSharedPreferences("flow",MODE_PRIVATE);String safeStage=stage==null?"UNKNOWN":stage.replaceAll("[^A-Za-z0-9_. -]","_"),safeError=error==null?"":safeDiagnosticText(error.getClass().getSimpleName()+": "+error.getMessage()),line=new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date())+" "+safeStage+(safeError.isEmpty()?"":" | "+safeError)+"\n",old=prefs.getString("diag_log","")+line;String[] parts=old.split("\n");if(parts.length>24){StringBuilder b=new StringBuilder();for(int i=parts.length-24;i<parts.length;i++)b.append(parts[i]).append('\n');old=b.toString();}SharedPreferences.Editor edit=prefs.edit().putString("diag_stage",safeStage).putLong("diag_updated_at",System.currentTimeMillis()).putString("diag_log",old);if(error!=null)edit.putString("diag_last_error",safeError).putString("diag_error_stage",safeStage);edit.commit();}}
	/**
	 * Masking runs in a fixed order: URLs become [URL], then values after the listed key names
	 * become [redacted], then hex runs of 32 or more become [hash/key], and line breaks become
	 * spaces. The result is cut to 300 characters. Because URLs are replaced first, tokens inside
	 * a URL vanish along with it.
	 */
	static String safeDiagnosticText(String value){return value.replaceAll("https?://\\S+","[URL]").replaceAll("(?i)(session_key|session_token|authorization|token|code|key)\\s*[=:]\\s*[^\\s,;]+","$1=[redacted]").replaceAll("(?i)\\b[a-f0-9]{32,}\\b","[hash/key]").replace('\r',' ').replace('\n',' ').length()>300?value.replaceAll("https?://\\S+","[URL]").replaceAll("(?i)(session_key|session_token|authorization|token|code|key)\\s*[=:]\\s*[^\\s,;]+","$1=[redacted]").replaceAll("(?i)\\b[a-f0-9]{32,}\\b","[hash/key]").replace('\r',' ').replace('\n',' ').substring(0,300):value.replaceAll("https?://\\S+","[URL]").replaceAll("(?i)(session_key|session_token|authorization|token|code|key)\\s*[=:]\\s*[^\\s,;]+","$1=[redacted]").replaceAll("(?i)\\b[a-f0-9]{32,}\\b","[hash/key]").replace('\r',' ').replace('\n',' ');}
	/**
	 * Each lookup that can fail has its own catch, so the report is still built, showing "?" for
	 * the version or "unavailable" for free space.
	 */
	public static String diagnosticReport(Context c){SharedPreferences prefs=c.getSharedPreferences("flow",MODE_PRIVATE);String version="?";try{version=c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception ignored){}String free="unavailable";try{free=Long.toString(StorageAccess.free());}catch(Exception ignored){}return "DrataVio Plus "+version+"\nAndroid API "+Build.VERSION.SDK_INT+" / "+Build.MANUFACTURER+" "+Build.MODEL+"\nFiles permission: "+StorageAccess.granted(c)+"\nInstall permission: "+c.getPackageManager().canRequestPackageInstalls()+"\nWorker running: "+isRunning()+"\nPhase: "+prefs.getString("phase","NEW")+"\nStage: "+prefs.getString("diag_stage","")+"\nComponent: "+prefs.getString("diag_component","")+"\nFree bytes: "+free+"\nLast error: "+prefs.getString("diag_last_error","")+"\nRequirements: "+prefs.getString("diag_requirements","")+"\nError stage: "+prefs.getString("diag_error_stage","")+"\n\n"+prefs.getString("diag_log","");}
	/**
	 * FlowAbort is unchecked, so status can throw it from inside the progress lambdas. installerId
	 * joins request_id, session_no and the component id, for example "r1-3-app". ack drops keys
	 * that start with "_", the scope tags added by saveReceipt, before attaching the auth fields.
	 * verifyInstalledReceipt requires exactly one signer and compares the SHA-256 of its
	 * certificate bytes with the receipt.
	 */
	private static final class FlowAbort extends RuntimeException{FlowAbort(String message){super(message);}}static String installerId(SessionStore sessions,JSONObject item)throws Exception{return sessions.p.getString("request_id","")+"-"+sessions.p.getInt("session_no",0)+"-"+item.getString("id");}private static void ack(Backend api,JSONObject auth,String id,JSONObject data)throws Exception{JSONObject body=new JSONObject();for(Iterator<String> keys=data.keys();keys.hasNext();){String key=keys.next();if(!key.startsWith("_"))body.put(key,data.get(key));}api.call("component",body.put("request_id",auth.getString("request_id")).put("session_token",auth.getString("session_token")).put("file_id",id));}static String scope(SessionStore sessions){return sessions.p.getString("request_id","")+":"+sessions.p.getInt("session_no",0);}static void saveReceipt(SessionStore sessions,JSONObject item,JSONObject receipt)throws Exception{sessions.receipt(item.getString("id"),receipt.put("_scope",scope(sessions)).put("_sha256",item.getString("sha256")).put("_operation",item.getString("operation")));}private void verifyInstalledReceipt(JSONObject item,JSONObject receipt)throws Exception{String packageName=item.getString("package");int flag=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;PackageInfo info=getPackageManager().getPackageInfo(packageName,flag);long installed=Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode;Signature[] signers=Build.VERSION.SDK_INT>=28&&info.signingInfo!=null?info.signingInfo.getApkContentsSigners():info.signatures;if(!packageName.equals(info.packageName)||installed!=receipt.getLong("version_code")||signers==null||signers.length!=1)throw new IOException("LOCAL_APK_NOT_CONFIRMED");String signer=Hashes.hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));if(!signer.equalsIgnoreCase(receipt.getString("signer_sha256")))throw new IOException("LOCAL_APK_NOT_CONFIRMED");}
	/**
	 * Does nothing for a disabled-service failure, an already committed local change, or an
	 * interrupted thread such as a pause. The code is taken from ApiError, or else chosen by
	 * keyword in the order permission, space, sha, forbidden; for example, "SPACE_REQUIRED" gives
	 * space_required. Any failure here is swallowed, so the caller rethrows the original error.
	 */
	private static void reportFailure(Backend api,JSONObject auth,JSONObject item,Exception error){if(ServiceAvailability.disabledFailure(error))return;if(FailureReporter.localCommitted(auth,item))return;if(Thread.currentThread().isInterrupted())return;try{String text=errorText(error).toLowerCase(Locale.ROOT);String code=error instanceof WordPressBackend.ApiError?((WordPressBackend.ApiError)error).code:text.contains("permission")?"permission_required":text.contains("space")?"space_required":text.contains("sha")?"sha_mismatch":text.contains("forbidden")?"forbidden_path":item.optString("operation").equals("extract_zip")?"extract_failed":"client_error";if(!code.matches("[a-z0-9_]{1,40}"))code="client_error";ack(api,auth,item.getString("id"),new JSONObject().put("stage","error").put("error",code).put("message",FailureReporter.message(code)));}catch(Exception ignored){}}
	/**
	 * The manifest must name the fixed base path and directory, list 1 to 100 components with
	 * unique ids, and contain exactly one extract_zip. An archive needs strip 1, the fixed
	 * target_dir and no dest, and overwrite_save is allowed only with save_mode "extract". An APK
	 * entry is built into an ApkSpec, so any rejection there fails the manifest, and the object is
	 * then discarded. Collections.sort is stable, so entries with the same order keep manifest
	 * order.
	 */
	static List<JSONObject> validateManifest(JSONObject manifest)throws Exception{if(manifest.optLong("min_app_version_code",0)>60195L)throw new IOException("APP_UPDATE_REQUIRED");if(!manifest.getString("base_path").equals("/storage/emulated/0/iGO")||!manifest.getString("base_dir").equals("iGO"))throw new IOException("UNSUPPORTED_TARGET");rules(manifest,"protected_paths","save",false);rules(manifest,"forbidden_paths","install",true);rules(manifest,"forbidden_prefixes","install",false);JSONArray data=manifest.getJSONArray("files");List<JSONObject> files=new ArrayList<>();Set<String> ids=new HashSet<>();if(data.length()==0||data.length()>100)throw new IOException("INVALID_MANIFEST");int archives=0;for(int i=0;i<data.length();i++){JSONObject item=data.getJSONObject(i);if(!item.getString("id").matches("[A-Za-z0-9_-]{1,128}")||!ids.add(item.getString("id")))throw new IOException("DUPLICATE_OR_INVALID_COMPONENT");if(!item.getString("sha256").matches("[a-fA-F0-9]{64}")||item.getLong("size")<=0)throw new IOException("INVALID_MANIFEST");item.getInt("order");item.getBoolean("required");item.getString("title");String operation=item.getString("operation");if(operation.equals("extract_zip")){archives++;String saveMode=item.optString("save_mode","skip");boolean extractSave=saveMode.equals("extract");if(!extractSave&&!saveMode.equals("skip"))throw new IOException("UNSUPPORTED_ZIP_LAYOUT");if(item.getInt("strip")!=1||!item.getString("target_dir").equals("/storage/emulated/0/iGO")||!extractSave&&item.optBoolean("overwrite_save",false)||item.getLong("unpacked_size")<0)throw new IOException("UNSUPPORTED_ZIP_LAYOUT");if(!item.optString("dest","").isEmpty())throw new IOException("UNSUPPORTED_ZIP_LAYOUT");if(extractSave){JSONArray skip=item.optJSONArray("skip_prefixes");if(skip!=null&&skip.length()>0)throw new IOException("UNSUPPORTED_PATH_RULE: skip_prefixes");}else rules(item,"skip_prefixes","save",true);rules(item,"forbidden_prefixes","install",true);rules(item,"protected_paths","save",false);rules(item,"forbidden_paths","install",false);}else if(operation.equals("install_apk"))new ApkSpec(item.getString("id"),new File("unused"),item.getString("sha256"),item.getString("package"),item.getLong("version_code"),item.optString("signer_sha256",""));else throw new IOException("UNSUPPORTED_OPERATION: "+operation);files.add(item);}if(archives!=1)throw new IOException("ONE_IGO_ZIP_REQUIRED");Collections.sort(files,(a,b)->Integer.compare(a.optInt("order"),b.optInt("order")));return files;}
	/**
	 * The plan is rewritten on every run, but done_ids and current_id are reset only when the
	 * scope changes. This lets progress within one session survive restarts.
	 */
	private void savePlan(SessionStore sessions,List<JSONObject> files)throws Exception{JSONArray plan=new JSONArray();for(JSONObject item:files)plan.put(new JSONObject().put("id",item.getString("id")).put("op",item.getString("operation")).put("size",item.optLong("size",0)).put("unpacked",item.getString("operation").equals("extract_zip")?item.optLong("unpacked_size",0):0));SharedPreferences.Editor editor=flow.p.edit().putString("plan",plan.toString());if(!scope(sessions).equals(flow.p.getString("plan_scope","")))editor.putString("plan_scope",scope(sessions)).putString("done_ids","[]").remove("current_id");editor.commit();}
	/**
	 * Adding an id twice does nothing. A JSON or storage error is ignored, so progress tracking
	 * never fails the flow.
	 */
	private void markDone(String id){try{JSONArray done=new JSONArray(flow.p.getString("done_ids","[]"));for(int i=0;i<done.length();i++)if(id.equals(done.optString(i)))return;done.put(id);flow.p.edit().putString("done_ids",done.toString()).commit();}catch(Exception ignored){}}
	/**
	 * Each entry is lowercased and one trailing slash removed, and it must then equal the given
	 * word; for example, "Save/" passes for "save". A missing field passes unless required is
	 * true, and a required field also fails when it is empty.
	 */
	private static void rules(JSONObject object,String field,String scope,boolean required)throws Exception{if(!object.has(field)){if(required)throw new IOException("MISSING_PATH_RULE: "+field);return;}JSONArray values=object.getJSONArray(field);if(required&&values.length()==0)throw new IOException("MISSING_PATH_RULE: "+field);for(int i=0;i<values.length();i++){String value=values.getString(i).toLowerCase(Locale.ROOT);if(value.endsWith("/"))value=value.substring(0,value.length()-1);if(!value.equals(scope))throw new IOException("UNSUPPORTED_PATH_RULE: "+field);}}
	/**
	 * FileOutputStream truncates the target, so a copy always starts from zero. The interrupt is
	 * checked after every 64 KiB read, and sync runs before close so the size check that follows
	 * sees all the data.
	 */
	private void copyAsset(String name,File target)throws IOException{try(InputStream input=getAssets().open(name);FileOutputStream output=new FileOutputStream(target)){byte[] buffer=new byte[65536];int read;while((read=input.read(buffer))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("CANCELLED");output.write(buffer,0,read);}output.getFD().sync();}}
	/**
	 * A file that is already absent counts as deleted, and only a failed delete throws.
	 */
	static void deleteDownload(File file)throws IOException{if(file.exists()&&!file.delete())throw new IOException("TEMP_CLEANUP_FAILED");}
	/**
	 * Deletes only names that match downloadFile's pattern, so other files in dl are left alone. A
	 * missing directory does nothing.
	 */
	private void cleanDownloads()throws IOException{File[] files=new File(getFilesDir(),"dl").listFiles();if(files!=null)for(File file:files)if(file.isFile()&&file.getName().matches("[A-Za-z0-9_-]+-[a-fA-F0-9]{64}\\.part"))deleteDownload(file);}
	/**
	 * errorText falls back to the class name when there is no message. scopedReceipt returns the
	 * stored receipt only if its scope, hash (ignoring case) and operation all match, and rethrow
	 * passes checked JSON errors on unchanged. archiveProgress gives other classes in the package
	 * access to status, with its throttling and its abort checks.
	 */
	static String errorText(Exception error){String value=error.getMessage();return value==null?error.getClass().getSimpleName():value;}static JSONObject scopedReceipt(SessionStore sessions,JSONObject item){try{JSONObject receipt=sessions.receipt(item.getString("id"));if(receipt==null||!scope(sessions).equals(receipt.optString("_scope"))||!item.getString("sha256").equalsIgnoreCase(receipt.optString("_sha256"))||!item.getString("operation").equals(receipt.optString("_operation")))return null;return receipt;}catch(Throwable error){throw rethrow(error);}}final void archiveProgress(String phase,String title,long done,long total){status(phase,title,done,total);}private static <T extends Throwable>RuntimeException rethrow(Throwable error)throws T{throw (T)error;}
}

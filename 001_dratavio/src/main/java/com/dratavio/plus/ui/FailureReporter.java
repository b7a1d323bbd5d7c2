/*
 * Turns failure codes, and optional storage or installer facts, into user-facing text, and sends
 * failure notices to backends. messagePlain builds a short Russian summary with space figures,
 * installer status and device details. The localized path runs localizedDetails →
 * localizedDetailsPlain → reasonText and picks ru, uk, pl or en wording from Texts.language,
 * falling back to English. installationFailure and afterComponent reach service objects by
 * reflection to post a component "error" stage, and report sends a deduplicated report on a
 * background thread. The public message and localizedDetails entry points go through FailureDetail
 * and MapFix, which keep facts only for space-relevant codes.
 */
package com.dratavio.plus.ui;

import static android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_INCOMPATIBLE;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE;
import static android.content.pm.PackageInstaller.STATUS_FAILURE_TIMEOUT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.dratavio.plus.diag.FailureDetail;
import com.dratavio.plus.look.MapFix;
import com.dratavio.plus.maps.MapUpdateTransport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FailureReporter {
    private FailureReporter() {}

    /**
     * If no facts are passed and the code is a space code, facts are fetched from
     * InstallationSpaceBudget, but only when a context exists. Every missing number defaults to
     * -1, so an absent JSON field suppresses the figure that needs it.
     */
    public static String messagePlain(Context context, String code, JSONObject facts) {
        if (facts==null && context!=null && ("no_space".equals(code) || "space_required".equals(code)))
            facts=InstallationSpaceBudget.facts(context);
        String text=DiagnosticPolicy.reason(code);
        if (facts!=null) {
            long required=facts.optLong("required_bytes",-1); long free=facts.optLong("free_bytes",-1);
            long internalRequired=facts.optLong("internal_required",-1); long internalFree=facts.optLong("internal_free",-1);
            long sdRequired=facts.optLong("sd_required",-1); long sdFree=facts.optLong("sd_free",-1);
            // The SD form needs all four split figures; otherwise the combined required/free pair
            // is used. If neither set is complete, no figures are added, but the storage label
            // below is still appended.
            if ("sd".equals(facts.optString("storage")) && internalRequired>=0 && internalFree>=0 && sdRequired>=0 && sdFree>=0)
                text+=": внутренняя "+DiagnosticPolicy.gib(internalFree,false)+" из "+DiagnosticPolicy.gib(internalRequired,true)
                    +" ГБ, SD "+DiagnosticPolicy.gib(sdFree,false)+" из "+DiagnosticPolicy.gib(sdRequired,true)+" ГБ";
            else if (required>=0 && free>=0)
                text+=": нужно "+DiagnosticPolicy.gib(required,true)+" ГБ, свободно "+DiagnosticPolicy.gib(free,false)+" ГБ";
            if ("sd".equals(facts.optString("storage"))) text+=" (SD-карта)"; else if ("internal".equals(facts.optString("storage"))) text+=" (внутренняя)";
            // MIN_VALUE marks an absent status, so any real status, including 0, is reported. A
            // status matching none of the listed constants still gets the generic installer-error
            // phrase, with its raw number in brackets.
            int installerStatus=facts.optInt("installer_status",Integer.MIN_VALUE);
            if (installerStatus!=Integer.MIN_VALUE) text+=": "+(installerStatus==STATUS_FAILURE_BLOCKED?"установка заблокирована":installerStatus==STATUS_FAILURE_ABORTED?"установка отменена":installerStatus==STATUS_FAILURE_INVALID?"некорректный пакет":installerStatus==STATUS_FAILURE_CONFLICT?"конфликт с установленным приложением":installerStatus==STATUS_FAILURE_STORAGE?"недостаточно памяти":installerStatus==STATUS_FAILURE_INCOMPATIBLE?"несовместимое устройство":installerStatus==STATUS_FAILURE_TIMEOUT?"истёк срок ожидания":"ошибка установщика")+" (статус "+installerStatus+")";
        }
        // The device name is cut to 60 characters before being joined, and the whole message is
        // then cut to 200.
        return DiagnosticPolicy.bounded(text+". Android SDK "+Build.VERSION.SDK_INT+", "+DiagnosticPolicy.bounded(Build.MANUFACTURER+" "+Build.MODEL,60),200);
    }

    /**
     * With null facts, the three-argument message drops facts anyway. messagePlain can still fetch
     * space facts itself for no_space or space_required when TermsAcceptanceStore supplies a
     * context.
     */
    public static String message(String code) { return message(TermsAcceptanceStore.context(),code,null); }

    /**
     * Mutates the request in place before a "component" call. 0 is
     * PackageInstaller.STATUS_SUCCESS, so only a positive installer_status on the "installed"
     * stage counts as a failure and gets an install_failed message carrying that status. An
     * "error" stage with apk_verification_failed gets its own message. Every other request is left
     * untouched.
     */
    public static void prepareComponent(String command,JSONObject request) throws JSONException {
        if (!"component".equals(command) || request==null) return;
        Object status=request.opt("installer_status");
        if ("installed".equals(request.optString("stage")) && status instanceof Number && ((Number)status).intValue()>0)
            request.put("message",message(TermsAcceptanceStore.context(),"install_failed",new JSONObject().put("installer_status",status)));
        else if ("error".equals(request.optString("stage")) && "apk_verification_failed".equals(request.optString("error")))
            request.put("message",message("apk_verification_failed"));
    }

    /**
     * Runs after an "installed" component call with a positive installer status and sends a second
     * "component" call marking the same file as failed with install_failed. The message comes from
     * the request, so prepareComponent must have run first; otherwise optString leaves it empty.
     */
    public static void afterComponent(Object service,String command,JSONObject request) {
        if (!"component".equals(command) || request==null || !"installed".equals(request.optString("stage"))) return;
        Object status=request.opt("installer_status"); if (!(status instanceof Number) || ((Number)status).intValue()<=0) return;
        try {
            // getString throws if request_id, session_token or file_id is missing. The follow-up
            // call is then skipped, and the exception ends in the empty catch below.
            JSONObject error=new JSONObject().put("request_id",request.getString("request_id")).put("session_token",request.getString("session_token"))
                    .put("file_id",request.getString("file_id")).put("stage","error").put("error","install_failed").put("message",request.optString("message"));
            // The service's declared call(String, JSONObject) method is looked up on its runtime
            // class and made accessible, so it may be non-public.
            Method call=service.getClass().getDeclaredMethod("call",String.class,JSONObject.class); call.setAccessible(true); call.invoke(service,"component",error);
        } catch (Exception ignored) {}
    }

    public static void showDetails(Activity activity,String code,JSONObject facts) {
        // Work is posted to the UI thread, and a finishing or destroyed activity is skipped so
        // that no dialog is attached to a dead window.
        activity.runOnUiThread(()->{if(activity.isFinishing()||activity.isDestroyed())return;String l=language(activity);String details=localizedDetails(activity,code,facts);String title=word(l,"Подробности","Подробиці","Szczegóły","Details");
            DialogStyle.showError(new AlertDialog.Builder(activity).setTitle(title).setMessage(details).setPositiveButton(word(l,"Закрыть","Закрити","Zamknij","Close"),null)
                .setNeutralButton(word(l,"Копировать","Копіювати","Kopiuj","Copy"),(d,w)->{ClipboardManager c=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if(c!=null)c.setPrimaryClip(ClipData.newPlainText(title,details+"\n"+supportLine(activity,code,facts)));})
                .setNegativeButton(word(l,"Помощь","Допомога","Pomoc","Help"),(d,w)->ContactUi.show(activity,l,word(l,"Помощь","Допомога","Pomoc","Help"))));});
    }
    /**
     * Any language other than ru, uk or pl, including null, yields the English text.
     */
    private static String word(String l,String ru,String uk,String pl,String en){return "ru".equals(l)?ru:"uk".equals(l)?uk:"pl".equals(l)?pl:en;}

    /**
     * Codes are normalized by DiagnosticPolicy.code before matching. Several codes share one
     * sentence, and unknown codes fall to a generic file-operation text.
     */
    private static String reasonTextPlain(String l,String code) {switch(DiagnosticPolicy.code(code)){
        case "no_space":case "space_required":return word(l,"Недостаточно свободной памяти","Недостатньо вільної пам’яті","Za mało wolnej pamięci","Insufficient free storage");
        case "no_write_access":return word(l,"Нет доступа для записи в выбранную папку","Немає доступу для запису у вибрану папку","Brak uprawnień do zapisu w wybranym folderze","No write access to the selected folder");
        case "permission_required":return word(l,"Не выдан доступ ко всем файлам","Не надано доступ до всіх файлів","Brak dostępu do wszystkich plików","All-files access has not been granted");
        case "missing_igo":return word(l,"Папка iGO с файлами не найдена","Папку iGO з файлами не знайдено","Nie znaleziono folderu iGO z plikami","The iGO folder with files was not found");
        case "android_old":return word(l,"Требуется Android 12 или новее","Потрібен Android 12 або новіший","Wymagany Android 12 lub nowszy","Android 12 or later is required");
        case "download_failed":case "download_lost":return word(l,"Не удалось скачать файлы","Не вдалося завантажити файли","Nie udało się pobrać plików","Could not download files");
        case "sha_mismatch":case "archive_size_mismatch":case "download_size_mismatch":return word(l,"Загруженный файл не прошёл проверку","Завантажений файл не пройшов перевірку","Pobrany plik nie przeszedł weryfikacji","The downloaded file did not pass verification");
        case "bad_archive":return word(l,"Архив с файлами повреждён","Архів із файлами пошкоджено","Archiwum z plikami jest uszkodzone","The file archive is damaged");
        case "extract_failed":return word(l,"Не удалось распаковать файлы","Не вдалося розпакувати файли","Nie udało się rozpakować plików","Could not unpack the files");
        case "install_failed":return word(l,"Android не установил приложение","Android не встановив застосунок","Android nie zainstalował aplikacji","Android did not install the application");
        case "apk_verification_failed":return word(l,"Пакет приложения не прошёл проверку","Пакет застосунку не пройшов перевірку","Pakiet aplikacji nie przeszedł weryfikacji","The app package did not pass verification");
        case "roadblocks_locked":return word(l,"Закройте iGO и повторите попытку","Закрийте iGO і повторіть спробу","Zamknij iGO i spróbuj ponownie","Close iGO and try again");
        case "storage_unavailable":return word(l,"Выбранный носитель недоступен","Вибраний носій недоступний","Wybrany nośnik jest niedostępny","The selected storage is unavailable");
        case "cleanup_failed":return word(l,"Не удалось удалить временные файлы","Не вдалося видалити тимчасові файли","Nie udało się usunąć plików tymczasowych","Could not remove temporary files");
        case "state_write":return word(l,"Не удалось сохранить состояние операции","Не вдалося зберегти стан операції","Nie udało się zapisać stanu operacji","Could not save the operation state");
        case "bad_metadata":return word(l,"Получены неверные сведения о файлах","Отримано хибні відомості про файли","Otrzymano nieprawidłowe informacje o plikach","Invalid file information was received");
        case "bad_session":case "bad_stage":return word(l,"Не удалось подтвердить доступ","Не вдалося підтвердити доступ","Nie udało się potwierdzić dostępu","Could not confirm access");
        case "forbidden_path":case "unsafe_path":return word(l,"Архив отклонён как небезопасный","Архів відхилено як небезпечний","Archiwum odrzucono jako niebezpieczne","The archive was rejected as unsafe");
        default:return word(l,"Не удалось завершить операцию с файлами","Не вдалося завершити операцію з файлами","Nie udało się zakończyć operacji na plikach","Could not complete the file operation");
    }}
    /**
     * Byte figures are added only when both required_bytes and free_bytes are non-negative. The SD
     * line uses optLong with its default of 0, so absent SD fields print as zero. The
     * retry-or-Help hint is always appended.
     */
    public static String localizedDetailsPlain(Context context,String code,JSONObject facts) {
        String l=language(context); String text=reasonText(l,code)+"."; if(facts!=null){
            String need=word(l,"Нужно","Потрібно","Wymagane","Required"); String free=word(l,"свободно","вільно","wolne","free"); String gb=word(l,"ГБ","ГБ","GB","GB");
            long required=facts.optLong("required_bytes",-1),actual=facts.optLong("free_bytes",-1); if(required>=0&&actual>=0)text+="\n"+need+" "+DiagnosticPolicy.gib(required,true)+" "+gb+", "+free+" "+DiagnosticPolicy.gib(actual,false)+" "+gb+".";
            if("sd".equals(facts.optString("storage")))text+="\n"+word(l,"SD-карта","SD-карта","Karta SD","SD card")+": "+DiagnosticPolicy.gib(facts.optLong("sd_free"),false)+" / "+DiagnosticPolicy.gib(facts.optLong("sd_required"),true)+" "+gb+".";
        }
        text+="\n\n"+word(l,"Повторите попытку. Если ошибка останется, нажмите «Помощь».","Повторіть спробу. Якщо помилка залишиться, натисніть «Допомога».","Spróbuj ponownie. Jeśli błąd się powtórzy, wybierz „Pomoc”.","Try again. If the error remains, tap Help.");
        return text;
    }
    /**
     * Only the text before the first colon is used, trimmed. For example, "NO_SPACE: 1200" gives
     * NO_SPACE, which maps to no_space. Null input becomes empty. Tokens not in the table are
     * lowercased and passed to DiagnosticPolicy.code.
     */
    public static String friendlyDiagnostics(Context context,String instruction) {
        instruction=instruction==null?"":instruction; int colon=instruction.indexOf(':'); String lead=(colon>=0?instruction.substring(0,colon):instruction).trim();
        String code=switch(lead){case "SPACE_REQUIRED","NO_SPACE"->"no_space";case "PERMISSION_REQUIRED"->"permission_required";case "NO_WRITE_ACCESS","WRITE_PROBE_FAILED"->"no_write_access";case "STORAGE_UNAVAILABLE"->"storage_unavailable";case "SHA_MISMATCH"->"sha_mismatch";case "SIZE_MISMATCH"->"archive_size_mismatch";case "STATE_SAVE_FAILED"->"state_write";default->DiagnosticPolicy.code(lead.toLowerCase(Locale.ROOT));};
        return localizedDetails(context,code,null)+"\n\n"+word(language(context),"Скопируйте отчёт и отправьте его в поддержку.","Скопіюйте звіт і надішліть його в підтримку.","Skopiuj raport i wyślij go do pomocy technicznej.","Copy the report and send it to support.");
    }
    /**
     * Builds the line appended to copied details: the normalized code, the installer status when
     * present, the Android release cut to 12 characters and the device cut to 60.
     */
    private static String supportLine(Context c,String code,JSONObject facts){String line=word(language(c),"Для поддержки","Для підтримки","Dla pomocy technicznej","For support")+": "+DiagnosticPolicy.code(code);if(facts!=null&&facts.has("installer_status"))line+=" / "+facts.optInt("installer_status");return line+" · Android "+DiagnosticPolicy.bounded(String.valueOf(Build.VERSION.RELEASE),12)+" · "+DiagnosticPolicy.bounded(Build.MANUFACTURER+" "+Build.MODEL,60);}

    /**
     * Returns true only when the current session's request_id matches creds and a receipt exists
     * for the component id. The receipt's _scope must also equal the service scope, its _sha256
     * must match the component's sha256, and its stage must be extracted or installed. With no
     * context it returns false. Any reflective or cast failure returns true, so
     * installationFailure then treats the file as committed and skips it.
     */
    public static boolean localCommitted(JSONObject creds,JSONObject component){try{Context c=TermsAcceptanceStore.context();if(c==null)return false;Class<?> s=Class.forName("com.dratavio.plus.DemoWorkService");Method session=s.getDeclaredMethod("session",Context.class);session.setAccessible(true);Object st=session.invoke(null,c);Method auth=st.getClass().getDeclaredMethod("auth");auth.setAccessible(true);if(!((JSONObject)auth.invoke(st)).optString("request_id").equals(creds.optString("request_id")))return false;Method receipt=st.getClass().getDeclaredMethod("receipt",String.class);receipt.setAccessible(true);JSONObject r=(JSONObject)receipt.invoke(st,component.optString("id"));Method scope=s.getDeclaredMethod("scope",st.getClass());scope.setAccessible(true);return r!=null&&String.valueOf(scope.invoke(null,st)).equals(r.optString("_scope"))&&component.optString("sha256").equals(r.optString("_sha256"))&&("extracted".equals(r.optString("stage"))||"installed".equals(r.optString("stage")));}catch(Exception ignored){return true;}}
    /**
     * Any status other than DOWNLOADING ends SlowConnectionMonitor's installation tracking.
     * EXTRACTING gets the unpacking text, and every other status gets a generic one.
     */
    public static String visibleStatus(Context c,String status){if(!"DOWNLOADING".equals(status))SlowConnectionMonitor.endInstallation();String l=language(c);return "ru".equals(l)?("EXTRACTING".equals(status)?"Распаковка файлов":"Работа с файлами"):("uk".equals(l)?("EXTRACTING".equals(status)?"Розпакування файлів":"Робота з файлами"):("pl".equals(l)?("EXTRACTING".equals(status)?"Rozpakowywanie plików":"Praca z plikami"):("EXTRACTING".equals(status)?"Extracting files":"Working with files")));}

    /**
     * The error is recorded before any early return, so FailureDetail keeps it even when nothing
     * is sent. The code and message are computed on the caller's thread. The background thread
     * only talks to the backend.
     */
    public static void installationFailure(Context context,Throwable error,String fallback,JSONObject facts) {
        FailureDetail.remember(error); if(context==null||ServiceAvailability.disabledFailure(error)||Thread.currentThread().isInterrupted())return;
        Context app=context.getApplicationContext();String code=errorCode(error,fallback),message=message(app,code,facts);
        // If the session is inactive, the failure goes through report on the install flow instead.
        // Otherwise the file list is read from "files" or "components", and the first file not
        // installed, extracted or locally committed gets one error call before the loop stops.
        // creds is copied through toString so the session's auth object is not altered.
        new Thread(()->{try{Class<?> s=Class.forName("com.dratavio.plus.DemoWorkService");Method session=s.getDeclaredMethod("session",Context.class);session.setAccessible(true);Object st=session.invoke(null,app);Method active=st.getClass().getDeclaredMethod("active");active.setAccessible(true);if(!Boolean.TRUE.equals(active.invoke(st))){report(app,false,code,facts);return;}Method auth=st.getClass().getDeclaredMethod("auth");auth.setAccessible(true);JSONObject creds=(JSONObject)auth.invoke(st);Method backend=s.getDeclaredMethod("backend",Context.class);backend.setAccessible(true);Object b=backend.invoke(null,app);Method call=b.getClass().getDeclaredMethod("call",String.class,JSONObject.class);call.setAccessible(true);JSONObject list=(JSONObject)call.invoke(b,"files",creds);JSONArray files=list.optJSONArray("files");if(files==null)files=list.optJSONArray("components");if(files==null)return;Method receipt=st.getClass().getDeclaredMethod("receipt",String.class);receipt.setAccessible(true);for(int i=0;i<files.length();i++){JSONObject file=files.optJSONObject(i);if(file==null)continue;String id=file.optString("id","");if(id.isEmpty()||file.optBoolean("installed")||"extracted".equals(file.optString("stage"))||"installed".equals(file.optString("stage"))||localCommitted(creds,file))continue;JSONObject item=new JSONObject(creds.toString()).put("file_id",id).put("stage","error").put("error",code).put("message",message);call.invoke(b,"component",item);return;}}catch(Exception ignored){}},"app-component-error").start();
    }
    /**
     * Walks at most 8 links of the cause chain, which also ends a cyclic chain. The first
     * throwable whose own class declares a "code" field wins. Failing that, a SecurityException
     * gives permission_required, or the message prefix before a colon is mapped. For example,
     * IOException("SHA_MISMATCH: ...") gives sha_mismatch. If nothing matches, the fallback is
     * normalized.
     */
    public static String errorCode(Throwable error,String fallback){FailureDetail.remember(error);Throwable c=error;for(int i=0;c!=null&&i<8;i++,c=c.getCause()){try{Field f=c.getClass().getDeclaredField("code");f.setAccessible(true);return DiagnosticPolicy.code(String.valueOf(f.get(c)));}catch(Exception ignored){if(c instanceof SecurityException)return "permission_required";String s=c.getMessage();if(s==null)continue;int colon=s.indexOf(':');String lead=(colon>=0?s.substring(0,colon):s).trim();switch(lead){case "SPACE_REQUIRED","NO_SPACE":return "no_space";case "PERMISSION_REQUIRED":return "permission_required";case "NO_WRITE_ACCESS","WRITE_PROBE_FAILED":return "no_write_access";case "STORAGE_UNAVAILABLE":return "storage_unavailable";case "SHA_MISMATCH":return "sha_mismatch";case "SIZE_MISMATCH":return "archive_size_mismatch";case "STATE_SAVE_FAILED":return "state_write";}}}return DiagnosticPolicy.code(fallback);}
    /**
     * Returns at once for a null context or a code ServiceAvailability marks as disabled.
     */
    public static void report(Context context,boolean mapFlow,String code,JSONObject facts) {
        if(context==null||ServiceAvailability.isDisabledCode(code))return;
        Context app=context.getApplicationContext(); String reportCode=DiagnosticPolicy.code(code); String message=message(app,reportCode,facts); long now=System.currentTimeMillis();
        // The key joins the flow with the normalized code, so install and map failures are
        // throttled separately. Reading, checking DiagnosticPolicy.due and committing happen under
        // the class lock, so two concurrent reports with one key send once. The timestamp is
        // committed before sending, so a failed send still counts. A failed commit sends nothing.
        String key=(mapFlow?"maps:":"install:")+reportCode; synchronized(FailureReporter.class){SharedPreferences p=app.getSharedPreferences("dratavio_report_dedupe",Context.MODE_PRIVATE);long last=p.getLong(key,0);if(!DiagnosticPolicy.due(last,now))return;if(!p.edit().putLong(key,now).commit())return;}
        // Nothing is sent when AppMode.demo reports demo mode. The request carries ANDROID_ID, the
        // bounded device name, SDK level, versionName, language, code and message.
        new Thread(()->{try{Method demo=Class.forName("com.dratavio.plus.AppMode").getDeclaredMethod("demo",Context.class);demo.setAccessible(true);if(Boolean.TRUE.equals(demo.invoke(null,app)))return;String lang=language(app);JSONObject request=new JSONObject().put("device_id",Settings.Secure.getString(app.getContentResolver(),Settings.Secure.ANDROID_ID)).put("device_model",DiagnosticPolicy.bounded(Build.MANUFACTURER+" "+Build.MODEL,60)).put("android_sdk",Build.VERSION.SDK_INT).put("app_version",app.getPackageManager().getPackageInfo(app.getPackageName(),0).versionName).put("lang",lang).put("error",reportCode).put("message",message);
            // Map-flow reports go through MapUpdateTransport with the APP_KEY static read from
            // WordPressBackend. Every other report goes to the DemoWorkService backend's "report"
            // call.
            if(mapFlow){String u="https://maps.example/wp-json/dratavio-maps/v1/";Field f=Class.forName("com.dratavio.plus.WordPressBackend").getDeclaredField("APP_KEY");f.setAccessible(true);MapUpdateTransport.request(u,"report",request,lang,String.valueOf(f.get(null)));return;}
            Method backend=Class.forName("com.dratavio.plus.DemoWorkService").getDeclaredMethod("backend",Context.class);backend.setAccessible(true);Object b=backend.invoke(null,app);Method call=b.getClass().getDeclaredMethod("call",String.class,JSONObject.class);call.setAccessible(true);call.invoke(b,"report",request);}catch(Exception ignored){}},"app-report").start();
    }
    /**
     * Any failure to load or invoke Texts.language gives "en".
     */
    static String language(Context context){try{Class<?> texts=Class.forName("com.dratavio.plus.Texts");Method m=texts.getDeclaredMethod("language",Context.class);m.setAccessible(true);return String.valueOf(m.invoke(null,context));}catch(Exception ignored){return "en";}}
    /**
     * Facts survive only for space-relevant codes. MapFix may then replace the facts and rewrite
     * the text, and FailureDetail gives the final wording.
     */
    public static String localizedDetails(Context context,String code,JSONObject facts) {
        facts=MapFix.facts(code,FailureDetail.spaceRelevant(code)?facts:null);
        String text=MapFix.details(context,code,localizedDetailsPlain(context,code,facts));
        return FailureDetail.details(language(context),code,text);
    }
    /**
     * Drops facts for codes that are not space-relevant, then lets FailureDetail append its extra
     * detail to the plain message.
     */
    public static String message(Context context,String code,JSONObject facts){if(!FailureDetail.spaceRelevant(code))facts=null;return FailureDetail.append(messagePlain(context,code,facts),code);}
    /**
     * FailureDetail.reason receives the built-in sentence as the default it may return or replace.
     */
    private static String reasonText(String language,String code){return FailureDetail.reason(language,code,reasonTextPlain(language,code));}
}

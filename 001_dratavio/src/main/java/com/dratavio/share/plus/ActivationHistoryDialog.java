/*
 * Shows a modal card of activation records for the home activity, opened by tapping a bound logo
 * view. bind() makes the logo clickable and widens its touch target through a TouchDelegate on its
 * parent. show() creates one Session per activity, which hides the activity content, adds a veil
 * and shows a Dialog whose content is a Card. Sessions, bindings and registered applications live
 * in weak maps, so entries go when their owners are collected. An application lifecycle callback
 * closes the session on pause or destroy, and reopens it when the activity recorded by restore()
 * resumes. All work runs on the main thread, and the static maps are not synchronized.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

public final class ActivationHistoryDialog {
    /**
     * Posts onto the main looper, which brings refresh callbacks and the reopen after resume back
     * to the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one Session per activity: show() returns early while an entry exists, and
     * Session.close removes only its own entry.
     */
    private static final Map<Activity, Session> sessions = new WeakHashMap<>();
    private static final Map<View, Binding> bindings = new WeakHashMap<>();
    /**
     * Registers lifecycle callbacks once per Application, since add returns false for an
     * application already present.
     */
    private static final Set<Application> applications = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds the class name of the activity that sent the user to the file-access settings; the
     * next resume of an activity of that class consumes it.
     */
    private static String restoreOwnerClass;

    private ActivationHistoryDialog() {}
    private static int dp(Context c,int v){return DrataVioStyle.dp(c,v);}
    private static String text(Context c,String ru,String ua,String pl,String en){return ShareText.pick(c,ru,ua,pl,en);}
    private static String title(Context c){return text(c,"История активаций","Історія активацій","Historia aktywacji","Activation history");}

    /**
     * Unwraps ContextWrapper layers until it finds an Activity, and stops if getBaseContext
     * returns the same wrapper so it cannot loop forever; returns null when none is found.
     */
    private static Activity activity(Context c){
        for(Context x=c;x instanceof ContextWrapper;){
            if(x instanceof Activity)return (Activity)x;
            Context n=((ContextWrapper)x).getBaseContext();
            if(n==x)break;x=n;
        }
        return c instanceof Activity?(Activity)c:null;
    }

    /**
     * Binds only on the home activity. The content description is refreshed on every call, but
     * listeners, the ripple and the Binding are added only the first time for each view.
     */
    public static void bind(View logo){
        Activity a=activity(logo.getContext());
        if(!MainHome.isHome(a))return;
        logo.setContentDescription(title(a));
        if(bindings.containsKey(logo))return;
        installLifecycle(a.getApplication());
        logo.setClickable(true);logo.setFocusable(true);
        // Resolves the activity again at click time instead of capturing a, so the listener keeps
        // no strong reference to the activity.
        logo.setOnClickListener(v->{Activity x=activity(v.getContext());if(x!=null)show(x);});
        // Keeps any existing foreground and adds a ripple only when none is set.
        if(logo.getForeground()==null){
            GradientDrawable mask=DrataVioStyle.shape(a,Color.WHITE,10);
            logo.setForeground(new RippleDrawable(ColorStateList.valueOf(0x702C8AC8),null,mask));
        }
        Binding binding=new Binding(logo);bindings.put(logo,binding);
        // Recomputes the touch area on each layout and after re-attach, because the logo's
        // position in its host can change; detaching puts the host's previous delegate back.
        logo.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,rr,ob)->binding.expand());
        logo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            @Override public void onViewAttachedToWindow(View v){v.post(binding::expand);}
            @Override public void onViewDetachedFromWindow(View v){binding.release();}
        });
        logo.post(binding::expand);
    }

    /**
     * Ignores non-home, finishing or destroyed activities, and any activity that already has a
     * session. If construction or open throws, the partly built session is closed so its map
     * entry, veil and hidden views are undone.
     */
    public static void show(Activity a){
        if(!MainHome.isHome(a)||a.isFinishing()||a.isDestroyed()||sessions.containsKey(a))return;
        // s stays null if the constructor throws; in that case nothing was registered and nothing
        // needs closing.
        installLifecycle(a.getApplication());Session s=null;
        try{s=new Session(a);sessions.put(a,s);s.open();}catch(RuntimeException ignored){if(s!=null)s.close();}
    }

    public static void close(Activity a){Session s=sessions.get(a);if(s!=null)s.close();}

    private static void installLifecycle(Application a){
        if(a==null||!applications.add(a))return;
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
            @Override public void onActivityResumed(Activity x){
                // Reopens only once, because restoreOwnerClass is cleared before the post. The
                // posted task checks again that the activity is alive, since it runs after the
                // resume callback has returned.
                if(x.getClass().getName().equals(restoreOwnerClass)){
                    restoreOwnerClass=null;UI.post(()->{if(!x.isFinishing()&&!x.isDestroyed())show(x);});
                }
            }
            // Pausing closes the dialog, so leaving for the settings screen ends the session and a
            // new one opens on return.
            @Override public void onActivityPaused(Activity x){close(x);}
            @Override public void onActivityDestroyed(Activity x){close(x);}
            @Override public void onActivityCreated(Activity x,Bundle b){}
            @Override public void onActivityStarted(Activity x){}
            @Override public void onActivityStopped(Activity x){}
            @Override public void onActivitySaveInstanceState(Activity x,Bundle b){}
        });
    }

    /**
     * Tracks the touch delegate installed on a host view, the delegate it replaced and its bounds,
     * holding views weakly.
     */
    private static final class Binding{
        final WeakReference<View>logo;WeakReference<ViewGroup>host;TouchDelegate installed,previous;Rect bounds;
        Binding(View v){logo=new WeakReference<>(v);}
        /**
         * Puts the previous delegate back only while ours is still the one installed, so a
         * delegate set later by other code is not overwritten.
         */
        void release(){
            ViewGroup g=host==null?null:host.get();
            if(g!=null&&g.getTouchDelegate()==installed)g.setTouchDelegate(previous);
            host=null;installed=previous=null;bounds=null;
        }
        // Grows the logo's touch area to at least 48dp in each direction.
        void expand(){
            View l=logo.get();if(l==null||!l.isAttachedToWindow()||l.getWidth()<=0||!(l.getParent() instanceof ViewGroup))return;
            ViewGroup candidateHost=(ViewGroup)l.getParent();
            // When the parent is of the class named in this check, its own parent becomes the
            // host, provided that is a ViewGroup.
            if("com.dratavio.plus.ui.FooterLayout".equals(candidateHost.getClass().getName())&&candidateHost.getParent() instanceof ViewGroup)candidateHost=(ViewGroup)candidateHost.getParent();
            // Converts the logo's bounds into host coordinates, because TouchDelegate bounds are
            // read in the host's coordinate space.
            Rect r=new Rect();l.getDrawingRect(r);candidateHost.offsetDescendantRectToMyCoords(l,r);
            // Example: if 48dp is 144px and the logo is 100x120px, extra is 44 and vertical is 24,
            // so the rect grows 22px left and right and 12px up and down. An odd remainder goes to
            // the right or bottom, and a side already at least 48dp grows by nothing.
            int extra=Math.max(0,dp(l.getContext(),48)-r.width()),vertical=Math.max(0,dp(l.getContext(),48)-r.height());
            r.left-=extra/2;r.right+=extra-extra/2;r.top-=vertical/2;r.bottom+=vertical-vertical/2;
            // Skips reinstalling when the host, the bounds and our delegate are all unchanged, so
            // repeated layout passes do not stack wrappers.
            if(host!=null&&host.get()==candidateHost&&r.equals(bounds)&&candidateHost.getTouchDelegate()==installed)return;
            // release() first restores the earlier delegate, so previous captured here is that
            // earlier one and not our own stale wrapper.
            release();host=new WeakReference<>(candidateHost);previous=candidateHost.getTouchDelegate();bounds=r;
            // Passes a copy of r, so the rect stored in bounds and the delegate's area are
            // separate objects.
            candidateHost.setTouchDelegate(installed=new CombinedTouch(new Rect(r),l,previous));
        }
    }

    // Passes touches the logo does not take on to the delegate installed before it.
    private static final class CombinedTouch extends TouchDelegate{
        final TouchDelegate previous;
        CombinedTouch(Rect r,View v,TouchDelegate p){super(r,v);previous=p;}
        @Override public boolean onTouchEvent(MotionEvent e){
            // Takes the copy before super handles e, because TouchDelegate can move the event's
            // location; the previous delegate gets the original coordinates. The copy is recycled
            // in finally whatever the outcome.
            MotionEvent copy=MotionEvent.obtain(e);
            try{return super.onTouchEvent(e)||(previous!=null&&previous.onTouchEvent(copy));}finally{copy.recycle();}
        }
    }

    /**
     * One open history card for one activity. It owns the veil, the hidden content views and the
     * dialog, and close() undoes all of them.
     */
    private static final class Session{
        final Activity owner;final ViewGroup host;final View veil;final Dialog dialog;final Card card;
        final java.util.List<View>hidden=new ArrayList<>();
        /**
         * status starts as "loading". index points into records and is clamped on every reload.
         */
        java.util.List<ActivationHistory.Record>records=Collections.emptyList();String status="loading";int index;
        /**
         * refreshing stays true while a remote refresh is pending; closed makes close() run once
         * and stops late callbacks.
         */
        boolean refreshing,closed;
        Session(Activity a){
            // Throws when the content frame is absent, which show() catches.
            owner=a;host=a.findViewById(android.R.id.content);if(host==null)throw new IllegalStateException("Missing activity content");
            veil=new View(a);DrataVioStyle.background(a,veil);
            dialog=new Dialog(a,android.R.style.Theme_Material_Light_Dialog_NoActionBar);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            card=new Card(this);
        }
        void open(){
            // Hides only views that were visible and records them, so close() restores exactly
            // those; INVISIBLE keeps their layout space.
            for(int i=0;i<host.getChildCount();i++){View v=host.getChildAt(i);if(v.getVisibility()==View.VISIBLE){hidden.add(v);v.setVisibility(View.INVISIBLE);}}
            host.addView(veil,new ViewGroup.LayoutParams(-1,-1));
            veil.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
                public void onViewAttachedToWindow(View v){}
                // If other code removes the veil, the session closes so the hidden views come
                // back.
                public void onViewDetachedFromWindow(View v){if(!closed)close();}
            });
            dialog.setContentView(card);dialog.setCancelable(true);dialog.setCanceledOnTouchOutside(true);
            // refreshing is set before the first reload, so an empty cache shows the loading text
            // and not the empty message.
            dialog.setOnDismissListener(d->close());refreshing=true;reload();dialog.show();
            // Uses a transparent window background so only the card's rounded shape shows, with a
            // light dim behind it.
            Window w=dialog.getWindow();w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.28f);
            WindowManager.LayoutParams p=w.getAttributes();p.gravity=Gravity.CENTER;p.x=p.y=0;w.setAttributes(p);
            // Width is recomputed on each decor layout, for example after rotation.
            resize();w.getDecorView().addOnLayoutChangeListener((v,l,t,r,b,ol,ot,rr,ob)->resize());
            // The refresh callback is posted to the UI thread and ignored if this session was
            // closed or replaced, or if the activity is going away. If refresh throws, the card
            // shows the unavailable state with whatever was already loaded.
            try{ActivationHistory.refresh(owner,()->UI.post(()->{if(!closed&&sessions.get(owner)==this&&!owner.isFinishing()&&!owner.isDestroyed()){refreshing=false;reload();}}));}catch(RuntimeException e){refreshing=false;status="unavailable";card.paint();}
        }
        void resize(){
            if(closed||dialog.getWindow()==null)return;Rect r=new Rect();owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // Example: a 1080px visible frame at 3x density gives min(1680, 1080-96) = 984px. It
            // falls back to the display width when the frame is empty and never goes below 1.
            int avail=r.width()>0?r.width():owner.getResources().getDisplayMetrics().widthPixels,width=Math.max(1,Math.min(dp(owner,560),avail-dp(owner,32)));
            // Calls setLayout only when the width changes, which avoids a loop with the layout
            // listener that calls resize.
            if(dialog.getWindow().getAttributes().width!=width)dialog.getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
        }
        void reload(){
            // Remembers the record on screen, so the selection survives a reload that inserts or
            // reorders records.
            ActivationHistory.Record keep=records.isEmpty()?null:records.get(Math.min(index,records.size()-1));
            try{
                ActivationHistory.Snapshot s=ActivationHistory.load(owner);ArrayList<ActivationHistory.Record>next=new ArrayList<>();
                // Null records are dropped, and a null snapshot or status counts as "unavailable".
                // On an exception the previous records are kept.
                if(s!=null&&s.records!=null)for(ActivationHistory.Record r:s.records)if(r!=null)next.add(r);
                records=next;status=s==null||s.status==null?"unavailable":s.status;
            }catch(RuntimeException e){status="unavailable";}
            // Clamps index into range; with no records, min gives -1 and max raises it to 0.
            index=Math.max(0,Math.min(index,records.size()-1));
            // Matches by request id, session number and activation time; if nothing matches, the
            // clamped index stays.
            if(keep!=null)for(int i=0;i<records.size();i++){ActivationHistory.Record r=records.get(i);if(same(r.requestId,keep.requestId)&&r.sessionNo==keep.sessionNo&&r.activatedAtMillis==keep.activatedAtMillis){index=i;break;}}
            card.paint();
        }
        /**
         * Does nothing once file access is granted. Records the owner class before leaving so the
         * resume callback reopens the dialog, then tries the app-specific settings screen and
         * falls back to the general one. If both fail, it clears the marker only if it still names
         * this class, and shows an error in the state line.
         */
        void restore(){
            if(closed||Environment.isExternalStorageManager())return;
            String ownerClass=owner.getClass().getName();restoreOwnerClass=ownerClass;
            try{owner.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,Uri.parse("package:"+owner.getPackageName())));close();}
            catch(RuntimeException e){
                try{owner.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));close();}
                catch(RuntimeException ignored){if(ownerClass.equals(restoreOwnerClass))restoreOwnerClass=null;card.state.setText(text(owner,"Не удалось открыть настройки доступа к файлам.","Не вдалося відкрити налаштування доступу до файлів.","Nie można otworzyć ustawień dostępu do plików.","Unable to open file access settings."));card.state.setVisibility(View.VISIBLE);}
            }
        }
        void close(){
            // Sets closed first, so the dismiss listener and the veil detach listener, which call
            // back into close(), return at once.
            if(closed)return;closed=true;if(sessions.get(owner)==this)sessions.remove(owner);if(dialog.isShowing())dialog.dismiss();
            if(veil.getParent()==host)host.removeView(veil);
            // Restores only views that are still in the host and still invisible, leaving alone
            // any visibility that other code changed meanwhile.
            for(View v:hidden)if(v.getParent()==host&&v.getVisibility()==View.INVISIBLE)v.setVisibility(View.VISIBLE);
            hidden.clear();
        }
    }

    /**
     * Dialog content. paint() turns the session's records, index and status into text and button
     * states, and onMeasure caps the height and switches compact mode.
     */
    private static final class Card extends LinearLayout{
        final Session owner;final TextView detail,state,counter,version;final Button previous,next,restore;final LinearLayout nav;boolean compact;
        Card(Session session){
            super(session.owner);owner=session;setOrientation(VERTICAL);setPadding(dp(session.owner,12),dp(session.owner,12),dp(session.owner,12),dp(session.owner,12));
            GradientDrawable bg=DrataVioStyle.shape(session.owner,Color.WHITE,18);bg.setStroke(Math.max(1,dp(session.owner,2)),0xFF2271B1);setBackground(bg);
            TextView headingLabel=label(session.owner,12,22);headingLabel.setText(title(session.owner));headingLabel.setMaxLines(2);headingLabel.setTag("dratavio.history.heading");
            BrandedHeader heading=new BrandedHeader(session.owner,headingLabel,"dratavio.history.logo");Button close=action(session.owner,"×");close.setContentDescription(text(session.owner,"Закрыть","Закрити","Zamknij","Close"));GradientDrawable cb=DrataVioStyle.shape(session.owner,0xFFDCEEFB,17);cb.setStroke(Math.max(1,dp(session.owner,1)),0xFF76AED4);close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x602C8AC8),cb,DrataVioStyle.shape(session.owner,Color.WHITE,17)));close.setTextColor(0xFF2271B1);close.setAutoSizeTextTypeUniformWithConfiguration(24,28,1,TypedValue.COMPLEX_UNIT_SP);close.setOnClickListener(v->session.close());heading.trailing(close);addView(heading,new LayoutParams(-1,-2));
            // detail has weight 1 and takes whatever height the fixed-height rows leave.
            detail=label(session.owner,11,24);detail.setPadding(0,dp(session.owner,8),0,dp(session.owner,8));addView(detail,new LayoutParams(-1,0,1));
            state=label(session.owner,10,13);state.setMaxLines(2);addView(state,new LayoutParams(-1,dp(session.owner,26)));
            restore=action(session.owner,text(session.owner,"Восстановить копию","Відновити копію","Przywróć kopię","Restore backup"));restore.setOnClickListener(v->session.restore());addView(restore,new LayoutParams(-1,dp(session.owner,48)));
            nav=new LinearLayout(session.owner);nav.setGravity(Gravity.CENTER_VERTICAL);previous=action(session.owner,text(session.owner,"Назад","Назад","Poprzednia","Previous"));next=action(session.owner,text(session.owner,"Далее","Далі","Następna","Next"));
            // The buttons check index bounds themselves, as well as being disabled at the ends.
            previous.setOnClickListener(v->{if(session.index>0){session.index--;paint();}});next.setOnClickListener(v->{if(session.index+1<session.records.size()){session.index++;paint();}});
            counter=label(session.owner,10,14);counter.setMaxLines(2);nav.addView(previous,new LinearLayout.LayoutParams(0,dp(session.owner,48),1));nav.addView(counter,new LinearLayout.LayoutParams(dp(session.owner,68),dp(session.owner,48)));nav.addView(next,new LinearLayout.LayoutParams(0,dp(session.owner,48),1));addView(nav,new LayoutParams(-1,dp(session.owner,48)));
            FrameLayout footer=new FrameLayout(session.owner);version=label(session.owner,9,11);version.setMaxLines(2);version.setPadding(dp(session.owner,4),0,dp(session.owner,4),0);footer.addView(version,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));addView(footer,new LayoutParams(-1,dp(session.owner,28)));
        }
        void paint(){
            // The restore button shows only when there are no records and file access is not
            // granted; navigation shows only when records exist.
            Activity a=owner.owner;int n=owner.records.size();boolean complete=Environment.isExternalStorageManager();restore.setVisibility(n==0&&!complete?View.VISIBLE:View.GONE);nav.setVisibility(n==0?View.GONE:View.VISIBLE);
            if(n==0){
                // Loading text wins while refreshing or loading; "empty" or "ready" give the
                // no-activations text; any other status gives the retry text. A file-access hint
                // is appended when access is missing.
                boolean settled="empty".equals(owner.status)||"ready".equals(owner.status);String message=owner.refreshing||"loading".equals(owner.status)?text(a,"Загружаем историю…","Завантажуємо історію…","Wczytywanie historii…","Loading history…"):settled?text(a,"Успешных активаций пока нет.","Успішних активацій поки немає.","Brak udanych aktywacji.","No successful activations yet."):text(a,"Историю активаций пока не удалось получить. Повторите позже.","Історію активацій поки не вдалося отримати. Спробуйте пізніше.","Nie udało się pobrać historii aktywacji. Spróbuj później.","Activation history could not be retrieved. Try again later.");if(!complete)message=message+"\n\n"+text(a,"Для восстановления копии разрешите доступ к файлам. Понадобится интернет.","Для відновлення копії дозвольте доступ до файлів. Потрібен інтернет.","Aby przywrócić kopię, zezwól na dostęp do plików. Potrzebny jest internet.","Allow file access to restore the backup. An internet connection is required.");
                detail.setText(message);counter.setText("—");state.setText("");version.setText("");version.setContentDescription("");
            }else{
                // A missing or blank version name shows a placeholder, which also serves as the
                // content description.
                ActivationHistory.Record r=owner.records.get(owner.index);String ver=r.appVersionName==null?"":r.appVersionName.trim();String visibleVersion=ver.isEmpty()?text(a,"Версия не сохранена","Версію не збережено","Wersja nie została zapisana","Version not recorded"):ver;version.setText(visibleVersion);version.setContentDescription(ver.isEmpty()?visibleVersion:"DrataVio Plus "+ver);
                String request=r.requestNumber==null?"":r.requestNumber.trim();String requestText=request.isEmpty()?text(a,"Номер запроса недоступен","Номер запиту недоступний","Numer żądania jest niedostępny","Request number unavailable"):text(a,"Запрос № ","Запит № ","Żądanie nr ","Request no. ")+request;
                SpannableStringBuilder sb=new SpannableStringBuilder(text(a,"Активация № ","Активація № ","Aktywacja nr ","Activation no. ")+(owner.index+1)+"\n");accent(sb,requestText,1.05f);sb.append('\n');
                // The formatted date has the form "dd.MM.yyyy HH:mm:ss", so the first space splits
                // date from time. The time is emphasized and stays on the same line in compact
                // mode. Non-positive times give the placeholder text, which is not split.
                String date=date(a,r.activatedAtMillis);if(r.activatedAtMillis>0){int sp=date.indexOf(' ');sb.append(date.substring(0,sp)).append(compact?"  ":"\n");accent(sb,date.substring(sp+1),1.2f);}else sb.append(date);
                // Example: index 0 of 3 records shows "1 of 3" in English. The state line reports
                // a refresh in progress, or that saved records are shown after a failed load.
                detail.setText(sb);counter.setText((owner.index+1)+text(a," из "," із "," z "," of ")+n);state.setText(owner.refreshing?text(a,"Обновляем историю…","Оновлюємо історію…","Odświeżanie historii…","Refreshing history…"):"unavailable".equals(owner.status)?text(a,"Показана сохранённая история","Показано збережену історію","Wyświetlono zapisaną historię","Showing saved history"):"");
            }
            // In compact mode with records, the state line is hidden to save height.
            state.setVisibility(state.length()==0||(compact&&n>0)?View.GONE:View.VISIBLE);previous.setEnabled(owner.index>0&&n>0);next.setEnabled(owner.index+1<n);previous.setAlpha(previous.isEnabled()?1f:.45f);next.setAlpha(next.isEnabled()?1f:.45f);
        }
        @Override protected void onMeasure(int w,int h){
            Rect r=new Rect();owner.owner.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);int visible=r.height()>0?r.height():getResources().getDisplayMetrics().heightPixels;
            // Example: a visible height of 2000px at 3x with font scale 1.0 gives min(396*3 =
            // 1188, 2000-96) = 1188px. Below 332dp of visible height, the margin drops to 16dp.
            int max=Math.max(1,Math.min(dp(getContext(),getResources().getConfiguration().fontScale>1.1f?420:396),visible-dp(getContext(),visible<dp(getContext(),332)?16:32)));
            if(MeasureSpec.getMode(h)!=MeasureSpec.UNSPECIFIED)max=Math.min(max,MeasureSpec.getSize(h));boolean wasCompact=compact;compact=max<dp(getContext(),300);
            int bottom=dp(getContext(),compact?6:12);if(getPaddingBottom()!=bottom)setPadding(dp(getContext(),12),dp(getContext(),12),dp(getContext(),12),bottom);
            // Repaints when compact mode flips, so the date separator matches. The checks before
            // each setter avoid requesting another layout from inside measure.
            if(wasCompact!=compact&&!owner.records.isEmpty())paint();float spacing=dp(getContext(),compact?2:4);if(detail.getLineSpacingExtra()!=spacing)detail.setLineSpacing(spacing,1f);
            int pad=dp(getContext(),compact?2:8);if(detail.getPaddingTop()!=pad)detail.setPadding(0,pad,0,pad);
            int stateVisibility=state.length()==0||(compact&&!owner.records.isEmpty())?GONE:VISIBLE;if(state.getVisibility()!=stateVisibility)state.setVisibility(stateVisibility);
            // Measures the card at exactly max height, and detail absorbs the slack.
            super.onMeasure(w,MeasureSpec.makeMeasureSpec(max,MeasureSpec.EXACTLY));
        }
    }

    /**
     * Non-positive millis mean no date was recorded.
     */
    private static String date(Context c,long millis){return millis<=0?text(c,"Дата активации недоступна","Дата активації недоступна","Data aktywacji jest niedostępna","Activation date unavailable"):DateText.format(millis);}
    /**
     * Null-safe equality in which two nulls count as equal.
     */
    private static boolean same(String a,String b){return a==null?b==null:a.equals(b);}
    /**
     * Color and relative size apply only to the text appended here.
     */
    private static void accent(SpannableStringBuilder sb,String s,float size){int start=sb.length();sb.append(s);sb.setSpan(new ForegroundColorSpan(0xFF2271B1),start,sb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);sb.setSpan(new RelativeSizeSpan(size),start,sb.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}
    /**
     * Builds a centered, wrapping text view that auto-sizes between min and max sp.
     */
    private static TextView label(Context c,int min,int max){TextView t=new TextView(c);t.setGravity(Gravity.CENTER);t.setTextColor(0xFF173A57);t.setIncludeFontPadding(false);t.setTypeface(null,Typeface.NORMAL);t.setHorizontallyScrolling(false);t.setEllipsize(null);t.setAutoSizeTextTypeUniformWithConfiguration(min,max,1,TypedValue.COMPLEX_UNIT_SP);return t;}
    private static Button action(Context c,String text){Button b=new Button(c);DrataVioStyle.small(b);b.setText(text);b.setGravity(Gravity.CENTER);b.setPadding(dp(c,4),0,dp(c,4),0);b.setHorizontallyScrolling(false);b.setMaxLines(1);b.setEllipsize(null);b.setAutoSizeTextTypeUniformWithConfiguration(10,14,1,TypedValue.COMPLEX_UNIT_SP);return b;}
    /**
     * Creates a new SimpleDateFormat on each call, because the class is not thread-safe. A fixed
     * zone and Locale.ROOT make the output independent of device settings.
     */
    private static final class DateText{static String format(long millis){SimpleDateFormat f=new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));return f.format(new Date(millis));}}
}

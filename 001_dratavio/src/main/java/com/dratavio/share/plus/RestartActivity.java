/*
 * Shows a waiting screen while the navigation app closes after an import. The caller passes the
 * import id and a binder from the navigation process. A death recipient on that binder detects
 * when the process has exited, then reopens navigation and finishes. A 45-second timer shows a
 * "still closing" notice if that has not happened yet. Missing extras show an error dialog
 * instead.
 */
package com.dratavio.share.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class RestartActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String id;
    private IBinder process;
    /**
     * binderDied runs on a binder thread, so the work is posted to the main thread where the
     * activity may be touched.
     */
    private final IBinder.DeathRecipient death = () -> ui.post(this::stopped);
    /**
     * Ensures the reopen-and-finish step runs at most once and silences the delayed notice
     * afterwards.
     */
    private boolean complete;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("id");
        Bundle extras = getIntent().getExtras();
        process = extras == null ? null : extras.getBinder("process");
        LinearLayout page = DrataVioStyle.page(this, "DrataVio Plus", null);
        LinearLayout center = DrataVioStyle.column(this);
        center.setGravity(Gravity.CENTER);
        center.setPadding(32, 24, 32, 24);
        page.addView(center, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(-14519887));
        center.addView(progress);
        TextView text = new TextView(this);
        text.setText(ShareText.pick(this,
            "Добавление данных\nи перезапуск навигации…",
            "Додавання даних\nі перезапуск навігації…",
            "Dodawanie danych\ni ponowne uruchamianie nawigacji…",
            "Adding data\nand restarting navigation…"));
        text.setTextSize(20);
        text.setTextColor(-15254953);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 24, 0, 0);
        center.addView(text);
        // Without both extras there is no process to watch, so the screen only offers a manual way
        // back to navigation.
        if (process == null || id == null) {
            problem(ShareText.pick(this,
                "Не удалось подтвердить перезапуск. Повторите импорт из навигации.",
                "Не вдалося підтвердити перезапуск. Повторіть імпорт із навігації.",
                "Nie udało się potwierdzić ponownego uruchomienia. Powtórz import z aplikacji do nawigacji.",
                "Could not confirm the restart. Retry the import from the navigation app."));
            return;
        }
        // linkToDeath throws RemoteException when the remote process is already dead, which is
        // handled as an immediate stop.
        try { process.linkToDeath(death, 0); }
        catch (RemoteException exception) { stopped(); }
        // After 45000 ms without a stop, an informational dialog appears; its button has no
        // listener, so it only closes the dialog and the wait continues.
        ui.postDelayed(() -> {
            if (complete || isFinishing()) return;
            DrataVioStyle.dialog(new AlertDialog.Builder(this)
                .setTitle(ShareText.pick(this,
                    "Навигация ещё завершается",
                    "Навігація ще завершує роботу",
                    "Nawigacja nadal się zamyka",
                    "Navigation is still closing"))
                .setMessage(ShareText.pick(this,
                    "Данные будут добавлены после завершения сохранения iGO.",
                    "Дані буде додано після завершення збереження iGO.",
                    "Dane zostaną dodane, gdy iGO zakończy zapisywanie.",
                    "Data will be added when iGO finishes saving."))
                .setPositiveButton(ShareText.pick(this,
                    "Продолжить ожидание",
                    "Продовжити очікування",
                    "Czekaj dalej",
                    "Keep waiting"), null), false);
        }, 45000);
    }

    /**
     * Called from the death recipient or a failed link; the guard ignores repeat calls and calls
     * after finishing has begun.
     */
    private void stopped() {
        if (complete || isFinishing()) return;
        complete = true;
        ShareActivity.openNavigation(this);
        finish();
    }

    /**
     * Not cancellable, so the only way out is the button that opens navigation and finishes.
     */
    private void problem(String message) {
        DrataVioStyle.dialog(new AlertDialog.Builder(this)
            .setTitle(ShareText.pick(this,
                "DrataVio Обмен", "DrataVio Обмін", "Udostępnianie DrataVio", "DrataVio Share"))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(ShareText.pick(this,
                "Открыть навигацию", "Відкрити навігацію", "Otwórz nawigację", "Open navigation"),
                (dialog, which) -> { ShareActivity.openNavigation(this); finish(); }), true);
    }

    @Override protected void onDestroy() {
        // Drops the pending 45-second notice and any posted stopped() call before unlinking, so
        // neither runs on a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        if (process != null) try { process.unlinkToDeath(death, 0); } catch (Exception ignored) { }
        super.onDestroy();
    }
}

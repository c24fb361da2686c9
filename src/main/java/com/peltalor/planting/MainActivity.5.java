package com.peltalor.planting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
  TextView notice;
  final Handler handler = new Handler(Looper.getMainLooper());
  Dialog textDialog;
  LinearLayout dialogCard;
  TextView dialogText, coinSummary;
  SettlementFolderDialog settlementFolders;
  Button coinOlder, runOlder, runPrevious, runNext;
  boolean coinHistoryOpen, coinRunOpen, coinSegments;
  long coinNextPage, coinPageBefore, coinDetailsSession;
  long coinRunNext, coinRunBefore, coinRunSession;
  private boolean exportingCoins, exportingSessionLog;

  /**
   * Reverses a log whose entries each start with an "MM-dd HH:mm:ss " stamp at the start of a
   * line. It splits just before each stamp, so an entry that spans several lines stays whole. For
   * example, "01-02 10:00:00 a\n01-02 10:00:05 b" becomes "01-02 10:00:05 b\n01-02 10:00:00 a".
   * Blank pieces are dropped, so an empty log gives "".
   */
  static String newestFirst(String log) {
    List<String> lines = new ArrayList<>(Arrays.asList(
        log.trim().split("(?m)(?=^\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} )")
    ));
    Collections.reverse(lines);
    return String.join("\n", lines.stream().map(String::trim)
        .filter(line -> !line.isEmpty()).toArray(String[]::new));
  }
  void showTextDialog(String title, String body, boolean export) {
    if (textDialog != null) textDialog.dismiss();
    // The coin flags are cleared here, so callers must set them again after this call. Otherwise
    // refreshCoinSummary would write ledger pages into an unrelated dialog.
    coinHistoryOpen = false;
    coinRunOpen = false;
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setTag("card");
    card.setPadding(dp(18), dp(18), dp(18), dp(18));
    card.addView(text(title, 20, false));
    space(card, 12);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(false);
    TextView body_text = text(body, 14, true);
    body_text.setTextIsSelectable(true);
    scroll.addView(body_text, new FrameLayout.LayoutParams(-1, -2));
    int screen_height = getResources().getDisplayMetrics().heightPixels;
    // The body height is three quarters of the screen, kept between 180dp and 580dp. For example,
    // a 2400px screen at density 3 gives 1800px, which is capped at 1740px.
    int visible_height = Math.min(dp(580), Math.max(dp(180), screen_height * 3 / 4));
    // A height of 0 with weight 1 lets the scroll area take whatever space the header and buttons
    // leave.
    LinearLayout.LayoutParams scroll_params =
        new LinearLayout.LayoutParams(-1, 0, 1);
    card.addView(scroll, scroll_params);
    space(card, 16);
    FixedStageDialog dialog = new FixedStageDialog(
        this, card, Math.min(dp(560), getResources().getDisplayMetrics().widthPixels - dp(32)),
        visible_height, () -> DisplayedThemeState.current(this));
    Button close = button("關閉", dialog::dismiss, false);
    if (export) {
      card.addView(button("上傳日誌供排查", () -> {
        new DiagnosticUploadDialog(this).show();
      }, true), new LinearLayout.LayoutParams(-1, dp(54)));
      space(card, 8);
    }
    // Bodies over 120000 characters are offered as a file export rather than copied to the
    // clipboard.
    if (export && body.length() > 120000) {
      pair(card, button("匯出完整紀錄", this::exportSessionLog, true), close);
    } else if (export) {
      pair(card, button("複製全部", () -> {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(title, body));
        Toast.makeText(this, "已複製全部紀錄", Toast.LENGTH_SHORT).show();
      }, true), close);
    } else {
      card.addView(close, new LinearLayout.LayoutParams(-1, dp(54)));
    }
    textDialog = dialog;
    dialogCard = card;
    dialogText = body_text;
    // The dismiss callback of a replaced dialog can arrive after the new dialog is stored. This
    // check stops that callback from clearing the newer dialog's references.
    dialog.setOnDismissListener(closed -> {
      if (textDialog == dialog) {
        textDialog = null;
        dialogCard = null;
        dialogText = null;
        coinHistoryOpen = false;
        coinRunOpen = false;
      }
    });
    new Appearance(settingsDarkNow()).paint(card);

    // Transparent window so only the card shows, over a dimmed backdrop.
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0));
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0.45f);
    dialog.show();
  }
  void refreshCoinSummary() {
    if (coinSummary == null) return;
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      AssistantService service = AssistantService.instance;
      boolean active = service != null && service.coinTracker != null;
      // While the tracker runs, the live session is summarised; otherwise the latest session in
      // the ledger is.
      long window = active ? service.coinSession : ledger.latest();
      CoinRunSummary summary = CoinRunSummary.read(ledger, window);
      String state = active ? "本次執行總計" : "最近一次執行總計";
      coinSummary.setText(summary.current(active) + "\n" + state + "（所有輪次）：＋" +
          summary.total + " 枚\n執行耗時：" +
          CoinLedgerStore.durationText(summary.elapsed) +
          "\n歷次總累計：＋" + ledger.total(0L) + " 枚" +
          summary.reconciliation() +
          (active ? (service.paused ? "\n已暫停" : "\n自動記錄中")
              : "\n助手未執行") +
          (service != null && !service.coinLedgerError.isEmpty()
              ? "\n" + service.coinLedgerError : ""));
      // The run summary takes precedence when both flags are set. Neither refresh happens once the
      // dialog text is gone.
      if (coinRunOpen && dialogText != null) {
        refreshRunSummary(ledger);
      } else if (coinHistoryOpen && dialogText != null) {
        CoinLedgerStore.Page page = coinSegments ? ledger.segmentPage(coinPageBefore)
            : ledger.page(coinPageBefore, coinDetailsSession);
        // The text is only replaced when it differs, so periodic refreshes leave an unchanged view
        // alone.
        if (!dialogText.getText().toString().equals(page.text)) dialogText.setText(page.text);
        coinNextPage = page.next;
        // A next cursor of 0 means there is no older page.
        if (coinOlder != null) coinOlder.setEnabled(coinNextPage > 0);
      }
    } catch (RuntimeException e) {
      coinSummary.setText("金幣紀錄暫時無法讀取；請稍後再試。");
    }
  }
  void showCoinHistory(long before) { showCoinHistory(before, false); }
  void showCoinHistory(long before, boolean segments) {
    showCoinHistory(before, segments, 0L);
  }
  void showCoinHistory(long before, boolean segments, long session) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      CoinLedgerStore.Page page = segments ? ledger.segmentPage(before)
          : ledger.page(before, session);
      String title = segments ? "時區小計（每頁100筆）" : "金幣紀錄（每頁100筆）";
      showTextDialog(title, page.text, false);
      // These fields must be set after showTextDialog, because it resets the open flags.
      coinHistoryOpen = true;
      coinSegments = segments;
      coinDetailsSession = session;
      coinPageBefore = before;
      coinNextPage = page.next;
      coinOlder = button("較早紀錄", () -> {
        // This reads coinNextPage when clicked, so a refresh that moved the cursor is honoured.
        if (coinNextPage > 0) showCoinHistory(coinNextPage, segments, session);
      }, false);
      pair(dialogCard, button("最新紀錄", () ->
          showCoinHistory(0L, segments, session), false), coinOlder);
      coinOlder.setEnabled(coinNextPage > 0);
      if (session > 0) full(dialogCard, "返回執行摘要",
          () -> showRunSummary(session, 0L), false);
      new Appearance(settingsDarkNow()).paint(dialogCard);
    } catch (RuntimeException e) {
      notice.setText("無法讀取金幣紀錄，請稍後再試。");
    }
  }
  void refreshRunSummary(CoinLedgerStore ledger) {
    CoinRunSummary summary = CoinRunSummary.read(ledger, coinRunSession);
    CoinLedgerStore.Page page = summary.page(coinRunBefore);
    if (!dialogText.getText().toString().equals(page.text)) dialogText.setText(page.text);
    coinRunNext = page.next;
    if (runOlder != null) {
      runOlder.setEnabled(coinRunNext > 0);
      ((View)runOlder.getParent()).setVisibility(
          summary.rounds.size() > 20 ? View.VISIBLE : View.GONE);
    }
    if (runPrevious != null) {
      runPrevious.setEnabled(ledger.adjacentSession(coinRunSession, false) > 0);
    }
    if (runNext != null) {
      runNext.setEnabled(ledger.adjacentSession(coinRunSession, true) > 0);
    }
  }
  void adjacentRun(boolean newer) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      long session = ledger.adjacentSession(coinRunSession, newer);
      if (session > 0) showRunSummary(session, 0L);
    } catch (RuntimeException e) {
      notice.setText("無法讀取其他執行紀錄，請稍後再試。");
    }
  }
  void showRunSummary(long session, long before) {
    try (CoinLedgerStore ledger = new CoinLedgerStore(this)) {
      // A session of 0 or less means the latest recorded run.
      if (session <= 0) session = ledger.latest();
      CoinRunSummary summary = CoinRunSummary.read(ledger, session);
      showTextDialog("金幣紀錄 · 執行摘要", summary.page(before).text, false);
      coinRunOpen = true;
      coinRunSession = session;
      coinRunBefore = before;
      runPrevious = button("上次執行", () -> adjacentRun(false), false);
      runNext = button("下次執行", () -> adjacentRun(true), false);
      pair(dialogCard, runPrevious, runNext);
      runOlder = button("較早輪次", () -> {
        if (coinRunNext > 0) showRunSummary(coinRunSession, coinRunNext);
      }, false);
      pair(dialogCard, button("最新輪次", () ->
          showRunSummary(coinRunSession, 0L), false), runOlder);
      full(dialogCard, "查看逐筆明細",
          () -> showCoinHistory(0L, false, coinRunSession), false);
      refreshRunSummary(ledger);
      new Appearance(settingsDarkNow()).paint(dialogCard);
    } catch (RuntimeException e) {
      notice.setText("無法讀取執行摘要，請稍後再試。");
    }
  }
  void showSettlementFolders() {
    if (settlementFolders == null) settlementFolders = new SettlementFolderDialog(this);
    settlementFolders.showFolders();
  }
  void confirmClearCoins() {
    showTextDialog("清空金幣紀錄", "清空所有金幣明細、本次與累計新增數量，"
        + "以及時區耗時與小計？\n\n執行中的助手會保留目前讀值作為基準，"
        + "接下來確認增加才重新累計，耗時也從清空後起算。", false);
    Button confirm = button("確認清空", () -> {
      try {
        AssistantService service = AssistantService.instance;
        // A running service clears through itself. Without a service, the store is cleared
        // directly.
        if (service != null) service.clearCoinLedger();
        else try (CoinLedgerStore ledger = new CoinLedgerStore(this)) { ledger.clear(); }
        // textDialog is still this confirmation dialog here.
        textDialog.dismiss();
        refreshCoinSummary();
        notice.setText("金幣紀錄已清空，設定與執行日誌保留。");
      } catch (RuntimeException e) {
        notice.setText("清空失敗，紀錄保留，請稍後再試。");
      }
    }, true);
    space(dialogCard, 12);
    dialogCard.addView(confirm, new LinearLayout.LayoutParams(-1, dp(54)));
    new Appearance(settingsDarkNow()).paint(dialogCard);
  }
  void exportSessionLog() {
    // The flag is only set while a chosen file is being written, so the picker can still be opened
    // again meanwhile.
    if (exportingSessionLog) return;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TITLE, "AC種花助手-完整紀錄-v2.7.2-" +
            System.currentTimeMillis() + ".txt");
    try {
      startActivityForResult(create, 52);
    } catch (Exception e) {
      notice.setText("無法開啟紀錄儲存位置，請確認手機檔案管理程式。");
    }
  }
  void exportCoinEvidence() {
    if (exportingCoins) return;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE,
            "AC金幣辨識-v2.7.2-" + System.currentTimeMillis() + ".zip");
    try {
      startActivityForResult(create, 51);
    } catch (Exception e) {
      notice.setText("無法開啟儲存位置選擇，請確認手機檔案管理程式。");
    }
  }
  /**
   * Request 52 is the plain-text session log and request 51 is the coin evidence zip. Results that
   * are cancelled, lack a URI, or arrive during an export of the same kind are ignored.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 52 && result == RESULT_OK && data != null &&
        data.getData() != null && !exportingSessionLog) {
      exportingSessionLog = true;
      notice.setText("正在匯出完整執行紀錄…");
      Uri uri = data.getData();
      Context app = getApplicationContext();
      // The write runs off the main thread. The busy flag is cleared and the outcome shown back on
      // the main thread.
      new Thread(() -> {
        String message;
        try (OutputStream output = app.getContentResolver().openOutputStream(uri, "w")) {
          // openOutputStream can return null. That case is turned into the failure message.
          if (output == null) throw new IOException("No output");
          output.write(AssistantService.readLog(app)
              .getBytes(StandardCharsets.UTF_8));
          message = "完整執行紀錄已匯出。";
        } catch (Exception e) {
          message = "紀錄匯出失敗，請重新選擇儲存位置：" + e.getClass().getSimpleName();
        }
        String finalMessage = message;
        handler.post(() -> {
          exportingSessionLog = false;
          // The notice is not touched after the activity is destroyed. The busy flag is reset
          // either way.
          if (!isDestroyed()) notice.setText(finalMessage);
        });
      }, "session-log-export").start();
      return;
    }
    if (request != 51 || result != RESULT_OK ||
        data == null || data.getData() == null || exportingCoins) return;
    exportingCoins = true;
    notice.setText("正在匯出金幣辨識紀錄…");
    Uri uri = data.getData();
    Context app = getApplicationContext();
    new Thread(() -> {
      String message;
      try (OutputStream output = app.getContentResolver().openOutputStream(uri, "w")) {
        if (output == null) throw new IOException("No output");
        CoinEvidenceStore.export(CoinEvidenceStore.folder(app), output);
        message = "金幣辨識紀錄已匯出。";
      } catch (Exception e) {
        message = "匯出失敗，請重新選擇儲存位置：" + e.getClass().getSimpleName();
      }
      String finalMessage = message;
      handler.post(() -> {
        exportingCoins = false;
        if (!isDestroyed()) notice.setText(finalMessage);
      });
    }, "coin-export").start();
  }

}

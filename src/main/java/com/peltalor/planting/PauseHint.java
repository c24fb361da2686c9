package com.peltalor.planting;

import java.util.regex.Pattern;

// Turns a raw Chinese pause reason into actionable guidance for the user.
final class PauseHint {
    /**
     * Every non-empty hint in RULES contains this text, so withHint uses it to spot a reason that
     * already carries a hint.
     */
    static final String MARK = "可以先檢查：";

    // {regex on the raw reason, hint}; first match wins; an empty hint adds nothing.
    private static final String[][] RULES = {
        {"^已由使用者暫停", ""},
        {"^今天的金幣已達遊戲上限", ""},
        {"^連不上雲端超過", "可能原因：網路斷了、VPN 或省電擋住連線；可以先檢查：網路與 VPN 是否正常，恢復後按繼續"},
        {"^停止鍵被其他程式的懸浮視窗蓋住", "可能原因：別的 App 的懸浮視窗剛好蓋在停止鍵上；可以先檢查：把那個懸浮視窗移到旁邊或關掉，再按繼續"},
        {"^已按停止 \\d+ 次，遊戲仍在種花", "可能原因：手機上有東西攔住點擊（側邊面板、螢幕濾鏡、其他懸浮或輔助工具），或面板只開一半時按不到；可以先檢查：關掉其他懸浮工具，把種花面板拉到全開後手動按停止，再按繼續"},
        {"^等待超過 90 秒：.*停止(按鈕|鍵)", "可能原因：種花面板上的字被擋住或看錯，助手找不到停止鍵；可以先檢查：把種花面板拉到全開，或手動按停止後按繼續"},
        {"^等待超過 90 秒：.*本次未讀到", "可能原因：右上角金幣數字看不清楚（背景太亮或被懸浮視窗擋住）；可以先檢查：金幣列有沒有被擋住，之後在助手 App 匯出「金幣辨識紀錄」給開發者"},
        {"^等待超過 90 秒：.*確認首頁", "可能原因：助手認不出這支手機的皮克敏首頁，試點種花按鈕也沒打開面板；可以先檢查：手動打開種花面板後按繼續，並截一張皮克敏首頁完整畫面給開發者"},
        {"^等待超過 90 秒", "可能原因：畫面一直沒變成助手預期的樣子；可以先檢查：遊戲是否卡住、跳出提示或網路斷線，處理好再按繼續"},
        {"總數兩分鐘未增加", "可能原因：角色沒在移動（AC 路線停了或卡住），或遊戲已經沒在種花；可以先檢查：AC 路線是否還在跑、遊戲種花面板是否還是紅色"},
        {"^(尚未確認所選花瓶|所選花瓶連續|開始前連續漏讀所選花瓶|花瓶已確認，開始鈕仍未辨識|花瓶名稱持續衝突)",
                "可能原因：選中那瓶的數字或選取框看不清楚；可以先檢查：遊戲裡是不是選到想要的那瓶，選對就手動按開始，再按繼續"},
        {"^(花瓣數字仍被頂端篩選列遮住|花瓣面板尚未展開|底部花瓶)",
                "可能原因：花瓶清單被擋住或拉不動；可以先檢查：手動把種花面板拉到全開、清單捲到最上面，再按繼續"},
        {"(選擇獎勵|獎勵選擇|獎勵流程|獎勵蒐集)",
                "可能原因：這次的獎勵畫面和平常不一樣；可以先檢查：手動選一個獎勵、按收集或確定，再按繼續"},
        {"(全黑畫面|無法擷取畫面|畫面擷取)",
                "可能原因：螢幕錄製權限被收回、手機螢幕關了，或雲手機畫面斷線；可以先檢查：螢幕有沒有亮著、雲手機連線是否正常，必要時結束助手重新開始"},
        {"^無障礙",
                "可能原因：手機省電或清理程式把無障礙關掉了；可以先檢查：到設定把 AC種花助手 的無障礙關掉再打開，並把助手加入省電白名單（小米／紅米：自動啟動開、省電選無限制、最近任務鎖住）"},
        {"(種花面板停止狀態|種花面板位置|顏色篩選控制位置|顏色按鈕列|前景提示|通知關閉後|移動速度提示)",
                "可能原因：種花面板被彈窗、提示或懸浮視窗擋住，或面板還在移動；可以先檢查：關掉提示、移開懸浮視窗，讓種花面板完整顯示後按繼續"},
        {"(搜尋框|搜尋文字|搜尋輸入|清空文字)",
                "可能原因：搜尋框打不進字或讀不清楚；可以先檢查：選花設定 →「搜尋輸入相容」是否已開啟，也可以手動輸入花名後按繼續"},
        {"(定位在「|無法確認目前時區|路線操作|AC 清單)",
                "可能原因：AC 的路線或定位和助手設定不同；可以先檢查：AC 是否停在正確的路線、角色是否在預期的地點"},
        {"(遊戲畫面範圍|畫面設定已改變|畫面比例|直向遊戲畫面|畫面空間不足)",
                "可能原因：遊戲視窗大小或方向改變了；可以先檢查：遊戲是否直向、全螢幕顯示，必要時重新校正種花入口"},
        {"(重開|應用程式|皮克敏安裝)",
                "可能原因：系統擋住了自動重開遊戲；可以先檢查：手動把皮克敏重開到首頁，再按繼續"},
    };
    private static final Pattern[] PATTERNS = new Pattern[RULES.length];
    static {
        // PATTERNS[i] pairs with RULES[i] by index, so rules must not be reordered separately from
        // their patterns.
        for (int i = 0; i < RULES.length; i++) PATTERNS[i] = Pattern.compile(RULES[i][0]);
    }

    static String of(String reason) {
        if (reason == null || reason.isEmpty()) return "";
        for (int i = 0; i < RULES.length; i++) {
            // find() lets unanchored rules match anywhere in the reason. Order matters: the bare
            // 90-second rule must stay after its specific variants or they are never reached.
            if (PATTERNS[i].matcher(reason).find()) return RULES[i][1];
        }
        // Fallback when no rule matches. An empty result comes only from an empty reason or an
        // empty-hint rule.
        return "不確定原因時：在助手 App 按「上傳完整日誌」，把編號給開發者";
    }

    static String withHint(String reason) {
        // Skipping reasons that already contain a hint or the fallback keeps repeated calls from
        // appending twice. A null reason stays null.
        if (reason == null || reason.contains(MARK) || reason.contains("不確定原因時：")) return reason;
        String hint = of(reason);
        return hint.isEmpty() ? reason : reason + "\n" + hint;
    }
}

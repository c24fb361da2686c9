package com.peltalor.planting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateResultReceiver extends BroadcastReceiver {
    static Intent confirmIntent(Intent intent) {
        // From API 33 the typed getParcelableExtra is used; older releases only have the untyped
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!UpdateInstaller.ACTION.equals(intent.getAction())) return;
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = confirmIntent(intent);
            // NEW_TASK is required because a receiver context has no activity task to start the
            // confirmation screen in.
            if (confirm != null) try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (RuntimeException ignored) { Toast.makeText(context, "無法開啟系統安裝畫面，請稍後再試", Toast.LENGTH_LONG).show(); }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // A cancel gets a fixed note; other failures append the system message when one exists.
        Toast.makeText(context, "更新未完成" + (status == PackageInstaller.STATUS_FAILURE_ABORTED ? "（已取消）" : message == null ? "" : "：" + message), Toast.LENGTH_LONG).show();
    }
}

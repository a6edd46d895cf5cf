/*
 * Responds to device boot and app-update broadcasts by asking ReminderScheduler to schedule every
 * stored reminder rule again, then logs how many were scheduled or why it failed.
 */
package com.zentavo.pocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机 / 升级 后重排提醒：把全部提醒规则重新排回去。
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "ZentaVoRemind";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean replaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        // Any other action is ignored.
        if (!boot && !replaced) return;

        // Exceptions are caught and logged so that none escapes the receiver.
        try {
            int count = ReminderScheduler.scheduleAll(context);
            Log.i(TAG, (boot ? "开机" : "更新后") + "重排提醒：" + count + " 条");
        } catch (Exception e) {
            Log.w(TAG, "开机重排提醒失败", e);
        }
    }
}

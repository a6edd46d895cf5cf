/*
 * Handles a fired reminder alarm. It reads the id, mode, title, body, repeat flag and scheduled
 * time from the intent extras and posts a notification through ReminderScheduler. For repeating
 * reminders, rollForward then finds the rule with the same id in the saved JSON rules, moves its
 * "at" forward by whole weeks, saves the array and reschedules only that rule.
 */
package com.zentavo.pocket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 到点接收：弹通知(post)，若 repeat=1 则把提醒时间顺延一周并重排下一条。
 */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "ZentaVoRemind";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("id");
        // The id is what links the alarm back to its rule, so an intent without one is dropped.
        if (id == null || id.isEmpty()) return;

        String mode = ReminderScheduler.normMode(intent.getStringExtra("mode"));
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        boolean repeat = intent.getIntExtra("repeat", 0) == 1;
        long at = intent.getLongExtra("at", 0L);

        // 1) 发通知（失败不影响后续重排）
        try {
            String r = ReminderScheduler.post(ctx, id, title, body, mode);
            Log.i(TAG, "到点提醒 " + id + " → " + r);
        } catch (Exception e) {
            Log.w(TAG, "弹提醒失败：" + id, e);
        }

        // 2) 一周一遍：顺延 +7 天（一次性的不重排）
        if (repeat) rollForward(ctx, id, at);
    }

    /** 把规则时刻往后推一周（跳过已过期的，避免连推），写回 rules 并重排下一条。 */
    private static void rollForward(Context ctx, String id, long oldAt) {
        try {
            JSONArray rules = ReminderScheduler.getRules(ctx);
            JSONObject cur = null;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject o = rules.optJSONObject(i);
                if (o != null && id.equals(o.optString("id", ""))) { cur = o; break; }
            }
            if (cur == null) return;
            // The stored rule must also say repeat=1, because the intent flag alone does not
            // re-arm it.
            if (cur.optInt("repeat", 0) != 1) return; // 再确认一遍

            long now = System.currentTimeMillis();
            long nextAt = oldAt + ReminderScheduler.WEEK_MS;
            int guard = 0;
            while (nextAt <= now + 1000L && guard++ < 64) nextAt += ReminderScheduler.WEEK_MS;

            cur.put("at", nextAt);
            ReminderScheduler.saveRules(ctx, rules);
            ReminderScheduler.rescheduleOne(ctx, cur);
        } catch (Exception e) {
            Log.w(TAG, "排下一周的提醒失败：" + id, e);
        }
    }
}

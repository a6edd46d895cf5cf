/*
 * Stores reminder rules as one JSON array string in SharedPreferences. It registers one
 * AlarmManager broadcast to ReminderReceiver per rule and posts the notification for a rule's
 * mode. Each rule's PendingIntent is found again through a data URI built from its id, so old
 * alarms can only be cancelled while the old rules are still stored; setRules, clearAll and
 * scheduleAll therefore cancel before they overwrite. post builds the notification on the mode's
 * channel. It then checks that channel's live settings and plays the alarm sound or vibrates
 * directly when the user has turned those off. The remaining methods report permissions and
 * channel health as JSON strings.
 */
package com.zentavo.pocket;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 到点提醒：通知渠道、闹钟排程和发通知。
 *
 * <p>三档模式（{@code ring} 响铃 / {@code vibrate} 振动 / {@code none} 不响），一档一个渠道。
 * 渠道不出声或不振动时，这里另外直接放闹钟铃声、直接振动。
 * 方法大多在内部 try/catch，失败时安静返回。
 */
public final class ReminderScheduler {

    private static final String TAG = "ZentaVoRemind";

    /** 存规则的 SharedPreferences。 */
    static final String PREFS = "wuguang_remind";
    /**
     * The value is a JSON array of objects. The code reads these fields with defaults: id
     * (required, non-empty), at (epoch milliseconds), repeat (1 means weekly, anything else means
     * one-shot), mode, title and body.
     */
    static final String KEY_RULES = "rules";

    /** 响铃：出声并振动，用手机自己的闹钟音。 */
    static final String CH_RING = "remind_ring_v3";
    /** 振动：只振动，不出声。 */
    static final String CH_VIBRATE = "remind_vibrate_v2";
    /** 不响：只弹一条通知，不出声也不振动。 */
    static final String CH_SILENT = "remind_silent_v2";
    /** 早期的响铃渠道，建渠道时删掉。 */
    private static final String[] CH_LEGACY_RING = { "remind_ring_v2" };
    /** 旧渠道 id，建渠道时删掉。 */
    private static final String[] CH_LEGACY = { "remind_ring", "remind_vibrate", "remind_silent" };

    /** 闹钟流的音频属性。 */
    private static final AudioAttributes ALARM_ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    /** 一周的毫秒数。{@link ReminderScheduler#scheduleAll} 用它把过期的每周规则推到将来。 */
    static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

    /** {@link #ringAlarm} 当前放的铃声，重复调用时先停掉它。 */
    private static Ringtone sRingAlarm;

    /**
     * Every member is static, so no instance is ever created.
     */
    private ReminderScheduler() {}

    // ===================== 通道 =====================

    /** 建三个提醒渠道（已存在就跳过），并删掉旧渠道。 */
    static void ensureChannels(Context ctx) {
        // Notification channels exist only from API 26. On older versions the priority, sound and
        // vibration set on the builder in post apply instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        try {
            // ① 响铃
            if (mgr.getNotificationChannel(CH_RING) == null) {
                NotificationChannel c = new NotificationChannel(CH_RING, "到点提醒 · 响铃", NotificationManager.IMPORTANCE_HIGH);
                c.setDescription("倒计时、待办、日常中的定时段到点，出声并振动（用的是手机自己的闹钟音）");
                c.enableVibration(true);
                // Means 0 ms delay, 300 ms on, 150 ms off, 300 ms on. post and buzz use the same
                // array for ring mode.
                c.setVibrationPattern(new long[] { 0, 300, 150, 300 });
                c.setSound(alarmSoundUri(), ALARM_ATTRS);
                c.enableLights(true);
                // 免打扰下也出声；系统不允许就算了。
                try { c.setBypassDnd(true); } catch (Exception ignore) {}
                mgr.createNotificationChannel(c);
            }
            // ② 振动 —— 只振不响。
            if (mgr.getNotificationChannel(CH_VIBRATE) == null) {
                NotificationChannel c = new NotificationChannel(CH_VIBRATE, "到点提醒 · 振动", NotificationManager.IMPORTANCE_DEFAULT);
                c.setDescription("到点时只振动，不出声 —— 上课、图书馆用这一档");
                c.enableVibration(true);
                c.setVibrationPattern(new long[] { 0, 450, 200, 450 });
                // Clears the sound that a default-importance channel would otherwise get.
                c.setSound(null, null);
                mgr.createNotificationChannel(c);
            }
            // ③ 不响 —— 只弹通知，不出声也不振动。
            if (mgr.getNotificationChannel(CH_SILENT) == null) {
                NotificationChannel c = new NotificationChannel(CH_SILENT, "到点提醒 · 不响", NotificationManager.IMPORTANCE_DEFAULT);
                c.setDescription("到点时安安静静弹一条通知，不出声也不振动");
                c.enableVibration(false);
                c.setVibrationPattern(null);
                c.setSound(null, null);
                mgr.createNotificationChannel(c);
            }
            // 删掉旧渠道。
            for (String id : CH_LEGACY) {
                try {
                    if (mgr.getNotificationChannel(id) != null) mgr.deleteNotificationChannel(id);
                } catch (Exception ignore) {}
            }
            for (String id : CH_LEGACY_RING) {
                try {
                    if (mgr.getNotificationChannel(id) != null) mgr.deleteNotificationChannel(id);
                } catch (Exception ignore) {}
            }
        } catch (Exception e) {
            Log.w(TAG, "建通知渠道失败", e);
        }
    }

    /** 闹钟铃声 URI：默认闹钟音 → 系统闹钟音 → 系统通知音。 */
    private static Uri alarmSoundUri() {
        // Tries each source in turn and moves to the next when the result is null or the call
        // throws.
        try {
            Uri r = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (r != null) return r;
        } catch (Exception ignore) {}
        try {
            Uri r = Settings.System.DEFAULT_ALARM_ALERT_URI;
            if (r != null) return r;
        } catch (Exception ignore) {}
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    /** 直接在闹钟流上放一遍铃声。重复调用会先停掉上一次，不叠响。 */
    private static void ringAlarm(Context ctx) {
        try {
            Uri uri = alarmSoundUri();
            if (uri == null) return;
            // Locking on the class keeps two quick calls from both starting a ringtone, because
            // only the one held in sRingAlarm can be stopped later.
            synchronized (ReminderScheduler.class) {
                if (sRingAlarm != null) {
                    try {
                        if (sRingAlarm.isPlaying()) sRingAlarm.stop();
                    } catch (Exception ignore) {}
                    sRingAlarm = null;
                }
                Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), uri);
                if (r == null) return;
                // Plays the sound as alarm-usage audio, not with the ringtone's default usage.
                r.setAudioAttributes(ALARM_ATTRS);
                sRingAlarm = r;
                r.play();
            }
        } catch (Exception e) {
            Log.w(TAG, "直接响铃失败（不影响通知本身）", e);
        }
    }

    /** 不认识的模式一律当作 ring。 */
    static String normMode(String mode) {
        // The comparison is exact and case-sensitive. For example, "Vibrate" and null both become
        // "ring".
        if ("vibrate".equals(mode) || "none".equals(mode) || "ring".equals(mode)) return mode;
        return "ring";
    }

    /** 模式 → 渠道 id。 */
    static String channelOf(String mode) {
        String m = normMode(mode);
        if ("vibrate".equals(m)) return CH_VIBRATE;
        if ("none".equals(m)) return CH_SILENT;
        return CH_RING; // ring
    }

    /** 模式 → 中文名。 */
    static String nameCn(String mode) {
        String m = normMode(mode);
        if ("vibrate".equals(m)) return "振动";
        if ("none".equals(m)) return "不响";
        return "响铃"; // ring
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 存一份完整的规则数组；不是合法的 JSON 数组就存空数组。 */
    static void setRules(Context ctx, String rulesJson) {
        // The text is only trimmed before it is checked.
        String raw = rulesJson == null ? "[]" : rulesJson.trim();
        // A JSON object such as "{...}" is rejected here before parsing.
        if (!raw.startsWith("[")) raw = "[]";
        // Parsing serves only as a check. The stored string is the trimmed input, not the array
        // re-serialized.
        try { new JSONArray(raw); } catch (Exception e) { raw = "[]"; }
        // The old rules' alarms are cancelled first: once they are replaced, their ids can't be found.
        cancelAllAlarms(ctx);
        // Only stores the rules. Alarms for the new rules are not registered until scheduleAll
        // runs.
        prefs(ctx).edit().putString(KEY_RULES, raw).apply();
    }

    static String getRulesRaw(Context ctx) {
        // Returns "[]" when nothing has been stored yet.
        return prefs(ctx).getString(KEY_RULES, "[]");
    }

    static JSONArray getRules(Context ctx) {
        // A corrupt stored string reads as an empty array, so cancelAllAlarms then finds no ids to
        // cancel.
        try { return new JSONArray(getRulesRaw(ctx)); } catch (Exception e) { return new JSONArray(); }
    }

    static void saveRules(Context ctx, JSONArray arr) {
        // Unlike setRules, this does no validation and cancels no alarms.
        prefs(ctx).edit().putString(KEY_RULES, arr == null ? "[]" : arr.toString()).apply();
    }

    /** 存着的规则条数。 */
    static int countRules(Context ctx) {
        return getRules(ctx).length();
    }

    // ===================== 排程（AlarmManager） =====================

    /** 取消全部闹钟并删掉存的规则。 */
    static void clearAll(Context ctx) {
        // The order matters: cancelAllAlarms reads the ids from the stored rules, so removing them
        // first would leave their alarms registered.
        cancelAllAlarms(ctx);
        prefs(ctx).edit().remove(KEY_RULES).apply();
    }

    /**
     * 取消后重排全部规则，返回排上的条数。
     * 过期的一次性规则丢掉，过期的每周规则推到下一个将来的周期；只有排上的规则会存回去。
     */
    static int scheduleAll(Context ctx) {
        ensureChannels(ctx);
        // Cancelling everything first makes sure rules that are dropped below leave no live alarm
        // behind.
        cancelAllAlarms(ctx);
        JSONArray rules = getRules(ctx);
        JSONArray keep = new JSONArray();
        long now = System.currentTimeMillis();
        int scheduled = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (r == null) continue;
            // A rule without an id is skipped and never reaches keep, so it is also erased from
            // storage.
            if (r.optString("id", "").isEmpty()) continue;

            long at = r.optLong("at", 0L);
            int repeat = r.optInt("repeat", 0);

            // 过期的非循环提醒不再注册也不再保存。
            if (at <= now + 500 && repeat != 1) continue;

            // 过期的每周提醒推到下一个将来的周期。
            if (at <= now + 500 && repeat == 1) {
                // The 500 ms margin counts a time due within half a second as already past. For
                // example, at = now − 10 days becomes now − 3 days and then now + 4 days after two
                // steps, which keeps the same weekday and time.
                long bumped = at;
                while (bumped <= now + 500) bumped += WEEK_MS;
                // Changes the rule object in place, so the moved time is what keep stores.
                try { r.put("at", bumped); } catch (Exception ignore) {}
            }

            // A rule that fails to schedule is not kept, so the saveRules call below removes it.
            if (scheduleOne(ctx, r)) { scheduled++; keep.put(r); }
        }
        // Overwrites storage with only the scheduled rules, so rules dropped above are gone for
        // good.
        saveRules(ctx, keep);
        Log.i(TAG, "已排提醒 " + scheduled + " 条");
        return scheduled;
    }

    private static boolean scheduleOne(Context ctx, JSONObject r) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        String id = r.optString("id", "");
        long at = r.optLong("at", 0L);
        // A missing id or a non-positive time cannot be scheduled and reports false.
        if (id.isEmpty() || at <= 0) return false;
        try {
            PendingIntent pi = alarmIntent(ctx, r);
            // 没有精确闹钟许可时退回到不需要许可的 setAndAllowWhileIdle。
            if (exactAllowed(ctx)) {
                // The exact call fires at the given time even in Doze. The fallback lets the
                // system defer delivery.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "排闹钟失败：" + id, e);
            return false;
        }
    }

    private static PendingIntent alarmIntent(Context ctx, JSONObject r) {
        String id = r.optString("id", "");
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setData(Uri.parse("wgremind://r/" + Uri.encode(id)));
        intent.putExtra("id", id);
        intent.putExtra("at", r.optLong("at", 0L));
        intent.putExtra("mode", normMode(r.optString("mode", "ring")));
        intent.putExtra("repeat", r.optInt("repeat", 0));
        intent.putExtra("title", r.optString("title", "到点提醒"));
        intent.putExtra("body", r.optString("body", ""));
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
        // rescheduling a rule updates its time, mode and text.
        return PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Must build the same URI as alarmIntent. The extras are left out because matching ignores
     * them.
     */
    private static PendingIntent pendingFor(Context ctx, String id) {
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setData(Uri.parse("wgremind://r/" + Uri.encode(id)));
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so looking one up
        // never creates one.
        return PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 按存的规则逐条取消闹钟，用 Intent data 匹配。 */
    static void cancelAllAlarms(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Only ids that are currently stored can be found, so an alarm whose rule has already been
        // overwritten stays registered.
        JSONArray rules = getRules(ctx);
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (r == null) continue;
            String id = r.optString("id", "");
            if (id.isEmpty()) continue;
            try {
                PendingIntent pi = pendingFor(ctx, id);
                // am.cancel removes the alarm. pi.cancel also voids the PendingIntent, so a later
                // NO_CREATE lookup for this id returns null.
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            } catch (Exception ignore) {}
        }
    }

    /** 取消并重排单条规则。 */
    static void rescheduleOne(Context ctx, JSONObject r) {
        // Does not touch the stored rules, and the result of scheduleOne is not reported to the
        // caller.
        try {
            PendingIntent pi = pendingFor(ctx, r.optString("id", ""));
            if (pi != null) {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                if (am != null) { am.cancel(pi); pi.cancel(); }
            }
        } catch (Exception ignore) {}
        scheduleOne(ctx, r);
    }

    // ===================== 发通知 =====================

    /** 按模式发一条通知，返回结果的 JSON 字符串（见 {@link #result}）。 */
    static String post(Context ctx, String tag, String title, String body, String mode) {
        ensureChannels(ctx);
        String m = normMode(mode);
        String chId = channelOf(m);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);

        // App 的通知权限关了，notify() 弹不出来。
        boolean notifOn;
        // A failing check counts as off.
        try { notifOn = nm.areNotificationsEnabled(); } catch (Exception e) { notifOn = false; }
        if (!notifOn) {
            Log.i(TAG, "没有通知权限，这条提醒弹不出来：" + tag);
            // Returns before anything is built, so no sound or vibration happens without
            // permission.
            return result(ctx, false, "no_perm", m);
        }

        // 点通知打开 App。
        PendingIntent contentPi = null;
        try {
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Every notification shares this one PendingIntent, because the request code and
            // intent are always the same.
            contentPi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception ignore) {}

        // 按模式定振动节奏，与渠道的一致。
        long[] pattern = null;
        if ("ring".equals(m))           pattern = new long[] { 0, 300, 150, 300 };
        else if ("vibrate".equals(m))   pattern = new long[] { 0, 450, 200, 450 };

        // From API 26 the channel decides the sound, vibration and importance. setDefaults(0)
        // keeps the builder from adding default sound, vibration or lights on older versions.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, chId)
                .setSmallIcon(R.drawable.ic_remind)
                .setContentTitle(title == null || title.isEmpty() ? "到点提醒" : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setDefaults(0);

        if ("ring".equals(m)) { b.setPriority(NotificationCompat.PRIORITY_HIGH); b.setSound(alarmSoundUri()); }
        else                  { b.setPriority(NotificationCompat.PRIORITY_DEFAULT); b.setSound(null); }

        // A one-element pattern of 0 means no vibration on pre-26 devices, which is what none mode
        // needs there.
        if (pattern != null) b.setVibrate(pattern); else b.setVibrate(new long[] { 0 });

        if (contentPi != null) b.setContentIntent(contentPi);

        try {
            // Posting again with the same tag replaces the earlier notification instead of adding
            // a second one.
            nm.notify(notifyId(tag), b.build());
        } catch (Exception e) {
            Log.w(TAG, "弹通知失败", e);
            return result(ctx, false, "notify_fail", m);
        }

        // 渠道不振动 / 不出声时，自己直接补上。
        if (!"none".equals(m) && !channelVibrates(ctx, chId)) buzz(ctx, m);
        // These checks read the channel as it is now, so they pick up sound or vibration that the
        // user turned off in system settings. For example, a ring channel whose sound was removed
        // makes ringAlarm play. Below API 26 both checks return true, so nothing is played
        // directly.
        if ("ring".equals(m) && !channelSounds(ctx, chId)) ringAlarm(ctx);

        return result(ctx, true, "", m);
    }

    /** 渠道是否有声音。 */
    private static boolean channelSounds(Context ctx, String chId) {
        // Below API 26 this returns true, which leaves the sound to the builder.
        if (Build.VERSION.SDK_INT < 26) return true; // 26 以下没有渠道
        try {
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing service counts as silent, so post plays the sound itself.
            if (mgr == null) return false;
            NotificationChannel ch = mgr.getNotificationChannel(chId);
            return ch != null && ch.getSound() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** 渠道是否振动。 */
    private static boolean channelVibrates(Context ctx, String chId) {
        if (Build.VERSION.SDK_INT < 26) return true; // 26 以下没有渠道
        try {
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return false;
            NotificationChannel ch = mgr.getNotificationChannel(chId);
            return ch != null && ch.shouldVibrate();
        } catch (Exception e) {
            return false;
        }
    }

    /** 不走渠道，直接让振动马达振一遍。 */
    private static void buzz(Context ctx, String mode) {
        try {
            Vibrator v;
            // From API 31 the default vibrator comes from VibratorManager.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vm = (VibratorManager)
                        ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm == null ? null : vm.getDefaultVibrator();
            } else {
                v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;
            long[] pat;
            // Only ring and vibrate reach this method, so every mode other than vibrate uses the
            // ring pattern.
            if ("vibrate".equals(mode))   pat = new long[] { 0, 450, 200, 450 };
            else                            pat = new long[] { 0, 300, 150, 300 };
            if (Build.VERSION.SDK_INT >= 26) {
                // -1 = 不循环
                v.vibrate(VibrationEffect.createWaveform(pat, -1));
            } else {
                v.vibrate(pat, -1);
            }
        } catch (Exception e) {
            Log.w(TAG, "直接振动失败（不影响通知本身）", e);
        }
    }

    /** 按 tag 取消通知。 */
    static void cancelNotification(Context ctx, String tag) {
        // A null or empty tag is ignored, so it never cancels the notification whose id is 0.
        if (tag == null || tag.isEmpty()) return;
        try { NotificationManagerCompat.from(ctx).cancel(notifyId(tag)); } catch (Exception ignore) {}
    }

    /** 由 tag 的 hash 得到非负的通知 id。 */
    static int notifyId(String tag) {
        // Clearing the sign bit keeps the id non-negative. For example, a hash of −5 (0xFFFFFFFB)
        // becomes 0x7FFFFFFB = 2147483643. Different tags can hash to the same id and then replace
        // each other.
        return (tag == null ? 0 : tag.hashCode()) & 0x7fffffff;
    }

    // ===================== 权限 / 诊断 =====================

    /** 能否排精确闹钟（31 起要许可）。 */
    static boolean exactAllowed(Context ctx) {
        // Below API 31 exact alarms need no runtime grant.
        if (Build.VERSION.SDK_INT < 31) return true;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Exception e) { return false; }
    }

    /** App 的通知总开关有没有开。 */
    static boolean notifyAllowed(Context ctx) {
        try { return NotificationManagerCompat.from(ctx).areNotificationsEnabled(); }
        catch (Exception e) { return false; }
    }

    /** 一档渠道的状态 → JSON 对象（id、name、sound、vibrate、importance、ok，渠道不存在时 missing）。 */
    static JSONObject channelState(Context ctx, String mode) {
        String m = normMode(mode);
        JSONObject o = new JSONObject();
        try {
            o.put("id", channelOf(m));
            o.put("name", nameCn(m));
            // With no channels, the report gives the values the mode should have and uses
            // importance −1 to mark that no channel was read.
            if (Build.VERSION.SDK_INT < 26) {
                o.put("ok", true);
                o.put("sound", "ring".equals(m));
                o.put("vibrate", !"none".equals(m) /* 不响不振动 */);
                o.put("importance", -1);
                return o;
            }
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel c = mgr == null ? null : mgr.getNotificationChannel(channelOf(m));
            // A missing channel is reported without any sound, vibrate or importance fields.
            if (c == null) { o.put("ok", false); o.put("missing", true); return o; }
            boolean snd = c.getSound() != null;
            boolean vib = c.shouldVibrate();
            int imp = c.getImportance();
            o.put("sound", snd);
            o.put("vibrate", vib);
            o.put("importance", imp);
            // 各档的「正常」：不响 = 重要性不是「无」；振动 = 另要振动开着；响铃 = 另要有声音。
            boolean ok = imp != NotificationManager.IMPORTANCE_NONE;
            if ("ring".equals(m)) ok = ok && snd;
            // For example, a vibrate channel at default importance with vibration turned off
            // reports ok false. The same settings on the none channel report ok true.
            o.put("ok", "vibrate".equals(m) ? (ok && vib) : ok);
        } catch (Exception e) {
            // On failure the object may hold only some fields, but ok is set to false.
            try { o.put("ok", false); } catch (Exception ignore) {}
        }
        return o;
    }

    /** 诊断用的总状态 JSON。 */
    static String status(Context ctx, int count) {
        try {
            // Recreates any missing channels first, so the report shows them as missing only if
            // creating them failed.
            ensureChannels(ctx);
            JSONObject o = new JSONObject();
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("notify", notifyAllowed(ctx));
            o.put("exact", exactAllowed(ctx));
            o.put("count", count);
            JSONObject ch = new JSONObject();
            ch.put("ring", channelState(ctx, "ring"));
            ch.put("vibrate", channelState(ctx, "vibrate"));
            ch.put("none", channelState(ctx, "none"));
            o.put("ch", ch);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** 按某档发一条试用通知。 */
    static String preview(Context ctx, String mode) {
        String m = normMode(mode);
        // The fixed tag "preview" gives every preview the same notification id, so each new
        // preview replaces the last one.
        return post(ctx, "preview", "试一下 · " + nameCn(m), "到点提醒就是这个感觉。", m);
    }

    /** {@link #post} 的结果 JSON。 */
    private static String result(Context ctx, boolean ok, String why, String mode) {
        // why holds "" on success, "no_perm" or "notify_fail" from post. ch repeats the
        // channelState report for the mode.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            o.put("why", why == null ? "" : why);
            o.put("mode", normMode(mode));
            o.put("name", nameCn(mode));
            o.put("ch", channelState(ctx, mode));
            return o.toString();
        } catch (Exception e) { return ok ? "{\"ok\":true}" : "{\"ok\":false}"; }
    }

}

package com.zentavo.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the system starts: an alarm reaching ReminderReceiver (JOBS 3), a reboot or update (JOBS 4). */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

    static String rule(String id, long at, String mode, int repeat) {
        return "{\"id\":\"" + id + "\",\"at\":" + at + ",\"mode\":\"" + mode + "\",\"repeat\":" + repeat
                + ",\"title\":\"" + id + " 标题\",\"body\":\"" + id + " 内容\"}";
    }

    static List<Long> alarmTimes(ShadowAlarmManager alarms) {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) times.add(a.getTriggerAtMs());
        return times;
    }

    private long storeTwoRules() {
        long at = System.currentTimeMillis() + 3_600_000L;
        ReminderScheduler.setRules(ctx, "[" + rule("weekly", at, "vibrate", 1) + ","
                + rule("once", at + 60_000L, "none", 0) + "]");
        assertEquals(2, ReminderScheduler.scheduleAll(ctx));
        return at;
    }

    @Test
    public void firedAlarmPostsOnItsChannelAndMovesAWeeklyRuleOnAWeek() throws Exception {
        long at = storeTwoRules();
        while (alarms.peekNextScheduledAlarm() != null
                && alarms.peekNextScheduledAlarm().getTriggerAtMs() < at + ReminderScheduler.WEEK_MS) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<Notification> posted = shadowOf((NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification n : posted) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            String id = title.startsWith("weekly") ? "weekly" : "once";
            assertEquals(id + " 标题", title);
            assertEquals(id + " 内容", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(id.equals("weekly") ? ReminderScheduler.CH_VIBRATE : ReminderScheduler.CH_SILENT,
                    n.getChannelId());
            assertEquals("ic_remind", ctx.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        }
        // Only the weekly rule comes back, a week on; the one-shot rule keeps its time.
        assertEquals(List.of(at + ReminderScheduler.WEEK_MS), alarmTimes(alarms));
        JSONArray rules = ReminderScheduler.getRules(ctx);
        assertEquals(at + ReminderScheduler.WEEK_MS, rules.getJSONObject(0).getLong("at"));
        assertEquals(at + 60_000L, rules.getJSONObject(1).getLong("at"));
    }

    @Test
    public void bootAndUpdateRescheduleEveryRuleAndOtherBroadcastsDoNot() {
        long at = storeTwoRules();
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            ReminderScheduler.cancelAllAlarms(ctx);
            ctx.sendBroadcast(new Intent(action).setPackage(ctx.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, List.of(at, at + 60_000L), alarmTimes(alarms));
        }
        ReminderScheduler.cancelAllAlarms(ctx);
        ctx.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(ctx, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}

package com.zentavo.pocket;

import static com.zentavo.pocket.SystemJobsTest.alarmTimes;
import static com.zentavo.pocket.SystemJobsTest.rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The page's jobs (JOBS 1, 2, 5 to 9), through MainActivity and its bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private MainActivity.Bridge bridge;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /** The launcher's part: its intent for this package, then MainActivity built with it. */
    static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static WebView web(MainActivity activity) {
        return (WebView) shadowOf(activity).getContentView();
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("ZentaVo");
    }

    @Before
    public void setUp() {
        activity = start();
        bridge = bridge(activity);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startShowsThePageWithTheBridgeAndMakesKv() {
        assertEquals("file:///android_asset/index.html", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals("未启用", bridge.autoLoginState());   // reads the kv table
    }

    @Test
    public void remindSetSchedulesFutureAndWeeklyRulesAndDropsTheRest() throws Exception {
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        int n = bridge.remindSet("[" + rule("soon", now + hour, "ring", 0) + ","
                + rule("weekly", now - 24 * hour, "vibrate", 1) + ","
                + rule("late", now - hour, "none", 0) + ","
                + rule("", now + hour, "ring", 0) + "]");
        assertEquals(2, n);
        List<Long> times = alarmTimes(alarms);
        times.sort(null);
        assertEquals(List.of(now + hour, now - 24 * hour + ReminderScheduler.WEEK_MS), times);
        JSONArray stored = new JSONArray(bridge.remindRules());
        assertEquals(2, stored.length());
        assertEquals("soon", stored.getJSONObject(0).getString("id"));
        assertEquals("weekly", stored.getJSONObject(1).getString("id"));

        // A malformed array stores [] and the rules' alarms are cancelled with them.
        assertEquals(0, bridge.remindSet("[{\"id\":"));
        assertEquals("[]", bridge.remindRules());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void remindStatusReportsPermissionsCountAndChannels() throws Exception {
        bridge.remindSet("[" + rule("a", System.currentTimeMillis() + 3_600_000L, "ring", 0) + "]");
        JSONObject s = new JSONObject(bridge.remindStatus());
        assertEquals(35, s.getInt("sdk"));
        assertTrue(s.getBoolean("notify"));
        assertEquals(1, s.getInt("count"));
        JSONObject ch = s.getJSONObject("ch");
        assertEquals(ReminderScheduler.CH_RING, ch.getJSONObject("ring").getString("id"));
        assertTrue(ch.getJSONObject("ring").getBoolean("sound"));
        assertTrue(ch.getJSONObject("vibrate").getBoolean("ok"));
        assertFalse(ch.getJSONObject("none").getBoolean("vibrate"));
    }

    @Test
    public void remindPreviewPostsOnTheModesChannelAndRemindCancelTakesItAway() throws Exception {
        JSONObject r = new JSONObject(bridge.remindPreview("vibrate"));
        assertTrue(r.getBoolean("ok"));
        assertEquals("vibrate", r.getString("mode"));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(ReminderScheduler.CH_VIBRATE, n.getChannelId());
        assertEquals("试一下 · 振动", n.extras.getString(Notification.EXTRA_TITLE));

        bridge.remindCancel("preview");
        assertTrue(notifications.getAllNotifications().isEmpty());

        notifications.setNotificationsEnabled(false);
        r = new JSONObject(bridge.remindPreview("ring"));
        assertFalse(r.getBoolean("ok"));
        assertEquals("no_perm", r.getString("why"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void remindClearCancelsAlarmsAndRemovesRules() {
        bridge.remindSet("[" + rule("a", System.currentTimeMillis() + 3_600_000L, "ring", 0) + "]");
        assertEquals(1, alarms.getScheduledAlarms().size());
        bridge.remindClear();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", bridge.remindRules());
    }

    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private static String week(LocalDate monday) {
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            days.append(i == 0 ? "" : ",").append("{\"d\":\"").append(DAYS[i]).append("\",\"rows\":[")
                .append(i == 0 ? "{\"s\":\"08:00\",\"n\":\"高数\",\"r\":\"教一 101\",\"te\":\"张老师\"}" : "")
                .append("]}");
        }
        return "{\"week\":5,\"wd\":\"周一\",\"mon\":\"" + monday + "\",\"days\":[" + days + "]}";
    }

    private static RemoteViewsFactory widgetFactory() {
        RemoteViewsFactory f = Robolectric.setupService(WgWidgetService.class).onGetViewFactory(new Intent());
        f.onDataSetChanged();
        return f;
    }

    /** The widget's list as WgWidgetService's factory gives it: a day header's text, or time|name|meta. */
    private List<String> widgetList() {
        RemoteViewsFactory f = widgetFactory();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            View v = f.getViewAt(i).apply(activity, new FrameLayout(activity));
            out.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : text(v, R.id.wg_time) + "|" + text(v, R.id.wg_name) + "|" + text(v, R.id.wg_room));
        }
        return out;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetSaveShowsThisWeekWithTodayMarked() {
        int widget = shadowOf(AppWidgetManager.getInstance(activity))
                .createWidgets(WgWidgetProvider.class, R.layout.wg_widget, 1)[0];
        LocalDate today = LocalDate.now();
        bridge.widgetSave(week(today.with(DayOfWeek.MONDAY)));

        View view = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget);
        assertEquals("本周课表 · 第5周", text(view, R.id.wg_title));
        List<String> list = widgetList();
        assertEquals("周一", list.get(0).replace("今天 · ", ""));
        assertEquals("08:00|高数|教一 101 · 张老师", list.get(1));
        assertEquals("|没课|", list.get(3));
        String todays = "今天 · " + DAYS[today.getDayOfWeek().getValue() - 1];
        assertEquals(1, list.stream().filter(s -> s.startsWith("今天")).count());
        assertTrue(list.contains(todays));

        // the list recycles a "没课" row's view for a class row: its room and teacher show again
        RemoteViewsFactory f = widgetFactory();
        View recycled = f.getViewAt(3).apply(activity, new FrameLayout(activity));
        f.getViewAt(1).reapply(activity, recycled);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.wg_room).getVisibility());
    }

    @Test
    public void widgetFromAnotherWeekOrWithoutDataSaysSo() {
        assertEquals("|还没有课表数据|打开物光口袋同步一下", String.join(",", widgetList()));

        bridge.widgetSave(week(LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1)));
        List<String> list = widgetList();
        assertEquals("|这是上一周的课表|打开物光口袋刷新一下", list.get(0));
        assertEquals("周一", list.get(1));
        assertFalse(list.stream().anyMatch(s -> s.startsWith("今天")));
    }
}

/*
 * Supplies the rows of the widget's scrolling week list. In onDataSetChanged, WgFactory reads the
 * same wgWidget JSON as the provider and flattens it into day-header and lesson-row entries.
 * getViewAt then turns each entry into one of two layouts. todayIndex and dataStillThisWeek decide
 * which day header is highlighted, and the highlight applies only while the stored week is
 * current. Missing or broken data becomes a single message row, so after a reload the list is
 * never empty.
 */
package com.zentavo.pocket;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本周课表「可滚动列表」：每天一个小标题，当天课行；今天整块高亮。 */
public class WgWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WgFactory(getApplicationContext());
    }

    /** 今天是周几（0=周一..6=周日）—— Calendar 的 DAY_OF_WEEK: 1=周日..7=周六 */
    private static int todayIndex() {
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // Calendar: 2=周一 ... 1=周日
        // 转成 0=周一..6=周日：周一(2)→0, 周二(3)→1, 周三(4)→2, 周四(5)→3, 周五(6)→4, 周六(7)→5, 周日(1)→6
        return (dow + 5) % 7;
    }

    /** JSON 里存的 mon 是课数据那周的周一。今天距它不在 [0, 7) 天内 → 课不是本周的，
     *  今天高亮作废。mon 缺失或解析不出来 → 当作有效。 */
    private static boolean dataStillThisWeek(String mon) {
        // A string shorter than 8 characters, including the empty default, counts as current, and
        // so does a string that fails to parse.
        if (mon == null || mon.length() < 8) return true;
        try {
            Date m = new SimpleDateFormat("yyyy-MM-dd").parse(mon);
            // Counts whole days since that Monday's local midnight, truncated. Sunday evening
            // gives 6 (current) and the following Monday gives 7 (stale). A time less than a day
            // before mon truncates to 0 and also counts as current.
            long days = (Calendar.getInstance().getTimeInMillis() - m.getTime()) / 86400000L;
            return days >= 0 && days < 7;
        } catch (Exception e) { return true; }
    }

    /** 地点、教师拼成一行「地点 · 教师」，缺哪个省哪个 */
    private static String joinMeta(String room, String teacher) {
        // Null and empty count as missing alike. With only a room, just the room is returned; with
        // neither, the result is "".
        boolean a = room != null && room.length() > 0, b = teacher != null && teacher.length() > 0;
        if (a && b) return room + " · " + teacher;
        return a ? room : b ? teacher : "";
    }

    /**
     * Day headers are stored as {0, label, todayFlag} with three slots. Lesson rows are {1, time,
     * name, room, teacher}, and getViewAt tells the two apart by slot 0.
     */
    static class WgFactory implements RemoteViewsFactory {
        private final Context ctx;
        // item = {type, f1, f2, f3, f4}  type: 0=day, 1=row
        private final List<Object[]> items = new ArrayList<>();

        WgFactory(Context c) { ctx = c; }

        @Override public void onCreate() {}
        /**
         * Entries live only in memory and are rebuilt from the database on each onDataSetChanged.
         */
        @Override public void onDestroy() { items.clear(); }
        @Override public int getCount() { return items.size(); }
        /**
         * Ids are simply positions and are not stable, because every reload rebuilds the whole
         * list.
         */
        @Override public boolean hasStableIds() { return false; }
        @Override public long getItemId(int pos) { return pos; }
        /**
         * The two view types match the two layouts that getViewAt inflates.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public RemoteViews getLoadingView() { return null; }

        @Override public void onDataSetChanged() {
            // Clearing first ensures a reload never keeps entries from the previous data.
            items.clear();
            String json = null;
            try {
                SQLiteDatabase db = ctx.openOrCreateDatabase("zentavo.db", Context.MODE_PRIVATE, null);
                Cursor c = db.rawQuery("SELECT v FROM kv WHERE k=?", new String[]{"wgWidget"});
                if (c.moveToFirst()) json = c.getString(0);
                c.close(); db.close();
            } catch (Exception ignored) {}

            // No stored JSON, or a failed read, yields one placeholder row instead of an empty
            // list.
            if (json == null) {
                items.add(new Object[]{1, "", "还没有课表数据", "打开物光口袋同步一下", ""});
                return;
            }
            try {
                JSONObject o = new JSONObject(json);
                JSONArray days = o.optJSONArray("days");
                if (days == null || days.length() == 0) {
                    items.add(new Object[]{1, "", "还没有课表数据", "导入课表后这里就是一整周", ""});
                    return;
                }
                int today = todayIndex();
                boolean thisWeek = dataStillThisWeek(o.optString("mon", ""));
                // The stale-week notice goes first, and the days still follow below it without any
                // highlight.
                if (!thisWeek) items.add(new Object[]{1, "", "这是上一周的课表", "打开物光口袋刷新一下", ""});
                for (int di = 0; di < days.length(); di++) {
                    JSONObject d = days.getJSONObject(di);
                    String dayLbl = d.optString("d", "");
                    // The position in the days array is taken as the weekday, with 0 for Monday,
                    // and compared with todayIndex. On a Wednesday, today is 2, so the third
                    // header is marked.
                    items.add(new Object[]{0, dayLbl, (thisWeek && di == today) ? 1 : 0});
                    JSONArray rows = d.optJSONArray("rows");
                    if (rows == null || rows.length() == 0) {
                        // A day with no lessons still gets one "没课" row under its header.
                        items.add(new Object[]{1, "", "没课", "", ""});
                        continue;
                    }
                    for (int ri = 0; ri < rows.length(); ri++) {
                        JSONObject r = rows.getJSONObject(ri);
                        items.add(new Object[]{1, r.optString("s", ""), r.optString("n", ""),
                                r.optString("r", ""), r.optString("te", "")});
                    }
                }
            } catch (Exception e) {
                // Any parse error discards the partly built list and leaves a single error row.
                items.clear();
                items.add(new Object[]{1, "", "数据读不出来", "打开物光口袋刷新一下", ""});
            }
        }

        @Override public RemoteViews getViewAt(int pos) {
            // Positions outside the current list return null rather than throwing.
            if (pos < 0 || pos >= items.size()) return null;
            Object[] it = items.get(pos);
            if ((int) it[0] == 0) {   // day 标题
                RemoteViews r = new RemoteViews(ctx.getPackageName(), R.layout.wg_item_day);
                boolean today = (int) it[2] != 0;
                // 今天加「今天 · 」前缀并高亮；其余只放天名
                r.setTextViewText(R.id.wg_day, today ? "今天 · " + it[1] : (String) it[1]);
                if (today) {
                    // Both branches set the background and text colour explicitly, so a reused
                    // list view cannot keep an earlier today highlight.
                    r.setInt(R.id.wg_day, "setBackgroundResource", R.drawable.wg_day_today);
                    r.setTextColor(R.id.wg_day, 0xFFFFFFFF);
                } else {
                    r.setInt(R.id.wg_day, "setBackgroundResource", 0);
                    r.setTextColor(R.id.wg_day, 0xFF1E5AA8);
                }
                return r;
            } else {   // 课行：时间、课名、地点/教师
                RemoteViews r = new RemoteViews(ctx.getPackageName(), R.layout.wg_item_row);
                r.setTextViewText(R.id.wg_time, (String) it[1]);
                r.setTextViewText(R.id.wg_name, (String) it[2]);
                // The teacher is read only when the entry has a fifth slot.
                String meta = joinMeta((String) it[3], it.length > 4 ? (String) it[4] : "");
                r.setTextViewText(R.id.wg_room, meta);
                // An empty meta line is collapsed with GONE, so the row shows only the time and
                // name.
                r.setViewVisibility(R.id.wg_room, meta.length() == 0 ? View.GONE : View.VISIBLE);
                return r;
            }
        }
    }
}

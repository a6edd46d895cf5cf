/*
 * Draws the home-screen weekly-timetable widget. push builds one RemoteViews per widget id: it
 * reads the JSON stored under kv key wgWidget for the title, binds the list to WgWidgetService for
 * the rows, and makes a tap open the app. onUpdate runs push for the ids the system passes in.
 * pushAll looks up every instance of this provider and also tells the list to reload.
 */
package com.zentavo.pocket;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** 主屏「本周课表」窗口小部件。从 kv.wgWidget 读 JSON，单列列表。 */
public class WgWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) push(ctx, mgr, id);
    }

    /** 立即刷新本应用的所有小部件 */
    static void pushAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, WgWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        for (int id : ids) push(ctx, mgr, id);
        // Replacing the RemoteViews alone does not refresh the list rows. This call makes the list
        // factory rerun onDataSetChanged.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.wg_list);   // 列表重读新课表
    }

    private static void push(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.wg_widget);
        // These defaults stay in place when no row exists or the JSON cannot be read.
        int week = 0; String wd = "";
        try {
            SQLiteDatabase db = ctx.openOrCreateDatabase("zentavo.db", Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT v FROM kv WHERE k=?", new String[]{"wgWidget"});
            if (c.moveToFirst()) {
                JSONObject o = new JSONObject(c.getString(0));
                wd = o.optString("wd", ""); week = o.optInt("week", 0);
            }
            c.close(); db.close();
        } catch (Exception ignored) {}
        // A positive week shows as a week number, so week 3 gives "本周课表 · 第3周". A week of 0 or a
        // missing week shows the wd text instead.
        v.setTextViewText(R.id.wg_title, "本周课表 · " + (week > 0 ? "第" + week + "周" : wd));

        // 可滚动列表（每天一节小标题 + 当天课行）
        try {
            Intent svc = new Intent(ctx, WgWidgetService.class);
            svc.putExtra("wk", week);   // 把课表的周次也带给 Service
            v.setRemoteAdapter(R.id.wg_list, svc);
            v.setEmptyView(R.id.wg_list, R.id.wg_empty);
        } catch (Exception ignored) {}

        try {   // 点小部件 → 打开 app
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // Falls back to an explicit MainActivity intent when the package has no launch intent.
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                    launch != null ? launch : new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            v.setOnClickPendingIntent(R.id.wg_root, pi);
        } catch (Exception ignored) {}

        // Each failing step above is swallowed, so the widget is still updated with the parts that
        // succeeded.
        mgr.updateAppWidget(id, v);
    }
}

/*
 * Handles the widget alarm broadcasts and the system events that make schedules stale. When an
 * alarm fires, it re-arms only that alarm. On boot, app update or a clock or time zone change, it
 * clears stored signatures and re-arms both alarms. In both cases it then asks every placed widget
 * to redraw through WidgetAlarms.refreshAll.
 */
package top.melvania.jingzhao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class WidgetRefreshReceiver extends BroadcastReceiver {
    private static final String TAG = "JingZhaoWidgetAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields "", which falls through to the final else and returns without
        // refreshing.
        final String action = intent == null ? "" : intent.getAction();
        if (action == null) {
            return;
        }

        if (WidgetAlarms.ACTION_REFRESH.equals(action)) {
            final String mode = intent.getStringExtra(WidgetAlarms.EXTRA_MODE);
            // Any mode other than midnight, including a missing extra, is treated as a tick.
            if (WidgetAlarms.MODE_MIDNIGHT.equals(mode)) {
                WidgetAlarms.scheduleMidnight(context);
            } else {
                WidgetAlarms.scheduleTick(context);
            }
            Log.i(TAG, "小组件定时刷新: " + mode);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
            || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Clearing signatures forces the next update to push even when the content looks
            // unchanged, since the date or install may have changed underneath.
            WidgetUpdate.clearSignatures(context);
            WidgetAlarms.schedule(context);
            Log.i(TAG, "小组件重新排期: " + action);
        } else {
            return;
        }
        WidgetAlarms.refreshAll(context);
    }
}

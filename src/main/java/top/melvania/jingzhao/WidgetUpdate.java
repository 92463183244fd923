/*
 * Pushes RemoteViews to a widget only when its content signature differs from the last one pushed.
 * The last signature for each widget ID is kept in private preferences. apply reads and writes
 * these entries, and clearSignatures deletes them all so the next apply always pushes.
 */
package top.melvania.jingzhao;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Map;

final class WidgetUpdate {
    private static final String PREFS_NAME = "jingzhao_widget";
    private static final String SIGNATURE_PREFIX = "signature_";

    private WidgetUpdate() {
    }

    /**
     * Returns true when the views were sent and false when the push was skipped. A null signature
     * always pushes and records nothing.
     */
    static boolean apply(
        Context context,
        AppWidgetManager manager,
        int widgetId,
        RemoteViews views,
        String signature
    ) {
        final SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        final String key = SIGNATURE_PREFIX + widgetId;
        final String previous = preferences.getString(key, "");
        if (signature != null && signature.equals(previous)) {
            Log.d("JingZhaoWidgetUpdate", "内容未变，跳过推送 id=" + widgetId + " " + signature);
            return false;
        }
        manager.updateAppWidget(widgetId, views);
        if (signature != null) {
            // The signature is saved only after updateAppWidget returns, so a push that throws
            // leaves the old value and is retried next time.
            preferences.edit().putString(key, signature).apply();
        }
        return true;
    }

    static void clearSignatures(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        final SharedPreferences.Editor editor = preferences.edit();
        // Only "signature_" keys are removed, all in one batched apply, and any other entries in
        // the same preferences file are left in place.
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(SIGNATURE_PREFIX)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}

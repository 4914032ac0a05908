/*
 * For each widget id, builds RemoteViews whose stack gets its items from StackWidgetService and
 * whose item taps open MainActivity. It then hands those views to AppWidgetManager for that id.
 */
package com.zaltafen.pmx_client.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;

/**
 * The home-screen widget: a stack of the covers that {@link StackWidgetService} hands out; a tap on a
 * cover opens MainActivity with the cover's fill-in intent.
 */
public class StackWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent serviceIntent = new Intent(context, StackWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent.filterEquals ignores extras. Putting the intent's own URI in its data makes
            // each widget id's service intent distinct, so widgets do not share one adapter.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stack_widget_layout);
            views.setRemoteAdapter(R.id.stack_widget_view, serviceIntent);

            // Every widget shares this one template, with request code 0. FLAG_UPDATE_CURRENT
            // reuses an existing PendingIntent, and each item's fill-in intent adds its own data
            // on a tap.
            PendingIntent openIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.stack_widget_view, openIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

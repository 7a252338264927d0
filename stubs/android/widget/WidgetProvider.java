// Stand-in for widget.WidgetProvider, a Flutter plug-in's base class (not served by the registry):
// hands the widget data store to onUpdate.
package widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;

/** An app widget provider that renders from the widget data store. */
public abstract class WidgetProvider extends AppWidgetProvider {
    /** The SharedPreferences file that holds the widget's data. */
    public static final String DATA_STORE = "widget_data";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        onUpdate(context, appWidgetManager, appWidgetIds,
                context.getSharedPreferences(DATA_STORE, Context.MODE_PRIVATE));
    }

    public abstract void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                                  SharedPreferences widgetData);
}

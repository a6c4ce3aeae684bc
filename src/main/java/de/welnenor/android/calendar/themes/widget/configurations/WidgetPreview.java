/*
 * Common contract for widget configuration previews: each supplies a widget id, an id and
 * filename, a layout size, a pro-only flag, and the settings to render from a Context.
 */
package de.welnenor.android.calendar.Themes.widget.configurations;

import android.content.Context;

import de.welnenor.android.calendar.WidgetInstanceSettings;

public interface WidgetPreview {
    enum LAYOUT_SIZE {
        Standard,
        Small,
        Big;
    }

    int getAppWidgetId();

    String getFilename();

    String getId();

    LAYOUT_SIZE getLayout();

    WidgetInstanceSettings getWidgetSettings(Context context);

    boolean isProVersionOnly();

    void setAppWidgetId(int id);

    void setLayout(LAYOUT_SIZE layout);
}

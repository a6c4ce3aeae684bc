package de.welnenor.android.calendar.core.themes.preview;

import android.content.Context;

import de.welnenor.android.calendar.core.WidgetInstanceSettings;

/**
 * Common view of a theme or widget preview. getWidgetSettings builds the settings for that
 * preview.
 */
public interface WidgetPreview {
    int getAppWidgetId();

    String getFilename();

    String getId();

    LAYOUT_SIZE getLayout();

    WidgetInstanceSettings getWidgetSettings(Context context);

    boolean isProVersionOnly();

    void setAppWidgetId(int appWidgetId);

    void setLayout(WidgetPreview.LAYOUT_SIZE layout);

    /**
     * Big, VeryBig and Small are chosen by factories. Standard is the default elsewhere.
     */
    public enum LAYOUT_SIZE {Standard, Small, Big, VeryBig};
}

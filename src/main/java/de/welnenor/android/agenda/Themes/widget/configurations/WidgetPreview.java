/*
 * Common contract for the preview kinds: each exposes a widget id, filename, id, layout size and
 * pro-only flag, and lets callers change the widget id and layout.
 */
package de.welnenor.android.agenda.Themes.widget.configurations;

public interface WidgetPreview {
    public int getAppWidgetId();
    public String getFilename();
    public String getId();
    public LAYOUT_SIZE getLayout();
    public boolean isProVersionOnly();
    public void setAppWidgetId(int widgetId);
    public void setLayout(LAYOUT_SIZE layout);

    enum LAYOUT_SIZE {Standard, Small, Big}
}

/*
 * Describes a preview tied to an existing widget instance, built from that widget's numeric id,
 * which also becomes its id and filename as decimal text; it is never pro-only and always reports
 * the Small layout.
 */
package de.welnenor.android.agenda.Themes.widget.configurations;

public class InstancePreview implements WidgetPreview {
    int appWidgetId;
    String filename;
    String id;
    LAYOUT_SIZE layout = LAYOUT_SIZE.Standard;

    /**
     * For example fromAppWidgetId(42) yields id "42", filename "42" and widget id 42.
     */
    public static InstancePreview fromAppWidgetId(int appWidgetId) {
        InstancePreview p = new InstancePreview();
        p.appWidgetId = appWidgetId;
        p.id = String.valueOf(appWidgetId);
        p.filename = String.valueOf(appWidgetId);
        return p;
    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        // Returns Small whatever setLayout stored in the layout field.
        return LAYOUT_SIZE.Small;
    }

    @Override
    public boolean isProVersionOnly() {
        return false;
    }

    /**
     * Only the numeric id changes here; id and filename keep the text of the id given to
     * fromAppWidgetId.
     */
    @Override
    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}

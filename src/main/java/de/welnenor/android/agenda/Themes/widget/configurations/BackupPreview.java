/*
 * Describes a preview that stands for a backup file and is keyed by its filename. createByFilename
 * is what sets the filename, and getId hands that filename back. The widget id stays -100 and the
 * layout Standard until their setters run. Every instance reports itself as pro-only.
 */
package de.welnenor.android.agenda.Themes.widget.configurations;

public class BackupPreview implements WidgetPreview {
    String filename;
    int appWidgetId = -100;
    LAYOUT_SIZE layout = LAYOUT_SIZE.Standard;

    public static BackupPreview createByFilename(String filename) {
        BackupPreview p = new BackupPreview();
        p.setFilename(filename);
        return p;
    }

    private void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public int getAppWidgetId() {
        return appWidgetId;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    /**
     * Because the id is the filename, two backup previews with the same filename have the same id.
     */
    @Override
    public String getId() {
        return getFilename();
    }

    @Override
    public LAYOUT_SIZE getLayout() {
        return layout;
    }

    @Override
    public boolean isProVersionOnly() {
        return true;
    }

    @Override
    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void setLayout(LAYOUT_SIZE layout) {
        this.layout = layout;
    }
}

/*
 * Lists widget previews (built-in themes, saved backups, existing homescreen widgets and an
 * introduction card) as cards, and wires each card's buttons to apply, restore, configure, share
 * or delete. For each preview, onBindViewHolder first calls getWidgetSettings, which registers
 * temporary settings with the SettingsManager singleton. It then calls loadViewForWidget, which
 * renders those settings into a view, drops them again and caches the view by preview id. The
 * themes list is shared mutable state: click handlers remove entries from it and notify the
 * adapter. A card's position is looked up again with indexOf at click time, because the bound
 * position may be stale by then.
 */
package de.welnenor.android.agenda.Themes;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.agenda.Backup.BackupManagerImpl;
import de.welnenor.android.agenda.CalendarWidgetProvider;
import de.welnenor.android.agenda.Constants;
import de.welnenor.android.agenda.PromotionActivity;
import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.PreferenceShowNotificationWidget;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.SettingsActivity;
import de.welnenor.android.agenda.SettingsManager;
import de.welnenor.android.agenda.Themes.widget.configurations.InstancePreview;
import de.welnenor.android.agenda.Themes.widget.configurations.NoHomescreenWidget;
import de.welnenor.android.agenda.Themes.widget.configurations.SystemPreview;
import de.welnenor.android.agenda.Themes.widget.configurations.WidgetPreview;
import de.welnenor.android.agenda.Utility;
import de.welnenor.android.agenda.WidgetInstanceSettings;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerViewAdapter.ThemeViewHolder> {

    /**
     * Backing list; it is mutated in place by the dismiss and delete handlers, so the caller's
     * list changes too.
     */
    private List<WidgetPreview> themes;
    final Activity context;
    int appWidgetId;
    boolean isProVersion;
    /**
     * Rendered previews keyed by preview id, so rebinding a card reuses its view instead of
     * rendering RemoteViews again; clearCache empties it.
     */
    Map<String, View> viewCache = new HashMap<>();
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Builds settings for rendering one preview and registers them in SettingsManager under the id
     * that loadViewForWidget later renders. System themes come from their file, homescreen widgets
     * are copied from live settings and anything else is read as a backup file. For a homescreen
     * widget with id 42 the copy is stored under 42 - 100000 = -99958, so the live widget's
     * settings are not overwritten.
     */
    private WidgetInstanceSettings getWidgetSettings(WidgetPreview theme)
    {
        WidgetInstanceSettings widgetSettings = null;
        int widgetId = theme.getAppWidgetId();
        if (theme instanceof SystemPreview)
        {
            widgetSettings = WidgetInstanceSettings.fromTheme(context, widgetId, theme.getFilename());
        }
        else if (theme instanceof InstancePreview)
        {
            widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, theme.getAppWidgetId());
            // preview copies use an id offset from the real widget id
            widgetId = widgetId - 100000;
            widgetSettings = WidgetInstanceSettings.copy(widgetSettings, widgetId);
        }
        else
        {
            widgetSettings = WidgetInstanceSettings.fromBackup(context, widgetId, theme.getFilename());
        }
        // Set to -1 on every path before registration, so each preview renders with this value
        // regardless of its source.
        widgetSettings.showNotificationsInMinutes = -1;
        SettingsManager.getInstance().putSettings(widgetId, widgetSettings);
        return widgetSettings;
    }

    /**
     * Analytics setup failures are swallowed, so the field may stay null.
     */
    private void initFBA(){
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        catch (Exception ignore){}
    }

    /**
     * Load View for {@link WidgetPreview}, cached by the preview id.
     * The temporary widget settings are cleared after the view has been built.
     */
    private View loadViewForWidget(ThemeViewHolder holder, WidgetPreview theme, WidgetInstanceSettings widgetSettings){
        // On a cache hit the stored view is returned as is, without rendering again.
        View view = viewCache.get(theme.getId());
        if (view != null)
            return view;
        // Rendering reads the settings registered by getWidgetSettings, so that call must come
        // first; they are cleared right after.
        RemoteViews views = Utility.getPreviewWidget(context, widgetSettings.getAppWidgetId());
        SettingsManager.getInstance().clearSettings(widgetSettings.getAppWidgetId());
        LinearLayout layout = (LinearLayout) holder.preview;
        // Inflates the RemoteViews into a real view using the holder's preview layout as the
        // parent for layout parameters.
        view = views.apply(context.getApplicationContext(), layout);
        // For system themes showing a month calendar, the month block is given a fixed height of
        // seven calendar rows; for example, a row height of 40 gives 280.
        if (widgetSettings.isMonthCalendarShow() && theme instanceof SystemPreview){
            LinearLayout monthContainer = (LinearLayout) view.findViewById(R.id.month_container);
            if (monthContainer != null){
                monthContainer.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widgetSettings.calendarRowHeight*7));
            }
        }
        // The view is cached by preview id, so later binds of the same preview skip rendering.
        viewCache.put(theme.getId(), view);
        return view;
    }

    /**
     * Forces every preview to be rendered again on its next bind.
     */
    public void clearCache(){
        viewCache.clear();
    }


    /**
     * Holds the card's views; both card layouts are bound through it, so fields missing from the
     * introduction layout are null and are only used for ordinary previews.
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout preview;
        Button buttonApply;
        LinearLayout buttons;
        ImageButton shareConfig;
        ImageButton delete;
        Context context;
        Switch switchElement;

        ThemeViewHolder(Context context, int appWidgetId, View itemView) {
            super(itemView);
            this.context = context;
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            preview = (LinearLayout) itemView.findViewById(R.id.preview);
            buttonApply = (Button) itemView.findViewById(R.id.button_apply);
            shareConfig = (ImageButton) itemView.findViewById(R.id.share);
            delete = (ImageButton) itemView.findViewById(R.id.delete);
            buttons = (LinearLayout) itemView.findViewById(R.id.buttons);
            switchElement = (Switch) cardView.findViewById(R.id.show_notification_widget_switch);
        }
    }

    /**
     * The appWidgetId is the widget that apply, restore and promotion act on, which can differ
     * from the id of each preview.
     */
    public RecyclerViewAdapter(Activity context, int appWidgetId, List<WidgetPreview> themes) {
        this.themes = themes;
        this.appWidgetId = appWidgetId;
        this.context = context;
        // Pro status is read once here; a purchase made later is not reflected until a new adapter
        // is created.
        isProVersion = Utility.isProVersion(context, appWidgetId);
        initFBA();
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    /**
     * Type 1 marks the introduction card and selects its separate layout in onCreateViewHolder;
     * all other entries use type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (themes.get(position) instanceof NoHomescreenWidget)
            return 1;
        return 0;
    }

    public List<WidgetPreview> getThemes() {
        return themes;
    }

    /**
     * The introduction card only gets its close and video handlers and returns early; every other
     * card is fully rebuilt, because recycled holders keep their earlier listeners, texts and
     * visibility.
     */
    @Override
    public void onBindViewHolder(final ThemeViewHolder holder, int position) {
        final WidgetPreview theme = themes.get(position);

        // handle clicks for no homescreen widget
        if (theme instanceof NoHomescreenWidget) {
            holder.itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing saves a general setting so the introduction card can be left out
                    // later, then removes the card from the list.
                    SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.DismissIntroductionText, "true"));
                    // The position is looked up again here because earlier removals may have
                    // shifted this entry since it was bound.
                    int position = themes.indexOf(theme);
                    themes.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, themes.size());
                }
            });
            holder.itemView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One video id is the default; a different id is chosen when the default
                    // locale's language code contains "de".
                    String url = "SVK2wY35W7g";
                    if (Locale.getDefault().getLanguage().toLowerCase().contains("de")){
                        url = "7pQoA8uaTE8";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url));
                    Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + url));
                    // Opens the video through the app's URI scheme first and falls back to the web
                    // URL if starting that activity throws.
                    try {
                        context.startActivity(i);
                    } catch (Exception e) {
                        context.startActivity(i2);
                    }
                }
            });
            return;
        }

        // widget preview
        final LinearLayout layout = (LinearLayout) holder.preview;
        // Clears the view from any earlier bind before the new preview is added.
        layout.removeAllViews();
        // Must run before loadViewForWidget, which renders from the settings registered here.
        WidgetInstanceSettings widgetSettings = getWidgetSettings(theme);

        // load view for preview
        View view = loadViewForWidget(holder, theme, widgetSettings);
        // remove view from possible previous layout
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        // Fixed preview heights in dp: 550 for Big, 185 for Small and 280 otherwise; the same
        // height is used to crop the wallpaper below.
        int heightInDp = 280;
        // restrict height to fixed size
        if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big){
            heightInDp = 550;
            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDp)));
        }
        else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small){
            heightInDp = 185;
            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDp)));
        }
        else {
            layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDp)));
        }
        // Any failure while drawing the wallpaper, such as a non-bitmap wallpaper drawable or a
        // crop taller than the wallpaper bitmap, is ignored and the preview keeps its default
        // background.
        try {
            // Set background wallpaper
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);
                Drawable drawable = myWallpaperManager.peekDrawable();
                if (drawable == null)
                    drawable = myWallpaperManager.getDrawable();
                // The cast assumes the wallpaper drawable is a BitmapDrawable; otherwise it throws
                // and falls into the ignore block.
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Uses the top strip of the wallpaper, full width and as tall as the preview, so
                // the preview looks as it would on the homescreen.
                layout.setBackground(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Utility.dpToPx(context, heightInDp))));
            }
        } catch (Exception ignore) {
        }
        // The cached view was detached from any previous parent above; adding a view that still
        // has a parent would throw.
        layout.addView(view);

        // buttons action listeners
        View.OnClickListener applyActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackupManagerImpl backupManager = new BackupManagerImpl(context, SettingsManager.getInstance());
                // The third argument tells the backup manager whether the file is a built-in theme
                // or a user backup.
                if (backupManager.restore(appWidgetId, theme.getFilename(), theme instanceof SystemPreview)) {
                    // Reloads the target widget's settings so it picks up the restored values.
                    SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                    // if we have a theme object, we know that we have to apply a theme
                    if (theme instanceof SystemPreview)
                        Utility.logFirebaseEvent(context, "theme_applied", theme.getFilename());
                    // otherwise we know that we restore a backup
                    else
                        Utility.logFirebaseEventForToday(context, "backup_restored");
                    // The toast text depends on whether a theme was applied or a backup restored.
                    Toast.makeText(context, context.getString(theme instanceof SystemPreview ? R.string.apply_style_success : R.string.restore_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(theme instanceof SystemPreview ? R.string.apply_style_failed : R.string.restore_failed), Toast.LENGTH_LONG).show();
                }
            }
        };
        View.OnClickListener configureWidgetActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsActivity.class);
                // Starts settings as a fresh task, clearing the current one, for the widget shown
                // in this preview rather than the adapter's target widget.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, theme.getAppWidgetId());
                context.startActivity(intent);
            }
        };
        final View.OnClickListener promotionActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PromotionActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The result comes back to the hosting activity under REQUEST_PURCHASE.
                context.startActivityForResult(intent, ThemesExplorerActivity.REQUEST_PURCHASE);
            }
        };

        // pro-only entries lead to the promotion unless the pro version is active
        if (theme.isProVersionOnly() && !(theme.isProVersionOnly() && isProVersion)) {
            // Reached only when the entry is pro-only and the pro status read at construction is
            // false. For backups the label is prefixed with the restore title and a line break.
            holder.buttonApply.setOnClickListener(promotionActionClickListener);
            holder.buttonApply.setText((theme instanceof SystemPreview ? "" : context.getString(R.string.restore_title) + "\n") + context.getString(R.string.preference_pro_version_only_summary));
        } else {
            holder.buttonApply.setOnClickListener(applyActionClickListener);
            holder.buttonApply.setText(theme instanceof SystemPreview ? R.string.apply_style : R.string.restore_title);
        }

        // Runs after the pro check, so homescreen-widget cards always open configuration, even
        // when marked pro-only.
        if (theme instanceof InstancePreview) {
            holder.buttonApply.setOnClickListener(configureWidgetActionClickListener);
            holder.buttonApply.setText(R.string.general_configure_widget);
        }

        // share and delete buttons only for backups
        holder.buttons.setVisibility((theme instanceof SystemPreview || theme instanceof InstancePreview) ? View.GONE : View.VISIBLE);

        // Share config for theme
        holder.shareConfig.setColorFilter(Utility.getDefaultSystemFontColor(context));
        // Shares the backup file of this name from the public backup directory; the share and
        // delete buttons are only visible on backup cards.
        holder.shareConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), theme.getFilename());
                Utility.shareFile(context, file);
            }
        });

        // Delete config for theme
        holder.delete.setColorFilter(Utility.getDefaultSystemFontColor(context));
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both dialog buttons; only the positive button deletes
                // anything.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The card is removed from the list only if deleting the file
                                // succeeded; on failure the list stays unchanged.
                                if (new BackupManagerImpl(context, SettingsManager.getInstance()).deleteBackup(theme.getFilename())) {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_success), Toast.LENGTH_LONG).show();
                                    int position = themes.indexOf(theme);
                                    themes.remove(position);
                                    notifyItemRemoved(position);
                                    notifyItemRangeChanged(position, themes.size());
                                } else {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_failed), Toast.LENGTH_LONG).show();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No option was clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.delete_backup_message))
                        .setPositiveButton(context.getString(R.string.general_delete), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.general_cancel), dialogClickListener)
                        .setTitle(context.getString(R.string.delete_backup_title))
                        .show();
            }
        });

        // The caption is hidden by default, because a recycled holder may still show the caption
        // of a homescreen-widget card.
        holder.cardView.findViewById(R.id.caption).setVisibility(View.GONE);
        // set labels for homescreen widgets
        if (theme instanceof InstancePreview) {
            holder.cardView.findViewById(R.id.caption).setVisibility(View.VISIBLE);
            TextView textView = (TextView) holder.cardView.findViewById(R.id.type);
            textView.setVisibility(View.VISIBLE);
            holder.switchElement.setVisibility(View.GONE);
            // Homescreen widgets get a type label; the notification widget gets a switch instead.
            textView.setText(theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? R.string.notification_channel_notification_widget : R.string.general_homescreen_widget);

            if (theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION){
                textView.setVisibility(View.GONE);
                holder.switchElement.setVisibility(View.VISIBLE);
                holder.switchElement = (Switch) holder.cardView.findViewById(R.id.show_notification_widget_switch);
                holder.switchElement.setText(R.string.notification_channel_notification_widget);
                // The switch is checked unless the stored mode equals Off; a missing setting
                // defaults to Off.
                boolean isNotificationWidgetShown = !SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()).equals(PreferenceShowNotificationWidget.Off.toString());
                holder.switchElement.setChecked(isNotificationWidgetShown);
                holder.switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean toggle) {
                        // Without calendar permission, permission is requested with request code 2
                        // and the switch is set back to off, so nothing is saved.
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_CALENDAR)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(context,
                                    new String[]{Manifest.permission.READ_CALENDAR},
                                    2);
                            compoundButton.setChecked(false);
                            return;
                        }
                        // On maps to the Always mode and off maps to Off; the live widget settings
                        // flag is updated next as well.
                        if (toggle) {
                            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
                            Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_on), Toast.LENGTH_LONG).show();
                        } else {
                            SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()));
                            Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_off), Toast.LENGTH_LONG).show();
                        }
                        // Update widget
                        SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION).showWidgetAsNotification = toggle;
                        // The notification widget is redrawn 300 ms later on the main thread.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CalendarWidgetProvider.update(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                            }
                        }, 300);
                    }
                });
            }
        }

    }

    /**
     * The view type comes from getItemViewType: 1 inflates the introduction layout, anything else
     * the preview card layout.
     */
    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = null;
        if (i == 1)
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_themes_explorer_card_item_create_widget_request, viewGroup, false);
        else
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_themes_explorer_card_item, viewGroup, false);
        // The holder gets the application context, not the activity.
        return new ThemeViewHolder(context.getApplicationContext(), appWidgetId, itemView);
    }

    /**
     * Replaces the list without sending any change notification; the caller must notify the
     * adapter.
     */
    public void setThemes(List<WidgetPreview> themes) {
        this.themes = themes;
    }

}

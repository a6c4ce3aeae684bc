/*
 * Renders a live preview of one theme, backup or widget instance for one row of a theme list, then
 * wires that row's buttons. The constructor shows the loading pane and sizes the preview frame.
 * doInBackground builds widget settings from the entry, turns a preview RemoteViews into a View
 * and stores it in the shared viewCache under the entry id. onPostExecute attaches that view over
 * a strip of the wallpaper and sets the apply, configure, upload, share, download and delete
 * handlers. The themes list and adapter belong to the caller, so removing an entry here changes
 * what the adapter shows, and NoHomescreenWidget entries skip rendering and get only their close
 * and video buttons.
 */
package de.welnenor.android.calendar.googletasks;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.welnenor.android.calendar.CalendarWidgetProvider;
import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.activities.SettingsActivity;
import de.welnenor.android.calendar.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.backup.BackupManagerImpl;
import de.welnenor.android.calendar.promotion.PromotionActivity;
import de.welnenor.android.calendar.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.themes.preview.BackupPreview;
import de.welnenor.android.calendar.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.themes.preview.InstancePreview;
import de.welnenor.android.calendar.themes.preview.NoHomescreenWidget;
import de.welnenor.android.calendar.themes.preview.SystemPreview;
import de.welnenor.android.calendar.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.themes.requests.DownloadThemeAsyncTask;
import de.welnenor.android.calendar.utility.Constants;
import de.welnenor.android.calendar.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * One task serves one row: it captures the entry at themeIndex when constructed, so the index must
 * be valid in themes at that moment.
 */
public class AsyncTaskLoadPreview extends AsyncTask<View, Void, View> {

    /**
     * Shared with other tasks and keyed by entry id; a hit means the entry is not rendered again.
     */
    private Map<String, View> viewCache;
    private List<WidgetPreview> themes;
    /**
     * UPLOAD mode replaces the apply action with returning the entry to the calling activity.
     */
    private ThemesExplorerActivity.ThemeType themeType;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
     * main thread.
     */
    View view;
    LinearLayout layout;

    final boolean isProVersion;
    final boolean canLoadMonth;
    Activity context;
    /**
     * Target widget for apply and restore; this can differ from theme.getAppWidgetId(), which the
     * configure button uses.
     */
    final int appWidgetId;
    final int themeIndex;
    final RecyclerViewAdapter.ThemeViewHolder themeViewHolder;
    final RecyclerView.Adapter adapter;
    final WidgetPreview theme;

    public AsyncTaskLoadPreview(Activity context, RecyclerView.Adapter adapter, RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex, Map<String, View> viewCache, List<WidgetPreview> themes, int appWidgetId, ThemesExplorerActivity.ThemeType themeType, boolean isProVersion) {
        this.context = context;
        this.themeViewHolder = themeViewHolder;
        this.themeIndex = themeIndex;
        this.viewCache = viewCache;
        this.themes = themes;
        this.appWidgetId = appWidgetId;
        this.themeType = themeType;
        // Throws IndexOutOfBoundsException if themeIndex is outside the list, so no task is
        // created for a stale position.
        this.theme = themes.get(themeIndex);
        this.isProVersion = isProVersion;
        this.adapter = adapter;

        // False for upload mode and for instance and backup previews; true for every other entry.
        canLoadMonth = !(themeType == ThemesExplorerActivity.ThemeType.UPLOAD || theme instanceof InstancePreview || theme instanceof BackupPreview);

        //setup layout
        View cachedView = viewCache.get(theme.getId());
        // The loading pane is shown only when nothing is cached and a preview frame exists;
        // onPostExecute swaps the visibilities back.
        boolean hasPreview = themeViewHolder.preview != null;
        if(cachedView == null && hasPreview) {
            themeViewHolder.cardViewContent.setVisibility(View.INVISIBLE);
            themeViewHolder.loadingPane.setVisibility(View.VISIBLE);
        }
        // Heights are 550 dp for Big, 185 dp for Small and 280 dp otherwise, matching the values
        // onPostExecute uses, so the row keeps its size while loading.
        if (themeViewHolder.preview != null)
            if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 550)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 185)));
            } else {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 280)));
            }
    }

    /**
     * Settings are registered in SettingsManager under their own widget id so
     * Utility.getPreviewWidget can look them up; loadViewForWidget clears them after rendering.
     */
    private WidgetInstanceSettings getWidgetSettings(WidgetPreview theme) {
        WidgetInstanceSettings settings = theme.getWidgetSettings(context);
        // -1 disables the notification text, so previews never show it.
        settings.showNotificationsInMinutes = -1;//disable notification text
        SettingsManager.getInstance().putSettings(settings.getAppWidgetId(), settings);
        return settings;
    }


    /**
     * Returns the cached view for this entry if there is one, otherwise renders, caches and
     * returns a new one.
     */
    private View loadViewForWidget(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, WidgetPreview theme, WidgetInstanceSettings settings) {
        View cachedView = viewCache.get(theme.getId());
        if (cachedView != null)
            return cachedView;

        // Renders from the settings registered by getWidgetSettings; they are cleared straight
        // after because they were needed only for this render.
        RemoteViews previewWidget = Utility.getPreviewWidget(context, settings.getAppWidgetId());
        SettingsManager.getInstance().clearSettings(settings.getAppWidgetId());

        // apply uses c only as the parent for inflating layout parameters; the returned view is
        // attached later in onPostExecute.
        LinearLayout c = new LinearLayout(context);
        View view = previewWidget.apply(context.getApplicationContext(), c);
        // For system themes showing the month calendar, the month container gets seven rows of
        // calendarRowHeight, for example a row height of 40 gives 280; onPostExecute later resets
        // it to WRAP_CONTENT.
        if (settings.isMonthCalendarShow() && theme instanceof SystemPreview) {
            LinearLayout monthContainer = (LinearLayout) view.findViewById(R.id.month_container);
            if (monthContainer != null) {
                monthContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        settings.calendarRowHeight * 7));
            }
        }

        // Cached by entry id, so later tasks for the same entry reuse this view without re-reading
        // settings.
        viewCache.put(theme.getId(), view);
        return view;
    }


    /**
     * Shows the caption and a type label; for the notification-widget id the label is swapped for
     * a switch bound to the UseWidgetAsNotification setting.
     */
    private void setupInstacePreview(final RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int i) {
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.VISIBLE);
        TextView type = ((TextView) themeViewHolder.cardView.findViewById(R.id.type));
        type.setVisibility(View.VISIBLE);
        themeViewHolder.switchElement.setVisibility(View.GONE);
        type.setText(theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? R.string.notification_channel_notification_widget : R.string.general_homescreen_widget);
        if (theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            //show notification widget toggler instead
            type.setVisibility(View.GONE);
            themeViewHolder.switchElement.setVisibility(View.VISIBLE);
            // The holder field now points at the switch inside this card, so later uses of
            // switchElement reach this view.
            themeViewHolder.switchElement = (Switch) themeViewHolder.cardView.findViewById(R.id.show_notification_widget_switch);
            themeViewHolder.switchElement.setText(R.string.notification_channel_notification_widget);
            // The default is Off, so a missing setting reads as unchecked; any stored value other
            // than Off counts as on.
            boolean showWidgetAsNotification = !SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()).equals(PreferenceShowNotificationWidget.Off.toString());
            themeViewHolder.switchElement.setChecked(showWidgetAsNotification);
            themeViewHolder.switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean checked) {
                    // Without calendar permission the request is made with code 2, the switch is
                    // reverted and nothing is saved; the activity receives the result.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        //we need the calendar permission before showing any event data
                        ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.READ_CALENDAR}, 2);

                        cb.setChecked(false);
                        return;
                    }
                    // Checked stores Always and unchecked stores Off, matching the test used when
                    // the switch is filled in.
                    if (checked) {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_on), Toast.LENGTH_LONG).show();
                    } else {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_off), Toast.LENGTH_LONG).show();
                    }
                    // Also updates the in-memory settings object so the widget update below sees
                    // the new flag.
                    SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION).showWidgetAsNotification = checked;

                    //update notification widget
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

    /**
     * The close button saves the dismissal in general settings and removes the entry from the
     * shared list; the range change from pos makes the rows below rebind with their new positions.
     */
    private void setupNoHomescreenTheme(final RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int i) {
        themeViewHolder.itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.DismissIntroductionText, "true"));
                int pos = themes.indexOf(theme);
                themes.remove(pos);
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos, themes.size());
            }
        });
        themeViewHolder.itemView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first id is kept when the lowercased language code contains "de"; any other
                // language gets the second id.
                String urlText = "7pQoA8uaTE8";

                //pick the video matching the device language
                String language = Locale.getDefault().getLanguage();
                if(!language.toLowerCase().contains("de")){
                    urlText = "SVK2wY35W7g";
                }

                String videoId = urlText;
                // The app intent is tried first; if starting it throws, for example because no app
                // handles the scheme, the web page intent is started instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    context.startActivity(intentBrowser);
                }
            }
        });
    }

    /**
     * Runs on a worker thread; the returned view is passed to onPostExecute.
     */
    @Override
    protected View doInBackground(View... params) {
        // This entry has no widget to render. Null is returned so onPostExecute only wires its
        // buttons and stops early.
        if (this.theme instanceof NoHomescreenWidget) {
            return null;
        }

        // The elapsed milliseconds are printed to standard output for timing only.
        Date start = new Date();
        WidgetInstanceSettings settings = getWidgetSettings(theme);
        // The view comes from the cache or a fresh render; layout captures the holder's preview
        // frame for onPostExecute.
        view = loadViewForWidget(themeViewHolder, theme, settings);
        layout = themeViewHolder.preview;
        System.out.println("Setup preview doInBackground" + (new Date().getTime() - start.getTime()));
        return view;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void onPostExecute(View view) {
        // Runs on the main thread with the value doInBackground returned.
        this.view = view;
        // A null view comes from the NoHomescreenWidget path, which has nothing to attach and
        // only wires its buttons.
        if (this.view == null) {
            if (this.theme instanceof NoHomescreenWidget)
                setupNoHomescreenTheme(themeViewHolder, themeIndex);
            return;
        }
        if (this.theme == null)
            return;
        // Holders are recycled, so the frame may still hold another entry's preview.
        this.layout.removeAllViews();
        Date start = new Date();
        // Resets the fixed month height set in loadViewForWidget, so the container wraps its
        // content once attached.
        LinearLayout monthContainer = (LinearLayout) this.view.findViewById(R.id.month_container);
        if (monthContainer != null) {
            monthContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        themeViewHolder.cardViewContent.setVisibility(View.VISIBLE);
        themeViewHolder.loadingPane.setVisibility(View.INVISIBLE);


        int dpValue = 280;
        // A cached view may still sit in another row's frame; a view can have only one parent, and
        // addView below would throw IllegalStateException if it were not detached.
        if (this.view.getParent() != null) {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }
        // dpValue tracks the chosen height and is later used as the height of the wallpaper crop.
        if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
            dpValue = 550;
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 550)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
            dpValue = 185;
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 185)));
        } else {
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 280)));
        }
        //set background
        try {
            Bitmap bitmap;
            // Only on API 21 or higher; peekDrawable may return null when the wallpaper is not
            // loaded, and getDrawable then loads it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                Drawable wallpaperDrawable = wallpaperManager.peekDrawable();
                if (wallpaperDrawable == null)
                    wallpaperDrawable = wallpaperManager.getDrawable();
                //use the wallpaper as preview background
                bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                // Crops the top strip of the wallpaper at full width and preview height; a
                // non-bitmap wallpaper or a crop taller than the bitmap throws, and the catch
                // leaves the frame with no background.
                BitmapDrawable background = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Utility.dpToPx(context, dpValue)));
                layout.setBackground(background);
            }
        } catch (Exception e) {
        }
        layout.addView(this.view);

        // The default action restores the backup file named by the entry into appWidgetId, passing
        // whether it is a system theme; on success it reloads settings, logs an event and shows a
        // result toast.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = new BackupManagerImpl(context, SettingsManager.getInstance()).restore(appWidgetId, theme.getFilename(), theme instanceof SystemPreview);
                if (success) {
                    SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                    if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview)
                        Utility.logFirebaseEvent(context, "theme_applied", theme.getFilename());
                    else
                        Utility.logFirebaseEventForToday(context, "backup_restored");

                    // Integer.valueOf throws NumberFormatException if the entry id is not numeric.
                    if (theme instanceof CommunityThemePreview)
                        new DownloadThemeAsyncTask(context, Integer.valueOf(theme.getId())).execute();

                    Toast.makeText(context, (theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style_success) : context.getString(R.string.restore_success)), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, (theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style_failed) : context.getString(R.string.restore_failed)), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Community themes restore from their in-memory properties instead of a file.
        if (theme instanceof CommunityThemePreview) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean success = new BackupManagerImpl(context, SettingsManager.getInstance()).restore(appWidgetId, ((CommunityThemePreview) theme).getProperties());
                    if (success) {
                        SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);

                        if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview)
                            Utility.logFirebaseEvent(context, "theme_applied", theme.getFilename());
                        else
                            Utility.logFirebaseEventForToday(context, "backup_restored");
                        Toast.makeText(context, (theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style_success) : context.getString(R.string.restore_success)), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, (theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style_failed) : context.getString(R.string.restore_failed)), Toast.LENGTH_LONG).show();
                    }
                }
            };
        }

        // Configure opens settings for the instance's own widget id in a new, cleared task.
        View.OnClickListener settingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, theme.getAppWidgetId());
                context.startActivity(intent);
            }
        };

        // Starts the purchase screen with REQUEST_PURCHASE, so the result returns to the calling
        // activity.
        View.OnClickListener promotion = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent promotion = new Intent(context, PromotionActivity.class);
                promotion.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                context.startActivityForResult(promotion, ThemesExplorerActivity.REQUEST_PURCHASE);
            }
        };

        // The checks run in order: the pro check, then the InstancePreview override, then the
        // UPLOAD override, and each later match replaces the earlier listener and label; a
        // pro-only entry for a non-pro user gets the promotion listener and a two-line label.
        if (!theme.isProVersionOnly() || (theme.isProVersionOnly() && isProVersion)) {
            themeViewHolder.buttonApply.setOnClickListener(listener);
            themeViewHolder.buttonApply.setText(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style : R.string.restore_title);
        } else {
            themeViewHolder.buttonApply.setOnClickListener(promotion);
            themeViewHolder.buttonApply.setText((theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style) + "\n" : context.getString(R.string.restore_title) + "\n") + context.getString(R.string.preference_pro_version_only_summary));
        }
        if (theme instanceof InstancePreview) {
            themeViewHolder.buttonApply.setOnClickListener(settingsListener);
            themeViewHolder.buttonApply.setText(R.string.general_configure_widget);
        }
        // Upload serializes the entry's properties to UTF-8 XML and returns it as the activity
        // result; on IOException no result is set, and the activity finishes either way.
        if (themeType == ThemesExplorerActivity.ThemeType.UPLOAD) {
            themeViewHolder.buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Properties properties;
                        if (theme instanceof CommunityThemePreview) {
                            properties = ((CommunityThemePreview) theme).getProperties();
                        } else {
                            properties = new BackupManagerImpl(context, SettingsManager.getInstance()).readBackupIntoProperties(theme.getFilename());
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        properties.storeToXML(out, null);
                        String xml = new String(out.toByteArray(), "UTF-8");
                        Intent intent = new Intent();
                        intent.putExtra(ThemesExplorerActivity.REQUEST_THEME_UPLOAD_RESULT_PARAMETER, xml);
                        context.setResult(Activity.RESULT_OK, intent);
                    } catch (IOException e) {
                    }
                    context.finish();
                }
            });
            themeViewHolder.buttonApply.setText(R.string.action_upload);

            // Non-pro users get the promotion instead of upload, whatever the entry type.
            if (!isProVersion) {
                themeViewHolder.buttonApply.setOnClickListener(promotion);
                themeViewHolder.buttonApply.setText(context.getString(R.string.action_upload) + "\n" + context.getString(R.string.preference_pro_version_only_summary));
            }
        }

        // The secondary buttons are hidden for system themes, instance previews and upload mode.
        themeViewHolder.buttons.setVisibility(theme instanceof SystemPreview || theme instanceof InstancePreview || themeType == ThemesExplorerActivity.ThemeType.UPLOAD ? View.GONE : View.VISIBLE);

        themeViewHolder.shareConfig.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.shareConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                // Shares the file of that name from the public backup directory.
                File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), theme.getFilename());
                Utility.shareFile(context, file);
            }
        });

        themeViewHolder.download.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View b) {
                // Acts only for community themes; without write permission it requests it with
                // code 12 and stops, so the user taps again after granting.
                if (theme instanceof CommunityThemePreview) {
                    int permission = ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                    } else {
                        // Saves the theme's properties as a local backup and, on success, starts
                        // the download task for the same id.
                        if (new BackupManagerImpl(context, SettingsManager.getInstance()).backup(((CommunityThemePreview) theme).getProperties())) {
                            Toast.makeText(context, context.getString(R.string.action_download_success), Toast.LENGTH_LONG).show();
                            Toast.makeText(context, context.getString(R.string.action_download_success), Toast.LENGTH_LONG).show();
                            new DownloadThemeAsyncTask(context, Integer.valueOf(theme.getId())).execute();
                        } else {
                            Toast.makeText(context, context.getString(R.string.action_save_theme), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        themeViewHolder.delete.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.delete.setOnClickListener(new View.OnClickListener() {
            // Shared by both dialog buttons; only the positive button deletes, and cancel falls to
            // the default case.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            if (new BackupManagerImpl(context, SettingsManager.getInstance()).deleteBackup(theme.getFilename())) {
                                Toast.makeText(context, context.getString(R.string.delete_backup_success), Toast.LENGTH_LONG).show();
                                // Removes the entry from the shared list and notifies the adapter,
                                // as the close button does.
                                int pos = themes.indexOf(theme);
                                themes.remove(pos);
                                adapter.notifyItemRemoved(pos);
                                adapter.notifyItemRangeChanged(pos, themes.size());
                            } else {
                                Toast.makeText(context, context.getString(R.string.delete_backup_failed), Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            };

            @Override
            public void onClick(View b) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.delete_backup_message))
                        .setPositiveButton(context.getString(R.string.general_delete), listener)
                        .setNegativeButton(context.getString(R.string.general_cancel), listener)
                        .setTitle(context.getString(R.string.delete_backup_title))
                        .show();
            }
        });

        // The caption is hidden by default; setupInstacePreview shows it again for instance
        // previews.
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.GONE);
        if (theme instanceof InstancePreview) {
            setupInstacePreview(themeViewHolder, themeIndex);
        }
        // Community themes have no local file to share or delete; backups are already local, so
        // download is hidden.
        if (theme instanceof CommunityThemePreview) {
            themeViewHolder.shareConfig.setVisibility(View.GONE);
            themeViewHolder.delete.setVisibility(View.GONE);
        } else if (theme instanceof BackupPreview) {
            themeViewHolder.download.setVisibility(View.GONE);
        }
        System.out.println("Setup preview postExec" + (new Date().getTime() - start.getTime()));
    }


    /**
     * Nothing runs here; the loading state is set in the constructor, on the thread that creates
     * the task.
     */
    @Override
    protected void onPreExecute() {

    }

}

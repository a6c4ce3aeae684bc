/*
 * Renders the home-screen widget for one theme as a preview card in a RecyclerView list, then
 * wires that card's buttons to match the kind of theme and the explorer mode. The constructor
 * resolves the theme from the shared list, sizes the preview container and shows the loading pane
 * on a cache miss. doInBackground builds and registers the theme's widget settings, then turns the
 * widget's RemoteViews into a View cached by theme id. onPostExecute attaches that View with a
 * wallpaper backdrop and sets the apply, share, download and delete actions. Removing an item from
 * the shared themes list is always followed by adapter notifications.
 */
package de.welnenor.android.calendar.core.googletasks;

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
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.backup.BackupManagerImpl;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.RecyclerViewAdapter;
import de.welnenor.android.calendar.core.themes.preview.BackupPreview;
import de.welnenor.android.calendar.core.themes.preview.CommunityThemePreview;
import de.welnenor.android.calendar.core.themes.preview.InstancePreview;
import de.welnenor.android.calendar.core.themes.preview.NoHomescreenWidget;
import de.welnenor.android.calendar.core.themes.preview.SystemPreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.themes.requests.DownloadThemeAsyncTask;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class AsyncTaskLoadPreview extends AsyncTask<View, Void, View> {
    /**
     * Rendered preview View. doInBackground stores it, and onPostExecute overwrites it with the
     * result it receives, which is the same object.
     */
    View view;
    /**
     * Preview container of the holder. It is assigned only in doInBackground, so it stays null
     * when that method returns early; onPostExecute then returns before it reads this field.
     */
    LinearLayout layout;
    Activity context;
    final RecyclerViewAdapter.ThemeViewHolder themeViewHolder;
    final int themeIndex;
    /**
     * Cache of rendered previews keyed by theme id, shared with whoever created the task. A hit
     * skips rendering and the loading pane, and the same View instance is reused for every later
     * binding of that theme.
     */
    private Map<String, View> viewCache;
    /**
     * The same list the adapter displays. Removals look up the current position with
     * indexOf(theme) rather than trusting themeIndex.
     */
    private List<WidgetPreview> themes;
    /**
     * Widget that apply, restore and purchase act on. This differs from theme.getAppWidgetId(),
     * which the configure action uses for instance previews.
     */
    final int appWidgetId;
    private ThemesExplorerActivity.ThemeType themeType;
    final boolean canLoadMonth;
    final WidgetPreview theme;
    final boolean isProVersion;
    /**
     * Notified after every removal from themes so the RecyclerView stays in step with the list.
     */
    final RecyclerView.Adapter adapter;

    /**
     * The theme is resolved here, when the task is constructed, so themeIndex must be a valid
     * position in themes at that moment. Holder setup also happens here, on the calling thread,
     * before execute() is called.
     */
    public AsyncTaskLoadPreview(Activity context,
                                RecyclerView.Adapter adapter,
                                RecyclerViewAdapter.ThemeViewHolder themeViewHolder,
                                int themeIndex,
                                Map<String, View> viewCache,
                                List<WidgetPreview> themes,
                                int appWidgetId,
                                ThemesExplorerActivity.ThemeType themeType,
                                boolean isProVersion) {
        this.context = context;
        this.themeViewHolder = themeViewHolder;
        this.themeIndex = themeIndex;
        this.viewCache = viewCache;
        this.themes = themes;
        this.appWidgetId = appWidgetId;
        this.themeType = themeType;
        theme = themes.get(themeIndex);
        this.isProVersion = isProVersion;
        this.adapter = adapter;

        // False for upload mode and for instance or backup previews, true for any other
        // combination.
        canLoadMonth = themeType != ThemesExplorerActivity.ThemeType.UPLOAD
                && !(theme instanceof InstancePreview)
                && !(theme instanceof BackupPreview);

        //show the loading pane until the preview view is ready
        if (viewCache.get(theme.getId()) == null && themeViewHolder.preview != null) {
            // Only a cache miss hides the content. A cached preview is re-attached in
            // onPostExecute without showing the pane, and onPostExecute reverses these two
            // visibilities in every case that reaches it.
            themeViewHolder.cardViewContent.setVisibility(View.INVISIBLE);
            themeViewHolder.loadingPane.setVisibility(View.VISIBLE);
        }

        if (themeViewHolder.preview != null) {
            // Height mapping: Big 550 dp, VeryBig 700 dp, Standard 350 dp, Small 185 dp, anything
            // else 280 dp. onPostExecute applies the same table again, so a change to one must be
            // made in both.
            if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 550)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.VeryBig) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 700)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Standard) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 350)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 185)));
            } else {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 280)));
            }
        }
    }

    /**
     * Takes the theme's settings and sets showNotificationsInMinutes to -1. It then registers the
     * settings in SettingsManager under their own widget id. loadViewForWidget clears that entry
     * right after calling getPreviewWidget, which receives only this id, so the put and the clear
     * bracket that call.
     */
    private WidgetInstanceSettings getWidgetSettings(WidgetPreview theme) {
        WidgetInstanceSettings widgetSettings = theme.getWidgetSettings(context);
        widgetSettings.setShowNotificationsInMinutes(-1);
        SettingsManager.getInstance().putSettings(widgetSettings.getAppWidgetId(), widgetSettings);
        return widgetSettings;
    }

    /**
     * Returns the cached View for this theme if there is one. Otherwise it renders the preview,
     * unregisters the temporary settings and caches the result under theme.getId().
     */
    private View loadViewForWidget(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, WidgetPreview theme, WidgetInstanceSettings widgetInstanceSettings) {
        View view = viewCache.get(theme.getId());
        if (view != null) {
            return view;
        }

        RemoteViews v = Utility.getPreviewWidget(context, widgetInstanceSettings.getAppWidgetId());
        SettingsManager.getInstance().clearSettings(widgetInstanceSettings.getAppWidgetId());
        LinearLayout parent = new LinearLayout(context);
        // The LinearLayout only serves as the parent for inflating the RemoteViews. apply returns
        // the inflated View without adding it to that parent, so the View has no parent until
        // onPostExecute adds it.
        view = v.apply(context.getApplicationContext(), parent);
        // For system themes that show the month calendar, the month container is sized to seven
        // rows. For example, a row height of 40 gives 280. onPostExecute later resets this height
        // to WRAP_CONTENT.
        if (widgetInstanceSettings.isMonthCalendarShow() && (theme instanceof SystemPreview)) {
            LinearLayout monthContainer = (LinearLayout) view.findViewById(R.id.month_container);
            if (monthContainer != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (widgetInstanceSettings.getCalendarRowHeight() * 7));
                // The LayoutParams class must match the container's parent type. A child of a
                // RelativeLayout gets RelativeLayout params; every other child gets LinearLayout
                // params. A mismatched params class makes the parent fail with a
                // ClassCastException during layout.
                if (monthContainer.getParent() != null && monthContainer.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, (widgetInstanceSettings.getCalendarRowHeight() * 7));
                    monthContainer.setLayoutParams(paramsRelative);
                } else {
                    monthContainer.setLayoutParams(params);
                }
            }
        }

        // The cached View is shared by every later task for the same theme id. That is why
        // onPostExecute detaches it from any previous parent before adding it.
        viewCache.put(theme.getId(), view);
        return view;
    }

    /**
     * Shows the caption and a type label for a configured widget instance. For the notification
     * widget id, the label is replaced by a switch that stores the notification setting.
     */
    private void setupInstacePreview(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex) {
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.VISIBLE);
        TextView typeInfo = themeViewHolder.cardView.findViewById(R.id.type);
        typeInfo.setVisibility(View.VISIBLE);
        themeViewHolder.switchElement.setVisibility(View.GONE);

        typeInfo.setText(theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION
                ? R.string.notification_channel_notification_widget
                : R.string.general_homescreen_widget);

        if (theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            typeInfo.setVisibility(View.GONE);
            themeViewHolder.switchElement.setVisibility(View.VISIBLE);
            // The holder's switchElement field is replaced by the switch found in the card by id.
            // The rest of this branch acts on that switch.
            themeViewHolder.switchElement = (Switch) themeViewHolder.cardView.findViewById(R.id.show_notification_widget_switch);
            themeViewHolder.switchElement.setText(R.string.preference_group_widget_as_notification);
            String setting = SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString());
            // Any stored value other than Off counts as on, so the switch shows checked for Always
            // and for any other non-Off value.
            boolean checked = !setting.equals(PreferenceShowNotificationWidget.Off.toString());
            themeViewHolder.switchElement.setChecked(checked);

            themeViewHolder.switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Without calendar permission, the toggle only requests it (request code 2)
                    // and flips the switch back to unchecked. Nothing is saved, so the user must
                    // toggle again after granting.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.READ_CALENDAR}, 2);
                        buttonView.setChecked(false);
                        return;
                    }

                    // The persisted setting and the in-memory widget settings are both updated, so
                    // the stored value and the live object agree before the update broadcast.
                    if (isChecked) {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                                new SettingsManager.SimpleSetting<>(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_on), Toast.LENGTH_LONG).show();
                    } else {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION,
                                new SettingsManager.SimpleSetting<>(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_off), Toast.LENGTH_LONG).show();
                    }
                    SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION).setShowWidgetAsNotification(isChecked);
                    // The widget update broadcast is posted to the main looper 300 ms later
                    // instead of being sent at once.
                    final Handler updateNotificationWidgetHandler = new Handler(Looper.getMainLooper());
                    updateNotificationWidgetHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utility.broadcastUpdateWidget(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * Wires the introduction card, which has no rendered preview. Its buttons dismiss the card for
     * good or open a video.
     */
    private void setupNoHomescreenTheme(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex) {
        themeViewHolder.itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal is saved under the general settings key, so the dismissed state is
                // stored beyond this card's removal from the list.
                SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting<>(Settings.DismissIntroductionText, "true"));

                // The current position is looked up here because earlier removals may have shifted
                // the card since the task was built with themeIndex.
                final int themeIndex = themes.indexOf(theme);

                themes.remove(themeIndex);
                adapter.notifyItemRemoved(themeIndex);
                // The range change rebinds the items after the removed slot, so their positions
                // and bindings reflect the shortened list.
                adapter.notifyItemRangeChanged(themeIndex, themes.size());
            }
        });

        themeViewHolder.itemView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id;
                // Any default language code containing "de" selects the first video id; every
                // other language gets the second.
                if (Locale.getDefault().getLanguage().toLowerCase().contains("de")) {
                    id = "7pQoA8uaTE8";
                } else {
                    id = "SVK2wY35W7g";
                }
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + id));
                // The app-scheme intent is tried first. Any exception, such as no activity
                // handling that scheme, falls back to the web URL intent.
                try {
                    context.startActivity(appIntent);
                } catch (Exception ex) {
                    context.startActivity(webIntent);
                }
            }
        });

        // In the agenda-day app configuration the video button is hidden; the null check covers
        // cards whose layout has no such view.
        if (AppConfigurationProvider.get().isAgendaDayWidget()
                && themeViewHolder.itemView.findViewById(R.id.video) != null) {
            themeViewHolder.itemView.findViewById(R.id.video).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread before doInBackground. The intro card is wired here because
     * doInBackground returns null for it and onPostExecute then exits before binding anything.
     */
    @Override
    protected void onPreExecute() {
        if (theme instanceof NoHomescreenWidget) {
            setupNoHomescreenTheme(themeViewHolder, themeIndex);
        }
    }

    @Override
    protected View doInBackground(View... params) {
        // Returning null is the signal that makes onPostExecute stop at its first check.
        if (theme instanceof NoHomescreenWidget) {
            return null;
        }

        Date now2 = new Date();
        // The settings must be registered before loadViewForWidget, because that method clears the
        // entry by the same widget id after rendering.
        WidgetInstanceSettings widgetSettings = getWidgetSettings(theme);

        this.view = loadViewForWidget(themeViewHolder, theme, widgetSettings);
        // layout is captured here so onPostExecute can use it; it is only set on this non-null
        // path.
        this.layout = themeViewHolder.preview;

        return view;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void onPostExecute(View view) {
        this.view = view;
        if (this.view == null) {
            return;
        }
        if (theme == null) {
            return;
        }

        // RecyclerView reuses holders, so anything a previous binding placed in this container is
        // removed first.
        layout.removeAllViews();

        Date now2 = new Date();
        // The month container is reset to full width and content height. The params class is
        // chosen by parent type, as in loadViewForWidget.
        LinearLayout month_container = (LinearLayout) this.view.findViewById(R.id.month_container);
        if (month_container != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (month_container.getParent() != null && month_container.getParent() instanceof RelativeLayout) {
                RelativeLayout.LayoutParams paramsRelative = new RelativeLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                month_container.setLayoutParams(paramsRelative);
            } else {
                month_container.setLayoutParams(params);
            }
        }
        themeViewHolder.cardViewContent.setVisibility(View.VISIBLE);
        themeViewHolder.loadingPane.setVisibility(View.INVISIBLE);
        // A cached View may still be attached to the container of another holder. addView throws
        // an IllegalStateException for a child that already has a parent, so the View is detached
        // first.
        if (this.view.getParent() != null) {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }

        // The same dp table as the constructor. The chosen value also sets the height of the
        // wallpaper crop below; for example, Small gives a 185 dp container and a wallpaper strip
        // 185 dp tall.
        int heightInDpIfHomescreenWidget = 280;
        if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
            heightInDpIfHomescreenWidget = 185;
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
            heightInDpIfHomescreenWidget = 550;
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.VeryBig) {
            heightInDpIfHomescreenWidget = 700;
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Standard) {
            heightInDpIfHomescreenWidget = 350;
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
        } else {
            this.layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
        }

        // On API 21 and later, the top strip of the wallpaper becomes the preview background,
        // using its full width and the preview height. peekDrawable can return null, so
        // getDrawable is the fallback. Any exception leaves the background unchanged, including a
        // drawable that is not a BitmapDrawable or a crop taller than the bitmap.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                Drawable wallpaperDrawable = wallpaperManager.peekDrawable();
                if (wallpaperDrawable == null) {
                    wallpaperDrawable = wallpaperManager.getDrawable();
                }
                Bitmap wallpaper = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                BitmapDrawable scaledWallpaper = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(wallpaper, 0, 0, wallpaper.getWidth(),
                        Utility.dpToPx(context, heightInDpIfHomescreenWidget)));
                layout.setBackground(scaledWallpaper);
            }
        } catch (Exception ex) {
            //ignore
        }

        layout.addView(this.view);

        // Default apply action: restores the theme file into appWidgetId and reloads that widget's
        // settings on success. Toasts use the style wording for system and community themes and
        // the restore wording for backups.
        View.OnClickListener onApplyThemeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new BackupManagerImpl(context, SettingsManager.getInstance()).restore(appWidgetId, theme.getFilename(), theme instanceof SystemPreview)) {
                    SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                    if ((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview)) {
                        if (theme instanceof CommunityThemePreview) {
                            // The theme id is parsed as an integer here, so this path expects
                            // numeric ids.
                            new DownloadThemeAsyncTask(context, Integer.valueOf(theme.getId())).execute();
                        }
                    }
                    Toast.makeText(context, context.getString((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style_success : R.string.restore_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style_failed : R.string.restore_failed), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Community themes replace the default action with one that restores from the theme's
        // in-memory Properties instead of a file. This replacement does not start
        // DownloadThemeAsyncTask.
        if (theme instanceof CommunityThemePreview) {
            onApplyThemeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (new BackupManagerImpl(context, SettingsManager.getInstance()).restore(appWidgetId, ((CommunityThemePreview) theme).getProperties())) {
                        SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                        Toast.makeText(context, context.getString((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style_success : R.string.restore_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style_failed : R.string.restore_failed), Toast.LENGTH_LONG).show();
                    }
                }
            };
        }
        // Opens the configured widget settings activity for the instance's own widget id. The
        // flags start it as a new task and clear the existing one.
        View.OnClickListener onConfigureThemeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, theme.getAppWidgetId());
                context.startActivity(intent);
            }
        };
        // Opens the promotion screen for a result under REQUEST_PURCHASE and passes the target
        // widget id.
        View.OnClickListener onPurchaseProVersionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent purchaseIntent = new Intent(context, PromotionActivity.class);
                purchaseIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                context.startActivityForResult(purchaseIntent, ThemesExplorerActivity.REQUEST_PURCHASE);
            }
        };

        // The purchase action is used only when the theme is pro-only and isProVersion is false;
        // in every other case the apply action is used. Later blocks can still override the
        // button, so the last assignment wins. For example, a pro-only InstancePreview without pro
        // ends up with the configure action.
        if (theme.isProVersionOnly() && (!theme.isProVersionOnly() || !isProVersion)) {
            themeViewHolder.buttonApply.setOnClickListener(onPurchaseProVersionClickListener);
            themeViewHolder.buttonApply.setText(context.getString((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style : R.string.restore_title) + "\n" + context.getString(R.string.preference_pro_version_only_summary));
        } else {
            themeViewHolder.buttonApply.setOnClickListener(onApplyThemeClickListener);
            themeViewHolder.buttonApply.setText(((theme instanceof SystemPreview) || (theme instanceof CommunityThemePreview) ? R.string.apply_style : R.string.restore_title));
        }

        if (theme instanceof InstancePreview) {
            themeViewHolder.buttonApply.setOnClickListener(onConfigureThemeClickListener);
            themeViewHolder.buttonApply.setText(R.string.general_configure_widget);
        }

        // Upload mode returns the theme to the caller instead of applying it. The theme's
        // Properties, taken from memory for community themes or read from the backup file
        // otherwise, are stored as UTF-8 XML in the result extra.
        if (themeType == ThemesExplorerActivity.ThemeType.UPLOAD) {
            themeViewHolder.buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Properties properties = theme instanceof CommunityThemePreview
                                ? ((CommunityThemePreview) theme).getProperties()
                                : new BackupManagerImpl(context, SettingsManager.getInstance()).readBackupIntoProperties(theme.getFilename());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        properties.storeToXML(stream, null);
                        String xmlProps = new String(stream.toByteArray(), "UTF-8");

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(ThemesExplorerActivity.REQUEST_THEME_UPLOAD_RESULT_PARAMETER, xmlProps);
                        context.setResult(Activity.RESULT_OK, returnIntent);
                    } catch (IOException ex) {
                    }
                    context.finish();
                }
            });
            themeViewHolder.buttonApply.setText(R.string.action_upload);

            // Without pro, upload is replaced by the purchase action. This overrides the upload
            // listener just set above.
            if (!isProVersion) {
                themeViewHolder.buttonApply.setOnClickListener(onPurchaseProVersionClickListener);
                themeViewHolder.buttonApply.setText(context.getString(R.string.action_upload) + "\n" + context.getString(R.string.preference_pro_version_only_summary));
            }
        }

        // The secondary button row is hidden for system themes, instance previews and the whole
        // upload mode.
        themeViewHolder.buttons.setVisibility((theme instanceof SystemPreview) || (theme instanceof InstancePreview) || (themeType == ThemesExplorerActivity.ThemeType.UPLOAD) ? View.GONE : View.VISIBLE);

        themeViewHolder.shareConfig.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.shareConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared file is looked up by the theme's filename under the public external
                // BACKUP_LOCATION directory.
                File backup = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), theme.getFilename());
                Utility.shareFile(context, backup);
            }
        });

        themeViewHolder.download.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only community themes react to download. Without write permission, the tap only
                // requests it (request code 12) and returns, so the user must tap again after
                // granting. Otherwise the Properties are saved as a backup and
                // DownloadThemeAsyncTask is started with the numeric theme id.
                if (theme instanceof CommunityThemePreview) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                        return;
                    }
                    if (new BackupManagerImpl(context, SettingsManager.getInstance()).backup(((CommunityThemePreview) theme).getProperties())) {
                        Toast.makeText(context, context.getString(R.string.action_download_success), Toast.LENGTH_LONG).show();
                        Toast.makeText(context, context.getString(R.string.action_download_success), Toast.LENGTH_LONG).show();
                        new DownloadThemeAsyncTask(context, Integer.valueOf(theme.getId())).execute();
                    } else {
                        Toast.makeText(context, context.getString(R.string.action_save_theme), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        themeViewHolder.delete.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button acts. It deletes the backup file and, if that succeeds,
                // removes the card at the theme's current index.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (new BackupManagerImpl(context, SettingsManager.getInstance()).deleteBackup(theme.getFilename())) {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_success), Toast.LENGTH_LONG).show();

                                    final int themeIndex = themes.indexOf(theme);

                                    themes.remove(themeIndex);
                                    adapter.notifyItemRemoved(themeIndex);
                                    adapter.notifyItemRangeChanged(themeIndex, themes.size());
                                } else {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_failed), Toast.LENGTH_LONG).show();
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.delete_backup_message)).setPositiveButton(context.getString(R.string.general_delete), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.general_cancel), dialogClickListener).setTitle(context.getString(R.string.delete_backup_title)).show();
            }
        });

        // The caption is hidden first so a recycled holder does not keep a caption from an earlier
        // binding; setupInstacePreview shows it again for instances.
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.GONE);
        if (theme instanceof InstancePreview) {
            setupInstacePreview(themeViewHolder, themeIndex);
        }

        // Community themes have no local file to share or delete, so those buttons are hidden.
        // Backups are already local, so download is hidden.
        if (theme instanceof CommunityThemePreview) {
            themeViewHolder.shareConfig.setVisibility(View.GONE);
            themeViewHolder.delete.setVisibility(View.GONE);
        } else if (theme instanceof BackupPreview) {
            themeViewHolder.download.setVisibility(View.GONE);
        }

        // Prints the milliseconds spent since the start of onPostExecute.
        System.out.println("Setup preview postExec" + (new Date().getTime() - now2.getTime()));
    }
}

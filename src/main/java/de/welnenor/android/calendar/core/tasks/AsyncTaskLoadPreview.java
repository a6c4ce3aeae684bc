/*
 * Builds one theme card's preview in a recycler list and wires the card's buttons. The constructor
 * sizes the preview area and shows a loading pane when no cached view exists. doInBackground
 * registers the theme's widget settings, renders the widget into a View (cached by theme id) and
 * posts a contrasting background to the main thread. onPostExecute puts the view into the card and
 * chooses the apply button's action by theme kind, pro state and upload mode. It also sets up
 * share, download and delete actions. The theme list and view cache are shared with the adapter,
 * so removing a card edits both the list and the adapter.
 */
package de.welnenor.android.calendar.core.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Runs once per card bind. The input View parameters are ignored, and the rendered widget View is
 * the result handed to onPostExecute.
 */
public class AsyncTaskLoadPreview extends AsyncTask<View, Void, View> {
    final int themeIndex;
    /**
     * Kept as an Activity rather than a plain Context because the handlers call
     * requestPermissions, startActivityForResult, setResult and finish on it.
     */
    Activity context;
    WidgetInstanceSettings widgetInstanceSettings;
    /**
     * The same list the adapter displays, so removing an entry here must be followed by the
     * adapter notify calls to keep the two in step.
     */
    private List<WidgetPreview> themes;
    /**
     * Set in doInBackground to the holder's preview container and used by onPostExecute as the
     * parent of the rendered view.
     */
    LinearLayout layout;
    View view;
    /**
     * Derived in the constructor: false in upload mode and for InstancePreview or BackupPreview
     * themes, true otherwise.
     */
    final boolean canLoadMonth;
    private ThemesExplorerActivity.ThemeType themeType;
    /**
     * Card being filled. Its views are changed by the constructor, by onPreExecute and
     * onPostExecute, and by the main-thread runnable posted from doInBackground.
     */
    final RecyclerViewAdapter.ThemeViewHolder themeViewHolder;
    /**
     * Widget that apply, restore and promotion act on. It can differ from theme.getAppWidgetId(),
     * which is what the configure button uses.
     */
    final int appWidgetId;
    final RecyclerViewAdapter adapter;
    final boolean isProVersion;
    final WidgetPreview theme;
    /**
     * Rendered previews keyed by theme id. A hit skips rendering and the loading pane, and the
     * same View object is moved between cards.
     */
    private Map<String, View> viewCache;

    /**
     * Runs on the calling thread, normally the main thread, before execute. It fixes theme from
     * themes.get(themeIndex), so the index must be valid at construction time.
     */
    public AsyncTaskLoadPreview(Activity context, RecyclerViewAdapter adapter, RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex, Map<String, View> viewCache, List<WidgetPreview> themes, final int appWidgetId, ThemesExplorerActivity.ThemeType themeType, boolean isProVersion) {
        this.context = context;
        this.themeViewHolder = themeViewHolder;
        this.themeIndex = themeIndex;
        this.viewCache = viewCache;
        this.themes = themes;
        this.appWidgetId = appWidgetId;
        this.themeType = themeType;
        this.theme = themes.get(themeIndex);
        this.isProVersion = isProVersion;
        this.adapter = adapter;
        // canLoadMonth example: a SystemPreview outside UPLOAD mode gives true, while a
        // BackupPreview in any mode gives false.
        canLoadMonth = themeType != ThemesExplorerActivity.ThemeType.UPLOAD && !(theme instanceof InstancePreview) && !(theme instanceof BackupPreview);
        // The loading pane is shown only on a cache miss. A cached theme keeps its content visible
        // and never flashes the spinner.
        if (viewCache.get(theme.getId()) == null && themeViewHolder.preview != null) {
            themeViewHolder.cardViewContent.setVisibility(View.INVISIBLE);
            themeViewHolder.loadingPane.setVisibility(View.VISIBLE);
        }
        // Preview heights by layout size in dp: VeryBig 700, Big 550, Standard 350, fallback 280,
        // Small 185. onPostExecute applies the same table again to the layout it fills.
        if (themeViewHolder.preview != null) {
            if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 550)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.VeryBig) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 700)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Standard) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 350)));
            } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 185)));
            } else {
                themeViewHolder.preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 280)));
            }
        }
    }

    protected void onPreExecute() {
        // A NoHomescreenWidget card's views are set up here, on the main thread.
        if (theme instanceof NoHomescreenWidget) {
            setupNoHomescreenTheme(themeViewHolder, themeIndex);
        }
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Wires the intro card. Close dismisses it permanently through a general setting and removes
     * the card. Video opens a tutorial clip.
     */
    private void setupNoHomescreenTheme(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex) {
        themeViewHolder.itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the dismiss flag before removing the card keeps the intro card away on
                // later loads, not just in this list.
                SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.DismissIntroductionText, "true"));
                // The index is looked up at click time, not taken from themeIndex, because earlier
                // removals may have shifted this card's position.
                int indexOfRemove = themes.indexOf(theme);
                themes.remove(indexOfRemove);
                adapter.notifyItemRemoved(indexOfRemove);
                adapter.notifyItemRangeChanged(indexOfRemove, themes.size());
            }
        });

        themeViewHolder.itemView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clip is picked by a substring match on the default language code, so any
                // language code containing "de" selects the first clip.
                String videoId = Locale.getDefault().getLanguage().toLowerCase().contains("de") ? "7pQoA8uaTE8" : "SVK2wY35W7g";
                Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                // The app-scheme intent is tried first. If starting it throws, for example because
                // no app handles that scheme, the same clip opens as a web URL.
                try {
                    context.startActivity(videoIntent);
                } catch (Exception ex) {
                    context.startActivity(browseIntent);
                }
            }
        });
        // Agenda-day builds hide the video button. The null check lets layouts without a video
        // view pass.
        if (AppConfigurationProvider.get().isAgendaDayWidget() && themeViewHolder.itemView.findViewById(R.id.video) != null) {
            themeViewHolder.itemView.findViewById(R.id.video).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the cached view for the theme id if present. Otherwise it builds RemoteViews for the
     * settings' widget id, inflates them and caches the result. It runs on the worker thread and
     * touches no attached views.
     */
    private View loadViewForWidget(RecyclerViewAdapter.ThemeViewHolder viewHolder, WidgetPreview theme, WidgetInstanceSettings widgetInstanceSettings) {
        View view = this.viewCache.get(theme.getId());
        if (view != null) {
            return view;
        }
        RemoteViews remoteViews = Utility.getPreviewWidget(context, widgetInstanceSettings.getAppWidgetId());
        // Settings registered by getWidgetSettings are cleared right after RemoteViews are built,
        // so the temporary preview entry does not stay in the manager.
        SettingsManager.getInstance().clearSettings(widgetInstanceSettings.getAppWidgetId());
        // apply inflates into a detached throwaway LinearLayout used only as the parent for layout
        // parameters. The returned view is not attached to it.
        View widgetView = remoteViews.apply(context.getApplicationContext(), new LinearLayout(context));
        // For system themes that show a month calendar, the month container is given room for 7
        // rows. With a row height of 40 px that is 280 px. onPostExecute later resets it to
        // WRAP_CONTENT.
        if (widgetInstanceSettings.isMonthCalendarShow() && theme instanceof SystemPreview) {
            LinearLayout monthLayout = widgetView.findViewById(R.id.month_container);
            if (monthLayout != null) {
                ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7 * widgetInstanceSettings.getCalendarRowHeight());
                // The parameter type must match the parent layout class, so a RelativeLayout
                // parent gets RelativeLayout params instead of LinearLayout params.
                if (monthLayout.getParent() != null && monthLayout.getParent() instanceof RelativeLayout) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7 * widgetInstanceSettings.getCalendarRowHeight());
                }
                monthLayout.setLayoutParams(lp);
            }
        }
        this.viewCache.put(theme.getId(), widgetView);
        return widgetView;
    }

    /**
     * Builds the theme's settings and registers them in the SettingsManager under their own widget
     * id. This must happen before loadViewForWidget, which renders under that id and clears it
     * afterwards.
     */
    private WidgetInstanceSettings getWidgetSettings(WidgetPreview theme) {
        final WidgetInstanceSettings widgetInstanceSettings = theme.getWidgetSettings(context);
        // The preview copy has notification minutes set to -1 before registration, so only this
        // preview instance carries that value.
        widgetInstanceSettings.setShowNotificationsInMinutes(-1);
        SettingsManager.getInstance().putSettings(widgetInstanceSettings.getAppWidgetId(), widgetInstanceSettings);
        return widgetInstanceSettings;
    }

    /**
     * Worker thread. For the intro card it returns null, which makes onPostExecute stop at once.
     * For every other theme it returns the rendered, possibly cached, widget view.
     */
    @Override
    protected View doInBackground(final View... params) {
        if (theme instanceof NoHomescreenWidget) {
            // its card was set up in onPreExecute

        } else {
            widgetInstanceSettings = getWidgetSettings(theme);
            view = loadViewForWidget(themeViewHolder, theme, widgetInstanceSettings);

            // The holder's preview is captured for onPostExecute, which clears it and adds the
            // result.
            layout = themeViewHolder.preview;
            // choose a preview background that contrasts with the title font color
            final int color = Math.abs(widgetInstanceSettings.getDefaultTitleSettings().fontColor() | 0xFF000000);
            // View changes must run on the main looper, so the background swap is posted there
            // instead of being done on this worker thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (color > 8000000) {
                        themeViewHolder.preview.setBackground(context.getResources().getDrawable(R.drawable.background_opacity));
                    } else {
                        themeViewHolder.preview.setBackground(context.getResources().getDrawable(R.drawable.background_opacity_dark));
                    }
                }
            };
            mainHandler.post(myRunnable);
            return view;
        }
        return null;
    }

    /**
     * Instance cards show a caption and a type label naming a notification or a homescreen widget.
     * The notification-widget card swaps the label for an on/off switch.
     */
    private void setupInstacePreview(RecyclerViewAdapter.ThemeViewHolder themeViewHolder, int themeIndex) {
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.VISIBLE);
        TextView textView = themeViewHolder.cardView.findViewById(R.id.type);
        textView.setVisibility(View.VISIBLE);
        themeViewHolder.switchElement.setVisibility(View.GONE);
        textView.setText(theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION ? R.string.notification_channel_notification_widget : R.string.general_homescreen_widget);
        if (theme.getAppWidgetId() == Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
            textView.setVisibility(View.GONE);
            themeViewHolder.switchElement.setVisibility(View.VISIBLE);

            // The holder's switch field is rebound to the switch found in this card, so the
            // listener below is attached to that view and later binds see the new reference.
            themeViewHolder.switchElement = themeViewHolder.cardView.findViewById(R.id.show_notification_widget_switch);
            themeViewHolder.switchElement.setText(R.string.preference_group_widget_as_notification);
            // The switch is on for any stored mode other than Off. When nothing is stored, the Off
            // default makes it start unchecked.
            final boolean b = !SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString())
                    .equals(PreferenceShowNotificationWidget.Off.toString());
            themeViewHolder.switchElement.setChecked(b);
            themeViewHolder.switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each missing permission adds to the request code: calendar 2, notifications
                    // 3. Missing both gives 5, calendar only gives 2 and notifications only gives
                    // 3.
                    List<String> permissions = new ArrayList<>();
                    int permissionType = 0;
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                        permissionType += 2;
                        permissions.add(Manifest.permission.READ_CALENDAR);
                    }
                    // Runtime notification permission exists only from API 33, so older versions
                    // skip this check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (!nm.areNotificationsEnabled()) {
                            permissionType += 3;
                            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    }
                    // When anything is missing, the change is not saved. Permissions are
                    // requested, the switch is turned back off, and the user must toggle again
                    // after granting.
                    if (permissions.size() > 0) {
                        String[] perms = new String[permissions.size()];
                        permissions.toArray(perms);
                        ActivityCompat.requestPermissions(context, perms, permissionType);
                        buttonView.setChecked(false);
                        return;
                    }
                    // Checked stores Always and unchecked stores Off, matching the on/off test
                    // used to set the initial state.
                    if (isChecked) {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_on), Toast.LENGTH_LONG).show();
                    } else {
                        SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()));
                        Toast.makeText(context, context.getString(R.string.preference_notification_widget_toggle_off), Toast.LENGTH_LONG).show();
                    }
                    // The in-memory settings for the notification widget are updated as well as
                    // the stored value, so the broadcast update sees the new state.
                    WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
                    widgetSettings.setShowWidgetAsNotification(isChecked);
                    // The update broadcast is sent 300 ms later from the main looper, after the
                    // save and toasts have run.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
     * Main thread. It puts the rendered view into the card, then assigns click handlers. Later
     * assignments override earlier ones: restore or promotion, then configure for instances, then
     * upload mode.
     */
    @Override
    protected void onPostExecute(final View result) {
        this.view = result;
        // A null result comes from the intro card, whose views were already wired in onPreExecute.
        if (this.view == null || theme == null) {
            return;
        }

        // The preview container is emptied first so a recycled holder does not keep a previous
        // theme's view next to the new one.
        layout.removeAllViews();
        Date start = new Date();
        // The month container goes back to WRAP_CONTENT here, replacing the fixed 7-row height set
        // during rendering.
        LinearLayout monthLayout = this.view.findViewById(R.id.month_container);
        if (monthLayout != null) {
            ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (monthLayout.getParent() != null && monthLayout.getParent() instanceof RelativeLayout) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            monthLayout.setLayoutParams(lp);
        }

        themeViewHolder.cardViewContent.setVisibility(View.VISIBLE);
        themeViewHolder.loadingPane.setVisibility(View.INVISIBLE);
        // A cached view may still be attached to the card it was shown in before. A View can have
        // only one parent, so addView below would throw without this detach.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Big) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 550)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.VeryBig) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 700)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Standard) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 350)));
        } else if (theme.getLayout() == WidgetPreview.LAYOUT_SIZE.Small) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 185)));
        } else {
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dpToPx(context, 280)));
        }

        layout.addView(view);
        // Default apply action: restore the theme file into appWidgetId. On success it reloads
        // that widget's settings and flags the adapter as changed. Toast wording depends on
        // whether the theme is a style (system or community) or a backup.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupManagerImpl bm = new BackupManagerImpl(context, SettingsManager.getInstance());
                // The third argument tells restore whether the file is a system theme.
                if (bm.restore(appWidgetId, theme.getFilename(), theme instanceof SystemPreview)) {
                    SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                    if (theme instanceof SystemPreview || theme instanceof CommunityThemePreview) {
                        if (theme instanceof CommunityThemePreview) {
                            new DownloadThemeAsyncTask(context, Integer.valueOf(theme.getId())).execute();
                        }
                    }
                    adapter.setWidgetChanged(true);
                    Toast.makeText(context, context.getString(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style_success : R.string.restore_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style_failed : R.string.restore_failed), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Community themes are restored from their in-memory properties instead of a file name, so
        // the default listener is replaced.
        if (theme instanceof CommunityThemePreview) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackupManagerImpl bm = new BackupManagerImpl(context, SettingsManager.getInstance());
                    if (bm.restore(appWidgetId, ((CommunityThemePreview) theme).getProperties())) {
                        SettingsManager.getInstance().reloadWidgetSettings(context, appWidgetId);
                        adapter.setWidgetChanged(true);
                        Toast.makeText(context, context.getString(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style_success : R.string.restore_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style_failed : R.string.restore_failed), Toast.LENGTH_LONG).show();
                    }
                }
            };
        }

        // Opens the app's widget settings screen for the previewed instance's own widget id in a
        // fresh task, clearing any existing task.
        final View.OnClickListener configureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, AppConfigurationProvider.get().getWidgetSettingsClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, theme.getAppWidgetId());
                context.startActivity(intent);
            }
        };

        // Shown instead of apply when a pro-only theme is viewed without pro. The promotion screen
        // returns its result under REQUEST_PURCHASE.
        final View.OnClickListener promotionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PromotionActivity.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                context.startActivityForResult(i, ThemesExplorerActivity.REQUEST_PURCHASE);
            }
        };

        // Equivalent to "not pro-only, or pro": only a pro-only theme without pro falls through to
        // the promotion branch, which adds the pro-only note as a second line on the button.
        if (!theme.isProVersionOnly() || theme.isProVersionOnly() && isProVersion) {
            themeViewHolder.buttonApply.setOnClickListener(listener);
            themeViewHolder.buttonApply.setText(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? R.string.apply_style : R.string.restore_title);
        } else {
            themeViewHolder.buttonApply.setOnClickListener(promotionListener);
            themeViewHolder.buttonApply.setText(theme instanceof SystemPreview || theme instanceof CommunityThemePreview ? context.getString(R.string.apply_style) + "\n" + context.getString(R.string.preference_pro_version_only_summary) : context.getString(R.string.restore_title) + "\n" + context.getString(R.string.preference_pro_version_only_summary));
        }
        // Instance cards always get the configure action, whatever the pro checks above decided.
        if (theme instanceof InstancePreview) {
            themeViewHolder.buttonApply.setOnClickListener(configureListener);
            themeViewHolder.buttonApply.setText(R.string.general_configure_widget);
        }
        // Upload mode overrides everything above. The button exports the theme as XML properties
        // to the calling activity, or leads to promotion when not pro.
        if (themeType == ThemesExplorerActivity.ThemeType.UPLOAD) {
            themeViewHolder.buttonApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Properties props = null;
                    try {
                        if (theme instanceof CommunityThemePreview) {
                            props = ((CommunityThemePreview) theme).getProperties();
                        } else {
                            BackupManagerImpl bm = new BackupManagerImpl(context, SettingsManager.getInstance());
                            props = bm.readBackupIntoProperties(theme.getFilename());
                        }
                        // Properties are cleaned and then written with storeToXML, which writes
                        // UTF-8 when no encoding is given. That is why the bytes are decoded as
                        // UTF-8 below.
                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        Utility.cleanCommunityThemeSettings(props);
                        props.storeToXML(os, null);

                        // Shadows the theme field inside this handler. It holds the XML text sent
                        // back as the result extra.
                        String theme = new String(os.toByteArray(), "UTF-8");
                        Intent intent = new Intent();
                        intent.putExtra(ThemesExplorerActivity.REQUEST_THEME_UPLOAD_RESULT_PARAMETER, theme);
                        context.setResult(Activity.RESULT_OK, intent);
                    } catch (IOException e) {
                    }
                    // finish runs whether or not export succeeded. After an IOException no result
                    // is set before the activity closes.
                    context.finish();
                }
            });
            themeViewHolder.buttonApply.setText(R.string.action_upload);
            // Without pro, the upload handler set just above is replaced by the promotion
            // listener.
            if (!isProVersion) {
                themeViewHolder.buttonApply.setOnClickListener(promotionListener);
                themeViewHolder.buttonApply.setText(context.getString(R.string.action_upload) + "\n" + context.getString(R.string.preference_pro_version_only_summary));
            }
        }

        // The share, download and delete row is hidden for system and instance previews and in
        // upload mode.
        themeViewHolder.buttons.setVisibility(theme instanceof SystemPreview || theme instanceof InstancePreview || themeType == ThemesExplorerActivity.ThemeType.UPLOAD ? View.GONE : View.VISIBLE);

        themeViewHolder.shareConfig.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.shareConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the file from the public backup directory named by the theme's file name.
                File file = new File(Environment.getExternalStoragePublicDirectory(BackupManagerImpl.BACKUP_LOCATION), theme.getFilename());
                Utility.shareFile(context, file);
            }
        });

        themeViewHolder.download.setColorFilter(Utility.getDefaultSystemFontColor(context));
        themeViewHolder.download.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (theme instanceof CommunityThemePreview) {
                    // Storage write permission is requested only below API 33. Without it, the tap
                    // just asks for permission (request code 12) and the user must tap again.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                        return;
                    }
                    BackupManagerImpl bm = new BackupManagerImpl(context, SettingsManager.getInstance());
                    // Saves the community theme's properties as a local backup. On success it
                    // starts DownloadThemeAsyncTask with the theme id, which must parse as an
                    // integer.
                    if (bm.backup(((CommunityThemePreview) theme).getProperties())) {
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
            public void onClick(View v) {
                // Only the positive button deletes. On success the card is removed from the shared
                // list at its current index, and the adapter is told about the removal and the
                // shifted range.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                BackupManagerImpl bm = new BackupManagerImpl(context, SettingsManager.getInstance());
                                if (bm.deleteBackup(theme.getFilename())) {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_success), Toast.LENGTH_LONG).show();
                                    int indexOfRemove = themes.indexOf(theme);
                                    themes.remove(indexOfRemove);
                                    adapter.notifyItemRemoved(indexOfRemove);
                                    adapter.notifyItemRangeChanged(indexOfRemove, themes.size());
                                } else {
                                    Toast.makeText(context, context.getString(R.string.delete_backup_failed), Toast.LENGTH_LONG).show();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder ad = new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.delete_backup_message))
                        .setPositiveButton(context.getString(R.string.general_delete), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.general_cancel), dialogClickListener)
                        .setTitle(context.getString(R.string.delete_backup_title));
                ad.show();
            }
        });
        // The caption is hidden for every card and only re-shown for instance previews, so this
        // must run before setupInstacePreview.
        themeViewHolder.cardView.findViewById(R.id.caption).setVisibility(View.GONE);
        if (theme instanceof InstancePreview) {
            setupInstacePreview(themeViewHolder, themeIndex);
        }
        // Community themes have no local file to share or delete, and backups are already local,
        // so their download button is hidden.
        if (theme instanceof CommunityThemePreview) {
            themeViewHolder.shareConfig.setVisibility(View.GONE);
            themeViewHolder.delete.setVisibility(View.GONE);
        } else if (theme instanceof BackupPreview) {
            themeViewHolder.download.setVisibility(View.GONE);
        }
        Date stop = new Date();
        // Logs the milliseconds spent in this setup, measured from start to stop.
        System.out.println("Setup preview postExec" + (stop.getTime() - start.getTime()));
    }

}

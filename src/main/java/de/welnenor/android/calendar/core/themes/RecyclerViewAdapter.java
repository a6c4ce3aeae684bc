/*
 * Feeds a RecyclerView of widget previews (themes, backups and widget instances) for one
 * appWidgetId. Binding hands each card to AsyncTaskLoadPreview, together with the shared view
 * cache, the theme list and the adapter's flags. The package's click listeners read the
 * package-private fields context, themes and appWidgetId directly. Removing an item always follows
 * the same order: drop it from themes, then call notifyItemRemoved and notifyItemRangeChanged. Two
 * view types exist: introduction cards built from NoHomescreenWidget, and regular cards.
 */
package de.welnenor.android.calendar.core.themes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.tasks.AsyncTaskLoadPreview;
import de.welnenor.android.calendar.core.settings.PreferenceShowNotificationWidget;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.themes.preview.NoHomescreenWidget;
import de.welnenor.android.calendar.core.themes.preview.SystemPreview;
import de.welnenor.android.calendar.core.themes.preview.WidgetPreview;
import de.welnenor.android.calendar.core.utility.Constants;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ThemeViewHolder> {
	/**
	 * Shared by reference with AsyncTaskLoadPreview and the listeners, which remove items from it
	 * in place.
	 */
	List<WidgetPreview> themes;
	final Activity context;
	/**
	 * Stays null if Firebase could not be set up in initFBA.
	 */
	FirebaseAnalytics firebaseAnalytics;
	/**
	 * Computed once in the constructor, so a purchase made later is not reflected until a new
	 * adapter is created.
	 */
	boolean isProVersion;
	/**
	 * Rendered preview Views keyed by theme id; clearCache forces every preview to be built again.
	 */
	private Map<String, View> viewCache=new HashMap<>();
	int appWidgetId;
	private ThemesExplorerActivity.ThemeType themeType;
	/**
	 * Set once a theme or backup was applied from this list; the explorer reads it to refresh the
	 * widget and to report the change to its caller.
	 */
	private boolean widgetChanged = false;

	public void clearCache() {
		viewCache.clear();
	}

	public RecyclerViewAdapter(Activity context, int appWidgetId, List<WidgetPreview> themes) {
		this.appWidgetId=appWidgetId;
		this.themes=themes;
		this.context=context;
		this.isProVersion=Utility.isProVersion(context, appWidgetId);
		initFBA();
	}

	/**
	 * Gets the preview's settings, sets the notification offset to -1, and registers them with
	 * SettingsManager under the settings' own widget id, so a preview can be rendered from them.
	 */
	private WidgetInstanceSettings getWidgetSettings(WidgetPreview theme) {
		WidgetInstanceSettings ws=theme.getWidgetSettings(context);
		ws.setShowNotificationsInMinutes(-1);

		SettingsManager.getInstance().putSettings(ws.getAppWidgetId(), ws);
		return ws;
	}

	private void initFBA() {
		// Any exception leaves firebaseAnalytics null instead of breaking the constructor.
		try {
			firebaseAnalytics=FirebaseAnalytics.getInstance(context);
		} catch (Exception ignore) {

		}
	}

	/**
	 * Returns the cached View for a theme id if there is one. Otherwise it renders the preview
	 * RemoteViews for ws's widget id into a fresh LinearLayout and caches the result.
	 */
	private View loadViewForWidget(ThemeViewHolder holder, WidgetPreview theme, WidgetInstanceSettings ws) {
		// Don't create new, if we have already created
		View myView=viewCache.get(theme.getId());
		if (myView!=null) {
			return myView;
		}
		RemoteViews contentView=Utility.getPreviewWidget(context, ws.getAppWidgetId());
		// Clears the settings right after the RemoteViews are built, so the settings put in place
		// for rendering do not stay behind in SettingsManager.
		SettingsManager.getInstance().clearSettings(ws.getAppWidgetId());

		LinearLayout parent=new LinearLayout(context);
		myView=contentView.apply(context.getApplicationContext(), parent);
		// Only system previews that show the month calendar get a fixed container height of row
		// height × 7; for example, a row height of 40 gives 280 px.
		if (ws.isMonthCalendarShow() && theme instanceof SystemPreview) {
			LinearLayout calendarContainer=myView.findViewById(R.id.month_container);
			if (calendarContainer!=null) {
				LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ws.getCalendarRowHeight()*7);
				calendarContainer.setLayoutParams(layoutParams);
			}
		}
		viewCache.put(theme.getId(), myView);
		return myView;
	}

	private void setupInstacePreview(ThemeViewHolder holder, int pos) {
		final WidgetPreview theme=themes.get(pos);
		holder.cardView.findViewById(R.id.caption).setVisibility(View.VISIBLE);
		TextView title=holder.cardView.findViewById(R.id.type);
		title.setVisibility(View.VISIBLE);
		holder.switchElement.setVisibility(View.GONE);

		// Homescreen instances just show a label. The notification-widget instance swaps the label
		// for a switch, configured below.
		title.setText(theme.getAppWidgetId()==Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION?R.string.notification_channel_notification_widget:R.string.general_homescreen_widget);
		if (theme.getAppWidgetId()==Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION) {
			title.setVisibility(View.GONE);
			holder.switchElement.setVisibility(View.VISIBLE);

			holder.switchElement=holder.cardView.findViewById(R.id.show_notification_widget_switch);
			holder.switchElement.setText(R.string.notification_channel_notification_widget);
			// The switch counts as on for any stored value other than Off, with Off used as the
			// default when nothing is stored.
			boolean showWidgetAsNotification=!SettingsManager.getInstance().loadSetting(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()).equals(PreferenceShowNotificationWidget.Off.toString());
			holder.switchElement.setChecked(showWidgetAsNotification);

			holder.switchElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton compoundButton, boolean shouldBeChecked) {
					// Without calendar read permission, the listener asks for it, forces the
					// switch back off, and saves nothing.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_CALENDAR}, 2);
						compoundButton.setChecked(false);
						return;
					}
					if (shouldBeChecked) {
						// Turning on stores Always, and turning off stores Off, the same value the
						// checked-state test above compares against.
						SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Always.toString()));
						Toast.makeText(
								context,
								context.getString(R.string.preference_notification_widget_toggle_on),
								Toast.LENGTH_LONG).show();
					} else {
						SettingsManager.getInstance().save(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION, new SettingsManager.SimpleSetting(Settings.UseWidgetAsNotification, PreferenceShowNotificationWidget.Off.toString()));
						Toast.makeText(
								context,
								context.getString(R.string.preference_notification_widget_toggle_off),
								Toast.LENGTH_LONG).show();
					}
					WidgetInstanceSettings ws=SettingsManager.getInstance().getOrCreateWidgetSettings(context, Constants.WIDGET_ID_FOR_WIDGET_AS_NOTIFICATION);
					// Also updates the in-memory instance settings, so code reading them sees the
					// change before any reload from storage.
					ws.setShowWidgetAsNotification(shouldBeChecked);
					// The widget update broadcast goes out 300 ms later on the main thread rather
					// than right away.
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

	private void setupNoHomescreenTheme(ThemeViewHolder holder, int pos) {
		final WidgetPreview theme=themes.get(pos);

		holder.itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves the dismissal in GENERAL_SETTINGS as well as removing the card from the
				// current list.
				SettingsManager.getInstance().save(context, Constants.GENERAL_SETTINGS, new SettingsManager.SimpleSetting(Settings.DismissIntroductionText, "true"));
				int index=themes.indexOf(theme);
				themes.remove(index);
				notifyItemRemoved(index);
				notifyItemRangeChanged(index, themes.size());
			}
		});
		holder.itemView.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String url="SVK2wY35W7g";
				// German locales get a different video id; all other languages use the default
				// one.
				if (Locale.getDefault().getLanguage().toLowerCase().contains("de")) {
					url="7pQoA8uaTE8";
				}
				final Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+url));
				final Intent web=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+url));
				// Tries the YouTube app scheme first; if no app can handle it and startActivity
				// throws, the same video opens as a web URL.
				try {
					context.startActivity(intent);
				} catch (Exception ex) {
					context.startActivity(web);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return this.themes.size();
	}

	@Override
	public void onBindViewHolder(ThemeViewHolder holder, int position) {
		// Recycled holders can still hold an old preview, so it is cleared before the async load
		// adds the new one.
		if (holder.preview!=null) {
			holder.preview.removeAllViews();
		}
		AsyncTaskLoadPreview asyncTaskLoadPreview=new AsyncTaskLoadPreview(context, this, holder, position, viewCache, themes, appWidgetId, themeType, isProVersion);
		asyncTaskLoadPreview.execute();
	}

	@Override
	public int getItemViewType(int position) {
		// The 1/0 returned here must match the type test in onCreateViewHolder that picks the
		// layout.
		if (themes.get(position) instanceof NoHomescreenWidget) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		View view;
		if (type==1) {
			view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_themes_explorer_card_item_create_widget_request, viewGroup, false);
		} else {
			view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_themes_explorer_card_item, viewGroup, false);
		}
		// The holder gets the application context rather than the Activity.
		ThemeViewHolder vh=new ThemeViewHolder(context.getApplicationContext(),appWidgetId, view);
		return vh;
	}

	public ThemesExplorerActivity.ThemeType getThemeType() {
		return themeType;
	}

	public void setThemeType(ThemesExplorerActivity.ThemeType themeType) {
		this.themeType=themeType;
	}

	public List<WidgetPreview> getThemes() {
		return themes;
	}

	/**
	 * Replaces only the list reference; no change notification is sent from here.
	 */
	public void setThemes(List<WidgetPreview> themes) {
		this.themes=themes;
	}

	public boolean isWidgetChanged() {
		return widgetChanged;
	}

	public void setWidgetChanged(boolean widgetChanged) {
		this.widgetChanged=widgetChanged;
	}

	public Map<String, View> getViewCache() {
		return viewCache;
	}

	public void setViewCache(Map<String, View> viewCache) {
		// Replaces the cache used by later binds; binds already started keep the map they were
		// given.
		this.viewCache=viewCache;
	}

	/**
	 * Holds one card's views, looked up by id once at creation; the preview pane and the switch
	 * are reassigned or cleared while binding.
	 */
	public static class ThemeViewHolder extends RecyclerView.ViewHolder {

		public CardView cardView;
		public Button buttonApply;
		public RelativeLayout loadingPane;
		public LinearLayout preview;
		public LinearLayout cardViewContent;
		public ImageButton shareConfig;
		public ImageButton download;
		public ImageButton delete;
		public LinearLayout buttons;
		Context context;
		public Switch switchElement;

		ThemeViewHolder(Context context, int appWidgetId, View itemView) {
			super(itemView);
			this.context=context;
			cardView=((CardView) itemView.findViewById(R.id.card_view));
			cardViewContent=((LinearLayout) itemView.findViewById(R.id.card_view_content));
			loadingPane=((RelativeLayout) itemView.findViewById(R.id.loading_layout));
			preview=(LinearLayout) itemView.findViewById(R.id.preview);
			buttonApply=(Button) itemView.findViewById(R.id.button_apply);
			shareConfig=itemView.findViewById(R.id.share);
			download=itemView.findViewById(R.id.download);
			delete=itemView.findViewById(R.id.delete);
			buttons=itemView.findViewById(R.id.buttons);
			switchElement=cardView.findViewById(R.id.show_notification_widget_switch);
		}
	}
}

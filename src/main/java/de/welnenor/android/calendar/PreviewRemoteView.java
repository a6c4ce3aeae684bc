/*
 * Mirrors RemoteViews calls onto a live View so a preview can show widget settings without
 * building a real widget. Text, image and padding calls reach the view at once, while setInt calls
 * are queued in pendingChanges and only applied by update(), which skips any value already
 * recorded in settings for the same view and method. List item previews registered with
 * addListItem are updated after the parent and then dropped, so they must be added again before
 * each update. The key stored by setSettingThatWasChanged decides, through the set lookups,
 * whether list items or the layout must be rebuilt or were already handled by hand.
 */
package de.welnenor.android.calendar;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.welnenor.android.calendar.Events.Event;
import de.welnenor.android.calendar.Layout.SimpleLayout.ListRemoteViewsFactoryBase;
import de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreviewRemoteView extends RemoteViews {
    /**
     * Last value successfully applied for each "viewId.methodName" key; update compares against it
     * to skip repeats.
     */
    Map<String, Attribute> settings = new HashMap<String, Attribute>();
    /**
     * Values queued by setInt under the same key form, so a second call for one view and method
     * replaces the first before update runs.
     */
    Map<String, Attribute> pendingChanges = new HashMap<String, Attribute>();
    /**
     * Child previews that update() refreshes after the parent and then clears.
     */
    List<PreviewRemoteView> listItems = new ArrayList<PreviewRemoteView>();
    /**
     * Setting keys that only affect a list row; isListitemSetting also matches any key starting
     * with the two font size prefixes.
     */
    Set<String> listitemSettings = new HashSet<>(Arrays.asList("show_calendar_color", "listitem_background_enabled", "listitem_background_event_only",
            "listitem_height_seekbar", "listitem_agenda_day_height_seekbar", "listitem_border_radius_seekbar", "listitem_background_today_source_calendar_color",
            "listitem_today_background_color", "listitem_today_background_transparency", "listitem_background_color_agenda_day_transparency",
            "listitem_background_source_calendar_color", "listitem_background_color", "listitem_background_transparency", "listitem_current_background_use_today_settings",
            "listitem_background_current_source_calendar_color", "listitem_current_background_color", "listitem_background_current_transparency", "week_information_size",
            "week_information_color", "week_information_bold", "progressbar_height", "progressbar_use_calendar_color", "preference_progress_color", "event_position_enabled",
            "event_position_color", "event_position_hide_on_running_events", "preference_progress_backgroundcolor"));

    /**
     * Keys for which manuallyUpdated(SimpleLayout) reports true, so no layout rebuild is needed.
     */
    Set<String> settingThatDoNotNeedAUpdate = new HashSet<>(Arrays.asList("widget_as_notification", "widget_notification_priority",
            "widget_notification_lockscreen_only", "widget_notification_transparent_icon", "show_declined_event", "show_all_day_event_not_after",
            "show_all_day_event_not_after_time_in_millis", "tasks_open_other_app_package", "tasks_only_with_due_date", "repeating_events_show_only_next_occurrence",
            "tasks_open_other_app"));

    /**
     * Keys for which isUpdateListItems returns false whatever updateListItems holds.
     */
    Set<String> settingsDoNotRequireListitemUpdate = new HashSet<>(Arrays.asList("widget_as_notification", "widget_notification_priority",
            "widget_notification_lockscreen_only", "widget_notification_transparent_icon", "tasks_sync_button_show", "widget_border_color",
            "background_border_radius", "disable_scrolling", "base_panel_background_color", "show_declined_event", "tasks_open_other_app_package", "tasks_open_other_app",
            "tasks_only_with_due_date", "show_all_day_event_not_after", "show_all_day_event_not_after_time_in_millis", "repeating_events_show_only_next_occurrence", "init_widget"));

    private View view;
    Context context;
    private boolean updateListItems = true;

    private String settingThatWasChanged = "";

    public PreviewRemoteView(Context context, View v) {
        // RemoteViews needs a package and layout to exist; the changes themselves go to the view
        // passed in, not to this layout.
        super(context.getPackageName(), R.layout.listitem_empty);
        this.context = context;
        this.view = v;
        // Gives nested layouts an animated transition so preview changes animate rather than jump.
        setAnimationToLayouts(((ViewGroup) v));
    }

    /**
     * One queued or applied call: target view id, method name and int argument.
     */
    public static class Attribute {
        private String methodName;
        private int value;
        private int viewId;

        public Attribute(int viewId, String methodName, int value) {
            setMethodName(methodName);
            setValue(value);
            setViewId(viewId);
        }

        public String getMethodName() {
            return methodName;
        }

        public int getValue() {
            return value;
        }

        public int getViewId() {
            return viewId;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public void setViewId(int viewId) {
            this.viewId = viewId;
        }
    }


    /**
     * Dispatches on the method name to the matching View call. Any exception, such as a missing
     * view or a view of the wrong class, leaves success false, so the value is not stored in
     * settings and the same value is tried again on the next update. A name matched by no branch
     * changes nothing yet is still recorded.
     */
    private void changeSetting(View v, int viewId, String methodName, int value) {
        boolean success = true;
        try {
            if (methodName.equals("setColorFilter"))
                ((ImageView) v.findViewById(viewId)).setColorFilter(value);
            else if (methodName.equals("setVisibility"))
                v.findViewById(viewId).setVisibility(value);
            else if (methodName.equals("setAlpha"))
                ((ImageView) v.findViewById(viewId)).setAlpha(value);
            else if (methodName.equals("setBackgroundColor"))
                (v.findViewById(viewId)).setBackgroundColor(value);
            else if (methodName.equals("setImageAlpha"))
                ((ImageView) v.findViewById(viewId)).setImageAlpha(value);
            else if (methodName.equals("setMinWidth")) {
                // Both minimum and current width are set, so the view takes this width right away
                // instead of only being bounded by it.
                v.findViewById(viewId).setMinimumWidth(value);
                ((TextView)v.findViewById(viewId)).setWidth(value);
            }else if (methodName.equals("setMaxWidth")) {
                ((TextView)v.findViewById(viewId)).setMaxWidth(value);
                ((TextView)v.findViewById(viewId)).setWidth(value);
            }else if (methodName.equals("setMaxLines")) {
                ((TextView) v.findViewById(viewId)).setMaxLines(value);
            }

        } catch (Exception ignored) {
            success = false;
        }

        if (success)
            setNewValue(settings, viewId, methodName, value);
    }

    /**
     * Builds the map key, e.g. view id 42 and "setAlpha" give "42.setAlpha".
     */
    private String getKey(int resuorceId, String methodName) {
        return resuorceId + "." + methodName;
    }


    /**
     * Walks the tree depth first and sets one shared 500 ms LayoutTransition on each ViewGroup
     * below the given group, not on the group itself.
     */
    private void setAnimationToLayouts(ViewGroup v) {
        LayoutTransition lt = new LayoutTransition();

        lt.setDuration(500);
        if (v != null) {
            for (int i = 0; i < v.getChildCount(); i++) {
                View child = v.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ((ViewGroup) child).setLayoutTransition(lt);
                    setAnimationToLayouts((ViewGroup) child);
                }
            }
        }

    }

    private void setNewValue(Map<String, Attribute> map, int viewId, String methodName, int value) {
        map.put(getKey(viewId, methodName), new Attribute(viewId, methodName, value));
    }

    /**
     * True when nothing was recorded for this view and method or the recorded value differs; e.g.
     * a stored 255 and a new 255 give false, so update skips the call.
     */
    private boolean settingChanged(int viewId, String methodName, int value) {
        String key = getKey(viewId, methodName);
        return (settings.get(key) == null || settings.get(key).getValue() != value);
    }

    public void addListItem(PreviewRemoteView listItem) {
        listItems.add(listItem);
    }

    /**
     * Nested RemoteViews are ignored; the preview works on the views already inflated.
     */
    @Override
    public void addView(int viewId, RemoteViews nestedView) {

    }

    public View getListChild(int position) {
        if (view == null)
            return null;

        ViewGroup list = view.findViewById(R.id.list_container);
        // Returns null when the position is above the number of rows.
        if (list.getChildCount() < position)
            return null;

        View viewChild = list.getChildAt(position);
        return viewChild;
    }

    public String getSettingThatWasChanged() {
        return settingThatWasChanged;
    }

    public View getView() {
        return view;
    }

    /**
     * True for the two font size prefixes or any key in listitemSettings; e.g.
     * "show_calendar_color" gives true.
     */
    public boolean isListitemSetting(){
        if (getSettingThatWasChanged().startsWith("first_row_font_size"))
            return true;

        if (getSettingThatWasChanged().startsWith("second_row_font_size"))
            return true;

        if (listitemSettings.contains(getSettingThatWasChanged()))
            return true;

        return false;
    }

    /**
     * The exclusion set wins over the flag set by setUpdateListItems.
     */
    public boolean isUpdateListItems() {
        if (settingsDoNotRequireListitemUpdate.contains(getSettingThatWasChanged()))
            return false;

        return updateListItems;
    }

    /**
     * The factory, event and position are unused here; a row subclass uses them to redo single
     * setup steps. Returns true when the changed setting only concerns list rows.
     */
    public boolean manuallyUpdated(ListRemoteViewsFactoryBase factory, Event e, int position) {
        if (isListitemSetting())
            return true;

        return false;
    }

    /**
     * True when the changed key needs no layout update or is a list row setting;
     * "show_declined_event" sits both here and in the set that skips list item updates.
     */
    public boolean manuallyUpdated(SimpleLayout layout) {
        if (settingThatDoNotNeedAUpdate.contains(getSettingThatWasChanged()))
            return true;

        if (isListitemSetting())
            return true;

        return false;
    }

    /**
     * Clearing is ignored so views already in the preview stay in place.
     */
    @Override
    public void removeAllViews(int viewId) {

    }

    /**
     * Applied straight away and not queued; a missing or non-image view is silently skipped.
     */
    @Override
    public void setImageViewBitmap(int viewId, Bitmap bitmap) {
        try {
            ((ImageView) view.findViewById(viewId)).setImageBitmap(bitmap);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setImageViewResource(int viewId, int srcId) {
        try {
            ((ImageView) view.findViewById(viewId)).setImageResource(srcId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only queued; nothing reaches the view until update() is called.
     */
    @Override
    public void setInt(int viewId, String methodName, int value) {
        setNewValue(pendingChanges, viewId, methodName, value);
    }

    public void setSettingThatWasChanged(String key) {
        this.settingThatWasChanged = key;
    }

    @Override
    public void setTextViewText(int viewId, CharSequence text) {
        try {
            ((TextView) view.findViewById(viewId)).setText(text);
        } catch (Exception ignored) {
        }
    }

    public void setUpdateListItems(boolean updateListItems) {
        this.updateListItems = updateListItems;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void setViewPadding(int viewId, int left, int top, int right, int bottom) {
        try {
            view.findViewById(viewId).setPadding(left, top, right, bottom);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes each pending entry as it goes, applies it only when settingChanged reports a new
     * value, then updates and forgets the registered list items.
     */
    public void update() {
        Iterator<Map.Entry<String, Attribute>> i = pendingChanges.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Attribute> entry = i.next();
            System.out.println(entry.getKey() + " = " + entry.getValue());
            i.remove();

            Attribute attribute = entry.getValue();

            int viewId = attribute.getViewId();
            String methodName = attribute.getMethodName();
            int value = attribute.getValue();

            if (settingChanged(viewId, methodName, value))
                changeSetting(view, viewId, methodName, value);
        }

        // Children run after the parent's own changes; clearing means each update needs fresh
        // addListItem calls.
        for (PreviewRemoteView listItem : listItems) {
            listItem.update();
        }
        listItems.clear();
        pendingChanges.clear();

    }
}

/*
 * Stands in for RemoteViews so that widget-building code draws into a live preview View instead of
 * a remote widget. Text, image and padding calls are applied to the view at once. setInt calls are
 * only queued by view id and method name, and update() applies them, skipping values already
 * applied, then updates every registered list item and forgets them. The key of the setting
 * changed last is set from outside, and fixed key sets decide from it whether list rows need
 * redrawing and whether the change counts as handled by hand. Nested layouts animate their changes
 * for 500 ms.
 */
package de.welnenor.android.calendar.core.preview;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.events.Event;
import de.welnenor.android.calendar.core.layout.factory.ListRemoteViewsFactoryBase;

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
     * Child previews registered with addListItem; update() updates each of them and then empties
     * this list, so they must be added again before the next update.
     */
    List<PreviewRemoteView> listItems = new ArrayList<>();
    /**
     * Values that were applied to the view without an exception, keyed as viewId.methodName;
     * update() compares queued values against this to skip repeats.
     */
    Map<String, Attribute> settings = new HashMap<String, Attribute>();
    /**
     * Values queued by setInt and not yet applied; a second setInt for the same view and method
     * replaces the first before update() runs.
     */
    Map<String, Attribute> pendingChanges = new HashMap<String, Attribute>();
    /**
     * Exact keys that isListitemSetting treats as list-row settings, in addition to the font size
     * prefixes checked there.
     */
    Set<String> listitemSettings = new HashSet<>(Arrays.asList("show_calendar_color"
            , "listitem_background_enabled"
            , "listitem_background_event_only"
            , "listitem_height_seekbar"
            , "listitem_agenda_day_height_seekbar"
            , "listitem_border_radius_seekbar"
            , "listitem_background_today_source_calendar_color"
            , "listitem_today_background_color"
            , "listitem_today_background_transparency"
            , "listitem_background_color_agenda_day_transparency"
            , "listitem_background_source_calendar_color"
            , "listitem_background_color"
            , "listitem_background_transparency"
            , "listitem_current_background_use_today_settings"
            , "listitem_background_current_source_calendar_color"
            , "listitem_current_background_color"
            , "listitem_background_current_transparency"
            , "week_information_size"
            , "week_information_color"
            , "week_information_bold"

            , "progressbar_height"
            , "progressbar_use_calendar_color"
            , "preference_progress_color"
            , "event_position_enabled"
            , "event_position_color"
            , "event_position_hide_on_running_events"
            , "preference_progress_backgroundcolor"
    ));

    /**
     * Keys for which manuallyUpdated() returns true even though they are not list-row settings.
     */
    Set<String> settingThatDoNotNeedAUpdate = new HashSet<>(Arrays.asList("widget_as_notification"
            , "widget_notification_priority"
            , "widget_notification_lockscreen_only"
            , "widget_notification_transparent_icon"
            , "show_declined_event"
            , "show_all_day_event_not_after"
            , "show_all_day_event_not_after_time_in_millis"
            , "tasks_open_other_app_package"
            , "tasks_only_with_due_date"
            , "repeating_events_show_only_next_occurrence"
            , "tasks_open_other_app"
    ));
    /**
     * Key of the most recently changed setting as given to setSettingThatWasChanged; all the
     * classification methods read it.
     */
    private String settingThatWasChanged = "";
    /**
     * Keys for which isUpdateListItems returns false regardless of the updateListItems flag.
     */
    Set<String> settingsDoNotRequireListitemUpdate = new HashSet<>(Arrays.asList("widget_as_notification"
            , "widget_notification_priority"
            , "widget_notification_lockscreen_only"
            , "widget_notification_transparent_icon"
            , "tasks_sync_button_show"
            , "widget_border_color"
            , "background_border_radius"
            , "disable_scrolling"
            , "base_panel_background_color"
            , "show_declined_event"
            , "tasks_open_other_app_package"
            , "tasks_open_other_app"
            , "tasks_only_with_due_date"
            , "show_all_day_event_not_after"
            , "show_all_day_event_not_after_time_in_millis"
            , "repeating_events_show_only_next_occurrence"
            , "init_widget"
    ));

    /**
     * Answer of isUpdateListItems for keys outside the excluded set.
     */
    private boolean updateListItems = true;

    public PreviewRemoteView(Context context, View view) {
        // Drawing by the overridden setters goes to the given view, not to the layout passed here.
        super(context.getPackageName(), R.layout.listitem_empty);
        this.context = context;
        this.view = view;
        // The view must be null or a ViewGroup for this cast; setAnimationToLayouts skips a null
        // view.
        setAnimationToLayouts((ViewGroup) view);
    }

    /**
     * Applies one queued value by matching the method name to a View, ImageView or TextView call,
     * and records it in settings only when no exception occurred. A failed cast or missing view
     * therefore leaves the value unrecorded, so it is tried again on the next update even with the
     * same value. A method name that matches no branch throws nothing and is still recorded as
     * applied.
     */
    private void changeSetting(View view, int viewId, String methodName, int value) {
        boolean settingFixed = true;
        try {
            if (methodName.equals("setColorFilter"))
                ((ImageView) view.findViewById(viewId)).setColorFilter(value);
            else if (methodName.equals("setVisibility"))
                view.findViewById(viewId).setVisibility(value);
            else if (methodName.equals("setAlpha"))
                ((ImageView) view.findViewById(viewId)).setAlpha(value);
            else if (methodName.equals("setBackgroundColor"))
                view.findViewById(viewId).setBackgroundColor(value);
            else if (methodName.equals("setImageAlpha"))
                ((ImageView) view.findViewById(viewId)).setImageAlpha(value);
            else if (methodName.equals("setMinWidth")) {
                // Both width branches also set the fixed width, so the TextView takes exactly this
                // width rather than only a bound.
                view.findViewById(viewId).setMinimumWidth(value);
                ((TextView) view.findViewById(viewId)).setWidth(value);
            } else if (methodName.equals("setMaxWidth")) {
                ((TextView) view.findViewById(viewId)).setMaxWidth(value);
                ((TextView) view.findViewById(viewId)).setWidth(value);
            } else if (methodName.equals("setMaxLines"))
                ((TextView) view.findViewById(viewId)).setMaxLines(value);
        } catch (Exception e) {
            settingFixed = false;
        }
        if (settingFixed) setNewValue(settings, viewId, methodName, value);
    }

    /**
     * Map key such as "42.setAlpha" for view id 42, so each view and method pair holds one value.
     */
    private String getKey(int viewId, String methodName) {
        return viewId + "." + methodName;
    }

    Context context;

    /**
     * Gives the child ViewGroups of each level a LayoutTransition of 500 ms and recurses into
     * them; the root passed from the constructor gets none.
     */
    private void setAnimationToLayouts(ViewGroup view) {
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(500);
        if (view != null)
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup) child;
                    childGroup.setLayoutTransition(layoutTransition);
                    setAnimationToLayouts(childGroup);
                }
            }
    }

    private void setNewValue(Map<String, Attribute> map, int viewId, String methodName, int value) {
        map.put(getKey(viewId, methodName), new Attribute(viewId, methodName, value));
    }

    /**
     * True when nothing was applied for the key yet or the applied value differs; e.g. with 0
     * recorded for 7.setVisibility, a queued 0 returns false and update() skips it.
     */
    private boolean settingChanged(int viewId, String methodName, int value) {
        String key = getKey(viewId, methodName);
        return settings.get(key) == null || settings.get(key).getValue() != value;
    }

    public void addListItem(PreviewRemoteView listItem) {
        listItems.add(listItem);
    }

    private View view;

    /**
     * Finds list_container inside the view and returns its child at index, or null when there is
     * no view or the container has fewer children than index.
     */
    public View getListChild(int index) {
        View listView = view;
        if (listView == null) return null;
        ViewGroup listContainer = (ViewGroup) listView.findViewById(R.id.list_container);
        if (listContainer.getChildCount() < index) return null;
        return listContainer.getChildAt(index);
    }

    public String getSettingThatWasChanged() {
        return settingThatWasChanged;
    }

    public View getView() {
        return view;
    }

    /**
     * Font size keys are matched by prefix, so any key starting with first_row_font_size or
     * second_row_font_size counts; all others need an exact entry in listitemSettings.
     */
    public boolean isListitemSetting() {
        if (getSettingThatWasChanged().startsWith("first_row_font_size"))
            return true;
        if (getSettingThatWasChanged().startsWith("second_row_font_size"))
            return true;
        return listitemSettings.contains(getSettingThatWasChanged());
    }

    public boolean isUpdateListItems() {
        if (settingsDoNotRequireListitemUpdate.contains(getSettingThatWasChanged()))
            return false;
        return updateListItems;
    }

    /**
     * Returns true for settings in the no-update set or the list-item set.
     */
    public boolean manuallyUpdated() {
        if (settingThatDoNotNeedAUpdate.contains(getSettingThatWasChanged()))
            return true;
        if (isListitemSetting())
            return true;
        return false;
    }

    /**
     * The base form only reports whether the key is a list-row setting and draws nothing;
     * PreviewRemoteViewListItem overrides it to redraw the affected part through the factory.
     */
    public boolean manuallyUpdated(ListRemoteViewsFactoryBase listRemoteViewsFactoryBase, Event event, int position) {
        return isListitemSetting();
    }

    /**
     * Does nothing, so nested RemoteViews never reach the preview view.
     */
    @Override
    public void addView(int viewId, RemoteViews nestedView) {
    }

    @Override
    public void removeAllViews(int viewId) {
    }

    /**
     * Applied at once; a missing view id or a view that is not an ImageView is dropped by the
     * catch.
     */
    @Override
    public void setImageViewBitmap(int viewId, Bitmap image) {
        try {
            ((ImageView) view.findViewById(viewId)).setImageBitmap(image);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setImageViewResource(int viewId, int srcId) {
        try {
            ((ImageView) view.findViewById(viewId)).setImageResource(srcId);
        } catch (Exception ignore) {
        }
    }

    /**
     * Only queues the value; nothing changes on screen until update() runs.
     */
    @Override
    public void setInt(int viewId, String methodName, int value) {
        setNewValue(pendingChanges, viewId, methodName, value);
    }

    public void setSettingThatWasChanged(String settingThatWasChanged) {
        this.settingThatWasChanged = settingThatWasChanged;
    }

    /**
     * Applied at once; a missing id or a view that is not a TextView is dropped by the catch.
     */
    @Override
    public void setTextViewText(int viewId, CharSequence text) {
        try {
            ((TextView) view.findViewById(viewId)).setText(text);
        } catch (Exception ignore) {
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
        } catch (Exception ignore) {
        }
    }

    /**
     * Call after the builder has issued its setInt calls and the list items have been added.
     */
    public void update() {
        //compare and set settings to view

        Iterator it = pendingChanges.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it.remove(); // avoids a ConcurrentModificationException
            Attribute attribute = (Attribute) pair.getValue();
            int viewId = attribute.getViewId();
            String methodName = attribute.getMethodName();
            int value = attribute.getValue();

            if (!settingChanged(viewId, methodName, value)) continue;
            changeSetting(view, viewId, methodName, value);
        }
        // List items are updated after this view's own queue and then dropped, so each
        // registration is applied once.
        for (PreviewRemoteView listItem : listItems)
            listItem.update();
        listItems.clear();
        pendingChanges.clear();
    }

    /**
     * Holder for one setInt call: target view id, method name and int value.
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
}

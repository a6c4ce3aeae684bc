/*
 * Stands in for RemoteViews so widget-building code can draw into a live, inflated View for an
 * in-app preview. Text, image and padding setters act on the view at once. setInt calls are queued
 * in pendingChanges and applied by update(), which skips values equal to the last applied one
 * recorded in settings and then updates each queued list-item preview. The three key sets classify
 * the last changed setting, which callers read through isListitemSetting, isUpdateListItems and
 * manuallyUpdated.
 */
package de.welnenor.android.agenda;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import de.welnenor.android.agenda.Events.Event;
import de.welnenor.android.agenda.Layout.SimpleLayout.ListRemoteViewsFactoryBase;
import de.welnenor.android.agenda.Layout.SimpleLayout.SimpleLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreviewRemoteView extends RemoteViews {
    private View view;

    Context context;
    /**
     * Last successfully applied value per "viewId.methodName" key. update() uses it to skip
     * repeats.
     */
    Map<String, Attribute> settings = new HashMap<>();
    /**
     * setInt calls waiting for update(). A second call for the same key replaces the first.
     */
    Map<String, Attribute> pendingChanges = new HashMap<>();
    /**
     * Child previews registered since the last update(). Each is updated and then dropped.
     */
    List<PreviewRemoteView> listItems = new ArrayList<>();
    /**
     * Settings whose change counts as a list-item setting. Two font-size families are matched by
     * prefix in isListitemSetting instead.
     */
    Set<String> listitemSettings = new HashSet<>(Arrays.asList(
            "show_calendar_color"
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
            , "preference_progress_backgroundcolor"));
    /**
     * Settings for which manuallyUpdated(SimpleLayout) reports true regardless of the list-item
     * set.
     */
    Set<String> settingThatDoNotNeedAUpdate = new HashSet<>(Arrays.asList(
            "show_declined_event"
            , "show_all_day_event_not_after"
            , "show_all_day_event_not_after_time_in_millis"
    ));
    /**
     * Settings that make isUpdateListItems return false whatever the updateListItems flag says.
     */
    Set<String> settingsDoNotRequireListitemUpdate = new HashSet<>(Arrays.asList(
            "widget_border_color"
            , "background_border_radius"
            , "disable_scrolling"
            , "base_panel_background_color"
            , "show_declined_event"
            , "show_all_day_event_not_after"
            , "show_all_day_event_not_after_time_in_millis"
            , "init_widget"
    ));
    private boolean updateListItems = true;
    private String settingThatWasChanged = "";

    public PreviewRemoteView(Context c, View view) {
        // The base RemoteViews is given an empty list-item layout, and drawing goes to the passed
        // view instead. A view that is not a ViewGroup makes the cast throw. A null view passes
        // the cast and is skipped by the recursion.
        super(c.getPackageName(), R.layout.listitem_empty);
        context = c;
        this.view = view;
        setAnimationToLayouts((ViewGroup) view);
    }

    /**
     * Gives every ViewGroup nested below the root the same 500 ms LayoutTransition, so layout
     * changes animate. The root itself is not given one.
     */
    private void setAnimationToLayouts(ViewGroup viewGroup) {
        final LayoutTransition transition = new LayoutTransition();
        transition.setDuration(500L);
        if (viewGroup != null) {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View v = viewGroup.getChildAt(i);
                if (v instanceof ViewGroup) {
                    ViewGroup viewgroup = (ViewGroup) v;
                    viewgroup.setLayoutTransition(transition);
                    setAnimationToLayouts(viewgroup);
                }
            }
        }
    }

    /**
     * Maps the RemoteViews method name to the matching View call. Any exception, such as a missing
     * id or a view of another type, skips recording, so the same value is tried again on the next
     * update(). A name matching no branch still counts as completed and is recorded without
     * touching the view.
     */
    private void changeSetting(View view, int viewId, String methodName, int value) {
        boolean completed = false;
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
            else if (methodName.equals("setMinWidth"))
                view.findViewById(viewId).setMinimumWidth(value);
            else if (methodName.equals("setMaxWidth"))
                ((TextView) view.findViewById(viewId)).setMaxWidth(value);
            else if (methodName.equals("setMaxLines"))
                ((TextView) view.findViewById(viewId)).setMaxLines(value);
            completed = true;
        } catch (Exception e) {
        }
        if (completed)
            setNewValue(settings, viewId, methodName, value);
    }

    private String getKey(int viewId, String methodName) {
        // For example, view id 42 and setVisibility give "42.setVisibility".
        return viewId + "." + methodName;
    }

    private void setNewValue(Map<String, Attribute> data, int viewId, String methodName, int value) {
        data.put(getKey(viewId, methodName), new Attribute(viewId, methodName, value));
    }

    private boolean settingChanged(int viewId, String methodName, int value) {
        String key = getKey(viewId, methodName);
        // True when nothing was recorded for the key or the recorded value differs. For example, a
        // stored 8 followed by a queued 0 for the same key is applied.
        return settings.get(key) == null || settings.get(key).getValue() != value;
    }

    /**
     * Ignored, so nested RemoteViews have no effect on the preview.
     */
    @Override
    public void addView(int viewId, RemoteViews nestedView) {

    }

    public void addListItem(PreviewRemoteView listRemoteViews) {
        listItems.add(listRemoteViews);
    }

    /**
     * Returns null when no view is set. Otherwise returns the child of list_container at the given
     * index.
     */
    public View getListChild(int index) {
        if (view == null)
            return null;
        ViewGroup listContainer = (ViewGroup) view.findViewById(R.id.list_container);
        if (listContainer.getChildCount() < index) {
            return null;
        }
        return listContainer.getChildAt(index);
    }

    public String getSettingThatWasChanged() {
        return settingThatWasChanged;
    }

    public View getView() {
        return view;
    }

    public boolean isListitemSetting() {
        // Any key beginning with either font-size prefix counts, whatever follows it.
        if(getSettingThatWasChanged().startsWith("first_row_font_size"))
             return true;
        if(getSettingThatWasChanged().startsWith("second_row_font_size"))
             return true;
        return listitemSettings.contains(getSettingThatWasChanged());
    }

    public boolean isUpdateListItems() {
        // Membership in the exclusion set overrides the flag set by setUpdateListItems.
        if (settingsDoNotRequireListitemUpdate.contains(getSettingThatWasChanged()))
            return false;
        return updateListItems;
    }

    /**
     * Ignores its arguments; the answer depends only on the last changed setting.
     */
    public boolean manuallyUpdated(ListRemoteViewsFactoryBase listRemoteViewsFactoryBase, Event event, int event_position) {
        return isListitemSetting();
    }

    public boolean manuallyUpdated(SimpleLayout simpleLayout) {
        // True for settings that need no update at all; otherwise falls back to the list-item
        // check.
        if (settingThatDoNotNeedAUpdate.contains(getSettingThatWasChanged()))
            return true;
        return isListitemSetting();
    }

    @Override
    public void removeAllViews(int viewId) {

    }

    @Override
    public void setImageViewBitmap(int viewId, Bitmap bitmap) {
        // Failures here, such as an id absent from the preview or of another type, are dropped, so
        // one mismatched call does not stop the rest of the preview.
        try {
            ((ImageView) view.findViewById(viewId)).setImageBitmap(bitmap);
        } catch (Exception e) {
        }
    }

    @Override
    public void setImageViewResource(int viewId, int srcId) {
        try {
            ((ImageView) view.findViewById(viewId)).setImageResource(srcId);
        } catch (Exception e) {
        }
    }

    @Override
    public void setInt(int viewId, String methodName, int value) {
        // Only queues the value; nothing changes on screen until update().
        setNewValue(pendingChanges, viewId, methodName, value);
    }

    public void setSettingThatWasChanged(String settingThatWasChanged) {
        this.settingThatWasChanged = settingThatWasChanged;
    }

    @Override
    public void setTextViewText(int viewId, CharSequence text) {
        try {
            ((TextView) view.findViewById(viewId)).setText(text);
        } catch (Exception e) {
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
        } catch (Exception e) {
        }
    }

    public void update() {
        // Each pending entry is printed, removed, and applied only if it differs from the recorded
        // value. Then every registered list item runs its own update() and the list is emptied, so
        // items must be added again before the next pass.
        Iterator it1 = pendingChanges.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry pair = (Map.Entry) it1.next();
            System.out.println(pair.getKey() + " = " + pair.getValue());
            it1.remove(); // avoids a ConcurrentModificationException
            Attribute a = (Attribute) pair.getValue();
            int viewId = a.getViewId();
            String methodName = a.getMethodName();
            int value = a.getValue();

            if (!settingChanged(viewId, methodName, value))
                continue;
            changeSetting(view, viewId, methodName, value);
        }
        for (PreviewRemoteView listRemoteViews : listItems) {
            listRemoteViews.update();
        }
        listItems.clear();
        pendingChanges.clear();
    }

    /**
     * One queued or applied setInt call: the target view id, the method name and the int value.
     */
    public static class Attribute {
        private int viewId;
        private String methodName;
        private int value;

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

/*
 * A small popup activity with no title bar that shows one of three panels from a single layout,
 * chosen by the POPUP_VIEW_TYPE extra. The panels are a chooser between adding a calendar event or
 * a task, a form that adds a task to a chosen task list, and a panel that marks one task complete.
 * onCreate reads the widget id and view type from the intent extras, hides all three panels, then
 * shows the one asked for and calls its setup method. The due date arrives as a millisecond extra,
 * becomes the dueDate field in setupDueDate or onDateSet, and is read by createTask when the task
 * is saved. Choosing a task in the chooser restarts this activity with the add-task view type
 * instead of switching panels in place.
 */
package de.welnenor.android.calendar.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.welnenor.android.calendar.R;
import de.welnenor.android.calendar.WidgetInstanceSettings;
import de.welnenor.android.calendar.googletasks.Task;
import de.welnenor.android.calendar.googletasks.TaskAccessor;
import de.welnenor.android.calendar.googletasks.TaskList;
import de.welnenor.android.calendar.promotion.PromotionActivity;
import de.welnenor.android.calendar.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.purchase.PurchaseCallback;
import de.welnenor.android.calendar.settings.Settings;
import de.welnenor.android.calendar.settings.SettingsManager;
import de.welnenor.android.calendar.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CalendarActionsPopup extends Activity implements DatePickerDialog.OnDateSetListener {
    /**
     * Shared accessor used by createTask and setupViewUpdateTask; setupAddTask builds its own
     * local one to load the lists.
     */
    TaskAccessor         taskAccessor = new TaskAccessor(this);
    /**
     * Per-widget settings, set in onCreate only when the intent carries a valid appWidgetId; the
     * setup methods read task accounts, preselected lists and the subscription flag from it.
     */
    WidgetInstanceSettings settings;

    /**
     * Keeps the int default of 0 when the intent has no valid widget id.
     */
    int appWidgetId;
    /**
     * Due date for a new task. setupDueDate and onDateSet set it, the clear icon nulls it, and
     * createTask passes it as is, so null means no due date.
     */
    Date dueDate;
    /**
     * Task lists shown in the spinner, in the same order as its adapter, so a spinner position
     * indexes this list directly.
     */
    List<TaskList> tastklist;
    EditText title;
    Spinner  list;

    /**
     * Intent extra keys and view-type values: POPUP_VIEW_TYPE holds one of the three POPUP_VIEW_*
     * view values, and POPUP_VIEW_DUE_DATE holds a millisecond timestamp.
     */
    public static String POPUP_VIEW_TYPE = "de.welnenor.android.calendar.calendar.CalendarActionsPopup.view_type";
    public static String POPUP_VIEW_DUE_DATE = "de.welnenor.android.calendar.calendar.CalendarActionsPopup.due_date";
    public static String POPUP_VIEW_ADD_EVENT_OR_TASK = "de.welnenor.android.calendar.calendar.CalendarActionsPopup.add_event_or_task";
    public static String POPUP_VIEW_ADD_TASK = "de.welnenor.android.calendar.calendar.CalendarActionsPopup.add_task";
    public static String POPUP_VIEW_UPDATE_TASK = "de.welnenor.android.calendar.calendar.CalendarActionsPopup.update_task";

    /**
     * Wires the chooser's event button. The event date is picked at click time: today by default,
     * replaced by the widget's selected day, and that in turn by the dueDate passed in, so an
     * explicit due date wins.
     */
    private void addEvent(final Long dueDate) {
        Button button = (Button) findViewById(R.id.root_new_event_or_task).findViewById(R.id.add_calendar_event);
        button.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date eventDate = new Date();

                WidgetInstanceSettings widgetSettings = SettingsManager.getInstance()
                        .getOrCreateWidgetSettings(CalendarActionsPopup.this, appWidgetId);
                if (widgetSettings.hasSelectedDay())
                    eventDate = widgetSettings.monthCalendarSelectedDay;

                if (dueDate != null)
                    eventDate = new Date(dueDate.longValue());

                finish();
                Utility.addEvent(CalendarActionsPopup.this, eventDate);
            }

        });
    }

    /**
     * Adds a task with the typed title and the current dueDate field to the list picked in the
     * spinner, then closes the popup. It returns without doing anything if no list is selected,
     * e.g. when no task lists were loaded. Both the add button and the Enter key call it.
     */
    private void createTask() {

        if (list.getSelectedItemPosition() == Spinner.INVALID_POSITION)
            return;
        // The spinner position maps straight into tastklist because the adapter was built from the
        // same list, in the same order.
        TaskList taskList = tastklist.get(list.getSelectedItemPosition());
        taskAccessor.addTask(taskList.getAccount(), title.getText().toString(),
                dueDate, taskList.getTaskListId());
        finish();

    }

    /**
     * Starts the promotion screen in a new task with HIDE_PROMO_EVENT_AVAILABLE set to false, then
     * closes this popup with RESULT_OK.
     */
    private void openPromotionActivity(Activity activity) {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fills the add-task panel: it loads the task lists for the widget's task accounts into the
     * spinner, preselects a configured list, wires the save actions, focuses the title and finally
     * sets up the due date.
     */
    private void setupAddTask(Long dueDate) {
        TaskAccessor taskAccessor = new TaskAccessor(this);

        List<String> googleAccounts = new ArrayList<String>();
        googleAccounts.addAll(Utility
                .resolveAccountNames(
                        this,
                        Utility.stringToSet(SettingsManager.getInstance()
                                .loadSetting(this, appWidgetId,
                                        Settings.TasksAccounts, ""), "-1")));

        // Lists come from settings.tasksAccounts, so settings must have been set in onCreate
        // before this runs.
        this.tastklist = taskAccessor.getTaskLists(this,
                new ArrayList<String>(settings.tasksAccounts));

        final LinearLayout root_new_task = (LinearLayout) findViewById(R.id.root_new_task);
        this.list = (Spinner) root_new_task.findViewById(R.id.tasklist);
        Button addTask = (Button) root_new_task.findViewById(R.id.add_task);
        addTask.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);
        this.title = (EditText) root_new_task.findViewById(R.id.task_title);

        // The array keeps the list order, so index i means the same task list in the array, the
        // spinner and tastklist.
        TaskList taskArray[] = new TaskList[tastklist.size()];
        taskArray = tastklist.toArray(taskArray);

        ArrayAdapter<TaskList> taskListAdapter = new ArrayAdapter<TaskList>(this,
                android.R.layout.simple_spinner_dropdown_item, taskArray);
        list.setAdapter(taskListAdapter);

        // When several lists are configured, the TreeSet sorts their ids and the first in sort
        // order is preselected; e.g. ids {"b", "a"} preselect the list whose id is "a". If no
        // loaded list matches, the spinner keeps its default selection.
        if (!settings.tasksLists.isEmpty()) {

            Set<String> preSelectedListIds = new TreeSet<String>(
                    settings.tasksLists);
            String preSelectedListId = preSelectedListIds.iterator().next();
            for (int i = 0; i < taskArray.length; i++) {
                if (taskArray[i].getTaskListId().equals(preSelectedListId)) {
                    list.setSelection(i);
                    break;
                }
            }
        }

        // The button and the Enter key save a task only when the widget has a task subscription;
        // otherwise the form still shows but saving does nothing.
        if (settings.hasTaskSubscription) {
            addTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createTask();
                }
            });

            title.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Acting on key-up only means one Enter press creates one task, not one for
                    // the down event and another for the up event.
                    if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                            && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                        createTask();
                        return true;
                    }
                    return false;
                }
            });
        }
        title.requestFocus();
        // Simulate a tap on the title field so the soft keyboard opens
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                                0, 0, 0));
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                                0, 0, 0));

            }
        }, 200L);

        // The due-date row is set up last, after the list spinner and the title.
        setupDueDate(dueDate);
    }

    /**
     * Sets the dueDate field and the due-date row. The passed dueDate wins, then the widget's
     * selected day, and otherwise there is no due date. The date the picker opens on follows the
     * same order but falls back to today instead of null.
     */
    private void setupDueDate(Long dueDate) {
        WidgetInstanceSettings widgetSettings = SettingsManager.getInstance()
                .getOrCreateWidgetSettings(this, appWidgetId);

        Date dateToUse = new Date();
        if (widgetSettings.hasSelectedDay()) {
            dateToUse = widgetSettings.getSelectedDay();
        }

        View view = (View) findViewById(R.id.new_task_due_picker);
        final TextView dueDateText = (TextView) view
                .findViewById(R.id.due_date_add_textview);
        final ImageView clearDueDate = (ImageView) view.findViewById(R.id.due_date_clear_icon);
        ImageView calendarIcon = (ImageView) view.findViewById(R.id.calendar_icon);
        calendarIcon.setImageAlpha(150);
        calendarIcon.setImageResource(R.drawable.ic_calendar_icon);
        clearDueDate.setImageResource(R.drawable.close);

        // Clearing hides the icon, restores the placeholder text and nulls dueDate, so createTask
        // then adds the task without a due date.
        clearDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDueDate.setVisibility(View.GONE);
                dueDateText.setText(getString(R.string.general_task_add_due_date));
                CalendarActionsPopup.this.dueDate = null;
            }
        });

        if (dueDate != null) {
            dateToUse = new Date(dueDate.longValue());
            this.dueDate = dateToUse;
            dueDateText
                    .setText(SettingsManager
                            .getInstance()
                            .getOrCreateWidgetSettings(this,
                                    Integer.valueOf(appWidgetId)).dateFormat
                            .format(this.dueDate));
            clearDueDate.setVisibility(View.VISIBLE);
        } else if (widgetSettings.hasSelectedDay()) {
            this.dueDate = widgetSettings.getSelectedDay();
            dueDateText
                    .setText(SettingsManager
                            .getInstance()
                            .getOrCreateWidgetSettings(this,
                                    Integer.valueOf(appWidgetId)).dateFormat
                            .format(this.dueDate));
            clearDueDate.setVisibility(View.VISIBLE);
        } else {
            this.dueDate = null;
            dueDateText.setText(getString(R.string.general_task_add_due_date));
            clearDueDate.setVisibility(View.GONE);
        }

        // The picker always opens on the date chosen here at setup, even after a later pick or
        // clear has changed dueDate.
        final Date finalDateToUse = dateToUse;
        dueDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(finalDateToUse);
            }
        });

    }

    /**
     * Wires the chooser panel: the event button through addEvent, and the task button, which
     * relaunches this activity with POPUP_VIEW_ADD_TASK, the same widget id and the due date if
     * there is one.
     */
    private void setupViewTaskOrEventChooser(final Long dueDate) {
        LinearLayout addNewTaskOrEvent = (LinearLayout) findViewById(R.id.root_new_event_or_task);

        addEvent(dueDate);

        Button addTask = (Button) addNewTaskOrEvent.findViewById(R.id.add_task);
        addTask.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);
        addTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addEvent = new Intent(CalendarActionsPopup.this, CalendarActionsPopup.class);
                // The widget id is copied from the incoming intent rather than from the
                // appWidgetId field, so a missing id passes on as INVALID_APPWIDGET_ID.
                addEvent.putExtra("appWidgetId", getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
                addEvent.putExtra(POPUP_VIEW_TYPE, POPUP_VIEW_ADD_TASK);
                if (dueDate != null)
                    addEvent.putExtra(POPUP_VIEW_DUE_DATE, dueDate);
                // NEW_TASK together with CLEAR_TASK clears the existing task before the new
                // activity starts, so the add-task popup replaces the chooser instead of stacking
                // on top of it.
                addEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(addEvent);
            }
        });
    }

    /**
     * Shows the update panel for the task whose id is in the TASK_EVENT_ID extra, and returns
     * without wiring anything if that extra is absent. The checkbox listener enables the update
     * button and swaps its color filter as the box is ticked or unticked. Until the box changes,
     * the button carries the second filter, which is set at the end.
     */
    private void setupViewUpdateTask() {
        if (!getIntent().hasExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"))
            return;

        Task oTask = taskAccessor.getTaskById(CalendarActionsPopup.this, getIntent().getStringExtra(
                "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
        LinearLayout updateTask = (LinearLayout) findViewById(R.id.root_update_task);
        final Button updateTaskButton = (Button) updateTask.findViewById(R.id.update_task);
        // Without a task subscription no click listener is set, so the update button does nothing.
        if (settings.hasTaskSubscription) {
            updateTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Completes the task by the same id the panel was loaded with, then closes
                    // with RESULT_OK.
                    new TaskAccessor(CalendarActionsPopup.this).completeTask(getIntent().getStringExtra(
                            "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        CheckBox taskCheckBox = (CheckBox) updateTask.findViewById(R.id.update_task_checkbox);
        taskCheckBox.setText(oTask.getTitle());
        taskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTaskButton.getBackground().setColorFilter(isChecked ? -7896235 : -2004384939,
                        PorterDuff.Mode.MULTIPLY);
                updateTaskButton.setEnabled(isChecked);

            }
        });

        updateTaskButton.getBackground().setColorFilter(-2004384939, PorterDuff.Mode.MULTIPLY);

    }
    /**
     * Opens a date picker on the given date's year, month and day; this activity receives the
     * picked date in onDateSet.
     */
    private void showDatePickerDialog(Date date) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);

        new DatePickerDialog(this, this, cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A purchase result code of 1 clears the settings cache, so later settings reads load
        // fresh values.
        new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int resultCode) {
                if (resultCode == 1)
                    SettingsManager.getInstance().clearSettingsCache();
            }

            @Override
            public void callback(int requestCode, String resultCode) {

            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_task_status);

        Bundle extras = getIntent().getExtras();
        // With no extras the view type is unknown, so the popup closes with RESULT_CANCELED.
        if (extras == null) {
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }

        if (extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetId = extras.getInt("appWidgetId");
            this.settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        }

        // A missing or empty view type closes the popup before any panel is touched.
        if (extras.getString(POPUP_VIEW_TYPE, "").isEmpty()) {
            finish();
            return;
        }

        String viewToShow = extras.getString(POPUP_VIEW_TYPE);
        // All panels are hidden first so that only the requested one shows; a view type that
        // matches none of the three leaves all of them hidden.
        findViewById(R.id.root_new_task).setVisibility(View.GONE);
        findViewById(R.id.root_new_event_or_task).setVisibility(View.GONE);
        findViewById(R.id.root_update_task).setVisibility(View.GONE);

        Long dueDate = null;
        if (viewToShow.equals(POPUP_VIEW_ADD_EVENT_OR_TASK)) {
            findViewById(R.id.root_new_event_or_task).setVisibility(View.VISIBLE);
            // A missing extra reads as 0, and any value of 0 or less becomes null, meaning no due
            // date.
            Long extraDueDate = extras.getLong(POPUP_VIEW_DUE_DATE, 0);
            dueDate = extraDueDate > 0 ? extraDueDate : null;
            setupViewTaskOrEventChooser(dueDate);
        } else if (viewToShow.equals(POPUP_VIEW_ADD_TASK)) {
            findViewById(R.id.root_new_task).setVisibility(View.VISIBLE);
            Long extraDueDate = extras.getLong(POPUP_VIEW_DUE_DATE, 0);
            dueDate = extraDueDate > 0 ? extraDueDate : null;
            setupAddTask(dueDate);
        } else if (viewToShow.equals(POPUP_VIEW_UPDATE_TASK)) {
            findViewById(R.id.root_update_task).setVisibility(View.VISIBLE);
            setupViewUpdateTask();
        }
    }

    /**
     * Keeps the current time of day from Calendar.getInstance() and changes only the year, month
     * and day; e.g. picking the 5th at 14:30 gives the 5th at 14:30. The result is stored in
     * dueDate, shown in the widget's date format, and the clear icon is made visible.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.YEAR, year);
        cal.set(java.util.Calendar.MONTH, monthOfYear);
        cal.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);

        this.dueDate = cal.getTime();

        View view2 = (View) findViewById(R.id.new_task_due_picker);
        TextView dueDateText = (TextView) view2.findViewById(R.id.due_date_add_textview);
        dueDateText
                .setText(SettingsManager
                        .getInstance()
                        .getOrCreateWidgetSettings(this,
                                Integer.valueOf(appWidgetId)).dateFormat.format(cal
                        .getTime()));

        ImageView clearDueDate = (ImageView) view2.findViewById(R.id.due_date_clear_icon);
        clearDueDate.setVisibility(View.VISIBLE);
    }
}

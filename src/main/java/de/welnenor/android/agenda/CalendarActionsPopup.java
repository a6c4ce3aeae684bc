/*
 * Small dialog-style activity opened from a widget with the widget id and a view-type extra. It
 * refreshes purchase state, hides all three panels of one shared layout, then shows and wires one
 * of them. The panels are a chooser between adding a calendar event or a task, a form that creates
 * a task in a chosen task list with an optional due date, and a checkbox that marks an existing
 * task complete. The widget's settings, above all its selected day, seed the default dates, and
 * task creation and completion are wired only when those settings report a task subscription.
 */
package de.welnenor.android.agenda;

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

import de.welnenor.android.agenda.Purchase.InAppPurchaseManager;
import de.welnenor.android.agenda.Purchase.PurchaseCallback;
import de.welnenor.android.agenda.Settings.Settings;
import de.welnenor.android.agenda.Tasks.Task;
import de.welnenor.android.agenda.Tasks.TaskAccessor;
import de.welnenor.android.agenda.Tasks.TaskList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class CalendarActionsPopup extends Activity implements DatePickerDialog.OnDateSetListener {
    /**
     * Values of the POPUP_VIEW_TYPE extra that onCreate matches to pick a panel; POPUP_VIEW_TYPE
     * itself is the extra's key.
     */
    public static String POPUP_VIEW_ADD_EVENT_OR_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.add_event_or_task";
    public static String POPUP_VIEW_TYPE = "de.welnenor.android.calendar.CalendarActionsPopup.view_type";
    public static String POPUP_VIEW_ADD_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.add_task";
    public static String POPUP_VIEW_UPDATE_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.update_task";

    /**
     * Extra keys read from the launching intent: the id of the task to complete and the event date
     * in milliseconds; senders must use these same strings.
     */
    private static final String TASK_EVENT_ID = "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID";
    private static final String ACTION_ADD_EVENT_DATE = "de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.ACTION_ADD_EVENT_DATE";

    /**
     * State shared by setupAddTask, createTask and onDateSet; tastklist holds the loaded task
     * lists in the same order as the spinner's entries.
     */
    Spinner list;
    EditText title;
    int appWidgetId;
    WidgetInstanceSettings settings;
    TaskAccessor taskAccessor = new TaskAccessor(this);
    List<TaskList> tastklist;
    /**
     * Due date for the new task; null means the task is created without one.
     */
    Date dueDate;

    /**
     * Wires the add-event button, choosing the date at click time. A positive dateToAdd wins, then
     * the widget's selected day, then the current time. For example, dateToAdd 0 with a selected
     * day opens the event editor on that day.
     */
    private void addEvent(Long dateToAdd) {
        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        Button addTask = (Button) root.findViewById(R.id.add_calendar_event);

        addTask.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);
        addTask.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Date date = new Date();

                WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(CalendarActionsPopup.this, appWidgetId);

                if (dateToAdd > 0) {
                    date = new Date(dateToAdd);
                } else if (settings.hasSelectedDay()) {
                    date = settings.monthCalendarSelectedDay;
                }

                finish();
                Utility.addEvent(CalendarActionsPopup.this, date);
            }
        });
    }

    /**
     * Creates the task in the list at the spinner's current position, which indexes tastklist
     * because the adapter was built from that list in the same order, then closes the popup. It
     * expects at least one task list; dueDate may be null.
     */
    private void createTask() {
        TaskList tasklist = tastklist.get(list.getSelectedItemPosition());
        taskAccessor.addTask(tasklist.getAccount(), title.getText().toString(), dueDate, tasklist.getTaskListId());
        finish();
    }

    private void openPromotionActivity(Activity activity) {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the new-task panel: loads the task lists of the widget's configured task accounts
     * into the spinner, preselects one, wires creation, raises the keyboard and finally sets up
     * the due-date row. It reads the settings field, so the launch must have carried a widget id.
     */
    private void setupAddTask() {
        TaskAccessor taskAccessor = new TaskAccessor(this);
        List<String> mergedTasksAccounts = new ArrayList<>();

        String mergedAccountString = SettingsManager.getInstance().loadSetting(this, appWidgetId, Settings.TasksAccounts, "");
        HashSet<String> mergedAccountIdsSet = Utility.stringToSet(mergedAccountString, "-1");
        List<String> mergedAccountNames = Utility.resolveAccountNames(this, mergedAccountIdsSet);
        mergedTasksAccounts.addAll(mergedAccountNames);

        tastklist = taskAccessor.getTaskLists(this, new ArrayList<>(settings.tasksAccounts));

        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_task);
        list = (Spinner) root.findViewById(R.id.tasklist);
        Button addTask = (Button) root.findViewById(R.id.add_task);
        addTask.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);
        title = (EditText) root.findViewById(R.id.task_title);


        TaskList[] taskarray = new TaskList[tastklist.size()];
        taskarray = tastklist.toArray(taskarray);
        final ArrayAdapter<TaskList> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, taskarray);
        list.setAdapter(spinnerArrayAdapter);


        // Preselect the list whose id sorts first, in string order, among the widget's configured
        // list ids; for ids "b" and "a" that is "a". If no loaded list has that id, the spinner
        // keeps its first entry.
        if (!settings.tasksLists.isEmpty()) {
            TreeSet<String> widgetListIds = new TreeSet<>(settings.tasksLists);
            String firstWidgetTaskListId = widgetListIds.iterator().next();

            for (int i = 0; i < taskarray.length; i++) {
                if (taskarray[i].getTaskListId().equals(firstWidgetTaskListId)) {
                    list.setSelection(i);
                    break;
                }
            }
        }


        // Without a task subscription neither the button nor the Enter key creates a task; the
        // form is shown but does nothing.
        if (settings.hasTaskSubscription) {
            addTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createTask();
                }
            });
            title.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up half of Enter is acted on, so one key press creates one task
                    // instead of two.
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        createTask();
                        return true;
                    }
                    return false;
                }
            });
        }

        title.requestFocus();
        // popup keyboard
        Handler handler = new Handler();
        // The synthetic down and up events at the field's corner act as a tap on the title, sent
        // 200 ms after requestFocus.
        handler.postDelayed(new Runnable() {
            public void run() {
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

        setupDueDate();
    }

    /**
     * Prepares the due-date row. If the widget has a selected day, that day becomes both the
     * initial due date and the date the picker opens on. Otherwise the due date starts empty and
     * the picker opens on today. pickerDate is final, so the selected day is copied into it with
     * setTime.
     */
    private void setupDueDate() {
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);

        final Date pickerDate = new Date();

        if (settings.hasSelectedDay()) {
            pickerDate.setTime(settings.getSelectedDay().getTime());
        }

        final View duePicker = findViewById(R.id.new_task_due_picker);
        final TextView dueDateAddTextview = duePicker.findViewById(R.id.due_date_add_textview);
        final ImageView dueDateClearIcon = duePicker.findViewById(R.id.due_date_clear_icon);
        ImageView calendarIcon = duePicker.findViewById(R.id.calendar_icon);

        calendarIcon.setImageAlpha(150);
        calendarIcon.setImageResource(R.drawable.ic_calendar_icon);
        dueDateClearIcon.setImageResource(R.drawable.close);

        // Clearing resets dueDate to null and restores the prompt text, so the task is then
        // created without a due date.
        dueDateClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dueDateClearIcon.setVisibility(View.GONE);
                dueDateAddTextview.setText(getString(R.string.general_task_add_due_date));
                dueDate = null;
            }
        });

        if (settings.hasSelectedDay()) {
            dueDate = settings.getSelectedDay();
            WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, Integer.valueOf(appWidgetId));
            dueDateAddTextview.setText(widgetSettings.dateFormat.format(dueDate));
            dueDateClearIcon.setVisibility(View.VISIBLE);
        } else {
            dueDate = null;
            dueDateAddTextview.setText(getString(R.string.general_task_add_due_date));
            dueDateClearIcon.setVisibility(View.GONE);
        }

        // Tapping the text opens the date picker at pickerDate; the chosen day arrives in
        // onDateSet.
        dueDateAddTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(pickerDate);
            }
        });
    }

    /**
     * Shows the event-or-task chooser. The event button goes through addEvent. The task button
     * relaunches this activity in add-task mode for the same widget id, or 0 if the launch had
     * none; the clear-task and new-task flags replace the current popup's task rather than
     * stacking a second popup on it.
     */
    private void setupViewTaskOrEventChooser(Long dateToAdd) {
        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        addEvent(dateToAdd);

        Button addTask = (Button) root.findViewById(R.id.add_task);
        addTask.getBackground().setColorFilter(-7896235, PorterDuff.Mode.MULTIPLY);
        addTask.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CalendarActionsPopup.this, CalendarActionsPopup.class);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                i.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_TASK);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * Wires the complete-task panel for the task id in the launch intent; without that id it
     * returns early and the panel stays shown but unwired. The button completes the task by id,
     * reports RESULT_OK and closes.
     */
    private void setupViewUpdateTask() {
        if (!getIntent().hasExtra(TASK_EVENT_ID))
            return;

        final Task task = taskAccessor.getTaskById(this, getIntent().getStringExtra(TASK_EVENT_ID));

        LinearLayout root = (LinearLayout) findViewById(R.id.root_update_task);

        Button updateTask = (Button) root.findViewById(R.id.update_task);
        if (settings.hasTaskSubscription) {
            updateTask.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskAccessor ta = new TaskAccessor(CalendarActionsPopup.this);
                    ta.completeTask(getIntent().getStringExtra(TASK_EVENT_ID));
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        final Button update = updateTask;
        CheckBox checkBox = (CheckBox) root.findViewById(R.id.update_task_checkbox);

        checkBox.setText(task.getTitle());
        // Ticking the box gives the button the first tint and enables it; unticking restores the
        // second tint and disables it, so completion needs the task's box ticked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                update.getBackground().setColorFilter(checked ? -7896235 : -2004384939, PorterDuff.Mode.MULTIPLY);
                update.setEnabled(checked);
            }
        });

        // The button starts with the unticked tint to match the unticked box.
        updateTask.getBackground().setColorFilter(-2004384939, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * java.util.Calendar months are zero-based, as DatePickerDialog expects, so the fields pass
     * through unchanged; the chosen date comes back through onDateSet because this activity is the
     * listener.
     */
    private void showDatePickerDialog(Date pickerDate) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(pickerDate);

        DatePickerDialog datePicker = new DatePickerDialog(
                CalendarActionsPopup.this,
                this,
                calendar.get(java.util.Calendar.YEAR),
                calendar.get(java.util.Calendar.MONTH),
                calendar.get(java.util.Calendar.DAY_OF_MONTH)
        );
        datePicker.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Purchase state is refreshed on every open. When the product callback reports code 1 the
        // settings cache is cleared, so later settings reads reload instead of using cached
        // values.
        InAppPurchaseManager inAppPurchaseManager = new InAppPurchaseManager();
        inAppPurchaseManager.updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int responseCode, String msg) {
            }

            @Override
            public void callback(int loadproduct, int responseCode) {
                if (responseCode == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                }
            }
        });

        // The platform requires window features to be requested before setContentView, so this
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_update_task_status);

        Bundle extras = getIntent().getExtras();
        // A launch with no extras is cancelled at once, as it carries neither a widget id nor a
        // view type.
        if (extras == null) {
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }

        // Only a valid widget id sets appWidgetId and settings; otherwise appWidgetId stays 0 and
        // settings stays null.
        if (extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            SettingsManager settingsManager = SettingsManager.getInstance();

            settings = settingsManager.getOrCreateWidgetSettings(this, appWidgetId);
        }

        if (extras.getString(POPUP_VIEW_TYPE, "").isEmpty()) {
            finish();
            return;
        }

        String popupViewType = extras.getString(CalendarActionsPopup.POPUP_VIEW_TYPE);
        // All three panels are hidden before one is revealed; a type matching none of the
        // constants leaves the popup empty.
        findViewById(R.id.root_new_task).setVisibility(View.GONE);
        findViewById(R.id.root_new_event_or_task).setVisibility(View.GONE);
        findViewById(R.id.root_update_task).setVisibility(View.GONE);

        if (popupViewType.equals(POPUP_VIEW_ADD_EVENT_OR_TASK)) {
            findViewById(R.id.root_new_event_or_task).setVisibility(View.VISIBLE);
            // A missing date extra becomes 0, which makes addEvent fall back to the selected day
            // or now.
            Long date = extras.getLong(ACTION_ADD_EVENT_DATE, 0L);
            setupViewTaskOrEventChooser(date);
        } else if (popupViewType.equals(POPUP_VIEW_ADD_TASK)) {
            findViewById(R.id.root_new_task).setVisibility(View.VISIBLE);
            setupAddTask();
        } else if (popupViewType.equals(POPUP_VIEW_UPDATE_TASK)) {
            findViewById(R.id.root_update_task).setVisibility(View.VISIBLE);
            setupViewUpdateTask();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, monthOfYear);
        calendar.set(java.util.Calendar.DATE, dayOfMonth);

        dueDate = calendar.getTime();

        View duePicker = findViewById(R.id.new_task_due_picker);
        TextView dueDateAddTextview = duePicker.findViewById(R.id.due_date_add_textview);
        ImageView dueDateClearIcon = duePicker.findViewById(R.id.due_date_clear_icon);

        WidgetInstanceSettings widgetSettings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, Integer.valueOf(appWidgetId));
        dueDateAddTextview.setText(widgetSettings.dateFormat.format(calendar.getTime()));
        dueDateClearIcon.setVisibility(View.VISIBLE);
    }
}

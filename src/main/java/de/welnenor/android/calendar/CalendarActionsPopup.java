/*
 * Runs a small dialog-like activity that shows one of three panels, chosen by the POPUP_VIEW_TYPE
 * extra: a chooser between a new event and a new task, a new-task form, or a form that completes
 * an existing task. onCreate reads the widget id and its settings, hides every panel and sets up
 * only the requested one. The new-task path shares state through fields: setupAddTask fills the
 * spinner, task-list array and title field, setupDueDate, the clear icon and onDateSet keep
 * dueDate current, and createTask reads all of them. The chooser's task button restarts this same
 * activity in add-task mode, passing the widget id and due date along.
 */
package de.welnenor.android.calendar;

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

import de.welnenor.android.calendar.Purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.Purchase.PurchaseCallback;
import de.welnenor.android.calendar.Settings.Settings;
import de.welnenor.android.calendar.Tasks.Task;
import de.welnenor.android.calendar.Tasks.TaskAccessor;
import de.welnenor.android.calendar.Tasks.TaskList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class CalendarActionsPopup extends Activity implements DatePickerDialog.OnDateSetListener {

    /**
     * Stays 0 when the intent carries no valid widget id.
     */
    int appWidgetId;
    /**
     * Only assigned when a valid widget id arrives; the add-task and update-task setups
     * dereference it.
     */
    WidgetInstanceSettings settings;
    TaskAccessor taskAccessor = new TaskAccessor(this);
    Spinner list;
    EditText title;
    /**
     * Same order as the spinner's adapter, so a spinner position indexes straight into this list.
     */
    List<TaskList> tastklist;

    /**
     * Extra key holding the panel to show; ADD_EVENT_OR_TASK, ADD_TASK and UPDATE_TASK are its
     * values, while DUE_DATE is the key of a separate long extra in milliseconds.
     */
    public static String POPUP_VIEW_TYPE = "de.welnenor.android.calendar.CalendarActionsPopup.view_type";
    public static String POPUP_VIEW_ADD_EVENT_OR_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.add_event_or_task";
    public static String POPUP_VIEW_ADD_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.add_task";
    public static String POPUP_VIEW_DUE_DATE = "de.welnenor.android.calendar.CalendarActionsPopup.due_date";
    public static String POPUP_VIEW_UPDATE_TASK = "de.welnenor.android.calendar.CalendarActionsPopup.update_task";


    /**
     * Due date the next created task gets; null means the task is added without one.
     */
    Date dueDate;

    /**
     * Add a new event in the system calendar
     * @param dueDate - is used if it defined, over selected day from widget settings
     */
    private void addEvent(final Long dueDate) {
        // Only the event button of the chooser panel is wired here.
        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        Button addEvent = (Button) root.findViewById(R.id.add_calendar_event);
        addEvent.getBackground().setColorFilter(0xFF878355, PorterDuff.Mode.MULTIPLY);

        addEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date precedence on click: now, replaced by the widget's selected day if one
                // exists, replaced again by the passed due date. With a selected day and a
                // due-date extra, the extra wins.
                Date date = new Date();
                WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(CalendarActionsPopup.this, appWidgetId);
                if (settings.hasSelectedDay()) {
                    date = settings.monthCalendarSelectedDay;
                }
                if (dueDate != null) {
                    date = new Date(dueDate);
                }
                // The popup closes before the calendar editor opens, so returning from the editor
                // does not come back here.
                finish();
                Utility.addEvent(CalendarActionsPopup.this, date);
            }
        });
    }

    /**
     * Adds a task to the account of the spinner's selected list, using the title text and the
     * current dueDate, which may be null, then closes the popup.
     */
    private void createTask() {
        // Needs at least one task list. With an empty spinner nothing is selected and no task is
        // added.
        int position = list.getSelectedItemPosition();
        if (position == Spinner.INVALID_POSITION) {
            return;
        }
        // Valid only because the adapter was built from this same list in setupAddTask.
        TaskList taskList = tastklist.get(position);
        taskAccessor.addTask(taskList.getAccount(), title.getText().toString(), dueDate, taskList.getTaskListId());
        this.finish();
    }

    private void openPromotionActivity(final Activity activity) {
        Intent promoIntent = new Intent(activity, PromotionActivity.class);
        promoIntent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, false);
        promoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(promoIntent);
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    private void setupAddTask(final Long dueDate) {
        TaskAccessor taskAccessor = new TaskAccessor(this);
        List<String> emailsInFavorites = new ArrayList<>();
        emailsInFavorites.addAll((Utility.resolveAccountNames(this, Utility.stringToSet(SettingsManager.getInstance().loadSetting(this, appWidgetId, Settings.TasksAccounts, ""), "-1"))));

        // Lists come from the accounts stored in the widget settings, so this needs settings to be
        // non-null.
        tastklist = taskAccessor.getTaskLists(this, new ArrayList<>(settings.tasksAccounts));

        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_task);
        list = root.findViewById(R.id.tasklist);
        Button addTaskBtn = root.findViewById(R.id.add_task);
        addTaskBtn.getBackground().setColorFilter(0xFF878355, PorterDuff.Mode.MULTIPLY);
        title = root.findViewById(R.id.task_title);

        // ArrayAdapter needs an array or list; each entry is shown by its toString.
        TaskList[] tastklistArr = new TaskList[tastklist.size()];
        tastklistArr = tastklist.toArray(tastklistArr);
        ArrayAdapter<TaskList> tastklistArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tastklistArr);
        list.setAdapter(tastklistArrayAdapter);

        // The default list is the smallest id by string order: for {"b","a"} it is "a". If that id
        // is not among the fetched lists, the spinner keeps its first entry.
        if(!settings.tasksLists.isEmpty()) {
            String defaultTasksList = new TreeSet<>(settings.tasksLists).iterator().next();
            for (int i = 0; i < tastklistArr.length; i++) {
                if(tastklistArr[i].getTaskListId().equals(defaultTasksList)) {
                    list.setSelection(i);
                    break;
                }
            }
        }

        // Without a task subscription the form still shows, but neither the button nor Enter adds
        // a task.
        if(settings.hasTaskSubscription) {
            addTaskBtn.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   createTask();
                               }
                           });
            title.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Checking for ACTION_UP makes one Enter press create one task; the key-down
                    // event of the same press returns false.
                    if( event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        createTask();
                        return true;
                    };
                    return false;
                }
            });
        }

        title.requestFocus();
        // simulate a tap on the title field so the soft keyboard opens
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run()
            {
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

        // The due-date row is set up last, with the same optional due date the popup was opened
        // with.
        setupDueDate(dueDate);
    }

    /**
     * Shows the due-date row and fills dueDate by precedence: the passed date, else the widget's
     * selected day, else none with the "add due date" prompt. The picker's start date follows the
     * same order but falls back to today, so with neither given the text shows the prompt and the
     * picker opens on the current day.
     */
    private void setupDueDate(Long defaultDueDate) {
        final WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        Date defaultDueDateTemp = new Date();
        if (settings.hasSelectedDay()) {
            defaultDueDateTemp = settings.getSelectedDay();
        }

        View dueDatePicker = findViewById(R.id.new_task_due_picker);
        final TextView dueDateText = dueDatePicker.findViewById(R.id.due_date_add_textview);
        final ImageView dueDateClearIcon = dueDatePicker.findViewById(R.id.due_date_clear_icon);
        final ImageView dueDateCalendarIcon = dueDatePicker.findViewById(R.id.calendar_icon);
        dueDateCalendarIcon.setImageAlpha(150);
        dueDateCalendarIcon.setImageResource(R.drawable.ic_calendar_icon);
        dueDateClearIcon.setImageResource(R.drawable.close);
        dueDateClearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sets dueDate to null so createTask adds no due date; the picker's start
                // date is not reset.
                dueDateClearIcon.setVisibility(View.GONE);
                dueDateText.setText(getString(R.string.general_task_add_due_date));
                dueDate = null;
            }
        });

        if (defaultDueDate != null) {
            defaultDueDateTemp = new Date(defaultDueDate);
            dueDate = defaultDueDateTemp;
            dueDateText.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId).dateFormat.format(dueDate));
            dueDateClearIcon.setVisibility(View.VISIBLE);
        } else if (settings.hasSelectedDay()) {
            dueDate = settings.getSelectedDay();
            dueDateText.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId).dateFormat.format(dueDate));
            dueDateClearIcon.setVisibility(View.VISIBLE);
        } else {
            dueDate = null;
            dueDateText.setText(getString(R.string.general_task_add_due_date));
            dueDateClearIcon.setVisibility(View.GONE);
        }
        // A final copy is needed for the anonymous listener to capture it.
        final Date defaultDueDate2 = defaultDueDateTemp;

        dueDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(defaultDueDate2);
            }
        });

    }

    /**
     * Wires the chooser: the event button through addEvent, the task button by relaunching this
     * activity in add-task mode for the same widget.
     */
    private void setupViewTaskOrEventChooser(final Long dueDate) {
        LinearLayout root = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        addEvent(dueDate);
        Button addTaskBtn = (Button) root.findViewById(R.id.add_task);
        addTaskBtn.getBackground().setColorFilter(0xFF878355, PorterDuff.Mode.MULTIPLY);

        addTaskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CalendarActionsPopup.this, CalendarActionsPopup.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
                intent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, CalendarActionsPopup.POPUP_VIEW_ADD_TASK);
                // The due date is only forwarded when set; onCreate treats a missing or
                // non-positive value as no due date.
                if (dueDate != null) {
                    intent.putExtra(CalendarActionsPopup.POPUP_VIEW_DUE_DATE, dueDate);
                }
                // CLEAR_TASK together with NEW_TASK clears the task's existing activities, so the
                // chooser instance is replaced by the add-task one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Does nothing unless the intent carries a task id extra; the panel is then shown without
     * behavior.
     */
    private void setupViewUpdateTask() {
        if (!getIntent().hasExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"))
            return;
        final Task task = taskAccessor.getTaskById(this, getIntent().getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
        LinearLayout root = (LinearLayout) findViewById(R.id.root_update_task);
        final Button updateTask = root.findViewById(R.id.update_task);
        // Only with a task subscription does the button mark the task as completed and close the
        // popup with RESULT_OK.
        if(settings.hasTaskSubscription) {
            updateTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskAccessor taskAccessor = new TaskAccessor(CalendarActionsPopup.this);
                    taskAccessor.completeTask(getIntent().getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID"));
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
        // The checkbox gates the button: checked gives the full tint and enables it, unchecked
        // gives the 0x88 alpha tint and disables it.
        final CheckBox updateTaskCheckbox = root.findViewById(R.id.update_task_checkbox);
        updateTaskCheckbox.setText(task.getTitle());
        updateTaskCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateTask.getBackground().setColorFilter(0xFF878355, PorterDuff.Mode.MULTIPLY);
                    updateTask.setEnabled(true);
                } else {
                    updateTask.getBackground().setColorFilter(0x88878355, PorterDuff.Mode.MULTIPLY);
                    updateTask.setEnabled(false);
                }
            }
        });

        // Starts with the dimmed tint that matches the unchecked checkbox.
        updateTask.getBackground().setColorFilter(0x88878355, PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Calendar.MONTH is zero-based, which is what DatePickerDialog expects; the chosen date comes
     * back through onDateSet because this activity is the listener.
     */
    private void showDatePickerDialog(Date initializeWithDate) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(initializeWithDate);
        DatePickerDialog dialog = new DatePickerDialog(this, this, c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the purchase callback reports status 1, the settings cache is cleared so later
        // settings reads load fresh values.
        new InAppPurchaseManager().updatePurchaseState(this, new PurchaseCallback() {
            @Override
            public void callback(int requestType, int status) {
                if(status == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                }
            }
            @Override public void callback(int requestType, String message) {}
        });
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update_task_status);
        Bundle extras = getIntent().getExtras();
        // An intent without extras cannot select a panel, so the popup cancels and closes.
        if (extras == null) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
        // A missing or invalid widget id leaves appWidgetId at 0 and settings null.
        if (extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        }
        // A missing or empty view type closes the popup without a result.
        if (extras.getString(CalendarActionsPopup.POPUP_VIEW_TYPE, "").isEmpty()) {
            finish();
            return;
        }

        String popupViewType = extras.getString(CalendarActionsPopup.POPUP_VIEW_TYPE);
        // All three panels start hidden and only the matching one is shown; an unknown view type
        // leaves all hidden.
        findViewById(R.id.root_new_task).setVisibility(View.GONE);
        findViewById(R.id.root_new_event_or_task).setVisibility(View.GONE);
        findViewById(R.id.root_update_task).setVisibility(View.GONE);

        if (popupViewType.equals(CalendarActionsPopup.POPUP_VIEW_ADD_EVENT_OR_TASK)) {
            findViewById(R.id.root_new_event_or_task).setVisibility(View.VISIBLE);
            // getLong defaults to 0, and 0 or any negative value becomes null, so an absent extra
            // means no due date.
            Long dueDate = extras.getLong(CalendarActionsPopup.POPUP_VIEW_DUE_DATE, 0);
            if (dueDate <= 0) {
                dueDate = null;
            }
            setupViewTaskOrEventChooser(dueDate);
        } else if (popupViewType.equals(CalendarActionsPopup.POPUP_VIEW_ADD_TASK)) {
            findViewById(R.id.root_new_task).setVisibility(View.VISIBLE);
            Long dueDate = extras.getLong(CalendarActionsPopup.POPUP_VIEW_DUE_DATE, 0);
            if (dueDate <= 0) {
                dueDate = null;
            }
            setupAddTask(dueDate);
        } else if (popupViewType.equals(CalendarActionsPopup.POPUP_VIEW_UPDATE_TASK)) {
            findViewById(R.id.root_update_task).setVisibility(View.VISIBLE);
            setupViewUpdateTask();
        }

    }

    /**
     * Starts from the current moment and replaces only year, month and day, so the due date keeps
     * the current time of day: choosing day 5 at 14:30 gives day 5 at 14:30.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, monthOfYear);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);

        // Overwrites the shared field that createTask reads, so the picked date is used even after
        // an earlier clear.
        dueDate = calendar.getTime();

        View dueDatePicker = findViewById(R.id.new_task_due_picker);
        TextView dueDateText = dueDatePicker.findViewById(R.id.due_date_add_textview);
        dueDateText.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId).dateFormat.format(calendar.getTime()));
        ImageView dueDateClearIcon = dueDatePicker.findViewById(R.id.due_date_clear_icon);
        dueDateClearIcon.setVisibility(View.VISIBLE);
    }
}

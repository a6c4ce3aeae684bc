/*
 * A popup activity that shows one of three panels, chosen by the view type extra in the intent
 * that starts it: a chooser between adding a calendar event or a task, a form that adds a task to
 * a chosen task list with an optional due date, or a panel that marks one task complete. onCreate
 * hides all three panels, shows the requested one and calls its setup method. The add-task form
 * keeps its state in the due date, task list, spinner and title fields. setupAddTask and
 * setupDueDate fill those fields before createTask and onDateSet read them. The chooser's task
 * button starts this activity again in add-task mode, passing on the widget id and any due date.
 * Widget settings looked up by that id supply the task accounts, the preselected list and the
 * default due date, and decide whether creating or completing tasks is wired up.
 */
package de.welnenor.android.calendar.core.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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

import androidx.appcompat.app.AppCompatActivity;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.WidgetInstanceSettings;
import de.welnenor.android.calendar.core.events.TaskEvent;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;
import de.welnenor.android.calendar.core.purchase.InAppPurchaseManager;
import de.welnenor.android.calendar.core.purchase.PurchaseCallback;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.google.TaskAccessor;
import de.welnenor.android.calendar.core.tasks.google.TaskList;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as its own date picker listener, so a date chosen in the dialog arrives in onDateSet and
 * updates the add-task form.
 */
public class CalendarActionsPopup extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Intent extra keys, each prefixed with the class name; POPUP_VIEW_TYPE holds one of the
     * add-event-or-task, add-task or update-task values, and onCreate matches it with equals.
     */
    public static String POPUP_VIEW_TYPE = CalendarActionsPopup.class.getName() + "." + "view_type";
    public static String POPUP_VIEW_ADD_EVENT_OR_TASK = CalendarActionsPopup.class.getName() + "." + "add_event_or_task"; // lets the user choose between adding an event or a task
    /**
     * Read with a default of 0, and any value not above 0 is treated as no due date.
     */
    public static String POPUP_VIEW_DUE_DATE = CalendarActionsPopup.class.getName() + "." + "due_date"; // due date in millis for the new task or event
    public static String POPUP_VIEW_ADD_TASK = CalendarActionsPopup.class.getName() + "." + "add_task"; // adds a task
    public static String POPUP_VIEW_UPDATE_TASK = CalendarActionsPopup.class.getName() + "." + "update_task"; // updates the status of the given task
    /**
     * Key for the provider string that the update view passes to the task lookup and to task
     * completion.
     */
    public static String POPUP_VIEW_TASK_PROVIDER = CalendarActionsPopup.class.getName() + "." + "task_provider";

    /**
     * Due date handed to the add-task form, or null; setupAddTask assigns it before setupDueDate
     * reads it.
     */
    Long dueDateInMillis;
    /**
     * Due date currently chosen on the form; null means no date is passed when the task is added.
     * setupDueDate, onDateSet and the clear icon write it, and createTask reads it.
     */
    Date dueDate;
    /**
     * Task lists loaded for the sorted accounts, in the same order as the spinner's adapter, so a
     * spinner position indexes straight into this list.
     */
    List<TaskList> tastklist;
    CheckBox createAnotherCheckbox;
    Spinner list;
    EditText title;
    /**
     * Accessor shared by createTask and the update view's task lookup.
     */
    TaskAccessor taskAccessor = new TaskAccessor(this);

    WidgetInstanceSettings settings;
    /**
     * Stays 0 when the intent carries no widget id, and is still used for settings lookups in that
     * case.
     */
    int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // purchase
        InAppPurchaseManager iapm = new InAppPurchaseManager();
        // Refreshes the purchase state each time the popup opens; when the callback reports result
        // code 1, the settings cache is cleared.
        iapm.updatePurchaseState(CalendarActionsPopup.this, new PurchaseCallback() {
            @Override
            public void callback(int requestCode, int resultCode) {
                if (resultCode == 1) {
                    SettingsManager.getInstance().clearSettingsCache();
                }
            }

            @Override
            public void callback(int requestCode, String productId) {
            }
        });

        // All three panels live in this one layout; the branches below only toggle their
        // visibility.
        setContentView(R.layout.activity_update_task_status);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no view type to show, so the popup closes with a cancelled
        // result.
        if (extras == null) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
        // The id is read only when present, so settings stays null otherwise until setupAddTask
        // looks it up with id 0.
        if (extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        }
        // A missing or empty view type closes the popup without setting a result.
        if (extras.getString(POPUP_VIEW_TYPE, "").isEmpty()) {
            finish();
            return;
        }
        String viewType = extras.getString(POPUP_VIEW_TYPE);
        // Every panel starts hidden, so a view type that matches none of the branches leaves the
        // popup with no panel shown.
        findViewById(R.id.root_new_task).setVisibility(View.GONE);
        findViewById(R.id.root_new_event_or_task).setVisibility(View.GONE);
        findViewById(R.id.root_update_task).setVisibility(View.GONE);
        if (viewType.equals(POPUP_VIEW_ADD_EVENT_OR_TASK)) {
            findViewById(R.id.root_new_event_or_task).setVisibility(View.VISIBLE);
            // A missing extra gives 0, which becomes null here, meaning no preset due date.
            Long dueDateInMillis = extras.getLong(POPUP_VIEW_DUE_DATE, 0L);
            setupViewTaskOrEventChooser(dueDateInMillis > 0 ? dueDateInMillis : null);
        } else if (viewType.equals(POPUP_VIEW_ADD_TASK)) {
            findViewById(R.id.root_new_task).setVisibility(View.VISIBLE);
            Long dueDateInMillis = extras.getLong(POPUP_VIEW_DUE_DATE, 0L);
            setupAddTask(dueDateInMillis > 0 ? dueDateInMillis : null);
        } else if (viewType.equals(POPUP_VIEW_UPDATE_TASK)) {
            findViewById(R.id.root_update_task).setVisibility(View.VISIBLE);
            setupViewUpdateTask();
        }
    }

    /**
     * Builds the add-task form. It loads the task lists for the widget's task accounts, fills the
     * spinner and preselects a saved list. When the subscription flag is set it wires the create
     * actions, then focuses the title and sets up the due date row.
     */
    private void setupAddTask(Long dueDateInMillis) {
        this.dueDateInMillis = dueDateInMillis;
        TaskAccessor accessor = new TaskAccessor(this);
        if (settings == null) {
            settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        }
        List<String> service = new ArrayList<>(settings.getAllTasksAccounts());
        // Sorting the account names gives the lists a stable order on each open, whatever the
        // order of the settings collection.
        Collections.sort(service);
        tastklist = accessor.getTaskLists(this, service);
        LinearLayout layout = (LinearLayout) findViewById(R.id.root_new_task);
        createAnotherCheckbox = (CheckBox) layout.findViewById(R.id.createAnother);
        list = (Spinner) layout.findViewById(R.id.tasklist);
        Button button = (Button) layout.findViewById(R.id.add_task);
        title = (EditText) layout.findViewById(R.id.task_title);
        // The array feeds the adapter in the same order as tastklist, which createTask depends on
        // when it maps the spinner position back to a list.
        TaskList[] tasksListArray = new TaskList[tastklist.size()];
        tasksListArray = tastklist.toArray(tasksListArray);
        ArrayAdapter<TaskList> listArrayAdapter = new ArrayAdapter<TaskList>(
                this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item, tasksListArray);
        list.setAdapter(listArrayAdapter);
        if (!settings.getTasksLists().isEmpty()) {
            // The TreeSet orders the saved ids, so the list chosen is the one whose id comes first
            // in natural string order. If no shown list has that id, the spinner keeps its default
            // selection.
            Set<String> tasklistIds = new TreeSet<String>(settings.getTasksLists());
            String lastId = tasklistIds.iterator().next();
            for (int i = 0; i < tasksListArray.length; i++) {
                if (tasksListArray[i].getTaskListId().equals(lastId)) {
                    list.setSelection(i);
                    break;
                }
            }
        }
        // Without the subscription flag neither the button nor the Enter key creates a task,
        // though the form is still shown.
        if (settings.isHasTaskSubscription()) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createTask();
                }
            });
            title.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of Enter triggers creation, so one key press creates one
                    // task instead of one on down and another on up.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        createTask();
                        return true;
                    }
                    return false;
                }
            });
        }
        // setupDueDate runs last because it reads the dueDateInMillis field assigned at the top of
        // this method.
        focusToTitle();
        setupDueDate();
    }

    private void focusToTitle() {
        focusToTitle(false);
    }

    /**
     * Focuses the title and, 200 ms later, sends it a synthetic touch at its top-left corner, then
     * moves the cursor to the end of the text. With reopen true only the down event is sent;
     * createTask uses this after clearing the field for the next entry.
     */
    private void focusToTitle(boolean reopen) {
        title.requestFocus();
        final Handler ha = new Handler();
        ha.postDelayed(new Runnable() {

            @Override
            public void run() {
                title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                if (!reopen) {
                    title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
                title.setSelection(title.getText().length());
            }
        }, 200);
    }

    /**
     * Starts the promotion screen in a new task with the hide-promo extra set to false, then
     * closes this popup with an OK result.
     */
    private void openPromotionActivity(Activity activity) {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra(PromotionActivity.HIDE_PROMO_EVENT_AVAILABLE, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Adds a task to the list chosen in the spinner, using the trimmed title and the current
     * dueDate. A blank title adds nothing and keeps the popup open. A non-blank title closes the
     * popup unless "create another" is checked; in that case the field is cleared and focused
     * again for the next task.
     */
    private void createTask() {
        // Does nothing when no lists were loaded or nothing is selected (position -1).
        if (tastklist != null && tastklist.size() > 0 && list.getSelectedItemPosition() >= 0) {
            TaskList selectedList = tastklist.get(list.getSelectedItemPosition());
            String account = selectedList.getAccount();
            String taskListId = selectedList.getTaskListId();
            String service = selectedList.getProvider();
            String taskTitle = title.getText().toString().trim();
            // Read at click time, so a date picked or cleared after the form opened is the one
            // used; null is passed on as is.
            Date dueDate = this.dueDate;
            if (!taskTitle.isEmpty()) {
                taskAccessor.addTask(service, account, taskTitle, dueDate, taskListId);
            }
            if (!createAnotherCheckbox.isChecked() && !taskTitle.isEmpty()) {
                finish();
                return;
            }
            title.setText("");
            focusToTitle(true);
        }
    }

    /**
     * Fills the update panel for the task whose id and provider come from the intent; without the
     * id extra the panel is left unfilled. The checkbox shows the task title and drives the
     * enabled state of the update button.
     */
    private void setupViewUpdateTask() {
        if (!getIntent().hasExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID")) {
            return;
        }
        String provider = getIntent().getStringExtra(CalendarActionsPopup.POPUP_VIEW_TASK_PROVIDER);
        String taskEventId = getIntent().getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID");
        // The task is looked up once here, and the click handler reuses it for its list id.
        TaskEvent task = taskAccessor.getTaskByProviderAndId(this, provider, taskEventId);

        LinearLayout layout = (LinearLayout) findViewById(R.id.root_update_task);
        final Button update = (Button) layout.findViewById(R.id.update_task);
        // Relies on settings having been loaded in onCreate from the intent's widget id.
        if (settings.isHasTaskSubscription()) {
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskAccessor taskAccessor = new TaskAccessor(CalendarActionsPopup.this);
                    String taskEventId = getIntent().getStringExtra("de.welnenor.android.calendar.Layout.SimpleLayout.SimpleLayout.TASK_EVENT_ID");
                    // Completes the task within its own list, then closes with an OK result.
                    taskAccessor.completeTask(provider, taskEventId, task.getTaskListId());
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.update_task_checkbox);
        checkBox.setText(task.getRawTitle());
        // Each change of the checkbox sets whether the update button is enabled, so completing the
        // task needs the box ticked first.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                update.setEnabled(isChecked);
            }
        });

    }

    /**
     * Sets up the chooser: addEvent wires the event button, and the task button starts this
     * activity again in add-task mode.
     */
    private void setupViewTaskOrEventChooser(Long dueDateInMillis) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        addEvent(dueDateInMillis);
        Button addTask = (Button) layout.findViewById(R.id.add_task);
        addTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent taskIntent = new Intent(CalendarActionsPopup.this, CalendarActionsPopup.class);
                // Passes on the widget id, with 0 as the default, so the new popup loads the same
                // widget settings; the due date is passed only when set, matching onCreate, which
                // treats a missing value as none.
                taskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                taskIntent.putExtra(CalendarActionsPopup.POPUP_VIEW_TYPE, POPUP_VIEW_ADD_TASK);
                if (dueDateInMillis != null)
                    taskIntent.putExtra(POPUP_VIEW_DUE_DATE, dueDateInMillis);
                // CLEAR_TASK combined with NEW_TASK clears the task this popup runs in before the
                // new instance starts, so the chooser is not left beneath the add-task form.
                taskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                CalendarActionsPopup.this.startActivity(taskIntent);
            }
        });
    }

    /**
     * Called by the date picker dialog with a zero-based month, as Calendar expects. Only year,
     * month and day are set, so the time of day stays at the current moment; for example, picking
     * day 3 of month index 4 at 15:20 gives May 3 at 15:20.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, month);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, day);
        dueDate = calendar.getTime();
        View datePicker = (View) findViewById(R.id.new_task_due_picker);
        TextView dueDateTextView = (TextView) datePicker.findViewById(R.id.due_date_add_textview);
        // Shows the date in the widget's date format and reveals the clear icon, then returns
        // focus to the title.
        dueDateTextView.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, Integer.valueOf(appWidgetId)).getDateFormat().format(calendar.getTime()));
        ImageView clearDueDate = (ImageView) datePicker.findViewById(R.id.due_date_clear_icon);
        clearDueDate.setVisibility(View.VISIBLE);
        focusToTitle();
    }

    /**
     * Picks the initial due date: a passed-in date comes first, then the widget's selected day,
     * otherwise none. The picker opens on that same date, or on today when neither is set.
     */
    private void setupDueDate() {
        WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(this, appWidgetId);
        Date dueDate = new Date();
        if (settings.hasSelectedDay()) {
            dueDate = settings.getSelectedDay();
        }
        View datePicker = (View) findViewById(R.id.new_task_due_picker);
        TextView dueDateTextView = (TextView) datePicker.findViewById(R.id.due_date_add_textview);
        ImageView clearDueDate = (ImageView) datePicker.findViewById(R.id.due_date_clear_icon);
        // Clearing hides the icon, restores the placeholder text and sets dueDate to null, so
        // createTask passes no date.
        clearDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDueDate.setVisibility(View.GONE);
                dueDateTextView.setText(getString(R.string.general_task_add_due_date));
                CalendarActionsPopup.this.dueDate = null;
            }
        });
        if (dueDateInMillis != null) {
            dueDate = new Date(dueDateInMillis);
            this.dueDate = dueDate;
            dueDateTextView.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, Integer.valueOf(appWidgetId)).getDateFormat().format(dueDate));
            clearDueDate.setVisibility(View.VISIBLE);
        } else {
            if (settings.hasSelectedDay()) {
                this.dueDate = settings.getSelectedDay();
                // The local dueDate already holds the selected day from the check above, so the
                // text matches the stored value.
                dueDateTextView.setText(SettingsManager.getInstance().getOrCreateWidgetSettings(this, Integer.valueOf(appWidgetId)).getDateFormat().format(dueDate));
                clearDueDate.setVisibility(View.VISIBLE);
            } else {
                this.dueDate = null;
                dueDateTextView.setText(getString(R.string.general_task_add_due_date));
                clearDueDate.setVisibility(View.GONE);
            }
        }

        // Captured once, so the picker always opens on this initial date, not on a date chosen
        // later.
        Date finalDueDate1 = dueDate;
        dueDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(finalDueDate1);
            }
        });
    }

    /**
     * Opens a date picker set to the given date; the result arrives in onDateSet on this activity.
     */
    private void showDatePickerDialog(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);

        new DatePickerDialog(this, this,
                calendar.get(java.util.Calendar.YEAR),
                calendar.get(java.util.Calendar.MONTH),
                calendar.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }


    /**
     * Wires the chooser's event button, which closes the popup and passes a start date to
     * Utility.addEvent. A passed-in due date takes precedence over the month calendar's selected
     * day, which takes precedence over now.
     */
    private void addEvent(Long dueDateInMillis) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.root_new_event_or_task);
        Button addCalendarEvent = (Button) layout.findViewById(R.id.add_calendar_event);
        addCalendarEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date selectedDate = new Date();
                WidgetInstanceSettings settings = SettingsManager.getInstance().getOrCreateWidgetSettings(CalendarActionsPopup.this, appWidgetId);
                if (settings.hasSelectedDay())
                    selectedDate = settings.getMonthCalendarSelectedDay();
                if (dueDateInMillis != null) {
                    selectedDate = new Date(dueDateInMillis);
                }
                // finish only marks the activity to close, so it is still a usable context for the
                // addEvent call that follows.
                finish();
                Utility.addEvent(CalendarActionsPopup.this, selectedDate);
            }
        });
    }
}

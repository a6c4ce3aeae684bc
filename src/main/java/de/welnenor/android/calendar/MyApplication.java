/*
 * Application entry point that wires the app into the shared core. It registers
 * AppConfigurationImpl, sets up crash reporting by mail, records whether dark mode is on and
 * obtains the core singletons so they exist from startup. On a configuration change it discards
 * cached widget settings and schedules a redraw of every widget.
 */
package de.welnenor.android.calendar;

import android.content.res.Configuration;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import de.welnenor.android.calendar.core.AppConfigurationProvider;
import de.welnenor.android.calendar.core.CalendarBroadcastReceiver;
import de.welnenor.android.calendar.core.contacts.ContactEventsAccessor;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.tasks.google.TaskManager;
import de.welnenor.android.calendar.core.utility.Utility;

import java.util.Collections;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;

public class MyApplication extends MultiDexApplication {
    CalendarBroadcastReceiver calendarBroadcastReceiver;
    ContactEventsAccessor contactEventAccessor;
    SettingsManager settingsManager;
    TaskManager taskManager;

    boolean isDarkMode;

    @Override
    public void onCreate() {
        // Installed first in onCreate, so anything later in startup that asks the provider gets
        // this app's configuration.
        AppConfigurationProvider.set(new AppConfigurationImpl());

        ACRA.init(this);

        // Set up ACRAs report sender configuration (mailto)
        // override default configuration
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder();
        builder.setBuildConfigClass(MailSenderConfigurationBuilder.class);
        // The mail plugin puts the report inline in the message rather than attaching a file, and
        // the subject and body both start with the localized app name.
        builder.setPluginConfigurations(Collections.singletonList(new MailSenderConfigurationBuilder()
                .withMailTo("crash-reports@mail.example")
                .withReportAsFile(false)
                .withReportFileName("Crash.txt")
                .withSubject(this.getString(de.welnenor.android.calendar.core.R.string.app_name) + " - Crash Report")
                .withBody(this.getString(de.welnenor.android.calendar.core.R.string.app_name) + " crashed. Share this error with us to improve the app.\n\n\n\n\n" +
                        "Crash Report:")
                .build()));

        ACRA.init(this);
        ACRA.init(this, builder, true);

        // Read once at startup and kept in this field.
        isDarkMode = Utility.isDarkMode(this);

        // Keeping the singletons in fields holds references for the life of the application
        // object. The contact and task singletons receive this application as their context.
        calendarBroadcastReceiver = CalendarBroadcastReceiver.getInstance();
        settingsManager = SettingsManager.getInstance();
        contactEventAccessor = ContactEventsAccessor.getInstance(this);
        taskManager = TaskManager.getInstance(this);
        // The superclass call comes only after all of this setup.
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // drop cached settings and redraw all widgets shortly after
        SettingsManager.getInstance().clearAllSettings();
        // A Handler made this way binds to the calling thread's looper, which is the main thread
        // for this callback. The update broadcast therefore runs there 1000 ms after the cached
        // settings were cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.broadcastUpdateAllWidgets(MyApplication.this, true);
            }
        }, 1000);
    }
}

/*
 * Lets the user switch event title replacement on or off, and create, edit and delete single
 * replace rules. All rules are kept in one stored text setting, with entries joined by blank lines
 * ("\n\n"). initSettings inflates the XML. loadSettings then parses the stored text into one
 * clickable row per rule, wires the add row to the dialog, and enables or disables rows to match
 * the switch. The dialog's buttons lead to onSettingChanged or removeTransformer, which rewrite
 * the stored text and mark the settings as changed. No list of rules is kept in memory, so every
 * change reparses the stored text.
 */
package de.welnenor.android.calendar.core.settings.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.Settings;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.utility.EventTransformer;
import de.welnenor.android.calendar.core.utility.ReplaceTransformer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventTransformerFragment extends BasePreferenceFragment {

    @Override
    public void loadSettings() {
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
        // malformed value leaves the feature off.
        boolean enabled = Boolean.valueOf(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventTransformerEnable, "false"));
        settingsHelper.checkbox("event_transformer_enabled", enabled);

        // Rows are added before enableSettings runs, so its loop enables or disables them as well.
        dynamicallyAddIndividualTransformersAsSettings();
        setupAddTransformerPreference();

        enableSettings(enabled);
    }

    @Override
    public void initSettings() {
        // The XML must be inflated before loadSettings, because every lookup there goes through
        // findPreference.
        addPreferencesFromResource(R.xml.event_transformer_settings);
        disableUnavailableFeaturesOfNotificationWidget();
        loadSettings();
    }

    @Override
    public void onSettingChanged(String id, Preference p, Object val, boolean reloadData) {

        // The dialog always passes the id "transform_create", so this branch goes by the
        // preference's key. The add row gets a new list row. An edit row (key "transform_edit")
        // only has its value appended, because its title was already changed.
        if(p.getKey().equals("transform_create") || p.getKey().equals("transform_edit")){
            List<EventTransformer> transformers = ReplaceTransformer.createReplaceTransformer(val.toString());
            // A value that parses to zero rules or to several rules is ignored: nothing is stored
            // and no row is added.
            if(transformers.size() == 1){
                // Trim strips the blank-line marker that removeTransformer leaves when no rule
                // remains. Stored "\n\n" trims to "", and appending rule R then gives "\n\nR".
                String value = SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventTransformerTitleReplace, "").trim();
                value = value + "\n\n" + val.toString(); // transformers are separated by "\n\n"
                SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventTransformerTitleReplace, value));

                if(p.getKey().equals("transform_create")) {
                    addPreferenceForTransformer(transformers.get(0));
                }

                setSettingsChanged(true);
            }


        }else if (p.getKey().equals("event_transformer_enabled")) {
            SettingsManager.getInstance().save(p.getContext(), appWidgetId, new SettingsManager.SimpleSetting(Settings.EventTransformerEnable, val.toString()));
            setSettingsChanged(true);
            // Rows follow the checkbox at once, not only on the next load.
            enableSettings(Boolean.valueOf(val.toString()));
        }
    }


    /**
     * Rows are appended to the group without removing any added earlier, one per rule parsed from
     * the stored text.
     */
    private void dynamicallyAddIndividualTransformersAsSettings() {
        String allTransformers =
                SettingsManager.getInstance(). loadSetting(context, appWidgetId, Settings.EventTransformerTitleReplace, "").trim();

        List<EventTransformer> transformers = ReplaceTransformer.createReplaceTransformer(allTransformers);
        for(EventTransformer transformer : transformers){
            addPreferenceForTransformer(transformer);
        }
    }

    private void setupAddTransformerPreference(){
        // Without an add row in the XML, the method returns and no click handler is set.
        final Preference p = findPreference("transform_create");
        if(p == null){
            return;
        }
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showNewTransformerDialog(p);
                return true;
            }
        });
    }

    protected void showNewTransformerDialog(Preference p) {
        showNewTransformerDialog(p, null);
    }

    protected void showNewTransformerDialog(final Preference p, final EventTransformer transformerToEdit) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The dialog body holds two fields: the text to find and its replacement.
        final View content = inflater.inflate(R.layout.preference_transformer, null);
        final EditText fromEdit = (EditText)content.findViewById(R.id.from);
        final EditText toEdit = (EditText)content.findViewById(R.id.to);
        // Only ReplaceTransformer rules are prefilled. Any other non-null transformer opens with
        // empty fields but still counts as an edit.
        if(transformerToEdit instanceof ReplaceTransformer) {
            ReplaceTransformer replaceTransformer = (ReplaceTransformer) transformerToEdit;
            fromEdit.setText(replaceTransformer.getFrom());
            toEdit.setText(replaceTransformer.getTo());
        }

        //focus edittext and open keyboard
        final Handler h = new Handler(Looper.getMainLooper());
        // Runs on the main looper 400 ms later. By then builder.show() below has run, so the field
        // can take focus and the soft keyboard can open.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                fromEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(fromEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 400); //adjust this value of you want to see keyboard before animation finished

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The empty listener only makes the button appear; AlertDialog closes itself on any button
        // press.
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final boolean isEdit = transformerToEdit != null;
        // Delete is offered only when editing. It rewrites the stored text without this rule and
        // drops this row from its parent group.
        if(isEdit) {
            builder.setNeutralButton(context.getString(R.string.transform_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeTransformer((ReplaceTransformer) transformerToEdit);
                    p.getParent().removePreference(p);
                }
            });
        }
        builder.setPositiveButton(context.getString(isEdit ? R.string.transform_add_edit : R.string.transform_add_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Line breaks are stripped so typed text cannot form the "\n\n" that separates
                // entries in the stored text.
                String from = fromEdit.getText().toString().replaceAll("\n", "");
                final String to = toEdit.getText().toString().replaceAll("\n", "");

                // A new rule needs a non-empty search text, but an edit passes even with an empty
                // one. In that case the old entry is removed, and the new one is stored only if
                // its value parses back to exactly one rule.
                if(isEdit || !from.isEmpty()) {
                    ReplaceTransformer transformer = new ReplaceTransformer(from, to);

                    transformer.toSettingValue();
                    if(isEdit) {
                        // The old entry is removed first, then the row is retitled and rebound to
                        // the new rule so the next click opens the edited values. onSettingChanged
                        // then appends the new entry at the end of the stored text.
                        removeExistingTransformerFromSetting((ReplaceTransformer) transformerToEdit);
                        p.setTitle(transformer.toString(context));
                        setEditClickHandlerForPreference(transformer, p);
                        transformer.toSettingValue();
                    }
                    onSettingChanged("transform_create", p, transformer.toSettingValue(), false);
                }

            }
        });
        builder.setView(content);
        builder.show();
    }

    private void removeExistingTransformerFromSetting(ReplaceTransformer transformer){
        removeTransformer(transformer);
    }


    /**
     * Rebuilds the stored text from every parsed rule that is not equal to the given one,
     * prefixing each with "\n\n". Equal duplicates are all dropped. For entries A, B, C and rule
     * B, the result is "\n\nA\n\nC".
     */
    private void removeTransformer(ReplaceTransformer transformer){
        String newValue = "";
        for(EventTransformer t : ReplaceTransformer.createReplaceTransformer(SettingsManager.getInstance().loadSetting(context, appWidgetId, Settings.EventTransformerTitleReplace, "").trim())){
            if(!transformer.equals(t)){ //this does not mean the *same instance* but it has the same values
                newValue += "\n\n" + t.toSettingValue();
            }
        }

        if(newValue.isEmpty()){
            newValue = "\n\n";// we must always pass at least the pseudo-separator
        }
        SettingsManager.getInstance().save(this.context, this.appWidgetId, new SettingsManager.SimpleSetting(Settings.EventTransformerTitleReplace, newValue));

        setSettingsChanged(true);

    }

    private void addPreferenceForTransformer(EventTransformer transformer){
        PreferenceGroup mainGroup = (PreferenceGroup) findPreference("transformer_settings");
        Preference preference = new Preference(mainGroup.getContext());
        // The order is the group's current count plus 9, so each new row sorts after rows added
        // before it. With 3 children in the group, the new row gets order 12.
        preference.setOrder(mainGroup.getPreferenceCount() + 9);
        // Every rule row shares this key. That is how onSettingChanged tells an edit from the add
        // row, and why enableSettings toggles these rows.
        preference.setKey("transform_edit");
        preference.setTitle(transformer.toString(context));
        preference.setSummary(R.string.transform_definition_summary);
        setEditClickHandlerForPreference(transformer, preference); //editable
        mainGroup.addPreference(preference);
    }

    private void setEditClickHandlerForPreference(final EventTransformer transformer, final Preference p){
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showNewTransformerDialog(p, transformer);
                return false;
            }
        });
    }


    @Override
    public void onSaveInstanceState( Bundle outState ) {
    }

    /**
     * The master checkbox and the hint stay usable in both states, so the feature can always be
     * switched back on.
     */
    private void enableSettings(boolean enableAll){
        Set<String> allowedNoDisable = new HashSet<String>();
        allowedNoDisable.add("event_transformer_enabled");
        allowedNoDisable.add("filter_hint");

        configureSettingsThatWereDynamicallyAdded(enableAll, allowedNoDisable);
    }

    /**
     * Only direct children of the group are visited; preferences nested inside a child group are
     * not reached by this loop.
     */
    private void configureSettingsThatWereDynamicallyAdded(boolean enableAll, Set<String> allowedNoDisable){
        PreferenceGroup mainGroup = (PreferenceGroup) findPreference("transformer_settings");
        if(mainGroup != null) {
            for (int i = 0; i < mainGroup.getPreferenceCount(); i++) {
                Preference preference = mainGroup.getPreference(i);
                if (!allowedNoDisable.contains(preference.getKey())) {
                    preference.setEnabled(enableAll);
                }
            }
        }

    }
}

/*
 * Builds and shows a dialog of frequently asked questions, with each question in a bold, darker
 * style and each answer in a lighter, regular style. show() first sets up both styles through
 * initStyle. It then adds three question and answer pairs from string resources to the
 * spannableString field through someQuestion, and passes the combined text to an AlertDialog. The
 * field is only ever appended to, so calling show() again on the same instance adds the three
 * pairs a second time.
 */
package de.welnenor.android.calendar.core.faq;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import de.welnenor.android.calendar.core.R;
import de.welnenor.android.calendar.core.settings.SettingsManager;
import de.welnenor.android.calendar.core.settings.identifier.GeneralLayoutElements;

public class FrequentlyAskedQuestions {
    Context context;
    /**
     * Style for question text, assigned in initStyle and null until show() has run.
     */
    SettingsManager.LayoutElementSettings question;
    /**
     * Style for answer text, set up alongside question.
     */
    SettingsManager.LayoutElementSettings newFeature;
    /**
     * Accumulated dialog message; it starts empty and grows with each someQuestion call.
     */
    SpannableString spannableString = new SpannableString("");

    public FrequentlyAskedQuestions(Context context) {this.context = context;}

    /**
     * Both styles start from the empty settings SettingsManager creates for
     * GeneralLayoutElements.BadgeNow, then get their own font values in initStyle.
     */
    private SettingsManager.LayoutElementSettings createEmptySettings() {
        return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
    }

    /**
     * Must run before someQuestion, which calls apply on both style fields.
     */
    private void initStyle() {
        question = createEmptySettings();
        question.setFontSize(17);
        question.setFontColor(Color.rgb(55, 55, 55));
        question.setBold(true);
        newFeature = createEmptySettings();
        newFeature.setFontSize(17);
        newFeature.setFontColor(Color.rgb(88, 88, 88));
        newFeature.setBold(false);
    }

    /**
     * The int parameters are string resource ids. The parameter named question hides the style
     * field, so the style is reached as this.question. Each answer becomes "\n" + text + "\n\n",
     * so every pair ends with a blank line before the next question.
     */
    private void someQuestion(int question, int questionAnswer) {
        SpannableString tmpString = new SpannableString(context.getString(question));
        SpannableString tmpAnswer = new SpannableString("\n" + context.getString(questionAnswer) + "\n\n");
        this.question.apply(tmpString);
        newFeature.apply(tmpAnswer);
        // TextUtils.concat keeps the spans of each piece, so earlier pairs keep their styling as
        // new ones are appended.
        spannableString = new SpannableString(TextUtils.concat(spannableString, tmpString, tmpAnswer));
    }


    public void show() {
        initStyle();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        someQuestion(R.string.faq_question_no_update, R.string.faq_question_no_update_answer);
        someQuestion(R.string.faq_question_backup_files, R.string.faq_question_backup_files_answer);
        someQuestion(R.string.faq_question_rename_backup_files, R.string.faq_question_rename_backup_files_answer);

        dialog.setTitle(context.getString(R.string.general_faq));
        // Tapping the close button also dismisses the dialog, as AlertDialog buttons do by
        // default.
        dialog.setMessage(spannableString).setPositiveButton(context.getString(R.string.general_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }
}

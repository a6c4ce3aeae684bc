/*
 * Shows a dialog listing three question-and-answer pairs from string resources. show() must call
 * initStyle first, because someQuestion applies the question and newFeature styles. Each
 * someQuestion call appends a styled question and its answer to the spannableString field. That
 * field is never reset, so a second show() on the same instance repeats the earlier entries. The
 * close button and dismiss listener add nothing beyond the dialog's default closing.
 */
package de.welnenor.android.agenda.Faq;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;

import de.welnenor.android.agenda.R;
import de.welnenor.android.agenda.Settings.GeneralLayoutElements;
import de.welnenor.android.agenda.SettingsManager;

public class FrequentlyAskedQuestions {

	Context	context;
	SettingsManager.LayoutElementSettings	question;
	SettingsManager.LayoutElementSettings	newFeature;
	SpannableString spannableString = new SpannableString("");

	public FrequentlyAskedQuestions(Context context) {
		super();
		this.context = context;
	}

	private SettingsManager.LayoutElementSettings createEmptySettings() {
		// Starts from the empty settings of the BadgeNow element, and initStyle then overrides
		// font size, color and boldness.
		return SettingsManager.createEmptySettings(GeneralLayoutElements.BadgeNow);
	}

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

	private void someQuestion(int stringResQuestion, int stringResAnswer) {
		// The leading newline puts the answer on the line below its question, and the two trailing
		// newlines leave a blank line before the next entry.
		SpannableString newFeatureDone = new SpannableString("\n" + context.getString(stringResAnswer) + "\n\n");
		SpannableString questionFeature = new SpannableString( context.getString(stringResQuestion) );

		question.apply(questionFeature);
		newFeature.apply(newFeatureDone);

		// TextUtils.concat keeps the spans applied to each piece, so the bold question styling
		// survives the merge.
		spannableString = new SpannableString(TextUtils.concat(spannableString, questionFeature, newFeatureDone));
	}

	public void show() {
		initStyle();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		someQuestion(R.string.faq_question_no_update, R.string.faq_question_no_update_answer);
		someQuestion(R.string.faq_question_backup_files, R.string.faq_question_backup_files_answer);
		someQuestion(R.string.faq_question_rename_backup_files, R.string.faq_question_rename_backup_files_answer);

		builder.setTitle(context.getString(R.string.general_faq));
		builder.setMessage(spannableString).setPositiveButton(context.getString(R.string.general_close), new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
				}
		});

		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		builder.show();

	}
}

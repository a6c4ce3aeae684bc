/*
 * Opens the promotion screen for the adapter's widget and waits for a result. Because of
 * REQUEST_PURCHASE, ThemesExplorerActivity can tell this result apart in its result callback.
 */
package de.welnenor.android.calendar.core.themes;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.core.activities.ThemesExplorerActivity;
import de.welnenor.android.calendar.core.promotion.PromotionActivity;

class PurchaseClickListener implements View.OnClickListener {



	final RecyclerViewAdapter adapter;

	PurchaseClickListener(RecyclerViewAdapter adapter) {
		this.adapter=adapter;
	}

	@Override
	public void onClick(View view) {
		Intent intent=new Intent(adapter.context, PromotionActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, adapter.appWidgetId);
		// startActivityForResult is available here because the adapter's context field is an
		// Activity.
		adapter.context.startActivityForResult(intent, ThemesExplorerActivity.REQUEST_PURCHASE);
	}

}

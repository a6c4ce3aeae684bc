/*
 * Opens the promotion screen for the adapter's widget when the purchase control is tapped.
 */
package de.welnenor.android.calendar.Themes;

import android.content.Intent;
import android.view.View;

import de.welnenor.android.calendar.PromotionActivity;

class PurchaseOnClickListener implements View.OnClickListener {
    final RecyclerViewAdapter adapter;

    PurchaseOnClickListener(RecyclerViewAdapter v) {
        this.adapter = v;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.context, PromotionActivity.class);
        intent.putExtra("appWidgetId", adapter.appWidgetId);
        // Started for a result with REQUEST_PURCHASE, so the themes explorer activity can react
        // when the promotion screen returns.
        adapter.context.startActivityForResult(intent, ThemesExplorerActivity.REQUEST_PURCHASE);
    }


}

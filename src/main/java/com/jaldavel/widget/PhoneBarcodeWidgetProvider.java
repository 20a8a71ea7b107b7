/*
 * Builds and drives a home-screen widget that lists phone-barcode carriers. onUpdate gives each
 * widget instance a list backed by PhoneBarcodeWidgetService, an empty-state message and a
 * broadcast template for item clicks. onReceive turns such a click broadcast back into a Card and
 * opens CarrierDetailActivity. In the Taiwan locale, tapping the empty message opens
 * AddCarrierActivity with a preset phone-barcode Card.
 */
package com.jaldavel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.jaldavel.android.R;
import com.jaldavel.einvoice.AddCarrierActivity;
import com.jaldavel.einvoice.CarrierDetailActivity;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.Card;
import unnamed.PaymentSubcategory;
import unnamed.DatabaseManager;

public class PhoneBarcodeWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Item clicks arrive here as this action; any other action goes only to the superclass.
		if ("com.jaldavel.widget.VIEW_CARRIER_ACTION".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			Card carrier = (Card) AppUtils.deserialize(bundle.getByteArray("com.jaldavel.widget.EXTRA_BYTE_ARRAY_CARRIER"));
			Intent activityIntent = new Intent(context, CarrierDetailActivity.class);
			activityIntent.putExtra("EXTRA_SERIALIZABLE_CARRIER", carrier);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Putting the intent's own URI into its data makes it distinct per carrier, because
			// Intent comparison ignores extras.
			activityIntent.setData(Uri.parse(activityIntent.toUri(Intent.URI_INTENT_SCHEME)));
			context.startActivity(activityIntent);
		}
		// The superclass routes the standard widget broadcasts, such as the update broadcast, to
		// onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {

			Intent intent = new Intent(context, PhoneBarcodeWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Each widget id gets a distinct service intent; without this, all instances could
			// share one adapter binding.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_phone_barcode);
			views.setRemoteAdapter(R.id.widget_phone_barcode_lv, intent);
			views.setEmptyView(R.id.widget_phone_barcode_lv, R.id.widget_phone_barcode_empty_tv);
			views.setTextViewText(R.id.widget_phone_barcode_empty_tv, context.getString(R.string.widget_phone_barcode_empty_msg));

			// The add-carrier shortcut is wired only when the default locale equals Locale.TAIWAN
			// (zh_TW).
			if (Locale.getDefault().equals(Locale.TAIWAN)) {

				Intent addCarrierIntent = new Intent(context, AddCarrierActivity.class);
				DatabaseManager einvoiceManager = DatabaseManager.getInstance();
				// This is called before the category and subcategory lookups below, so those
				// lookups run after it.
				einvoiceManager.ensureEinvoiceCategory();
				addCarrierIntent.putExtra("EXTRA_SERIALIZABLE_CARRIER",
						new Card("", "", "", PaymentSubcategory.PHONE_BAR_CODE, 0, true, 7, einvoiceManager.getCategoryByHashKey("CATEGORY_EINVOICE"),
								einvoiceManager.getSubcategoryByHashKey(PaymentSubcategory.PHONE_BAR_CODE.getKey()), einvoiceManager.getAllPayments().getItem(0)));
				addCarrierIntent.setData(Uri.parse(addCarrierIntent.toUri(Intent.URI_INTENT_SCHEME)));
				views.setOnClickPendingIntent(R.id.widget_phone_barcode_empty_tv, PendingIntent.getActivity(context, 0, addCarrierIntent, PendingIntent.FLAG_IMMUTABLE));
			}

			Intent broadcastIntent = new Intent(context, PhoneBarcodeWidgetProvider.class);
			broadcastIntent.setAction("com.jaldavel.widget.VIEW_CARRIER_ACTION");
			broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The template must be mutable so that each list item's fill-in intent can add its
			// extras when clicked.
			PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			views.setPendingIntentTemplate(R.id.widget_phone_barcode_lv, pendingIntentTemplate);
			// This asks the list's factory to reload its data on every update.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_phone_barcode_lv);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}

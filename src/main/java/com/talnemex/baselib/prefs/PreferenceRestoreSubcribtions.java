/*
 * Offers a yes/no confirmation that, when accepted, asks for subscriptions to be restored by
 * broadcasting a purchase-start intent. The intent passed in through setIntent acts as a template.
 * On confirmation a copy of it is tagged with the product id "restore_subscriptions" and sent
 * inside an IF_START_PURCHASE broadcast through the application instance.
 */
package com.talnemex.baselib.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

public class PreferenceRestoreSubcribtions extends DialogPreference {
	private Dialog mDialog;
	/**
	 * Set only through setIntent, and copied by requestRestoreSubscriptions, so it has to be set
	 * before the user confirms.
	 */
	private Intent mIntent; 
	
	public static final String IF_START_PURCHASE = "com.talnemex.tv.intent_purchase";
	public static final String INTENT_PURCHASE_ID = "productId";
	public static final String INTENT_PURCHASE_INTENT = "productIntent";
	public static final String INTENT_PURCHASE_URL = "purchaseUrl";

	public PreferenceRestoreSubcribtions(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PreferenceRestoreSubcribtions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(R.string.app_name).setMessage(R.string.restore_subscriptions)
				.setPositiveButton(R.string.yes, new OnConfirmClickListener())
				.setNegativeButton(R.string.no, null);
		mDialog = builder.create();

	}

	@Override
	public void setIntent(Intent intent) {
		// Kept in this field only; the base Preference setIntent is not called.
		mIntent = intent;
		
	}

	@Override
	protected void showDialog(Bundle state) {
		mDialog.show();

	}

	private void requestRestoreSubscriptions() {
		// The copy keeps the extra added below off the stored template, so each confirmation
		// starts from the same intent.
		Intent intPurchase = new Intent(mIntent);
		intPurchase.putExtra(INTENT_PURCHASE_ID, "restore_subscriptions");
		Intent startPurchase = new Intent(IF_START_PURCHASE);
		startPurchase.putExtra(INTENT_PURCHASE_INTENT, intPurchase);
		// Sent as an ordinary broadcast through the application instance, not through a local
		// broadcast manager.
		ApplicationBase.getInstance().sendBroadcast(startPurchase);
	}

	
	private class OnConfirmClickListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			requestRestoreSubscriptions();
		}
	}
}

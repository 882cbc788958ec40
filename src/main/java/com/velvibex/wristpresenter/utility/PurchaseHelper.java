/*
 * Tracks whether the unlimited_slides in-app item is owned and launches its purchase. Ownership is
 * cached in two static flags. Until an inventory query succeeds, the check answers from the
 * persisted setting while a query runs asynchronously. A successful query or purchase fills the
 * cache, and the purchase flow also sends analytics events when the dialog is shown and when a
 * purchase succeeds.
 */
package com.velvibex.wristpresenter.utility;

import android.app.Activity;
import android.util.Log;

import com.velvibex.wristpresenter.WristPresenterApp;
import com.velvibex.wristpresenter.WristPresenterSettings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.UUID;

public class PurchaseHelper {
	
	private static final String UNLIMITED_SLIDES = "unlimited_slides";
	
	/**
	 * Once this is true, later checks return the cached value without querying billing again.
	 */
	private static boolean unlimitedSlidesChecked = false;
	private static boolean unlimitedSlides = false;
	
	public static boolean unlimitedSlidesPurchased() {
		if (unlimitedSlidesChecked) {
			return unlimitedSlides;
		}
		IabHelper mHelper = WristPresenterApp.getIabHelper();
		// When the billing helper is missing or not set up, false is returned without consulting
		// the persisted setting.
		if (mHelper == null || !mHelper.mSetupDone) {
			return false;
		}
		
		// The query finishes later, so this call returns the stored setting, which may still hold
		// the answer from an earlier query.
		mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {
				// A failed query leaves the checked flag false, so the next call queries again.
				if (!result.isFailure()) {
					unlimitedSlides = inventory.hasPurchase(UNLIMITED_SLIDES);
					WristPresenterSettings.setUnlimitedSlides(unlimitedSlides);
					unlimitedSlidesChecked = true;
				}
			}
			
		});
		return WristPresenterSettings.unlimitedSlides();
	}
	
	public static void purchaseUnlimitedSlides(final Activity activity) {
		logPurchaseShown(activity);
		// A fresh random payload is made for each launch, and a purchase counts as valid only if
		// it echoes this payload back.
		final UUID payload = UUID.randomUUID();
		IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// Response 7: item already owned
				if (result.getResponse() == 7 || isValidPurchase(info)) {
					logPurchaseSuccessful(activity);
					handlePurchase();
				}
				else if (result.isFailure()) {
			        Log.d("Unlimited slides purchase", "Error purchasing: " + result);
			    }
			}
			
			/** Verifies the SKU and developer payload of a purchase. */
		    private boolean isValidPurchase(Purchase info) {
		        return (info != null) 
		        		&& info.getSku().equals(UNLIMITED_SLIDES)
		        		&& info.getDeveloperPayload().equals(payload.toString());
		    }
		};
		IabHelper mHelper = WristPresenterApp.getIabHelper();
		mHelper.flagEndAsync();
		mHelper.launchPurchaseFlow(activity, UNLIMITED_SLIDES, 10001, listener, payload.toString());
	}
	
	/**
	 * Record the number of times the purchase dialog is shown.
	 * @param activity The activity in which to record.
	 */
	private static void logPurchaseShown(Activity activity) {
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		easyTracker.send(MapBuilder
				.createEvent("Unlimited slides purchase", "dialog shown", "count", 1L)
				.build());
	}
	
	/**
	 * Record the number of times the purchase is successful.
	 * @param activity The activity in which to record.
	 */
	private static void logPurchaseSuccessful(Activity activity) {
		EasyTracker easyTracker = EasyTracker.getInstance(activity);
		easyTracker.send(MapBuilder
				.createEvent("Unlimited slides purchase", "successful", "count", 1L)
				.build());
	}
	
	private static void handlePurchase() {
		// Unlocked!
		unlimitedSlidesChecked = true;
		unlimitedSlides = true;
	}
}

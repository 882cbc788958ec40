/*
 * Checks app-wide pieces in isolation under Robolectric: the services the app starts with, and
 * database records found by Drive id. It also covers the purchase flow's paid state, telling a tap
 * from a drag on TapAwareFrameLayout, and orientation locking. Each test builds what it needs
 * itself, and shared billing state is restored in finally.
 */
package com.velvibex.wristpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;

import com.velvibex.wristpresenter.components.TapAwareFrameLayout;
import com.velvibex.wristpresenter.data.Presentation;
import com.velvibex.wristpresenter.data.PresentationDao;
import com.velvibex.wristpresenter.utility.IabHelper;
import com.velvibex.wristpresenter.utility.PurchaseHelper;
import com.velvibex.wristpresenter.utility.ScreenOrientation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AppTest extends StandInTestCase {

    @Test
    public void appStartsWithItsServices() {
        assertNotNull(WristPresenterApp.getRequestQueue());
        assertNotNull(WristPresenterApp.getImageLoader());
        assertTrue(WristPresenterApp.isIabSetupComplete());
        // The version is expected to read "1.0" in the test build.
        assertEquals("1.0", WristPresenterApp.getCurrentVersion());
    }

    @Test
    public void daoSessionKeepsRecordsByDriveId() {
        PresentationDao dao = WristPresenterApp.getDaoSession().getPresentationDao();
        // A null id lets the DAO assign the key. The last argument is the slide count read back
        // below.
        dao.insert(new Presentation(null, ACCOUNT, "drive-id", "Holiday", "Mar 01, 2014 3:30 PM", 2));

        // A second DAO from the session shows that the record is found by query, not by holding
        // the first object.
        PresentationDao reopened = WristPresenterApp.getDaoSession().getPresentationDao();
        Presentation found = reopened.queryBuilder().where(PresentationDao.Properties.GoogleDriveId.eq("drive-id")).unique();
        assertEquals("Holiday", found.getTitle());
        assertEquals(2, found.getSlideCount().intValue());
        reopened.delete(found);
        // unique() returns null when no row matches, which shows the delete took effect.
        assertNull(reopened.queryBuilder().where(PresentationDao.Properties.GoogleDriveId.eq("drive-id")).unique());
    }

    @Test
    public void unlimitedSlidesStayUnpaidUntilAPurchaseSucceeds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(PurchaseHelper.unlimitedSlidesPurchased());
        PurchaseHelper.purchaseUnlimitedSlides(activity);
        // With billing answering "cancelled" by default, starting a purchase must not mark
        // anything paid.
        assertFalse(PurchaseHelper.unlimitedSlidesPurchased());

        IabHelper.answerPurchasesWith(IabHelper.BILLING_RESPONSE_RESULT_OK);
        try {
            PurchaseHelper.purchaseUnlimitedSlides(activity);
        } finally {
            // Resetting in finally keeps the OK answer from leaking into later tests, even if the
            // purchase throws.
            IabHelper.answerPurchasesWith(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        assertTrue(PurchaseHelper.unlimitedSlidesPurchased());
    }

    @Test
    public void aTapClicksTheLayoutAndADragDoesNot() {
        TapAwareFrameLayout layout = new TapAwareFrameLayout(RuntimeEnvironment.getApplication());
        final List<View> clicks = new ArrayList<View>();
        layout.setOnClickListener(view -> clicks.add(view));

        touch(layout, MotionEvent.ACTION_DOWN, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 15);
        touch(layout, MotionEvent.ACTION_UP, 15);
        // A 5-pixel move between down and up still counts as a tap, so one click is recorded.
        assertEquals(1, clicks.size());

        touch(layout, MotionEvent.ACTION_DOWN, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 100);
        touch(layout, MotionEvent.ACTION_UP, 100);
        // A 90-pixel move counts as a drag, so the count stays at 1.
        assertEquals(1, clicks.size());
    }

    private static void touch(TapAwareFrameLayout layout, int action, float y) {
        // The arguments are downTime, eventTime, action, x, y and metaState. x stays at 10, so
        // only the vertical distance varies.
        layout.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void screenOrientationLocksToTheCurrentOrientationAndUnlocks() {
        // The qualifier must be set before the activity is built so that it starts in landscape.
        RuntimeEnvironment.setQualifiers("land");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenOrientation.lock(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ScreenOrientation.unlock(activity);
        // Unlocking hands orientation back to the system with UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}

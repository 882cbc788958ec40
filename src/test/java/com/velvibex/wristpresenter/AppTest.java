package com.velvibex.wristpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvibex.wristpresenter.data.Presentation;
import com.velvibex.wristpresenter.data.PresentationDao;

import org.junit.Test;

public class AppTest extends StandInTestCase {

    @Test
    public void appStartsWithItsServices() {
        assertNotNull(WristPresenterApp.getRequestQueue());
        assertNotNull(WristPresenterApp.getImageLoader());
        assertTrue(WristPresenterApp.isIabSetupComplete());
        assertEquals("1.0", WristPresenterApp.getCurrentVersion());
    }

    @Test
    public void daoSessionKeepsRecordsByDriveId() {
        PresentationDao dao = WristPresenterApp.getDaoSession().getPresentationDao();
        dao.insert(new Presentation(null, ACCOUNT, "drive-id", "Holiday", "Mar 01, 2014 3:30 PM", 2));

        PresentationDao reopened = WristPresenterApp.getDaoSession().getPresentationDao();
        Presentation found = reopened.queryBuilder().where(PresentationDao.Properties.GoogleDriveId.eq("drive-id")).unique();
        assertEquals("Holiday", found.getTitle());
        assertEquals(2, found.getSlideCount().intValue());
        reopened.delete(found);
        assertNull(reopened.queryBuilder().where(PresentationDao.Properties.GoogleDriveId.eq("drive-id")).unique());
    }
}

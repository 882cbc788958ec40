/*
 * Runs Drive-backed features against files placed with put, checking what they download, record
 * and report. Covered features are: counting a deck's slides, storage that cannot hold downloads,
 * the tutorial deck, the image folder, and image and PDF downloads that depend on changes. Also
 * covered are the app-server JSON request and thumbnail caching. Background work is awaited with
 * waitFor, and bus events are gathered in readyFiles while the test is registered.
 */
package com.velvibex.wristpresenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.api.services.drive.model.File;
import com.squareup.otto.Subscribe;
import com.velvibex.wristpresenter.api.GooglePresentation;
import com.velvibex.wristpresenter.api.ImagePresentation;
import com.velvibex.wristpresenter.api.ImagePresentationsFolder;
import com.velvibex.wristpresenter.api.LocalPdfPresentation;
import com.velvibex.wristpresenter.api.PdfPresentation;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.api.PresentationReadyEvent;
import com.velvibex.wristpresenter.api.WatchAppResponse;
import com.velvibex.wristpresenter.api.WristPresenterRequestManager;
import com.velvibex.wristpresenter.bus.BusProvider;
import com.velvibex.wristpresenter.cache.BitmapCache;
import com.velvibex.wristpresenter.data.PresentationDao;
import com.velvibex.wristpresenter.utility.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DriveJobsTest extends StandInTestCase {
    /**
     * Collects each file delivered by PresentationReadyEvent, in order. A null entry stands for a
     * presentation that could not be made ready.
     */
    private final List<java.io.File> readyFiles = new ArrayList<java.io.File>();

    @Subscribe
    public void onPresentationReady(PresentationReadyEvent event) {
        // Otto calls this only while the test is registered on the bus, as in the PDF test.
        readyFiles.add(event.getFile());
    }

    private File driveFile(String title) throws Exception {
        // Takes the first match by title. If nothing matches, get(0) throws, which fails the test.
        return WristPresenterApp.getDriveService().files().list()
                .setQ(String.format("title = '%s' and trashed = false", title)).execute().getItems().get(0);
    }

    @Test
    public void googleDeckCountsTheSlidesOfItsExportOnce() throws Exception {
        java.io.File pptx = put("deck.pptx", pptx(3), 0);
        GooglePresentation deck = new GooglePresentation(driveFile("deck"));
        // Both decks are built while the export exists. Deleting it afterwards makes the first
        // count for missing fail.
        GooglePresentation missing = new GooglePresentation(driveFile("deck"));
        pptx.delete();

        // With no export, the count is -1.
        assertEquals(-1, missing.getSlideCount().intValue());
        put("deck.pptx", pptx(3), 0);
        // After the export is restored, counting succeeds with its 3 slides.
        assertEquals(3, missing.getSlideCount().intValue());
        pptx.delete();
        // Deleting the export again still gives 3. The count is made once and then reused.
        assertEquals(3, missing.getSlideCount().intValue());

        String token = "access_token=" + WristPresenterApp.getAccessToken();
        // The slide URL carries the token as its query, placed before the slide anchor. The
        // thumbnail URL already has a query, so the token follows with &.
        assertTrue(deck.getSlideUrl(2).endsWith("?" + token + "#slide=2"));
        assertTrue(deck.getThumbnailUrl().endsWith("&" + token));
    }

    @Test
    public void storageThatCannotHoldDownloadsLeavesNothingDownloaded() throws Exception {
        put("deck.pptx", pptx(3), 0);
        GooglePresentation deck = new GooglePresentation(driveFile("deck"));
        java.io.File storage = new java.io.File(Environment.getExternalStorageDirectory(), "Download/WristPresenter");
        storage.getParentFile().mkdirs();
        // A plain file now sits where the download directory belongs, so that directory cannot be
        // created.
        storage.createNewFile();
        com.velvibex.wristpresenter.data.Presentation record =
                new com.velvibex.wristpresenter.data.Presentation(null, ACCOUNT, "id", "Holiday", "", 1);
        record.prepare();

        // Even with the export present, the count fails once nothing can be downloaded. No local
        // PDFs are listed, and the record accepts no slide number.
        assertEquals(-1, deck.getSlideCount().intValue());
        assertTrue(LocalPdfPresentation.loadAll().isEmpty());
        assertFalse(record.isValidSlideNumber(1));
    }

    @Test
    public void tutorialDeckComesFromTheStringResources() throws Exception {
        put("tutorial.pptx", pptx(2), 0);
        GooglePresentation tutorial = GooglePresentation.getTutorialPresentation(RuntimeEnvironment.getApplication());

        assertEquals("Welcome to WristPresenter", tutorial.getTitle());
        // The tutorial's URL comes from resources and points at the local server, with the token
        // appended.
        assertTrue(tutorial.getSlideUrl(1).startsWith("http://localhost:8089/tutorial.html?access_token="));
        assertEquals(2, tutorial.getSlideCount().intValue());
    }

    @Test
    public void imagePresentationsFolderIsCreatedThenListsNonEmptySubfolders() throws Exception {
        ImagePresentationsFolder folder = new ImagePresentationsFolder(RuntimeEnvironment.getApplication());
        folder.fetchFolder();
        // No folder exists yet, so enabled() is false until create() makes one.
        assertFalse(folder.enabled());
        folder.create();
        assertTrue(new java.io.File(drive.getRoot(), "WristPresenter").isDirectory());

        put("WristPresenter/Holiday/b.png", png(2), 0);
        // b.png is placed before a.png. Slide 1 still maps to a.png below, so slides follow file
        // names, not the order they were added.
        put("WristPresenter/Holiday/a.png", png(1), 0);
        // An empty subfolder is skipped, which leaves exactly one presentation.
        new java.io.File(drive.getRoot(), "WristPresenter/Empty").mkdir();
        folder = new ImagePresentationsFolder(RuntimeEnvironment.getApplication());
        folder.fetchFolder();
        List<Presentable> presentations = folder.getPresentations();

        assertEquals(1, presentations.size());
        ImagePresentation holiday = (ImagePresentation) presentations.get(0);
        assertEquals("Holiday", holiday.getTitle());
        assertEquals(driveFile("a.png").getDownloadUrl() + "&access_token=" + WristPresenterApp.getAccessToken(),
                holiday.getSlideUrl(1));
    }

    private ImagePresentation preparedHoliday() throws Exception {
        // A fresh folder is fetched each time, so the listing matches the files as they are now.
        ImagePresentationsFolder folder = new ImagePresentationsFolder(RuntimeEnvironment.getApplication());
        folder.fetchFolder();
        ImagePresentation holiday = (ImagePresentation) folder.getPresentations().get(0);
        holiday.prepare();
        return holiday;
    }

    @Test
    public void imagePresentationIsDownloadedAgainOnlyWhenItsFolderChanges() throws Exception {
        // The two images get distinct, known modification times before the first preparation.
        put("WristPresenter/Holiday/a.png", png(1), 1000000000000L);
        put("WristPresenter/Holiday/b.png", png(2), 1100000000000L);
        final PresentationDao dao = WristPresenterApp.getDaoSession().getPresentationDao();
        ImagePresentation holiday = preparedHoliday();
        // The record is written in the background, so the test waits for it.
        waitFor(() -> dao.count() == 1);
        java.io.File local = new java.io.File(Environment.getExternalStorageDirectory(), "Download/WristPresenter/" + holiday.getId());
        assertArrayEquals(png(1), Files.readAllBytes(new java.io.File(local, "slide1.png").toPath()));
        assertArrayEquals(png(2), Files.readAllBytes(new java.io.File(local, "slide2.png").toPath()));

        // Setting the time to 0 marks the local copy. A new download would overwrite the file and
        // change the time.
        new java.io.File(local, "slide2.png").setLastModified(0);
        ImagePresentation unchanged = preparedHoliday();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        unchanged.loadSlide(webView, 2);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("file://" + local + "/slide2.png"));
        // The slide is loaded from the local copy, and that copy's time stays 0, so preparing an
        // unchanged folder downloads nothing.
        assertEquals(0, new java.io.File(local, "slide2.png").lastModified());

        // Removing a.png changes the folder, so the next preparation downloads again. It removes
        // slide2.png, sets the count to 1, and puts b.png in slide 1.
        new java.io.File(drive.getRoot(), "WristPresenter/Holiday/a.png").delete();
        preparedHoliday();
        waitFor(() -> !new java.io.File(local, "slide2.png").exists());
        waitFor(() -> WristPresenterApp.getDaoSession().getPresentationDao().loadAll().get(0).getSlideCount() == 1);
        // The same record is updated; no second one is added.
        assertEquals(1, dao.count());
        assertArrayEquals(png(2), Files.readAllBytes(new java.io.File(local, "slide1.png").toPath()));
    }

    @Test
    public void imageSlidesThatFailToDownloadLoadFromDriveAndAreNotRecorded() throws Exception {
        put("WristPresenter/Holiday/a.png", png(1), 0);
        put("WristPresenter/Holiday/b.png", png(2), 0);
        // AsyncTasks now run on the calling thread, so their work completes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImagePresentationsFolder folder = new ImagePresentationsFolder(RuntimeEnvironment.getApplication());
        folder.fetchFolder();
        ImagePresentation holiday = (ImagePresentation) folder.getPresentations().get(0);
        // a.png is deleted after the listing, so its slide is still listed but its download fails.
        new java.io.File(drive.getRoot(), "WristPresenter/Holiday/a.png").delete();

        // Only b.png downloads, so one file comes back.
        assertEquals(1, FileUtils.downloadImagePresentation(holiday).size());
        holiday.prepare();
        // Idling the main looper runs the results that the background steps posted.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        holiday.loadSlide(webView, 1);
        holiday.loadSlide(webView, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // A partial download leaves no record.
        assertEquals(0, WristPresenterApp.getDaoSession().getPresentationDao().count());
        // The last slide shown embeds b.png's bytes as Base64 fetched from Drive, rather than a
        // path to a local file.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(Base64.encodeToString(png(2), Base64.DEFAULT)));
    }

    @Test
    public void pdfIsDownloadedOnlyWhileDrivesCopyIsNewer() throws Exception {
        // The high modification time makes Drive's copy newer than any local one at first.
        java.io.File remote = put("talk.pdf", PDF, 1000000000000L);
        File file = driveFile("talk.pdf");
        java.io.File gone = put("gone.pdf", PDF, 0);
        File goneFile = driveFile("gone.pdf");
        // Only gone.pdf's Drive entry remains. Its content is deleted, so preparing it cannot
        // succeed.
        gone.delete();
        BusProvider.getInstance().register(this);
        try {
            new PdfPresentation(file).prepare();
            // The first preparation downloads the PDF and delivers the file.
            waitFor(() -> readyFiles.size() == 1);
            remote.delete();
            // The Drive content is now gone, yet a second file is still delivered. Since the local
            // copy is not older, nothing is downloaded.
            new PdfPresentation(file).prepare();
            new PdfPresentation(goneFile).prepare();
            waitFor(() -> readyFiles.size() == 3);
        } finally {
            // Unregistering in finally keeps this test instance from receiving events posted by
            // later tests.
            BusProvider.getInstance().unregister(this);
        }

        assertEquals(readyFiles.get(0), readyFiles.get(1));
        // The preparation that failed delivered a null file.
        assertNull(readyFiles.get(2));
        assertArrayEquals(PDF, Files.readAllBytes(readyFiles.get(1).toPath()));
        List<Presentable> local = LocalPdfPresentation.loadAll();
        assertEquals(1, local.size());
        assertEquals("talk", local.get(0).getTitle());
        // The downloaded PDF is listed locally under its title, and its thumbnail is a file on
        // disk.
        assertTrue(new java.io.File(local.get(0).getThumbnailUrl()).isFile());
    }

    @Test
    public void watchAppRequestReadsTheAppServersJson() throws Exception {
        put("watchapp.json", ("{\"watchapp\": {\"url\": \"http://example.com/app.pbw\", \"version\": \"1.2\","
                + " \"build\": \"42\", \"release_notes\": \"Faster\", \"date\": \"2014-03-01\"}}").getBytes(), 0);
        final List<Object> answers = new ArrayList<Object>();
        WristPresenterApp.getRequestQueue().add(WristPresenterRequestManager.getWatchAppRequest(
                error -> answers.add(error), response -> answers.add(response)));
        waitFor(() -> answers.size() == 1);
        WatchAppResponse.WatchApp watchApp = ((WatchAppResponse) answers.get(0)).getWatchApp();
        assertEquals("http://example.com/app.pbw", watchApp.getUrl());
        assertEquals("1.2", watchApp.getVersion());
        // The JSON gives build as the string "42", which the response exposes as the int 42.
        assertEquals(42, watchApp.getBuild());
        assertEquals("Faster", watchApp.getReleaseNotes());
        assertEquals("2014-03-01", watchApp.getDate());

        // With the JSON gone, the same request must reach the error listener.
        new java.io.File(drive.getRoot(), "watchapp.json").delete();
        WristPresenterApp.getRequestQueue().add(WristPresenterRequestManager.getWatchAppRequest(
                error -> answers.add(error), response -> answers.add(response)));
        waitFor(() -> answers.size() == 2);
        assertTrue(answers.get(1) instanceof VolleyError);
    }

    @Test
    public void thumbnailsAreKeptInMemoryAndOnDisk() throws Exception {
        put("WristPresenter/Holiday/a.png", png(1), 0);
        String url = driveFile("a.png").getThumbnailLink();
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // ImageLoader also reports at once with a null bitmap when nothing is cached.
                // Those calls are ignored, so only real bitmaps are counted.
                if (response.getBitmap() != null) {
                    bitmaps.add(response.getBitmap());
                }
            }

            public void onErrorResponse(VolleyError error) {
            }
        };
        WristPresenterApp.getImageLoader().get(url, listener);
        waitFor(() -> bitmaps.size() == 1);

        server.stop();
        // With the server stopped, the bitmap is returned at once, which shows it was kept in
        // memory.
        WristPresenterApp.getImageLoader().get(url, listener);
        assertEquals(2, bitmaps.size());
        // This cache is new and the server is stopped, so the immediate bitmap must come from the
        // copy kept on disk.
        new ImageLoader(WristPresenterApp.getRequestQueue(), new BitmapCache(50)).get(url, listener);
        assertEquals(3, bitmaps.size());
    }
}

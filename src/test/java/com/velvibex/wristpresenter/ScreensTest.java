package com.velvibex.wristpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import com.joanzapata.pdfview.PDFView;
import com.velvibex.wristpresenter.api.LocalPdfPresentation;
import com.velvibex.wristpresenter.api.Presentable;
import com.velvibex.wristpresenter.data.Presentation;
import com.velvibex.wristpresenter.ui.MainActivity;
import com.velvibex.wristpresenter.ui.PdfPresentationActivity;
import com.velvibex.wristpresenter.ui.PresentationActivity;
import com.velvibex.wristpresenter.utility.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends StandInTestCase {

    @Test
    public void launcherChoosesTheAccountAndListsPresentationsNewestFirst() throws Exception {
        // The modification times fix the expected order: deck at 1.3e12 ms, talk at 1.4e12 and the
        // Holiday folder at 1.5e12. Newest first, that gives Holiday, talk, deck.
        put("deck.pptx", pptx(3), 1300000000000L);
        put("talk.pdf", PDF, 1400000000000L);
        put("WristPresenter/Holiday/a.png", png(1), 1450000000000L);
        // Writing a.png resets its parent directory's time to now, so the folder's time is set
        // only after the write. The listing reports the folder's own time, not the image's.
        new File(drive.getRoot(), "WristPresenter/Holiday").setLastModified(1500000000000L);
        // The base class selected the account in @Before. Clearing it makes MainActivity ask for
        // one through the chooser.
        WristPresenterSettings.setSelectedAccount(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chooser is started for a result. Handing it a result that names ACCOUNT stands in
        // for the user picking that account.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        final ListView list = (ListView) activity.findViewById(R.id.presentations);
        // The rows arrive from background loading, so the test pumps the looper until there are
        // four: the three folder items plus one row the app adds itself.
        waitFor(() -> list.getCount() == 4);

        assertEquals(ACCOUNT, WristPresenterSettings.getSelectedAccount());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Presentable) list.getItemAtPosition(i)).getTitle());
        }
        // The Holiday folder of images is one row named after the folder, and a.png gets no row of
        // its own. The deck's title has lost its .pptx extension.
        assertEquals(List.of("Welcome to WristPresenter", "Holiday", "talk", "deck"), titles);
        // Row 2 is talk, a PDF, so it opens the PDF screen. Row 3, the Slides deck, opens the
        // slide screen.
        list.performItemClick(null, 2, 2);
        assertEquals(PdfPresentationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 3, 3);
        assertEquals(PresentationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void slidesScreenShowsTheNextSlideOnATap() throws Exception {
        // The slides are put where the screen looks for presentation drive-id, so no download is
        // needed. The record below names the same id and the count 2, one per PNG written.
        File local = new File(Environment.getExternalStorageDirectory(), "Download/WristPresenter/drive-id");
        local.mkdirs();
        Files.write(new File(local, "slide1.png").toPath(), png(1));
        Files.write(new File(local, "slide2.png").toPath(), png(2));
        Presentation record = new Presentation(null, ACCOUNT, "drive-id", "Holiday", "Mar 01, 2014 3:30 PM", 2);
        // A bare activity serves only as the context that getPresentationIntent builds its intent
        // from.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();

        ActivityController<PresentationActivity> controller =
                Robolectric.buildActivity(PresentationActivity.class, record.getPresentationIntent(launcher)).setup();
        final PresentationActivity screen = controller.get();
        final WebView webView = (WebView) screen.findViewById(R.id.web_view);
        // The slide is shown through loadDataWithBaseURL, as markup that refers to the image file,
        // so the test checks the data for the file name.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/slide1.png"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        // The tap is repeated on every round until slide 2 shows, because an early tap may land
        // before the screen is ready. performClick returns false when no listener is set yet.
        waitFor(() -> screen.findViewById(R.id.tap_layout).performClick()
                && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/slide2.png"));
        // A tap on the last slide leaves slide 2 in place: it neither wraps around nor moves past
        // the end.
        screen.findViewById(R.id.tap_layout).performClick();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("/slide2.png"));
        controller.destroy();
        // While it shows slides the screen holds portrait, and it releases that lock when
        // destroyed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void pdfScreenShowsTheFileOnceItIsReady() throws Exception {
        // The minimal PDF bytes are enough here, because the PDFView stub never parses the file.
        // loadAll finds the file by its place in this directory.
        File pdf = new File(FileUtils.getPdfDownloadDirectory(), "talk.pdf");
        Files.write(pdf.toPath(), PDF);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = LocalPdfPresentation.loadAll().get(0).getPresentationIntent(launcher);

        PdfPresentationActivity screen = Robolectric.buildActivity(PdfPresentationActivity.class, intent).setup().get();
        PDFView pdfView = (PDFView) screen.findViewById(R.id.pdf_view);
        assertEquals(pdf, pdfView.getFile());
        // The screen loads the file from its first page. One tap moves the view to page 2.
        assertEquals(1, pdfView.getCurrentPage());
        screen.findViewById(R.id.tap_layout).performClick();
        assertEquals(2, pdfView.getCurrentPage());
    }
}

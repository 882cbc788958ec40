package com.velvibex.wristpresenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server, over a folder each test fills, with
 * a Google account on the device that is chosen and signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
    /**
     * The chosen account, the account added to the device and the name the test chooser returns
     * must all be this one string, or getToken fails.
     */
    protected static final String ACCOUNT = "someone@example.com";
    /**
     * Only a header and end marker. It is named .pdf, which is what the server types files by, but
     * it is not a full document.
     */
    protected static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();
    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // The port is fixed at 8089, the same as StandInServer.main's default. stopStandIn must
        // free it before the next test binds it again.
        server = new StandInServer(drive.getRoot(), 8089);
        server.start();
        WristPresenterSettings.setDriveRootUrl(server.getBaseUrl());
        WristPresenterSettings.setAppServerUrl(server.getBaseUrl());
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(new Account(ACCOUNT, "com.google"));
        WristPresenterSettings.setSelectedAccount(ACCOUNT);
        // The token is taken once up front from the selected account, so the app's requests carry
        // one and get past the server's token check.
        WristPresenterApp.setAccessToken(WristPresenterApp.getCredential().getToken());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Writes a file under the stand-in's folder, with the given modification time. */
    protected File put(String path, byte[] content, long modified) throws IOException {
        File file = new File(drive.getRoot(), path);
        // Creates the directories on the way, for nested paths such as
        // WristPresenter/Holiday/a.png.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Set after the write, because writing resets the time to now. The server reports this
        // time as modifiedDate, which the list order follows.
        file.setLastModified(modified);
        return file;
    }

    /** A PPTX archive as far as slides are counted: one entry per slide, plus their relations. */
    protected static byte[] pptx(int slides) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Entries are empty, and only their names matter. pptx(3) gives six entries, slide1.xml to
        // slide3.xml and the three matching .rels files, which should count as three slides.
        for (int i = 1; i <= slides; i++) {
            zip.putNextEntry(new ZipEntry("ppt/slides/slide" + i + ".xml"));
            zip.putNextEntry(new ZipEntry("ppt/slides/_rels/slide" + i + ".xml.rels"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    protected static byte[] png(int width) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A black image that is width by 2 pixels. Different widths give different bytes, so
        // png(1) and png(2) can be told apart as slides.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** Runs the main looper, its clock going on, until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits at most 10 s of wall-clock time. Each round moves the looper's clock 10 ms, runs
        // what became due, then checks the condition, and sleeps 10 ms of real time so background
        // threads can go on. An exception thrown by the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
        }
        fail("Timed out waiting");
    }
}

/*
 * Starts the FileDownloader service with intents aimed at CacheTestSupport's server, then checks
 * the names of the broadcasts it sends and the files left on disk. Each test gets a fresh server
 * and broadcast recorder in setUp and stops the server in tearDown. The recorded list only fills
 * while await runs the main looper.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.dralarix.drmylesmunroe.CacheTestSupport.BODY;
import static uk.dralarix.drmylesmunroe.CacheTestSupport.await;
import static uk.dralarix.drmylesmunroe.CacheTestSupport.names;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The prefix shared by the downloader's actions, broadcasts and extras.
     */
    private static final String PREFIX = "com.example.audioapp.";

    private final Application app = RuntimeEnvironment.getApplication();
    private CacheTestSupport http;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        http = new CacheTestSupport();
        String broadcast = PREFIX + "FileDownloader.broadcast.";
        // Records the five downloader broadcasts in the order they are delivered.
        events = CacheTestSupport.listen(app, broadcast + "DOWNLOADING", broadcast + "PROGRESS", broadcast + "DOWNLOADED", broadcast + "CANCELLED", broadcast + "ERROR");
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /**
     * Builds a download of a server path to dest, rejecting text/html responses.
     */
    private Intent download(String path, File dest) {
        return new Intent(app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", http.url(path))
                .putExtra(PREFIX + "extra.TO_PATH", dest.getPath())
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadsUrlToPathWithProgress() throws Exception {
        File dest = new File(app.getFilesDir(), "talk.mp3");
        // Creates the service and sends the download with start id 1.
        Robolectric.buildService(FileDownloader.class, download("/talk.mp3", dest)).create().startCommand(0, 1);

        await(() -> events.size() == 3);
        assertEquals("DOWNLOADING PROGRESS DOWNLOADED", names(events));
        // One PROGRESS event that reports all 5000 bytes.
        assertEquals(BODY.length, events.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(dest.getAbsolutePath(), events.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void htmlAndHttpErrorsGiveErrorAndNoFile() throws Exception {
        File page = new File(app.getFilesDir(), "page.mp3");
        File missing = new File(app.getFilesDir(), "missing.mp3");
        // Two downloads on one service, with start ids 1 and 2; withIntent swaps in the second
        // intent before its startCommand.
        Robolectric.buildService(FileDownloader.class, download("/page.html", page)).create()
                .startCommand(0, 1)
                .withIntent(download("/missing.mp3", missing)).startCommand(0, 2);

        await(() -> events.size() == 4);
        // Each download gives DOWNLOADING then ERROR, in the order they were started.
        assertEquals("DOWNLOADING ERROR DOWNLOADING ERROR", names(events));
        assertEquals("Unacceptable content-type.", events.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The HTTP failure's message carries the 404 status.
        assertTrue(events.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(page.exists());
        assertFalse(missing.exists());
    }

    @Test
    public void cancelOfRunningUrlGivesOneCancelledAndLaterDownloadsRun() throws Exception {
        File slow = new File(app.getFilesDir(), "slow.mp3");
        File next = new File(app.getFilesDir(), "next.mp3");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download("/slow.mp3", slow))
                .create().startCommand(0, 1);
        // Waits until the first 10 bytes have been sent, so the cancel lands mid-transfer.
        assertTrue(http.slowStarted.await(10, TimeUnit.SECONDS));

        // The cancel names the download by its source address.
        downloader.withIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                .putExtra(PREFIX + "extra.FROM_URI", http.url("/slow.mp3"))).startCommand(0, 2);
        // Queued while the slow transfer is still held open.
        downloader.withIntent(download("/talk.mp3", next)).startCommand(0, 3);
        // Lets the slow response finish, so the server is not what holds up the next download.
        http.release.countDown();

        await(() -> events.size() == 5);
        // Exactly one CANCELLED for the slow download, and then the later download runs to the
        // end.
        assertEquals("DOWNLOADING CANCELLED DOWNLOADING PROGRESS DOWNLOADED", names(events));
        assertFalse(slow.exists());
        // Neither the target nor its ".part" file is left behind.
        assertFalse(new File(slow.getPath() + ".part").exists());
        assertTrue(next.exists());
    }
}

/*
 * Runs, under Robolectric, the real path from a queued row through a sender service to a local
 * UploadServer and back, and checks the file that lands in the server's store as well as the row's
 * final status. Each test points the system property "contentpublish.server" at a port, adds rows
 * with the Host helpers, drives the queue and then reads the rows and the stored files. The server
 * and the property are torn down after every test so that a later test never sends to a stopped
 * port.
 */
package com.selmerex.contentpublish.common;

import static host.Host.DROPBOX;
import static host.Host.addBackup;
import static host.Host.addUpload;
import static host.Host.app;
import static host.Host.backup;
import static host.Host.broadcast;
import static host.Host.deliver;
import static host.Host.drain;
import static host.Host.read;
import static host.Host.startQueue;
import static host.Host.upload;
import static host.Host.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import contentpublish.service.ContentPublishService;

import database.ContentPublishStatusHelper;

import dropbox.DropboxBackupService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class SendServiceTest {

    /**
     * Holds both the source files that rows point at and the "store" folder that the server writes
     * into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that never call serve, which is why tearDown checks it before stopping.
     */
    private UploadServer server;
    private File store;

    @Before
    public void setUp() throws Exception {
        // Wifi is on by default; a test that needs it gone turns it off itself after the queue has
        // started.
        wifi(true);
        store = folder.newFolder("store");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so the next test starts with no server URL left over from this one.
        System.clearProperty("contentpublish.server");
    }

    /**
     * The URL is built from server.getPort() rather than the argument, so it follows whatever port
     * the server reports for the port given here.
     */
    private void serve(long limit, int port) throws Exception {
        server = new UploadServer(store, port, limit);
        point(server.getPort());
    }

    private static void point(int port) {
        System.setProperty("contentpublish.server", "http://localhost:" + port);
    }

    /**
     * Writes the text with the platform charset under the temporary root and returns its path,
     * which is what a row's file column stores.
     */
    private String file(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    @Test
    public void eachSenderStoresTheFileAndItsRowEndsDone() throws Exception {
        serve(Long.MAX_VALUE, 0);
        // Each pair is a sender class and the store subfolder its file is expected in, so sender i
        // must leave "bytes of i" at store/<folder>/i.jpg.
        String[][] senders = {{"com.selmerex.contentpublish.onedrive.OneDriveActivity", "onedrive"},
                {"com.selmerex.contentpublish.flickr.FlickrActivity", "flickr"}, {DROPBOX, "dropbox"},
                {"com.selmerex.contentpublish.baidu.BaiduActivity", "baidu"},
                {"com.selmerex.contentpublish.emailshare.EmailShareActivity", "email"},
                {"com.selmerex.contentpublish.weibo.WeiboActivity", "weibo"},
                {"com.selmerex.contentpublish.facebook.FacebookActivity", "facebook"}};
        long[] ids = new long[senders.length];
        for (int i = 0; i < senders.length; i++) {
            ids[i] = addUpload(senders[i][0], file(i + ".jpg", "bytes of " + i), 1, 5, "uploadPending");
        }
        // A Flickr backup is expected to land in the same "flickr" folder as the Flickr upload.
        File backup = new File(file("backup.jpg", "backup bytes"));
        long backupId = addBackup("com.selmerex.contentpublish.flickr.FlickrBackup", backup.getPath(), 6,
                "uploadPending");

        startQueue();

        for (int i = 0; i < senders.length; i++) {
            assertEquals("uploadDone", upload(ids[i], "phaseAndStatusOfUpload"));
            assertEquals("bytes of " + i, read(new File(store, senders[i][1] + "/" + i + ".jpg")));
        }
        assertEquals("uploadDone", backup(backupId, "Status"));
        assertEquals("backup bytes", read(new File(store, "flickr/backup.jpg")));
        // The backup's success broadcast carries the file path in "uriToFile" and, unlike an
        // upload's, no "SERVICE_CLOUD" extra.
        Intent result = broadcast("contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL");
        assertEquals(backup.getPath(), result.getStringExtra("uriToFile"));
        assertFalse(result.hasExtra("SERVICE_CLOUD"));
    }

    @Test
    public void theFacebookResultFailsItsRowWhenWifiIsGone() throws Exception {
        serve(Long.MAX_VALUE, 0);
        long id = addUpload("com.selmerex.contentpublish.facebook.FacebookActivity", file("f.jpg", "f"), 1, 5,
                "uploadPending");
        // Hands the row to its sender first and only then drops wifi, so the sender's result
        // arrives without wifi and a Facebook row ends failed rather than pending.
        deliver(new Intent(app(), ContentPublishService.class));
        wifi(false);

        drain();

        assertEquals("uploadFailed", upload(id, "phaseAndStatusOfUpload"));
    }

    @Test
    public void anAnswerOf507EndsTheRowFailedWithTheTextOfStatus3() throws Exception {
        // A limit of 4 bytes against the 5-byte content "five!" makes the server refuse the file,
        // which must show up as the STORAGE_FULL text.
        serve(4, 0);
        long id = addUpload(DROPBOX, file("big.jpg", "five!"), 1, 5, "uploadPending");

        startQueue();

        assertEquals("uploadFailed", upload(id, "phaseAndStatusOfUpload"));
        assertEquals(new ContentPublishStatusHelper(ContentPublishStatusHelper.STORAGE_FULL).toString(), upload(id, "uploadErrorTextToEndUser"));
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheRowFailedWithTheGeneralError() throws Exception {
        // Binding and at once closing a socket yields a port with nothing listening, so the
        // connection fails and the row gets the general error.
        try (ServerSocket closed = new ServerSocket(0)) {
            point(closed.getLocalPort());
        }
        long id = addUpload(DROPBOX, file("a.jpg", "a"), 1, 5, "uploadPending");

        startQueue();

        assertEquals("uploadFailed", upload(id, "phaseAndStatusOfUpload"));
        assertEquals(ContentPublishStatusHelper.generalError().toString(),
                upload(id, "uploadErrorTextToEndUser"));
    }

    @Test
    public void aStopBroadcastDuringAnUploadLeavesItsRowPending() throws Exception {
        // This socket accepts the connection but never answers, so the sender stays blocked inside
        // its upload while the stop arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            point(silent.getLocalPort());
            long id = addUpload(DROPBOX, file("a.jpg", "a"), 1, 5, "uploadPending");
            deliver(new Intent(app(), ContentPublishService.class));
            final Intent sender = shadowOf(app()).getNextStartedService();
            // Builds the sender from the exact intent the queue started, so its onHandleIntent can
            // run on a thread the test controls.
            final SendService service = Robolectric.buildService(DropboxBackupService.class, sender).create().get();
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    service.onHandleIntent(sender);
                }
            });
            upload.start();
            // Bounds the wait so a sender that never connects fails the test instead of hanging
            // it.
            silent.setSoTimeout(10000);
            try (Socket connection = silent.accept()) {
                // Reading one byte proves the upload is under way before the stop broadcast is
                // sent.
                connection.getInputStream().read();
                deliver(new Intent(app(), ContentPublishService.class)
                        .setAction("contentpublish.runtime.data.INTENT_STOP_SERVICE_AND_PUT_ITEM_PENDING")
                        .putExtra("actionToBeContinued", true));
                // Runs the main-looper work the stop triggers; the upload thread must then finish
                // within ten seconds.
                shadowOf(Looper.getMainLooper()).idle();
                upload.join(10000);
            }
            assertFalse(upload.isAlive());
            assertEquals("uploadPending", upload(id, "phaseAndStatusOfUpload"));
            // With "actionToBeContinued" set, the stop must not start another sender.
            assertNull(shadowOf(app()).getNextStartedService());
        }
    }
}

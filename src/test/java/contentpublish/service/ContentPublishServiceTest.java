/*
 * Drives the queue service ContentPublishService with intents and checks the database rows, the
 * services it starts and the broadcasts it sends. A plain start picks the next pending row, marks
 * it ongoing and starts one sender service with the file path, the row id and a backup flag. A
 * result intent built with CommonMethods.startUploadService and delivered back ends that row and
 * starts the next. Other actions stop senders, follow wifi changes, delete or clear rows and retry
 * failed ones. Every test begins with wifi on and an empty photo file in a temporary folder.
 */
package contentpublish.service;

import static host.Host.DROPBOX;
import static host.Host.FLICKR_BACKUP;
import static host.Host.addBackup;
import static host.Host.addUpload;
import static host.Host.app;
import static host.Host.backup;
import static host.Host.broadcast;
import static host.Host.deliver;
import static host.Host.set;
import static host.Host.upload;
import static host.Host.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.selmerex.contentpublish.common.CommonMethods;

import database.ContentPublishStatusHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPublishServiceTest {

    private static final String FLICKR = "com.selmerex.contentpublish.flickr.FlickrActivity";
    private static final String FACEBOOK = "com.selmerex.contentpublish.facebook.FacebookActivity";
    private static final String PENDING = "uploadPending";
    private static final String ONGOING = "uploadOngoing";
    /**
     * Result actions that a sender sends back to the queue service; the first ends a row done, the
     * second failed.
     */
    private static final String SUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_SUCCESSFUL";
    private static final String UNSUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_UNSUCCESSFUL";
    /**
     * Broadcast that tells the running senders to stop.
     */
    private static final String STOP_SENDERS = "contentpublish.runtime.data.INTENT_STOP_CLOUD_UPLOAD_SERVICES";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String photo;

    @Before
    public void setUp() throws Exception {
        // An empty file is enough, because these tests only need the path to exist.
        photo = folder.newFile("photo.jpg").getPath();
        wifi(true);
    }

    private static Intent intent(String action) {
        return new Intent(app(), ContentPublishService.class).setAction(action);
    }

    /**
     * Pops the next started service intent and returns null once none are left, so each call sees
     * a new one.
     */
    private static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void startTakesTheHighestItemTypeFirstAndHandsItToItsSender() throws Exception {
        // The third argument is the item type: 3 must be taken before 1. The backup is taken only
        // after uploads.
        long low = addUpload(DROPBOX, photo, 1, 5, PENDING);
        long high = addUpload(FLICKR, photo, 3, 5, PENDING);
        addBackup(FLICKR_BACKUP, photo, 6, PENDING);

        deliver(new Intent(app(), ContentPublishService.class));

        // The first broadcast reports all three pending rows, the backup included, in
        // "pendingUploads".
        Intent smartWifi = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(3, smartWifi.getIntExtra("pendingUploads", -1));
        assertEquals(ONGOING, upload(high, "phaseAndStatusOfUpload"));
        assertEquals(PENDING, upload(low, "phaseAndStatusOfUpload"));
        Intent sender = nextService();
        // A Flickr upload goes to the same FlickrBackupService that handles Flickr backups.
        assertEquals("flickr.FlickrBackupService", sender.getComponent().getClassName());
        // Uploads pass the path through Uri.encode, while a backup (see backupsComeLast) gets the
        // raw path.
        assertEquals(Uri.encode(photo), sender.getStringExtra("REAL_PATH_TO_URI"));
        assertEquals(high, sender.getIntExtra("EXTRA_DATABASE_ID", -1));
        assertFalse(sender.getBooleanExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_BACKUP", true));
        // Only one sender is started per start request.
        assertNull(nextService());
    }

    @Test
    public void startRemovesARowWhoseFileIsGoneAndStartsAgain() throws Exception {
        // The ".gone" suffix gives a path with no file behind it.
        long gone = addUpload(DROPBOX, photo + ".gone", 1, 5, PENDING);
        long goneBackup = addBackup(FLICKR_BACKUP, photo + ".gone", 6, PENDING);

        // An unknown action acts as a start: the row with no file is removed and the service
        // starts itself again, seen as its own next started service.
        deliver(intent("any.other.ACTION"));
        assertNull(upload(gone, "_id"));
        assertEquals(new Intent(app(), ContentPublishService.class).getComponent(),
                nextService().getComponent());
        // A second start reaches the backup row, whose file is also gone, and removes it.
        deliver(new Intent(app(), ContentPublishService.class));
        assertNull(backup(goneBackup, "_id"));
    }

    @Test
    public void backupsComeLastAndTheirSenderIsToldSo() throws Exception {
        long id = addBackup(FLICKR_BACKUP, photo, 6, PENDING);

        deliver(new Intent(app(), ContentPublishService.class));

        assertEquals(ONGOING, backup(id, "Status"));
        Intent sender = nextService();
        assertEquals("flickr.FlickrBackupService", sender.getComponent().getClassName());
        assertEquals(photo, sender.getStringExtra("REAL_PATH_TO_URI"));
        assertTrue(sender.getBooleanExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_BACKUP", false));
    }

    @Test
    public void nothingStartsWithoutWifiOrWhileAnItemIsOngoing() throws Exception {
        long pending = addUpload(DROPBOX, photo, 1, 5, PENDING);
        // The first start happens without wifi, and the second finds an ongoing backup, so neither
        // may start a sender.
        wifi(false);
        deliver(new Intent(app(), ContentPublishService.class));
        wifi(true);
        addBackup(FLICKR_BACKUP, photo, 6, ONGOING);
        deliver(new Intent(app(), ContentPublishService.class));

        assertEquals(PENDING, upload(pending, "phaseAndStatusOfUpload"));
        assertNull(nextService());
    }

    @Test
    public void anUnknownServiceComesBackAsAnUnsuccessfulSend() throws Exception {
        // No sender exists for this class, so the queue sends itself an unsuccessful result, which
        // is then delivered to fail the row.
        long id = addUpload("com.selmerex.contentpublish.unknown.UnknownActivity", photo, 1, 5, PENDING);

        deliver(new Intent(app(), ContentPublishService.class));
        Intent result = nextService();
        assertEquals("contentpublish.runtime.data.INTENT_SEND_IS_UNSUCCESSFUL", result.getAction());
        deliver(result);

        assertEquals("uploadFailed", upload(id, "phaseAndStatusOfUpload"));
    }

    /**
     * A failure carries the error info for HTTP 507, which the tests compare with the STORAGE_FULL
     * text; an id of -1 sends a result with no row id. The service intent this queues is delivered
     * at once.
     */
    private static void result(boolean success, long id, boolean isBackup) throws Exception {
        CommonMethods.startUploadService(app(), success ? SUCCESSFUL : UNSUCCESSFUL,
                success ? null : CommonMethods.errorInfoForHttpCode(507), (int) id, isBackup);
        deliver(nextService());
    }

    @Test
    public void aSuccessfulSendByIdEndsTheRowDoneAndStartsTheNext() throws Exception {
        // The copy sits in a folder named "CPTempFolder" and must be deleted once its row ends
        // done, while photo outside it stays.
        File temp = new File(folder.newFolder("CPTempFolder"), "copy.jpg");
        temp.createNewFile();
        long id = addUpload(DROPBOX, temp.getPath(), 1, 5, ONGOING);
        long next = addUpload(DROPBOX, photo, 1, 5, PENDING);

        result(true, id, false);

        assertEquals("uploadDone", upload(id, "phaseAndStatusOfUpload"));
        // A done row is set to 100 uploaded; "allDone" stays 0 here while the row "next" of the
        // same group is still pending.
        assertEquals("100", upload(id, "amountOfDataUploaded"));
        assertEquals("0", upload(id, "allDone"));
        assertFalse(temp.exists());
        Intent sent = broadcast("contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL");
        assertEquals("com.selmerex.contentpublish.dropbox.DropboxBackup", sent.getStringExtra("backupService"));
        assertTrue(sent.getBooleanExtra("SERVICE_CLOUD", false));
        // The notification is posted under the row id, with the status as its text.
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification((int) id);
        assertEquals("uploadDone", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ONGOING, upload(next, "phaseAndStatusOfUpload"));
        // After ending the row, the queue starts the next pending row at once.
        assertEquals(next, nextService().getIntExtra("EXTRA_DATABASE_ID", -1));
    }

    @Test
    public void anUnsuccessfulSendStoresTheErrorTextAndSendsNoBroadcast() throws Exception {
        long id = addUpload(DROPBOX, photo, 1, 5, ONGOING);

        result(false, id, false);

        assertEquals("uploadFailed", upload(id, "phaseAndStatusOfUpload"));
        assertEquals("0", upload(id, "amountOfDataUploaded"));
        assertEquals(new ContentPublishStatusHelper(ContentPublishStatusHelper.STORAGE_FULL).toString(), upload(id, "uploadErrorTextToEndUser"));
        // A failed upload, unlike a failed backup, sends no unsuccessful backup broadcast.
        assertNull(broadcast("contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_UNSUCCESSFUL"));
    }

    @Test
    public void aResultWithoutIdEndsEveryOngoingRowAndMarksTheWholeGroupAllDone() throws Exception {
        long first = addUpload(DROPBOX, photo, 1, 5, ONGOING);
        long second = addUpload(DROPBOX, photo + "2", 1, 5, ONGOING);

        result(true, -1, false);

        assertEquals("uploadDone", upload(first, "phaseAndStatusOfUpload"));
        assertEquals("1", upload(first, "allDone"));
        assertEquals("1", upload(second, "allDone"));
    }

    @Test
    public void theLastBackupOfAGroupMarksItAllDoneWithOrWithoutId() throws Exception {
        // Already done in group 6, so ending byId leaves the group with no open row and this row
        // is marked allDone too.
        long done = addBackup(FLICKR_BACKUP, photo + "0", 6, "uploadDone");
        long byId = addBackup(FLICKR_BACKUP, photo, 6, ONGOING);
        result(true, byId, true);

        assertEquals("uploadDone", backup(byId, "Status"));
        assertEquals("100", backup(byId, "amountOfDataUploaded"));
        assertEquals("1", backup(done, "allDone"));
        Intent sent = broadcast("contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL");
        assertEquals("backupStatusValueOk", sent.getStringExtra("backupStatusValueLabel"));
        assertEquals(photo, sent.getStringExtra("uriToFile"));
        assertEquals(FLICKR_BACKUP, sent.getStringExtra("backupService"));

        // A new group 7 checks the same marking when the result carries no id.
        long withoutId = addBackup(FLICKR_BACKUP, photo, 7, ONGOING);
        result(true, -1, true);
        assertEquals("1", backup(withoutId, "allDone"));
    }

    @Test
    public void aFailedBackupStoresItsErrorAndBroadcastsIt() throws Exception {
        long id = addBackup(FLICKR_BACKUP, photo, 6, ONGOING);

        result(false, id, true);

        String error = new ContentPublishStatusHelper(ContentPublishStatusHelper.STORAGE_FULL).toString();
        assertEquals("uploadFailed", backup(id, "Status"));
        assertEquals(error, backup(id, "Error"));
        assertEquals(error, broadcast("contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_UNSUCCESSFUL")
                .getStringExtra("backupStatusValueLabel"));
    }

    @Test
    public void aResultWithoutWifiPutsOngoingRowsBackAndFailsFacebookRows() throws Exception {
        // An ongoing upload, a pending Facebook upload and an ongoing backup, so one result
        // without wifi covers all three outcomes.
        long dropbox = addUpload(DROPBOX, photo, 1, 5, ONGOING);
        long facebook = addUpload(FACEBOOK, photo, 1, 5, PENDING);
        long backup = addBackup("com.selmerex.contentpublish.dropbox.DropboxBackup", photo, 6, ONGOING);
        wifi(false);

        // The Facebook flag and the error text come from the intent; the text is stored on the
        // failed Facebook row.
        deliver(intent(UNSUCCESSFUL).putExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_FB", true)
                .putExtra("uploadErrorInfoToEndUser", "no network"));

        assertEquals(PENDING, upload(dropbox, "phaseAndStatusOfUpload"));
        assertEquals(PENDING, backup(backup, "Status"));
        assertEquals("uploadFailed", upload(facebook, "phaseAndStatusOfUpload"));
        assertEquals("no network", upload(facebook, "uploadErrorTextToEndUser"));
        // The senders are also told to stop.
        assertTrue(broadcast(STOP_SENDERS) != null);
    }

    @Test
    public void stopPutsOngoingRowsPendingAndFailsFacebookUnlessToBeContinued() throws Exception {
        long dropbox = addUpload(DROPBOX, photo, 1, 5, ONGOING);
        long facebook = addUpload(FACEBOOK, photo, 1, 5, ONGOING);
        long baidu = addBackup("com.selmerex.contentpublish.baidu.BaiduBackup", photo, 6, ONGOING);
        String stop = "contentpublish.runtime.data.INTENT_STOP_SERVICE_AND_PUT_ITEM_PENDING";

        // With "actionToBeContinued" the ongoing Facebook row is kept ongoing, while the other
        // ongoing rows go back to pending.
        deliver(intent(stop).putExtra("actionToBeContinued", true));
        assertEquals(PENDING, upload(dropbox, "phaseAndStatusOfUpload"));
        assertEquals(PENDING, backup(baidu, "Status"));
        assertEquals(ONGOING, upload(facebook, "phaseAndStatusOfUpload"));

        // Without the flag, the Facebook row fails with the text of
        // ContentPublishStatusHelper.getStatus().
        deliver(intent(stop));
        assertEquals("uploadFailed", upload(facebook, "phaseAndStatusOfUpload"));
        assertEquals(ContentPublishStatusHelper.getStatus().toString(),
                upload(facebook, "uploadErrorTextToEndUser"));
    }

    @Test
    public void theWifiMessageStartsTheQueueOrPutsOngoingRowsBack() throws Exception {
        long id = addUpload(DROPBOX, photo, 1, 5, PENDING);
        String wifiMessage = "contentpublish.runtime.data.INTENT_WIFI_CONNECTION";

        // The "wifiConnectionExist" status starts the queue, and "wifiConnectionLost" puts the
        // ongoing row back to pending.
        deliver(intent(wifiMessage).putExtra("wifiConnectionStatus", "wifiConnectionExist"));
        assertEquals(ONGOING, upload(id, "phaseAndStatusOfUpload"));
        assertEquals("dropbox.DropboxBackupService", nextService().getComponent().getClassName());

        deliver(intent(wifiMessage).putExtra("wifiConnectionStatus", "wifiConnectionLost"));
        assertEquals(PENDING, upload(id, "phaseAndStatusOfUpload"));
    }

    @Test
    public void informDeleteRemovesTheRowOfThePath() throws Exception {
        long id = addUpload(DROPBOX, photo, 1, 5, PENDING);

        // sendInformDelete only queues a service intent; the row goes once that intent is
        // delivered.
        CommonMethods.sendInformDelete(app(), photo);
        deliver(nextService());

        assertNull(upload(id, "_id"));
    }

    @Test
    public void informPauseStopsTheSendersAndClearCacheEmptiesTheTableAndAnswers() throws Exception {
        long id = addUpload(DROPBOX, photo, 1, 5, PENDING);

        // A pause stops the senders and reports the one pending row to smartwifi.
        deliver(intent("com.selmerex.backupmanager.INTENT_INFORM_PAUSE"));
        assertTrue(broadcast(STOP_SENDERS) != null);
        assertEquals(1, broadcast("com.selmerex.smartwifi.INFORM_SMARTWIFI").getIntExtra("pendingUploads", -1));

        // Clearing the cache empties the table and answers with a success extra set to true.
        deliver(intent("com.selmerex.careapp.action.CLEAR_CACHE"));
        assertNull(upload(id, "_id"));
        assertTrue(broadcast("com.selmerex.contentpublish.action.CLEAR_CACHE_RESPONSE")
                .getBooleanExtra("com.selmerex.careapp.extra.clearcacheresponse.SUCCESS", false));
    }

    @Test
    public void clearFinishedUploadsRemovesDoneRowsAndTheirTempFiles() throws Exception {
        // A done row's media file and the thumbnail stored in "uriToThumbnail" must both be
        // deleted, while a pending row stays.
        File temp = folder.newFolder("CPTempFolder");
        File media = new File(temp, "copy.jpg");
        File thumbnail = new File(temp, "thumb_copy.jpg");
        media.createNewFile();
        thumbnail.createNewFile();
        long done = addUpload(DROPBOX, media.getPath(), 1, 5, "uploadDone");
        set(done, "uriToThumbnail", thumbnail.getPath());
        long pending = addUpload(DROPBOX, photo, 1, 5, PENDING);

        deliver(intent("com.selmerex.contentpublish.runtime.data.INTENT_CLEAR_FINISHED_UPLOADS"));

        assertNull(upload(done, "_id"));
        assertFalse(media.exists());
        assertFalse(thumbnail.exists());
        assertEquals(PENDING, upload(pending, "phaseAndStatusOfUpload"));
    }

    @Test
    public void deleteFromAServiceRemovesTheRowsOfItsGroupAndDestination() throws Exception {
        // Three Dropbox rows in groups 5, 5 and 6, with only the first set to destination "album",
        // and one Flickr row.
        long[] ids = {addUpload(DROPBOX, photo, 1, 5, "uploadDone"), addUpload(DROPBOX, photo, 1, 5, "uploadDone"),
                addUpload(DROPBOX, photo, 1, 6, "uploadDone"), addUpload(FLICKR, photo, 1, 5, "uploadDone")};
        set(ids[0], "destination", "album");
        String delete = "com.selmerex.contentpublish.runtime.data.INTENT_DELETE_FROM_SELECTED_SERVICE";

        // Service, group 5 and "album" together match only the first row.
        deliver(intent(delete).putExtra("serviceName", DROPBOX).putExtra("groupId", 5L)
                .putExtra("destination", "album"));
        assertNull(upload(ids[0], "_id"));
        assertEquals(String.valueOf(ids[1]), upload(ids[1], "_id"));

        // With only the service name, every Dropbox row goes, whatever its group, and the Flickr
        // row stays.
        deliver(intent(delete).putExtra("serviceName", DROPBOX));
        assertNull(upload(ids[1], "_id"));
        assertNull(upload(ids[2], "_id"));
        assertEquals(String.valueOf(ids[3]), upload(ids[3], "_id"));
    }

    @Test
    public void retryTakesFacebookOneFailedItemAtATimeAndOthersAllFailedItems() throws Exception {
        long firstFacebook = addUpload(FACEBOOK, photo, 1, 5, "uploadFailed");
        long secondFacebook = addUpload(FACEBOOK, photo, 1, 5, "uploadFailed");
        String retry = "com.selmerex.contentpublish.runtime.data.INTENT_RETRY_SERVICE";

        // A Facebook retry takes just the first failed row, moves it out of group 5, marks it
        // ongoing and opens FacebookShareActivity.
        deliver(intent(retry).putExtra("serviceName", FACEBOOK));
        assertEquals(ONGOING, upload(firstFacebook, "phaseAndStatusOfUpload"));
        assertFalse("5".equals(upload(firstFacebook, "groupId")));
        assertEquals("uploadFailed", upload(secondFacebook, "phaseAndStatusOfUpload"));
        assertEquals("facebook.FacebookShareActivity",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        long failed = addUpload(DROPBOX, photo, 1, 5, "uploadFailed");
        long done = addUpload(DROPBOX, photo, 1, 5, "uploadDone");
        // Any other service puts all its failed rows back to pending and leaves done rows alone.
        deliver(intent(retry).putExtra("serviceName", DROPBOX));
        assertEquals(PENDING, upload(failed, "phaseAndStatusOfUpload"));
        assertEquals("uploadDone", upload(done, "phaseAndStatusOfUpload"));
    }
}

/*
 * Runs a queue of media uploads and file backups kept in two content-provider tables, starting one
 * send at a time and recording each outcome. onHandleIntent switches on the intent action. Send
 * results update rows through updateItemStatusById or applyUploadResult. Network, pause and stop
 * actions move ongoing rows back to pending, and delete, retry and clear actions edit the tables.
 * startSharingActivities checks that nothing is ongoing, then takes the first pending row, trying
 * upload item types 3, 2 and 1 and then the backup table; startUploadFromCursor marks it ongoing
 * and launches the matching sender. The status strings held in both tables are what ties these
 * steps together across separate intents.
 */
package contentpublish.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import baidu.BaiduBackupService;

import com.selmerex.contentpublish.R;
import com.selmerex.contentpublish.common.CommonMethods;
import com.selmerex.contentpublish.onedrive.OneDriveBackupService;
import com.selmerex.contentpublish.weibo.WeiboShareService;

import database.BackupDbHelper;
import database.BackupDbHelper.BackupItemsTable;
import database.ContentPublishStatusHelper;
import database.DbQuery;
import database.DbQuery.DbCondition;
import database.DbQuery.DbConditionGroup;
import database.DbQuery.DbQueryBuilder;
import database.UploadDbHelper;
import database.UploadDbHelper.UploadItemsTable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import dropbox.DropboxBackupService;
import email.EmailShareService;
import facebook.FacebookShareActivity;
import flickr.FlickrBackupService;

import util.ContentPublishNotifier;
import util.Logger;

/**
 * IntentService handles one intent at a time on a single worker thread, so the handlers below
 * never overlap. The class keeps no instance state; the one-upload-at-a-time rule is held only
 * through the ongoing status stored in the tables.
 */
public class ContentPublishService extends IntentService {

    private static final String TAG = "ContentPublishService";
    /**
     * Incoming actions for cache clearing, clearing finished rows, deleting rows of one service
     * and retrying them; the four extra keys after them carry the selection that
     * deleteUploadsAndStopService and retryItem filter on.
     */
    private static final String ACTION_CLEAR_CACHE = "com.selmerex.careapp.action.CLEAR_CACHE";
    private static final String INTENT_CLEAR_FINISHED_UPLOADS = "com.selmerex.contentpublish.runtime.data.INTENT_CLEAR_FINISHED_UPLOADS";
    private static final String INTENT_DELETE_FROM_SELECTED_SERVICE = "com.selmerex.contentpublish.runtime.data.INTENT_DELETE_FROM_SELECTED_SERVICE";
    private static final String INTENT_RETRY_SERVICE = "com.selmerex.contentpublish.runtime.data.INTENT_RETRY_SERVICE";
    private static final String UPLOADS_SELECTED = "uploadsSelected";
    private static final String SERVICE_NAME = "serviceName";
    private static final String GROUP_ID = "groupId";
    private static final String DESTINATION = "destination";

    /**
     * Result actions handled by onHandleIntent. INTENT_SEND_IS_UNSUCCESSFUL is also sent by this
     * service to itself when a row names no known sender. The stop action is only broadcast, by
     * stopCloudUploadServices.
     */
    private static final String INTENT_SEND_IS_SUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_SUCCESSFUL";
    private static final String INTENT_SEND_IS_UNSUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_UNSUCCESSFUL";
    private static final String INTENT_STOP_CLOUD_UPLOAD_SERVICES = "contentpublish.runtime.data.INTENT_STOP_CLOUD_UPLOAD_SERVICES";

    /**
     * If an intent with the stop-and-pending action carries an ACTION_TO_BE_CONTINUED extra,
     * whatever its value, the FACEBOOK_ACTIVITY rows keep their status. The Wi-Fi action resumes
     * uploads only when WIFI_CONNECTION_STATUS equals WIFI_CONNECTION_EXIST.
     */
    private static final String INTENT_STOP_SERVICE_AND_PUT_ITEM_PENDING = "contentpublish.runtime.data.INTENT_STOP_SERVICE_AND_PUT_ITEM_PENDING";
    private static final String INTENT_ACTION_IS_WIFI_CONNECTION = "contentpublish.runtime.data.INTENT_WIFI_CONNECTION";
    private static final String WIFI_CONNECTION_STATUS = "wifiConnectionStatus";
    private static final String WIFI_CONNECTION_EXIST = "wifiConnectionExist";
    private static final String ACTION_TO_BE_CONTINUED = "actionToBeContinued";
    private static final String INTENT_EXTRA_IS_FB = "com.selmerex.contentpublish.INTENT_EXTRA_IS_FB";
    private static final String INTENT_EXTRA_IS_BACKUP = "com.selmerex.contentpublish.INTENT_EXTRA_IS_BACKUP";

    /**
     * Delete and pause actions; a delete carries the file path under EXTRA_FILE_PATH.
     * EXTRA_DATABASE_ID is read from result intents and also written onto sender intents, so both
     * sides use the same key for the row id.
     */
    private static final String INFORM_DELETE = "com.selmerex.backupmanager.INTENT_INFORM_DELETE";
    private static final String INFORM_PAUSE = "com.selmerex.backupmanager.INTENT_INFORM_PAUSE";
    private static final String EXTRA_FILE_PATH = "filePath";
    private static final String EXTRA_DATABASE_ID = "EXTRA_DATABASE_ID";
    private static final String EXTRA_MESSAGE_ERROR_TO_END_USER = "uploadErrorInfoToEndUser";
    /**
     * The cache-clear response is broadcast once per request with a boolean success extra.
     * ACTION_REQUEST_NOTIFICATIONS is broadcast after every recorded result.
     */
    private static final String ACTION_CLEAR_CACHE_RESPONSE = "com.selmerex.contentpublish.action.CLEAR_CACHE_RESPONSE";
    private static final String CLEAR_CACHE_EXTRA_RESPONSE_SUCCESS = "com.selmerex.careapp.extra.clearcacheresponse.SUCCESS";
    private static final String ACTION_REQUEST_NOTIFICATIONS = "com.selmerex.contentpublish.runtime.data.REQUEST_NOTIFICATIONS";

    /**
     * Broadcasts and extras that sendBackupResult emits for each recorded result of a
     * backup-capable service.
     */
    private static final String INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL = "contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL";
    private static final String INTENT_BACKUP_UPLOAD_IS_UNSUCCESSFUL = "contentpublish.runtime.data.INTENT_BACKUP_UPLOAD_IS_UNSUCCESSFUL";
    private static final String EXTRA_BACKUP_RESULT_MESSAGE = "backupStatusValueLabel";
    private static final String BACKUP_STATUS_VALUE_OK = "backupStatusValueOk";
    private static final String EXTRA_URI_TO_FILE = "uriToFile";
    private static final String EXTRA_BACKUP_SERVICE = "backupService";

    /**
     * Extra keys that startSendService and startFacebookShare put on the intents that start a
     * sender.
     */
    private static final String INTENT_URI_TO_FILE_TO_BE_SENT = "REAL_PATH_TO_URI";
    private static final String INTENT_FOLDER_FOR_MEDIA = "INTENT_FOLDER_FOR_MEDIA";
    private static final String EXTRA_CAPTION = "EXTRA_CAPTION";
    private static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    private static final String EMAIL_TEXT = "EMAIL_TEXT";
    private static final String EMAIL_SUBJECT = "EMAIL_SUBJECT";

    /**
     * Status values stored in phaseAndStatusOfUpload of the upload table and in Status of the
     * backup table. The normal flow is pending to ongoing, then done or failed; retries move
     * failed rows back to pending.
     */
    private static final String UPLOAD_DONE = "uploadDone";
    private static final String UPLOAD_FAILED = "uploadFailed";
    private static final String UPLOAD_ONGOING = "uploadOngoing";
    private static final String UPLOAD_PENDING = "uploadPending";

    /**
     * Service identifiers stored in uploadToService or Service. Each ACTIVITY and BACKUP pair
     * routes to the same sender class in startUploadFromCursor, while sendBackupResult treats the
     * BACKUP names as backup names as they stand.
     */
    private static final String FACEBOOK_ACTIVITY = "com.selmerex.contentpublish.facebook.FacebookActivity";
    private static final String EMAIL_SHARE_ACTIVITY = "com.selmerex.contentpublish.emailshare.EmailShareActivity";
    private static final String WEIBO_ACTIVITY = "com.selmerex.contentpublish.weibo.WeiboActivity";
    private static final String COMPANION_ACTIVITY = "com.selmerex.contentpublish.companion.CompanionActivity";
    private static final String ONEDRIVE_ACTIVITY = "com.selmerex.contentpublish.onedrive.OneDriveActivity";
    private static final String ONEDRIVE_BACKUP = "com.selmerex.contentpublish.onedrive.OneDriveBackup";
    private static final String FLICKR_ACTIVITY = "com.selmerex.contentpublish.flickr.FlickrActivity";
    private static final String FLICKR_BACKUP = "com.selmerex.contentpublish.flickr.FlickrBackup";
    private static final String DROPBOX_ACTIVITY = "com.selmerex.contentpublish.dropbox.DropboxActivity";
    private static final String DROPBOX_BACKUP = "com.selmerex.contentpublish.dropbox.DropboxBackup";
    private static final String BAIDU_ACTIVITY = "com.selmerex.contentpublish.baidu.BaiduActivity";
    private static final String BAIDU_BACKUP = "com.selmerex.contentpublish.baidu.BaiduBackup";

    /**
     * The platform creates the service through this no-argument constructor; IntentService uses
     * the TAG it passes as the name of its worker thread.
     */
    public ContentPublishService() {
        super(TAG);
    }

    /**
     * Values of one upload-table row, read when the object is built. The cursor must sit on a row
     * and expose every column read here; the queries in this class pass a null projection, which
     * returns all columns.
     */
    private static class UploadRow {
        final String uploadService;
        final long groupId;
        final String uriToMedia;
        final String uriToThumbnail;
        final String caption;
        final int uploadItemType;
        final int rowId;
        final String folderForMedia;
        final String emailAddress;
        final String emailText;
        final String emailSubject;
        final String fileType;

        /**
         * Reads only the current row, so the caller moves the cursor and builds one object per
         * row. The email body comes from the column emailTextStoring.
         */
        UploadRow(Cursor c) {
            uploadService = c.getString(c.getColumnIndex("uploadToService"));
            groupId = c.getLong(c.getColumnIndex("groupId"));
            uriToMedia = c.getString(c.getColumnIndex("uriToMedia"));
            uriToThumbnail = c.getString(c.getColumnIndex("uriToThumbnail"));
            uploadItemType = c.getInt(c.getColumnIndex("uploadItemType"));
            rowId = c.getInt(c.getColumnIndex("_id"));
            fileType = c.getString(c.getColumnIndex("fileType"));
            caption = c.getString(c.getColumnIndex("caption"));
            folderForMedia = c.getString(c.getColumnIndex("folderForMedia"));
            emailAddress = c.getString(c.getColumnIndex("emailAddress"));
            emailText = c.getString(c.getColumnIndex("emailTextStoring"));
            emailSubject = c.getString(c.getColumnIndex("emailSubject"));
        }
    }

    /**
     * Values of one backup-table row. Its column names are capitalised (Service, Filename) unlike
     * the upload table, and the file path is stored plain, not URI-encoded.
     */
    private static class BackupRow {
        final String service;
        final long groupId;
        final String filename;
        final int rowId;

        BackupRow(Cursor c) {
            service = c.getString(c.getColumnIndex("Service"));
            groupId = c.getLong(c.getColumnIndex("groupId"));
            filename = c.getString(c.getColumnIndex("Filename"));
            rowId = c.getInt(c.getColumnIndex("_id"));
        }
    }

    /**
     * Every branch finishes its work before returning, because IntentService may stop the service
     * once its queue is empty. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent){
        if (intent == null) {
            return;
        }
        int pendingUploadsCount;
        // Intents without an action are handled in the else branch. removeMissingFileAndContinue
        // sends one of these to itself, so the next item is picked after a missing file is
        // dropped.
        if (intent.getAction() != null) {
            String action = intent.getAction();
            Logger.debug(TAG, "onStartCommand, action: " + action);
            boolean hasItemToBeSent;

            switch (action) {
                // Both result actions share one path. A row id in EXTRA_DATABASE_ID (default -1)
                // updates just that row; without it the result goes to every row currently
                // ongoing. If anything is still pending or ongoing afterwards the next upload is
                // started, otherwise only the count is posted.
                case INTENT_SEND_IS_SUCCESSFUL:
                case INTENT_SEND_IS_UNSUCCESSFUL:
                    if (CommonMethods.isWifiConnected(getApplicationContext())){
                        int uploadId = intent.getIntExtra(EXTRA_DATABASE_ID, -1);
                        String errorInfoToEndUser = intent.getStringExtra(EXTRA_MESSAGE_ERROR_TO_END_USER);
                        boolean isBackup = intent.getBooleanExtra(INTENT_EXTRA_IS_BACKUP, false);
                        if (uploadId != -1) {
                            hasItemToBeSent = updateItemStatusById(action, errorInfoToEndUser, uploadId, isBackup);
                        } else {
                            hasItemToBeSent = applyUploadResult(action, errorInfoToEndUser, isBackup);
                        }
                        if (hasItemToBeSent) {
                            startSharingFromPendingCount();
                        } else {
                            pendingUploadsCount = CommonMethods.countPendingUploads(this);
                            postUploadCount(pendingUploadsCount);
                        }
                    }else{
                        // Without Wi-Fi the result is not recorded. setOngoingToPending leaves
                        // FACEBOOK_ACTIVITY rows untouched, so a Facebook result has to fail those
                        // rows here, carrying the sender's error text.
                        if (intent.getBooleanExtra(INTENT_EXTRA_IS_FB, false)) {
                            markFacebookItemsFailed(intent.getStringExtra(EXTRA_MESSAGE_ERROR_TO_END_USER));
                        }
                        setOngoingToPending();
                    }
                    break;

                // Stops the senders and puts ongoing rows back to pending. Unless the continue
                // extra is present, Facebook rows are also marked failed, with the current publish
                // status text as their error message.
                case INTENT_STOP_SERVICE_AND_PUT_ITEM_PENDING:
                    setOngoingToPending();
                    if (!intent.hasExtra(ACTION_TO_BE_CONTINUED))
                        markFacebookItemsFailed(ContentPublishStatusHelper.getStatus().toString());
                    break;

                case INTENT_ACTION_IS_WIFI_CONNECTION:
                    String wifiConnectionNotification = intent.getStringExtra(WIFI_CONNECTION_STATUS);
                    // Any other value, including a missing extra, is treated as lost Wi-Fi and
                    // pauses the ongoing work.
                    if (WIFI_CONNECTION_EXIST.equals(wifiConnectionNotification)) {
                        startSharingFromPendingCount();
                    }else{
                        setOngoingToPending();
                    }
                    break;

                case INFORM_DELETE:
                    // The path extra must be present, because deleteUploadByUri calls contains on
                    // it.
                    String path = intent.getStringExtra(EXTRA_FILE_PATH);
                    deleteUploadByUri(path);
                    break;

                case INFORM_PAUSE:
                    // Pause only tells the senders to stop and posts the count; rows keep their
                    // ongoing status until another action resets them.
                    stopCloudUploadServices();
                    updateUploadCountNotification();
                    break;

                case ACTION_CLEAR_CACHE:
                    clearCache();
                    break;

                case INTENT_CLEAR_FINISHED_UPLOADS:
                    // The selection flag defaults to false when the extra is absent.
                    final boolean uploadsList = intent.getBooleanExtra(UPLOADS_SELECTED, false);
                    clearFinishedUploads(uploadsList);
                    break;

                case INTENT_DELETE_FROM_SELECTED_SERVICE:
                    // A missing group id arrives as -1 and a missing destination as null; the
                    // callee treats both as matching any group or any destination.
                    deleteUploadsAndStopService(intent.getStringExtra(SERVICE_NAME),
                            intent.getLongExtra(GROUP_ID, -1L),
                            intent.getStringExtra(DESTINATION));
                    break;

                case INTENT_RETRY_SERVICE:
                    retryItem(intent.getStringExtra(SERVICE_NAME),
                            intent.getLongExtra(GROUP_ID, -1L),
                            intent.getStringExtra(DESTINATION));
                    break;

                default:
                    // Any other non-null action, known or not, only tries to start the next
                    // pending item.
                    Logger.debug(TAG, "Items to be uploaded, start sharing...");
                    startSharingFromPendingCount();
                    break;
            }
        } else {
            // A zero count only posts the count. A non-zero count skips the extra counting query
            // that startSharingFromPendingCount would make and reuses the number just read.
            pendingUploadsCount = CommonMethods.countPendingUploads(this);
            if (pendingUploadsCount == 0) {
                Logger.debug(TAG, "onStartCommand / nothing to upload - stop");
                postUploadCount(pendingUploadsCount);
            } else {
                startSharingActivities(pendingUploadsCount);
            }
        }
    }

    /**
     * Records a result that came without a row id. For backups only the first ongoing backup row
     * gets the result; for uploads every ongoing upload row gets the same action. Returns whether
     * any upload is still pending or ongoing, which the caller uses to decide whether to start the
     * next one.
     */
    private boolean applyUploadResult(String action, String errorInfoToEndUser, boolean isBackup) {
        if (isBackup) {
            Uri uri = BackupItemsTable.CONTENT_URI;
            try (Cursor backupItems = getContentResolver().query(uri,
                    null,
                    "Status=?",
                    new String[]{UPLOAD_ONGOING},
                    null)) {

                // Only the first ongoing backup row is handled. Its status is written by
                // sendBackupResult first, so the group check below sees this row's new status.
                if (backupItems != null && backupItems.moveToFirst()) {
                    BackupRow row = new BackupRow(backupItems);
                    sendBackupResult(row.service, row.filename, action, errorInfoToEndUser,
                            1, row.groupId, true);
                    // A group counts as complete when its total row count for this service equals
                    // its done row count. Example: group 42 has 3 rows, 2 already done, and this
                    // one has just been set done, so 3 == 3 and the group is marked. After a
                    // failure the counts differ and nothing happens.
                    if (CommonMethods.countRows(getContentResolver(), uri, "Service=? AND groupId=?",
                            new String[] { row.service, String.valueOf(row.groupId) }) ==
                            CommonMethods.countRows(getContentResolver(), uri,
                                    "Service=? AND groupId=? AND Status=? ",
                                    new String[] { row.service, String.valueOf(row.groupId),
                                            UPLOAD_DONE })) {
                        CommonMethods.markGroupAllDone(this, row.groupId);
                    }
                }
            }
        } else {
            try (Cursor itemsToBeUpdated = getContentResolver().query(UploadItemsTable.CONTENT_URI,
                    null,
                    "phaseAndStatusOfUpload=?",
                    new String[]{UPLOAD_ONGOING},
                    null)) {

                if (itemsToBeUpdated != null && itemsToBeUpdated.moveToFirst()) {
                    // Each row in the result gets the same action, so one success intent can close
                    // several ongoing rows.
                    while (!itemsToBeUpdated.isAfterLast()) {
                        ContentValues values = new ContentValues();
                        UploadRow row = new UploadRow(itemsToBeUpdated);

                        // Success sets progress to 100 and the status to done. Failure sets
                        // progress to 0 and the status to failed. A null error text leaves the
                        // stored error column as it was, because ContentValues only writes the
                        // keys put into it.
                        if (INTENT_SEND_IS_SUCCESSFUL.equals(action)) {
                            values.put("amountOfDataUploaded", 100);
                            values.put("phaseAndStatusOfUpload",
                                    UPLOAD_DONE);
                            Logger.debug(TAG,
                                    "updateItemUploadStatusInContentPublishDb STATUS = uploadDone");
                        } else {
                            values.put("amountOfDataUploaded", 0);
                            values.put("phaseAndStatusOfUpload",
                                    UPLOAD_FAILED);
                            if (errorInfoToEndUser != null) {
                                values.put("uploadErrorTextToEndUser",
                                        errorInfoToEndUser);
                            }
                            Logger.debug(TAG,
                                    "updateItemUploadStatusInContentPublishDb STATUS = uploadFailed");
                        }
                        values.put("timeModified", System.currentTimeMillis());

                        // The row is addressed through its id URI with no extra selection, so only
                        // this row changes.
                        getContentResolver().update(UploadItemsTable.CONTENT_URI_WITH_UPLOAD_ITEM_ID(row.rowId),
                                values, null, null);
                        // This check runs after the update so the row just written counts toward
                        // the done total.
                        if (CommonMethods.countRows(getContentResolver(), UploadItemsTable.CONTENT_URI, "uploadToService=? AND groupId=?",
                                new String[] { row.uploadService, String.valueOf(row.groupId) }) ==
                                CommonMethods.countRows(getContentResolver(), UploadItemsTable.CONTENT_URI,
                                        "uploadToService=? AND groupId=? AND phaseAndStatusOfUpload=? ",
                                        new String[] { row.uploadService, String.valueOf(row.groupId),
                                                UPLOAD_DONE })) {
                            CommonMethods.updateAllDoneForService(this, row.groupId, row.uploadService, true);
                        }
                        // For upload rows sendBackupResult only broadcasts a success and does not
                        // write to the backup table.
                        sendBackupResult(row.uploadService, row.uriToMedia, action, errorInfoToEndUser,
                                row.uploadItemType, row.groupId, false);
                        ContentPublishNotifier.updateItemNotification(this, row.rowId);
                        itemsToBeUpdated.moveToNext();
                    }
                }
            }
        }
        // Done after either branch, even when no row matched, so listeners always get a
        // notification refresh.
        return notifyAndHasItems();
    }


    /**
     * Returns true when the file is gone. The file's rows are then removed from both tables and an
     * action-less intent is queued to this service, which picks the next item once the current
     * intent finishes. Callers must return right away on true.
     */
    private boolean removeMissingFileAndContinue(String uriFilePath) {
        if (!CommonMethods.fileExists(uriFilePath)) {
            Logger.debug(TAG, "checkFileNotExistsRemoveFromDbAndContinueToTheNextOne " + uriFilePath);
            // The path goes through the same encoding as the stored uriToMedia value, so the
            // delete matches the row. A backup row stores the plain path as its Filename.
            deleteUploadByUri(uriFilePath);
            getContentResolver().delete(BackupItemsTable.CONTENT_URI, "Filename=?",
                    new String[]{uriFilePath});
            startService(new Intent(this, ContentPublishService.class));
            return true;
        }
        return false;
    }


    /**
     * Removes temporary files first, and only for done rows of item type 1. It then deletes every
     * done row of any type. The file cleanup needs the rows, so it has to come before the delete.
     */
    private void clearFinishedUploads(final boolean isUploadsList) {
        try (Cursor c = getContentResolver().query(UploadItemsTable.CONTENT_URI,
                null,
                "phaseAndStatusOfUpload=? AND uploadItemType=?",
                new String[]{UPLOAD_DONE, String.valueOf(1)},
                null)) {
            deleteFinishedFiles(c);
        }

        int numberOfDeletedFinishedItems;
        if (isUploadsList) {
            numberOfDeletedFinishedItems = getContentResolver().delete(UploadItemsTable.CONTENT_URI,
                    "phaseAndStatusOfUpload=?",
                    new String[]{UPLOAD_DONE});
        } else {
            numberOfDeletedFinishedItems = getContentResolver().delete(UploadItemsTable.CONTENT_URI,
                    "phaseAndStatusOfUpload=?",
                    new String[]{UPLOAD_DONE});
        }
        Logger.debug(TAG, "clearFinishedUploadsAndStopService deleted " + numberOfDeletedFinishedItems +
                " finished items.");
    }


    /**
     * If this service has an ongoing row, setOngoingToPending stops every sender and resets every
     * ongoing non-Facebook row, not only this service's. The rows are then removed and the queue
     * resumes.
     */
    private void deleteUploadsAndStopService(String serviceName, long groupId, String destination) {
        if (CommonMethods.countOngoingUploadsForService(this, serviceName, groupId, destination) > 0){
            Logger.debug(TAG, "Service currently ongoing. Stopping first...");
            setOngoingToPending();
        }

        // The service name always filters. The group filters only when it is not -1, and the
        // destination only when it is non-empty. Example: (name, -1, null) selects every row of
        // that service.
        DbQueryBuilder deleteQuery = UploadDbHelper
                .newQuery(getContentResolver())
                .whereEquals("uploadToService", serviceName);
        if (groupId != -1L){
            deleteQuery.whereLongEquals("groupId", groupId);
        }
        if (!TextUtils.isEmpty(destination)){
            deleteQuery.whereEquals("destination", destination);
        }
        // One built query serves both the file-cleanup read and the delete, so both cover the same
        // rows. The read must come first because the delete removes the paths it needs.
        DbQuery deleteUploads = deleteQuery.build();
        try(Cursor finishedItems = deleteUploads.query()){
            deleteFinishedFiles(finishedItems);
        }
        Logger.debug(TAG, "deleteUploadsAndStopService deleted " + deleteUploads.delete() +
                " items from " + serviceName + "-" + groupId);

        // Resuming is needed because the reset above may have paused rows of other services.
        int pendingUploadsCount = CommonMethods.countPendingUploads(this);
        if (pendingUploadsCount > 0) {
            startSharingActivities(pendingUploadsCount);
        } else {
            postUploadCount(pendingUploadsCount);
        }
    }


    /**
     * Takes the row the cursor is on and turns either table's row into one set of send values.
     * Backup rows have no caption, folder or email fields, so these are empty strings, and their
     * MIME type comes from the file extension. Each path checks that the file exists and marks the
     * row ongoing before a sender starts.
     */
    private void startUploadFromCursor(Cursor uploads, boolean isBackup) {
        String service, fileType, uriToMedia, caption, folderForMedia, emailAddress;
        String emailText, emailSubject, uploadToService;
        long groupId;
        int rowId;
        if (isBackup) {
            BackupRow row = new BackupRow(uploads);
            service = row.service;
            uriToMedia = row.filename;
            fileType = getMimeType(uriToMedia);
            caption = "";
            folderForMedia = "";
            emailAddress = "";
            emailText = "";
            emailSubject = "";
            groupId = row.groupId;
            rowId = row.rowId;
            // The existence check comes before the status write, so a vanished file never becomes
            // ongoing.
            if (removeMissingFileAndContinue(uriToMedia)) {
                return;
            }
            BackupDbHelper.updateStatus(getApplicationContext(), row.service, uriToMedia, UPLOAD_ONGOING, 0, null, groupId);
        } else {
            UploadRow row = new UploadRow(uploads);
            uploadToService = row.uploadService;
            service = uploadToService;
            fileType = row.fileType;
            uriToMedia = row.uriToMedia;
            caption = row.caption;
            folderForMedia = row.folderForMedia;
            emailAddress = row.emailAddress;
            emailText = row.emailText;
            emailSubject = row.emailSubject;
            groupId = row.groupId;
            rowId = row.rowId;
            if (removeMissingFileAndContinue(uriToMedia)) {
                return;
            }
            // Rows whose service equals the companion name, or any suffix of it, return before
            // being marked ongoing; no sender starts and the row keeps its status.
            if (COMPANION_ACTIVITY.endsWith(uploadToService)) {
                return;
            }
            // Marks every row that shares this media URI, service and group, so duplicates become
            // ongoing together.
            markItemOngoing(uriToMedia, uploadToService, groupId);
        }
        // The isBackup flag goes to the sender so it knows which table its row id belongs to.
        // Facebook is launched as an activity rather than a service. An unknown name sends a
        // failure with no row id and no backup flag, so applyUploadResult's upload-table branch
        // fails every ongoing upload row.
        switch (service) {
            case ONEDRIVE_ACTIVITY:
            case ONEDRIVE_BACKUP:
                startSendService(OneDriveBackupService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case FLICKR_ACTIVITY:
            case FLICKR_BACKUP:
                startSendService(FlickrBackupService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case DROPBOX_ACTIVITY:
            case DROPBOX_BACKUP:
                startSendService(DropboxBackupService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case BAIDU_ACTIVITY:
            case BAIDU_BACKUP:
                startSendService(BaiduBackupService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case EMAIL_SHARE_ACTIVITY:
                startSendService(EmailShareService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case WEIBO_ACTIVITY:
                startSendService(WeiboShareService.class, fileType, uriToMedia, folderForMedia, rowId,
                        emailAddress, emailText, emailSubject, caption, isBackup);
                break;
            case FACEBOOK_ACTIVITY:
                startFacebookShare(fileType, uriToMedia, rowId, caption);
                break;
            default:
                Intent actionInvalid = new Intent(this, ContentPublishService.class);
                actionInvalid.setAction(INTENT_SEND_IS_UNSUCCESSFUL);
                startService(actionInvalid);
                break;
        }
    }


    /**
     * Fails every FACEBOOK_ACTIVITY row that is ongoing or pending in a single update. A null
     * error keeps any error text already stored.
     */
    private void markFacebookItemsFailed(String uploadError) {
        ContentValues markFacebookUploadsFailed = new ContentValues();
        markFacebookUploadsFailed.put("phaseAndStatusOfUpload",
                UPLOAD_FAILED);
        if (uploadError != null) {
            markFacebookUploadsFailed.put("uploadErrorTextToEndUser",
                    uploadError);
        }
        getContentResolver().update(UploadItemsTable.CONTENT_URI,
                markFacebookUploadsFailed,
                "uploadToService=? AND (phaseAndStatusOfUpload=? OR phaseAndStatusOfUpload=? )",
                new String[]{FACEBOOK_ACTIVITY, UPLOAD_ONGOING,
                        UPLOAD_PENDING});
    }


    /**
     * The extension is the text after the last dot, lower-cased with the root locale so the result
     * does not depend on the device language. Example: "/sdcard/a.JPG" gives "jpg", and the map
     * returns "image/jpeg". A path with no dot makes lastIndexOf return -1, so the whole path is
     * looked up. Unknown extensions return "", which is then set as the intent type.
     */
    private String getMimeType(String path) {
        String mimeType;
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase(java.util.Locale.ROOT);
        mimeType = mime.getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            if (extension.equals("dng")) {           // fallback MIME type for DNG files
                mimeType = "image/x-adobe-dng";
            } else {
                Logger.debug(TAG, "addItemToContentPublishDb(BACKUP) unknown file type for file extension " + extension);
                mimeType = "";
            }
        }
        return mimeType;
    }

    /**
     * Returns null if the query throws. The callers check for null, and their try-with-resources
     * skips close on a null resource. The caller owns the cursor and must close it.
     */
    private Cursor queryItemsByStatus(String status, int uploadItemType) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(UploadItemsTable.CONTENT_URI, null,
                    "phaseAndStatusOfUpload=? AND uploadItemType=?",
                    new String[]{status, String.valueOf(uploadItemType)},
                    null);
        } catch (Exception e) {
            Logger.error(TAG, "getItemsFromDB failed to open database: " + e);
        }
        return cursor;
    }

    /**
     * Stops the senders and deletes every upload row; the backup table is left unchanged. The
     * failure response is broadcast before the error is rethrown, so a listener gets exactly one
     * answer either way.
     */
    private void clearCache() {
        Logger.debug(TAG, "Cache clearing requested -> stop services and clear upload database.");
        try {
            stopCloudUploadServices();
            getContentResolver().delete(UploadItemsTable.CONTENT_URI, null, null);
        } catch (Throwable e) {
            Intent cacheNotCleared = new Intent(ACTION_CLEAR_CACHE_RESPONSE);
            cacheNotCleared.putExtra(CLEAR_CACHE_EXTRA_RESPONSE_SUCCESS, false);
            ContentPublishService.this.sendBroadcast(cacheNotCleared);
            throw e;
        }
        Intent cacheCleared = new Intent(ACTION_CLEAR_CACHE_RESPONSE);
        cacheCleared.putExtra(CLEAR_CACHE_EXTRA_RESPONSE_SUCCESS, true);
        ContentPublishService.this.sendBroadcast(cacheCleared);
    }

    /**
     * Counts pending uploads again, so the posted number reflects any table changes just made.
     */
    private void updateUploadCountNotification() {
        int itemsLeft = CommonMethods.countPendingUploads(this);
        postUploadCount(itemsLeft);
    }

    /**
     * Every count update in this class goes through here.
     */
    private void postUploadCount(int items) {
        CommonMethods.sendSmartWifiInform(this, items);
    }

    /**
     * Broadcasts the notification request before counting, then reports whether any upload is
     * pending or ongoing; the result intent handlers return this value.
     */
    private boolean notifyAndHasItems() {
        sendBroadcast(new Intent(ACTION_REQUEST_NOTIFICATIONS));
        return CommonMethods.countPendingOrOngoingUploads(this) != 0;
    }

    /**
     * A name containing %2F is taken as already encoded; otherwise Uri.encode turns
     * "/sdcard/a.jpg" into "%2Fsdcard%2Fa.jpg", the form stored in uriToMedia. Only the upload
     * table is touched, and the count is posted only while Wi-Fi is connected.
     */
    private void deleteUploadByUri(String filename) {
        if (!filename.contains("%2F")) {
            filename = Uri.encode(filename);
        }
        int rowsDeleted = getContentResolver().delete(UploadItemsTable.CONTENT_URI,
                "uriToMedia=?",
                new String[]{filename});
        if (rowsDeleted != 0) {
            Logger.debug(TAG, "deleted upload file: " + filename);
        }
        if (CommonMethods.isWifiConnected(this)) {
            updateUploadCountNotification();
        }
    }

    /**
     * Goes through every row of the cursor without closing it, so the caller still owns it. Files
     * are deleted only when the thumbnail path lies in the temporary folder named by the string
     * resource; the media file is deleted too when its decoded path contains CPTempFolder. Files
     * elsewhere are never touched.
     */
    private void deleteFinishedFiles(Cursor finishedItems){
        if (finishedItems != null) {
            Logger.debug(TAG, "deleteUploadsAndStopService numberOfFinishedUploads = " + finishedItems.getCount());
            finishedItems.moveToFirst();
            for (int i=0; i < finishedItems.getCount(); i++){
                UploadRow item = new UploadRow(finishedItems);
                String uriToThumb = item.uriToThumbnail;
                String mediaItemFileName = item.uriToMedia;
                try{
                    // Reverses the stored encoding: "%2Fsdcard%2Fx.jpg" decodes to
                    // "/sdcard/x.jpg". URLDecoder also turns "+" into a space.
                    mediaItemFileName = URLDecoder.decode(mediaItemFileName, "UTF-8");
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (uriToThumb.contains(getResources().getString(R.string.cp_temp_folder_for_images_and_thumbnails))){
                    File uriToThumbFile = new File(uriToThumb);
                    uriToThumbFile.delete();
                    if (mediaItemFileName.contains("CPTempFolder")) {
                        File mediaItemFullPathFromContentPublishDb = new File(mediaItemFileName);
                        mediaItemFullPathFromContentPublishDb.delete();
                    }
                }
                finishedItems.moveToNext();
            }
        }
    }

    /**
     * Facebook retries go through a separate path that moves one failed row into a new group.
     * Every other name, including null, goes to setItemPendingAndStop, which does nothing for
     * null.
     */
    private void retryItem(String serviceName, long groupId, String destination) {
        if (serviceName != null && serviceName.equals(FACEBOOK_ACTIVITY)) {
            retryFacebookItem(serviceName);
        } else {
            setItemPendingAndStop(serviceName, groupId, destination);
        }
    }

    /**
     * Puts the service's failed and ongoing rows back to pending, filtered by group and
     * destination as in deleteUploadsAndStopService, then starts the next item. An ongoing row of
     * this service first makes setOngoingToPending stop all senders and reset all ongoing rows.
     */
    private void setItemPendingAndStop(String serviceName, long groupId, String destination){
        if (serviceName != null) {
            if (CommonMethods.countOngoingUploadsForService(this, serviceName, groupId, destination) > 0){
                setOngoingToPending();
            }
            Logger.debug(TAG, "setItemPendingStateAndStopService setting " + serviceName + " FAILED to PENDING");
            ContentValues uploadState = new ContentValues();
            uploadState.put("phaseAndStatusOfUpload",
                    UPLOAD_PENDING);
            DbQueryBuilder uploadsBuilder = UploadDbHelper.newQuery(getContentResolver())
                    .withValues(uploadState)
                    .whereEquals("uploadToService", serviceName);
                    if (groupId != -1L){
                        uploadsBuilder.whereLongEquals("groupId", groupId);
                    }
                    if (!TextUtils.isEmpty(destination)){
                        uploadsBuilder.whereEquals("destination", destination);
                    }
                    // Grouping the two status tests keeps the OR inside one condition next to the
                    // service, group and destination filters.
                    uploadsBuilder.
                    where(new DbConditionGroup(DbCondition.equalTo("phaseAndStatusOfUpload",
                            UPLOAD_FAILED))
                            .or(DbCondition.equalTo("phaseAndStatusOfUpload",
                                    UPLOAD_ONGOING)));
            int updated = uploadsBuilder
                    .build()
                    .update();
            Logger.info(TAG, updated + " items set to pending state");
            startSharingFromPendingCount();
        }
    }


    /**
     * Reports a result for backup-capable services; the three share services return right away.
     * Activity names are mapped to backup names, and BACKUP names are used as they stand. A
     * success on a backup row writes done and 100 into the backup table and then broadcasts; a
     * success on an upload row only broadcasts, with SERVICE_CLOUD set. A failure is written and
     * broadcast only for backup rows.
     */
    private void sendBackupResult(String uploadService, String uriToMediaItem, String action,
                                  String errorInfoToEndUser,
                                  int uploadType, long groupId, boolean backupRow) {
        Logger.debug(TAG, "sendBackupUploadStatusToBackupManager");
        Logger.debug(TAG, "Backup result for: " + uploadService + " " + uriToMediaItem + " " +
                errorInfoToEndUser + " " + uploadType + " " + action);

        if (uploadService.equals(FACEBOOK_ACTIVITY) ||
                uploadService.equals(EMAIL_SHARE_ACTIVITY) ||
                uploadService.equals(WEIBO_ACTIVITY)) {
            return;
        }

        String backupService;
        if (DROPBOX_BACKUP.equals(uploadService) ||
                ONEDRIVE_BACKUP.equals(uploadService) ||
                FLICKR_BACKUP.equals(uploadService) ||
                BAIDU_BACKUP.equals(uploadService)) {
            backupService = uploadService;
        } else {
            backupService = CommonMethods.mapActivityToBackup(uploadService);
        }

        // Any action other than the two result actions does nothing here.
        switch (action) {
            case INTENT_SEND_IS_SUCCESSFUL:
                if (backupRow) {
                    BackupDbHelper.updateStatus(ContentPublishService.this,
                            backupService, uriToMediaItem,
                            UPLOAD_DONE, 100, "", groupId);
                    Intent intent = new Intent(INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL);
                    intent.putExtra(EXTRA_BACKUP_RESULT_MESSAGE,
                            BACKUP_STATUS_VALUE_OK);
                    intent.putExtra(EXTRA_URI_TO_FILE, uriToMediaItem);
                    intent.putExtra(EXTRA_BACKUP_SERVICE, backupService);
                    ContentPublishService.this.sendBroadcast(intent);
                }else{
                    Intent intent = new Intent(INTENT_BACKUP_UPLOAD_IS_SUCCESSFUL);
                    intent.putExtra(EXTRA_BACKUP_RESULT_MESSAGE,
                            BACKUP_STATUS_VALUE_OK);
                    intent.putExtra(EXTRA_URI_TO_FILE, uriToMediaItem);
                    intent.putExtra(EXTRA_BACKUP_SERVICE, backupService);
                    intent.putExtra("SERVICE_CLOUD", true);
                    ContentPublishService.this.sendBroadcast(intent);
                }
                break;
            case INTENT_SEND_IS_UNSUCCESSFUL:
                if (backupRow) {
                    BackupDbHelper.updateStatus(ContentPublishService.this, backupService, uriToMediaItem,
                            UPLOAD_FAILED, 0, errorInfoToEndUser, groupId);
                    Intent intent = new Intent(INTENT_BACKUP_UPLOAD_IS_UNSUCCESSFUL);
                    intent.putExtra(EXTRA_BACKUP_RESULT_MESSAGE, errorInfoToEndUser);
                    intent.putExtra(EXTRA_URI_TO_FILE, uriToMediaItem);
                    intent.putExtra(EXTRA_BACKUP_SERVICE, backupService);
                    ContentPublishService.this.sendBroadcast(intent);
                }
                break;
        }
    }

    /**
     * Marks every row matching the media URI, service and group as ongoing and stamps the time in
     * milliseconds; the count is only logged.
     */
    private void markItemOngoing(String uriToMedia, String uploadToService, long groupId) {
        ContentValues updateState = new ContentValues();
        updateState.put("phaseAndStatusOfUpload",
                UPLOAD_ONGOING);
        updateState.put("timeModified", System.currentTimeMillis());
        int updatedItems =
                getContentResolver().update(UploadItemsTable.CONTENT_URI,
                        updateState,
                        "uriToMedia=? AND uploadToService=? AND groupId=?",
                        new String[]{uriToMedia, uploadToService, String.valueOf(groupId)});
        if (updatedItems > 0) {
            Logger.debug(TAG, "Item updated to ongoing");
        }
    }

    /**
     * The stop broadcast goes out before the status reset, and the method does not wait for the
     * senders to stop. Upload rows of FACEBOOK_ACTIVITY keep their ongoing status; callers that
     * need them changed call markFacebookItemsFailed.
     */
    private void setOngoingToPending() {
        stopCloudUploadServices();
        int rowsUpdated;
        ContentValues mediaUploadsPending = new ContentValues();
        mediaUploadsPending.put("phaseAndStatusOfUpload",
                UPLOAD_PENDING);
        rowsUpdated = getContentResolver()
                .update(UploadItemsTable.CONTENT_URI, mediaUploadsPending,
                        "uploadToService!=? AND phaseAndStatusOfUpload=?",
                        new String[]{FACEBOOK_ACTIVITY, UPLOAD_ONGOING});

        ContentValues backupPending = new ContentValues();
        backupPending.put("Status", UPLOAD_PENDING);
        // Only backup-action rows of the four backup services are reset. Rows of other services
        // keep their status.
        rowsUpdated = rowsUpdated + getContentResolver().
                update(BackupItemsTable.CONTENT_URI, backupPending, "Actions=? AND Status=? AND Service IN(?,?,?,?)",
                        new String[]{"backup", UPLOAD_ONGOING, DROPBOX_BACKUP,
                                ONEDRIVE_BACKUP, FLICKR_BACKUP, BAIDU_BACKUP});
        Logger.debug(TAG, "Updated to pending " + rowsUpdated);
    }

    /**
     * The handler runs on the IntentService worker thread, which has no Looper for a toast, so the
     * toast is posted to the main looper.
     */
    private void showToastOnMainThread(final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                float margin = getResources().getDimension(R.dimen.toast_margin);
                CommonMethods.showToastAtMargin(getApplicationContext(), message, margin);
            }
        });
    }

    /**
     * Gives up when Wi-Fi is off and the smart Wi-Fi state is 0. It also does nothing while the
     * service has a pending, ongoing or paused row. Otherwise it takes the failed row with the
     * lowest _id, because the query sorts by _id ascending, and makes it pending.
     */
    private void retryFacebookItem(String uploadService) {
        if (!CommonMethods.isWifiConnected(getApplicationContext()) &&
                CommonMethods.getSmartWifiState(this) == 0) {
            return;
        }

        boolean isUploading = false;
        try (Cursor itemsIsOngoing = getContentResolver().query(UploadItemsTable.CONTENT_URI, null,
                "uploadToService=? AND (phaseAndStatusOfUpload=? OR phaseAndStatusOfUpload=? OR phaseAndStatusOfUpload=? )",
                new String[]{uploadService, UPLOAD_PENDING,
                        UPLOAD_ONGOING, "uploadPaused"}, null)) {
            if (itemsIsOngoing != null && itemsIsOngoing.getCount() > 0) {
                isUploading = true;
            }
        }

        if (!isUploading) {
            long itemId = -1;
            Uri itemUri;
            try (Cursor facebookItem = getContentResolver().query(UploadItemsTable.CONTENT_URI, null,
                    "uploadToService=? AND phaseAndStatusOfUpload=?",
                    new String[]{uploadService, UPLOAD_FAILED},
                    "_id")) {
                // With no failed row, itemId stays -1; the update below then matches nothing, and
                // only the start attempt at the end runs.
                if (facebookItem != null && facebookItem.moveToFirst()) {
                    itemId = facebookItem.getLong(facebookItem.getColumnIndex("_id"));
                }
            }

            ContentValues setItemToPending = new ContentValues();
            setItemToPending.put("phaseAndStatusOfUpload",
                    UPLOAD_PENDING);
            // A new groupId from the current time in milliseconds moves the row into a group of
            // its own, so its completion is checked on its own.
            setItemToPending.put("groupId", System.currentTimeMillis());

            Logger.debug(TAG, "setItemPendingStateAndStopService setting " + uploadService + " FAILED to PENDING");
            itemUri = UploadItemsTable.CONTENT_URI_WITH_UPLOAD_ITEM_ID(itemId);
            // The id appears both in the URI and in the selection, and the status test means a row
            // that stopped being failed in the meantime is not changed.
            int updatedRows = getContentResolver().update(
                    itemUri, setItemToPending,
                    "uploadToService=? AND phaseAndStatusOfUpload=? AND _id=?",
                    new String[]{uploadService, UPLOAD_FAILED, String.valueOf(itemId)});

            if (updatedRows > 0) {
                setOngoingToPending();

                // The toast appears only when Wi-Fi is off but the smart Wi-Fi state is non-zero.
                if (!CommonMethods.isWifiConnected(getApplicationContext()) &&
                        CommonMethods.getSmartWifiState(this) != 0) {
                    showToastOnMainThread(getString(R.string.enabling_wifi));
                }
            }
            startSharingFromPendingCount();
        }
    }

    /**
     * Starts the sender as a service with ACTION_SEND, the MIME type and every send value. The row
     * id goes under EXTRA_DATABASE_ID, the key onHandleIntent reads from result intents, so a
     * sender that sends it back has that row updated by id. isBackup says which table the id
     * belongs to.
     */
    private void startSendService(Class<?> sendService, String fileType, String uriToMedia,
                                  String folderForMedia, int rowId,
                                  String emailAddress, String emailText, String emailSubject,
                                  String caption, boolean isBackup) {
        Logger.debug(TAG, "startExecuteSendService for " + sendService.getName() + "  / uri to media = " + uriToMedia +
                "  / emailAddress = " + emailAddress);
        Intent intent = new Intent(this, sendService);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(fileType);
        intent.putExtra(INTENT_URI_TO_FILE_TO_BE_SENT, uriToMedia);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_FOLDER_FOR_MEDIA, folderForMedia);
        intent.putExtra(EXTRA_DATABASE_ID, rowId);
        intent.putExtra(EXTRA_CAPTION, caption);
        intent.putExtra(EMAIL_ADDRESS, emailAddress);
        intent.putExtra(EMAIL_TEXT, emailText);
        intent.putExtra(EMAIL_SUBJECT, emailSubject);
        intent.putExtra(INTENT_EXTRA_IS_BACKUP, isBackup);
        startService(intent);
    }


    /**
     * Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK. setFlags
     * replaces all flags first and the addFlags calls then add to them. No backup flag is sent,
     * since Facebook rows exist only in the upload table.
     */
    private void startFacebookShare(String fileType, String uriToMedia, int rowId, String caption) {
        Logger.debug(TAG, "startFacebookShareActivity  / uri to media = " + uriToMedia + "  / caption = " + caption);
        Intent intent = new Intent(this, FacebookShareActivity.class);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType(fileType);
        intent.putExtra(INTENT_URI_TO_FILE_TO_BE_SENT, uriToMedia);
        intent.putExtra(EXTRA_DATABASE_ID, rowId);
        intent.putExtra(EXTRA_CAPTION, caption);

        startActivity(intent);
    }

    /**
     * Reads a fresh pending count before starting, for callers that have just changed the tables.
     */
    private void startSharingFromPendingCount() {
        int pendingUploadsCount = CommonMethods.countPendingUploads(this);
        startSharingActivities(pendingUploadsCount);
    }

    /**
     * Posts the count even without Wi-Fi. With Wi-Fi, it does nothing while any row in either
     * table is ongoing; otherwise it starts exactly one pending item. Example: with a pending type
     * 1 upload and a pending backup, the type 1 upload starts, and the backup waits for a later
     * call.
     */
    private void startSharingActivities(int pendingUploadsCount){
        Logger.debug(TAG, "startSharingActivities");
        postUploadCount(pendingUploadsCount);

        if (CommonMethods.isWifiConnected(getApplicationContext())) {
            boolean isOngoingUpload = false;

            // item types 3..1 are looked up in the upload table, 0 stands for the backup table
            for (int uploadingByType = 3; uploadingByType >= 0; uploadingByType--) {
                if (uploadingByType == 0) {
                    try (Cursor backups = BackupDbHelper.queryByStatus(getApplicationContext(), UPLOAD_ONGOING)) {
                        if (backups != null && backups.moveToFirst()) {
                            Logger.debug(TAG, "UPLOAD ALREADY ONGOING - DO NOTHING HERE");
                            isOngoingUpload = true;
                            break;
                        }
                    }
                } else {
                    try (Cursor uploads = queryItemsByStatus(UPLOAD_ONGOING,
                            uploadingByType)) {
                        if (uploads != null && uploads.moveToFirst()) {
                            Logger.debug(TAG, "UPLOAD ALREADY ONGOING - DO NOTHING HERE");
                            isOngoingUpload = true;
                            break;
                        }
                    }
                }
            }

            if (!isOngoingUpload) {
                for (int uploadingByType = 3; uploadingByType >= 0; uploadingByType--) {
                    if (uploadingByType == 0) {
                        try (Cursor backups = BackupDbHelper.queryByStatus(this, UPLOAD_PENDING)) {
                            if (backups != null && backups.moveToFirst()) {
                                // The cursor closes only after startUploadFromCursor returns, and
                                // that method reads the row into locals before doing anything
                                // else.
                                startUploadFromCursor(backups, true);
                                break;
                            }
                        }
                    } else {
                        try (Cursor uploads = queryItemsByStatus(UPLOAD_PENDING,
                                uploadingByType)) {
                            if (uploads != null && uploads.moveToFirst()) {
                                startUploadFromCursor(uploads, false);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts. The senders' reaction is outside this class, and the callers change rows
     * right after it without waiting.
     */
    private void stopCloudUploadServices(){
        sendBroadcast(new Intent(INTENT_STOP_CLOUD_UPLOAD_SERVICES));
    }


    /**
     * Records a result for one row id. For uploads the new status is written first and the row is
     * read again afterward, so the temporary-file deletion, the group completion check and the
     * result report all see the updated row. Returns the same pending-or-ongoing flag as
     * applyUploadResult.
     */
    private boolean updateItemStatusById(String action, String errorInfoToEndUser, int uploadId,
                                         boolean isBackup) {
        if (isBackup) {
            Uri uri = BackupItemsTable.CONTENT_URI;
            try (Cursor backupItems = getContentResolver().query(uri,
                    null,
                    "_id = ?",
                    new String[]{String.valueOf(uploadId)},
                    null)) {
                // For a backup row, the status is written in sendBackupResult, before the group
                // check, so the done count includes it.
                if (backupItems != null && backupItems.moveToFirst()) {
                    BackupRow row = new BackupRow(backupItems);
                    sendBackupResult(row.service, row.filename, action, errorInfoToEndUser,
                            1, row.groupId, true);
                    if (CommonMethods.countRows(getContentResolver(), uri, "Service=? AND groupId=?",
                            new String[] { row.service, String.valueOf(row.groupId) }) ==
                            CommonMethods.countRows(getContentResolver(), uri,
                                    "Service=? AND groupId=? AND Status=? ",
                                    new String[] { row.service, String.valueOf(row.groupId),
                                            UPLOAD_DONE })) {
                        CommonMethods.markGroupAllDone(this, row.groupId);
                    }
                }
            }
        } else {
            ContentValues values = new ContentValues();

            if (INTENT_SEND_IS_SUCCESSFUL.equals(action)) {
                values.put("amountOfDataUploaded", 100);
                values.put("phaseAndStatusOfUpload",
                        UPLOAD_DONE);
                Logger.debug(TAG,
                        "updateItemUploadStatusInContentPublishDb STATUS = uploadDone");
            } else {
                values.put("amountOfDataUploaded", 0);
                values.put("phaseAndStatusOfUpload",
                        UPLOAD_FAILED);
                if (errorInfoToEndUser != null) {
                    values.put("uploadErrorTextToEndUser",
                            errorInfoToEndUser);
                }
                Logger.debug(TAG,
                        "updateItemUploadStatusInContentPublishDb STATUS = uploadFailed");
            }
            values.put("timeModified", System.currentTimeMillis());

            // Updates by both id URI and _id selection, so only the reported row changes, whatever
            // status it had.
            getContentResolver().update(UploadItemsTable.CONTENT_URI_WITH_UPLOAD_ITEM_ID(uploadId),
                    values, "_id = ?", new String[]{String.valueOf(uploadId)});

            try (Cursor itemsToBeUpdated = getContentResolver().query(UploadItemsTable.CONTENT_URI,
                    null,
                    "_id = ?",
                    new String[]{String.valueOf(uploadId)},
                    null)) {
                if (itemsToBeUpdated != null && itemsToBeUpdated.moveToFirst()) {

                    // After a success, a media file whose decoded path lies in the temporary
                    // folder is deleted from disk; the row itself stays.
                    if (INTENT_SEND_IS_SUCCESSFUL.equals(action)) {
                        String mediaItemFileName = itemsToBeUpdated.
                                getString(itemsToBeUpdated.getColumnIndex("uriToMedia"));
                        try{
                            mediaItemFileName = URLDecoder.decode(mediaItemFileName, "UTF-8");
                        }catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (mediaItemFileName.contains(getResources().
                                getString(R.string.cp_temp_folder_for_images_and_thumbnails))) {                // file in the temporary folder
                            File mediaItemFullPathFromContentPublishDb = new File(mediaItemFileName);
                            mediaItemFullPathFromContentPublishDb.delete();
                        }
                    }
                    UploadRow row = new UploadRow(itemsToBeUpdated);
                    // Same group completion test as in applyUploadResult: total rows equal to done
                    // rows for this service and group.
                    if (CommonMethods.countRows(getContentResolver(), UploadItemsTable.CONTENT_URI,
                            "uploadToService=? AND groupId=?",
                            new String[]{row.uploadService, String.valueOf(row.groupId)}) ==
                            CommonMethods.countRows(getContentResolver(), UploadItemsTable.CONTENT_URI,
                                    "uploadToService=? AND groupId=? AND phaseAndStatusOfUpload=? ",
                                    new String[]{row.uploadService, String.valueOf(row.groupId),
                                            UPLOAD_DONE})) {
                        CommonMethods.updateAllDoneForService(this, row.groupId, row.uploadService, true);
                    }
                    sendBackupResult(row.uploadService, row.uriToMedia, action, errorInfoToEndUser,
                            row.uploadItemType, row.groupId, false);
                }
            } catch (Exception e) {
                // A failure while reading is only logged, so the notification update and the
                // return value below still happen.
                Logger.error(TAG, "updateItemUploadStatusInContentPublishDb cursor failed: " + e);
            }
            // Runs even when the row could not be read again, so the item's notification follows
            // the id it was given.
            ContentPublishNotifier.updateItemNotification(this, uploadId);
        }
        return notifyAndHasItems();
    }
}

package com.selmerex.contentpublish.onedrive;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to OneDrive, for which the upload server stands here.
 */
public class OneDriveBackupService extends SendService {

    /**
     * The path is appended to the server address and names the worker thread.
     */
    public OneDriveBackupService() {
        super("/onedrive");
    }
}

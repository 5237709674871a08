package dropbox;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to Dropbox, for which the upload server stands here.
 */
public class DropboxBackupService extends SendService {

    /**
     * The path is appended to the server address and names the worker thread.
     */
    public DropboxBackupService() {
        super("/dropbox");
    }
}

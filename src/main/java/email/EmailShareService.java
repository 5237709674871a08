package email;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to the mail service, for which the upload server stands here.
 */
public class EmailShareService extends SendService {

    /**
     * The path is appended to the server address and names the worker thread.
     */
    public EmailShareService() {
        super("/email");
    }
}

package flickr;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to Flickr, for which the upload server stands here.
 */
public class FlickrBackupService extends SendService {

    public FlickrBackupService() {
        super("/flickr");
    }
}

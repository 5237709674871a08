package baidu;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to Baidu, for which the upload server stands here.
 */
public class BaiduBackupService extends SendService {

    public BaiduBackupService() {
        super("/baidu");
    }
}

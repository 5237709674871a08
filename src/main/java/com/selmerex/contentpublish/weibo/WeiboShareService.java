package com.selmerex.contentpublish.weibo;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to Weibo, for which the upload server stands here.
 */
public class WeiboShareService extends SendService {

    /**
     * The path is appended to the server address and names the worker thread.
     */
    public WeiboShareService() {
        super("/weibo");
    }
}

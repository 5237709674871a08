package facebook;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.selmerex.contentpublish.common.SendService;

/**
 * Sends a queued item to Facebook, for which the upload server stands here: the upload runs off
 * the main thread, then the activity finishes.
 */
public class FacebookShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The upload does network I/O, which the platform refuses on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendService.upload(FacebookShareActivity.this, getIntent(), "/facebook");
                // finish is posted back to the UI thread once the upload has reported or was
                // stopped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The result that the upload sends to the service is marked as coming from Facebook.
     */
    @Override
    public ComponentName startService(Intent service) {
        // Every service start made with this activity as the context gets the Facebook flag.
        return super.startService(service.putExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_FB", true));
    }
}

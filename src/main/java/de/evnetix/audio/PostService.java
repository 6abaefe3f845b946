/*
 * Declares an IntentService whose intent handler receives each queued intent on its worker thread.
 */
package de.evnetix.audio;

import android.app.IntentService;
import android.content.Intent;

public final class PostService extends IntentService {
    public PostService() {
        // IntentService uses this string to name its worker thread.
        super(PostService.class.getName());
    }
    @Override
    protected void onHandleIntent(Intent input) {
    }    
}

/*
 * Process-wide registry that routes activity results to one listener per request code: register
 * stores the listener, and process looks it up and forwards the result code and data.
 */
package com.mimetra.h5;

import android.content.Intent;
import android.util.SparseArray;

// 把 onActivityResult 转给按 requestCode 注册的监听者
public class ActivityResultManager {

    public interface Listener {
        void onActivityResult(int resultCode, Intent data);
    }

    private static final ActivityResultManager m_instance = new ActivityResultManager();
    private final SparseArray<Listener> m_listeners = new SparseArray<>();

    public static ActivityResultManager getInstance() {
        return m_instance;
    }

    /**
     * A second register with the same request code replaces the earlier listener.
     */
    public void register(int requestCode, Listener listener) {
        m_listeners.put(requestCode, listener);
    }

    public void process(int requestCode, int resultCode, Intent data) {
        // Results for a request code with no listener are dropped without any notice.
        Listener listener = m_listeners.get(requestCode);
        if (listener != null)
            listener.onActivityResult(resultCode, data);
    }
}

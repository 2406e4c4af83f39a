// Stand-in for the cast framework's session manager: the current session, started and ended by a run.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class p {
    private final List<q<f>> listeners = new CopyOnWriteArrayList<>();
    private f session;

    public f d() {
        return session;
    }

    @SuppressWarnings("unchecked")
    public <T> void b(q<T> listener, Class<T> type) {
        listeners.add((q<f>) listener);
    }

    public <T> void g(q<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public void start(f session) {
        this.session = session;
    }

    /** Disconnects the current session and tells the listeners. */
    public void end() {
        f ended = session;
        session = null;
        if (ended != null) {
            ended.disconnect();
            for (q<f> listener : listeners) {
                listener.onSessionEnded(ended, 0);
            }
        }
    }
}

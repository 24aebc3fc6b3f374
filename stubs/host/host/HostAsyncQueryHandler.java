package host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Android's AsyncQueryHandler as a phone runs it (robolectric.properties names this shadow): its
 * own code runs, so a query runs on the worker thread and its result comes back later on the
 * thread that asked, after the caller has gone on. Robolectric's own shadow runs the query at once,
 * inside the call, which a screen that records what it asked for after asking does not expect.
 */
@Implements(AsyncQueryHandler.class)
public class HostAsyncQueryHandler {
}

package app.throttle;

import app.report.UploadFactory;

/** A ping after the network came back (flush state 3) uploads at once; others once every 30 minutes. */
public class IntervalPolicy implements UploadFactory {
    @Override
    public long getInterval(int flushState) {
        return flushState == 3 ? 0L : 30 * 60 * 1000L;
    }
}

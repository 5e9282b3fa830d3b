package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and runs a watchdog thread that sets timedOut and calls the listener once no read
 * has refreshed the activity time for timeoutMillis.
 */
public final class TimeoutInputStream extends InputStream implements Runnable {
    private InputStream stream = null;
    private Thread watchdog = null;
    private TimeoutListener listener = null;
    private long lastReadTime;
    private long timeoutMillis;
    /**
     * Volatile because the watchdog thread writes it and other threads read it.
     */
    public volatile boolean timedOut; // set true if timeout occurs
    private static int defaultTimeoutSeconds = 60;

    public TimeoutInputStream(InputStream in,
            TimeoutListener timeoutListener) throws IOException {
        stream = in;
        listener = timeoutListener;

        // Set the timeout value
        long inactivities = defaultTimeoutSeconds;
        // The timeout is never below 2 seconds; with the default of 60 it is 60000 ms.
        timeoutMillis = 1000 * Math.max(inactivities, 2);

        // Start the inactivity watchdog
        timedOut = false;
        // The timestamp is set before the thread starts, so the first idle period is measured from
        // construction.
        touch();
        watchdog = new Thread(this);
        watchdog.start();
    }

    // InputStream
    public final int available() throws IOException {
        return stream.available();
    }
    public final void close() throws IOException {
        stopWatchdog();

        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable o) {
                // nothing
            }
            stream = null;
        }
        super.close();
    }
    public final void mark(int readLimit) {
        stream.mark(readLimit);
    }
    public final boolean markSupported() {
        return stream.markSupported();
    }
    public final void reset() throws IOException {
        stream.reset();
    }
    public final long skip(long count) throws IOException {
        return stream.skip(count);
    }
    public final int read() throws IOException {
        try {
            int result;
            result = stream.read();

            // End of stream stops the watchdog, so no timeout is reported after the data is
            // exhausted.
            if (result == -1) {
                stopWatchdog();
            } else {
                // Every successful read refreshes the activity time.
                touch();
            }

            return result;
        } catch (IOException e) {
            stopWatchdog();
            throw e;
        }
    }
    public final int read(byte[] buffer) throws IOException {
        try {
            int result;
            result = stream.read(buffer);

            if (result == -1) {
                stopWatchdog();
            } else {
                touch();
            }

            return result;
        } catch (IOException e) {
            stopWatchdog();
            throw e;
        }
    }
    public final int read(byte[] buffer, int offset, int length)
            throws IOException {
        try {
            int result;
            result = stream.read(buffer, offset, length);

            if (result == -1) {
                stopWatchdog();
            } else {
                touch();
            }

            return result;
        } catch (IOException e) {
            stopWatchdog();
            throw e;
        }
    }

    /**
     * Get the stream's string representation.
     */
    public final String toString() {
        return (stream.toString());
    }

    /**
     * Stop the inactivity monitor thread if it is running.
     */
    private void stopWatchdog() {
        if (watchdog != null) {
            // The interrupt wakes the thread from its sleep at once. Clearing the field also ends
            // the loop if the interrupt arrives between sleeps.
            watchdog.interrupt();
            clearWatchdog();
        }
    }

    private void touch() {
        lastReadTime = System.currentTimeMillis();
    }
    public final void run() {
        long timespan = timeoutMillis;
        long last = System.currentTimeMillis();

        try {
            while (!timedOut) {
                // The thread polls every 2 seconds, so a timeout can be detected up to 2 seconds
                // late.
                Thread.sleep(2000);
                // A null watchdog means the object is closing
                if (watchdog == null) {
                    break;
                }

                // Calculate inactivity and see if we should timeout
                long now = System.currentTimeMillis();
                long elapsed = now - last;
                // When a check period ends without a timeout, the next period is the time still
                // left. Example: timeout 60000 and idle 45000 give a next period of 15000, never
                // less than 2000.
                if (elapsed >= timespan) {
                    // Timespan elapsed; have we see regular input?
                    long idle = now - lastReadTime;
                    if (idle >= timeoutMillis) {
                        // Timeout count exceeded; set flag
                        timedOut = true;
                    } else {
                        // Reset timespan and continue
                        timespan = Math.max(timeoutMillis - idle, 2000);
                        last = now;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Exit normally
        } catch (Throwable o) {
            System.err.println("<tis>   run: throwable killed me. "
                    + o.getMessage());
            o.printStackTrace();
        }

        // The listener runs on the watchdog thread and only after a real timeout. Leaving through
        // an interrupt or a close does not notify it.
        if (timedOut && listener != null) {
            // Notify listener
            listener.onTimeout();
        }
    }

    /**
     * Clear the watchdog variable so the monitor thread exits.
     */
    private void clearWatchdog() {
        // Setting the instance variable to null will signal the thread to exit
        watchdog = null;
    }
}

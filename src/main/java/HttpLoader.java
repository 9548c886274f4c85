/*
 * Runs one HTTP request at a time on a background thread and keeps the response text for callers
 * that poll. startRequest waits for any earlier request to finish. It then builds the target from
 * url and body (a query string for GET, a form body for POST, as Settings.usePost selects), sets
 * busy and starts a worker thread that executes run(). run opens the connection, sends the
 * request, requires HTTP 200 and reads the reply into result, setting failed on any error.
 * disconnect may be called from another thread: it sets cancelled, which run checks between steps,
 * and closes the streams and the connection.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLoader implements Runnable {

    /**
     * Thread currently executing run(); the finally block in run sets it back to null.
     */
    private Thread worker = null;
    private String url;
    private String body;
    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * Response text of the last request that completed without cancellation; reset clears it,
     * while a failed request leaves the earlier value in place.
     */
    public String result;
    /**
     * True from startRequest until run finishes or disconnect is called; startRequest spins on it
     * before starting another request.
     */
    private boolean busy = false;
    /**
     * Set by disconnect and checked by run between steps, so a cancel takes effect at the next
     * checkpoint rather than inside a blocking call.
     */
    private boolean cancelled = false;
    public boolean failed = false;
    private static String cachedResult = null;

    public final void disconnect() {
        // Raised before anything is closed, so a worker still in run returns at its next check
        // instead of going on to the next step.
        this.cancelled = true;

        if (this.connection != null) {
            // Each close sits in its own try, so a failure on one still lets the others run.
            try {
                synchronized (this.connection) {
                    this.input.close();
                }
            } catch (Exception e) {
            }
            try {
                synchronized (this.connection) {
                    this.connection.close();
                }
            } catch (Exception e) {
            }
            // The output stream is only opened for POST requests, so it is only closed under that
            // setting.
            if (Settings.usePost) {
                try {
                    synchronized (this.output) {
                        this.output.close();
                    }
                } catch (Exception e) {
                }
                this.output = null;
            }
        }
        this.input = null;
        this.connection = null;
        // Clearing busy here releases a startRequest that is spinning on isBusy.
        this.busy = false;
        System.gc();
    }

    public final void reset() {
        disconnect();
        // Drops the previous response as well, so result reads null until the next request
        // completes.
        this.result = null;

    }

    /**
     * Polls every 50 ms until the previous request clears busy, then waits for its worker to end
     * and tears it down before starting the next.
     */
    public final void startRequest(String url, String body) {
        System.gc();

        while (this.isBusy() == true) {
            try {
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception e) {
            }
        }

        if (this.worker != null) {
            try {
                this.worker.join();
            } catch (Exception e) {
            }
        }
        // Clears any connection left over from the previous request before the flags are reset.
        disconnect();
        // busy is set before the thread starts, so isBusy reports true as soon as this method
        // returns.
        this.busy = true;
        this.cancelled = false;

        if (Settings.usePost) {
            this.url = url;
            this.body = body;
            // Example: body "k" is stored as "k&v=4", and run sends it as "b=k&v=4" with
            // Content-Length 7.
            this.body += "&v=" + 4;

        } else {
            // Example: url "U" and body "k" become "U?b=k&v=4"; the body goes into the query
            // string unchanged.
            this.url = (new StringBuffer().append(url).append("?b=")).toString();
            this.url = (new StringBuffer().append(this.url).append(body)).toString();
            this.url += "&v=" + 4;
        }

        this.failed = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        // A null url, or a null body under POST, marks the request failed without opening a
        // connection.
        if (this.url == null) {
            this.failed = true;
            disconnect();
            this.busy = false;
            this.cancelled = false;
            return;
        }
        if (Settings.usePost && this.body == null) {
            this.failed = true;
            disconnect();
            this.busy = false;
            this.cancelled = false;
            return;
        }
        try {
            int read;
            this.failed = false;

            // Every cancelled check below returns early with busy cleared; the finally block still
            // runs after each return, so disconnect always follows.
            if (this.cancelled == false) {
                this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);

                if (this.cancelled == false) {

                    if (Settings.usePost) {
                        this.connection.setRequestMethod("POST");
                    } else {
                        this.connection.setRequestMethod("GET");
                    }

                    this.connection.setRequestProperty("Connection", "close");
                    if (Settings.usePost) {
                        this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String postBody = (new StringBuffer().append("b=").append(this.body)).toString();
                        // Content-Length is the char count of the full form body, including the
                        // "b=" prefix added above.
                        this.connection.setRequestProperty("Content-Length", String.valueOf(postBody.length()));
                        this.output = this.connection.openOutputStream();
                        this.output.write(postBody.getBytes(), 0, postBody.length());
                        this.output.flush();
                    }
                } else {
                    this.busy = false;
                    return;
                }
            } else {
                this.busy = false;
                return;
            }

            if (this.cancelled == false) {
                // Any status other than 200 counts as failure, and no body is read.
                if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    this.failed = true;
                    disconnect();
                    this.busy = false;
                    this.cancelled = false;
                    return;
                }
            } else {
                this.busy = false;
                return;
            }

            if (this.cancelled == false) {

                synchronized (this.connection) {
                    this.input = this.connection.openInputStream();
                }
            } else {
                this.busy = false;
                return;
            }
            // yield gives other threads a turn before the blocking read loop begins.
            Thread.yield();
            if (this.cancelled == false) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reads in 16-byte chunks; the buffer is zeroed before each read so unfilled
                // positions hold zero.
                byte buffer[] = new byte[16];
                int counter = 0;
                read = 0;

                while (read != -1) {
                    if (this.cancelled == false) {
                        for (counter = 0; counter < 16; counter++) {
                            buffer[counter] = 0;
                        }
                        read = this.input.read(buffer, 0, 16);
                        if (this.cancelled == false) {

                            if (read != -1) {
                                // keep the chunk without its trailing zero bytes
                                counter = 15;

                                // Example: a read of 5 bytes leaves positions 5 to 15 at zero, so
                                // counter stops at 4, becomes 5, and 5 bytes are written. Zero
                                // bytes at the real end of a chunk are dropped as well, and an
                                // all-zero chunk writes nothing.
                                while (counter >= 0 && buffer[counter] == 0) {
                                    counter--;
                                }

                                counter++;
                                byteArrayOutputStream.write(buffer, 0, counter);
                            }
                        } else {
                            this.busy = false;
                            return;
                        }
                    } else {
                        this.busy = false;
                        return;
                    }
                }

                if (this.cancelled == false) {
                    // toString decodes with the platform default charset; result is assigned only
                    // after the whole stream is read, so a cancelled request never leaves partial
                    // text.
                    this.result = byteArrayOutputStream.toString();

                } else {
                    this.busy = false;
                    return;
                }
            } else {
                this.busy = false;
                return;
            }
        } catch (Exception e) {
            // Any exception ends the request as failed, including one raised when disconnect
            // closes the stream during a read.
            this.failed = true;
            this.busy = false;
            return;
        } finally {
            // Runs after every return in the try as well, so the connection is closed and worker
            // cleared on every path.
            disconnect();
            System.gc();
            this.busy = false;
            this.worker = null;
        }

    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final boolean isFailed() {
        return this.failed;
    }

}

/**
 * Polls a BtConnection every 10 ms on a separate thread while the static running flag stays set.
 * It records Game.lastPacketTime whenever receiveData reports data. Once the link has been alive
 * and Game.linkTimeout passes without data, or polling throws, it reports code 8. BtConnection
 * clears running to stop it and reads finished to wait for it.
 */
public final class ConnectionWatchdog extends Thread {

    private BtConnection manager;
    private volatile Thread workerThread;
    public static boolean running;
    public static boolean finished = false;
    private static int instanceCount = 0;

    public ConnectionWatchdog(BtConnection manager, int role) {
        this.manager = manager;
        running = true;
        finished = false;
        ++instanceCount;
        Game.linkAlive = false;
    }

    public ConnectionWatchdog() {
    }

    public final void run() {
        while (running) {
            if (this.manager != null) {
                try {
                    if (this.manager.connection != null) {
                        if (this.manager.receiveData()) {
                            Game.lastPacketTime = Game.currentTime;
                            Game.linkAlive = true;
                        } else if (Game.linkAlive && Game.currentTime - Game.lastPacketTime > Game.linkTimeout) {
                            Game.linkAlive = false;
                            BtConnection.reportError(8, " CONNECT LOST");
                        }
                    }

                    Thread.sleep(10L);
                } catch (Exception ex) {
                    Game.linkAlive = false;
                    BtConnection.reportError(8, " CONNECT LOST");
                }
            }
        }

        finished = true;
    }

    /**
     * Runs this object's run method on a freshly created Thread, so this Thread object itself is
     * never started.
     */
    public final void start() {
        this.workerThread = new Thread(this);
        this.workerThread.start();
    }
}

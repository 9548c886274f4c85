/*
 * Plays short sounds from a packed resource on one background thread driven by a small state
 * machine. play, stopAll and startLoading only record a request and set the shared static state s.
 * run polls s every 5 ms and does the actual work: loading players, stopping the current one or
 * starting a new one. While a job runs the state is BUSY, and setState parks any request that
 * arrives then in pendingAction until restorePendingState reapplies it. All players live in the
 * static array p, and playIdx tracks the one last started so it can be stopped.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {

    /**
     * Index of the first MIDI entry in the pack; lower entries are created as WAV players. Set by
     * startLoading.
     */
    private static int midiStart = -1;
    /**
     * Player slot filled from the separate /m5 resource when the pack leaves it empty.
     */
    private static int menuIndex = -1;

    private static Player[] p;
    /**
     * Index of the player last started, or -1 when none has been started.
     */
    private static int playIdx = -1;
    /**
     * Raw bytes of entry 7, kept so that player can be rebuilt after a failed start.
     */
    private static byte[] waggle3 = null;

    private static final int NONE = 0;
    private static final int PLAY = 1;
    private static final int STOP = 2;
    private static final int BUSY = 3;
    private static final int LOAD = 4;
    /**
     * Current state read by run; the request methods change it only through setState.
     */
    private static int s = NONE;
    /**
     * Request that arrived while s was BUSY, or -1 when there is none.
     */
    private static int pendingAction = -1;
    /**
     * Time of the last PLAY job, used to space starts at least 300 ms apart.
     */
    private static long lastSoundTime = 0L;
    /**
     * Sound queued by play and cleared once run handles it; isIdle reports whether it is -1.
     */
    private static int playWhenFree = -1;
    private static int playWhenFreeRepeat = 1;

    private boolean isRunning = true;

    private static void loadSounds() {
        // BUSY keeps run from starting another job while loading, and requests made meanwhile are
        // parked.
        setState(BUSY);

        DataInputStream jarStream = null;
        try {
            jarStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));

            // header: entry count, then a table of start offsets
            byte[] someBytes = new byte[4];
            jarStream.readFully(someBytes);
            // Example: a count of 4 means a 16-byte table of four offsets follows, and the array
            // gets four slots. The loop builds players 0 to 2 from the three gaps between offsets,
            // leaving slot 3 null. Entry data is read in order right after the table.
            int some_int = Resources.readInt(someBytes, 0);

            byte[] hugePacket = new byte[some_int << 2];
            jarStream.readFully(hugePacket, 0, some_int << 2);

            p = new Player[some_int - 1 + 1];

            for (int i = 0; i < some_int - 1; i++) {
                int start = Resources.readInt(hugePacket, i << 2);
                // Entry length is the next offset minus this one.
                byte[] data = new byte[Resources.readInt(hugePacket, i + 1 << 2) - start];
                jarStream.readFully(data, 0, data.length);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

                String midi = "audio/x-wav";

                if (i >= midiStart) {
                    midi = "audio/midi";
                }

                p[i] = Manager.createPlayer(byteStream, midi);
                byteStream.close();

                if (i == 7) {
                    waggle3 = data;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jarStream != null) {
                try {
                    jarStream.close();
                } catch (Exception e) {
                }
            }
        }

        try {
            // The outer try also catches failures of this check itself, such as p still being null
            // after a failed read.
            if (p[menuIndex] == null) {
                try {
                    // The resource is read into a fixed 24000-byte buffer, and the player is
                    // realized and prefetched here rather than at first play.
                    byte[] m5 = new byte[24000];

                    Resources.readResource("/m5", m5);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(m5);
                    p[menuIndex] = Manager.createPlayer(byteStream, "audio/midi");

                    p[menuIndex].realize();
                    p[menuIndex].prefetch();

                    byteStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

        // Leaves BUSY and applies any request made while loading.
        restorePendingState();
    }

    private static void setState(int newState) {
        // Example: with s at BUSY, setState(PLAY) stores PLAY in pendingAction and leaves s
        // unchanged. setState(NONE) always writes s and clears pendingAction, which is how a job
        // ends.
        boolean isPlayerBusy = (s == BUSY) ? true : false;

        if (isPlayerBusy == true && newState != NONE) {
            // A pending BUSY is never replaced by a later request.
            if (pendingAction != BUSY) {
                pendingAction = newState;
            }
        } else {
            s = newState;
            pendingAction = -1;
        }
    }

    private static void restorePendingState() {
        // pendingAction is saved first because setState(NONE) clears it.
        int temp = pendingAction;
        setState(NONE);

        if (temp != -1) {
            setState(temp);
        }
    }

    /**
     * Only queues the request, and run starts it later; a newer call replaces an unplayed earlier
     * one, since playWhenFree holds a single index.
     */
    public static void play(int soundIndex, int repeatCount, String text) {
        if (soundIndex == -1) {
            return;
        }

        // Indices without a player are ignored, so nothing is queued for them.
        if (p[soundIndex] == null) {
            return; // Doesn't exist
        }

        playWhenFree = soundIndex;
        playWhenFreeRepeat = repeatCount;
        setState(PLAY);
    }

    public static void stopAll() {
        setState(STOP);
    }

    /**
     * Only sets the state, and run does the loading on the worker thread; the MIDI boundary and
     * the menu slot are fixed here before loading reads them.
     */
    public static void startLoading(int aIndex, int sIndex) {
        midiStart = 8;
        menuIndex = 10;
        setState(LOAD);
    }

    public static boolean isPlaying(int index) {
        // Reads true only while the player reports STARTED; finished or stopped sounds read false.
        if ((p[index] != null) && (p[index].getState() == Player.STARTED)) {
            return true;
        }

        return false;
    }

    public static boolean isIdle() {
        // True once run has consumed the queued sound, or when nothing was queued.
        if (playWhenFree == -1) {
            return true;
        }

        return false;
    }

    /**
     * Releases the current player and forgets playIdx; does nothing when no sound has been
     * started.
     */
    private static void stopCurrent() {
        if (playIdx == -1) {
            return;
        }

        if (p[playIdx] == null) {
            return;
        }

        try {
            p[playIdx].deallocate();
        } catch (Exception e) {
        }

        try {
            p[playIdx].stop();
        } catch (Exception e) {
        }

        playIdx = -1;
    }

    public final void run() {
        while (isRunning) {
            try {

                // NONE and BUSY match no case, so the loop just sleeps.
                switch (s) {
                    case STOP:
                        // Before loading, p is null, so a stop request does nothing here and stays
                        // in s until a later request replaces it.
                        if (p != null) {
                            setState(BUSY);

                            stopCurrent();

                            restorePendingState();

                            Resources.onSoundsStopped();
                        }
                        break;

                    case PLAY: {
                        int soundIdx = playWhenFree;
                        if (soundIdx >= 0) {
                            // Within 300 ms of the previous start, s stays PLAY and the same
                            // request is tried again on later passes.
                            if (System.currentTimeMillis() - SoundPlayer.lastSoundTime >= 300) {
                                setState(BUSY);

                                try {
                                    stopCurrent();

                                    p[soundIdx].realize();
                                    p[soundIdx].prefetch();
                                    p[soundIdx].setLoopCount(SoundPlayer.playWhenFreeRepeat);
                                    p[soundIdx].setMediaTime(0);
                                    p[soundIdx].start();
                                    playIdx = soundIdx;
                                } catch (Exception e) {
                                    // playIdx is recorded even on failure, so a later stop still
                                    // targets this player.
                                    playIdx = soundIdx;

                                    e.printStackTrace();

                                    // Sound 7 is rebuilt from its saved bytes and started again
                                    if (soundIdx == 7) {
                                        try {
                                            try {
                                                // If one teardown step throws, the remaining ones
                                                // are skipped, but the slot is overwritten by the
                                                // rebuild below anyway.
                                                p[soundIdx].deallocate();
                                                p[soundIdx].stop();
                                                p[soundIdx].close();
                                                p[soundIdx] = null;
                                            } catch (Exception ex) {
                                            }
                                            try {
                                                Thread.sleep(20);
                                            } catch (Exception re) {
                                            }

                                            ByteArrayInputStream byteStream = new ByteArrayInputStream(SoundPlayer.waggle3);
                                            p[soundIdx] = Manager.createPlayer(byteStream, "audio/x-wav");
                                            p[soundIdx].realize();
                                            p[soundIdx].prefetch();
                                            p[soundIdx].setLoopCount(SoundPlayer.playWhenFreeRepeat);
                                            p[soundIdx].setMediaTime(0);
                                            p[soundIdx].start();
                                        } catch (Exception ie) {
                                        }
                                        playIdx = soundIdx;
                                    }
                                }
                                restorePendingState();

                                // Only change state if something else hasn't changed it already.
                                if (s != PLAY
                                        || (s == PLAY && SoundPlayer.playWhenFree == soundIdx)) {
                                    // Example: if play(3) arrives while sound 5 is starting, it is
                                    // parked as a pending PLAY and replaces playWhenFree. After
                                    // the restore, s is PLAY and 3 differs from 5, so 3 stays
                                    // queued for the next pass. A repeat request for the same
                                    // index is cleared here together with the first.
                                    SoundPlayer.playWhenFree = -1;
                                    SoundPlayer.playWhenFreeRepeat = 1;
                                }
                                // Taken after the attempt, so the 300 ms spacing counts from when
                                // the start finished.
                                SoundPlayer.lastSoundTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    }

                    case LOAD:
                        loadSounds();
                        break;

                }

                // Polls every 5 ms; exceptions from a job are printed and the loop continues.
                sleep(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

/**
 * A footballer: keeper (pieces[0], kind 3) or outfield player (kind 2) of a Board. The statics
 * hold the user's move being built and the ball's holder, receiver and last toucher.
 */
final class Config extends Sprite {
    static int moveMode;
    static int moveTimer;
    static int minSpeed;
    static int maxSpeed;
    static Config activeUnit;
    static Config savedUnit;
    static Config pendingTarget;
    static Config activePlayer;
    static Config ghostTarget;
    static int holdTime;
    static Config[] markers = new Config[2];
    static boolean[] markerActive = new boolean[2];
    static int dirKey = -1;
    static boolean invertY;
    static int laneIndex;
    static int laneX;
    static int laneY;
    static int offsetX;
    static int offsetY;
    static long delayUntil;

    Board team;
    int cellIndex;
    int direction;
    int dist;
    boolean dirty;
    int stage;
    int x;
    int y;
    int timer;
    int lockTicks;
    int idleFrames;
    int state;

    static int angleTo(int dx, int dy) {
        return 0;
    }

    static void aimAlong(int length, int dir) {
    }

    static void pushBy(int length, int dx, int dy) {
    }

    static void resetMoves() {
    }

    static void clearPending() {
    }

    void reset(boolean stand) {
    }

    void setState(int newState, boolean hold) {
        state = newState;
    }

    void resetState() {
    }

    void updateAi() {
    }

    boolean isPlayer() {
        return false;
    }

    void cancel() {
    }

    boolean canMove(int dir, int kick) {
        return false;
    }

    void pushTo(int x, int y) {
    }

    void moveTo(int x, int y, int z) {
    }

    void setSpeed(int v) {
    }

    void settle() {
    }

    void start() {
    }
}

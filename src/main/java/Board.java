/**
 * A team on the pitch (its eight footballers, formation and score) plus, in statics, the match
 * state machine's state that TurnController runs: mode, phase, the set-piece spot and the shoot-out.
 */
final class Board {
    static Board playerA;
    static Board playerB;
    static Board[] sides;
    static int mode;
    static int phase;
    static int phaseTimer;
    static int serving;
    static int turnSide;
    static int steer;
    static int roundCount;
    static boolean[] scoreHistory = new boolean[10];
    static Config ballPiece;
    static Config cueTarget;
    static int boardMode;
    static int boardStep;
    static int savedX;
    static int savedY;
    static int sideIndex;
    static int prevSideIndex;
    static boolean sideChanged;
    static int lastBallX;
    static int lastBallY;
    static Board activeSide;
    static boolean changed;
    static int staleFrames;
    static boolean modeChanged;
    static int prevMode;
    static int prevPhase;
    static int targetX;
    static int targetY;
    static Config targetPiece;
    static boolean canFire;
    static boolean canPower;
    static boolean canRecall;
    static boolean canSteer;
    static boolean isDouble;
    static int aimX;
    static int aimY;
    static int ballPxRef;
    static int ballPy;
    static boolean awaitingBall;
    static int targetIdx;
    static long timeLimit;
    static boolean lastWon;
    static int opponentIndex;
    static int matchTime;
    static int matchPeriod;
    static int pendingEvent;
    static boolean showBar;

    Config[] pieces = new Config[8];
    byte score;
    boolean flipped;
    int index;
    int kind;
    int facing;
    boolean stopped;
    int holdTicks;
    boolean[] cellDone = new boolean[8];
    Board engine;
    int power;
    int eventCode;
    int eventTimer;
    int pendingAction;

    void setup(int side) {
        index = side;
        kind = side;
        engine = side == 0 ? playerB : playerA;
        for (int i = 0; i < 8; i++) {
            pieces[i].team = this;
            pieces[i].cellIndex = i;
        }
    }

    static void resetPositions() {
    }

    static void setupShootout(boolean snap) {
    }

    void updateTeam() {
    }

    void tick() {
    }

    void refresh(boolean all) {
    }

    void setOffset(int cell) {
    }

    int cellOf(int coord) {
        return 0;
    }

    int coordOf(int cell) {
        return 0;
    }

    int findCell(int x, int y, boolean any) {
        return 0;
    }

    void selectCell(int piece) {
    }

    void spawnAt(int piece, int type, int x, int y, int z) {
    }

    void resetBoard() {
    }

    void start(boolean user) {
    }
}

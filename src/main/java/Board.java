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
    static int diveDir;
    static int roundCount;
    static boolean[] scoreHistory = new boolean[10];
    static Config kickTaker;
    static Config cueTarget;
    static int boardMode;
    static int boardStep;
    static int savedX;
    static int savedY;
    static int holderSide;
    static int prevHolderSide;
    static boolean holderSideChanged;
    static int lastBallX;
    static int lastBallY;
    static Board activeSide;
    static boolean changed;
    static int staleFrames;
    static boolean stateChanged;
    static int prevMode;
    static int prevPhase;
    static int targetX;
    static int targetY;
    static Config passTarget;
    static boolean canFire;
    static boolean canPower;
    static boolean canShoot;
    static boolean canSteer;
    static boolean isPenalty;
    static int aimX;
    static int aimY;
    static int aimWorldX;
    static int aimWorldY;
    static boolean awaitingBall;
    static int takerIndex;
    static long kickEndTick;
    static boolean lastKickScored;
    /** The palette side B is drawn with (kit preview and match). */
    static int opponentIndex = 1;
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
    Board opponent;
    int power;
    int eventCode;
    int eventTimer;
    int pendingAction;

    /** One formation cell in world units; the own half is negative cells. */
    static final int CELL = 17408;
    /** Home cells (x toward the attacked goal, y across) of pieces 1..7; the keeper guards his line. */
    private static final int[] HOME_X = {-8, -5, -5, -3, -1, -1, 2, 2};
    private static final int[] HOME_Y = {0, -2, 2, 0, -4, 4, -1, 1};

    /** The formation's shift toward the ball, in cells, and the footballer sent to win the ball. */
    int offset;
    Config chaser;
    /** The footballer the footer names. */
    private static Config named;

    /** Joins the footballers to their side: index, user (0) or computer (1), places in the formation. */
    void setup(int side) {
        index = side;
        kind = side;
        opponent = side == 0 ? playerB : playerA;
        for (int i = 0; i < 8; i++) {
            pieces[i].team = this;
            pieces[i].cellIndex = i;
            pieces[i].x = HOME_X[i];
            pieces[i].y = HOME_Y[i];
        }
    }

    /** The x of the goal line this side attacks. */
    int attackX() {
        return flipped ? 139264 : -139264;
    }

    /** Whether (x, y) lies in this side's own penalty area. */
    boolean inOwnBox(int x, int y) {
        return Math.abs(x + attackX()) < 43520 && Math.abs(y) < 53248;
    }

    /** Whether an opponent is within 20 units of this side's footballer p. */
    boolean pressed(Config p) {
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.approxLength(opponent.pieces[i].posX - p.posX, opponent.pieces[i].posY - p.posY) < 5120) return true;
        }
        return false;
    }

    /** Where p stands in open play: his cell shifted with the ball, a step further up while his side has it. */
    int homeX(Config p) {
        boolean ours = Config.ballHolder != null && Config.ballHolder.team == this;
        return coordOf(GameCanvas.clamp(p.x + offset * 2 / 3 + (ours ? 1 : 0), -7, 7));
    }

    int homeY(Config p) {
        return coordOf(p.y) * 3 / 4 + Sprite.ball.posY / 4;
    }

    /** Both sides back to their kick-off places, the ball at rest on the centre spot. */
    static void resetPositions() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 8; i++) {
                Config p = sides[s].pieces[i];
                p.posX = p.savedX = sides[s].coordOf(Math.min(-1, p.x));
                p.posY = p.savedY = sides[s].coordOf(p.y);
                p.reset(true);
            }
            sides[s].offset = 0;
        }
        Sprite.respawnAt(0, 0);
        Config.clearPending();
    }

    /** A match that starts with the shoot-out: the camera goes to the goal the kicks are taken at. */
    static void setupShootout(boolean snap) {
        GameCanvas.projectToScreen(139264, 0, 0);
        GameCanvas.setCameraTarget(snap, GameCanvas.screenX, GameCanvas.screenY, 48, -1);
    }

    /**
     * Picks the footballer who goes for the ball (the nearest, the keeper only in his box) and, for
     * the user's side in open play, who the user runs: the holder, else the chaser once clearly
     * nearer. It also sets the pass the cue marker shows, the aim bar's reach along the goal line
     * and the footer with his name.
     */
    void updateTeam() {
        chaser = null;
        for (int i = inOwnBox(Sprite.ball.posX, Sprite.ball.posY) ? 0 : 1; i < 8; i++) {
            if (chaser == null || pieces[i].dist < chaser.dist) chaser = pieces[i];
        }
        if (kind != 0) return;
        Config user = Config.userFootballer;
        if (mode == 0) {
            if (Config.ballHolder != null && Config.ballHolder.team == this) Config.userFootballer = Config.ballHolder;
            else if (user == null || user.team != this || user.action != Config.SLIDE && chaser.dist + 2048 < user.dist) Config.userFootballer = chaser;
            user = Config.userFootballer;
            cueTarget = user == Config.ballHolder && user.findPassTarget(user.heading, 4) ? pieces[Config.laneIndex] : null;
        }
        if (user == null || user.team != this) return;
        // The footer names the footballer the user runs.
        if (user != named) {
            named = user;
            GameCanvas.drawProgressBar(GameCanvas.playerNames[0][user.cellIndex]);
        }
        int reach = 9984 + GameCanvas.approxLength(attackX() - user.posX, user.posY) / 3;
        Config.aimMinY = -reach;
        Config.aimMaxY = reach;
    }

    /**
     * Each tick of a restart: every footballer's place for it (savedX/savedY), the formation moved
     * to the spot, opponents kept 24064 (9.15 m) from it; setup puts them there. The spot's screen
     * point (cameraHomeX/Y) is the camera's target when a free kick is given.
     */
    void tick() {
        GameCanvas.projectToScreen(targetX, targetY, 0);
        GameCanvas.cameraHomeX = GameCanvas.screenX;
        GameCanvas.cameraHomeY = GameCanvas.screenY;
        for (int s = 0; s < 2; s++) {
            Board side = sides[s];
            for (int i = 0; i < 8; i++) {
                Config p = side.pieces[i];
                if (i == 0) {
                    p.savedX = -side.attackX() + (side.flipped ? 2048 : -2048);
                    p.savedY = 0;
                    continue;
                }
                p.savedX = side.coordOf(GameCanvas.clamp(p.x + side.cellOf(targetX) * 2 / 3, -7, 7));
                p.savedY = side.coordOf(p.y) * 3 / 4 + targetY / 4;
                if (side != activeSide && GameCanvas.approxLength(p.savedX - targetX, p.savedY - targetY) < 24064) {
                    p.savedX -= side.attackX() > 0 ? 24064 : -24064;
                }
            }
        }
    }

    /** Clears the last restart's control: no marked footballer, no pass cue, no aim bar. */
    void refresh(boolean all) {
        Config.userFootballer = null;
        cueTarget = null;
        showBar = false;
        if (all) playerB.offset = offset = 0;
    }

    void setOffset(int cell) {
        offset = cell;
    }

    /** The formation cell of a world coordinate, seen from this side (own half negative). */
    int cellOf(int coord) {
        return (flipped ? coord : -coord) / CELL;
    }

    int coordOf(int cell) {
        return (flipped ? cell : -cell) * CELL;
    }

    /** The piece nearest the world point (x, y); outfield leaves the keeper out. */
    int nearestPiece(int x, int y, boolean outfield) {
        int best = outfield ? 1 : 0;
        for (int i = best; i < 8; i++) {
            if (GameCanvas.approxLength(pieces[i].posX - x, pieces[i].posY - y) < GameCanvas.approxLength(pieces[best].posX - x, pieces[best].posY - y)) best = i;
        }
        return best;
    }

    /** The computer's taker turns to the ball. */
    void faceBall(int piece) {
        pieces[piece].heading = Config.angleTo(Sprite.ball.posX - pieces[piece].posX, Sprite.ball.posY - pieces[piece].posY);
    }

    /** The computer's set-piece kick by pieces[piece]: 2 a ground pass to (x, y), 3 a lofted ball, 4 a shot rising to z. */
    void takeKick(int piece, int type, int x, int y, int z) {
        Config taker = pieces[piece];
        if (type == 2) taker.pushTo(x, y);
        else if (type == 3) taker.lob(x, y);
        else taker.shoot(GameCanvas.randomRange(-11264, 11264), z, 10);
    }

    /** After the kick-off placement: the formation is centred again and those places are kept. */
    void resetBoard() {
        offset = 0;
        for (int i = 0; i < 8; i++) {
            pieces[i].savedX = pieces[i].posX;
            pieces[i].savedY = pieces[i].posY;
        }
    }

    /** The user defends the computer's set piece with this side's footballer nearest the spot. */
    void start(boolean snap) {
        Config.userFootballer = pieces[nearestPiece(targetX, targetY, true)];
    }

    /**
     * Open play's rules for where the ball went: into a goal (a goal for the side attacking it,
     * with its scorer and minute; the other side kicks off), over a goal line (a corner if the
     * defenders touched it last, else their goal kick), over a touch line (a throw-in for the side
     * that did not touch it last). In the shoot-out it only settles the kick: scored or not.
     */
    static void judgeBall() {
        Sprite ball = Sprite.ball;
        if (GameCanvas.period == 99) {
            if (kickEndTick != Long.MAX_VALUE) return;
            lastKickScored = GameSetup.isBallInGoal();
            if (!lastKickScored && Config.ballHolder == null && Math.abs(ball.posX) <= 142592
                && (ball.velX != 0 || ball.velY != 0 || ball.posZ > 0)) return;
            kickEndTick = GameCanvas.tickCount + 15;
            return;
        }
        Board attackers = playerA.flipped == ball.posX > 0 ? playerA : playerB;
        int end = ball.posX > 0 ? 1 : -1;
        if (GameSetup.isBallInGoal()) {
            attackers.score++;
            GameCanvas.recordGoal();
            ball.velX = 0;
            ball.velY = 0;
            Sprite.pathProgress = 100;
            TurnController.startMode(1, 1 - attackers.index, 0, 0);
        } else if (Math.abs(ball.posX) > 140288) {
            if (Config.lastToucher != null && Config.lastToucher.team != attackers) {
                TurnController.startMode(5, attackers.index, end * 138496, ball.posY <= 0 ? -89344 : 89344);
            } else {
                TurnController.startMode(4, 1 - attackers.index, end * 123648, ball.posY > 0 ? 10240 : -10240);
            }
        } else if (Math.abs(ball.posY) > 91136) {
            TurnController.startMode(3, Config.lastToucher == null ? 0 : 1 - Config.lastToucher.team.index,
                GameCanvas.clamp(ball.posX, -133120, 133120), ball.posY > 0 ? 88064 : -88064);
        }
    }
}

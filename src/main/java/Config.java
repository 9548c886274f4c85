/**
 * A footballer: keeper (pieces[0], kind 3) or outfield player (kind 2) of a Board. The user runs
 * team A's footballer nearest the ball (userFootballer); the computer plays everyone else. The statics
 * hold the user's move being built and the ball's holder, receiver and last toucher.
 */
final class Config extends Sprite {
    /** Unit vectors (8.8) of directions 0..7: 0 is -Y, 2 +X, 4 +Y, 6 -X, odd ones between. */
    static final int[] DX = {0, 181, 256, 181, 0, -181, -256, -181};
    static final int[] DY = {-256, -181, 0, 181, 256, 181, 0, -181};
    /** Held-key masks per direction: 1, 2/up, 3, 6/right, 9, 8/down, 7, 4/left (screen-relative). */
    private static final int[] DIRECTION_KEYS = {128, 1 | 16384, 2, 4 | 32768, 8, 16 | 65536, 32, 64 | 131072};
    /** Actions: a footballer shows animation 8 * action + facing. */
    static final int STAND = 0, RUN = 1, KICK = 2, SLIDE = 3, DIVE = 4, CHEER = 5, SULK = 6, THROW = 7;
    /** How near the ball a footballer must be to take it, and a keeper in his own box. */
    static final int REACH = 3072, KEEPER_REACH = 4096;

    static int moveMode;
    static int moveTimer;
    static int aimMinY;
    static int aimMaxY;
    static Config ballHolder;
    static Config lastToucher;
    static Config receiver;
    static Config activePlayer;
    static Config userFootballer;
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
    int heading;
    int x;
    int y;
    /** Frames before this footballer may touch the ball he has just played (-1: none). */
    int touchDelay;
    /** Frames left of his kick, slide or dive (-1: none). */
    int lockTicks;
    int idleFrames;
    int state;
    int action;

    /** The direction 0..7 of the vector (dx, dy), by the eight 45-degree sectors. */
    static int angleTo(int dx, int dy) {
        if (dx == 0) return dy > 0 ? 4 : 0;
        int slope = Math.abs((dy << 8) / dx);
        if (slope >= 618) return dy > 0 ? 4 : 0;
        if (slope <= 106) return dx > 0 ? 2 : 6;
        if (dx > 0) return dy > 0 ? 3 : 1;
        return dy > 0 ? 5 : 7;
    }

    static void aimAlong(int length, int dir) {
        offsetX = DX[dir] * length >> 8;
        offsetY = DY[dir] * length >> 8;
    }

    /** offsetX/offsetY become (dx, dy) scaled to length. */
    static void pushBy(int length, int dx, int dy) {
        int len = Math.max(1, GameCanvas.approxLength(dx, dy));
        offsetX = (int) ((long) dx * length / len);
        offsetY = (int) ((long) dy * length / len);
    }

    static void resetMoves() {
        moveMode = 0;
        moveTimer = 0;
    }

    static void clearPending() {
        activePlayer = null;
        receiver = null;
    }

    void reset(boolean stand) {
        state = 0;
        action = STAND;
        lockTicks = 0;
        touchDelay = 0;
        velX = 0;
        velY = 0;
        if (stand) setAnimation(heading, true);
    }

    /** 48 cheers, 49 hangs his head; anything else stands. */
    void setState(int newState, boolean hold) {
        state = newState;
        action = newState == 48 ? CHEER : newState == 49 ? SULK : STAND;
        velX = 0;
        velY = 0;
    }

    void resetState() {
        reset(true);
        posZ = 0;
        idleFrames = 0;
    }

    /** In reach of a shot at the goal his team attacks: with the ball in open play, or as a set piece's taker. */
    boolean inShootingRange() {
        return (ballHolder == this || Board.mode != 0)
            && GameCanvas.approxLength(team.attackX() - posX, posY) < 80000;
    }

    void cancel() {
        if (ballHolder == this) ballHolder = null;
    }

    /**
     * Looks for a teammate of this footballer in direction dir (within one sector either side) and
     * sets laneIndex to the nearest one; laneX/laneY is where to play the ball: his feet plus lead
     * steps of 1024 towards the goal. Without one, laneX/laneY is a point 60 units along dir.
     */
    boolean findPassTarget(int dir, int lead) {
        int best = -1;
        int bestDist = 0;
        for (int i = 1; i < 8; i++) {
            Config mate = team.pieces[i];
            int dx = mate.posX - posX;
            int dy = mate.posY - posY;
            int d = GameCanvas.approxLength(dx, dy);
            if (mate == this || d < 8192 || ((angleTo(dx, dy) - dir + 9) & 7) > 2) continue;
            if (best < 0 || d < bestDist) {
                best = i;
                bestDist = d;
            }
        }
        if (best < 0) {
            laneX = GameCanvas.clamp(posX + DX[dir & 7] * 60, -136192, 136192);
            laneY = GameCanvas.clamp(posY + DY[dir & 7] * 60, -87040, 87040);
            return false;
        }
        laneIndex = best;
        laneX = team.pieces[best].posX + (team.flipped ? lead : -lead) * 1024;
        laneY = team.pieces[best].posY;
        return true;
    }

    /** A ground pass that rolls to a stop at (x, y); the teammate nearest that point goes for it. */
    void pushTo(int x, int y) {
        int dx = x - ball.posX;
        int dy = y - ball.posY;
        int d = Math.max(1, GameCanvas.approxLength(dx, dy));
        int speed = GameCanvas.clamp(d * 20 >> 8, 512, 3072);
        strike(dx * speed / d, dy * speed / d, 0, 0, 0);
        receiver = team.pieces[team.nearestPiece(x, y, true)];
    }

    /** A throw-in lobbed to (x, y) in mode 3; otherwise a driven kick along the line to (x, y). */
    void moveTo(int x, int y, int z) {
        if (Board.mode == 3) {
            lob(x, y);
            return;
        }
        int dx = x - ball.posX;
        int dy = y - ball.posY;
        int d = Math.max(1, GameCanvas.approxLength(dx, dy));
        strike(dx * 2816 / d, dy * 2816 / d, 640 + z, 2, 0);
    }

    /** The charged set-piece shot: at the spot on the goal line the aim bar shows, rising to height v. */
    void shootAtAim(int v) {
        shoot(aimMinY + (aimMaxY - aimMinY) * (GameCanvas.aimBarX - 80) / 42, v, 8);
    }

    /** The set-piece taker waits, facing the way he was placed; a thrower holds the ball up. */
    void settle() {
        reset(true);
        if (Board.mode == 3) action = THROW;
        if (team.kind == 0) userFootballer = this;
    }

    /** Hands the prepared set piece to the user: the taker, or the keeper facing a penalty. */
    void start() {
        userFootballer = this;
        Board.showBar = Board.mode == 8 && team == Board.activeSide;
    }

    /** A lofted ball that lands at (x, y). */
    void lob(int x, int y) {
        int dx = x - ball.posX;
        int dy = y - ball.posY;
        int frames = GameCanvas.clamp(GameCanvas.approxLength(dx, dy) / 1280, 8, 24);
        strike(dx / frames, dy / frames, 96 * frames, 1, 0);
        receiver = team.pieces[team.nearestPiece(x, y, true)];
    }

    /**
     * A shot at the goal this footballer's team attacks, meant to cross the line at y and height z
     * (targetZ); power 0..12 adds pace. From the attacking half, one still in the air at the line
     * curls along an arc of radius 1.2 times its length (the GameSetup curve needs 50 or more: 50
     * is a half circle), which ends where it crosses the line at that height.
     */
    void shoot(int aimY, int z, int power) {
        int goalX = team.attackX();
        int dx = goalX - ball.posX;
        int dy = aimY - ball.posY;
        int d = Math.max(1, GameCanvas.approxLength(dx, dy));
        int speed = Math.max(1536 + 128 * power, d / 25);
        int vx = dx * speed / d;
        // The step at which it reaches the line; the rise is worked out to be at z there.
        int frames = Math.max(1, (Math.abs(dx) + Math.abs(vx) - 1) / Math.max(1, Math.abs(vx)));
        ball.destX = goalX;
        ball.targetZ = z;
        boolean near = (ball.posX > 0) == (goalX > 0);
        strike(vx, dy * speed / d, (z + frames - 1) / frames + 96 * frames + 96, near ? 2 : 3, near && z >= 2048 ? 120 : 0);
    }

    /**
     * This footballer plays the ball with the velocity (vx, vy, vz): flight 0 rolls, 1 is lofted,
     * 2 and 3 are shots. The ball then follows the GameSetup path (curve in percent) and keeps the
     * spot it was played from (savedX/savedY). A set piece taken this way returns the match to
     * open play.
     */
    void strike(int vx, int vy, int vz, int flight, int curve) {
        ballHolder = null;
        lastToucher = this;
        ball.savedX = ball.posX;
        ball.savedY = ball.posY;
        receiver = null;
        touchDelay = Math.max(touchDelay, 4); // a longer wait stays, such as the kick-off taker's 9
        action = KICK;
        lockTicks = 3;
        if (vx != 0 || vy != 0) heading = angleTo(vx, vy);
        int len = Math.max(1, GameCanvas.approxLength(vx, vy));
        dirX = (vx << 8) / len;
        dirY = (vy << 8) / len;
        flightType = flight;
        rollTargetPending = flight == 0;
        bounceLow = 256;
        bounceHigh = 200;
        ball.gravity = 192;
        ball.frictionX = 20;
        ball.frictionY = 20;
        ball.velX = GameSetup.applyMinSpeed(vx);
        ball.velY = GameSetup.applyMinSpeed(vy);
        ball.velZ = vz;
        GameSetup.simulate(curve, 0);
        landed = flight != 1;
        if (Board.mode != 0) {
            if (GameCanvas.period == 99) {
                Board.kickEndTick = Long.MAX_VALUE;
                Board.lastKickScored = false;
            }
            if (Board.mode == 8) {
                Config keeper = team.opponent.pieces[0];
                keeper.dive((keeper.team.kind == 0 ? Board.diveDir : GameCanvas.randomRange(-1, 1)) * 7168);
            }
            Board.showBar = false;
            TurnController.startMode(0, team.index, 0, 0);
        }
    }

    /** A keeper's dive across his line towards y. */
    void dive(int toY) {
        action = DIVE;
        lockTicks = 5;
        velX = 0;
        velY = (toY - posY) / 4;
    }

    /** Takes the ball; the shoot-out kick is over once a keeper holds it. */
    void take() {
        ballHolder = this;
        lastToucher = this;
        receiver = null;
        holdTime = 0;
        pathProgress = 100;
        landed = true;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
    }

    /**
     * Who gets the ball this frame in open play: a slide tackle that reaches the holder wins it or,
     * one time in four, is a foul (a free kick, or a penalty in the tackler's own box); a loose ball
     * goes to the nearest footballer in reach, though a keeper may fail to hold a shot.
     */
    static void contest() {
        if (Board.mode != 0) return;
        Config holder = ballHolder;
        Config best = null;
        int bestDist = 0;
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 8; i++) {
                Config p = Board.sides[s].pieces[i];
                int d = GameCanvas.approxLength(ball.posX - p.posX, ball.posY - p.posY);
                if (holder != null) {
                    if (p.team != holder.team && p.action == SLIDE && d < REACH) {
                        if (GameCanvas.randomRange(0, 3) == 0) {
                            p.foul(holder);
                        } else {
                            p.take();
                            p.touchDelay = 3;
                        }
                        return;
                    }
                    continue;
                }
                boolean keeper = i == 0 && p.team.inOwnBox(ball.posX, ball.posY);
                if (p.touchDelay > 0 || ball.posZ > (keeper ? 8192 : 3072) || d >= (keeper ? KEEPER_REACH : REACH)) continue;
                if (best == null || d < bestDist) {
                    best = p;
                    bestDist = d;
                }
            }
        }
        if (best == null) return;
        // A keeper holds a shot seven times in ten for the user, four to eight with the level for the computer.
        if (best.cellIndex == 0 && flightType >= 2 && GameCanvas.randomRange(0, 9) >= (best.team.kind == 0 ? 7 : 4 + GameCanvas.skillLevel)) {
            best.touchDelay = 6;
            lastToucher = best;
            return;
        }
        best.take();
    }

    /** This footballer's tackle fouled holder: a free kick for holder's team, or a penalty in his own box. */
    void foul(Config holder) {
        if (team.inOwnBox(holder.posX, holder.posY)) {
            int spot = team.flipped ? -1 : 1;
            TurnController.startMode(8, holder.team.index, spot * 109568, spot * 2304);
        } else {
            TurnController.startMode(7, holder.team.index, holder.posX, holder.posY);
        }
    }

    /** Moves one frame, keeps to the field, turns to where it runs and shows the matching animation. */
    void animate() {
        if (touchDelay > 0) touchDelay--;
        if (lockTicks > 0 && --lockTicks == 0) action = STAND;
        posX = GameCanvas.clamp(posX + velX, -147456, 147456);
        posY = GameCanvas.clamp(posY + velY, -98304, 98304);
        if ((velX != 0 || velY != 0) && action != DIVE) heading = angleTo(velX, velY);
        setAnimation(8 * (action == STAND && (velX != 0 || velY != 0) ? RUN : action) + heading, true);
        GameCanvas.projectToScreen(posX, posY, posZ);
        drawX = GameCanvas.screenX;
        drawY = GameCanvas.screenY;
    }

    int palette() {
        return cellIndex == 0 ? 2 : team.index;
    }

    /** Sets the velocity to run towards (tx, ty) at speed, arriving exactly. */
    void runTo(int tx, int ty, int speed) {
        int dx = tx - posX;
        int dy = ty - posY;
        int d = GameCanvas.approxLength(dx, dy);
        if (d <= speed) {
            velX = dx;
            velY = dy;
        } else {
            velX = dx * speed / d;
            velY = dy * speed / d;
        }
    }

    /**
     * One frame of this footballer's play. At a restart he walks to his place for it and then
     * waits; in open play the user steers team A's userFootballer, and the computer plays the rest:
     * the holder dribbles, passes or shoots, each team's chaser goes for the ball, the keeper
     * guards his line and dives at shots, and the others keep their place in the formation.
     */
    void updateAi() {
        if ((action == SLIDE || action == DIVE) && lockTicks > 0) {
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
            return;
        }
        if (Board.mode != 0 || GameCanvas.period == 99) {
            if (Board.mode != 0 && Board.phase < 4 && action == STAND) runTo(savedX, savedY, 1024);
            else {
                velX = 0;
                velY = 0;
            }
            return;
        }
        int speed = team.kind == 0 ? 1280 : 1152 + 48 * GameCanvas.skillLevel;
        if (this == userFootballer && team.kind == 0) {
            control(speed);
        } else if (ballHolder == this) {
            if (cellIndex == 0 || holdTime > 40) {
                velX = 0;
                velY = 0;
                if (holdTime > 12) pass();
            } else if (inShootingRange() && GameCanvas.randomRange(0, 8) == 0) {
                int miss = 12288 - 2048 * GameCanvas.skillLevel;
                shoot(GameCanvas.randomRange(-miss, miss), GameCanvas.randomRange(0, 5120), GameCanvas.randomRange(6, 12));
            } else if (team.pressed(this) && GameCanvas.randomRange(0, 3) == 0) {
                pass();
            } else {
                runTo(team.attackX(), posY * 7 / 8, speed * 7 / 8);
            }
        } else if (cellIndex == 0) {
            guard(speed);
        } else if (this == team.chaser && (ballHolder == null || ballHolder.team != team) || this == receiver) {
            boolean loose = ballHolder == null && pathProgress < 97;
            runTo(loose ? pathX[pathProgress + 3] : ball.posX, loose ? pathY[pathProgress + 3] : ball.posY, speed);
            if (ballHolder != null && dist < 6144 && GameCanvas.randomRange(0, 14 - 2 * GameCanvas.skillLevel) == 0) slide();
        } else {
            runTo(team.homeX(this), team.homeY(this), speed * 3 / 4);
        }
    }

    /**
     * The user's footballer: direction keys run, 5 passes or tackles, # drives and 0 chips a
     * charged shot. While a chip charges (state 4) the aim bar's cursor stands still; while a
     * drive charges (state 3) it runs on, and the release takes the aim.
     */
    private void control(int speed) {
        int d = -1;
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isHeld(DIRECTION_KEYS[i])) d = i;
        }
        if (d >= 0) {
            dirKey = d;
            velX = DX[d] * speed >> 8;
            velY = DY[d] * speed >> 8;
        } else {
            velX = 0;
            velY = 0;
        }
        if (ballHolder != this) {
            if (GameCanvas.wasPressed(256)) slide();
            return;
        }
        if (moveMode == 5) {
            if (GameCanvas.isHeld(512 | 1024)) {
                moveTimer = Math.min(12, moveTimer + 2);
                return;
            }
            int aim = GameCanvas.aimBarActive ? aimMinY + (aimMaxY - aimMinY) * (GameCanvas.aimBarX - 80) / 42 : 0;
            shoot(aim, state == 4 ? 2048 + 320 * moveTimer : 0, moveTimer);
            moveMode = 0;
            state = 0;
            delayUntil = GameCanvas.lastFrameTime + 400;
        } else if (GameCanvas.wasPressed(512 | 1024)) {
            moveMode = 5;
            moveTimer = 0;
            state = GameCanvas.wasPressed(1024) ? 4 : 3;
        } else if (GameCanvas.wasPressed(256)) {
            findPassTarget(heading, 4);
            pushTo(laneX, laneY);
        }
    }

    /** Passes to a teammate ahead, a long ball upfield without one. */
    private void pass() {
        int ahead = team.flipped ? 2 : 6;
        if (findPassTarget(ahead, 2) || findPassTarget(heading, 0)) pushTo(laneX, laneY);
        else lob(team.attackX() / 2, GameCanvas.randomRange(-40960, 40960));
    }

    private void slide() {
        action = SLIDE;
        lockTicks = 6;
        int len = Math.max(1, GameCanvas.approxLength(ball.posX - posX, ball.posY - posY));
        velX = (ball.posX - posX) * 2048 / len;
        velY = (ball.posY - posY) * 2048 / len;
    }

    /** The keeper: goes for a loose ball in his box, dives at a shot's line, else stands off his line opposite the ball. */
    private void guard(int speed) {
        int goalX = -team.attackX();
        int lineX = goalX + (goalX > 0 ? -2048 : 2048);
        if (ballHolder == null && team.inOwnBox(ball.posX, ball.posY) && flightType < 2) {
            runTo(ball.posX, ball.posY, speed);
            return;
        }
        if (ballHolder == null && flightType >= 2 && Math.abs(ball.posX - goalX) < 40960 && (ball.velX > 0) == (goalX > 0)) {
            int i = pathProgress;
            while (i < 99 && Math.abs(pathX[i]) < 137216) i++;
            if (i < 100 && Math.abs(pathY[i] - posY) > 2048) {
                dive(GameCanvas.clamp(pathY[i], -9984, 9984));
                return;
            }
        }
        runTo(lineX, GameCanvas.clamp(ball.posY / 4, -7168, 7168), speed);
    }
}

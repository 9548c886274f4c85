import javax.microedition.lcdui.Graphics;

/**
 * A match entity: the ball, the footballers (Config), the goals, the markers and the holder of the
 * UI sheet. GameSetup.init creates them all; entity kind k draws from Tile.tiles[k]. World
 * positions are 8.8 fixed point, +z up.
 */
class Sprite {
    static Sprite[] sprites;
    static Sprite[] drawList;
    static int spriteCount;
    static int drawCount;
    static Sprite ball;
    static Sprite userMarker;
    static Sprite cueSprite;
    static Sprite shadowSprite;
    static Sprite flashSprite;
    static Sprite uiSprite;
    static Sprite goalPlusX;
    static Sprite goalMinusX;
    /** On-screen extents (right, bottom, left, top) of footballers, small sprites and the two goals. */
    static int[] footballerBox = {8, 4, 8, 20};
    static int[] smallSpriteBox = {8, 8, 8, 8};
    static int[] goalBoxPlusX = {40, 30, 40, 60};
    static int[] goalBoxMinusX = {40, 30, 40, 60};
    /** Ball-flight type of the last kick: 0 ground pass, 1 lofted, 2 and 3 shots. */
    static int flightType;
    static boolean hitGround;
    static boolean inFlight;
    static int[] pathX = new int[100];
    static int[] pathY = new int[100];
    static int[] pathZ = new int[100];
    static boolean[] pathInFlight = new boolean[100];
    static boolean[] pathHitsGround = new boolean[100];
    static int pathProgress;
    static int pathStart = -1;
    static int pathTimer;
    static int dirX;
    static int dirY;
    static boolean rollTargetPending;
    static int bounceLow = 256;
    static int bounceHigh = 256;
    static boolean frozen;
    static int ballState;
    static int frameStep;
    static int shadowDrawX;
    static int shadowDrawY;
    static boolean landed;

    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int velZ;
    int frictionX;
    int frictionY;
    int gravity;
    int targetZ;
    int destX;
    int destY;
    int savedX;
    int savedY;
    int drawX;
    int drawY;
    int kind;
    int phase;
    int spriteIndex;
    int animIndex;
    int boxRight;
    int boxBottom;
    int boxLeft;
    int boxTop;
    boolean loops;
    int frameIndex;
    int frameId;
    boolean onScreen;
    Tile tile;

    /** Steps per frame for camera moves: one per 100 ms, so a slow frame catches up. */
    static void advanceTime(int ms) {
        frameStep = (ms + 99) / 100;
    }

    /** Binds every entity to its sheet (kind k draws from Tile.tiles[k]) after sheets are reloaded. */
    static void resetAnimations() {
        for (int i = 0; i < spriteCount; i++) {
            if (Tile.tiles != null && sprites[i].kind < Tile.tiles.length) sprites[i].tile = Tile.tiles[sprites[i].kind];
        }
    }

    /** Puts the ball at rest on the ground at (x, y): nobody holds it and no kick path is left to play. */
    static void respawnAt(int x, int y) {
        ball.posX = x;
        ball.posY = y;
        ball.posZ = 0;
        ball.velX = 0;
        ball.velY = 0;
        ball.velZ = 0;
        Config.ballHolder = null;
        pathProgress = 100;
        inFlight = false;
        flightType = 0;
        landed = true;
    }

    /**
     * Moves the entity one frame. A loose ball plays the path its last kick laid down with
     * GameSetup.simulate, then runs free under applyGravity; open play's rules then judge where it went.
     */
    void animate() {
        // A held ball goes with its holder; a placed set-piece ball waits for its kick.
        if (Config.ballHolder == null && (Board.mode == 0 || Board.phase < 4)) {
            int lastX = posX;
            int lastY = posY;
            int lastZ = posZ;
            if (pathProgress < 100) {
                posX = pathX[pathProgress];
                posY = pathY[pathProgress];
                posZ = pathZ[pathProgress];
                inFlight = pathInFlight[pathProgress];
                hitGround = pathHitsGround[pathProgress++];
                velX = posX - lastX;
                velY = posY - lastY;
                velZ = posZ - lastZ;
            } else {
                inFlight = false;
                hitGround = false;
                applyGravity();
                posX += velX;
                posY += velY;
                posZ += velZ;
                if (posZ < 0) posZ = 0;
            }
            // A ball that would pass a goal line's 3328-unit goal band in one step stops in it for
            // this frame, at the point it crosses, so the goal test (GameSetup.isBallInGoal) sees it.
            if (Math.abs(lastX) <= 139264 && Math.abs(posX) >= 142592) {
                int lineX = posX > 0 ? 140800 : -140800;
                int part = ((lineX - lastX) << 8) / (posX - lastX);
                posY = lastY + ((posY - lastY) * part >> 8);
                posZ = lastZ + ((posZ - lastZ) * part >> 8);
                posX = lineX;
                if (pathProgress < 100) pathProgress--;
            }
            if (hitGround || posZ == 0) landed = true;
        }
        Config.contest();
        if (Board.mode == 0) Board.judgeBall();
    }

    /** Puts the ball at its holder's feet, then works out where it and its ground shadow show. */
    void refreshPosition() {
        Config holder = Config.ballHolder;
        if (holder != null) {
            posX = holder.posX + (Config.DX[holder.heading] * 3 << 2);
            posY = holder.posY + (Config.DY[holder.heading] * 3 << 2);
            posZ = 0;
            velX = holder.velX;
            velY = holder.velY;
            velZ = 0;
            Config.holdTime++;
        }
        GameCanvas.projectToScreen(posX, posY, 0);
        shadowDrawX = GameCanvas.screenX;
        shadowDrawY = GameCanvas.screenY;
        GameCanvas.projectToScreen(posX, posY, posZ);
        drawX = GameCanvas.screenX;
        drawY = GameCanvas.screenY;
    }

    /**
     * One physics step of the ball's velocity (the caller then moves it): gravity in the air, a
     * bounce that keeps bounceLow/512 of the fall and bounceHigh/256 of the run on landing, and
     * ground friction while it rolls.
     */
    void applyGravity() {
        if (posZ > 0 || velZ > 0) {
            inFlight = true;
            velZ -= gravity;
            if (posZ + velZ < 0) {
                hitGround = true;
                velZ = -velZ * bounceLow >> 9;
                velX = velX * bounceHigh >> 8;
                velY = velY * bounceHigh >> 8;
                if (velZ < gravity << 1) velZ = -posZ;
            }
        } else {
            velX -= velX * frictionX >> 8;
            velY -= velY * frictionY >> 8;
            if (Math.abs(velX) + Math.abs(velY) < 96) {
                velX = 0;
                velY = 0;
            }
        }
    }

    /** The palette this entity is drawn with: its team's for footballers, 2 for the keepers' sheet. */
    int palette() {
        return 0;
    }

    /** Draws the current animation entry at the screen point of (drawX, drawY); the world band starts at y 20. */
    void draw(Graphics g, int camX, int camY) {
        if (tile == null || tile.animLengths == null || animIndex >= tile.animLengths.length) return;
        tile.setPalette(palette());
        if (this == ball) tile.drawAnimFrame(g, 2, 0, shadowDrawX - camX, shadowDrawY - camY + 20, 0, 0, 0);
        tile.drawAnimFrame(g, animIndex, frameIndex, drawX - camX, drawY - camY + 20, 0, 0, 0);
    }

    /** Draws this marker over target (nothing without one) and steps its animation, as nothing else does. */
    void draw(Graphics g, int camX, int camY, Sprite target) {
        if (target == null) return;
        drawX = target.drawX;
        drawY = target.drawY;
        draw(g, camX, camY);
        updateAnimation();
    }

    /** One animation step: each entry stays for its time byte in steps; looping ones wrap, others stop at the end. */
    void updateAnimation() {
        if (tile == null || tile.animLengths == null || animIndex >= tile.animLengths.length) return;
        int entries = tile.animLengths[animIndex] & 0xff;
        int time = tile.animFrames[5 * (tile.animStarts[animIndex] + frameIndex) + 1] & 0xff;
        if (++frameId < time) return;
        frameId = 0;
        if (frameIndex + 1 < entries) frameIndex++;
        else if (loops) frameIndex = 0;
    }

    void updateOnScreen(int camX, int camY) {
        int x = drawX - camX;
        int y = drawY - camY + 20;
        onScreen = x + boxRight >= 0 && x - boxLeft <= 128 && y + boxBottom >= 20 && y - boxTop <= 140;
    }

    /** Switches to animation anim from its start (the same one keeps running); looping sets whether it wraps. */
    void setAnimation(int anim, boolean looping) {
        loops = looping;
        if (anim == animIndex) return;
        animIndex = anim;
        frameIndex = 0;
        frameId = 0;
    }
}

/**
 * Runs the per-tick play loop over static state shared by Board, Config, Sprite and GameCanvas.
 * updateFrame works out which side holds the ball and decides whether Board.changed should be
 * raised. It also gives every piece an eight-way direction and an approximate distance to the
 * ball. startMode switches Board to a numbered mode and resets the flags that gate firing, power
 * and shots. runStateMachine then steps that mode through numbered phases: a wait, setup of the
 * kick taker in phase 4, input or choice in phases 5 to 10, and the move or kick in phase 11.
 * setPhase does the one-time entry work for phases 7 to 11, and phase 4 calls updateFrame so
 * headings copied from directions match the new positions.
 */
final class TurnController {

    /**
     * Stores the active unit's position as the reference for the drift test in updateFrame. Both
     * callers reach this only when Config.ballHolder is non-null: holderSide other than 2, or
     * inside the null check.
     */
    private static void rememberPlayerPosition() {
        Board.savedX = Config.ballHolder.posX;
        Board.savedY = Config.ballHolder.posY;
    }

    /* UPDATE: EVERY FRAME */
    public static void updateFrame() {
        // i and j later hold the absolute drift of the holder in whole units, and k and l are the
        // side and piece loop counters.
        int i = 0; int j = 0;
        int k = 0; int l = 0;
        // === SIDE CALC ================================================
        if (Config.ballHolder == null) Board.holderSide = 2;
        else Board.holderSide = Config.ballHolder.team.index;
        // === SIDE CHANGED =============================================
        Board.holderSideChanged = (Board.holderSide != Board.prevHolderSide);
        // prevHolderSide is overwritten right after the comparison, so holderSideChanged is true
        // only on the first frame that a new holder side (0, 1 or 2 for none) is seen.
        Board.prevHolderSide = Board.holderSide;
        // On a change to "no holder", the ball's saved position becomes the baseline for the
        // free-ball movement test further down. On a change to a side, that side faces 1, the
        // other side faces -1, and the holder's position becomes the drift baseline.
        if (Board.holderSideChanged) {
            if (Board.holderSide == 2) {
                Board.lastBallX = Sprite.ball.savedX;
                Board.lastBallY = Sprite.ball.savedY;
            }
            else {
                // Sides are indexed 0 and 1, so 1 - holderSide is always the other side, and only
                // side 0 counts as the user's possession.
                GameCanvas.userInPossession = (Board.holderSide == 0);
                Board.sides[Board.holderSide].facing = 1;
                Board.sides[1 - Board.holderSide].facing = -1;
                rememberPlayerPosition();
            }
        }
        // Outside mode 0 the facing follows turnSide instead, overriding any holder-based facing
        // set above in the same frame.
        if (Board.mode != 0) {
            Board.sides[Board.turnSide].facing = 1;
            Board.sides[1 - Board.turnSide].facing = -1;
        }
        // === PLAYER OFFSETS ===========================================
        if ((GameCanvas.tickCount & 7L) == 0L) {                      //every 8th frame
            // While play is frozen or in mode 4 both sides' offsets are pinned to 0. Otherwise
            // each side takes the cell its cellOf maps the ball's X to.
            if ((Sprite.frozen) || (Board.mode == 4)) {
                Board.playerA.setOffset(0);
                Board.playerB.setOffset(0);
            }
            else {
                Board.playerA.setOffset(Board.playerA.cellOf(Sprite.ball.posX));
                Board.playerB.setOffset(Board.playerB.cellOf(Sprite.ball.posX));
            }
        }
        // === POSITION CHANGED ====================================================
        Board.changed = false;
        // && binds tighter than ||, so a holder-side change or a mode or phase change is enough
        // alone. The 60-tick refresh applies only when nobody holds the ball in mode 0.
        if ((Board.holderSideChanged) || (Board.stateChanged) || (Board.holderSide == 2) && (Board.mode == 0) && ((GameCanvas.tickCount % 60L) == 0L)) {
            Board.changed = true;
        }
        else if (Board.mode == 0) {
            if (Config.ballHolder != null) {
                // The subtraction happens before the shift, and >> 8 turns the fixed-point
                // difference into whole units. For example, posX - savedX = 40000 gives 156 and
                // -40000 gives -157, whose absolute value 157 is at least 128, so the frame counts
                // as changed.
                i = Config.ballHolder.posX - Board.savedX >> 8;
                j = Config.ballHolder.posY - Board.savedY >> 8;
                if (i < 0) i = -i;
                if (j < 0) j = -j;
                // The assignment inside the condition stores the test result in Board.changed. The
                // baseline moves only when the threshold is crossed, so slow drift still adds up
                // over many frames until it reaches 128 units.
                if (Board.changed = ((i >= 128) || (j >= 128))) rememberPlayerPosition();
            }
            else if (Board.lastBallX != Sprite.ball.savedX || Board.lastBallY != Sprite.ball.savedY) {
                // With a free ball in mode 0, any change in the ball's saved position counts as a
                // change, and the baseline follows it at once.
                Board.changed = true;
                Board.lastBallX = Sprite.ball.savedX;
                Board.lastBallY = Sprite.ball.savedY;
            }
        }
        // === FORCE CHANGE ===========================================================
        if (Board.staleFrames > (Board.mode == 0 ? 20: 80)) {
            // staleFrames counts consecutive unchanged frames and is cleared by any change. When
            // it exceeds 20 in mode 0 (80 elsewhere) a change is forced, so mode 0 never goes more
            // than 21 frames in a row without one.
            Board.changed = true;
        }
        // === (CONTINUE) ============================
        Board.staleFrames = (Board.changed) ? 0 : Board.staleFrames + 1;

        // === PIECES UPDATE ==========================================================
        for (k = 0; k < 2; k++) {
            // Each side is assumed to hold at least 8 pieces, since indices 0 to 7 are read
            // without a length check.
            Board side = Board.sides[k];
            for (l = 0; l < 8; l++) {
                Config piece = side.pieces[l];
                int m = 0;
                // dx and dy point from the piece to the ball, so the direction chosen below is the
                // one facing the ball.
                int dx = Sprite.ball.posX - piece.posX;
                int dy = Sprite.ball.posY - piece.posY;
                // The axis cases come first so the slope division below never divides by zero. The
                // mapping is 0 for ball at smaller Y, 2 for larger X, 4 for larger Y and 6 for
                // smaller X.
                if (dx == 0) piece.direction = (dy > 0) ? 4 : 0;
                else if (dy == 0) piece.direction = (dx > 0) ? 2 : 6;
                else {
                    // m is |dy/dx| in 1/256 units, so 618 is about 2.41 and 106 about 0.41,
                    // splitting each quadrant into a straight and a diagonal band. For example, dx
                    // 1000 and dy 3000 give 768 and direction 4, dy 300 gives 76 and direction 2,
                    // and dy 1000 gives 256 and diagonal 3.
                    m = (dy << 8) / dx;
                    m = (m >= 0) ? m : -m;
                    if (m >= 618) piece.direction = (dy > 0) ? 4 : 0;
                    else if (m <= 106) piece.direction = (dx > 0) ? 2 : 6;
                    else if (dx > 0) piece.direction = (dy > 0) ? 3 : 1;
                    else piece.direction = (dy > 0) ? 5 : 7;
                }
                // Signs are dropped only after the direction is fixed, since the distance estimate
                // needs magnitudes and m is reused as the smaller one.
                dx = (dx < 0) ? -dx : dx;
                dy = (dy < 0) ? -dy : dy;
                m = dx > dy ? dy : dx;
                // Approximates sqrt(dx² + dy²) as max + 3/8·min. For example, dx = 3000 and dy =
                // 4000 give 7000 − 1500 − 750 + 375 = 5125, against a true 5000.
                piece.dist = dx + dy - (m >> 1) - (m >> 2) + (m >> 3);
                // dirty is cleared only after direction and dist are refreshed for this frame.
                piece.dirty = false;
            }
        }
    }

    /* START: MODE */
    public static void startMode(int modeID, int sideID, int targetX, int targetY) {
        // mode must be stored before resetPieces runs below, because resetPieces reads Board.mode
        // to skip resetting piece 0 in mode 1.
        Board.mode = modeID;
        Board.turnSide = sideID;
        Board.activeSide = Board.sides[sideID];
        Board.targetX = targetX;
        Board.targetY = targetY;
        // Modes 1 and 4 also stop every piece and drop any pending receiver and pass target.
        if (modeID == 1 || modeID == 4) {
            resetPieces();
            Config.receiver = null;
            Board.passTarget = null;
        }
        if (modeID == 7) {
            // The target is clamped to ±137984 in X and ±88832 in Y. The extra test reads the
            // unclamped targetX and pulls it back to ±111104 on the side the active side attacks.
            // For example, unflipped 120000 becomes 111104, and flipped -150000 becomes -111104.
            Board.targetX = GameCanvas.clamp(targetX, -137984, 137984);
            Board.targetY = GameCanvas.clamp(targetY, -88832, 88832);
            if (((Board.activeSide.flipped) && (targetX < -111104)) || ((!Board.activeSide.flipped) && (targetX > 111104))) {
                Board.targetX = Board.activeSide.flipped ? -111104 : 111104;
            }
        }
        // Mode 2 goes straight to setup phase 4, mode 7 starts in phase 0, and every other mode
        // waits in phase 3 first.
        Board.phase = (modeID == 2) ? 4 : 3;
        Board.phase = (modeID == 7) ? 0 : Board.phase;
        Board.phaseTimer = 0;
        // Only mode 8 disables the plain fire button.
        Board.canFire = (modeID != 8);
        // Power shots are allowed only in modes other than 1, 2, 3 and 8. Recall needs mode 7 or 8
        // and an active unit for which inShootingRange() is true.
        Board.canPower = (modeID != 1) && (modeID != 2) && (modeID != 3) && (modeID != 8);
        Board.canShoot = (((modeID == 8) || (modeID == 7)) && (Config.ballHolder != null) && (Config.ballHolder.inShootingRange()));
        // In mode 7 the camera follows the current holder, when there is one.
        if ((Config.ballHolder != null) && (modeID == 7)) GameCanvas.followTarget(false, Config.ballHolder, false);
        // Pending moves, stop flags, aim and dive direction all start clear for each new mode.
        Config.resetMoves();
        Board.playerA.stopped = false;
        Board.playerB.stopped = false;
        Board.aimX = 0;
        Board.aimY = 0;
        // Steering is allowed only for a side of kind 1 in modes 3, 4, 5 or 7, and penalty
        // handling in phase 5 is keyed to mode 8.
        Board.canSteer = ((Board.activeSide.kind == 1) && ((modeID == 5) || (modeID == 3) || (modeID == 7) || (modeID == 4)));
        Board.isPenalty = (modeID == 8);
        Board.diveDir = 0;
        /* ==========================================================================
         *  MUSIC
         * ---------------------------------------------------------------------- */
        if (Board.mode == 9) {
            // Mode 9 picks music by period: 1 and 3 play track 2, 2 and 4 play track 1, and any
            // other period leaves the music alone.
            if ((GameCanvas.period == 1) || (GameCanvas.period == 3)) GameCanvas.playMusic(2);
            if ((GameCanvas.period == 2) || (GameCanvas.period == 4)) GameCanvas.playMusic(1);
        }
    }

    /* RESET: ALL PIECES */
    private static void resetPieces() {
        // In mode 1, piece 0 of each side keeps its state, while every other piece is reset. X, Y
        // and Z velocity are zeroed for all 16 pieces in every mode.
        for (int i = 0; i < 8; i++) {
            if ((i != 0) || (Board.mode != 1)) {
                Board.playerA.pieces[i].reset(true);
                Board.playerB.pieces[i].reset(true);
            }
            Board.playerA.pieces[i].velX = 0;
            Board.playerA.pieces[i].velY = 0;
            Board.playerA.pieces[i].velZ = 0;
            Board.playerB.pieces[i].velX = 0;
            Board.playerB.pieces[i].velY = 0;
            Board.playerB.pieces[i].velZ = 0;
        }
    }

    /* PREPARE: NEXT TURN */
    private static void celebrate(boolean checkScore) {
        // The winner comes from comparing scores when checkScore is set, or is the side opposite
        // turnSide otherwise. With checkScore and equal scores, pieces are only reset, and no
        // poses or camera move follow.
        int winningSide = 0;
        if (checkScore) {
            if (Board.playerA.score == Board.playerB.score) {
                resetPieces();
                return;
            }
            winningSide = ((Board.playerA.score > Board.playerB.score) ? 0 : 1);
        }
        else {
            winningSide = 1 - Board.turnSide;
        }
        // Only X and Y velocity are cleared here. Piece 0 of each side is reset, while the others
        // take state 49 on the losing side and 48 on the winning side.
        for (int i = 0; i < 8; i++) {
            Board.sides[1 - winningSide].pieces[i].velX = 0;
            Board.sides[1 - winningSide].pieces[i].velY = 0;
            Board.sides[winningSide].pieces[i].velX = 0;
            Board.sides[winningSide].pieces[i].velY = 0;
            if (i == 0) {
                Board.sides[1 - winningSide].pieces[i].reset(true);
                Board.sides[winningSide].pieces[i].reset(true);
            }
            else {
                Board.sides[1 - winningSide].pieces[i].setState(49, false);
                Board.sides[winningSide].pieces[i].setState(48, false);
            }
        }
        // The camera follows the last toucher when that piece is on the winning side, and the
        // winning side's piece 7 otherwise.
        if ((Config.lastToucher != null) && (Config.lastToucher.team.index == winningSide)) {
            GameCanvas.followTarget(false, Config.lastToucher, false);
            return;
        }
        GameCanvas.followTarget(false, Board.sides[winningSide].pieces[7], false);
    }

    /* RUN: STATE MACHINE [ROUND] */
    public static boolean runStateMachine() {
        // i holds the deciding side in mode 0 and serves as a scratch direction or index in the
        // phases, while k and l are counters.
        int i = 0;
        int k = 0;
        int l = 0;
        // === TRACK: MODE + PHASE CHANGE ====================================
        Board.stateChanged = ((Board.prevMode != Board.mode) || (Board.prevPhase != Board.phase));
        Board.prevMode = Board.mode;
        Board.prevPhase = Board.phase;
        // phaseTimer is raised before any phase looks at it. A phase that resets it to 0 sees 1 on
        // its next tick, and one set to 10000 sees 10001.
        Board.phaseTimer = Board.phaseTimer + 1;
        switch (Board.mode) {
		case 0:
			// Timed rounds, with period 99. A round ends once tickCount passes kickEndTick. i stays
			// 2 while play continues, or becomes the index of the deciding side.
			if (GameCanvas.period == 99) {
                if (GameCanvas.tickCount > Board.kickEndTick) {
                    if (Board.lastKickScored) {
                        // The point goes to the side given by roundCount parity, and the result is
                        // stored in the round's slot modulo 10.
                        Board.sides[Board.roundCount % 2].score += 1;
                        GameCanvas.recordGoal();
                    }
                    Board.scoreHistory[Board.roundCount % 10] = Board.lastKickScored;
                    i = 2;
                    if (Board.roundCount < 10) {
                        boolean projected = Board.lastKickScored;
                        // Unplayed rounds are filled with alternating results starting from
                        // lastKickScored, and the outcome is projected from those.
                        for (int i1 = Board.roundCount + 1; i1 < 10; i1++) {
                            Board.scoreHistory[i1] = projected;
                            projected = !projected;
                        }
                        // j counts scored slots whose parity matches turnSide and k counts the
                        // other parity, over real and projected results alike.
                        int j = 0;
                        k = 0;
                        for (int j1 = 0; j1 < 10; j1++) {
                            if (Board.scoreHistory[j1]) {
                                if (j1 % 2 == Board.turnSide) j++;
                                else k++;
                            }
                        }
                        // A scoring turn side wins once its count is ahead, and a missing one
                        // loses once its count is behind. For example, with j 5 and k 4 after a
                        // goal, i becomes turnSide. With equal counts i stays 2.
                        if (Board.lastKickScored) {
                            if (j > k) i = Board.turnSide;
                        }
                        else {
                            if (j < k) {
                                i = 1 - Board.turnSide;
                            }
                        }
                    }
                    else {
                        // From round 10 on, a pair is judged only after its odd round. roundCount
                        // % 10 is then odd and at least 1, so the previous slot index never goes
                        // negative. Differing results decide for the scorer.
                        if (Board.roundCount % 2 == 1) {
                            if (Board.scoreHistory[(Board.roundCount % 10)] != Board.scoreHistory[((Board.roundCount % 10) - 1)]) {
                                if (Board.lastKickScored) i = Board.turnSide;
                                else i = 1 - Board.turnSide;
                            }
                        }
                    }
                    // When undecided, serving swaps, both sides flip, and mode 8 restarts at
                    // (109568, 2304) for the new server before the round count advances.
                    if (i == 2) {
                        Board.serving = 1 - Board.serving;
                        Board.playerA.flipped = !Board.playerA.flipped;
                        Board.playerB.flipped = !Board.playerB.flipped;
                        startMode(8, Board.serving, 109568, 2304);
                        Board.roundCount++;
                    }
                    else {
                        // When decided, mode 9 starts at the ball's position, and the played
                        // counter stops at 255 so it fits in a byte.
                        startMode(9, Board.serving, Sprite.ball.posX, Sprite.ball.posY);
                        GameCanvas.defaultMenuId = 106;
                        if (GameCanvas.matchesPlayed < 255) GameCanvas.matchesPlayed++;
                    }
                }
            }
			// Mode 0 always returns false.
			return false;
		case 9:
			// Mode 9 runs its cleanup once in phase 3, then waits in phase 4. It ends the period
			// after 20 ticks and otherwise calls celebrate(true) each tick the round reports
			// over.
			if (Board.phase == 3) {
                resetPieces();
                // A ball in state 6 or 7 is respawned where it lies before the wait phase begins.
                if ((Sprite.ballState == 7) || (Sprite.ballState == 6)) Sprite.respawnAt(Sprite.ball.posX, Sprite.ball.posY);
                Board.phase = 4;
                return true;
            }
            if (Board.phase == 4) {
                if (Board.phaseTimer >= 20) GameBoard.endPeriod();
                else if (GameBoard.isMatchOver()) celebrate(true);
                return true;
            }
			return false;
		case 1: case 2: case 3: case 4: case 5: case 7: case 8:
			// The active side ticks once per frame in every set-piece mode, before the phase is
			// dispatched.
			Board.activeSide.tick();
            switch (Board.phase) {
            case 0:
                // Every branch sets phaseTimer to 0 whenever it is not negative. With the
                // increment at the top, phase 0 therefore leaves in its first tick.
                if (Board.mode == 7) {
                    if (Board.phaseTimer >= 0) Board.phaseTimer = 0;
                }
                else if ((Board.mode == 8) && (GameCanvas.period != 99)) {
                    if (Board.phaseTimer >= 0) Board.phaseTimer = 0;
                }
                else if ((Board.mode == 8) && (GameCanvas.period == 99) && (Board.roundCount != 0)) {
                    if (Board.phaseTimer >= 0) Board.phaseTimer = 0;
                }
                else if (Board.mode == 1) {
                    if ((Board.phaseTimer >= 10) && (GameCanvas.wasPressed(8448))) Board.phaseTimer = 0;
                    else if (Board.phaseTimer >= 0) Board.phaseTimer = 0;
                }
                else if ((Board.mode != 1) && (Board.phaseTimer >= 0)) Board.phaseTimer = 0;
                if ((Board.mode == 1) && (Board.phaseTimer == 5)) GameCanvas.playMusic(0);
                if (Board.phaseTimer == 0) {
                    // Modes 1 and 2, and mode 8 with quickServe, go straight to setup phase 4. All
                    // others take the 20-tick wait in phase 3, and mode 7 also sends the camera
                    // home.
                    if ((Board.mode != 2) && (Board.mode != 1) && ((Board.mode != 8) || (!GameCanvas.quickServe))) Board.phase = 3;
                    else Board.phase = 4;
                    Board.phaseTimer = 0;
                    if (Board.mode == 7) GameCanvas.setCameraTarget(false, GameCanvas.cameraHomeX, GameCanvas.cameraHomeY, 0, 0);
                }
                if (Board.phaseTimer >= 5) {
                    if ((Config.ballHolder != null) && (GameCanvas.period != 99) && (!Sprite.frozen)) {
                        Config.ballHolder.cancel();
                        Sprite.respawnAt(Sprite.ball.posX, Sprite.ball.posY);
                    }
                }
                return false;
		    case 3:
			    // From tick 5 on, outside period 99 and while not frozen, any holder is made to
			    // let go and the ball respawns on its spot.
			    if (Board.phaseTimer >= 5) {
                    if ((Config.ballHolder != null) && (GameCanvas.period != 99) && (!Sprite.frozen)) {
                        Config.ballHolder.cancel();
                        Sprite.respawnAt(Sprite.ball.posX, Sprite.ball.posY);
                    }
                }
                if ((Board.phaseTimer == 5) && (Board.mode == 1)) GameCanvas.playMusic(0);
                // Track 3 starts on the first wait tick for modes 3 to 8 outside period 99.
                if ((Board.phaseTimer == 1) && (Board.mode >= 3) && (Board.mode <= 8) && (GameCanvas.period != 99)) {
                    GameCanvas.playMusic(3);
                }
                // Phase 3 lasts 20 ticks before setup. In mode 1, celebrate(false) runs on each
                // of the other ticks instead.
                if (Board.phaseTimer == 20) {
                    Board.phase = 4;
                    Board.phaseTimer = 0;
                }
                else if (Board.mode == 1) {
                    celebrate(false);
                    return true;
                }
				return false;
			case 4:
                i = 0;
		        // Only playerA is refreshed here.
		        Board.playerA.refresh(true);
                // In timed rounds, the opponent's keeper is placed at X 139264 facing direction
                // 6. Otherwise every piece returns to its saved position.
                if (GameCanvas.period == 99) {
                    Config target = Board.activeSide.opponent.pieces[0];
                    target.posX = 139264;
                    target.posY = 0;
                    target.heading = 6;
                }
                else {
                    /* === SOLID BODIES =========================================================
                     *  PUT PIECES BACK TO THEIR SAVED PLACES
                     * ---------------------------------------------------------------------- */
                    for (k = 0; k < 2; k++) {
                        for (l = 0; l < 8; l++) {
                            Sprite piece = Board.sides[k].pieces[l];
                            piece.posX = piece.savedX;
                            piece.posY = piece.savedY;
                        }
                    }
                }
		        // The ball respawns on the target before the taker is placed, and updateFrame
		        // below then points every piece at it.
		        Sprite.respawnAt(Board.targetX, Board.targetY);
                // Modes other than 1 and 2 place one kick taker. Modes 1 and 2 take the else
                // branch, which rebuilds the whole formation.
                if (!((Board.mode == 1) || (Board.mode == 2))) {
                    if (Board.mode == 3) {
                        // Mode 3 puts the nearest piece on the target, facing 0 for non-negative Y
                        // and 4 otherwise. It lifts the ball to Z 5120 with no velocity and marks
                        // it in flight.
                        Board.takerIndex = Board.activeSide.nearestPiece(Board.targetX, Board.targetY, true);
                        Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                        Board.kickTaker.posX = Board.targetX;
                        Board.kickTaker.posY = Board.targetY;
                        Board.kickTaker.heading = ((Board.targetY >= 0) ? 0 : 4);
                        Sprite.ball.posZ = 5120;
                        Sprite.ball.velX = 0;
                        Sprite.ball.velY = 0;
                        Sprite.ball.velZ = 0;
                        Sprite.inFlight = true;
                    }
                    else if (Board.mode == 4) {
                        // Mode 4 uses piece 0 and stands it 5120 behind the target in X: on the
                        // negative side, facing 2, when turnSide is serving, and mirrored
                        // otherwise.
                        Board.takerIndex = 0;
                        Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                        Board.kickTaker.posX = Board.targetX + ((Board.turnSide == Board.serving) ? -5120 : 5120);
                        Board.kickTaker.posY = Board.targetY;
                        Board.kickTaker.heading = ((Board.turnSide == Board.serving) ? 2: 6);
                    }
                    else if (Board.mode == 5) {
                        // Mode 5 uses piece 5 when randomRange gives 0 and piece 7 otherwise. It
                        // stands 5120 beyond the target in Y and faces back toward Y 0.
                        Board.takerIndex = GameCanvas.randomRange(0, 1) == 0 ? 5 : 7;
                        Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                        Board.kickTaker.posX = Board.targetX;
                        Board.kickTaker.posY = Board.targetY + ((Board.targetY < 0) ? -5120 : 5120);
                        Board.kickTaker.heading = ((Board.targetY < 0) ? 4: 0);
                    }
                    else if (Board.mode == 7) {
                        // 536 << 8 is 137216. i2 and i3 point from the target toward that X,
                        // signed by side, at Y 0. i is the direction of that vector, and (i + 4) &
                        // 7 is its opposite. For example, i 2 gives 6.
                        int i2 = ((((1 - Board.turnSide) == Board.serving) ? -536 : 536) << 8) - Board.targetX;
                        int i3 = 0 - Board.targetY;
                        i = Config.angleTo(i2, i3);
                        int i4 = i + 4 & 7;
                        Board.takerIndex = GameCanvas.randomRange(5, 7);
                        Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                        // aimAlong leaves an offset in Config.offsetX and offsetY, read below. The
                        // shorter 5120 is used when |targetY| exceeds 76800, and direction 5
                        // doubles the offset. The taker stands behind the ball and faces i.
                        if (Math.abs(Board.targetY) > 76800) Config.aimAlong(5120, i4);
                        else Config.aimAlong(10240, i4);
                        if (i4 == 5) {
                            Config.offsetX = Config.offsetX << 1;
                            Config.offsetY = Config.offsetY << 1;
                        }
                        Board.kickTaker.posX = (Board.targetX + Config.offsetX);
                        Board.kickTaker.posY = (Board.targetY + Config.offsetY);
                        Board.kickTaker.heading = i;
                    }
                    else if (Board.mode == 8) {
                        if (GameCanvas.period == 99) {
                            // Pieces line up at X -2560 for playerA and 2560 for playerB, at Y
                            // (-50 + 10k) << 8, from -12800 for k 0 to 5120 for k 7. Piece 0 of
                            // the side not taking the kick is left in place.
                            for (k = 0; k < 8; k++) {
                                if ((k != 0) || (Board.playerA == Board.activeSide)) {
                                    Board.playerA.pieces[k].posX = -2560;
                                    Board.playerA.pieces[k].posY = ((-50 + k * 10) << 8);
                                    Board.playerA.pieces[k].heading = 2;
                                    Board.playerA.pieces[k].reset(true);
                                }
                                if ((k != 0) || (Board.playerB == Board.activeSide)) {
                                    Board.playerB.pieces[k].posX = 2560;
                                    Board.playerB.pieces[k].posY = ((-50 + k * 10) << 8);
                                    Board.playerB.pieces[k].heading = 2;
                                    Board.playerB.pieces[k].reset(true);
                                }
                            }
                            // The taker index cycles 7, 6, …, 1 every two rounds. For example,
                            // roundCount 0 gives 20 % 7 + 1 = 7, 2 gives 6 and 12 gives 1. It
                            // stays in 1 to 7 while roundCount >> 1 is at most 20.
                            Board.takerIndex = ((6 - (Board.roundCount >> 1) + 14) % 7 + 1);
                        }
                        else {
                            for (k = 0; k < 2; k++) {
                                for (l = 1; l < 8; l++) {
                                    Config piece = Board.sides[k].pieces[l];
                                    // Outside period 99, pieces 1 to 7 on both sides are held to
                                    // the X range given by serving and all face one fixed
                                    // direction. angleTo gets constant arguments, so the heading
                                    // does not depend on each piece's position.
                                    if (Board.turnSide == Board.serving) {
                                        piece.posX = GameCanvas.clamp(piece.posX, -139264, 80128);
                                        piece.heading = Config.angleTo(139264, 0);
                                    }
                                    else {
                                        piece.posX = GameCanvas.clamp(piece.posX, -80128, 139264);
                                        piece.heading = Config.angleTo(-139264, 0);
                                    }
                                    piece.reset(true);
                                }
                            }
                            Board.takerIndex = 7;
                        }
                        // The taker stands 5120 behind the target in X, as in mode 4.
                        Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                        Board.kickTaker.posX = (Board.targetX + ((Board.turnSide == Board.serving) ? -5120 : 5120));
                        Board.kickTaker.posY = (Board.targetY);
                        Board.kickTaker.heading = ((Board.turnSide == Board.serving) ? 2: 6);
                    }
                }
                else {
                    for (k = 0; k < 2; k++) {
                        for (l = 0; l < 8; l++) {
                            Config piece = Board.sides[k].pieces[l];
                            Board.sides[k].cellDone[l] = false;
                            piece.touchDelay = -1;
                            piece.lockTicks = -1;
                            // The column comes from piece.x: (x + 8) << 2 then / 5 for the turn
                            // side, (x + 8) << 1 then / 3 for the other. It is then clamped to -6
                            // to -1, with -3 as the cap in rows -2 to 2. For example, x 2 gives 0,
                            // which becomes -3 in a centre row and -1 elsewhere.
                            if (Board.turnSide == piece.team.index) i = (piece.x + 8 << 2) / 5 - 8;
                            else i = (piece.x + 8 << 1) / 3 - 8;
                            if (i < -6) i = -6;
                            if ((i > -3) && (piece.y > -3) && ( piece.y < 3)) i = -3;
                            else if (i > -1) i = -1;
                            // posX maps the column through the piece's own team, and posY maps the
                            // row through side k. Side 0 faces 2 and side 1 faces 6.
                            piece.posX = piece.team.coordOf(i);
                            piece.posY = Board.sides[k].coordOf(piece.y);
                            piece.posZ = 0;
                            piece.heading = ((k == 0) ? 2: 6);
                        }
                    }
                    // After the formation is placed, motion, boards, holder, receiver, pending
                    // actions, flight and hold counters are all cleared before the taker is set
                    // up.
                    resetPieces();
                    Board.playerA.resetBoard();
                    Board.playerB.resetBoard();
                    if (Config.ballHolder != null) Config.ballHolder.cancel();
                    Config.receiver = null;
                    Config.clearPending();
                    Board.passTarget = null;
                    Sprite.inFlight = false;
                    Board.playerA.holdTicks = 0;
                    Board.playerB.holdTicks = 0;
                    // Piece 7 takes the kick 1280 off the target in Y. Piece 6 waits at X 0, 6912
                    // away on the opposite side of Y 0, facing the taker.
                    Board.takerIndex = 7;
                    Board.kickTaker = Board.activeSide.pieces[Board.takerIndex];
                    Board.kickTaker.posX = Board.targetX;
                    Board.kickTaker.posY = (Board.targetY + ((Board.turnSide == Board.serving) ? 1280 : -1280));
                    Board.kickTaker.heading = ((Board.turnSide == Board.serving) ? 0 : 4);
                    i = Board.takerIndex - 1;
                    Board.activeSide.pieces[i].posX = 0;
                    Board.activeSide.pieces[i].posY = ((Board.turnSide == Board.serving) ? -6912: 6912);
                    Board.activeSide.pieces[i].heading = ((Board.turnSide == Board.serving) ? 4 : 0);
                    // Inside this block flipped is true, so the ternaries always pick their first
                    // value. The opponent's pieces 7, 6 and 5 go to (7680, -20480), (7680, 20480)
                    // and (25600, 0), each keeping its last computed direction.
                    if (Board.activeSide.flipped) {
                        i = 0;
                        Board.sides[(1 - Board.turnSide)].pieces[7].posX = (Board.activeSide.flipped ? 7680: -7680);
                        Board.sides[(1 - Board.turnSide)].pieces[7].posY = (Board.activeSide.flipped ? -20480: 20480);
                        Board.sides[(1 - Board.turnSide)].pieces[7].heading = Board.sides[(1 - Board.turnSide)].pieces[7].direction;
                        Board.sides[(1 - Board.turnSide)].pieces[6].posX = (Board.activeSide.flipped ? 7680: -7680);
                        Board.sides[(1 - Board.turnSide)].pieces[6].posY = (Board.activeSide.flipped ? 20480: -20480);
                        Board.sides[(1 - Board.turnSide)].pieces[6].heading = Board.sides[(1 - Board.turnSide)].pieces[6].direction;
                        Board.sides[(1 - Board.turnSide)].pieces[5].posX = (Board.activeSide.flipped ? 25600: -25600);
                        Board.sides[(1 - Board.turnSide)].pieces[5].posY = (Board.activeSide.flipped ? i : i);
                        Board.sides[(1 - Board.turnSide)].pieces[5].heading = Board.sides[(1 - Board.turnSide)].pieces[5].direction;
                    }
                    if ((GameCanvas.gameState == 4) && (Board.mode != 2)) GameCanvas.playMusic(3);
                }
                // updateFrame must run after every piece and the ball are placed, so the
                // directions copied into headings for modes 1 and 2 face the ball from the new
                // spots.
                Board.kickTaker.settle();
                updateFrame();
                if ((Board.mode == 1) || (Board.mode == 2)) {
                    for (k = 0; k < 8; k++) {
                        Board.playerA.pieces[k].heading = Board.playerA.pieces[k].direction;
                        Board.playerB.pieces[k].heading = Board.playerB.pieces[k].direction;
                    }
                }
                // Velocities are cleared again after placement.
                resetPieces();
                Sprite.frozen = false;
                // A kind 0 side's taker starts itself, and input drives it in phase 5. Otherwise,
                // mode 8 starts the opponent's piece 0 and other modes start the whole opponent
                // side.
                if (Board.activeSide.kind == 0) Board.kickTaker.start();
                else if (Board.mode == 8) Board.activeSide.opponent.pieces[0].start();
                else Board.activeSide.opponent.start(false);
                GameCanvas.setCameraIdle(true);
                GameCanvas.updateCamera(true);
                // With phaseTimer at 10000, phase 5 reads 10001 on its first tick, so the test
                // against 10030 gives about 30 ticks before it moves on by itself.
                Board.phaseTimer = 10000;
                Board.phase = 5;
                if ((Board.mode == 8) && (Board.activeSide.kind == 1)) {
                    // A mode 8 kick by a kind 1 side aims the camera at a fixed screen point
                    // chosen by flipped, at speed 12.
                    if (Board.activeSide.flipped) GameCanvas.setCameraTarget(false, 1080, 91, 12, -1);
                    else GameCanvas.setCameraTarget(false, 243, 343, 12, -1);
                }
                return true;
			case 5:
			    // A kind 0 side reads buttons. In modes 1 and 2, the pass target is the teammate
			    // at index cellIndex - 1, so the taker's cellIndex must be at least 1. In mode 2,
			    // button 256 acts only once stateTimer exceeds 3.
			    if (Board.activeSide.kind == 0) {
                    if ((Board.mode == 1) || (Board.mode == 2)) {
                        i = Board.kickTaker.cellIndex - 1;
                        Board.passTarget = Board.activeSide.pieces[i];
                        if (GameCanvas.wasPressed(256) && ((Board.mode != 2) || (GameCanvas.stateTimer > 3))) {
                            Config.moveTimer = 0;
                            Board.kickTaker.pushTo(Board.kickTaker.team.pieces[i].posX, Board.kickTaker.team.pieces[i].posY);
                        }
                    }
                    else if (Board.mode == 8) setPhase(8);
                    else if ((Board.phaseTimer > 10030) || (GameCanvas.anyFirePressed())) {
                        // After timeout or any fire press, the pass target comes from a lane
                        // search in the taker's heading (range 6 in mode 5, 4 otherwise). Mode 4
                        // uses piece 3, and a failed search uses the piece nearest the target. Its
                        // screen position becomes the aim.
                        if ((Board.mode == 5) && (Board.kickTaker.findPassTarget(Board.kickTaker.heading, 6))) Board.passTarget = Board.activeSide.pieces[Config.laneIndex];
                        else if (Board.mode == 4) Board.passTarget = Board.activeSide.pieces[3];
                        else if (Board.kickTaker.findPassTarget(Board.kickTaker.heading, 4)) Board.passTarget = Board.activeSide.pieces[Config.laneIndex];
                        else {
                            k = Board.activeSide.nearestPiece(Board.targetX, Board.targetY, true);
                            Board.passTarget = Board.activeSide.pieces[k];
                        }
                        Board.aimX = Board.passTarget.posX;
                        Board.aimY = Board.passTarget.posY;
                        GameCanvas.projectToScreen(Board.aimX, Board.aimY, 0);
                        Board.aimX = GameCanvas.screenX;
                        Board.aimY = GameCanvas.screenY;
                        Board.awaitingBall = false;
                        Board.phaseTimer = 10000;
                        Board.phase = 6;
                        GameCanvas.setCameraTarget(false, Board.aimX, Board.aimY, 12, -1);
                    }
                } 
                else if ((Board.phaseTimer > 10030) || (GameCanvas.wasPressed(256)) && (Board.mode != 8)) setPhase(11);
                else if (Board.isPenalty) {
                    // This runs only when the test above fails. && binds tighter there, so it
                    // reads: timer past 10030, or button 256 outside mode 8. While a penalty
                    // waits, 64 dives -1, 4 dives 1, and 1 or 16 stays centred.
                    if (GameCanvas.wasPressed(64)) Board.diveDir = -1;
                    else if (GameCanvas.wasPressed(4)) Board.diveDir = 1;
                    else if ((GameCanvas.wasPressed(1)) || (GameCanvas.wasPressed(16))) Board.diveDir = 0;
                }
                return false;
			case 6:
			    // Later tests win when several direction buttons are pressed, so 4 (direction 3)
			    // beats 64, 16 and 1. A lane search from the current pass target may replace it.
			    i = -1;
                if (GameCanvas.wasPressed(1)) i = 1;
                if (GameCanvas.wasPressed(16)) i = 5;
                if (GameCanvas.wasPressed(64)) i = 7;
                if (GameCanvas.wasPressed(4)) i = 3;
                if ((i != -1) && (Board.passTarget.findPassTarget(i, 4))) Board.passTarget = Board.activeSide.pieces[Config.laneIndex];
                Board.aimX = Board.passTarget.posX;
                Board.aimY = Board.passTarget.posY;
                GameCanvas.projectToScreen(Board.aimX, Board.aimY, 0);
                Board.aimX = GameCanvas.screenX;
                Board.aimY = GameCanvas.screenY;
                // The aim is held to at least 64 and 80 on screen, then unprojected and shifted
                // left 8 into world fixed point for phase 11.
                Board.aimX = Math.max(64, Board.aimX);
                Board.aimY = Math.max(80, Board.aimY);
                GameCanvas.setCameraTarget(false, Board.aimX, Board.aimY, 12, -1);
                GameCanvas.unprojectFromScreen(Board.aimX, Board.aimY);
                Board.aimWorldX = GameCanvas.screenX << 8;
                Board.aimWorldY = GameCanvas.screenY << 8;
                // Outside mode 3, the move defaults to a power move with an empty timer, so the
                // charge phase has a mode to work with.
                if (Board.mode != 3) {
                    Config.moveMode = 2;
                    Config.moveTimer = 0;
                }
                // canShoot is re-evaluated every tick because the holder or its range can change
                // while aiming.
                Board.canShoot = (((Board.mode == 8) || (Board.mode == 7)) && (Config.ballHolder != null) && (Config.ballHolder.inShootingRange()));
                if (((Board.canFire) && (GameCanvas.wasPressed(256))) || ((Board.canPower) && (GameCanvas.wasPressed(512))) || ((Board.canPower) && (Board.kickTaker != null) && (Board.kickTaker.cellIndex == 0) && (GameCanvas.wasPressed(1024))) || ((Board.canShoot) && (GameCanvas.wasPressed(1024)))) {
                    // Button 256 chooses a plain move via the camera phase 7. 512, or 1024 from a
                    // taker in cell 0, starts charging in phase 10. Any other 1024 press goes to
                    // the shot camera phase 8.
                    if (GameCanvas.wasPressed(256)) {
                        Config.moveMode = 1;
                        setPhase(7);
                    }
                    else if ((GameCanvas.wasPressed(512)) || ((Board.kickTaker != null) && (Board.kickTaker.cellIndex == 0) && (GameCanvas.wasPressed(1024)))) setPhase(10);
                    else if (GameCanvas.wasPressed(1024)) setPhase(8);
                }
				return false;
			case 7:
				// Phase 7 waits for the camera to arrive before executing the move, and returns
				// true either way.
				if (GameCanvas.cameraReached) {
					setPhase(11);
					return true;
				}
				return true;
			case 8:
                // Phase 8 waits for the camera before entering shot mode.
                if (GameCanvas.cameraReached) {
                    setPhase(9);
                    return true;
                }
				return false;
			case 9:
				if (GameCanvas.wasPressed(1024)) {
                    setPhase(10);
                }
				return false;
			case 10:
                // The charge grows by 2 per held tick up to 12, and release moves on to phase 7. A
                // power move starts at 4 and is full after 4 ticks (4, 6, 8, 10, 12). A shot
                // starts at 1 and needs 6 ticks (1, 3, 5, 7, 9, 11, 12).
                if (Config.moveMode == 2) {
                    if (((GameCanvas.isHeld(512)) || ((Board.kickTaker != null) && (Board.kickTaker.cellIndex == 0) && (GameCanvas.isHeld(1024)))) && (Config.moveTimer < 12)) {
                        Config.moveTimer += 2;
                        if (Config.moveTimer > 12) Config.moveTimer = 12;
                    } 
                    else setPhase(7);
                }
                else if (Config.moveMode == 3) {
                    if ((GameCanvas.isHeld(1024)) && (Config.moveTimer < 12)) {
                        Config.moveTimer += 2;
                        if (Config.moveTimer > 12) Config.moveTimer = 12;
                    } 
                    else {
                        Board.awaitingBall = false;
                        setPhase(7);
                    }
                }
                return true;
			case 11:
                if (Board.activeSide.kind == 0) {
                    if (Config.moveMode == 1) {
                        // A plain move in mode 3 walks the taker to the aim. In other modes, an
                        // aim more than 66560 from the ball is rescaled by pushBy along the same
                        // line, with its offsets shifted left 8 added to the ball, before pushTo.
                        if (Board.mode == 3) {
                            Board.kickTaker.moveTo(Board.aimWorldX, Board.aimWorldY, 0);
                        }
                        else {
                            if (GameCanvas.approxLength(Board.aimWorldX - Sprite.ball.posX, Board.aimWorldY - Sprite.ball.posY) > 66560) {
                                Config.pushBy(256, Board.aimWorldX - Sprite.ball.posX, Board.aimWorldY - Sprite.ball.posY);
                                Board.aimWorldX = Sprite.ball.posX + (Config.offsetX << 8);
                                Board.aimWorldY = Sprite.ball.posY + (Config.offsetY << 8);
                            }
                            Board.kickTaker.pushTo(Board.aimWorldX, Board.aimWorldY);
                        }
                    }
                    else if (Config.moveMode == 2) {
                        // Power scales as 10240 per charge step, so 12 gives 122880. The direction
                        // is the aim vector shifted right 4, and the taker moves to the ball plus
                        // the resulting offset.
                        Config.pushBy(10240 * Config.moveTimer, Board.aimWorldX - Sprite.ball.posX >> 4, Board.aimWorldY - Sprite.ball.posY >> 4);
                        Board.kickTaker.moveTo(Sprite.ball.posX + Config.offsetX, Sprite.ball.posY + Config.offsetY, 0);
                    }
                    else if (Config.moveMode == 3) Board.kickTaker.shootAtAim(6400 * Config.moveTimer / 12);
                    // moveMode is cleared so the same move is not issued again next tick.
                    Config.moveMode = 0;
                }
                else {
                    // For other kinds, the taker faces the ball and the kick is chosen from the
                    // mode. Modes 1 and 2 pass with type 2 to the teammate one index below, after
                    // a touch delay of 9.
                    Board.activeSide.faceBall(Board.kickTaker.cellIndex);
                    if ((Board.mode == 1) || (Board.mode == 2)) {
                        Board.kickTaker.touchDelay = 9;
                        Board.activeSide.takeKick(Board.kickTaker.cellIndex, 2, Board.kickTaker.team.pieces[Board.kickTaker.cellIndex - 1].posX, Board.kickTaker.team.pieces[Board.kickTaker.cellIndex - 1].posY, 0);
                    }
                    else if (Board.mode == 8) {
                        // Mode 8 adds a random value from 0 to 6144 as the last takeKick argument.
                        i = GameCanvas.randomRange(0, 6144);
                        Board.activeSide.takeKick(Board.kickTaker.cellIndex, 4, -1, -1, i);
                    }
                    else if ((Board.mode == 5) && (GameCanvas.randomRange(0, 10) != 0)) {
                        // Mode 5 goes this way unless randomRange(0, 10) gives 0. In that case
                        // none of the later mode tests match, so control falls to the final
                        // branch's range-based choice. The fallback target is ±123648 at Y 0, by
                        // the sign of targetX.
                        if (Board.kickTaker.findPassTarget(Board.kickTaker.heading, 1)) Board.activeSide.takeKick(Board.kickTaker.cellIndex, 3, Config.laneX, Config.laneY, 7680);
                        else Board.activeSide.takeKick(Board.kickTaker.cellIndex, 3, (Board.targetX > 0 ? 123648 : -123648), 0, 7680);
                    }
                    else if (Board.mode == 4) {
                        // Mode 4 passes to piece 4 or 5, chosen by randomRange.
                        Sprite teammate = Board.activeSide.pieces[GameCanvas.randomRange(4, 5)];
                        Board.activeSide.takeKick(Board.kickTaker.cellIndex, 3, teammate.posX, teammate.posY, 0);
                    }
                    else if (Board.mode == 3) {
                        // findPassTarget is called for its effect before Config.laneX and laneY are read.
                        // The adjacent directions (stage ± 1, wrapped to 0–7) come before the
                        // current one, and the boolean result is unused.
                        if ((!Board.kickTaker.findPassTarget(Board.kickTaker.heading - 1 & 7, 0)) && (!Board.kickTaker.findPassTarget(Board.kickTaker.heading + 1 & 7, 0))) Board.kickTaker.findPassTarget(Board.kickTaker.heading, 0);
                        Board.activeSide.takeKick(Board.kickTaker.cellIndex, 3, Config.laneX, Config.laneY, 0);
                    }
                    else {
                        // In shooting range, a draw of 0 to 5 from randomRange(0, 9) shoots with
                        // type 4 and a random value up to 6400. Other draws pass with type 2 along
                        // the found lane. Out of range, a type 3 kick with 7680 goes along a lane
                        // searched with range 1.
                        if (Board.kickTaker.inShootingRange()) {
                            if (GameCanvas.randomRange(0, 9) <= 5) {
                                Board.activeSide.takeKick(Board.kickTaker.cellIndex, 4, -1, -1, GameCanvas.randomRange(0, 6400));
                            }
                            else {
                                Board.kickTaker.findPassTarget(Board.kickTaker.heading, 0);
                                Board.activeSide.takeKick(Board.kickTaker.cellIndex, 2, Config.laneX, Config.laneY, 0);
                            }
                        }
                        else {
                            Board.kickTaker.findPassTarget(Board.kickTaker.heading, 1);
                            Board.activeSide.takeKick(Board.kickTaker.cellIndex, 3, Config.laneX, Config.laneY, 7680);
                        }
                    }
                }
				return false;
            default:
                // Phases with no case here return true and stay unchanged.
                return true;
		    }
        }
		// Any mode not handled above returns false.
		return false;
	}

    /* ==========================================================================
     *  SET: PHASE → INITIAL
     * ---------------------------------------------------------------------- */
    private static void setPhase(int newPhase) {
        // The new phase is stored first. Phases without a case get no entry work.
        Board.phase = newPhase;
        switch (Board.phase) {
		case 7:
			// Needs Board.kickTaker set, as phase 4 setup does. The camera moves at speed 48
			// toward the ball piece.
			GameCanvas.setCameraTarget(false, Board.kickTaker.drawX, Board.kickTaker.drawY, 48, Board.kickTaker.heading);
            break;
		case 10:
			// The starting charge differs by move: 4 for a power move and 1 for a shot, which sets
			// how many held ticks phase 10 needs to reach 12.
			if (Config.moveMode == 2) Config.moveTimer = 4;
            else if (Config.moveMode == 3) Config.moveTimer = 1;
            break;
		case 8:
			// These are the same fixed screen points as the mode 8 setup, chosen by flipped but
			// approached at speed 24 instead of 12.
			if (Board.activeSide.flipped) GameCanvas.setCameraTarget(false, 1080, 91, 24, -1);
            else GameCanvas.setCameraTarget(false, 243, 343, 24, -1);
            break;
		case 9:
			// Entering shot mode clears the charge and sets awaitingBall. Phase 10 clears
			// awaitingBall again when the shot button is released.
			Config.moveMode = 3;
            Config.moveTimer = 0;
            Board.awaitingBall = true;
            break;
		case 11:
			// Before the move runs, the camera goes idle and is updated once.
			GameCanvas.setCameraIdle(true);
            GameCanvas.updateCamera(true);
            break;
		}
	}
    // # endof class TurnController
}

/**
 * Match flow, match clock, on-pitch overlays and the league/cup table helpers.
 */
final class GameBoard {
    // Dark bar style for drawProgressBar. Nothing sets it, so every bar uses the light style.
    static boolean darkStyle;

    /**
     * Draws a 4-pixel-high horizontal gauge at (x, y) and fills it in orange in proportion to
     * value/max. The light style paints a white width×4 body with a black outline, and the fill
     * sits one pixel inside it, 2 pixels tall. value is clamped to max first, so an overfull value
     * draws a full bar instead of running past the frame.
     */
    public static void drawProgressBar(int x, int y, int width, int value, int max) {
        // The clip is reset to the full 128×160 screen because other overlays leave narrower clips
        // on the shared graphics object, which would otherwise cut the bar off.
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        if (darkStyle) {
            GameCanvas.screenGraphics.setColor(0x172056);
            GameCanvas.screenGraphics.fillRect(x + 1, y + 1, width, 2);
            GameCanvas.screenGraphics.setColor(0xcccccc);
            GameCanvas.screenGraphics.drawRect(x - 1, y - 1, width + 3, 5);
        } else {
            GameCanvas.screenGraphics.setColor(0xffffff);
            GameCanvas.screenGraphics.fillRect(x, y, width, 4);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.drawRect(x, y, width - 1, 3);
        }
        GameCanvas.screenGraphics.setColor(0xff7700);
        if (value > max) {
            value = max;
        }
        // At full scale the fill spans width-2 pixels. For width 42, value 5 and max 10 it is
        // 5×40/10 = 20 pixels. Integer division rounds down, so small values can give 0.
        GameCanvas.screenGraphics.fillRect(x + 1, y + 1, value * (width - 2) / max, 2);
    }

    /**
     * Paints a solid box in the given colour and outlines it in white; drawTable uses it as the
     * table's backing panel. The clip is widened to the full screen first, for the same reason as
     * in drawProgressBar.
     */
    public static void drawFilledBox(int x, int y, int width, int height, int color) {
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        GameCanvas.screenGraphics.setColor(color);
        GameCanvas.screenGraphics.fillRect(x, y, width, height);
        GameCanvas.screenGraphics.setColor(0xffffff);
        GameCanvas.screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * Prepares a fresh match. It clears shared match state and both sides' events, starts turn
     * mode 2 for the serving side, puts players back in their places and restarts the clock. When
     * only a shootout is wanted, that kick-off setup is then overridden by the same shootout entry
     * that endPeriod uses after a drawn period 4.
     */
    public static void startMatch() {
        GameCanvas.resetMatchState();
        // Clear both sides' event codes and timers so none carries over into the new match.
        for (int side = 0; side < 2; side++) {
            Board.sides[side].eventCode = 0;
            Board.sides[side].eventTimer = 0;
        }
        TurnController.startMode(2, Board.serving, 0, 0);
        // period is zeroed before resetClock, which moves it on by one, so a normal match starts
        // in period 1.
        GameCanvas.period = 0;
        Board.resetPositions();
        GameCanvas.resetClock();
        // This branch runs after resetClock, so its period 99 is not overwritten. It gives the
        // serve to side 0, sets playerA flipped and playerB not, respawns at a fixed spot,
        // prepares the shootout and starts turn mode 8 at a fixed position.
        if (GameCanvas.shootoutOnly) {
            // period 99 is the penalty shootout
            GameCanvas.period = 99;
            Board.roundCount = 0;
            Board.serving = 0;
            Board.playerA.flipped = true;
            Board.playerB.flipped = false;
            Sprite.respawnAt(111104, 256);
            Board.setupShootout(true);
            TurnController.startMode(8, Board.serving, 109568, 2304);
            Board.phase = 4;
        }
        // Lowering barFilled means the first high event code of the new match arms a fresh 300 ms
        // window in drawScreen.
        GameCanvas.barFilled = false;
    }

    /**
     * Leaves match play. It switches the game to state 5, renders the scene and its sprites once
     * at the camera position, and asks for the menu to be redrawn. delayUntil is set to 0 so the
     * power-bar test in drawScreen that compares the frame time against it no longer holds.
     */
    public static void finishMatch() {
        GameCanvas.setGameState(5);
        ScreenController.drawAt(GameCanvas.cameraX, GameCanvas.cameraY);
        ScreenController.drawSprites();
        GameCanvas.redrawMenu = true;
        Config.delayUntil = 0L;
    }

    /**
     * Decides whether the period that just ended is the last. Period 2 ends the match unless extra
     * time is enabled and the scores are level, and period 4 ends it unless penalties are enabled
     * and it is a draw. Period 99 always ends it, and periods 1 and 3 never do. Example: period 2
     * at 1–1 with extra time on returns false, so endPeriod goes on to the next period.
     */
    public static boolean isMatchOver() {
        boolean over = false;
        if (GameCanvas.period == 2) {
            over = !(GameCanvas.extraTimeEnabled && Board.playerA.score == Board.playerB.score);
        } else {
            if (GameCanvas.period == 4) {
                over = !(GameCanvas.penaltiesEnabled && Board.playerA.score == Board.playerB.score);
            } else {
                if (GameCanvas.period == 99) {
                    over = true;
                }
            }
        }
        return over;
    }

    /**
     * Runs when a period's time is up. A finished match goes to the result flow, a period 4 that
     * does not end the match leads into the shootout, and any other period swaps ends and kicks
     * off the next one.
     */
    public static void endPeriod() {
        if (isMatchOver()) {
            finishMatch();
            GameCanvas.defaultMenuId = 106;
            // The counter saturates at 255; once it is there, further finished matches leave it
            // unchanged.
            if (GameCanvas.matchesPlayed < 255) {
                GameCanvas.matchesPlayed++;
            }
        } else {
            if (GameCanvas.period == 4) {
                // Same shootout entry as the shootout-only branch of startMatch, except that
                // Sprite.frozen is also cleared here.
                GameCanvas.period = 99;
                Board.roundCount = 0;
                Sprite.frozen = false;
                Board.serving = 0;
                Board.playerA.flipped = true;
                Board.playerB.flipped = false;
                Sprite.respawnAt(111104, 256);
                Board.setupShootout(true);
                TurnController.startMode(8, Board.serving, 109568, 2304);
                Board.phase = 4;
            } else {
                // The sides change ends: the serve passes to the other side and each side's
                // flipped flag is toggled, so the next period kicks off with both teams facing the
                // other way.
                Board.serving = 1 - Board.serving;
                Board.playerA.flipped = !Board.playerA.flipped;
                Board.playerB.flipped = !Board.playerB.flipped;
                TurnController.startMode(2, Board.serving, 0, 0);
                Board.resetPositions();
                // The next period's clock (period++, minute offset, stoppage), as startMatch does.
                GameCanvas.resetClock();
                ScreenController.drawTimer();
            }
        }
    }

    /**
     * Advances the match clock once per frame during open play, that is with subState other than 1
     * and mode 0. It converts real elapsed time into match minutes, raises stoppage time, and
     * starts the end-of-period mode once minute reaches endMinute and the ball situation allows
     * it. Outside open play it only re-syncs lastClockMillis, so paused time never reaches
     * elapsedMillis.
     */
    public static void updateTimer() {
        if (GameCanvas.subState != 1 && Board.mode == 0) {
            // The shootout has no clock, so the method returns here before any clock field
            // changes.
            if (GameCanvas.period == 99) {
                return;
            }
            if (!GameCanvas.clockStopped) {
                // elapsedMillis gathers only the time between consecutive running frames.
                // lastClockMillis moves to now each time, so no interval is counted twice.
                long now = System.currentTimeMillis();
                GameCanvas.elapsedMillis += now - GameCanvas.lastClockMillis;
                GameCanvas.lastClockMillis = now;
                // 90 match minutes are spread over the configured real match length
                GameCanvas.minute = (int) (5400L * GameCanvas.elapsedMillis / GameCanvas.matchLengthMillis) / 60;
            }
            // While the clock runs, minute here still counts from the period start, because the
            // period offsets are added further down. So stoppage time begins at 45 in periods 1
            // and 2 and at 15 in extra time. minutesLeft is clamped at 0 so it never goes negative
            // once minute passes endMinute.
            if (GameCanvas.minute >= (GameCanvas.period <= 2 ? 45 : 15)) {
                GameCanvas.stoppageTime = true;
                GameCanvas.minutesLeft = GameCanvas.endMinute - GameCanvas.minute;
                if (GameCanvas.minutesLeft <= 0) {
                    GameCanvas.minutesLeft = 0;
                }
            }
            if (GameCanvas.minute >= GameCanvas.endMinute) {
                boolean canWhistle = false;
                // With the ball within ±69632 of the centre on X, the whistle may always go.
                // Beyond +69632 it needs the sides of both ballHolder and lastToucher to be
                // unflipped. Beyond −69632 both must be flipped.
                if ((Sprite.ball.posX > 69632) || (Sprite.ball.posX < -69632)) {
                    if (Sprite.ball.posX > 69632) {
                        if (((Config.ballHolder != null) && !Board.sides[Config.ballHolder.team.index].flipped &&
                                (Config.lastToucher != null) && !Board.sides[Config.lastToucher.team.index].flipped) ||
                                ((Board.mode != 0) && (Board.mode == 3) &&
                                        !Board.sides[Config.ballHolder.team.index].flipped)) {
                            canWhistle = true;
                        }
                    } else {
                        if (Sprite.ball.posX < -69632) {
                            if (((Config.ballHolder != null) && Board.sides[Config.ballHolder.team.index].flipped &&
                                    (Config.lastToucher != null) && Board.sides[Config.lastToucher.team.index].flipped) ||
                                    ((Board.mode != 0) && (Board.mode == 3) &&
                                            Board.sides[Board.turnSide].flipped)) {
                                canWhistle = true;
                            }
                        }
                    }
                } else {
                    canWhistle = true;
                }
                // The end-of-period phase starts only when ballHolder is set, or when neither
                // ballHolder nor receiver is set. Stopping the clock then keeps minute from
                // being recomputed.
                if (canWhistle && ((Config.ballHolder == null && Config.receiver == null) || (Config.ballHolder != null))) {
                    TurnController.startMode(9, Board.serving, Sprite.ball.posX, Sprite.ball.posY);
                    GameCanvas.clockStopped = true;
                }
                // minute is pinned to endMinute whether or not the whistle went, so the display
                // never runs past it while the clock keeps going until the ball situation allows
                // the end.
                GameCanvas.minute = GameCanvas.endMinute;
            }
            // The shown minute is made cumulative for later periods: 45 is added in period 2 and
            // 15 in period 4, so minute 10 of period 2 shows as 55. Periods 1 and 3 get no offset.
            if (GameCanvas.period == 2) {
                GameCanvas.minute += 45;
            } else {
                if (GameCanvas.period == 4) {
                    GameCanvas.minute += 15;
                }
            }
            // The timer is redrawn only when the minute changes; shownMinute remembers what is
            // currently on screen.
            if (GameCanvas.shownMinute != GameCanvas.minute) {
                ScreenController.drawTimer();
                GameCanvas.shownMinute = GameCanvas.minute;
            }
            return;
        }
        GameCanvas.lastClockMillis = System.currentTimeMillis();
    }

    /**
     * Draws the per-frame match overlays on top of the pitch. These are a band or message chosen
     * by Board.mode, the score line, the ball-landing marker, the clock and scoreboard images, the
     * footer with its timed event code, the power bar and the moving aim bar. Each bar area is
     * blacked out first if it was drawn on the previous frame, then redrawn only if its conditions
     * still hold, so a bar that stops applying disappears. messageIndex −1 means no message, and
     * messageLimit is the highest phaseTimer at which one still shows.
     */
    public static void drawScreen() {
        int messageIndex = -1;
        int messageLimit = 10000;
        switch (Board.mode) {
            // Mode 1 draws a white band with black rules across the middle of the screen, from y
            // 56 to 82.
            case 1:
                if (Board.phase < 4) {
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.screenGraphics.setColor(0xffffff);
                    GameCanvas.screenGraphics.fillRect(0, 56, 128, 26);
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.drawLine(0, 56, 129, 56);
                    GameCanvas.screenGraphics.drawLine(0, 82, 129, 82);
                    // The band text blinks: it is drawn only while phaseTimer is at most 30, and
                    // only on every fourth value.
                    if ((Board.phaseTimer <= 30) && (Board.phaseTimer % 4 == 0)) {
                        ScreenController.drawWrappedText(GameCanvas.texts[85], 64, 65, 17, 1, 1, 0, -1);
                    }
                    break;
                }
                // From phase 4 the band shows the score instead, for as long as phaseTimer is at
                // most 10030.
                if (Board.phaseTimer <= 10030) {
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.screenGraphics.setColor(0xffffff);
                    GameCanvas.screenGraphics.fillRect(0, 56, 128, 26);
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.drawLine(0, 56, 129, 56);
                    GameCanvas.screenGraphics.drawLine(0, 82, 129, 82);
                    // buildScorerText fills scorerText, which is drawn at x 43, with scorerTeam's
                    // icon to its left at x 25.
                    GameCanvas.buildScorerText();
                    ScreenController.drawWrappedText(GameCanvas.scorerText, 43, 66, 17, 1, 0, 0, -1);
                    GameCanvas.drawIcon(GameCanvas.screenGraphics, GameCanvas.scorerTeam, 25, 66);
                }
                break;
            case 2:
                // Each of periods 1 to 4 maps to its own banner text. Any other period, including
                // the shootout, leaves messageIndex at −1, so no banner shows.
                switch (GameCanvas.period) {
                    case 1:
                        messageIndex = 14;
                        break;
                    case 2:
                        messageIndex = 125;
                        break;
                    case 3:
                        messageIndex = 126;
                        break;
                    case 4:
                        messageIndex = 128;
                        break;
                    default:
                        break;
                }
                // Period banners stay up while phaseTimer is at most 10020, which is 20 longer
                // than the default limit of 10000.
                messageLimit = 10020;
                break;
            case 3:
                messageIndex = 83;
                break;
            case 4:
                messageIndex = 81;
                break;
            case 5:
                messageIndex = 82;
                break;
            case 7:
                // Mode 7 shows its message only from phase 3 onwards.
                if (Board.phase >= 3) messageIndex = 86;
                break;
            case 8:
                // Aiming arrows for the kicker sit ±1280 across from the taker and either 5120
                // before or 3840 after along Y, depending on diveDir. The second arrow is left
                // out in the shootout, and also when the active team is facing right.
                if ((Board.phase == 5) && (Board.turnSide == 1)) {
                    // taker is playerA's first piece. Arrows are drawn only in phase 5 with
                    // turnSide 1.
                    Sprite taker = Board.playerA.pieces[0];
                    // Each projectToScreen call leaves its result in screenX and screenY. The
                    // single drawAnimFrame after them uses whichever point was projected last,
                    // offset by the camera and moved 20 pixels down. Frame 1 is used for diveDir
                    // −1 and frame 0 for diveDir 1; any other diveDir draws nothing.
                    if (Board.diveDir == -1) {
                        GameCanvas.projectToScreen(
                                taker.posX - 1280,
                                taker.posY - 5120,
                                0);
                        if ((GameCanvas.period != 99) && !Board.kickTaker.team.flipped) GameCanvas.projectToScreen(
                                taker.posX + 1280,
                                taker.posY - 5120, 0);
                        Sprite.shadowSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 1, 0, GameCanvas.screenX - GameCanvas.cameraX, 20 + GameCanvas.screenY - GameCanvas.cameraY, 0, 0, 0);
                    } else if (Board.diveDir == 1) {
                        GameCanvas.projectToScreen(
                                taker.posX - 1280,
                                taker.posY + 3840, 0);
                        if ((GameCanvas.period != 99) && !Board.kickTaker.team.flipped) GameCanvas.projectToScreen(
                                taker.posX + 1280,
                                taker.posY + 3840, 0);
                        Sprite.shadowSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenX - GameCanvas.cameraX, 20 + GameCanvas.screenY - GameCanvas.cameraY, 0, 0, 0);
                    }
                }
                // In the shootout this mode shows no text message. The shootout score appears only
                // in phase 3, once roundCount is non-zero.
                if (GameCanvas.period == 99) {
                    if ((Board.roundCount != 0) && (Board.phase == 3)) GameCanvas.drawShootoutScore();
                    break;
                }
                messageIndex = 105;
                break;
            case 9:
                if (GameCanvas.period != 99) {
                    // Outside the shootout, mode 9 draws a dark grey strip from y 62 to 74 and
                    // shows the scoreboard image through a 9-pixel-high clip. The image is
                    // anchored one pixel up and left of the clip, so its first row and column are
                    // cut off.
                    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                    GameCanvas.screenGraphics.setColor(0x404040);
                    GameCanvas.screenGraphics.fillRect(0, 62, 128, 13);
                    GameCanvas.screenGraphics.setClip(35, 64, 128, 9);
                    GameCanvas.screenGraphics.drawImage(GameCanvas.scoreBoardImage, 34, 63, 0);
                }
                break;
            default:
                break;
        }
        // A message shows only when a case chose one, phaseTimer is within that case's limit, and
        // phase is at most 5.
        if ((messageIndex >= 0) && (Board.phaseTimer <= messageLimit) && (Board.phase <= 5)) {
            ScreenController.drawWrappedText(GameCanvas.texts[messageIndex], 64, 63, 17, 1, 1, 16, -1);
        }
        // All three redraw flags are raised every frame. So the footer block always runs, and
        // outside the shootout the clock and scoreboard blocks run too; each block lowers its flag
        // again once it has drawn.
        GameCanvas.redrawFooter = true;
        GameCanvas.redrawScoreBoard = true;
        GameCanvas.redrawClock = true;
        GameCanvas.drawScoreLine();
        Sprite.uiSprite.tile.drawFrame(GameCanvas.screenGraphics, 5, 156, false, false, 6, 0);
        if (GameCanvas.period != 99) {
            // For a ball in flight of type 1 or 10 that has not landed, the shadow sprite is
            // placed at the projected destination (destX, destY) and drawn with animation 10.
            if (((Sprite.flightType == 1) || (Sprite.flightType == 10)) && !Sprite.landed) {
                GameCanvas.projectToScreen(Sprite.ball.destX, Sprite.ball.destY, 0);
                Sprite.shadowSprite.drawX = GameCanvas.screenX;
                Sprite.shadowSprite.drawY = GameCanvas.screenY;
                Sprite.shadowSprite.setAnimation(10, true);
                Sprite.shadowSprite.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
            }
            if (GameCanvas.redrawClock) {
                GameCanvas.redrawClock = false;
                // The clock image is shown through two 20-pixel clips, x 62–81 and 82–101, both
                // with the image anchored at x 62. Together they show its first 40 columns.
                GameCanvas.screenGraphics.setClip(62, 4, 20, 11);
                GameCanvas.screenGraphics.drawImage(GameCanvas.clockImage, 62, 4, 0);
                GameCanvas.screenGraphics.setClip(82, 4, 20, 11);
                GameCanvas.screenGraphics.drawImage(GameCanvas.clockImage, 62, 4, 0);
            }
            if (GameCanvas.redrawScoreBoard) {
                GameCanvas.redrawScoreBoard = false;
                GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
                GameCanvas.screenGraphics.drawImage(GameCanvas.scoreBoardImage, 4, 4, 0);
            }
        }
        if (GameCanvas.redrawFooter) {
            GameCanvas.redrawFooter = false;
            // footerImage may be null. In that case the footer artwork is skipped, but the
            // event-code timing below still runs.
            if (GameCanvas.footerImage != null) {
                GameCanvas.screenGraphics.setClip(0, 140, 128, 20);
                GameCanvas.screenGraphics.drawImage(GameCanvas.footerImage, 5, 146, 0);
            }
            // a high event code is shown for 300 ms and then cleared
            if (Board.playerA.eventCode > 107) {
                // The first frame with such a code arms the 300 ms timer. A later frame at or
                // after lastSaveTime clears the code, and any lower code disarms the timer.
                if (!GameCanvas.barFilled) {
                    GameCanvas.barFilled = true;
                    GameCanvas.lastSaveTime = GameCanvas.lastFrameTime + 300L;
                } else {
                    if (GameCanvas.lastFrameTime >= GameCanvas.lastSaveTime) {
                        GameCanvas.barFilled = false;
                        Board.playerA.eventCode = 0;
                    }
                }
            } else {
                GameCanvas.barFilled = false;
            }
        }
        // The power-bar area drawn last frame is blacked out before the test below decides whether
        // to draw it again.
        if (GameCanvas.powerBarShown) {
            GameCanvas.powerBarShown = false;
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(80, 143, 42, 4);
        }
        // The power bar shows while the ball holder is in state 3 or 4, during moveMode 2 or 3,
        // during moveMode 5 with moveTimer at least 2, or before delayUntil. In state 3 or 4 it
        // also needs the holder at or past 51712 towards the side its team faces.
        if ((((Config.userFootballer != null) && ((Config.userFootballer.state == 3) || (Config.userFootballer.state == 4))) || ((Config.moveMode == 5) && (Config.moveTimer >= 2)) || (Config.moveMode == 2) || (Config.moveMode == 3) || (GameCanvas.lastFrameTime < Config.delayUntil)) &&
                ((Config.userFootballer == null) || ((Config.userFootballer.state != 3) && (Config.userFootballer.state != 4)) || (Config.userFootballer.team.flipped ? (Config.userFootballer.posX >= 51712) : (Config.userFootballer.posX <= -51712)))) {
            GameCanvas.powerBarShown = true;
            GameCanvas.screenGraphics.setClip(80, 143, 42, 4);
            // Only moveTimer 1 to 11 draws a fill; any other value leaves the area black.
            if ((Config.moveTimer > 0) && (Config.moveTimer < 12)) {
                // moveTimer 1 to 11 first fills 40×moveTimer/12 pixels, then scales that by 5/4 in
                // moveMode 3 and by 5/3 otherwise. moveTimer 6 gives 20 px, then 25 or 33. Larger
                // results, such as 36×5/3 = 60 for moveTimer 11, are cut off by the 42-pixel clip.
                int filled = 40 * Config.moveTimer / 12;
                GameCanvas.screenGraphics.setColor(0xffffff);
                GameCanvas.screenGraphics.fillRect(81, 144, 40, 2);
                GameCanvas.screenGraphics.setColor(0xf87000);
                if (Config.moveMode == 3) {
                    GameCanvas.screenGraphics.fillRect(81, 144, filled * 5 / 4, 2);
                } else {
                    GameCanvas.screenGraphics.fillRect(81, 144, filled * 5 / 3, 2);
                }
            }
        }
        // The aim bar uses the same erase-then-redraw pattern as the power bar, over its 50×5
        // area.
        if (GameCanvas.aimBarShown) {
            GameCanvas.aimBarShown = false;
            GameCanvas.screenGraphics.setClip(0, 140, 128, 20);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(76, 150, 50, 5);
        }
        // The aim bar needs open play outside the shootout (or showBar), no pending action for
        // ballHolder's team, a ready ball holder and a non-empty range.
        GameCanvas.aimBarActive = (Board.mode == 0 && GameCanvas.period != 99 || Board.showBar) && ((Config.ballHolder == null) || (Config.ballHolder.team.pendingAction == 0)) && (Config.userFootballer != null) && Config.userFootballer.inShootingRange() && (Config.aimMinY != Config.aimMaxY);
        // While the bar is inactive in open play, the cursor is parked at x 101 moving right, so
        // it restarts from there when the bar comes back. In other modes it keeps its last
        // position. Either way nothing else is drawn this frame.
        if (!GameCanvas.aimBarActive) {
            if (Board.mode == 0) {
                GameCanvas.aimMovingRight = true;
                GameCanvas.aimBarX = 101;
            }
            return;
        }
        GameCanvas.aimBarShown = true;
        // The zone is the window -9984..9984 (19968 wide) drawn onto the 42-pixel bar, and 838656
        // is 42 × 19968. With aimMinY -19968 and aimMaxY 19968 the zone is 21 px wide and starts
        // at x 81 + 9984×42/39936 = 91. The aimBarActive test above requires aimMinY != aimMaxY,
        // so neither division here sees zero.
        int zoneWidth = 838656 / (Config.aimMaxY - Config.aimMinY);
        int zoneX = 81 + (-9984 - Config.aimMinY) * 42 / (Config.aimMaxY - Config.aimMinY);
        // The zone is trimmed to end at x 122, the bar's right edge. Example: zoneX 110 with
        // zoneWidth 21 draws 12 pixels.
        int zoneDrawWidth = zoneX + zoneWidth <= 122 ? zoneWidth : 122 - zoneX;
        // A zone starting left of x 80 is moved to 80 and shortened by the overhang. Example:
        // zoneX 70 with width 21 becomes 11 pixels wide starting at 80.
        if (zoneX < 80) {
            zoneDrawWidth = zoneX + zoneDrawWidth - 80;
            zoneX = 80;
        }
        GameCanvas.screenGraphics.setColor(0xff9e00);
        GameCanvas.screenGraphics.fillRect(zoneX, 151, zoneDrawWidth, 3);
        GameCanvas.screenGraphics.setColor(0xffffff);
        GameCanvas.screenGraphics.drawRect(80, 150, 42, 4);
        // The cursor moves 6 px per frame, bouncing between x 80 and 122. It stays still in
        // moveMode 3 or userFootballer state 4, unless a non-zero mode is outside phase 10.
        if ((Config.moveMode != 3) && ((Config.userFootballer == null) || (Config.userFootballer.state != 4)) || ((Board.mode != 0) && (Board.phase != 10))) {
            GameCanvas.aimBarX += GameCanvas.aimMovingRight ? 6 : -6;
            if (GameCanvas.aimBarX >= 122) {
                GameCanvas.aimBarX = 122;
                GameCanvas.aimMovingRight = false;
            } else {
                if (GameCanvas.aimBarX <= 80) {
                    GameCanvas.aimBarX = 80;
                    GameCanvas.aimMovingRight = true;
                }
            }
        }
        // 0xffff is cyan in 0xRRGGBB. The cursor is a 5×5 plus sign centred on (aimBarX, 152).
        GameCanvas.screenGraphics.setColor(0xffff);
        GameCanvas.screenGraphics.drawLine(GameCanvas.aimBarX - 2, 152, GameCanvas.aimBarX + 2, 152);
        GameCanvas.screenGraphics.drawLine(GameCanvas.aimBarX, 150, GameCanvas.aimBarX, 154);
    }

    /**
     * Draws a pair of arrows around (x, y), each spread pixels from the centre plus a one-pixel
     * pulse. Direction 1 places them left and right with frame 17, the second drawn with transform
     * argument 1. Direction 0 places them above and below with frame 3. Any other value places
     * frame 5 above and frame 6 below.
     */
    public static void drawArrows(int x, int y, int spread, int direction) {
        // arrows pulse outwards every other tick pair
        int offset = spread + (GameCanvas.subState >> 1 & 1);
        if (direction == 1) {
            Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 17, 0, x - offset, y, 0, 0, 0);
            Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 17, 0, x + offset, y, 1, 0, 0);
        } else {
            if (direction == 0) {
                Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 3, 0, x, y - offset, 0, 0, 0);
                Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 3, 0, x, y + offset, 2, 0, 0);
            } else {
                Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 5, 0, x, y - offset, 0, 0, 0);
                Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 6, 0, x, y + offset, 0, 0, 0);
            }
        }
    }

    /**
     * Reads one team record from the team data buffer: the team name, kit colours
     * (home or away set), the eight player names with their skills and the team ratings.
     */
    static void loadTeam(int team, int record, int kit) {
        // Team records are 11 bytes each from offset 32: a 2-byte name offset, a 1-byte name
        // length, 3 bytes not read here, three kit bytes, then two rating bytes. Record 2, for
        // example, starts at 32 + 22 = 54.
        int offset = 32 + record * 11;
        short nameOffset = GameCanvas.readShort(GameCanvas.databaseBytes, offset);
        offset += 2;
        byte nameLength = GameCanvas.databaseBytes[offset++];
        GameCanvas.teamNames[team] = GameCanvas.readString(nameOffset, nameLength);
        // Skipping three bytes puts offset on the shirt byte.
        offset += 3;
        // Each kit byte packs the home colour in the high nibble and the away colour in the low
        // nibble; & 0xff stops a negative byte from sign-extending into the shift. Example: 0x3A
        // gives home 3 and away 10.
        int shirts = GameCanvas.databaseBytes[offset++] & 0xff;
        int shirtHome = shirts >> 4;
        int shirtAway = shirts & 0xf;
        int shorts = GameCanvas.databaseBytes[offset++] & 0xff;
        int shortsHome = shorts >> 4;
        int shortsAway = shorts & 0xf;
        int socks = GameCanvas.databaseBytes[offset++] & 0xff;
        int socksHome = socks >> 4;
        int socksAway = socks & 0xf;
        // kit 0 takes the home nibbles and any other value the away nibbles. The chosen shirt
        // colour is also kept in shirtColors.
        if (kit == 0) {
            GameCanvas.shirtColors[team] = (byte) shirtHome;
            Tile.setTeamColors(team, 0, shirtHome, shortsHome, socksHome);
        } else {
            GameCanvas.shirtColors[team] = (byte) shirtAway;
            Tile.setTeamColors(team, 0, shirtAway, shortsAway, socksAway);
        }
        // Player entries are 3 bytes each from offset 384, eight per record: a 2-byte name offset
        // and one skill byte. Each team gets 32 bytes in playerSkills, four per player. Example:
        // player 0 of record 2 is entry 384 + 3×16 = 432.
        for (int player = 0; player < 8; player++) {
            int skillIndex = (team << 5) + (player << 2);
            int entry = 384 + 3 * ((record << 3) + player);
            short playerOffset = GameCanvas.readShort(GameCanvas.databaseBytes, entry);
            int length;
            // the last entry ends where the name block ends
            if (entry == 1149) {
                length = 2248 - playerOffset;
            } else {
                length = GameCanvas.readShort(GameCanvas.databaseBytes, entry + 3) - playerOffset;
            }
            // entry moves past the 2-byte offset onto the skill byte.
            entry += 2;
            GameCanvas.playerNames[team][player] = GameCanvas.readString(playerOffset, length);
            byte skills = GameCanvas.databaseBytes[entry];
            // The skill byte holds four inverted 2-bit fields: each value is 3 minus the field, so
            // field 0 gives 3 and field 3 gives 0. Bits 7–6, 5–4, 3–2 and 1–0 go to slots 0, 1, 3
            // and 2 in that order. The & 3 mask removes sign-extension bits from negative bytes.
            GameCanvas.playerSkills[skillIndex] = (byte) (3 - (skills >> 6 & 3));
            GameCanvas.playerSkills[skillIndex + 1] = (byte) (3 - (skills >> 4 & 3));
            GameCanvas.playerSkills[skillIndex + 3] = (byte) (3 - (skills >> 2 & 3));
            GameCanvas.playerSkills[skillIndex + 2] = (byte) (3 - (skills & 3));
        }
        // offset now points at the first rating byte, right after the kit bytes. Ratings use the
        // same inverted 2-bit fields as skills; the second byte supplies only slots 1 and 4, from
        // bits 5–4 and 7–6.
        byte ratings = GameCanvas.databaseBytes[offset++];
        GameCanvas.teamRatings[team][2] = (byte) (3 - (ratings >> 6 & 3));
        GameCanvas.teamRatings[team][3] = (byte) (3 - (ratings >> 4 & 3));
        GameCanvas.teamRatings[team][5] = (byte) (3 - (ratings >> 2 & 3));
        GameCanvas.teamRatings[team][0] = (byte) (3 - (ratings & 3));
        byte moreRatings = GameCanvas.databaseBytes[offset];
        GameCanvas.teamRatings[team][1] = (byte) (3 - (moreRatings >> 4 & 3));
        GameCanvas.teamRatings[team][4] = (byte) (3 - (moreRatings >> 6 & 3));
    }

    /**
     * Records the result of one fixture in the standings; returns 3 for a win,
     * 2 for a draw and 1 for a loss of {@code home}.
     */
    private static byte playMatch(int home, int away) {
        // Each standings row keeps strength in byte 0, points in 1, the win, draw and loss counts
        // that playCupRound updates in 2–4, goal difference as a big-endian short in 5–6, and
        // goals scored in 7. Each fixture takes four bytes in fixtures: home, away, home goals and
        // away goals. A match without the player's team is simulated, and one with it records the
        // played match's scores.
        if (home != GameCanvas.playerSlot && away != GameCanvas.playerSlot) {
            // simulated result, biased towards the stronger team
            int[] strengths = new int[2];
            strengths[0] = GameCanvas.standings[home][0];
            strengths[1] = GameCanvas.standings[away][0];
            // The favourite is the stronger side, or home on equal strength. margin is a third of
            // its lead over the average, at least 1. Example: strengths 20 and 8 give average 14
            // and margin 2, so the favourite scores 2 plus randomRange(-2, 2), floored at 0, and
            // the underdog randomRange(0, 2).
            int average = (strengths[0] + strengths[1]) / 2;
            int favourite = strengths[0] >= strengths[1] ? 0 : 1;
            int margin = (strengths[favourite] - average) / 3;
            if (margin == 0) {
                margin = 1;
            }
            int favouriteGoals = margin + GameCanvas.randomRange(-2, 2);
            if (favouriteGoals < 0) {
                favouriteGoals = 0;
            }
            int underdogGoals = GameCanvas.randomRange(0, 2);
            // From round 3 on, the knockout rounds, a simulated draw is broken by one more goal
            // for the favourite, so simulated knockout ties always have a winner.
            if (GameCanvas.round > 2 && underdogGoals == favouriteGoals) {
                favouriteGoals++;
            }
            // Goal difference is read as a short, adjusted and written back high byte first. Goals
            // scored is a single byte added to in place.
            short homeDiff = GameCanvas.readShort(GameCanvas.standings[home], 5);
            int newHomeDiff;
            if (favourite == 0) {
                newHomeDiff = homeDiff + (favouriteGoals - underdogGoals);
            } else {
                newHomeDiff = homeDiff + (underdogGoals - favouriteGoals);
            }
            GameCanvas.standings[home][5] = (byte) (newHomeDiff >> 8 & 0xff);
            GameCanvas.standings[home][6] = (byte) newHomeDiff;
            GameCanvas.standings[home][7] += favourite == 0 ? favouriteGoals : underdogGoals;
            short awayDiff = GameCanvas.readShort(GameCanvas.standings[away], 5);
            int newAwayDiff;
            if (favourite == 0) {
                newAwayDiff = awayDiff + (underdogGoals - favouriteGoals);
            } else {
                newAwayDiff = awayDiff + (favouriteGoals - underdogGoals);
            }
            GameCanvas.standings[away][5] = (byte) (newAwayDiff >> 8 & 0xff);
            GameCanvas.standings[away][6] = (byte) newAwayDiff;
            GameCanvas.standings[away][7] += favourite == 0 ? underdogGoals : favouriteGoals;
            GameCanvas.fixtures[GameCanvas.fixtureCount << 2] = (byte) home;
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] = (byte) away;
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 2] = (byte) (favourite == 0 ? favouriteGoals : underdogGoals);
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 3] = (byte) (favourite == 0 ? underdogGoals : favouriteGoals);
            GameCanvas.fixtureCount++;
            // Results are from home's point of view: 3 for a win, 2 for a draw, 1 for a loss.
            if (favouriteGoals > underdogGoals) {
                return (byte) (favourite == 0 ? 3 : 1);
            }
            if (favouriteGoals == underdogGoals) {
                return 2;
            }
            return (byte) (favourite == 0 ? 1 : 3);
        }
        // Board.playerA's score is stored as the player's team's goals, whether that team is home
        // or away. The goals-scored byte instead takes playerGoals and opponentGoals.
        GameCanvas.fixtures[GameCanvas.fixtureCount << 2] = (byte) home;
        GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] = (byte) away;
        short homeDiff = GameCanvas.readShort(GameCanvas.standings[home], 5);
        int newHomeDiff;
        if (home == GameCanvas.playerSlot) {
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 2] = Board.playerA.score;
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 3] = Board.playerB.score;
            newHomeDiff = homeDiff + (Board.playerA.score - Board.playerB.score);
        } else {
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 3] = Board.playerA.score;
            GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 2] = Board.playerB.score;
            newHomeDiff = homeDiff + (Board.playerB.score - Board.playerA.score);
        }
        GameCanvas.standings[home][5] = (byte) (newHomeDiff >> 8 & 0xff);
        GameCanvas.standings[home][6] = (byte) newHomeDiff;
        GameCanvas.standings[home][7] += home == GameCanvas.playerSlot ? GameCanvas.playerGoals : GameCanvas.opponentGoals;
        short awayDiff = GameCanvas.readShort(GameCanvas.standings[away], 5);
        int newAwayDiff;
        if (home == GameCanvas.playerSlot) {
            newAwayDiff = awayDiff + (Board.playerB.score - Board.playerA.score);
        } else {
            newAwayDiff = awayDiff + (Board.playerA.score - Board.playerB.score);
        }
        GameCanvas.standings[away][5] = (byte) (newAwayDiff >> 8 & 0xff);
        GameCanvas.standings[away][6] = (byte) newAwayDiff;
        GameCanvas.standings[away][7] += home == GameCanvas.playerSlot ? GameCanvas.opponentGoals : GameCanvas.playerGoals;
        GameCanvas.fixtureCount++;
        // playerResult is from the player's point of view. When the player is away, 4 −
        // playerResult turns it into home's view, swapping 3 and 1 and leaving 2.
        return (byte) (home == GameCanvas.playerSlot ? (int) GameCanvas.playerResult : 4 - GameCanvas.playerResult);
    }

    /**
     * Plays every fixture of the current round and updates the tables. Rounds 0–2 are the group
     * stage, where each group of four plays two matches per round; after round 2 the groups are
     * ranked and their top two fill the bracket. Rounds 3–6 are knockout rounds that move winners
     * up the bracket, and round 7 or later plays nothing. buildFixtures lists the same pairings
     * before a round is played.
     */
    public static void playCupRound() {
        GameCanvas.fixtureCount = 0;
        // All 64 bytes, 16 fixtures of four bytes each, are set to −1 so unused entries read as
        // empty.
        for (int i = 0; i < 64; i++) {
            GameCanvas.fixtures[i] = -1;
        }
        if (GameCanvas.round < 3) {
            // group stage: two fixtures per group of four
            for (int group = 0; group < GameCanvas.teamCount / 4; group++) {
                // Within a group, the first match pairs slot 0 with slot round+1 and the second
                // pairs (4−round)/2 with 3−round/2. Round 0 gives 0–1 and 2–3, round 1 gives 0–2
                // and 1–3, and round 2 gives 0–3 and 1–2, so each pair meets once over the three
                // rounds.
                byte result = playMatch(group << 2, (group << 2) + GameCanvas.round + 1);
                // A result of 3, 2 or 1 adds to byte 2, 3 or 4 of the home row and to byte 4, 3 or
                // 2 of the away row. A win is worth 3 points and a draw 1 point to each side.
                GameCanvas.standings[group << 2][5 - result]++;
                GameCanvas.standings[(group << 2) + GameCanvas.round + 1][result + 1]++;
                if (result == 3) {
                    GameCanvas.standings[group << 2][1] += 3;
                } else {
                    if (result == 2) {
                        GameCanvas.standings[group << 2][1]++;
                        GameCanvas.standings[(group << 2) + GameCanvas.round + 1][1]++;
                    } else {
                        GameCanvas.standings[(group << 2) + GameCanvas.round + 1][1] += 3;
                    }
                }
                result = playMatch((group << 2) + (4 - GameCanvas.round) / 2, (group << 2) + 3 - GameCanvas.round / 2);
                GameCanvas.standings[(group << 2) + (4 - GameCanvas.round) / 2][5 - result]++;
                GameCanvas.standings[(group << 2) + 3 - GameCanvas.round / 2][result + 1]++;
                if (result == 3) {
                    GameCanvas.standings[(group << 2) + (4 - GameCanvas.round) / 2][1] += 3;
                } else {
                    if (result == 2) {
                        GameCanvas.standings[(group << 2) + (4 - GameCanvas.round) / 2][1]++;
                        GameCanvas.standings[(group << 2) + 3 - GameCanvas.round / 2][1]++;
                    } else {
                        GameCanvas.standings[(group << 2) + 3 - GameCanvas.round / 2][1] += 3;
                    }
                }
            }
            if (GameCanvas.round == 2) {
                // last group round: rank each group and move the top two into the bracket
                for (int group = 0; group < GameCanvas.teamCount / 4; group++) {
                    // Rows are sorted by points, then goal difference, both descending, using an
                    // exchange sort that moves the team positions in order along with them.
                    byte[] points = new byte[4];
                    short[] goalDiffs = new short[4];
                    for (int i = 0; i < 4; i++) {
                        points[i] = GameCanvas.standings[(group << 2) + i][1];
                        goalDiffs[i] = GameCanvas.readShort(GameCanvas.standings[(group << 2) + i], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            if ((points[i] < points[j]) || ((points[i] == points[j]) && (goalDiffs[i] < goalDiffs[j]))) {
                                byte swap = points[i];
                                points[i] = points[j];
                                points[j] = swap;
                                swap = order[i];
                                order[i] = order[j];
                                order[j] = swap;
                                short swapDiff = goalDiffs[i];
                                goalDiffs[i] = goalDiffs[j];
                                goalDiffs[j] = swapDiff;
                            }
                        }
                    }
                    // In the player's group, a player's team in third or fourth that is level on
                    // points and goal difference with second is swapped into second place.
                    // eliminated then records whether the player's team is outside the top two.
                    if (((group << 2) <= GameCanvas.playerSlot) && (GameCanvas.playerSlot <= (group << 2) + 3)) {
                        if (order[3] + (group << 2) == GameCanvas.playerSlot) {
                            if ((points[3] == points[1]) && (goalDiffs[3] == goalDiffs[1])) {
                                byte swap = order[3];
                                order[3] = order[1];
                                order[1] = swap;
                            }
                        } else if (order[2] + (group << 2) == GameCanvas.playerSlot) {
                            if ((points[2] == points[1]) && (goalDiffs[2] == goalDiffs[1])) {
                                byte swap = order[2];
                                order[2] = order[1];
                                order[1] = swap;
                            }
                        }
                        if ((order[0] + (group << 2) == GameCanvas.playerSlot) || (order[1] + (group << 2) == GameCanvas.playerSlot)) GameCanvas.eliminated = false;
                        else GameCanvas.eliminated = true;
                    }
                    // Group winners go to even bracket slots and runners-up to odd slots. They are
                    // written into one of two 16-entry halves, chosen by the parity of
                    // cupType.
                    GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (group << 1)] = (byte) (order[0] + (group << 2));
                    GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (group << 1) + 1] = (byte) (order[1] + (group << 2));
                }
                // cross the runners-up so group winners meet runners-up of another group
                for (int pair = 0; pair < GameCanvas.teamCount / 8; pair++) {
                    // Swaps slot 2p+1 with slot 2p+1 + teamCount/4. With 16 teams this exchanges
                    // slots 1 and 5, then slots 3 and 7.
                    byte swap = GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (pair << 1) + 1];
                    GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (pair << 1) + 1] = GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (pair << 1) + 1 + GameCanvas.teamCount / 4];
                    GameCanvas.bracket[(GameCanvas.cupType % 2 << 4) + (pair << 1) + 1 + GameCanvas.teamCount / 4] = swap;
                }
            }
        } else {
            if (GameCanvas.round < 7) {
                // knockout round: winners advance to the next bracket level
                GameCanvas.eliminated = true;
                // Ties are read in pairs from the level at bracketOffsets[round−3]. The winner of
                // tie t is written to slot t of the level at bracketOffsets[round−2].
                for (int tie = 0; tie < GameCanvas.powerOfTwo(2, 6 - GameCanvas.round); tie++) {
                    if (playMatch(GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1)], GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1) + 1]) == 3) {
                        GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 2] + tie] = GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1)];
                        if (GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1)] == GameCanvas.matchTeams[0]) GameCanvas.eliminated = false;
                    } else {
                        GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 2] + tie] = GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1) + 1];
                        if (GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1) + 1] == GameCanvas.matchTeams[0]) GameCanvas.eliminated = false;
                    }
                }
            }
        }
    }

    /**
     * Lists the current round's pairings in fixtures without scores, in the same order
     * playCupRound plays them, and sets matchTeams[1] to the opponent of matchTeams[0].
     */
    public static void buildFixtures() {
        GameCanvas.fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            GameCanvas.fixtures[i] = -1;
        }
        if (GameCanvas.round < 3) {
            for (int group = 0; group < GameCanvas.teamCount >> 2; ++group) {
                GameCanvas.fixtures[GameCanvas.fixtureCount << 2] = (byte) (group << 2);
                GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] = (byte) ((group << 2) + GameCanvas.round + 1);
                GameCanvas.fixtureCount++;
                GameCanvas.fixtures[GameCanvas.fixtureCount << 2] = (byte) ((group << 2) + (4 - GameCanvas.round) / 2);
                GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] = (byte) ((group << 2) + 3 - GameCanvas.round / 2);
                GameCanvas.fixtureCount++;
            }
            // find the player's opponent
            for (int fixture = 0; fixture < GameCanvas.teamCount >> 1; fixture++) {
                // This scans teamCount/2 fixtures, two per group. If matchTeams[0] is not found,
                // matchTeams[1] keeps its old value.
                if (GameCanvas.fixtures[fixture << 2] == GameCanvas.matchTeams[0]) {
                    GameCanvas.matchTeams[1] = GameCanvas.fixtures[(fixture << 2) + 1];
                    return;
                }
                if (GameCanvas.fixtures[(fixture << 2) + 1] == GameCanvas.matchTeams[0]) {
                    GameCanvas.matchTeams[1] = GameCanvas.fixtures[fixture << 2];
                    return;
                }
            }
        } else {
            if (GameCanvas.round < 7) {
                for (int tie = 0; tie < GameCanvas.powerOfTwo(2, 6 - GameCanvas.round); tie++) {
                    GameCanvas.fixtures[GameCanvas.fixtureCount << 2] = GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1)];
                    GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] = GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + (tie << 1) + 1];
                    // If matchTeams[0] is in no tie, matchTeams[1] keeps its previous value.
                    if (GameCanvas.fixtures[GameCanvas.fixtureCount << 2] == GameCanvas.matchTeams[0]) GameCanvas.matchTeams[1] = GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1];
                    else if (GameCanvas.fixtures[(GameCanvas.fixtureCount << 2) + 1] == GameCanvas.matchTeams[0]) GameCanvas.matchTeams[1] = GameCanvas.fixtures[GameCanvas.fixtureCount << 2];
                    GameCanvas.fixtureCount++;
                }
            }
        }
    }

    /**
     * Gives each slot among the first count that holds −1 a random team from the two lists in
     * teamGrid that no slot in that range uses yet. It then reloads team strengths and cell names
     * for the new line-up.
     */
    public static void fillUnassigned(boolean force, int count) {
        for (int slot = 0; slot < count; slot++) {
            if (GameCanvas.slotTeams[slot] == -1) {
                // available counts the entries that are not −1 across both lists at indices
                // 0..lastTeamIndex. The random pick is drawn from 0 to available−1.
                int available = 0;
                for (int index = 0; index <= GameCanvas.lastTeamIndex; index++) {
                    for (int list = 0; list < 2; list++) {
                        if (GameCanvas.teamGrid[list][index] != -1) {
                            available++;
                        }
                    }
                }
                int pick = GameCanvas.randomRange(0, available - 1);
                // pick is read as a flat index over both lists: list pick / (lastTeamIndex+1),
                // entry pick % (lastTeamIndex+1). With lastTeamIndex 9, pick 13 reads list 1,
                // entry 3.
                byte candidate = GameCanvas.teamGrid[pick / (GameCanvas.lastTeamIndex + 1)][pick % (GameCanvas.lastTeamIndex + 1)];
                // step through the pool until a team is found that no slot uses yet
                while (true) {
                    boolean taken = false;
                    int other = 0;
                    // A clash with any slot's team, or a −1 entry, moves pick on by one and
                    // restarts the check from slot 0. pick wraps after 2×(lastTeamIndex+1)
                    // entries. A candidate that passes every slot is stored.
                    while (other < count) {
                        if (GameCanvas.slotTeams[other] != candidate && candidate != -1) {
                            other++;
                            continue;
                        }
                        pick++;
                        pick %= (GameCanvas.lastTeamIndex + 1) << 1;
                        candidate = GameCanvas.teamGrid[pick / (GameCanvas.lastTeamIndex + 1)][pick % (GameCanvas.lastTeamIndex + 1)];
                        taken = true;
                        break;
                    }
                    if (!taken) {
                        GameCanvas.slotTeams[slot] = candidate;
                        break;
                    }
                }
            }
        }
        GameCanvas.loadTeamStrengths();
        GameCanvas.loadCellNames();
    }

    /**
     * Draws the standings for the selected group as a framed table. It shows a title with the
     * group letter, navigation arrows, six column headers and four rows ranked by points, then
     * goal difference.
     */
    public static void drawTable() {
        int size;
        // Layout 1 ranks one group of four. Otherwise it ranks half of all teams, shown four rows
        // at a time and scrolled by menuScroll.
        if (GameCanvas.gameMode == 1) size = 4;
        else size = GameCanvas.teamCount >> 1;
        // order holds positions within the group. The sort below rearranges it together with
        // points and goal differences, as playCupRound does for its final group ranking.
        byte[] order = new byte[size];
        for (int i = 0; i < size; i++) {
            order[i] = (byte) i;
        }
        byte[] points = new byte[size];
        short[] goalDiffs = new short[size];
        for (int i = 0; i < size; i++) {
            points[i] = GameCanvas.standings[GameCanvas.selectedIndex * size + i][1];
            goalDiffs[i] = GameCanvas.readShort(GameCanvas.standings[GameCanvas.selectedIndex * size + i], 5);
        }
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                if ((points[i] < points[j]) || ((points[i] == points[j]) && (goalDiffs[i] < goalDiffs[j]))) {
                    byte swap = points[i];
                    points[i] = points[j];
                    points[j] = swap;
                    swap = order[i];
                    order[i] = order[j];
                    order[j] = swap;
                    short swapDiff = goalDiffs[i];
                    goalDiffs[i] = goalDiffs[j];
                    goalDiffs[j] = swapDiff;
                }
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        drawFilledBox(GameCanvas.footerX, GameCanvas.footerY, GameCanvas.footerW, GameCanvas.footerH, GameCanvas.boxColor);
        GameCanvas.screenGraphics.setColor(0xffffff);
        GameCanvas.screenGraphics.fillRect(GameCanvas.footerX + 2, GameCanvas.footerY + 15, GameCanvas.footerW - 3, GameCanvas.footerH - 16);
        // The title ends with the group letter: 65 + selectedIndex gives 'A' for group 0 and 'B'
        // for group 1.
        GameCanvas.drawCenteredText(GameCanvas.gridX, GameCanvas.gridY, GameCanvas.texts[68] + " " + (char) (65 + GameCanvas.selectedIndex), 1);
        drawArrows(64, GameCanvas.gridY + 2, 30, 1);
        // The up and down arrows show only for the larger table, which scrolls.
        if (size != 4) drawArrows(64, GameCanvas.tableArrowY, GameCanvas.tableArrowSpread, 0);
        GameCanvas.screenGraphics.setColor(0);
        for (int column = 0; column < 6; column++) {
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.texts[column + 62], GameCanvas.rowLeft + column * GameCanvas.cellSize, GameCanvas.rowTop, 1, 0);
        }
        // Row r shows the ranked entry at r + menuScroll, and its rank number is that position
        // plus one.
        for (int row = 0; row < 4; row++) {
            int rowY = GameCanvas.tableRowsY + row * GameCanvas.cellGap + 3;
            // the player's team blinks
            if ((GameCanvas.selectedIndex * size + order[row + GameCanvas.menuScroll] != GameCanvas.playerSlot) || (GameCanvas.menuTicks % 10) < 5) {
                GameCanvas.drawFlagFramed(GameCanvas.screenGraphics, GameCanvas.slotTeams[GameCanvas.selectedIndex * size + order[row + GameCanvas.menuScroll]], GameCanvas.labelX, rowY - 1);
            }
            GameCanvas.drawText(GameCanvas.screenGraphics, "" + (row + 1 + GameCanvas.menuScroll), GameCanvas.rankColumnX, rowY - 1, 1, 0);
            // Columns 1 to 4 print standings bytes 1–4: points, then wins, draws and losses. Goal
            // difference comes from the 2-byte field and is printed in its own column.
            for (int column = 1; column < 5; column++) {
                GameCanvas.drawText(GameCanvas.screenGraphics, "" + GameCanvas.standings[GameCanvas.selectedIndex * size + order[row + GameCanvas.menuScroll]][column], GameCanvas.rankColumnX + column * GameCanvas.cellSize, rowY - 1, 1, 0);
            }
            short goalDiff = GameCanvas.readShort(GameCanvas.standings[GameCanvas.selectedIndex * size + order[row + GameCanvas.menuScroll]], 5);
            GameCanvas.drawText(GameCanvas.screenGraphics, "" + goalDiff, GameCanvas.goalDiffColumnX, rowY - 1, 1, 0);
        }
    }

}

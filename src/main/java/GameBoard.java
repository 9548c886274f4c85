/**
 * Match flow, match clock, on-pitch overlays and the league/cup table helpers.
 */
final class GameBoard {
    public static void drawProgressBar(int x, int y, int width, int value, int max) {
        // A full-screen clip stops a clip left over from earlier drawing from cutting off the bar.
        Game.graphics.setClip(0, 0, 128, 160);
        if (Game.darkStyle) {
            Game.graphics.setColor(0x172056);
            Game.graphics.fillRect(x + 1, y + 1, width, 2);
            Game.graphics.setColor(0xcccccc);
            Game.graphics.drawRect(x - 1, y - 1, width + 3, 5);
        } else {
            Game.graphics.setColor(0xffffff);
            Game.graphics.fillRect(x, y, width, 4);
            Game.graphics.setColor(0);
            // drawRect covers one pixel more than its width and height, so width - 1 and 3 keep
            // the outline on the 4-pixel fill.
            Game.graphics.drawRect(x, y, width - 1, 3);
        }
        Game.graphics.setColor(0xff7700);
        if (value > max) {
            value = max;
        }
        // Example: width 42, value 5 and max 10 fill 5×40/10 = 20 px inside the border. Values
        // above max are clamped, so the fill never runs past the frame.
        Game.graphics.fillRect(x + 1, y + 1, value * (width - 2) / max, 2);
    }

    public static void drawPanel(int x, int y, int width, int height, int color) {
        Game.graphics.setClip(0, 0, 128, 160);
        Game.graphics.setColor(color);
        Game.graphics.fillRect(x, y, width, height);
        Game.graphics.setColor(0xffffff);
        // The outline comes out one pixel larger than the fill in both directions.
        Game.graphics.drawRect(x, y, width, height);
    }

    public static void startMatch() {
        Game.resetMatchState();
        // Clear both tiles' event codes and timers so none carries over into the new match.
        for (int side = 0; side < 2; side++) {
            Match.tiles[side].eventCode = 0;
            Match.tiles[side].eventTimer = 0;
        }
        Phase.begin(2, Match.turn, 0, 0);
        Game.period = 0;
        Game.resetPositions();
        Game.resetClock();
        if (Game.shootoutOnly) {
            // period 99 is the penalty shootout
            Game.period = 99;
            Match.pendingBonus = 0;
            Match.turn = 0;
            Match.playerTile.facingRight = true;
            Match.opponentTile.facingRight = false;
            Sprite.placeBall(111104, 256);
            Game.setupShootout(true);
            Phase.begin(8, Match.turn, 109568, 2304);
            Match.stage = 4;
        }
        Game.eventPending = false;
    }

    public static void finishMatch() {
        Game.setState(5);
        Screen.setCamera(Game.cameraX, Game.cameraY);
        Screen.drawAll();
        Game.fullRedraw = true;
        Player.delayUntil = 0L;
    }

    public static boolean isMatchOver() {
        boolean over = false;
        if (Game.period == 2) {
            // Period 2 ends the match unless extra time is enabled and the scores are level.
            // Period 4 works the same way with penalties. The shootout (99) always ends the match,
            // and any other period never does.
            over = !(Game.extraTimeEnabled && Match.playerTile.score == Match.opponentTile.score);
        } else {
            if (Game.period == 4) {
                over = !(Game.penaltiesEnabled && Match.playerTile.score == Match.opponentTile.score);
            } else {
                if (Game.period == 99) {
                    over = true;
                }
            }
        }
        return over;
    }

    public static void endPeriod() {
        if (isMatchOver()) {
            finishMatch();
            Game.nextState = 106;
            // matchesPlayed stops at 255.
            if (Game.matchesPlayed < 255) {
                Game.matchesPlayed++;
            }
        } else {
            // A level score after period 4 goes straight to the shootout, with the same setup that
            // startMatch uses for shootout-only matches.
            if (Game.period == 4) {
                Game.period = 99;
                Match.pendingBonus = 0;
                Match.fieldLocked = false;
                Match.turn = 0;
                Match.playerTile.facingRight = true;
                Match.opponentTile.facingRight = false;
                Phase.begin(8, Match.turn, 109568, 2304);
            } else {
                // Ends are swapped for the next period: the other side kicks off and both teams
                // change direction before positions are reset.
                Match.turn = 1 - Match.turn;
                Match.playerTile.facingRight = !Match.playerTile.facingRight;
                Match.opponentTile.facingRight = !Match.opponentTile.facingRight;
                Phase.begin(2, Match.turn, 0, 0);
                Game.resetPositions();
                Screen.updateScoreboard();
            }
        }
    }

    public static void updateClock() {
        if (Game.tick != 1 && Match.screenMode == 0) {
            if (Game.period == 99) {
                return;
            }
            if (!Game.clockStopped) {
                long now = System.currentTimeMillis();
                Game.elapsedMillis += now - Game.lastClockMillis;
                Game.lastClockMillis = now;
                // 90 match minutes are spread over the configured real match length
                Game.minute = (int) (5400L * Game.elapsedMillis / Game.matchLengthMillis) / 60;
            }
            // These two checks use the minute within the current period: 45 minutes for periods up
            // to 2, 15 after that. The period offset is added only further down. During stoppage,
            // minutesLeft counts down to endMinute and never goes below 0.
            if (Game.minute >= (Game.period <= 2 ? 45 : 15)) {
                Game.stoppageTime = true;
                Game.minutesLeft = Game.endMinute - Game.minute;
                if (Game.minutesLeft <= 0) {
                    Game.minutesLeft = 0;
                }
            }
            // Past endMinute, the end of the period waits while the ball is beyond ±69632 unless
            // the facing test for that end holds. Either way the minute is held at endMinute.
            if (Game.minute >= Game.endMinute) {
                boolean canWhistle = false;
                if ((Sprite.ball.posX > 69632) || (Sprite.ball.posX < -69632)) {
                    if (Sprite.ball.posX > 69632) {
                        if (((Player.leftSide != null) && !Match.tiles[Player.leftSide.team.index].facingRight &&
                                (Player.rightSide != null) && !Match.tiles[Player.rightSide.team.index].facingRight) ||
                                ((Match.screenMode != 0) && (Match.screenMode == 3) &&
                                        !Match.tiles[Player.leftSide.teamIndex].facingRight)) {
                            canWhistle = true;
                        }
                    } else {
                        if (Sprite.ball.posX < -69632) {
                            if (((Player.leftSide != null) && Match.tiles[Player.leftSide.team.index].facingRight &&
                                    (Player.rightSide != null) && Match.tiles[Player.rightSide.team.index].facingRight) ||
                                    ((Match.screenMode != 0) && (Match.screenMode == 3) &&
                                            Match.tiles[Match.focus].facingRight)) {
                                canWhistle = true;
                            }
                        }
                    }
                } else {
                    canWhistle = true;
                }
                // The end-of-period phase starts only when leftSide is set, or when neither
                // leftSide nor pendingSide is set. Stopping the clock then keeps minute from being
                // recomputed.
                if (canWhistle && ((Player.leftSide == null && Player.pendingSide == null) || (Player.leftSide != null))) {
                    Phase.begin(9, Match.turn, Sprite.ball.posX, Sprite.ball.posY);
                    Game.clockStopped = true;
                }
                Game.minute = Game.endMinute;
            }
            // The shown minute counts on from earlier periods: period 2 adds 45 and period 4 adds
            // 15. Other periods show the raw minute.
            if (Game.period == 2) {
                Game.minute += 45;
            } else {
                if (Game.period == 4) {
                    Game.minute += 15;
                }
            }
            if (Game.shownMinute != Game.minute) {
                Screen.updateScoreboard();
                Game.shownMinute = Game.minute;
            }
            return;
        }
        // On tick 1, or in another screen mode, the clock does not advance. lastClockMillis is
        // resynced here so that skipped time is never added to elapsedMillis later.
        Game.lastClockMillis = System.currentTimeMillis();
    }

    public static void drawOverlay() {
        int messageIndex = -1;
        int messageLimit = 10000;
        switch (Match.screenMode) {
            case 1:
                if (Match.stage < 4) {
                    Game.graphics.setClip(0, 0, 128, 160);
                    Game.graphics.setColor(0xffffff);
                    Game.graphics.fillRect(0, 56, 128, 26);
                    Game.graphics.setColor(0);
                    Game.graphics.drawLine(0, 56, 129, 56);
                    Game.graphics.drawLine(0, 82, 129, 82);
                    // The band text blinks: it is drawn only while bonusTimer is at most 30, and
                    // only on every fourth value.
                    if ((Match.bonusTimer <= 30) && (Match.bonusTimer % 4 == 0)) {
                        Screen.drawMessage(Game.texts[85], 64, 65, 17, 1, 1, 0, -1);
                    }
                    break;
                }
                // From stage 4 the band shows the score instead, for as long as bonusTimer is at
                // most 10030.
                if (Match.bonusTimer <= 10030) {
                    Game.graphics.setClip(0, 0, 128, 160);
                    Game.graphics.setColor(0xffffff);
                    Game.graphics.fillRect(0, 56, 128, 26);
                    Game.graphics.setColor(0);
                    Game.graphics.drawLine(0, 56, 129, 56);
                    Game.graphics.drawLine(0, 82, 129, 82);
                    Game.buildScoreText();
                    Screen.drawMessage(Game.scoreText, 43, 66, 17, 1, 0, 0, -1);
                    Game.drawIcon(Game.graphics, Game.resultIcon, 25, 66);
                }
                break;
            case 2:
                switch (Game.period) {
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
                // Period banners stay up while bonusTimer is at most 10020, which is 20 longer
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
                if (Match.stage >= 3) messageIndex = 86;
                break;
            case 8:
                // Aiming arrows for the kicker sit ±1280 across from the taker and either 5120
                // before or 3840 after along Y, depending on scrollDir. The second arrow is left
                // out in the shootout, and also when the active team is facing right.
                if ((Match.stage == 5) && (Match.focus == 1)) {
                    Sprite taker = Match.playerTile.players[0];
                    if (Match.scrollDir == -1) {
                        Game.project(
                                taker.posX - 1280,
                                taker.posY - 5120,
                                0);
                        if ((Game.period != 99) && !Match.activePlayer.team.facingRight) Game.project(
                                taker.posX + 1280,
                                taker.posY - 5120, 0);
                        Sprite.cursor.animation.drawFrame(Game.graphics, 1, 0, Game.screenX - Game.cameraX, 20 + Game.screenY - Game.cameraY, 0, 0, 0);
                    } else if (Match.scrollDir == 1) {
                        Game.project(
                                taker.posX - 1280,
                                taker.posY + 3840, 0);
                        if ((Game.period != 99) && !Match.activePlayer.team.facingRight) Game.project(
                                taker.posX + 1280,
                                taker.posY + 3840, 0);
                        Sprite.cursor.animation.drawFrame(Game.graphics, 0, 0, Game.screenX - Game.cameraX, 20 + Game.screenY - Game.cameraY, 0, 0, 0);
                    }
                }
                if (Game.period == 99) {
                    if ((Match.pendingBonus != 0) && (Match.stage == 3)) Game.drawShootoutScore();
                    break;
                }
                messageIndex = 105;
                break;
            case 9:
                if (Game.period != 99) {
                    Game.graphics.setClip(0, 0, 128, 160);
                    Game.graphics.setColor(0x404040);
                    Game.graphics.fillRect(0, 62, 128, 13);
                    Game.graphics.setClip(35, 64, 128, 9);
                    Game.graphics.drawImage(Game.scoreBoardImage, 34, 63, 0);
                }
                break;
            default:
                break;
        }
        // A message shows only when a case chose one, bonusTimer is within that case's limit, and
        // stage is at most 5.
        if ((messageIndex >= 0) && (Match.bonusTimer <= messageLimit) && (Match.stage <= 5)) {
            Screen.drawMessage(Game.texts[messageIndex], 64, 63, 17, 1, 1, 16, -1);
        }
        // These flags are forced on so the footer, panel and scoreboard are repainted every frame.
        // In the shootout the panel and scoreboard flags stay set, because their blocks are
        // skipped.
        Game.redrawFooter = true;
        Game.redrawScoreBoard = true;
        Game.redrawPanel = true;
        Game.drawHud();
        Sprite.icons.animation.drawStrip(Game.graphics, 5, 156, false, false, 6, 0);
        if (Game.period != 99) {
            if (((Sprite.mode == 1) || (Sprite.mode == 10)) && !Sprite.landed) {
                Game.project(Sprite.landX, Sprite.landY, 0);
                Sprite.cursor.drawX = Game.screenX;
                Sprite.cursor.drawY = Game.screenY;
                Sprite.cursor.setAnimation(10, true);
                Sprite.cursor.draw(Game.graphics, Game.cameraX, Game.cameraY);
            }
            if (Game.redrawPanel) {
                Game.redrawPanel = false;
                // Two 20-pixel clips over the same image, drawn at x 62, paint it as two halves: x
                // 62–81 and x 82–101.
                Game.graphics.setClip(62, 4, 20, 11);
                Game.graphics.drawImage(Game.panelImage, 62, 4, 0);
                Game.graphics.setClip(82, 4, 20, 11);
                Game.graphics.drawImage(Game.panelImage, 62, 4, 0);
            }
            if (Game.redrawScoreBoard) {
                Game.redrawScoreBoard = false;
                Game.graphics.setClip(0, 0, 128, 160);
                Game.graphics.drawImage(Game.scoreBoardImage, 4, 4, 0);
            }
        }
        if (Game.redrawFooter) {
            Game.redrawFooter = false;
            if (Game.footerImage != null) {
                Game.graphics.setClip(0, 140, 128, 20);
                Game.graphics.drawImage(Game.footerImage, 5, 146, 0);
            }
            // a high event code is shown for 300 ms and then cleared
            if (Match.playerTile.eventCode > 107) {
                // The first frame with such a code arms the 300 ms timer. A later frame at or
                // after eventResetTime clears the code, and any lower code disarms the timer.
                if (!Game.eventPending) {
                    Game.eventPending = true;
                    Game.eventResetTime = Game.now + 300L;
                } else {
                    if (Game.now >= Game.eventResetTime) {
                        Game.eventPending = false;
                        Match.playerTile.eventCode = 0;
                    }
                }
            } else {
                Game.eventPending = false;
            }
        }
        // Erase last frame's power bar before deciding whether to draw it again.
        if (Game.powerBarShown) {
            Game.powerBarShown = false;
            Game.graphics.setClip(0, 0, 128, 160);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(80, 143, 42, 4);
        }
        // The power bar shows while the ball holder is in state 3 or 4, during roundState 2 or 3,
        // during roundState 5 with progress at least 2, or before delayUntil. In state 3 or 4 it
        // also needs the holder at or past 51712 towards the side its team faces.
        if ((((Player.ballRef != null) && ((Player.ballRef.state == 3) || (Player.ballRef.state == 4))) || ((Player.roundState == 5) && (Player.progress >= 2)) || (Player.roundState == 2) || (Player.roundState == 3) || (Game.now < Player.delayUntil)) &&
                ((Player.ballRef == null) || ((Player.ballRef.state != 3) && (Player.ballRef.state != 4)) || (Player.ballRef.team.facingRight ? (Player.ballRef.posX >= 51712) : (Player.ballRef.posX <= -51712)))) {
            Game.powerBarShown = true;
            Game.graphics.setClip(80, 143, 42, 4);
            if ((Player.progress > 0) && (Player.progress < 12)) {
                // progress 1 to 11 first fills 40×progress/12 pixels, then scales that by 5/4 in
                // roundState 3 and by 5/3 otherwise. Progress 6 gives 20 px, then 25 or 33. Larger
                // results, such as 36×5/3 = 60 for progress 11, are cut off by the 42-pixel clip.
                int filled = 40 * Player.progress / 12;
                Game.graphics.setColor(0xffffff);
                Game.graphics.fillRect(81, 144, 40, 2);
                Game.graphics.setColor(0xf87000);
                if (Player.roundState == 3) {
                    Game.graphics.fillRect(81, 144, filled * 5 / 4, 2);
                } else {
                    Game.graphics.fillRect(81, 144, filled * 5 / 3, 2);
                }
            }
        }
        if (Game.aimBarShown) {
            Game.aimBarShown = false;
            Game.graphics.setClip(0, 140, 128, 20);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(76, 150, 50, 5);
        }
        // The aim bar needs open play outside the shootout (or showBar), no pending action for
        // leftSide's team, a ready ball holder and a non-empty range.
        Game.aimBarActive = (Match.screenMode == 0 && Game.period != 99 || Match.showBar) && ((Player.leftSide == null) || (Player.leftSide.team.pendingAction == 0)) && (Player.ballRef != null) && Player.ballRef.isReady() && (Player.rangeMin != Player.rangeMax);
        if (!Game.aimBarActive) {
            // In open play, an inactive bar resets the cursor to the middle, x 101, moving right.
            if (Match.screenMode == 0) {
                Game.aimMovingRight = true;
                Game.aimX = 101;
            }
            return;
        }
        Game.aimBarShown = true;
        // The zone is the window -9984..9984 (19968 wide) drawn onto the 42-pixel bar, and 838656
        // is 42 × 19968. With rangeMin -19968 and rangeMax 19968 the zone is 21 px wide and starts
        // at x 81 + 9984×42/39936 = 91. The aimBarActive test above requires rangeMin != rangeMax,
        // so neither division here sees zero.
        int zoneWidth = 838656 / (Player.rangeMax - Player.rangeMin);
        int zoneX = 81 + (-9984 - Player.rangeMin) * 42 / (Player.rangeMax - Player.rangeMin);
        // Keep the zone inside the bar. Its right end stops at x 122, and a start left of 80 is
        // moved to 80 with the width shortened by the same amount.
        int zoneDrawWidth = zoneX + zoneWidth <= 122 ? zoneWidth : 122 - zoneX;
        if (zoneX < 80) {
            zoneDrawWidth = zoneX + zoneDrawWidth - 80;
            zoneX = 80;
        }
        Game.graphics.setColor(0xff9e00);
        Game.graphics.fillRect(zoneX, 151, zoneDrawWidth, 3);
        Game.graphics.setColor(0xffffff);
        Game.graphics.drawRect(80, 150, 42, 4);
        // The cursor moves 6 px per frame, bouncing between x 80 and 122. It stays still in
        // roundState 3 or ball state 4, unless a non-zero screen mode is outside stage 10.
        if ((Player.roundState != 3) && ((Player.ballRef == null) || (Player.ballRef.state != 4)) || ((Match.screenMode != 0) && (Match.stage != 10))) {
            Game.aimX += Game.aimMovingRight ? 6 : -6;
            if (Game.aimX >= 122) {
                Game.aimX = 122;
                Game.aimMovingRight = false;
            } else {
                if (Game.aimX <= 80) {
                    Game.aimX = 80;
                    Game.aimMovingRight = true;
                }
            }
        }
        Game.graphics.setColor(0xffff);
        Game.graphics.drawLine(Game.aimX - 2, 152, Game.aimX + 2, 152);
        Game.graphics.drawLine(Game.aimX, 150, Game.aimX, 154);
    }

    public static void drawArrows(int x, int y, int spread, int direction) {
        // arrows pulse outwards every other tick pair
        int offset = spread + (Game.tick >> 1 & 1);
        // Direction 1 draws a mirrored pair left and right, and 0 draws a pair above and below.
        // Any other value uses frames 5 and 6, above and below.
        if (direction == 1) {
            Sprite.icons.animation.drawFrame(Game.graphics, 17, 0, x - offset, y, 0, 0, 0);
            Sprite.icons.animation.drawFrame(Game.graphics, 17, 0, x + offset, y, 1, 0, 0);
        } else {
            if (direction == 0) {
                Sprite.icons.animation.drawFrame(Game.graphics, 3, 0, x, y - offset, 0, 0, 0);
                Sprite.icons.animation.drawFrame(Game.graphics, 3, 0, x, y + offset, 2, 0, 0);
            } else {
                Sprite.icons.animation.drawFrame(Game.graphics, 5, 0, x, y - offset, 0, 0, 0);
                Sprite.icons.animation.drawFrame(Game.graphics, 6, 0, x, y + offset, 0, 0, 0);
            }
        }
    }

    /**
     * Reads one team record from the team data buffer: the team name, kit colours
     * (home or away set), the eight player names with their skills and the team ratings.
     */
    static void loadTeam(int team, int record, int kit) {
        // Team records are 11 bytes each, starting at byte 32. Each holds a 2-byte name offset,
        // the name length, 3 skipped bytes, the shirt, shorts and socks colour bytes, then two
        // rating bytes.
        int offset = 32 + record * 11;
        short nameOffset = Game.readShort(Game.teamData, offset);
        offset += 2;
        byte nameLength = Game.teamData[offset++];
        Game.teamNames[team] = Game.readString(nameOffset, nameLength);
        offset += 3;
        // Each colour byte holds the home colour in its high nibble and the away colour in its low
        // nibble. The & 0xff stops the high nibble from coming out negative.
        int shirts = Game.teamData[offset++] & 0xff;
        int shirtHome = shirts >> 4;
        int shirtAway = shirts & 0xf;
        int shorts = Game.teamData[offset++] & 0xff;
        int shortsHome = shorts >> 4;
        int shortsAway = shorts & 0xf;
        int socks = Game.teamData[offset++] & 0xff;
        int socksHome = socks >> 4;
        int socksAway = socks & 0xf;
        if (kit == 0) {
            Game.shirtColors[team] = (byte) shirtHome;
            Palette.setTeamColors(team, 0, shirtHome, shortsHome, socksHome);
        } else {
            Game.shirtColors[team] = (byte) shirtAway;
            Palette.setTeamColors(team, 0, shirtAway, shortsAway, socksAway);
        }
        for (int player = 0; player < 8; player++) {
            // Each player has four skill bytes, so each team has 32.
            int skillIndex = (team << 5) + (player << 2);
            // Player entries are 3 bytes each (a 2-byte name offset, then a skills byte), starting
            // at byte 384, eight per record. Record 2, player 5 therefore sits at 384 + 3×21 =
            // 447.
            int entry = 384 + 3 * ((record << 3) + player);
            short playerOffset = Game.readShort(Game.teamData, entry);
            int length;
            // the last entry ends where the name block ends
            if (entry == 1149) {
                // 1149 is 384 + 3×255, the eighth player of record 31. Every other name ends where
                // the next entry's name begins.
                length = 2248 - playerOffset;
            } else {
                length = Game.readShort(Game.teamData, entry + 3) - playerOffset;
            }
            entry += 2;
            Game.playerNames[team][player] = Game.readString(playerOffset, length);
            byte skills = Game.teamData[entry];
            // Each 2-bit field is stored inverted as 3 - field, so a stored 0 reads as 3. Bits 2–3
            // go to slot 3 and bits 0–1 go to slot 2.
            Game.playerSkills[skillIndex] = (byte) (3 - (skills >> 6 & 3));
            Game.playerSkills[skillIndex + 1] = (byte) (3 - (skills >> 4 & 3));
            Game.playerSkills[skillIndex + 3] = (byte) (3 - (skills >> 2 & 3));
            Game.playerSkills[skillIndex + 2] = (byte) (3 - (skills & 3));
        }
        // offset now points at the tenth byte of the record. The first rating byte fills slots 2,
        // 3, 5 and 0, from the top bits down. The second byte fills slot 4 from bits 6–7 and slot
        // 1 from bits 4–5.
        byte ratings = Game.teamData[offset++];
        Game.teamRatings[team][2] = (byte) (3 - (ratings >> 6 & 3));
        Game.teamRatings[team][3] = (byte) (3 - (ratings >> 4 & 3));
        Game.teamRatings[team][5] = (byte) (3 - (ratings >> 2 & 3));
        Game.teamRatings[team][0] = (byte) (3 - (ratings & 3));
        byte moreRatings = Game.teamData[offset];
        Game.teamRatings[team][1] = (byte) (3 - (moreRatings >> 4 & 3));
        Game.teamRatings[team][4] = (byte) (3 - (moreRatings >> 6 & 3));
    }

    /**
     * Records the result of one fixture in the standings; returns 3 for a win,
     * 2 for a draw and 1 for a loss of {@code home}.
     */
    private static byte playMatch(int home, int away) {
        // A fixture between two non-player teams gets a generated score. Any fixture with the
        // player's team uses the scores of the played match.
        if (home != Game.playerTeam && away != Game.playerTeam) {
            // simulated result, biased towards the stronger team
            int[] strengths = new int[2];
            strengths[0] = Game.standings[home][0];
            strengths[1] = Game.standings[away][0];
            int average = (strengths[0] + strengths[1]) / 2;
            int favourite = strengths[0] >= strengths[1] ? 0 : 1;
            // Example: strengths 20 and 8 give an average of 14 and a margin of (20-14)/3 = 2. The
            // favourite then scores 0 to 4 and the underdog 0 to 2. The margin is never below 1.
            int margin = (strengths[favourite] - average) / 3;
            if (margin == 0) {
                margin = 1;
            }
            int favouriteGoals = margin + Game.random(-2, 2);
            if (favouriteGoals < 0) {
                favouriteGoals = 0;
            }
            int underdogGoals = Game.random(0, 2);
            // From round 3 on, a drawn generated score gets one extra goal for the favourite, so
            // knockout ties always have a winner.
            if (Game.round > 2 && underdogGoals == favouriteGoals) {
                favouriteGoals++;
            }
            // Bytes 5 and 6 hold the goal difference as a big-endian 16-bit value, and byte 7
            // accumulates goals scored.
            short homeDiff = Game.readShort(Game.standings[home], 5);
            int newHomeDiff;
            if (favourite == 0) {
                newHomeDiff = homeDiff + (favouriteGoals - underdogGoals);
            } else {
                newHomeDiff = homeDiff + (underdogGoals - favouriteGoals);
            }
            Game.standings[home][5] = (byte) (newHomeDiff >> 8 & 0xff);
            Game.standings[home][6] = (byte) newHomeDiff;
            Game.standings[home][7] += favourite == 0 ? favouriteGoals : underdogGoals;
            short awayDiff = Game.readShort(Game.standings[away], 5);
            int newAwayDiff;
            if (favourite == 0) {
                newAwayDiff = awayDiff + (underdogGoals - favouriteGoals);
            } else {
                newAwayDiff = awayDiff + (favouriteGoals - underdogGoals);
            }
            Game.standings[away][5] = (byte) (newAwayDiff >> 8 & 0xff);
            Game.standings[away][6] = (byte) newAwayDiff;
            Game.standings[away][7] += favourite == 0 ? underdogGoals : favouriteGoals;
            // Each fixture takes 4 bytes: home, away, home goals, away goals.
            Game.fixtures[Game.fixtureCount << 2] = (byte) home;
            Game.fixtures[(Game.fixtureCount << 2) + 1] = (byte) away;
            Game.fixtures[(Game.fixtureCount << 2) + 2] = (byte) (favourite == 0 ? favouriteGoals : underdogGoals);
            Game.fixtures[(Game.fixtureCount << 2) + 3] = (byte) (favourite == 0 ? underdogGoals : favouriteGoals);
            Game.fixtureCount++;
            // The result is from the home side's view, and favourite == 0 means the home team is
            // the favourite.
            if (favouriteGoals > underdogGoals) {
                return (byte) (favourite == 0 ? 3 : 1);
            }
            if (favouriteGoals == underdogGoals) {
                return 2;
            }
            return (byte) (favourite == 0 ? 1 : 3);
        }
        Game.fixtures[Game.fixtureCount << 2] = (byte) home;
        Game.fixtures[(Game.fixtureCount << 2) + 1] = (byte) away;
        short homeDiff = Game.readShort(Game.standings[home], 5);
        int newHomeDiff;
        if (home == Game.playerTeam) {
            Game.fixtures[(Game.fixtureCount << 2) + 2] = Match.playerTile.score;
            Game.fixtures[(Game.fixtureCount << 2) + 3] = Match.opponentTile.score;
            newHomeDiff = homeDiff + (Match.playerTile.score - Match.opponentTile.score);
        } else {
            Game.fixtures[(Game.fixtureCount << 2) + 3] = Match.playerTile.score;
            Game.fixtures[(Game.fixtureCount << 2) + 2] = Match.opponentTile.score;
            newHomeDiff = homeDiff + (Match.opponentTile.score - Match.playerTile.score);
        }
        Game.standings[home][5] = (byte) (newHomeDiff >> 8 & 0xff);
        Game.standings[home][6] = (byte) newHomeDiff;
        Game.standings[home][7] += home == Game.playerTeam ? Game.playerGoals : Game.opponentGoals;
        short awayDiff = Game.readShort(Game.standings[away], 5);
        int newAwayDiff;
        if (home == Game.playerTeam) {
            newAwayDiff = awayDiff + (Match.opponentTile.score - Match.playerTile.score);
        } else {
            newAwayDiff = awayDiff + (Match.playerTile.score - Match.opponentTile.score);
        }
        Game.standings[away][5] = (byte) (newAwayDiff >> 8 & 0xff);
        Game.standings[away][6] = (byte) newAwayDiff;
        Game.standings[away][7] += home == Game.playerTeam ? Game.opponentGoals : Game.playerGoals;
        Game.fixtureCount++;
        // The return value is from the home side's view. When the player's team is away, 4 -
        // playerResult mirrors the result: 3 and 1 swap, and 2 stays.
        return (byte) (home == Game.playerTeam ? (int) Game.playerResult : 4 - Game.playerResult);
    }

    public static void playRound() {
        Game.fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            Game.fixtures[i] = -1;
        }
        if (Game.round < 3) {
            // group stage: two fixtures per group of four
            for (int group = 0; group < Game.teamCount / 4; group++) {
                // Over rounds 0 to 2 each group member meets every other member once: 0–1 and 2–3,
                // then 0–2 and 1–3, then 0–3 and 1–2.
                byte result = playMatch(group << 2, (group << 2) + Game.round + 1);
                // Column 5 - result counts the home team's win (2), draw (3) or loss (4), and
                // result + 1 counts the matching outcome for the away side. Column 1 gets 3 points
                // for a win and 1 point each for a draw.
                Game.standings[group << 2][5 - result]++;
                Game.standings[(group << 2) + Game.round + 1][result + 1]++;
                if (result == 3) {
                    Game.standings[group << 2][1] += 3;
                } else {
                    if (result == 2) {
                        Game.standings[group << 2][1]++;
                        Game.standings[(group << 2) + Game.round + 1][1]++;
                    } else {
                        Game.standings[(group << 2) + Game.round + 1][1] += 3;
                    }
                }
                result = playMatch((group << 2) + (4 - Game.round) / 2, (group << 2) + 3 - Game.round / 2);
                Game.standings[(group << 2) + (4 - Game.round) / 2][5 - result]++;
                Game.standings[(group << 2) + 3 - Game.round / 2][result + 1]++;
                if (result == 3) {
                    Game.standings[(group << 2) + (4 - Game.round) / 2][1] += 3;
                } else {
                    if (result == 2) {
                        Game.standings[(group << 2) + (4 - Game.round) / 2][1]++;
                        Game.standings[(group << 2) + 3 - Game.round / 2][1]++;
                    } else {
                        Game.standings[(group << 2) + 3 - Game.round / 2][1] += 3;
                    }
                }
            }
            if (Game.round == 2) {
                // last group round: rank each group and move the top two into the bracket
                for (int group = 0; group < Game.teamCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] goalDiffs = new short[4];
                    for (int i = 0; i < 4; i++) {
                        points[i] = Game.standings[(group << 2) + i][1];
                        goalDiffs[i] = Game.readShort(Game.standings[(group << 2) + i], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            // This is an exchange sort by points, then by goal difference. order
                            // is swapped along with the values, so it ends as the group positions,
                            // best first.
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
                    // If the player's team finished third or fourth but is level with the second
                    // team on points and goal difference, it takes second place. eliminated then
                    // records whether the team is outside the top two.
                    if (((group << 2) <= Game.playerTeam) && (Game.playerTeam <= (group << 2) + 3)) {
                        if (order[3] + (group << 2) == Game.playerTeam) {
                            if ((points[3] == points[1]) && (goalDiffs[3] == goalDiffs[1])) {
                                byte swap = order[3];
                                order[3] = order[1];
                                order[1] = swap;
                            }
                        } else if (order[2] + (group << 2) == Game.playerTeam) {
                            if ((points[2] == points[1]) && (goalDiffs[2] == goalDiffs[1])) {
                                byte swap = order[2];
                                order[2] = order[1];
                                order[1] = swap;
                            }
                        }
                        if ((order[0] + (group << 2) == Game.playerTeam) || (order[1] + (group << 2) == Game.playerTeam)) Game.eliminated = false;
                        else Game.eliminated = true;
                    }
                    // Group winners go to even bracket slots and runners-up to odd slots. They are
                    // written into one of two 16-entry halves, chosen by the parity of
                    // seasonCount.
                    Game.bracket[(Game.seasonCount % 2 << 4) + (group << 1)] = (byte) (order[0] + (group << 2));
                    Game.bracket[(Game.seasonCount % 2 << 4) + (group << 1) + 1] = (byte) (order[1] + (group << 2));
                }
                // cross the runners-up so group winners meet runners-up of another group
                for (int pair = 0; pair < Game.teamCount / 8; pair++) {
                    // Swaps slot 2p+1 with slot 2p + teamCount/4. With 16 teams this exchanges
                    // slots 1 and 4, then slots 3 and 6.
                    byte swap = Game.bracket[(Game.seasonCount % 2 << 4) + (pair << 1) + 1];
                    Game.bracket[(Game.seasonCount % 2 << 4) + (pair << 1) + 1] = Game.bracket[(Game.seasonCount % 2 << 4) + (pair << 1) + Game.teamCount / 4];
                    Game.bracket[(Game.seasonCount % 2 << 4) + (pair << 1) + Game.teamCount / 4] = swap;
                }
            }
        } else {
            if (Game.round < 7) {
                // knockout round: winners advance to the next bracket level
                Game.eliminated = true;
                // Rounds 3 to 6 play 8, 4, 2 and 1 ties. Round 7 and later play nothing.
                for (int tie = 0; tie < Game.pow(2, 6 - Game.round); tie++) {
                    if (playMatch(Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1)], Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1) + 1]) == 3) {
                        Game.bracket[Game.bracketOffsets[Game.round - 2] + tie] = Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1)];
                        if (Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1)] == Game.nextMatch[0]) Game.eliminated = false;
                    } else {
                        Game.bracket[Game.bracketOffsets[Game.round - 2] + tie] = Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1) + 1];
                        if (Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1) + 1] == Game.nextMatch[0]) Game.eliminated = false;
                    }
                }
            }
        }
    }

    public static void buildFixtures() {
        Game.fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            Game.fixtures[i] = -1;
        }
        if (Game.round < 3) {
            for (int group = 0; group < Game.teamCount >> 2; ++group) {
                Game.fixtures[Game.fixtureCount << 2] = (byte) (group << 2);
                Game.fixtures[(Game.fixtureCount << 2) + 1] = (byte) ((group << 2) + Game.round + 1);
                Game.fixtureCount++;
                Game.fixtures[Game.fixtureCount << 2] = (byte) ((group << 2) + (4 - Game.round) / 2);
                Game.fixtures[(Game.fixtureCount << 2) + 1] = (byte) ((group << 2) + 3 - Game.round / 2);
                Game.fixtureCount++;
            }
            // find the player's opponent
            for (int fixture = 0; fixture < Game.teamCount >> 1; fixture++) {
                // This scans teamCount/2 fixtures, two per group. If nextMatch[0] is not found,
                // nextMatch[1] keeps its old value.
                if (Game.fixtures[fixture << 2] == Game.nextMatch[0]) {
                    Game.nextMatch[1] = Game.fixtures[(fixture << 2) + 1];
                    return;
                }
                if (Game.fixtures[(fixture << 2) + 1] == Game.nextMatch[0]) {
                    Game.nextMatch[1] = Game.fixtures[fixture << 2];
                    return;
                }
            }
        } else {
            if (Game.round < 7) {
                for (int tie = 0; tie < Game.pow(2, 6 - Game.round); tie++) {
                    Game.fixtures[Game.fixtureCount << 2] = Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1)];
                    Game.fixtures[(Game.fixtureCount << 2) + 1] = Game.bracket[Game.bracketOffsets[Game.round - 3] + (tie << 1) + 1];
                    if (Game.fixtures[Game.fixtureCount << 2] == Game.nextMatch[0]) Game.nextMatch[1] = Game.fixtures[(Game.fixtureCount << 2) + 1];
                    else if (Game.fixtures[(Game.fixtureCount << 2) + 1] == Game.nextMatch[0]) Game.nextMatch[1] = Game.fixtures[Game.fixtureCount << 2];
                    Game.fixtureCount++;
                }
            }
        }
    }

    public static void assignTeams(boolean force, int count) {
        for (int slot = 0; slot < count; slot++) {
            // Only slots holding -1 get a new team; slots that are already filled are kept.
            if (Game.slotTeams[slot] == -1) {
                int available = 0;
                for (int index = 0; index <= Game.lastTeamIndex; index++) {
                    for (int list = 0; list < 2; list++) {
                        if (Game.teamPool[list][index] != -1) {
                            available++;
                        }
                    }
                }
                int pick = Game.random(0, available - 1);
                // pick indexes the pool as one list of 2 × (lastTeamIndex + 1) entries. With
                // lastTeamIndex 9, pick 13 is list 1, index 3.
                byte candidate = Game.teamPool[pick / (Game.lastTeamIndex + 1)][pick % (Game.lastTeamIndex + 1)];
                // step through the pool until a team is found that no slot uses yet
                while (true) {
                    boolean taken = false;
                    int other = 0;
                    while (other < count) {
                        // A -1 pool entry, or a team already held by any of the first count slots,
                        // moves pick on by one, wrapping round the pool. The check then restarts
                        // from slot 0.
                        if (Game.slotTeams[other] != candidate && candidate != -1) {
                            other++;
                            continue;
                        }
                        pick++;
                        pick %= (Game.lastTeamIndex + 1) << 1;
                        candidate = Game.teamPool[pick / (Game.lastTeamIndex + 1)][pick % (Game.lastTeamIndex + 1)];
                        taken = true;
                        break;
                    }
                    if (!taken) {
                        Game.slotTeams[slot] = candidate;
                        break;
                    }
                }
            }
        }
        Game.applyTeams();
        Game.refreshTeamMenu();
    }

    public static void drawGroupTable() {
        int size;
        // Layout 1 ranks one group of four. Otherwise it ranks half of all teams, shown four rows
        // at a time and scrolled by tableScroll.
        if (Game.tableLayout == 1) size = 4;
        else size = Game.teamCount >> 1;
        byte[] order = new byte[size];
        for (int i = 0; i < size; i++) {
            order[i] = (byte) i;
        }
        byte[] points = new byte[size];
        short[] goalDiffs = new short[size];
        for (int i = 0; i < size; i++) {
            points[i] = Game.standings[Game.selectedGroup * size + i][1];
            goalDiffs[i] = Game.readShort(Game.standings[Game.selectedGroup * size + i], 5);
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
        Game.graphics.setClip(0, 0, 128, 160);
        drawPanel(Game.tableX, Game.tableY, Game.tableWidth, Game.tableHeight, Game.tableColor);
        Game.graphics.setColor(0xffffff);
        Game.graphics.fillRect(Game.tableX + 2, Game.tableY + 15, Game.tableWidth - 3, Game.tableHeight - 16);
        // 65 is 'A', so group 0 is titled A.
        Game.drawTitle(Game.titleX, Game.titleY, Game.texts[68] + " " + (char) (65 + Game.selectedGroup), 1);
        drawArrows(64, Game.titleY + 2, 30, 1);
        if (size != 4) drawArrows(64, Game.scrollArrowY, Game.scrollArrowSpread, 0);
        Game.graphics.setColor(0);
        for (int column = 0; column < 6; column++) {
            Game.drawText(Game.graphics, Game.texts[column + 62], Game.headerX + column * Game.columnWidth, Game.headerY, 1, 0);
        }
        for (int row = 0; row < 4; row++) {
            int rowY = Game.rowsY + row * Game.rowHeight + 3;
            // the player's team blinks
            if ((Game.selectedGroup * size + order[row + Game.tableScroll] != Game.playerTeam) || (Game.animTick % 10) < 5) {
                Game.drawTeamName(Game.graphics, Game.slotTeams[Game.selectedGroup * size + order[row + Game.tableScroll]], Game.nameX, rowY - 1);
            }
            Game.drawText(Game.graphics, "" + (row + 1 + Game.tableScroll), Game.rankX, rowY - 1, 1, 0);
            // Columns 1 to 4 are points, wins, draws and losses. The goal difference is decoded
            // separately from bytes 5–6.
            for (int column = 1; column < 5; column++) {
                Game.drawText(Game.graphics, "" + Game.standings[Game.selectedGroup * size + order[row + Game.tableScroll]][column], Game.rankX + column * Game.columnWidth, rowY - 1, 1, 0);
            }
            short goalDiff = Game.readShort(Game.standings[Game.selectedGroup * size + order[row + Game.tableScroll]], 5);
            Game.drawText(Game.graphics, "" + goalDiff, Game.goalDiffX, rowY - 1, 1, 0);
        }
    }

}

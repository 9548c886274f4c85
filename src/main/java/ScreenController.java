/**
 * Static helpers that run the game's menu state machine and draw its screens, sharing state
 * through the static fields of GameCanvas, Sprite, Board and GameBoard rather than through
 * parameters. updateState handles only the case for the current menuId. It reads this call's
 * presses with wasPressed, records choices such as matchTeams, kitChoice, round and gameMode, and
 * moves on with enterMenu or setGameState, so later menus and the match read what earlier ones
 * stored. The draw methods paint into screenGraphics or clockGraphics, mostly under a full 128x160
 * clip. drawSprites depth-sorts the visible sprites into Sprite.drawList before drawing them.
 * saveState and backupState pack cup progress and settings into the fixed offsets of recordBytes
 * and gameSaveBytes.
 */
final class ScreenController {

    /**
     * Creates the 12-entry Tile table only when it is still null, so tiles made earlier survive.
     * It then replaces the tile at slot with a new one that knows its own index and loads from
     * texts[slot + 153]. slot must be 0..11, so texts needs entries up to index 164.
     */
    public static void initSlot(int slot) {
        if (Tile.tiles == null) Tile.tiles = new Tile[12];
        Tile.tiles[slot] = new Tile();
        Tile.tiles[slot].index = slot;
        Tile.tiles[slot].loadSheet(GameCanvas.texts[slot + 153]);
    }

    /**
     * Each call handles one step of the current menu and returns. A menu change made here takes
     * effect from the next call. Ids without a case do nothing.
     */
    public static void updateState() {
        switch (GameCanvas.menuId) {
        case 3: {
            // Cycles over 4 rows and writes the result back to selectedIndex, keeping it as choice
            // for the rest of this call. The 1, 16 pair is the one menus 101, 110, 120, 122, 124
            // and 129 also pass.
            int choice = GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 4, true);
            if (GameCanvas.wasPressed(8448)) {
                // Choice 0 resumes with state 4 and clears matchPaused. Choices 1..3 switch to
                // state 2 and then open menuTargets[choice], so menuTargets needs at least 4
                // entries.
                GameCanvas.setGameState(choice == 0 ? 4 : 2);
                if (choice == 0) {
                    GameCanvas.matchPaused = false;
                    return;
                }
                GameCanvas.enterMenu(GameCanvas.menuTargets[choice]);
                // exitChoice becomes 0 for choice 2 and 1 for choice 3. Menu 124 treats 0 as
                // starting a round and anything else as shutdown.
                if (choice >= 2) GameCanvas.exitChoice = choice + 2 - 4;
            } else if (GameCanvas.wasPressed(4096)) {
                // A 4096 press resumes exactly like choice 0.
                GameCanvas.setGameState(4);
                GameCanvas.matchPaused = false;
            }
            return;
        }

        case 101:
            // Set before any branch, so menus that test previousMenuId (102 checks for 110 and
            // 120) see 101 and not a value left from an earlier path.
            GameCanvas.previousMenuId = 101;
            // exitItem must be the highest option index, since it sets the count.
            GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, GameCanvas.exitItem + 1, true);
            if (GameCanvas.wasPressed(8448)) {
                // The confirmed row is kept in mainMenuIndex. The item fields map rows to actions,
                // and a row equal to none of them ignores the press.
                GameCanvas.mainMenuIndex = GameCanvas.selectedIndex;
                if (GameCanvas.selectedIndex == GameCanvas.friendlyItem) {
                    GameCanvas.enterMenu(103);
                    // gameMode 0 sends 103 down its two-pick path and 106 down its friendly result
                    // path.
                    GameCanvas.gameMode = 0;
                } else if (GameCanvas.selectedIndex == GameCanvas.moreGamesItem && Dialog.isConfirmed()) {
                    // Stops music and releases images, then asks for a collection and sleeps 200
                    // ms before menu 132 opens. Any exception here is swallowed so the menu change
                    // still happens.
                    try {
                        GameCanvas.stopMusic();
                        GameCanvas.releaseImages();
                        System.gc();
                        Thread.sleep(200L);
                        Thread.yield();
                    } catch (Exception _ex) {
                    }
                    GameCanvas.enterMenu(132);
                    Dialog.showDialog(GameCanvas.texts[147], 0);
                } else if (GameCanvas.selectedIndex == GameCanvas.optionsItem) {
                    GameCanvas.enterMenu(120);
                } else if (GameCanvas.selectedIndex == GameCanvas.exitItem) {
                    // exitChoice 1 makes a confirm on row 0 of menu 124 call shutdown rather than
                    // finishMatch.
                    GameCanvas.exitChoice = 1;
                    GameCanvas.enterMenu(124);
                } else if (GameCanvas.selectedIndex == GameCanvas.modesItem) GameCanvas.enterMenu(122);
            }
            return;

        case 102:
            // Under previousMenuId 120 only the 256 key confirms.
            if (GameCanvas.wasPressed(256) || GameCanvas.previousMenuId != 120 && GameCanvas.wasPressed(8192)) {
                // Settings path: the current skillLevel and durationIndex become the defaults and
                // are saved, then 120 reopens without starting a match.
                if (GameCanvas.previousMenuId == 120) {
                    GameCanvas.defaultLevel = GameCanvas.skillLevel;
                    GameCanvas.defaultDurationIndex = GameCanvas.durationIndex;
                    GameCanvas.saveGame(true);
                    GameCanvas.enterMenu(GameCanvas.previousMenuId);
                    return;
                }
                // A camera offset still equal to defaultCameraOffset is replaced with
                // randomRange(0, 3).
                if (GameCanvas.cameraOffsetX == GameCanvas.defaultCameraOffset) GameCanvas.cameraOffsetX = GameCanvas.randomRange(0, 3);
                // A friendly starts state 6 at once; a cup continues to team selection in 103.
                if (GameCanvas.gameMode == 0) GameCanvas.setGameState(6);
                else GameCanvas.enterMenu(103);
                // The durations entry is scaled from minutes to milliseconds, e.g. 3 becomes 3 *
                // 60 * 1000 = 180000.
                GameCanvas.matchLengthMillis = GameCanvas.durations[GameCanvas.durationIndex] * 60 * 1000;
                // In a friendly, extra time and penalties share one flag that is on only when
                // extraTimeChoice is 0. Cup rounds set both later, in menu 111.
                if (GameCanvas.gameMode == 0) GameCanvas.penaltiesEnabled = GameCanvas.extraTimeEnabled = GameCanvas.extraTimeChoice == 0;
            } else if (GameCanvas.wasPressed(4096)) {
                // Back returns to 104 in a friendly, otherwise to the menu recorded in
                // previousMenuId.
                GameCanvas.enterMenu(GameCanvas.gameMode == 0 ? 104 : GameCanvas.previousMenuId);
                // When this menu was opened from 110, the cup record named cl_sav plus
                // saveRecordId is passed to writeRecord(false, ...) again.
                if (GameCanvas.previousMenuId == 110) GameCanvas.writeRecord(false, (new StringBuffer()).append("cl_sav").append(GameCanvas.saveRecordId).toString());
                if (GameCanvas.previousMenuId == 120) {
                    GameCanvas.defaultLevel = GameCanvas.skillLevel;
                    GameCanvas.defaultDurationIndex = GameCanvas.durationIndex;
                    GameCanvas.saveGame(true);
                }
            }
            return;

        case 103:
            // Either an 8192 or a 256 press accepts the team under the cursor.
            if (GameCanvas.wasPressed(8192) || GameCanvas.wasPressed(256)) {
                GameCanvas.redrawMenu = true;
                if (GameCanvas.gameMode == 1) {
                    // Single player gets a random slot from 0..teamCount-1 and goes straight to
                    // 111.
                    GameCanvas.playerSlot = GameCanvas.matchTeams[0] = GameCanvas.randomRange(0, GameCanvas.teamCount - 1);
                    // The picked grid team becomes the team of the player's slot. fillUnassigned
                    // then fills the slots up to teamCount.
                    GameCanvas.slotTeams[GameCanvas.playerSlot] = GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol];
                    GameBoard.fillUnassigned(true, GameCanvas.teamCount);
                    GameCanvas.enterMenu(111);
                    return;
                }
                // Row and column of each pick are kept at pickCells[2*pick] and [2*pick + 1] so
                // Back can restore them.
                GameCanvas.pickCells[GameCanvas.pickCount << 1] = GameCanvas.cursorRow;
                GameCanvas.pickCells[(GameCanvas.pickCount << 1) + 1] = GameCanvas.cursorCol;
                GameCanvas.matchTeams[GameCanvas.pickCount] = GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol];
                // After the first pick, the cursor steps one column right to preselect the
                // opponent. Leaving a group of eight wraps to the first column of that group, e.g.
                // col 15 becomes 16, 16 % 8 == 0, so col = (2 - 1) << 3 = 8 on row 0. The preset
                // cell is stored as pick 1 and loaded into board slot 1.
                if (GameCanvas.pickCount == 0) {
                    GameCanvas.pickCount++;
                    if (++GameCanvas.cursorCol % 8 == 0) {
                        GameCanvas.cursorCol = (GameCanvas.cursorCol / 8 - 1) << 3;
                        GameCanvas.cursorRow = 0;
                    }
                    GameCanvas.pickCells[2] = GameCanvas.cursorRow;
                    GameCanvas.pickCells[3] = GameCanvas.cursorCol;
                    GameCanvas.matchTeams[1] = GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol];
                    GameBoard.loadTeam(GameCanvas.pickCount, GameCanvas.matchTeams[1], 0);
                } else {
                    // The second pick ends selection. kitChoice 0 uses variant 0 for both teams.
                    // If both shirt colours match, kitChoice 1 reloads team 1 with variant 1,
                    // which agrees with the kitChoice % 2 mapping used in 104.
                    GameCanvas.kitChoice = 0;
                    if (GameCanvas.shirtColors[0] == GameCanvas.shirtColors[1]) {
                        GameCanvas.kitChoice = 1;
                        GameBoard.loadTeam(1, GameCanvas.matchTeams[1], 1);
                    }
                    GameCanvas.enterMenu(104);
                }
                return;
            }
            if (GameCanvas.wasPressed(4096)) {
                GameCanvas.redrawMenu = true;
                // With a pick made, Back restores the earlier cursor cell from pickCells and
                // reloads that pick's preview. With none, it leaves 103 for 122 in shootout mode,
                // else for 101 or 102 by gameMode.
                if (GameCanvas.pickCount > 0) {
                    GameCanvas.pickCount--;
                    GameCanvas.cursorRow = GameCanvas.pickCells[GameCanvas.pickCount << 1];
                    GameCanvas.cursorCol = GameCanvas.pickCells[(GameCanvas.pickCount << 1) + 1];
                    GameBoard.loadTeam(GameCanvas.pickCount, GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol], 0);
                } else if (GameCanvas.shootoutOnly) GameCanvas.enterMenu(122);
                else GameCanvas.enterMenu(GameCanvas.gameMode == 0 ? 101 : 102);
                return;
            }
            // 85 is the sum 4 + 64 + 1 + 16 of the four presses tested below, so any of them
            // passes. Moves stop once two teams are picked.
            if (GameCanvas.wasPressed(85) && GameCanvas.pickCount < 2) {
                GameCanvas.redrawMenu = true;
                if (GameCanvas.wasPressed(4)) {
                    // Columns wrap between 0 and lastTeamIndex. Landing on a -1 cell resets the
                    // row to 0.
                    if (++GameCanvas.cursorCol > GameCanvas.lastTeamIndex) GameCanvas.cursorCol = 0;
                    if (GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol] == -1) GameCanvas.cursorRow = 0;
                } else if (GameCanvas.wasPressed(64)) {
                    if (--GameCanvas.cursorCol < 0) GameCanvas.cursorCol = GameCanvas.lastTeamIndex;
                    if (GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol] == -1) GameCanvas.cursorRow = 0;
                } else if (GameCanvas.wasPressed(1)) {
                    // The row is 0 or 1. Moving to row 1 happens only when that cell holds a team.
                    if (GameCanvas.cursorRow > 0) GameCanvas.cursorRow--;
                } else if (GameCanvas.wasPressed(16)) if (GameCanvas.cursorRow < 1 && GameCanvas.teamGrid[GameCanvas.cursorRow + 1][GameCanvas.cursorCol] != -1) GameCanvas.cursorRow++;
                // Each move reloads the preview for the current pick and updates matchTeams, so a
                // confirm takes the team already shown.
                GameBoard.loadTeam(GameCanvas.pickCount, GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol], 0);
                GameCanvas.matchTeams[GameCanvas.pickCount] = GameCanvas.teamGrid[GameCanvas.cursorRow][GameCanvas.cursorCol];
                return;
            }
            return;

        case 104:
            if (GameCanvas.wasPressed(8448)) {
                // Shootout-only mode resets levelRound to 0 and starts state 6 directly, skipping
                // the duration menu.
                if (GameCanvas.shootoutOnly) {
                    GameCanvas.levelRound = 0;
                    GameCanvas.randomRange(0, 1);
                    GameCanvas.setGameState(6);
                } else if (GameCanvas.gameMode == 0) GameCanvas.enterMenu(102);
                else GameCanvas.setGameState(6);
            } else if (GameCanvas.wasPressed(4096)) {
                // Back reopens team selection in a friendly, or menu 116 in a cup.
                if (GameCanvas.gameMode == 0) GameCanvas.enterMenu(103);
                else if (GameCanvas.gameMode == 1) GameCanvas.enterMenu(116);
            } else if (GameCanvas.wasPressed(68)) {
                // +3 % 4 steps back without going negative. kitChoice 0..3 maps to variants (0,0),
                // (0,1), (1,0), (1,1) for slots 0 and 1.
                if (GameCanvas.wasPressed(64)) GameCanvas.kitChoice = (GameCanvas.kitChoice + 3) % 4;
                else GameCanvas.kitChoice = (GameCanvas.kitChoice + 1) % 4;
                GameCanvas.redrawItems = true;
                // In a cup, matchTeams holds slot numbers, so the team id goes through slotTeams;
                // in a friendly it holds grid team ids directly. For example, kitChoice 2 loads
                // variant 1 for slot 0 and variant 0 for slot 1.
                GameBoard.loadTeam(0, GameCanvas.gameMode == 0 ? GameCanvas.matchTeams[0] : GameCanvas.slotTeams[GameCanvas.matchTeams[0]], GameCanvas.kitChoice / 2);
                GameBoard.loadTeam(1, GameCanvas.gameMode == 0 ? GameCanvas.matchTeams[1] : GameCanvas.slotTeams[GameCanvas.matchTeams[1]], GameCanvas.kitChoice % 2);
            }
            return;

        case 106:
            if (GameCanvas.wasPressed(8448)) {
                if (GameCanvas.gameMode == 0) {
                    GameCanvas.enterMenu(101);
                    // Friendly results are counted in gameSaveCopy at 3 bytes per team for
                    // matchTeams[0]: offset 0 when playerA outscores playerB, 1 on a draw, 2
                    // otherwise. Each counter is compared against 255 before it is incremented.
                    if (Board.playerA.score > Board.playerB.score && GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0]] < 255) GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0]]++;
                    else if (Board.playerA.score == Board.playerB.score && GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0] + 1] < 255) GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0] + 1]++;
                    else if (GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0] + 2] < 255) GameCanvas.gameSaveCopy[3 * GameCanvas.matchTeams[0] + 2]++;
                } else {
                    // In a cup, playerResult is 3, 2 or 1 as playerA wins, draws or loses. The
                    // byte updated belongs to the team in the player's slot.
                    if (Board.playerA.score > Board.playerB.score) GameCanvas.playerResult = 3;
                    else if (Board.playerA.score == Board.playerB.score) GameCanvas.playerResult = 2;
                    else GameCanvas.playerResult = 1;
                    // playerResult 3, 2, 1 maps to offsets 0, 1, 2. Slot 5 winning bumps index 15.
                    if (GameCanvas.gameSaveCopy[3 * GameCanvas.slotTeams[GameCanvas.matchTeams[0]] + 3 - GameCanvas.playerResult] < 255) GameCanvas.gameSaveCopy[3 * GameCanvas.slotTeams[GameCanvas.matchTeams[0]] + 3 - GameCanvas.playerResult]++;
                    if (GameCanvas.gameMode == 1) {
                        // playCupRound runs before round is advanced, so it works on the round
                        // just played.
                        GameBoard.playCupRound();
                        // With cupType 1, round 3 is skipped: 3 becomes 4.
                        if (++GameCanvas.round == 3 && GameCanvas.cupType == 1) GameCanvas.round++;
                        // The cup record is rewritten only while round is at most 7 and the player
                        // is not eliminated.
                        if (GameCanvas.round <= 7 && !GameCanvas.eliminated) GameCanvas.writeRecord(true, (new StringBuffer()).append("cl_sav").append(GameCanvas.saveRecordId).toString());
                    }
                }
                if (GameCanvas.gameMode == 1) GameCanvas.enterMenu(115);
                else GameCanvas.enterMenu(101);
                // Both modes finish with saveGame(true) after choosing the next menu.
                GameCanvas.saveGame(true);
            }
            return;

        case 110:
            GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 2, true);
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(129);
            else if (GameCanvas.wasPressed(8448)) {
                if (GameCanvas.selectedIndex == 0) {
                    // A new cup gets 16 slots for record 0 and 32 otherwise, and its slot data is
                    // cleared. previousMenuId 110 makes Back in 102 rewrite this record.
                    GameCanvas.teamCount = GameCanvas.saveRecordId == 0 ? 16 : 32;
                    GameCanvas.clearSlotData();
                    GameCanvas.enterMenu(102);
                    GameCanvas.previousMenuId = 110;
                    GameCanvas.knockoutStage = false;
                } else if (GameCanvas.round > 0 && GameCanvas.round < 7) {
                    GameCanvas.enterMenu(111);
                    GameBoard.loadTeam(0, GameCanvas.slotTeams[GameCanvas.playerSlot], 0);
                }
            }
            return;

        case 111:
            // Round 0 pairs even and odd neighbours: slot 4 meets 5, slot 5 meets 4.
            if (GameCanvas.round == 0) GameCanvas.opponentSlot = GameCanvas.playerSlot + (GameCanvas.playerSlot % 2 == 0 ? 1 : -1);
            else if (GameCanvas.round == 1) {
                // Round 1 pairs across each group of four: slot 1 (1 % 4 / 2 == 0) meets 3, slot 2
                // meets 0. Round 2 mirrors within the group: slot 5 gives (5 >> 2 << 2) + 3 - 1 =
                // 6.
                if (GameCanvas.playerSlot % 4 / 2 == 0) GameCanvas.opponentSlot = (byte) (GameCanvas.playerSlot + 2);
                else GameCanvas.opponentSlot = (byte) (GameCanvas.playerSlot - 2);
            } else if (GameCanvas.round == 2) GameCanvas.opponentSlot = (byte) ((GameCanvas.playerSlot >> 2 << 2) + 3 - GameCanvas.playerSlot % 4);
            else if (GameCanvas.round < 7) {
                // From round 3 on, an eliminated player goes straight to 112.
                if (GameCanvas.eliminated) {
                    GameCanvas.enterMenu(112);
                    return;
                }
                int i;
                // Rounds 3..6 search bracket from bracketOffsets[round - 3] for playerSlot. The
                // opponent is its pair neighbour.
                for (i = 0; i < GameCanvas.bracketSteps[7 - GameCanvas.round] && GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + i] != GameCanvas.playerSlot; i++) ;
                // An even position pairs with the next entry and an odd one with the previous,
                // e.g. a player found at i = 3 meets the slot at i = 2.
                GameCanvas.opponentSlot = GameCanvas.bracket[GameCanvas.bracketOffsets[GameCanvas.round - 3] + i + (i % 2 == 0 ? 1 : -1)];
            } else if (GameCanvas.round == 7) {
                // Round 7 ends the cup at menu 112.
                GameCanvas.enterMenu(112);
                // playerResult 1, a loss, is not saved.
                if (GameCanvas.playerResult != 1) GameCanvas.saveGame(true);
                return;
            }
            // The opponent's slot number goes into matchTeams[1], and its team is loaded into
            // board slot 1.
            GameCanvas.matchTeams[1] = GameCanvas.opponentSlot;
            GameBoard.loadTeam(1, GameCanvas.slotTeams[GameCanvas.matchTeams[1]], 0);
            // Extra time and penalties are on only from round 3 onward.
            GameCanvas.extraTimeEnabled = GameCanvas.penaltiesEnabled = GameCanvas.round > 2;
            GameCanvas.enterMenu(114);
            return;

        case 112:
            if (GameCanvas.wasPressed(8448)) GameCanvas.endCup();
            return;

        case 114:
            if (GameCanvas.wasPressed(8448)) {
                if (GameCanvas.gameMode == 1) {
                    GameCanvas.enterMenu(116);
                    // buildFixtures runs when 116 opens. knockoutStage from round 3 switches
                    // drawFixtures from group headers to round titles.
                    GameBoard.buildFixtures();
                    GameCanvas.knockoutStage = GameCanvas.round >= 3;
                }
                // boardMode and boardStep are reset on confirm in either game mode.
                Board.boardMode = 0;
                Board.boardStep = 1;
            } else if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(101);
            // A cup cycles selectedIndex over teamCount >> 2 values with the 64, 4 pair (8 for 32
            // slots). Otherwise it cycles over 2 values, and menuScroll cycles over (teamCount >>
            // 1) - 3, e.g. 13 for 32 teams.
            if (GameCanvas.gameMode == 1) GameCanvas.selectedIndex = GameCanvas.cycleChoice(64, 4, GameCanvas.selectedIndex, GameCanvas.teamCount >> 2, true, true);
            else {
                GameCanvas.selectedIndex = GameCanvas.cycleChoice(64, 4, GameCanvas.selectedIndex, 2, true, true);
                GameCanvas.menuScroll = GameCanvas.cycleChoice(1, 16, GameCanvas.menuScroll, (GameCanvas.teamCount >> 1) - 3, true, true);
            }
            return;

        case 115:
            if (GameCanvas.wasPressed(8448)) {
                // selectedIndex is reset to 0 before 111 picks the next opponent.
                GameCanvas.selectedIndex = 0;
                GameCanvas.enterMenu(111);
            }
            return;

        case 116:
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(114);
            else if (GameCanvas.wasPressed(8448)) GameCanvas.enterMenu(104);
            return;

        case 119:
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(120);
            return;

        case 120: {
            // Row 0 toggles music on a 68 press (64 + 4); confirm opens 121 on row 1 or 119 on row
            // 2.
            int choice = GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 3, true);
            if (GameCanvas.wasPressed(68) && choice == 0) {
                GameCanvas.redrawItems = true;
                // The assignment inside the test flips musicOn first. Off stops music; on calls
                // playMusic(4).
                if (!(GameCanvas.musicOn = !GameCanvas.musicOn)) GameCanvas.stopMusic();
                else GameCanvas.playMusic(4);
            }
            if (GameCanvas.wasPressed(8448)) {
                if (choice == 1) GameCanvas.enterMenu(121);
                if (choice == 2) GameCanvas.enterMenu(119);
            }
            if (GameCanvas.wasPressed(4096)) {
                // Back returns to menu 3 while a match is paused, else to 101.
                GameCanvas.enterMenu(GameCanvas.matchPaused ? 3 : 101);
                return;
            }
            return;
        }

        case 121:
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(120);
            return;

        case 122:
            GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 2, true);
            // shootoutOnly is cleared on every call here. It stays true only when confirm on row 1
            // sets it and 103 takes over.
            GameCanvas.shootoutOnly = false;
            if (GameCanvas.wasPressed(8448)) {
                if (GameCanvas.selectedIndex == 0) GameCanvas.enterMenu(129);
                else {
                    // Shootout setup reuses the friendly flow with the first duration and both
                    // extra time and penalties on.
                    GameCanvas.shootoutOnly = true;
                    GameCanvas.gameMode = 0;
                    GameCanvas.matchLengthMillis = GameCanvas.durations[0] * 60 * 1000;
                    GameCanvas.extraTimeEnabled = true;
                    GameCanvas.penaltiesEnabled = true;
                    GameCanvas.enterMenu(103);
                }
            }
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(GameCanvas.matchPaused ? 3 : 101);
            return;

        case 124:
            // On row 0, exitChoice 0 ends the match through finishMatch with defaultMenuId 101;
            // any other exitChoice shuts down. Other rows return to 3 or 101.
            if (GameCanvas.wasPressed(8448)) if (GameCanvas.selectedIndex == 0) {
                if (GameCanvas.exitChoice == 0) {
                    GameBoard.finishMatch();
                    GameCanvas.defaultMenuId = 101;
                    GameCanvas.matchPaused = false;
                } else GameCanvas.shutdown();
            } else GameCanvas.enterMenu(GameCanvas.matchPaused ? 3 : 101);
            GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 2, true);
            return;

        case 126:
            // Confirm moves on to 111, or to 112 once eliminated.
            if (GameCanvas.wasPressed(8448)) GameCanvas.enterMenu(GameCanvas.eliminated ? 112 : 111);
            else GameCanvas.selectedIndex = GameCanvas.cycleChoice(64, 4, GameCanvas.selectedIndex, GameCanvas.teamCount >> 2, true, true);
            return;

        case 129:
            GameCanvas.selectedIndex = GameCanvas.cycleChoice(1, 16, GameCanvas.selectedIndex, 2, true);
            if (GameCanvas.wasPressed(8448)) {
                // Starting a cup resets round to 0 and sets gameMode 1. The chosen row, 0 or 1,
                // becomes saveRecordId and names the record cl_sav0 or cl_sav1.
                GameCanvas.round = 0;
                GameCanvas.gameMode = 1;
                GameCanvas.saveRecordId = GameCanvas.selectedIndex;
                // Record 0 means cupType 1, and menu 110 then uses 16 slots instead of 32.
                GameCanvas.cupType = GameCanvas.saveRecordId == 0 ? 1 : 0;
                GameCanvas.writeRecord(false, (new StringBuffer()).append("cl_sav").append(GameCanvas.saveRecordId).toString());
                GameCanvas.enterMenu(110);
            }
            if (GameCanvas.wasPressed(4096)) GameCanvas.enterMenu(122);
            return;
        }
    }

    public static void drawMessage(String text) {
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
        GameBoard.drawFilledBox(5, 20, 118, 120, GameCanvas.frameColor);
        GameCanvas.textClipTop = 24;
        GameCanvas.textClipBottom = 126;
        int lines = drawWrappedText(text, GameCanvas.menuId == 119 ? 64 : 10, GameCanvas.scrollY, 12, 1, 0x10 | (GameCanvas.menuId == 119 ? 1 : 4), 0, 8);
        // Moves the text up 2 px per call. With 5 lines, scrollY + 60 < 10 first holds at scrollY
        // -52, and the text restarts at 140.
        GameCanvas.scrollY -= 2;
        if (GameCanvas.scrollY + lines * 12 < 10) GameCanvas.scrollY = 140;
    }

    /**
     * Draws the fixture list over a white panel, with rows taken from fixtures. In a cup, the
     * title is texts[69] in the group stage, or texts[77 + round - base] in the knockout stage,
     * where base is 4 on menu 115 and 3 otherwise, e.g. round 4 on 116 gives texts[78]. A friendly
     * uses texts[17].
     */
    public static void drawFixtures() {
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        GameBoard.drawFilledBox(GameCanvas.footerX, GameCanvas.footerY, GameCanvas.footerW, GameCanvas.footerH, GameCanvas.boxColor);
        GameCanvas.screenGraphics.setColor(0xffffff);
        GameCanvas.screenGraphics.fillRect(GameCanvas.footerX + 2, GameCanvas.footerY + 15, GameCanvas.footerW - 3, GameCanvas.footerH - 16);
        String title;
        if (GameCanvas.gameMode == 1) {
            int base = 0;
            if (GameCanvas.menuId == 115) base = 4;
            else base = 3;
            if (!GameCanvas.knockoutStage) title = GameCanvas.texts[69];
            else title = GameCanvas.texts[77 + GameCanvas.round - base];
        } else title = GameCanvas.texts[17];
        GameCanvas.drawCenteredText(GameCanvas.gridX, GameCanvas.gridY, title, 1);
        GameCanvas.fixtureCount = 0;
        // Counts leading 4-byte records (slot A, slot B, score A, score B) up to the first whose
        // first byte is -1, at most teamCount / 2.
        for (; GameCanvas.fixtureCount < GameCanvas.teamCount >> 1 && GameCanvas.fixtures[GameCanvas.fixtureCount << 2] != -1; GameCanvas.fixtureCount++) ;
        // listRowY starts at scrollY and advances 14 px per match, plus 23 px (20 + 3) for each
        // cup group header.
        GameCanvas.listRowY = GameCanvas.scrollY;
        for (int i = 0; i < GameCanvas.fixtureCount; i++) {
            if (i % 2 == 0 && !GameCanvas.knockoutStage && GameCanvas.gameMode == 1) {
                // A header opens every pair of group matches: label texts[68] plus a letter, so i
                // = 2 gives (char) (65 + 1) = 'B'.
                if ((GameCanvas.listRowY += 20) > GameCanvas.listClipTop && GameCanvas.listRowY < GameCanvas.listClipBottom) GameCanvas.drawText(GameCanvas.screenGraphics, (new StringBuffer()).append(GameCanvas.texts[68]).append(" ").append((char) (65 + (i >> 1))).toString(), 25, GameCanvas.listRowY, 0, 0);
                GameCanvas.listRowY += 3;
            }
            // Rows are 14 px apart and drawn only strictly between listClipTop and listClipBottom.
            if ((GameCanvas.listRowY += 14) > GameCanvas.listClipTop && GameCanvas.listRowY < GameCanvas.listClipBottom) {
                // The matchTeams[0] tile blinks, visible 5 ticks out of 10.
                if (GameCanvas.fixtures[i << 2] != GameCanvas.matchTeams[0] || GameCanvas.menuTicks % 10 < 5) GameCanvas.drawFlagFramed(GameCanvas.screenGraphics, GameCanvas.slotTeams[GameCanvas.fixtures[i << 2]], 12, GameCanvas.listRowY);
                GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.names[GameCanvas.slotTeams[GameCanvas.fixtures[i << 2]]], 25, GameCanvas.listRowY, 0, 0);
                if (GameCanvas.fixtures[(i << 2) + 1] != GameCanvas.matchTeams[0] || GameCanvas.menuTicks % 10 < 5) GameCanvas.drawFlagFramed(GameCanvas.screenGraphics, GameCanvas.slotTeams[GameCanvas.fixtures[(i << 2) + 1]], 107, GameCanvas.listRowY);
                GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.names[GameCanvas.slotTeams[GameCanvas.fixtures[(i << 2) + 1]]], 103, GameCanvas.listRowY, 2, 0);
                // Scores appear only on menu 115; elsewhere a blank dash is drawn in the middle.
                if (GameCanvas.menuId == 115) GameCanvas.drawText(GameCanvas.screenGraphics, (new StringBuffer()).append(GameCanvas.fixtures[(i << 2) + 2]).append(" - ").append(GameCanvas.fixtures[(i << 2) + 3]).toString(), 64, GameCanvas.listRowY, 1, 0);
                else GameCanvas.drawText(GameCanvas.screenGraphics, "   -   ", 64, GameCanvas.listRowY, 1, 0);
            }
        }

        // Scrolls up 1 px per call. The list height is estimated as fixtureCount * 27 in the group
        // stage and * 18 otherwise, e.g. 8 group matches give 8 * 3 * 18 / 2 = 216. Once the list
        // has passed listClipTop, it wraps to listClipBottom.
        GameCanvas.scrollY--;
        if (GameCanvas.scrollY + GameCanvas.fixtureCount * (!GameCanvas.knockoutStage && GameCanvas.gameMode == 1 ? 3 : 2) * 18 / 2 < GameCanvas.listClipTop) GameCanvas.scrollY = GameCanvas.listClipBottom;
    }

    /**
     * While matchPaused is set, it draws the pitch, the sprites and the grid; otherwise it draws
     * the cached mapImage, or black when there is none.
     */
    public static void render() {
        if (GameCanvas.matchPaused) {
            ScreenController.drawAt(GameCanvas.cameraX, GameCanvas.cameraY);
            ScreenController.drawSprites();
            GameCanvas.drawGrid();
        } else if (GameCanvas.mapImage != null) GameCanvas.screenGraphics.drawImage(GameCanvas.mapImage, 0, 0, 0);
        else {
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Splits string on '^'. Each segment is one line at y, y + lineH, and so on, drawn only when 0
     * < y < 160 and inside the clip band. It returns the count of all lines, drawn or not, which
     * callers use for scroll height: "a^^b" gives 3 lines, a trailing '^' adds none, and an empty
     * string gives 0.
     */
    public static int drawWrappedText(String string, int x, int y, int lineH, int rightX, int alignH, int style, int clipBand) {
        int l = string.length();
        int i = 0;
        int lines = 0;
        // style 16 sets a full-screen clip and white paint once, before the strips drawn below.
        // Its low four bits are 0, so its text is drawn with style 0.
        if (style == 16) {
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            GameCanvas.screenGraphics.setColor(0xffffff);
        }
        while (i < l) {
            int j = string.indexOf('^', i);
            if (j == -1) j = l;
            if (y > 0 && y < 160) {
                String text = string.substring(i, j);
                // On menus 119 and -1 only (121 is excluded by the second test), the fourth line
                // gets the MIDlet-Version application property appended. It is fetched once and
                // cached in versionText.
                if ((GameCanvas.menuId == 119 || GameCanvas.menuId == 121 || GameCanvas.menuId == -1) && lines == 3 && GameCanvas.menuId != 121) {
                    if (GameCanvas.versionText == null) GameCanvas.versionText = GloftRF10.instance.getAppProperty("MIDlet-Version");
                    text = (new StringBuffer()).append(text).append(" ").append(GameCanvas.versionText).toString();
                }
                // clipBand -1 turns off the vertical band. Otherwise only lines within
                // textClipTop..textClipBottom are drawn.
                if (clipBand == -1 || y >= GameCanvas.textClipTop && y <= GameCanvas.textClipBottom) {
                    // style 16 paints a white strip starting 5 px above the baseline. Only the low
                    // four bits of style reach drawText.
                    if (style == 16) GameCanvas.screenGraphics.fillRect(0, y - 5, 128, lineH);
                    GameCanvas.drawText(GameCanvas.screenGraphics, text, x, y, alignH, style & 0xf);
                }
            }
            y += lineH;
            // Steps past the '^'. On the last segment, j is l, so i becomes l + 1 and the loop
            // stops.
            i = j + 1;
            lines++;
        }

        return lines;
    }

    /**
     * Draws count rows from y, 19 px apart. Each row is a UI frame at x 5, with frame 1 for the
     * row equal to selectedIndex and frame 2 otherwise, and label texts[items[i]] at x 30. Text
     * style 0 marks the row equal to highlight and style 1 the rest.
     */
    public static void drawMenu(int x, int y, int count, int highlight, int[] items) {
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        for (int i = 0; i < count; i++) {
            if (GameCanvas.lastSelectedIndex != GameCanvas.selectedIndex) GameCanvas.lastSelectedIndex = GameCanvas.selectedIndex;
            GameCanvas.redrawMenu = true;
            Sprite.uiSprite.tile.drawFrame(GameCanvas.screenGraphics, 5, y, false, false, i == GameCanvas.selectedIndex ? 1 : 2, 0);
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.texts[items[i]], 30, y + 5, 0, highlight == i ? 0 : 1);
            y += 19;
        }

    }

    /**
     * Draws frame 10 at x - 13 and six labels texts[48..53] around a hexagon centred on (x, 68).
     * It uses the slot 0 offset arrays as scratch for fixed label anchors.
     */
    public static void drawStatLabels(int x, int y, int pos) {
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        Sprite.uiSprite.tile.drawFrame(GameCanvas.screenGraphics, x - 14 + 1, 54, false, false, 10, 0);
        // hexX and hexY alias the slot 0 arrays, so these writes change hexOffsetsX[0] and
        // hexOffsetsY[0] themselves.
        GameCanvas.hexX = GameCanvas.hexOffsetsX[0];
        GameCanvas.hexY = GameCanvas.hexOffsetsY[0];
        GameCanvas.hexX[3] = GameCanvas.hexX[2] = 0;
        GameCanvas.hexY[2] = -14;
        GameCanvas.hexY[3] = 14;
        GameCanvas.hexX[1] = GameCanvas.hexX[0] = 12;
        GameCanvas.hexY[0] = -7;
        GameCanvas.hexY[1] = 7;
        GameCanvas.hexX[5] = GameCanvas.hexX[4] = -12;
        GameCanvas.hexY[5] = -7;
        GameCanvas.hexY[4] = 7;
        for (int i = 0; i < 6; i++) {
            int ox = 0;
            int oy = 0;
            int alignH = 0;
            // oy nudges each label off its vertex: vertices 0, 2 and 5 at the top move up 8 or 9
            // px, and the lower three move down 2. alignH is 0 on the right pair (x +12), 1 on the
            // top and bottom (x 0), and 2 on the left pair (x -12).
            switch (i) {
                case 0:
                    oy = -9;
                    alignH = 0;
                    break;

                case 1:
                    oy = 2;
                    alignH = 0;
                    break;

                case 2:
                    oy = -8;
                    alignH = 1;
                    break;

                case 3:
                    oy = 2;
                    alignH = 1;
                    break;

                case 4:
                    oy = 2;
                    alignH = 2;
                    break;

                default:
                    oy = -8;
                    alignH = 2;
                    break;
            }
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.texts[i + 48], x + GameCanvas.hexX[i], 68 + GameCanvas.hexY[i] + oy, alignH, 0);
        }

    }

    /**
     * Outlines a hexagon centred on (x, 68) from six values in items. A value v puts its vertex 4
     * - v steps from the centre, so 4 collapses the vertex onto the centre and smaller values push
     * it out. Top and bottom use 3 px per step, e.g. top 1 gives hexY[0] = -9. The side vertices
     * use 2 px across and 1 px vertically, e.g. upperRight 0 gives (8, -4).
     */
    public static void drawPolygon(int x, int y, int zz, byte[] items, int slot, int color) {
        byte top = items[2];
        byte bottom = items[3];
        byte upperLeft = items[5];
        byte upperRight = items[0];
        byte lowerRight = items[1];
        byte lowerLeft = items[4];
        // Writes into the shared per-slot arrays. drawStatLabels overwrites slot 0 with fixed label
        // offsets.
        GameCanvas.hexX = GameCanvas.hexOffsetsX[slot];
        GameCanvas.hexY = GameCanvas.hexOffsetsY[slot];
        GameCanvas.hexX[0] = 0;
        GameCanvas.hexX[3] = 0;
        GameCanvas.hexY[0] = -(4 - top) * 3;
        GameCanvas.hexY[3] = (4 - bottom) * 3;
        // Shift binds looser than minus, so this is (4 - upperRight) * 2. Below, -(4 - x) << 1 is the
        // negated distance doubled.
        GameCanvas.hexX[1] = 4 - upperRight << 1;
        GameCanvas.hexY[1] = -(4 - upperRight);
        GameCanvas.hexX[2] = 4 - lowerRight << 1;
        GameCanvas.hexY[2] = 4 - lowerRight;
        GameCanvas.hexX[5] = -(4 - upperLeft) << 1;
        GameCanvas.hexY[5] = -(4 - upperLeft);
        GameCanvas.hexX[4] = -(4 - lowerLeft) << 1;
        GameCanvas.hexY[4] = 4 - lowerLeft;
        GameCanvas.screenGraphics.setColor(color);
        // Each edge joins vertex i to i + 1, with indices taken modulo the slot 0 array length, so
        // with six entries the last edge runs from vertex 5 back to 0.
        for (int i = 0; i < 6; i++) GameCanvas.screenGraphics.drawLine(x + GameCanvas.hexX[i % GameCanvas.hexOffsetsX[0].length], 68 + GameCanvas.hexY[i % GameCanvas.hexOffsetsX[0].length], x + GameCanvas.hexX[(i + 1) % GameCanvas.hexOffsetsX[0].length], 68 + GameCanvas.hexY[(i + 1) % GameCanvas.hexOffsetsX[0].length]);

    }

    /**
     * Hands the pitch drawer y - 20 with x unchanged.
     */
    static void drawAt(int x, int y) {
        GameCanvas.drawPitch(x, y - 20);
    }

    /**
     * Insertion-sorts sprites by drawY into Sprite.drawList, skipping phase 3 sprites and
     * off-screen sprites other than the ball. Phase 2 sprites are drawn at once and left out of
     * the list, so everything sorted is painted over them. The method then fixes the ball and goal
     * order, draws the aim marker, draws the list, and advances animations while drawingWorld is
     * set.
     */
    public static void drawSprites() {
        Sprite.drawCount = 0;
        int ballDrawX = 0;
        int ballDrawY = 0;
        for (int i = 0; i < Sprite.spriteCount; i++) {
            Sprite s = Sprite.sprites[i];
            if (s.phase == 3) continue;
            s.updateOnScreen(GameCanvas.cameraX, GameCanvas.cameraY);
            // The ball (kind 4) is kept even off screen so its saved coordinates still reach Sprite.ball.
            if (!s.onScreen && s.kind != 4) continue;
            if (s.phase == 2) {
                s.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
                continue;
            }
            if (s.kind == 4) {
                // The ball is sorted by the shadow's position. Its own drawX/drawY are
                // saved here and handed to Sprite.ball after the loop, so the ball gets 0,0 when
                // the ball was not processed.
                ballDrawX = s.drawX;
                ballDrawY = s.drawY;
                s.drawX = Sprite.shadowDrawX;
                s.drawY = Sprite.shadowDrawY;
                if (Config.invertY) s.drawY--;
            }
            int k;
            // Stops at the first entry whose drawY is not less than s.drawY, so a sprite is placed
            // before earlier ties and is painted behind them.
            for (k = 0; k < Sprite.drawCount && Sprite.drawList[k].drawY < s.drawY; k++) ;
            // Shifting from the top down keeps every entry. drawList must have room for
            // every sprite that reaches this point.
            for (int j = Sprite.drawCount; j > k; j--)
                Sprite.drawList[j] = Sprite.drawList[j - 1];

            Sprite.drawList[k] = s;
            Sprite.drawCount++;
        }

        Sprite.ball.drawX = ballDrawX;
        Sprite.ball.drawY = ballDrawY;
        // The ball and the goal (kind 5) only trade depth past ±139264, the same magnitude used for
        // shootX. Which way they move depends on GameSetup.ballInFrontOfGoal().
        if (Sprite.ball.posX > 139264 || Sprite.ball.posX < -139264) {
            int goalIndex = -1;
            int ballIndex = -1;
            for (int k = 0; k < Sprite.drawCount; k++) {
                Sprite s = Sprite.drawList[k];
                if (s.kind == 5) goalIndex = k;
                else if (s.kind == 4) ballIndex = k;
            }

            // Goal before ball with ballInFrontOfGoal() false: the goal and the entries up to the
            // ball shift up one, and the ball takes the goal's index, so it is painted first. The
            // other branch shifts the entries down and puts the ball just after the goal.
            if (goalIndex != -1 && ballIndex != -1) if (goalIndex < ballIndex) {
                if (!GameSetup.ballInFrontOfGoal()) {
                    for (int k = ballIndex; k > goalIndex; k--)
                        Sprite.drawList[k] = Sprite.drawList[k - 1];

                    Sprite.drawList[goalIndex] = Sprite.ball;
                }
            } else if (GameSetup.ballInFrontOfGoal()) {
                for (int k = ballIndex; k < goalIndex; k++)
                    Sprite.drawList[k] = Sprite.drawList[k + 1];

                Sprite.drawList[goalIndex] = Sprite.ball;
            }
        }

        if (GameCanvas.aimBarActive) {
            // The marker goes on the x line at ±139264 chosen by flipped. For example, aimBarX 90
            // with aimMinY -100 and aimMaxY 100 gives -100 + 200 * 10 / 42 = -53.
            int shootX = Board.playerA.flipped ? 139264 : -139264;
            // Linear map of aimBarX 80..122 onto aimMinY..aimMaxY: 80 gives aimMinY, 101
            // halfway, 122 aimMaxY.
            int shootY = Config.aimMinY + ((Config.aimMaxY - Config.aimMinY) * (GameCanvas.aimBarX - 80)) / 42;
            Sprite.shadowSprite.setAnimation(Board.playerA.flipped ? 13 : 14, true);
            // projectToScreen leaves its result in screenX and screenY, which are read right
            // after.
            GameCanvas.projectToScreen(shootX, shootY, 0);
            Sprite.shadowSprite.drawX = GameCanvas.screenX;
            Sprite.shadowSprite.drawY = GameCanvas.screenY;
            Sprite.shadowSprite.draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);
        }
        for (int i = 0; i < Sprite.drawCount; i++)
            Sprite.drawList[i].draw(GameCanvas.screenGraphics, GameCanvas.cameraX, GameCanvas.cameraY);

        // This pass covers every sprite, including off-screen ones, but not phase 3 sprites other
        // than the ball.
        if (GameCanvas.drawingWorld) for (int i = 0; i < Sprite.spriteCount; i++) {
            Sprite s = Sprite.sprites[i];
            if (s.kind == 4) {
                int speed = Math.abs(s.velX) + Math.abs(s.velY) + Math.abs(s.velZ);
                // Clamping at 1024 caps speed >> 6 at 16, so stepDelay stays within -6..10.
                if (speed > 1024) speed = 1024;
                int stepDelay = 10 - (speed >> 6);
                // Animation advances only when stepDelay < 8, i.e. speed of at least 192. Speed 320
                // gives stepDelay 5, a step every sixth tick; 1024 gives -6, a step every tick.
                // stepCounter is shared and keeps counting while slow.
                if (GameCanvas.stepCounter++ >= stepDelay) if (stepDelay < 8) {
                    GameCanvas.stepCounter = 0;
                    s.updateAnimation();
                }
            } else if (s.phase != 3) s.updateAnimation();
        }

    }

    /**
     * Draws the clock into a 40x11 black strip, with a boxed left half and a divider at x 20. The
     * left half shows minute with two digits, e.g. 7 shows 07' and 12 shows 12'. While
     * stoppageTime is set, it shows the mark for the current period instead.
     */
    public static void drawTimer() {
        GameCanvas.redrawClock = true;
        GameCanvas.clockGraphics.setColor(0);
        GameCanvas.clockGraphics.fillRect(0, 0, 40, 11);
        GameCanvas.clockGraphics.setColor(0xffffff);
        GameCanvas.clockGraphics.drawRect(0, 0, 19, 10);
        GameCanvas.clockGraphics.drawLine(20, 0, 20, 10);
        // stoppageTime draws the left box for one frame only; it is cleared below. minutesLeft 4
        // shows "03'", and values below 1 show "00'".
        if (GameCanvas.stoppageTime) {
            GameCanvas.clockGraphics.setColor(291267);
            GameCanvas.clockGraphics.fillRect(20, 0, 20, 11);
            GameCanvas.clockGraphics.setColor(0xffffff);
            GameCanvas.clockGraphics.drawRect(20, 0, 19, 10);
            GameCanvas.clockText.delete(0, GameCanvas.clockText.length());
            // The number is always prefixed with '0', so minutesLeft 12 would show 011'.
            GameCanvas.clockText.append((new StringBuffer()).append('0').append(String.valueOf(GameCanvas.minutesLeft - 1 < 0 ? 0 : GameCanvas.minutesLeft - 1)).append('\'').toString());
            GameCanvas.drawText(GameCanvas.clockGraphics, GameCanvas.clockText.toString(), 30, 3, 1, 0);
        }
        GameCanvas.clockText.delete(0, GameCanvas.clockText.length());
        if (GameCanvas.stoppageTime) {
            // period outside 1..4 leaves the text empty.
            switch (GameCanvas.period) {
                case 1:
                    GameCanvas.clockText.append("45'");
                    break;

                case 2:
                    GameCanvas.clockText.append("90'");
                    break;

                case 3:
                    GameCanvas.clockText.append("15'");
                    break;

                case 4:
                    GameCanvas.clockText.append("30'");
                    break;
            }
            GameCanvas.stoppageTime = false;
        } else {
            if (GameCanvas.minute < 10) GameCanvas.clockText.append('0');
            GameCanvas.clockText.append(GameCanvas.minute);
            GameCanvas.clockText.append('\'');
        }
        GameCanvas.drawText(GameCanvas.clockGraphics, GameCanvas.clockText.toString(), 10, 3, 1, 0);
    }

    /**
     * Draws the knockout tree: names and flags in two columns from bracket, with the matchTeams[0]
     * flag blinking 5 ticks in 10. Connector lines for each round follow, then UI animation frame
     * 11 at (64, 90). cupType 1 shows 4 rows per side starting at bracket 16; cupType 0 shows 8
     * rows starting at 0.
     */
    public static void drawBracket() {
        GameBoard.drawFilledBox(5, 17, 118, 111, GameCanvas.boxColor);
        int mode = GameCanvas.cupType % 2;
        for (int i = 0; i < 8 / (mode + 1); i++) {
            // For mode 1 and i = 2: y = 20 + 2 * 28 + 8 = 84, left flag at x 32, right flag at 103
            // - 6 - 9 = 88, with its name at 99.
            int y = 20 + i * 14 * (1 << mode) + (mode << 3);
            int x = 25 + mode * 7;
            int curX = 0;
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            // Entries start at bracket 0 in mode 0 and 16 in mode 1. The right column is i + 8
            // or i + 4.
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.names[GameCanvas.slotTeams[GameCanvas.bracket[(mode << 4) + i]]], x - 3, y, 2, 0);
            if (GameCanvas.bracket[(mode << 4) + i] != GameCanvas.matchTeams[0] || GameCanvas.menuTicks % 10 < 5) GameCanvas.drawFlagFramed(GameCanvas.screenGraphics, GameCanvas.slotTeams[GameCanvas.bracket[(mode << 4) + i]], x, y);
            curX = 103 - mode * 6;
            GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.names[GameCanvas.slotTeams[GameCanvas.bracket[(mode << 4) + i + 8 / (mode + 1)]]], curX + 2, y, 0, 0);
            if (GameCanvas.bracket[(mode << 4) + i + 8 / (mode + 1)] != GameCanvas.matchTeams[0] || GameCanvas.menuTicks % 10 < 5) GameCanvas.drawFlagFramed(GameCanvas.screenGraphics, GameCanvas.slotTeams[GameCanvas.bracket[(mode << 4) + i + 8 / (mode + 1)]], curX - 9, y);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 128, 160);
        int i = 4;
        // Rounds i = 4 down to 1. cupType 1 skips round 4.
        do {
            if (i <= 0) break;
            if (GameCanvas.cupType != 1 || i != 4) {
                // Round i has 2 << (i - 1) stubs, 16 for i = 4 and 2 for the final. pc picks the
                // left or right side and sign is -1 or +1. Each side's column starts 35 px inside
                // the edge and moves 6 px inward per round, e.g. 37 and 91 at i = 4, then 43 and
                // 85 at i = 3.
                for (int j = 0; j < 2 << i - 1; j++) {
                    int ystep = j % 4 <= 1 ? 1 : -1;
                    int pc = j % 2;
                    int sign = (pc << 1) - 1;
                    // Rounds already reached (round > 6 - i) are yellow, or red for
                    // matchTeams[0]; others are dark teal.
                    if (GameCanvas.round > 6 - i) if (i == 1) {
                        if (GameCanvas.bracket[pc + 28] == GameCanvas.matchTeams[0]) GameCanvas.screenGraphics.setColor(0xff3000);
                        else GameCanvas.screenGraphics.setColor(0xffff00);
                    } else if (GameCanvas.bracket[((4 - i) * (10 - 2 * (4 - i)) << 1) + pc * GameCanvas.bracketSteps[i - 1] + j / 2] == GameCanvas.matchTeams[0]) GameCanvas.screenGraphics.setColor(0xff3000);
                    else GameCanvas.screenGraphics.setColor(0xffff00);
                    else GameCanvas.screenGraphics.setColor(0x336666);
                    int localY1 = 10 * (GameCanvas.bracketSteps[4 - i] - 1) + j / 2 * GameCanvas.bracketSteps[4 + (4 - i)];
                    int localY2 = 10 * (GameCanvas.bracketSteps[4 - (i - 1)] - 1) + j / 2 / 2 * GameCanvas.bracketSteps[4 + (4 - (i - 1))];
                    // Scales by 14/18 in integers, e.g. 36 * 14 * 10 = 5040, / 18 = 280, / 10 =
                    // 28.
                    localY1 = localY1 * 14 * 10 / 18 / 10;
                    localY2 = localY2 * 14 * 10 / 18 / 10;
                    // One horizontal stub from this round's column to the next column inward, at
                    // localY1 + 24.
                    for (int k = 0; k < 1; k++)
                        GameCanvas.screenGraphics.drawLine(2 + pc * 124 - sign * 35 - 6 * (4 - i) * sign, localY1 + 24 + k * ystep, 2 + pc * 124 - sign * 35 - 6 * (4 - i + 1) * sign, localY1 + 24 + k * ystep);

                    // Below the final, a vertical joint runs from localY1 to the parent's localY2.
                    // It is lit only when the parent bracket entry equals this one and round
                    // exceeds 7 - i; the player's own path gets 0xff3000.
                    if (i != 1) {
                        if (GameCanvas.bracket[16 + (4 - i) * (10 - 2 * (4 - i)) + pc * GameCanvas.bracketSteps[i - 2] + j / 2 / 2] == GameCanvas.bracket[((4 - i) * (10 - 2 * (4 - i)) << 1) + pc * GameCanvas.bracketSteps[i - 1] + j / 2] && GameCanvas.round > 6 - i + 1) if (GameCanvas.bracket[16 + (4 - i) * (10 - 2 * (4 - i)) + pc * GameCanvas.bracketSteps[i - 2] + j / 2 / 2] == GameCanvas.matchTeams[0]) GameCanvas.screenGraphics.setColor(0xff3000);
                        else GameCanvas.screenGraphics.setColor(0xffff00);
                        else GameCanvas.screenGraphics.setColor(0x336666);
                        for (int k = 0; k < 1; k++)
                            GameCanvas.screenGraphics.drawLine(2 + pc * 124 - sign * 35 - 6 * (4 - i + 1) * sign + k * sign, localY1 + 24, 2 + pc * 124 - sign * 35 - 6 * (4 - i + 1) * sign + k * sign, localY2 + 24);

                    }
                }

            }
            i--;
        } while (true);
        Sprite.uiSprite.tile.drawAnimFrame(GameCanvas.screenGraphics, 11, 0, 64, 90, 0, 0, 0);
    }

    /**
     * Packs the current cup into recordBytes at fixed offsets. Standing i occupies 3 + 8 * i
     * onward, e.g. standing 31 fills 251..258. standings needs 32 rows of at least 8 bytes, and
     * bracket and slotTeams at least 32 entries each.
     */
    public static void saveState() {
        // Layout: 0 round, 1 playerSlot, 2 teamCount, 3..258 32 standings × 8 bytes, 259..290
        // bracket, 291 durationIndex, 292 skillLevel, 293..324 slotTeams, 325 eliminated, 326
        // playerResult. Needs at least 327 bytes; values over 127 wrap when cast.
        GameCanvas.recordBytes[0] = (byte) GameCanvas.round;
        GameCanvas.recordBytes[1] = (byte) GameCanvas.playerSlot;
        GameCanvas.recordBytes[2] = (byte) GameCanvas.teamCount;
        for (int i = 0; i < 32; i++)
            System.arraycopy(GameCanvas.standings[i], 0, GameCanvas.recordBytes, 3 + (i << 3), 8);

        System.arraycopy(GameCanvas.bracket, 0, GameCanvas.recordBytes, 259, 32);
        GameCanvas.recordBytes[291] = (byte) GameCanvas.durationIndex;
        GameCanvas.recordBytes[292] = (byte) GameCanvas.skillLevel;
        for (int i = 0; i < 32; i++)
            GameCanvas.recordBytes[i + 293] = GameCanvas.slotTeams[i];

        // Eliminated is stored as 1 or 0 in byte 325.
        if (GameCanvas.eliminated) GameCanvas.recordBytes[325] = 1;
        else GameCanvas.recordBytes[325] = 0;
        GameCanvas.recordBytes[326] = GameCanvas.playerResult;
    }

    /**
     * Fills gameSaveBytes from live state: counters 0..281 from gameSaveCopy and matchesPlayed at
     * 295, music and vibrate flags at 296 and 297 as 1 or 0, and skill and duration at 298 and
     * 299. Bytes 282..294 are not written here.
     */
    public static void backupState() {
        // The settings-only path (previousMenuId 120) leaves the counters and matchesPlayed untouched.
        if (GameCanvas.previousMenuId != 120) {
            for (int j = 0; j < 282; j++)
                GameCanvas.gameSaveBytes[j] = GameCanvas.gameSaveCopy[j];

            GameCanvas.gameSaveBytes[295] = (byte) GameCanvas.matchesPlayed;
        }
        GameCanvas.gameSaveBytes[296] = (byte) (GameCanvas.musicOn ? 1 : 0);
        GameCanvas.gameSaveBytes[297] = (byte) (GameCanvas.vibrateEnabled ? 1 : 0);
        // skillLevel and durationIndex are saved only when no match is loaded.
        if (!GameCanvas.matchPaused) {
            GameCanvas.gameSaveBytes[298] = (byte) GameCanvas.skillLevel;
            GameCanvas.gameSaveBytes[299] = (byte) GameCanvas.durationIndex;
        }
    }
}

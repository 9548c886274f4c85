/*
 * Tests the cup mode in two ways. The first three tests drive the emulated game through its menus
 * with key presses, then check GameCanvas's static fields and the saved record store. The other
 * tests set standings, bracket and scores directly and call GameBoard.playCupRound. Among the menu
 * helpers, cupMenu reaches the cup's slot menu and newCup builds on it; playRound then plays one
 * match from 114 back to 115. All tests share the static state of GameCanvas and Board, so each
 * one first resets it with Emu.restart or cup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** Job J6, the cup: played from GloftRF10's menus, then its rules through GameBoard's cup methods. */
public class CupTest {
    /**
     * Negative values are key codes; WIN and LOSS are the keys sent after the right soft key in
     * playRound to force a match result.
     */
    static final int FIRE = -5, RIGHT_SOFT = -7, DOWN = -2, RIGHT = -4, WIN = 52, LOSS = 54;

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopGame();
    }

    /** Main menu (debug menu unlocked) → 122 → 129 → the cup's save slot → 110. */
    static void cupMenu(boolean wipe, int record) throws Exception {
        Emu.restart(wipe, false);
        MenuFlowTest.menu(101, 15000);
        Thread.sleep(400);
        // Sends the key sequence that opens the debug menu, then DOWN and FIRE lead to menu 122.
        MenuFlowTest.press(50, 52, 52, 54, 50, DOWN, FIRE);
        MenuFlowTest.menu(122);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(129);
        // Record 1, the 32-team slot, sits one DOWN below record 0.
        if (record == 1) MenuFlowTest.press(DOWN);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(110);
    }

    /** A new cup: settings, the first team of the grid, then 111 → 114. */
    static void newCup(int record) throws Exception {
        cupMenu(true, record);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(102);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(103);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(114);
    }

    /** 114 → 116 → 104 → the match, its result forced by the debug menu → 106 → 115. */
    static void playRound(int result) throws Exception {
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(116);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(104);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.state(4, 20000);
        // The result is forced only once the match reaches Board.mode 0, waiting at most 15
        // seconds.
        assertTrue("open play", MatchTest.playUntil(() -> Board.mode == 0, 15000));
        MenuFlowTest.press(RIGHT_SOFT, result);
        MenuFlowTest.menu(106, 10000);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(115);
    }

    /**
     * Opens the store without creating it, so a store that was never saved makes MIDP throw here
     * instead of returning an empty record.
     */
    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void j6NewSixteenTeamCupPlaysItsFirstRoundAndSavesIt() throws Exception {
        newCup(0);
        // Four slots make a group, so slot 6 is in group 1.
        int user = GameCanvas.playerSlot, group = user >> 2;
        assertEquals(GameCanvas.teamGrid[0][0], GameCanvas.slotTeams[user]);
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < i; j++) assertTrue("one team a slot", GameCanvas.slotTeams[i] != GameCanvas.slotTeams[j]);
        assertEquals("the user's group table", group, GameCanvas.selectedIndex);
        MenuFlowTest.press(RIGHT);
        // RIGHT steps to the next group table and wraps, so group 3 goes to 0.
        assertEquals("the next group", (group + 1) % 4, GameCanvas.selectedIndex);
        playRound(WIN);
        assertEquals(1, GameCanvas.round);
        // Bytes 5 and 6 hold the goal difference as a short, high byte first (as stats writes it);
        // byte 7 holds goals scored, so a 3-0 win gives 3 in both.
        assertEquals("the user's 3-0", 3, GameCanvas.readShort(GameCanvas.standings[user], 5));
        assertEquals(3, GameCanvas.standings[user][7]);
        int points = 0;
        for (int s = 0; s < 16; s++) points += GameCanvas.standings[s][1];
        // Eight matches are played; each gives 3 points for a win or 2 in all for a draw, so the
        // total runs from 16 (all draws) to 24 (all wins).
        assertTrue("8 results: 3 points a win, 1 each a draw", points >= 16 && points <= 24);
        byte[] saved = record("cl_sav0");
        // The save holds the round in byte 0 and the user's slot in byte 1, then 8 bytes per slot
        // from offset 3, with points at offset 1.
        assertEquals("round saved", 1, saved[0]);
        assertEquals(user, saved[1]);
        assertEquals(3, saved[3 + 8 * user + 1]);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(114);
        // In the second round the user meets the slot with bit 1 flipped, so slot 6 meets slot 4.
        assertEquals("second-round opponent", user ^ 2, GameCanvas.matchTeams[1]);
    }

    /** A cup of n teams at round level, the user in slot user, to be saved by the game's writeRecord. */
    static void savedCup(int n, int level, int user) throws Exception {
        Emu.restart(true, false);
        MenuFlowTest.menu(101, 15000);
        Emu.stopGame();
        GameCanvas.writeRecord(false, "cl_sav" + (n == 16 ? 0 : 1));
        GameCanvas.clearSlotData();
        GameCanvas.round = level;
        GameCanvas.playerSlot = user;
        GameCanvas.teamCount = n;
        // Slots get teams in reverse, so with 16 teams slot 6 holds team 9, as the next test
        // checks.
        for (int i = 0; i < n; i++) GameCanvas.slotTeams[i] = (byte) (n - 1 - i);
        GameCanvas.loadTeamStrengths();
    }

    @Test
    public void j6SavedCupContinuesAfterRestartInTheKnockOuts() throws Exception {
        savedCup(16, 4, 6);
        // Quarter-finals fill bracket indices 16 to 23 in pairs; the user, slot 6, is at index 18
        // and meets index 19, slot 9.
        byte[] quarters = {0, 5, 6, 9, 8, 13, 14, 3};
        System.arraycopy(quarters, 0, GameCanvas.bracket, 16, 8);
        // A marker value that must survive the save and reload.
        GameCanvas.standings[12][1] = 5;
        GameCanvas.writeRecord(true, "cl_sav0");

        cupMenu(false, 0);
        MenuFlowTest.press(DOWN, FIRE);
        MenuFlowTest.menu(114);
        assertEquals(4, GameCanvas.round);
        assertEquals("bracket neighbour", 9, GameCanvas.matchTeams[1]);
        assertEquals(9, GameCanvas.slotTeams[6]);
        assertEquals(5, GameCanvas.standings[12][1]);
        playRound(WIN);
        assertEquals(5, GameCanvas.round);
        // Pair t of the quarter-finals sends its winner to index 24 + t, so the user at index 18
        // goes to 25.
        assertEquals("the user goes through", 6, GameCanvas.bracket[25]);
        // The product is zero only if each semi-final place holds one of its pair's two teams.
        for (int t = 0; t < 4; t++) assertTrue((GameCanvas.bracket[24 + t] - quarters[2 * t]) * (GameCanvas.bracket[24 + t] - quarters[2 * t + 1]) == 0);
        assertEquals(5, record("cl_sav0")[0]);
    }

    @Test
    public void j6ThirtyTwoTeamCupFromItsLastGroupRoundToElimination() throws Exception {
        savedCup(32, 2, 9);
        // In group 2 (slots 8 to 11) the user leads with 6 points, and the last match is against
        // slot 10.
        stats(8, 3, 0); stats(9, 6, 2); stats(10, 3, 0);
        GameCanvas.writeRecord(true, "cl_sav1");

        cupMenu(false, 1);
        MenuFlowTest.press(DOWN, FIRE);
        MenuFlowTest.menu(114);
        assertEquals("last group opponent", 10, GameCanvas.matchTeams[1]);
        playRound(WIN);
        assertEquals(3, GameCanvas.round);
        assertEquals(3, record("cl_sav1")[0]);
        int at = 0;
        while (GameCanvas.bracket[at] != 9) at++;
        assertEquals("group winners to even places", 0, at % 2);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(114);
        assertTrue("knock-outs: extra time and shoot-out", GameCanvas.extraTimeEnabled && GameCanvas.penaltiesEnabled);
        playRound(LOSS);
        assertTrue(GameCanvas.eliminated);
        // The user lost at the even index at, so the neighbour at at + 1 moves to 16 + at / 2; for
        // example, at 4 goes to 18.
        assertEquals("the opponent goes through", GameCanvas.bracket[at + 1], GameCanvas.bracket[16 + at / 2]);
        assertEquals("the elimination is not saved", 3, record("cl_sav1")[0]);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(112);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(101);
    }

    // The rules on set-up data; GameCanvas's random, which makes the simulated scores, is scripted.

    static void script(final int value) throws Exception {
        Emu.stopGame();
        // The private static random is replaced: a negative value restores a real Random, and any
        // other value makes every nextInt() return it.
        Field f = GameCanvas.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, value < 0 ? new Random() : new Random() { public int nextInt() { return value; } });
        // result writes scores on both boards, so they must exist even while the game is stopped.
        if (Board.playerA == null) Board.playerA = new Board();
        if (Board.playerB == null) Board.playerB = new Board();
    }

    /** A cup of n teams at round level, all of strength 20. */
    static void cup(int n, int level, int user) {
        GameCanvas.clearSlotData();
        GameCanvas.teamCount = n;
        GameCanvas.cupType = n == 16 ? 1 : 0;
        GameCanvas.round = level;
        GameCanvas.playerSlot = GameCanvas.matchTeams[0] = user;
        GameCanvas.eliminated = false;
        for (int i = 0; i < 32; i++) GameCanvas.standings[i][0] = 20;
    }

    static void stats(int slot, int points, int goalDiff) {
        GameCanvas.standings[slot][1] = (byte) points;
        // A negative difference keeps its sign through the two bytes: -1 is stored as 0xFF, 0xFF.
        GameCanvas.standings[slot][5] = (byte) (goalDiff >> 8);
        GameCanvas.standings[slot][6] = (byte) goalDiff;
    }

    static void result(int own, int other) {
        Board.playerA.score = (byte) own;
        Board.playerB.score = (byte) other;
        // playerResult is 3 for a win, 2 for a draw and 1 for a loss.
        GameCanvas.playerResult = (byte) (own > other ? 3 : own == other ? 2 : 1);
    }

    @Test
    public void groupsRankByPointsThenGoalDifferenceAndTheTopTwoCross() throws Exception {
        script(0); // every simulated group match 0-0
        cup(16, 2, 12);
        // All other matches end 0-0, so in group 0 slots 2 and 1 both reach 5 points, and slot 2
        // ranks first on +2 against -1. In group 2, slot 8 reaches 7 points and slot 11 reaches 4.
        stats(0, 3, 5); stats(1, 4, -1); stats(2, 4, 2); stats(3, 1, 0);
        stats(8, 6, 0); stats(9, 1, 0); stats(10, 1, 4); stats(11, 3, 0);
        result(1, 0);
        GameBoard.playCupRound();
        assertEquals(1, GameCanvas.standings[2][3]);
        assertEquals(5, GameCanvas.standings[1][1]);
        assertFalse("user in the top two", GameCanvas.eliminated);
        // Group winners on even places; each meets another group's runner-up.
        assertEquals(2, GameCanvas.bracket[16]);
        assertEquals(11, GameCanvas.bracket[17]);
        assertEquals(8, GameCanvas.bracket[20]);
        assertEquals(1, GameCanvas.bracket[21]);
        assertEquals(12, GameCanvas.bracket[22]);
    }

    @Test
    public void userLevelWithSecondTakesSecondPlaceOthersDoNot() throws Exception {
        script(0);
        // With gd 0 the user is level with slot 1 and takes second place; with gd 1 the user is
        // one goal behind and goes out.
        for (int gd = 0; gd < 2; gd++) {
            cup(16, 2, 2);
            for (int g = 0; g < 8; g += 4) {
                stats(g, 6, 0); stats(g + 1, 3, 0); stats(g + 2, 3, -gd); stats(g + 3, 0, 0);
            }
            result(0, 0);
            GameBoard.playCupRound();
            assertEquals(gd == 0, GameCanvas.bracket[16 + 5] == 2);
            assertEquals("eliminated on goal difference", gd == 1, GameCanvas.eliminated);
            // In group 1 all four teams end level, and slot 5 still comes second, so other ties
            // keep slot order.
            assertEquals("no tie-break for others", 5, GameCanvas.bracket[16 + 7]);
        }
    }

    @Test
    public void knockOutWinnersAdvanceToTheFinal() throws Exception {
        script(0); // simulated knock-outs: the stronger side 1-0, the home side when level
        cup(32, 3, 4);
        // Strengths cycle 10, 11, 12 over the pairs; for example, the pair of slots 0 and 2 has
        // strengths 10 and 11, so slot 2 goes through.
        for (int i = 0; i < 16; i++) {
            GameCanvas.bracket[i] = (byte) (i * 2);
            GameCanvas.standings[i * 2][0] = (byte) (10 + i % 3);
        }
        int[] want = {2, 4, 10, 14, 16, 22, 26, 28};
        result(2, 1);
        GameBoard.playCupRound();
        for (int t = 0; t < 8; t++) assertEquals(want[t], GameCanvas.bracket[16 + t]);
        assertFalse(GameCanvas.eliminated);
        // The user loses from the quarter-finals on, and the other matches are still simulated
        // through to the final. Slots 16 and 10 win level matches as the home side.
        for (GameCanvas.round = 4; GameCanvas.round < 7; GameCanvas.round++) {
            result(0, 1);
            GameBoard.playCupRound();
            assertTrue("user out", GameCanvas.eliminated);
        }
        assertEquals("the user's conqueror", 2, GameCanvas.bracket[24]);
        assertEquals(10, GameCanvas.bracket[28]);
        assertEquals(16, GameCanvas.bracket[29]);
        assertEquals("champion", 10, GameCanvas.bracket[30]);
    }

    @Test
    public void simulatedScoresFollowTheirRules() throws Exception {
        script(-1);
        for (int n = 0; n < 300; n++) {
            // Even runs play a group round and odd runs a knock-out round, both with real
            // randomness.
            int level = n % 2 == 0 ? 0 : 3;
            cup(32, level, 31);
            for (int i = 0; i < 16; i++) GameCanvas.bracket[i] = (byte) i;
            GameCanvas.standings[2][0] = 100; // far stronger than slot 3, its opponent
            result(1, 1);
            GameBoard.playCupRound();
            // Each fixture takes four bytes (home slot, away slot, home goals, away goals), and
            // the list ends at -1 or after 16 fixtures.
            for (int f = 0; f < 16 && GameCanvas.fixtures[f << 2] != -1; f++) {
                int a = GameCanvas.fixtures[f << 2], b = GameCanvas.fixtures[(f << 2) + 1];
                int ga = GameCanvas.fixtures[(f << 2) + 2], gb = GameCanvas.fixtures[(f << 2) + 3];
                // The user's match is skipped because its score comes from result, not from
                // random.
                if (a == 31 || b == 31) continue;
                assertTrue("favourite (home) 0..3, underdog 0..2", ga >= 0 && ga <= 3 && gb >= 0 && gb <= 2 || a == 2);
                if (level == 3) assertTrue("no draw in a knock-out", ga != gb);
                if (a == 2) assertTrue("the far stronger side wins", ga > gb);
                // Standings start cleared, so after one match the home side's goal difference
                // equals this score's margin.
                assertEquals("goal difference", ga - gb, GameCanvas.readShort(GameCanvas.standings[a], 5));
                assertEquals("goals scored", gb, GameCanvas.standings[b][7]);
                if (level == 0) assertEquals("points", ga > gb ? 3 : ga == gb ? 1 : 0, GameCanvas.standings[a][1]);
            }
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs J3, J4, J5 and J10: matches started from GloftRF10's own menus, keyed as a user would. */
public class MatchTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4;

    @AfterClass
    public static void stop() throws Exception {
        Emu.stopGame();
    }

    /**
     * From a fresh start on the main menu, after the keys first: friendly (or, quick, the second
     * item of menu 122), two teams, kits, kick-off.
     */
    static void startMatch(boolean quick, int... first) throws Exception {
        Emu.restart(true, false);
        MenuFlowTest.menu(101, 15000);
        assertTrue("game_sav written on the first run", MenuFlowTest.hasStore("game_sav"));
        // The unlock count restarts on the menu's first frames.
        Thread.sleep(400);
        MenuFlowTest.press(first);
        if (quick) MenuFlowTest.press(DOWN, FIRE, DOWN, FIRE);
        else MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(103);
        MenuFlowTest.press(FIRE, RIGHT, FIRE);
        MenuFlowTest.menu(104);
        MenuFlowTest.press(FIRE);
        if (!quick) {
            MenuFlowTest.menu(102);
            MenuFlowTest.press(FIRE);
        }
        MenuFlowTest.state(4, 20000);
    }

    /** The debug menu's key for a 3-0 win, which ends the match on the result menu. */
    static void forceWin() throws Exception {
        assertTrue("open play", playUntil(() -> Board.mode == 0, 15000));
        MenuFlowTest.press(RIGHT_SOFT, 52);
        MenuFlowTest.menu(106, 10000);
    }

    /** Plays on, taking the user's set pieces with fire (0 for a penalty's shot), until done or ms pass. */
    static boolean playUntil(Emu.Condition done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.met()) {
            if (System.currentTimeMillis() > end) return false;
            if (GameCanvas.gameState == 4 && Board.mode != 0 && Board.mode != 9 && Board.activeSide.kind == 0 && Board.phase >= 5) {
                Emu.key(Board.phase == 9 ? 48 : FIRE);
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void j3FriendlyPlaysToItsResultAndSavesTheCounter() throws Exception {
        startMatch(false);
        assertEquals("first half", 1, GameCanvas.period);
        // 90 minutes over 5 s of play; extra time is off for this match.
        GameCanvas.matchLengthMillis = 5000;
        GameCanvas.extraTimeEnabled = GameCanvas.penaltiesEnabled = false;
        final int[] halves = new int[1];
        assertTrue("result menu", playUntil(() -> {
            if (GameCanvas.period == 2) halves[0] = 2;
            return GameCanvas.gameState == 2 && GameCanvas.menuId == 106;
        }, 90000));
        assertEquals("second half was played", 2, halves[0]);
        int team = GameCanvas.matchTeams[0];
        int column = Board.playerA.score > Board.playerB.score ? 0 : Board.playerA.score == Board.playerB.score ? 1 : 2;
        int before = GameCanvas.gameSaveCopy[3 * team + column];
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(101);
        assertEquals("win/draw/loss counter", before + 1, GameCanvas.gameSaveCopy[3 * team + column]);
    }

    @Test
    public void j4PauseResumesAndQuitsToTheMainMenu() throws Exception {
        startMatch(false);
        MenuFlowTest.press(LEFT_SOFT);
        MenuFlowTest.menu(3);
        MenuFlowTest.press(FIRE);
        MenuFlowTest.state(4, 3000);
        MenuFlowTest.press(LEFT_SOFT);
        MenuFlowTest.menu(3);
        MenuFlowTest.press(DOWN, DOWN, FIRE);
        MenuFlowTest.menu(124);
        MenuFlowTest.press(-1, FIRE);
        MenuFlowTest.menu(101, 10000);
    }

    @Test
    public void j5QuickMatchIsAShootOut() throws Exception {
        startMatch(true);
        assertEquals("shoot-out", 99, GameCanvas.period);
        assertTrue("first kick taken and judged", playUntil(() -> Board.roundCount == 1, 30000));
    }

    @Test
    public void j10DebugMenuForcesAResult() throws Exception {
        // The unlock sequence 2, 4, 4, 6, 2 on the main menu.
        startMatch(false, 50, 52, 52, 54, 50);
        assertTrue("open play", playUntil(() -> Board.mode == 0, 15000));
        MenuFlowTest.press(RIGHT_SOFT, 49);
        assertEquals("free kick for the user's side", 7, Board.mode);
        assertEquals(0, Board.turnSide);
        forceWin();
        assertEquals(3, Board.playerA.score);
        assertEquals(0, Board.playerB.score);
    }

    @Test
    public void j11MusicSettingIsSavedWithAResultAndReadOnTheNextLaunch() throws Exception {
        // Music off in the options, the debug menu unlocked, then a friendly.
        startMatch(false, 50, 52, 52, 54, 50, DOWN, DOWN, DOWN, FIRE, RIGHT, RIGHT_SOFT, UP, UP, UP);
        assertFalse(GameCanvas.musicOn);
        forceWin();
        MenuFlowTest.press(FIRE);
        MenuFlowTest.menu(101);
        Emu.restart(false, false);
        MenuFlowTest.menu(101, 15000);
        assertFalse("music off, read from game_sav", GameCanvas.musicOn);
    }
}

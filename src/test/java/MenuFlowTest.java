/*
 * Drives the game's menus through the emulator key by key and checks GameCanvas's static fields
 * and the drawn screen at each step. Every test starts with launch, which resets the game's
 * statics through Emu.restart and, unless the first-run path is asked for, waits on the main menu
 * (101). The helpers poll rather than check once, because the game acts on keys and draws on its
 * own thread; menu and state fail the test when their wait runs out. Record stores live in memory,
 * so a test can seed them before launching.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs J1, J2, J5–J9 and J11, each from a fresh start of GloftRF10, keyed as a user would. */
public class MenuFlowTest {
    /**
     * Key codes as the emulator delivers them; BACK shares -7 with the right soft key.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** A clean launch; firstRun false skips the intro and sound prompt and ends on the main menu. */
    static MIDlet launch(boolean wipeStores, boolean firstRun) throws Exception {
        MIDlet m = Emu.restart(wipeStores, firstRun);
        // Waits up to 5 s for gameState to leave 1; the wait's result is not asserted, so a launch
        // stuck there fails on the texts check or the menu wait instead.
        Emu.waitFor(() -> GameCanvas.gameState != 1, 5000);
        assertNotNull("texts read from /o.bin", GameCanvas.texts);
        if (!firstRun) menu(101, 15000);
        return m;
    }

    static void press(int... codes) throws Exception {
        // Each key waits for a frame to see the press and then the release, so the next key, and
        // any assertion after press, comes after the frame that acted on it.
        for (int i = 0; i < codes.length; i++) Emu.key(codes[i]);
    }

    static void menu(int id) throws Exception { menu(id, 3000); }

    static void menu(int id, long ms) throws Exception {
        assertTrue("menu " + id + ", at state " + GameCanvas.gameState + " menu " + GameCanvas.menuId, Emu.inMenu(id, ms));
    }

    static void state(int s, long ms) throws Exception {
        assertTrue("state " + s + ", at " + GameCanvas.gameState, Emu.inState(s, ms));
    }

    static boolean pixel(final int x, final int y, final int rgb) throws Exception {
        // getRGB returns ARGB, so the alpha byte is masked off before comparing; screen() takes a
        // fresh copy of the display on each poll.
        return Emu.waitFor(() -> (Emu.screen().getRGB(x, y) & 0xffffff) == rgb, 3000);
    }

    static int homeShirt(int team) {
        // One unsigned byte per team at 32 + team * 11 + 6, high nibble only: team 2 reads index
        // 60, and a byte 0xA3 there gives 10.
        return (GameCanvas.databaseBytes[32 + team * 11 + 6] & 0xff) >> 4;
    }

    static boolean hasStore(String name) {
        String[] s = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which counts as absent.
        return s != null && Arrays.asList(s).contains(name);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Ends the last test's game, so the next class starts without a running MIDlet.
        Emu.stopGame();
    }

    @Test
    public void j1StartToMainMenu() throws Exception {
        launch(true, true);
        assertTrue("loading screen is white", pixel(0, 0, 0xffffff));
        state(10, 5000);
        assertTrue("intro text on black", pixel(0, 0, 0x000000));
        state(9, 10000);
        assertTrue("sound prompt background", pixel(0, 0, 5133));
        // The prompt opens on its second choice; RIGHT moves to the first and LEFT back again, so
        // FIRE takes the second.
        assertEquals("prompt opens on its second choice", 1, GameCanvas.selectedIndex);
        press(RIGHT);
        assertEquals(0, GameCanvas.selectedIndex);
        press(LEFT, FIRE);
        state(8, 3000);
        assertFalse("second choice turns music off", GameCanvas.musicOn);
        assertTrue("title prompt bar", pixel(0, 133, 13158600));
        press(FIRE);
        menu(101);
        assertEquals(0, GameCanvas.selectedIndex);
        assertEquals(5, GameCanvas.menuItemIds.length);
    }

    @Test
    public void j2FriendlySetup() throws Exception {
        launch(true, false);
        press(FIRE);
        menu(103);
        assertEquals(0, GameCanvas.gameMode);
        press(RIGHT, FIRE);
        assertEquals("first pick made", 1, GameCanvas.pickCount);
        assertEquals(1, GameCanvas.matchTeams[0]);
        press(BACK);
        assertEquals("Back undoes the first pick", 0, GameCanvas.pickCount);
        assertEquals("cursor back on the first pick", 1, GameCanvas.cursorCol);
        press(LEFT, FIRE, RIGHT, FIRE);
        menu(104);
        assertEquals(0, GameCanvas.matchTeams[0]);
        assertEquals(2, GameCanvas.matchTeams[1]);
        // Clash rule: equal home shirts put the second team in its away kit.
        assertEquals(homeShirt(0) == homeShirt(2) ? 1 : 0, GameCanvas.kitChoice);
        assertTrue("shirts differ", GameCanvas.shirtColors[0] != GameCanvas.shirtColors[1]);
        press(RIGHT);
        assertEquals(2, GameCanvas.kitChoice);
        press(FIRE);
        menu(102);
        assertEquals("default duration 5 min", 1, GameCanvas.durationIndex);
        // RIGHT twice moves the duration from 1 to 3; then each DOWN and RIGHT changes skill and
        // then extra time in turn.
        press(RIGHT, RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(3, GameCanvas.durationIndex);
        assertEquals(2, GameCanvas.skillLevel);
        assertEquals("extra time: no", 1, GameCanvas.extraTimeChoice);
        press(FIRE);
        state(6, 3000);
        // Duration index 3 gives 10 minutes, 600000 ms; extra time set to no also leaves penalties
        // off.
        assertEquals(10 * 60000, GameCanvas.matchLengthMillis);
        assertFalse(GameCanvas.extraTimeEnabled);
        assertFalse(GameCanvas.penaltiesEnabled);
    }

    @Test
    public void j5QuickMatch() throws Exception {
        launch(true, false);
        press(DOWN, FIRE);
        menu(122);
        press(DOWN, FIRE);
        menu(103);
        press(FIRE, FIRE);
        menu(104);
        press(FIRE);
        state(6, 3000);
        assertEquals(0, GameCanvas.gameMode);
        // A quick match takes durations[0] and keeps extra time and penalties on, unlike the
        // friendly set up in j2.
        assertEquals("shortest duration", GameCanvas.durations[0] * 60000, GameCanvas.matchLengthMillis);
        assertTrue(GameCanvas.extraTimeEnabled);
        assertTrue(GameCanvas.penaltiesEnabled);
    }

    @Test
    public void j6CupMenus() throws Exception {
        launch(true, false);
        press(DOWN, FIRE, FIRE);
        menu(129);
        press(FIRE);
        menu(110);
        // The first cup entry uses save slot 0 and creates cl_sav0; the second uses slot 1 and
        // cl_sav1, with 32 teams.
        assertEquals(0, GameCanvas.saveRecordId);
        assertTrue("16-team cup save slot", hasStore("cl_sav0"));
        press(FIRE);
        menu(102);
        assertEquals(16, GameCanvas.teamCount);
        press(BACK);
        menu(110);
        press(BACK);
        menu(129);
        press(DOWN, FIRE);
        menu(110);
        assertEquals(1, GameCanvas.saveRecordId);
        assertTrue("32-team cup save slot", hasStore("cl_sav1"));
        press(FIRE);
        menu(102);
        assertEquals(32, GameCanvas.teamCount);
        press(FIRE);
        menu(103);
        assertEquals(1, GameCanvas.gameMode);
        press(RIGHT, FIRE);
        menu(114);
        assertTrue(GameCanvas.playerSlot >= 0 && GameCanvas.playerSlot < 32);
        assertEquals("the picked team holds the saved slot", 1, GameCanvas.slotTeams[GameCanvas.playerSlot]);
        // Slots pair by their lowest bit: slot 5 meets slot 4 (5 ^ 1), and slot 4 meets slot 5.
        assertEquals("first-round opponent is the pair partner", GameCanvas.playerSlot ^ 1, GameCanvas.matchTeams[1]);
        press(FIRE);
        menu(116);
        press(FIRE);
        menu(104);
        press(FIRE);
        state(6, 3000);
    }

    @Test
    public void j7Options() throws Exception {
        launch(true, false);
        press(DOWN, DOWN, DOWN, FIRE);
        menu(120);
        assertTrue(GameCanvas.musicOn);
        press(RIGHT);
        assertFalse(GameCanvas.musicOn);
        press(LEFT);
        assertTrue(GameCanvas.musicOn);
        int[] pages = {121, 119};
        for (int i = 0; i < 2; i++) {
            // After BACK the cursor is on row 0, so the first pass opens row 1 (121), and the
            // extra DOWN makes the second pass open row 2 (119).
            press(DOWN, FIRE);
            menu(pages[i]);
            final int top = GameCanvas.scrollY;
            // The page scrolls on its own: within 2 s, scrollY must drop by at least 6 from where
            // the page opened.
            assertTrue("text scrolls", Emu.waitFor(() -> GameCanvas.scrollY <= top - 6, 2000));
            press(BACK);
            menu(120);
            assertEquals(0, GameCanvas.selectedIndex);
            if (i == 0) press(DOWN);
        }
        press(BACK);
        menu(101);
    }

    @Test
    public void j8ExitWithConfirmation() throws Exception {
        MIDlet m = launch(true, false);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        menu(124);
        assertEquals("opens on No", 1, GameCanvas.selectedIndex);
        press(FIRE);
        menu(101);
        // The main menu keeps the exit row selected, so FIRE reopens the confirmation.
        press(FIRE);
        menu(124);
        // UP moves to the first choice; confirming ends the canvas loop and the MIDlet, so the
        // bridge's current MIDlet is no longer m.
        press(UP, FIRE);
        assertTrue("canvas loop ended", Emu.waitFor(() -> GloftRF10.instance == null, 3000));
        assertTrue(MIDletBridge.getCurrentMIDlet() != m);
    }

    @Test
    public void j9MoreGames() throws Exception {
        MIDlet m = launch(true, false);
        assertEquals(2, GameCanvas.moreGamesItem);
        assertTrue("NEW badge on the third row", pixel(102, 72, 0xD01010));
        press(DOWN, DOWN, FIRE);
        menu(132);
        assertTrue("dialog panel", pixel(10, 60, 0x20407A));
        press(BACK);
        menu(101, 10000);
        assertEquals("item still listed", 5, GameCanvas.menuItemIds.length);
        assertFalse("NEW badge gone", pixel(102, 72, 0xD01010));
        // Nothing has reached platformRequest yet; the emulator context records each URL there and
        // returns false.
        assertTrue(Emu.platformRequests.isEmpty());
        press(FIRE);
        menu(132);
        press(FIRE);
        assertTrue("link handed to the phone",
            Emu.waitFor(() -> Emu.platformRequests.contains("http://localhost/more"), 3000));
        assertTrue("game closed", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 3000));
    }

    @Test
    public void j11SavedCountersAndCupAreReadBack() throws Exception {
        byte[] game = new byte[306];
        game[0] = 4; game[1] = 1; game[2] = 2;
        game[295] = 7; game[296] = 1; game[298] = 2; game[299] = 3;
        byte[] cup = new byte[330];
        cup[0] = 2; cup[1] = 5; cup[2] = 32;
        for (int i = 0; i < 32; i++) { cup[259 + i] = -1; cup[293 + i] = (byte) (31 - i); }
        cup[291] = 3; cup[326] = 3;
        // The records a run that played two cup rounds leaves behind.
        Emu.stopGame();
        Emu.wipeStores();
        RecordStore rs = RecordStore.openRecordStore("game_sav", true);
        rs.addRecord(game, 0, game.length);
        rs.closeRecordStore();
        rs = RecordStore.openRecordStore("cl_sav1", true);
        rs.addRecord(cup, 0, cup.length);
        rs.closeRecordStore();

        // wipeStores false keeps the seeded records for the game to read on launch; firstRun false
        // goes straight to the main menu.
        launch(false, false);
        assertEquals(4, GameCanvas.gameSaveCopy[0]);
        assertEquals(2, GameCanvas.gameSaveCopy[2]);
        assertEquals(7, GameCanvas.matchesPlayed);
        assertEquals(2, GameCanvas.skillLevel);
        assertEquals(3, GameCanvas.durationIndex);
        press(DOWN, FIRE, FIRE);
        menu(129);
        press(DOWN, FIRE);
        menu(110);
        assertEquals(2, GameCanvas.round);
        assertEquals(5, GameCanvas.playerSlot);
        assertEquals(32, GameCanvas.teamCount);
        press(DOWN, FIRE);
        menu(114);
        assertEquals("round-2 opponent of slot 5", 6, GameCanvas.matchTeams[1]);
        assertEquals(26, GameCanvas.slotTeams[GameCanvas.matchTeams[0]]);
    }
}

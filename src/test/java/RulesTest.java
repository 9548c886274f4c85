/*
 * Checks the match rules against the game's shared static state. A one-time boot loads the game's
 * data, and each test then resets the match to a first-half kick-off. A test places the ball,
 * commits a foul or sets the clock, calls the judging, timing or state-machine code, and reads
 * back the mode, the side to act, targets, scores and period. Every test leans on that per-test
 * reset, because all of this state is static. The camera fields are private, so they are reached
 * by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on: goals and balls out of play, fouls, the clock and periods, the shoot-out. */
public class RulesTest {

    /** The game's texts, sheets and team data, as a start of GloftRF10 loads them; then its loop is stopped. */
    @BeforeClass
    public static void boot() throws Exception {
        Emu.restart(true, false);
        MenuFlowTest.menu(101, 15000);
        Emu.stopGame();
    }

    /** Both sides on the pitch at kick-off of the first half, side A attacking +x. */
    @Before
    public void match() throws Exception {
        GameCanvas.musicOn = false;
        GameCanvas.clockImage = Image.createImage(40, 11);
        GameCanvas.clockGraphics = GameCanvas.clockImage.getGraphics();
        GameSetup.init();
        // Serving and period are fixed before resetClock and startMode, so each test starts from
        // the same first-half kick-off, whatever an earlier test left behind.
        GameCanvas.resetMatchState();
        Board.serving = 0;
        GameCanvas.period = 0;
        GameCanvas.resetClock();
        TurnController.startMode(0, 0, 0, 0);
        // No footballer holds the ball, so each judgement in these tests is about a loose ball.
        Config.ballHolder = null;
    }

    /** The loose ball at (x, y, z), last touched by footballer piece of side, judged. */
    static void ballAt(int x, int y, int z, Board side, int piece) {
        // Height is set after the respawn. The last toucher is set before judging because the
        // outcome depends on it: side A over the bar gives side B the goal kick.
        Sprite.respawnAt(x, y);
        Sprite.ball.posZ = z;
        Config.lastToucher = side.pieces[piece];
        Board.judgeBall();
    }

    @Test
    public void goalCountsWithScorerAndMinuteAndTheOtherSideKicksOff() {
        GameCanvas.minute = 30;
        // Ball on the ground at x 141000, y 5000 is judged a goal for side A, scored by its piece
        // 7.
        ballAt(141000, 5000, 0, Board.playerA, 7);
        assertEquals(1, Board.playerA.score);
        assertEquals(0, Board.playerB.score);
        assertEquals("kick-off after a goal", 1, Board.mode);
        assertEquals(1, Board.turnSide);
        // The name is set after the goal. buildScorerText joins it with the minute recorded above,
        // giving "SEVEN 30'".
        GameCanvas.playerNames[0][7] = "SEVEN";
        GameCanvas.buildScorerText();
        assertEquals("scorer and minute", "SEVEN 30'", GameCanvas.scorerText);
        assertEquals("side A's icon", 0, GameCanvas.scorerTeam);
    }

    @Test
    public void ballOutOverAGoalLineIsAGoalKickOrACorner() {
        // Same x as the goal, but z 7000 puts the ball over the bar.
        ballAt(141000, 2000, 7000, Board.playerA, 7);
        assertEquals("over the bar: goal kick", 4, Board.mode);
        assertEquals(1, Board.turnSide);
        assertEquals(123648, Board.targetX);
        assertEquals(0, Board.playerA.score);
        // The mode is reset so the second ball is judged from play, not from the goal kick.
        TurnController.startMode(0, 0, 0, 0);
        // y 30000 is wide of the goal mouth, and side B touched last, so side A takes the corner.
        ballAt(141000, 30000, 0, Board.playerB, 3);
        assertEquals("off a defender: corner", 5, Board.mode);
        assertEquals(0, Board.turnSide);
        assertEquals(138496, Board.targetX);
        assertEquals(89344, Board.targetY);
    }

    @Test
    public void ballOverATouchLineIsAThrowInForTheOtherSide() {
        // y -92000 is past the touch line. The throw-in target y -88064 lies nearer the middle
        // than the ball.
        ballAt(-20000, -92000, 0, Board.playerB, 4);
        assertEquals(3, Board.mode);
        assertEquals(0, Board.turnSide);
        assertEquals(-88064, Board.targetY);
        // The mode is not reset here, so a ball inside the lines leaves the throw-in standing.
        ballAt(5000, 60000, 0, Board.playerB, 4);
        assertEquals("still in play", 3, Board.mode);
    }

    @Test
    public void aFoulInTheBoxIsAPenaltyAndElsewhereAFreeKick() {
        // Side B's piece 2 fouls side A's piece 7. The victim's position decides the outcome: x
        // 120000 falls in the box, x 20000 does not.
        Config holder = Board.playerA.pieces[7];
        holder.posX = 120000;
        holder.posY = 4000;
        Board.playerB.pieces[2].foul(holder);
        assertEquals(8, Board.mode);
        assertEquals(0, Board.turnSide);
        assertEquals(109568, Board.targetX);
        // Away from the box, the free kick is taken at the victim's own x.
        holder.posX = 20000;
        Board.playerB.pieces[2].foul(holder);
        assertEquals(7, Board.mode);
        assertEquals(20000, Board.targetX);
    }

    /** One of GameCanvas's private camera fields. */
    static Field camera(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A foul away from the box: the free kick's camera takes the spot as its target (direction 0 adds its lead). */
    @Test
    public void aFreeKickAimsTheCameraAtTheSpot() throws Exception {
        // The camera bounds are given values before the free kick is set up, so its target is
        // computed against them.
        camera("maxX").setInt(null, 1243);
        camera("maxY").setInt(null, 339);
        Config holder = Board.playerA.pieces[7];
        holder.posX = 20000;
        holder.posY = -30000;
        Board.playerB.pieces[2].foul(holder);
        // One step of the state machine sets up the free kick, including the camera target.
        TurnController.runStateMachine();
        // Projecting the spot fills screenX and screenY. The target is that point less 64 and 80,
        // then less the direction-0 lead of 21 and 10.
        GameCanvas.projectToScreen(20000, -30000, 0);
        assertEquals(GameCanvas.screenX - 64 - 21, camera("targetX").getInt(null));
        assertEquals(GameCanvas.screenY - 80 - 10, camera("targetY").getInt(null));
    }

    @Test
    public void aPeriodEndsOnItsClockAndHalfTimeChangesEnds() {
        GameCanvas.matchLengthMillis = 5400;
        GameCanvas.subState = 5;
        GameCanvas.elapsedMillis = 2700 + 60 * GameCanvas.endMinute;
        GameCanvas.lastClockMillis = System.currentTimeMillis();
        GameBoard.updateTimer();
        assertEquals("whistle", 9, Board.mode);
        assertTrue("clock stopped", GameCanvas.clockStopped);
        GameBoard.endPeriod();
        assertEquals("second half", 2, GameCanvas.period);
        assertEquals(2, Board.mode);
        assertEquals("side B kicks off", 1, Board.serving);
        assertFalse(Board.playerA.flipped);
        assertTrue(Board.playerB.flipped);
        assertEquals(45, GameCanvas.minute);
    }

    @Test
    public void aLevelScoreGoesToExtraTimeThenTheShootOutWhenEnabled() throws Exception {
        camera("maxX").setInt(null, 1243);
        // Level at 1-1 after period 2, with extra time on, the match moves to period 3. Period 4
        // is then set directly to close extra time.
        GameCanvas.period = 2;
        GameCanvas.extraTimeEnabled = GameCanvas.penaltiesEnabled = true;
        Board.playerA.score = Board.playerB.score = 1;
        GameBoard.endPeriod();
        assertEquals("extra time", 3, GameCanvas.period);
        GameCanvas.period = 4;
        GameBoard.endPeriod();
        assertEquals("shoot-out", 99, GameCanvas.period);
        assertEquals(8, Board.mode);
        // Set up at once, with the camera on the goal, as the quick match's shoot-out starts.
        assertEquals(4, Board.phase);
        // The goal point projects to screenX, and the camera target sits 64 left of it, with no
        // lead added.
        GameCanvas.projectToScreen(139264, 0, 0);
        assertEquals(GameCanvas.screenX - 64, camera("targetX").getInt(null));
        // isMatchOver is checked from period 2. A 2-1 score ends the match, and so does 1-1 once
        // extra time is off.
        GameCanvas.period = 2;
        Board.playerA.score = 2;
        assertTrue("not level: over", GameBoard.isMatchOver());
        GameCanvas.extraTimeEnabled = false;
        Board.playerA.score = 1;
        assertTrue("level without extra time: over", GameBoard.isMatchOver());
    }

    /** A curled kick with no pace along the ground, straight up, keeps to its spot. */
    @Test
    public void aCurledKickStraightUpStaysOnItsSpot() {
        // The start x equals destX and both directions are 0, so only height changes. Step 20 of
        // the path keeps x 100000 and y 0.
        Sprite.respawnAt(100000, 0);
        Sprite.ball.velZ = 2000;
        Sprite.ball.gravity = 192;
        Sprite.ball.targetZ = 2048;
        Sprite.ball.destX = 100000;
        Sprite.flightType = 2;
        Sprite.dirX = Sprite.dirY = 0;
        GameSetup.simulate(120, 0);
        assertEquals(100000, Sprite.pathX[20]);
        assertEquals(0, Sprite.pathY[20]);
    }

    @Test
    public void aShootOutKickIsJudgedAndTheShootOutEndsWhenItIsDecided() {
        GameCanvas.period = 99;
        // Long.MAX_VALUE marks the kick as not yet judged. Judging lowers it, which the second
        // assertion checks.
        Board.kickEndTick = Long.MAX_VALUE;
        Sprite.respawnAt(140500, 1000);
        Board.judgeBall();
        assertTrue("scored", Board.lastKickScored);
        assertTrue("judged", Board.kickEndTick < Long.MAX_VALUE);
        // Side A (even kicks) scores every time, side B misses every time.
        int kick = 0;
        // The loop ends on mode 9 or after ten kicks. kick counts the kicks taken, so the final
        // value of 6 means the 3-0 shoot-out was decided on the sixth kick.
        for (; kick < 10 && Board.mode != 9; kick++) {
            TurnController.startMode(0, kick % 2, 0, 0);
            Board.roundCount = kick;
            Board.kickTaker = Board.sides[kick % 2].pieces[7];
            Board.lastKickScored = kick % 2 == 0;
            // A kick end one tick in the past lets runStateMachine treat the kick as finished at
            // once.
            Board.kickEndTick = GameCanvas.tickCount - 1;
            TurnController.runStateMachine();
        }
        assertEquals("over", 9, Board.mode);
        assertEquals(106, GameCanvas.defaultMenuId);
        assertEquals(3, Board.playerA.score);
        assertEquals(0, Board.playerB.score);
        assertEquals("decided after B's third miss", 6, kick);
    }
}

/*
 * Runs the whole game from one full-screen MIDP canvas. run() paces a loop of about ten repaints a
 * second, and each paint() turns raw key events into per-frame press and release sets, then steps
 * the current gameState, using subState as a per-frame step counter for loaders and animations.
 * The loading states bring in texts, tiles, the team database and music one slice per frame; menu
 * state 2 draws whichever menuId is active; state 4 runs gameplay, the camera and the world
 * drawing. Nearly all state is static and shared with other classes, which read the key sets,
 * camera, clock and team tables directly. Helpers cover bitmap text, flags, fixed-point projection
 * and distance math, and RecordStore saves.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The instance supplies the Canvas callbacks (paint, keyPressed, keyReleased) and the Runnable
 * loop; everything else is static and reached as GameCanvas fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Glyph order of the font tile: a character's index here is the frame drawn by drawText. Letters
   * come first and digits follow, so letterGlyphBase is 0 and digitGlyphBase is 26; lower-case
   * input reuses the upper-case frames.
   */
  private static final String CHARSET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?-/\"'%#*\u00c4\u00d6\u00dc\u0130\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@\u00c2\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u00cc\u015e\u00a1\u011e";

  /**
   * Output of projectToScreen and unprojectFromScreen. Any later projection overwrites them, so
   * callers read them straight after the call, as the debug menu does before setCameraTarget.
   */
  public static int screenX;
  public static int screenY;
  /**
   * Cleared by shutdown; run() then finishes its current frame, leaves the loop and destroys the
   * MIDlet.
   */
  private static boolean running = true;

  /**
   * Counts gameplay frames only (state 4). keyPressed stamps keyPressTimes with it, so the tap
   * gaps measured by wasShortTapped ignore time spent in menus.
   */
  public static long tickCount = 0L;
  /**
   * Counts every pass of run(). It schedules a garbage collection every 16 passes and picks the
   * loader spinner frame as frameCounter % 8.
   */
  private static long frameCounter = 0L;
  /**
   * Milliseconds since the previous paint, capped at 142 before Sprite.advanceTime sees it, so a
   * 400 ms stall advances animations by only 142 ms.
   */
  public static long frameDelta;
  static long lastFrameTime;

  private static long lastRunTime;

  /**
   * Per-state frame counter: state 4 counts consecutive frames in Board.mode 2 with it, and step 1
   * of the resource loader resets it.
   */
  public static int stateTimer;
  /**
   * Starts at 1, the boot loader; because subState is 0 before the first paint, that state's
   * subState 0 step loads and draws the logo.
   */
  public static int gameState = 1;

  /**
   * Step counter of the current state: setGameState zeroes it and every paint increments it at its
   * end.
   */
  public static int subState = 0;
  public static boolean firstPlay = true;
  public static Graphics screenGraphics;
  public static boolean drawingWorld;
  private long lastPaintTime;

  /**
   * Re-entrancy guard for paint(): a paint that starts while another is running returns at once
   * without drawing.
   */
  private static boolean painting;
  public static String[] texts;

  /**
   * Row r, column c is a cell of the on-screen flag grid. Columns 0..7 form the first page and
   * 8..15 the second; for example, teamGrid[1][9] is slot 25.
   */
  public static final byte[][] teamGrid = {
    {0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 20, 21, 22, 23},
    {8, 9, 10, 11, 12, 13, 14, 15, 24, 25, 26, 27, 28, 29, 30, 31}
  };

  public static int cursorRow;
  public static int cursorCol;
  public static int cursorLayer;
  public static int lastTeamIndex;

  /**
   * Holds the (row, column) of the first pick in [0],[1] and of the second in [2],[3], in the same
   * coordinates as cursorRow and cursorCol.
   */
  public static int[] pickCells = new int[4];
  public static int menuId;
  public static int defaultMenuId = 101;
  /**
   * -10 is below any list row index, so comparisons such as item == moreGamesItem never match
   * until a real row is stored.
   */
  public static int friendlyItem = -10;
  public static int modesItem = -10;
  public static int moreGamesItem = -10;
  public static int optionsItem = -10;
  public static int exitItem = -10;
  public static Image backgroundImage;
  private static Image logoImage;
  public static Image badgeImage;
  public static Image mapImage;
  public static Image flagsImage;
  public static Image clockImage;
  public static Image scoreBoardImage;
  public static Image footerImage;
  static Graphics clockGraphics;
  static Graphics scoreBoardGraphics;
  static Graphics footerGraphics;
  public static int mainMenuIndex = 0;
  public static int previousMenuId = 101;
  public static int menuTicks;
  public static int selectedIndex;
  public static int lastSelectedIndex;
  public static int menuScroll;
  public static int durationIndex = 1;
  public static int defaultDurationIndex = 1;
  public static int defaultCameraOffset = 4;
  public static int pickCount = 0;
  public static int[] matchTeams = new int[2];
  public static int fixtureCount;
  public static int scrollY;
  public static int listRowY;
  public static boolean knockoutStage;
  public static String scorerText;
  public static int scorerTeam = -1;
  public static String versionText;
  public static int textClipTop;
  public static int textClipBottom;
  public static boolean firstRun = true;
  /**
   * Layout constants derived from the 128×160 screen: panelWidth is 128 - 30 - 30 = 68, listTop is
   * 140 - 26 = 114, buttonLeft is 132 and buttonWidth is 128 - 48 - 48 = 32.
   */
  private static int panelTop = 30;
  private static int panelWidth = 128 - panelTop - panelTop;
  private static int rowHeight = 26;
  private static int listTop = 140 - rowHeight;
  private static int buttonTop = 48;
  private static int buttonLeft = listTop + 18;
  private static int buttonWidth = 128 - buttonTop - buttonTop;
  private static int buttonHeight = 22;
  private static int buttonInset = 31;
  /**
   * infoTopA is 80 - 13 = 67, half a rowHeight above the screen's vertical centre; infoTopB (72)
   * and textY (81) follow it for the loading caption.
   */
  private static int infoTopA = 80 - (rowHeight >> 1);
  private static int infoTopB = infoTopA + 5;
  private static int textY = infoTopB + 9;
  /**
   * Three random text offsets for the match loading screen, drawn in 0..13 by setGameState(6).
   */
  public static int[] loadingTips = new int[3];
  public static int gridCols = 4;
  public static int boxColor = 20228;
  public static int boxLeft = 4;
  /**
   * boxWidth is 128 - 4 - 4 = 120, a box with a 4-pixel margin on each side; leftPad 9 and
   * rightPad 110 place the flags inside it.
   */
  public static int boxWidth = 128 - boxLeft - boxLeft;
  public static int frameColor = 20228;
  public static int[][] hexOffsetsX = new int[3][6];
  public static int[][] hexOffsetsY = new int[3][6];
  public static int[] hexX;
  public static int[] hexY;
  public static boolean shootoutOnly = false;
  public static int extraTimeChoice = 0;
  public static int kitChoice;
  public static boolean matchPaused = false;
  public static final int leftPad = boxLeft + 5;
  public static final int rightPad = boxLeft + boxWidth - 9 - 5;
  /**
   * gridTop 31, gridWidth 122 and rowTop 49 follow from these; the panel* and footer* values reuse
   * the same 122×80 rectangle at (3, 31).
   */
  public static int gridX = 32;
  public static int gridY = 34;
  public static int margin = 3;
  public static int gridTop = gridY - 3;
  public static int gridWidth = 128 - margin - margin;
  public static int gridHeight = 80;
  public static int cellSize = 18;
  public static int cellGap = 11;
  public static int rowTop = gridTop + 18;
  public static int rowLeft = 24;
  public static int tableRowsY = rowTop + cellGap;
  public static int rankColumnX = 24;
  public static int goalDiffColumnX = 24 + 5 * cellSize;
  public static int tableArrowY = 100;
  public static int tableArrowSpread = 40;
  public static int labelX = margin + 5;
  public static int panelX = margin;
  public static int panelY = gridTop;
  public static int panelW = gridWidth;
  public static int panelH = gridHeight;
  /**
   * titleY is 31 + 18 = 49, subtitleY is 31 + 80 - 20 = 91, loadBarY is 101 and loadBarWidth is
   * 128 - 20 - 20 = 88, all inside the loading panel.
   */
  public static int titleY = panelY + 18;
  public static int subtitleY = panelY + panelH - 20;
  public static int loadBarX = 20;
  public static int loadBarY = panelY + panelH - 10;
  public static int loadBarWidth = 128 - loadBarX - loadBarX;
  public static final int footerX = margin;
  public static final int footerY = gridTop;
  public static final int footerW = gridWidth;
  public static final int footerH = gridHeight;
  /**
   * listClipTop (47) and listClipBottom (101) bound scrolling lists; enterMenu starts scrollY 20
   * pixels above the bottom, at 81.
   */
  public static final int listClipTop = footerY + 16;
  public static final int listClipBottom = footerY + footerH - 10;
  public static int exitChoice = 0;
  /**
   * redrawMenu asks for a full ScreenController.render on the next menu frame, which in turn sets
   * redrawItems so that the current menu repaints its rows once.
   */
  public static boolean redrawMenu;
  public static boolean redrawItems;
  public static int[] menuItemIds;
  public static final byte[] menuTargets = {4, 120, 124, 124};
  /**
   * Incremented by resetClock. Periods 1 and 2 start at minutes 0 and 45, and period 4 starts at
   * 15; the debug menu sets 99 to mark a forced result.
   */
  public static int period;
  public static long elapsedMillis;
  public static long lastClockMillis;
  public static int minute;
  public static int shownMinute;
  public static int endMinute;
  public static int minutesLeft;
  public static boolean stoppageTime;
  public static boolean clockStopped;

  /**
   * Camera bounds. State 6 sets them to 1243 and 339, and the clamps use -15 and -20 as the lower
   * limits.
   */
  private static int maxX;
  private static int maxY;
  /**
   * Top-left corner of the view in projected space; a point is centred when the camera sits at its
   * projected position minus (64, 80).
   */
  protected static int cameraX;
  protected static int cameraY;
  private static int cameraVelX;
  private static int cameraVelY;
  /**
   * In mode 0 the camera follows the ball or its holder automatically, in mode 1 it follows
   * cameraTarget, and in mode 2 it glides in a straight line to targetX/targetY as set by
   * setCameraTarget.
   */
  private static int cameraMode;
  private static boolean cameraSnap;
  private static boolean cameraIdle;
  private static Sprite cameraTarget;
  private static boolean cameraFollowsBody;
  /**
   * The wanted camera position. In modes 0 and 1, moveDeltaX/Y hold the easing base step instead
   * of a glide step.
   */
  private static int targetX;
  private static int targetY;
  private static int moveDeltaX;
  private static int moveDeltaY;
  /**
   * Glide progress, in units of moveDelta/256; updateCamera adds Sprite.frameStep to it each frame
   * in mode 2.
   */
  private static int moveStep;
  private static int moveStartX;
  private static int moveStartY;
  public static boolean cameraReached;
  private static boolean cameraMoved;
  /**
   * Endpoints of the last clipped pitch segment, written by drawPitch's clipping loop.
   */
  private static int clipX;
  private static int clipY;
  private static int clipX2;
  private static int clipY2;
  static int cameraOffsetX;
  public static int stepCounter;
  public static boolean redrawClock;
  public static boolean redrawScoreBoard;
  public static boolean redrawFooter;
  public static boolean powerBarShown;
  public static StringBuffer clockText = new StringBuffer();
  /**
   * Filled width of the footer power bar, out of 70 pixels.
   */
  private static int barFillWidth;
  public static long lastSaveTime = 0L;
  public static boolean barFilled = false;
  public static boolean userInPossession = true;
  public static boolean vibrateEnabled = true;
  public static String barLabel;
  public static boolean aimBarActive;
  public static boolean aimBarShown;
  public static int aimBarX = 0;
  public static boolean aimMovingRight = true;
  /**
   * Frame indexes of '0' and 'A' in CHARSET, computed once so that drawText maps digits and
   * letters without a search.
   */
  private static int digitGlyphBase = CHARSET.indexOf('0');
  private static int letterGlyphBase = CHARSET.indexOf('A');
  /**
   * Per-call scratch space for glyph frames. drawText writes one entry per character, so text
   * passed to it must stay within 75 characters.
   */
  private static short[] glyphIndexes = new short[75];
  private static int textWidth;
  /**
   * Indexed by the highBit of a key mask. The largest mask used, 0x20000, lands in slot 17, hence
   * 18 entries. keyPressGaps holds the tickCount between the last two presses of each key.
   */
  public static long[] keyPressTimes = new long[18];
  private static long[] keyPressGaps = new long[18];
  /**
   * Bit sets of keys, as keyToMask masks. heldKeys is written by the key callbacks; pressedKeys
   * and releasedKeys are rebuilt at the start of each paint and cleared at its end.
   */
  public static int heldKeys = 0;
  public static int pressedKeys = 0;
  private static int releasedKeys = 0;
  private static int previousHeldKeys = 0;
  public static int levelRound;
  private static Random random = new Random();
  /**
   * Two bytes describing the last goal, written by recordGoal and read by buildScorerText.
   */
  private static byte[] lastGoal = new byte[2];
  /**
   * The whole of db.bin, 3400 bytes: a leading 32-byte table indexed by team, 11-byte team records
   * from offset 32, and text data from offset 1152 (see readString).
   */
  static byte[] databaseBytes;
  public static String[] names;
  private static String[] cellNames;
  static String[] teamNames = new String[2];
  /**
   * Two teams of eight; buildScorerText indexes it with the scorer's team and cell index.
   */
  public static String[][] playerNames = new String[2][8];
  public static String[] slotNames = new String[8];
  public static byte[][] teamRatings = new byte[2][6];
  public static byte[] playerSkills = new byte[64];
  public static byte[] shirtColors = new byte[2];
  public static boolean musicOn = true;
  private static Player midiPlayer;
  /**
   * Up to six MIDI tracks split out of s.bin by loadMusicData; playMusic plays them from memory.
   */
  private static byte[][] midiTracks = new byte[6][];
  public static int skillLevel;
  public static int defaultLevel = 1;
  /**
   * Match lengths in minutes, selected by durationIndex 0..4.
   */
  public static final byte[] durations = {3, 5, 7, 10, 20};
  /**
   * Starts at five minutes, which is durations[1] and matches the default durationIndex of 1;
   * writeRecord recomputes it from the saved index.
   */
  public static int matchLengthMillis = 300000;
  public static boolean extraTimeEnabled;
  public static boolean penaltiesEnabled;
  /**
   * quickServe would let a penalty skip its phase-3 pause, but it is read in phase 0, which only a
   * free kick enters; cameraHomeX/Y is the restart spot's screen point (Board.tick).
   */
  public static boolean quickServe;
  public static int cameraHomeX;
  public static int cameraHomeY;
  public static final byte[] fillerBytes = new byte[187];
  /**
   * One 8-byte row per slot. loadTeamStrengths writes column 0, and writeRecord stores all 256
   * bytes.
   */
  public static byte[][] standings = new byte[32][8];
  /**
   * Knockout entries; clearSlotData sets every entry to -1. bracketOffsets gives where each
   * round's entries start, with 16, 8, 4 and 2 entries between consecutive offsets.
   */
  public static byte[] bracket = new byte[32];
  public static final byte[] bracketOffsets = {0, 16, 24, 28, 30};
  static final short[] bracketSteps = {
    0x0001, 0x0002, 0x0004, 0x0008, 0x0012,
    0x0024, 0x0048, 0x0090, 0x0120
  };
  public static byte[] slotTeams = new byte[32];
  public static byte playerGoals;
  public static byte opponentGoals;
  /**
   * 0 before a cup starts; menus 110 and 114 read it to show progress and to choose between the
   * table and the bracket.
   */
  public static int round = 0;
  public static int playerSlot = 0;
  public static int opponentSlot = 0;
  public static byte[] fixtures = new byte[64];
  public static int saveCursor = 0;
  public static byte playerResult = 0;
  public static boolean eliminated;
  public static int teamCount = 0;
  private static int chosenIndex = 0;
  public static int gameMode = 0;
  public static int cupType = 0;
  public static int saveRecordId;
  private static RecordStore recordStore = null;
  public static byte[] recordBytes;
  public static int matchesPlayed = 0;
  /**
   * Settings save image, written by saveGame; after a load, the first 282 bytes are mirrored in
   * gameSaveCopy.
   */
  public static byte[] gameSaveBytes = new byte[306];
  public static byte[] gameSaveCopy = new byte[306];
  private static int cheatStep;
  private static boolean cheatEnabled;
  public static boolean cheatMenuOpen;
  /**
   * Keys checked in order on the main menu; through keyToMask these masks are keys 2, 4, 4, 6 and
   * 2.
   */
  private static int[] cheatCodeSequence = {
    0x0001, 0x0040, 0x0040, 0x0004, 0x0001
  };

  static {
    // The returned font is not kept; all game text is drawn by drawText from tile 11.
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public GameCanvas() {
    // Every coordinate in the class assumes the full 128×160 area that this gives.
    setFullScreenMode(true);
  }

  /**
   * Fixed-point projection: x and y are weighted, summed and shifted right by 16 bits in total, z
   * is subtracted at 1/256 scale, and the origin lands at (669, 223). Example: x 65536 and y 0
   * give 669 + 196 = 865 and 223 - 65 = 158, so a step of 65536 along x moves 196 pixels right and
   * 65 up.
   */
  public static void projectToScreen(int x, int y, int z) {
    // World coordinates to isometric screen coordinates
    screenX = 669 + ((y * 184 >> 8) + (x * 196 >> 8) >> 8);
    screenY = 223 + ((y * 61 >> 8) + (x * -65 >> 8) - z >> 8);
  }

  /**
   * Solves the 2×2 projection for z = 0; its determinant is 196·61 + 184·65 = 23916. The results
   * go into screenX and screenY but are world coordinates shifted right by 8: the point (865, 158)
   * gives 23916·256 / 23916 = 256 for x, which is 65536 >> 8.
   */
  public static void unprojectFromScreen(int screenXInput, int screenYInput) {
    // Inverse of projectToScreen
    screenX = ((screenYInput - 223) * 184 - (screenXInput - 669) * 61 << 8) / -23916;
    screenY = ((screenXInput - 669) * -65 - (screenYInput - 223) * 196 << 8) / -23916;
  }

  /**
   * Loop pacing: the sleep is 100 ms minus the time the previous repaint took, and at least 1 ms.
   * A 30 ms paint is followed by a 70 ms sleep; a paint of 99 ms or more is followed by a 1 ms
   * sleep.
   */
  public final void run() {
    while (running) {
      if ((frameCounter & 0x0F) == 0) {
        System.gc();
      }
      Thread.yield();
      long now = System.currentTimeMillis();
      // Math.min keeps now - lastRunTime from going negative if the clock moves backwards, which
      // would otherwise ask for a sleep longer than 100 ms.
      lastRunTime = Math.min(lastRunTime, now);
      try {
        Thread.sleep(Math.max(1L, 100L - (now - lastRunTime)));
      } catch (Exception ex) {
      }
      lastRunTime = System.currentTimeMillis();
      repaint();
      // Blocks until paint() has finished, so frames never queue up and the next sleep is measured
      // from the end of drawing.
      serviceRepaints();
      ++frameCounter;
    }
    // Runs on the game thread once shutdown has cleared running.
    GloftRF10.instance.destroyApp(true);
    GloftRF10.instance = null;
  }

  /**
   * Music is stopped first and any failure is ignored, so running is always cleared.
   */
  public static void shutdown() {
    try {
      stopMusic();
    } catch (Exception ex) {
    }

    running = false;
  }

  /**
   * Every state change restarts subState at 0. The paint switch runs one step per subState value,
   * so entering a state replays its whole step sequence. State 6 also draws three tip counts in
   * 0..13, which the loading screen reads as loadingTips[subState / 40].
   */
  public static void setGameState(int newState) {
    gameState = newState;
    subState = 0;

    if (newState == 6) {
      for (int i = 0; i < 3; i++) {
        loadingTips[i] = randomRange(0, 13);
      }
    }
  }

  /**
   * Covers the whole 128×160 screen, within whatever clip screenGraphics currently holds.
   */
  public static final void fillScreen(int color) {
    screenGraphics.setColor(color);
    screenGraphics.fillRect(0, 0, 128, 160);
  }

  protected final void paint(Graphics g) {
    if (painting) {
      return;
    } else {
      painting = true;
      screenGraphics = g;
      // Edge detection: pressedKeys holds the keys that are down now but were not down at the last
      // paint, and releasedKeys holds the reverse. Both are cleared at the end of this paint, so
      // wasPressed normally reports a press on one frame only.
      pressedKeys = ~previousHeldKeys & heldKeys;
      releasedKeys = previousHeldKeys & ~heldKeys;
      previousHeldKeys = heldKeys;
      // A gap of more than 3.2 s between two paints in the menu, gameplay or sound-prompt states
      // is treated as a suspend, and music is stopped and deallocated. lastPaintTime is -1 in
      // every other state, so the first frame after entering one of these three never triggers it.
      if (lastPaintTime != -1
          && System.currentTimeMillis() - lastPaintTime > 3200) {

        try {
          if (midiPlayer != null) {
            if (midiPlayer.getState() == Player.STARTED) {
              midiPlayer.stop();
            }
            if (midiPlayer.getState() == Player.PREFETCHED) {
              midiPlayer.deallocate();
            }
          }
        } catch (Exception ex) {
        }
      }
      if (gameState == 4 || gameState == 9 || gameState == 2) {
        if (lastPaintTime != -1
            && System.currentTimeMillis() - lastPaintTime > 3200) {
          // Takes the same steps as the pause key further down, with held keys cleared so that
          // nothing pressed before the suspend acts after it.
          if (gameState == 4) {
            heldKeys = 0;

            setGameState(2);
            enterMenu(3);
            matchPaused = true;
          } else if (gameState == 2 && menuId == 3) {
            selectedIndex = 0;
          } else if (gameState == 2 && menuId == 124 || gameState == 9) {
            selectedIndex = 1;
          }
          redrawMenu = true;
        }
        lastPaintTime = System.currentTimeMillis();
      } else {
        lastPaintTime = -1;
      }
      long now;
      frameDelta = (now = System.currentTimeMillis()) - lastFrameTime;
      if (frameDelta > 142L) {
        frameDelta = 142L;
      }

      lastFrameTime = now;

      // Sprite timing advances once per paint, before any state runs, and this includes the menus.
      Sprite.advanceTime((int) frameDelta);

      switch (gameState) {
        case 1: // '\001'
          fillScreen(0xffffff);
          // Boot loader: the first frame loads and draws the logo; later frames redraw the saved
          // logo and perform one load step each, so a slow load shows as a pause between spinner
          // frames. Steps without work collect garbage and sleep 20 ms.
          if (subState == 0) {
            try {
              logoImage = Image.createImage("/logo.png");
              g.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
              System.gc();
            } catch (Exception exception) {
            }
          } else {
            g.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
            try {
              // No text is drawn in this state: drawText needs tiles[11], which is only loaded at
              // step 11, while the texts arrive at step 3.
              switch (subState) {
                case 2: // '\002'
                  Tile.initAll();
                  break;
                case 3: // '\003'
                  loadTexts();
                  loadMusicData();
                  break;
                case 4: // '\004'
                  ScreenController.initSlot(9);
                  Tile.tiles[9].loadImages(0, 0, -1, 1);
                  Tile.tiles[9].commit();
                  break;
                case 5: // '\005'
                  // Reads the saved settings before any menu appears, so musicOn, vibrateEnabled
                  // and the defaults are known; clearSlotData then wipes the cup tables.
                  saveGame(false);
                  clearSlotData();
                  break;

                case 9: // '\t'
                  break;
                case 11: // '\013'
                  Tile.tiles[11].loadImages(0, 0, -1, 1);
                  Tile.tiles[11].loadImages(1, 0, -1, 1);
                  Tile.tiles[11].commit();
                  break;
                case 13: // '\r'
                  Tile.tiles[7].loadImages(0, 0, -1, 1);
                  Tile.tiles[7].commit();
                  // setGameState zeroes subState, but the subState++ at the end of this paint
                  // makes it 1, so state 5 starts at its step 1.
                  setGameState(5);
                  break;
                default:
                  System.gc();
                  Thread.sleep(20);
                  break;
              }
            } catch (Exception exception1) {
              exception1.printStackTrace();
            }
            if (Tile.tiles != null && Tile.tiles[9] != null) {
              // An eight-frame spinner at (108, 140), drawn only once tile 9 exists, which is from
              // step 4 on.
              Tile.tiles[9].drawAnimFrame(g, 0, (int) (frameCounter % 8), 108, 140, 0, 0, 0);
            }
          }
          break;
        case 5: // '\005'
          try {
            // Resource loader, entered after boot and again whenever state 5 is chosen. Step 1
            // frees tiles 2..6 and the match images, step 5 sets up the tile slots, step 7
            // extracts the background and map images, step 9 loads the database, step 11 loads the
            // flags image from the path in texts[165], step 21 loads tile 1, and step 31 leaves.
            switch (subState) {
              case 1: // '\001'
                for (int i = 2; i < 7; i++) {
                  if (Tile.tiles[i] != null) {
                    Tile.tiles[i].free();
                    Tile.tiles[i] = null;
                  }
                }
                releaseImages();

                scoreBoardImage = null;
                stateTimer = 0;
                break;
              case 5: // '\005'
                Tile.initAll();
                ScreenController.initSlot(0);
                ScreenController.initSlot(1);
                ScreenController.initSlot(2);
                ScreenController.initSlot(3);
                ScreenController.initSlot(6);
                ScreenController.initSlot(5);
                ScreenController.initSlot(4);
                ScreenController.initSlot(8);
                ScreenController.initSlot(10);
                Sprite.resetAnimations();
                System.gc();
                break;
              case 7: // '\007'
                // The background image is taken only on the first run, for the splash in state 8;
                // the reference is stored before the tile is freed.
                if (firstRun) {
                  Tile.tiles[0].loadImages(0, 0, 0, 1);
                  backgroundImage = Tile.tiles[0].images[0][0];
                }
                Tile.tiles[0].free();
                Tile.tiles[8].loadImages(0, 0, 0, 1);
                mapImage = Tile.tiles[8].images[0][0];
                Tile.tiles[8].free();
                break;
              case 9: // '\t'
                loadDatabase();
                break;
              case 11: // '\013'
                flagsImage = Image.createImage(texts[165]);
                break;
              case 21: // '\025'
                Tile.tiles[1].loadImages(0, 0, -1, 0);
                break;
              case 25: // '\031'
              case 26: // '\032'
                break;
              case 29: // '\035'
                levelRound = 0;
                break;
              case 31: // '\037'
                // badgeImage is loaded only when Dialog reports new content; releaseImages clears
                // it again.
                if (Dialog.hasNewContent()) {
                  badgeImage = Image.createImage("/new.png");
                }
                matchPaused = false;
                // The first run goes to the intro text (state 10); later passes go straight to the
                // default menu.
                if (firstRun) {
                  setGameState(10);
                  firstRun = false;
                  System.gc();
                } else {
                  setGameState(2);
                  enterMenu(defaultMenuId);
                }
                break;
              default:
                System.gc();
                Thread.sleep(20);
                break;
            }
          } catch (Exception exception2) {
            exception2.printStackTrace();
          }
          if (logoImage != null) {
            g.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
          }
          if (Tile.tiles != null && Tile.tiles[9] != null) {
            Tile.tiles[9].drawAnimFrame(g, 0, (int) (frameCounter % 8), 108, 140, 0, 0, 0);
          }
          // The logo and spinner are all that show on the first run and on step 0. Later passes
          // draw a panel with the caption texts[147] and a progress bar fed by subState.
          if (firstRun || subState == 0) {
            break;
          }
          if (firstRun) {
            fillScreen(0xffffff);
            screenGraphics.drawImage(logoImage, 64, 60, Graphics.HCENTER | Graphics.TOP);
            GameBoard.drawProgressBar(
                buttonTop, buttonLeft, buttonWidth, subState + 13, buttonInset);
            break;
          }

          screenGraphics.setClip(0, 0, 128, 160);
          fillScreen(0);
          GameBoard.drawFilledBox(
              panelTop, infoTopA, panelWidth, rowHeight, boxColor);
          screenGraphics.setColor(0xffffff);
          drawText(screenGraphics, texts[147], 64, textY, 1, 0);
          if (subState != 0) {
            GameBoard.drawProgressBar(
                buttonTop, infoTopB, buttonWidth, subState, buttonHeight);
          }
          break;

        case 3: // '\003'
          // Setup and the switch to gameplay happen in one frame, and state 4 starts on the next
          // paint.
          GameBoard.startMatch();
          setGameState(4);
          break;
        case 9: // '\t'
          {
            // Sound prompt with two boxes, texts[89] on the left and texts[90] on the right. Mask
            // 68 is keys 4 and 6 (plus the arrows, through wasPressed) and toggles between the
            // boxes; mask 8448 is key 5, the -5 code or the -6 soft key, and confirms.
            fillScreen(5133);
            drawPanel(4, 39, 120, 65, frameColor);
            ScreenController.drawWrappedText(
                texts[88], 64, 54, 10, 1, 1, 1, -1);
            menuItemIds = new int[] {89, 90};
            for (int x = 0; x < 2; x++) {
              g.setColor(frameColor);
              g.drawRect(64 + (x > 0 ? 21 : -47), 83, 26, 14);
              g.setColor(166922);
              g.drawRect(64 + (x > 0 ? 21 : -47) + 1, 84, 24, 12);
              // The selected box flashes: it is shown in its highlight colors on 4 of every 7
              // frames.
              if (x == selectedIndex && frameCounter % 7L < 4L) {
                g.setColor(166922);
                g.drawRect(64 + (x > 0 ? 21 : -47), 83, 26, 14);
                g.setColor(6731883);
                g.drawRect(64 + (x > 0 ? 21 : -47) + 1, 84, 24, 12);
              }
              drawText(
                  g,
                  texts[menuItemIds[x]],
                  64 + (x > 0 ? 1 : -1) * 34,
                  89,
                  1,
                  x == selectedIndex ? 0 : 1);
            }
            drawText(g, texts[8], 5, 153, 0, 0);
            if (wasPressed(68)) {
              selectedIndex = 1 - selectedIndex;
            }
            if (wasPressed(8448)) {
              // Picking the left box (index 0) turns music on. When music is off, playMusic
              // returns at once, so the splash starts silent.
              musicOn = (selectedIndex == 0);
              setGameState(8);
              playMusic(5);
              firstPlay = false;
            }
            break;
          }
        case 10: // '\n'
          {
            // Intro text: each frame sleeps 500 ms inside paint, and step 10 sleeps a further
            // second, so the text stays for roughly six seconds before the sound prompt opens with
            // its second option selected.
            fillScreen(0);
            ScreenController.drawWrappedText(
                texts[152], 64, 42, 10, 1, 1, 0, -1);
            if (subState == 10) {
              try {
                Thread.sleep(1000);
              } catch (Exception ex) {
              }

              logoImage = null;
              setGameState(9);
              selectedIndex = 1;
              break;
            }
            try {
              Thread.sleep(500);
            } catch (Exception ex) {
            }

            break;
          }
        case 4: // '\004'
          tickCount++;
          // Debug menu, reachable only after the key sequence on the main menu. Each entry either
          // sets the scores directly, with period 99 marking a forced result that recordGoal
          // reads, or restarts play at a fixed spot and aims the camera at the ball. While the
          // menu is open, nothing else updates.
          if (cheatEnabled) {
            // Only in open play (Board.mode 0). Mask 4096 is the -7 soft key, which toggles the
            // debug menu.
            if (Board.mode == 0) {
              if (wasPressed(4096)) {
                cheatMenuOpen = !cheatMenuOpen;
              }
              if (cheatMenuOpen) {
                fillScreen(0x000000);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawString(texts[132], 0, 0, 0);

                screenGraphics.drawString(texts[133], 0, 24, 0);
                screenGraphics.drawString(texts[134], 0, 36, 0);
                screenGraphics.drawString(texts[135], 0, 48, 0);
                screenGraphics.drawString(texts[136], 0, 60, 0);
                screenGraphics.drawString(texts[144], 0, 72, 0);
                screenGraphics.drawString(texts[145], 0, 84, 0);
                screenGraphics.drawString(texts[146], 0, 96, 0);
                // Keys, through keyToMask: 4 (mask 64) forces 3-0 for playerA, 5 or -5 (256)
                // forces 0-0, and 6 (mask 4) forces 0-3. Keys 1 and 3 restart mode 7 at the ball
                // for playerA or playerB, and keys 7 and 9 start modes 5 and 4 at fixed points.
                if (wasPressed(64)) {
                  Board.playerA.score = 3;
                  Board.playerB.score = 0;
                  period = 99;
                  GameBoard.endPeriod();
                  cheatMenuOpen = false;
                } else if (wasPressed(256)) {
                  Board.playerA.score = 0;
                  Board.playerB.score = 0;
                  period = 99;
                  GameBoard.endPeriod();
                  cheatMenuOpen = false;
                } else if (wasPressed(4)) {
                  Board.playerA.score = 0;
                  Board.playerB.score = 3;
                  period = 99;
                  GameBoard.endPeriod();
                  cheatMenuOpen = false;
                } else if (wasPressed(128)) {
                  TurnController.startMode(7, Board.playerA.index, Sprite.ball.posX,
                      Sprite.ball.posY);
                  projectToScreen(Sprite.ball.posX, Sprite.ball.posY, 0);
                  setCameraTarget(false, screenX, screenY, 1, -1);
                  cheatMenuOpen = false;
                } else if (wasPressed(2)) {
                  TurnController.startMode(7, Board.playerB.index, Sprite.ball.posX,
                      Sprite.ball.posY);
                  projectToScreen(Sprite.ball.posX, Sprite.ball.posY, 0);
                  setCameraTarget(false, screenX, screenY, 1, -1);
                  cheatMenuOpen = false;
                } else if (wasPressed(32)) {
                  // The sign of x follows whether playerB is flipped, and the sign of y follows
                  // the half the ball is in. For example, a ball at y -5000 with playerB not
                  // flipped gives (138496, -89344).
                  TurnController.startMode(5, Board.playerA.index,
                      Board.playerB.flipped ? -138496 : 138496,
                      Sprite.ball.posY <= 0 ? -89344 : 89344);
                  Board.phase = 4;
                  projectToScreen(Sprite.ball.posX, Sprite.ball.posY, 0);
                  setCameraTarget(false, screenX, screenY, 1, -1);
                  cheatMenuOpen = false;
                } else if (wasPressed(8)) {
                  TurnController.startMode(4, Board.playerA.index,
                      Board.playerB.flipped ? 123648 : -123648,
                      Sprite.ball.posY > 0 ? 10240 : -10240);
                  Board.phase = 4;
                  projectToScreen(Sprite.ball.posX, Sprite.ball.posY, 0);
                  setCameraTarget(false, screenX, screenY, 1, -1);
                  cheatMenuOpen = false;
                }
              }
            }
            if (cheatMenuOpen) {
              break;
            }
          }
          if (Board.mode == 2) {
            // Counts frames spent in mode 2; music track 3 starts on the fourth such frame.
            if (stateTimer == 3) {
              playMusic(3);
            }
            stateTimer++;
          } else {
            stateTimer = 0;
          }
          // Pausing goes to menu 3 and sets matchPaused. That keeps the current match choices
          // through saveGame(false) and makes every player's idleFrames grow each frame.
          if (wasPressed(8192)) {
            setGameState(2);
            enterMenu(3);
            matchPaused = true;

            try {
              stopMusic();
            } catch (Exception ex) {
            }
          }
          // The order matters: the clock advances, then all sprites and AI update, then the camera
          // follows the new positions, and only then is the world drawn from that camera.
          GameBoard.updateTimer();
          updateAll();
          updateCamera(false);
          ScreenController.drawAt(cameraX, cameraY);
          // drawingWorld is true only while sprites are drawn in world space, so code called from
          // drawSprites can tell world drawing apart from overlays.
          drawingWorld = true;
          ScreenController.drawSprites();
          drawingWorld = false;
          // The user marker and the cue show in modes 0, 1 and 2, once phase passes 5, or once
          // phaseTimer reaches 10010. The cue also needs userInPossession set, a ball holder, and
          // a mode other than 8.
          if (Board.mode == 0 || Board.mode == 1 || Board.mode == 2 || Board.phase > 5
              || Board.phaseTimer >= 10010) {
            Sprite.userMarker.draw(g, cameraX, cameraY, Config.userFootballer);
            if (userInPossession && Board.mode != 8 && Config.ballHolder != null) {
              Sprite.cueSprite.draw(g, cameraX, cameraY, Board.cueTarget);
            }
          }
          GameBoard.drawScreen();
          break;
        case 6: // '\006'
          try {
            // Match loader keyed by subState. Step 2 builds the 58×11 scoreboard with both flags,
            // frees tiles 0 and 1, releases images and stops music. Steps 4..13 load tile 5,
            // 16..45 and 48..77 load two image sets of tile 2, and 80..89 load tile 3. Steps 92,
            // 94 and 95 load tiles 6, 4 and 10, step 98 creates the clock and footer images, and
            // step 99 starts the match.
            if (subState == 2) {
              Tile.cleanup();
              if (scoreBoardImage == null) {
                scoreBoardImage = Image.createImage(58, 11);
                scoreBoardGraphics = scoreBoardImage.getGraphics();
              }
              int idx1;
              int idx2;
              // In the cup (gameMode 1), matchTeams hold slot numbers that slotTeams maps to
              // teams; in the other modes they hold team indexes directly.
              if (gameMode == 1) {
                idx1 = slotTeams[matchTeams[0]];
                idx2 = slotTeams[matchTeams[1]];
              } else {
                idx1 = matchTeams[0];
                idx2 = matchTeams[1];
              }
              scoreBoardGraphics.setColor(4210752);
              scoreBoardGraphics.fillRect(0, 0, 58, 11);
              scoreBoardGraphics.setColor(0xffffff);
              scoreBoardGraphics.drawRect(0, 0, 57, 10);
              scoreBoardGraphics.setColor(4210752);
              scoreBoardGraphics.fillRect(1, 1, 56, 9);
              drawFlag(scoreBoardGraphics, idx1, 3, 2);
              drawFlag(scoreBoardGraphics, idx2, 44, 2);
              for (int i = 0; i < 2; i++) {
                if (Tile.tiles[i] != null) {
                  Tile.tiles[i].free();
                  Tile.tiles[i] = null;
                }
              }
              releaseImages();
              stopMusic();
              maxX = 1243;
              maxY = 339;
            } else if (subState >= 4 && subState < 14) {
              if (subState == 4) {
                System.gc();
                Thread.yield();
                Tile.prepareLoad();
              }
              // Large tile sets load in fixed slices, one per frame. N slices of moduleCount / N +
              // 1 frames always reach moduleCount; for example, 25 frames in 10 slices of 3.
              // commit() runs once, after the last slice.
              int seg = Tile.tiles[5].moduleCount / 10 + 1;
              int start = seg * (subState - 4);
              Tile.tiles[5].loadImages(0, start, start + seg - 1, 1);
              if (subState == 13) {
                Tile.tiles[5].commit();
              }
            } else if (subState >= 16 && subState < 46) {
              if (subState == 16) {
                System.gc();
                Thread.yield();
              }
              // Tile 2 loads in 30 slices per image set. A moduleCount of 100 gives slices of 4,
              // so step 16 loads 0..3 and step 45 ends at index 119.
              int seg = Tile.tiles[2].moduleCount / 30 + 1;
              int idx = seg * (subState - 16);
              Tile.tiles[2].loadImages(0, idx, idx + seg - 1, 2);
            } else if (subState >= 48 && subState < 78) {
              if (subState == 48) {
                System.gc();
                Thread.yield();
              }
              int seg = Tile.tiles[2].moduleCount / 30 + 1;
              int idx = seg * (subState - 48);
              Tile.tiles[2].loadImages(1, idx, idx + seg - 1, 2);
              if (subState == 77) {
                Tile.tiles[2].commit();
              }
            } else if (subState >= 80 && subState < 90) {
              if (subState == 80) {
                System.gc();
                Thread.yield();
              }
              // Only the last slice is followed by commit(); tile 3 uses 10 slices, like tile 5.
              int seg = Tile.tiles[3].moduleCount / 10 + 1;
              int idx = seg * (subState - 80);
              Tile.tiles[3].loadImages(2, idx, idx + seg - 1, 2);
              if (subState == 89) {
                Tile.tiles[3].commit();
              }
            } else if (subState == 92) {
              System.gc();
              Thread.yield();
              Tile.tiles[6].loadImages(0, 0, -1, 1);
              Tile.tiles[6].commit();
            } else if (subState == 94) {
              System.gc();
              Thread.yield();
              Tile.tiles[4].loadImages(0, 0, -1, 1);
              Tile.tiles[4].commit();
            } else if (subState == 95) {
              System.gc();
              Thread.yield();
              Tile.tiles[10].loadImages(0, 0, -1, 1);
              Tile.tiles[10].commit();
            } else if (subState == 96) {
              Tile.cleanup();
              System.gc();
              Thread.yield();
              Sprite.resetAnimations();
            } else if (subState == 98) {
              System.gc();
              Thread.yield();
              clockImage = Image.createImage(40, 11);
              clockGraphics = clockImage.getGraphics();
              footerImage = Image.createImage(70, 9);
              footerGraphics = footerImage.getGraphics();
            } else if (subState == 99) {
              setGameState(3);
            } else {
              Thread.yield();
              Thread.sleep(20);
            }
          } catch (Exception exception4) {
            exception4.printStackTrace();
          }
          // Loading screen: subState doubles as progress out of 100, with state 3 following at 99.
          // subState / 40 stays within loadingTips (0..2), and the status line changes every 10
          // frames, cycling through 8 entries.
          if (subState != 0) {
            fillScreen(5133);
            drawPanel(panelX, panelY, panelW, panelH, frameColor);
            drawCenteredText(gridX, gridY, texts[92], 1);
            int count = loadingTips[subState / 40];
            // Counts 10..13 all show texts[118]; a count of 3 shows texts[111].
            int i = Math.min(count, 10);
            ScreenController.drawWrappedText(
                texts[i + 108], 64, titleY, 10, 1, 1, 0, -1);
            drawText(screenGraphics, playerNames[0][subState / 10 % 8], 64, subtitleY, 1, 0);
            GameBoard.drawProgressBar(loadBarX, loadBarY, loadBarWidth,
                subState, 100);
          }
          break;
        case 8: // '\b'
          Tile.tiles[9] = null;
          // Splash: the first-run background with a prompt strip that blinks on 5 of every 10
          // frames. Key 5 or -5 opens the default menu and drops the image. Tile 9, the loader
          // spinner, is released here.
          g.drawImage(backgroundImage, 0, 0, 0);

          g.setColor(13158600);
          g.fillRect(0, 131, 128, 12);
          if (subState % 10 < 5) {
            drawText(g, texts[119], 64, 135, 1, 0);
          }
          if (wasPressed(256)) {
            setGameState(2);
            enterMenu(defaultMenuId);
            backgroundImage = null;
          }
          break;

        case 2: // '\002'
          {
            // Menu frame: a pending redrawMenu first renders the full screen through
            // ScreenController, marks firstDraw and hands over to the item redraw. Each menu below
            // sets titleId and which soft-key icons show, and the shared title bar is drawn after
            // the switch.
            boolean firstDraw = false;
            int titleId = -1;
            boolean showLeftKey = true;
            boolean showRightKey = true;
            screenGraphics.setClip(0, 0, 128, 160);
            if (redrawMenu) {
              ScreenController.render();
              firstDraw = true;
              redrawMenu = false;
              redrawItems = true;
            }
            switch (menuId) {
              case 3: // '\003'
                if (redrawItems) {
                  redrawItems = false;
                  menuItemIds = new int[] {56, 57, 58, 59};
                  ScreenController.drawMenu(30, 30, 4, selectedIndex,
                      menuItemIds);
                }
                titleId = 93;
                break;

              case 101: // 'e'
                // firstPlay is cleared only when music is on. With music off, playMusic does
                // nothing and the attempt repeats each time the menu reopens, since enterMenu
                // resets menuTicks.
                if (menuTicks == 1 && firstPlay) {
                  playMusic(5);
                  if (musicOn) {
                    firstPlay = false;
                  }
                }
                if (redrawItems) {
                  redrawItems = false;
                  if (Dialog.hasNewContent()) {
                    menuItemIds = new int[] {15, 16, 21, 19, 23};
                  } else {
                    menuItemIds = new int[] {15, 16, 19, 23};
                  }

                  int selected = selectedIndex;
                  int[] items = menuItemIds;
                  int y = 30;
                  screenGraphics.setClip(0, 0, 128, 160);
                  int visible;
                  // At most five rows are shown, and the first row is chosen so that the selection
                  // stays inside the window: a selection of 6 with 5 visible rows would show rows
                  // 2..6.
                  if (items.length < 5) {
                    visible = items.length;
                  } else {
                    visible = 5;
                  }
                  int first;
                  for (int item = first = selectedIndex < visible ? 0 : selectedIndex - visible + 1;
                      item < first + visible; item++) {
                    if (lastSelectedIndex != selectedIndex) {
                      lastSelectedIndex = selectedIndex;
                    }
                    // redrawMenu is set each time a row is drawn, so the next frame renders again;
                    // this menu therefore repaints every frame, which keeps the badge blink
                    // moving.
                    redrawMenu = true;
                    Sprite.uiSprite.tile.drawFrame(screenGraphics, 7, y, false, false,
                        item == selectedIndex ? 1 : 2, 0);
                    // moreGamesItem starts at -10, which matches no row, so no badge shows until it
                    // is set.
                    if (item == moreGamesItem && subState % 10 < 5 && menuId == 101) {
                      Dialog.drawBadge(screenGraphics, badgeImage, 100, y + 2, 0);
                    }
                    drawText(screenGraphics, texts[items[item]], 60, y + 5, 1,
                        selected != item && item != moreGamesItem ? 1 : 0);
                    y += 19;
                  }
                }
                if (Dialog.hasNewContent()) {
                  redrawMenu = true;
                }
                titleId = 0;
                showRightKey = false;
                if (!cheatEnabled) {
                  // Progress restarts on the menu's second frame. The expected key is tested
                  // before the reset mask, so it never resets itself. Mask 4095 covers keys 0..9,
                  // star, pound and -5, with the arrows added by wasPressed, but not the -6 and -7
                  // soft keys.
                  if (menuTicks == 1) {
                    cheatStep = 0;
                  }

                  if (wasPressed(cheatCodeSequence[cheatStep])) {
                    cheatStep++;
                  } else if (wasPressed(4095)) {
                    cheatStep = 0;
                  }
                  if (cheatStep == cheatCodeSequence.length) {
                    cheatEnabled = true;
                  }
                }
                if (cheatEnabled) {
                  screenGraphics.setClip(0, 0, 128, 160);
                  screenGraphics.setColor(16711680);
                  screenGraphics.drawString(
                      "Cheat mode enabled", 0, 20, 0);
                }
                break;
              case 124: // '|'
                // Two-row confirmation; enterMenu preselects the second row.
                if (redrawItems) {
                  redrawItems = false;
                  menuItemIds = new int[] {89, 90};
                  screenGraphics.setClip(0, 0, 128, 160);
                  int y = 0;

                  for (int p = 0; p < 2; p++) {
                    Sprite.uiSprite.tile.drawFrame(screenGraphics, 3, y + 43, false,
                        false, p == selectedIndex ? 1 : 2, 0);
                    drawText(screenGraphics, texts[menuItemIds[p]], 33, y + 48, 0,
                        p == selectedIndex ? 0 : 1);
                    y += 19;
                  }
                }
                titleId = 58 + exitChoice;
                showRightKey = false;
                break;
              case 129: // '\201'
                if (redrawItems) {
                  redrawItems = false;
                  menuItemIds = new int[] {24, 25};
                  ScreenController.drawMenu(30, 42, 2, selectedIndex,
                      menuItemIds);
                }
                titleId = 17;
                break;
              case 110: // 'n'
                // Row 0 shows texts 96, 98 and 99. Row 1 shows the next cup fixture once round is
                // above 0; otherwise it shows texts[97 + 2·(gameMode - 1)], which is 97 for
                // gameMode 1 and 99 for gameMode 2.
                if (redrawItems) {
                  redrawItems = false;
                  menuItemIds = new int[] {60, 61};
                  ScreenController.drawMenu(30, 25, 2, selectedIndex,
                      menuItemIds);
                  screenGraphics.setClip(0, 0, 128, 160);
                  drawPanel(9, 70, 110, 64, boxColor);
                  if (selectedIndex == 0) {
                    ScreenController.drawWrappedText(
                        texts[96], 64, 77, 10, 1, 1, 0, -1);
                    ScreenController.drawWrappedText(
                        texts[98] + "^" + texts[99], 64, 94, 10, 1, 1, 0, -1);
                  } else if (round != 0) {
                    drawFlagFramed(screenGraphics,
                        slotTeams[matchTeams[0]], 30, 77);
                    GameBoard.loadTeam(0, slotTeams[matchTeams[0]], 0);
                    drawText(
                        screenGraphics, teamNames[0], 44, 77, 0, 0);

                    drawText(screenGraphics,
                        texts[148] + ":", 64, 94, 1, 0);
                    // In cupType 1, rounds above 3 are shown one lower, and the total is 6
                    // instead of 7.
                    drawText(screenGraphics,
                        (round > 3 && cupType == 1 ? round - 1
                                                         : round)
                            + " " + texts[121] + " "
                            + (cupType == 1 ? 6 : 7),
                        64,
                        104,
                        1,
                        0);
                  } else {
                    ScreenController.drawWrappedText(
                        texts[97 + (gameMode - 1 << 1)],
                        64,
                        84,
                        10,
                        1,
                        1,
                        0,
                        -1);
                  }
                }
                titleId = 61;
                // The left soft key hides on row 1 before the first round, and when the shown
                // round equals the total; for example, round 7 in cupType 1 shows as 6 of 6.
                if (selectedIndex != 0 && round == 0) {
                  showLeftKey = false;
                }
                if (selectedIndex == 1
                    && (round > 3 && cupType == 1 ? round - 1 : round)
                        == (cupType == 1 ? 6 : 7)) {
                  showLeftKey = false;
                }
                break;

              case 115: // 's'
                ScreenController.drawFixtures();
                titleId = 6;
                showRightKey = false;
                break;
              case 112: // 'p'
                {
                  int textId;
                  // eliminated selects the message texts[149] under the title texts[91]; otherwise
                  // the message is texts[124] under texts[4].
                  if (eliminated) {
                    textId = 149;
                    titleId = 91;
                  } else {
                    textId = 124;
                    titleId = 4;
                  }
                  GameBoard.drawFilledBox(5, 17, 118, 111, boxColor);
                  ScreenController.drawWrappedText(
                      texts[textId], 64, 46, 17, 1, 1, 0, -1);
                  showRightKey = false;
                  break;
                }
              case 121: // 'y'
                ScreenController.drawMessage(texts[120]);
                titleId = 27;
                showLeftKey = false;
                break;
              case 116: // 't'
                ScreenController.drawFixtures();
                titleId = 4;
                break;
              case 126: // '~'
              case 114: // 'r'
                // From round 3 on, menu 114 shows the knockout bracket and repaints every frame;
                // before that, and always for menu 126, it shows the table. Only menu 114 shows
                // the right soft key.
                if (menuId != 126 && round >= 3) {
                  redrawMenu = true;
                  ScreenController.drawBracket();
                } else {
                  GameBoard.drawTable();
                }
                titleId = 4 + gameMode - 1;
                showRightKey = menuId == 114;
                break;
              case 120: // 'x'
                if (redrawItems) {
                  drawPanel(
                      boxLeft,
                      35,
                      boxWidth,
                      67,
                      boxColor);
                }

                // The ids are rebuilt every frame because this menu draws its rows every frame.
                // Only row 0 shows the music state, texts[94] when music is on and texts[95] when
                // it is off, with arrows while that row is selected.
                menuItemIds = new int[] {26, 27, 22};
                for (int k = 0; k < 3; k++) {
                  if (k == selectedIndex) {
                    screenGraphics.setColor(
                        boxColor);
                    screenGraphics.fillRect(
                        boxLeft + 3, 43 + k * 19, boxWidth - 5, 12);
                    if (k == 0) {
                      GameBoard.drawArrows(
                          79,
                          46 + k * 19,
                          24,
                          1);
                    }
                  }
                  if (k == 0) {
                    boolean musicShown = k == 0 && musicOn;
                    drawText(
                        screenGraphics,
                        texts[94 + (musicShown ? 0 : 1)],
                        79,
                        46 + k * 19,
                        1,
                        k == selectedIndex ? 0 : 1);
                  }
                  drawText(screenGraphics, texts[menuItemIds[k]], 10,
                      46 + k * 19, 0, k == selectedIndex ? 0 : 1);
                }
                titleId = 19;
                showLeftKey = (selectedIndex != 0);
                break;
              case 106: // 'j'
                // Drawn once, on the full render: both flags and names, with the current Board
                // score between them.
                if (firstDraw) {
                  int idx;
                  if (gameMode == 0) {
                    idx = matchTeams[0];
                  } else {
                    idx = slotTeams[matchTeams[0]];
                  }

                  GameBoard.drawFilledBox(5, 72, 118, 15, boxColor);
                  drawFlagFramed(screenGraphics, idx, 10, 76);
                  drawText(screenGraphics, names[idx], 23, 77, 0, 0);
                  if (gameMode == 0) {
                    idx = matchTeams[Board.opponentIndex];
                  } else {
                    idx = slotTeams[matchTeams[Board.opponentIndex]];
                  }
                  drawFlagFramed(screenGraphics, idx, 109, 76);
                  drawText(screenGraphics, names[idx], 105, 77, 2, 0);
                  drawText(screenGraphics,
                      "" + Board.playerA.score + " : "
                          + Board.playerB.score,
                      64,
                      77,
                      1,
                      0);
                }
                titleId = 5;
                showRightKey = false;
                break;
              case 103: // 'g'
                if (redrawItems) {
                  redrawItems = false;
                  drawPanel(3, 18, 122, 78, frameColor);
                  screenGraphics.setColor(frameColor);
                  screenGraphics.drawLine(64, 36, 64, 95);
                  Sprite.uiSprite.tile.drawFrame(
                      screenGraphics, 64, 20, false, false, 13, 0);
                  // Ratings panels show for both picks in gameMode 0 and for the first pick only
                  // in other modes. While no pick is confirmed, the second side shows a black
                  // patch and texts[150].
                  for (int p = 0; p < (gameMode == 0 ? 2 : 1); p++) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    if (pickCount == 0 && p == 1) {
                      screenGraphics.setColor(0);
                      screenGraphics.fillRect(90, 24, 9, 7);
                    } else {
                      drawFlagFramed(screenGraphics, matchTeams[p],
                          29 + p * 61, 24);
                      ScreenController.drawStatLabels(34 + p * 61, 68, 14);
                      ScreenController.drawPolygon(
                          34 + p * 61,
                          68,
                          3,
                          teamRatings[p],
                          p,
                          14700544);
                    }
                    drawText(screenGraphics,
                        pickCount == 0 && p == 1 ? texts[150] : names[matchTeams[p]],
                        33 + p * 61,
                        33,
                        1,
                        0);
                  }
                }
                screenGraphics.setClip(0, 0, 128, 160);
                drawPanel(3, 97, 122, 40, frameColor);
                // lastTeamIndex above 7 means the slots span two pages of 8 columns, so page markers
                // are drawn.
                if (lastTeamIndex > 7) {
                  GameBoard.drawArrows(
                      64, 112, 57, 1);
                }
                // teamGrid holds two rows of 16 slot indexes. (cursorCol / 8) << 3 picks the
                // 8-column page that holds the cursor: cursorCol 11 shows slots 16..23 and 24..31.
                for (int r = 0; r < 2; r++) {
                  for (int c = 0; c < 8; c++) {
                    byte idx;
                    if ((idx = teamGrid[r][(cursorCol / 8 << 3) + c]) != -1) {
                      drawFlag(screenGraphics, idx, 14 + c * 13,
                          107 + r * 14);
                    }
                  }
                }
                screenGraphics.setColor(0xffffff);
                // pickCells holds (row, column) pairs for up to two confirmed picks: [0],[1]
                // for the first and [2],[3] for the second. Boxes are drawn only while the first
                // pick's page is shown.
                for (int f = 0; f < 2; f++) {
                  if (pickCount > f
                      && pickCells[1] / 8 == cursorCol / 8) {
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.drawRect(13
                            + pickCells[(f << 1) + 1] * 13
                            - 1,
                        106 + pickCells[f << 1] * 14 - 1, 12, 10);
                  }
                }
                // The cursor blinks out on one of every 7 ticks. For the first pick it shows
                // 0xFFFF00 most of the time and 0xFF0000 on two ticks of seven; the second pick
                // uses its own pair of colors.
                if (pickCount < 2 && menuTicks % 7 < 6) {
                  screenGraphics.setClip(0, 0, 128, 160);
                  int col1 = pickCount == 0 ? 16711680 : 346522;

                  int col2 = pickCount == 0 ? 0xffff00 : 6724095;

                  int color = menuTicks % 7 != 1 && menuTicks % 7 != 4
                      ? col2
                      : col1;
                  screenGraphics.setColor(color);
                  screenGraphics.drawRect(13 + cursorCol % 8 * 13
                          - 1,
                      106 + cursorRow * 14 - 1, 12, 10);
                }
                titleId = 1;
                break;
              case 104: // 'h'
                // The team panels are drawn only on the full render; the kit labels below are
                // redrawn every frame over white patches at y 60 and 122.
                if (firstDraw) {
                  for (int p = 0; p < 2; p++) {
                    GameBoard.drawFilledBox(35, 15 + p * 62,
                        58, 60, boxColor);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(38, 15 + p * 62 + 12, 53, 45);
                    drawSprite(0, 60);
                    if (p == 0) {
                      drawText(screenGraphics,
                          gameMode == 0 ? names[matchTeams[0]]
                                           : names[slotTeams[matchTeams[0]]],
                          69,
                          19,
                          1,
                          0);
                    } else {
                      drawText(screenGraphics,
                          gameMode == 0 ? names[matchTeams[1]]
                                           : names[slotTeams[matchTeams[1]]],
                          69,
                          81,
                          1,
                          0);
                    }
                    if (p == 0) {
                      drawFlagFramed(screenGraphics,
                          gameMode == 0 ? matchTeams[0]
                                           : slotTeams[matchTeams[0]],
                          45,
                          19);
                    } else {
                      drawFlagFramed(screenGraphics,
                          gameMode == 0 ? matchTeams[1]
                                           : slotTeams[matchTeams[1]],
                          45,
                          81);
                    }
                  }
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(40, 60, 48, 12);
                screenGraphics.fillRect(40, 122, 48, 12);
                // kitChoice packs two binary choices: kitChoice / 2 for the upper side and
                // kitChoice % 2 for the lower.
                drawText(screenGraphics,
                    texts[54 + kitChoice / 2],
                    64,
                    63,
                    1,
                    1);
                drawText(screenGraphics, texts[54 + kitChoice % 2], 64,
                    125, 1, 1);
                GameBoard.drawArrows(65, 63, 20, 1);
                GameBoard.drawArrows(65, 125, 20, 1);
                if (redrawItems) {
                  redrawItems = false;
                  screenGraphics.setClip(0, 0, 128, 160);
                  Tile.tiles[1].drawFrame(screenGraphics, 59, 32, false, false, 0, 0);
                  Tile.tiles[1].drawFrame(
                      screenGraphics, 59, 94, false, false, 0, Board.opponentIndex);
                }
                titleId = 2;
                break;
              case 102: // 'f'
                {
                  // Three rows when gameMode is 0, otherwise two; opening from menu 120 also
                  // forces two. Masks 1 and 16 move between rows, and 64 and 4 change the value in
                  // the current row; both wrap around.
                  int opts = gameMode == 0 ? 3 : 2;
                  // When opened from options (menu 120), it offers only duration and skill, and
                  // the left soft key is hidden.
                  if (previousMenuId == 120) {
                    opts = 2;
                  }

                  // The row choice wraps on masks 1 and 16, and the row's value wraps on 64 and 4;
                  // for example, durationIndex 4 moving right becomes 0. skillLevel cycles through
                  // 0..4 and extraTimeChoice through 0..1.
                  if ((selectedIndex = cycleChoice(1, 16, selectedIndex, opts, true, true)) == 0) {
                    durationIndex = cycleChoice(64, 4, durationIndex, 5, false, true);
                  } else if (selectedIndex == 1) {
                    skillLevel = cycleChoice(64, 4, skillLevel, 5, false, true);
                  } else if (selectedIndex == 2) {
                    extraTimeChoice = cycleChoice(64, 4, extraTimeChoice, 2, false, true);
                  }
                  if (redrawItems) {
                    redrawItems = false;
                    if (gameMode == 0) {
                      drawSprite(49, 29);
                      drawText(screenGraphics, names[matchTeams[0]],
                          leftPad + 9 + 2, 23, 0, 1);
                      drawText(screenGraphics, names[matchTeams[1]],
                          rightPad - 4, 52, 2, 1);
                      drawFlagFramed(screenGraphics, matchTeams[0],
                          leftPad, 23);
                      drawFlagFramed(screenGraphics, matchTeams[1],
                          rightPad, 52);
                    }

                    menuItemIds = new int[] {35, 36, 37};
                    // The box grows with the row count: 3 rows give 3·19 + 10 = 67 pixels.
                    GameBoard.drawFilledBox(boxLeft, gameMode == 0 ? 66 : 35,
                        boxWidth, opts * 19 + 10, boxColor);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(boxLeft + 3,
                        (gameMode == 0 ? 66 : 35) + 4,
                        boxWidth - 5,
                        opts * 19 + 10 - 8);
                  }
                  int rowY = gameMode == 0 ? 74 : 43;
                  for (int row = 0; row < opts; row++) {
                    if (row == selectedIndex) {
                      screenGraphics.setColor(
                          boxColor);
                      screenGraphics.fillRect(
                          boxLeft + 3, rowY + row * 19, boxWidth - 5, 12);
                      GameBoard.drawArrows(79,
                          (gameMode == 0 ? 77 : 46) + row * 19,
                          24,
                          1);
                    }
                    drawText(screenGraphics, texts[menuItemIds[row]], 10,
                        (gameMode == 0 ? 77 : 46) + 1 + row * 19, 0, row == selectedIndex ? 0 : 1);

                    String label = "";
                    switch (row) {
                      case 0: // '\0'
                        // durations is in minutes (writeRecord multiplies by 60000), so durationIndex
                        // must stay in 0..4.
                        label = ""
                            + durations[durationIndex]
                            + " " + texts[151];
                        break;
                      case 1: // '\001'
                        label = texts[41 + skillLevel];
                        break;
                      case 2: // '\002'
                        label = texts[89 + extraTimeChoice];
                        break;
                      default:
                        break;
                    }
                    drawText(screenGraphics, label, 79,
                        (gameMode == 0 ? 77 : 46) + 1 + row * 19, 1,
                        row == selectedIndex ? 0 : 1);
                  }
                  titleId = 28;
                  showLeftKey = (previousMenuId != 120);
                  break;
                }
              case 122: // 'z'
                if (redrawItems) {
                  menuItemIds = new int[] {17, 18};
                  ScreenController.drawMenu(30, 42, 2, selectedIndex,
                      menuItemIds);
                }
                titleId = 16;
                showLeftKey = true;
                break;
              case 119: // 'w'
                ScreenController.drawMessage(texts[107]);
                titleId = 22;
                showLeftKey = false;
                break;
              case 132:
                {
                  // Maps this frame's key to the code that Dialog.handleKey takes, or 0 when there
                  // is none. When handleKey returns true, the game reloads through state 5, whose
                  // last step opens defaultMenuId (set to 101 here) unless it is the first run.
                  int key = 0;
                  if (wasPressed(8448)) {
                    key = 25;
                  } else if (wasPressed(1)) {
                    key = 21;
                  } else if (wasPressed(16)) {
                    key = 32;
                  } else if (wasPressed(64)) {
                    key = 23;
                  } else if (wasPressed(4)) {
                    key = 24;
                  } else if (wasPressed(4096)) {
                    key = 26;
                  }
                  if (Dialog.handleKey(key)) {
                    defaultMenuId = 101;
                    setGameState(5);
                    enterMenu(101);
                  }
                  Dialog.draw(screenGraphics);
                  break;
                }
              default:
                break;
            }
            // The title bar, with its title text and soft-key icons, is drawn after the menu body
            // so that it stays on top.
            if (titleId >= 0) {
              String title = texts[titleId];
              screenGraphics.setClip(0, 0, 128, 160);
              screenGraphics.getColor();
              Sprite.uiSprite.tile.drawAnimFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
              drawText(
                  screenGraphics,
                  title,
                  4,
                  4,
                  0,
                  1);
              Sprite.uiSprite.tile.drawModule(screenGraphics, 14, 0, 149, 0, 0, 0);
              if (showRightKey) {
                Sprite.uiSprite.tile.drawModule(
                    screenGraphics, 12, 111, 149, 0, 0, 0);
              }
              if (showLeftKey) {
                Sprite.uiSprite.tile.drawModule(
                    screenGraphics, 11, 0, 149, 0, 0, 0);
              }
            }

            // ScreenController.updateState runs after drawing, so selection changes show on the
            // following frame.
            ScreenController.updateState();
            menuTicks++;
            break;
          }
        default:
          break;
      }
      // Incremented after the state has run, so a state entered by setGameState during this paint
      // starts at subState 1 on its first frame.
      subState++;
      if (matchPaused) {
        for (int k = 0; k < 8; k++) {
          Board.playerA.pieces[k].idleFrames++;
          Board.playerB.pieces[k].idleFrames++;
        }
      }
      heldKeys &= ~releasedKeys;
      // Consumes this frame's key edges, so a press is not reported again on the next frame.
      pressedKeys = 0;
      releasedKeys = 0;
      painting = false;
    }
  }

  /**
   * Drops the menu and match images and the database. names goes too, so loadDatabase must run
   * again before any name lookup; state 5 does this at its step 9.
   */
  public static void releaseImages() {
    try {
      mapImage = null;
      badgeImage = null;
      flagsImage = null;
      clockImage = null;
      clockGraphics = null;
      footerImage = null;
      footerGraphics = null;

      databaseBytes = null;
      names = null;

      System.gc();
      Thread.sleep(20);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * o.bin starts with a count and a table of 4 bytes per entry, which is skipped, followed by a
   * second count and that many UTF strings. Anything thrown is printed, and texts keeps whatever
   * was read.
   */
  private static void loadTexts() {
    try {
      DataInputStream dis = new DataInputStream(
          GameCanvas.class.getResourceAsStream("/o.bin"));

      int numTexts = dis.readUnsignedShort();
      dis.skipBytes(numTexts << 2);
      numTexts = dis.readUnsignedShort();

      texts = null;
      texts = new String[numTexts];

      for (int i = 0; i < numTexts; i++)
        texts[i] = dis.readUTF();

      dis.close();

      GameSetup.init();

      ScreenController.initSlot(7);

      ScreenController.initSlot(11);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void enterMenu(int menu) {
    // Every menu entry resets the selection, scrolling and menuTicks and asks for a full redraw;
    // the branches below then do the per-menu setup.
    menuId = menu;
    redrawMenu = true;
    lastSelectedIndex = 0;
    selectedIndex = 0;
    menuTicks = 0;
    menuScroll = 0;
    scrollY = listClipBottom - 20;
    if (menu != 103) {
      cellNames = null;
    }
    // Team select: outside gameMode 0, all 32 slots are emptied and playerSlot becomes -2. Both
    // picks start on teamGrid[0][0], which is slot 0, and that team is loaded into pick 0.
    if (menu == 103) {
      if (gameMode != 0) {
        for (int i = 0; i < slotTeams.length; i++) {
          slotTeams[i] = -1;
          playerSlot = -2;
        }
      }

      cursorRow = 0;
      cursorCol = 0;
      cursorLayer = 0;
      // One page (limit 7) for cupType 1 in the cup, otherwise two pages (15).
      lastTeamIndex = cupType == 1 && gameMode == 1 ? 7 : 15;
      pickCount = 0;
      matchTeams[0] = matchTeams[1] = teamGrid[cursorRow][cursorCol];
      GameBoard.loadTeam(pickCount, matchTeams[0], 0);
    } else if (menu == 124) {
      selectedIndex = 1;
    } else if (menu == 106) {
      scrollY = 60;

      // Keeps a copy of both scores in playerGoals and opponentGoals as the menu opens.
      playerGoals = Board.playerA.score;
      opponentGoals = Board.playerB.score;
    } else if (menu == 114 || menu == 126) {
      // playerSlot >> 2 picks the group of four slots; playerSlot 9 selects row 2.
      selectedIndex = chosenIndex = playerSlot >> 2;
    } else if (menu == 101) {
      // Restores the main menu's last row and leaves cup mode, so gameMode is 0 after endCup.
      selectedIndex = mainMenuIndex;
      shootoutOnly = false;
      gameMode = 0;
    } else if (menu == 104 && gameMode != 0) {
      // Kit choice outside gameMode 0: both sides start on kit 0, and when the two shirt colors
      // are equal, the second team switches to kit 1, which kitChoice 1 records as kitChoice % 2.
      kitChoice = 0;

      GameBoard.loadTeam(0, slotTeams[matchTeams[0]], kitChoice / 2);
      GameBoard.loadTeam(1, slotTeams[matchTeams[1]], kitChoice % 2);
      if (shirtColors[0] == shirtColors[1]) {
        kitChoice = 1;

        GameBoard.loadTeam(1, slotTeams[matchTeams[1]], 1);
      }

    } else if (menu == 102) {
      // The settings menu starts from the stored defaults each time it opens.
      durationIndex = defaultDurationIndex;

      skillLevel = defaultLevel;

      cameraOffsetX = defaultCameraOffset;

    } else if (menu == 110) {
      eliminated = false;
    }
  }

  /**
   * Clamps at the ends without wrapping: at 0, mask 1 leaves the value at 0, and at count - 1,
   * mask 16 leaves it there.
   */
  public static int cycleChoice(int keyLeft, int keyRight, int current, int count, boolean markDirty) {
    return cycleChoice(1, 16, current, count, true, false);
  }

  /**
   * Either key counts only on the frame it was pressed. With wrapAround, count 5 and current 0,
   * keyLeft gives (0 + 5 - 1) % 5 = 4; without wrapAround the value stays 0. redrawItems is set on
   * any such key even when the value does not change, and markDirty also requests a full render.
   */
  public static int cycleChoice(int keyLeft, int keyRight, int current, int count, boolean markDirty, boolean wrapAround) {
    if (wasPressed(keyLeft) || wasPressed(keyRight)) {
      int next;
      // keyLeft is tested first, so pressing both keys in one frame counts as keyLeft.
      if (wasPressed(keyLeft)) {
        next = (wrapAround ? (current + count - 1) % count : (current > 0 ? current - 1 : 0));
      } else {
        next = (wrapAround ? (current + 1) % count : (current < count - 1 ? current + 1 : count - 1));
      }
      if (markDirty) {
        redrawMenu = true;
      }
      redrawItems = true;
      current = next;
    }
    return current;
  }

  /**
   * Reads lastGoal as recordGoal writes them. Bit 7 of byte 0 picks the playerNames row,
   * and bits 0..6 the entry; byte 0 = -123 (0x85) gives row 1, entry 5. Byte 1 is printed signed,
   * with an apostrophe after it.
   */
  public static void buildScorerText() {
    scorerTeam = lastGoal[0] >> 7 & 1;

    scorerText = playerNames[scorerTeam][lastGoal[0] & 0x7f];

    scorerText = scorerText + " " + lastGoal[1] + "'";
  }

  /**
   * Redraws the top and bottom bars, then hatches the 120-pixel play band with a vertical line on
   * every other pixel column.
   */
  public static void drawGrid() {
    clearBars();
    screenGraphics.setClip(0, 20, 128, 120);
    screenGraphics.setColor(4360);
    for (int x = 0; x < 128; x += 2) {
      screenGraphics.drawLine(x, 20, x, 140);
    }
  }

  /**
   * Centres the text on x + 32, draws it at y + 3, and returns drawText's width.
   */
  public static int drawCenteredText(int x, int y, String text, int size) {
    screenGraphics.setClip(0, 0, 128, 160);
    return drawText(screenGraphics, text, x + 32, y + 3, 1, 0);
  }

  /**
   * Leaves a 2-pixel band of color between the white outline and the white interior, which is w -
   * 5 by h - 5 at an offset of 3.
   */
  public static void drawPanel(
      int x, int y, int w, int h, int color) {
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.setColor(color);
    screenGraphics.fillRect(x, y, w, h);
    screenGraphics.setColor(0xffffff);
    screenGraphics.drawRect(x, y, w, h);
    screenGraphics.setColor(0xffffff);
    screenGraphics.fillRect(
        x + 3, y + 3, w - 5, h - 5);
  }

  /**
   * enterMenu(101) also resets gameMode to 0.
   */
  public static void endCup() {
    enterMenu(101);
    round = 0;
  }

  public static void drawSprite(int x, int y) {
    Sprite.uiSprite.tile.drawFrame(screenGraphics, x, y, false, false, 15, 0);
  }

  public static void resetMatchState() {

    // playerA always restarts as index 0 with flipped set, and playerB as index 1 unflipped. Both
    // scores, the markers, the pending event and every piece's state are cleared.
    Board.playerA.index = 0;
    Board.playerB.index = 1;
    Board.matchTime = 0;
    Board.matchPeriod = 0;
    Board.opponentIndex = 1;
    Board.playerA.flipped = true;
    Board.playerB.flipped = false;
    Board.playerA.score = 0;
    Board.playerB.score = 0;
    Config.markers[0] = null;
    Config.markers[1] = null;
    Config.markerActive[0] = false;
    Config.markerActive[1] = false;
    Board.pendingEvent = -1;
    for (int j = 0; j < 2; j++) {
      for (int k = 0; k < 8; k++) {
        Board.sides[j].pieces[k].resetState();
      }
    }
  }

  /**
   * Starts the next period. Period 2 starts at minute 45 and period 4 at 15, otherwise at 0.
   * minutesLeft (the added time) is drawn from 2..3 in period 1 and from 2..5 after. endMinute is
   * 45 + minutesLeft up to period 2, then 15.
   */
  public static void resetClock() {
    period++;

    elapsedMillis = 0L;

    minute = period == 2 ? 45 : period == 4 ? 15 : 0;

    stoppageTime = false;
    clockStopped = false;

    minutesLeft = randomRange(2, period == 1 ? 3 : 5);

    endMinute = period <= 2 ? 45 + minutesLeft : 15;
  }

  private static void updateAll() {

    // Animates the sprites whose phase is 0, from the last sprite to the first.
    for (int index = Sprite.spriteCount - 1; index >= 0; index--) {
      Sprite sprite;
      if ((sprite = Sprite.sprites[index]).phase == 0) {
        sprite.animate();
      }
    }

    // When runStateMachine returns true, the team and AI updates are skipped, but the ball's
    // position is still refreshed.
    if (TurnController.runStateMachine()) {
      Sprite.ball.refreshPosition();
      return;
    }

    TurnController.updateFrame();

    Board.playerA.updateTeam();
    Board.playerB.updateTeam();
    // Pieces update from index 7 down, alternating between playerA and playerB at each index.
    for (int i = 7; i >= 0; i--) {
      Board.playerA.pieces[i].updateAi();
      Board.playerB.pieces[i].updateAi();
    }

    Sprite.ball.refreshPosition();
  }

  /**
   * cameraIdle makes the next updateCamera jump straight to its target instead of easing.
   */
  public static void setCameraIdle(boolean snap) {
    cameraMode = 0;
    cameraIdle = true;
  }

  /**
   * Clears cameraIdle, so the next updateCamera eases towards cameraTarget rather than jumping.
   */
  public static void followTarget(boolean snap, Sprite target, boolean followBody) {
    cameraMode = 1;
    cameraIdle = false;
    cameraTarget = target;
    cameraFollowsBody = false;
  }

  public static void setCameraTarget(
      boolean snap, int targetScreenX, int targetScreenY, int speed, int dir) {
    // Directions 0..7 shift the aim 21 pixels sideways, 10 pixels vertically, or both; any other
    // dir, such as -1, aims at the point itself.
    switch (dir) {
      case 0:
        targetScreenX -= 21;
        targetScreenY -= 10;
        break;
      case 1:
        targetScreenY -= 10;
        break;
      case 2:
        targetScreenX += 21;
        targetScreenY -= 10;
        break;
      case 3:
        targetScreenX += 21;
        break;
      case 4:
        targetScreenX += 21;
        targetScreenY += 10;
        break;
      case 5:
        targetScreenY += 10;
        break;
      case 6:
        targetScreenX -= 21;
        targetScreenY += 10;
        break;
      case 7:
        targetScreenX -= 21;
        break;
      default:
        break;
    }
    cameraMode = 2;
    cameraIdle = false;
    cameraSnap = false;
    // Only a new target restarts the glide, so calling this every frame with the same point keeps
    // the current move going.
    if (targetX != targetScreenX - 64 || targetY != targetScreenY - 80) {
      targetX = targetScreenX - 64;
      targetY = targetScreenY - 80;
      targetX = clamp(targetX, -15, maxX);
      targetY = clamp(targetY, -20, maxY);
      int dx = Math.abs(targetX - cameraX);
      int dy = Math.abs(targetY - cameraY);
      // speed is the number of pixels per step along the longer axis, in 8.8 fixed point, with the
      // other axis scaled to match. A camera at (0, 0) and a target of (100, 50) with speed 1 give
      // moveDeltaX 256 and moveDeltaY 128: one pixel right and half a pixel down per step.
      if (dx == 0 || dy == 0) {
        moveDeltaX = clamp(speed, 0, dx) << 8;
        moveDeltaY = clamp(speed, 0, dy) << 8;
      } else if (dx > dy) {
        moveDeltaX = clamp(speed, 0, dx) << 8;
        moveDeltaY = (moveDeltaX * dy) / dx;
      } else {
        moveDeltaY = clamp(speed, 0, dy) << 8;
        moveDeltaX = (moveDeltaY * dx) / dy;
      }
      if (targetX < cameraX)
        moveDeltaX = -moveDeltaX;
      if (targetY < cameraY)
        moveDeltaY = -moveDeltaY;
      moveStep = 1;
      moveStartX = cameraX;
      moveStartY = cameraY;
    }
  }

  public static void updateCamera(boolean snap) {
    if (cameraIdle) {
      snap = true;
      cameraIdle = false;
    }
    if (cameraMode == 0) {
      // Follows the ball when nobody holds it, or just after an open-play pickup (holdTime up
      // to 2), unless a player is active.
      if ((Config.ballHolder == null || (Config.holdTime <= 2 && Board.mode == 0)) && Config.activePlayer == null) {
        cameraTarget = Sprite.ball;
        cameraFollowsBody = false;
      } else {
        if (Config.ballHolder != null)
          cameraTarget = Config.ballHolder;
        else
          cameraTarget = Config.activePlayer;
        cameraFollowsBody = true;
      }
    }
    if (cameraMode == 0 || cameraMode == 1) {
      int worldX = cameraTarget.posX;
      int worldY = cameraTarget.posY;
      if (cameraMode == 0) {
        if (Board.mode == 0)
          worldY = clamp(worldY, -76800, 76800);
        else if (Board.mode == 5)
          worldY = clamp(worldY, -90112, 90112);
        // In auto mode, mode 3 or a ball beyond |x| 144384 freezes the camera for this frame; no
        // clamping or flash update happens either.
        if (Board.mode == 3 || (cameraMode == 0 && Math.abs(Sprite.ball.posX) > 144384))
          return;
        if (worldY == cameraTarget.posY && worldX == cameraTarget.posX)
          cameraMoved = false;
        else
          cameraMoved = true;
      }
      projectToScreen(worldX, worldY, 0);
      // moveDeltaX/Y become the offset between the target's projected and drawn positions, limited
      // to ±50 and ±10 except for the ball; clampStep uses them as its base step.
      moveDeltaX = screenX - cameraTarget.drawX;
      moveDeltaY = screenY - cameraTarget.drawY;
      if (cameraTarget != Sprite.ball) {
        moveDeltaX = clamp(moveDeltaX, -50, 50);
        moveDeltaY = clamp(moveDeltaY, -10, 10);
      }
      targetX = screenX - 64;
      targetY = screenY - 80;
      // With a player followed and cameraMoved false (in mode 0, this means the target needed no
      // clamping), the view leads 21 pixels sideways and 10 pixels vertically in the facing
      // direction. For directions 2, 3, 6 and 7, the lead applies only on one side, chosen by the
      // team's flipped flag.
      if (cameraFollowsBody && !cameraMoved) {
        Config target = (Config) cameraTarget;
        switch (target.direction) {
          case 0:
            targetX -= 21;
            targetY -= 10;
            break;
          case 1:
            targetY -= 10;
            break;
          case 2:
            targetX += target.team.flipped ? 21 : 0;
            targetY -= target.team.flipped ? 10 : 0;
            break;
          case 3:
            targetX += target.team.flipped ? 21 : 0;
            break;
          case 4:
            targetX += 21;
            targetY += 10;
            break;
          case 5:
            targetY += 10;
            break;
          case 6:
            targetX -= target.team.flipped ? 0 : 21;
            targetY += target.team.flipped ? 0 : 10;
            break;
          case 7:
            targetX -= target.team.flipped ? 0 : 21;
            break;
          default:
            break;
        }
      }
    }
    // Snap: jump to the target and clear the velocity, so the next eased frame starts without the
    // reversal hold.
    if (snap) {
      cameraX = targetX;
      cameraY = targetY;
      cameraVelX = 0;
      cameraVelY = 0;
    } else if (cameraMode == 2) {
      cameraReached = false;
      // Position after moveStep steps from where the move began; moveStep grows by
      // Sprite.frameStep each frame. If the target lies between the current and the next position
      // (projectsBetween), the camera lands on it exactly. cameraReached only turns true on the frame
      // after arrival.
      int x = moveStartX + (moveDeltaX * moveStep >> 8);
      int y = moveStartY + (moveDeltaY * moveStep >> 8);
      if (projectsBetween(targetX, targetY, cameraX, cameraY, x, y)) {
        cameraX = targetX;
        cameraY = targetY;
      } else if (cameraX == targetX && cameraY == targetY) {
        cameraReached = true;
      } else {
        cameraX = x;
        cameraY = y;
        moveStep += Sprite.frameStep;
      }
    } else {
      // Eased follow: each axis moves by the result of clampStep.
      int remainingX = targetX - cameraX;
      int remainingY = targetY - cameraY;
      int stepX = clampStep(remainingX, moveDeltaX);
      int stepY = clampStep(remainingY, moveDeltaY);
      // A step against last frame's direction is held at zero for one frame; the velocity then
      // becomes 0, so the reversal is allowed on the next frame.
      if ((cameraVelX > 0 && stepX < 0) || (cameraVelX < 0 && stepX > 0))
        stepX = 0;
      if ((cameraVelY > 0 && stepY < 0) || (cameraVelY < 0 && stepY > 0))
        stepY = 0;
      cameraX += stepX;
      cameraY += stepY;
      cameraVelX = stepX;
      cameraVelY = stepY;
    }
    // Clamped after every mode, snaps included, so the view never leaves -15..maxX and -20..maxY.
    cameraX = clamp(cameraX, -15, maxX);
    cameraY = clamp(cameraY, -20, maxY);
    // flashSprite jumps between four fixed points chosen by camera band (cameraX below 253, 669,
    // 1086, or above). Each point is one pixel off a corner of the outline drawn by drawPitch
    // segments 0..3.
    if (cameraX < 253) {
      Sprite.flashSprite.drawX = 1;
      Sprite.flashSprite.drawY = 278;
    } else if (cameraX < 669) {
      Sprite.flashSprite.drawX = 507;
      Sprite.flashSprite.drawY = 446;
    } else if (cameraX < 1086) {
      Sprite.flashSprite.drawX = 834;
      Sprite.flashSprite.drawY = 0;
    } else {
      Sprite.flashSprite.drawX = 1340;
      Sprite.flashSprite.drawY = 168;
    }
  }

  /**
   * Finishes exactly when the remaining distance is within |current|; otherwise it returns a step
   * of |current| plus 1, 2 or 4 (for distances under 16, from 16 to 50, and over 50) towards the
   * target. Distance 30 with current 5 or -5 gives 7, distance -30 gives -7, and distance 3 with
   * current 5 gives 3.
   */
  private static int clampStep(int distance, int current) {
    int step;
    if (Math.abs(distance) > Math.abs(current)) {
      if (distance > 0) {
        if (distance < 16)
          step = 1;
        else if (distance > 50)
          step = 4;
        else
          step = 2;
        if (current > 0)
          distance = step + current;
        else
          distance = step - current;
      } else {
        if (distance > -16)
          step = -1;
        else if (distance < -50)
          step = -4;
        else
          step = -2;
        if (current < 0)
          distance = step + current;
        else
          distance = step - current;
      }
    }
    return distance;
  }

  // Cohen-Sutherland region code of a point against the clip rectangle
  private static int outcode(
      int px, int py, int minX, int minY, int maxX2, int maxY2) {
    // Bit 1 means below maxY2, bit 2 above minY, bit 4 right of maxX2 and bit 8 left of minX; 0
    // means inside.
    int code = 0;
    if (py > maxY2)
      code = 1;
    if (py < minY)
      code |= 2;
    if (px > maxX2)
      code |= 4;
    if (px < minX)
      code |= 8;
    return code;
  }

  /**
   * Draws the pitch as seen from a view at (mapX, mapY) into the 120-pixel band between the screen
   * bars. It draws 17 fixed segments in map coordinates, each clipped to the view, then seven
   * tile-10 modules and two single marks wherever they overlap the view.
   */
  static void drawPitch(int mapX, int mapY) {
    screenGraphics.setClip(0, 20, 128, 120);
    screenGraphics.setColor(2732827);
    screenGraphics.fillRect(0, 20, 128, 120);
    int x1 = 0;
    int y1 = 0;
    int x2 = 0;
    int y2 = 0;
    screenGraphics.setColor(0xffffff);
    for (int seg = 0; seg < 17; seg++) {
      switch (seg) {
        case 0:
          x1 = 506;
          y1 = 446;
          x2 = 1339;
          y2 = 168;
          break;
        case 1:
          x1 = 1339;
          y1 = 168;
          x2 = 833;
          y2 = 0;
          break;
        case 2:
          x1 = 833;
          y1 = 0;
          x2 = 0;
          y2 = 278;
          break;
        case 3:
          x1 = 0;
          y1 = 278;
          x2 = 506;
          y2 = 446;
          break;
        case 4:
          x1 = 922;
          y1 = 307;
          x2 = 416;
          y2 = 139;
          break;
        case 5:
          x1 = 389;
          y1 = 406;
          x2 = 520;
          y2 = 362;
          break;
        case 6:
          x1 = 520;
          y1 = 362;
          x2 = 252;
          y2 = 272;
          break;
        case 7:
          x1 = 252;
          y1 = 272;
          x2 = 121;
          y2 = 316;
          break;
        case 8:
          x1 = 1087;
          y1 = 173;
          x2 = 1220;
          y2 = 129;
          break;
        case 9:
          x1 = 1087;
          y1 = 173;
          x2 = 819;
          y2 = 83;
          break;
        case 10:
          x1 = 951;
          y1 = 40;
          x2 = 819;
          y2 = 83;
          break;
        case 11:
          x1 = 319;
          y1 = 383;
          x2 = 366;
          y2 = 367;
          break;
        case 12:
          x1 = 366;
          y1 = 367;
          x2 = 238;
          y2 = 324;
          break;
        case 13:
          x1 = 238;
          y1 = 324;
          x2 = 190;
          y2 = 340;
          break;
        case 14:
          x1 = 1102;
          y1 = 122;
          x2 = 1149;
          y2 = 106;
          break;
        case 15:
          x1 = 1102;
          y1 = 122;
          x2 = 973;
          y2 = 79;
          break;
        case 16:
          x1 = 1020;
          y1 = 63;
          x2 = 973;
          y2 = 79;
          break;
        default:
          break;
      }
      // Screen rows 20..140 correspond to mapY + 20..mapY + 140 in map coordinates, and x covers
      // mapX..mapX + 128.
      int bottom = mapY + 140;
      int right = mapX + 128;
      int top = mapY + 20;
      int left = mapX;
      int cx1 = x1;
      int cy1 = y1;
      int cx2 = x2;
      int cy2 = y2;
      int accepted = 0;
      int x = 0;
      int y = 0;
      int c1 = outcode(cx1, cy1, left, top, right, bottom);
      int c2 = outcode(cx2, cy2, left, top, right, bottom);
      int c;
      // Until the segment is fully inside, or both ends share an outside side, the outside
      // endpoint moves to where the segment crosses that side. A bit set in one code but not the
      // other means the endpoints differ on that axis, so the division never sees zero.
      while (((c1 | c2) != 0) && ((c1 & c2) == 0)) {
        c = ((c1 != 0) ? c1 : c2);
        if ((c & 1) != 0) {
          x = cx1 + ((cx2 - cx1) * (bottom - cy1)) / (cy2 - cy1);
          y = bottom;
        } else if ((c & 2) != 0) {
          x = cx1 + ((cx2 - cx1) * (top - cy1)) / (cy2 - cy1);
          y = top;
        } else if ((c & 4) != 0) {
          y = cy1 + ((cy2 - cy1) * (right - cx1)) / (cx2 - cx1);
          x = right;
        } else if ((c & 8) != 0) {
          y = cy1 + ((cy2 - cy1) * (left - cx1)) / (cx2 - cx1);
          x = left;
        }
        if (c == c1) {
          cx1 = x;
          cy1 = y;
          clipX = cx1;
          clipY = cy1;
          c1 = outcode(cx1, cy1, left, top, right, bottom);
        } else {
          cx2 = x;
          cy2 = y;
          clipX2 = cx2;
          clipY2 = cy2;
          c2 = outcode(cx2, cy2, left, top, right, bottom);
        }
      }
      clipX = cx1;
      clipY = cy1;
      clipX2 = cx2;
      clipY2 = cy2;
      // A segment is accepted only when both ends lie inside; a segment wholly on one side of the
      // view draws nothing.
      if ((c1 | c2) == 0) {
        accepted = 1;
      } else
        accepted = 0;
      if (accepted != 0) {
        screenGraphics.drawLine(
            clipX - mapX,
            clipY - mapY,
            clipX2 - mapX,
            clipY2 - mapY);
      }
    }
    int width = 0;
    int height = 0;
    int x = 0;
    int y = 0;
    for (int f = 1; f <= 7; f++) {
      switch (f) {
        case 1:
          x = 588;
          y = 203;
          width = 168;
          height = 45;
          break;
        case 2:
          x = 328;
          y = 297;
          width = 161;
          height = 49;
          break;
        case 3:
          x = 899;
          y = 116;
          width = 161;
          height = 49;
          break;
        case 4:
          x = 497;
          y = 442;
          width = 20;
          height = 14;
          break;
        case 5:
          x = 1327;
          y = 164;
          width = 20;
          height = 10;
          break;
        case 6:
          x = 824;
          y = 2;
          width = 20;
          height = 13;
          break;
        case 7:
          x = 9;
          y = 274;
          width = 20;
          height = 14;
          break;
        default:
          break;
      }
      // Tests whether the module's rectangle overlaps the view before drawing it relative to mapX
      // and mapY.
      if (y < mapY + 140 && y + height > mapY + 20 && x < mapX + 128 && x + width > mapX) {
        Tile.tiles[10].drawModule(
            screenGraphics, f - 1, x - mapX, y - mapY, 0, 0, 0);
      }
    }
    if (329 < (mapY + 140) &&
        330 > (mapY + 20) &&
        338 < (mapX + 128) &&
        339 > mapX) {
      // A 1×1 drawRect covers 2×2 pixels.
      screenGraphics.drawRect(
          338 - mapX,
          329 - mapY,
          1,
          1);
    }
    if (114 < (mapY + 140) &&
        115 > (mapY + 20) &&
        1002 < (mapX + 128) &&
        1003 > mapX) {
      screenGraphics.drawRect(
          1002 - mapX,
          114 - mapY,
          1,
          1);
    }
  }

  public static void clearBars() {
    screenGraphics.setClip(0, 0, 128, 160);
    screenGraphics.setColor(0);
    // Black bars 20 pixels high at the top and bottom, around the play band.
    screenGraphics.fillRect(0, 0, 128, 20);
    screenGraphics.fillRect(0, 140, 128, 20);
  }

  public static void drawShootoutScore() {
    // Two rows of five shot slots, each 11 pixels wide, with the team icons on the left. Each shot
    // prints "0" when scoreHistory is true and "x" otherwise, in row i % 2 and column i / 2.
    // (roundCount - 1) % 10 + 1 shots are shown: roundCount 12 shows 2, and roundCount 10 shows
    // all 10.
    screenGraphics.setClip(0, 0, 128, 160);

    GameBoard.drawFilledBox(29, 99, 70, 25, 3355443);
    GameBoard.drawFilledBox(29, 123, 70, 15, 0);

    screenGraphics.drawLine(30, 111, 97, 111);

    for (int i = 0; i < 5; i++) {
      screenGraphics.drawLine(43 + i * 11, 100, 43 + i * 11, 122);
    }

    drawIcon(screenGraphics, 0, 32, 102);
    drawIcon(screenGraphics, 1, 32, 114);

    drawText(screenGraphics, texts[105], 63, 128, 1, 0);

    for (int i = 0; i < (Board.roundCount - 1) % 10 + 1; i++) {
      drawText(
          screenGraphics,
          Board.scoreHistory[i] ? "0" : "x",
          48 + 11 * (i / 2),
          102 + 12 * (i % 2),
          1,
          0);
    }
  }

  /**
   * scoreBoardImage holds team A's tile at x 3 and team B's at x 44. Shifting by that offset and
   * clipping to 11×9 shows one tile with a border.
   */
  public static void drawIcon(
      Graphics g, int team, int x, int y) {
    g.setClip(x - 1, y - 1, 11, 9);

    g.setColor(0);
    g.drawRect(x - 1, y - 1, 10, 8);

    g.drawImage(scoreBoardImage, x - (team == 0 ? 3 : 44), y - 2, 0);
  }

  public static void drawScoreLine() {
    // Marks the scoreboard for redraw and repaints the scores between the flags: playerA's
    // right-aligned to end at x 23, the dash at 26, and playerB's from x 32. drawTimer then
    // refreshes the time.
    redrawScoreBoard = true;
    scoreBoardGraphics.setColor(4210752);

    scoreBoardGraphics.setClip(12, 1, 32, 9);
    scoreBoardGraphics.fillRect(12, 1, 32, 9);

    drawText(scoreBoardGraphics, Integer.toString(Board.playerA.score), 23, 3, 2, 0);

    scoreBoardGraphics.setClip(53, 1, 2, 9);
    scoreBoardGraphics.fillRect(53, 1, 2, 9);

    drawText(scoreBoardGraphics, "" + Board.playerB.score, 32, 3, 0, 0);
    drawText(scoreBoardGraphics, "-", 26, 3, 0, 0);

    ScreenController.drawTimer();
  }

  public static void drawProgressBar(String caption) {
    // Power bar: the width is power × 70 / 110, so power 55 fills 35 pixels and power 110 fills
    // all 70. barFilled picks the outline color, and a non-positive power clears it first.
    redrawFooter = true;
    footerGraphics.setColor(4210752);
    footerGraphics.fillRect(0, 0, 70, 9);
    barLabel = caption;
    barFillWidth = Board.playerA.power * 70 / 110;
    if (barFillWidth > 0) {
      footerGraphics.setColor(5009376);
      footerGraphics.fillRect(0, 0, barFillWidth, 9);
    } else {
      barFilled = false;
    }
    if (barFilled) {
      footerGraphics.setColor(75421);
    } else {
      footerGraphics.setColor(0xffffff);
    }
    footerGraphics.drawRect(0, 0, 69, 8);
    drawText(footerGraphics, barLabel, 35, 2, 1, 0);
  }

  /**
   * flagsImage is a vertical strip of 9×7 cells, and cell idx starts idx*7 px down.
   */
  public static void drawFlag(
      Graphics g, int idx, int x, int y) {
    g.setClip(x, y, 9, 7);
    g.drawImage(flagsImage, x, y - idx * 7, 0);
  }

  public static void drawFlagFramed(
      Graphics g, int idx, int x, int y) {
    drawFlag(g, idx, x, y);

    g.setClip(x - 1, y - 1, 11, 9);
    g.setColor(0);

    g.drawRect(x - 1, y - 1, 10, 8);
  }

  /**
   * alignH bit 2 aligns right and bit 1 centres on x; style picks the palette. Both passes share
   * glyphIndexes, so the drawn advance always equals the width that is measured and returned.
   */
  public static int drawText(Graphics g, String text, int x, int y, int alignH, int style) {
    g.setClip(0, 0, 128, 160);
    Tile tile = Tile.tiles[11];
    tile.setPalette(style);
    int width = 0;
    int length = text.length();

    for (int i = 0; i < length; i++) {
      char letter = text.charAt(i);

      // Lower-case letters use the same glyphs as upper case.
      if (letter >= 'A' && letter <= 'Z') {
        glyphIndexes[i] = (short) (letter - 'A' + letterGlyphBase);

      } else if (letter >= 'a' && letter <= 'z') {
        glyphIndexes[i] = (short) (letter - 'a' + letterGlyphBase);

      } else if (letter >= '0' && letter <= '9') {
        glyphIndexes[i] = (short) (letter - '0' + digitGlyphBase);

      } else {
        // Other characters are looked up directly, then as the code 32 lower. In Unicode this
        // turns a lower-case accented Latin-1 letter into its capital, for example é (0xE9) into É
        // (0xC9). Unmatched characters advance 4 pixels.
        glyphIndexes[i] = (short) (CHARSET.indexOf(letter));
        if (glyphIndexes[i] == -1) {
          glyphIndexes[i] = (short) (CHARSET.indexOf(letter - 32));
        }
      }
      if (glyphIndexes[i] == -1) {
        width += 4;
      } else {
        width += glyphWidth(tile, glyphIndexes[i]);
      }
    }

    textWidth = width;

    if ((alignH & 2) != 0) {
      x -= width;
    } else if ((alignH & 1) != 0) {
      x -= width >> 1;
    }

    for (int i = 0; i < length; i++) {
      if (glyphIndexes[i] == -1) {
        x += 4;
      } else {
        int letterWidth = glyphWidth(tile, glyphIndexes[i]);

        tile.drawModule(g, glyphIndexes[i], x, y, 0, 0, 0);
        x += letterWidth;
      }
    }

    return textWidth;
  }

  private static int glyphWidth(Tile tile, int glyphIndex) {
    // Width of the glyph frame's first part: frameOffsets gives the part index, each part takes 4
    // bytes in partData, and its first byte is the module whose width is used.
    int module = tile.partData[tile.frameOffsets[glyphIndex] << 2] & 0xff;
    return tile.moduleWidths[module];
  }

  protected final void keyPressed(int keyCode) {
    // Single-key model: a new press replaces heldKeys. If another key was already held,
    // previousHeldKeys is cleared, so the next paint reports the new key as pressed even if its
    // bit was already set.
    int mask = keyToMask(keyCode);

    if (heldKeys != 0) {
      previousHeldKeys = 0;
    }

    heldKeys = mask;

    // 0x3c000 is the four arrow masks; once none of them is held, Config.dirKey is reset.
    if (Config.dirKey != -1 && (heldKeys & 0x3c000) == 0) {
      Config.dirKey = -1;
    }

    // Records the gap, in gameplay frames, since this key's previous press, for wasShortTapped.
    // Unmapped keys give mask 0 and use slot 0, which they share with mask 1.
    int slot = highBit(mask);
    keyPressGaps[slot] = tickCount - keyPressTimes[slot];
    keyPressTimes[slot] = tickCount;
  }

  protected final void keyReleased(int keyCode) {
    // Clears the released key's bits; the next paint reports them in releasedKeys.
    int mask = keyToMask(keyCode);

    heldKeys &= ~mask;
  }

  public static boolean isHeld(int mask) {
    if ((heldKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Outside active play (state 4 with mode 0), codes -1, -4, -2, -3 also count as keys 2, 6, 8, 4
   * through masks 0x4000, 0x8000, 0x10000, 0x20000.
   */
  public static boolean wasPressed(int mask) {
    if (gameState != 4 || Board.mode != 0) {
      if ((mask & 1) != 0) {
        mask |= 0x4000;
      }
      if ((mask & 4) != 0) {
        mask |= 0x8000;
      }

      if ((mask & 0x10) != 0) {
        mask |= 0x10000;
      }
      if ((mask & 0x40) != 0) {
        mask |= 0x20000;
      }
    }

    if ((pressedKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean wasReleased(int mask) {
    // Applies the same aliasing as wasPressed, but to releases.
    if (gameState != 4 || Board.mode != 0) {
      if ((mask & 1) != 0) {
        mask |= 0x4000;
      }
      if ((mask & 4) != 0) {
        mask |= 0x8000;
      }

      if ((mask & 0x10) != 0) {
        mask |= 0x10000;
      }
      if ((mask & 0x40) != 0) {
        mask |= 0x20000;
      }
    }

    if ((releasedKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Double tap: true on the frame of a press that came less than 5 gameplay frames after the
   * previous press of the same key, or less than 10 for mask 256.
   */
  public static boolean wasShortTapped(int mask) {
    if (!wasPressed(mask)) {
      return false;
    }
    int slot = highBit(mask);
    if (mask == 256) {
      if (keyPressGaps[slot] < 10) {
        return true;
      }
    } else if (keyPressGaps[slot] < 5) {
      return true;
    }

    return false;
  }

  /**
   * Any of keys 0..9, star, pound or -5; outside active play, the arrows count too through
   * wasPressed.
   */
  public static boolean anyFirePressed() {
    return wasPressed(4095);
  }

  private static int keyToMask(int keyCode) {
    // Device codes: -5 shares mask 256 with key 5, -6 (8192) pauses play, and -7 (4096) toggles
    // the debug menu. -1..-4 get the arrow masks 0x4000..0x20000, which wasPressed aliases to keys
    // 2, 6, 8 and 4.
    switch (keyCode) {
      case -7:
        return 4096;
      case -6:
        return 8192;
      case -5:
        return 256;
      case -4:
        return 32768;
      case -3:
        return 131072;
      case -2:
        return 65536;
      case -1:
        return 16384;
      case KEY_POUND:
        return 512;
      case KEY_STAR:
        return 2048;
      case KEY_NUM0:
        return 1024;
      case KEY_NUM1:
        return 128;
      case KEY_NUM2:
        return 1;
      case KEY_NUM3:
        return 2;
      case KEY_NUM4:
        return 64;
      case KEY_NUM5:
        return 256;
      case KEY_NUM6:
        return 4;
      case KEY_NUM7:
        return 32;
      case KEY_NUM8:
        return 16;
      case KEY_NUM9:
        return 8;
      default:
        return 0;
    }
  }

  public static short readShort(
      byte[] buffer, int offset) {
    // Reads a big-endian signed 16-bit value: bytes 0x01, 0x02 give 258.
    return (short) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
  }

  private static int readInt(byte[] buffer, int offset) {
    // Reads a little-endian value, unlike readShort: bytes 1, 0, 0, 0 give 1.
    return ((buffer[offset + 3] & 0xFF) << 24)
        | ((buffer[offset + 2] & 0xFF) << 16)
        | ((buffer[offset + 1] & 0xFF) << 8)
        | (buffer[offset] & 0xFF);
  }

  /**
   * Finds the index of the highest set bit by binary search, for masks of 1 and above: 256 gives
   * 8, 0x20000 gives 17, and both 0 and 1 give 0.
   */
  public static int highBit(int mask) {
    int i = 0;
    int c = 256;
    if (mask >= 65536) {
      i = 16;
      c = 16777216;
    }
    if (mask >= c) {
      i += 8;
      c <<= 4;
    } else {
      c >>= 4;
    }
    if (mask >= c) {
      i += 4;
      c <<= 2;
    } else {
      c >>= 2;
    }
    if (mask >= c) {
      i += 2;
      c <<= 1;
    } else {
      c >>= 1;
    }
    if (mask >= c) {
      i += 1;
    }
    return i;
  }

  public static int clamp(int value, int min, int max) {
    if (value > max) {
      return max;
    }
    if (value < min) {
      value = min;
    }
    return value;
  }

  /**
   * Inclusive at both ends, and the bounds may come in either order: randomRange(5, 2) returns one
   * of the four values 2..5, as Math.abs(nextInt()) % 4 + 2.
   */
  public static int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }
    if (max < min) {
      int t = min;
      min = max;
      max = t;
    }
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Octagonal length estimate without a square root: the larger value plus about 3/8 of the
   * smaller, rounded down term by term. (3, 4) gives 7 - 1 = 6 against a true 5; (100, 100) gives
   * 200 - 50 - 25 + 12 = 137 against 141.
   */
  public static int approxLength(int x, int y) {
    if (x < 0)
      x = -x;
    if (y < 0)
      y = -y;
    int min = x > y ? y : x;
    return x + y - (min >> 1) - (min >> 2) + (min >> 3);
  }

  public static int approxDistance(int a, int b) {
    if (a < 0)
      a = -a;
    if (b < 0)
      b = -b;
    // Returns the length in input units: a² + b² is divided by 256 before integerSqrt, whose 8.8
    // result scales by 16. (768, 1024) gives integerSqrt(6400) = 1280.
    return integerSqrt((a >> 8) * a + (b >> 8) * b);
  }

  /**
   * Mixes x and y into two linear combinations, scales the second by 1 + 1/2 + 1/4, and returns
   * approxLength of the pair.
   */
  public static int isoDepth(int x, int y) {
    int depth;
    return approxLength(y * 506 / 704 + x * 833 / 1088,
        (depth = y * 168 / 704 + x * -278 / 1088) + (depth >> 1) + (depth >> 2));
  }

  /**
   * With f(Q) = (A - B)·(Q - P), the signs of f at A and at B differ exactly when P's projection
   * onto line AB falls strictly between them. For A (0, 0), B (10, 0) and P (4, 3), f(A) = 40 and
   * f(B) = -60, so the result is true.
   */
  public static boolean projectsBetween(int px, int py, int ax, int ay, int bx, int by) {
    int dx = ax - bx;
    int dy = ay - by;
    int c = bx * px - ax * px + by * py - ay * py;
    return ((dx * ax + dy * ay + c) > 0) ^ ((dx * bx + dy * by + c) > 0);
  }

  public static boolean pointNearSegment(int px, int py, int ax, int ay, int bx, int by, int tolerance) {
    // A point on either endpoint counts at once. Otherwise its projection must fall between A and
    // B, and the cross product (A - B) × (P - A), divided by |AB|, is its distance from the line;
    // that distance is accepted up to 1280, with approxLength standing in for |AB|.
    if ((px == ax && py == ay) || (px == bx && py == by)) {
      return true;
    }
    int dx = ax - bx;
    int dy = ay - by;
    int c = bx * px - ax * px + by * py - ay * py;
    if (((dx * ax + dy * ay + c) > 0) ^ ((dx * bx + dy * by + c) > 0)) {
      if (Math.abs(-dy * px + dx * py + bx * ay - ax * by) <= (1280 * approxLength(dx, dy))) {
        return true;
      }
      return false;
    }
    return false;
  }

  // Fixed-point (8.8) square root by Newton iteration
  public static int integerSqrt(int value) {
    // Zero returns at once, which also keeps value / r from dividing by zero.
    if (value == 0)
      return 0;
    int r = value;
    while (true) {
      // Newton step r' = (r + 256·value / r) / 2, whose fixed point is r² = 256·value: 256 (1.0)
      // returns 256, and 6400 returns 1280 after four steps. It stops once an estimate moves by
      // less than 256.
      int h = r + (value / r << 8) >> 1;
      if ((r >= h ? r - h : h - r) < 256)
        return r;
      r = h;
    }
  }

  /**
   * Byte 0 stores the scorer's number, with the team index in bit 7. Byte 1 stores minute, plus
   * 90 in periods 3 and 4 (period 4 starts at 105), or -1 for a forced result.
   */
  public static void recordGoal() {
    Config source;
    // The scorer is the kick taker for a forced result, otherwise the current holder, otherwise
    // the last player to touch the ball.
    if (period == 99) {
      source = Board.kickTaker;
    } else if (Config.ballHolder != null) {
      source = Config.ballHolder;
    } else {
      source = Config.lastToucher;
    }

    if (period != 3 && period != 4) {
      if (period == 99) {
        lastGoal[1] = -1;
      } else {
        lastGoal[1] = (byte) minute;
      }
    } else {
      lastGoal[1] = (byte) (minute + 90);
    }

    lastGoal[0] = (byte) source.cellIndex;

    // cellIndex must fit in 7 bits and team.index must be 0 or 1, or the bits overlap.
    lastGoal[0] |= source.team.index << 7;
  }

  static void loadDatabase() {
    // A fresh buffer on each call; readResource fills it with a single read.
    databaseBytes = new byte[3400];
    readResource("/db.bin", databaseBytes);

    if (names == null) {
      names = new String[32];
    }
    for (int i = 0; i < 32; i++) {
      // Record i starts at 32 + 11·i, and its bytes 3..5 are taken as three one-byte characters.
      int startIdx = 32 + i * 11 + 3;

      char[] nameChars = new char[3];
      nameChars[0] = (char) (databaseBytes[startIdx] & 0xFF);
      nameChars[1] = (char) (databaseBytes[startIdx + 1] & 0xFF);
      nameChars[2] = (char) (databaseBytes[startIdx + 2] & 0xFF);

      names[i] = new String(nameChars);
    }
  }

  /**
   * A record starts with a big-endian text offset and a length byte. Slots with slotTeams -1 get
   * no name.
   */
  public static void loadCellNames() {
    if (cellNames == null) {
      // Allocated once, with the teamCount at that time; enterMenu drops it for every menu except
      // 103.
      cellNames = new String[teamCount];
    }
    for (int i = 0; i < teamCount; i++) {
      if (slotTeams[i] != -1) {
        // Uses the same 11-byte records as loadDatabase; the text offset is relative to 1152,
        // where readString reads.
        int startIdx = 32 + 11 * slotTeams[i];

        short textOffset = readShort(databaseBytes, startIdx);
        startIdx += 2;

        byte nameLength = databaseBytes[startIdx];

        cellNames[i] = readString(textOffset, nameLength);
      }
    }
  }

  public static void loadTeamStrengths() {
    // Loads the database on demand. Byte slotTeams[i] of the leading table becomes that slot's
    // first standings column, so every slot below teamCount must hold a team.
    if (databaseBytes == null) {
      loadDatabase();
    }
    for (int i = 0; i < teamCount; i++) {
      standings[i][0] = databaseBytes[slotTeams[i]];
    }
  }

  private static int readResource(String path, byte[] buffer) {
    try {
      InputStream stream = GameCanvas.class.getResourceAsStream(path);
      // Makes a single read() call, which may fill less than the buffer. Any failure, including a
      // missing resource, returns -1.
      int bytesRead = stream.read(buffer);
      stream.close();
      return bytesRead;
    } catch (Exception ex) {
      return -1;
    }
  }

  static String readString(int offset, int length) {
    char[] value = new char[length];
    int count;
    for (count = 0; count < length; count++) {
      // Reads from offset + 1152 and stops at a zero byte or after length bytes; each byte becomes
      // one character in 0..255.
      byte val = databaseBytes[offset + 1152 + count];

      if (offset + 1152 + count >= databaseBytes.length || val == 0) {
        break;
      }
      value[count] = (char) (val & 0xFF);
    }

    String result = new String(value, 0, count);

    return result;
  }

  private static void loadMusicData() {
    // Runs only while no player exists; once one does, it returns at once.
    if (midiPlayer != null)
      return;
    try {
      DataInputStream midStream = new DataInputStream(
          GameCanvas.class.getResourceAsStream("/s.bin"));
      byte[] buffer4 = new byte[4];
      midStream.readFully(buffer4);
      // s.bin holds a little-endian count, that many little-endian offsets, then the tracks back
      // to back. count - 1 tracks are read, each as long as the gap between consecutive offsets;
      // for example, offsets 0, 1200 and 2500 give tracks of 1200 and 1300 bytes.
      int musicNum = readInt(buffer4, 0);
      byte[] buffer = new byte[musicNum << 2];
      midStream.readFully(buffer, 0, musicNum << 2);

      musicNum--;
      System.out.println(musicNum);
      for (int x = 0; x < musicNum; x++) {
        int length = readInt(buffer, x + 1 << 2) - readInt(buffer, x << 2);
        midiTracks[x] = new byte[length];
        midStream.readFully(midiTracks[x], 0, length);
      }

      midStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Creates a new MIDI player from the stored track on every call, closing the previous one; does
   * nothing while music is off.
   */
  public static void playMusic(int index) {
    try {
      if (!musicOn)
        return;
      ByteArrayInputStream bais = new ByteArrayInputStream(
          midiTracks[index]);
      if (midiPlayer != null)
        midiPlayer.close();
      midiPlayer = Manager.createPlayer(bais, "audio/midi");
      // Realize, rewind and start: each call restarts the track from its beginning.
      midiPlayer.realize();
      midiPlayer.setMediaTime(0);
      midiPlayer.start();
      bais.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * stop() moves a started player to prefetched first, so the deallocate() after it runs in the
   * same call.
   */
  public static void stopMusic() {
    try {
      if (midiPlayer == null)
        return;
      if (midiPlayer.getState() == Player.STARTED) {
        midiPlayer.stop();
      }
      if (midiPlayer.getState() == Player.PREFETCHED) {
        midiPlayer.deallocate();
      }
    } catch (Exception exception) {
    }
  }

  public static int pickByMode(int df, int nm, int hd) {
    // skillLevel 0 picks df, 1 picks nm, and any other value, such as 2..4, picks hd.
    if (skillLevel == 0) {
      return df;
    }
    if (skillLevel == 1) {
      return nm;
    }
    return hd;
  }

  public static int powerOfTwo(int base, int exp) {
    // Returns 2 to the power exp by repeated doubling; exp 0 gives 1.
    int result = 1;
    for (int i = 0; i < exp; i++) {
      result <<= 1;
    }
    return result;
  }

  /**
   * bracket -1 marks a slot as empty.
   */
  public static void clearSlotData() {
    // round goes back to 0, and every standings byte is set to 0.
    round = 0;

    for (int i = 0; i < standings.length; i++) {
      for (int j = 0; j < 8; j++) {
        standings[i][j] = 0;
      }
    }

    for (int i = 0; i < bracket.length; i++) {
      bracket[i] = -1;
    }
  }

  /**
   * Record 1 layout, 330 bytes: [0] round, [1] playerSlot, [2] teamCount, 3..258 standings
   * (32×8), 259..290 bracket, [291] durationIndex, [292] skillLevel, 293..324 slotTeams, [325] eliminated,
   * [326] playerResult. The record is added on the first read if the store is empty.
   */
  public static void writeRecord(boolean write, String recordName) {
    try {
      int recordSize = 330;
      int readOffset = 0;

      recordBytes = new byte[recordSize];
      recordStore = RecordStore.openRecordStore(recordName, true);

      if (write) {
        // The write path stores recordBytes, as left by ScreenController.saveState, into record 1,
        // which must already exist.
        ScreenController.saveState();
        recordStore.setRecord(1, recordBytes, readOffset, recordBytes.length);

      } else if (recordStore.getNumRecords() > 0) {
        recordStore.getRecord(1, recordBytes, readOffset);
        round = recordBytes[readOffset];
        // Byte 1 restores both playerSlot and matchTeams[0].
        matchTeams[0] = playerSlot = recordBytes[readOffset + 1];
        teamCount = recordBytes[readOffset + 2];

        for (int i = 0; i < 32; i++) {
          System.arraycopy(recordBytes, 3 + (i << 3), standings[i], 0, 8);
        }
        System.arraycopy(recordBytes, 259, bracket, 0, 32);

        durationIndex = recordBytes[291];
        // durations is in minutes: durationIndex 0 gives 180000 ms.
        matchLengthMillis = durations[durationIndex] * 60 * 1000;
        skillLevel = recordBytes[292];

        for (int i = 0; i < 32; i++) {
          slotTeams[i] = recordBytes[i + 293];
        }

        eliminated = recordBytes[325] == 1;
        playerResult = recordBytes[326];
      } else {
        ScreenController.saveState();
        // An empty store gets a first record built by saveState, so that record 1 exists for later
        // writes.
        recordStore.addRecord(recordBytes, 0, recordBytes.length);
      }
      recordStore.closeRecordStore();
      recordBytes = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Record 1 is 306 bytes. The first 282 are mirrored into gameSaveCopy; [295] matchesPlayed, [296]
   * sound, [297] vibrate, [298] skillLevel, [299] durationIndex. During a paused match (matchPaused), the
   * current skillLevel and durationIndex are kept.
   */
  public static void saveGame(boolean write) {
    try {
      // Any exception is swallowed silently, whereas writeRecord prints its errors.
      String STORE_NAME = "game_sav";
      int RECORD_ID = 1;

      if (write) {
        recordStore = RecordStore.openRecordStore(STORE_NAME, true);

        // gameSaveBytes is written as ScreenController.backupState leaves it.
        ScreenController.backupState();

        recordStore.setRecord(
            RECORD_ID, gameSaveBytes, 0, gameSaveBytes.length);

      } else {
        recordStore = RecordStore.openRecordStore(STORE_NAME, true);

        if (recordStore.getNumRecords() > 0) {
          recordStore.getRecord(RECORD_ID, gameSaveBytes, 0);

          int DATA_SIZE = 282;

          for (int i = 0; i < DATA_SIZE; i++) {
            gameSaveCopy[i] = gameSaveBytes[i];
          }

          matchesPlayed = gameSaveBytes[295];
          // These flags are stored as 1 for on; any other byte reads as off.
          musicOn = (gameSaveBytes[296] == 1);
          vibrateEnabled = (gameSaveBytes[297] == 1);

          if (!matchPaused) {
            skillLevel = gameSaveBytes[298];
            durationIndex = gameSaveBytes[299];
          }

        } else {
          ScreenController.backupState();
          // An empty store is seeded with the current state, so that later writes find record 1.
          recordStore.addRecord(gameSaveBytes, 0, gameSaveBytes.length);
        }
      }
      recordStore.closeRecordStore();
    } catch (Exception ex) {

    }
  }

}

/*
 * Decides from MIDlet properties whether a downloadable database is offered, and if so loads any
 * stored copy into Game.dbData. That copy is kept as six 10000-byte records plus one record for
 * the rest, placed at offset 60000. runStateMachine, called once per tick, moves through numbered
 * states. State 6 fetches version info, and state 7 downloads and stores a different version.
 * State 10 shows a prompt, and state 11 shows an error and returns to the menu. setState starts
 * each state at subState 0.
 */
import javax.microedition.midlet.MIDlet;

public final class DbUpdater extends Game {

    public static boolean onlineDbEnabled = false;
    private static int[] masks = {15, 15, 127};
    /**
     * Slot 0 is set to -1 when the online database is enabled.
     */
    private static int[] dbIndex;
    private static DbLoader dbLoader;
    private static int state;
    private static int subState;
    private static int tickCount;
    /**
     * Changed in this code only after a successful download, when it takes the remote version.
     */
    public static int installedDbVersion;
    private static int remoteDbVersion;
    public static boolean dbLoaded;

    static {
        int[] inputLengths = {
            4, 4, 4
        };
        char[][] keypadChars = {
            {
                '0'
            }, {
                '1', '_', '.', '@'
            }, {
                'A', 'B', 'C', '2'
            }, {
                'D', 'E', 'F', '3'
            }, {
                'G', 'H', 'I', '4'
            }, {
                'J', 'K', 'L', '5'
            }, {
                'M', 'N', 'O', '6'
            }, {
                'P', 'Q', 'R', 'S', '7'
            }, {
                'T', 'U', 'V', '8'
            }, {
                'W', 'X', 'Y', 'Z', '9'
            }
        };
        String[] inputTexts = {
            "", "", ""
        };
        new StringBuffer("");
        dbIndex = new int[]{
            0, 1, 2
        };
        tickCount = 0;
        installedDbVersion = 0;
        remoteDbVersion = 0;
        int[] inputModes = {
            1, 1, 1
        };
        dbLoaded = false;
    }

    public static void loadOnlineDb() {
        String appProperty = ((MIDlet) GloftRF10.instance).getAppProperty(
                "RF-HAS-DOWNLOADABLE-DB");
        String downloadUrl = ((MIDlet) GloftRF10.instance).getAppProperty("XPlayDWURL");
        String ggiProperty = ((MIDlet) GloftRF10.instance).getAppProperty("GGI");

        // Any missing property disables the online database and skips loading.
        if (appProperty == null || ggiProperty == null || downloadUrl == null) {
            onlineDbEnabled = false;
            return;
        }

        // Only a value of exactly 1, after trimming, enables it.
        if (appProperty.trim().equals("1")) {
            onlineDbEnabled = true;
            dbIndex[0] = -1;
        }

        if (onlineDbEnabled) {
            dbLoader = new DbLoader(GloftRF10.instance);
            byte[] data;

            // A read result of length 1 counts as no stored database and leaves Game.dbData
            // unchanged. Otherwise the tail record sets the total size; for example, a 4500-byte
            // tail gives 64500 bytes, with record i copied to offset i * 10000.
            if ((data = Game.accessRecordStore(false, new byte[1], "RF10DB6", -2)).length != 1) {
                Game.dbData = new byte[60000 + data.length];
                System.arraycopy(data, 0, Game.dbData, 60000, data.length);

                for (int i = 0; i < 6; ++i) {
                    System.arraycopy(data = Game.accessRecordStore(false, data, "RF10DB" + i, -2),
                            0, Game.dbData, i * 10000, 10000);
                }
            }

            System.out.println("Online: Load Online DB");
        }
    }

    /**
     * States 0 to 5, 8 and 9 do nothing here; tickCount grows on every call.
     */
    public static void runStateMachine() {
        ++tickCount;

        switch (state) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                break;

            case 5:
                break;

            case 6:
                switch (subState) {
                    case 0:
                        // Sub-state 0 sends the info request once. Sub-state 1 then polls it every
                        // tick until the status leaves -1.
                        dbLoader.requestInfo(15, "RF2010_DB_K800_600K_EN");
                        subState = 1;
                        Game.onStateChanged();
                        break;

                    case 1:
                        showMessage(Game.texts[896], true, true, false);
                        dbLoader.pollInfo();

                        int result;

                        if ((result = dbLoader.getStatus()) != -1) {
                            // Status 0 means success, 31 leads to error text 897, and any other
                            // status leads to the prompt state 10.
                            if (result == 0) {
                                dbLoader.finish();
                                subState = 2;
                                Game.onStateChanged();

                                String versionStr;

                                try {
                                    versionStr = dbLoader.getInfoItem(0);
                                    // The version is the number after the last underscore of info
                                    // item 0; for example, a name ending in _12 gives 12. A parse
                                    // failure switches to error state 11, which resets subState.
                                    int i = versionStr.lastIndexOf(95) + 1;
                                    remoteDbVersion =
                                            Integer.parseInt(versionStr.substring(i));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Game.errorMessage = Game.texts[902];
                                    setState(11);
                                }
                            } else if (result == 31) {
                                dbLoader.finish();
                                Game.errorMessage = Game.texts[897];
                                setState(11);
                            } else {
                                dbLoader.finish();
                                Game.promptMessage = Game.texts[898];
                                setState(10);
                            }
                        }

                        // Key code 4096 cancels the request at any point while polling.
                        if (Game.isKeyPressed(4096)) {
                            dbLoader.cancel();
                            Game.errorMessage = Game.texts[895];
                            setState(11);
                        }
                        break;

                    case 2:
                        // A download starts whenever the remote version is positive and differs
                        // from the installed one, lower versions included. Otherwise sub-state 3
                        // ends in error state 11 with text 899.
                        if (remoteDbVersion > 0 &&
                                remoteDbVersion != installedDbVersion) {
                            showMessage(Game.texts[906], false, true, false);
                            setState(7);
                        } else {
                            subState = 3;
                            Game.onStateChanged();
                        }
                        break;

                    case 3:
                        Game.errorMessage = Game.texts[899];
                        setState(11);
                        break;
                }
                break;

            case 7:
                switch (subState) {
                    case 0:
                        // Downloads the item named by info item 0 from the earlier info request.
                        dbLoader.startDownload(dbLoader.getInfoItem(0));
                        subState = 1;
                        Game.onStateChanged();
                        break;

                    case 1:
                        showMessage(Game.texts[896], true, true, false);
                        dbLoader.pollDownload();

                        int result;

                        if ((result = dbLoader.getStatus()) != -1) {
                            if (result == 0) {
                                // The installed version is updated as soon as the download
                                // succeeds, before the data is written to storage.
                                installedDbVersion = remoteDbVersion;
                                subState = 2;
                                Game.onStateChanged();
                            } else {
                                dbLoader.finish();
                                Game.promptMessage = Game.texts[898];
                                setState(10);
                            }
                        }

                        if (Game.isKeyPressed(4096)) {
                            dbLoader.cancel();
                            Game.errorMessage = Game.texts[895];
                            setState(11);
                        }
                        break;

                    case 2:
                        showMessage(Game.texts[896], true, true, false);
                        Game.dbData = dbLoader.getData();
                        System.out.println(Game.dbData.length);

                        // Store the database as six 10000-byte records plus one record for the rest.
                        for (int i = 0; i < 6; ++i) {
                            byte[] chunk = new byte[10000];
                            System.arraycopy(Game.dbData, i * 10000, chunk, 0, 10000);
                            Game.accessRecordStore(true, chunk, "RF10DB" + i, remoteDbVersion);
                        }

                        // The remainder after the first 60000 bytes goes into record 6, tagged
                        // like the others with the remote version.
                        byte[] last = new byte[Game.dbData.length - 60000];
                        System.arraycopy(Game.dbData, 60000, last, 0, last.length);
                        Game.accessRecordStore(true, last, "RF10DB6", remoteDbVersion);
                        // Sub-state 4 calls Game.onDbUpdated on every following tick.
                        subState = 4;
                        Game.onStateChanged();
                        Game.menuSelection = -1;
                        break;

                    case 4:
                        Game.onDbUpdated();
                        break;
                }
                break;

            case 8:
                break;

            case 9:
                break;

            case 10:
                Game.showPrompt();
                break;

            case 11:
                showMessage(Game.texts[895], false, false, false);
                // Runs on every tick while in state 11: shows text 895, sets game mode 6 and
                // returns to the menu.
                Game.gameMode = 6;
                Game.returnToMenu();
                break;
        }
    }

    /**
     * Every state change restarts at sub-state 0 and notifies Game.
     */
    public static void setState(int newState) {
        state = newState;
        subState = 0;
        Game.onStateChanged();
    }

    private static void showMessage(String message,
                                    boolean showFrame, boolean showButton, boolean flag) {
        // Draws only when Game.repaintAll is set, using fixed coordinates for a 320 by 240 layout.
        if (Game.repaintAll) {
            if (Game.repaintAll) {
                Game.drawBackground(true, true);
                Game.graphics.setClip(0, 0, 320, 240);
            }

            Game.beginFrame();
            Game.drawBox(13, 90, 290, 60);

            // showFrame adds the loading animation, advanced by one update per call, and
            // showButton is passed on to the softkey drawn with text 901.
            if (showFrame) {
                Game.loadingAnim.update();
                Game.loadingAnim.sprite.paint(Game.graphics, 153, 130, false, false, Game.loadingAnim.frame, 0);
            }

            Game.drawText(message, 160, 100, 9, 1, 2, 4, -1);
            Game.drawSoftkey(Game.texts[901], showButton, false);
        }
    }
}

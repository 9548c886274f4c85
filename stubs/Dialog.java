import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's in-game promotion service (an ad service offering more games). The
 * real service is not rebuilt; this class has only the members the game calls.
 *
 * The feature is always on. Its main-menu item carries a NEW badge until the dialog has been
 * opened once. The dialog is a plain panel that shows one link, read from the MIDlet's app
 * property More-Games-URL (the JAD). Select hands the link to PlatformLinkThread, which asks the
 * phone to open it and closes the game. Back just ends the dialog.
 */
public final class Dialog {

    /** App property holding the link. */
    private static final String LINK_PROPERTY = "More-Games-URL";

    /** Key codes passed to handleKey (0 means no key). */
    private static final int KEY_SELECT = 25;
    private static final int KEY_BACK = 26;

    /** Frames the showDialog message stays up before the link shows. */
    private static final int LOADING_FRAMES = 5;

    private static int width = 128;
    private static int height = 160;
    private static String link;
    private static String message;
    private static int frames;
    private static boolean opened;

    private Dialog() {
    }

    /** Keeps the screen size and reads the link from the MIDlet's app properties. */
    public static void setup(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
        link = midlet.getAppProperty(LINK_PROPERTY);
    }

    public static boolean hasFeature() {
        return true;
    }

    /** The service always has games to offer: the menu lists the item and loads the badge. */
    public static boolean hasNewContent() {
        return true;
    }

    /** The menu item may always open the dialog. */
    public static boolean isConfirmed() {
        return true;
    }

    /** Draws the NEW badge (the menu blinks it); nothing without an image or once it was opened. */
    public static void drawBadge(Graphics g, Image badge, int x, int y, int anchor) {
        if (badge != null && !opened) {
            g.drawImage(badge, x, y, anchor);
        }
    }

    /** Opens the dialog; the text shows for a few frames while it "loads". Mode is unused. */
    public static void showDialog(String text, int mode) {
        message = text;
        frames = 0;
        opened = true;
    }

    /** Returns true when the dialog ends: Back, or select after handing the link on. */
    public static boolean handleKey(int key) {
        if (key == KEY_SELECT) {
            PlatformLinkThread.setUrl(link);
            return true;
        }
        return key == KEY_BACK;
    }

    /** Draws the whole screen: a panel with the title, the link and the two key hints. */
    public static void draw(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        int center = width / 2;
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x20407A);
        g.fillRect(4, 16, width - 8, height - 32);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 16, width - 9, height - 33);
        if (frames < LOADING_FRAMES && message != null) {
            frames++;
            g.drawString(message, center, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        int y = 20;
        g.drawString("MORE GAMES", center, y, Graphics.HCENTER | Graphics.TOP);
        y += lineHeight + 4;
        // A link has no spaces, so it is broken wherever the panel's width ends.
        String text = link == null ? "-" : link;
        int start = 0;
        while (start < text.length() && y + lineHeight <= height - 20 - 2 * lineHeight) {
            int end = start + 1;
            while (end < text.length()
                    && font.substringWidth(text, start, end + 1 - start) <= width - 16) {
                end++;
            }
            g.drawString(text.substring(start, end), center, y, Graphics.HCENTER | Graphics.TOP);
            start = end;
            y += lineHeight;
        }
        y = height - 20 - 2 * lineHeight;
        g.drawString("5: OPEN", center, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("BACK", center, y + lineHeight, Graphics.HCENTER | Graphics.TOP);
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ClipHelper {

    static void applyClip(Graphics g) {
        // Result is unused; only the small bold system font is looked up.
        Font.getFont(0, 1, 8);
        // The clip covers the same 176x220 area the MIDlet passes at startup.
        g.setClip(0, 0, 176, 220);
    }
}

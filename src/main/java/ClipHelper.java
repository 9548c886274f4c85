import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ClipHelper {

    static void applyClip(Graphics g) {
        // Result is unused; only the small bold system font is looked up.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The clip covers a 176x220 area, larger than the 128x160 screen.
        g.setClip(0, 0, 176, 220);
    }
}

import org.junit.Test;
import org.microemu.MIDletBridge;
public class ScratchTest {
    static void p(String s) { System.out.println("SCR " + s + " state=" + GameCanvas.gameState + " menu=" + GameCanvas.menuId + " sel=" + GameCanvas.selectedIndex + " t=" + System.currentTimeMillis()%100000); }
    @Test public void explore() throws Exception {
        long t0 = System.currentTimeMillis();
        Emu.restart(true, true);
        p("started");
        for (int s : new int[]{5, 10, 9}) { Emu.inState(s, 15000); p("reached " + s); }
        Emu.key(-5); Emu.inState(8, 3000); p("after fire");
        Emu.key(-5); Emu.inMenu(101, 3000); p("menu");
        System.out.println("SCR took " + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        Emu.restart(false, false);
        Emu.inMenu(101, 15000); p("restart menu");
        System.out.println("SCR took " + (System.currentTimeMillis() - t0) + " midlet=" + MIDletBridge.getCurrentMIDlet());
        Emu.keys(new int[]{-2,-2,-5}); Emu.waitFor(new Emu.Condition(){public boolean met(){return GameCanvas.menuId==132;}}, 3000); p("more");
        Emu.key(-7); Emu.inMenu(101, 10000); p("back");
        Emu.key(-5); Thread.sleep(300); p("again");
        Emu.key(-5); Thread.sleep(2000); p("select " + Emu.platformRequests + " midlet=" + MIDletBridge.getCurrentMIDlet() + " inst=" + GloftRF10.instance);
        Emu.restart(true, false);
        Emu.inMenu(101, 15000); p("restart3 " + MIDletBridge.getCurrentMIDlet());
        Emu.keys(new int[]{-2,-2,-2,-2}); p("exit?");
        Emu.key(-1); Emu.key(-5); Thread.sleep(1000); p("exit " + GloftRF10.instance + " " + MIDletBridge.getCurrentMIDlet());
    }
}

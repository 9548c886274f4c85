/*
 * MIDlet entry point: the first startApp builds the game canvas, sets up Dialog at 128x160, starts
 * a PlatformLinkThread, numbers the main-menu rows, shows the canvas and runs it on its own
 * thread. Later startApp calls do nothing while the canvas exists; destroyApp clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF10 extends MIDlet{
	
	static GloftRF10 instance;
	static private long seed = 1161981756646125696L;
	
	private static GameCanvas gameCanvas;
	
	public GloftRF10(){
		instance = this;
		seed++;
	}
	
	public void startApp(){
		if(gameCanvas == null){
			gameCanvas = new GameCanvas();
			Dialog.setup(this, gameCanvas, 128, 160);
			PlatformLinkThread.setMidlet(this);
			new PlatformLinkThread().start();
			// Rows of the main-menu items; the third exists only when hasFeature() allows it.
			GameCanvas.friendlyItem = 0;
			GameCanvas.modesItem = GameCanvas.friendlyItem + 1;
			GameCanvas.moreGamesItem = Dialog.hasFeature() ? GameCanvas.modesItem + 1 : -10;
			// Without the feature, options follows modes directly: rows become 0,1,2,3 for
			// friendly, modes, options, exit, instead of 0 to 4.
			GameCanvas.optionsItem = (Dialog.hasFeature() ? GameCanvas.moreGamesItem : GameCanvas.modesItem) + 1;
			GameCanvas.exitItem = GameCanvas.optionsItem + 1;
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
	}
	
	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional){
		notifyDestroyed();
		gameCanvas = null;
	}
}

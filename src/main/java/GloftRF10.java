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
		// startApp runs again after every resume, so this guard keeps the canvas and its thread
		// from being created twice.
		if(gameCanvas == null){
			gameCanvas = new GameCanvas();
			Dialog.setup(this, gameCanvas, 128, 160);
			PlatformLinkThread.setMidlet(this);
			new PlatformLinkThread().start();
			// Índices de las opciones del menú; la tercera sólo existe si hasFeature() lo permite
			GameCanvas.lastSelectA = 0;
			GameCanvas.lastSelectB = 0 + 1;
			// -10 matches no item when hasFeature() is false, and the fourth item then follows the
			// second directly.
			GameCanvas.lastSelectC = Dialog.hasFeature() ? GameCanvas.lastSelectB + 1 : -10;
			GameCanvas.lastSelectD = (Dialog.hasFeature() ? GameCanvas.lastSelectC : GameCanvas.lastSelectB) + 1;
			GameCanvas.lastSelectE = GameCanvas.lastSelectD + 1;
			Display.getDisplay(this).setCurrent(gameCanvas);
			Thread canvasThread = new Thread(gameCanvas);
			canvasThread.start();
		}
	}
	
	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional){
		notifyDestroyed();
		// Clearing the field lets a later startApp build a new canvas.
		gameCanvas = null;
	}
}

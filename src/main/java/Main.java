import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private javax.microedition.lcdui.Display display;
	private MainGameScreen screen; //主类
	private boolean started = false;
	private Thread threadLogic;
	//程序启动时自动运行
	public Main() throws IOException {
		// The display controller is created first because the ranking screen below is built with
		// it.
		display = javax.microedition.lcdui.Display.getDisplay(this); //显示器设置。
		screen = new MainGameScreen(this);
		MainGameScreen.store = new ScoreRankScreen(this, display);
		MainGameScreen.store.loadRankingData(GameTexts.rankingLabels);
		// The ranking store is assigned and loaded before the game thread starts, so screen already
		// sees it on its first run.
		threadLogic = new Thread(screen);
		threadLogic.start();
		display.setCurrent(screen);
	}
	@Override
	protected final void destroyApp(boolean unconditional) {
		screen.running = false; // the game thread ends with the MIDlet
		notifyDestroyed();
	}
	public final void exitApp() { destroyApp(true); }
	// The first call only marks the app as started; later calls resume the game.
	@Override
	protected final void startApp() {
		if(started) {
			this.screen.showNotify();
        }
        started = true;
	}
	@Override
	protected final void pauseApp() {
		this.screen.hideNotify();
	}
}

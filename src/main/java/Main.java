import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private com.game.engine.ui.DisplayController display;
	private MainGameScreen map; //主类
	private boolean started = false;
	private Thread threadLogic;
	//程序启动时自动运行
	public Main() throws IOException {
		// The display controller is created first because the ranking screen below is built with
		// it.
		display = com.game.engine.ui.DisplayController.forMidlet(this); //显示器设置。
		map = new MainGameScreen(this);
		MainGameScreen.store = new ScoreRankScreen(this, display);
		MainGameScreen.store.loadRankingData(GameTexts.rankingLabels);
		// The ranking store is assigned and loaded before the game thread starts, so map already
		// sees it on its first run.
		threadLogic = new Thread(map);
		threadLogic.start();
		display.show(map);
	}
	@Override
	protected final void j() {
		aj();
	}
	// The first call only marks the app as started; later calls resume the game.
	@Override
	protected final void i() {
		if(started) {
			this.map.resume();
        }
        started = true;
	}
	@Override
	protected final void k() {
		this.map.shutdown();
	}
}

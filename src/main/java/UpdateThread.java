final class UpdateThread extends Thread 
{
	private ScoreRankScreen host;

	private UpdateThread(ScoreRankScreen screen) {
		host = screen;
	}

	UpdateThread(ScoreRankScreen screen, byte flag) { this(screen); }

	public final void run() {
		// Polls every 100 ms while the host is loading. STATE_CLOSED checks the pending charge point once,
		// reports the result to the parent menu, and hands the display back.
		while (ScoreRankScreen.isLoading(host)) {
			switch (ScoreRankScreen.getState(host)) {
				case 0:
					break;
				case ScoreRankScreen.STATE_CLOSED:
					if (ScoreRankScreen.getRecordId(host) >= 0) {
						if (ScoreRankScreen.getUploader(host).getFlag(ScoreRankScreen.getRecordId(host)) == 0) {
							ScoreRankScreen.getParentMenu(host).onPurchaseResult(true);
						} else {
							ScoreRankScreen.getParentMenu(host).onPurchaseResult(false);
						}
					}

					ScoreRankScreen.resetRecordId(host);
					ScoreRankScreen.resetState(host);
					ScoreRankScreen.getDisplay(host).setCurrent(ScoreRankScreen.getSessionHandle(host));
					ScoreRankScreen.clearLoading(host);
					break;
				default:
					ScoreRankScreen.handleKeyState(host);
					ScoreRankScreen.tickState(host);
					host.repaint();
					host.serviceRepaints();
					break;
			}

			try {
				Thread.sleep(100L);
			} catch (Exception e) {}
		}
	}
}

package unnamed;

/**
 * Repaints the canvas while GameScreen.showLoading is set, so the loading text shows while a
 * scene is built.
 */
public final class LoaderThread extends Thread {

	private final GameScreen screen;

	public LoaderThread(GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		while (GameScreen.showLoading) {
			screen.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

package ads;

/**
 * Loads the ad behind the loader screen, then ends the loader.
 */
public final class HitReporter implements Runnable {

	int hitCount;

	private final AdManager manager;

	public HitReporter(AdManager manager) {
		this.manager = manager;
	}

	public void run() {
		manager.fetchAd();
		manager.loadCreative();
		manager.showingLoader = false;
	}
}

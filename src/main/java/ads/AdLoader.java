/*
 * Runs on its own thread and loads an ad. It fetches the ad parameters from the manager's URL and
 * passes the answer to AdManager.parseResponse. It then reads the image name and the text from the
 * engine settings, and downloads the image if one is named. Callers poll getState to follow its
 * progress.
 */
package ads;

import app.core.runtime.base.Downloader;
import framework.engine.core.ads.AdBase;

/**
 * Loads an ad in the background: first its parameters,
 * then its image or its text.
 */
public final class AdLoader implements Runnable {

	String contentType;

	String imageName;

	byte[] imageData;

	String textContent;

	private final AdManager manager;

	private int state = 0; // 0 new, 1 parameters, 2 content, 3 done, 4 failed

	public AdLoader(AdManager manager) {
		this.manager = manager;
	}

	public int getState() {
		return state;
	}

	public void run() {
		try {
			state = 1;
			byte[] answer = Downloader.fetch(manager.buildUrl(), null);
			if (answer == null) {
				state = 4;
				return;
			}
			AdManager.parseResponse(manager, new String(answer));
			state = 2;
			imageName = AdBase.resolveString("ad.img");
			textContent = AdBase.resolveString("ad.text");
			// An image wins over text. With neither, contentType stays null, yet the state still
			// reaches 3.
			if (imageName != null && imageName.length() > 0) {
				imageData = Downloader.fetch(imageName, null);
				contentType = "image";
			} else if (textContent != null && textContent.length() > 0) {
				contentType = "text";
			}
			state = 3;
		} catch (Exception e) {
			state = 4;
		}
	}
}

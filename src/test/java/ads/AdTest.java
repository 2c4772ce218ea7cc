/*
 * Tests the ad flow in the emulator and the helpers behind it. The first two tests show the ad
 * view, check each kind of ad and each way out, and reach the main view without an ad server. The
 * others check FrameDecoder on GIF and PNG bytes, AdManager.parseResponse on a header-like text,
 * and Downloader.fetch on a missing file.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.runtime.base.DownloadListener;
import app.core.runtime.base.Downloader;
import emulator.Phone;
import framework.engine.core.ads.AdBase;

import java.io.FileInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AdTest
{
	// Shows the ad view as the program does before the main view,
	// and waits until its countdown has ended.
	private static void showAd() throws Exception
	{
		Phone.toMainView();
		// Asking for view 0 is expected to bring up the ad view, id 1, first.
		AdBase.switchView(0);
		Phone.view(1);
		// The countdown: "continue" has no view yet.
		Phone.waitFor("the countdown", () -> AdBase.keyView(true) == AdBase.NO_VIEW);
		// The countdown is over once the right soft key leads to view 0.
		Phone.waitFor("the countdown's end", () -> AdBase.keyView(true) == 0);
	}

	@Test
	public void eachKindOfAdInTurnThenContinueOrOpen() throws Exception
	{
		Phone.start();
		Vector kinds = new Vector();
		// Over three rounds a PNG, a GIF and a text ad must each be shown once.
		for (int i = 0; i < 3; i++)
		{
			showAd();
			String img = AdBase.getString("ad.img", "");
			if (img.endsWith(".gif"))
			{
				// The frames of the animated GIF follow each other:
				Phone.waitFor("frame 1", () -> Phone.screenHas(0xFF0000));
				Phone.waitFor("frame 2", () -> Phone.screenHas(0x00FF00));
			}
			else if (img.endsWith(".png"))
			{
				assertTrue(Phone.screenHas(0xF0E040));
			}
			else
			{
				assertTrue(AdBase.getString("ad.text", "").length() > 0);
				assertTrue(Phone.screenHas(0xFECC81));
			}
			// The kind is the extension, such as ".gif" from a path ending "animated.gif", or
			// "text" when ad.img is empty.
			kinds.addElement(img.length() > 0 ? img.substring(img.lastIndexOf('.')) : "text");
			if (i == 0)
			{
				// The ad's own button: selected with UP, opened with FIRE.
				Phone.key(Phone.keyFor(Canvas.UP));
				Phone.fire();
				Phone.view(0);
				Phone.waitFor("platformRequest", () -> Phone.urls.contains(AdBase.getString("ad.url", "")));
			}
			else
			{
				// The right soft key goes to keyViews[1], which the countdown has set to 0.
				Phone.key(AdBase.RIGHT_SOFT);
				Phone.view(0);
			}
		}
		assertTrue(kinds.contains(".png") && kinds.contains(".gif") && kinds.contains("text"));
		assertTrue(Phone.log().contains("200 ad request: app=soundboard"));
		assertTrue(Phone.log().contains("200 beacon: "));
	}

	@Test
	public void withoutTheAdServerTheMainViewIsReached() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		// The finally block restarts the server so that later tests have one.
		Phone.stopAdServer();
		try
		{
			AdBase.switchView(0);
			Phone.view(1);
			Phone.key(AdBase.RIGHT_SOFT);
			Phone.view(0);
		}
		finally
		{
			Phone.startAdServer();
		}
	}

	@Test
	public void frameDecoderReadsAnAnimatedGifAndRefusesOtherBytes() throws Exception
	{
		Phone.start();
		FrameDecoder gif = new FrameDecoder(null);
		// load is expected to give 0 for the GIF: 3 frames, 300 as the delay of frame index 2, and
		// green at pixel (5, 5) of frame 1 once alpha is masked; for the PNG bytes it gives a
		// value that is not 0.
		assertEquals(0, gif.load(new FileInputStream("stubs/ads/2-animated.gif")));
		assertEquals(3, gif.getFrameCount());
		assertEquals(300, gif.getDelay(2));
		int[] rgb = new int[1];
		gif.getFrame(1).getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
		assertNotEquals(0, new FrameDecoder(null).load(new FileInputStream("stubs/ads/1-still.png")));
	}

	@Test
	public void parseResponseSetsTheAdsParametersUpToABlankLine() throws Exception
	{
		Phone.start();
		// Lines may end in CRLF or LF; the first key name is returned, ad keys are stored but
		// "other" is not, and nothing after the blank line applies.
		String first = AdManager.parseResponse(null, "other: 1\r\nad.img: http://localhost/a.png\nad.time: 4000\n\nad.url: late");
		assertEquals("other", first);
		assertEquals("http://localhost/a.png", AdBase.resolveString("ad.img"));
		assertEquals(4000, AdBase.getInt("ad.time", 0));
		assertNull(AdBase.resolveString("other"));
		assertNotEquals("late", AdBase.resolveString("ad.url"));
	}

	@Test
	public void downloaderGivesNullAndTheCodeOnANon200Answer() throws Exception
	{
		Phone.start();
		final int[] code = new int[1];
		// The one-element array lets the anonymous listener hand back the code, which must be 404
		// while the body is null.
		byte[] body = Downloader.fetch("http://localhost:8765/files/none.png", new DownloadListener()
		{
			public void setProgress(int percent)
			{
			}
			public void finishLoading(int resultCode)
			{
				code[0] = resultCode;
			}
		});
		assertNull(body);
		assertEquals(404, code[0]);
	}
}

import static org.junit.Assert.assertEquals;

import emulator.Phone;
import framework.engine.core.ads.AdBase;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundBoardTest
{
	// Where the board draws its start/stop button and its idle frame:
	private static int button()
	{
		return Phone.pixel(88, AdBase.CANVAS_HEIGHT - 5);
	}
	private static int idleFrame()
	{
		return Phone.pixel(88, AdBase.CANVAS_HEIGHT / 2 - 10);
	}
	/**
	 * These are the button's colours: green while stopped, red while playing.
	 */
	private static final int START = 0x20A020;
	private static final int STOP = 0xC02020;

	@Test
	public void playsSlidesToTheNextVariantAndRemembersIt() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		// 0x808020 is variant a's idle frame and 0x206080 is variant b's, as the waits below name
		// them.
		if (idleFrame() != 0x808020)
		{
			// variant b from an earlier run: back to a
			Phone.tap(88, 80);
			Phone.key(Phone.keyFor(Canvas.LEFT));
			Phone.waitFor("variant a", () -> idleFrame() == 0x808020);
		}

		// Variant a repeats: the stop button shows until the next tap.
		long mark = Phone.soundMark();
		Phone.tap(88, 80);
		Phone.soundSince(mark);
		Phone.waitFor("the stop button", () -> button() == STOP);
		Phone.tap(88, 80);
		Phone.waitFor("the start button", () -> button() == START);

		// The right key slides to variant b, whose sound plays once.
		Phone.key(Phone.keyFor(Canvas.RIGHT));
		Phone.waitFor("variant b", () -> idleFrame() == 0x206080);
		// The slide to variant b is stored as sb.repeat "false".
		assertEquals("false", AdBase.getString("sb.repeat", ""));
		mark = Phone.soundMark();
		Phone.tap(88, 80);
		Phone.soundSince(mark);
		// A sound that plays once leaves the start button showing.
		assertEquals(START, button());

		// Sound 10 of a larger board was the last: variant b picks at random
		// until it picks sound 1, which must be loaded, not sound 10 again.
		do
		{
			// Picks of sound 0 are retried; the first other pick must be sound 1.
			SoundControl.currentSound = "snd.b.10";
			Phone.tap(88, 80);
			Phone.waitFor("a sound loaded, not sound 10 again", () -> !SoundControl.currentSound.equals("snd.b.10"));
		}
		while (SoundControl.currentSound.equals("snd.b.0"));
		assertEquals("snd.b.1", SoundControl.currentSound);

		// Quit once the sounds have ended, and start again: variant b comes back.
		Phone.soundMark();
		Phone.quit();
		Phone.start();
		Phone.toMainView();
		Phone.waitFor("variant b", () -> idleFrame() == 0x206080);
	}
}

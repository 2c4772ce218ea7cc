/*
 * Checks the engine in the emulator: soft keys moving between views, getInt on text that is not a
 * number, a persisted setting surviving a restart, and reset undoing loadProperties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emulator.Phone;
import framework.engine.core.ads.AdBase;

import org.junit.Test;

public class StartTest
{
	@Test
	public void softKeysWalkTheViews() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		// From the main view the left soft key is expected to lead to view 2, the right one from
		// there to view 3, and the left one back to view 2.
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(2);
		Phone.key(AdBase.RIGHT_SOFT);
		Phone.view(3);
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(2);
		// Back to the main view: the ad comes first.
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(1);
	}

	@Test
	public void getIntGivesTheDefaultForANonNumber() throws Exception
	{
		Phone.start();
		// "12a" makes Integer.parseInt fail, so getInt gives the default 5; " 12" is trimmed first
		// and parses to 12.
		AdBase.putString("test.number", "12a", false);
		assertEquals(5, AdBase.getInt("test.number", 5));
		AdBase.putString("test.number", " 12", false);
		assertEquals(12, AdBase.getInt("test.number", 5));
	}

	@Test
	public void aPersistedSettingIsThereAtTheNextStart() throws Exception
	{
		Phone.start();
		AdBase.putString("test.saved", "yes", true);
		AdBase.putString("test.unsaved", "no", false);
		Phone.quit();
		Phone.start();
		assertEquals("yes", AdBase.getString("test.saved", ""));
		// Only putString with persist true writes the sys_sett record that startApp reads back, so
		// the unsaved key is gone.
		assertNull(AdBase.resolveString("test.unsaved"));
		// Removing with persist true rewrites the record without the key, so later runs start
		// without it.
		AdBase.putString("test.saved", null, true);
	}

	@Test
	public void resetGivesBackWhatLoadPropertiesChanged() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		AdBase.switchView(2);
		// This first reset undoes earlier loads, so the originals recorded next are the values
		// from before these two files.
		AdBase.reset();
		AdBase.loadProperties("/sb.object.a.prop");
		AdBase.loadProperties("/sb.object.b.prop");
		assertEquals("true", AdBase.getString("sb.repeat", ""));
		assertEquals("start", AdBase.getString("sb.anim.stop", ""));
		// Each key goes back to its value before its first change: sb.repeat returns to "false",
		// and sb.anim.stop, which had none, is removed.
		AdBase.reset();
		assertEquals("false", AdBase.getString("sb.repeat", ""));
		assertEquals("loop", AdBase.getString("sb.anim.mode", ""));
		assertNull(AdBase.resolveString("sb.anim.stop"));
	}
}

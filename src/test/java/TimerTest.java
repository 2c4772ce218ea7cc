/*
 * Tests the timer view in the emulator, through the TextBox that TextInput opens. typeSeconds
 * opens the box with FIRE, types into it and triggers one of its commands through the emulator's
 * display. The tests then check the countdown and that OK stores the text while Back keeps the old
 * value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Phone;
import framework.engine.core.ads.AdBase;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.junit.Test;

public class TimerTest
{
	// Opens the seconds' TextBox with FIRE, types the text and leaves it with a command.
	private static void typeSeconds(String text, int commandType) throws Exception
	{
		// The text input is expected on view 2; FIRE reaches TextInput.keyPressed, which opens the
		// TextBox.
		Phone.view(2);
		Phone.fire();
		Phone.waitFor("the TextBox", () -> current() instanceof TextBox);
		TextBox box = (TextBox) current();
		box.setString(text);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Each command of the box is looked up, and the one of the requested type is sent through
		// the display as a press would be, reaching TextInput.commandAction.
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getCommandType() == commandType)
			{
				display.commandAction(c, box);
			}
		}
		// commandAction puts the saved screen back, so the wait ends once the TextBox is no longer
		// current.
		Phone.waitFor("the Canvas", () -> !(current() instanceof TextBox));
	}

	private static Displayable current()
	{
		return Display.getDisplay(AdBase.owner).getCurrent();
	}

	@Test
	public void typedSecondsCountDownThenTheBoardPlaysWithoutTheAd() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		Phone.key(AdBase.LEFT_SOFT);
		typeSeconds("3", Command.OK);
		long mark = Phone.soundMark();
		Phone.key(AdBase.RIGHT_SOFT);
		Phone.view(3);
		long started = System.currentTimeMillis();
		Phone.view(0);
		// With "3" typed, the countdown from view 3 to view 0 should take about 3000 ms; the
		// window of 1000 to 5000 leaves room for the emulator's timing.
		long took = System.currentTimeMillis() - started;
		Phone.soundSince(mark);
		assertEquals(0, AdBase.currentView);
		assertTrue(took > 1000 && took < 5000);
	}

	@Test
	public void textInputOkStoresAndBackKeeps() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		Phone.key(AdBase.LEFT_SOFT);
		typeSeconds("7", Command.OK);
		assertEquals("7", AdBase.getString("input.timer", ""));
		// Back stores nothing, so the setting keeps the "7" that OK saved.
		typeSeconds("9", Command.BACK);
		assertEquals("7", AdBase.getString("input.timer", ""));
	}
}

import javax.microedition.media.Player;

/**
* Stores the player that is currently playing the sound.
* 
* <p>It also stores the name of the currently playing sound.
**/
public final class SoundControl
{
	/**
	 * Shared by all SoundObject instances; stop acts only on the player held here.
	 */
	static Player player = null;
	static String currentSound = "";
	
	// Stops currently-playing sound:
	public static void stop()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				// A stopped player is closed in MicroEmulator: the next sound needs a new one.
				player = null;
			}
		}
		catch (Exception e)
		{
			
		}
	}
}

/*
 * Follows the MIDlet from its first screen through the title scroll to the main menu, then checks
 * that 20 sprites are cached and that entryCount is 13.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest
{
	@Test
	public void startReachesTheMainMenu()
	{
		Phone.screen(1);
		Phone.until(new Phone.Check("the title scroll")
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer > 0;
			}
		});
		Phone.screen(4);
		assertEquals(20, SpriteCache.count);
		assertEquals(12, GameCanvas.entryCount - 1);
	}
}

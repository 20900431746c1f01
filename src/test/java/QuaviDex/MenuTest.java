/*
 * Drives the main menu and the screens it opens by tapping key codes through Phone and waiting on
 * GameCanvas's screen, menuIndex and stateTimer. Each test starts on screen 4, whose rows 0, 1 and
 * 2 open the difficulty menu (12), the controls pages (13) and the credits (7).
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menus from the main menu on, driven by the phone's keys.
 */
@RunWith(Phone.class)
public class MenuTest
{
	/**
	 * Key codes as keyPressed takes them, and Phone.mask gives each one its keysHeld bit.
	 */
	static final int UP = -10, DOWN = -11, LEFT = -13, OK = -14, SOFT_LEFT = -20, SOFT_RIGHT = -21;

	static void mainMenu()
	{
		Phone.screen(4);
	}

	@Test
	public void mainMenuMovesBothWaysAndExitQuits()
	{
		mainMenu();
		assertEquals(0, GameCanvas.instance.menuIndex);
		// There are three rows and they wrap: DOWN goes to 1, '8' to 2, '8' to 0, '2' to 2 and UP
		// to 1.
		Phone.tap(DOWN);
		assertEquals(1, GameCanvas.instance.menuIndex);
		Phone.tap('8');
		assertEquals(2, GameCanvas.instance.menuIndex);
		Phone.tap('8');
		assertEquals("down wraps to the top", 0, GameCanvas.instance.menuIndex);
		Phone.tap('2');
		assertEquals("up wraps to the bottom", 2, GameCanvas.instance.menuIndex);
		Phone.tap(UP);
		assertEquals(1, GameCanvas.instance.menuIndex);
		// The key is held, not tapped, because the MIDlet may end before a frame reads a release;
		// ended waits for it to go.
		Phone.hold(SOFT_LEFT);
		Phone.ended();
	}

	@Test
	public void controlsPageForwardAndBackThenLeave()
	{
		mainMenu();
		Phone.tap(DOWN);
		Phone.tap(OK);
		Phone.screen(13);
		Phone.timer(0);
		// Three forward keys turn three pages, so the drawn page's stateTimer reaches 3. LEFT
		// brings it back to 2, and two OKs return to the main menu.
		Phone.tap(SOFT_RIGHT);
		Phone.tap('5');
		Phone.tap(OK);
		// A page turn leaves the timer negative until the next frame draws the page.
		Phone.timer(3);
		Phone.tap(LEFT);
		Phone.timer(2);
		Phone.tap(OK);
		Phone.tap(OK);
		Phone.screen(4);
		// Back from the controls the menu is on row 0 again, so '8' then OK reaches the controls.
		Phone.tap('8');
		Phone.tap(OK);
		Phone.screen(13);
		Phone.tap(SOFT_LEFT);
		Phone.screen(4);
	}

	@Test
	public void creditsFromTheMenuComeBack()
	{
		mainMenu();
		Phone.tap(UP);
		Phone.tap(OK);
		Phone.screen(7);
		Phone.until(new Phone.Check("the credit lines")
		{
			boolean ok()
			{
				return CreditsScreen.state == 6;
			}
		});
		assertTrue(CreditsScreen.phase >= 6);
		Phone.tap(OK);
		Phone.screen(4);
		assertNull(GameCanvas.instance.credits);
	}

	@Test
	public void difficultyIsRememberedAndBackReturns()
	{
		mainMenu();
		Phone.tap(OK);
		Phone.screen(12);
		assertEquals(0, GameCanvas.instance.menuIndex);
		Phone.tap(DOWN);
		Phone.tap('8');
		Phone.tap(OK);
		Phone.screen(5);
		assertEquals(2, GameCanvas.instance.difficulty);
		Phone.tap(SOFT_LEFT);
		Phone.screen(12);
		Phone.until(new Phone.Check("the menu to be drawn")
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer >= 0;
			}
		});
		assertEquals("Hard is shown again", 2, GameCanvas.instance.menuIndex);
		Phone.tap(SOFT_LEFT);
		Phone.screen(4);
	}

	@Test
	public void missionSelectScrollsAndOpensTheMission()
	{
		mainMenu();
		Phone.tap(OK);
		Phone.screen(12);
		Phone.tap(OK);
		Phone.screen(5);
		Phone.tap(SOFT_LEFT);
		Phone.screen(12);
		Phone.tap(OK);
		Phone.screen(5);
		Phone.hold(DOWN);
		Phone.until(new Phone.Check("two rows scrolled")
		{
			boolean ok()
			{
				return GameCanvas.instance.menuIndex == 5;
			}
		});
		Phone.release(DOWN);
		Phone.timer(0);
		int row = GameCanvas.instance.menuIndex;
		Phone.tap(OK);
		// Row 5 gives (5 + 4) % 6 = 3, so mission 3. A row with remainder 0, such as 2, maps to
		// mission 6. The row is read once the release has settled instead of being taken as 5.
		int mission = (row + 4) % 6 == 0 ? 6 : (row + 4) % 6;
		Phone.screen(8);
		assertEquals(mission, GameCanvas.instance.animOffset);
		assertEquals(mission, GameCanvas.instance.level.sceneType);
	}
}

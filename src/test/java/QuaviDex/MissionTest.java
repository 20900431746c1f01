/*
 * Takes missions from the main menu through Phone.brief and Phone.play to the briefing (screen 8),
 * the intro (9) and play (0). It checks the typed briefing, each intro, a key skipping one, the
 * pause menu (16), the MIDlet's own pause and resume, and the lives in the HUD.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A mission from its loading to play: briefing, intro, pause, the phone's pause, the HUD.
 */
@RunWith(Phone.class)
public class MissionTest
{
	static final int DOWN = -11, OK = -14, LEFT = -13;

	@Test
	public void loadingThenTheBriefingTypedOut()
	{
		Phone.brief(1);
		assertEquals(1, GameCanvas.instance.level.sceneType);
		// "USA 2:04AM" is typed a character a frame, the cursor blinks 25 frames, then line 1. The
		// test may miss a frame on a loaded machine, so it checks the order and the bounds.
		int last = -1;
		int lineEnd = -1;
		while (last < 1000)
		{
			int t = GameCanvas.instance.stateTimer;
			if (t != last)
			{
				assertTrue("forward only, not " + last + " to " + t, t > last);
				assertTrue("line 0 ends after 10 characters and 25 blinks, not at " + t, t <= 36 || t >= 1000);
				lineEnd = last;
				last = t;
			}
			Thread.yield();
		}
		assertTrue("the cursor blinked past the line's end before line 1, from " + lineEnd, lineEnd > 11);
		assertTrue("then line 1 from its start, not " + last, last == 1000 || last == 1001);
		// DOWN shows the rest of the page, marked by stateTimer at -2 or below; a second DOWN
		// leaves for the intro.
		Phone.tap(DOWN);
		Phone.until(new Phone.Check("the full page")
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer <= -2;
			}
		});
		Phone.tap(DOWN);
		Phone.screen(9);
	}

	@Test
	public void eachIntroPlaysToItsEndThenPlay()
	{
		for (int mission = 1; mission <= 6; mission++)
		{
			Phone.brief(mission);
			Phone.tap(OK);
			Phone.tap(OK);
			Phone.screen(9);
			int ticks = 0;
			// No key is pressed here. The intro leaves screen 9 on its own, and ticks is the
			// highest stateTimer it reached.
			while (GameCanvas.screen == 9)
			{
				ticks = Math.max(ticks, GameCanvas.instance.stateTimer);
				Thread.yield();
			}
			Phone.screen(0);
			assertEquals(mission, GameCanvas.instance.level.sceneType);
			assertTrue("mission " + mission + " played its intro", ticks > 30);
			// Pause, then row 1 goes back to the main menu, where the next brief waits for screen
			// 4.
			Phone.tap(OK);
			Phone.screen(16);
			Phone.tap(DOWN);
			Phone.tap(OK);
		}
	}

	@Test
	public void aKeySkipsTheIntro()
	{
		Phone.brief(4);
		Phone.tap(OK);
		Phone.tap(OK);
		Phone.screen(9);
		Phone.until(new Phone.Check("the intro to run")
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer > 5;
			}
		});
		Phone.tap('5');
		Phone.screen(0);
		assertEquals(4, GameCanvas.instance.level.sceneType);
	}

	@Test
	public void pauseMenuResumesLeavesAndQuits()
	{
		// Pause opens on row 0, which resumes, and row 1 leaves to the main menu. Later '2' wraps
		// from row 0 to row 2, and holding OK there ends the MIDlet.
		Phone.play(2);
		Phone.tap(OK);
		Phone.screen(16);
		Phone.tap(OK);
		Phone.screen(0);
		Phone.tap(OK);
		Phone.screen(16);
		Phone.tap(DOWN);
		Phone.tap(OK);
		Phone.screen(4);
		Phone.play(2);
		Phone.tap(OK);
		Phone.screen(16);
		Phone.tap('2');
		assertEquals(2, GameCanvas.instance.menuIndex);
		Phone.hold(OK);
		Phone.ended();
	}

	@Test
	public void thePhonePausesAndResumesPlay()
	{
		Phone.play(3);
		Phone.place(36, 239);
		int x = GameCanvas.instance.agent.posX;
		// pauseApp leaves play for the briefing screen with suspended set. After startApp the full
		// page must show before LEFT returns to play with posX kept.
		cMIDlet.instance.pauseApp();
		assertEquals(8, GameCanvas.screen);
		assertTrue(GameCanvas.suspended);
		cMIDlet.instance.startApp();
		Phone.until(new Phone.Check("the full briefing page")
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer <= -2;
			}
		});
		Phone.tap(LEFT);
		Phone.screen(0);
		assertEquals("where it was", x, GameCanvas.instance.agent.posX);
	}

	/**
	 * Looks for the colour in the lives box, whose window sweeps across it, over some frames.
	 */
	static boolean hudShows(int rgb)
	{
		// Checks x 11 to 43 on canvas row 143 each frame, for at most thirty frames.
		for (int frame = 0; frame < 30; frame++)
		{
			for (int x = 11; x < 44; x++)
				if (Play.pixel(x, 143) == rgb)
					return true;
			Phone.frames(1);
		}
		return false;
	}

	@Test
	public void theHudShowsTheLivesLeft()
	{
		Phone.play(1);
		assertTrue("three lives", hudShows(0x28C828));
		assertFalse(hudShows(0xC8C828));
		// Walking left from (420, 111) hurts the agent, so the key is held until lives drops to 2.
		Phone.place(420, 111);
		Phone.hold(LEFT);
		Phone.until(new Phone.Check("the hurt")
		{
			boolean ok()
			{
				return GameCanvas.instance.agent.lives == 2;
			}
		});
		Phone.release(LEFT);
		assertTrue("two lives", hudShows(0xC8C828));
	}
}

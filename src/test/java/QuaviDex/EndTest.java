/*
 * Plays missions to their end. reach places the agent on a target and clears any briefing page,
 * exit walks onto the exit and waits for screen 10, and screenShows scans the left 120 columns of
 * a band of rows for an exact colour. The tests go on through the statistics, the next mission's
 * briefing and, after the last mission, the credits to the main menu.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Objectives and the end of a mission: Mission Cleared, the next mission, the final credits.
 */
@RunWith(Phone.class)
public class EndTest
{
	/**
	 * -14 is also the key that closes pages and menus in the other tests.
	 */
	static final int OK = -14, SOFT_LEFT = -20;

	/**
	 * Reaches a target; one with a line in the briefing shows the page, left with a key.
	 */
	static void reach(int x, int y, boolean page)
	{
		Phone.place(x, y);
		if (page)
		{
			Phone.screen(8);
			Phone.tap(OK);
		}
		Phone.screen(0);
	}

	/**
	 * Reaches the exit at the upper corridor's end.
	 */
	static void exit()
	{
		Phone.place(496, 111);
		Phone.screen(10);
	}

	static boolean screenShows(int rgb, int top, int bottom)
	{
		// Stops at the first exact match; a pixel that differs by any channel is not found.
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < 120; x++)
				if (Play.pixel(x, y) == rgb)
					return true;
		return false;
	}

	@Test
	public void objectivesMarkTheBriefingWhichTheSoftKeyShows()
	{
		Phone.play(1);
		Phone.tap(SOFT_LEFT);
		Phone.screen(8);
		// A negative stateTimer marks the page that waits for a key rather than running out.
		assertTrue("the full page", GameCanvas.instance.stateTimer < 0);
		Phone.tap(OK);
		Phone.screen(0);
		assertFalse(GameCanvas.instance.objectiveDone[0]);
		reach(200, 111, true);
		assertTrue(GameCanvas.instance.objectiveDone[0]);
		assertFalse(GameCanvas.instance.objectiveDone[1]);
		reach(60, 111, false);
		assertTrue("done without a page: no line for it", GameCanvas.instance.objectiveDone[2]);
	}

	@Test
	public void theExitWaitsForTheObjectivesThenTheNextMission()
	{
		Phone.play(1);
		Phone.place(496, 111);
		Phone.frames(5);
		// Screen 0 is play; with no objectives done the exit is not taken.
		assertEquals("no exit before the objectives", 0, GameCanvas.screen);
		reach(200, 111, true);
		reach(436, 159, true);
		reach(60, 111, false);
		exit();
		Phone.until(new Phone.Check("the statistics")
		{
			boolean ok()
			{
				// The statistics are checked only once the end screen's timer passes 12.
				return GameCanvas.instance.stateTimer > 12;
			}
		});
		assertTrue("Shadow Man for a clean run", screenShows(0xFFFF80, 85, 97));
		// saveData[0] holds mission 1's cleared difficulty; 1 is Easy here.
		assertEquals("Easy cleared, stored for mission 1", 1, GameCanvas.instance.saveData[0]);
		assertTrue("the time in seconds", GameCanvas.instance.missionStartSec >= 0 && GameCanvas.instance.missionStartSec < 120);
		Phone.tap(OK);
		Phone.screen(8);
		assertEquals(2, GameCanvas.instance.level.sceneType);
	}

	@Test
	public void theRankFallsWithAlarmsBulletsKillsAndLosses()
	{
		// score is the sum of the first counters; 4 to 8 is the middle rank, more the last.
		int[][] runs = { { 2, 2, 0, 0, 8421504 }, { 3, 3, 2, 1, 12615808 } };
		Phone.play(2);
		for (int run = 0; run < runs.length; run++)
		{
			reach(200, 111, true);
			reach(456, 239, true);
			reach(100, 111, false);
			Level.counters[3] = (short) runs[run][0];
			Level.counters[0] = (short) runs[run][1];
			Level.counters[1] = (short) runs[run][2];
			Level.counters[4] = (short) runs[run][3];
			exit();
			Phone.until(new Phone.Check("the statistics")
			{
				boolean ok()
				{
					return GameCanvas.instance.stateTimer > 12;
				}
			});
			assertTrue("rank " + run, screenShows(runs[run][4], 85, 97));
			// From the statistics through the next briefing and screen 9 back to play, so the
			// loop's next run starts in a new mission.
			Phone.tap(OK);
			Phone.screen(8);
			Phone.tap(OK);
			Phone.tap(OK);
			Phone.screen(9);
			Phone.tap(OK);
			Phone.screen(0);
		}
	}

	@Test
	public void afterMissionSixTheFinalCreditsThenTheMainMenu()
	{
		Phone.play(6);
		reach(200, 111, true);
		reach(456, 239, true);
		reach(100, 111, true);
		exit();
		Phone.timer(12);
		Phone.tap(OK);
		Phone.screen(15);
		Phone.until(new Phone.Check("the scene of the final credits")
		{
			boolean ok()
			{
				return CreditsScreen.state >= 1 && CreditsScreen.scroller != null;
			}
		});
		// The credits get up to 180 seconds to leave screen 15 before the main menu is asserted.
		long end = System.currentTimeMillis() + 180000;
		while (GameCanvas.screen == 15 && System.currentTimeMillis() < end)
			Thread.yield();
		Phone.screen(4);
	}
}

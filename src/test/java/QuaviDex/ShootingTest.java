/*
 * Fires the agent's weapon with the action key in missions 1 and 2. It checks the shot, the muzzle
 * flash and impacts, found as Searchlight and Alarm actors, and Level.counters, where slot 0
 * counts bullets and slot 1 kills.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The agent's weapon: drawn and fired with the action key.
 */
@RunWith(Phone.class)
public class ShootingTest
{
	/**
	 * The same code as the right soft key; Play.shootTheGuard taps it too.
	 */
	static final int ACTION = -21;

	@Test
	public void drawFireAndKillAGuard()
	{
		Phone.play(1);
		final Guard guard = Play.shootTheGuard();
		Phone.until(new Phone.Check("the shot, made after the muzzle flash")
		{
			boolean ok()
			{
				return Play.shot(Play.agent()) != null;
			}
		});
		assertNotNull("the muzzle flash", Play.alarm(9));
		assertTrue("the weapon is drawn", (Play.agent().stateFlags & 2) != 0);
		// The shot's x is taken before the guard falls, so its move to the right can be checked.
		Searchlight shot = Play.shot(Play.agent());
		int x = shot.posX;
		Play.state(guard, 30); // the guard to fall
		assertTrue("the shot travelled", shot.posX > x);
		assertEquals("a kill", 1, Level.counters[1]);
		assertEquals("a bullet", 1, Level.counters[0]);
		Play.state(Play.agent(), 0); // the agent to stand
		// '5' is tapped only after the agent stands again. The second shot adds a bullet but no
		// kill.
		Phone.tap('5');
		Phone.until(new Phone.Check("a second shot")
		{
			boolean ok()
			{
				return Level.counters[0] == 2;
			}
		});
		assertEquals("a dead guard takes no more hits", 1, Level.counters[1]);
	}

	@Test
	public void shotsStopOnWallsAndShutDoorsNotOpenOnes()
	{
		Phone.play(2);
		Phone.place(40, 239);
		Play.face(false);
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("the impact on the wall")
		{
			boolean ok()
			{
				return Play.alarm(8) != null;
			}
		});
		assertTrue("stops at the block at x 88", Play.alarm(8).posX >> 8 <= 88);
		Phone.place(280, 239);
		Play.face(false);
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("the impact on the door")
		{
			boolean ok()
			{
				// The impact must be past x 200, so an impact left from the wall shot isn't taken
				// for the door's.
				return Play.alarm(8) != null && Play.alarm(8).posX >> 8 > 200;
			}
		});
		assertTrue("stops in the door, 297 to 303, not " + (Play.alarm(8).posX >> 8), Play.alarm(8).posX >> 8 < 304);
		final PusherActor door = (PusherActor) Play.find(PusherActor.class);
		// Standing at 270 opens the door; readInt(3) at 2 marks it open while play goes on.
		Phone.place(270, 239);
		Phone.until(new Phone.Check("the door open")
		{
			boolean ok()
			{
				return door.readInt(3) == 2 && GameCanvas.screen == 0;
			}
		});
		Phone.place(280, 239);
		Play.face(false);
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("the shot past the door")
		{
			boolean ok()
			{
				return Play.shot(Play.agent()) != null && Play.shot(Play.agent()).posX >> 8 > 310;
			}
		});
	}
}

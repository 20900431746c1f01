package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Guards: their beat, their sight, alert, chase and alarm, and how the agent puts them down.
 */
@RunWith(Phone.class)
public class GuardTest
{
	static final int ACTION = -21;

	@Test
	public void patrolSeeTheLitAgentChaseShootAndReport()
	{
		Phone.play(1);
		final Guard guard = (Guard) Play.find(Guard.class);
		// In the dark spot on its beat the guard walks its round past the agent.
		Phone.place(276, 239);
		Phone.until(new Phone.Check("the guard waiting at its right end")
		{
			boolean ok()
			{
				return guard.posX >> 8 == 360 && guard.readByte(15) == 2;
			}
		});
		Phone.until(new Phone.Check("the guard walking back left")
		{
			boolean ok()
			{
				return guard.readByte(15) == 3 && guard.posX >> 8 < 300;
			}
		});
		assertEquals("the dark agent is not seen", 17, guard.state);
		Phone.place(264, 239);
		Play.state(guard, 18);
		// The marker is made after the state, in the same update.
		Phone.frames(1);
		assertNotNull("the alert marker", Play.alarm(10));
		Play.state(guard, 19);
		Phone.until(new Phone.Check("a shot that hurts")
		{
			boolean ok()
			{
				return Play.agent().lives < 3;
			}
		});
		Phone.place(276, 239);
		Play.state(guard, 21);
		Phone.until(new Phone.Check("the alarm")
		{
			boolean ok()
			{
				return Play.agent().alarmTimer > 100;
			}
		});
	}

	@Test
	public void sightReachesByLightAndStopsAtWalls()
	{
		Phone.play(1);
		Level level = GameCanvas.instance.level;
		Character probe = new Character(11, level, 0, 111, (byte) 31);
		probe.flags |= 1;
		// x and light level of the shadows in the upper corridor: 25 pixels of sight a level.
		int[] light = { 20, 1, 28, 3, 36, 2 };
		for (int i = 0; i < light.length; i += 2)
		{
			Phone.place(light[i], 111);
			Phone.frames(2);
			int reach = 25 * light[i + 1];
			assertEquals(light[i + 1], Play.agent().lightLevel);
			probe.posX = Play.agent().getBounds()[2] + ((reach - 2) << 8);
			assertTrue("seen within " + reach, probe.canSee(111 * 256 - 2048));
			probe.posX = Play.agent().getBounds()[2] + ((reach + 2) << 8);
			assertFalse("not seen past " + reach, probe.canSee(111 * 256 - 2048));
		}
		Phone.place(44, 239);
		Phone.frames(2);
		probe.posX = Play.agent().getBounds()[2] + (4 << 8);
		assertFalse("never in the dark", probe.canSee(239 * 256 - 2048));
		Phone.place(84, 239);
		Phone.frames(2);
		probe.posX = 80 << 8;
		assertFalse("not behind it", probe.canSee(239 * 256 - 2048));
		probe.posX = 132 << 8;
		assertFalse("not through the block", probe.canSee(239 * 256 - 2048));
		level.removeObject(probe);
	}

	@Test
	public void aHitMakesANormalGuardSearchTheSecondKills()
	{
		Phone.play(1, 1);
		assertEquals("health by difficulty", 1, ((Guard) Play.find(Guard.class)).health);
		final Guard guard = Play.shootTheGuard();
		Phone.until(new Phone.Check("the hit")
		{
			boolean ok()
			{
				return guard.health == 0;
			}
		});
		assertTrue("searches", guard.state == 10 || guard.state == 19 || guard.state == 21);
		Phone.until(new Phone.Check("the second shot's kill")
		{
			boolean ok()
			{
				if (Play.agent().state == 0 && GameCanvas.keysHeld == 0)
					Phone.tap('5');
				return guard.state == 30;
			}
		});
		assertEquals(1, Level.counters[1]);
	}

	@Test
	public void knockOutFromCloseStunByLandingAndTheAlarmWakes()
	{
		Phone.play(5);
		Guard asleep = null, below = null, upstairs = null;
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof Guard)
			{
				Guard g = (Guard) GameCanvas.instance.level.objects[i];
				if (g.posX >> 8 == 488)
					asleep = g;
				else if (g.posY >> 8 == 111)
					upstairs = g;
				else
					below = g;
			}
		assertEquals("asleep", 22, asleep.state);
		Phone.place(476, 239);
		Play.face(false);
		Phone.tap(ACTION);
		Play.state(asleep, 20);
		assertEquals("knocked out", 1, Level.counters[2]);
		assertTrue("for 30 seconds", asleep.readInt(2) >= System.currentTimeMillis() / 1000 + 28);
		assertEquals("no shot", 0, Level.counters[0]);
		final Guard guard = below;
		// On the pit's far side, above the guard's sight.
		Phone.place(200, 215);
		Phone.until(new Phone.Check("the guard in the middle of the pit")
		{
			boolean ok()
			{
				return guard.posX >> 8 >= 150 && guard.posX >> 8 <= 170;
			}
		});
		// Under the hold, 5 rows above the pit's floor.
		Phone.place(guard.posX >> 8, 199);
		Play.state(guard, 20);
		// The landing counts the stun just after the guard takes it.
		Phone.frames(1);
		assertEquals("stunned by the landing", 2, Level.counters[2]);
		assertEquals("no harm from the fall", 3, Play.agent().lives);
		assertEquals(22, upstairs.state);
		Phone.place(152, 111);
		Play.state(upstairs, 17);
	}

	@Test
	public void aGuardsShotPassesGuardsFacingAwayAndHitsOnesFacingIt()
	{
		Phone.play(1);
		// Above the line of fire on the block, with a guard frozen before it in a state that update
		// passes over.
		Phone.place(100, 215);
		Level level = GameCanvas.instance.level;
		final Guard guard = new Guard(11, level, 70, 236, 70, 70, 30, false);
		guard.state = 30;
		// Not a Character, so that it is no target itself.
		AnimatedSprite shooter = new AnimatedSprite(1, level, 30, 239, (byte) 31);
		level.scroll(level.posX, level.posY);
		// The callers pass true for a shot that travels left, as a guard facing left fires.
		guard.flags &= ~1;
		new Searchlight(shooter, 40 << 8, 225 << 8, false, true);
		Phone.until(new Phone.Check("the shot's end on the block")
		{
			boolean ok()
			{
				return Play.alarm(8) != null;
			}
		});
		assertEquals("passes a guard facing away", 0, guard.health);
		guard.flags |= 1;
		new Searchlight(shooter, 40 << 8, 225 << 8, false, true);
		Phone.until(new Phone.Check("the hit on a guard facing it")
		{
			boolean ok()
			{
				return guard.health < 0;
			}
		});
		// The shot takes the kill back later in the same update; the next frame comes after it.
		Phone.frames(1);
		assertEquals("a guard's shot counts no kill", 0, Level.counters[1]);
	}

	@Test
	public void theKnockOutReachesHalfATileBehind()
	{
		Phone.play(5);
		Guard upstairs = null, below = null;
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof Guard && GameCanvas.instance.level.objects[i].posX >> 8 == 200)
				upstairs = (Guard) GameCanvas.instance.level.objects[i];
			else if (GameCanvas.instance.level.objects[i] instanceof Guard && GameCanvas.instance.level.objects[i].posX >> 8 == 488)
				below = (Guard) GameCanvas.instance.level.objects[i];
		Phone.place(484, 239);
		Play.face(true);
		Phone.tap(ACTION);
		Play.state(below, 20);
		assertEquals("4 pixels behind is near enough", 1, Level.counters[2]);
		Phone.place(188, 111);
		Play.face(true);
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("the shot away from the guard")
		{
			boolean ok()
			{
				return Level.counters[0] == 1;
			}
		});
		Play.state(upstairs, 17);
		assertEquals("12 pixels behind is too far: the shot's noise wakes it instead", 1, Level.counters[2]);
	}
}

/*
 * Drives whole missions through the Phone runner and checks the game's own state, not its drawing,
 * for the wall gun, the patrol, the blast and the idle actors. Each test starts a mission with
 * Phone.play, finds its actor with Play.find, moves the agent with Phone.place and then waits with
 * Phone.until or Play.state until the game reaches a case. Level.counters carries the mission's
 * tallies between the game and the asserts.
 */
package QuaviDex;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The other actors: the wall gun, the patrol that raises the alarm, the timed blast, and the
 * things that only stand or bob.
 */
@RunWith(Phone.class)
public class ActorTest
{
	@Test
	public void gunTurnsFiresTenShotsAndBreaksWhenHit()
	{
		Phone.play(1);
		final GuardSprite gun = (GuardSprite) Play.find(GuardSprite.class);
		// Out of its sight line: crouched below it.
		Phone.place(300, 111);
		Phone.hold('8');
		Phone.until(new Phone.Check("a turn and a wait facing right")
		{
			boolean ok()
			{
				// Phase 3 with facing bit 1 clear, then phase 1 with it set: the two waits in this
				// order need the gun to turn right and then back left.
				return gun.readShort(3) == 3 && (gun.flags & 1) == 0;
			}
		});
		Phone.until(new Phone.Check("a turn and a wait facing left")
		{
			boolean ok()
			{
				return gun.readShort(3) == 1 && (gun.flags & 1) == 1;
			}
		});
		// The wait's animation is set just after its facing.
		Phone.frames(1);
		// The entry at animIndex * 2 is the animation's frame count, as PusherActor reads it to
		// find the last frame, so 1 means a single held frame.
		assertEquals("a one-frame wait shows the beam", 1, gun.sheet.animations[gun.animIndex * 2]);
		assertEquals(31, gun.state);
		Phone.release('8');
		Phone.tap('2');
		Play.state(gun, 35); // the gun to see the agent
		// Behind the gun its shots can't reach the agent.
		Phone.place(382, 111);
		Vector shots = new Vector();
		// Spins without stepping frames so each Searchlight the gun owns is caught while it sits
		// in one of the 64 slots; the contains check keeps a shot seen on many passes from being
		// counted twice.
		while (gun.state == 35)
			for (int i = 0; i < 64; i++)
			{
				SpriteNode shot = GameCanvas.instance.level.objects[i];
				if (shot instanceof Searchlight && ((Searchlight) shot).owner == gun && !shots.contains(shot))
					shots.addElement(shot);
			}
		assertEquals(10, shots.size());
		assertTrue("the alarm", Play.agent().alarmTimer > 0);
		// -11 is DOWN and -21 the action key, as the other tests name them; face(true) turns the
		// agent left, back toward the gun it now stands behind.
		Phone.hold(-11);
		Phone.frames(2);
		Phone.release(-11);
		Play.face(true);
		Phone.tap(-21);
		Play.state(gun, 30); // the gun broken
		assertEquals("an alarm counted", 1, Level.counters[3]);
	}

	@Test
	public void patrolRaisesTheAlarmWhenTheAgentCrossesItsView()
	{
		Phone.play(3);
		final EnemyPatrol patrol = (EnemyPatrol) Play.find(EnemyPatrol.class);
		Phone.place(264, 111);
		Phone.until(new Phone.Check("a walk and a turn")
		{
			boolean ok()
			{
				return patrol.readInt(3) == 2;
			}
		});
		assertEquals("not seen outside its range", 0, Level.counters[3]);
		Phone.place(330, 111);
		Play.state(patrol, 32); // the alarm
		// A margin of 5 allows for the frames that pass between the timer being set and this read.
		assertEquals(155, Play.agent().alarmTimer, 5);
		assertEquals(1, Level.counters[3]);
		assertNotNull("its marker", Play.alarm(10));
	}

	@Test
	public void blastHurtsBelowAndShakesTheView()
	{
		Phone.play(3);
		Phone.place(330, 239);
		boolean shook = false;
		// The shake is sampled on every pass, since it may be back to zero by the time the lives
		// fall.
		while (Play.agent().lives == 3)
		{
			shook |= GameCanvas.instance.level.shake != 0;
			Thread.yield();
		}
		assertEquals("two lives on Easy", 1, Play.agent().lives);
		// Only runs if no pass above saw the shake; it has no frame step, so it relies on the game
		// advancing on its own.
		while (!shook)
			shook |= GameCanvas.instance.level.shake != 0;
	}

	@Test
	public void moverBobsMarkerAndContactStand()
	{
		Phone.play(5);
		Phone.place(140, 239);
		Mover mover = (Mover) Play.find(Mover.class);
		int low = mover.posY, high = mover.posY;
		for (int i = 0; i < 8; i++)
		{
			Phone.frames(1);
			low = Math.min(low, mover.posY);
			high = Math.max(high, mover.posY);
		}
		assertTrue("bobs", high > low);
		// 512 is 2 pixels in the 8.8 fixed point, so the mover bobs but stays put.
		assertTrue("in place", high - low <= 512);
		Phone.place(150, 111);
		Marker marker = (Marker) Play.find(Marker.class);
		Character contact = (Character) Play.find(Character.class);
		int y = marker.posY;
		Phone.frames(8);
		assertEquals(y, marker.posY);
		// posX >> 8 turns the fixed point into pixels.
		assertEquals(100, contact.posX >> 8);
		assertEquals(111, contact.posY >> 8);
	}
}

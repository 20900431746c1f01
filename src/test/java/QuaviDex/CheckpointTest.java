/*
 * Checks what survives losing the agent. A test sets up doors, the elevator, bullets and an
 * objective, reaches a checkpoint that stores startX, then drops the agent from too high with
 * loseTheAgent and compares the rebuilt level with what the checkpoint saw. Without a checkpoint
 * the mission's start is used, and on Hard the third loss ends the game.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Losing the agent: the restart at the last checkpoint, or the mission's start, and Game Over on
 * Hard.
 */
@RunWith(Phone.class)
public class CheckpointTest
{
	/**
	 * The action key, also used to fire.
	 */
	static final int ACTION = -21;

	/**
	 * Drops the agent from under the upper corridor's ceiling: 12 tiles, more than it survives.
	 */
	static void loseTheAgent(int x)
	{
		// Taken before the drop, so the wait ends on exactly one more loss.
		final int lost = Level.counters[4];
		Phone.place(x, 10);
		Phone.until(new Phone.Check("the agent lost")
		{
			boolean ok()
			{
				return Level.counters[4] == lost + 1;
			}
		});
	}

	@Test
	public void theRestartKeepsWhatTheCheckpointSaw()
	{
		Phone.play(2);
		final PusherActor door = (PusherActor) Play.find(PusherActor.class);
		final GuardAi lift = (GuardAi) Play.find(GuardAi.class);
		Phone.place(270, 239);
		// Screen 14 is the focus view shown when the door opens.
		Phone.screen(14);
		Phone.screen(0);
		Phone.place(200, 111);
		Phone.screen(8);
		Phone.tap(-14);
		Phone.screen(0);
		assertTrue(GameCanvas.instance.objectiveDone[0]);
		Phone.place(100, 111);
		// counters[0] tallies bullets fired.
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("a bullet")
		{
			boolean ok()
			{
				return Level.counters[0] == 1;
			}
		});
		Phone.place(360, 111);
		Phone.tap(ACTION);
		Phone.screen(14);
		Phone.screen(0);
		assertEquals(111, lift.posY >> 8);
		Phone.place(404, 111);
		Phone.until(new Phone.Check("the checkpoint")
		{
			boolean ok()
			{
				// The checkpoint stores the agent's restart x in fixed point.
				return GameCanvas.instance.level.startX == 404 << 8;
			}
		});
		Phone.tap(ACTION);
		Phone.until(new Phone.Check("a second bullet")
		{
			boolean ok()
			{
				return Level.counters[0] == 2;
			}
		});
		loseTheAgent(440);
		Phone.screen(0);
		assertEquals("back at the checkpoint", 404, Play.agent().posX >> 8);
		// The second bullet came after the checkpoint and is taken back; the loss in counters[4]
		// is kept.
		assertEquals("bullets as at the checkpoint", 1, Level.counters[0]);
		assertEquals("the agent lost is counted", 1, Level.counters[4]);
		assertTrue(GameCanvas.instance.objectiveDone[0]);
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof TargetSprite)
				assertTrue("the objective's target stays gone", ((TargetSprite) GameCanvas.instance.level.objects[i]).readInt(0) != 501);
		final PusherActor newDoor = (PusherActor) Play.find(PusherActor.class);
		// The restart builds new actors, so the new door is found again.
		assertNotSame(door, newDoor);
		Phone.place(280, 239);
		Phone.until(new Phone.Check("the door open again")
		{
			boolean ok()
			{
				// The door comes back open through startsOpen, which jumps it to state 2.
				return newDoor.readInt(3) == 2;
			}
		});
		GuardAi newLift = (GuardAi) Play.find(GuardAi.class);
		assertEquals("the elevator where it was", 111, newLift.posY >> 8);
		// Restored at 111, above the middle of its run, so the constructor leaves state 0 rather
		// than 3.
		assertEquals("and resting at the top", 0, newLift.readInt(3));
	}

	@Test
	public void onHardThreeAgentsLostEndTheGame()
	{
		// The second argument is the difficulty; 2 is Hard.
		Phone.play(1, 2);
		for (int lost = 1; lost <= 2; lost++)
		{
			loseTheAgent(100);
			Phone.screen(0);
			assertEquals("no checkpoint: the mission's start", 20, Play.agent().posX >> 8);
		}
		loseTheAgent(100);
		Phone.screen(11);
		assertEquals("Game Over", 3, Level.counters[4]);
		Phone.tap(-14);
		Phone.screen(4);
	}
}

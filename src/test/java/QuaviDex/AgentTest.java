/*
 * Tests the agent's moves one at a time from the phone's keys, each from a fresh start of mission
 * 1. standing and at poll the agent's state and position until it settles, so a test can press
 * keys, wait for a state through Play.state or Phone.until, and then assert where the agent ended.
 * Positions are 8.8 fixed point: >> 8 gives pixels and >> 11 an 8-pixel column.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The agent's moves on mission 1's course (see tools/levels.py), with the phone's keys. The lower
 * corridor stands at y 239, the upper one at y 111; x is in pixels, 8 to a column.
 */
@RunWith(Phone.class)
public class AgentTest
{
	/**
	 * Negative codes are the arrow keys; the digit keys '2', '4', '6' and '8' drive the same
	 * moves.
	 */
	static final int UP = -10, DOWN = -11, LEFT = -13, RIGHT = -12;

	static void standing()
	{
		Phone.until(new Phone.Check("the agent to stand")
		{
			boolean ok()
			{
				// Bit 16 is set while the agent falls, so state 0 alone could pass in mid-air.
				return Play.agent().state == 0 && (Play.agent().stateFlags & 16) == 0;
			}
		});
	}

	static void at(final int y)
	{
		Phone.until(new Phone.Check("the agent to stand at y " + y)
		{
			boolean ok()
			{
				return Play.agent().state == 0 && Play.agent().posY >> 8 == y;
			}
		});
	}

	@Test
	public void walkRunOnTurnAndStop()
	{
		Phone.play(1);
		Phone.place(20, 239);
		Phone.hold(RIGHT);
		Phone.until(new Phone.Check("the walk to run on")
		{
			boolean ok()
			{
				// A speedX of 1024 is 4 pixels a frame, so 3 frames move at least 3 * 1024.
				return Play.agent().state == 2 && Play.agent().speedX == 1024;
			}
		});
		int x = Play.agent().posX;
		Phone.frames(3);
		assertTrue("runs 4 pixels a frame", Play.agent().posX - x >= 3 * 1024);
		Phone.release(RIGHT);
		standing();
		x = Play.agent().posX;
		Phone.tap(LEFT);
		standing();
		assertTrue("faces left", (Play.agent().flags & 1) != 0);
		// A press against the facing turns the agent without a step; the '4' key then steps it,
		// state 1.
		assertEquals("the first press only turns", x, Play.agent().posX);
		Phone.tap('4');
		Play.state(Play.agent(), 1); // a step left
		standing();
		assertTrue(Play.agent().posX < x);
	}

	@Test
	public void crouchAndSneak()
	{
		Phone.play(1);
		Phone.place(36, 239);
		Phone.hold('8');
		Phone.until(new Phone.Check("a crouch")
		{
			boolean ok()
			{
				// Bit 1 of stateFlags marks the crouch.
				return (Play.agent().stateFlags & 1) != 0;
			}
		});
		Phone.release('8');
		int x = Play.agent().posX;
		Phone.hold('6');
		Phone.until(new Phone.Check("a sneak")
		{
			boolean ok()
			{
				// State 2 is the walk; animation 4 tells the sneak from the upright walk.
				return Play.agent().state == 2 && Play.agent().isAnimation(4);
			}
		});
		Phone.frames(4);
		Phone.release('6');
		standing();
		assertTrue("still crouched", (Play.agent().stateFlags & 1) != 0);
		assertTrue(Play.agent().posX > x);
		Phone.tap('2');
		Phone.frames(2);
		assertEquals("up stands", 0, Play.agent().stateFlags & 1);
	}

	@Test
	public void jumpAndLand()
	{
		Phone.play(1);
		Phone.place(28, 239);
		Phone.tap(UP);
		Play.state(Play.agent(), 9); // the jump
		int top = 239;
		// posY grows downward, so the minimum is the top of the jump.
		while (Play.agent().state == 9)
		{
			top = Math.min(top, Play.agent().posY >> 8);
			Phone.frames(1);
		}
		at(239);
		// Below 235 is more than 4 pixels above the floor.
		assertTrue("rises", top < 235);
		assertTrue("lands ahead", Play.agent().posX >> 8 >= 28 + 40);
	}

	@Test
	public void climbOntoALedgeAndDropOverTheEdge()
	{
		Phone.play(1);
		Phone.place(84, 239);
		Phone.tap(UP);
		at(215);
		// Column 11 covers x 88 to 95, the block's top 24 pixels, 3 tiles, above the floor.
		assertEquals("on the block", 11, Play.agent().posX >> 11);
		// Two frames of DOWN on the ledge then a tap start the way down, state 11.
		Phone.hold(DOWN);
		Phone.frames(2);
		Phone.release(DOWN);
		Phone.tap(DOWN);
		Play.state(Play.agent(), 11); // the way down
		at(239);
		assertEquals(3, Play.agent().lives);
	}

	@Test
	public void hangFromAHoldShimmyAndLetGo()
	{
		Phone.play(1);
		Phone.place(124, 215);
		Phone.tap(UP);
		Play.state(Play.agent(), 71); // a hang at the corner
		Phone.hold(RIGHT);
		Phone.until(new Phone.Check("a shimmy along the hold")
		{
			boolean ok()
			{
				// Bit 4 marks a hang; state 2 with it is the shimmy.
				return (Play.agent().stateFlags & 4) != 0 && Play.agent().state == 2;
			}
		});
		int x = Play.agent().posX;
		int y = Play.agent().posY;
		Phone.frames(4);
		Phone.release(RIGHT);
		standing();
		assertTrue(Play.agent().posX > x);
		assertEquals("hangs at one height", y, Play.agent().posY);
		assertTrue("still hangs", (Play.agent().stateFlags & 4) != 0);
		Phone.tap(DOWN);
		at(239);
	}

	@Test
	public void climbTheLadderUpAndDown()
	{
		Phone.play(1);
		Phone.place(236, 239);
		Phone.hold(UP);
		Play.state(Play.agent(), 13); // the climb
		at(111);
		Phone.release(UP);
		Phone.hold(DOWN);
		Phone.frames(2);
		Phone.release(DOWN);
		Phone.tap(DOWN);
		Phone.hold(DOWN);
		Phone.until(new Phone.Check("the climb down")
		{
			boolean ok()
			{
				// Past y 150 the agent is well below the upper corridor at 111, so it is on the
				// way down.
				return Play.agent().state == 13 && Play.agent().posY >> 8 > 150;
			}
		});
		at(239);
		Phone.release(DOWN);
	}

	@Test
	public void fallsHurtThenEndTheAgent()
	{
		Phone.play(1);
		Phone.place(420, 111);
		// 111 to 159 is 48 pixels, 6 tiles; as in the elevator's landing, more than 7 tiles hurt
		// and more than 11 end the agent.
		at(159);
		assertEquals("6 tiles do no harm", 3, Play.agent().lives);
		Phone.hold(LEFT);
		Phone.until(new Phone.Check("the fall off the block")
		{
			boolean ok()
			{
				return (Play.agent().stateFlags & 16) != 0;
			}
		});
		Phone.release(LEFT);
		at(239);
		// 159 to 239 is 80 pixels, 10 tiles, one hit.
		assertEquals("10 tiles cost a life", 2, Play.agent().lives);
		Phone.place(324, 111);
		// 111 to 239 is 128 pixels, 16 tiles; counters[4] tallies agents lost.
		Phone.screen(11);
		assertEquals("16 tiles end the agent", 1, Level.counters[4]);
		Phone.screen(0);
		assertEquals("back at the start", 20, Play.agent().posX >> 8);
	}

	@Test
	public void hideInANicheAndInShadow()
	{
		Phone.play(1);
		Phone.place(20, 239);
		Phone.frames(2);
		assertEquals("lit", 4, Play.agent().lightLevel);
		Phone.place(44, 239);
		Phone.frames(2);
		assertEquals("dark", 0, Play.agent().lightLevel);
		Phone.place(60, 239);
		Phone.frames(2);
		assertEquals("half shadow", 2, Play.agent().lightLevel);
		Phone.place(76, 239);
		Phone.tap(UP);
		Play.state(Play.agent(), 12); // the niche
		// The light level is worked out as the agent is drawn, after the update.
		Phone.frames(1);
		assertEquals(0, Play.agent().lightLevel);
		Phone.tap(RIGHT);
		standing();
		Phone.frames(1);
		assertEquals(4, Play.agent().lightLevel);
	}
}

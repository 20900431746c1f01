/*
 * Checks events from the actors that fire them to what the player sees. Doors and elevators are
 * reached through terminals or triggers, which switch to the focus view, screen 14, with the
 * chosen actor in selectedDoor or selectedElevator before play resumes. The alarm test reads
 * pixels of the bar at y 147 to follow alarmTimer as it fills and runs down.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Events: doors, elevators, terminals and the alarm, with the focus view and the alarm bar.
 */
@RunWith(Phone.class)
public class EventTest
{
	static final int RIGHT = -12, ACTION = -21;

	@Test
	public void aTriggerOpensTheDoorInTheFocusView()
	{
		Phone.play(2);
		final PusherActor door = (PusherActor) Play.find(PusherActor.class);
		Phone.place(280, 239);
		Phone.hold(RIGHT);
		Phone.frames(12);
		Phone.release(RIGHT);
		// PusherActor.block pushes the agent back by the overlap, so its right edge ends no
		// further than the door's left edge.
		assertTrue("the shut door stops the agent", Play.agent().getBounds()[2] <= door.getBounds()[0]);
		Phone.place(270, 239);
		Phone.screen(14);
		assertSame(door, GameCanvas.instance.selectedDoor);
		Phone.until(new Phone.Check("the focus frame, /v.png")
		{
			boolean ok()
			{
				return GameCanvas.instance.overlayImage != null;
			}
		});
		int x = Play.agent().posX;
		Phone.screen(0);
		assertTrue("the view lasts 20 frames", GameCanvas.instance.stateTimer >= 20);
		// The agent does not move while the focus view lasts.
		assertEquals("the agent waited", x, Play.agent().posX);
		assertEquals(2, door.readInt(3));
		Phone.hold(RIGHT);
		Phone.until(new Phone.Check("the agent through the door")
		{
			boolean ok()
			{
				return Play.agent().posX >> 8 > 310;
			}
		});
		Phone.release(RIGHT);
	}

	@Test
	public void aTerminalCallsTheElevatorWhichCarriesTheAgent()
	{
		Phone.play(2);
		final GuardAi lift = (GuardAi) Play.find(GuardAi.class);
		// Below the middle of its run, the elevator starts in state 3, at the bottom.
		assertEquals("at the bottom", 3, lift.readInt(3));
		Phone.place(360, 111);
		Phone.tap(ACTION);
		Phone.screen(14);
		assertSame(lift, GameCanvas.instance.selectedElevator);
		// A terminal sets actionLocked, so the action key fires the event without drawing the
		// weapon; bit 2 would mark it drawn.
		assertEquals("no weapon drawn at a terminal", 0, Play.agent().stateFlags & 2);
		Phone.screen(0);
		assertEquals("arrived at the top", 111, lift.posY >> 8);
		// Boarding needs the agent standing, state 0, between 4 and 20 pixels right of the
		// elevator's posX.
		Phone.place(332, 111);
		Phone.until(new Phone.Check("the ride down")
		{
			boolean ok()
			{
				// State 1 moves the elevator down 4 pixels a frame and holds the agent in state
				// 15.
				return lift.readInt(3) == 1 && Play.agent().state == 15;
			}
		});
		Phone.until(new Phone.Check("the arrival")
		{
			boolean ok()
			{
				return lift.readInt(3) == 2;
			}
		});
		Phone.until(new Phone.Check("the agent free at the bottom")
		{
			boolean ok()
			{
				// On arrival the elevator frees the agent and sets its posY to its own.
				return Play.agent().state == 0 && Play.agent().posY >> 8 == 239;
			}
		});
		Phone.hold(RIGHT);
		// State 2 turns to 3 only once the agent has walked off.
		Phone.until(new Phone.Check("the elevator at rest once the agent is off")
		{
			boolean ok()
			{
				return lift.readInt(3) == 3;
			}
		});
		Phone.release(RIGHT);
	}

	/**
	 * The alarm state of /a.png is red.
	 */
	static boolean barShowsAlarmAt(int x)
	{
		// 0xDC1E1E is the bar's red.
		return Play.pixel(x, 147) == 0xDC1E1E;
	}

	@Test
	public void aTerminalOpensADoorAndTheAlarmFillsTheBar()
	{
		Phone.play(4);
		final PusherActor door = (PusherActor) Play.find(PusherActor.class);
		assertFalse(barShowsAlarmAt(56));
		Phone.place(360, 239);
		Phone.tap('5');
		Phone.screen(14);
		assertSame(door, GameCanvas.instance.selectedDoor);
		Phone.screen(0);
		assertEquals(2, door.readInt(3));
		Phone.place(496, 239);
		Phone.until(new Phone.Check("the alarm")
		{
			boolean ok()
			{
				return Play.agent().alarmTimer > 140;
			}
		});
		// The alarm is counted just after the timer is set.
		Phone.frames(2);
		assertEquals(1, Level.counters[3]);
		// The bar fills from the left; at a full timer it is red as far as x 80.
		assertTrue("a full bar", barShowsAlarmAt(80));
		Phone.until(new Phone.Check("the alarm running down")
		{
			boolean ok()
			{
				return Play.agent().alarmTimer < 60;
			}
		});
		// As the timer runs down the red shrinks from the right: x 80 clears while x 56 stays red.
		assertFalse(barShowsAlarmAt(80));
		assertTrue(barShowsAlarmAt(56));
		Phone.until(new Phone.Check("the alarm over")
		{
			boolean ok()
			{
				return Play.agent().alarmTimer == 0;
			}
		});
		// Two more frames let the bar be drawn after the timer reaches zero.
		Phone.frames(2);
		assertFalse(barShowsAlarmAt(56));
	}
}

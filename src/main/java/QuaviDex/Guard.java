/*
 * A guard run as a state machine: update dispatches on state to the patrol, alert, chase, search,
 * report, knocked-out and sleep handlers, and each handler sets state for the next tick. Its data
 * lives in the sprite's slots: shorts 0 and 1 hold the patrol ends, short 2 the wait, byte 15 the
 * patrol phase, byte 14 a tick counter shared by patrol and alert, byte 13 the sleep counter and
 * int 2 the wake time. A nonzero agent.alarmTimer shortens waits and sends sighting guards
 * straight to chase, and marker holds the latest Alarm shown above the guard.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

class Guard extends Character
{
	Alarm marker = null;

	Guard(int id, SpriteNode next, int x, int y, int leftX, int rightX, long waitTime, boolean asleep)
	{
		super(id, next, x, y, (byte) 17);
		// Snaps posY up to the next multiple of 2048 and then 256 lower, so 5000 becomes 6144 -
		// 256 = 5888.
		this.posY = ((this.posY + 2048) & ~2047) - 256;
		this.writeShort(0, (short) leftX);
		this.writeShort(1, (short) rightX);
		// Only the low 16 bits of waitTime are kept.
		this.writeShort(2, (short) waitTime);
		this.writeByte(15, (byte) 1);
		// Bit 0 of this value makes Level2.scroll list the guard in sightedGuards, and Searchlight
		// compares against the whole value.
		this.zOrder = 50331651;
		if (asleep)
		{
			this.setAnimation(11);
			this.state = 22; /* asleep */
		}
		// With one-point hits, a difficulty-0 guard dies on the first hit and a difficulty-1 guard
		// on the second.
		this.health = GameCanvas.instance.difficulty;
	}

	void update()
	{
		switch (this.state)
		{
		case 10:
			this.search();
			break;

		case 17:
			this.patrol();
			break;

		case 18:
			this.alert();
			break;

		case 19:
			this.chase();
			break;

		case 20:
			this.knockedOut();
			break;

		case 21:
			this.reportAlarm();
			break;

		case 22:
			this.sleep();
			break;
		}
	}

	void patrol()
	{
		// Guard and view are reduced to 128-pixel blocks (32768 in fixed point), and the guard
		// looks for the agent only when both share a block; level.posX -33000 gives 34024, block
		// 32768.
		int x = this.posX & ~32767;
		int y = this.posY & ~32767;
		int px = -(GameCanvas.instance.level.posX - 1024) & ~32767;
		int py = -(GameCanvas.instance.level.posY - 1024) & ~32767;
		// Phases run 0 stand at the left end, 1 walk right, 2 stand at the right end, 3 walk left,
		// then back to 0.
		switch (this.readByte(15))
		{
		case 0:
			this.setAnimation(0);
			this.writeByte(14, (byte) (this.readByte(14) + 1));
			// While the alarm runs the pause is 5 ticks; otherwise a wait of 30 turns the guard at
			// 20 (30 * 2 / 3) and sends it off at 30.
			if (GameCanvas.instance.agent.alarmTimer != 0)
			{
				if (this.readByte(14) >= 5)
				{
					this.flags &= ~1;
					this.writeByte(15, (byte) 1); /* start walking right again */
				}
			}
			else
			{
				if (this.readByte(14) >= this.readShort(2) * 2 / 3)
				{
					// Animation 10 plays only when the facing actually changes.
					if ((this.flags & 1) != 0)
					{ this.setAnimation(10); }
					this.flags &= ~1;
				}
				if (this.readByte(14) >= this.readShort(2))
				{
					this.writeByte(15, (byte) 1); /* start walking right */
				}
			}
			break;

		case 1:
			this.writeByte(14, (byte) 0);
			this.setAnimation(1);
			this.posX += 256;
			// One pixel per tick, clamped so the guard stops exactly on the patrol end.
			if (this.posX >= this.readShort(1) << 8)
			{
				this.posX = this.readShort(1) << 8;
				this.writeByte(15, (byte) 2); /* start standing */
			}
			break;

		case 2:
			this.setAnimation(0);
			this.writeByte(14, (byte) (this.readByte(14) + 1));
			if (GameCanvas.instance.agent.alarmTimer != 0)
			{
				if (this.readByte(14) >= 5)
				{
					this.flags |= 1;
					this.writeByte(15, (byte) 3); /* start walking left again */
				}
			}
			else
			{
				if (this.readByte(14) >= this.readShort(2) * 2 / 3)
				{
					if ((this.flags & 1) == 0)
					{ this.setAnimation(10); }
					this.flags |= 1;
				}
				if (this.readByte(14) >= this.readShort(2))
				{
					this.writeByte(15, (byte) 3); /* start walking left */
				}
			}
			break;

		case 3:
			this.writeByte(14, (byte) 0);
			this.setAnimation(1);
			this.posX -= 256;
			if (this.posX <= this.readShort(0) << 8)
			{
				this.posX = this.readShort(0) << 8;
				this.writeByte(15, (byte) 0); /* start standing */
			}
			break;
		}
		if (x == px && y == py)
		{
			// Sight is tested at two heights, 20 and 8 pixels above posY.
			if (this.canSee(this.posY - 5120) || this.canSee(this.posY - 2048))
			{
				// With the alarm already running, a sighting skips alert and goes straight to
				// chase.
				if (GameCanvas.instance.agent.alarmTimer != 0)
				{
					this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 28, false);
					this.marker.setAnimation(1);
					if (this.posX > GameCanvas.instance.agent.posX)
					{ this.flags |= 1; }
					else
					{ this.flags &= ~1; }
					this.state = 19; /* chase */
				}
				else
				{
					this.state = 18; /* alert */
					this.writeByte(14, (byte) 0);
					this.setAnimation(7);
					this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 28, false);
					this.marker.setAnimation(0);
				}
			}
		}
	}

	void alert()
	{
		if (this.canSee(this.posY - 5120) || this.canSee(this.posY - 2048))
		{ this.writeByte(14, (byte) (this.readByte(14) + 1)); }
		// The counter counts ticks with the agent in sight, not necessarily consecutive; if the
		// alert animation ends first, the guard goes back to patrol.
		if (this.readByte(14) >= ((GameCanvas.instance.difficulty == 0) ? 11 : 6))
		{
			this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 28, false);
			this.marker.setAnimation(1);
			if (this.posX > GameCanvas.instance.agent.posX)
			{ this.flags |= 1; }
			else
			{ this.flags &= ~1; }
			this.state = 19; /* chase */
		}
		else if (this.isLastFrame())
		{
			this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 28, false);
			this.marker.setAnimation(2);
			this.state = 17; /* patrol */
		}
	}

	void chase()
	{
		// A Searchlight is fired 10 pixels ahead on each frame whose value is 0, from 20 pixels
		// up, or 13 pixels up while animation 3 is set.
		if (this.getFrameValue() == 0)
		{
			if (!this.isAnimation(3))
			{ new Searchlight(this, this.posX + (((this.flags & 1) != 0) ? -2560 : 2560), this.posY - 5120, ((this.flags & 1) != 0), true); }
			else
			{ new Searchlight(this, this.posX + (((this.flags & 1) != 0) ? -2560 : 2560), this.posY - 3328, ((this.flags & 1) != 0), true); }
		}
		if (!this.isAnimation(3))
		{ this.setAnimation(2); }
		// On any difficulty other than 0, frame value 1 advances frameIndex by 30.
		if (GameCanvas.instance.difficulty != 0 && this.getFrameValue() == 1)
		{ this.frameIndex += 30; }
		if (!this.isLastFrame())
		{ return; }
		// Sight is rechecked only when an animation cycle ends: animation 3 when the agent's top
		// lies below the head line, otherwise 2.
		if (this.canSee(this.posY - 5120) || this.canSee(this.posY - 2048))
		{
			if (GameCanvas.instance.agent.getBounds()[1] > this.posY - 5120)
			{ this.setAnimation(3); }
			else
			{ this.setAnimation(2); }
		}
		else
		{
			// With nothing ahead the guard looks behind, and it turns back if that also fails.
			this.flags ^= 1;
			if (this.canSee(this.posY - 5120) || this.canSee(this.posY - 2048))
			{
				if (GameCanvas.instance.agent.getBounds()[1] > this.posY - 5120)
				{ this.setAnimation(3); }
				else
				{ this.setAnimation(2); }
			}
			else
			{
				this.flags ^= 1;
				// Without an alarm the guard goes to report one; with one running it drops to
				// alert with the counter reset and the phase set to walk the way it faces.
				if (GameCanvas.instance.agent.alarmTimer == 0)
				{ this.state = 21; /* report alarm */ }
				else
				{
					this.writeByte(14, (byte) 0);
					this.state = 18; /* alert */
					this.setAnimation(0);
					if ((this.flags & 1) != 0)
					{ this.writeByte(15, (byte) 3); } /* start walking left */
					else
					{ this.writeByte(15, (byte) 1); } /* start walking right */
				}
			}
		}
	}

	void search()
	{
		if (!this.isLastFrame())
		{ return; }
		// After the animation set by onHit ends, odd frames send the guard after the agent; even
		// ones go through reportAlarm, or reset alarmTimer to 155 and chase.
		if ((GameCanvas.instance.frameCounter & 1) != 0)
		{
			if (this.posX > GameCanvas.instance.agent.posX)
			{ this.flags |= 1; }
			else
			{ this.flags &= ~1; }
			this.state = 19; /* chase */
		}
		else
		{
			if (GameCanvas.instance.agent.alarmTimer == 0)
			{
				this.state = 21; /* report alarm */
			}
			else
			{
				GameCanvas.instance.agent.alarmTimer = 155;
				if (this.posX > GameCanvas.instance.agent.posX)
				{ this.flags |= 1; }
				else
				{ this.flags &= ~1; }
				this.state = 19; /* chase */
			}
		}
	}

	void knockedOut()
	{
		// Flag 32 stays set for the whole knocked-out state and is cleared only on leaving it.
		this.flags |= 32;
		if (this.getFrameValue() == 0)
		{
			// The old marker is removed first so only one knocked-out marker exists, 8 pixels
			// ahead of the guard.
			if (this.marker != null)
			{
				GameCanvas.instance.level.removeObject(this.marker);
				this.marker = null;
			}
			this.marker = new Alarm(10, this.next, (this.posX >> 8) + (((this.flags & 1) != 0) ? -8 : 8), (this.posY >> 8) - 8, false);
			this.marker.setAnimation(3);
		}
		// The guard stays down while isVisible() holds and until the wake time in int slot 2, in
		// seconds, has passed.
		if (this.isVisible())
		{ return; }
		if (((int) (System.currentTimeMillis() / 1000L)) < this.readInt(2))
		{ return; }
		this.flags &= ~32;
		this.state = 17; /* patrol */
	}

	void reportAlarm()
	{
		// The marker is replaced every tick until animation 8 ends; then alarmTimer becomes 155
		// and patrol resumes in the facing direction.
		this.setAnimation(8);
		if (this.marker != null)
		{
			GameCanvas.instance.level.removeObject(this.marker);
			this.marker = null;
		}
		this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 20, false);
		this.marker.setAnimation(5);
		if (!this.isLastFrame())
		{ return; }
		GameCanvas.instance.agent.alarmTimer = 155;
		this.state = 17; /* patrol */
		if ((this.flags & 1) != 0)
		{ this.writeByte(15, (byte) 3); } /* start walking left */
		else
		{ this.writeByte(15, (byte) 1); } /* start walking right */
	}

	void onHit(int damage)
	{
		// A negative damage knocks the guard out for 30 seconds instead.
		if (damage < 0)
		{
			this.setAnimation(6);
			this.writeInt(2, (int) (System.currentTimeMillis() / 1000L) + 30);
			this.state = 20; /* knocked out */
			return;
		}
		// Otherwise a guard at health 0 still survives.
		this.health -= damage;
		if (this.health >= 0)
		{
			if (!this.isAnimation(3) && !this.isAnimation(8))
			{ this.setAnimation(4); }
			else
			{ this.setAnimation(5); }
			this.state = 10; /* search */
		}
		else
		{
			// Below zero health the guard is counted in Level.counters[1], loses its marker, has
			// the top eight flag bits cleared and enters state 30, which update has no case for.
			Level.counters[1]++;
			this.setAnimation(6);
			GameCanvas.instance.level.removeObject(this.marker);
			this.flags &= 16777215;
			this.state = 30;
		}
	}

	void draw(Graphics g)
	{
		super.draw(g);
	}

	void sleep()
	{
		// A running alarm wakes the guard into patrol.
		if (GameCanvas.instance.agent.alarmTimer != 0)
		{
			this.state = 17; /* patrol */
			return;
		}
		// On every sixth value of the byte 13 counter the marker is replaced with animation 4, 24
		// pixels above.
		if (this.readByte(13) % 6 == 0)
		{
			if (this.marker != null)
			{
				GameCanvas.instance.level.removeObject(this.marker);
				this.marker = null;
			}
			this.marker = new Alarm(10, this.next, this.posX >> 8, (this.posY >> 8) - 24, false);
			this.marker.setAnimation(4);
		}
		this.writeByte(13, (byte) (this.readByte(13) + 1));
	}
}

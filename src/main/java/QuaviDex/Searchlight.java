package QuaviDex;

import javax.microedition.lcdui.Graphics;

/**
 * A shot point moving in 8-pixel steps. posX and posY are fixed-point map coordinates, offset by
 * the level scroll when drawn.
 */
class Searchlight extends SpriteNode
{
	AnimatedSprite owner;
	int length;
	// Every caller passes its shooter's facing-left bit here.
	boolean leftward;
	boolean seeks;

	Searchlight(AnimatedSprite owner, int x, int y, boolean leftward, boolean seeks)
	{
		this.owner = owner;
		this.posX = x;
		this.posY = y;
		this.leftward = leftward;
		this.seeks = seeks;
		// length is the drawn tail length in pixels.
		this.length = 24;
		this.state = 31; /* idle */
		this.next = GameCanvas.instance.level;
		GameCanvas.instance.level.addObject(this, true);
	}

	void update()
	{
		switch (this.state)
		{
		case 31:
			this.sweep();
			break;

		case 32:
			this.impact();
			break;
		}
	}

	void draw(Graphics g)
	{
		int dx = this.posX >> 8;
		int dy = this.posY >> 8;
		for (SpriteNode parent = this.next; parent != null; parent = parent.next)
		{
			dx += parent.posX >> 8;
			dy += parent.posY >> 8;
		}
		// Clamped to the 128-pixel buffer, then shifted 4 pixels left to match Level2.draw.
		g.setClip(0, 0, 120, 128);
		g.setColor(255, 255, 0);
		if (this.leftward)
		{
			int end = dx + this.length;
			if (end > 127)
			{
				end = 127;
			}
			if (dx < 0)
			{
				dx = 0;
			}
			g.drawLine(dx - 4, dy, end - 4, dy);
		}
		else
		{
			int end = dx - this.length;
			if (dx > 127)
			{
				dx = 127;
			}
			if (end < 0)
			{
				end = 0;
			}
			g.drawLine(end - 4, dy, dx - 4, dy);
		}
	}

	/**
	 * Sends every listed guard other than the owner and except that patrols or sleeps into patrol.
	 * A marker appears when the counter is under 116 or the guard slept, and any change restarts
	 * the counter at 155.
	 */
	void alertOthers(AnimatedSprite except)
	{
		boolean update = false;
		for (int i = 0; i < 5; ++i)
		{
			if (GameCanvas.instance.level.sightedGuards[i] != null && GameCanvas.instance.level.sightedGuards[i] != this.owner && GameCanvas.instance.level.sightedGuards[i] != except && (GameCanvas.instance.level.sightedGuards[i].state == 17 || GameCanvas.instance.level.sightedGuards[i].state == 22))
			{
				if (GameCanvas.instance.agent.alarmTimer < 116 || GameCanvas.instance.level.sightedGuards[i].state == 22)
				{
					Alarm alarm = new Alarm(10, this.next, GameCanvas.instance.level.sightedGuards[i].posX >> 8, (GameCanvas.instance.level.sightedGuards[i].posY >> 8) - 28, false);
					alarm.setAnimation(1);
				}
				GameCanvas.instance.level.sightedGuards[i].state = 17; /* patrol */
				update = true;
			}
		}
		if (update)
		{
			GameCanvas.instance.agent.alarmTimer = 155;
		}
	}

	void sweep()
	{
		int dx = this.posX >> 8;
		int dy = this.posY >> 8;
		for (SpriteNode parent = this.next; parent != null; parent = parent.next)
		{
			dx += parent.posX >> 8;
			dy += parent.posY >> 8;
		}
		dx += (this.leftward ? this.length : (-this.length));
		int px = GameCanvas.instance.agent.posX >> 15;
		int py = GameCanvas.instance.agent.posY >> 15;
		// Leaving the player's 128-pixel block ends the shot and alerts the others.
		if (px != this.posX >> 15 || py != this.posY >> 15)
		{
			this.alertOthers(null);
			GameCanvas.instance.level.removeObject(this);
			return;
		}
		if (this.leftward)
		{
			this.posX += 2048;
		}
		else
		{
			this.posX -= 2048;
		}
		this.length -= 2;
		int[] playerBounds = GameCanvas.instance.agent.getBounds();
		// Narrow player bounds are widened to 8 pixels, alternating left and right one pixel at a
		// time, so an 8-pixel step cannot skip them.
		while (playerBounds[2] - playerBounds[0] < 2048)
		{
			playerBounds[0] -= 256;
			if (playerBounds[2] - playerBounds[0] < 2048)
			{
				playerBounds[2] += 256;
			}
		}
		// One cell back, then up to five cells are tested, stepping on away from the shooter after
		// each miss: four cells a frame.
		for (int i = 0; i < 5; ++i)
		{
			if (this.seeks && playerBounds[0] <= this.posX && playerBounds[2] > this.posX && playerBounds[1] <= this.posY && playerBounds[3] > this.posY)
			{
				this.state = 32; /* impact */
				GameCanvas.instance.agent.takeHit(1);
				this.alertOthers(GameCanvas.instance.agent);
				// A hit shortens length by 8 pixels per untested cell, and a length under 8 drops
				// to 0.
				this.length -= (4 - i) * 8;
				if (this.length < 8)
				{
					this.length = 0;
				}
				return;
			}
			boolean hitWall = false;
			for (int j = 0; j < 5; ++j)
			{
				if (GameCanvas.instance.level.sightedGuards[j] != null)
				{
					Character g = GameCanvas.instance.level.sightedGuards[j];
					if (g.health < 0)
					{
						continue;
					}
					if (g.zOrder == 16777217 && g.isLastFrame())
					{
						continue;
					}
					// A seeking shot passes guards facing its travel direction and hits those facing
					// the shooter.
					if (this.seeks && ((this.leftward && (g.flags & 1) != 0) || (!this.leftward && (g.flags & 1) == 0)))
					{
						continue;
					}
					int[] bounds = g.getBounds();
					if (bounds[0] <= this.posX && bounds[2] > this.posX && bounds[1] <= this.posY && bounds[3] > this.posY)
					{
						if (!this.leftward)
						{
							g.flags |= 1;
						}
						else
						{
							// -2 clears only bit 0, so the hit guard turns to face the shooter.
							g.flags &= (-2);
						}
						g.onHit(1);
						// onHit already counted this death, so a guard killed by a seeking shot is
						// taken back out of the count.
						if (g.zOrder == 50331651 && g.health < 0 && this.seeks)
						{
							Level.counters[1]--;
						}
						this.alertOthers(g);
						this.state = 32; /* impact */
						this.length -= (4 - i) * 8;
						if (this.length < 8)
						{
							this.length = 0;
						}
						return;
					}
				}
			}
			// A tile for which GameCanvas.isSolid holds stops the shot on a cell edge. Travelling
			// left, 5000 becomes 6144; travelling right, it floors to 4096.
			if (GameCanvas.isSolid(GameCanvas.instance.level.tileIdAt(this.posX >> 11, this.posY >> 11)))
			{
				hitWall = true;
			}
			if (hitWall)
			{
				if (this.leftward)
				{
					this.posX += 1792;
				}
				this.posX &= -2048;
				this.state = 32; /* impact */
				this.alertOthers(null);
				this.length -= (4 - i) * 8;
				if (this.length < 8)
				{
					this.length = 0;
				}
				return;
			}
			if (this.leftward)
			{
				this.posX -= 2048;
			}
			else
			{
				this.posX += 2048;
			}
			this.length += 2;
		}
	}

	/**
	 * The shot is replaced by an Alarm of id 8 at its last position, flipped when it travelled
	 * left.
	 */
	void impact()
	{
		int x = this.posX;
		int y = this.posY;
		boolean flipX = this.leftward;
		GameCanvas.instance.level.removeObject(this);
		new Alarm(8, GameCanvas.instance.level, x >> 8, y >> 8, flipX);
	}
}

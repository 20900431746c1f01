/*
 * Base for sprites with health, drawn at zOrder 1; canSee tells whether the agent stands in front
 * at a given row, is close or lit enough, and has no blocking tile between.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

class Character extends AnimatedSprite
{
	int health;

	Character(int id, SpriteNode parent, int x, int y, byte state)
	{
		super(id, parent, x, y, state);
		this.zOrder = 1;
	}

	void draw(Graphics g)
	{
		super.draw(g);
	}

	void onHit(int damage)
	{
	}

	boolean canSee(int y)
	{
		if (GameCanvas.instance.agent.state == 12)
		{
			return false;
		}
		int[] playerBounds = GameCanvas.instance.agent.getBounds();
		if (playerBounds[1] > y || playerBounds[3] < y)
		{
			return false;
		}
		int dist = 0;
		if ((this.flags & 1) != 0)
		{
			dist = this.posX - playerBounds[2];
		}
		else
		{
			dist = playerBounds[0] - this.posX;
		}
		if (dist < 0)
		{
			return false;
		}
		if (dist < 1024 && GameCanvas.instance.agent.movedThisTick)
		{
			return true;
		}
		// Cases fall through, so light level 1 allows 6400, level 2 allows 12800, level 3 allows
		// 19200, level 0 never sees, and any other level has no limit.
		switch (GameCanvas.instance.agent.lightLevel)
		{
		case 0:
			{
				return false;
			}
		case 1:
			{
				if (dist > 6400)
				{
					return false;
				}
			}
		case 2:
			{
				if (dist > 12800)
				{
					return false;
				}
			}
		case 3:
			{
				if (dist > 19200)
				{
					return false;
				}
				break;
			}
		}
		// Pixel distance rounded up to cells: dist 5000 is 19 pixels, and (19 + 7) >> 3 gives 3
		// cells, checked from the sprite's own cell outward.
		int d = (7 + (dist >> 8)) >> 3;
		if ((this.flags & 1) == 0)
		{
			for (int i = 0; i < d; ++i)
			{
				if (Agent.isBlocking(GameCanvas.instance.level.tileIdAt((this.posX >> 11) + i, y >> 11)))
				{
					return false;
				}
			}
		}
		else
		{
			for (int i = 0; i < d; ++i)
			{
				if (Agent.isBlocking(GameCanvas.instance.level.tileIdAt((this.posX >> 11) - i, y >> 11)))
				{
					return false;
				}
			}
		}
		return true;
	}
}

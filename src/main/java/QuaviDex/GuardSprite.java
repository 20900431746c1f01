/*
 * A patrolling guard. State 31 walks a patrol cycle, 35 fires a burst of Searchlight objects, and
 * 36 plays a breakdown animation and moves to state 30, which update ignores. Data shorts hold the
 * left and right waits, a tick counter, the patrol phase, the shots left and a shot clock. While
 * patrolling with a one-frame animation, draw adds a green beam ahead of the guard.
 */
package QuaviDex;

import javax.microedition.lcdui.Graphics;

class GuardSprite extends Character
{
	int shotReady;

	GuardSprite(int sheetId, SpriteNode next, int x, int y, int leftWait, int rightWait)
	{
		super(sheetId, next, x, y, (byte)31);
		// Difficulty 0 lengthens each wait by 10 ticks.
		writeShort(0, (short)(leftWait + (GameCanvas.instance.difficulty == 0 ? 10 : 0)));
		writeShort(1, (short)(rightWait + (GameCanvas.instance.difficulty == 0 ? 10 : 0)));
		shotReady = 1;
	}

	void update()
	{
		switch(state)
		{
		case 31:
			updatePatrol();
			break;
			
		case 35:
			shoot();
			break;
			
		case 36:
			breakDown();
			break;
		}
	}

	void updatePatrol()
	{
		// Phases 0 and 2 play the turn animation to its end. Phase 1 faces left (flag 1) and phase
		// 3 faces right; each waits its stored limit while watching 3 pixels above posY.
		switch(readShort(3))
		{
		case 0:
			setAnimation(2);
			if(isLastFrame())
			{
				writeShort(2, (short)0);
				writeShort(3, (short)1);
			}
			break;
			
		case 1:
			flags |= 1;
			setAnimation(0);
			int limit = readShort(0);
			// Waits are halved while alarmTimer is nonzero; shots and hits set it to 155.
			if(GameCanvas.instance.agent.alarmTimer != 0)
				limit /= 2;
			
			if(readShort(2) >= limit)
				writeShort(3, (short)2);
			
			writeShort(2, (short)(readShort(2) + 1));
			
			if(canSee(posY - 768))
			{
				state = 35;
				writeShort(4, (short)10);
				writeShort(2, (short)0);
				return;
			}
			break;
			
		case 2:
			setAnimation(2);
			if(isLastFrame())
			{
				writeShort(2, (short)0);
				writeShort(3, (short)3);
			}
			break;
			
		case 3:
			flags &= ~1;
			setAnimation(0);

			limit = readShort(1);
			if(GameCanvas.instance.agent.alarmTimer != 0)
				limit /= 2;

			if(readShort(2) >= limit)
				writeShort(3, (short)0);

			writeShort(2, (short)(readShort(2) + 1));

			if(canSee(posY - 768))
			{
				state = 35;
				writeShort(4, (short)10);
				writeShort(2, (short)0);
			}
			break;
		}
	}

	void shoot()
	{
		setAnimation(1);
		int y = 0;
		
		// The clock is not reset between bursts. Shots fire on ticks 0, 2, 4 and 6 of each eight,
		// at 5, 2, 3 and 1 pixels above posY, so ten shots span about twenty updates.
		writeShort(5, (short)(readShort(5) + 1));
		
		switch((readShort(5) - 1) & 0x7)
		{
		case 0:
			y = 1280;
			break;
		case 2:
			y = 512;
			break;
		case 4:
			y = 768;
			break;
		case 6:
			y = 256;
			break;
		default:
			return;
		}
		
		// Each shot starts 16 pixels ahead of the guard, on the side it faces.
		new Searchlight(this, posX + (((flags & 1) != 0) ? -4096 : 4096) , posY - y, (flags & 1) != 0, true);
		GameCanvas.instance.agent.alarmTimer = 155;
		writeShort(4, (short)(readShort(4) - 1));
		
		if(readShort(4) == 0)
			state = 31;
	}

	/**
	 * Only the first positive hit counts, because shotReady then stays 0.
	 */
	void onHit(int damage)
	{
		if(damage <= 0)
			return;
		
		if(shotReady <= 0)
			return;
		
		shotReady = 0;
		GameCanvas.instance.agent.alarmTimer = 155;
		Level.counters[3]++;
		(new Alarm(3, next, posX >> 8, posY >> 8, false)).setAnimation(1);
		state = 36;
	}

	void breakDown()
	{
		setAnimation(3);
		state = 30;
	}

	void draw(Graphics g)
	{
		super.draw(g);
		if(state == 31 && sheet.animations[animIndex * 2] == 1)
		{
			int x = posX >> 8;
			int y = posY >> 8;
			for(SpriteNode sprite = next; sprite != null; sprite = sprite.next)
			{
				x += sprite.posX >> 8;
				y += sprite.posY >> 8;
			}
			
			int left;
			int right;
			// extend the beam tile by tile until it reaches a solid tile or the screen edge
			if((flags & 1) != 0)
			{
				right = x - 16;
				left = right / 8 * 8;
				
				int tx = (posX & ~0x7FF) - 3 * 2048;
				for(; left > 0 && !GameCanvas.isSolid(GameCanvas.instance.level.tileIdAt(tx >> 11, (posY - 768) >> 11)); left -= 8, tx -= 2048) {}
			} else
			{
				left = x + 16;
				right = (left + 7) / 8 * 8;
				
				int tx = (posX & ~0x7FF) + 3 * 2048 - 2048;
				for(; right < 128 && !GameCanvas.isSolid(GameCanvas.instance.level.tileIdAt(tx >> 11, (posY - 768) >> 11)); right += 8, tx += 2048) {}
			}
			
			g.setClip(0, y - 3, 120, 1);
			// (255 << 8) & 0xFFFF is 0x00FF00, pure green. The clip limits the line to one row, at
			// most 120 pixels wide.
			g.setColor((255 << 8) & 0xFFFF);
			g.drawLine(left - 4, y - 3, right - 4, y - 3);
		}
	}

	/**
	 * Needs the agent's box to span row y, with its centre at least 4 pixels ahead of the guard.
	 * It then checks n = ceil(distance / 8) tiles from the guard's tile, each 8 pixels wide; a
	 * 20-pixel gap gives n = 3.
	 */
	boolean canSee(int y)
	{
		if(GameCanvas.instance.agent.state == 12)
			return false;
		
		int[] rect = GameCanvas.instance.agent.getBounds();
		
		if(rect[1] <= y && rect[3] >= y)
		{
			int x = (rect[0] + rect[2]) / 2;
			int dist = ((flags & 1) != 0) ? (posX - x) : x - posX;
			
			if(dist >= 1024)
			{
				int n = (((dist >> 8) + 7) >> 3);
				if((flags & 1) == 0)
				{
					for(int i = 0; i < n; i++)
						if(Agent.isBlocking(GameCanvas.instance.level.tileIdAt((posX >> 11) + i, y >> 11)))
							return false;
					
					return true;
				} else
				{
					for(int i = 0; i < n; i++)
						if(Agent.isBlocking(GameCanvas.instance.level.tileIdAt((posX >> 11) - i, y >> 11)))
							return false;
					
					return true;
				}
				
			}
			return false;
		}
		return false;
	}
}

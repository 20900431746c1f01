/*
 * A hazard cycle kept in two data ints: int 0 is the phase and int 1 a tick counter. Phases 1 to 3
 * share that counter without resetting it. Phase 0 plays the animation and can hurt the agent.
 * Phase 1 hides and freezes the sprite. Phases 2 and 3 shake the view, and then the cycle returns
 * to phase 0.
 */
package QuaviDex;

class AlertSprite extends AnimatedSprite
{
	AlertSprite(int sheetId, SpriteNode next, int x, int y, byte state)
	{
		super(sheetId, next, x, y, state);
	}

	void update()
	{
		switch(readInt(0))
		{
		case 0:
			// During the first six frames the view shakes every other tick.
			if(frameIndex < 6)
				if((readInt(1) & 1) != 0)
					GameCanvas.instance.level.shake = 1;
				else
					GameCanvas.instance.level.shake = 0;

			writeInt(1, readInt(1) + 1);
			// Clearing flags undoes the hide (4) and freeze (8) bits that phase 1 sets.
			flags = 0;
			GameCanvas.instance.level.posY &= ~0x7FFF;
			int[] rect = getBounds();
			// Moves the hit box 22 pixels lower, because positions carry 8 fractional bits.
			rect[1] += 22 << 8;
			if(GameCanvas.rectIntersects(rect, GameCanvas.instance.agent.getBounds()) && getFrameValue() == 0)
			{
				if(GameCanvas.instance.difficulty == 0)
					GameCanvas.instance.agent.takeHit(2);
				else
					GameCanvas.instance.agent.takeHit(500);
			}
			
			if(!isLastFrame())
				break;
			
			writeInt(0, 1);
			writeInt(1, 0);
			break;
			
		case 1:
			flags = 12;
			writeInt(1, readInt(1) + 1);
			
			// On difficulty 0 the counter reaches 18, then 24, then 30, so each shake phase lasts
			// six ticks.
			if(readInt(1) >= (GameCanvas.instance.difficulty == 0 ? 18 : 12))
				writeInt(0, 2);
			break;
			
		case 2:
			if((readInt(1) & 1) != 0)
				GameCanvas.instance.level.shake = 1;
			else
				GameCanvas.instance.level.shake = 0;
			
			writeInt(1, readInt(1) + 1);
			
			if(readInt(1) == (GameCanvas.instance.difficulty == 0 ? 24 : 18))
				writeInt(0, 3);
			
			break;
			
		case 3:
			if((readInt(1) & 1) != 0)
				GameCanvas.instance.level.shake = 2;
			else
				GameCanvas.instance.level.shake = 0;
			
			writeInt(1, readInt(1) + 1);
			
			if(readInt(1) == (GameCanvas.instance.difficulty == 0 ? 30 : 24))
				writeInt(0, 0);
			
			break;
		}
	}
}

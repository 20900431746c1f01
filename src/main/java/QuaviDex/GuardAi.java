package QuaviDex;

/**
 * Elevator. Int slots 0 and 1 hold its top and bottom in pixels, int 2 its event id (300 to 399)
 * and int 3 its state: 0 at the top, 1 going down, 2 arrived below, 3 at the bottom, 4 going up,
 * 5 arrived above.
 */
class GuardAi extends AnimatedSprite
{
	GuardAi(int sheetId, SpriteNode next, int x, int y, int top, int bottom, int id)
	{
		super(sheetId, next, x, y, (byte)31);
		writeInt(0, top);
		writeInt(1, bottom);
		writeInt(2, id);
		// A checkpoint keeps (id, posY in pixels) pairs in elevatorSlots.
		for(int i = 0; i < 6; i++)
			if(GameCanvas.instance.level.elevatorSlots[i * 2] == id)
				posY = GameCanvas.instance.level.elevatorSlots[i * 2 + 1] << 8;
		// Below the middle of its run it starts at the bottom.
		if((posY >> 8) > (top + bottom) / 2)
			writeInt(3, 3);
		zOrder = 0x2000000;
	}

	void update()
	{
		Agent agent = GameCanvas.instance.agent;
		// The agent stands on it when its feet are within a tile of the top surface and its x
		// within the 24 pixels from posX.
		boolean onBoard = posX <= agent.posX && posX + 6144 >= agent.posX && posY - 2048 <= agent.posY && posY + 2048 >= agent.posY;
		if(onBoard)
		{
			// Bit 8 keeps moveAndFall from dropping the agent this tick.
			agent.stateFlags |= 8;
			agent.speedY = 0;
			if((agent.stateFlags & 16) != 0)
			{
				// A fall onto it is measured as moveAndFall measures a landing.
				agent.stateFlags &= ~16;
				agent.airborne = false;
				int fallHeight = posY - agent.anchorY >> 11;
				if(fallHeight > 11)
				{
					agent.setAnimation(25);
					agent.state = 16;
					return;
				}
				if(fallHeight > 7)
				{
					if(agent.takeHit(1))
					{
						agent.setAnimation(14);
						agent.state = 10;
					}
					return;
				}
			}
		}

		boolean boarding = onBoard && agent.state == 0 && posX + 1024 <= agent.posX && posX + 5120 >= agent.posX;
		switch(readInt(3))
		{
		case 0:
			if(boarding)
			{
				// State 15 stands still without input while the ride lasts.
				agent.state = 15;
				writeInt(3, 1);
			}
			break;

		case 1:
			flags |= 0x20;
			posY += 1024;
			if(posY < readInt(1) << 8)
				break;
			if(onBoard)
				agent.state = 0;
			posY = readInt(1) << 8;
			writeInt(3, 2);
			break;

		case 2:
			flags &= ~0x20;
			if(!onBoard)
				writeInt(3, 3);
			break;

		case 3:
			if(boarding)
			{
				agent.state = 15;
				writeInt(3, 4);
			}
			break;

		case 4:
			flags |= 0x20;
			posY -= 1024;
			if(posY >= readInt(0) << 8)
				break;
			if(onBoard)
				agent.state = 0;
			posY = readInt(0) << 8;
			writeInt(3, 5);
			break;

		case 5:
			flags &= ~0x20;
			if(!onBoard)
				writeInt(3, 0);
			break;
		}

		if(onBoard)
			agent.posY = posY;
	}
}

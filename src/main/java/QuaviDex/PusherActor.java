package QuaviDex;

/**
 * Door. Int slot 0 holds its event id (100 to 199) and int 3 its state: 0 shut, 1 opening, 2
 * open. Animation 1 ends on a held frame, which lets shots through (see Searchlight.sweep).
 */
class PusherActor extends Character
{
	/**
	 * Set by Level.loadEntities when a checkpoint saw this door open.
	 */
	boolean startsOpen;

	PusherActor(int sheetId, SpriteNode next, int x, int y, int id)
	{
		super(sheetId, next, x, y, (byte)31);
		writeInt(0, id);
		zOrder = 0x1000001;
	}

	void update()
	{
		if(startsOpen)
		{
			startsOpen = false;
			setAnimation(1);
			frameIndex = sheet.animations[animIndex * 2] - 1;
			writeInt(3, 2);
		}

		switch(readInt(3))
		{
		case 0:
			block();
			break;

		case 1:
			setAnimation(1);
			block();
			if(isLastFrame())
				writeInt(3, 2);
			break;
		}
	}

	/**
	 * Pushes the agent back out of the door's bounds, on the side its centre is on.
	 */
	void block()
	{
		Agent agent = GameCanvas.instance.agent;
		int[] door = getBounds();
		int[] body = agent.getBounds();
		if(body[0] >= door[2] || body[2] <= door[0] || body[1] >= door[3] || body[3] <= door[1])
			return;

		if(body[0] + body[2] < door[0] + door[2])
			agent.posX -= body[2] - door[0];
		else
			agent.posX += door[2] - body[0];
		agent.speedX = 0;
	}
}

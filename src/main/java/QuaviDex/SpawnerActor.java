package QuaviDex;

/**
 * Terminal. Int slot 0 holds the event it fires when the agent stands at it and presses the
 * action key.
 */
class SpawnerActor extends AnimatedSprite
{
	SpawnerActor(int sheetId, SpriteNode next, int x, int y, int id, int unused1, int unused2)
	{
		super(sheetId, next, x, y, (byte)31);
		writeInt(0, id);
	}

	void update()
	{
		if(!GameCanvas.rectIntersects(getBounds(), GameCanvas.instance.agent.getBounds()))
			return;

		// Keeps the agent from drawing the weapon while it stands here.
		GameCanvas.instance.agent.actionLocked = true;
		if((GameCanvas.keysPressed & 0x1060) != 0)
			GameCanvas.instance.level.onTrigger(readInt(0));
	}
}

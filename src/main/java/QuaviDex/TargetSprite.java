/*
 * Holds a trigger value in int 0. On the first update where its bounds overlap the agent's, it
 * passes the value to level.onTrigger and removes itself.
 */
package QuaviDex;

class TargetSprite extends AnimatedSprite
{
	TargetSprite(int sheetId, SpriteNode next, int x, int y, int id, int value)
	{
		super(sheetId, next, x, y, (byte)31);
		setAnimation(id);
		writeInt(0, value);
	}

	void update()
	{
		if(!GameCanvas.rectIntersects(getBounds(), GameCanvas.instance.agent.getBounds()))
			return;

		GameCanvas.instance.level.onTrigger(readInt(0));
		GameCanvas.instance.level.removeObject(this);
	}
}

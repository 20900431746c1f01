package QuaviDex;

/**
 * What the play tests look up in the running mission.
 */
class Play
{
	static Agent agent()
	{
		return GameCanvas.instance.gameState;
	}

	/**
	 * The first actor of the class in the level, from left to right in its slots.
	 */
	static SpriteNode find(Class type)
	{
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] != null && GameCanvas.instance.level.objects[i].getClass() == type)
				return GameCanvas.instance.level.objects[i];
		return null;
	}

	/**
	 * The first Alarm, the short-lived sprite of markers, flashes and impacts, drawn from the
	 * sheet.
	 */
	static Alarm alarm(int sheet)
	{
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof Alarm && ((Alarm) GameCanvas.instance.level.objects[i]).sheet == SpriteCache.get(sheet))
				return (Alarm) GameCanvas.instance.level.objects[i];
		return null;
	}

	static Searchlight shot(final AnimatedSprite owner)
	{
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof Searchlight && ((Searchlight) GameCanvas.instance.level.objects[i]).owner == owner)
				return (Searchlight) GameCanvas.instance.level.objects[i];
		return null;
	}

	static void face(boolean left)
	{
		if (left)
			agent().flags |= 1;
		else
			agent().flags &= ~1;
	}
}

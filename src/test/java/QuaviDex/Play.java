package QuaviDex;

import java.awt.image.BufferedImage;

/**
 * What the play tests look up in the running mission.
 */
class Play
{
	static Agent agent()
	{
		return GameCanvas.instance.agent;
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

	static void state(final SpriteNode sprite, final int state)
	{
		Phone.until(new Phone.Check("state " + state)
		{
			boolean ok()
			{
				return sprite.state == state;
			}
		});
	}

	static void face(boolean left)
	{
		if (left)
			agent().flags |= 1;
		else
			agent().flags &= ~1;
	}

	/**
	 * The colour at (x, y) of the canvas as the phone's screen shows it now.
	 */
	static int pixel(int x, int y)
	{
		try
		{
			// The emulator's device lives in the system class loader, not in the MIDlet's.
			Object device = ClassLoader.getSystemClassLoader().loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
			Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
			Object image = display.getClass().getMethod("getDisplayImage").invoke(display);
			// The device shows the canvas 22 rows down its display.
			return ((BufferedImage) image.getClass().getMethod("getImage").invoke(image)).getRGB(x, 22 + y) & 0xFFFFFF;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * On mission 1: waits in the dark spot on the guard's beat, where it walks but can't see the
	 * agent, until it is far right, then fires at its back from x 290.
	 */
	static Guard shootTheGuard()
	{
		Phone.place(276, 239);
		final Guard guard = (Guard) find(Guard.class);
		Phone.until(new Phone.Check("the guard far right")
		{
			boolean ok()
			{
				return guard.posX >> 8 >= 340;
			}
		});
		Phone.place(290, 239);
		face(false);
		Phone.tap(-21);
		return guard;
	}
}

package QuaviDex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method on a fresh QuaviDex MIDlet started headless by MicroEmulator, as a phone
 * starts it. The method runs inside the MIDlet's class loader, so it sees the same GameCanvas as
 * the game thread, and the suite's resources are served as on a phone. The static helpers press
 * keys through the canvas's own key methods and wait on the game's state with a time limit.
 */
public class Phone extends BlockJUnit4ClassRunner
{
	static final long LIMIT = 45000;

	public Phone(Class testClass) throws InitializationError
	{
		super(testClass);
	}

	/**
	 * Each test gets a JVM of its own, since MicroEmulator starts one MIDlet per JVM.
	 */
	protected Statement methodInvoker(final FrameworkMethod method, Object unused)
	{
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				ProcessBuilder builder = new ProcessBuilder(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
					// Reflection stays native: the MIDlet's class loader can't load the JDK's generated
					// accessors.
					"-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647", "-cp", System.getProperty("java.class.path"), Phone.class.getName(),
					method.getDeclaringClass().getName(), method.getName() });
				builder.redirectErrorStream(true);
				Process process = builder.start();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					output.write(buffer, 0, n);
				if (process.waitFor() != 0)
					throw new AssertionError(output.toString());
			}
		};
	}

	/**
	 * Runs one test method on a fresh MIDlet: args are the test class and the method.
	 */
	public static void main(String[] args) throws Throwable
	{
		MIDlet midlet = start();
		ClassLoader loader = midlet.getClass().getClassLoader();
		int status = 0;
		try
		{
			Class test = loader.loadClass(args[0]);
			test.getMethod(args[1]).invoke(test.newInstance());
		}
		catch (InvocationTargetException e)
		{
			e.getCause().printStackTrace();
			status = 1;
		}
		System.exit(status);
	}

	static MIDlet start() throws Exception
	{
		String path = new File(GameCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
			+ File.pathSeparator + new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Headless.main(new String[] { "--quiet", "--rms", "memory", "--appclasspath", path, "QuaviDex.cMIDlet" });
		long end = System.currentTimeMillis() + LIMIT;
		while (System.currentTimeMillis() < end)
		{
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("QuaviDex.cMIDlet") && midlet.getClass().getClassLoader() != Phone.class.getClassLoader())
				return midlet;
			Thread.sleep(5);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/**
	 * Waits for the MIDlet to end, as Exit and Quit end it.
	 */
	static void ended()
	{
		until(new Check("the MIDlet to end")
		{
			boolean ok()
			{
				return MIDletBridge.getCurrentMIDlet() != cMIDlet.instance;
			}
		});
	}

	abstract static class Check
	{
		final String what;

		Check(String what)
		{
			this.what = what;
		}

		abstract boolean ok();
	}

	static void until(Check check)
	{
		long end = System.currentTimeMillis() + LIMIT;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + check.what + " screen=" + GameCanvas.screen);
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	static void screen(final int screen)
	{
		until(new Check("screen " + screen)
		{
			boolean ok()
			{
				return GameCanvas.screen == screen;
			}
		});
	}

	/**
	 * Waits for n frames of play, which count frameCounter.
	 */
	static void frames(int n)
	{
		final int end = GameCanvas.instance.frameCounter + n;
		until(new Check(n + " frames of play")
		{
			boolean ok()
			{
				return GameCanvas.instance.frameCounter >= end;
			}
		});
	}

	/**
	 * From the main menu to a mission's briefing, as a player picks it: Start Game, the
	 * difficulty shown, then down to the mission in mission select and Ok.
	 */
	static void brief(int mission)
	{
		brief(mission, 0);
	}

	/**
	 * The same, with the difficulty moved down that many rows from Easy on a first visit.
	 */
	static void brief(int mission, int difficulty)
	{
		screen(4);
		tap(-14);
		screen(12);
		timer(1);
		for (int row = 0; row < difficulty; row++)
			tap(-11);
		tap(-14);
		screen(5);
		timer(0);
		for (int row = 1; row < mission; row++)
		{
			tap(-11);
			timer(0);
		}
		tap(-14);
		screen(8);
	}

	/**
	 * From the main menu into play of a mission, its briefing and intro each left with a key.
	 */
	static void play(int mission)
	{
		play(mission, 0);
	}

	static void play(int mission, int difficulty)
	{
		brief(mission, difficulty);
		tap(-14);
		tap(-14);
		screen(9);
		tap(-14);
		screen(0);
	}

	/**
	 * Puts the agent standing at pixel (x, y) and waits two frames of play, or for what it meets
	 * there to leave play. The move is made on the display's event thread, between frames, so
	 * that the rest of a frame that has just left a screen never sees it.
	 */
	static void place(final int x, final int y)
	{
		final Agent agent = GameCanvas.instance.agent;
		serially(new Runnable()
		{
			public void run()
			{
				agent.posX = x << 8;
				agent.posY = y << 8;
				agent.state = 0;
				agent.stateFlags = 0;
				agent.speedX = agent.speedY = 0;
			}
		});
		final int end = GameCanvas.instance.frameCounter + 2;
		until(new Check("two frames at " + x + ", " + y)
		{
			boolean ok()
			{
				return GameCanvas.instance.frameCounter >= end || GameCanvas.screen != 0;
			}
		});
	}

	static void timer(final int stateTimer)
	{
		until(new Check("stateTimer " + stateTimer)
		{
			boolean ok()
			{
				return GameCanvas.instance.stateTimer == stateTimer;
			}
		});
	}

	static int mask(int keyCode)
	{
		try
		{
			Method toMask = GameCanvas.class.getDeclaredMethod("keyToMask", new Class[] { int.class });
			toMask.setAccessible(true);
			return ((Integer) toMask.invoke(cMIDlet.engine, new Object[] { new Integer(keyCode) })).intValue();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * A tap: held until a frame reads it, then released until a frame reads the release.
	 */
	static void tap(int keyCode)
	{
		final int mask = mask(keyCode);
		hold(keyCode);
		until(new Check("a frame to see key " + keyCode)
		{
			boolean ok()
			{
				return (GameCanvas.keysHeld & mask) != 0;
			}
		});
		release(keyCode);
	}

	static void hold(int keyCode)
	{
		key(keyCode, true);
	}

	/**
	 * Sends the key on the display's event thread, as the phone does, so that it never falls
	 * between the reads of a frame's key update.
	 */
	static void key(final int keyCode, final boolean down)
	{
		serially(new Runnable()
		{
			public void run()
			{
				if (down)
					((GameCanvas) cMIDlet.engine).keyPressed(keyCode);
				else
					((GameCanvas) cMIDlet.engine).keyReleased(keyCode);
			}
		});
	}

	/**
	 * Runs the change on the display's event thread, between frames, and waits until it has run.
	 */
	static void serially(final Runnable change)
	{
		final boolean[] done = new boolean[1];
		Display.getDisplay(cMIDlet.instance).callSerially(new Runnable()
		{
			public void run()
			{
				change.run();
				done[0] = true;
			}
		});
		until(new Check("the display's event thread")
		{
			boolean ok()
			{
				return done[0];
			}
		});
	}

	/**
	 * Lets go of the key and waits for a frame to read that.
	 */
	static void release(int keyCode)
	{
		final int mask = mask(keyCode);
		key(keyCode, false);
		until(new Check("a frame to see key " + keyCode + " released")
		{
			boolean ok()
			{
				return (GameCanvas.keysHeld & mask) == 0;
			}
		});
	}
}

/*
 * Forwards the MIDlet lifecycle to one GameCanvas built in the constructor: start resumes the
 * display, pause suspends, and destroy pauses before notifying destruction.
 */
package QuaviDex;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	static cMIDlet instance;
	static GameCanvas engine;
	long seed = -2401053088876216593L;

	public cMIDlet()
	{
		instance = this;
		engine = new GameCanvas();
	}

	public void startApp()
	{
		engine.resumeDisplay();
	}

	public void pauseApp()
	{
		engine.suspend();
	}

	public void destroyApp(boolean unconditional)
	{
		engine.onPause();
		notifyDestroyed();
	}
}

package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class GuardTest
{
	static Guard guard()
	{
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] instanceof Guard)
				return (Guard) GameCanvas.instance.level.objects[i];
		return null;
	}

	static void log(String what)
	{
		Agent a = GameCanvas.instance.gameState;
		Guard g = guard();
		try { java.io.FileWriter w = new java.io.FileWriter("/tmp/explore.log", true); w.write(what + ": agent x=" + (a.posX >> 8) + " y=" + (a.posY >> 8) + " st=" + a.state + " lives=" + a.lives + " light=" + a.drawState + " idle=" + a.idleCounter + " | guard x=" + (g.posX >> 8) + " y=" + (g.posY >> 8) + " st=" + g.state + " anim=" + g.animIndex + " fl=" + (g.flags & 1) + " hp=" + g.health + " ph=" + g.readByte(15) + " c=" + Level.counters[0] + "," + Level.counters[1] + "," + Level.counters[2] + "," + Level.counters[3] + "\n"); w.close(); } catch (Exception e) {}
	}

	@Test
	public void explore()
	{
		Phone.play(1);
		Phone.place(264, 239);
		for (int i = 0; i < 120; i++) { Phone.frames(1); log("watch"); if (GameCanvas.instance.gameState.lives < 3) break; }
		Phone.place(290, 239);
		GameCanvas.instance.gameState.flags &= ~1;
		Phone.tap(-21);
		for (int i = 0; i < 10; i++) { Phone.frames(1); log("shoot"); }
		fail("explored");
	}
}

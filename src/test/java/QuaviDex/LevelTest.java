/*
 * Tests Level's readers directly. loadEntities is fed made-up entity text while the pause menu
 * keeps the game loop away, and count tallies actors by exact class, so subclasses are not
 * counted. The map header test builds Level2 from bytes, and the last test fires event ids around
 * the edges of their ranges.
 */
package QuaviDex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * How Level reads a mission's entity text.
 */
@RunWith(Phone.class)
public class LevelTest
{
	static int count(Class type)
	{
		int n = 0;
		for (int i = 0; i < 64; i++)
			if (GameCanvas.instance.level.objects[i] != null && GameCanvas.instance.level.objects[i].getClass() == type)
				n++;
		return n;
	}

	@Test
	public void entityLinesBuildTheirActorsUpToTheDifficulty()
	{
		Phone.play(1);
		// In the pause menu the game's loop leaves the level alone while the test reloads it.
		Phone.tap(-14);
		Phone.screen(16);
		Level level = GameCanvas.instance.level;
		// Lines starting with ';' are skipped, so the ';7' mover is not built; the two 9 lines
		// differ only in their last field, the lowest difficulty that builds them.
		level.levelData = "; a comment\n0 40 239 1 0 0 0 0\n7 100 50 0 0 0 0 0\n;7 1 1\n9 60 70 3 0 0 0 0\n9 61 70 3 0 0 0 1\n";
		level.loadEntities(0);
		assertEquals(1, count(Mover.class));
		assertEquals("on Easy a marker for all, not one from Normal on", 1, count(Marker.class));
		// With startX already set, the agent keeps the restart point instead of the data's 40.
		assertEquals("a reload keeps the restart point", 20 << 8, GameCanvas.instance.agent.posX);
		assertEquals("and its facing", 0, GameCanvas.instance.agent.flags & 1);
		SpriteNode mover = null;
		for (int i = 0; i < 64; i++)
			if (level.objects[i] instanceof Mover)
				mover = level.objects[i];
		assertEquals(100, mover.posX >> 8);
		// The first token and the space after it are dropped.
		assertEquals("12 5", level.restAfterToken("7 12 5"));
		assertEquals(-3, level.parseFirstInt("-3\t"));
		// Text that does not start with a number reads as 0.
		assertEquals(0, level.parseFirstInt("x 1"));
		// -1 marks no restart point, so the next load takes x 40 and facing 1 from the data's
		// first line.
		level.startX = level.startY = -1;
		level.levelData = "0 40 239 1 0 0 0 0\n";
		level.loadEntities(0);
		assertEquals("a fresh start comes from the data", 40 << 8, GameCanvas.instance.agent.posX);
		assertEquals("and so does its facing", 1, GameCanvas.instance.agent.flags & 1);
	}

	@Test
	public void theMapHeaderGivesTheCellFormat()
	{
		// Two cells whose first is tile 15: one byte a cell under map header 16, two under 15.
		Level2 map = new Level2();
		assertTrue(map.load(new byte[] { 12, 8, 8, 1, 0, 14, 40, 0, 16, 2, 0, 1, 0, 15, (byte) 255 }));
		assertEquals(15, map.tileMap[0]);
		// The one-byte cell 255 reads back as -1.
		assertEquals(-1, map.tileMap[1]);
		assertTrue(map.load(new byte[] { 12, 8, 8, 1, 0, 14, 40, 0, 15, 2, 0, 1, 0, 16, 0, 15, 1 }));
		assertEquals(16, map.tileMap[0]);
		assertEquals(271, map.tileMap[1]);
	}

	@Test
	public void eventIdsOutsideTheirRangesDoNothing()
	{
		Phone.play(2);
		Level level = GameCanvas.instance.level;
		// Each range's neighbours, plus 199 and 399, which sit in the door and elevator ranges but
		// belong to no actor in mission 2.
		int[] ids = { 0, 99, 200, 250, 299, 401, 499, 504, 199, 399 };
		for (int i = 0; i < ids.length; i++)
			level.onTrigger(ids[i]);
		assertNull("no door 199", GameCanvas.instance.selectedDoor);
		assertNull("no elevator 399", GameCanvas.instance.selectedElevator);
		assertEquals(0, Play.agent().alarmTimer);
		assertEquals(0, Level.counters[3]);
		assertFalse(GameCanvas.instance.objectiveDone[0] || GameCanvas.instance.objectiveDone[1] || GameCanvas.instance.objectiveDone[2]);
	}
}

/*
 * Runs the game's single canvas. The constructor starts a thread that calls initialize once for
 * the splash screens and resource loading. The thread then repaints about every 75 ms until screen
 * becomes -1, and at that point it destroys the MIDlet. Each paint turns the key state into
 * edge-triggered bitmasks and runs renderScreen, which both draws and advances a state machine
 * keyed by the static screen field and the shared stateTimer counter; keys pressed and released
 * within one frame are then dropped. Resource packs are read through a static offset index that
 * loadIndex builds and readEntry serves, and saveData holds the chosen difficulty and each
 * mission's best result.
 */
package QuaviDex;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  static long seed = 1234L;
  
  /**
   * Resource path of the pack whose index is currently loaded; readEntry reopens this path for
   * every read, so it must match the offsets held in entryOffsets.
   */
  static String dataPath;
  static int entryCount;
  /**
   * Offsets of each entry, counted from the end of the header; entry i spans entryOffsets[i] up to
   * entryOffsets[i + 1].
   */
  static int[] entryOffsets;
  static int headerSize;
  /**
   * Byte length of each entry, taken as the gap to the next offset; the last slot is never
   * assigned and stays 0.
   */
  static int[] entrySizes;
  /**
   * Whole payload of a pack when loadIndex is asked to load data; every loadIndex call clears it
   * first.
   */
  static byte[] dataBuffer;
  public static GameCanvas instance;
  Level level;
  /**
   * 1-based mission chosen in the mission picker, read once by the loading screen and then reset
   * to 0.
   */
  int selectedMission;
  /**
   * Index 10 holds the chosen difficulty; indexes 0 to 5 hold each mission's best cleared
   * difficulty plus one, so 0 means never cleared.
   */
  byte[] saveData;
  /**
   * 0, 1 or 2, matching Easy, Normal and Hard in the difficulty menu; 2 turns on the lost-agent
   * limit in screen 11.
   */
  byte difficulty;
  /**
   * Highlighted row of whichever menu is showing; the mission picker uses it instead as the
   * mission shown in its top row.
   */
  byte menuIndex;
  /**
   * One flag per objective line of the briefing; a set flag draws an X in that line's box on the
   * full briefing page.
   */
  boolean[] objectiveDone;
  /**
   * Set once the gameplay bar has been drawn for a mission, so leaving the briefing resumes play
   * rather than replaying the cutscene.
   */
  boolean returnToPlay;
  Agent agent;
  CreditsScreen credits;
  long frameStart;
  long startTime;
  /**
   * Epoch seconds when play began after the cutscene; the results screen overwrites it with the
   * elapsed seconds.
   */
  long missionStartSec;
  /**
   * Pixel offset of the mission carousel while it scrolls; after a mission loads it holds that
   * mission's 1-based number, which the results screen uses as a saveData index.
   */
  int animOffset;
  /**
   * Animation clock; drawRadar wraps it to 0 every 180 frames, one 360-degree sweep at 2 degrees
   * per frame.
   */
  int frameCounter;
  /**
   * Per-screen counter whose meaning depends on screen: a frame count, a sub-step, a page code or
   * an encoded text position; -1 usually means the screen has not drawn its first frame.
   */
  int stateTimer;
  /**
   * Images for the current screen; they are nulled and the collector run before large loads so the
   * old image can be reclaimed first.
   */
  Image backgroundImage;
  Image overlayImage;
  /**
   * Actor the camera is locked on during screen 14; gameplay switches to that screen whenever this
   * or selectedElevator is non-null.
   */
  PusherActor selectedDoor =  null;
  GuardAi selectedElevator =  null;
  /**
   * Key masks as seen by the current frame: held now, newly pressed and newly released. Menu logic
   * reacts to keysPressed so that one press acts only once.
   */
  static int keysHeld = 0;
  static int keysPressed = 0;
  static int keysReleased = 0;
  /**
   * Live mask written by the key callbacks; keyPressed replaces it, so only the most recent key
   * counts as held.
   */
  private static int keyState = 0;
  /**
   * Masks of keys released before any frame saw them held; clearKeyEvents uses them to end such
   * taps after one frame.
   */
  private static int keyEvents = 0;
  /**
   * Current state of the screen machine in renderScreen; -1 stops the run loop and destroys the
   * MIDlet.
   */
  static int screen = -1;
  /**
   * True while the app is in the background; paint then skips rendering and run stops requesting
   * repaints.
   */
  static boolean suspended = false;  
  
  /**
   * Reads the pack header at path and rebuilds the static index: a little-endian 16-bit entry
   * count, then one little-endian 32-bit offset per entry. When loadData is true it also reads the
   * payload, sized by the final offset, into dataBuffer. Returns false only when the resource is
   * missing; read exceptions are caught and leave whatever had been parsed.
   */
  static boolean loadIndex(String path, boolean loadData)
	  {
	    // String's class resolves the leading-slash path from the root of the jar, so the class
	    // used here does not change the lookup.
	    InputStream fin = path.getClass().getResourceAsStream(path);  // Returns the resource located
	    dataPath = path;  // path of resources
	    // The previous payload is dropped before anything else, so after a missing resource or an
	    // index-only load, dataBuffer is null.
	    dataBuffer = null;
	    System.gc();
	    if (fin == null) {
	      return false;
	    }
	    
	    try
	    {
	      entryCount = (fin.read() & 0xFF);  // Read number of entries
	      entryCount += ((fin.read() & 0xFF) << 8);  // entry count, high byte
	      // Example: 3 entries give 2 + 12 = 14 header bytes; readEntry skips this many bytes plus
	      // the entry's offset.
	      headerSize = (2 + 4 * entryCount); // header size in bytes
	      entryOffsets = new int[entryCount];
	      entrySizes = new int[entryCount];
	      
	      for (int i = 0; i < entryCount; i++) 
	      {  // For each entry
	        entryOffsets[i] = (fin.read() & 0xFF);  // Reads the next input byte
	        // Bytes combine little-endian: the bytes 0x10, 0x02, 0, 0 give 0x0210 = 528.
	        entryOffsets[i] += ((fin.read() & 0xFF) << 8); // shift 8 to the left
	        entryOffsets[i] += ((fin.read() & 0xFF) << 16); 
	        entryOffsets[i] += ((fin.read() & 0xFF) << 24);
	        if (i != 0) {
	          // Each offset closes the entry before it, so the last entry gets no recorded size
	          // and keeps 0.
	          entrySizes[(i - 1)] = (entryOffsets[i] - entryOffsets[(i - 1)]);
	        }  
	      }
	    }
	    catch (Exception localException) {}
	    
	    if (loadData) 
	    {  
	      try {
	 
	        // The last offset marks the end of the payload, so it sets the buffer length; the
	        // stream is already past the header at this point.
	        dataBuffer = new byte[entryOffsets[(entryCount - 1)]];
	        // One read may return fewer bytes than asked for.
	        for (int n = 0, got = 0; got < dataBuffer.length && (n = fin.read(dataBuffer, got, dataBuffer.length - got)) > 0; got += n) {}
	      }
	      
	      catch(Exception e) {}
	    }
	   
	    try{
	      fin.close(); // Closing the file
	    }
	    catch(Exception e) {}
	    fin = null;
	    System.gc();
	    return true;
	  }
  
   
  /**
   * Returns one entry of the pack named by dataPath by reopening the resource, skipping header
   * plus offset and reading entrySizes[idx] bytes. An index out of range gives null, a missing
   * resource also ends in null, and a read that fails partway leaves the rest of the array zero.
   */
  static byte[] readEntry(int idx)
  {
    if ((idx < 0) || (idx >= entryCount)) {
      return null; 
    }  
    
    InputStream fin = null;
    byte[] data = null;
    
    try
    {
      fin = dataPath.getClass().getResourceAsStream(dataPath);
      // Offsets count from the end of the header, so the header size is added: with 3 entries and
      // an offset of 40, the entry starts at byte 54.
      fin.skip(entryOffsets[idx] + headerSize);
      data = new byte[entrySizes[idx]];
      for (int n = 0, got = 0; got < data.length && (n = fin.read(data, got, data.length - got)) > 0; got += n) {}
    }
    catch(Exception e) {}
    
    try{
      fin.close();//Close the input
    }
    catch(Exception e) {}
    
    return data;
  } 	 
  
  /**
   * Runs on the game thread before the frame loop. It shows two splash images and loads resources,
   * keeps the second splash up for at least 3 seconds, and then starts the title scroll by setting
   * stateTimer to 0. Repaints are forced with serviceRepaints because the frame loop is not
   * running yet.
   */
  void initialize()
  {
    // A fresh zeroed save, so every mission starts uncleared and the difficulty stored at index 10
    // starts at Easy.
    saveData = new byte[14];
    // Screen 1 draws whichever splash image is set; stateTimer stays -1 so its scroll timer does
    // not run yet.
    screen = 1;
    instance = this;
    suspended = false;
    returnToPlay = false;
    selectedMission = 0;
    frameCounter = 0;
    stateTimer = -1;
    menuIndex = 0;
    difficulty = 1;
    credits = null;
    overlayImage = null;
    try
    {
      backgroundImage = Image.createImage("/g.png");
    }
    catch (Exception localException) {}
    
    repaint();
    serviceRepaints();
    
    try
    {
      Thread.sleep(3000L);
    }
    catch (Exception localException1) {}
    
    try
    {
      backgroundImage = Image.createImage("/c.png");
    }
    catch (Exception localException2) {}
    
    repaint();
    serviceRepaints();
    
    objectiveDone = new boolean[3];
    for (int i = 0; i < 3; i++) {
      objectiveDone[i] = false;
    }
    
    // Timing starts after the first 3-second splash so that loading time can be subtracted from
    // the second splash's wait.
    startTime = System.currentTimeMillis();
    
    // The sprite pack's payload goes into dataBuffer before the 20 SpriteCache.load calls; the
    // next loadIndex call clears dataBuffer, so this order must stay.
    loadIndex("/s.dat",true);
    SpriteCache.allocate(0, 19);
    
    for (int i = 0; i < 20; i++) {
      SpriteCache.load(i);
    }
    // Only the index of the level pack is kept; readEntry calls after this point read from /l.dat.
    loadIndex("/l.dat",false);
    

    agent = new Agent();
    agent.load();
    
    // Pads the second splash to 3 seconds: if loading took 1200 ms the thread sleeps 1800 ms more,
    // and if it took over 3 seconds there is no wait.
    startTime = (System.currentTimeMillis() - startTime);
    if (3000L - startTime > 0L) {
      try
      {
        Thread.sleep(3000L - startTime);
      }
      catch (Exception localException3) {}
    }
    try
    {
      backgroundImage = null;
      System.gc();
      
      // Setting overlayImage and clearing backgroundImage switches screen 1 from the splash to the
      // rising title image.
      overlayImage = Image.createImage("/s.png");
    }
    catch (Exception localException4) {}
    
    repaint();
    serviceRepaints();
    
    // Starting the timer lets screen 1 scroll the overlay and then move on to the main menu.
    stateTimer = 0;
  }
  
  /**
   * Draws one frame for the current screen and applies that frame's input, so drawing and state
   * changes happen together on every paint. A transition sets screen and usually stateTimer, and
   * the new screen draws on the next frame; cases 2 and 3 fall through so their follow-on screen
   * draws in the same frame.
   */
  void renderScreen(Graphics g)
  {
    // Font.getFont(0, 0, 8) asks for the system face, plain style, small size; the menus share it.
    Font fMedium = Font.getFont(0, 0, 8);
    int wave;
    int arrowColor;
    switch (screen)
    {
    // Entry to gameplay: clears the screen and draws the ui.png bar at y 129 once, drops both
    // images, and falls into case 0 in the same frame.
    case 2: 
      g.setColor(0);
      g.setClip(0, 0, 120, 160);
      g.fillRect(0, 0, 120, 160);
      try
      {
        backgroundImage = Image.createImage("/ui.png");
      }
      catch (Exception localException) {}
      
      g.drawImage(backgroundImage, 1, 129, 0);
      

      backgroundImage = null;
      overlayImage = null;
      System.gc();
      
      // From here on, leaving the briefing returns straight to play instead of the cutscene.
      returnToPlay = true;
      frameCounter = 0;
      screen = 0;
      // falls through into gameplay
    case 0: 
      // gameplay
      if ((keysPressed & 0x40) != 0) {
        stateTimer = -1;
        screen = 16;
      }
      else {
        level.update();
        level.draw(g);
        g.setClip(0, 0, 120, 160);
        // A camera target set during update hands the next frames to screen 14; this frame is
        // still counted.
        if ((selectedDoor != null) || (selectedElevator != null)) {
          stateTimer = -1;
          screen = 14;
        }
        
        frameCounter += 1;
      }
      break;
      
    // Plays the level's cutscene with stateTimer as its frame number until runCutscene returns
    // true.
    case 9: 
      if (level.runCutscene(g, stateTimer)) {
        stateTimer = 0;
        screen = 2;
        // The results screen measures play time from this moment.
        missionStartSec = (System.currentTimeMillis() / 1000L);
      }
      else {
        stateTimer += 1;
      }
      break;
      
    case 10: 
    {
      // mission cleared
      g.setClip(0, 0, 120, 160);
      // remember the best difficulty cleared for this mission
      if (saveData[instance.animOffset - 1] < instance.difficulty + 1) {
        saveData[instance.animOffset - 1] = (byte) (instance.difficulty + 1);
      }
      // First frame only: the level is shut down and the results background is loaded.
      if (stateTimer == 0) {
        level.onExit();
        backgroundImage = null;
        try
        {
          backgroundImage = Image.createImage("/mc.png");
        }
        catch (Exception localException6) {}
      }
      if (stateTimer <= 10) {
        g.setColor(0);
        g.fillRect(0, 0, 120, 160);
        g.drawImage(backgroundImage, 15, 19, 4|16);
        // Slides the two-line title in from the left: step 0 puts its centre at x -40 and step 10
        // at x 60, the screen centre.
        int step = stateTimer > 10 ? 10 : stateTimer;
        g.setFont(Font.getFont(0, 0, 16));
        int textX = (step - 10) * 10 + 60;
        g.setColor(0);
        // Each label is drawn twice, first in black one pixel down and right as a shadow.
        g.drawString("Mission", textX + 1, 129, 32|1);
        g.drawString("Cleared", textX + 1, 133, 16|1);
        g.setColor(16777215);
        g.drawString("Mission", textX, 128, 32|1);
        g.drawString("Cleared", textX, 132, 16|1);
      }
      // The statistics page is drawn on frame 11 only.
      if (stateTimer == 11) {
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0);
        g.drawString("Alarm triggered:", 11, 11, 4|16);
        g.drawString("Bullet fired:", 11, 23, 4|16);
        g.drawString("Guard Killed:", 11, 35, 4|16);
        g.drawString("Agent Lost:", 11, 47, 4|16);
        g.drawString("Time:", 11, 59, 4|16);
        g.drawString("Rank:", 61, 71, 1|16);
        g.setColor(12632256);
        g.drawString("Alarm triggered:", 10, 10, 4|16);
        g.drawString("Bullet fired:", 10, 22, 4|16);
        g.drawString("Guard Killed:", 10, 34, 4|16);
        g.drawString("Agent Lost:", 10, 46, 4|16);
        g.drawString("Time:", 10, 58, 4|16);
        g.drawString("Rank:", 60, 70, 1|16);
        g.setFont(Font.getFont(0, 0, 8));
        
        short alarms = Level.counters[3];
        String alarmText = " " + alarms;
        g.setColor(0);
        g.drawString(alarmText, 111, 11, 8|16);
        // Colour bands differ per counter, but for all four counters zero is green and the highest
        // band is red.
        if (alarms == 0) {
          g.setColor(65280);
        }
        else if (alarms <= 2) {
          g.setColor(16776960);
        }
        else if (alarms <= 4) {
          g.setColor(8453888);
        }
        else {
          g.setColor(16711680);
        }
        g.drawString(alarmText, 110, 10, 8|16);
        
        short bullets = Level.counters[0];
        // Score is the sum of the four counters; it is never shown and only picks the rank.
        int score = alarms + bullets;
        String bulletText = " " + bullets;
        g.setColor(0);
        g.drawString(bulletText, 111, 23, 8|16);
        if (bullets == 0) {
          g.setColor(65280);
        }
        else if (bullets <= 4) {
          g.setColor(16776960);
        }
        else if (bullets <= 8) {
          g.setColor(8453888);
        }
        else {
          g.setColor(16711680);
        }
        g.drawString(bulletText, 110, 22, 8|16);
        
        short kills = Level.counters[1];
        score += kills;
        String killText = " " + kills;
        g.setColor(0);
        g.drawString(killText, 111, 35, 8|16);
        if (kills == 0) {
          g.setColor(65280);
        }
        else if (kills == 1) {
          g.setColor(16776960);
        }
        else if (kills <= 3) {
          g.setColor(8453888);
        }
        else {
          g.setColor(16711680);
        }
        g.drawString(killText, 110, 34, 8|16);
        
        short agentsLost = Level.counters[4];
        score += agentsLost;
        String lostText = " " + agentsLost;
        g.setColor(0);
        g.drawString(lostText, 111, 47, 8|16);
        if (agentsLost == 0) {
          g.setColor(65280);
        }
        else if (agentsLost <= 2) {
          g.setColor(16776960);
        }
        else if (agentsLost <= 3) {
          g.setColor(8453888);
        }
        else {
          g.setColor(16711680);
        }
        g.drawString(lostText, 110, 46, 8|16);
        
        // The elapsed seconds overwrite the start time; 125 seconds shows as 02:05, and only the
        // last two digits of the minutes are drawn.
        missionStartSec = System.currentTimeMillis() / 1000L - missionStartSec;
        int minutes = (int) missionStartSec / 60;
        int seconds = (int) missionStartSec % 60;
        String timeText = " " + (minutes / 10 % 10) + (minutes % 10) + ":" + (seconds / 10 % 10) + (seconds % 10);
        g.setColor(0);
        g.drawString(timeText, 111, 59, 8|16);
        g.setColor(65280);
        g.drawString(timeText, 110, 58, 8|16);
        
        String rank;
        int rankColor;
        // Example: 1 alarm and 2 bullets with no kills or losses score 3, giving Shadow Man; a
        // score of 4 to 8 gives Swift & Silent.
        if (score <= 3) {
          rank = "Shadow Man";
          rankColor = 16777088;
        }
        else if (score <= 8) {
          rank = "Swift & Silent";
          rankColor = 8421504;
        }
        else {
          rank = "BruteSoldier";
          rankColor = 12615808;
        }
        g.setColor(0);
        g.drawString(rank, 61, 86, 1|16);
        g.setColor(rankColor);
        g.drawString(rank, 60, 85, 1|16);
      }
      stateTimer += 1;
      // A key before the slide ends jumps to step 10 so the title finishes on the next frame. A
      // later key goes to screen 3, and because that screen reset selectedMission to 0, it shows
      // the credits unless a mission is picked again.
      if (keysPressed != 0) {
        if (stateTimer < 10) {
          stateTimer = 10;
          return;
        }
        backgroundImage = null;
        stateTimer = 0;
        screen = 3;
      }
      break;
    }
    // Unless the Hard limit of 3 lost agents has been reached, the level reloads its entities with
    // argument 0 and play resumes through screen 2; otherwise a Game Over page waits for a key and
    // returns to the main menu.
    case 11: 
      if ((difficulty == 2) && (Level.counters[4] >= 3)) {
        g.setClip(0, 0, 120, 160);
        g.setColor(0);
        g.fillRect(0, 0, 120, 160);
        g.setFont(Font.getFont(0, 0, 16));	
        g.setColor(16777215);
        g.drawString("Game", 60, 78, 1|32);
        g.drawString("Over", 60, 82, 1|16);
        if (keysPressed != 0) {
          try
          {
            backgroundImage = null;
            System.gc();
            
            overlayImage = Image.createImage("/s.png");
          }
          catch (Exception localException1) {}
          
          stateTimer = -1;
          screen = 4;
        }
      }
      else {
        backgroundImage = null;
        System.gc();
        
        instance.level.loadEntities(0);
        
        screen = 2; }
      break;
    // Camera focus. On its first frame the view scrolls to the target's position with the low 15
    // bits cleared, a multiple of 0x8000, and the overlay for this mode is loaded.
    case 14: 
      if (stateTimer == -1) {
        if (selectedDoor != null) {
          level.scroll(-(selectedDoor.posX & 0xFFFF8000), -(selectedDoor.posY & 0xFFFF8000));
        }
        else
          switch (selectedElevator.readInt(3))
          {
          case 0: 
          case 1: 
          case 5: 
            level.scroll(-(selectedElevator.posX & 0xFFFF8000), -(selectedElevator.readInt(1) << 8 & 0xFFFF8000));
            
            break;
          case 2: 
          case 3: 
          case 4: 
            level.scroll(-(selectedElevator.posX & 0xFFFF8000), -(selectedElevator.readInt(0) << 8 & 0xFFFF8000));
          }
        try
        {
          overlayImage = Image.createImage("/v.png");
        } catch (Exception localException2) {}
      }
      // Each time the agent's animation ends, it restarts as animation 3 when bit 0 of stateFlags
      // is set, otherwise as animation 0.
      if (agent.isLastFrame()) {
        if ((agent.stateFlags & 0x1) != 0) {
          agent.setAnimation(3);
        }
        else {
          agent.setAnimation(0);
        }
      }
      // A sprite keeps the focus for 20 frames. A guard keeps it until readInt(3) returns 0 or 3,
      // and releasing clears flag bit 0x20.
      if (selectedDoor != null) {
        if (stateTimer >= 20) {
          screen = 0;
          selectedDoor.flags &= 0xFFFFFFDF;
          selectedDoor = null;
          // Releasing the focus returns to play and calls agent.clampView; the level still updates
          // and draws in this frame.
          agent.clampView();
        }
      }  else {
        switch (selectedElevator.readInt(3))
        {
        case 0: 
        case 3: 
          screen = 0;
          selectedElevator.flags &= 0xFFFFFFDF;
          selectedElevator = null;
          agent.clampView();
        }
      }
      // The level keeps running during the focus, so this screen ends only through the target's
      // state or the 20-frame limit.
      level.update();
      level.draw(g);
      // Pieces of v.png are copied into the four corners and the top right; the piece at x 77
      // shows while bit 2 of frameCounter is clear, blinking 4 frames on and 4 off.
      if (overlayImage != null) {
        g.setClip(2, 2, 9, 9);
        g.drawImage(overlayImage, -28, 2, 0);
        g.setClip(109, 2, 9, 9);
        g.drawImage(overlayImage, 70, 2, 0);
        g.setClip(2, 109, 9, 9);
        g.drawImage(overlayImage, -46, 109, 0);
        g.setClip(109, 109, 9, 9);
        g.drawImage(overlayImage, 52, 109, 0);
        g.setClip(92, 7, 19, 9);
        g.drawImage(overlayImage, 81, 7, 0);
        if ((frameCounter & 0x4) == 0) {
          g.setClip(77, 6, 11, 11);
          g.drawImage(overlayImage, 77, 6, 0);
        }
      }
      stateTimer += 1;
      frameCounter += 1;
      break;
      
    case 16: 
    {
      // pause menu
      String[] pauseMenu = { "Resume", "Main Menu", "Quit" };
      
      g.setFont(fMedium);
      g.setClip(0, 0, 120, 160);
      if (stateTimer == -1) {
        stateTimer += 1;
        menuIndex = 0;
      }
      // Row bottoms sit at y 87, 99 and 111; the black shadow is drawn one pixel up and left of
      // the green text.
      for (int i = 0; i < pauseMenu.length; i++) {
        g.setColor(0);
        g.drawString(pauseMenu[i], 59, 114 + i * 12 - 15 - 13, 1|32);	
        
        g.setColor(49152);
        g.drawString(pauseMenu[i], 60, 114 + i * 12 - 15 - 12, 1|32);
      }
      
      // The highlighted row is redrawn one character at a time in a colour wave: wave is (i -
      // stateTimer) mod 16 folded to 0..8, and the colour is white minus 0x201020 per step. Wave 8
      // would fall below zero (16777215 - 16810240), so it gets dark green instead.
      int len = pauseMenu[menuIndex].length();
      int xPos = 60 - fMedium.stringWidth(pauseMenu[menuIndex]) / 2;
      for (int i = 0; i < len; i++) {
        wave = i - stateTimer & 0xF;
        
        if (wave > 8) {
          wave = 16 - wave;
        }
        if (wave != 8) {
          g.setColor(16777215 - 2101280 * wave);
        }
        else {
          g.setColor(32768);
        }
        g.drawChar(pauseMenu[menuIndex].charAt(i), xPos, 114 + menuIndex * 12 - 15 - 12, 4|32);
        xPos += fMedium.substringWidth(pauseMenu[menuIndex], i, 1); // advance by the character's width
      }
      // stateTimer cycles 0 to 15, moving the wave one character per frame.
      stateTimer += 1;
      if (stateTimer >= 16) {
        stateTimer = 0;
      }
      // 0x201 combines mask 1 (code -10) with the '2' key. 0x8002 combines mask 2 (code -11) with
      // '8'.
      if ((keysPressed & 0x201) != 0) {
        menuIndex -= 1;
        
        if (menuIndex < 0) {
          menuIndex = 2;
        }
      }
      if ((keysPressed & 0x8002) != 0) {
        menuIndex += 1;
        
        if (menuIndex > 2) {
          menuIndex = 0;
        }
      }
      // Mask 0x10 is key code -20; from the pause menu it quits the app.
      if ((keysPressed & 0x10) != 0) {
        screen = -1;
      }
      // 0x1068 combines the masks of codes -21, -14 and -12 with the '5' key. The press that
      // opened this menu cannot also select here, because keysPressed reports a key only on its
      // first held frame.
      if ((keysPressed & 0x1068) != 0) {
        switch (menuIndex)
        {
        // Resume goes through screen 2, which redraws the bar before play continues.
        case 0: 
          stateTimer = 0;
          screen = 2;
          
          break;
        case 2: 
          stateTimer = -1;
          screen = -1;
          
          break;
        case 1: 
          try
          {
            backgroundImage = null;
            overlayImage = null;
            System.gc();
            overlayImage = Image.createImage("/s.png");
          } catch (Exception localException4) {}
          
          stateTimer = -1;
          screen = 4;
        }
      }
      break;
    }
      
    // Mission picker drawn as a six-row carousel: row i shows missions[(menuIndex + i) % 6] at y
    // 85 + 12i, and the row at y 121 (i = 3) is the highlighted choice.
    case 5: 
    {
      String[] missions = { "Mission 1", "Mission 2", "Mission 3", "Mission 4", "Mission 5", "Mission 6" };
     g.setFont(fMedium);
      g.setClip(5, 15, 110, 145);
      if (stateTimer == -1) {
        System.gc();
        stateTimer = 0;
        animOffset = 0;
        
        g.setColor(0);
        g.setClip(0, 0, 120, 160);
        g.fillRect(0, 0, 120, 160);
        g.setClip(5, 15, 110, 145);
        
        // menuIndex 3 puts Mission 1 in the highlighted row, since (3 + 3) % 6 = 0.
        menuIndex = 3;
        g.setColor(12632256);
        g.drawString("Back", 10, 152, 4|32);
        g.drawString("Ok", 110, 152, 8|32);
      }
      g.setClip(0, 0, 120, 160);
      g.setColor(0);
      g.fillRect(40, 70, 50, 90);
      
      for (int i = 0; i < missions.length; i++) {
        int y = 85 + i * 12;
        int color = 0;
        // While a scroll runs, stateTimer 1 slides the rows down and 2 slides them up by
        // animOffset.
        if (stateTimer == 1) {
          y += animOffset;
        }
        if (stateTimer == 2) {
          y -= animOffset;
        }
        // Green rises from 0 at y 85 to 255 at y 121 and falls back to 0 at y 157; for example y
        // 97 gives 255 * 12 / 36 = 85. The row exactly at 121 uses a fixed highlight colour.
        if (y <= 121) {
          color += 255 * (y - 85) / 36;
        }
        if (y > 121) {
          color += 255 - 255 * (y - 121) / 36;
        }
        if (color > 255) {
          color = 255;
        }
        if (color < 0) {
          color = 0;
        }
        if (y != 121) {
          g.setColor(color << 8);
        }
        else {
          g.setColor(7405424);
        }
        g.drawString(missions[((menuIndex + i) % missions.length)], 40, y, 4|32);
      }
      

      // The side arrows cycle colour over 45 frames. Green rises over frames 0 to 10, red and blue
      // join toward white over 11 to 21 and leave again over 22 to 32, and green fades out over 33
      // to 44. Frame 5 gives green 255 * 5 / 10 = 127.
      if (frameCounter % 45 < 11) {
        arrowColor = 255 * (frameCounter % 45) / 10 << 8;
      }
      else
      {
        if (frameCounter % 45 < 22) {
          arrowColor = (255 * (frameCounter % 45 - 11) / 10 << 16) + 65280 + 255 * (frameCounter % 45 - 11) / 10;
        }
        else {
          if (frameCounter % 45 < 33) {
            arrowColor = (255 - 255 * (frameCounter % 45 - 22) / 10 << 16) + 65280 + (255 - 255 * (frameCounter % 45 - 22) / 10);
          }
          else
            arrowColor = 255 - 255 * (frameCounter % 45 - 33) / 11 << 8;
        }
      } 
      
      g.setColor(arrowColor);
      g.fillRect(28, 112, 2, 6);
      g.fillRect(30, 113, 2, 4);
      g.fillRect(32, 114, 2, 2);
      g.fillRect(93, 114, 2, 2);
      g.fillRect(95, 113, 2, 4);
      g.fillRect(97, 112, 2, 6);
      if (stateTimer == 0) {
        // Scrolling reads keysHeld, so holding a key keeps stepping; new input is read only while
        // no scroll is running.
        if ((keysHeld & 0x201) != 0) {
          stateTimer = 1;
          animOffset = 0;
        }
        else {
          if ((keysHeld & 0x8002) != 0) {
            stateTimer = 2;
            animOffset = 0;
          }
        }
        // 0x14 (codes -13 and -20) goes back to the difficulty menu; here -20 does not quit.
        if ((keysPressed & 0x14) != 0) {
          stateTimer = -1;
          screen = 12;
        }
        if ((keysPressed & 0x1068) != 0) {
          // Converts the highlighted row to a 1-based number: row 3 shows missions[(menuIndex + 3)
          // % 6], which is mission (menuIndex + 4) % 6, with 0 meaning 6. For menuIndex 3 this
          // gives 1.
          selectedMission = (menuIndex + 4) % missions.length;
          if (selectedMission == 0) {
            selectedMission = missions.length; }
          stateTimer = 0;
          screen = 3;
        }
      }
      // animOffset grows by 2 per frame, so a step commits after five frames; menuIndex then moves
      // one mission in the scroll direction, with -1 wrapping to 5.
      if (((stateTimer == 1) || (stateTimer == 2)) && 
        (animOffset >= 10)) {
        animOffset = 0;
        if (stateTimer == 2) {
          menuIndex = ((byte)((menuIndex + 1) % missions.length));
        }
        if (stateTimer == 1) {
          menuIndex = ((byte)((menuIndex - 1) % missions.length));
          if (menuIndex == -1)
            menuIndex = ((byte)(missions.length - 1));
        }
        stateTimer = 0;
      }
      
      // drawRadar also advances frameCounter, which drives the arrow colours above.
      drawRadar(g);
      g.drawImage(overlayImage, 0, 21, 0);
      
      animOffset += 2;
      break;
    }
    // Credits reached from the loading screen; when paintFrame returns true, the title overlay is
    // reloaded and the main menu starts fresh.
    case 15: 
      if (!credits.paintFrame(g)) break;
      stateTimer = -1;
      try
      {
        backgroundImage = null;
        overlayImage = null;
        System.gc();
        overlayImage = Image.createImage("/s.png");
      } catch (Exception localException5) {}
      
      screen = 4;
      


      return;
    // Credits opened from the main menu end on any key or when paintFrame returns true, and the
    // credits object is then dropped.
    case 7: 
      if ((keysPressed != 0) || (credits.paintFrame(g))) {
        stateTimer = -1;
        screen = 4;
        credits = null;
        System.gc();
      }
      
      break;
    // Splash and title screen. Before the overlay is set, backgroundImage is drawn centred on
    // white. Afterwards the overlay rises 4 pixels per frame from y 61 and reaches y 21, where the
    // menus draw it, at timer value 10.
    case 1: 
      g.setClip(0, 0, 120, 160);
      if (backgroundImage != null) {
        g.setColor(16777215);
        g.fillRect(0, 0, 120, 160);
        g.drawImage(backgroundImage, 60, 80, 3);
      }
      
      if (overlayImage != null) {
        g.setColor(0);
        g.fillRect(0, 0, 120, 160);
        g.drawImage(overlayImage, 0, 61 - stateTimer * 4, 0);
      }
      // A key press jumps the timer to 10, so the next frame draws the final position and moves on
      // at 11.
      if (stateTimer != -1) {
        stateTimer += 1;
        
        if (keysPressed != 0) {
          stateTimer = 10;
        }
      }
      if (stateTimer != 11) break;
      stateTimer = -1;
      screen = 4;
      break;
    // Main menu: row bottoms sit at y 111, 123 and 135, and the selected row uses the same wave
    // highlight as the pause menu.
    case 4: 
    {
      String[] mainMenu = { "Start Game", "Controls", "Credits" };
      
      g.setFont(fMedium);
      g.setClip(0, 0, 120, 160);
      if (stateTimer == -1) {
        stateTimer += 1;
        g.setColor(0);
        g.fillRect(0, 0, 120, 160);
        menuIndex = 0;
        g.setColor(12632256);
        g.drawString("Exit", 10, 152, 4|32);
        g.drawString("Ok", 110, 152, 8|32);
      }
      for (int i = 0; i < mainMenu.length; i++) {
        g.setColor(49152);
        
        g.drawString(mainMenu[i], 60, 114 + i * 12 - 15 + 12, 1|32);
      }
      
      int len = mainMenu[menuIndex].length();
      int xPos = 60 - fMedium.stringWidth(mainMenu[menuIndex]) / 2;
      for (int i = 0; i < len; i++) {
        wave = i - stateTimer & 0xF;
        if (wave > 8) {
          wave = 16 - wave;
        }
        if (wave != 8) {
          g.setColor(16777215 - 2101280 * wave);
        }
        else {
          g.setColor(32768);
        }
        g.drawChar(mainMenu[menuIndex].charAt(i), xPos, 114 + menuIndex * 12 - 15 + 12, 4|32);
        xPos += fMedium.substringWidth(mainMenu[menuIndex], i, 1);	
      }
      stateTimer += 1;
      if (stateTimer >= 16) {
        stateTimer = 0;
      }
      if ((keysPressed & 0x201) != 0) {
        menuIndex -= 1;
        
        if (menuIndex < 0) {
          menuIndex = 2;
        }
      }
      if ((keysPressed & 0x8002) != 0) {
        menuIndex += 1;
        
        if (menuIndex > 2) {
          menuIndex = 0;
        }
      }
      // 0x10 exits the app from the main menu.
      if ((keysPressed & 0x10) != 0) {
        screen = -1;
      }
      if ((keysPressed & 0x1068) != 0) {
        switch (menuIndex)
        {
        case 0: 
          stateTimer = -1;
          screen = 12;
          break;
        case 1: 
          stateTimer = -1;
          screen = 13;
          break;
        case 2: 
          credits = new CreditsScreen();
          stateTimer = -1;
          screen = 7;
        }
        
      }
      
      drawRadar(g);
      g.drawImage(overlayImage, 0, 21, 0);
      break;
    }
      
    // Difficulty menu. difficultyColors holds three values per difficulty: the row colour, the
    // step subtracted per wave level, and the colour used at wave 8.
    case 12: 
    {
      String[] difficulties = { "Easy", "Normal", "Hard" };
      int[] difficultyColors = { 6349055, 1574912, 4243711, 4231408, 1772288, 2664703, 2113760, 2101248, 33023 };
      
      g.setFont(fMedium);
      g.setClip(0, 0, 120, 160);
      if (stateTimer == -1) {
        stateTimer += 1;
        g.setColor(0);
        g.fillRect(0, 0, 120, 160);
        // The last chosen difficulty, kept in saveData[10], is preselected.
        difficulty = saveData[10];
        menuIndex = difficulty;
        g.setColor(12632256);
        g.drawString("Back", 10, 152, 4|32);
        g.drawString("Ok", 110, 152, 8|32);
      }
      for (int i = 0; i < difficulties.length; i++) {
        g.setColor(difficultyColors[(i * 3)]);
        g.drawString(difficulties[i], 60, 114 + i * 12 - 5, 1 | 32);
      }
      int len = difficulties[menuIndex].length();
      int xPos = 60 - fMedium.stringWidth(difficulties[menuIndex]) / 2;
      for (int i = 0; i < len; i++) {
        wave = i - stateTimer & 0xF;
        
        if (wave > 8) {
          wave = 16 - wave;
        }
        if (wave != 8) {
          g.setColor(16777215 - difficultyColors[(menuIndex * 3 + 1)] * wave);
        }
        else {
          g.setColor(difficultyColors[(menuIndex * 3 + 2)]);
        }
        g.drawChar(difficulties[menuIndex].charAt(i), xPos, 114 + menuIndex * 12 - 5, 4|32);
        xPos += fMedium.substringWidth(difficulties[menuIndex], i, 1);
      	
      }
      stateTimer += 1;
      if (stateTimer >= 16) {
        stateTimer = 0;
      }
      if ((keysPressed & 0x201) != 0) {
        menuIndex -= 1;
        
        if (menuIndex < 0) {
          menuIndex = 2;
        }
      }
      if ((keysPressed & 0x8002) != 0) {
        menuIndex += 1;
        
        if (menuIndex > 2) {
          menuIndex = 0;
        }
      }
      // 0x14 returns to the main menu.
      if ((keysPressed & 0x14) != 0) {
        stateTimer = -1;
        screen = 4;
      }
      // The choice is stored in both difficulty and saveData[10] before the mission picker opens.
      if ((keysPressed & 0x1068) != 0) {
        stateTimer = -1;
        difficulty = menuIndex;
        screen = 5;
        
        saveData[10] = difficulty;
      }
      
      drawRadar(g);
      g.drawImage(overlayImage, 0, 21, 0);
      break;
    }
      
    // Controls pages. A negative stateTimer means page -(stateTimer + 1) still has to be drawn, so
    // -1 is page 0 and -4 is page 3; once drawn, stateTimer holds the page number 0 to 3 until a
    // key changes it.
    case 13: 
      if (stateTimer < 0) {
        g.setColor(0);
        g.setClip(0, 0, 120, 160);
        g.fillRect(0, 0, 120, 160);
        g.setFont(Font.getFont(0, 0, 0));
        
        g.setColor(12648384);
        g.drawString("Controls", 60, 10, 1|16);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(12632256);
        // The soft labels depend on the page: the first page offers Exit and Next, the last offers
        // Back and Exit.
        if (stateTimer == -1) {
          g.drawString("Exit", 10, 152, 4|32);
          g.drawString("Next", 110, 152, 8|32);
        }
        else if (stateTimer == -4) {
          g.drawString("Back", 10, 152, 4|32);
          g.drawString("Exit", 110, 152, 8|32);
        }
        else {
          g.drawString("Back", 10, 152, 4|32);
          g.drawString("Next", 110, 152, 8|32);
        }
        stateTimer = -(stateTimer + 1);
        g.setClip(0, 30, 120, 100);
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0);
        switch (stateTimer) {
        case 0: 
          g.drawString("Acrobatics", 11, 31, 4|16);
          g.drawString("Press Left/right", 1, 46, 4|16);
          g.drawString("or 4/6 to move", 1, 58, 4|16);
          g.drawString("Press Up or 2 to Jump", 1, 70, 4|16);
          g.drawString("Press Down or 8 to crouch", 1, 82, 4|16);
          g.drawString("Press again to", 1, 94, 4|16);
          g.drawString("suspend", 1, 106, 4|16);
          g.setColor(16777215);
          g.drawString("Acrobatics", 10, 30, 4|16);
          g.drawString("Press Left/right", 0, 45, 4|16);
          g.drawString("or 4/6 to move", 0, 57, 4|16);
          g.drawString("Press Up or 2 to Jump", 0, 69, 4|16);
          g.drawString("Press Down or 8 to crouch", 0, 81, 4|16);
          g.drawString("Press again to", 0, 93, 4|16);
          g.drawString("suspend", 0, 105, 4|16);
          
          break;
        case 1: 
          g.drawString("Stealth", 11, 31, 4|16);
          g.drawString("When Sam icon is dark,", 1, 46, 4|16);
          g.drawString("Sam is invisible", 1, 58, 4|16);
          g.drawString("Press Up or 2 on dark", 1, 70, 4|16);
          g.drawString("niche to hide", 1, 82, 4|16);
          g.setColor(16777215);
          g.drawString("Stealth", 10, 30, 4|16);
          g.drawString("When Sam icon is dark,", 0, 45, 4|16);
          g.drawString("Sam is invisible", 0, 57, 4|16);
          g.drawString("Press Up or 2 on dark", 0, 69, 4|16);
          g.drawString("niche to hide", 0, 81, 4|16);
          break;
        case 2: 
          g.drawString("Action", 11, 31, 4|16);
          g.drawString("Press Menu right or 5 to", 1, 46, 4|16);
          g.drawString("shoot", 1, 58, 4|16);
          g.drawString("You can also shoot", 1, 70, 4|16);
          g.drawString("while crouched", 1, 82, 4|16);
          g.drawString("Press Menu right or 5", 1, 94, 4|16);
          g.drawString("to activate computer", 1, 106, 4|16);
          g.setColor(16777215);
          g.drawString("Action", 10, 30, 4|16);
          g.drawString("Press Menu right or 5 to", 0, 45, 4|16);
          g.drawString("shoot", 0, 57, 4|16);
          g.drawString("You can also shoot", 0, 69, 4|16);
          g.drawString("while crouched", 0, 81, 4|16);
          g.drawString("Press Menu right or 5", 0, 93, 4|16);
          g.drawString("to activate computer", 0, 105, 4|16);
          
          break;
        case 3: 
          g.drawString("Menu", 11, 31, 4|16);
          g.drawString("Press Menu left to open", 1, 46, 4|16);
          g.drawString("the objective menu", 1, 58, 4|16);
          g.setColor(16777215);
          g.drawString("Menu", 10, 30, 4|16);
          g.drawString("Press Menu left to open", 0, 45, 4|16);
          g.drawString("the objective menu", 0, 57, 4|16);
        }
        
      }
      // Back on page 0 returns to the menu; otherwise ((page - 1) & 3) + 1 is negated, so page 2
      // becomes -2, which draws page 1.
      if (((keysPressed & 0x4) != 0) || ((keysPressed & 0x10) != 0)) {
        if (stateTimer == 0) {
          stateTimer = -1;
          screen = 4;
        }
        else {
          stateTimer -= 1; stateTimer &= 3; stateTimer += 1; stateTimer = -stateTimer;
        }
      }
      // Forward from page 3 returns to the menu; otherwise page 1 becomes -(((1 + 1) & 3) + 1) =
      // -3, which draws page 2.
      if ((keysPressed & 0x1068) != 0) {
        if (stateTimer == 3) {
          stateTimer = -1;
          screen = 4;
          return;
        }
        stateTimer += 1; stateTimer &= 3; stateTimer += 1; stateTimer = -stateTimer;
      }
      break;
    // Loading screen in two frames: the first draws the Loading text and returns, so the text
    // shows before the second frame builds the Level.
    case 3: 
      if (stateTimer == 0) {
        returnToPlay = false;
        System.gc();
        backgroundImage = null;
        overlayImage = null;
        // Any previous level is shut down and released before the new one is built.
        if (level != null) {
          level.onExit();
          level = null;
        }
        System.gc();
        
        try
        {
          backgroundImage = Image.createImage("/mc.png");
        }
        catch (Exception localException3) {}
        
        g.setColor(0);
        g.setClip(0, 0, 120, 160);
        g.fillRect(0, 0, 120, 160);
        g.drawImage(backgroundImage, 15, 19, 0);
        

        g.setFont(Font.getFont(0, 0, 0));
        g.drawString("Loading...", 61, 101, 1|16);
        g.setColor(16777215);
        g.drawString("Loading...", 60, 100, 1|16);
        stateTimer = 1;
        return;
      }
      else {
        backgroundImage = null;
        System.gc();
        
        // A mission number from 1 to 6 builds its Level and opens the briefing, keeping the number
        // in animOffset for the results screen. Any other value, such as the 0 left by an earlier
        // load, leads to the credits.
        if ((selectedMission <= 6) && (selectedMission > 0)) {
          level = new Level(selectedMission);
          animOffset = selectedMission;
          selectedMission = 0;
          screen = 8;
          stateTimer = 0;
        }
        else
        {
          credits = new CreditsScreen();
          stateTimer = -1;
          screen = 15;

          return;
        }
      }
      // a freshly loaded mission falls through into its briefing
    case 8: 
    {
      // mission briefing, typed out line by line
      String[] briefing = {
        
        "USA 2:04AM", "Ministry's Sewers", "[  ] Meet contact", "[  ] Reach Parking", "", "Consider the ", "job done. ", "Over !", "USA 2:22AM", "Ministry's Parking", "[  ] Steal a pass", "[  ] Enter the building", "", "Almost too", "easy !", "", "G.Rep 6:56PM", "Caspian Oil Refinery", "[  ] Meet  Wilkes", "[  ] Reach platform", "", "Serious task,", "this time !", "", "G.Rep 7:24PM", "Platform Section", "[  ] Hack Computer", "[  ] Escape", "", "I've got", "a bad feeling", "about this one...", "Siberia 5:49AM", "Severonickel Site ", "[  ] Recover Computer", "[  ] Find the lab", "", "Lock and ", "loaded ! Over!", "", "Siberia 6:22AM", "Secret Lab", "[  ] Recover Suitcase", "[  ] Copy Hard Drive", "[  ] Escape", "Bullets and ", "shadows are", "my only friends !" };
      


      int sceneIndex = level.sceneType - 1;
      Font smallFont = Font.getFont(64, 0, 8);
      int textX = 0;
      int textY = 0;
      int blinkFrames = 0;
      g.setFont(smallFont);
      int line = stateTimer / 1000;
      int charPos = stateTimer % 1000;
      // A key while the full page shows, or once the last line is fully typed, leaves the
      // briefing: to play through screen 2 if the mission has started, else to the cutscene. A key
      // during typing skips to the full page by setting stateTimer to -1.
      if (keysPressed != 0) {
        if ((stateTimer < 0) || ((line == 7) && 
          (charPos - 1 >= briefing[(7 + sceneIndex * 8)].length()))) {
          stateTimer = 0;
          if (returnToPlay) {
            screen = 2;
          }
          else {
            screen = 9;
          }return;
        }
        
        stateTimer = -1;
      }
      
      // The panel frames, portraits and decorations are drawn only when typing starts or when the
      // full page is first shown.
      if ((stateTimer == 0) || (stateTimer == -1)) {
        Image img = null;
        g.setColor(0);
        g.setClip(0, 0, 120, 160);
        g.fillRect(0, 0, 120, 160);
        

        drawFrame(g, 1, 1, 88, 29);
        drawFrame(g, 1, 31, 118, 105);
        drawFrame(g, 30, 107, 118, 158);
        drawFrame(g, 1, 137, 37, 158);
        g.setClip(0, 0, 120, 160);
        g.setColor(16777215);
        g.drawRect(91, 2, 24, 26);
        g.drawRect(3, 108, 24, 26);
        g.setColor(8421631);
        g.fillRect(91, 2, 1, 1);
        g.fillRect(115, 2, 1, 1);
        g.fillRect(115, 28, 1, 1);
        g.fillRect(91, 28, 1, 1);
        g.fillRect(3, 108, 1, 1);
        g.fillRect(27, 108, 1, 1);
        g.fillRect(27, 134, 1, 1);
        g.fillRect(3, 134, 1, 1);
        g.setColor(2829103);
        g.drawLine(25, 156, 50, 156);
        g.drawLine(25, 158, 50, 158);
        g.setColor(5790817);
        g.drawLine(25, 157, 50, 157);
        g.setColor(7306074);
        g.drawLine(25, 155, 50, 155);
        g.setColor(8622186);
        g.fillRect(34, 127, 30, 28);
        g.setClip(92, 3, 22, 26);
        try
        {
          img = Image.createImage("/an.png");
        } catch (Exception localException8) {}
        
        g.drawImage(img, 92, 3, 0);
        
        g.setClip(4, 109, 22, 26);
        try
        {
          img = Image.createImage("/h.png");
        } catch (Exception localException9) {}
        
        g.drawImage(img, 4, 109, 0);
        
        g.setClip(30, 137, 4, 4);
        try
        {
          img = Image.createImage("/co2.png");
        } catch (Exception localException10) {}
        
        g.drawImage(img, 30, 137, 0);
        
        img = null;
        System.gc();
      }
      
      if (stateTimer >= 0) { 
        g.setClip(0, 0, 116, 160);
        // Sets each line's start position and blink length; lines with blinkFrames 25 pause before
        // the next line starts.
        switch (line) {
        case 0: 
          g.setClip(1, 1, 82, 28);
          textY = 10;
          textX = 7;
          // blinkFrames is the number of frames the cursor blinks after a line is typed before the
          // next line starts.
          blinkFrames = 25;
          break;
        case 1: 
          textY = 37;
          textX = 60 - smallFont.stringWidth(briefing[(1 + sceneIndex * 8)]) / 2;
          
          blinkFrames = 25;
          break;
        case 2: 
          textY = 57;
          textX = 9;
          blinkFrames = 1;
          break;
        case 3: 
          textY = 71;
          textX = 9;
          blinkFrames = 1;
          break;
        case 4: 
          textY = 85;
          textX = 9;
          blinkFrames = 25;
          break;
        case 5: 
          textY = 114;
          textX = 36;
          blinkFrames = 1;
          break;
        case 6: 
          textY = 128;
          textX = 36;
          blinkFrames = 1;
          break;
        case 7: 
          textY = 142;
          textX = 7;
          blinkFrames = 1; }
        int chNo;
        // Normal step: first paints the panel colour over the old cursor cell, then draws
        // character charPos - 1 after the widths of the characters before it, then a black cursor
        // block right after it. charPos 0 draws only a black block at the line start.
        if (charPos - 1 < briefing[(line + sceneIndex * 8)].length()) {
          if (charPos - 1 >= 0) {
            if (charPos != 0) {
              textX += smallFont.substringWidth(briefing[(line + sceneIndex * 8)], 0, charPos - 1);
            }
            
            g.setColor(8622186);
            g.fillRect(textX + 2, textY + 1, 8, 10);
            g.setColor(0);
            g.drawChar(briefing[(line + sceneIndex * 8)].charAt(charPos - 1), textX, textY, 0);
            chNo = smallFont.substringWidth(briefing[(line + sceneIndex * 8)], charPos - 1, 1);
            g.fillRect(chNo + textX + 2, textY + 1, 8, 10);
          }
          else {
            g.setColor(0);
            g.fillRect(textX + 2, textY + 1, 8, 10);
          }
        } else {
          chNo = textX + smallFont.stringWidth(briefing[(line + sceneIndex * 8)]);
          if (stateTimer % 6 <= 2) {
            g.setColor(8622186);
          }
          else {
            g.setColor(0);
          }
          g.fillRect(chNo + 2, textY + 1, 8, 10);
          if (charPos - 1 >= briefing[(line + sceneIndex * 8)].length() + blinkFrames)
          {
            if (line != 7) {
              g.setColor(8622186);
              g.fillRect(chNo + 2, textY + 1, 8, 10);
              // Jumps to character 0 of the next line. For example, a 17-character line 1 with
              // blinkFrames 25 moves on when the position reaches 43.
              stateTimer = (line + 1) * 1000;
            }
            else {
              // The last line never advances. 7036 % 6 is 4, so stateTimer drops back to 7032 plus
              // its phase in 6 and the cursor keeps blinking; for example 7040 becomes 7034, then
              // 7035 after the increment.
              stateTimer = (7036 - (line * 1000 + 36) % 6 + stateTimer % 6);
            }
          }
        }stateTimer += 1;

      }
      else
      {
        // Full-page mode counts from -2 to -7 and wraps back to -2; every frame in that range
        // redraws all 8 lines and the X marks of finished objectives.
        if (stateTimer <= -2) {
          g.setColor(0);
          g.setClip(0, 0, 120, 160);
          g.drawString(briefing[(0 + sceneIndex * 8)], 7, 10, 0);
          g.setFont(smallFont);
          g.drawString(briefing[(1 + sceneIndex * 8)], 60, 37, 1|16);
          g.setFont(smallFont);
          g.drawString(briefing[(2 + sceneIndex * 8)], 8, 57, 0);
          g.drawString(briefing[(3 + sceneIndex * 8)], 8, 71, 0);
          g.drawString(briefing[(4 + sceneIndex * 8)], 8, 85, 0);
          g.drawString(briefing[(5 + sceneIndex * 8)], 36, 114, 0);
          g.drawString(briefing[(6 + sceneIndex * 8)], 36, 128, 0);
          g.drawString(briefing[(7 + sceneIndex * 8)], 7, 142, 0);
          
          for (int i = 2; i <= 4; i++) {
            if ((briefing[(i + sceneIndex * 8)].length() > 0) && 
              (objectiveDone[(i - 2)])) {
              g.drawString("X", 11, 29 + 14 * i, 0);
            }
            
          }
          
        }
        
        if (stateTimer == -7) {
          stateTimer = -2;
        }
        else {
          stateTimer -= 1;
        }
        // After the count step, stateTimer % 6 is -4 or -5 on two frames out of six, and those
        // frames draw the end cursor light.
        if (stateTimer % 6 <= -4) {
          g.setColor(8622186);
        }
        else {
          g.setColor(0);
        }
        g.fillRect(9 + smallFont.stringWidth(briefing[(7 + sceneIndex * 8)]), 141, 8, 10);
      }
      
      break;
    }
    default: 
      break;
    }
  }
  
  /**
   * Draws the animated radar on the menu screens and advances frameCounter by one, wrapping it at
   * 180 so the sweep angle frameCounter * 2 covers 0 to 358 degrees. The sweep is 11 wedges of 10
   * degrees trailing behind the current angle, shading from green 144 down to 48.
   */
  void drawRadar(Graphics g)
  {
    g.setClip(0, 0, 120, 160);
    int sectorCount = 10;
    int maxGreen = 144;
    int minGreen = 48;
    
    // blips as triplets: sweep angle, x, y
    int[] blips = { 40, 30, 50, 197, 0, 68, 265, 20, 90, 287, 30, 80 };
    
    g.setColor(minGreen << 8);
    g.fillArc(-21, 19, 82, 82, 0, 360);
    

    // sweep trail fading from bright to dim
    for (int i = 0; i <= sectorCount; i++) {
      g.setColor(maxGreen - (maxGreen - minGreen) * i / sectorCount << 8 & 0xFF00);	
      g.fillArc(-20, 20, 80, 80, frameCounter * 2 - i * 10, 10);
    }
    

    // Blips are stored as angle, x, y. A blip shows for the 90 degrees after the sweep passes its
    // angle, angles of 270 or more wrap past 0, and its colour fades from near white to dim green
    // over that span. Blip 40 shows while the sweep is 42 to 128, with factor 88/90 at 42 and 2/90
    // at 128.
    for (int i = 0; i < blips.length / 3; i++) {
      if (((blips[(i * 3)] < 270) && (frameCounter * 2 > blips[(i * 3)]) && (frameCounter * 2 < blips[(i * 3)] + 90)) || ((blips[(i * 3)] >= 270) && ((frameCounter * 2 > blips[(i * 3)]) || (frameCounter * 2 < blips[(i * 3)] - 270))))
      {

        g.setColor(0 + 255 * ((blips[(i * 3)] + 90 - frameCounter * 2) % 360) / 90 << 16 | minGreen + (255 - minGreen) * ((blips[(i * 3)] + 90 - frameCounter * 2) % 360) / 90 << 8 | 0 + 255 * ((blips[(i * 3)] + 90 - frameCounter * 2) % 360) / 90);
        
        int w = 5;
        g.fillArc(blips[(i * 3 + 1)] - w / 2, blips[(i * 3 + 2)] - w / 2, w, w, 0, 360);
      }
      
    }
    
    g.setColor(32768);
    g.drawArc(0, 40, 40, 40, 0, 360);
    g.drawArc(-20, 20, 80, 80, 0, 360);
    
    g.drawLine(20, 10, 20, 110); g.drawLine(0, 60, 70, 60);
    
    frameCounter += 1;
    if (frameCounter * 2 >= 360) {
      frameCounter = 0;
    }
  }
  
  /**
   * Draws a bevelled panel from (x, y) to (x2, y2): two dark outer lines and a mid-tone line
   * between them on every side, one shade on the inner top and left edges and another on the inner
   * bottom and right, then the filled inside. The corners are 4 by 4 clips of co.png, each placed
   * to show a different quadrant of the image's top-left 8 by 8 area.
   */
  void drawFrame(Graphics g, int x, int y, int x2, int y2)
  {
    g.setClip(0, 0, 120, 160);
    g.setColor(2829103);
    
    g.drawLine(x + 4, y, x2 - 4, y);
    g.drawLine(x + 4, y + 2, x2 - 4, y + 2);
    g.drawLine(x, y + 4, x, y2 - 4);
    g.drawLine(x + 2, y + 4, x + 2, y2 - 4);
    
    g.drawLine(x2 - 2, y + 4, x2 - 2, y2 - 4);
    g.drawLine(x2, y + 4, x2, y2 - 4);
    g.drawLine(x + 4, y2 - 2, x2 - 4, y2 - 2);
    g.drawLine(x + 4, y2, x2 - 4, y2);
    g.setColor(5790817);
    g.drawLine(x + 4, y + 1, x2 - 4, y + 1);
    g.drawLine(x + 1, y + 4, x + 1, y2 - 4);
    g.drawLine(x2 - 1, y + 4, x2 - 1, y2 - 4);
    g.drawLine(x + 4, y2 - 1, x2 - 4, y2 - 1);
    g.setColor(5989706);
    g.drawLine(x + 3, y + 4, x + 3, y2 - 4);
    g.drawLine(x + 4, y + 3, x2 - 4, y + 3);
    g.setColor(7306074);
    g.drawLine(x2 - 3, y + 4, x2 - 3, y2 - 4);
    g.drawLine(x + 4, y2 - 3, x2 - 4, y2 - 3);
    g.setColor(8622186);
    // Inside size: a panel from x 1 to 88 fills 80 pixels from x 5 to 84, just inside the edge
    // line at x2 - 3 = 85.
    g.fillRect(x + 4, y + 4, x2 - x - 7, y2 - y - 7);
    
    Image img = null;
    try
    {
      img = Image.createImage("/co.png");
    } catch (Exception localException) {}
    
    g.setClip(x, y, 4, 4);
    g.drawImage(img, x, y, 0);
    // For the top-right corner the image is drawn at x2 - 7, so the 4-pixel clip at x2 - 3 shows
    // image columns 4 to 7.
    g.setClip(x2 - 3, y, 4, 4);
    g.drawImage(img, x2 - 7, y, 0);
    g.setClip(x2 - 3, y2 - 3, 4, 4);
    g.drawImage(img, x2 - 7, y2 - 7, 0);
    g.setClip(x, y2 - 3, 4, 4);
    g.drawImage(img, x, y2 - 7, 0);
  }
  
  /**
   * Reads exactly length bytes of a resource, looping because one read may return fewer. Returns
   * null if the resource is missing, the stream ends early, a read throws or closing fails.
   */
  byte[] loadBytes(String path, int length)
  {
    int bytesRead = 0;
    
    byte[] data = new byte[length];
    InputStream fin;
    if ((fin = getClass().getResourceAsStream(path)) == null) {
      return null;
    }
    while (bytesRead < length) {
      try {
        int n = fin.read(data, bytesRead, length - bytesRead);
        // The stream ending early is a failed read too.
        if (n < 0) {
          data = null;
          break;
        }
        bytesRead += n;
      }
      catch(Exception e)
      {
        data = null;
        break;
      }
    }
    
    try
    {
      fin.close();
      fin = null;
    }
    catch (Exception e)
    {
      return null;
    }
    
    return data;
  }
  
  /**
   * Treats each array as x0, y0, x1, y1. Moving a's start back by b's size turns the overlap test
   * into a point test on b's start: true when a0 - width(b) <= b0 < a1, and the same for y.
   * Touching at b's far edges counts, so a = {10,10,20,20} and b = {0,0,10,10} give true.
   */
  static boolean rectIntersects(int[] a, int[] b)
  {
    int[] a2 = new int[4];
    
    int dx = b[2] - b[0];
    int dy = b[3] - b[1];
    a2[0] = (a[0] - dx);
    a2[1] = (a[1] - dy);
    a2[2] = (a[2]);
    a2[3] = (a[3]);
    if ((a2[0] <= b[0]) && (a2[2] > b[0])) {
      if ((a2[1] <= b[1]) && (a2[3] > b[1])) {
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Only the three listed tile values count, and canStand accepts each of them too.
   */
  static boolean isSolid(int tile)
  {
    if (tile == 552) return true;
    if (tile == 680) return true;
    if (tile == 808) return true;
    return false;
  }
  
  /**
   * Six tile values count, including the three that isSolid accepts.
   */
  static boolean canStand(int tile)
  {
    if (tile == 552) return true;
    if (tile == 680) return true;
    if (tile == 872) return true;
    if (tile == 808) return true;
    if (tile == 1000) return true;
    if (tile == 616) return true;
    return false;
  }
  
  void onDestroy() {}
  
  /**
   * Makes this canvas current and starts the game thread; run then calls initialize, so the
   * constructor returns before any loading.
   */
  GameCanvas()
  {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
    new Thread(this).start();
  }
  
  /**
   * Replaces keyState instead of adding to it, so pressing a second key drops the first from
   * keysHeld.
   */
  protected void keyPressed(int keyCode)  {
	    keyState = keyToMask(keyCode);
	  }
	  
	  /**
	   * A repeat writes the same mask again, so a held key stays set without producing a new
	   * press.
	   */
	  protected void keyRepeated(int keyCode) {
	    keyState = keyToMask(keyCode);
	  }
	  
	  /**
	   * If a frame already saw the key held, its bit is cleared now; otherwise the tap is recorded
	   * in keyEvents so it stays visible for one frame before clearKeyEvents clears it.
	   */
	  protected void keyReleased(int keyCode) {
	    if ((keysHeld & keyToMask(keyCode)) != 0) {
	      keyState &= (keyToMask(keyCode) ^ 0xFFFFFFFF);
	    } else
	      keyEvents |= keyToMask(keyCode);
	  }
	  
	  /**
	   * Maps key codes to single-bit masks: the negative codes listed get bits 0 to 7, and the
	   * digit, '*' and '#' codes get higher bits. Any other code gives 0, so pressing it clears
	   * keyState.
	   */
	  private int keyToMask(int keyCode) {
	    switch (keyCode)
	    {
	    case -21: 
	      return 32;
	    
	    case -20: 
	      return 16;
	    
	    case -14: 
	      return 64;
	    
	    case -13: 
	      return 4;
	    
	    case -12: 
	      return 8;
	    
	    case -11: 
	      return 2;
	    
	    case -10: 
	      return 1;
	    
	    case -9: 
	      return 128;
	    
	    case 35: 
	      return 524288;
	    
	    case 42: 
	      return 262144;
	    
	    case 48: 
	      return 131072;
	    
	    case 49: 
	      return 256;
	    
	    case 50: 
	      return 512;
	    
	    case 51: 
	      return 1024;
	    
	    case 52: 
	      return 2048;
	    
	    case 53: 
	      return 4096;
	    
	    case 54: 
	      return 8192;
	    
	    case 55: 
	      return 16384;
	    
	    case 56: 
	      return 32768;
	    
	    case 57: 
	      return 65536;
	    
	    default: 
	      return 0;
	    }
	  }
	  
	  /**
	   * Edge detection: bits set now but not last frame are pressed, and bits set last frame but
	   * not now are released. Example: held 0 with state 4 gives pressed 4; the next frame, with
	   * state still 4, gives pressed 0.
	   */
	  private void updateKeys() {
	    keysPressed = (keyState & (keysHeld ^ 0xFFFFFFFF));
	    keysReleased = (keysHeld & (keyState ^ 0xFFFFFFFF));
	    keysHeld = keyState;
	  }
	  
	  /**
	   * A tap released before any frame saw it leaves its bit in keyState. Once that bit has been
	   * reported for one frame, keyState is zeroed so the key reads as released on the next frame.
	   */
	  private void clearKeyEvents() {
	    if (keyEvents != 0) {
	      keyState = 0;
	    }
	    keyEvents = 0;

	  }
	  
  
  
  /**
   * Makes the canvas current again only if it was suspended, and requests a repaint in either
   * case.
   */
  public void resumeDisplay()
  {
    if (suspended) {
      suspended = false;
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    repaint();
  }
  
  /**
   * Gameplay and the briefing both move to the full briefing page, so resuming needs a key press.
   * From there the briefing returns to gameplay when returnToPlay is set.
   */
  public void suspend()
  {
    if ((screen == 0) || (screen == 8)) {
      screen = 8;
      stateTimer = -1;
    }
    // The frame loop keeps running while suspended but stops repainting, so no screen logic runs.
    suspended = true;
  }
  
  public void onPause() {}
  
  /**
   * Game thread: initialize once, then one repaint per 75 ms frame until a screen sets -1, after
   * which the app is destroyed from this thread.
   */
  public void run()
  {
    initialize();
    
    while (screen != -1)
    {
      frameStart = System.currentTimeMillis();
      if(!suspended)
      {
      repaint();
      serviceRepaints();
      }
      try
      {
        frameStart = (System.currentTimeMillis() - frameStart);
        // Sleeps for the rest of the 75 ms frame, or only yields when less than 5 ms is left: a 60
        // ms frame sleeps 15 ms, while a 72 ms frame yields.
        if (75L - frameStart < 5L) {
          Thread.yield();
          
        }
        else
        {
          Thread.sleep(75L - frameStart);
        } } catch (Exception localException) {}
    }
    onDestroy();
    cMIDlet.instance.destroyApp(true);
    

  }
  
  /**
   * Keys are sampled on every paint, even while suspended, and clearKeyEvents runs only after
   * renderScreen has seen the frame's input.
   */
  public void paint(Graphics g)
  {
    updateKeys();
    if(suspended)
    {
    	return;
    }
    renderScreen(g);
    clearKeyEvents();
  }
}

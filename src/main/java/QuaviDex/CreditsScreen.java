/*
 * Plays the end sequence one frame per paintFrame call, then fades credit lines in and out, and
 * returns true once the last lines have been shown. The static fields state, phase and tick drive
 * a state machine. state picks the scene, phase is a step within it, and tick counts frames since
 * the last reset, so the constructor must run first. When GameCanvas.screen is 15, the splash
 * reveal leads into a scene with the scroller sprite, a shadow ellipse, terminal panels from
 * drawTerminal and a cursor from drawCursor. Any other screen goes straight to the credits at
 * index 6.
 */
package QuaviDex;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CreditsScreen
{

    static Random random;

    /**
     * Current scene: -1 loads, 0 reveals the splash, 1 to 5 play the scroller scene, and 6 shows
     * the credits.
     */
    static int state;

    /**
     * Step within the current state; in state 6 it is the index of the first credit line on
     * screen.
     */
    static int phase;

    /**
     * Frames since the last reset; timings, fades, flicker and the waveform scroll are all read
     * from it.
     */
    static int tick;

    /**
     * Pixel centre of the triangle drawn by drawCursor; its apex is 15 above cursorY and its base
     * 5 below.
     */
    static int cursorX;

    static int cursorY;

    static Image splashImage;

    /**
     * Created only on screen 15 and used only by states 1 to 5; its posX is in 1/256-pixel units,
     * so 512 is 2 pixels.
     */
    static AnimatedSprite scroller;

    static Font font;

    /**
     * The stepping in state 6 needs the length minus 6 to be a multiple of 3 so the four-line
     * branch is reached; 33 entries give 27.
     */
    static String credits[] = 
    {
        "Well Played Sam", "You achieve", "all you objectives", "Thank you for playing", "Tom Clancy's", "Splinter Cell", "Credits :", 
        "", "", "Game/Level Design", "Alex Morgan", "", "Code", "Chris Taylor", "Jordan Lee", 
        "2D Artist", "Casey Brown", "Robin Hayes", "Tests (1)", "Drew Collins", "Pat Morris", "Tests (2)", 
        "Jamie Wood", "", "Producer", "Alex Morgan", "", "QuaviDex Tm", 
        "is a product licensed to", "Sample Studios Inc", "Allright reserved", "Enjoy other games on", "www.games.example"
    };

    // One period of a cosine in 16.16 fixed point, drawn as a scope trace
    static int waveform[] = 
    {
        65536, 64055, 59679, 52606, 43156, 31755, 18919, 5228, 
        -8698, -22232, -34761, -45719, -54612, -61036, -64701, -65443, 
        -63227, -58153, -50451, -40470, -28659, -15553, -1744, 12143, 
        25481, 37669, 48154, 56462, 62219, 65164
    };

    /**
     * Resets the shared statics, so each new instance restarts at the load state. Font.getFont(0,
     * 0, 8) asks for the system face, plain style, small size.
     */
    CreditsScreen()
    {
        font = Font.getFont(0, 0, 8);
        random = new Random();
        phase = 0;
        state = -1;
        tick = 0;
    }

    /**
     * Draws one frame of the current state and advances it; returns true only on the frame where
     * the final pair of credit lines reaches tick 40.
     */
    boolean paintFrame(Graphics g)
    {
        g.setFont(font);
        switch(state)
        {
        // Clears the full 120x160 screen, loads the splash and prepares the scroller, then falls
        // through so the first reveal frame is drawn in the same call.
        case -1: 
            g.setColor(0);
            g.setClip(0, 0, 120, 160);
            g.fillRect(0, 0, 120, 160);
            try
            {
                // Collecting garbage first leaves the image decode more free heap; a load failure
                // is swallowed.
                System.gc();
                splashImage = Image.createImage("/s.png");
            }
            catch(Exception e) { }
            if(GameCanvas.screen == 15)
            {
                scroller = new AnimatedSprite(0, null, 0, 125);
                scroller.setAnimation(2);
            }
            tick = phase = 0;
            state = 0;
        case 0:
            // The clip is a centred column tick*4 wide: tick 10 gives x 40 and width 40, and tick
            // 30 covers all 120 pixels.
            g.setClip((120 - tick * 4) / 2, 0, tick * 4, 160);
            g.drawImage(splashImage, 0, 21, 0);
            // True from tick 30, after the full-width frame has been drawn.
            if((120 - tick * 4) / 2 <= 0)
            {
                if(GameCanvas.screen == 15)
                {
                    tick = phase = 0;
                    state = 1;
                } else
                {
                    // Other screens skip the scroller scene and start the credits at index 6, past
                    // the first six lines.
                    phase = 6;
                    tick = 0;
                    state = 6;
                }
            }
            tick++;
            break;

        // Redraws the splash once on a cleared screen, then falls through to state 2 in the same
        // call. States 2 to 6 repaint only the band from y 70 down, leaving the splash above.
        case 1:
            g.setColor(0);
            g.setClip(0, 0, 120, 160);
            g.fillRect(0, 0, 120, 160);
            g.drawImage(splashImage, 0, 21, 0);
            tick = phase = 0;
            state = 2;
        case 2:
            g.setColor(0);
            g.setClip(0, 70, 120, 90);
            g.fillRect(0, 0, 90, 160);
            // Moves the sprite right 2 pixels per frame until posX reaches 15360, which is 60
            // pixels.
            scroller.posX += 512;
            scroller.draw(g);
            tick++;
            if(scroller.posX >= 15360)
            {
                tick = phase = 0;
                state = 3;
            }
            break;

        case 3:
            g.setColor(0);
            g.setClip(0, 70, 120, 120);
            g.fillRect(0, 0, 120, 160);
            // Phase 0 is a 10-frame pause before the shadow ellipse starts moving.
            if(phase == 0 && tick >= 10)
            {
                tick = 0;
                phase = 1;
            }
            if(phase >= 1)
            {
                g.setClip(0, 70, 120, 90);
                // The ellipse slides in 2 pixels per tick, reaching x 64 at tick 47; ticks 48 to
                // 51 then place it at 55, 51, 47 and 43, where it stays.
                if(tick <= 47)
                {
                    g.setColor(0x404040);
                    g.fillArc(tick * 2 - 30, 120, 30, 10, 0, 360);
                } else
                if(tick <= 51)
                {
                    g.setColor(0x404040);
                    g.fillArc(43 + (51 - tick) * 4, 120, 30, 10, 0, 360);
                } else
                {
                    g.setColor(0x404040);
                    g.fillArc(43, 120, 30, 10, 0, 360);
                    // The terminal fades in, each channel scaled by (tick - 60)/20: tick 70 gives
                    // 0x085808 and tick 80 gives 0x10b010.
                    if(tick >= 60)
                        drawTerminal(g, ((16 * (tick - 60)) / 20 << 16) + ((176 * (tick - 60)) / 20 << 8) + (16 * (tick - 60)) / 20);
                    if(tick >= 80)
                        phase = 2;
                }
            }
            scroller.draw(g);
            // tick is not reset when phase becomes 2, so this check sees tick >= 80 and moves to
            // state 4 in the same frame.
            if(phase >= 2)
            {
                drawTerminal(g, 0x10b010);
                if(tick >= 80)
                {
                    tick = phase = 0;
                    state = 4;
                }
            }
            tick++;
            break;

        case 4:
            g.setClip(0, 70, 120, 90);
            g.fillRect(0, 0, 90, 160);
            if(phase == 0)
            {
                // The cursor starts off-screen to the left, at x -15.
                cursorX = -15;
                cursorY = 115;
                phase++;
                tick = 0;
            }
            if(phase == 1)
            {
                // Slides right 2 pixels per frame, stops at x 58 from tick 29 and holds there
                // until tick 50.
                cursorX = tick * 2;
                if(cursorX >= 58)
                {
                    cursorX = 58;
                    cursorY = 115;
                    if(tick >= 50)
                    {
                        phase = 2;
                        tick = 0;
                    }
                }
            }
            g.setColor(0x404040);
            g.fillArc(43, 120, 30, 10, 0, 360);
            scroller.draw(g);
            if(phase >= 2)
            {
                g.setClip(0, 0, 120, 160);
                // tick % 5 adds up to four times 0x301030, so the brightest value is 0xd0f0d0 and
                // no channel carries into the next.
                g.setColor(0x10b010 + 0x301030 * (tick % 5));
                g.drawLine(66, 106, 81, 106);
                g.drawLine(81, 106, 88, 113);
                g.setColor(0x10b010);
                // For ticks 0 to 16 of every 96 the box at (90, 115) is blanked; otherwise one
                // pixel may go at column tick % 16, row 2 * ((tick % 96) / 16), so tick 37 plots
                // (95, 119).
                if(tick % 96 <= 16)
                {
                    g.setColor(0);
                    g.fillRect(90, 115, 35, 20);
                } else
                {
                    g.setColor(0x10b010);
                    // The masked value is 0 to 255, and about two thirds of those values give a
                    // remainder of 2 to 5 on division by 6, so most frames plot the pixel.
                    if((random.nextInt() & 0xff) % 6 >= 2)
                        g.fillRect(90 + (tick % 96) % 16, 115 + ((tick % 96) / 16) * 2, 1, 1);
                }
                // tick is not reset here, so phase 3 runs from tick 96 until tick 150.
                if(tick >= 96)
                    phase = 3;
            }
            g.setClip(0, 70, 120, 90);
            drawTerminal(g, 0x10b010);
            drawCursor(g);
            if(phase >= 3)
            {
                // The dot dims by 0x100000 per step of tick % 5, from 0xff0000 down to 0xbf0000.
                g.setColor(0xff0000 - 0x100000 * (tick % 5));
                // nextInt() can be negative, so nextInt() % 5 runs from -4 to 4 and the jitter
                // nextInt() % 3 - 1 runs from -3 to 1.
                if(random.nextInt() % 5 >= 2)
                    g.fillRect(57 + (random.nextInt() % 3 - 1), 110 + (random.nextInt() % 3 - 1), 2, 2);
                else
                    g.fillRect(57, 110, 2, 2);
                // "Locked" shows on 6 of every 11 frames.
                if(tick % 11 <= 5)
                {
                    g.setColor(0xff0000);
                    g.drawString("Locked", 4, 146, 36);
                }
                if(tick >= 150)
                {
                    tick = phase = 0;
                    state = 5;
                }
            }
            tick++;
            break;

        case 5:
            g.setClip(0, 70, 120, 90);
            g.fillRect(0, 0, 120, 160);
            if(phase == 0)
            {
                // Sets animation 20 once on entry; the sprite then moves left 3 pixels (768) on
                // every frame of this state.
                scroller.setAnimation(20);
                phase = 1;
            }
            scroller.posX -= 768;
            if(phase <= 2)
            {
                g.setColor(0x404040);
                g.fillArc(43, 120, 30, 10, 0, 360);
            }
            if(phase == 1)
            {
                scroller.draw(g);
                g.setClip(0, 70, 120, 90);
                // Full colour until tick 20, then each channel ramps down to black at tick 40, the
                // reverse of the fade-in in state 3.
                if(tick <= 20)
                    drawTerminal(g, 0x10b010);
                else
                    drawTerminal(g, ((16 * (40 - tick)) / 20 << 16) + ((176 * (40 - tick)) / 20 << 8) + (16 * (40 - tick)) / 20);
                drawCursor(g);
                if(tick >= 40)
                {
                    tick = 0;
                    phase = 2;
                }
            }
            if(phase == 2)
            {
                g.setColor(0xff0000);
                g.drawString("Target Lost", 60, 110, 33);
                if(tick >= 20)
                {
                    tick = 0;
                    phase = 3;
                }
            }
            if(phase == 3)
            {
                // Grey and red both scale by (20 - tick)/20: tick 0 gives 0x404040 and 0xff0000,
                // and tick 10 gives 0x202020 and 0x7f0000.
                g.setColor(((64 * (20 - tick)) / 20 << 16) + ((64 * (20 - tick)) / 20 << 8) + (64 * (20 - tick)) / 20);
                g.fillArc(43, 120, 30, 10, 0, 360);
                g.setColor((255 * (20 - tick)) / 20 << 16);
                g.drawString("Target Lost", 60, 110, 33);
                if(tick >= 20)
                {
                    tick = phase = 0;
                    // Entering with phase 0 starts the credits from the first line, unlike the
                    // direct path, which starts at 6.
                    state = 6;
                }
            }
            tick++;
            break;

        case 6:
            g.setClip(0, 70, 120, 90);
            g.fillRect(0, 0, 120, 160);
            // Groups before the last six lines show three at y 90, 110 and 130 and advance by 3 at
            // tick 40; the tick++ after a reset makes the next group start at tick 1.
            if(phase < credits.length - 6)
            {
                for(int i = 0; i < 3; i++)
                    drawCredit(g, credits[phase + i], 90 + 20 * i);

                if(tick == 40)
                {
                    phase += 3;
                    tick = 0;
                }
            } else
            if(phase == credits.length - 6)
            {
                // Reached only when phase equals length - 6 (27 here). It shows four lines, then
                // jumps to the final two.
                drawCredit(g, credits[phase], 90);
                drawCredit(g, credits[phase + 1], 110);
                drawCredit(g, credits[phase + 2], 130);
                drawCredit(g, credits[phase + 3], 150);
                if(tick == 40)
                {
                    tick = 0;
                    // Leaves only the last two entries, 31 and 32, shown lower on the screen.
                    phase = credits.length - 2;
                }
            } else
            {
                drawCredit(g, credits[phase], 110);
                drawCredit(g, credits[phase + 1], 130);
                // Returning before tick++ ends the sequence on this frame.
                if(tick == 40)
                    return true;
            }
            tick++;
            break;
        }
        return false;
    }

    /**
     * Fades a line from black to white over ticks 0 to 10, holds white and fades back over ticks
     * 30 to 40; tick 5 gives 0x7f7f7f. Anchor 33 centres the text on x 60 with its bottom at y.
     */
    void drawCredit(Graphics g, String s, int y)
    {
        if(tick <= 10)
            g.setColor(((255 * tick) / 10 << 16) + ((255 * tick) / 10 << 8) + (255 * tick) / 10);
        else
        if(tick >= 30 && tick <= 40)
            g.setColor(((255 * (40 - tick)) / 10 << 16) + ((255 * (40 - tick)) / 10 << 8) + (255 * (40 - tick)) / 10);
        else
            g.setColor(0xffffff);
        g.drawString(s, 60, y, 33);
    }

    /**
     * The colour depends on state, phase and tick: a fade-in during phase 1 of state 4, green
     * flicker, red flicker from phase 3, or a fade-out in state 5 between ticks 20 and 40.
     */
    void drawCursor(Graphics g)
    {
        g.setClip(0, 70, 120, 90);
        if(state == 4)
            if(phase <= 2)
            {
                if(tick <= 20 && phase == 1)
                    g.setColor(((16 * tick) / 20 << 16) + ((176 * tick) / 20 << 8) + (16 * tick) / 20);
                else
                    g.setColor(0x10b010 + 0x301030 * (tick % 5));
            } else
            {
                // Red flicker: 0xb01010 plus up to four times 0x103030 peaks at 0xf0d0d0.
                g.setColor(0xb01010 + 0x103030 * (tick % 5));
            }
        else
        if(tick >= 20 && tick <= 40 && phase <= 1)
            g.setColor(((16 * (40 - tick)) / 20 << 16) + ((176 * (40 - tick)) / 20 << 8) + (16 * (40 - tick)) / 20);
        else
            g.setColor(0x10b010 + 0x301030 * (tick % 5));
        // The triangle is 30 wide, with its apex at (cursorX, cursorY - 15) and its base on
        // cursorY + 5.
        g.drawLine(cursorX - 15, cursorY + 5, cursorX, cursorY - 15);
        g.drawLine(cursorX + 15, cursorY + 5, cursorX, cursorY - 15);
        g.drawLine(cursorX - 15, cursorY + 5, cursorX + 15, cursorY + 5);
    }

    /**
     * Repaints four small panels with fresh random content in colour col. Each panel is blacked
     * out first because the clip is opened to the full screen.
     */
    void drawTerminal(Graphics g, int col)
    {
        g.setClip(0, 0, 120, 160);
        g.setColor(0);
        g.fillRect(4, 70, 35, 20);
        g.setColor(col);
        // Bar width is 4 plus Math.abs(nextInt()) % 32.
        g.fillRect(4, 70, 4 + Math.abs(random.nextInt()) % 32, 7);
        g.setColor(0);
        g.fillRect(90, 70, 35, 20);
        g.setColor(col);
        // Fifteen bars 2 pixels apart run from y 78 to 74 + nextInt() % 5, which is between 70 and
        // 78.
        for(int i = 0; i < 15; i++)
            g.drawLine(90 + 2 * i, 78, 90 + 2 * i, 74 + random.nextInt() % 5);

        g.setColor(0);
        g.fillRect(4, 140, 35, 20);
        g.setColor(col);
        // Each block appears when nextInt() is negative, about half the time.
        if(random.nextInt() < 0)
            g.fillRect(4, 148, 5, 8);
        if(random.nextInt() < 0)
            g.fillRect(10, 148, 5, 8);
        if(random.nextInt() < 0)
            g.fillRect(16, 148, 5, 8);
        if(random.nextInt() < 0)
            g.fillRect(22, 148, 5, 8);
        if(random.nextInt() < 0)
            g.fillRect(28, 148, 5, 8);
        g.setColor(0);
        g.fillRect(46, 140, 35, 20);
        g.setColor(col);
        // Two traces 10 of 30 samples apart scroll one sample per tick; dividing by 16384 maps
        // ±65536 to ±4 pixels about y 151, so 31755 gives 1.
        for(int i = 0; i < waveform.length; i++)
        {
            g.fillRect(46 + i, 151 + waveform[(i + tick) % waveform.length] / 16384, 1, 1);
            g.fillRect(46 + i, 151 + waveform[(i + tick + 10) % waveform.length] / 16384, 1, 1);
        }

        g.setColor(0);
        g.fillRect(86, 140, 35, 20);
        g.setColor(col);
        // Math.abs(nextLong()) % 90000 + 10000 gives 10000 to 99999 for every non-negative draw.
        g.drawString("" + (Math.abs(random.nextLong()) % 90000L + 10000L), 86, 148, 0);
    }
}

/*
 * A beam fired by an actor. The constructor puts it on the stage and moves nearby stage objects on
 * from states 18, 19 and 23. Each update then pushes the beam forward by up to three tile steps,
 * testing the hero, enemies and solid tiles at each step. The first hit sets state 27, and on the
 * next update that removes the beam and leaves an impact effect where it stopped. Positions are
 * fixed point with 8 fraction bits, so 2048 is one 8-pixel tile.
 */
import javax.microedition.lcdui.Graphics;

class Laser extends GameObject {
    /**
     * Drawn length in pixels. It starts at 24, loses 2 per update, gains 2 per step taken, and
     * loses 8 for each step left unused after a hit.
     */
    int length;
    int color;
    boolean leftward;
    boolean checksHero;
    /**
     * Updates left before the beam removes itself; starts at 8.
     */
    byte life;
    Actor owner;

    Laser(Actor owner, int x, int y, boolean leftward, boolean checksHero, int color) {
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.leftward = leftward;
        this.checksHero = checksHero;
        this.color = color;
        this.length = 24;
        this.life = 8;
        this.flags |= 32;
        // State 26 is the travelling beam; update handles it and the hit state 27.
        this.state = 26;
        this.parent = Game.stage;
        Game.setPhase(6);
        Game.stage.add(this, true);
        int changed = 0;

        // Scans all 64 stage slots, skipping the owner, for in-bounds objects in state 18, 19 or
        // 23.
        for (int i = 0; i < 64; ++i) {
            if (Game.stage.objects[i] != null && Game.stage.objects[i] != owner && Game.stage.objects[i].checkBounds(false) && (Game.stage.objects[i].state == 18 || Game.stage.objects[i].state == 23 || Game.stage.objects[i].state == 19)) {
                // A state-23 object spawns a mode-4 effect with sprite 20, 28 pixels above it, and
                // drops to state 19 whatever the hero counter holds.
                if (Game.stage.objects[i].state == 23) {
                    (new Monster(4, 20, this.parent, Game.stage.objects[i].posX >> 8, (Game.stage.objects[i].posY >> 8) - 28, (byte) 25, true, 0, 0, 0)).setSequence(1);
                    Game.stage.objects[i].state = 19;
                } else if (Game.hero.counter == 0) {
                    if (Game.stage.objects[i].state == 19) {
                        Game.stage.objects[i].state = 22;
                        this.flags &= -9;
                        changed = 1;
                    } else {
                        Game.stage.objects[i].state = 19;
                    }
                }
            }
        }

        // After a 19-to-22 change, counts[3] may go up, the hero counter restarts at 155 and the
        // stage is marked dirty.
        if (changed != 0) {
            if (Game.hero.counter <= 0) {
                ++Game.counts[3];
            }
            Game.hero.counter = 155;
            Game.stage.dirty = true;
        }
    }

    final void update() {
        switch (this.state) {
            case 26:
                int x = this.posX >> 8;
                int y = this.posY >> 8;

                for (GameObject p = this.parent; p != null; p = p.parent) {
                    x += p.posX >> 8;
                    y += p.posY >> 8;
                }

                int tip = x + (this.leftward ? this.length : -this.length);
                int heroX = Game.hero.posX >> 15;
                int heroY = Game.hero.posY >> 15;

                // The beam lives at most 8 updates. It is removed on the update that takes life to
                // zero, before any movement.
                if (--this.life <= 0) {
                    Game.stage.remove(this);
                    return;
                }

                // Backs up one tile against the travel direction, so the first step retests the
                // last position checked for hits. With leftward set, travel lowers posX. Three
                // steps forward then net two tiles per update and +4 length, so 24 becomes 28.
                if (this.leftward) {
                    this.posX += 2048;
                } else {
                    this.posX -= 2048;
                }

                this.length -= 2;

                // advance the beam tile by tile, stopping at the first hit
                for (int step = 0; step < 3; ++step) {
                    // A beam with checksHero set tests the hero first, so the hero is hit before
                    // any enemy at the same spot.
                    if (this.checksHero) {
                        int[] box = Game.hero.getHitBox();

                        // Widens a narrow hero box to at least 2048 (8 pixels), one pixel left
                        // then one right per pass; a 4-pixel box gains 2 pixels on each side.
                        while (box[2] - box[0] < 2048) {
                            box[0] -= 256;
                            if (box[2] - box[0] < 2048) {
                                box[2] += 256;
                            }
                        }

                        if (box[0] <= this.posX && box[2] > this.posX && box[1] <= this.posY && box[3] > this.posY) {
                            this.state = 27;
                            Game.hero.takeDamage(1);
                            // Cuts 8 per step not taken. A hit at step 0 takes 16, so 26 becomes
                            // 10, while 20 would drop below 8 and becomes 0.
                            this.length -= (2 - step) * 8;
                            if (this.length < 8) {
                                this.length = 0;
                            }
                            return;
                        }
                    }

                    for (int idx = 0; idx < 64; ++idx) {
                        // Objects with typeId bit 1 are cast to Enemy2, so that bit must only be
                        // set on Enemy2 instances.
                        if (Game.stage.objects[idx] != null && (Game.stage.objects[idx].typeId & 1) != 0) {
                            Enemy2 enemy = (Enemy2) Game.stage.objects[idx];
                            // Skips enemies with negative health. A beam that checks the hero only
                            // hits enemies whose flag bit 1 is clear when leftward is set, or set
                            // when it is not.
                            if (enemy.health >= 0 && (!this.checksHero || (!this.leftward || (enemy.flags & 1) == 0) && (this.leftward || (enemy.flags & 1) != 0))) {
                                int[] box = enemy.getHitBox();
                                if (box[0] <= this.posX && box[2] > this.posX && box[1] <= this.posY && box[3] > this.posY) {
                                    // Sets the enemy's bit 1 from the beam direction: cleared for
                                    // leftward, set otherwise.
                                    if (!this.leftward) {
                                        enemy.flags |= 1;
                                    } else {
                                        enemy.flags &= -2;
                                    }

                                    enemy.onHit(1);
                                    this.state = 27;
                                    this.length -= (2 - step) * 8;
                                    if (this.length < 8) {
                                        this.length = 0;
                                    }
                                    return;
                                }
                            }
                        }
                    }

                    // Advances one tile in the travel direction and adds 2 pixels of length per
                    // step.
                    if (this.leftward) {
                        this.posX -= 2048;
                    } else {
                        this.posX += 2048;
                    }

                    this.length += 2;
                    // Tile coordinates are the fixed-point position shifted by 11, giving 8-pixel
                    // tiles.
                    if (Game.isSolid(Game.stage.tileAt(this.posX >> 11, this.posY >> 11))) {
                        // Adding 7 pixels before the snap makes a leftward beam round up: pixel 42
                        // becomes 48, and 40 stays 40. Other beams round down.
                        if (this.leftward) {
                            this.posX += 1792;
                        }

                        // snap to the tile edge
                        this.posX &= -2048;
                        this.state = 27;
                        this.length -= (2 - step) * 8;
                        if (this.length < 8) {
                            this.length = 0;
                        }
                        return;
                    }
                }
                break;
            case 27:
                // Position and direction are read before removal, so the effect can be spawned
                // where the beam stopped.
                int x2 = this.posX;
                int y2 = this.posY;
                boolean leftward = this.leftward;
                Game.stage.remove(this);
                // A nonzero value mirrors the mode-4 effect to match the travel direction.
                Monster fx = new Monster(4, 21, Game.stage, x2 >> 8, y2 >> 8, (byte) 25, true, leftward ? 1 : 0, 0, 0);
                fx.flags |= 32;
        }

    }

    final void render(Graphics g) {
        // Sums positions up the parent chain to get screen pixels.
        int x = this.posX >> 8;
        int y = this.posY >> 8;

        for (GameObject p = this.parent; p != null; p = p.parent) {
            x += p.posX >> 8;
            y += p.posY >> 8;
        }

        // The 128x96 clip and the 0..127 clamps keep the line on screen. A leftward beam is drawn
        // from its head to head plus length, others from the head back by length, all on row y+1.
        g.setClip(0, 0, 128, 96);
        if (this.leftward) {
            if (x >= 128) {
                return;
            }

            int end = x + this.length;
            if (end > 127) {
                end = 127;
            }

            if (x < 0) {
                x = 0;
            }

            g.setColor(this.color);
            g.drawLine(x + 1, y + 1, end, y + 1);
        } else {
            // Returns when the head is left of the screen; a head past 127 is pulled back to the
            // edge.
            if (x < 0) {
                return;
            }

            int end = x - this.length;
            if (x > 127) {
                x = 127;
            }

            if (end < 0) {
                end = 0;
            }

            g.setColor(this.color);
            g.drawLine(x + 1, y + 1, end, y + 1);
        }

    }
}

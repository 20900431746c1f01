/*
 * Actor tagged by typeId bit 1, carrying health, drawing as its base Actor and ignoring hits.
 */
import javax.microedition.lcdui.Graphics;

class Enemy2 extends Actor {
    int health;

    Enemy2(int sprite, GameObject parent, int x, int y, byte depth) {
        super(sprite, parent, x, y, depth);
        this.typeId = 1;
    }

    void render(Graphics g) {
        super.render(g);
    }

    void onHit(int damage) {
    }
}

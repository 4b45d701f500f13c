/*
 * Moves one background star outward from the origin in a fixed diagonal, drawing one pixel per
 * step and relaunching it when it leaves the box of half-widths maxX and maxY; GameCanvas
 * translates the origin to the screen centre first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Star {
    private int x 		= 1,
                y 		= 1,
                spareX 		= 1,
                nextX 		= 0,
                nextY 		= 0,
                stepX 		= 1,
                stepY 		= 1,
                spareY 		= 0,
                maxX 		= 100,
                maxY 		= 100,
                quadrant 	= 0,
                dirX 		= 1,
                dirY 		= 1;
    boolean firstPlacement = true;
    
    public Star(int maxX, int maxY, int quadrant, Random rng) {
        this.maxX = maxX;
        this.maxY = maxY;
        this.quadrant = quadrant;
        randomize(rng);
    }
    
    public int getX() {
        return this.x;
    }
    
    public int getY() {
        return this.y;
    }
    
    public int getQuadrant() {
        return this.quadrant;
    }
    
    /**
     * The first placement scatters the star anywhere in the box; later ones restart 1 to 6 px out,
     * where 0 becomes -1 and so reverses that axis. quadrant % 4 picks the signs and the step
     * equals the signed start, so a start of -3 moves -6, -9 and on until it would reach maxX.
     */
    private void randomize(Random rng) {
        if (firstPlacement) {  
            x = Math.abs(rng.nextInt() % maxX);
            if (x == 0) x++;
            y = Math.abs(rng.nextInt() % maxY);
            if (y == 0) y++;
            firstPlacement = false;
        } else {
            x = Math.abs(rng.nextInt() % 7);
            if (x == 0) x--;
            y = Math.abs(rng.nextInt() % 7);
            if (y == 0) y--;
        }
        int corner = quadrant % 4;
        if (corner == 0) {
            dirX = 1;
            dirY = 1;
        } else if (corner == 1) {
            dirX = 1;
            dirY = -1;
        } else if (corner == 2) {
            dirX = -1;
            dirY = 1;
        } else if (corner == 3) {
                dirX = -1;
                dirY = -1;
        }
        this.x = dirX * x;
        this.y = dirY * y;
        stepX = x;
        stepY = y;    
    }
    
    public void moveAndDraw(Graphics g, Random rng) {
        nextX = x + stepX;
        nextY = y + stepY;
        // A step that would leave the box relaunches the star instead of drawing, so a star placed
        // far out can relaunch on its first move.
        if (Math.abs(nextX) < maxX && Math.abs(nextY) < maxY) {
            x = nextX;
            y = nextY;
            g.setColor(0xffffff);
            g.drawLine(x, y, x, y);
        } else {
            randomize(rng);
        }
    }
}

/*
 * One enemy's state. The constructor picks a grid position from 0 to 170 in steps of 10, a kind
 * from 0 to 2, and a direction of 0 or 1 on each axis.
 */
import java.util.Random;

public class Snake {

    int posX;
    int posY;
    boolean alive;
    boolean drawn;
    int kind;
    int dirX;
    int dirY;
    int trailX;
    int trailY;
    boolean trailing;
    boolean bomb1Next;
    boolean dirty;
    int signX;
    int signY;

    public Snake(Random rng) {
        // The unsigned shift keeps the value non-negative, so % 18 gives 0..17.
        posX = (rng.nextInt() >>> 1) % 18 * 10;
        posY = (rng.nextInt() >>> 1) % 18 * 10;
        alive = true;
        drawn = true;
        kind = (rng.nextInt() >>> 1) % 3;
        dirX = (rng.nextInt() >>> 1) % 2;
        dirY = (rng.nextInt() >>> 1) % 2;
        trailX = posX;
        trailY = posY;
        trailing = false;
        bomb1Next = true;
        dirty = true;
        signX = 0;
        signY = 1;
    }
}

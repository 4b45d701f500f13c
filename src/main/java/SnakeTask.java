/*
 * Runs one game tick against a shared GameCanvas. A requested shot is tested against the enemies
 * and the first one hit is respawned. Then, unless paused, enemies move with wraparound and active
 * trails advance. Last, the game renders and the held direction from setPending is applied.
 */
import java.util.TimerTask;

public class SnakeTask extends TimerTask {

    private GameCanvas game;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Direction code that is repeated on every tick; 0 means none.
     */
    private int pending = 0;

    public SnakeTask(GameCanvas game) {
        this.game = game;
    }

    public void setPending(int direction) {
        this.pending = direction;
    }

    /**
     * Clears only when the given direction matches the held one, so releasing some other direction
     * leaves the current one in place.
     */
    public void clearPending(int direction) {
        if (direction == pending) {
            pending = 0;
        }
    }

    @Override
    public final void run() {
        if (game.fireRequested) {
            for (int i = 0; i < game.fleetSize; ++i) {
                // hit box around the enemy position
                minX = game.enemies[i].posX - 15;
                maxX = game.enemies[i].posX + 15;
                minY = game.enemies[i].posY - 6;
                maxY = game.enemies[i].posY + 6;

                // The shot hits when aimX is within 15 of the enemy and aimY within 6; all
                // four comparisons are always evaluated.
                if (game.aimX <= maxX
                        & game.aimX >= minX
                        & game.aimY <= maxY
                        & game.aimY >= minY) {
                    game.enemies[i].alive = false;
                    game.fireIndex = i;
                    // These respawn fields mirror the Snake constructor, except that y is -40 and
                    // alive stays false, so the movement loop below skips this enemy's position.
                    game.enemies[i].posX = (GameCanvas.random.nextInt() >>> 1) % 18 * 10;
                    game.enemies[i].posY = -40;
                    game.enemies[i].dirX = (GameCanvas.random.nextInt() >>> 1) % 2;
                    game.enemies[i].dirY = (GameCanvas.random.nextInt() >>> 1) % 2;
                    game.enemies[i].drawn = true;
                    game.enemies[i].kind = (GameCanvas.random.nextInt() >>> 1) % 3;
                    game.enemies[i].trailX = game.enemies[i].posX;
                    game.enemies[i].trailY = game.enemies[i].posY;
                    game.enemies[i].trailing = false;
                    game.enemies[i].bomb1Next = true;
                    game.enemies[i].dirty = true;
                    // Only the first matching enemy in array order is hit on each tick.
                    break;
                }
            }
        }
        if (!game.paused) {
            for (int i = 0; i < game.fleetSize; ++i) {
                if (game.enemies[i].alive) {
                    // Enemies move 2 per tick horizontally and 1 per tick vertically.
                    game.enemies[i].posX = moveWrapBy2(game.enemies[i].posX, game.enemies[i].dirX);
                    game.enemies[i].posY = moveWrap(game.enemies[i].posY, game.enemies[i].dirY);
                }
                if (game.enemies[i].trailing) {
                    // A trail stops once either coordinate leaves 0..145. The check runs before
                    // the step, so the last step can reach 147 in x or 149 in y.
                    if (game.enemies[i].trailY > 145 | (game.enemies[i].trailX > 145 | (game.enemies[i].trailY < 0 | game.enemies[i].trailX < 0))) {
                        game.enemies[i].trailing = false;
                    } else {
                        // A sign of 0 steps negative and any other value steps positive.
                        if (game.enemies[i].signX == 0) {
                            game.enemies[i].trailX -= 2;
                        } else {
                            game.enemies[i].trailX += 2;
                        }
                        if (game.enemies[i].signY == 0) {
                            game.enemies[i].trailY -= 4;
                        } else {
                            game.enemies[i].trailY += 4;
                        }
                    }
                }
            }
        }
        game.render();

        // This runs after render, so a held direction is applied once per tick.
        if (pending != 0) {
            game.handleMove(pending);
        }
    }

    /**
     * Steps by 2 and wraps. For direction 0, coord jumps to 240 only once it is below -80: for
     * example, -80 becomes -82, then 240 on the next tick. Direction 1 mirrors this past 240, and
     * any other direction returns coord unchanged.
     */
    public int moveWrapBy2(int coord, int direction) {
        if (direction == 0) {
            if (coord < -80) {
                coord = 240;
            } else {
                coord -= 2;
            }
        } else if (direction == 1) {
            if (coord > 240) {
                coord = -80;
            } else {
                coord += 2;
            }
        }
        return coord;
    }

    /**
     * Uses the same wrap rule as moveWrapBy2 with a step of 1, and is used for y.
     */
    public int moveWrap(int coord, int direction) {
        if (direction == 0) {
            if (coord < -80) {
                coord = 240;
            } else {
                coord--;
            }
        } else if (direction == 1) {
            if (coord > 240) {
                coord = -80;
            } else {
                coord++;
            }
        }
        return coord;
    }
}

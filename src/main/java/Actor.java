import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object in one of GameCanvas's 30 shells: the player, an enemy or the stage exit. Its
 * level object's record in "/c" holds, after the length, kind (2 bytes), flags (4), x and y of its
 * feet (2 each), sprite sheet (1), power (1), the activation box (8) and health (2). Positions are
 * fixed point with 8 fraction bits. stateTemp is what the actor is doing.
 */
final class Actor {
    static final int PLAYER = 0, GRUNT = 1, BRUTE = 2, BOSS = 3, EXIT = 16;
    /** What an actor is doing, kept in stateTemp. */
    static final int WALK = 0, STRIKE = 1, HURT = 2, DOWN = 3;
    /** Key masks: fire strikes, key '1' jumps. */
    static final int KEY_FIRE = 1048576, KEY_JUMP = 32;
    /** Height of a jump for each remaining jumpTimer frame. */
    private static final int[] JUMP_HEIGHT = {0, 10, 18, 24, 26, 24, 18, 10};

    static Actor player;
    /** Scratch box x1, y1, x2, y2. */
    static short[] bounds = new short[4];
    /** The player's figures; energy fills from hits and is the HUD's red line. */
    static int health, maxHealth, energy;
    static int attackPower, defensePower, moveSpeed;
    static int healthPerLevel, statPerLevel;
    /** Results figures of the level. */
    static int killCount, comboBonus, comboCount;
    /** The player's timers, in frames. */
    static int comboTimer, attackTimer, hurtTimer, jumpTimer, rageTimer, invincibleTimer, actionTimer;
    static boolean powerUpActive, powerUpAttack, powerUpDefense, powerUpSpeed;
    static boolean bonusFlash;

    int slot;
    int actorId;
    int posX, posY;
    int kind;
    int groupIndex;
    int groupTick;
    int stateTemp;
    int savedState;

    /** Sprite sheet, the index in GameCanvas.sprites and spriteImages. */
    private int sheet;
    /** An enemy's strike damage before the player's defence. */
    private int power;
    /** An enemy's health. */
    private int hp;
    private boolean facingLeft;
    /** Frames left in the current stateTemp, or until an enemy may strike again. */
    private int timer, cooldown;
    private int animation, tick;

    /** Clears the shell for its next use. */
    void reset() {
        posX = 0;
        posY = 0;
        kind = 0;
        groupIndex = -1;
        groupTick = 0;
        stateTemp = WALK;
        savedState = 0;
        hp = 0;
        timer = 0;
        cooldown = 0;
        facingLeft = false;
    }

    /**
     * Takes shell for the level object id and sets it up from its record. Objects of the game's
     * own (negative ids) have no record and are refused.
     */
    boolean claim(int shell, int id) {
        if (id < 0) {
            return false;
        }
        reset();
        slot = shell;
        actorId = id;
        int at = GameCanvas.chunkOffsets[id];
        byte[] data = GameCanvas.levelData;
        kind = GameCanvas.readInt(data, at + 2, 2);
        posX = GameCanvas.readInt(data, at + 8, 2) << 8;
        posY = GameCanvas.readInt(data, at + 10, 2) << 8;
        sheet = data[at + 12];
        power = data[at + 13] & 0xff;
        hp = GameCanvas.readInt(data, at + 22, 2);
        return true;
    }

    /** The player object becomes Actor.player. */
    void onActivate() {
        if (kind == PLAYER) {
            player = this;
        }
    }

    /** Every actor but the player may be released. */
    boolean canRelease() {
        return this != player;
    }

    /** One frame of the actor's behaviour. */
    void update() {
        tick++;
        if (kind == PLAYER) {
            updatePlayer();
        } else if (kind == EXIT) {
            if (Math.abs(player.posX - posX) < 24 << 8 && enemiesBeaten()) {
                GameCanvas.startWipe();
            }
        } else {
            updateEnemy();
        }
    }

    /** A step of a scripted group; level objects here belong to none. */
    void updateScripted() {
    }

    /** Draws the actor's current frame with its feet at its place, mirrored when facing left. */
    void draw(Graphics graphics) {
        Sprite sprite = GameCanvas.sprites[sheet];
        Image image = GameCanvas.spriteImages[sheet];
        // The player blinks while safe after a hit.
        if (sprite == null || image == null || this == player && (invincibleTimer & 2) != 0) {
            return;
        }
        sprite.image = image;
        byte[] frames = sprite.animations[animation];
        int glyph = Sprite.offsets[sheet] + frames[tick / 2 % frames.length];
        int x = (posX >> 8) - GameCanvas.cameraX - (sprite.glyphs[(glyph << 2) + 3] >> 1);
        int y = (posY >> 8) - GameCanvas.cameraY - 60 - sprite.glyphs[(glyph << 2) + 2];
        if (this == player) {
            y -= JUMP_HEIGHT[jumpTimer];
        }
        sprite.drawGlyph(glyph, x, y, facingLeft, false);
    }

    /**
     * Walks (arrows), strikes (fire) and jumps (key '1'); a hit stuns, then leaves the player
     * safe for a while. At no health the game asks whether to continue.
     */
    private void updatePlayer() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (jumpTimer > 0) {
            jumpTimer--;
        }
        if (stateTemp == DOWN) {
            animation = 4;
            if (++timer > 12) {
                GameCanvas.setState(41);
            }
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
            animation = 3;
            move(facingLeft ? 3 << 8 : -3 << 8, 0);
            return;
        }
        if (attackTimer > 0) {
            attackTimer--;
            return;
        }
        if (GameCanvas.isPressed(KEY_FIRE) && jumpTimer == 0) {
            attackTimer = 3;
            animation = 2;
            strike();
            return;
        }
        if (GameCanvas.isPressed(KEY_JUMP) && jumpTimer == 0) {
            jumpTimer = JUMP_HEIGHT.length - 1;
        }
        int step = (moveSpeed + 25) / 5 << 8;
        int dx = GameCanvas.isHeld(4) ? -step : GameCanvas.isHeld(8) ? step : 0;
        int dy = GameCanvas.isHeld(1) ? -step / 2 : GameCanvas.isHeld(2) ? step / 2 : 0;
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        animation = dx != 0 || dy != 0 ? 1 : 0;
        move(dx, dy);
    }

    /** Hits the enemies in reach in front of the player. */
    private void strike() {
        for (int cur = GameCanvas.activeHead; cur >= 0; cur = GameCanvas.actorNext[cur]) {
            Actor enemy = GameCanvas.actors[cur];
            int dx = (enemy.posX - posX >> 8) * (facingLeft ? -1 : 1);
            if (enemy.kind >= GRUNT && enemy.kind <= BOSS && enemy.stateTemp != DOWN && dx >= -8
                    && dx <= 52 && Math.abs(enemy.posY - posY >> 8) <= 12) {
                enemy.hitBy(attackPower, facingLeft);
            }
        }
    }

    /** An enemy loses health and is knocked back, or goes down and counts as a kill. */
    private void hitBy(int damage, boolean toLeft) {
        energy = Math.min(energy + 50, 2000);
        facingLeft = !toLeft;
        hp -= damage;
        timer = 4;
        stateTemp = HURT;
        animation = 3;
        if (hp <= 0) {
            stateTemp = DOWN;
            animation = 4;
            timer = 8;
            killCount++;
        }
    }

    /** The player loses health lessened by defence, unless safe or in the air. */
    private void hurtBy(int damage) {
        if (invincibleTimer > 0 || jumpTimer > 0 || stateTemp == DOWN) {
            return;
        }
        health -= Math.max(1, damage - defensePower / 2);
        attackTimer = 0;
        hurtTimer = 4;
        invincibleTimer = 16;
        if (health <= 0) {
            health = 0;
            stateTemp = DOWN;
            timer = 0;
        }
    }

    /**
     * Walks to the player and strikes when in reach, after a wind-up; a beaten enemy is released
     * and kept out of the level by objectFlags.
     */
    private void updateEnemy() {
        if (stateTemp == DOWN) {
            if (--timer <= 0) {
                GameCanvas.objectFlags[actorId] |= 0x400;
                GameCanvas.deactivateActor(slot);
                reset();
            }
            return;
        }
        if (stateTemp == HURT) {
            move(facingLeft ? 4 << 8 : -4 << 8, 0);
            if (--timer <= 0) {
                stateTemp = WALK;
            }
            return;
        }
        int dx = player.posX - posX >> 8;
        int dy = player.posY - posY >> 8;
        if (stateTemp == STRIKE) {
            if (--timer <= 0) {
                if (Math.abs(dx) <= 40 && Math.abs(dy) <= 12) {
                    player.hurtBy(power);
                }
                stateTemp = WALK;
                cooldown = GameCanvas.randomInt(8, 16);
            }
            return;
        }
        facingLeft = dx < 0;
        if (cooldown > 0) {
            cooldown--;
        }
        if (Math.abs(dx) <= 36 && Math.abs(dy) <= 8) {
            animation = 0;
            if (cooldown == 0) {
                stateTemp = STRIKE;
                animation = 2;
                timer = 3;
            }
            return;
        }
        animation = 1;
        move(Math.abs(dx) > 30 ? (dx < 0 ? -2 << 8 : 2 << 8) : 0, dy == 0 ? 0 : dy < 0 ? -1 << 8 : 1 << 8);
    }

    /** Moves by (dx, dy) along each axis where tileAt says the ground under the feet is free. */
    private void move(int dx, int dy) {
        if (free(posX + dx, posY)) {
            posX += dx;
        }
        if (free(posX, posY + dy)) {
            posY += dy;
        }
    }

    private static boolean free(int x, int y) {
        return GameCanvas.tileAt(x - (10 << 8), y) == 0 && GameCanvas.tileAt(x + (10 << 8), y) == 0;
    }

    /** True when no enemy of the stage is left standing. */
    private static boolean enemiesBeaten() {
        for (int i = 0; i < GameCanvas.objectFlags.length; i++) {
            int kind = GameCanvas.readInt(GameCanvas.levelData, GameCanvas.chunkOffsets[i] + 2, 2);
            if (kind >= GRUNT && kind <= BOSS && (GameCanvas.objectFlags[i] & 0x400) == 0) {
                return false;
            }
        }
        return true;
    }
}

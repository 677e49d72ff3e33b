import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object in one of GameCanvas's 30 shells: the player, an enemy, a power-up, a trigger or
 * the stage exit. Its level object's record in "/c" holds, after the length, kind (2 bytes), flags
 * (4), x and y of its feet (2 each), sprite sheet (1), power (1), the activation box (8) and
 * health (2). A power-up's power is its type; a trigger's sheet is its action, its power a
 * dialog's extra presses and its health the dialog's string. Positions are fixed point with 8
 * fraction bits. stateTemp is what the actor is doing.
 */
final class Actor {
    static final int PLAYER = 0, GRUNT = 1, BRUTE = 2, BOSS = 3, POWER_UP = 4, EXIT = 16, TRIGGER = 17;
    /** What a trigger does. */
    static final int DIALOG = 1, SCENE = 2, FIGHT = 3;
    /** Power-up types: heal, then attack, defence and speed for POWER_UP_TIME frames. */
    static final int HEAL = 0, ATTACK = 1, DEFENSE = 2, SPEED = 3;
    private static final int POWER_UP_TIME = 240, RAGE_TIME = 100, FULL_ENERGY = 2000;
    /** What an actor is doing, kept in stateTemp. */
    static final int WALK = 0, STRIKE = 1, HURT = 2, DOWN = 3;
    /** Key masks: fire strikes, key '1' jumps, key '3' lets the rage out. */
    static final int KEY_FIRE = 1048576, KEY_JUMP = 32, KEY_RAGE = 128;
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
        if (GameCanvas.pendingSlot == id) {
            GameCanvas.pendingSlot = -1;
        }
        return true;
    }

    /** The player object becomes Actor.player; a new stage has no spawn pending. */
    void onActivate() {
        if (kind == PLAYER) {
            player = this;
            GameCanvas.pendingSlot = -1;
        }
    }

    /** Every actor but the player may be released. */
    boolean canRelease() {
        return this != player;
    }

    /** One frame of the actor's behaviour. Everything waits while a dialog or a scene runs. */
    void update() {
        tick++;
        if (GameCanvas.dialogOpen || GameCanvas.sceneRunning) {
            return;
        }
        if (kind == PLAYER) {
            updatePlayer();
        } else if (kind == EXIT) {
            if (Math.abs(player.posX - posX) < 24 << 8 && enemiesBeaten()) {
                GameCanvas.startWipe();
            }
        } else if (kind == POWER_UP) {
            if (Math.abs(player.posX - posX) < 20 << 8 && Math.abs(player.posY - posY) < 16 << 8) {
                pickUp();
            }
        } else if (kind == TRIGGER) {
            updateTrigger();
        } else {
            updateEnemy();
        }
    }

    /**
     * A step of a member of the running group: it moves from one frame of groupFrames to the
     * next, each frame 8 bytes: step (2), animation (1), x (2), y (2) and facing left (1).
     */
    void updateScripted() {
        byte[] frames = GameCanvas.groupFrames[GameCanvas.activeGroup][groupIndex];
        int k = 0;
        while (k + 8 < frames.length && GameCanvas.combine(frames[k + 8], frames[k + 9]) <= groupTick) {
            k += 8;
        }
        int x = GameCanvas.combine(frames[k + 3], frames[k + 4]);
        int y = GameCanvas.combine(frames[k + 5], frames[k + 6]);
        if (k + 8 < frames.length) {
            int from = GameCanvas.combine(frames[k], frames[k + 1]);
            int span = GameCanvas.combine(frames[k + 8], frames[k + 9]) - from;
            x += (GameCanvas.combine(frames[k + 11], frames[k + 12]) - x) * (groupTick - from) / span;
            y += (GameCanvas.combine(frames[k + 13], frames[k + 14]) - y) * (groupTick - from) / span;
        }
        posX = x << 8;
        posY = y << 8;
        animation = frames[k + 2];
        facingLeft = frames[k + 7] != 0;
        groupTick++;
        tick++;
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
     * Walks (arrows), strikes (fire), jumps (key '1') and lets the rage out (key '3') with full
     * energy; a hit stuns, then leaves the player safe for a while. Power-ups and the rage wear
     * off with their timers. At no health the game asks whether to continue.
     */
    private void updatePlayer() {
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        if (comboTimer > 0) {
            comboTimer--;
        }
        if (actionTimer > 0 && --actionTimer == 0) {
            powerUpActive = false;
            powerUpAttack = false;
            powerUpDefense = false;
            powerUpSpeed = false;
        }
        bonusFlash = actionTimer > POWER_UP_TIME - 24;
        if (rageTimer > 0) {
            rageTimer--;
            energy = Math.max(0, energy - FULL_ENERGY / RAGE_TIME);
        } else if (GameCanvas.isPressed(KEY_RAGE) && energy >= FULL_ENERGY) {
            rageTimer = RAGE_TIME;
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
        int step = (moveSpeed + 25) / 5 + (powerUpSpeed ? 3 : 0) << 8;
        int dx = GameCanvas.isHeld(4) ? -step : GameCanvas.isHeld(8) ? step : 0;
        // A fight area keeps the player inside the locked view.
        if (GameCanvas.lockX != 0 && posX + dx > GameCanvas.lockX - 16 << 8) {
            dx = 0;
        }
        int dy = GameCanvas.isHeld(1) ? -step / 2 : GameCanvas.isHeld(2) ? step / 2 : 0;
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        animation = dx != 0 || dy != 0 ? 1 : 0;
        move(dx, dy);
    }

    /**
     * Hits the enemies in reach in front of the player, twice as hard in a rage and half again
     * with the attack power-up. Hits within comboTimer of each other count a combo; from the
     * third on, each adds to comboBonus and shows the combo pop-up.
     */
    private void strike() {
        int damage = attackPower * (rageTimer > 0 ? 2 : 1) + (powerUpAttack ? attackPower / 2 : 0);
        boolean hit = false;
        for (int cur = GameCanvas.activeHead; cur >= 0; cur = GameCanvas.actorNext[cur]) {
            Actor enemy = GameCanvas.actors[cur];
            int dx = (enemy.posX - posX >> 8) * (facingLeft ? -1 : 1);
            if (enemy.kind >= GRUNT && enemy.kind <= BOSS && enemy.stateTemp != DOWN && dx >= -8
                    && dx <= 52 && Math.abs(enemy.posY - posY >> 8) <= 12) {
                enemy.hitBy(damage, facingLeft);
                hit = true;
            }
        }
        if (hit) {
            comboCount = comboTimer > 0 ? comboCount + 1 : 1;
            comboTimer = 24;
            if (comboCount >= 3) {
                comboBonus += comboCount;
                GameCanvas.flashA = true;
            }
        }
    }

    /** Heals the player, or raises a figure for a while, and is used up. */
    private void pickUp() {
        if (power == HEAL) {
            health = Math.min(maxHealth, health + maxHealth / 2);
            GameCanvas.flashB = true;
        } else {
            powerUpActive = true;
            powerUpAttack |= power == ATTACK;
            powerUpDefense |= power == DEFENSE;
            powerUpSpeed |= power == SPEED;
            actionTimer = POWER_UP_TIME;
        }
        useUp();
    }

    /**
     * When the player reaches it, a trigger opens its dialog or starts its scene, or, for a fight
     * area, locks the view and brings in the enemies waiting outside it one by one until they
     * are beaten.
     */
    private void updateTrigger() {
        int group;
        if (sheet == FIGHT && GameCanvas.lockX != 0) {
            if (GameCanvas.pendingSlot < 0) {
                GameCanvas.pendingSlot = nextSpawn(false);
            }
            if (nextSpawn(true) < 0) {
                GameCanvas.lockX = 0;
                useUp();
            }
        } else if (Math.abs(player.posX - posX) < 16 << 8) {
            if (sheet == DIALOG) {
                GameCanvas.dialogOpen = true;
                GameCanvas.dialogTextIndex = hp;
                GameCanvas.dialogPresses = power;
                useUp();
            } else if (sheet == SCENE && (group = GameCanvas.findObjectGroup(actorId)) >= 0) {
                // GameCanvas releases the trigger when its group ends.
                GameCanvas.objectFlags[actorId] |= 0x400;
                GameCanvas.activeGroup = group;
                GameCanvas.groupTrigger = actorId;
                GameCanvas.groupActor = this;
                GameCanvas.sceneRunning = true;
            } else if (sheet == FIGHT && nextSpawn(true) >= 0) {
                GameCanvas.lockX = (posX >> 8) + 120;
            } else {
                useUp();
            }
        }
    }

    /**
     * The first enemy of the stage that waits outside the view (objectFlags 4) and is not beaten;
     * unless active counts, only one not brought in yet. -1 when there is none.
     */
    private static int nextSpawn(boolean active) {
        for (int i = 0; i < GameCanvas.objectFlags.length; i++) {
            if ((GameCanvas.objectFlags[i] & 0x404) == 4 && (active || !isActive(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isActive(int id) {
        for (int cur = GameCanvas.activeHead; cur >= 0; cur = GameCanvas.actorNext[cur]) {
            if (GameCanvas.actors[cur].actorId == id) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the object out of the level from now on and frees its shell. */
    private void useUp() {
        GameCanvas.objectFlags[actorId] |= 0x400;
        GameCanvas.deactivateActor(slot);
        reset();
    }

    /** An enemy loses health and is knocked back, or goes down and counts as a kill. */
    private void hitBy(int damage, boolean toLeft) {
        energy = Math.min(energy + 50, FULL_ENERGY);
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
        health -= Math.max(1, damage - defensePower * (powerUpDefense ? 2 : 1) / 2);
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
                useUp();
            }
            return;
        }
        if (stateTemp == HURT) {
            move(facingLeft ? 2 << 8 : -2 << 8, 0);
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

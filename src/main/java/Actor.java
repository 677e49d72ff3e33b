import javax.microedition.lcdui.Graphics;

/**
 * A game object in one of GameCanvas's 30 shells.
 */
final class Actor {
    static Actor player;
    /** Scratch box x1, y1, x2, y2. */
    static short[] bounds = new short[4];
    static int health, maxHealth, energy;
    static int attackPower, defensePower, moveSpeed;
    static int healthPerLevel, statPerLevel;
    static int killCount, comboBonus, comboCount;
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

    void reset() {
    }

    boolean claim(int shell, int id) {
        slot = shell;
        actorId = id;
        return true;
    }

    void onActivate() {
    }

    boolean canRelease() {
        return true;
    }

    void update() {
    }

    void updateScripted() {
    }

    void draw(Graphics graphics) {
    }
}

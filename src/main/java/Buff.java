/**
 * A timed buff started by an item: extra damage on every hit while frames are left.
 */
public final class Buff {
    private final int damage;
    /**
     * Game.step counts this down once a frame and drops the buff when it reaches zero.
     */
    public int framesLeft;

    public Buff(int damage, int frames) {
        this.damage = damage;
        framesLeft = frames;
    }

    public int bonusDamage() {
        return damage;
    }
}

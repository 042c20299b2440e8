/**
 * An item's definition from items.bin. type: 0 consumable (stats[0] heals, stats[1] refills
 * energy, stats[2] is a buff's extra damage for stats[3] frames), 1 equipment for slot (stats:
 * attack, defense, health, energy, crit, dodge), 2 skill book that teaches state skill on key
 * slot, 3 goods (gold when spriteKind is 9).
 */
public final class ItemDef {
    /**
     * The shop passes this id to addItem and removeItem, while the list itself is indexed by array
     * slot.
     */
    public int id;
    public String name;
    public int spriteKind;
    public int type;
    public int slot;
    public int skill;
    public short[] stats = new short[6];
    /**
     * Items priced 0 or less never appear in the shop or the trade. A sale pays half the price.
     */
    public int price;
    public int maxCount;
}

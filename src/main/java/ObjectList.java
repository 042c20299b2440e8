/**
 * A growable list of objects in CLDC style, like Vector but with a public size field.
 */
public final class ObjectList {
    public int size;
    /**
     * Starts with 8 slots and doubles when full: the 9th add copies into 16 slots.
     */
    private Object[] items = new Object[8];

    public void add(Object item) {
        if (size == items.length) {
            Object[] larger = new Object[size * 2];
            System.arraycopy(items, 0, larger, 0, size);
            items = larger;
        }
        items[size++] = item;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            // References are dropped so the old items can be collected. The array keeps its size.
            items[i] = null;
        }
        size = 0;
    }

    /**
     * Compares by identity. Returns -1 when the item is not in the list.
     */
    public int indexOf(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int index) {
        // Only the array bounds are checked, so an index from size up to the capacity returns
        // null.
        return items[index];
    }

    public void copyInto(Object[] target) {
        // target must hold at least size entries.
        System.arraycopy(items, 0, target, 0, size);
    }
}

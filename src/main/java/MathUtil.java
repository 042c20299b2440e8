/**
 * Integer maths that CLDC lacks.
 */
public final class MathUtil {
    /**
     * Integer length of the vector (dx, dy): the integer square root of dx * dx + dy * dy.
     */
    public static int length(int dx, int dy) {
        int square = dx * dx + dy * dy;
        int root = 0;
        // Starts at the highest power of four that fits in an int.
        int bit = 1 << 30;
        // Brings bit down to the largest power of four not above square.
        while (bit > square) {
            bit >>= 2;
        }
        // digit-by-digit square root
        while (bit != 0) {
            if (square >= root + bit) {
                square -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        // The result is rounded down: length(1, 1) is 1.
        return root;
    }
}

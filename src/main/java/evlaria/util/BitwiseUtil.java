/*
 * Static helpers that set, clear and test flag bits in an int or long bitmask.
 */
package evlaria.util;

public class BitwiseUtil {

    public static int addActionParam(int bitwise, int updatedParam) {
        if (!wasAdded(bitwise, updatedParam)) {
            bitwise |= updatedParam;
        }

        return bitwise;
    }

    public static int removeActionParam(int bitwise, int updatedParam) {
        bitwise &= ~updatedParam;

        return bitwise;
    }

    /**
     * True only when every bit of updatedParam is set, e.g. 0b0110 & 0b0100 == 0b0100 gives true,
     * but 0b0010 & 0b0110 gives false.
     */
    public static boolean wasAdded(long bitwise, long updatedParam) {
        return (bitwise & updatedParam) == updatedParam;
    }

    public static boolean wasAddedAny (int bitwise) {

        int actionsMask = 0x111111;

        return (bitwise & actionsMask) != 0;
    }
}

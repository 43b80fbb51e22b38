/*
 * Merges flag arrays into one int with OR, and splits an int back into whichever of 2, 1, 4 and 8
 * it contains, in that fixed order.
 */
package app.core;

public final class BitFlags {

    private static int[] flagOrder = {2, 1, 4, 8};

    public static int combine(int[] flags) {
        if (flags == null) {
            return 0;
        }
        int combined = 0;
        for (int flag : flags) {
            combined |= flag;
        }
        return combined;
    }

    /**
     * Counts matches first to size the array, then fills it; value 7 yields {2, 1, 4}, and bits
     * outside the four flags are dropped.
     */
    static int[] split(int value) {
        int count = 0;
        int[] countOrder = flagOrder;
        for (int i3 = 0; i3 < 4; i3++) {
            int flag = countOrder[i3];
            count += (value & flag) == flag ? 1 : 0;
        }
        int[] result = new int[count];
        int resultIndex = 0;
        int[] fillOrder = flagOrder;
        for (int i6 = 0; i6 < 4; i6++) {
            int flag = fillOrder[i6];
            if ((value & flag) == flag) {
                result[resultIndex] = flag;
                resultIndex++;
            }
        }
        return result;
    }
}

package app.core;

public final class BitFlags {

    private static int[] flagOrder = {2, 1, 4, 8};

    /**
     * A null array gives 0. Repeated flags are harmless because they are OR-ed together.
     */
    public static int combine(int[] iArr) {
        if (iArr == null) {
            return 0;
        }
        int i = 0;
        for (int i2 : iArr) {
            i |= i2;
        }
        return i;
    }

    /**
     * Counts matches first so the array is sized exactly. Output follows flagOrder, not ascending
     * order, and other bits are dropped. For example, split(7) returns {2, 1, 4}.
     */
    static int[] split(int i) {
        int i2 = 0;
        int[] iArr = flagOrder;
        for (int i3 = 0; i3 < 4; i3++) {
            int i4 = iArr[i3];
            i2 += (i & i4) == i4 ? 1 : 0;
        }
        int[] iArr2 = new int[i2];
        int i5 = 0;
        int[] iArr3 = flagOrder;
        for (int i6 = 0; i6 < 4; i6++) {
            int i7 = iArr3[i6];
            if ((i & i7) == i7) {
                iArr2[i5] = i7;
                i5++;
            }
        }
        return iArr2;
    }
}

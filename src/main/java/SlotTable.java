public final class SlotTable {

    public static FillState[] slots = new FillState[3];
    public static byte[] flagBytes = new byte[105];

    public static void init() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new FillState();
        }
        for (int i = 0; i < 105; i++) {
            flagBytes[i] = 0;
        }

        slots[0].fillAlpha = 4;
    }

    /**
     * fillAlpha 4 on this slot blocks readiness, and so does a fillIndex slot not yet at 4;
     * otherwise ready only at 3.
     */
    public static boolean isReady(int n) {
        if (slots[n].fillAlpha == 4) {
            return false;
        }
        if (slots[n].fillIndex != -1 && slots[slots[n].fillIndex].fillAlpha != 4) {
            return false;
        }
        return slots[n].fillAlpha == 3;
    }
}

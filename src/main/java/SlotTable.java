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

        slots[0].status = 4;
    }

    /**
     * status 4 on this slot blocks readiness, and so does a requiredSlot entry not yet at 4;
     * otherwise ready only at 3.
     */
    public static boolean isReady(int n) {
        if (slots[n].status == 4) {
            return false;
        }
        if (slots[n].requiredSlot != -1 && slots[slots[n].requiredSlot].status != 4) {
            return false;
        }
        return slots[n].status == 3;
    }
}

/**
 * Holds constant lookup data in public static arrays and has no methods: four int tables, a sprite
 * index map with its size, sprite names, script kinds, and nested short and byte tables. The map
 * and the nested tables are filled in static initializer blocks, so they are complete before any
 * code can read them. Callers index the arrays directly and nothing here checks bounds, so an
 * index out of range throws ArrayIndexOutOfBoundsException. final fixes only each array reference;
 * the contents stay writable by any caller.
 */
public final class SpriteTables {
    /**
     * Unlike paletteB to paletteD, these four values are not interleaved with 1.
     */
    public static final int[] paletteA = new int[]{
            4639004, 29947, 9646076, 9646076
    };
    /**
     * Values sit at even indices, each followed by 1 at the next odd index; paletteC and paletteD
     * use the same layout, so a table of n values has 2n entries.
     */
    public static final int[] paletteB = new int[]{
            7634813, 1, 12304326, 1, 2505269, 1, 921623, 1, 2505269, 1
    };
    public static final int[] paletteC = new int[]{
            16735017, 1, 16767155, 1, 16751468, 1, 13306368, 1, 15732992, 1, 16723463, 1, 16736302, 1
    };
    public static final int[] paletteD = new int[]{
            7714559, 1, 1878783, 1, 10615551, 1, 5304063, 1, 30975, 1, 34815, 1, 5814783, 1
    };
    /**
     * Not final: it sizes spriteIndexMap only once, when the class initializes, so changing it
     * later does not resize the map.
     */
    public static byte spriteCount = 80;
    public static final short[] spriteIndexMap;

    static {
        // Index 0 is never assigned and keeps Java's default of 0; indices 1 to 10 map to
        // themselves, and from 11 the values climb with gaps, e.g. 10 maps to 10 but 11 to 16.
        spriteIndexMap = new short[spriteCount];
        spriteIndexMap[1] = 1;
        spriteIndexMap[2] = 2;
        spriteIndexMap[3] = 3;
        spriteIndexMap[4] = 4;
        spriteIndexMap[5] = 5;
        spriteIndexMap[6] = 6;
        spriteIndexMap[7] = 7;
        spriteIndexMap[8] = 8;
        spriteIndexMap[9] = 9;
        spriteIndexMap[10] = 10;
        spriteIndexMap[11] = 16;
        spriteIndexMap[12] = 17;
        spriteIndexMap[13] = 18;
        spriteIndexMap[14] = 19;
        spriteIndexMap[15] = 20;
        spriteIndexMap[16] = 21;
        spriteIndexMap[17] = 22;
        spriteIndexMap[18] = 23;
        spriteIndexMap[19] = 26;
        spriteIndexMap[20] = 27;
        spriteIndexMap[21] = 28;
        spriteIndexMap[22] = 29;
        spriteIndexMap[23] = 30;
        spriteIndexMap[24] = 31;
        spriteIndexMap[25] = 32;
        spriteIndexMap[26] = 33;
        spriteIndexMap[27] = 34;
        spriteIndexMap[28] = 36;
        spriteIndexMap[29] = 37;
        spriteIndexMap[30] = 38;
        spriteIndexMap[31] = 39;
        spriteIndexMap[32] = 40;
        spriteIndexMap[33] = 49;
        spriteIndexMap[34] = 50;
        spriteIndexMap[35] = 51;
        spriteIndexMap[36] = 52;
        spriteIndexMap[37] = 53;
        spriteIndexMap[38] = 54;
        spriteIndexMap[39] = 55;
        spriteIndexMap[40] = 56;
        spriteIndexMap[41] = 57;
        spriteIndexMap[42] = 58;
        spriteIndexMap[43] = 59;
        spriteIndexMap[44] = 61;
        spriteIndexMap[45] = 62;
        spriteIndexMap[46] = 63;
        spriteIndexMap[47] = 70;
        spriteIndexMap[48] = 71;
        spriteIndexMap[49] = 72;
        spriteIndexMap[50] = 73;
        spriteIndexMap[51] = 74;
        spriteIndexMap[52] = 75;
        spriteIndexMap[53] = 76;
        spriteIndexMap[54] = 77;
        spriteIndexMap[55] = 78;
        spriteIndexMap[56] = 79;
        spriteIndexMap[57] = 80;
        spriteIndexMap[58] = 81;
        spriteIndexMap[59] = 82;
        spriteIndexMap[60] = 83;
        spriteIndexMap[61] = 84;
        spriteIndexMap[62] = 85;
        spriteIndexMap[63] = 86;
        spriteIndexMap[64] = 87;
        spriteIndexMap[65] = 88;
        spriteIndexMap[66] = 89;
        spriteIndexMap[67] = 90;
        spriteIndexMap[68] = 91;
        spriteIndexMap[69] = 92;
        spriteIndexMap[70] = 93;
        spriteIndexMap[71] = 94;
        spriteIndexMap[72] = 95;
        spriteIndexMap[73] = 96;
        spriteIndexMap[74] = 97;
        spriteIndexMap[75] = 98;
        spriteIndexMap[76] = 99;
        spriteIndexMap[77] = 100;
        // The largest values, 160 and 161, exceed a byte's 127, which the short element type
        // holds.
        spriteIndexMap[78] = 160;
        spriteIndexMap[79] = 161;
    }

    /**
     * The hero names appear in the order 01, 03, 05, 02, 04, 06, so position in this array does
     * not follow the numeric suffix.
     */
    public static final String[] spriteNames = new String[]{
            "kj2_hero_01", "kj2_hero_03", "kj2_hero_05", "kj2_hero_02", "kj2_hero_04", "kj2_hero_06", "kj2_guai_01_a", "kj2_guai_02_a", "kj2_guai_03_a", "kj2_guai_04_a", "kj2_guai_05_a", "kj2_boss_amx_a", "kj2_boss_qsf_a", "kj2_boss_kfs_a", "kj2_boss_04", "kj2_boss_05_a", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "kj2_item_1", "kj2_item_2", "", "", "", "", "", "", "", "", "", "", "", "", "", "kj2_boss_04_a", "", "kj2_boss_kfs_b", "", "", "", "", "", "kj2_boss_05_b", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "kj2_texiao_gongji", "jl_lb"
    };
    /**
     * All six kinds are negative signed bytes.
     */
    public static final byte[] scriptKinds = new byte[]{
            -15, -13, -11, -16, -21, -19
    };
    public static final short[][] moveTable;

    static {
        // Seven rows of four slots; each slot holds -1 or a number, most of them row indices 0 to
        // 6, though row 2 slot 1 holds 43.
        moveTable = new short[7][];
        moveTable[0] = new short[]{1, 6, -1, -1};
        moveTable[1] = new short[]{2, 3, 0, -1};
        moveTable[2] = new short[]{-1, 43, 1, -1};
        moveTable[3] = new short[]{4, 5, 6, 1};
        moveTable[4] = new short[]{-1, -1, 3, 2};
        moveTable[5] = new short[]{4, -1, 6, 3};
        moveTable[6] = new short[]{5, -1, -1, 0};
    }

    public static final short[][] monsterStats;

    static {
        // Eight rows of eight shorts; the first value equals the row index, and every row has -20,
        // 100 and -1 in its fourth, seventh and eighth slots.
        monsterStats = new short[8][];
        monsterStats[0] = new short[]{0, 1, 2, -20, 70, 160, 100, -1};
        monsterStats[1] = new short[]{1, 9, 1, -20, 68, 86, 100, -1};
        monsterStats[2] = new short[]{2, 10, 4, -20, 62, 28, 100, -1};
        monsterStats[3] = new short[]{3, 10, 3, -20, 164, 100, 100, -1};
        monsterStats[4] = new short[]{4, 11, 2, -20, 204, 30, 100, -1};
        monsterStats[5] = new short[]{5, 10, 1, -20, 254, 107, 100, -1};
        monsterStats[6] = new short[]{6, 10, 3, -20, 246, 170, 100, -1};
        monsterStats[7] = new short[]{7, 4, 3, -20, 111, 193, 100, -1};
    }

    public static final byte[][] rowTable;

    static {
        // Eight rows of five bytes; across rows 0 to 6 the third value rises 5, 6, 8, 9, 10, 11,
        // 12 and the fourth 2 to 8, while row 7 is 4, 4, 4, 0, 0.
        rowTable = new byte[8][];
        rowTable[0] = new byte[]{4, 4, 5, 2, 2};
        rowTable[1] = new byte[]{5, 4, 6, 3, 2};
        rowTable[2] = new byte[]{5, 5, 8, 4, 2};
        rowTable[3] = new byte[]{5, 6, 9, 5, 3};
        rowTable[4] = new byte[]{6, 5, 10, 6, 3};
        rowTable[5] = new byte[]{6, 6, 11, 7, 3};
        rowTable[6] = new byte[]{7, 6, 12, 8, 4};
        rowTable[7] = new byte[]{4, 4, 4, 0, 0};
    }

    public static final byte[][][] animationTable;

    static {
        // 24 entries of three rows of five bytes; within an entry, rows 0 and 1 share their first
        // byte, row 1's second byte is 1, and the third byte never falls from row 0 to row 2, e.g.
        // entry 15 gives 30, 35, 40.
        animationTable = new byte[24][][];
        // Entries 0 to 20 run in groups of three whose row 0 second bytes are 5, 6, 7, and the
        // last byte of each row is 0, 50, 75 or 100.
        animationTable[0] = new byte[][]{new byte[]{6, 5, 3, 0, 0}, new byte[]{6, 1, 3, 0, 0}, new byte[]{8, 1, 4, 2, 100}};
        animationTable[1] = new byte[][]{new byte[]{6, 6, 4, 0, 0}, new byte[]{6, 1, 5, 1, 0}, new byte[]{8, 1, 6, 2, 100}};
        animationTable[2] = new byte[][]{new byte[]{6, 7, 4, 1, 0}, new byte[]{6, 1, 5, 1, 100}, new byte[]{8, 2, 6, 2, 100}};
        animationTable[3] = new byte[][]{new byte[]{7, 5, 6, 1, 100}, new byte[]{7, 1, 7, 1, 100}, new byte[]{10, 1, 8, 1, 100}};
        animationTable[4] = new byte[][]{new byte[]{7, 6, 7, 2, 100}, new byte[]{7, 1, 8, 2, 100}, new byte[]{10, 1, 9, 2, 100}};
        animationTable[5] = new byte[][]{new byte[]{7, 7, 8, 2, 100}, new byte[]{7, 1, 9, 2, 100}, new byte[]{10, 2, 10, 2, 100}};
        animationTable[6] = new byte[][]{new byte[]{8, 5, 10, 0, 100}, new byte[]{8, 1, 11, 0, 100}, new byte[]{17, 1, 12, 0, 100}};
        animationTable[7] = new byte[][]{new byte[]{8, 6, 12, 0, 100}, new byte[]{8, 1, 13, 0, 100}, new byte[]{17, 1, 14, 1, 100}};
        animationTable[8] = new byte[][]{new byte[]{8, 7, 13, 1, 100}, new byte[]{8, 1, 14, 1, 100}, new byte[]{17, 1, 15, 2, 100}};
        animationTable[9] = new byte[][]{new byte[]{7, 5, 16, 2, 50}, new byte[]{7, 1, 17, 0, 100}, new byte[]{16, 1, 18, 0, 100}};
        animationTable[10] = new byte[][]{new byte[]{7, 6, 18, 2, 75}, new byte[]{7, 1, 19, 1, 100}, new byte[]{16, 1, 20, 1, 100}};
        animationTable[11] = new byte[][]{new byte[]{7, 7, 20, 2, 100}, new byte[]{7, 1, 21, 2, 100}, new byte[]{16, 1, 22, 2, 100}};
        animationTable[12] = new byte[][]{new byte[]{9, 5, 23, 0, 100}, new byte[]{9, 1, 24, 2, 100}, new byte[]{18, 1, 25, 0, 100}};
        animationTable[13] = new byte[][]{new byte[]{9, 6, 24, 1, 100}, new byte[]{9, 1, 26, 2, 100}, new byte[]{18, 1, 28, 1, 100}};
        animationTable[14] = new byte[][]{new byte[]{9, 7, 26, 2, 100}, new byte[]{9, 1, 28, 2, 100}, new byte[]{18, 1, 30, 2, 100}};
        animationTable[15] = new byte[][]{new byte[]{10, 5, 30, 2, 100}, new byte[]{10, 1, 35, 2, 100}, new byte[]{19, 1, 40, 0, 100}};
        animationTable[16] = new byte[][]{new byte[]{10, 6, 32, 2, 100}, new byte[]{10, 1, 38, 2, 100}, new byte[]{19, 1, 42, 1, 100}};
        animationTable[17] = new byte[][]{new byte[]{10, 7, 35, 2, 100}, new byte[]{10, 1, 40, 2, 100}, new byte[]{19, 1, 45, 2, 100}};
        animationTable[18] = new byte[][]{new byte[]{10, 5, 40, 2, 100}, new byte[]{10, 1, 45, 2, 100}, new byte[]{20, 1, 50, 0, 100}};
        animationTable[19] = new byte[][]{new byte[]{10, 6, 45, 2, 100}, new byte[]{10, 1, 50, 2, 100}, new byte[]{20, 1, 55, 1, 100}};
        animationTable[20] = new byte[][]{new byte[]{10, 7, 50, 2, 100}, new byte[]{10, 1, 55, 2, 100}, new byte[]{20, 1, 60, 2, 100}};
        // Entries 21 to 23 are identical, with every second and third byte 1 and last two bytes 0.
        animationTable[21] = new byte[][]{new byte[]{6, 1, 1, 0, 0}, new byte[]{6, 1, 1, 0, 0}, new byte[]{19, 1, 1, 0, 0}};
        animationTable[22] = new byte[][]{new byte[]{6, 1, 1, 0, 0}, new byte[]{6, 1, 1, 0, 0}, new byte[]{19, 1, 1, 0, 0}};
        animationTable[23] = new byte[][]{new byte[]{6, 1, 1, 0, 0}, new byte[]{6, 1, 1, 0, 0}, new byte[]{19, 1, 1, 0, 0}};
    }
}

/*
 * Parses one binary animation description from the stream of an AnimLoader into parallel arrays
 * that other code fetches through static accessors taking the reader as argument. The stream is
 * consumed strictly in order: the image-name table, each name resolved to a slot through
 * ImageCache.retainImageSlot with the reader's variant, then the parts, then the groups with their
 * layers and sub-entries, then the rect groups with their point lists. Every section opens with
 * its own count, so the bytes must follow this exact layout. read has to run before the accessors
 * return anything but null.
 */
import java.io.IOException;

/**
 * Instances come from the three-argument constructor and are then filled by the static read
 * method; the table fields are written only by read.
 */
final class AnimationDataReader {
    /**
     * Kept as a short so the unsigned part count fits.
     */
    private short partCount;
    private byte[] subCounts;
    private byte[] groupFlags;
    /**
     * Per group, one row for each of subCounts[group] sub-entries; the four rows share indices.
     */
    private byte[][] subA;
    private byte[][] subB;
    private byte[][] subC;
    private byte[][] subD;
    /**
     * Per group; the matching rows of layerA to layerE stay null when this count is 0 or less.
     */
    private byte[] layerCounts;
    private byte[][] layerA;
    private byte[][] layerB;
    private byte[][] layerC;
    private short[][] layerD;
    private short[][] layerE;
    /**
     * One value per rect group; rectCounts[group] is the length of that group's pointsX and
     * pointsY rows.
     */
    private short[] rectX;
    private short[] rectCounts;
    private short[][] pointsX;
    private short[][] pointsY;
    /**
     * Slot numbers from ImageCache.retainImageSlot, one per image entry, in stream order.
     */
    private int[] intTable;
    /**
     * partKinds, partIndex and partA to partC are parallel arrays indexed by part.
     */
    private short[] partIndex;
    private byte[] partKinds;
    private short[] partA;
    private short[] partB;
    private short[] partC;
    private short groupCount;
    private byte[] groupTypes;
    /**
     * Signed: a stored count above 127 reads as negative, and the table allocation then throws
     * NegativeArraySizeException.
     */
    private byte entryCount;
    /**
     * An int, but filled from one signed byte, so it never exceeds 127.
     */
    private int rectGroupCount;

    private AnimLoader source;
    /**
     * Passed with every image name to ImageCache.retainImageSlot.
     */
    private int variant;

    private AnimationDataReader(AnimLoader source, int variant) {
        this.source = source;
        this.variant = variant;
    }

    /**
     * Delegates to the private constructor; the tables stay null until read is called on the new
     * instance.
     */
    AnimationDataReader(AnimLoader source, int variant, byte unused) {
        this(source, variant);
    }

    /**
     * Each accessor hands out the reader's own array, not a copy, so a caller's writes are seen by
     * every other caller of the same reader.
     */
    static byte getEntryCount(AnimationDataReader reader){
        return reader.entryCount;
    }
    static int[] getIntTable(AnimationDataReader reader){
        return reader.intTable;
    }
    static short[] getRectX(AnimationDataReader reader){
        return reader.rectX;
    }
    static int getRectGroupCount(AnimationDataReader reader){
        return reader.rectGroupCount;
    }
    static short[] getRectCounts(AnimationDataReader reader){
        return reader.rectCounts;
    }
    static byte[] getLayerCounts(AnimationDataReader reader){
        return reader.layerCounts;
    }
    static short[][] getPointsY(AnimationDataReader reader){
        return reader.pointsY;
    }
    static byte[][] getLayerA(AnimationDataReader reader){
        return reader.layerA;
    }
    static byte[][] getLayerB(AnimationDataReader reader){
        return reader.layerB;
    }
    static byte[] getGroupTypes(AnimationDataReader reader){
        return reader.groupTypes;
    }
    static short[][] getLayerD(AnimationDataReader reader){
        return reader.layerD;
    }
    static byte[][] getLayerC(AnimationDataReader reader){
        return reader.layerC;
    }
    static short[][] getLayerE(AnimationDataReader reader){
        return reader.layerE;
    }
    static short[][] getPointsX(AnimationDataReader reader){
        return reader.pointsX;
    }
    static byte[] getSubCounts(AnimationDataReader reader){
        return reader.subCounts;
    }
    static byte[][] getSubA(AnimationDataReader reader){
        return reader.subA;
    }
    static byte[] getPartKinds(AnimationDataReader reader){
        return reader.partKinds;
    }
    static byte[][] getSubB(AnimationDataReader reader){
        return reader.subB;
    }
    static byte[] getGroupFlags(AnimationDataReader reader){
        return reader.groupFlags;
    }
    static byte[][] getSubC(AnimationDataReader reader){
        return reader.subC;
    }
    static byte[][] getSubD(AnimationDataReader reader){
        return reader.subD;
    }
    static short[] getPartB(AnimationDataReader reader){
        return reader.partB;
    }
    static short[] getPartC(AnimationDataReader reader){
        return reader.partC;
    }
    static short[] getPartIndex(AnimationDataReader reader){
        return reader.partIndex;
    }
    static short[] getPartA(AnimationDataReader reader){
        return reader.partA;
    }

    // Reads the image table, parts, groups and point lists from the source stream in that order.
    static void read(AnimationDataReader reader) throws IOException {
        reader.entryCount = AnimLoader.getStream(reader.source).readByte();
        reader.intTable = new int[reader.entryCount];
        for (int i = 0; i < reader.entryCount; i++) {
            // The stored short is the name length plus 3: a stored 10 reads a name of 10 - 3
            // = 7 bytes. The short is read as an argument, before readText runs.
            reader.intTable[i] = ImageCache.retainImageSlot(
                    AnimLoader.readText(reader.source, AnimLoader.getStream(reader.source).readShort() - 3),
                    reader.variant);
        }

        // Unsigned, so a stored 200 gives 200 parts rather than -56.
        reader.partCount = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
        reader.partKinds = new byte[reader.partCount];
        reader.partIndex = new short[reader.partCount];
        reader.partA = new short[reader.partCount];
        reader.partB = new short[reader.partCount];
        reader.partC = new short[reader.partCount];
        // Each part takes five bytes: a signed kind, then four unsigned values widened to short.
        for (int i = 0; i < reader.partCount; i++) {
            reader.partKinds[i] = AnimLoader.getStream(reader.source).readByte();
            reader.partIndex[i] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
            reader.partA[i] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
            reader.partB[i] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
            reader.partC[i] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
        }

        // A signed short sizes every per-group array below; the loop reads one group's layers and
        // then its sub-entries before moving to the next group.
        reader.groupCount = AnimLoader.getStream(reader.source).readShort();
        reader.groupTypes = new byte[reader.groupCount];
        reader.groupFlags = new byte[reader.groupCount];
        reader.layerCounts = new byte[reader.groupCount];
        reader.layerA = new byte[reader.groupCount][];
        reader.layerB = new byte[reader.groupCount][];
        reader.layerC = new byte[reader.groupCount][];
        reader.layerD = new short[reader.groupCount][];
        reader.layerE = new short[reader.groupCount][];
        reader.subCounts = new byte[reader.groupCount];
        reader.subA = new byte[reader.groupCount][];
        reader.subB = new byte[reader.groupCount][];
        reader.subC = new byte[reader.groupCount][];
        reader.subD = new byte[reader.groupCount][];
        for (int i = 0; i < reader.groupCount; i++) {
            reader.groupTypes[i] = AnimLoader.getStream(reader.source).readByte();
            reader.groupFlags[i] = AnimLoader.getStream(reader.source).readByte();
            reader.layerCounts[i] = AnimLoader.getStream(reader.source).readByte();
            // A count of 0 or less reads no layer bytes and leaves the group's layer rows null, so
            // callers must check layerCounts before indexing them.
            if (reader.layerCounts[i] > 0) {
                reader.layerA[i] = new byte[reader.layerCounts[i]];
                reader.layerB[i] = new byte[reader.layerCounts[i]];
                reader.layerC[i] = new byte[reader.layerCounts[i]];
                reader.layerD[i] = new short[reader.layerCounts[i]];
                reader.layerE[i] = new short[reader.layerCounts[i]];
                // Each layer is five bytes: three signed, then two unsigned widened to short, so a
                // stored 0xFF becomes 255 in layerD but -1 in layerA.
                for (int j = 0; j < reader.layerCounts[i]; j++) {
                    reader.layerA[i][j] = AnimLoader.getStream(reader.source).readByte();
                    reader.layerB[i][j] = AnimLoader.getStream(reader.source).readByte();
                    reader.layerC[i][j] = AnimLoader.getStream(reader.source).readByte();
                    reader.layerD[i][j] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
                    reader.layerE[i][j] = (short) AnimLoader.getStream(reader.source).readUnsignedByte();
                }
            }

            // Sub rows are allocated even for a count of 0, giving empty arrays; a negative count
            // throws NegativeArraySizeException here.
            reader.subCounts[i] = AnimLoader.getStream(reader.source).readByte();
            reader.subA[i] = new byte[reader.subCounts[i]];
            reader.subB[i] = new byte[reader.subCounts[i]];
            reader.subC[i] = new byte[reader.subCounts[i]];
            reader.subD[i] = new byte[reader.subCounts[i]];
            // Four signed bytes per sub-entry, kept signed.
            for (int j = 0; j < reader.subCounts[i]; j++) {
                reader.subA[i][j] = AnimLoader.getStream(reader.source).readByte();
                reader.subB[i][j] = AnimLoader.getStream(reader.source).readByte();
                reader.subC[i][j] = AnimLoader.getStream(reader.source).readByte();
                reader.subD[i][j] = AnimLoader.getStream(reader.source).readByte();
            }
        }

        // The rect groups come last in the stream; nothing is read after their point lists.
        reader.rectGroupCount = AnimLoader.getStream(reader.source).readByte();
        reader.rectX = new short[reader.rectGroupCount];
        reader.rectCounts = new short[reader.rectGroupCount];
        reader.pointsX = new short[reader.rectGroupCount][];
        reader.pointsY = new short[reader.rectGroupCount][];
        for (int i = 0; i < reader.rectGroupCount; i++) {
            // A rect group is a short, a point count, then that many x,y pairs of two-byte shorts:
            // a count of 3 consumes 2 + 2 + 3 * 4 = 16 bytes.
            reader.rectX[i] = AnimLoader.getStream(reader.source).readShort();
            reader.rectCounts[i] = AnimLoader.getStream(reader.source).readShort();
            reader.pointsX[i] = new short[reader.rectCounts[i]];
            reader.pointsY[i] = new short[reader.rectCounts[i]];
            for (int j = 0; j < reader.rectCounts[i]; j++) {
                reader.pointsX[i][j] = AnimLoader.getStream(reader.source).readShort();
                reader.pointsY[i][j] = AnimLoader.getStream(reader.source).readShort();
            }
        }
    }
}

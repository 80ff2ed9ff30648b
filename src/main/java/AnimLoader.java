/*
 * Loads animation files per type code into AnimationDataReader objects, then draws or queries
 * their frames. load takes a list of type codes and releases the images of types no longer listed.
 * It reuses readers whose type stays, and for every other type opens its .anj file, checks the
 * header and calls AnimationDataReader.read; the static getStream and readText expose the stream,
 * which is open only while that read runs. The other methods take a slot from indexOfType, an
 * action from indexOfAction and a frame number, and need load to have run first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class AnimLoader {
    /**
     * prevTypeCount, prevTypes, prevIds and prevResources hold the previous load's lists only
     * while load runs; load clears them before returning.
     */
    private int prevTypeCount;
    /**
     * Scratch values of drawAction, kept in fields and overwritten for each part drawn.
     */
    private int partX;
    private int partCount;
    private int partY;
    private int frameIndex;
    private int partIndex;
    private String typeName;
    private short[] prevTypes;
    private AnimationDataReader[] resources;
    private int[] prevIds;
    private AnimationDataReader[] prevResources;
    private int sprite;
    private String readString;
    /**
     * Filled with -1 by load and not changed in this class; each entry is passed to the reader's
     * constructor.
     */
    private int[] resourceIds;
    private int typeCount;
    private short[] types;
    /**
     * Non-null only between opening and closing one .anj file inside load.
     */
    private DataInputStream stream;
    
    static DataInputStream getStream(final AnimLoader animLoader) {
        return animLoader.stream;
    }
    
    /**
     * Reads exactly n bytes one readByte at a time, so a file that ends early throws EOFException;
     * the bytes are decoded with the platform default charset and also kept in readString.
     */
    static String readText(final AnimLoader animLoader, final int n) throws IOException {
        final byte[] array = new byte[n];
        for (int i = 0; i < n; ++i) {
            array[i] = animLoader.stream.readByte();
        }
        return animLoader.readString = new String(array, 0, n);
    }
    
    /**
     * Linear search of SpriteTables.spriteIndexMap; returns -1 when the key is absent. It must not be
     * empty, since index 0 is read before any length check.
     */
    private static int typeIndexOf(final short n) {
    	int result = 0;
    	do {
    		if(n == SpriteTables.spriteIndexMap[result]) return result;
    		else if(SpriteTables.spriteIndexMap.length == ++result) {
    			System.out.println(new StringBuffer("Type Key Error:").append(n).append(" doesn't exit in type table.").toString());
    			return -1;
    		}
    	} while(true);
    }
    
    /**
     * Only the first c entries of file are used. Example: with types {3,5} loaded and file {5,7},
     * c 2, type 3's images are released, the reader for 5 is kept, and only 7's file is read.
     */
    public final void load(int c, final short[] file) {
        if (this.resources != null) {
            for (int i = this.typeCount - 1; i >= 0; --i) {
                int loaded = 0;
                for (int j = c - 1; j >= 0; --j) {
                    if (this.types[i] == file[j]) {
                        loaded = 1;
                        break;
                    }
                }
                // Images of types still listed are left alone, since their readers are reused
                // below.
                if (loaded == 0) {
                    for (int j = AnimationDataReader.getEntryCount(this.resources[i]) - 1; j >= 0; --j) {
                    	ImageCache.releaseImage(AnimationDataReader.getIntTable(this.resources[i])[j]);
                    	AnimationDataReader.getIntTable(this.resources[i])[j] = -1;
                    }
                }
            }
        }
        // On the first call resources is null, so prevTypeCount stays 0 and the reuse pass below
        // never reads the null prevTypes.
        if (this.resources != null) {
            this.prevTypeCount = this.typeCount;
            this.prevTypes = this.types;
            this.prevIds = this.resourceIds;
            this.prevResources = this.resources;
            this.types = null;
            this.resources = null;
            this.resourceIds = null;
            this.typeCount = 0;
        }
        // A c of 0 gives empty tables and loads nothing.
        this.typeCount = c;
        this.types = new short[c];
        this.resourceIds = new int[c];
        this.resources = new AnimationDataReader[c];
        for (int i = c - 1; i >= 0; --i) {
            this.types[i] = file[i];
            this.resourceIds[i] = -1;
        }
        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");
        // Reuse resources that were already loaded for the same type and id
        for (int i = 0; i < this.typeCount; ++i) {
            for (int j = 0; j < this.prevTypeCount; ++j) {
                if (this.types[i] == this.prevTypes[j]) {
                    // resourceIds holds only -1 on both sides, so this test passes whenever the
                    // type codes match.
                    if (this.resourceIds[i] == this.prevIds[j]) {
                        this.resources[i] = this.prevResources[j];
                        break;
                    }
                }
            }
        }
        this.prevResources = null;
        for (int i = 0; i < this.typeCount; ++i) {
            // Only slots left empty by the reuse pass are read from a file.
            if (this.resources[i] == null) {
                // The reader gets this loader, which it can pass to getStream and readText.
                this.resources[i] = new AnimationDataReader(this, this.resourceIds[i], (byte) 0);
                this.typeName = SpriteTables.spriteNames[typeIndexOf(this.types[i])];
                System.out.println(new StringBuffer(String.valueOf(typeIndexOf(this.types[i]))).append(",").append(this.typeName).toString());
                
                try {
                	// The stream comes from MIDPHelper.l, given the sprite name plus .anj.
                	InputStream is = MIDPHelper.l(String.valueOf(this.typeName) + ".anj");
                	this.stream = new DataInputStream(is);
                }
                catch (Exception ex2) {
                    System.out.println(String.valueOf(this.typeName) + ".anj not exist!");
                    this.resources[i] = null;
                }
                // File header must carry the expected format version; a missing file fails here
                // and in read, and the next type is loaded.
                try {
                    // On a version mismatch the file is closed and the loop stops, so no later
                    // type in the list is loaded.
                    if (this.stream.readInt() != 1634349568) {
                        System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                        this.stream.close();
                        this.stream = null;
                        break;
                    }
                }
                catch (Exception ex4) {}
                if (this.resources[i] != null) {
                    try {
                        AnimationDataReader.read(this.resources[i]);
                    }
                    catch (Exception ex5) {}
                }
                // Closing after each type leaves stream null for the next one; when no file
                // opened, close throws on the null stream and that exception is ignored.
                try {
                    this.stream.close();
                    this.stream = null;
                }
                catch (Exception ex6) {}
            }
        }
        this.prevTypeCount = 0;
        this.prevTypes = null;
        this.prevIds = null;
        this.prevResources = null;
    }
    
    /**
     * n and partY are the screen origin, n2 a slot from indexOfType, n3 an action index from
     * indexOfAction and textureId the frame within that action; a frame number at or past
     * getFrameCount is logged and frame 0 is drawn.
     */
    public final void drawAction(final javax.microedition.lcdui.Graphics tileCanvas, int n, int partY, final int n2, int n3, int textureId) {
        if (textureId >= AnimationDataReader.getRectCounts(this.resources[n2])[n3]) {
            System.out.println("Action Frame Overflow:");
            System.out.println(new StringBuffer("type: ").append(SpriteTables.spriteNames[typeIndexOf(this.types[n2])]).toString());
            System.out.println(new StringBuffer("action: ").append(AnimationDataReader.getRectX(this.resources[n2])[n3]).toString());
            System.out.println(new StringBuffer("frame state: ").append(textureId + 1).append("/").append(AnimationDataReader.getRectCounts(this.resources[n2])[n3]).toString());
            textureId = 0;
        }
        // getPointsY maps action and frame to a frame record, whose part count and x and y offsets
        // come from getSubCounts, getGroupTypes and getGroupFlags.
        this.frameIndex = AnimationDataReader.getPointsY(this.resources[n2])[n3][textureId];
        this.partCount = AnimationDataReader.getSubCounts(this.resources[n2])[this.frameIndex];
        int i = 0;
        while (i < this.partCount) {
            this.partIndex = AnimationDataReader.getSubA(this.resources[n2])[this.frameIndex][i];
            // Stored as a signed byte; map back to 0..255
            if (this.partIndex < 0) {
                this.partIndex += 256;
            }
            
            // The part's kind selects an image id in the reader's int table, the same ids that
            // load and release hand back to ImageCache.
            this.sprite = AnimationDataReader.getIntTable(this.resources[n2])[AnimationDataReader.getPartKinds(this.resources[n2])[this.partIndex]];
            // Screen position is frame offset plus origin plus part offset; for example frame x 5,
            // origin 100 and part x -8 give 97.
            this.partX = AnimationDataReader.getGroupTypes(this.resources[n2])[this.frameIndex] + n + AnimationDataReader.getSubB(this.resources[n2])[this.frameIndex][i];
            this.partY = AnimationDataReader.getGroupFlags(this.resources[n2])[this.frameIndex] + partY + AnimationDataReader.getSubC(this.resources[n2])[this.frameIndex][i];
            // n3 is reused as the drawRegion transform: a set high nibble of the flag byte gives 2
            // (TRANS_MIRROR) and a set low nibble adds 1, so 0x01 gives 1 (TRANS_MIRROR_ROT180, a
            // vertical flip) and 0x11 gives 3 (TRANS_ROT180).
            n3 = 0;
            if ((AnimationDataReader.getSubD(this.resources[n2])[this.frameIndex][i] & 0xF0) != 0x0) {
                n3 = 2;
            }
            if ((AnimationDataReader.getSubD(this.resources[n2])[this.frameIndex][i] & 0xF) != 0x0) {
                n3 |= 0x1;
            }
            // Parts whose image is not in ImageCache.images are skipped.
            if(ImageCache.images[sprite] != null) {
            	tileCanvas.setClip(this.partX, this.partY, AnimationDataReader.getPartB(this.resources[n2])[this.partIndex], AnimationDataReader.getPartC(this.resources[n2])[this.partIndex]);
            	// The source rectangle in the image is getPartIndex, getPartA, getPartB, getPartC;
            	// anchor 20 is TOP|LEFT, so partX and partY mark the top-left corner, matching the
            	// clip set above.
            	tileCanvas.drawRegion(ImageCache.images[sprite], AnimationDataReader.getPartIndex(this.resources[n2])[this.partIndex], AnimationDataReader.getPartA(this.resources[n2])[this.partIndex], AnimationDataReader.getPartB(this.resources[n2])[this.partIndex], AnimationDataReader.getPartC(this.resources[n2])[this.partIndex], n3, this.partX, this.partY, 20);
            }
            ++i;
        }
    }
    
    /**
     * Returns the frame before the first entry of getPointsX[index] that is greater than index2.
     * Example: entries {0,4,9} and index2 5 stop at 9 and give 1; an index2 below 0 gives -1, and
     * 9 or more gives 2.
     */
    public final short findFrameIndex(final int n, final int index, final int index2) {
        short n2 = 0;
        int n3;
        for (n3 = 0; n3 < AnimationDataReader.getRectCounts(this.resources[n])[index]; ++n3, n3 = (short) n3) {
            if (index2 < AnimationDataReader.getPointsX(this.resources[n])[index][n3]) {
                n2 = (short)(n3 - 1);
                return n2;
            }
        }
        n2 = (short)(n3 - 1);
        return n2;
    }
    
    /**
     * Maps a type code to the slot the other methods take, or -1 with a log line; like typeIndexOf
     * it reads slot 0 before checking typeCount, so at least one type must be loaded.
     */
    public final int indexOfType(final short n) {
        int result = 0;
        final short[] array = types;
        do {
        	if(array[result] == n) {
        		return result;
        	} else if(typeCount == ++result) {
    			System.out.println(new StringBuffer("Resource Type ").append(n).append(" haven't load.").toString());
    			return -1;
            }
        } while(true);
    }
    
    /**
     * Looks up n4 among the layer codes of the frame chosen by action n2 and frame n3, returning
     * its position, which is the n4 that getPartX, getPartY, getPartSpriteId and
     * getPartSpriteFlags take, or -1 when the frame has no layers or no match.
     */
    public final int findPartIndex(final int n, final int n2, final int n3, final int n4) {
        if (AnimationDataReader.getLayerCounts(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]] == 0) {
            return -1;
        }
        int result = 0;
        do {
            if(n4 == AnimationDataReader.getLayerA(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][result]) {
                return result;
            }
        } while (++result != AnimationDataReader.getLayerCounts(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]]);
        return -1;
    }
    
    /**
     * Layer x plus frame x offset, minus half of the value getPartSpriteId returns; the shift
     * rounds down, so 10 + 3 - (7 >> 1) gives 10.
     */
    public final int getPartX(final int n, final int n2, final int n3, final int n4) {
        return AnimationDataReader.getLayerB(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4] + AnimationDataReader.getGroupTypes(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]] - (AnimationDataReader.getLayerD(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4] >> 1);
    }
    
    /**
     * Same as getPartX, using the layer y, the frame y offset and half of the value
     * getPartSpriteFlags returns.
     */
    public final int getPartY(final int n, final int n2, final int n3, final int n4) {
        return AnimationDataReader.getLayerC(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4] + AnimationDataReader.getGroupFlags(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]] - (AnimationDataReader.getLayerE(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4] >> 1);
    }
    
    public final short getPartSpriteId(final int n, final int n2, final int n3, final int n4) {
        return AnimationDataReader.getLayerD(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4];
    }
    
    public final short getPartSpriteFlags(final int n, final int n2, final int n3, final int n4) {
        return AnimationDataReader.getLayerE(this.resources[n])[AnimationDataReader.getPointsY(this.resources[n])[n2][n3]][n4];
    }
    
    /**
     * When the action code is absent it logs and returns 0, so callers get the first action
     * instead of -1.
     */
    public final int indexOfAction(final int n, final int index) {
        int result = 0;
        int n2 = result;
    	do {
            if(index == AnimationDataReader.getRectX(this.resources[n])[n2]) {
                return n2;
            }
            else if(++n2 == AnimationDataReader.getRectGroupCount(this.resources[n])) {
    			System.out.println(new StringBuffer("Action ").append(index).append(" not found in ").append(SpriteTables.spriteNames[typeIndexOf(this.types[n])]).toString());
                return result;
            }
        } while(true);
    }
    
    /**
     * This is the bound that drawAction checks the frame number against.
     */
    public final int getFrameCount(final int n, final int n2) {
        return AnimationDataReader.getRectCounts(this.resources[n])[n2];
    }
    
    /**
     * Afterwards the slot tables are null, so load skips its release pass on the next call, and
     * the drawing and query methods need a new load first.
     */
    public final void release() {
        for (int i = this.typeCount - 1; i >= 0; --i) {
            for (int j = AnimationDataReader.getEntryCount(this.resources[i]) - 1; j >= 0; --j) {
            	ImageCache.releaseImage(AnimationDataReader.getIntTable(this.resources[i])[j]);
            	AnimationDataReader.getIntTable(this.resources[i])[j] = -1;
            }
        }
        ImageCache.compact();
        this.resources = null;
        this.types = null;
        this.resourceIds = null;
        System.gc();
    }
}

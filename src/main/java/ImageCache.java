/*
 * Keeps a fixed table of image slots, each with a name, a palette key, a reference count and a
 * decoded Image, so repeated requests for the same name and key share one slot. retainImageSlot
 * and the release methods only change counts and move slots between a load queue and an unload
 * queue; they read no files. loadImage, reloadAt or reloadAll later call loadResource, which
 * rebuilds PNG bytes from a .rsp file, can swap in a palette, and creates the Image. Queued
 * unloads keep their Image until compact clears them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.enhance.MIDPHelper;

public final class ImageCache {
    private static int readPos;
    private static InputStream rspStream;
    private static InputStream palStream;

    /**
     * Holds the rebuilt image bytes; the first 16 positions are left for pngHeader.
     */
    private static byte[] fileBuffer;
    /**
     * Counts named slots, including those queued for unload until compact; the slot scans stop
     * after passing this many.
     */
    private static int loadedCount;
    public static Image[] images; // 存放完整数据的图片
    private static String[] imageNames; // 图片名
    private static int[] imageKeys; // 共享图片的KEY
    private static byte[] refCounts; // 图片的引用次数（如果引用次数大于1，则为共享图片）

    public static int loadListSize; // 等待加载的图片计数
    private static int[] loadList; // 将loadListSize个需要加载的图片列表
    private static int[] unloadList; // 将unloadListSize个需要释放的图片列表
    private static int unloadListSize; // 已加载、但暂未使用的图片计数
    /**
     * Length of the rebuilt image: the header's payload length plus 16.
     */
    private static int dataLength;

    private static int capacity;

    /**
     * Drops the slot arrays and buffer but not the queues; a new ImageCache must be built before
     * slots are used again.
     */
    public static void reset() {
        readPos = dataLength = 0;
        fileBuffer = null;
        images = null;
        imageNames = null;
        imageKeys = null;
        refCounts = null;
    }
    
    /**
     * Reads four bytes at readPos as a little-endian int; adding 256 and masking with 255 makes
     * each signed byte 0..255.
     */
    private static int readInt() {
        int i = fileBuffer[readPos++] + 256 & 255;
        i += (fileBuffer[readPos++] + 256 & 255) << 8;
        i += (fileBuffer[readPos++] + 256 & 255) << 16;
        i += (fileBuffer[readPos++] + 256 & 255) << 24;
        return i;
    }

    /**
     * The tables are static but allocated here, so an instance must exist before any static method
     * runs, and building another discards every slot and queue.
     */
    public ImageCache() {
        readPos = 0;
        capacity = 150;
        loadedCount = 0;
        images = new Image[capacity];
        imageNames = new String[capacity];
        imageKeys = new int[capacity];
        refCounts = new byte[capacity];
        for (int i = capacity - 1; i >= 0; i--) {
            refCounts[i] = 0;
        }
        loadListSize = 0;
        loadList = new int[10];
        unloadListSize = 0;
        unloadList = new int[10];
    }

    /**
     * Uses key -1, which loadResource treats as no palette.
     */
    public static int retainImage(String name) {
        return retainImageSlot(name, -1);
    }

    /**
     * Returns the slot for a name (extension stripped) and key, or -1 when full. i walks slot
     * indexes while j counts named slots that did not match, so the scan stops after loadedCount
     * named slots; freeIndex keeps the first empty slot passed.
     */
    public static int retainImageSlot(String name, int key) {
        int i = name.indexOf(".");
        int freeIndex = -1;

        if (i >= 0) {
            name = name.substring(0, i);
        }
        
        i = 0;
        int j = 0;
        for (; j < loadedCount;) {
            if (imageNames[i] == null) { // skip free slot
                if (freeIndex == -1) { // record the first free slot
                    freeIndex = i;
                }
            } else if (name.equals(imageNames[i]) && key == imageKeys[i]) {
                break;
            } else { // Ignore free slot behind last loaded image.
                j++;
            }
            i++;
            if (i == capacity) {
                break;
            }
        }
        
        // All slots were scanned without a match, so only a hole passed earlier can take the
        // entry.
        if (i == capacity) { // No available slot
            if (freeIndex != -1) { // Use the first free slot.
                imageNames[freeIndex] =  name;
                imageKeys[freeIndex] = key;
                refCounts[freeIndex] = 1;
                loadedCount++;
                markLoaded(freeIndex);
                i = freeIndex;
            } else {
                System.out.println("Error: Image buffer overflow.");
                return -1;
            }
        } else if (j == loadedCount) {
            if (freeIndex != -1) {
                imageNames[freeIndex] =  name;
                imageKeys[freeIndex] = key;
                refCounts[freeIndex] = 1;
                markLoaded(freeIndex);
                loadedCount++;
                i = freeIndex;
            } else {
                imageNames[j] =  name;
                imageKeys[j] = key;
                refCounts[j] = 1;
                markLoaded(j);
                loadedCount++;
                i = j;
            }
        } else {
            // A match with count 0 is still in the unload queue with its Image; markLoaded just
            // takes it off, so nothing is reloaded.
            if (refCounts[i] == 0) {
                markLoaded(i);
            }
            refCounts[i]++;
        }
        return i;
    }

    /**
     * Frees each queued slot's Image and name and zeroes its count so a later retain can reclaim
     * it.
     */
    public static void compact() {
        for (int i = unloadListSize - 1; i >= 0; i--) {
            loadedCount--;
            images[unloadList[i]] = null;
            imageNames[unloadList[i]] = null;
            refCounts[unloadList[i]] = 0;
        }
        unloadListSize = 0;
    }

    private static byte[] pngHeader = new byte[] {
        (byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
        0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52
    };
    
    /**
     * Returns null if the .rsp stream is missing, the version int differs or a read fails. The
     * file has an 8-byte header, the version int then the payload length; the payload goes into
     * fileBuffer from offset 16.
     */
    private Image loadResource(String imageName, int key) throws IOException {
        Image image = null;
        int i = imageName.indexOf(".");
        if (i >= 0) {
            imageName = imageName.substring(0, i);
        }

        try {
            rspStream = openStream(imageName + ".rsp");
            if (rspStream == null) {
                System.out.println(imageName + ".rsp not exist!");
                return image;
            }
            fileBuffer = new byte[8];
            new DataInputStream(rspStream).readFully(fileBuffer, 0, 8);
            readPos = 0;
            if (readInt() != 0x30322E31) { // "1.20" as a little-endian int
                System.out.println("RSPacker version error.Please update your RSPacker.exe to version 1.20.");
                rspStream.close();
                return image;
            }
            // For example a length of 1000 gives dataLength 1016, filling positions 16 to 1015.
            dataLength = readInt() + 16;

            fileBuffer = null;
            fileBuffer = new byte[dataLength];
            new DataInputStream(rspStream).readFully(fileBuffer, 16, dataLength - 16);
            readPos = 0;
            rspStream.close();
        } catch (IOException e) {
            System.out.println("Resource() error:" + e);
            rspStream.close();
            return image;
        }

        // Only every eighth byte from offset 16 is altered; each is restored by subtracting 0xAA
        // and inverting the bits.
        for (int k = 16; k < dataLength; k += 8) {
            fileBuffer[k] = (byte)(~(fileBuffer[k] - 0xAA));
        }
        // The blank first 16 positions take the pngHeader bytes before Image.createImage parses
        // the buffer.
        for (int k = 0; k < 16; k++) {
            fileBuffer[k] = pngHeader[k];
        }

        // Runs after the restore so the palette search sees restored bytes; a negative key skips
        // it.
        if (key >= 0) {
            applyPalette(imageName + "_" + key);
        }

        System.gc();
        image = Image.createImage(fileBuffer, 0, dataLength);
        return image;
    }
    
    /**
     * Out-of-range slots are ignored. At zero the slot is only queued; the image stays until
     * compact.
     */
    public static void releaseImage(int imageSlot) {
        if (imageSlot < 0 || imageSlot >= refCounts.length) {
            return;
        }
        refCounts[imageSlot]--;
        if (refCounts[imageSlot] <= 0) {
            markUnloaded(imageSlot);
            return;
        }
    }
    
    /**
     * Called when a slot's count rises from 0. A slot still in the unload queue keeps its Image,
     * so it only leaves that queue; otherwise it joins the load queue once, which grows by 10 when
     * full.
     */
    private static void markLoaded(int imageSlot) {
        int k;
        boolean found = false;
        
        if (unloadListSize > 0) {
            for (k = unloadListSize - 1; k >= 0; k--) {
                if (unloadList[k] == imageSlot) {
                    found = true;
                    break;
                }
            }
            if (found) {
                for (; k < unloadListSize - 1; k++) {
                    unloadList[k] = unloadList[k + 1];
                }
                unloadListSize--;
                return;
            }
        }
        
        found = false;
        for (k = loadListSize - 1; k >= 0; k--) {
            if (loadList[k] == imageSlot) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (loadListSize == loadList.length) {
                int[] temp = new int[loadListSize + 10];
                System.arraycopy(loadList, 0, temp, 0, loadListSize);
                loadList = temp;
            }
            loadList[loadListSize++] = imageSlot;
        }
    }
    
    /**
     * Called when a slot's count falls to 0. A decoded slot joins the unload queue once, growing
     * it by 10 when full, and its Image stays until compact.
     */
    private static void markUnloaded(int imageSlot) {
        int k;
        boolean found = false;
        
        if (loadListSize > 0) {
            for (k = loadListSize - 1; k >= 0; k--) {
                if (loadList[k] == imageSlot) {
                    found = true;
                    break;
                }
            }
            if (found) {
                for (; k < loadListSize - 1; k++) {
                    loadList[k] = loadList[k + 1];
                }
                loadListSize--;
                // Never decoded, the slot is free again at once.
                imageNames[imageSlot] = null;
                loadedCount--;
                return;
            }
        }
        
        found = false;
        for (k = unloadListSize - 1; k >= 0; k--) {
            if (unloadList[k] == imageSlot) {
                found = true;
                break;
            }
        }
        if (!found) {
            if (unloadListSize == unloadList.length) {
                int[] temp = new int[unloadListSize + 10];
                System.arraycopy(unloadList, 0, temp, 0, unloadListSize);
                unloadList = temp;
            }
            unloadList[unloadListSize++] = imageSlot;
        }
    }
    
    /**
     * Uses retainImageSlot's scan but matches only key -1, so a keyed palette variant must be
     * released by slot. A missing name only prints an error.
     */
    public static void releaseImageByName(String name) {
        int i = 0;
        int j = 0;
        int k = name.indexOf(".");
        if (k >= 0) {
            name = name.substring(0, k);
        }

        for (; j < loadedCount;) {
            if (imageNames[i] == null) { // skip free slot
            } else if (name.equals(imageNames[i]) && -1 == imageKeys[i]) {
                break;
            } else { // Ignore free slot behind last loaded image.
                j++;
            }
            i++;
            if (i == capacity) {
                break;
            }
        }
        if (j == loadedCount) {
            System.out.println("Error: " + name + ".rsp not exist when deleteImage.");
        } else {
            refCounts[i]--;
            if (refCounts[i] <= 0) {
                markUnloaded(i);
            }
        }
    }
    
    /**
     * Finds the first PLTE tag and overwrites the chunk data and CRC after it with /pal/<name>.pal
     * bytes; no tag, a missing file or a failed read leaves the buffer unchanged. A length of 48
     * (16 three-byte colours) makes palCount 52, written from plteIndex + 4.
     */
    private void applyPalette(String imageName) {
        int plteIndex = 0;
        for (int i = 0; i < dataLength; i++) {
            if (fileBuffer[i] == 0x50 && fileBuffer[i + 1] == 0x4C
                    && fileBuffer[i + 2] == 0x54 && fileBuffer[i + 3] == 0x45) {
                plteIndex = i;
                break;
            }
        }
        if (plteIndex != 0) {
            // chunk length before "PLTE" plus the 4-byte CRC
            int palCount = (((fileBuffer[plteIndex - 4] & 255) << 24)
                      | ((fileBuffer[plteIndex - 3] & 255) << 16)
                      | ((fileBuffer[plteIndex - 2] & 255) << 8)
                      | (fileBuffer[plteIndex - 1] & 255)) + 4;

            byte[] palBuffer = null;
            try {
                palStream = openStream("/pal/" + imageName + ".pal");
                if (palStream == null) {
                    return;
                }
                palBuffer = new byte[palCount];
                new DataInputStream(palStream).readFully(palBuffer, 0, palCount);
                palStream.close();
            } catch (IOException e) {
                System.out.println("Resource() error:" + e);
                try {
                    palStream.close();
                } catch (IOException closing) {
                }
                return;
            }

            for (int k = 0; k < palCount; k++) {
                fileBuffer[k + 4 + plteIndex] = palBuffer[k];
            }
        }
    }

    private synchronized InputStream openStream(String name) throws IOException {
        return MIDPHelper.l(name);
    }
    
    /**
     * The argument is a 1-based position in the load list, not a slot index; 0 runs compact
     * instead. Loading the last position empties the list.
     */
    public final void reloadAt(int imageSlot) throws IOException {
        if (imageSlot > loadListSize || imageSlot < 0) {
            return;
        }
        if (imageSlot == 0) {
            compact();
            return;
        }
        int k = imageSlot - 1;
        images[loadList[k]] = loadResource(
                imageNames[loadList[k]], imageKeys[loadList[k]]);
        // Earlier positions stay queued, so stepping 1 through loadListSize decodes each once and
        // the last call clears the queue.
        if (k == loadListSize - 1) {
            loadListSize = 0;
        }
    }
    
    /**
     * Decodes a slot from the load queue and removes it, returning the slot; returns -1 when it is
     * not queued or decoding gives null, and a failed slot stays queued.
     */
    public final int loadImage(int imageSlot) throws IOException {
        if (loadListSize != 0) {
            int k = loadListSize - 1;
            for (; k >= 0; k--) {
                if (loadList[k] == imageSlot) {
                    break;
                } else if (k == 0) {
                    System.out.println("Error: image " + imageNames[imageSlot] +
                            ".rsp not found in load list.");
                    return -1;
                }
            }
            images[imageSlot] = loadResource(imageNames[imageSlot],
                                             imageKeys[imageSlot]);
            if (images[imageSlot] == null) {
                return -1;
            }
            for (; k < loadListSize - 1; k++) {
                loadList[k] = loadList[k + 1];
            }
            loadListSize--;
        } else {
            System.out.println("Error: image " + imageNames[imageSlot] +
                    ".rsp not found in load list.");
            imageSlot = -1;
        }
        return imageSlot;
    }
    
    /**
     * compact runs first so released images are dropped before new ones decode; then each queued
     * load is decoded, newest first, and the queue emptied.
     */
    public final void reloadAll() throws IOException {
        compact();
        int k = loadListSize - 1;
        for (; k >= 0; k--) {
            images[loadList[k]] = loadResource(
                    imageNames[loadList[k]], imageKeys[loadList[k]]);
        }
        loadListSize = 0;
    }
}

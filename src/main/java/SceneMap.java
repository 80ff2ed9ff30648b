/*
 * Loads a binary .sce scene into tile layers, a collision grid and keyed per-record entries, then
 * draws layer 0 onto a MIDP Graphics at a given pixel scroll. loadScene reads the whole file into
 * sceneBytes and walks it with one cursor, readPos, through little-endian readers in a fixed
 * order: header, image names, layers, collision, animations. Image names are registered with
 * ImageCache, and the returned ids are stored in tile cells, so drawing indexes ImageCache.images
 * directly. drawScene either draws visible tiles straight to the target or keeps an offscreen ring
 * buffer, repainting only the newly exposed edge column or row after a one-tile move.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public final class SceneMap {

    public SceneMap() {
    }

    /**
     * Assembles four bytes little-endian and advances readPos by 4; (b + 256 & 0xff) turns each
     * signed byte into 0..255, so bytes 0x10 0x00 0x00 0x00 give 16.
     */
    private int readInt() {
        lastInt = (sceneBytes[readPos++] + 256 & 0xff) + ((sceneBytes[readPos++] + 256 & 0xff) << 8) + ((sceneBytes[readPos++] + 256 & 0xff) << 16) + ((sceneBytes[readPos++] + 256 & 0xff) << 24);
        return lastInt;
    }

    /**
     * Reads a fixed-width field of i bytes and returns the text before the first zero byte. On a
     * zero at position j it skips the other i-1-j bytes, so readPos always ends i bytes on: with i
     * = 32, "abc" followed by a zero returns "abc" and still consumes 32 bytes.
     */
    private String readString(int i) {
        byte bytes[] = new byte[i];
        int j;
        for (j = 0; j < i; j++) {
            bytes[j] = readByte();
            if (bytes[j] == 0) {
                readPos += i - 1 - j;
                break;
            }
        }

        lastString = new String(bytes, 0, j);
        return lastString;
    }

    private byte readByte() {
        lastByte = sceneBytes[readPos++];
        return lastByte;
    }

    /**
     * Values from 0x8000 up come back negative; readLayers works on the bit pattern, not the sign.
     */
    private short readShort() {
        lastShort = (short) ((sceneBytes[readPos++] + 256 & 0xff) + ((sceneBytes[readPos++] + 256 & 0xff) << 8));
        return lastShort;
    }

    /**
     * Fills the shared cellBuffer with {image index, source column, source row}, wrapping column
     * and row into the layer size with modulo: with 10 columns, iCol = -3 gives 7 and iCol = 12
     * gives 2. The same array comes back on every call, so read it before calling again. With no
     * layers loaded, only slot 0 is set, to -1.
     */
    private int[] getCellInfo(int iLayer, int iCol, int iRow) {

        if(tileIndex == null) {
            cellBuffer[0] = -1;
            return cellBuffer;
        }

        if (iCol >= layerCols[iLayer]) {
            iCol %= layerCols[iLayer];
        } else if (iCol < 0) {
            iCol = layerCols[iLayer] + iCol % layerCols[iLayer];
        }

        if (iRow >= layerRows[iLayer]) {
            iRow %= layerRows[iLayer];
        } else if (iRow < 0) {
            iRow = layerRows[iLayer] + iRow % layerRows[iLayer];
        }

        cellBuffer[0] = tileIndex[iLayer][iCol][iRow];
        cellBuffer[1] = tileAlpha[iLayer][iCol][iRow];
        cellBuffer[2] = tileExtra[iLayer][iCol][iRow];

        return cellBuffer;
    }

    /**
     * Each layer is a column count and a row count, followed by cols*rows shorts stored row by
     * row, kept as [layer][col][row]. readImageNames must run first, because each cell's top four
     * bits pick an imageIds entry.
     */
    private void readLayers() {
        layerWrapX = new boolean[layerCount];
        layerWrapY = new boolean[layerCount];
        layerCols = new int[layerCount];
        layerRows = new int[layerCount];

        tileIndex = new short[layerCount][][];
        tileAlpha = new byte[layerCount][][];
        tileExtra = new byte[layerCount][][];


        for (int k = 0; k < layerCount; k++) {

            layerWrapX[k] = false;
            layerWrapY[k] = false;
            layerCols[k] = readInt();
            layerRows[k] = readInt();
            tileIndex[k] = new short[layerCols[k]][layerRows[k]];
            tileAlpha[k] = new byte[layerCols[k]][layerRows[k]];
            tileExtra[k] = new byte[layerCols[k]][layerRows[k]];

            for (int row = 0; row < layerRows[k]; row++) {
                for (int col = 0; col < layerCols[k]; col++) {
                    short cell = readShort();
                    // this bit pattern marks an empty cell
                    if ((cell & 0xf3ff) == 62463) {
                        tileIndex[k][col][row] = -1;
                    } else {

                        // OR-ing in 0x0c00 sets bits 10 and 11, and the short cast sign-extends.
                        // 65536 + value below puts the 16-bit pattern back in the low bits, so >>
                        // 12 & 0xf yields the cell's top four bits as an imageIds slot.
                        short value = (short) (cell | 0xffff0c00);
                        tileIndex[k][col][row] = (short) imageIds[65536 + value >> 12 & 0xf];

                        // With tileWidth 16, 256 / 16 - 1 = 15 keeps the low four bits as the
                        // source column, and (value & 0x3ff) * 16 >> 8 takes bits 4 to 9 as the
                        // source row: low ten bits 291 give column 3, row 18.
                        tileAlpha[k][col][row] = (byte) (256 / tileWidth - 1 & value);
                        tileExtra[k][col][row] = (byte) ((value & 0x3ff) * tileWidth >> 8);

                    }
                }
            }
        }

        // layerImages entries start null, which sends drawScene down its direct-drawing path; ring
        // offsets and last origins start at zero.
        layerGraphics = new Graphics[layerCount];
        layerImages = new Image[layerCount];
        lastOriginCol = new int[layerCount];
        lastOriginRow = new int[layerCount];

        wrapOffsetX = new int[layerCount];
        wrapOffsetY = new int[layerCount];

    }

    /**
     * mapCols and mapRows here are the header sizes already shifted right by 4; bytes are stored
     * row by row into [col][row].
     */
    private void readCollision() {
        collisionGrid = new byte[mapCols][mapRows];
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                collisionGrid[j][i] = readByte();
            }

        }

    }

    /**
     * Each record is a short id, a start int, an end int, 36 skipped bytes and a count of keyed
     * entries, which sizes that record's arrays. With animCount 0, nothing is allocated and the
     * arrays keep what they held.
     */
    private void readAnimations() {
        animCount = readInt();
        if (animCount != 0) {
            tileIds = new short[animCount];
            animStart = new int[animCount];
            animEnd = new int[animCount];
            frameCounts = new int[animCount];
            entryKeys = new short[animCount][];
            entryParams = new short[animCount][];
            entryBytes = new byte[animCount][];
            entryShorts = new short[animCount][];
            entryInts = new int[animCount][];
            entryStrings = new String[animCount][];

            for (int i = 0; i < animCount; i++) {
                tileIds[i] = readShort();
                animStart[i] = readInt();
                animEnd[i] = readInt();
                readPos += 36;

                frameCounts[i] = readInt();
                entryKeys[i] = new short[frameCounts[i]];
                entryParams[i] = new short[frameCounts[i]];
                entryBytes[i] = new byte[frameCounts[i]];
                entryShorts[i] = new short[frameCounts[i]];
                entryInts[i] = new int[frameCounts[i]];
                entryStrings[i] = new String[frameCounts[i]];

                for (int j = 0; j < frameCounts[i]; j++) {
                    entryKeys[i][j] = readShort();
                    entryParams[i][j] = readShort();
                    // Keys 0 to 3 carry a byte, short, int or string payload; a string is stored
                    // as its length plus 3 in a short, then its bytes. Any other key reads no
                    // payload.
                    switch (entryKeys[i][j]) {
                        case 0:
                            entryBytes[i][j] = readByte();
                            break;

                        case 1:
                            entryShorts[i][j] = readShort();
                            break;

                        case 2:
                            entryInts[i][j] = readInt();
                            break;

                        case 3:
                            entryStrings[i][j] = readString(readShort() - 3);
                            break;
                    }
                }

            }

        }
    }

    /**
     * Reads a count, then one 32-byte zero-padded name per image, then skips two bytes. Names from
     * the previous scene are released by name before the new ones are retained.
     */
    private void readImageNames() {
        stringCount = readInt();
        imageNames = new String[stringCount];
        imageIds = new int[stringCount];
        if (previousImageNames != null) {
            for (int j = previousImageNames.length - 1; j >= 0; j--) {
                ImageCache.releaseImageByName(previousImageNames[j]);
            }

        }
        for (int i = 0; i < stringCount; i++) {
            imageNames[i] = readString(32);
            imageIds[i] = ImageCache.retainImage(imageNames[i]);
        }

        readPos += 2;
    }

    /**
     * Releases every image id in reverse order and marks it -1, compacts ImageCache, then drops
     * the parsed arrays; layerImages, layerGraphics and the ring offsets are not touched here.
     */
    public final void release() {
        for (int i = stringCount - 1; i >= 0; i--) {
            ImageCache.releaseImage(imageIds[i]);
            imageIds[i] = -1;
        }

        ImageCache.compact();
        layerCols = null;
        layerRows = null;
        collisionGrid = null;
        imageNames = null;
        previousImageNames = null;
        cellBuffer = null;
        cellResult = null;
        tileIndex = null;
        tileAlpha = null;
        tileExtra = null;
        layerWrapX = null;
        layerWrapY = null;
        tileIds = null;
        animStart = null;
        animEnd = null;
        frameCounts = null;
        entryKeys = null;
        entryParams = null;
        entryBytes = null;
        entryShorts = null;
        entryInts = null;
        entryStrings = null;
    }

    /**
     * Acts on layer 0 only. The printed size is width * height * 2 bytes: with 16-pixel tiles on
     * 320x240 it is 21 * 16 * 16 * 16 * 2 = 172032. Afterwards, drawScene draws tiles directly
     * again.
     */
    public final void releaseLayerBuffer(int layerNum, boolean flag) {
        if (layerImages != null) {


            System.out.print(new StringBuffer("Close map buffer on layer ").append(0).toString());
            if (layerImages[0] != null)
                System.out.println(new StringBuffer(" and release ").append(viewTileCols * tileWidth * viewRows * tileHeight << 1).append(" Byte memory.").toString());
            else System.out.println(".");

            layerImages[0] = null;
            layerGraphics[0] = null;
        }
    }

    /**
     * The current names move to previousImageNames so readImageNames can release them. On a null
     * stream or an IOException, the method returns with imageNames null and the layer and
     * collision data of the old scene left in place.
     */
    public final void loadScene(String name) {

        previousImageNames = imageNames;
        imageNames = null;
        imageIds = null;
        stringCount = 0;

        try {

            sceneStream = MIDPHelper.l(new StringBuffer(String.valueOf(name)).append(".sce").toString());
            if (sceneStream == null) {
                System.out.println(new StringBuffer(String.valueOf(name)).append(".sce not exist!").toString());
                return;
            }

            // The length is not known up front, so the stream is read once to count bytes, closed,
            // obtained again and read fully into an array of that size.
            fileSize = 0;
            while (sceneStream.read() != -1)
            {
                fileSize++;
            }
            sceneStream.close();

            sceneStream = MIDPHelper.l(new StringBuffer(String.valueOf(name)).append(".sce").toString());


            sceneBytes = new byte[fileSize];
            new DataInputStream(sceneStream).readFully(sceneBytes, 0, fileSize);
            sceneStream.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer(String.valueOf(name)).append(".sce not exist!").toString());
            return;
        }
        readPos = 0;
        mapCols = readInt();
        mapRows = readInt();
        tileWidth = readByte();
        tileHeight = readByte();
        // One tile more than ceil(screen / tile) covers a view scrolled part-way into a tile: 320
        // / 16 gives 20 + 1 = 21 columns, and 240 / 16 gives 15 + 1 = 16 rows.
        viewTileCols = (screenWidth + tileWidth - 1) / tileWidth + 1;
        viewRows = (screenHeight + tileHeight - 1) / tileHeight + 1;
        // From here on, these hold the header sizes divided by 16, which size the collision grid.
        mapCols >>= 4;
        mapRows >>= 4;
        flags = readShort();
        // Each set flag bit from 0 to 3 adds one layer: flags 0x35 set bits 0 and 2, giving two
        // layers, plus the collision (0x20) and animation (0x10) sections.
        layerCount = 0;
        if ((flags & 1) == 1) {
            layerCount++;
        }


        if ((flags & 2) == 2) {
            layerCount++;
        }


        if ((flags & 4) == 4) {
            layerCount++;
        }


        if ((flags & 8) == 8) {
            layerCount++;
        }


        readImageNames();

        if ((flags & 0xf) != 0)
            readLayers();



        if ((flags & 0x20) == 32)
            readCollision();
        else
            collisionGrid = null;



        if ((flags & 0x10) == 16)
           readAnimations();


        sceneBytes = null;

    }

    public final String getBgImageName() {
        if (imageNames.length > 0 == false) {
            System.out.println("index overflow when call sceneLibrary.getBGImageName");
            return " ";
        } else {
            return imageNames[0];
        }
    }

    /**
     * originCol and originRow are the map tile under the top-left screen corner, and -(j %
     * tileWidth) is how far it sticks out to the left: j = 37 with 16-pixel tiles starts column 2
     * at x = -5.
     */
    public final void drawScene(Graphics g, int i, int j, int k) {
        g.setClip(0, 0, screenWidth, screenHeight);
        originCol = j / tileWidth;
        originRow = k / tileHeight;
        // Clips to each visible cell and draws its source image shifted by source column and row
        // times the tile size, so only that tile shows; anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (layerImages[0] == null) {
            drawX = -(j % tileWidth);
            int col = originCol;
            do {
                if (col >= originCol + viewTileCols) {
                    break;
                }
                if (layerWrapX[0] || col >= 0 && col < layerCols[0]) {
                    drawY = -(k % tileHeight);
                    int row = originRow;
                    do {
                        if (row >= originRow + viewRows) {
                            break;
                        }
                        if (layerWrapY[0] || row >= 0 && row < layerRows[0]) {
                            cellResult = getCellInfo(0, col, row);
                            if (cellResult[0] >= 0 && ImageCache.images[cellResult[0]] != null) {
                                g.setClip(drawX, drawY, tileWidth, tileHeight);
                                g.drawImage(ImageCache.images[cellResult[0]], drawX - cellResult[1] * tileWidth, drawY - cellResult[2] * tileHeight, 20);
                            }
                        }
                        drawY += tileHeight;
                        row++;
                    } while (true);
                }
                drawX += tileWidth;
                col++;
            } while (true);
        } else {
            // The offscreen buffer is used as a ring: wrapOffsetX/Y mark where the view origin sits in it.
            if (layerGraphics[0] == null || Math.abs(originCol - lastOriginCol[0]) > 1 || Math.abs(originRow - lastOriginRow[0]) > 1) {
                // Full repaint when there is no Graphics yet or the origin jumped more than one
                // tile, since the incremental path adds only one edge column and one edge row.
                layerGraphics[0] = layerImages[0].getGraphics();
                layerGraphics[0].setColor(clearColor);
                layerGraphics[0].fillRect(0, 0, viewTileCols * tileWidth, viewRows * tileHeight);

                for (int col = 0; col < viewTileCols; col++) {
                    if (layerWrapX[0] || originCol + col >= 0 && originCol + col < layerCols[0]) {
                        for (int row = 0; row < viewRows; row++) {
                            if (!layerWrapY[0] && (originRow + row < 0 || originRow + row >= layerRows[0])) {
                                continue;
                            }
                            cellResult = getCellInfo(0, (originCol + col) % layerCols[0], (originRow + row) % layerRows[0]);
                            if (cellResult[0] < 0 || ImageCache.images[cellResult[0]] == null) {
                                continue;
                            }

                            // Logical column col goes to ring column (wrapOffsetX + col) mod
                            // viewTileCols: with 21 columns and offset 5, col 0 lands at 5, col 15
                            // at 20 and col 16 at 0. Rows map the same way.
                            if (col < viewTileCols - wrapOffsetX[0]) {
                                drawX = (wrapOffsetX[0] + col) * tileWidth;
                            } else {
                                drawX = (col - (viewTileCols - wrapOffsetX[0])) * tileWidth;
                            }
                            if (row < viewRows - wrapOffsetY[0]) {
                                drawY = (wrapOffsetY[0] + row) * tileHeight;
                            } else {
                                drawY = (row - (viewRows - wrapOffsetY[0])) * tileHeight;
                            }

                            layerGraphics[0].setClip(drawX, drawY, tileWidth, tileHeight);
                            layerGraphics[0].clipRect(drawX, drawY, tileWidth, tileHeight);

                            layerGraphics[0].drawImage(ImageCache.images[cellResult[0]], drawX - cellResult[1] * tileWidth, drawY - cellResult[2] * tileHeight, 20);
                        }

                    }
                }

            } else if (originCol != lastOriginCol[0] || originRow != lastOriginRow[0]) {

                layerGraphics[0].setColor(clearColor);
                if (originCol != lastOriginCol[0]) {
                    // Moving left, the offset steps back first and originCol is painted at that
                    // slot. Moving right, the new rightmost column is painted at the current
                    // offset, the slot of the column that left, and the offset advances
                    // afterwards.
                    if (originCol < lastOriginCol[0]) {
                        wrapOffsetX[0] = (wrapOffsetX[0] + viewTileCols - 1) % viewTileCols;
                        scanIndex = originCol;
                    } else {
                        scanIndex = (originCol + viewTileCols) - 1;
                    }
                    // wrapOffsetY changes only in the row step below, so rowOffset previews it to
                    // keep this column's rows aligned when the view also moved vertically.
                    if (originRow < lastOriginRow[0]) {
                        rowOffset = (wrapOffsetY[0] + viewRows - 1) % viewRows;
                    } else if (originRow > lastOriginRow[0]) {
                        rowOffset = (wrapOffsetY[0] + 1) % viewRows;
                    } else {
                        rowOffset = wrapOffsetY[0];
                    }
                    if (layerWrapX[0] || scanIndex >= 0 && scanIndex < layerCols[0]) {
                        for (int row = 0; row < viewRows; row++) {
                            if (!layerWrapY[0] && (originRow + row < 0 || originRow + row >= layerRows[0])) {
                                continue;
                            }
                            cellResult = getCellInfo(0, scanIndex % layerCols[0], (originRow + row) % layerRows[0]);
                            drawX = wrapOffsetX[0] * tileWidth;
                            if (row < viewRows - rowOffset) {
                                drawY = (rowOffset + row) * tileHeight;
                            } else {
                                drawY = (row - (viewRows - rowOffset)) * tileHeight;
                            }
                            // Cells with no tile are filled with clearColor so the slot's old
                            // content is erased.
                            if (cellResult[0] >= 0) {
                                if (ImageCache.images[cellResult[0]] != null) {
                                    layerGraphics[0].setClip(drawX, drawY, tileWidth, tileHeight);
                                    layerGraphics[0].clipRect(drawX, drawY, tileWidth, tileHeight);
                                    layerGraphics[0].drawImage(ImageCache.images[cellResult[0]], drawX - cellResult[1] * tileWidth, drawY - cellResult[2] * tileHeight, 20);
                                }
                            } else {
                                layerGraphics[0].setClip(drawX, drawY, tileWidth, tileHeight);
                                layerGraphics[0].clipRect(drawX, drawY, tileWidth, tileHeight);
                                layerGraphics[0].fillRect(drawX, drawY, tileWidth, tileHeight);
                            }
                        }

                    }
                    if (originCol >= lastOriginCol[0]) {
                        wrapOffsetX[0] = (wrapOffsetX[0] + 1) % viewTileCols;
                    }
                }
                if (originRow != lastOriginRow[0]) {
                    // Same ring update for a newly exposed row; it uses wrapOffsetX as already
                    // advanced by the column step.
                    if (originRow < lastOriginRow[0]) {
                        wrapOffsetY[0] = (wrapOffsetY[0] + viewRows - 1) % viewRows;
                        scanIndex = originRow;
                    } else {
                        scanIndex = (originRow + viewRows) - 1;
                    }
                    if (layerWrapY[0] || scanIndex >= 0 && scanIndex < layerRows[0]) {
                        for (int col = 0; col < viewTileCols; col++) {
                            if (!layerWrapX[0] && (originCol + col < 0 || originCol + col >= layerCols[0])) {
                                continue;
                            }
                            cellResult = getCellInfo(0, (originCol + col) % layerCols[0], scanIndex % layerRows[0]);
                            drawY = wrapOffsetY[0] * tileHeight;
                            if (col < viewTileCols - wrapOffsetX[0]) {
                                drawX = (wrapOffsetX[0] + col) * tileWidth;
                            } else {
                                drawX = (col - (viewTileCols - wrapOffsetX[0])) * tileWidth;
                            }
                            if (cellResult[0] >= 0) {
                                if (ImageCache.images[cellResult[0]] != null) {
                                    layerGraphics[0].setClip(drawX, drawY, tileWidth, tileHeight);
                                    layerGraphics[0].clipRect(drawX, drawY, tileWidth, tileHeight);
                                    layerGraphics[0].drawImage(ImageCache.images[cellResult[0]], drawX - cellResult[1] * tileWidth, drawY - cellResult[2] * tileHeight, 20);
                                }
                            } else {
                                layerGraphics[0].setClip(drawX, drawY, tileWidth, tileHeight);
                                layerGraphics[0].clipRect(drawX, drawY, tileWidth, tileHeight);
                                layerGraphics[0].fillRect(drawX, drawY, tileWidth, tileHeight);
                            }
                        }

                    }
                    if (originRow >= lastOriginRow[0]) {
                        wrapOffsetY[0] = (wrapOffsetY[0] + 1) % viewRows;
                    }
                }
            }

            // Four copies stitch the ring back in screen order: with offset 5, 16-pixel tiles and
            // j % 16 = 3, the first copy starts at x = -83 and the second at x = 253, where ring
            // column 0 (logical column 16) belongs.
            g.drawImage(layerImages[0], -(j % tileWidth) - wrapOffsetX[0] * tileWidth, -(k % tileHeight) - wrapOffsetY[0] * tileHeight, 20);
            g.drawImage(layerImages[0], -(j % tileWidth) + (viewTileCols - wrapOffsetX[0]) * tileWidth, -(k % tileHeight) - wrapOffsetY[0] * tileHeight, 20);
            g.drawImage(layerImages[0], -(j % tileWidth) - wrapOffsetX[0] * tileWidth, -(k % tileHeight) + (viewRows - wrapOffsetY[0]) * tileHeight, 20);
            g.drawImage(layerImages[0], -(j % tileWidth) + (viewTileCols - wrapOffsetX[0]) * tileWidth, -(k % tileHeight) + (viewRows - wrapOffsetY[0]) * tileHeight, 20);

        }


        // The next call compares these to choose a full repaint, an incremental one or none.
        g.setClip(0, 0, screenWidth, screenHeight);
        lastOriginCol[0] = originCol;
        lastOriginRow[0] = originRow;
    }

    /**
     * clearColor fills the buffer and empty cells in drawScene.
     */
    public final void resetColor(int i) {
        clearColor = 0;
    }

    /**
     * Returns 0 when the scene had no collision section, 1 for any cell outside the grid, and the
     * stored byte otherwise.
     */
    public final byte getCollision(int i, int j) {
        if(collisionGrid == null) return 0;
        return ((i >= mapCols) || (j >= mapRows) || (i < 0) || (j < 0)) ? 1 : collisionGrid[i][j];
    }

    private int screenWidth = 320;
    private int screenHeight = 240;
    private int viewTileCols;
    private int viewRows;
    private InputStream sceneStream;
    private byte sceneBytes[];
    private int fileSize;
    private int readPos;
    public int mapCols;
    public int mapRows;
    public byte tileWidth;
    public byte tileHeight;
    private short flags;
    public int layerCount;
    private int layerCols[];
    private int layerRows[];
    private boolean layerWrapX[];
    private boolean layerWrapY[];
    /**
     * [layer][col][row] ImageCache index of each cell, or -1 for empty; tileAlpha and tileExtra
     * hold the source column and row.
     */
    private short tileIndex[][][];

    private byte tileAlpha[][][];

    private byte tileExtra[][][];

    private Graphics layerGraphics[];
    private Image layerImages[];
    private byte collisionGrid[][];
    public short tileIds[];
    public int animStart[];
    public int animEnd[];
    public int animCount;
    public short entryKeys[][];
    public short entryParams[][];
    public byte entryBytes[][];
    public short entryShorts[][];
    public int entryInts[][];
    public String entryStrings[][];
    public int frameCounts[];
    private String imageNames[];
    private int imageIds[];
    private int stringCount;
    private int lastInt;
    private String lastString;
    private byte lastByte;
    private short lastShort;
    private int cellBuffer[] = new int[3];
    private int cellResult[];
    private int clearColor = 0;
    private int drawX;
    private int drawY;
    private int originCol;
    private int originRow;
    private int lastOriginCol[];
    private int lastOriginRow[];
    private String previousImageNames[];
    /**
     * Per-layer ring slot currently holding the first visible column (wrapOffsetY: row).
     */
    private int wrapOffsetX[];
    private int wrapOffsetY[];
    private int scanIndex;
    private int rowOffset;

}

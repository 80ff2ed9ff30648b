public final class ScreenUtils {
	/**
	 * Converts an integer into a 4 byte big endian byte array
	 */
	public static byte[] intToBytes(int i) {
		byte[] buffer = new byte[4];
		for (int j = 3, k = 0; j >= 0; j--, k++) {
			// The shifts are 24, 16, 8, 0, and the cast keeps the low byte. So 0x01020304 becomes
			// {1, 2, 3, 4}.
			buffer[k] = (byte)(i >>> (j << 3));
		}
		return buffer;
	}
	
	/**
	 * Determines if two simple AABB collision boxes overlap
	 * @param a Array with x, y, w, h of box a, or null
	 * @param b Array with x, y, w, h of box b, or null
	 * @return 1 if both boxes are given and overlap, 0 otherwise
	 */
	public static byte boxesOverlap(int[] a, int[] b) {
		if (a == null || b == null) {
			return 0;
		}
		// Doubled-centre test: (a.x - b.x) * 2 + a.w - b.w is twice the gap between the centres,
		// and the boxes overlap when it is under the summed sizes. For a = {0,0,10,10} and b =
		// {8,0,4,10} the gap is |-10|, which is under 14, so they overlap. Boxes that only touch
		// edges give equal values and do not count.
		return (byte)((Math.abs((a[0] - b[0] << 1) + a[2] - b[2]) < a[2] + b[2] && 
				 	   Math.abs((a[1] - b[1] << 1) + a[3] - b[3]) < a[3] + b[3]) ? 1 : 0);
	}
	
	/**
	 * Carves a path through the 2d array representing a tiled level starting at an open position
	 * @param map Non-null 2d array representing a level where each coordinate in the array is a tile
	 * @param startX The x coordinate in the array to start on - must be open in the array
	 * @param startY The y coordinate in the array to start on - must be open in the array
	 * @param maxTiles The maximum # of tiles to carve along the path before quitting
	 * @return The total tiles that were carved along the path
	 */
	public static int carvePath(short[][] map, int startX, int startY, int maxTiles) {
	    byte d = 0;
	    
	    int x = startX;
	    int y = startY;
	    int h = map.length - 1;
	    int w = map[1].length;
	    
	    byte[] directions = new byte[4];
	    
	    int t = 0;
	    
	    for (int i = 0; i < maxTiles; i++) {
	        // find valid tiles
	        d = 0;
	        // Row 0 is never carved into, because it stores the end position written below. The
	        // width comes from row 1, so the map needs at least two rows.
	        if (y > 1 && map[y - 1][x] == 0) {
	            directions[d++] = 1; // up
	        }
	        if (x < w - 1 && map[y][x + 1] == 0) {
	            directions[d++] = 2; // right
	        }
	        if (y < h && map[y + 1][x] == 0) {
	            directions[d++] = 3; // down
	        }
	        if (x > 0 && map[y][x - 1] == 0) {
	            directions[d++] = 4; // left
	        }
	        
	        // past dead end
	        if (d == 0) {
	            break;
	        }
	        
	        // random dir.
	        t++;
	        // Only tiles still equal to 0 count as open. Every move sets bits on the tile it
	        // enters, so the path never revisits a tile.
	        switch (directions[ScreenUtils.randomBelow(d)]) {
	        case 1: // up
	            // The tile being left gets the exit bit and the tile entered gets the opposite
	            // bit: 1 up, 2 right, 4 down, 8 left.
	            map[y][x] = (byte)(map[y][x] | 1);
	            y--;
	            map[y][x] = (byte)(map[y][x] | 4);
	            break;
	        case 2: // right
	            map[y][x] = (byte)(map[y][x] | 2);
	            x++;
	            map[y][x] = (byte)(map[y][x] | 8);
	            break;
	        case 3: // down
	            map[y][x] = (byte)(map[y][x] | 4);
	            y++;
	            map[y][x] = (byte)(map[y][x] | 1);
	            break;
	        case 4: // left
	            map[y][x] = (byte)(map[y][x] | 8);
	            x--;
	            map[y][x] = (byte)(map[y][x] | 2);
	            break;
	        }
	    }
	    
	    // Row 0 needs at least four entries for the end x and y.
	    map[0][2] = (short)x;
	    map[0][3] = (short)y;
	    return t;
	}

	/**
	 * Draws a number onto the canvas at a specified x location, letting its digits drop in one by one
	 * @param canvas Non-null canvas to draw the number onto
	 * @param imageIndex The index of the number image to draw
	 * @param n The positive integer to be drawn
	 * @param x The horizontal location to start drawing the number at
	 * @param maxDigits The animation frame - up to this many digits are drawn, each with a vertical
	 * 			offset taken from the frame; once the frame passes the offset table the whole number is drawn
	 */
	public static void drawNumber(javax.microedition.lcdui.Graphics canvas, int imageIndex, int n, int x, int maxDigits) {
		int[] offsets = { 0, -4, -10, -24, -28, -32, -34, -35, -32, -28, -18, -8 };
		int totalDigits = new StringBuffer().append(n).toString().length();
		// The number image holds ten equal-width glyphs, 0 to 9.
		int width = ImageCache.images[imageIndex].getWidth() / 10;
		// Digit i uses offsets[maxDigits - i], so each digit starts one frame after the one to its
		// left. Indexes past the table fall back to 0, which leaves the digit resting at y 50. For
		// n = 42 and frame 3, the digits sit at -24 and -10.
		if (maxDigits >= offsets.length + totalDigits) {
			drawDigits(canvas, imageIndex, n, x, 50, width, 0, -1, 20);
		} else {
			for (int i = 0; i < (maxDigits < totalDigits ? maxDigits : totalDigits); i++) {
				char[] digits = new StringBuffer().append(n).toString().toCharArray();
				drawDigits(canvas, imageIndex, Integer.parseInt(new StringBuffer().append(digits[i]).toString()), 
						x, 50 + offsets[maxDigits - i < offsets.length ? maxDigits - i : 0], width, 0, -1, 20);
				x += width;
			}
		}
	}	
	
	/**
	 * Draws a repeated frame with the specified image at the location and size
	 * @param canvas Non-null canvas to draw the frame onto
	 * @param imageIndex The index of the image to repeat in the image cache
	 * @param cx The x location of the top corner of the frame
	 * @param cy The y location of the top corner of the frame
	 * @param cw The width of the frame
	 * @param ch The height of the frame
	 * @param b The color to fill in the frame with, a negative value to tile the image in the center,
	 * 			or -100 to not draw the center
	 */
	public static void drawTiledFrame(javax.microedition.lcdui.Graphics canvas, int imageIndex, int cx, int cy, int cw, int ch, int b) {
	    int x = 0;
	    int y = 0;
	    int w = ImageCache.images[imageIndex].getWidth() / 3;
	    int h = ImageCache.images[imageIndex].getHeight() / 3;
	    
	    // center
	    if (b >= 0) {
	    	canvas.setClip(cx + 4, cy + 4, cw - 8, ch - 8);
	    	canvas.setColor(b);
	    	canvas.fillRect(cx + 4, cy + 4, cw - 8, ch - 8);
	    } else if (b != -100) {
	    	for (x = w; x < cw - w; x += w) {
	    		for (y = h; y < ch - h; y += h) {
	    			// The whole image is drawn one cell left and up, so its middle cell lands at
	    			// cx + x, cy + y. The clip is kept to the interior, so the last partial tile
	    			// cannot spill onto the edges.
	    			drawClippedRect(canvas, cx + x, cy + y, w, h, cx + w, cy + h, cw - (w << 1), ch - (h << 1));
	    			canvas.drawImage(ImageCache.images[imageIndex], cx + x - w, cy + y - h, 20);
	    		}
	    	}
	    } // no center when b = -100
	    
	    // top and bottom edges
	    for (x = w; x < cw - w; x += w) {
	        // Clipped to the cell row between the corners; when cw is 2 * w or less these loops
	        // draw no edge tiles.
	        drawClippedRect(canvas, cx + x, cy, w, h, cx + w, cy, cw - (w << 1), h);
	        canvas.drawImage(ImageCache.images[imageIndex], cx + x - w, cy, 20);
	        
	        drawClippedRect(canvas, cx + x, cy + ch - h, w, h, cx + w, cy + ch - h, cw - (w << 1), h);
	        // Anchor 36 pairs with y cy + ch so the image is placed by its lower edge, showing its
	        // bottom row.
	        canvas.drawImage(ImageCache.images[imageIndex], cx + x - w, cy + ch, 36);
	    }
	    
	    // left and right edges
	    for (y = h; y < ch - h; y += h) {
	        drawClippedRect(canvas, cx, cy + y, w, h, cx, cy + h, w, ch - (h << 1));
	        canvas.drawImage(ImageCache.images[imageIndex], cx, cy + y - h, 20);
	        
	        drawClippedRect(canvas, cx + cw - w, cy + y, w, h, cx + cw - w, cy + h, w, ch - (h << 1));
	        // Anchor 24 pairs with x cx + cw so the image is placed by its right edge, showing its
	        // right column.
	        canvas.drawImage(ImageCache.images[imageIndex], cx + cw, cy + y - h, 24);
	    }
	    
	    // upper left, upper right, lower left, lower right
	    canvas.setClip(cx, cy, w, h);
	    canvas.drawImage(ImageCache.images[imageIndex], cx, cy, 20);
	    canvas.setClip(cx + cw - w, cy, w, h);
	    canvas.drawImage(ImageCache.images[imageIndex], cx + cw, cy, 24);
	    canvas.setClip(cx, cy + ch - h, w, h);
	    canvas.drawImage(ImageCache.images[imageIndex], cx, cy + ch, 36);
	    canvas.setClip(cx + cw - w, cy + ch - h, w, h);
	    canvas.drawImage(ImageCache.images[imageIndex], cx + cw, cy + ch, 40);
	    canvas.setClip(0, 0, 320, 240);
	}
	
	/**
	 * Draws a box onto the canvas at the specified location with a specified width
	 * @param canvas Non-null canvas to draw the box onto
	 * @param x1 The x coordinate to start drawing the box at (left)
	 * @param y1 The y coordinate to start drawing the box at (top)
	 * @param x2 The x coordinate to stop drawing the box at (right)
	 * @param y2 The y coordinate to stop drawing the box at (bottom)
	 * @param w The width of the drawn box
	 * @param b The background color of the box
	 * @param f The foreground layer color of the box
	 */
	public static void drawBox(javax.microedition.lcdui.Graphics canvas, int x1, int y1, int x2, int y2, int w, int b, int f) {
		canvas.setColor(b);
		for (int i = 1; i < w - 1; i++) {
			canvas.drawLine(x1, y1, x2, y2 + i);
		}
		canvas.setColor(f);
		canvas.drawLine(x1, y1, x2, y2);
		canvas.drawLine(x1, y1, x2, y2 + w);
		canvas.drawLine(x2, y2, x2, y2 + w);
	}

	/**
	 * Sets the canvas clip to the intersection of rectangle A and rectangle B, or to an empty
	 * clip when they do not overlap
	 * @param canvas Non-null canvas for drawing
	 * @param ax The x coordinate of the top of rectangle A
	 * @param ay The y coordinate of the top of rectangle A
	 * @param aw The width of rectangle A
	 * @param ah The height of rectangle A
	 * @param bx The x coordinate of the top of rectangle B
	 * @param by The y coordinate of the top of rectangle B
	 * @param bw The width of rectangle B
	 * @param bh The height of rectangle B
	 */
	private static void drawClippedRect(javax.microedition.lcdui.Graphics canvas, int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
	    // Same doubled-centre overlap test as boxesOverlap.
	    if (Math.abs((ax - bx << 1) + aw - bw) < aw + bw &&
	    	Math.abs((ay - by << 1) + ah - bh) < ah + bh) {
	        int[] clip = new int[4];
	        if (ax < bx) { // clip left
	            clip[0] = bx;
	            if (ax + aw < bx + bw) {
	                clip[2] = aw - (bx - ax);
	            } else {
	            	clip[2] = bw;
	            }
	        } else { // clip right
	        	clip[0] = ax;
	            if (ax+aw < bx + bw) {
	            	clip[2] = aw;
	            } else {
	            	clip[2] = bw - (ax - bx);
	            }
	        }
	        if (ay < by) { // clip top
	        	clip[1] = by;
	            if (ay + ah < by + bh) {
	            	clip[3] = ah - (by - ay);
	            } else {
	            	clip[3] = bh;
	            }
	        } else { // clip bottom
	            clip[1] = ay;
	            if (ay + ah < by + bh) {
	            	clip[3] = ah;
	            } else {
	            	clip[3] = bh - (ay - by);
	            }
	        }
	        canvas.setClip(clip[0], clip[1], clip[2], clip[3]);
	    } else {
	        // A zero-size rectangle makes the following image draw a no-op when the boxes do not
	        // meet.
	        canvas.setClip(0, 0, 0, 0);
	    }
	}

	/**
	 * Draws a string with an outline to the canvas
	 * @param canvas Non-null canvas to draw the string onto
	 * @param s The non-null string to draw
	 * @param x The x coordinate to start drawing the string at horizontally
	 * @param y The y coordinate to start drawing the string at vertically
	 * @param anchor The anchor to draw the string with - see javax.microedition.lcdui.Graphics
	 * @param fillColor The color to fill the text with - the foreground color
	 * @param lineColor The color to use on the text outline - the background color
	 */
	public static void drawOutlinedText(javax.microedition.lcdui.Graphics canvas, String s, int x, int y, int anchor, int fillColor, int lineColor) {
		canvas.setColor(lineColor);
		// The four shifted copies in the outline colour go first so the fill drawn last sits on
		// top.
		canvas.drawString(s, x - 1, y, anchor);
		canvas.drawString(s, x + 1, y, anchor);
		canvas.drawString(s, x, y - 1, anchor);
		canvas.drawString(s, x, y + 1, anchor);
		canvas.setColor(fillColor);
		canvas.drawString(s, x, y, anchor);
	}
	
	/**
	 * Flags with 64 every neighbour of the tile at x, y that the tile opens onto
	 * (bits 1, 2, 4, 8 for up, right, down, left), unless that neighbour already carries 128
	 * @param map Non-null 2d array representing the level where each location is a tile
	 * @param x The x coordinate of the tile
	 * @param y The y coordinate of the tile
	 */
	public static void revealRooms(short[][] map, int x, int y) {
		if ((map[y][x] & 1) != 0) {
			// Tiles at the map border must not carry bits pointing outward, since neighbours are
			// indexed without bounds checks.
			if ((map[y - 1][x] & 128) == 0) {
				map[y - 1][x] |= 64;
			}
		}
		if ((map[y][x] & 2) != 0) {
			if ((map[y][x + 1] & 128) == 0) {
				map[y][x + 1] |= 64;
			}
		}
		if ((map[y][x] & 4) != 0) { 
			if ((map[y + 1][x] & 128) == 0) {
				map[y + 1][x] |= 64;
			}
		}
		if ((map[y][x] & 8) != 0) {
			if ((map[y][x - 1] & 128) == 0) {
				map[y][x - 1] |= 64;
			}
		}
	}
	
	/**
	 * Draws a fade in/out effect onto the screen. If there's no currentFade, the destColor
	 * is filled in - if there is a fade, a transparent filled in image is drawn onto the 
	 * screen simulating the fade.
	 * @param canvas Non-null canvas to draw the fade onto
	 * @param destColor The hex color value that will be where the fade is ending
	 * @param currentFade The current fade step: 1 to 7 draws an overlay whose opacity falls as the step
	 * 			grows, 0 fills the screen with destColor, a negative step draws an overlay whose opacity
	 * 			grows with the step's magnitude, and 8 or more draws nothing.
	 */
	public static void drawFade(javax.microedition.lcdui.Graphics canvas, int destColor, int currentFade) {
		canvas.setClip(0, 0, 320, 240);
		int[] fadeImage = new int[320 * 240];
		if (currentFade > 0 && currentFade < 8) {
			// Step 1 gives alpha 252 and step 7 gives 36. destColor must fit in 24 bits or its top
			// byte mixes into the alpha.
			int alpha = (8 - currentFade) * 36;
			for (int i = fadeImage.length - 1; i >= 0; i--) {
				fadeImage[i] = (alpha << 24) | (destColor);
			}
			canvas.drawRGB(fadeImage, 0, 320, 0, 0, 320, 240, true);
		} else if (currentFade == 0) {
			canvas.setColor(destColor);
			canvas.fillRect(0, 0, 320, 240);
		} else if (currentFade < 0) {
			// Step -1 gives alpha 36 and step -7 gives 252.
			int alpha = -currentFade * 36;
			for (int i = fadeImage.length - 1; i >= 0; i--) {
				fadeImage[i] = (alpha << 24) | (destColor);
			}
			canvas.drawRGB(fadeImage, 0, 320, 0, 0, 320, 240, true);
		}
	}
	
	/**
	 * Draws a progress bar at a fixed position on the screen
	 * @param canvas Non-null canvas to draw the progress bar onto
	 * @param x Unused
	 * @param y Unused
	 * @param value The value currently being represented
	 * @param max The maximum value possible that can be represented
	 * 			- value/max determines the size of the fill in of the progress bar
	 */
	public static void drawLoading(javax.microedition.lcdui.Graphics canvas, int x, int y, int value, int max) {
		canvas.setClip(0, 0, 320, 240);
		if (max > 0) {
			canvas.setColor(0);
			canvas.fillRoundRect(34, 113, 248 + 4, 5, 2, 2);
			canvas.setColor(0xFFFFFF);
			canvas.drawRoundRect(34, 113, 248 + 4 - 1, 4, 2, 2);
			canvas.setColor(0xFFFFFF);
			// The fill width is value * 248 / max, so 50 of 100 gives 124. The max > 0 guard keeps
			// max from being a divisor of zero.
			canvas.fillRoundRect(36, 115, value * 248 / max, 1, 2, 2);
		}
	}

	/**
	 * Draws numbers onto the canvas at a specified location - when max is above 1 exactly max digits
	 * are drawn, padded with leading zeros; otherwise only the digits the value has are drawn.
	 * @param canvas Non-null canvas to draw the numbers onto
	 * @param imageIndex The index of the image to use for drawing the numbers
	 * @param value The positive integer value of the number to display
	 * @param x The x coordinate location to draw the number at, relative to the anchor
	 * @param y The y coordinate location to draw the number at, relative to the anchor
	 * @param width The width in pixels of each drawn digit
	 * @param offset The spacing between each digit - due to kerning, some images should use a negative offset
	 * @param max The number of digits to draw, or 1 or less for the value's own digit count
	 * @param anchor The alignment of the number to display - see javax.microedition.lcdui.Graphics
	 */
	public static void drawDigits(javax.microedition.lcdui.Graphics canvas, int imageIndex, int value, int x, int y, int width, int offset, int max, int anchor) {
		int fullWidth = 0;
		int height = ImageCache.images[imageIndex].getHeight();
		if (max > 1) {
			// For 3 digits, width 8 and offset -1 this is 3 * 7 + 1 = 22; the gap after the last
			// digit is not counted.
			fullWidth = ((width + offset) * max) - offset;
		} else {
			if (value != 0) {
				int i = value;
				while (i > 0) {
					fullWidth += width + offset;
					i /= 10;
				}
				fullWidth -= offset;
			} else {
				fullWidth = width;
			}
		}
		if ((anchor & 8) == 8) {
			x -= fullWidth;
		} else if ((anchor & 1) == 1) {
			x -= fullWidth >> 1;
		}
		if ((anchor & 32) == 32) {
			y -= height;
		} else if ((anchor & 2) == 2) {
			y -= height >> 1;
		}
		// A zero value with no fixed count would draw nothing in the loop below, so one '0' glyph
		// is drawn directly.
		if (max < 2 && value == 0) {
			canvas.setClip(x, y, width, height);
			canvas.drawImage(ImageCache.images[imageIndex], x, y, 20);
		} else {
			// Digits are drawn right to left from the last cell, taking value % 10 each step. When
			// max > 1, a value that runs out of digits keeps yielding 0, which gives the leading
			// zeros.
			int cursor = (x + fullWidth) - width;
			if (max > 1) {
				while (max > 0) {
					canvas.setClip(cursor, y, width, height);
					// The image is a strip of ten glyphs; shifting it left by digit * width puts
					// that digit's glyph in the one-digit clip at cursor.
					canvas.drawImage(ImageCache.images[imageIndex], cursor - ((value % 10) * width), y, 20);
					cursor -= width + offset;
					value /= 10;
					max--;
				}
			} else {
				while (value > 0) {
					canvas.setClip(cursor, y, width, height);
					canvas.drawImage(ImageCache.images[imageIndex], cursor - ((value % 10) * width), y, 20);
					cursor -= width + offset;
					value /= 10;
				}
			}
		}
	}

	/**
	 * Gets a random number from 0 to n (exclusive)
	 * @param n The exclusive upper bound, or 0 to always get 0
	 * @return A random number from 0 to n (exclusive)
	 */
	public static int randomBelow(int n) {
		// The remainder lies strictly between -n and n, so abs gives 0 to n - 1 and never meets
		// Integer.MIN_VALUE.
		return n == 0 ? 0 : Math.abs(MainGameScreen.random.nextInt() % n);
	}

	/**
	 * Converts a 4 byte big endian byte array into an integer
	 * @param b Byte array of length 4
	 * @return An integer
	 */
	public static int bytesToInt(byte[] b) {
		// The sign-extended bits of b[0] shift out past bit 31.
		int p = b[0] << 24;
		for (int i = 1, j = 2; j >= 0; i++, j--) {
			// Masking turns a signed byte into 0..255, so -1 becomes 255 instead of setting the
			// higher bits.
			p |= ((b[i] + 256) & 0xFF) << (j << 3);
		}
		return p;
	}
}

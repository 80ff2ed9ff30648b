/**
 * Keeps a 320-pixel-wide, viewHeight-tall scroll window over the map, clamped to bounds that
 * initBounds derives from the map's pixel size. In follow mode each update recentres the window on
 * node followIndex and records its direction of travel in scrollFlags. While targetX is set,
 * update instead pans by scrollSpeed per call and runs pendingAction as a script on arrival.
 * initBounds must run before followEntity or a follow-mode update, because both clamp against the
 * bounds it sets.
 */
public final class Camera 
{
	private CodeBuilder game;
	public int scrollX, scrollY;
	private int maxScrollX, maxScrollY;
	private int clampedX, clampedY, minScrollX, minScrollY, lastMode;
	/**
	 * Slots 0 and 1 mirror the last written scroll position; slots 2 and 3 hold 320 and 240 from
	 * the constructor.
	 */
	private int[] scrollPos;
	private int scrollFlags;
	private int followIndex;
	public int targetX, targetY, scrollSpeed;
	public int pendingAction;
	public static int viewHeight;

	public Camera(CodeBuilder g) {
		targetX = -10000;
		targetY = 0;
		scrollSpeed = 1;
		// -1 means no script runs when a pan reaches its target.
		pendingAction = -1;
		game = g;
		clampedX = -1;
		clampedY = -1;
		lastMode = -1;
		scrollPos = new int[4];
		scrollPos[2] = 320;
		scrollPos[3] = 240;
		viewHeight = 210;
		followIndex = -1;
	}

	public final void initBounds() {
		lastMode = -1;
		followIndex = game.startIndex;
		switch ( 5 ) {
		case 5:
			if (5 != lastMode) {
				lastMode = 5;
				if (CodeBuilder.mapCols << game.shiftX >= 320) {
					minScrollX = 0;
					maxScrollX = (CodeBuilder.mapCols << game.shiftX) - 320;
				} else {
					// A map narrower than the view gets equal negative bounds that centre it: 256
					// pixels wide gives (256 - 320) >> 1 = -32.
					minScrollX = (CodeBuilder.mapCols << game.shiftX) - 320 >> 1;
					maxScrollX = minScrollX;
				}

				if (game.mapRows << game.shiftY >= viewHeight) {
					minScrollY = 0;
					maxScrollY = (game.mapRows << game.shiftY) - viewHeight;
				} else {
					minScrollY = (game.mapRows << game.shiftY) - viewHeight >> 1;
					maxScrollY = minScrollY;
				}

				// Offsets 160 and 120 put the node at the window centre; a node at x 100 gives
				// -60, which is clamped up to minScrollX.
				clampedX = Math.min(Math.max(game.nodes[followIndex].posX - 160, minScrollX), maxScrollX);
				clampedY = Math.min(Math.max(game.nodes[followIndex].posY - 120, minScrollY), maxScrollY);
				scrollFlags = 0;
				scrollX = clampedX;
				scrollY = clampedY;
				scrollPos[0] = scrollX;
				scrollPos[1] = scrollY;
			}
		default:
		}
	}

	/**
	 * Snaps straight to node i without panning and resets scrollFlags, reusing the bounds from the
	 * last initBounds.
	 */
	public final void followEntity(int i) {
		followIndex = i;
		clampedX = Math.min(Math.max(game.nodes[followIndex].posX - 160, minScrollX), maxScrollX);
		clampedY = Math.min(Math.max(game.nodes[followIndex].posY - 120, minScrollY), maxScrollY);
		scrollFlags = 0;
		scrollX = clampedX;
		scrollY = clampedY;
		scrollPos[0] = scrollX;
		scrollPos[1] = scrollY;
	}

	// Pans towards the target when one is set (-10000 means none), otherwise follows the tracked node
	public final void update() {
		if (targetX != -10000) {
			// Steps by scrollSpeed until within scrollSpeed of the target, then snaps, so the
			// target is reached exactly.
			if (scrollX < targetX - scrollSpeed) {
				scrollX += scrollSpeed;
			} else if (scrollX > targetX + scrollSpeed) {
				scrollX -= scrollSpeed;
			} else {
				scrollX = targetX;
			}

			if (scrollY < targetY - scrollSpeed) {
				scrollY += scrollSpeed;
			} else if (scrollY > targetY + scrollSpeed) {
				scrollY -= scrollSpeed;
			} else {
				scrollY = targetY;
			}

			if (scrollX == targetX && scrollY == targetY) {
				// Value 4 clears the target so later updates follow the node again; other actions
				// leave the camera parked on the target.
				if (pendingAction == 4) {
					targetX = -10000;
				}

				if (pendingAction > 0) {
					ScriptScheduler.triggerScript(pendingAction);
					pendingAction = -1;
				}
			}
		} else {
			scrollX = Math.min(Math.max(game.nodes[followIndex].posX - 160, minScrollX), maxScrollX);
			scrollY = Math.min(Math.max(game.nodes[followIndex].posY - 120, minScrollY), maxScrollY);
			// Direction flags change only while the window is not pinned at a bound.
			if (scrollX != minScrollX && scrollX != maxScrollX) {
				if (game.nodes[followIndex].posX > game.nodes[followIndex].prevX) {
					scrollFlags = scrollFlags & ~3 | 1;
				} else if (game.nodes[followIndex].posX < game.nodes[followIndex].prevX) {
					scrollFlags = scrollFlags & ~1 | 3;
				} else {
					scrollFlags = scrollFlags & ~1 & ~3;
				}
			}

			if (scrollY != minScrollY && scrollY != maxScrollY) {
				if (game.nodes[followIndex].posY > game.nodes[followIndex].prevY) {
					scrollFlags |= 2;
				} else {
					scrollFlags &= -3;
				}
			}

			if (scrollPos[0] == scrollX && scrollPos[1] == scrollY) {
				return;
			}
		}

		scrollPos[0] = scrollX;
		scrollPos[1] = scrollY;
	}
}

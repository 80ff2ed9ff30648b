/*
 * A full-screen canvas that shows three flows through one byte state machine: a charge
 * confirmation and its progress log, a description with an external link, and local high-score
 * tables with name entry. The entry points open, showDescription, openRankingBoard and submitScore
 * set the text, soft-key widths and state, and most then show this canvas through beginLoad. Key
 * and pointer callbacks only record a pending key and pointer positions. The static handleKeyState
 * consumes that key, and the static tickState advances scrolling and the charge wait, so both must
 * be driven repeatedly for the screen to react. The key/value configuration text is read once per
 * construction into the static configText, and lookupText reads it by key.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.midlet.MIDlet;

/**
 * Scrollable text-panel screen with three uses:
 * <ul>
 *   <li><b>More games</b> (更多游戏): shows the description read from
 *       soco.bin and offers to open the configured link.</li>
 *   <li><b>Ranking</b> (排行榜): shows the local score tables, lets the
 *       player enter a name for a new high score and cycles through the
 *       tables via Left/Right keys.</li>
 *   <li><b>Charging</b>: shows the charge-point description, starts the
 *       charge on confirmation and reports the result.</li>
 * </ul>
 *
 * <p>Manages: its own display area, scroll bar, soft-key labels, and
 * state machine for the modes above.
 */
public final class ScoreRankScreen extends javax.microedition.lcdui.Canvas implements javax.microedition.lcdui.CommandListener {
  // ---- Core references ----
  private MIDlet midlet;             // Owner midlet
  private ChargeManager uploader;         // Charge manager
  private javax.microedition.lcdui.Display display;   // Display manager
  private MainGameScreen parentMenu;       // Screen passed in with the charge request

  // ---- Content area ----
  private byte lineHeight;
  /**
   * Scroll model in pixels: scrollOffset runs from 0 to contentHeight - viewportHeight.
   * scrollSpeed is the per-tick step. scrollDirection holds the game action (1 up, 6 down) of a
   * held scroll key, or -1 when none is held.
   */
  private int viewportHeight, contentHeight, scrollOffset, scrollSpeed, scrollDirection;
  private TextLayout messageView;

  // ---- State machine ----
  private byte state;
  /**
   * Set by beginLoad and submitScore and cleared only through clearLoading; this class never reads
   * it itself, only isLoading exposes it.
   */
  private boolean loading;
  /**
   * pendingKey holds either a soft-key code or a game action, with -1 meaning none; handleKeyState
   * resets it to -1 after every call, so each press is acted on at most once.
   */
  private int leftSoftKeyCode, rightSoftKeyCode, pendingKey;
  /**
   * Charge-point type passed to open; it is forwarded to ChargeManager, and -1 marks none.
   */
  private int recordId;

  // ---- Font ----
  private javax.microedition.lcdui.Font font;

  // ---- Ranking data ----
  private HighScoreStore rankingBoard;
  private int boardIndex;          // 0..count-1 currently displayed category
  private int highlightRow;        // Row to highlight (0-based, -1=none)
  /**
   * Horizontal centres of the rank, score and name columns, computed by layoutRanking and drawn
   * with a centred anchor.
   */
  private int rankColX, scoreColX, nameColX;
  /**
   * Score held between submitScore and commandAction so the name typed in the form can be stored
   * with it.
   */
  private int score;

  // ---- Name-entry UI (only when player qualifies) ----
  private javax.microedition.lcdui.Form inputForm;
  private javax.microedition.lcdui.TextField nameField;
  private javax.microedition.lcdui.Command okCommand;

  // ---- Dynamic text ----
  private String chatLog;
  /**
   * Flat pairs from the store: even index = score text, odd index = name, and the last pair is
   * rank 1.
   */
  private String rankRows[];
  /**
   * The current prompt is kept apart from chatLog so it can be shown highlighted and then appended
   * plainly once answered.
   */
  private String pendingText;

  // ---- Configuration text (static, loaded from soco.bin) ----
  private static String configText;
  private String descText;   // Cached 更多游戏_描述
  private String linkUrl;     // Cached 更多游戏_链接地址

  // ---- Timer used while waiting for the charge to finish ----
  private long waitStartTime;
  /**
   * Timestamp of the previous tick, used to detect pauses while waiting for the charge.
   */
  private long lastFrameTime;

  // ---- Session handle ----
  private javax.microedition.lcdui.Displayable sessionHandle;

  // ---- Touch / drag tracking ----
  private int lastPointerX, lastPointerY;   // Previous touch position
  private int pressX, pressY;             // Touch-press position
  private int dragThreshold;     // Horizontal-drag threshold to simulate left/right key
  private int screenWidth, screenHeight;
  private int leftKeyWidth, rightKeyWidth;  // Cached widths for soft-key label positioning
  private int keyLayout;               // 0 = default soft-key layout, otherwise mirrored

  public ScoreRankScreen(MIDlet midlet, javax.microedition.lcdui.Display display) {
    this.midlet = midlet;
    this.display = display;

    keyLayout = 0;
    screenWidth = 320;
    screenHeight = 240;
    // MIDP face 64, style 0, size 8 = proportional, plain, small.
    font = javax.microedition.lcdui.Font.getFont(64, 0, 8);
    // Each text row is the font height plus 4 pixels of padding; every band, bar and viewport size
    // below is a multiple of this.
    lineHeight = (byte)(font.getHeight() + 4);

    // The soft keys are matched by these raw codes in keyPressed, keyReleased and pointerPressed;
    // all other keys are converted to game actions.
    leftSoftKeyCode = -6;
    rightSoftKeyCode = -7;

    // -1 in these fields means "no key", "no held scroll key" and "no active touch".
    pendingKey = -1;
    scrollDirection = -1;
    lastPointerX = -1;
    lastPointerY = -1;
    pressX = -1;
    pressY = -1;
    dragThreshold = 10;

    // Load soco.bin
    configText = null;
    {
      // Any failure leaves configText null, and open and showDescription then show an error text
      // with a back-only menu.
      try {
        // The resource is read twice: first byte by byte to count its length, then into an array
        // of exactly that size, decoded as UTF-8.
        int i = 0;
        getClass();
        InputStream inputstream = MIDPHelper.l("/soco.bin");
        while (inputstream.read() != -1) {
          i++;
        }
        inputstream.close();
        byte x[] = new byte[i];
        getClass();
        inputstream = MIDPHelper.l("/soco.bin");
        inputstream.read(x);
        inputstream.close();
        configText = new String(x, "UTF-8");
      } catch (Exception e) {  }
    }

    // Create content text display
    messageView = new TextLayout();
    // Two colours handed to the layout as its parameter palette, with 0x99CCCC as the default text
    // colour.
    int[] colors = {0xFFFF00, 0xFF0000};
    messageView.resetDefaultColor(0x99CCCC);
    messageView.setParams(colors);
    messageView.setFont(font);
    // viewportHeight is still 0 here; every entry point sets the real bounds before setting text.
    messageView.setBounds(screenWidth - 8, viewportHeight);

    // Initialize payment
    uploader = new ChargeManager(midlet);

    // Initialize record type
    recordId = -1;

    // Initialize ranking data
    rankingBoard = new HighScoreStore(midlet);

    // Read configs to check if description and link exist
    descText = lookupText("更多游戏_描述");
    // Both values are cached once; isConfigured relies on lookupText returning "" rather than
    // null.
    linkUrl = lookupText("更多游戏_链接地址");

    // State 0 matches no case in handleKeyState, tickState or paint, so until an entry point runs,
    // only the background is painted.
    state = 0;
  }

  /**
   * Paints a vertical scroll bar at the right edge of the content area
   * when the content is scrollable.
   */
  private void paintScrollBar(javax.microedition.lcdui.Graphics tileCanvas) {
    // The track top works out to lineHeight + 4 when the viewport is screenHeight - 2*lineHeight -
    // 8; for example, 240 - 16 - 4 - 200 = 20 with a 16-pixel line height.
    if (this.contentHeight > this.viewportHeight) {
      tileCanvas.setClip(0, 0, this.screenWidth, this.screenHeight);
      tileCanvas.setColor(0x99CCCC);
      tileCanvas.drawRect(
          (this.screenWidth - 8),
          ((this.screenHeight - this.lineHeight - 4) - this.viewportHeight),
          4,
          this.viewportHeight);
      // The thumb offset and height are proportional to the share of content visible: with
      // viewport 200, content 400 and offset 100, the thumb starts 50 pixels down and is
      // 200*200/400+1 = 101 pixels tall.
      tileCanvas.fillRect(
          (this.screenWidth - 8),
          (((this.screenHeight - this.lineHeight - 4) - this.viewportHeight)
              + ((this.scrollOffset * this.viewportHeight) / this.contentHeight)),
          4,
          ((this.viewportHeight * this.viewportHeight) / this.contentHeight + 1));
    }
  }

  /**
   * Returns the loading flag.
   */
  static boolean isLoading(ScoreRankScreen scoreRankScreen) {
    // These static accessors read and change private fields of a given instance for code in the
    // same package.
    return scoreRankScreen.loading;
  }

  /**
   * Returns the current state.
   */
  static byte getState(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.state;
  }

  /**
   * Returns the current record type in use.
   */
  static int getRecordId(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.recordId;
  }

  /**
   * Returns the payment manager instance.
   */
  static ChargeManager getUploader(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.uploader;
  }

  /**
   * Returns the parent screen.
   */
  static MainGameScreen getParentMenu(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.parentMenu;
  }

  /**
   * Resets the current record type to -1.
   */
  static void resetRecordId(ScoreRankScreen scoreRankScreen) {
    scoreRankScreen.recordId = -1;
  }

  /**
   * Resets the state to 0.
   */
  static void resetState(ScoreRankScreen scoreRankScreen) {
    scoreRankScreen.state = 0;
  }

  /**
   * Returns the display manager.
   */
  static javax.microedition.lcdui.Display getDisplay(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.display;
  }

  /**
   * Returns the session handle.
   */
  static javax.microedition.lcdui.Displayable getSessionHandle(ScoreRankScreen scoreRankScreen) {
    return scoreRankScreen.sessionHandle;
  }

  /**
   * Clears the loading flag.
   */
  static void clearLoading(ScoreRankScreen scoreRankScreen) {
    scoreRankScreen.loading = false;
  }

  /**
   * Looks up a value by key from the static configText.
   * Returns the text after the key and one separator character, up to
   * the next "\r\n", or empty string if not found.
   */
  public static String lookupText(String key) {
    // Returns "" rather than null, so callers can test length() directly.
    if (configText == null || key == null) {
      return "";
    }
    int i;
    String result = "";
    if ((i = configText.indexOf(key)) > -1) {
      // Skips the key and one separator character: with text "k=abc\r\n" and key "k", i becomes 2,
      // the line end is found at 5, and "abc" is returned trimmed.
      i += (key.length() + 1);
      if (configText.indexOf("\r\n", i) > 0) {
        int j = configText.indexOf("\r\n", i);
        // When the value runs to the end of the text with no line break, the else branch takes the
        // rest of the text instead.
        result = (i == j) ? "" : configText.substring(i, j).trim();
      } else {
        result = (i == configText.length()) ? "" : configText.substring(i, configText.length()).trim();
      }
    }
    return result;
  }

  /**
   * Handles pending key processing per state.
   */
  static void handleKeyState(ScoreRankScreen scoreRankScreen) {
    // Each state that shows scrollable text also converts a pending drag into scrolling or a
    // left/right key first, through updateDrag, before the key is tested.
    switch(scoreRankScreen.state) {
    case ScoreRankScreen.STATE_SHOW_RESULT:
      scoreRankScreen.updateDrag();
      if (scoreRankScreen.pendingKey == scoreRankScreen.rightSoftKeyCode) {
        // The right soft key only marks the screen closed; nothing in this class switches the
        // display away on that state.
        scoreRankScreen.state = STATE_CLOSED;
      } else if (scoreRankScreen.contentHeight > scoreRankScreen.viewportHeight) {
        // 50 and 56 are the MIDP key codes for 2 and 8; 1 and 6 are the UP and DOWN game actions.
        // scrollDirection keeps the game-action code for keyReleased to match against the released
        // key.
        if (scoreRankScreen.pendingKey == 50 || scoreRankScreen.pendingKey == 1) {
          scoreRankScreen.scrollDirection = 1;
        } else if (scoreRankScreen.pendingKey == 56 || scoreRankScreen.pendingKey == 6) {
          scoreRankScreen.scrollDirection = 6;
        }
      }
      break;
    case ScoreRankScreen.STATE_PAYMENT_CONFIRM:
      scoreRankScreen.updateDrag();
      // The left soft key confirms the charge: the answered prompt moves into the log and a
      // sending line takes its place while the worker runs.
      if (scoreRankScreen.pendingKey == scoreRankScreen.leftSoftKeyCode) {
        // Start the charge in the background via ChargeManager
        scoreRankScreen.uploader.startCharge(scoreRankScreen.recordId);
        // The log gets the prompt without its highlight markup followed by a new "> " line, so the
        // next pendingText starts a fresh entry.
        scoreRankScreen.chatLog = (new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append(scoreRankScreen.pendingText).append("%n%> ").toString();
        scoreRankScreen.pendingText = "正在发送...";
        scoreRankScreen.messageView.setText((new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("%c0%").append(scoreRankScreen.pendingText).append("%c%").toString());
        scoreRankScreen.state = STATE_WAITING_FOR_SEND;
        // Both timestamps start equal so tickState's pause check and its 30-second timeout begin
        // counting from now.
        scoreRankScreen.waitStartTime = System.currentTimeMillis();
        scoreRankScreen.lastFrameTime = scoreRankScreen.waitStartTime;
      } else if (scoreRankScreen.pendingKey == scoreRankScreen.rightSoftKeyCode) {
        scoreRankScreen.state = STATE_CLOSED;
      } else if (scoreRankScreen.contentHeight > scoreRankScreen.viewportHeight) {
        if (scoreRankScreen.pendingKey == 50 || scoreRankScreen.pendingKey == 1) {
          scoreRankScreen.scrollDirection = 1;
        } else if (scoreRankScreen.pendingKey == 56 || scoreRankScreen.pendingKey == 6) {
          scoreRankScreen.scrollDirection = 6;
        }
      }
      break;
    case ScoreRankScreen.STATE_LINK_CONFIRM:
      scoreRankScreen.updateDrag();
      // Confirming the link requests the platform to open linkUrl and then ends the MIDlet.
      if (scoreRankScreen.pendingKey == scoreRankScreen.leftSoftKeyCode) {
        try {
          // An exception from platformRequest is swallowed, so notifyDestroyed still runs.
          scoreRankScreen.midlet.platformRequest(scoreRankScreen.linkUrl);
        } catch (Exception e) {  }
        scoreRankScreen.midlet.notifyDestroyed();
      } else if (scoreRankScreen.pendingKey == scoreRankScreen.rightSoftKeyCode) {
        scoreRankScreen.state = STATE_CLOSED;
      } else if (scoreRankScreen.contentHeight > scoreRankScreen.viewportHeight) {
        if (scoreRankScreen.pendingKey == 50 || scoreRankScreen.pendingKey == 1) {
          scoreRankScreen.scrollDirection = 1;
        } else if (scoreRankScreen.pendingKey == 56 || scoreRankScreen.pendingKey == 6) {
          scoreRankScreen.scrollDirection = 6;
        }
      }
      break;
    case ScoreRankScreen.STATE_RANK_BROWSE:
      // boardIndex is -1 when no table is configured; the left key is then ignored and paint hides
      // its label.
      if (scoreRankScreen.pendingKey == scoreRankScreen.leftSoftKeyCode && scoreRankScreen.boardIndex >= 0) {
        // Four rows are reserved here instead of two, because the table view adds a board-name row
        // and a column-header row above the list.
        scoreRankScreen.viewportHeight = scoreRankScreen.screenHeight - (scoreRankScreen.lineHeight << 2) - 8;
        scoreRankScreen.layoutRanking();
        scoreRankScreen.state = STATE_RANK_VIEW;
      } else if (scoreRankScreen.pendingKey == scoreRankScreen.rightSoftKeyCode) {
        scoreRankScreen.state = STATE_CLOSED;
      }
      break;
    case ScoreRankScreen.STATE_RANK_VIEW:
      scoreRankScreen.updateDrag();
      // Codes 54/52 are the keys 6 and 4, and 5/2 are the RIGHT/LEFT game actions, which
      // updateDrag also produces for horizontal swipes.
      if (scoreRankScreen.pendingKey == 54 || scoreRankScreen.pendingKey == 5 || scoreRankScreen.pendingKey == 52 || scoreRankScreen.pendingKey == 2) {
        if (scoreRankScreen.rankingBoard.getCount() > 1) {
          if (scoreRankScreen.pendingKey == 54 || scoreRankScreen.pendingKey == 5) {
            // Cycling wraps both ways; with 3 tables, going back from index 0 gives (0 + 3 - 1) %
            // 3 = 2.
            scoreRankScreen.boardIndex = (scoreRankScreen.boardIndex + 1) % scoreRankScreen.rankingBoard.getCount();
          } else if (scoreRankScreen.pendingKey == 52 || scoreRankScreen.pendingKey == 2) {
            scoreRankScreen.boardIndex = (scoreRankScreen.boardIndex + scoreRankScreen.rankingBoard.getCount() - 1) % scoreRankScreen.rankingBoard.getCount();
          }
          // The highlight of a newly entered score applies only to the table it was added to, so
          // it is cleared when switching tables.
          scoreRankScreen.highlightRow = -1;
          scoreRankScreen.layoutRanking();
          scoreRankScreen.scrollOffset = 0;
        }
      } else if (scoreRankScreen.pendingKey == scoreRankScreen.rightSoftKeyCode) {
        scoreRankScreen.state = STATE_CLOSED;
      } else if (scoreRankScreen.contentHeight > scoreRankScreen.viewportHeight) {
        if (scoreRankScreen.pendingKey == 50 || scoreRankScreen.pendingKey == 1) {
          scoreRankScreen.scrollDirection = 1;
        } else if (scoreRankScreen.pendingKey == 56 || scoreRankScreen.pendingKey == 6) {
          scoreRankScreen.scrollDirection = 6;
        }
      }
      break;
    }
    // Cleared for every state, including ones with no case, so a key pressed during name entry is
    // dropped.
    scoreRankScreen.pendingKey = -1;
  }

  /**
   * Per-frame state update.
   */
  static void tickState(ScoreRankScreen scoreRankScreen) {
    switch(scoreRankScreen.state) {
    case ScoreRankScreen.STATE_WAITING_FOR_SEND:
      {
        // Pauses of a second or more do not count towards the timeout
        long previousFrameTime = scoreRankScreen.lastFrameTime;
        // Any gap of a second or more between ticks shifts the start forward by the whole gap; a
        // 5000 ms pause adds 5000 ms, so time spent suspended is not counted.
        scoreRankScreen.lastFrameTime = System.currentTimeMillis();
        if (scoreRankScreen.lastFrameTime - previousFrameTime >= 1000L) {
          scoreRankScreen.waitStartTime += scoreRankScreen.lastFrameTime - previousFrameTime;
        }

        // Check if the background worker has finished
        if (!scoreRankScreen.uploader.isWorkerAlive()) {
          // When the worker has ended with the stopped flag set, the charge is treated as sent.
          // The point's flag then decides whether the flow finishes or asks again.
          if (ChargeManager.stopped) {
            // Flag 0 ends the flow with a back-only result; the log is shown without a pending
            // prompt and both texts are dropped.
            if (scoreRankScreen.uploader.getFlag(scoreRankScreen.recordId) == 0) {
              scoreRankScreen.chatLog = (new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("%c0%发送完毕，请返回游戏%c%").toString();
              scoreRankScreen.messageView.setText(scoreRankScreen.chatLog);
              scoreRankScreen.chatLog = null;
              scoreRankScreen.pendingText = null;
              scoreRankScreen.setBackOnlyMenu();
            } else {
              // A non-zero flag means another charge for the same point is offered: the screen
              // returns to the send/cancel confirmation with recordId unchanged.
              scoreRankScreen.chatLog = (new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("发送成功。%n%> ").toString();
              scoreRankScreen.pendingText = (new StringBuffer(String.valueOf(scoreRankScreen.uploader.getPointDescription(scoreRankScreen.recordId)))).append("是否继续？").toString();
              scoreRankScreen.messageView.setText((new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("%c0%").append(scoreRankScreen.pendingText).append("%c%").toString());
              scoreRankScreen.setSendCancelMenu();
            }
          } else {
            // Otherwise the failure text includes ChargeManager.errorMessage; open clears it first
            // so a stale message from an earlier attempt is not shown.
            scoreRankScreen.chatLog = (new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("%c1%发送失败，请检查网络（").append(ChargeManager.errorMessage).append("）%c%").toString();
            scoreRankScreen.messageView.setText(scoreRankScreen.chatLog);
            scoreRankScreen.chatLog = null;
            scoreRankScreen.pendingText = null;
            scoreRankScreen.setBackOnlyMenu();
          }
          // The worker is released in every finished branch, so the next confirmation can start a
          // new one.
          scoreRankScreen.uploader.releaseWorker();
        } else if (scoreRankScreen.lastFrameTime - scoreRankScreen.waitStartTime >= 30000L) {
          // 30 second timeout — show error and release worker
          scoreRankScreen.uploader.releaseWorker();
          // After 30 seconds of counted waiting, the worker is released without a result and a
          // timeout error ends the flow.
          scoreRankScreen.chatLog = (new StringBuffer(String.valueOf(scoreRankScreen.chatLog))).append("%c1%连接超时，请检查网络%c%").toString();
          scoreRankScreen.messageView.setText(scoreRankScreen.chatLog);
          scoreRankScreen.chatLog = null;
          scoreRankScreen.pendingText = null;
          scoreRankScreen.setBackOnlyMenu();
        }

        // Update content size and scroll
        scoreRankScreen.contentHeight = scoreRankScreen.messageView.getContentHeight();
        // When the text outgrows the viewport, it is laid out again 8 pixels narrower to leave
        // room for the scroll bar, and its height is measured again.
        if (scoreRankScreen.contentHeight > scoreRankScreen.viewportHeight) {
          scoreRankScreen.messageView.setBounds(scoreRankScreen.screenWidth - 16, scoreRankScreen.viewportHeight);
          scoreRankScreen.contentHeight = scoreRankScreen.messageView.getContentHeight();
        }
        // Pinned to the bottom so the newest log line stays visible while waiting.
        scoreRankScreen.scrollOffset = Math.max(0, scoreRankScreen.contentHeight - scoreRankScreen.viewportHeight);
        break;
      }
    // These states share the key-driven and fling scrolling.
    case ScoreRankScreen.STATE_SHOW_RESULT:
    case ScoreRankScreen.STATE_PAYMENT_CONFIRM:
    case ScoreRankScreen.STATE_LINK_CONFIRM:
      scoreRankScreen.updateScroll();
      break;
    case ScoreRankScreen.STATE_RANK_VIEW:
      scoreRankScreen.updateScroll();
      break;
    default:
      break;
  }
}

  /**
   * A held scroll key sets a speed of one line per tick. Without one, the speed decays by 2 pixels
   * per tick toward zero, so a fling of 12 moves 10, 8, 6, 4, 2. The offset is clamped to
   * 0..contentHeight-viewportHeight.
   */
  private void updateScroll() {
    if (scrollDirection == 1) {
      scrollSpeed = -lineHeight;
    } else if (scrollDirection == 6) {
      scrollSpeed = lineHeight;
    } else if (scrollSpeed > 0) {
      // A speed of -1, left by keyReleased, drops to 0 on the next tick, so the scroll stops at
      // once.
      scrollSpeed = Math.max(0, scrollSpeed - 2);
    } else {
      if (scrollSpeed < 0) {
        scrollSpeed = Math.min(0, scrollSpeed + 2);
      }
    }
    if (scrollSpeed < 0) {
      scrollOffset = Math.max(0, scrollOffset + scrollSpeed);
    } else {
      if (scrollSpeed > 0) {
        scrollOffset = Math.min(contentHeight - viewportHeight, scrollOffset + scrollSpeed);
      }
    }
  }

  /**
   * Simulates vertical scrolling from touch drag.
   */
  private void updateDrag() {
    // Nothing happens unless the pointer moved since the press point and a touch is active (pressX
    // >= 0).
    if (lastPointerX == pressX && lastPointerY == pressY) {
      return;
    }
    if (pressX < 0) {
      return;
    }
    // Mostly vertical movement scrolls the content by the finger distance: moving from y=100 to
    // y=80 adds 20 to scrollOffset, within the valid range.
    if (Math.abs(pressY - lastPointerY) > Math.abs(pressX - lastPointerX)) {
        if (contentHeight > viewportHeight) {
          if (lastPointerY < pressY) {
            scrollOffset = Math.min(contentHeight - viewportHeight, scrollOffset + pressY - lastPointerY);
          } else if (lastPointerY > pressY) {
            scrollOffset = Math.max(0, scrollOffset + pressY - lastPointerY);
          }
          // A scroll drag also resets the charge wait timer by moving waitStartTime to the last
          // tick time.
          waitStartTime = lastFrameTime;
          // Rebasing the press point means the next call sees only new movement, and it leaves
          // pointerReleased the last step to use for the fling.
          pressX = lastPointerX;
          pressY = lastPointerY;
        }
    } else {
      // Horizontal moves shorter than dragThreshold (10 px) are ignored until the finger goes
      // further.
      if (Math.abs(pressX - lastPointerX) < dragThreshold) {
          return;
      }
      if (lastPointerX < pressX) {
          // A left swipe becomes the LEFT game action and a right swipe becomes RIGHT, which
          // STATE_RANK_VIEW uses to cycle tables.
          pendingKey = 2;
      } else {
          pendingKey = 5;
      }
      // Ending the touch here makes one swipe produce a single key until the next press.
      pressX = -1;
    }
  }

  /**
   * Sets the soft-key menu and states for display-only result screens (back only).
   */
  private void setBackOnlyMenu() {
    // Only the width of the label's side is updated, because pointerPressed uses these widths to
    // size the touch zones of the bottom bar.
    if (keyLayout == 0) {
      rightKeyWidth = font.stringWidth("返回游戏");
    } else {
      leftKeyWidth = font.stringWidth("返回游戏");
    }
    state = STATE_SHOW_RESULT;
  }

  /**
   * Sets the soft-key menu and states for send-cancel confirmation screens.
   */
  private void setSendCancelMenu() {
    // The labels swap sides when keyLayout is non-zero, and pointerPressed swaps the key codes the
    // same way.
    if (keyLayout == 0) {
      leftKeyWidth = font.stringWidth("发送");
      rightKeyWidth = font.stringWidth("取消");
    } else {
      leftKeyWidth = font.stringWidth("取消");
      rightKeyWidth = font.stringWidth("发送");
    }
    state = STATE_PAYMENT_CONFIRM;
  }

  /**
   * Sets the ranking view soft-key menu.
   */
  private void setRankMenu() {
    // The browse state shows a message with a table label on the left soft key; pressing it opens
    // the table view.
    if (keyLayout == 0) {
      leftKeyWidth = font.stringWidth("排行榜");
      rightKeyWidth = font.stringWidth("返回游戏");
    } else {
      leftKeyWidth = font.stringWidth("返回游戏");
      rightKeyWidth = font.stringWidth("排行榜");
    }
    state = STATE_RANK_BROWSE;
  }

  /**
   * Computes ranking layout positions and widths.
   */
  private void layoutRanking() {
    // The column widths start from the header labels and grow to the widest rank number, score
    // text and name.
    int colW1 = font.stringWidth("排名");
    int colW2 = font.stringWidth("积分");
    int colW3 = font.stringWidth("姓名");
    // Pairs are read two at a time, so a rankRows length of 20 gives 10 rows and a contentHeight
    // of 10 line heights.
    rankRows = rankingBoard.getEntry(boardIndex);
    contentHeight = ((rankRows.length >> 1) * lineHeight);
    // When the rows overflow, 8 more pixels are kept free for the scroll bar, matching the width
    // used in paint.
    int availWidth = contentHeight > viewportHeight ? screenWidth - 16 : screenWidth - 8;
    for (int i = (rankRows.length >> 1); i > 0; i--) {
      colW1 = Math.max(colW1, font.stringWidth(new StringBuffer(String.valueOf(i)).toString()));
    }
    for (int i = rankRows.length - 2; i >= 0; i -= 2) {
      if (rankRows[i] != null) {
        colW2 = Math.max(colW2, font.stringWidth(rankRows[i]));
      }
    }
    for (int i = rankRows.length - 1; i >= 0; i -= 2) {
      if (rankRows[i] != null) {
        colW3 = Math.max(colW3, font.stringWidth(rankRows[i]));
      }
    }
    // The leftover width is split into two equal gaps of at least 2 pixels. With avail 312 and
    // widths 24, 40, 60, the gap is 94, and the centres come out at 16, 142 and 286.
    int gap = Math.max(2, (availWidth - colW1 - colW2 - colW3) >> 1);
    rankColX = (colW1 >> 1) + 4;
    scoreColX = (colW1 + 4 + gap + (colW2 >> 1));
    nameColX = (gap << 1) + (colW1 + 4 + colW2) + (colW3 >> 1);
    scrollOffset = 0;
    // The soft-key widths are set again here because the table view follows the browse menu's
    // layout.
    if (keyLayout == 0) {
      leftKeyWidth = font.stringWidth("排行榜");
      rightKeyWidth = font.stringWidth("返回游戏");
    } else {
      leftKeyWidth = font.stringWidth("返回游戏");
      rightKeyWidth = font.stringWidth("排行榜");
    }
  }

  /**
   * Returns true if the configuration has both description and
   * link fields populated (i.e. the "更多游戏" feature is available).
   */
  public final boolean isConfigured() {
    // Both cached texts must be non-empty before showDescription offers the link.
    return descText.length() > 0 && linkUrl.length() > 0;
  }

  @Override
  protected final void pointerReleased(int i, int j) {
    // Continue scrolling after drag release
    if (contentHeight > viewportHeight) {
      // The fling speed is twice the last drag step, because updateDrag moves the press point to
      // each step it uses; a final 6-pixel step gives a speed of 12.
      scrollSpeed = (pressY - lastPointerY) << 1;
    }
    // Clearing the press point ends the touch, so updateDrag does nothing until the next press.
    pressX = pressY = lastPointerX = lastPointerY = -1;
    scrollDirection = -1;
  }


  /**
   * Initiates the payment flow: displays the charge description and
   * prompts the player to confirm the charge for the given record type.
   *
   * @param recordId the charge-point type
   * @param parent   the parent screen
   */
  public final void open(int recordId, MainGameScreen parent) {
    // Stores the charge point and builds a prompt from the configured text for key "计费点_描述_" plus
    // recordId, followed by ChargeManager's point description.
    this.recordId = recordId;
    parentMenu = parent;

    // Start at top
    viewportHeight = screenHeight - (lineHeight << 1) - 8;
    // Two rows are reserved: the top bar and the soft-key bar.
    messageView.setBounds(screenWidth - 8, viewportHeight);
    chatLog = "> ";

    if (configText != null) {
      // Cleared so a later failure shows only this attempt's error text.
      ChargeManager.errorMessage = null;
      pendingText = (new StringBuffer("计费点_描述_")).append(recordId).toString();
      pendingText = lookupText(pendingText);
      pendingText = new StringBuffer(String.valueOf(pendingText)).append(uploader.getPointDescription(this.recordId)).toString();
      setSendCancelMenu();
    } else {
      // Without configuration text, no charge can be offered and only the back key is shown.
      pendingText = "%c1%错误400%c%";
      setBackOnlyMenu();
    }

    // Display description and prompt
    messageView.setText(new StringBuffer(String.valueOf(chatLog)).append("%c0%").append(pendingText).append("%c%").toString());
    // The text is measured at full width first and laid out narrower only if a scroll bar is
    // needed.
    contentHeight = messageView.getContentHeight();
    if (contentHeight > viewportHeight) {
      messageView.setBounds(screenWidth - 16, viewportHeight);
      contentHeight = messageView.getContentHeight();
    }
    scrollOffset = 0;
    // Shows this canvas and records the previously shown Displayable in sessionHandle.
    beginLoad();
  }

  public final void setMessageLine(int i, String s) {
    messageView.setSubstitution(i, s);
  }

  // Implement CommandListener
  @Override
  public final void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
    // Only the form's OK command is handled; it stores the typed name with the held score in table
    // 0, because submitScore set boardIndex to 0.
    if (command == okCommand) {
      // The returned position becomes the highlighted row; layoutRanking keeps it, so it is still
      // highlighted when the player opens the table.
      highlightRow = rankingBoard.addEntry(boardIndex, nameField.getString(), score);

      chatLog = "> ";
      pendingText = "恭喜你荣登积分榜。";

      // Set content
      messageView.setText((new StringBuffer(String.valueOf(chatLog))).append("%c0%").append(pendingText).append("%c%").toString());
      scrollOffset = 0;
      // Moves to the browse message first; the table appears after the left soft key is pressed.
      setRankMenu();

      // Release the name-entry form
      inputForm.deleteAll();
      nameField = null;
      inputForm = null;
      okCommand = null;
      display.setCurrent(this); // Restore original display
    }
  }

  /**
   * Opens straight to the table view when table 0 has a name, otherwise shows an error message
   * with the table label hidden.
   */
  public final void openRankingBoard() {
    // Start at top
    viewportHeight = screenHeight - (lineHeight << 2) - 8;

    highlightRow = -1;
    boardIndex = 0;
    // A null name for table 0 is the only check for whether any table is configured.
    if (rankingBoard.getName(boardIndex) == null)
    {
      // Category not configured
      chatLog = "> ";
      boardIndex = -1;
      pendingText = "%c1%错误404%c%";

      // Set content
      messageView.setText((new StringBuffer(String.valueOf(chatLog))).append("%c0%").append(pendingText).append("%c%").toString());
      setRankMenu();
      scrollOffset = 0;
    } else {
      // Requires viewportHeight to be set first, because layoutRanking compares the content height
      // with it.
      layoutRanking();
      state = STATE_RANK_VIEW;
    }

    beginLoad();
  }

  public final void loadRankingData(String[] data) {
    rankingBoard.initStore(data, 0, 0);
  }

  // ==========================================================================
  //  paint — render the content area and decide which extra chrome to draw
  // ==========================================================================
  @Override
  protected final void paint(javax.microedition.lcdui.Graphics tileCanvas) {
    // The whole screen is cleared to black, and then the middle band between the top bar and the
    // soft-key bar is filled with the panel colour.
    tileCanvas.setClip(0, 0, screenWidth, screenHeight);
    tileCanvas.setColor(0);
    tileCanvas.fillRect(0, 0, screenWidth, screenHeight);
    tileCanvas.setColor(0x336699);
    tileCanvas.fillRect(0, lineHeight, screenWidth, screenHeight - (lineHeight << 1));
    switch (state) {
    case STATE_WAITING_FOR_SEND:
      paintScrollBar(tileCanvas);
      tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
      // While waiting, the text is aligned to the bottom of the viewport once it is taller than
      // the viewport, so the newest line stays in view.
      messageView.paint(tileCanvas, Math.min(lineHeight + 4, screenHeight - lineHeight - 4 - messageView.getContentHeight()));
      break;
    case STATE_SHOW_RESULT:
      paintScrollBar(tileCanvas);
      tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
      // The text is drawn shifted up by scrollOffset inside a clip that covers the viewport only.
      messageView.paint(tileCanvas, (lineHeight + 4) - scrollOffset);
      tileCanvas.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
      tileCanvas.setColor(0x99CCCC);
      if (keyLayout == 0) {
        // Anchor 40 is RIGHT|BOTTOM and anchor 36 is LEFT|BOTTOM, which pin the labels to the
        // bottom corners.
        tileCanvas.drawString("返回游戏", screenWidth - 2, screenHeight - 2, 40);
      } else {
        tileCanvas.drawString("返回游戏", 2, screenHeight - 2, 36);
      }
      break;
    case STATE_PAYMENT_CONFIRM:
      paintScrollBar(tileCanvas);
      tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
      messageView.paint(tileCanvas, (lineHeight + 4) - scrollOffset);
      tileCanvas.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
      tileCanvas.setColor(0x99CCCC);
      if (keyLayout == 0) {
        tileCanvas.drawString("发送", 2, screenHeight - 2, 36);
        tileCanvas.drawString("取消", screenWidth - 2, screenHeight - 2, 40);
      } else {
        tileCanvas.drawString("取消", 2, screenHeight - 2, 36);
        tileCanvas.drawString("发送", screenWidth - 2, screenHeight - 2, 40);
      }
      break;
    case STATE_LINK_CONFIRM:
      tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
      messageView.paint(tileCanvas, (lineHeight + 4) - scrollOffset);
      paintScrollBar(tileCanvas);
      tileCanvas.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
      tileCanvas.setColor(0x99CCCC);
      if (keyLayout == 0) {
        tileCanvas.drawString("连接", 2, screenHeight - 2, 36);
        tileCanvas.drawString("返回游戏", screenWidth - 2, screenHeight - 2, 40);
      } else {
        tileCanvas.drawString("返回游戏", 2, screenHeight - 2, 36);
        tileCanvas.drawString("连接", screenWidth - 2, screenHeight - 2, 40);
      }
      break;
    case STATE_RANK_BROWSE:
      tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
      // The browse message is not scrollable, so it is drawn with the same bottom alignment as the
      // waiting log.
      messageView.paint(tileCanvas, Math.min(lineHeight + 4, screenHeight - lineHeight - 4 - messageView.getContentHeight()));
      tileCanvas.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
      tileCanvas.setColor(0x99CCCC);
      if (keyLayout == 0) {
        // The table label is drawn only when a table exists, matching the key check in
        // handleKeyState.
        if (boardIndex >= 0) {
          tileCanvas.drawString("排行榜", 2, screenHeight - 2, 36);
        }
        tileCanvas.drawString("返回游戏", screenWidth - 2, screenHeight - 2, 40);
      } else {
        tileCanvas.drawString("返回游戏", 2, screenHeight - 2, 36);
        if (boardIndex >= 0) {
          tileCanvas.drawString("排行榜", screenWidth - 2, screenHeight - 2, 40);
        }
      }
      break;
    case STATE_RANK_VIEW:
      {
        // Narrower rows when the scroll bar is shown
        int paintW;
        // The row width follows the same overflow test as layoutRanking, so separators end where
        // the columns were fitted.
        if (contentHeight > viewportHeight) {
          paintW = screenWidth - 16;
        } else {
          paintW = screenWidth - 8;
        }
        tileCanvas.setClip(4, lineHeight + 4, screenWidth - 8, viewportHeight);
        tileCanvas.setColor(0xFFFF00);
        int y = lineHeight + 4;
        // Anchor 17 is HCENTER|TOP, so every text in the table is centred on its column x.
        tileCanvas.drawString(rankingBoard.getName(boardIndex), screenWidth >> 1, y + 1, 17);
        y += lineHeight;
        tileCanvas.setColor(0x99CCCC);
        tileCanvas.fillRect(4, y, paintW, 1);
        tileCanvas.setColor(0xFFFF00);
        tileCanvas.drawString("排名", rankColX, y + 1, 17);
        tileCanvas.drawString("积分", scoreColX, y + 1, 17);
        tileCanvas.drawString("姓名", nameColX, y + 1, 17);
        tileCanvas.setColor(0x99CCCC);
        tileCanvas.fillRect(4, lineHeight + y, paintW, 1);
        // The title and header stay fixed; only the rows below them move with scrollOffset.
        y -= scrollOffset;
        // The row clip starts three rows down, below the top bar, the title and the header.
        tileCanvas.setClip(4, lineHeight * 3 + 4, screenWidth - 8, viewportHeight);
        if (rankRows != null) {
          // Rows are walked from the last pair backwards, so the last pair is drawn first as rank
          // 1. With 10 pairs, i=9 gives rank 1 at display row 0.
          for (int i = (rankRows.length >> 1) - 1; i >= 0; i--) {
            y += lineHeight;
            // highlightRow counts display rows from 0 at the top, so it is compared with n-1-i.
            if ((rankRows.length >> 1) - 1 - i == highlightRow) {
              tileCanvas.setColor(0xFFFF00);
            } else {
              tileCanvas.setColor(0x99CCCC);
            }
            // A pair with no score is left as a blank row, while a missing name still lets the
            // rank and score be drawn.
            if (rankRows[i << 1] != null) {
              tileCanvas.drawString(new StringBuffer(String.valueOf((rankRows.length >> 1) - i)).toString(), rankColX, y + 1, 17);
              tileCanvas.drawString(rankRows[i << 1], scoreColX, y + 1, 17);
              if (rankRows[(i << 1) + 1] != null) {
                tileCanvas.drawString(rankRows[(i << 1) + 1], nameColX, y + 1, 17);
              }
            }
          }
        }
        paintScrollBar(tileCanvas);
        tileCanvas.setClip(0, screenHeight - lineHeight, screenWidth, lineHeight);
        tileCanvas.setColor(0x99CCCC);
        if (rankingBoard.getCount() > 1) {
          tileCanvas.setColor(0x99CCCC);
          // A "current/total" indicator such as "2/3" is drawn centred at the bottom only when
          // there is more than one table.
          String s = (new StringBuffer(String.valueOf(boardIndex + 1))).append("/").append(rankingBoard.getCount()).toString();
          font.stringWidth(s);
          tileCanvas.drawString(s, screenWidth >> 1, screenHeight - 2, 33);
        }
        if (keyLayout == 0) {
          tileCanvas.drawString("返回游戏", screenWidth - 2, screenHeight - 2, 40);
        } else {
          tileCanvas.drawString("返回游戏", 2, screenHeight - 2, 36);
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected final void pointerDragged(int i, int j) {
    // Only the latest position is recorded here; updateDrag compares it with the press point on
    // the next key-handling call.
    lastPointerX = i;
    lastPointerY = j;
  }

  @Override
  protected final void pointerPressed(int i, int j) {
    // Touches in the bottom bar act as soft keys. Each zone is the label width plus 8 pixels from
    // its edge.
    if (j >= screenHeight - lineHeight) {
      if (i <= leftKeyWidth + 8) {
        if (keyLayout != 0) {
          // In the mirrored layout, the left zone sends the right soft-key code, matching the
          // swapped labels in paint.
          pendingKey = rightSoftKeyCode;
        } else {
          pendingKey = leftSoftKeyCode;
        }
      } else if (i >= screenWidth - rightKeyWidth - 8) if (keyLayout == 0) {
        pendingKey = rightSoftKeyCode;
      } else {
        pendingKey = leftSoftKeyCode;
      }
    }
    // Every press also starts a possible drag, so a press on a soft key can still scroll or swipe
    // if the finger moves.
    lastPointerX = i;
    lastPointerY = j;
    pressX = i;
    pressY = j;
  }

  /**
   * Checks the charge flag of the given record type.
   *
   * @param i the charge-point type
   * @return {@code true} if its flag is 0
   */
  public final boolean hasItem(int i) {
    // Uses the same flag-zero test that tickState treats as the end of the charge flow.
    return uploader.getFlag(i) == 0;
  }

  /**
   * Captures the current Displayable and starts an UpdateThread before choosing between the error,
   * name entry or no-record message.
   */
  public final void submitScore(int points) {
    sessionHandle = null;
    sessionHandle = display.getCurrent();
    loading = true;
    new UpdateThread(this, (byte) 0).start();

    // Start at top
    viewportHeight = screenHeight - (lineHeight << 1) - 8;

    // With no table configured, the screen shows this canvas itself and ends on the error message
    // with the table label hidden.
    if (rankingBoard.getName(0) == null) {
      // Category not configured
      highlightRow = -1;
      boardIndex = -1;
      loading = true;
      display.setCurrent(this);
      new UpdateThread(this, (byte) 0).start();
      chatLog = "> ";
      pendingText = "%c1%错误404%c%";

      // Set content
      messageView.setText((new StringBuffer(String.valueOf(chatLog))).append("%c0%").append(pendingText).append("%c%").toString());
      scrollOffset = 0;
      setRankMenu();
    } else {
      boardIndex = 0;
      // Only table 0 is checked and written for submitted scores.
      score = points;
      if (rankingBoard.qualifies(0, points)) {
        // Ask for the player's name
        inputForm = new javax.microedition.lcdui.Form("");
        // The name is limited to 6 characters; constraint 0 is TextField.ANY.
        nameField = new javax.microedition.lcdui.TextField("请输入名字", null, 6, 0);
        // Command type 4 is Command.OK, with priority 1.
        okCommand = new javax.microedition.lcdui.Command("确定", 4, 1);
        inputForm.setTitle("恭喜你荣登积分榜。");
        inputForm.append(nameField);
        inputForm.addCommand(okCommand);
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        // STATE_ENTER_NAME has no case in the key, tick or paint handlers, so this canvas stays
        // idle until commandAction runs.
        state = STATE_ENTER_NAME;
      } else {
        // A score that does not qualify still leads to the browse menu, so the player can look at
        // the table.
        highlightRow = -1;
        display.setCurrent(this); // Restore original display
        chatLog = "> ";
        pendingText = "很遗憾这次没有打破记录，请继续努力。";

        // Set content
        messageView.setText((new StringBuffer(String.valueOf(chatLog))).append("%c0%").append(pendingText).append("%c%").toString());
        scrollOffset = 0;
        setRankMenu();
      }
    }
  }

  /**
   * Shows the configured description with a link option, or an error with back only when
   * configuration or either field is missing.
   */
  public final void showDescription() {
    // Start at top
    viewportHeight = screenHeight - (lineHeight << 1) - 8;
    chatLog = "> ";

    if (configText != null) {
      // With configuration loaded but an empty description or link, a different error code is
      // shown than with no configuration.
      if (!isConfigured()) {
        pendingText = "%c1%错误402%c%";
        setBackOnlyMenu();
      } else {
        pendingText = descText;
        // The link menu sets its widths inline because no helper covers the link and back label
        // pair.
        if (keyLayout == 0) {
          leftKeyWidth = font.stringWidth("连接");
          rightKeyWidth = font.stringWidth("返回游戏");
        } else {
          leftKeyWidth = font.stringWidth("返回游戏");
          rightKeyWidth = font.stringWidth("连接");
        }
        state = STATE_LINK_CONFIRM;
      }
    } else {
      pendingText = "%c1%错误400%c%";
      setBackOnlyMenu();
    }

    // Set content
    messageView.setBounds(screenWidth - 8, viewportHeight);
    messageView.setText((new StringBuffer(String.valueOf(chatLog))).append("%c0%").append(pendingText).append("%c%").toString());
    contentHeight = messageView.getContentHeight();
    if (contentHeight > viewportHeight) {
      messageView.setBounds(screenWidth - 16, viewportHeight);
      contentHeight = messageView.getContentHeight();
    }
    scrollOffset = 0;
    // Shows this canvas and records the previously shown Displayable in sessionHandle.
    beginLoad();
  }

  @Override
  protected final void keyPressed(int i) {
    // Soft keys are kept as they are, other keys become game actions
    if ((i == leftSoftKeyCode) || (i == rightSoftKeyCode)) {
      // Soft-key codes are kept raw because getGameAction would not map them.
      pendingKey = i;
    } else {
      // Other keys are stored as their game action; handleKeyState also tests the digit key codes.
      pendingKey = getGameAction(i);
    }
  }

  @Override
  protected final void keyReleased(int i) {
    // The release is converted the same way as the press, so it can be compared with the stored
    // game action.
    if ((i != leftSoftKeyCode) && (i != rightSoftKeyCode)) {
      i = getGameAction(i);
    }
    // Only the release of the held scroll key stops continuous scrolling. Setting the speed to -1
    // lets updateScroll bring it to 0 on the next tick.
    if (i == scrollDirection) {
      scrollSpeed = scrollDirection = -1;
    }
  }

  /**
   * Shows this screen and starts the background update thread.  Shared by
   * open, showDescription and openRankingBoard.
   */
  private void beginLoad() {
    // Shared by open, showDescription and openRankingBoard; the Displayable shown before is kept
    // in sessionHandle before this canvas replaces it.
    loading = true;
    sessionHandle = null;
    sessionHandle = display.getCurrent();
    // The canvas is shown before the thread starts, so the first frames already see the prepared
    // state.
    display.setCurrent(this);
    new UpdateThread(this, (byte) 0).start();
  }

  // ---- State constants ----
  static final byte STATE_CLOSED = 2;
  /**
   * The values are not contiguous; 0 is the idle state set at construction, and STATE_CLOSED is
   * set by every back soft key.
   */
  static final byte STATE_WAITING_FOR_SEND = 3;
  static final byte STATE_SHOW_RESULT = 4;
  static final byte STATE_PAYMENT_CONFIRM = 5;
  static final byte STATE_LINK_CONFIRM = 6;
  static final byte STATE_ENTER_NAME = 8;
  static final byte STATE_RANK_BROWSE = 9;
  static final byte STATE_RANK_VIEW = 10;
}

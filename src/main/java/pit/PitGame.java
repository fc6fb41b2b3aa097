/*
 * Draws and drives the front-end screens of a MIDP game on a 176x208 canvas: main menu, settings,
 * help, credits, hall of fame, character select and level select. Each paint call dispatches on
 * the static state, draws that screen, then reacts to the bitmask GameCanvas.pressedKeys, so a key
 * press shows its effect on the following paint. The constructor slices one packed resource into
 * the images array, and loadRecords and saveRecords move an eight-entry score table plus four
 * setting bytes through a single 76-byte record. Most state is static and shared with GameScreen
 * and GameCanvas, whose images 41 and 42 supply the soft-key icons and the bitmap font.
 */
package pit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PitGame {
    public static final String RECORD_STORE_NAME = "TinklePit"; // 记录存储名称
    public static final byte DIR_RIGHT = 4;
    public static final byte DIR_LEFT = 3;
    public static final byte ACTION_FIRE = 5;
    public static final byte DIR_UP = 1;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_DOWN = 2;
    public static final byte ACTION_BACK = 6;
    public static final byte ACTION_SELECT = 7;
    /**
     * Defaults for the eight score-table rows, applied by loadRecords when no record exists or the
     * stored one fails to load; entry i of each default array belongs to row i.
     */
    static final int[] defaultKinds = new int[]{0, 2, 1, 2, 2, 0, 1, 0};
    static final int[] defaultScores = new int[]{100000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
    long lastKeyTime;
    public boolean quitting = false; // 是否需要退出
    public boolean running = true;
    static final int[] defaultLevels = new int[]{5, 5, 4, 4, 3, 3, 2, 1};
    public static String[] credits;
    public static short creditsScroll;
    public static int[] kinds = new int[8];
    public static int[] levels = new int[8];
    /**
     * Advance widths for the bitmap font, indexed by character code minus 32; the 94 entries cover
     * codes 32 through 125, so drawText only handles characters in that range.
     */
    static final int[] charWidths = new int[]{4, 5, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5, 7, 6, 8,
                                              7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7, 8, 4, 7, 7, 7,
                                              7, 7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8
                                             };
    /**
     * Frame counter for the hall-of-fame screen, reset to 0 on entry; it drives the rows' slide-in
     * and the blinking of highlightRow.
     */
    public static short ticks;
    public static int[] scores = new int[8];
    /**
     * Kept between 1 and 3 by the settings screen and drawn there as that many stars.
     */
    public static byte difficulty = 2;
    public static byte state = 1; // 游戏状态 1:主菜单，2：设置，3：帮助，4：关于，5：名人堂，6：开始，7：选关
    public byte cursor = 0;// 主菜单光标位置
    public byte selectedSlot; // 选关时选中的位置
    public static byte slotCount = 1; // 选关时可选关数
    /**
     * Row of the hall of fame that blinks; -1 matches no row, which is what the main menu sets on
     * entry.
     */
    public static byte highlightRow = -1;
    public static byte selectedPanel = 0;
    public static byte characterUnlocked = 0;
    /**
     * Kept between 0 and 5 by the settings screen, one filled bar per unit.
     */
    public static byte volume = 3;
    /**
     * Counts 0..127 in paint and then wraps; its parity or remainder by 3 times the blinking
     * outlines and the bouncing menu sprites.
     */
    public byte animationTick = 0;
    /**
     * Filled by the constructor from the packed resource; index 0 is the full-screen background
     * that most screens draw first.
     */
    static Image[] images = new Image[10];
    /**
     * Wrapped lines of helpText, rebuilt each time help is opened from the main menu, with
     * helpScroll as the first visible line.
     */
    public static Vector helpLines;
    public static short helpScroll;
    public static String[] playerNames = new String[8];
    static final String[] defaultNames = new String[]{"UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA"};
    /**
     * Counts down once per settings frame after the hidden sequence completes; while it is odd the
     * whole screen is blacked out instead of drawn.
     */
    byte flashTimer;
    // 设置界面中依次按下的隐藏按键序列
    static final int[] secretKeyMasks = new int[]{
        65536, 16384,
        4096, 4096
    };
    /**
     * How many entries of secretKeyMasks have been matched so far; reaching 4 toggles
     * GameScreen.canPause and resets to 0.
     */
    static int secretStep;
    /**
     * Newline-separated help text that the main menu wraps into helpLines by pixel width when help
     * is opened.
     */
    public static String helpText = "\u3010\u63cf\u8ff0\u3011\n    \u300a\u53ee\u5f53\u5c0f\u5b50\u300b\u8bb2\u8ff0\u7684\u662f\u7f8e\u4e3d\u5bcc\u9976\u7684\u6751\u5e84\u56e0\u4eba\u6c11\u62d2\u7edd\u544a\u8bc9\u9b54\u9b3c\u6c34\u6676\u53ee\u5f53\u7684\u4e0b\u843d\uff0c\u88ab\u5996\u9b54\u77f3\u5316\uff0c\u5014\u5f3a\u7684\u5c11\u5e74\u562d\u562d\uff0c\u80cc\u7740\u4e09\u754c\u4e2d\u7684\u5b9d\u7269\u6c34\u6676\u53ee\u5f53\uff0c\u62ef\u6551\u88ab\u5996\u9b54\u5316\u7684\u6751\u6c11\uff0c\u5728\u7f8e\u4e3d\u5c11\u5973\u8587\u8587\u7684\u5e2e\u52a9\u4e0b\uff0c\u6700\u7ec8\u5728\u6e38\u620f\u4e2d\u6210\u4e3a\u8d62\u5f97\u7f8e\u4eba\u5fc3\u7684\u53cc\u6599\u5927\u82f1\u96c4\u3002  \u6e38\u620f\u573a\u666f\u534e\u4e3d\uff0c\u4eba\u7269\u9020\u578b\u7cbe\u7ec6\u53ef\u7231\uff0c\u5404\u8272\u5404\u6837\u7684\u5b9d\u7269\u7ed9\u6e38\u620f\u5e26\u6765\u65e0\u9650\u4e50\u8da3\uff0c\u662f\u4e00\u6b3e\u5a31\u4e50\u4f11\u95f2\u7684\u4f73\u54c1\u3002\n\u3010\u89c4\u5219\u3011\n    \u6e38\u620f\u5171\u67095\u5927\u517322\u5c0f\u5173\uff0c\u6d88\u706d\u6bcf\u4e00\u5173\u6240\u6709\u602a\u7269\u5373\u8fc7\u5173\uff1b\u5173\u5361\u4e2d\u6709\u5f88\u591a\u5b9d\u7269\uff0c\u5b83\u4eec\u4f1a\u4e3a\u73a9\u5bb6\u5e26\u6765\u7279\u6b8a\u7684\u653b\u51fb\u65b9\u5f0f\u6216\u5956\u52b1\u3002\n\u3010\u64cd\u4f5c\u3011\n    \u6570\u5b57\u952e2/8/4/6\u6216\u65b9\u5411\u952e\u4e0a/\u4e0b/\u5de6/\u53f3\u79fb\u52a8\u4e3b\u89d2\uff1b\u6570\u5b57\u952e5\u653e\u4e0b\u53ee\u5f53/\u56de\u6536\u53ee\u5f53\uff0c\u6309#\u952e\uff1a\u5f00\u5173\u5c0f\u5730\u56fe\uff0c\u6e38\u620f\u4e2d\u6309\u5de6\u8f6f\u952e\u8fdb\u5165\u83dc\u5355;\u5de6\u8f6f\u952e\u548c\u786e\u8ba4\u952e\u786e\u8ba4\u9009\u9879,\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\n";

    public PitGame() {
        this.selectedSlot = 0;
        this.flashTimer = 0;
        this.lastKeyTime = 0L;
        this.running = true;

        // All front-end images live in one resource, stored back to back; the lengths below give
        // each slice's size in bytes.
        InputStream in = getClass().getResourceAsStream("/p2.bin");
        // The lengths add up to 24094, exactly the byte count read next; a zero length skips that
        // index, so images[7] is left null.
        short[] lengths = new short[]{2869, 333, 4160, 592, 8017, 7649, 182, 0, 292};
        byte[] data = null;
        try {
            data = GameCanvas.readBytes(in, 24094);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // offset advances only past non-empty slices, e.g. images[1] starts at byte 2869 and
        // images[2] at 2869+333 = 3202.
        int offset = 0;
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] > 0) {
                images[i] = Image.createImage(data, offset, lengths[i]);
                offset += lengths[i];
            }
        }
        // Dropping the packed bytes before System.gc lets the raw buffer be reclaimed once every
        // Image has been decoded from it.
        data = null;
        System.gc();
        // Image 41 holds two 12x11 soft-key icons side by side and image 42 is the font strip used
        // by drawText; a failure to load them is silently ignored here.
        try {
            GameScreen.images[41] = Image.createImage("/41.png");
            GameScreen.images[42] = Image.createImage("/42.png");
        } catch (IOException e) {
        }
    }

    /**
     * bg 1 paints the background image, any other value paints black. Over that it draws a
     * 25-pixel black title bar and an 11-pixel black bottom bar with grey divider lines; bg 2
     * shows both soft-key icons, every other value only the right-hand one at x 164.
     */
    public static void drawHudFrame(Graphics g, int bg) {
        g.setClip(0, 0, 176, 208);
        if (bg == 1)
            g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 25);
        g.fillRect(0, 197, 176, 11);
        g.setColor(102, 102, 102);
        g.drawLine(0, 25, 176, 25);
        g.drawLine(0, 196, 176, 196);
        if (bg == 2) {
            GameCanvas.drawClipped(g, GameScreen.images[41], 164, 197, 12, 0, 12, 11);
            GameCanvas.drawClipped(g, GameScreen.images[41], 0, 197, 0, 0, 12, 11);
        } else
            GameCanvas.drawClipped(g, GameScreen.images[41], 164, 197, 12, 0, 12, 11);
    }

    /**
     * Shows lineMax lines of helpLines starting at helpScroll, e.g. with a 16-pixel font 160/16 =
     * 10 lines, each 4 pixels below its slot, and scrolls by one line per paint while a matching
     * key bit is set.
     */
    public static void drawHelp(Graphics g) {
        GameCanvas.drawText(g, 76, 6, "帮助");
        g.setClip(0, 0, 176, 208);
        int lineMax = 160 / g.getFont().getHeight();
        g.setColor(16777215);
        for (int i = helpScroll; i < helpScroll + lineMax && i < helpLines.size(); i++) {
            g.drawString((String) helpLines.elementAt(i), 5, 30 + g.getFont().getHeight() * (i - helpScroll) + 4,
                         Graphics.TOP | Graphics.LEFT);
        }
        // A down marker appears while more lines follow the visible block and an up marker while
        // helpScroll is past the top.
        if (helpLines.size() - helpScroll > lineMax) {
            g.drawLine(170, 188, 166, 184);
            g.drawLine(170, 184, 170, 188);
            g.drawLine(171, 184, 171, 188);
            g.drawLine(171, 188, 175, 184);
        }
        if (helpScroll > 0) {
            g.drawLine(170, 26, 166, 30);
            g.drawLine(171, 26, 171, 31);
            g.drawLine(170, 26, 170, 31);
            g.drawLine(171, 26, 175, 30);
        }
        // Scrolling is clamped so helpScroll stays in 0..size-lineMax; when the text fits on one
        // screen the upper bound is not positive and no downward scroll happens.
        if ((GameCanvas.pressedKeys & 0x201L) != 0L) {
            if (helpScroll > 0)
                helpScroll--;
        } else if ((GameCanvas.pressedKeys & 0x8002L) != 0L &&
            helpScroll < (helpLines.size() - lineMax))
            helpScroll++;
    }

    /**
     * Draws the two settings rows and edits them: cursor 0 is volume, cursor 1 is difficulty, and
     * the pair of images[6] halves at x 20 and x 149 marks the current row.
     */
    public void drawSettings(Graphics g) {
        GameCanvas.drawText(g, 35, 60, "音量");
        g.setClip(0, 0, 176, 208);
        int startX = 80;
        int startY = 55;
        // Five outlined bars 10 pixels apart; bar i is filled when i < volume, so volume 3 fills
        // the first three.
        for (int i = 0; i < 5; i++) {
            g.setColor(16777215);
            g.drawRect(startX + i * 10, startY, 8, 20);
            if (i < volume) {
                g.setColor(2228479);
                g.fillRect(startX + i * 10 + 1, startY + 1, 7, 19);
            }
        }
        GameCanvas.drawText(g, 35, 120, "难度");
        for (int i = 0; i < difficulty; i++) {
            drawText(g, "*", 80 + i * 10, 120);
        }
        if (cursor == 0) {
            GameCanvas.drawClipped(g, images[6], 20, 60, 0, 0, 7, 11);
            GameCanvas.drawClipped(g, images[6], 149, 60, 7, 0, 7, 11);
        } else {
            GameCanvas.drawClipped(g, images[6], 20, 120, 0, 0, 7, 11);
            GameCanvas.drawClipped(g, images[6], 149, 120, 7, 0, 7, 11);
        }
        // Only one key group is handled per call, in this order: row up, row down, decrease,
        // increase; values are clamped, volume to 0..5 and difficulty to 1..3.
        if ((GameCanvas.pressedKeys & 0x201L) != 0L) {
            if (cursor > 0)
                cursor--;
        } else if ((GameCanvas.pressedKeys & 0x8002L) != 0L) {
            if (cursor < 1)
                cursor++;
        } else if ((GameCanvas.pressedKeys & 0x804L) != 0L) {
            if (cursor == 0) {
                if (volume > 0)
                    volume--;
            } else if (difficulty > 1)
                difficulty--;
        } else if ((GameCanvas.pressedKeys & 0x2008L) != 0L) {
            if (cursor == 0) {
                if (volume < 5)
                    volume++;
            } else if (difficulty < 3) {
                difficulty++;
            }
        }
    }

    /**
     * Draws s with the bitmap font in GameScreen.images[42], whose 8x12 glyphs are stacked
     * vertically in code order from 32. For '*' (42) the index is 10, so the glyph is cut from y
     * 120 and the pen then advances charWidths[10] = 7 pixels.
     */
    public static void drawText(Graphics g, String s, int x, int y) {
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            int ascii = s.charAt(i);
            ascii -= 32;
            GameCanvas.drawClipped(g, GameScreen.images[42], cx, y, 0, ascii * 12, 8, 12);
            cx += charWidths[ascii];
        }
    }

    /**
     * Renders one frame of the current screen and handles that screen's keys afterwards, so state
     * changes made here take effect on the next call.
     */
    public void paint(Graphics g) {
        // Post-increment means the value 127 is seen once, then the counter restarts at 0.
        if (this.animationTick++ >= 127)
            this.animationTick = 0;
        switch (state) {
        case 1:
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[1], 0, 147, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[2], 10, 24, Graphics.TOP | Graphics.LEFT);
            int y = 0;
            // The two menu sprites are drawn 3 pixels higher on every third tick, giving a
            // periodic hop.
            if (this.animationTick % 3 == 0)
                y = -3;
            GameCanvas.drawClipped(g, images[3], 30, 161 + y, 0, 0, 24, 26);
            GameCanvas.drawClipped(g, images[3], 124, 161 + y, 24, 0, 24, 26);
            String text = null;
            switch (cursor) {
            case 0:
                text = "开始";
                break;
            case 1:
                text = "设置";
                break;
            case 2:
                text = "帮助";
                break;
            case 3:
                text = "名人堂";
                break;
            case 4:
                text = "关于";
                break;
            case 5:
                text = "退出";
                break;
            default:
                break;
            }
            // The three-character label is drawn 7 pixels further left than the two-character ones
            // so it sits about the same centre.
            if (cursor == 3)
                GameCanvas.drawText(g, 69, 178, text);
            else
                GameCanvas.drawText(g, 76, 178, text);

            // The menu cursor wraps across six entries in both directions: from 0 back to 5, and
            // from 5 forward to 0 through the modulo.
            if ((GameCanvas.pressedKeys & 0x804L) != 0L) {
                if (--cursor == -1)
                    cursor = 5;
            } else if ((GameCanvas.pressedKeys & 0x2008L) != 0L)
                cursor = (byte) (++cursor % 6);
            else if ((GameCanvas.pressedKeys & 0x101010L) != 0L)
                switch (cursor) {
                case 0:
                    state = 6;
                    break;
                // Entering settings clears the hidden-sequence progress and its timer, so a
                // partial sequence from an earlier visit cannot carry over.
                case 1:
                    state = 2;
                    cursor = 0;
                    secretStep = 0;
                    lastKeyTime = 0L;
                    flashTimer = 0;
                    break;
                case 2:
                    helpScroll = 0;
                    // Wraps helpText by measuring the width from lineStart through character i; a
                    // line ends when that width reaches 162 pixels, at a newline, or at the last
                    // character. The emitted line stops before i, so on overflow the character
                    // that did not fit starts the next line, while a newline is dropped and the
                    // next line begins after it.
                    int lineStart = 0;
                    helpLines = new Vector(30, 2);
                    for (int i = 0; i < helpText.length(); i++) {
                        char ch = helpText.charAt(i);
                        if (g.getFont().stringWidth(helpText.substring(lineStart,
                                                                                      i + 1)) >= 162 ||
                            i == helpText.length() - 1 || ch == '\n') {
                            helpLines.addElement(helpText.substring(lineStart, i));
                            if (ch == '\n') {
                                lineStart = i + 1;
                            } else {
                                lineStart = i;
                            }
                        }
                    }
                    state = 3;
                    break;
                // Resetting ticks restarts the hall-of-fame slide-in from the bottom on each
                // visit.
                case 3:
                    state = 5;
                    highlightRow = -1;
                    ticks = 0;
                    break;
                case 4:
                    state = 4;
                    creditsScroll = 0;
                    credits = new String[]{"叮当小子", "", "星尘互动", "游戏工作室",
                                                                          "版权所有", "",
                                                                          "开发组", "",
                                                                          "项目经理", "张三",
                                                                          "", "策划", "李四", "",
                                                                          "主程序", "王五", "",
                                                                          "程序", "赵六", "",
                                                                          "美术设计", "孙七", "",
                                                                          "星尘互动为您带来",
                                                                          "更多无线娱乐产品",
                                                                          "www.stardust.example",
                                                                          "", "",
                                                                          "星尘互动", "荣誉出品",
                                                                          "", "", "", "",""};
                    break;
                // Setting both quitting and running distinguishes this exit from the level-select
                // confirm, which clears only running.
                case 5:
                    quitting = true;
                    running = false;
                    break;
                }
            GameCanvas.drawClipped(g, GameScreen.images[41], 0, 197, 0, 0, 12, 11);
            break;

        case 2:
            drawHudFrame(g, 1);
            GameCanvas.drawText(g, 76, 6, "设置");
            // After the hidden sequence sets flashTimer to 10, the next frames see 9, 8, 7 and so
            // on; odd values black the screen and skip the rest of this state, including the back
            // key and sequence input, giving five dark frames.
            if (this.flashTimer > 0)
                this.flashTimer--;
            if (this.flashTimer % 2 == 1) {
                g.setColor(0, 0, 0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                break;
            }

            // Each paint checks only the current step's mask; a match advances and stamps the
            // time, and more than 1000 ms without a match restarts the sequence. lastKeyTime
            // starts at 0 on entry, so the first frame resets to step 0.
            if ((GameCanvas.pressedKeys & secretKeyMasks[secretStep]) != 0L) {
                secretStep++;
                this.lastKeyTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
                secretStep = 0;
            }

            // Completing all four steps flips GameScreen.canPause and starts the flash as visible
            // feedback; secretStep returns to 0 before it could index past the mask array.
            if (secretStep == 4) {
                GameScreen.canPause = !GameScreen.canPause;
                secretStep = 0;
                this.flashTimer = 10;
            }

            drawSettings(g);
            // Leaving settings writes the record so volume and difficulty persist; help, credits
            // and hall of fame return to the menu without saving.
            if ((GameCanvas.pressedKeys & 0x20L) != 0L) {
                state = 1;
                cursor = 0;
                saveRecords();
            }
            break;
        case 3:
            drawHudFrame(g, 1);
            drawHelp(g);
            if ((GameCanvas.pressedKeys & 0x20L) != 0L) {
                state = 1;
                cursor = 0;
            }
            break;
        case 4:
            drawHudFrame(g, 1);
            GameCanvas.drawText(g, 76, 6, "关于");
            // Credits scroll by one pixel per frame. lineIndex starts 5 rows before the first
            // entry, so at creditsScroll 0 the first five visible rows are blank, and the modulo
            // below makes the list repeat endlessly.
            int lineHeight = g.getFont().getHeight() + 4;
            int lineIndex = creditsScroll / lineHeight - 5;
            int visibleLines = 167 / lineHeight;
            g.setClip(0, 25, 176, 197);
            for (int visibleIndex = 0; visibleIndex < visibleLines; visibleIndex++) {
                // With a 12-pixel font, lineHeight is 16 and 167/16 = 10 rows fit; row k sits at
                // 30 + 16k + (11 - scroll%16), so rows slide up 16 pixels and then the block
                // shifts one entry.
                int pixelY = 30 + visibleIndex * lineHeight +
                    (11 - creditsScroll % lineHeight);
                // Rows near the top and bottom edges are drawn grey and the rest white.
                if (pixelY >= 35 && pixelY <= 175)
                    g.setColor(16777215);
                else
                    g.setColor(8421504);
                if (lineIndex >= 0) {
                    // Wrapping lineIndex in place keeps the following increments cycling through
                    // credits from the start again.
                    lineIndex %= credits.length;
                    // The x position centres each line: half of 176 minus the line's pixel width.
                    g.drawString(credits[lineIndex],
                                  176 - g.getFont().stringWidth(credits[lineIndex]) >>
                                  1, pixelY, Graphics.TOP | Graphics.LEFT);
                }
                lineIndex++;
            }

            // credits is released when leaving, and the menu rebuilds it on the next visit.
            if ((GameCanvas.pressedKeys & 0x20L) != 0L) {
                credits = null;
                state = 1;
                cursor = 0;
            }
            creditsScroll++;
            break;

        case 5:
            drawHudFrame(g, 1);
            g.setClip(0, 0, 176, 180);
            // Rows start 100 pixels lower and rise 2 pixels per tick until tick 50, where the
            // clamp holds them, so the list settles 35 pixels below y 16.
            int rowY = 16 + (100 - ticks * 2);
            if (rowY < 16)
                rowY = 16;
            GameCanvas.drawText(g, 69, 6, "名人堂");
            rowY += 35;
            g.setColor(16777215);
            g.setClip(0, 0, 176, 208);
            // Each row is 16 pixels tall and drawing stops once rowY reaches 168. playerNames must
            // already be filled by loadRecords, since drawText reads the name's length.
            for (int i = 0; i < 10 && rowY < 168; i++) {
                int xOffset = 30;
                String scoreText = "";
                int scoreNum = scores[i];
                // Builds exactly six digits, least significant first, so 60000 becomes "060000"
                // and only the low six digits of a larger score are shown.
                for (int digit = 0; digit < 6; digit++) {
                    scoreText = scoreNum % 10 + scoreText;
                    scoreNum /= 10;
                }
                // The highlighted row is drawn only on even ticks, making it blink; all other rows
                // are always drawn.
                if (i == highlightRow && ticks % 2 == 0 || i != highlightRow) {
                    String levelText = "lv" + levels[i];
                    drawText(g, playerNames[i], xOffset, rowY);
                    xOffset += 30;
                    drawText(g, levelText, xOffset, rowY);
                    xOffset += 30;
                    drawText(g, scoreText, xOffset, rowY);
                }
                rowY += 16;
            }

            ticks++;
            if ((GameCanvas.pressedKeys & 0x20L) != 0L) {
                state = 1;
                cursor = 0;
            }
            break;

        // Character select: images[4] holds 76x128 portrait frames side by side, and the left
        // panel always shows frame 0.
        case 6:
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[1], 0, 161, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawClipped(g, images[4], 8, 22, 0, 0, 76, 128);
            // With characterUnlocked 0, the second panel shows its alternate frame plus overlay
            // image 8. Only characterUnlocked 1 lets the cursor move between the two panels.
            if (characterUnlocked == 0) {
                GameCanvas.drawClipped(g, images[4], 92, 22, 76, 0, 76, 128);
                g.drawImage(images[8], 140, 30, Graphics.TOP | Graphics.LEFT);
            } else
                GameCanvas.drawClipped(g, images[4], 92, 22, 152, 0, 76, 128);
            g.setClip(0, 0, 176, 208);
            if (this.animationTick % 2 == 0)
                g.setColor(16716185);
            else
                g.setColor(16776960);
            if (selectedPanel == 0)
                g.drawRect(8, 22, 76, 128);
            else
                g.drawRect(92, 22, 76, 128);
            GameCanvas.drawClipped(g, GameScreen.images[41], 0, 197, 0, 0, 12, 11);
            GameCanvas.drawClipped(g, GameScreen.images[41], 164, 197, 12, 0, 12, 11);
            // Cursor movement is ignored while characterUnlocked is 0, leaving selectedPanel on
            // its current value.
            if (characterUnlocked == 1)
                if ((GameCanvas.pressedKeys & 0x804L) != 0L) {
                    if (--selectedPanel < 0)
                        selectedPanel = 1;
                } else if ((GameCanvas.pressedKeys & 0x2008L) != 0L)
                    selectedPanel = (byte) (++selectedPanel % 2);
            if ((GameCanvas.pressedKeys & 0x101010L) !=
                0L) {
                // Confirming clears GameScreen.images[10] and [11] before moving on to level
                // select.
                GameScreen.images[10] = null;
                GameScreen.images[11] = null;
                state = 7;
            } else if ((GameCanvas.pressedKeys & 0x20L) != 0L)
                state = 1;
            break;

        // Level select lists four slots 33 pixels apart starting at y 36; the first slotCount use
        // the row at 48*slot in images[5], the rest the row 24 pixels above it plus the overlay
        // image 8.
        case 7:
            g.setClip(0, 0, 176, 208);
            g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[1], 0, 161, Graphics.TOP | Graphics.LEFT);
            int slot = 0;
            for (slot = 0; slot < slotCount; slot++) {
                GameCanvas.drawClipped(g, images[5], 6, 36 + slot * 33, 0, 48 * slot, 160, 24);
                g.setClip(0, 0, 176, 208);
                if (slot == selectedSlot) {
                    if (animationTick % 2 == 0)
                        g.setColor(16716185);
                    else
                        g.setColor(16776960);
                } else
                    g.setColor(8947848);
                g.drawRect(5, 36 + slot * 33 - 1, 161, 24 + 1);
            }
            for (; slot < 4; slot++) {
                GameCanvas.drawClipped(g, images[5], 6, 36 + slot * 33, 0, 48 * slot - 24, 160, 24);
                g.setClip(0, 0, 176, 208);
                g.drawImage(images[8], 140, 36 + slot * 33, Graphics.TOP | Graphics.LEFT);
                g.setColor(8947848);
                g.drawRect(5, 36 + slot * 33 - 1, 161, 24 + 1);
            }
            GameCanvas.drawClipped(g, GameScreen.images[41], 0, 197, 0, 0, 12, 11);
            GameCanvas.drawClipped(g, GameScreen.images[41], 164, 197, 12, 0, 12, 11);
            // Confirming clears running and returns at once, so the back and navigation keys are
            // not read on this frame.
            if ((GameCanvas.pressedKeys & 0x101010L) !=
                0L) {
                running = false;
                return;
            }

            if ((GameCanvas.pressedKeys & 0x20L) != 0L)
                state = 6;
            else if ((GameCanvas.pressedKeys & 0x201L) !=
                     0L) {
                // Selection wraps within the slotCount selectable slots, from the first slot back
                // to slotCount-1 and forward through the modulo.
                selectedSlot--;
                if (selectedSlot == -1)
                    selectedSlot = (byte) (slotCount - 1);
            } else if ((GameCanvas.pressedKeys & 0x8002L) !=
                       0L)
                selectedSlot = (byte) (++selectedSlot % slotCount);
            break;
        }
    }

    /**
     * Reads record 1 of the store as eight 9-byte rows (4-byte little-endian score, 3 name bytes,
     * level byte, kind byte) followed by difficulty, volume, slotCount and characterUnlocked: 8*9
     * + 4 = 76 bytes.
     */
    public static void loadRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                int idx = 0;
                for (int i = 0; i < 8; i++) {
                    // Bytes are masked before shifting so a negative byte cannot spill its sign
                    // into the higher bits; 100000 is stored as A0 86 01 00.
                    scores[i] = (data[idx] & 0xFF) | ((data[idx + 1] & 0xFF) << 8) |
                        ((data[idx + 2] & 0xFF) << 16) |
                        ((data[idx + 3] & 0xFF) << 24);
                    idx += 4;
                    // Names use exactly three bytes and are decoded with the platform's default
                    // character encoding.
                    playerNames[i] = new String(data, idx, 3);
                    idx += 3;
                    levels[i] = data[idx] & 0xFF;
                    idx++;
                    kinds[i] = data[idx] & 0xFF;
                    idx++;
                }
                // The four trailing settings are read as signed bytes, unlike level and kind,
                // which are read as 0..255.
                difficulty = data[idx++];
                volume = data[idx++];
                slotCount = data[idx++];
                characterUnlocked = data[idx++];
            } else {
                for (int i = 0; i < 8; i++) {
                    scores[i] = defaultScores[i];
                    levels[i] = defaultLevels[i];
                    playerNames[i] = defaultNames[i];
                    kinds[i] = defaultKinds[i];
                }
                difficulty = 2;
                volume = 3;
                slotCount = 1;
                characterUnlocked = 0;
                byte[] data = new byte[76];
                int idx = 0;
                for (int i = 0; i < 8; i++) {
                    int value = scores[i];
                    data[idx] = (byte)(value & 0xFF);
                    data[idx + 1] = (byte)((value >> 8) & 0xFF);
                    data[idx + 2] = (byte)((value >> 16) & 0xFF);
                    data[idx + 3] = (byte)((value >> 24) & 0xFF);
                    idx += 4;
                    // Each name character is narrowed to one byte, so names must have at least
                    // three characters and only their low 8 bits are kept.
                    data[idx] = (byte) playerNames[i].charAt(0);
                    data[idx + 1] = (byte) playerNames[i].charAt(1);
                    data[idx + 2] = (byte) playerNames[i].charAt(2);
                    idx += 3;
                    data[idx++] = (byte) levels[i];
                    data[idx++] = (byte) kinds[i];
                }
                data[idx++] = difficulty;
                data[idx++] = volume;
                data[idx++] = slotCount;
                data[idx++] = characterUnlocked;
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A record that cannot be read or parsed is deleted, so the next load writes fresh
            // defaults. Only the table is reset here; difficulty, volume, slotCount and
            // characterUnlocked keep their current values.
            if (store != null) {
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(RECORD_STORE_NAME);
                } catch (Exception ex) {
                    // ignored
                }
            }
            for (int i = 0; i < 8; i++) {
                scores[i] = defaultScores[i];
                levels[i] = defaultLevels[i];
                playerNames[i] = defaultNames[i];
                kinds[i] = defaultKinds[i];
            }
        }
    }

    /**
     * Rebuilds the same 76-byte layout loadRecords reads from the current static values, replacing
     * record 1 when the store holds any record and adding one otherwise; failures are swallowed,
     * so a failed save leaves the in-memory values untouched.
     */
    public static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            byte[] data = new byte[76];
            int idx = 0;
            for (int i = 0; i < 8; i++) {
                int value = scores[i];
                data[idx] = (byte)(value & 0xFF);
                data[idx + 1] = (byte)((value >> 8) & 0xFF);
                data[idx + 2] = (byte)((value >> 16) & 0xFF);
                data[idx + 3] = (byte)((value >> 24) & 0xFF);
                idx += 4;
                data[idx] = (byte) playerNames[i].charAt(0);
                data[idx + 1] = (byte) playerNames[i].charAt(1);
                data[idx + 2] = (byte) playerNames[i].charAt(2);
                idx += 3;
                data[idx++] = (byte) levels[i];
                data[idx++] = (byte) kinds[i];
            }
            data[idx++] = difficulty;
            data[idx++] = volume;
            data[idx++] = slotCount;
            data[idx++] = characterUnlocked;
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            // ignored
        }
    }
}

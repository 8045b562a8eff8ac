/*
 * Shows a centered, modal list of text options and reports which one the player confirmed. The
 * static helpers build a two-option dialog, call run(), then read getResult() and the selected
 * text. The constructors pass the labels to setOptions, which wraps each label, decides whether
 * the list scrolls, and sizes and centers the box. Key handling moves the selection with
 * wraparound and calls ensureVisible, so the window of wrapped lines that draw paints from
 * (topRow, topCol) keeps the selected option on screen. Confirm keys set result 0 and the cancel
 * key sets result 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * A simple dialog for making yes/no or OK/Cancel choices.
 */
public final class ChoiceDialog extends Actor {
    private static int highlightColor = 0x59483E;
    private static int normalColor = 0x2E1C10;

    /**
     * Number of visible rows (computed).
     */
    private int visibleRows = (GameScreen.screenHeight - 30 - 6) / GraphicsUtil.fontHeight;

    /**
     * When false, handleKey ignores the cancel key -7, so only a confirm key can end the dialog.
     */
    private boolean closable = true;

    /**
     * Pre-wrapped option lines.
     */
    private String[][] options = null;

    /**
     * Available text width.
     */
    private int textWidth = 0;
    /**
     * Total raw lines.
     */
    private int totalLines = 0;
    /**
     * Whether the list is scrollable.
     */
    private boolean scrollable = false;
    /**
     * Selected option index.
     */
    private int selected = 0;

    /**
     * Top visible row.
     */
    private int topRow = 0;

    /**
     * Top visible sub-index.
     */
    private int topCol = 0;

    /**
     * Use a wider layout.
     */
    private boolean wide = false;

    /**
     * The cancelable argument is overwritten, so the dialog is always closable with the second
     * option preselected. It returns true only when closed by confirm on the first option, since a
     * result of 0 means confirmed.
     */
    public static boolean confirm(boolean cancelable) {
        // The first label is the positive answer; confirm compares the selected text against it
        // after the dialog closes.
        String[] options = {TipTexts.passThrough("好的"), TipTexts.passThrough("不了")};
        cancelable = true;
        // Because cancelable is now true, the third argument becomes right icon 1; the selection
        // itself still starts at index 0.
        ChoiceDialog dialog = new ChoiceDialog(options, 4, cancelable ? 1 : 0, cancelable);
        dialog.run();
        // Result 0 comes only from a confirm key. Comparing the joined text with the first label
        // turns that into true only when the first option was highlighted, so confirming on the
        // second option returns false.
        if (dialog.getResult() == 0) {
            return dialog.getSelectedText().equals(TipTexts.passThrough("好的"));
        }
        return false;
    }

    /**
     * Same flow as confirm with use/cancel labels: it returns true only when confirmed while the
     * first option is highlighted, and false on cancel or on the second option.
     */
    public static boolean confirmUse(boolean cancelable) {
        String[] options = {TipTexts.passThrough("使用"), TipTexts.passThrough("取消")};
        cancelable = true;
        ChoiceDialog dialog = new ChoiceDialog(options, 4, cancelable ? 1 : 0, cancelable);
        dialog.run();
        if (dialog.getResult() == 0) {
            return dialog.getSelectedText().equals(TipTexts.passThrough("使用"));
        }
        return false;
    }

    /**
     * Creates a centered dialog.
     */
    public ChoiceDialog(String[] optionTexts, int leftIcon, int rightIcon, boolean closable) {
        // The leftIcon argument is unused (the left icon is always 4); rightIcon sets
        // rightSoftKeyIcon, and closable decides whether key -7 may close the dialog.
        this.closable = closable;
        this.leftSoftKeyIcon = 4;
        this.rightSoftKeyIcon = rightIcon;
        this.fillColor = 15517028;
        this.textColor = 8394768;
        this.setOptions(optionTexts);
    }

    /**
     * This variant ignores all its flag arguments: it is always closable, uses right icon 1, and is
     * 30 pixels wider.
     */
    public ChoiceDialog(String[] optionTexts, int leftIcon, int rightIcon, boolean closable,
            boolean showBorder) {
        this.closable = true;
        this.leftSoftKeyIcon = 4;
        this.rightSoftKeyIcon = 1;
        this.fillColor = 15517028;
        this.textColor = 8394768;
        // wide must be set before setOptions, which reads it to add 30 pixels to the base width.
        this.wide = true;
        this.setOptions(optionTexts);
    }

    /**
     * Prepares and wraps the option lines from a string array.
     */
    private void setOptions(String[] items) {
        int screenHeight = GameScreen.screenHeight;
        int rawLines = 0;

        // Text width is the base width minus 16: 116 gives 100 pixels of text, or 130 when wide.
        int baseWidth = 116;
        if (this.wide)
            baseWidth += 30;
        this.textWidth = baseWidth - 6 - 10;

        // A null array leaves options null and totalLines 0, giving a zero-row box that draw
        // paints without text.
        if (items != null) {
            this.options = new String[items.length][];
            for (int i = 0; i < items.length; i++) {
                this.options[i] = GraphicsUtil.wrapText(items[i], GraphicsUtil.smallFont, this.textWidth);
                // totalLines counts wrapped lines, not options, so one long label can make the
                // list scroll.
                rawLines += this.options[i].length;
            }
        }
        this.totalLines = rawLines;

        // Rows that fit in the screen height minus 36 pixels; for example a 320-pixel screen with
        // a 14-pixel font fits (320-36)/14 = 20 rows.
        int maxRows = (screenHeight - 30 - 6) / GraphicsUtil.fontHeight;
        int height;
        // Past that limit the height is capped at maxRows slots of fontHeight+3 each, and the base
        // width grows by 10 pixels to make room for the scrollbar that draw adds at the right
        // edge.
        if (rawLines > maxRows) {
            height = maxRows * (GraphicsUtil.fontHeight + 3);
            this.scrollable = true;
            baseWidth += 10;
        } else {
            height = rawLines * (GraphicsUtil.fontHeight + 3);
            this.scrollable = false;
        }

        // The box is 15 pixels narrower and 15 taller than the computed content; for example, base
        // 116 and 3 lines of a 12-pixel font give 101 by 3*15+15 = 60.
        this.width = baseWidth - 15;
        this.height = height + 15;

        this.posX = (GameScreen.screenWidth - this.width) / 2;
        // posY centers the content height rather than the 15-pixel-taller box, so the box sits
        // about 7 pixels below true center.
        this.posY = (screenHeight - height) / 2;
    }

    public final void draw(Graphics g, final int x, final int y) {
        // The caller's clip is saved so it can be restored on both exits; clipRect intersects it
        // with the box so nothing spills outside.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();

        g.clipRect(this.posX, this.posY, this.width, this.height);

        GraphicsUtil.drawGradientButton(g, x, y, this.width - 1, this.height - 1);

        // An empty dialog draws only the background, which also keeps options, null after a null
        // array, from being indexed.
        if (this.totalLines == 0) {
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        // The highlight spans every wrapped line of the selected option, so a 2-line option gets a
        // band 2*fontHeight tall.
        int selectedHighlightHeight = GraphicsUtil.fontHeight * this.options[this.selected].length;
        int yText = this.posY + 1;
        // Walks at most visibleRows wrapped lines starting from (topRow, topCol); row and col move
        // like a cursor over the two-level options array.
        int maxLines = Math.min(this.visibleRows, this.totalLines);
        int row = this.topRow;
        int col = this.topCol;

        for (int i = 0; i < maxLines; ++i) {
            // Each line slot is fontHeight+3 tall and starts 8 pixels below the top edge.
            int lineY = yText + i * (GraphicsUtil.fontHeight + 3) + 8;
            // The band and its one-pixel bottom and right shadow edges are drawn only at the
            // option's first line, so the band sits behind all of that option's continuation
            // lines.
            if (row == this.selected && col == 0) {
                g.setColor(11304341);
                g.fillRect(this.posX + 6, lineY - 1,
                        this.width - 13, selectedHighlightHeight + (1 + 1));
                g.setColor(8282525);
                g.fillRect(this.posX + 7, lineY + selectedHighlightHeight + 1,
                        this.width - 13, 1);
                g.fillRect(this.posX + this.width - 7, lineY, 1, selectedHighlightHeight + 1);
            }
            // Continuation lines are drawn 3 pixels higher than their slot, pulling them closer to
            // the line above.
            if (col != 0) {
                lineY -= 3;
            }
            // The selected option's text is drawn in 0xFFFFFF (white) and the other options in a
            // second packed color, each with a 0 outline and centered on the box.
            if (row == this.selected) {
                Sprite.drawOutlinedText(g, 0, 16777215, this.options[row][col],
                        this.posX + this.width / 2, lineY, 17);
            } else {
                Sprite.drawOutlinedText(g, 0, 16632423, this.options[row][col],
                        this.posX + this.width / 2, lineY, 17);
            }

            // After the last wrapped line of an option, the cursor moves to the first line of the
            // next option.
            if (++col >= this.options[row].length) {
                row++;
                col = 0;
            }
        }

        // draw scrollbar: the range counts lines, so the position is the selected option's first line
        if (this.scrollable) {
            int line = 0;
            for (int i = 0; i < this.selected; i++) {
                line += this.options[i].length;
            }
            // Example: with options of 2, 1 and 3 lines and option 2 selected, the bar gets
            // position 3 within a range of 5.
            GraphicsUtil.drawProgressBar(g, this.totalLines - 1, line,
                    this.posX + this.width - 4, this.posY,
                    this.height);
        }

        // The frame and corners are drawn after the text, so they overlay anything drawn at the
        // edges.
        GraphicsUtil.drawFrame(g, x, y, this.width - 1, this.height - 1);
        GraphicsUtil.drawCorneredFrame(g, Actor.dialogCornerImage, x, y, this.width,
                this.height);

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final boolean handleKey(int key, int heldKey) {
        switch (key) {
            // Key -7 cancels with result 1 only when closable; keys -6 and 53 confirm with result 0.
            case -7:
                if (!this.closable) return false;
                this.result = 1;
                return true;
            case -6:
            case 53:
                this.result = 0;
                return true;
            // Keys 50 and 56 are the '2' and '8' digit codes, used for up and down; they return
            // false so the dialog stays open.
            case 50:
                this.moveUp();
                break;
            case 56:
                this.moveDown();
                break;
        }
        return false;
    }

    /**
     * Ensures the selected item stays within the visible window.
     */
    private void ensureVisible() {
        // Checks the bottom edge only when the selection starts at or below the top of the window.
        // Otherwise the selection lies above the window, or is cut at the top mid-option, and the
        // else branch makes it the top row at its first line.
        if (this.selected >= this.topRow
                && (this.selected != this.topRow || this.topCol == 0)) {
            int row = this.topRow;
            int col = this.topCol;
            int offset = 0;
            int rowsPerPage;
            // Out-of-range indexes give -1, which never exceeds visibleRows, so the window is left
            // where it is.
            if (row < 0 || row >= this.options.length || this.selected < 0
                    || this.selected >= this.options.length || col < 0
                    || col >= this.options[row].length) {
                rowsPerPage = -1;
            } else {
                // Counts wrapped lines from the top position through the end of the selected
                // option: the rest of the top option, every option in between, then the selected
                // one. Example: top at option 0, column 1 of 3 lines; option 1 has 2 lines; option
                // 2 is selected with 2 lines; the total is 2+2+2 = 6.
                row = this.options[row].length - col;
                for (int i = this.topRow + 1; i < this.selected; i++) {
                    row += this.options[i].length;
                }
                rowsPerPage = offset = row + this.options[this.selected].length;
            }
            // When that count exceeds visibleRows, the window is rebuilt backwards from the
            // selected option's last line. It takes whole options while they fit in the remaining
            // row budget, then starts mid-option at length minus the remainder. Example: with 4
            // rows, a selected option of 2 lines and a previous option of 3, it takes 2 rows,
            // leaving 2 < 3, so topRow becomes the previous option with topCol 1.
            if (rowsPerPage > this.visibleRows) {
                row = this.visibleRows;
                this.topRow = this.selected + 1;

                while (row > 0) {
                    this.topRow--;
                    if (row < this.options[this.topRow].length) {
                        this.topCol = this.options[this.topRow].length - row;
                        return;
                    } else {
                        row -= this.options[this.topRow].length;
                        this.topCol = 0;
                    }
                }
            }
        } else {
            this.topRow = this.selected;
            this.topCol = 0;
        }
    }

    public final void moveUp() {
        // Adding the length before the modulo makes index 0 wrap to the last option instead of
        // going negative; for example 0 with 3 options gives (0-1+3)%3 = 2.
        this.selected = (this.selected - 1 + this.options.length)
                % this.options.length;
        this.ensureVisible();
    }

    public final void moveDown() {
        // The last option wraps back to 0.
        this.selected = (this.selected + 1) % this.options.length;
        this.ensureVisible();
    }

    public final String getSelectedText() {
        if (this.selected < 0 || this.selected >= this.options.length
                || this.options == null) {
            return null;
        }
        // Joins the selected option's wrapped lines with nothing between them; confirm and
        // confirmUse compare the result with their first label.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < this.options[this.selected].length; i++) {
            b.append(this.options[this.selected][i]);
        }
        return b.toString();
    }

    public final int getSelectedIndex() {
        return this.selected;
    }
}

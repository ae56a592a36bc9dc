/*
 * Lays out, paints and drives a scrollable dialog of titled rows on a MIDP canvas: buttons, choice
 * lists, level bars and text fields edited through an on-screen character grid. Callers run init,
 * fill items with the set* methods, then call layout, and after that loop over update, paint and
 * the key and pointer handlers. layout turns labels into wrapped line arrays and fills
 * layoutRects, which paint, setSelected and handlePointer all read. Layout mode 0 is a list with one
 * focused row at a time; any other mode is a page-scrolled paragraph view whose page starts are
 * kept in wrapPoints. handleKey and handlePointer only record an action, and the next update
 * returns it once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The arrow image, both fonts, the reset flag and the wrapping font are static, so every instance
 * shares them; setFonts must run before init, because init passes secondaryFont to setFont, which
 * reads its height.
 */
public final class DialogScreen {
   
	/* Dimensions and position */
    private int width, height;
    /**
     * Number of whole rowHeight rows that fit in viewportHeight; set at the end of layout and used
     * by setSelected to choose the first visible row.
     */
    private int visibleRows;
    /**
     * Top of the item area, measured from the dialog's y, below the title, the padding and, when
     * present, the up arrow; in paragraph mode it also holds half of the leftover height that does
     * not fill a whole line.
     */
    private int contentY;
    /**
     * Height available for items; in paragraph mode layout rounds it down to a whole number of
     * lines.
     */
    private int viewportHeight;
    /**
     * Always set to 2 by layout and used as the padding on each side, so (paddingLeft << 1) is 4
     * everywhere.
     */
    private int paddingLeft;
    /**
     * Dialog width minus padding on both sides; choice and level items are stretched to this
     * width.
     */
    private int contentWidth;
    /**
     * Height of one list row: the larger of the tallest icon plus 4 and fontHeight plus 4, plus
     * extraRowHeight when any text field exists.
     */
    private int rowHeight;
    /**
     * Scroll distance of one page in paragraph mode; equals the line-aligned viewport height.
     */
    private int pageStep;
    /**
     * Space below each row kept for the text field box, fontHeight + 7; paintItem subtracts it
     * before drawing the label.
     */
    private int extraRowHeight;
    
    /* Dimensões e posição do conteúdo */
    private int[] layoutRects;
    /**
     * Width of each item's text block including padding; also the visible width for that item's
     * marquee in update.
     */
    private int[] itemTextWidths;
    /**
     * Width of each item's icon column, icon plus 4; in list mode every item gets the widest icon.
     */
    private int[] itemIconWidths;
    /**
     * Width of the selected-option text column of choice items; 0 for level items.
     */
    private int[] choiceLabelWidths;
    /**
     * Width of the option image column for choice items, or of the bar strip for level items.
     */
    private int[] choiceImageWidths;
    /**
     * Paragraph mode only: how many text lines sit beside the item's icon, so wrapText narrows
     * them and paintItemText indents them.
     */
    private int[] itemLineCounts;

    /* Nºs e estados dos items */
    private int focusedIndex;
    /**
     * Length of every per-item array; fixed by init.
     */
    private int itemCount;
    /**
     * Index into wrapPoints of the page shown now in paragraph mode.
     */
    private int scrollIndex;
    /**
     * Option count per choice or level item; choice selections wrap modulo this, level selections
     * clamp to 0..count-1.
     */
    private int[] choiceCounts;
    private int fontHeight;
    /**
     * Selected option of each choice or level item, returned by optionValue.
     */
    private int[] choiceIndices;
    /**
     * Insertion point in the focused text field's buffer, from 0 to its length.
     */
    private int caretPos;
    /**
     * Lowest focusable index seen by setItem; restoreFocus returns focus to it.
     */
    private int anchorIndex;
    /**
     * 0 selects the list layout; any other value selects the paragraph layout with wrapping and
     * paging.
     */
    private int layoutMode;

    /* Conteúdos */
    private String[] itemLabels;
    /**
     * Per item, up to three images: [0] normal, [1] focused, [2] state 1; paintItemImage picks one
     * from itemStates and focus.
     */
    private Image[][] itemImages;
    private int[] itemValues;
    private int[] itemTypes;
    /**
     * Wrapped lines per item, filled by layout from itemLabels; layout then clears the label, so
     * later layouts reuse these lines.
     */
    private String[][] itemLines;
    private String[][] choiceLabels;
    /**
     * 0 is normal; 1, set by setItemDisabled, draws grey text and the third image or animation.
     */
    private int[] itemStates;
    private Image[][] choiceImages;
    private Sprite[] itemAnimations;
    private Sprite[] choiceAnimations;

    /* Scrollbar */
    private int contentHeight;
    /**
     * Paragraph mode: y offsets in content space where each page begins; wrapPoints[0] is always
     * 0.
     */
    private int[] wrapPoints;
    
    /* Input */
    private int lastX;
    private int lastY;
    /**
     * Set when a character was entered this frame; update then skips the cursorHideTimer
     * countdown.
     */
    private boolean keyHandled;
    /**
     * True while an action waits for update to hand it out; handleKey ignores further input until
     * then.
     */
    private boolean actionPending;
    /**
     * [0] is the action (1 means an item was activated or changed, 0 means a key or command), [1]
     * is the item's value or the key code. The same array is returned every time, so callers must
     * read it before the next input.
     */
    private final int[] actionResult = new int[2];
    /**
     * Static, so the first instance to run update after requestReset consumes it.
     */
    private static boolean resetRequested;
    /**
     * Two command ids; index 0 activates the focused item (action 1) and index 1 reports action 0;
     * -1 means unset.
     */
    private final int[] softKeys = new int[2];

    /* Scroll */
    private int scrollOffset;
    /**
     * Marquee state of the focused row: pixel offset, direction (1 forward) and countdown in
     * milliseconds.
     */
    private int rowScrollPos;
    private int rowScrollDir;
    private int rowScrollTimer;
    private int titleScrollTimer;
    private int titleScrollDir;
    private static int scrollTick;
    /**
     * Pending page move in paragraph mode: 1 means next page, 2 means previous page, 0 means none;
     * update applies it and clears it.
     */
    private int scrollDirection;
    /**
     * Scratch slots for updateTextScroll, which works on these three fields; callers copy the
     * title or row marquee in and back out.
     */
    private int textScrollPos;
    private int textScrollDir;
    private int textScrollTimer;

    /* Setas */
    private int upArrowY;
    private int downArrowY;
    private int arrowCenterX;
    
    /**
     * Loaded once for all instances; its top half is drawn as the up arrow and its bottom half as
     * the down arrow.
     */
    private static Image scrollArrow;
    
    /* Input */
    private int[] inputModes;
    /**
     * Work buffer at least as long as the largest maxLength given; paintItem copies a field's text
     * here before measuring and drawing it.
     */
    private char[] charScratch;
    /**
     * One buffer per text field, created with capacity maxLength; insertion stops when length
     * reaches capacity.
     */
    private StringBuffer[] inputBuffers;
    /**
     * Highlighted cell in the character grid, an index into the field's charSets table; setSelected
     * resets it to 0.
     */
    private int charIndex;
    private boolean editing;
    /**
     * Caret is drawn only while this is 0 or less; update counts it down by the frame time.
     */
    private int cursorHideTimer;
    /**
     * Accumulated frame time; its remainder modulo 1000 drives the caret blink.
     */
    private int elapsedTime;
    /**
     * Top-left corner and width of the character grid; paintItem sets gridY and gridCellSize while
     * the field is edited, paint recomputes gridX.
     */
    private int gridX;
    private int gridY;
    private int gridCellSize;

    /* Fonte */
    private BitmapFont itemFont;
    /**
     * Font for the title; items use itemFont, which init sets to secondaryFont.
     */
    private static BitmapFont primaryFont;
    private static int primaryFontHeight;
    private static BitmapFont secondaryFont;

    /* Texto do título */
    private String[] titleLines;
    /**
     * Title text box width including 4 px padding, capped so icon and text fit in the dialog.
     */
    private int titleTextWidth;
    private int titleIconWidth;
    private String titleText;

    /* Imagens do título */
    private Image titleImage;
    private Sprite titleAnimation;
    private int titleHeight;
    private int titleScrollPos;
    /**
     * Title box as x, y, width, height relative to the dialog; x centres the box when titleFlags
     * bit 1 is set.
     */
    private int[] titleBounds;

    /* Layout e alinhamento */
    private int alignFlags;
    private int titleFlags;
    /**
     * Text color of state 0 items that are not focused.
     */
    private int normalColor;
    private boolean hasTitle;

    /**
     * Character tables for the edit grid, chosen by inputModes: 0 is letters, digits and
     * underscore; 1 adds space and punctuation; 2 and 3 hold only digits.
     */
    private static final char[][] charSets = new char[4][];
    private static Font fallbackFont;
    /**
     * Font used by wrapText; wrapText clears it after each call, so every caller sets it right
     * before wrapping.
     */
    private static BitmapFont currentFont;

    static {
        charSets[0] = new char[]{
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '_'
        };
        charSets[1] = new char[]{
                'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
                'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '.', ',',
                '?', '!', '\'', '-', '(', ')', ':', ';'
        };
        charSets[2] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        charSets[3] = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    }

    /**
     * Resets the dialog for itemCount empty items. clear runs first so the old arrays are emptied
     * with the old itemCount before new ones replace them; every type starts as -1, meaning empty
     * and not focusable.
     */
    public final void init(int layout, int itemCount, int alignFlags) {
        if (scrollArrow == null) {
            scrollArrow = Resources.getImage(65590);
        }

        clear();
        choiceIndices = null;
        choiceCounts = null;
        choiceLabels = null;
        choiceImages = null;
        choiceAnimations = null;
        inputModes = null;
        inputBuffers = null;
        this.layoutMode = layout;
        this.focusedIndex = -1;
        this.scrollDirection = 0;
        this.scrollOffset = 0;
        this.alignFlags = alignFlags;
        this.titleFlags = alignFlags;
        this.normalColor = 0;
        this.editing = false;

        // Type -1 marks an empty slot; isSelectable and removeItem rely on it.
        itemTypes = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemTypes[i] = -1;
        }

        itemLabels = new String[itemCount];
        itemLines = new String[itemCount][];
        itemValues = new int[itemCount];
        itemStates = new int[itemCount];
        itemImages = new Image[itemCount][];
        itemAnimations = new Sprite[itemCount];
        this.itemCount = itemCount;

        titleScrollDir = 1;
        hasTitle = false;
        rowScrollDir = 1;
        // No commands until setSoftkey is called; refresh skips -1 entries.
        softKeys[0] = -1;
        softKeys[1] = -1;
        setFont(secondaryFont);
    }

    /**
     * Side 0 is the key that activates the focused item, side 1 the key that returns action 0.
     */
    public final void setSoftkey(int buttonId, int side) {
        softKeys[side] = buttonId;
    }

    /**
     * layout later turns titleText into a single title line; titleFlags set to 1 centres the title
     * box.
     */
    public final void setTitle(String title, Image icon, int alignment) {
        hasTitle = true;
        titleText = title;
        titleImage = null;
        titleFlags = 1;
    }

    /**
     * Stores one item in slot index, first clearing whatever was there. Focus goes to the lowest
     * index of a focusable type (0, 3, 4 or 5), so items may be set in any order. Example: setting
     * a button at 3 and then one at 1 leaves focus and anchorIndex at 1.
     */
    public final void setItem(int index, int type, String text, Image[] images, int value) {
        if (itemTypes[index] != -1) {
            removeItem(index);
        }

        if (((focusedIndex == -1) || (focusedIndex != -1 && index < anchorIndex)) &&
                ((type == 0) || (type == 5) || (type == 4) || (type == 3))) {
            this.focusedIndex = index;
            anchorIndex = index;
        }

        itemTypes[index] = type;
        itemValues[index] = value;
        itemImages[index] = images;
        itemLabels[index] = text;
    }

    public final void setIconItem(int index, int type, String text, Sprite animation, int value) {
        setItem(index, type, text, null, value);
        itemAnimations[index] = animation;
    }

    /**
     * Creates a text field (type 3) whose shown label is placeholder and whose initial text is
     * label. The last argument is stored as the item's value and comes back in actionResult[1].
     * The caller's mode 2 maps to table 3 and mode 3 to table 2; table 3 also draws a '+' in front
     * of the text.
     */
    public final void setTextField(int index, int inputMode, String label, String placeholder, Image[] images, int maxLength, int fontHeight) {
        setItem(index, 3, placeholder, null, fontHeight);

        // The input arrays are created on the first text field, sized for all items.
        if (inputModes == null) {
            inputModes = new int[itemCount];
            inputBuffers = new StringBuffer[itemCount];
        }

        // charScratch only grows, so it always holds the longest field.
        if (charScratch == null || maxLength > charScratch.length) {
            charScratch = new char[maxLength];
        }

        // The capacity set here is the field's maximum length; input checks length against
        // capacity before inserting.
        inputBuffers[index] = new StringBuffer(maxLength);

        switch (inputMode) {
            case 0:
                inputModes[index] = 0;
                break;

            case 1:
                inputModes[index] = 1;
                break;

            case 2:
                inputModes[index] = 3;
                break;

            case 3:
                inputModes[index] = 2;
                break;
        }

        if (label != null) {
            inputBuffers[index].append(label);
        }
    }

    /**
     * Choice item (type 5) whose option count is the length of the string array and whose
     * selection starts at 0.
     */
    public final void setChoice(int index, String label, Image[] labels, String[] images, Image[] triggers, int itemCount) {
        int choiceCount = Math.max(images.length, 0);
        setItem(index, 5, label, null, itemCount);
        setChoiceData(index, images, null, 0, choiceCount);
    }

    public final void setSpecialItem(int index, String text, Sprite animation, int currentValue, int minValue, int maxValue) {
        setIconItem(4, 4, text, animation, 102);
        setChoiceData(4, null, null, currentValue, 6);
    }

    /**
     * Empties slot index. If it held focus, focus moves to the next focusable item, or to the
     * previous one when the search wrapped to a lower index, so focus stays near the removed row.
     * The slot's type is cleared only at the end, so during the search the item itself still
     * counts as focusable.
     */
    public final void removeItem(int index) {
        int type = itemTypes[index];
        if ((type != -1) && (this.focusedIndex == index)) {
            this.focusedIndex = findNextFocusable(index);
            if (this.focusedIndex < index) {
                this.focusedIndex = findPrevFocusable(index);
            }
        }

        if (itemImages != null) {
            itemImages[index] = null;
        }

        if (choiceImages != null) {
            choiceImages[index] = null;
        }

        if (itemAnimations != null) {
            itemAnimations[index] = null;
        }

        if (choiceAnimations != null) {
            choiceAnimations[index] = null;
        }

        itemLines[index] = null;
        itemTypes[index] = -1;
    }

    /**
     * Shrinks the dialog by the unused part of the viewport and lays it out again. Example:
     * viewportHeight 120 and contentHeight 80 lead to layout with height - 40. The second pass
     * reuses the lines wrapped by the first one.
     */
    public final void fitLayout() {
        if (contentHeight < viewportHeight) {
            layout(width, height - (viewportHeight - contentHeight));
        }
    }

    /**
     * Computes every position from the items set so far. Order: title box, widest icon and row
     * height, then each item's width, height and wrapped lines, then x offsets, then the viewport
     * and y positions (one more pass if scroll arrows are needed), then focus and the paragraph
     * page starts. Labels are consumed into itemLines, so labels set after a layout are wrapped by
     * the next one.
     */
    public final void layout(int width, int height) {
        this.width = width;
        this.height = height;
        paddingLeft = 2;

        contentWidth = width - (paddingLeft << 1);
        
        // LAYOUT DO TITULO
        if (hasTitle) {
            int titleIconWidth = 0;
            int titleIconHeight = 0;

            if (titleImage != null) {
                titleIconWidth = titleImage.getWidth() + 4;
                titleIconHeight = titleImage.getHeight();
            }

            this.titleIconWidth = titleIconWidth;
            // The title is at least one line of the primary font tall, plus 2 px padding above and
            // below.
            titleHeight = Math.max(primaryFontHeight, titleIconHeight) + (paddingLeft << 1);

            int remainingWidth = titleIconWidth;
            if (titleText != null) {
                titleLines = new String[]{titleText};
            }

            if (titleLines != null) {
                int maxWidth = 0;

                for (int i = 0; i < titleLines.length; i++) {
                    String line = titleLines[i];
                    maxWidth = Math.max(maxWidth, primaryFont.stringWidth(line));
                }

                // Text box width is capped by what remains after the icon and padding. Example:
                // dialog width 176, no icon, text 200 px wide gives min(200, 172) + 4 = 176.
                titleTextWidth = Math.min(maxWidth, this.width - remainingWidth - (paddingLeft << 1)) + (paddingLeft << 1);
                remainingWidth += titleTextWidth;
                // Clearing the text keeps titleLines, so later layouts measure the same line
                // again.
                titleText = null;
            }

            int titleOffset = 0;
            if ((titleFlags & 1) != 0) {
                titleOffset = (this.width - remainingWidth) >> 1;
            }

            titleBounds = new int[]{titleOffset, 0, remainingWidth, titleHeight};
        } else {
            titleHeight = 0;
        }
        
        // LAYOUT DAS CONTENTS
        int arrowHeight = (scrollArrow.getHeight() >> 1) + paddingLeft;
        int maxItemWidth = 0;
        int maxItemHeight = 0;
        boolean hasInputs = false;
        boolean hasHighlight = false;

        if (layoutMode == 0) {
            // When the item font has an image, state 1 items with no state 1 image and no third
            // animation get their label replaced by a resource string.
            if (itemFont.image != null) {
                for (int i = 0; i < itemLabels.length; i++) {
                    if (itemLabels[i] != null && itemStates[i] == 1 &&
                        (itemImages == null || itemImages[i] == null ||
                         itemImages[i].length <= 2 || itemImages[i][2] == null) &&
                        (itemAnimations == null || itemAnimations[i] == null ||
                         itemAnimations[i].getAnimationCount() <= 2)) {
                        itemLabels[i] = Resources.text(456);
                    }
                }
            }

            Image[] images;
            Sprite animation;

            // List mode gives every row the same icon box, so the widest and tallest image or
            // animation frame of all items is found first; each animation is switched through all
            // its animations to measure them.
            for (int i = 0; i < itemCount; i++) {
                if ((images = itemImages[i]) != null) {
                    for (int j = 0; j < images.length; j++) {
                        if (images[j] != null) {
                            maxItemWidth = Math.max(maxItemWidth, images[j].getWidth() + 4);
                            maxItemHeight = Math.max(maxItemHeight, images[j].getHeight() + 4);
                        }
                    }
                }

                if ((animation = itemAnimations[i]) != null) {
                    for (int j = 0; j < animation.getAnimationCount(); j++) {
                        animation.setAnimation(j, true, true);
                        maxItemWidth = Math.max(maxItemWidth, animation.getWidth() + 4);
                        maxItemHeight = Math.max(maxItemHeight, animation.getHeight() + 4);
                    }
                }

                // Any text field adds an input box row below every list row; any choice or level
                // item needs the choice width arrays.
                hasInputs |= (itemTypes[i] == 3);
                hasHighlight |= ((itemTypes[i] == 4) || (itemTypes[i] == 5));

                if (itemTypes[i] == 5) {
                    Image[] imgs;
                    if ((imgs = choiceImages[i]) != null) {
                        for (int j = 0; j < imgs.length; j++) {
                            if (imgs[j] != null) {
                                maxItemHeight = Math.max(maxItemHeight, imgs[j].getHeight() + 4);
                            }
                        }
                    }

                    Sprite animation2;
                    if ((animation2 = choiceAnimations[i]) != null) {
                        for (int j = 0; j < animation2.getAnimationCount(); j++) {
                            animation2.setAnimation(j, true, true);
                            maxItemHeight = Math.max(maxItemHeight, animation2.getHeight() + 4);
                        }
                    }
                }
            }
        }

        // Four ints per item: x within the content area, y in content space, width, height.
        layoutRects = new int[itemCount << 2];
        itemIconWidths = new int[itemCount];
        itemTextWidths = new int[itemCount];

        if (layoutMode != 0) {
            itemLineCounts = new int[itemCount];
        }

        if (hasHighlight) {
            choiceImageWidths = new int[itemCount];
            choiceLabelWidths = new int[itemCount];
        }

        // Example: fontHeight 12 and no icons give rowHeight 16; with a text field present,
        // extraRowHeight is 19 and rowHeight becomes 35.
        rowHeight = Math.max(maxItemHeight, fontHeight + 4);
        if (hasInputs) {
            extraRowHeight = fontHeight + 2 + 5;
            rowHeight += extraRowHeight;
        }

        int commonHeight = maxItemHeight;
        int commonWidth = maxItemWidth;

        for (int i = 0; i < itemCount; i++) {
            int itemTotalWidth = 0;
            int itemTotalHeight = 0;

            // List mode gives every item the shared icon box; paragraph mode uses the item's own
            // first image or its animation, the animation winning when both exist.
            if (layoutMode == 0) {
                itemTotalWidth = commonWidth;
                itemTotalHeight = commonHeight;
            } else {
                if (itemImages[i] != null) {
                    itemTotalWidth = itemImages[i][0].getWidth() + 4;
                    itemTotalHeight = itemImages[i][0].getHeight();
                }

                if (itemAnimations[i] != null) {
                    itemTotalWidth = itemAnimations[i].getWidth() + 4;
                    itemTotalHeight = itemAnimations[i].getHeight();
                }
            }

            itemIconWidths[i] = itemTotalWidth;
            int itemFinalWidth = 0;
            int itemFinalHeight = itemTotalHeight;

            // Choice width is the widest option image or animation frame plus 4, then the widest
            // option label plus 4.
            if (itemTypes[i] == 5) {
                int choiceTotalWidth = 0;
                Image[] choiceImags;

                if ((choiceImags = choiceImages[i]) != null) {
                    for (int j = 0; j < choiceImags.length; j++) {
                        if (choiceImags[j] != null) {
                            choiceTotalWidth = Math.max(choiceTotalWidth, choiceImags[j].getWidth() + 4);
                        }
                    }
                }

                Sprite animation3;
                if ((animation3 = choiceAnimations[i]) != null) {
                    for (int j = 0; j < animation3.getAnimationCount(); j++) {
                        animation3.setAnimation(j, true, true);
                        choiceTotalWidth = Math.max(choiceTotalWidth, animation3.getWidth() + 4);
                    }
                }

                choiceImageWidths[i] = choiceTotalWidth;
                itemFinalWidth += choiceTotalWidth;

                int choiceTextWidth = 0;
                if (choiceLabels[i] != null) {
                    for (int j = 0; j < choiceLabels[i].length; j++) {
                        String choiceLabel;
                        if ((choiceLabel = choiceLabels[i][j]) != null) {
                            choiceTextWidth = Math.max(choiceTextWidth, itemFont.stringWidth(choiceLabel));
                        }
                    }

                    choiceTextWidth += 4;
                }

                choiceLabelWidths[i] = choiceTextWidth;
                itemFinalWidth += choiceTextWidth;
            }

            // Level items need count - 1 bars spaced 7 px apart. Example: 6 options give (6 - 2) *
            // 7 + 6 + 4 = 38 px.
            if (itemTypes[i] == 4) {
                int rangeWidth = (choiceCounts[i] - 2) * 7 + 6;
                rangeWidth += 4;
                choiceImageWidths[i] = rangeWidth;
                choiceLabelWidths[i] = 0;
                itemFinalWidth += rangeWidth;
            }

            int iconWidth = 0;
            int iconLines = 0;

            // Number of text lines the icon spans, rounded up. Example: icon 30 px, fontHeight 12:
            // (30 - 1) / 14 + 1 = 3 lines.
            if (layoutMode != 0) {
                if (itemImages[i] != null) {
                    iconWidth = itemImages[i][0].getWidth() + 4;
                    int imgHeight;
                    iconLines = ((imgHeight = itemImages[i][0].getHeight()) - 1) / (fontHeight + 2) + 1;
                }

                if (itemAnimations[i] != null) {
                    iconWidth = itemAnimations[i].getWidth() + 4;
                    int animHeight;
                    iconLines = ((animHeight = itemAnimations[i].getHeight()) - 1) / (fontHeight + 2) + 1;
                }

                itemLineCounts[i] = iconLines;
            }

            if (layoutMode == 0) {
                itemFinalWidth += itemTotalWidth;
            }

            String[] wrappedLines = itemLines[i];
            String label = itemLabels[i];

            if (label != null) {
                // List rows never wrap; paragraph text wraps into the width left after the icon
                // and choice columns, with the first iconLines lines further narrowed by the icon
                // width.
                if (layoutMode == 0) {
                    wrappedLines = new String[]{label};
                } else {
                    int availableWidth = contentWidth - (paddingLeft << 1) - itemFinalWidth;
                    // wrapText reads the static currentFont and clears it afterwards, so it is set
                    // immediately before the call.
                    currentFont = itemFont;
                    wrappedLines = wrapText(label, availableWidth, iconWidth, iconLines);
                }
            }

            if (wrappedLines != null) {
                int maxLineWidth = 0;

                for (int j = 0; j < wrappedLines.length; j++) {
                    String line = wrappedLines[j];
                    int lineWidth = itemFont.stringWidth(line);
                    // Lines beside the icon are shifted right by it, so their width includes it
                    // when finding the widest line.
                    if (j < iconLines) {
                        lineWidth += iconWidth;
                    }

                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                }

                // Width is capped at the room left in the content area, so a long list label is
                // clipped and scrolled rather than widening the row.
                int textWidth = Math.min(maxLineWidth, contentWidth - itemFinalWidth - (paddingLeft << 1));
                itemTextWidths[i] = textWidth + (paddingLeft << 1);
                itemFinalWidth += itemTextWidths[i];
                int textHeight;

                if (i != -2 && layoutMode != 0) {
                    // Paragraph items take one line height (fontHeight + 2) per wrapped line.
                    textHeight = fontHeight * wrappedLines.length + 2 * wrappedLines.length;
                } else {
                    textHeight = fontHeight + (paddingLeft << 1);
                }

                itemFinalHeight = Math.max(itemFinalHeight, textHeight);
                itemLabels[i] = null;
                itemLines[i] = wrappedLines;
            } else if (itemImages[i] == null && itemAnimations[i] == null) {
                itemFinalHeight = 0;
            }

            if (layoutMode != 0 && wrappedLines == null) {
                itemFinalWidth += itemTotalWidth;
            }

            // Choice and level items always span the full content width so their value column sits
            // at the right edge.
            if (itemTypes[i] == 5 || itemTypes[i] == 4) {
                itemFinalWidth = contentWidth;
            }

            // Every non-empty list row is exactly rowHeight tall, which setSelected relies on when
            // converting y to row numbers.
            if (layoutMode == 0 && itemFinalHeight > 0) {
                itemFinalHeight = rowHeight;
            }

            layoutRects[(i << 2) + 2] = itemFinalWidth;
            layoutRects[(i << 2) + 3] = itemFinalHeight;
        }

        for (int i = 0; i < itemCount; i++) {
            int offsetX = 0;
            if ((alignFlags & 1) != 0) {
                // Subtraction binds tighter than the shift, so this is half the free width.
                // Example: contentWidth 172 and item width 100 give x 36.
                offsetX = contentWidth - layoutRects[(i << 2) + 2] >> 1;
            }

            layoutRects[i << 2] = offsetX;
        }

        contentY = titleHeight + paddingLeft;
        // Viewport without arrows is limited both by the dialog height and by the screen height
        // below contentY.
        int viewportWithoutArrows = Math.min(this.height - contentY - paddingLeft, Resources.displayHeight() - contentY);
        // Viewport with arrows loses one arrowHeight above and one below.
        int viewportWithArrows = Math.min(this.height - paddingLeft - arrowHeight, Resources.displayHeight()) - contentY - arrowHeight;

        boolean needsRecalculation = false;

        // LAYOUT DAS SCROLL BAR
        do {
            contentY = titleHeight + paddingLeft;

            if (needsRecalculation) {
                contentY += arrowHeight;
                viewportHeight = viewportWithArrows;
                arrowCenterX = width >> 1;

                upArrowY = contentY;
                downArrowY = contentY + viewportHeight + arrowHeight;
            } else {
                viewportHeight = viewportWithoutArrows;
            }

            // Paragraph mode keeps 2 px above and below, then trims the viewport to whole lines
            // and splits the leftover. Example: 100 px and line height 14: 96 px, 96 % 14 = 12, so
            // contentY moves down 6 and the viewport becomes 84.
            if (layoutMode != 0) {
                contentY += 2;
                viewportHeight -= 4;
                int lineHeight = fontHeight + 2;
                contentY += (viewportHeight % lineHeight) >> 1;
                viewportHeight = viewportHeight / lineHeight * lineHeight;
            }

            if (layoutMode != 0) {
                pageStep = viewportHeight / (fontHeight + 2) * (fontHeight + 2);
            }

            int currentY = 0;
            for (int i = 0; i < itemCount; i++) {
                layoutRects[(i << 2) + 1] = currentY;
                currentY += layoutRects[(i << 2) + 3];
                // In paragraph mode each item starts on a line boundary. Example: after an item 30
                // px tall with line height 14, the next y is ((30 - 1) / 14 + 1) * 14 = 42.
                if (layoutMode != 0 && currentY != 0) {
                    currentY = ((currentY - 1) / (fontHeight + 2) + 1) * (fontHeight + 2);
                }
            }

            if (itemCount > 0) {
                // Content height ends at the last item's bottom; that item's height is not rounded
                // to a line.
                contentHeight = layoutRects[(itemCount - 1 << 2) + 1] + layoutRects[(itemCount - 1 << 2) + 3];
            }

            if (needsRecalculation) {
                needsRecalculation = false;
            } else if (contentHeight > viewportHeight) {
                needsRecalculation = true;
            } else if (layoutMode == 0 && viewportWithArrows / rowHeight >= 3) {
                needsRecalculation = true;
            } else if (layoutMode != 0 && viewportWithArrows / (fontHeight + 2) >= 3) {
                needsRecalculation = true;
            }
        } while (needsRecalculation);

        // In list mode the part of the viewport smaller than one row is split above and below the
        // rows.
        if (layoutMode == 0 && contentHeight > viewportHeight) {
            contentY += (viewportHeight % rowHeight) >> 1;
        }

        visibleRows = viewportHeight / rowHeight;

        // Starts focus at 0 if nothing was focusable yet. When the index is focusable, the
        // next/previous search below returns it unchanged; when nothing is focusable, it becomes
        // -1.
        if (focusedIndex == -1) {
            focusedIndex = 0;
        }

        focusedIndex = findNextFocusable(focusedIndex);
        if (focusedIndex != -1) {
            focusedIndex = findPrevFocusable(focusedIndex);
        }

        scrollOffset = 0;
        scrollIndex = 0;
        if (focusedIndex != -1) {
            setSelected(focusedIndex);
        }

        // Builds page start offsets for paragraph mode. Each page ends pageStep below its start,
        // but if the item crossing that line is type 1 and fewer of its icon lines fit than the
        // icon spans, the page ends at the item's top so the icon is not split. When that would
        // not advance, a full pageStep is taken instead.
        if (layoutMode != 0) {
            Vector offsets = new Vector();
            int y = 0;
            int itemIndex = 0;

            while (y < contentHeight) {
                offsets.addElement(new Integer(y));
                int bottomY = y + pageStep;

                // Skips items that end above the page bottom; the first one reaching it is the
                // item cut by the page edge.
                while (!(itemIndex >= itemCount || layoutRects[(itemIndex << 2) + 1] + layoutRects[(itemIndex << 2) + 3] >= bottomY)) {
                    itemIndex++;
                }

                if (itemIndex == itemCount) {
                    break;
                }

                int itemTop = layoutRects[(itemIndex << 2) + 1];
                int itemType;
                
                if ((itemType = itemTypes[itemIndex]) == 1 &&
                    ((bottomY - itemTop) / (fontHeight + 2)) < itemLineCounts[itemIndex]) {
                    bottomY = itemTop;
                }

                if (bottomY <= y) {
                    y += pageStep;
                } else {
                    y = bottomY;
                }
            }

            wrapPoints = new int[offsets.size()];
            for (int i = 0; i < wrapPoints.length; i++) {
                wrapPoints[i] = ((Integer) offsets.elementAt(i)).intValue();
            }
        }

        // Pointer input is measured from the last paint position; these values stand until paint
        // runs.
        lastX = Integer.MAX_VALUE;
        lastY = Integer.MAX_VALUE;
        scrollTick = 0;
    }

    /**
     * Sets the text color of normal items back to 0.
     */
    public final void resetColor(int initialScroll) {
        normalColor = 0;
    }

    /**
     * Redisplays the commands and restarts the row marquee; in paragraph mode it also jumps back
     * to the first page.
     */
    private void refreshState() {
        refresh();

        if (layoutMode != 0) {
            scrollOffset = 0;
            scrollIndex = 0;
        }

        rowScrollTimer = 0;
    }

    /**
     * The first command becomes 3 while a text field has focus and is not being edited; handleKey
     * treats key code 3 as "start editing". Otherwise the caller's softKeys are added.
     */
    public final void refresh() {
        Resources.clearSoftKeys();
        DCLonely.requestRepaint();
        if (focusedIndex != -1 && itemTypes[focusedIndex] == 3 && !editing) {
            Resources.addSoftKey(3, 0);
        } else if (softKeys[0] != -1) {
            Resources.addSoftKey(softKeys[0], 0);
        }

        if (softKeys[1] != -1) {
            Resources.addSoftKey(softKeys[1], 0);
        }
    }

    /**
     * Restores commands and stops any pending page move and the title marquee.
     */
    public final void activate() {
        refreshState();
        scrollDirection = 0;
        titleScrollPos = 0;
        titleScrollDir = 0;
        titleScrollTimer = 0;
    }

    /**
     * Moves focus back to the lowest focusable item recorded by setItem and restarts the title
     * marquee.
     */
    public final void restoreFocus() {
        if (focusedIndex != -1) {
            setSelected(anchorIndex);
        }

        titleScrollTimer = 0;
        titleScrollPos = 0;
        titleScrollDir = 0;
    }

    /**
     * Empties every slot and drops the title; the arrays themselves stay until init replaces them.
     */
    public final void clear() {
        if (itemTypes != null) {
            for (int i = 0; i < itemCount; i++) {
                removeItem(i);
            }
        }

        titleLines = null;
        titleImage = null;
        titleAnimation = null;
    }

    /**
     * Advances one frame by deltaTime milliseconds: consumes a reset request, applies a pending
     * page move, runs both marquees and all sprites, then returns the pending action once, or
     * null. Page moves clamp to the first and last wrapPoints entries and only happen when content
     * overflows the viewport.
     */
    public final int[] update(int deltaTime) {
        if (resetRequested) {
            scrollDirection = 0;
            resetRequested = false;
        }

        if (!keyHandled && cursorHideTimer > 0) {
            cursorHideTimer -= deltaTime;
        }

        keyHandled = false;
        elapsedTime += deltaTime;

        if ((scrollDirection != 0) && (contentHeight > viewportHeight)) {
            if (scrollDirection == 1) {
                scrollIndex = Math.min(wrapPoints.length - 1, scrollIndex + 1);
            } else if (scrollDirection == 2) {
                scrollIndex = Math.max(0, scrollIndex - 1);
            }

            scrollOffset = wrapPoints[scrollIndex];
            scrollDirection = 0;
        }

        // The title marquee state is loaded into the shared scratch fields, advanced and copied
        // back; only the first title line is measured.
        if (hasTitle && titleLines != null) {
            textScrollTimer = titleScrollTimer;
            textScrollPos = titleScrollPos;
            textScrollDir = titleScrollDir;

            updateTextScroll(deltaTime,
                   primaryFont.stringWidth(titleLines[0]),
                   titleTextWidth - (paddingLeft << 1));

            titleScrollPos = textScrollPos;
            titleScrollDir = textScrollDir;
            titleScrollTimer = textScrollTimer;
        }

        for (int i = 0; i < itemCount; i++) {
            if (itemAnimations[i] != null) {
                itemAnimations[i].update(deltaTime);
            }

            if (choiceAnimations != null && choiceAnimations[i] != null) {
                choiceAnimations[i].update(deltaTime);
            }

            // Only the focused item's first line scrolls; its visible width is its text width
            // minus padding.
            if (i == focusedIndex && itemLines[i] != null) {
                textScrollTimer = rowScrollTimer;
                textScrollPos = rowScrollPos;
                textScrollDir = rowScrollDir;

                updateTextScroll(deltaTime,
                        itemFont.stringWidth(itemLines[i][0]),
                        itemTextWidths[i] - (paddingLeft << 1));

                rowScrollPos = textScrollPos;
                rowScrollDir = textScrollDir;
                rowScrollTimer = textScrollTimer;
            }
        }

        if (actionPending) {
            actionPending = false;
            return actionResult;
        }

        return null;
    }

    /**
     * Draws the dialog with its top-left at x, y, clipped to its own size, and restores the
     * caller's clip at the end. The order is title, items, arrows, then the edit grid, so the grid
     * covers the rows below the field.
     */
    public final void paint(Graphics g, int x, int y) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        g.setClip(x, y, width, height);

        int offsetY = y;
        
        // PAINT TITLE BACKGROUND
        if (hasTitle) {
            // Two-pixel bands between two fixed colors, followed by a separator line under the
            // title.
            fillGradient(g, x, y, width, titleHeight, 6985735, 10341940, 2);
            offsetY += titleHeight;
            g.setColor(234, 225, 79);
            g.drawLine(x, offsetY, x + width, offsetY);
        }
        
        // PAINT TITLE TEXT
        if (hasTitle) {
            // The title is drawn with index -2, which paintItemImage and paintItemText treat as
            // the title instead of an item.
            Graphics gArmy1 = g;
            DialogScreen dialogArmy1 = this;
            int titleWidth = dialogArmy1.titleTextWidth;
            int titleIconWidth = dialogArmy1.titleIconWidth;
            dialogArmy1.paintItemImage(gArmy1, -2, x + dialogArmy1.titleBounds[0], y + dialogArmy1.titleBounds[1],
                    titleIconWidth, dialogArmy1.titleBounds[3]);
            dialogArmy1.paintItemText(gArmy1, -2, x + dialogArmy1.titleBounds[0] + titleIconWidth,
                    y + dialogArmy1.titleBounds[1], titleWidth, dialogArmy1.titleBounds[3]);
        }
        
        // PAINT ITEMS & CONTENT
        if ((alignFlags & 2) != 0 && contentHeight < viewportHeight) {
            y += (viewportHeight - contentHeight) >> 1;
        }

        if (layoutMode == 0) {
            for (int i = 0; i < itemCount; i++) {
                int itemX = paddingLeft + layoutRects[i << 2];
                int itemY = layoutRects[(i << 2) + 1] - scrollOffset;
                int itemWidth = layoutRects[(i << 2) + 2];
                int itemHeight = layoutRects[(i << 2) + 3];

                // List mode draws only rows that lie fully inside the viewport, so a row is never
                // cut in half.
                if (itemY >= 0 && itemY + itemHeight <= viewportHeight) {
                    int drawY = itemY + (y + contentY);

                    g.setClip(x + paddingLeft, y + contentY, contentWidth, viewportHeight);
                    paintItem(g, i, x + itemX, drawY, itemWidth, itemHeight, x);
                }
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                int itemX = paddingLeft + layoutRects[i << 2];
                int itemY = contentY + layoutRects[(i << 2) + 1] - scrollOffset;

                int itemWidth = layoutRects[(i << 2) + 2];
                int itemHeight = layoutRects[(i << 2) + 3];
                // Paragraph mode draws every item that overlaps the viewport and lets the clip cut
                // it.
                if (itemY + itemHeight >= contentY && itemY < contentY + viewportHeight) {
                    g.setClip(x + paddingLeft, y + contentY, contentWidth, viewportHeight);
                    paintItem(g, i, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }

        // PAINT SCROLL BAR RODINHAS
        boolean drawUpArrow;
        boolean drawDownArrow;

        // List mode shows both arrows whenever content overflows; paragraph mode shows each one
        // only if there is more content in that direction.
        if (layoutMode == 0) {
            drawUpArrow = viewportHeight < contentHeight;
            drawDownArrow = viewportHeight < contentHeight;
        } else {
            drawUpArrow = scrollOffset > 0;
            drawDownArrow = scrollOffset + viewportHeight < contentHeight;
        }

        if (drawUpArrow) {
            int arrowX = x + arrowCenterX;
            int arrowY = y + upArrowY;
            int targetX = arrowX - (scrollArrow.getWidth() >> 1);
            int targetY = arrowY - (scrollArrow.getHeight() >> 1);

            // Clipping to half the image height shows the top half as the up arrow; the down arrow
            // draws the image shifted up by half so its bottom half falls in the clip.
            g.setClip(targetX, targetY, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            g.drawImage(scrollArrow, targetX, targetY, 20);
        }

        if (drawDownArrow) {
            int arrowX = x + arrowCenterX;
            int arrowY = y + downArrowY;
            int targetX = arrowX - (scrollArrow.getWidth() >> 1);
            int targetY = arrowY - (scrollArrow.getHeight() >> 1);

            g.setClip(targetX, targetY, scrollArrow.getWidth(), scrollArrow.getHeight() >> 1);
            g.drawImage(scrollArrow, targetX, targetY - (scrollArrow.getHeight() >> 1), 20);
        }
        
        // PAINT INPUT GRID
        if (editing && itemTypes[focusedIndex] == 3) {
            int inputMode = inputModes[focusedIndex];
            char[] inputCandidates = charSets[inputMode];
            int candidateCount = inputCandidates.length;

            g.setFont(Font.getDefaultFont());
            int glyphHeight = itemFont.getHeight();
            int columnCount = gridCellSize / glyphHeight;
            int rowCount = candidateCount / columnCount + 1;
            int cellSize = gridCellSize / columnCount;
            gridX = Resources.displayWidth() % cellSize / 2;

            g.setClip(gridX, gridY, cellSize * columnCount + 2, cellSize * rowCount + 2);

            int rowCellY = gridY + 1;
            gridRows:
            for (int row = 0; row < rowCount; row++) {
                int rowCellX = gridX + 1;
                for (int col = 0; col < columnCount; col++) {
                    g.setColor(16747008);
                    g.fillRect(rowCellX, rowCellY, cellSize + 1, cellSize + 1);

                    // The highlighted cell gets a different fill color; anchor 65 places each
                    // glyph centred on the cell's bottom edge.
                    if (charIndex == row * columnCount + col) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(11711154);
                    }

                    g.fillRect(rowCellX + 1, rowCellY + 1, cellSize - 1, cellSize - 1);
                    g.setColor(9372160);
                    itemFont.drawChar(g,
                        inputCandidates[row * columnCount + col],
                        rowCellX + (cellSize >> 1),
                        rowCellY + (cellSize - 1),
                        65);
                    rowCellX += cellSize;

                    // The last row is partly empty, so drawing stops after the final character.
                    if (row * columnCount + col == candidateCount - 1) {
                        break gridRows;
                    }
                }
                rowCellY += cellSize;
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        // Stored so handlePointer can convert screen coordinates to dialog-relative ones.
        lastX = x;
        lastY = y;
    }

    /**
     * Turns a key into at most one pending action. Event type 0 uses the logical code from
     * Resources.mapGameAction: 53 selects, 50 and 56 move up and down, 52 and 54 move left and right.
     * Event type 3 receives command ids. While an action waits for update, all input is ignored.
     */
    public final void handleKey(int keyCode, int eventType) {
        int action = -1;

        if (!actionPending) {
            switch (eventType) {
                case 0:
                    int logicalCode = Resources.mapGameAction(keyCode);
                    if (editing) {
                        int inputMode = inputModes[focusedIndex];
                        char[] availableChars = charSets[inputMode];
                        int totalChars = availableChars.length;
                        int cellHeight = itemFont.getHeight();
                        // Up and down move one grid row, which is as many characters as there are
                        // columns; a move that would leave the table is refused rather than
                        // clamped. Example: 14 columns, index 20: up gives 6, a second up is
                        // refused.
                        int jumpGroupSize = gridCellSize / cellHeight;

                        switch (logicalCode) {
                            case 53:
                                // Appends nothing once the field is full; keyHandled holds off the
                                // caret hiding countdown this frame.
                                if (inputBuffers[focusedIndex].length() < inputBuffers[focusedIndex].capacity()) {
                                    inputBuffers[focusedIndex].insert(caretPos, availableChars[charIndex]);
                                    caretPos++;
                                }

                                keyHandled = true;
                                break;

                            case 50:
                                if (charIndex - jumpGroupSize >= 0) {
                                    charIndex -= jumpGroupSize;
                                }
                                break;

                            case 56:
                                if (charIndex + jumpGroupSize < totalChars) {
                                    charIndex += jumpGroupSize;
                                }
                                break;

                            case 52:
                                if (charIndex > 0) {
                                    charIndex--;
                                }
                                break;

                            case 54:
                                if (charIndex < totalChars - 1) {
                                    charIndex++;
                                }
                                break;
                        }
                    } else {
                        // In list mode left and right change a level item's value within
                        // 0..count-1 and cycle a choice item with wrap-around. Example: 3 options
                        // at 0, left gives (-1 + 3) % 3 = 2. An action is raised only if the value
                        // changed.
                        if (layoutMode == 0 && (itemTypes[focusedIndex] == 4 || itemTypes[focusedIndex] == 5)) {
                            int oldIndex = choiceIndices[focusedIndex];
                            if (logicalCode == 52) {
                                choiceIndices[focusedIndex]--;
                            } else if (logicalCode == 54) {
                                choiceIndices[focusedIndex]++;
                            }

                            if (itemTypes[focusedIndex] == 4) {
                                choiceIndices[focusedIndex] = Math.max(Math.min(choiceIndices[focusedIndex], choiceCounts[focusedIndex] - 1), 0);
                            } else {
                                choiceIndices[focusedIndex] = (choiceIndices[focusedIndex] + choiceCounts[focusedIndex]) % choiceCounts[focusedIndex];
                            }

                            if (choiceIndices[focusedIndex] != oldIndex) {
                                action = 1;
                            }
                        }

                        // Select activates: paragraph mode reports the first command, buttons
                        // report action 1, choice and level items advance one step with
                        // wrap-around, and a text field toggles editing, reporting action 1 when
                        // editing ends.
                        if (logicalCode == 53) {
                            if (layoutMode != 0) {
                                action = 0;
                                keyCode = softKeys[0];
                            } else if (itemTypes[focusedIndex] == 0) {
                                action = 1;
                            } else if (itemTypes[focusedIndex] == 5 || itemTypes[focusedIndex] == 4) {
                                choiceIndices[focusedIndex] = (choiceIndices[focusedIndex] + 1) % choiceCounts[focusedIndex];
                                action = 1;
                            } else if (itemTypes[focusedIndex] == 3) {
                                setEditing(!editing);
                                if (!editing) {
                                    action = 1;
                                }
                            }
                        } else {
                            // Up and down page in paragraph mode and move focus to the previous or
                            // next focusable item in list mode; those searches wrap around the
                            // ends.
                            if (logicalCode == 50) {
                                if (layoutMode != 0) {
                                    scrollDirection = 2;
                                } else {
                                    int prevIndex;
                                    if ((prevIndex = findPrevFocusable(focusedIndex)) != -1) {
                                        scrollToItem(prevIndex, true);
                                    }
                                }
                            } else if (logicalCode == 56) {
                                if (layoutMode != 0) {
                                    scrollDirection = 1;
                                } else {
                                    int key = findNextFocusable(focusedIndex);
                                    if (key != -1) {
                                        scrollToItem(key, true);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    if (layoutMode != 0) {
                        action = 0;
                    } else {
                        // Command ids 3, 1 and 8 are the ones refresh and setEditing
                        // install: 3 starts editing a field, 1 ends editing, 8 deletes the
                        // character before the caret.
                        if (keyCode == 3 && itemTypes[focusedIndex] == 3) {
                            setEditing(true);
                        } else if (keyCode == 1 && editing) {
                            setEditing(false);
                        } else if (keyCode == 8 && editing && caretPos > 0) {
                            inputBuffers[focusedIndex].deleteCharAt(--caretPos);
                        }

                        // The first command also advances a choice or level item before reporting
                        // it; both checks still run after the editing commands above.
                        if (keyCode == softKeys[0]) {
                            if (itemTypes[focusedIndex] == 4 || itemTypes[focusedIndex] == 5) {
                                choiceIndices[focusedIndex] = (choiceIndices[focusedIndex] + 1) % choiceCounts[focusedIndex];
                            }

                            action = 1;
                        } else if (keyCode == softKeys[1]) {
                            action = 0;
                        }
                    }
                    break;
            }
        }

        // Action 1 carries the focused item's value, any other action carries the key or command
        // id.
        if (action != -1) {
            actionPending = true;
            actionResult[0] = action;
            if (action == 1) {
                actionResult[1] = itemValues[focusedIndex];
            } else {
                actionResult[1] = keyCode;
            }
        }
    }

    /**
     * Handles a pointer event at screen x, y. Action 0 types a grid character while editing, or
     * otherwise hits the arrows and then the list rows; action 1 cancels a pending page move.
     * Coordinates are made relative to the last paint position.
     */
    public final void handlePointer(int x, int y, int action) {
        int relX = x - lastX;
        int relY = y - lastY;

        if (action == 0) {
            if (editing) {
                int absX = relX + lastX;
                int absY = relY + lastY;
                int inputMode = inputModes[focusedIndex];
                char[] availableChars = charSets[inputMode];
                int totalChars = availableChars.length;
                int cellHeight = itemFont.getHeight();
                int jumpGroupSize = gridCellSize / cellHeight;

                // Hit-testing divides by the font height as the cell size and by the column count
                // per row. Example: font 12, 14 columns, a tap 30 px below gridY and 50 px right
                // of gridX gives 2 * 14 + 4 = 32.
                int clickedIndex = (absY - gridY) / cellHeight * jumpGroupSize
                                  + (absX - gridX) / cellHeight;

                if (clickedIndex >= 0 && clickedIndex < totalChars &&
                    absX >= gridX && absY >= gridY &&
                    absX < gridX + cellHeight * jumpGroupSize) {
                    charIndex = clickedIndex;

                    if (inputBuffers[focusedIndex].length() < inputBuffers[focusedIndex].capacity()) {
                        inputBuffers[focusedIndex].insert(caretPos, availableChars[charIndex]);
                        caretPos++;
                    }

                    keyHandled = true;
                }
            } else {
                // Arrow targets are widened 15 px left and right and extend 30 px above the up
                // arrow or below the down arrow, which makes them easier to tap than the
                // half-images drawn.
                if (contentHeight > viewportHeight) {
                    if ((relX >= arrowCenterX - (scrollArrow.getWidth() >> 1) - 15) &&
                        (relX < arrowCenterX + (scrollArrow.getWidth() >> 1) + 15) &&
                        (relY >= upArrowY - (scrollArrow.getHeight() >> 1) - 30) &&
                        (relY < upArrowY)) {
                        // In list mode an arrow tap moves focus one item and ends the event; in
                        // paragraph mode it queues a page move.
                        if (layoutMode == 0) {
                            int prevIndex;
                            if ((prevIndex = findPrevFocusable(focusedIndex)) != -1) {
                                scrollToItem(prevIndex, true);
                            }

                            return;
                        }

                        scrollDirection = 2;
                    }

                    if ((relX >= arrowCenterX - (scrollArrow.getWidth() >> 1) - 15) &&
                        (relX < arrowCenterX + (scrollArrow.getWidth() >> 1) + 15) &&
                        (relY >= downArrowY - (scrollArrow.getHeight() >> 1)) &&
                        (relY < downArrowY + 30)) {
                        if (layoutMode == 0) {
                            int nextIndex;
                            if ((nextIndex = findNextFocusable(focusedIndex)) != -1) {
                                scrollToItem(nextIndex, true);
                            }

                            return;
                        }

                        scrollDirection = 1;
                    }
                }

                if (layoutMode == 0) {
                    int localX = relX - paddingLeft;
                    int localY = relY - contentY;

                    if (localX >= 0 && localX < contentWidth && localY >= 0 && localY < viewportHeight) {
                        // Converts the tap to content space by adding the scroll offset, then
                        // finds the row containing it.
                        int contentY = localY + scrollOffset;

                        for (int i = 0; i < itemCount; i++) {
                            int itemRectY = layoutRects[(i << 2) + 1];
                            int itemHeight = layoutRects[(i << 2) + 3];

                            if (contentY >= itemRectY && contentY < itemRectY + itemHeight) {
                                // A tap on the focused row activates it like the select key; a tap
                                // on another row only moves focus there and ends any editing.
                                if (focusedIndex == i) {
                                    boolean actionCompleted = false;

                                    if (itemTypes[focusedIndex] == 0) {
                                        actionCompleted = true;
                                    } else if (itemTypes[focusedIndex] == 5 || itemTypes[focusedIndex] == 4) {
                                        choiceIndices[focusedIndex] = (choiceIndices[focusedIndex] + 1) % choiceCounts[focusedIndex];
                                        actionCompleted = true;
                                    } else if (itemTypes[focusedIndex] == 3) {
                                        setEditing(true);
                                    }

                                    if (actionCompleted) {
                                        actionPending = true;
                                        actionResult[0] = 1;
                                        actionResult[1] = itemValues[focusedIndex];
                                    }
                                } else {
                                    scrollToItem(i, true);
                                    setEditing(false);
                                }
                            }
                        }
                    }
                }
            }
        } else if (action == 1) {
            scrollDirection = 0;
        }
    }

    /**
     * Moves focus, then refreshes commands and restarts the row marquee.
     */
    private void scrollToItem(int targetIndex, boolean checkOverflow) {
        setSelected(targetIndex);
        refreshState();
    }

    /**
     * Focuses index and, when content overflows, picks a scroll offset in whole rows. The first
     * row stays where it is if the item is still visible near the middle, otherwise it moves so
     * the item sits near the centre, clamped to 0..maxRow - visibleRows. Example: rowHeight 20,
     * contentHeight 200, visibleRows 5, offset 0, item at y 140: row 7, max(0, 5) = 5, min(5, 5) =
     * 5, clamp 5, offset 100.
     */
    public final void setSelected(int index) {
        focusedIndex = index;
        rowScrollTimer = 0;
        rowScrollPos = 0;
        rowScrollDir = 0;

        if (contentHeight > viewportHeight) {
            int currentRow = scrollOffset / rowHeight;
            int maxRow = contentHeight / rowHeight;
            int itemRow = layoutRects[(index << 2) + 1] / rowHeight;

            int startRow = Math.max(currentRow, itemRow - (visibleRows >> 1));
            startRow = Math.min(startRow, itemRow - ((visibleRows - 1) >> 1));
            startRow = Math.max(startRow, 0);
            startRow = Math.min(startRow, maxRow - visibleRows);

            scrollOffset = startRow * rowHeight;

            if (layoutMode != 0) {
                // Paragraph content is not a whole number of rows, so the offset is also kept from
                // scrolling past the last line.
                scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
            }
        } else {
            scrollOffset = 0;
        }

        charIndex = 0;
        rowScrollPos = 0;
        rowScrollDir = 0;
    }

    public final int getSelectedIndex() {
        return focusedIndex;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setItemDisabled(int index, int value) {
        itemStates[index] = 1;
    }

    public final int optionValue(int index) {
        return choiceIndices[index];
    }

    /**
     * Returns null for any item that is not a text field.
     */
    public final String text(int index) {
        if (itemTypes[index] == 3) {
            return inputBuffers[index].toString();
        }

        return null;
    }

    /**
     * Row height and wrapping depend on this font, so call it before layout.
     */
    public final void setFont(BitmapFont font) {
        itemFont = font;
        fontHeight = font.getHeight();
    }

    public static void setFonts(BitmapFont primary, BitmapFont secondary) {
        primaryFont = primary;
        primaryFontHeight = primary.getHeight();
        secondaryFont = secondary;
    }

    /**
     * Fills the rectangle with horizontal bands steps px tall whose color moves linearly from
     * startColor toward endColor; each band uses the color at its top, and the last band is cut to
     * fit. Example: red goes from 0 to 200, height 10, steps 2: bands of red 0, 40, 80, 120, 160,
     * so endColor itself is never reached.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int steps) {
        if (startColor != endColor) {
            int startRed = startColor >> 16 & 0xFF;
            int startGreen = startColor >> 8 & 0xFF;
            int startBlue = startColor & 0xFF;
            int endRed = endColor >> 16 & 0xFF;
            int endGreen = endColor >> 8 & 0xFF;
            int endBlue = endColor & 0xFF;
            int deltaRed = endRed - startRed;
            int deltaGreen = endGreen - startGreen;
            int deltaBlue = endBlue - startBlue;

            for (int segment = 0; segment < height; segment += steps) {
                if (segment + steps > height) {
                    steps = height - segment;
                }

                int interpolatedRed = startRed + deltaRed * segment / height;
                int interpolatedGreen = startGreen + deltaGreen * segment / height;
                int interpolatedBlue = startBlue + deltaBlue * segment / height;
                
                g.setColor(interpolatedRed << 16 | interpolatedGreen << 8 | interpolatedBlue);
                g.fillRect(x, y + segment, width, steps);
            }
        } else {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, measured with currentFont, or fallbackFont
     * when that is null. Lines are cut at the two-character sequence of a backslash and 'n', then
     * at the last space that fits, then after the last '.' or '/', and only then in mid-word. The
     * first indentLines lines are indent narrower. The font used is cleared afterwards. Empty text
     * gives an empty array.
     */
    private static String[] wrapText(String text, int maxWidth, int indent, int indentLines) {
        char[] breakCharacters = new char[]{'.', '/'};
        int currentPos = 0;
        int nextBreak = 0;
        int textLength = text.length();
        Vector lineVector = new Vector();
        int lineCount = 0;

        while (nextBreak < textLength) {
            nextBreak = text.indexOf("\\n", currentPos);
            if (nextBreak == -1) {
                nextBreak = textLength;
            }

            for (boolean reachedEnd = false; !reachedEnd; lineCount++) {
                int testPos = currentPos;
                int accumulatedWidth = 0;
                int spaceBreakPos = -1;
                int effectiveMaxWidth = maxWidth;

                if (lineCount < indentLines) {
                    effectiveMaxWidth -= indent;
                }

                // Adds character widths until the limit is reached or passed or the segment ends;
                // spaceBreakPos records the position just after the last space seen.
                while ((accumulatedWidth < effectiveMaxWidth) && (testPos < nextBreak)) {
                    char currentChar = text.charAt(testPos);
                    if (currentFont != null) {
                        accumulatedWidth += currentFont.charWidth(currentChar);
                    } else {
                        accumulatedWidth += fallbackFont.charWidth(currentChar);
                    }

                    testPos++;
                    if (currentChar == ' ') {
                        spaceBreakPos = testPos;
                    }
                }

                // The rest of the segment fits. Example with 5 px characters and maxWidth 12: "ab
                // cd" stops after the space at width 15, is cut before the space as "ab", and the
                // remaining "cd" measures 10 and fits.
                if (testPos == nextBreak && accumulatedWidth <= effectiveMaxWidth) {
                    reachedEnd = true;
                } else if (spaceBreakPos == -1) {
                    // With no space, the last character was the one that overflowed, so it is
                    // dropped before the search backwards for a '.' or '/' to break after; if none
                    // is found the line is cut at that point.
                    testPos--;

                    int punctuationBreakPos = testPos;
                    while (punctuationBreakPos > currentPos) {
                        char punctuationChar = text.charAt(punctuationBreakPos);
                        int charIndex = breakCharacters.length;

                        while (true) {
                            charIndex--;
                            if (charIndex < 0) {
                                punctuationBreakPos--;
                                break;
                            }

                            if (punctuationChar == breakCharacters[charIndex]) {
                                testPos = punctuationBreakPos + 1;
                                punctuationBreakPos = currentPos;
                                break;
                            }
                        }
                    }
                } else {
                    testPos = spaceBreakPos - 1;
                }

                lineVector.addElement(text.substring(currentPos, testPos));
                // Skips the two characters of the line break marker, or the space at which the
                // line was cut.
                if (reachedEnd && testPos < textLength) {
                    testPos += 2;
                } else if (spaceBreakPos != -1) {
                    testPos++;
                }

                currentPos = testPos;
            }
        }

        String[] lines = new String[lineVector.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) lineVector.elementAt(i);
        }

        if (currentFont != null) {
            currentFont = null;
        } else {
            fallbackFont = null;
        }
        return lines;
    }

    /**
     * Wraps without indentation using the given font for measuring.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        currentFont = font;
        return wrapText(text, maxWidth, 0, 0);
    }

    /**
     * Walks forward cyclically from the index after fromIndex, trying at most itemCount slots, and
     * returns -1 if none is focusable; fromIndex itself is tried last.
     */
    private int findNextFocusable(int fromIndex) {
        int attempts = itemCount;
        int currentIndex = fromIndex;

        do {
            currentIndex = (currentIndex + 1) % itemCount;
            attempts--;
            if (attempts < 0) {
                return -1;
            }
        } while (!isSelectable(currentIndex));

        return currentIndex;
    }

    /**
     * Same as findNextFocusable walking backwards; -1 is treated as 0, so the search starts at the
     * last item.
     */
    private int findPrevFocusable(int fromIndex) {
        if (fromIndex == -1) {
            fromIndex = 0;
        }

        int attempts = itemCount;
        int currentIndex = fromIndex;

        do {
            currentIndex = (currentIndex + itemCount - 1) % itemCount;
            attempts--;
            if (attempts < 0) {
                return -1;
            }
        } while (!isSelectable(currentIndex));

        return currentIndex;
    }

    /**
     * Starting an edit replaces the commands with 1 (finish) and 8 (delete), which handleKey
     * understands, and puts the caret at the end of the text; ending it restores the normal
     * commands through scrollToItem.
     */
    public final void setEditing(boolean isEditing) {
        if (isEditing) {
            editing = true;
            Resources.clearSoftKeys();
            Resources.addSoftKey(1, 0);
            Resources.addSoftKey(8, 0);
            caretPos = inputBuffers[focusedIndex].length();
        } else {
            editing = false;
            scrollToItem(focusedIndex, true);
        }

        DCLonely.requestRepaint();
    }

    public final boolean isEditing() {
        if (editing && itemTypes[focusedIndex] == 3) {
            return true;
        }

        return false;
    }

    /**
     * Creates all choice arrays on the first choice or level item, sized for every slot, then
     * stores this item's options, selection and count.
     */
    private void setChoiceData(int index, String[] labels, Image[] images, int selectedIndex, int optionCount) {
        if (choiceIndices == null) {
            choiceIndices = new int[itemCount];
            choiceCounts = new int[itemCount];
            choiceLabels = new String[itemCount][];
            choiceImages = new Image[itemCount][];
            choiceAnimations = new Sprite[itemCount];
        }

        choiceLabels[index] = labels;
        choiceIndices[index] = selectedIndex;
        choiceCounts[index] = optionCount;
        choiceImages[index] = images;
    }

    /**
     * Draws the item's image centred in the icon column, then its animation. List rows centre it
     * vertically; paragraph items whose text runs past the icon centre it on the lines beside it.
     * The image and the animation animation are picked from the item's state: focused state 0 uses
     * entry 1, state 0 entry 0, state 1 entry 2. Anchor 20 is top-left.
     */
    private void paintItemImage(Graphics g, int index, int x, int y, int width, int height) {
        Image currentImage = null;

        if (index == -2) {
            currentImage = titleImage;
        } else if (itemImages[index] != null) {
            if (itemStates[index] == 0 && focusedIndex == index) {
                currentImage = itemImages[index][1];
            } else if (itemStates[index] == 0) {
                currentImage = itemImages[index][0];
            } else if (itemStates[index] == 1) {
                currentImage = itemImages[index][2];
            }
        }

        int sourceX;
        int sourceY;

        if (currentImage != null) {
            sourceX = x + (width - currentImage.getWidth() >> 1);
            sourceY = y;

            if (layoutMode == 0) {
                sourceY += height - currentImage.getHeight() >> 1;
            } else if (index != -2 && itemLines[index] != null && (itemLines[index]).length > itemLineCounts[index]) {
                // Height of the lines beside the icon, without the gap under the last one unless
                // the icon is taller. Example: 3 lines of font 12 give 3 * 14 - 2 = 40.
                int extraLineHeight = itemLineCounts[index] * (fontHeight + 2) - 2;

                if (currentImage.getHeight() > extraLineHeight) {
                    extraLineHeight += 2;
                }

                sourceY += extraLineHeight - currentImage.getHeight() >> 1;
            }

            g.drawImage(currentImage, sourceX, sourceY, 20);
        }

        int animationFrame = -1;
        Sprite animation;

        if (index == -2) {
            animation = null;
            animationFrame = 0;
        } else if ((animation = itemAnimations[index]) != null) {
            if (itemStates[index] == 0 && focusedIndex == index) {
                animationFrame = 1;
            } else if (itemStates[index] == 0) {
                animationFrame = 0;
            } else if (itemStates[index] == 1) {
                animationFrame = 2;
            }

            if (animationFrame != -1 && layoutMode != 0 && animationFrame != animation.getAnimation()) {
                animation.setAnimation(animationFrame, true, true);
            }
        }

        if (animation != null && animationFrame != -1) {
            if (animationFrame != animation.getAnimation()) {
                animation.setAnimation(animationFrame, true, true);
            }

            sourceX = x + (width - animation.getWidth() >> 1);
            sourceY = y;
            if (layoutMode == 0) {
                sourceY += height - animation.getHeight() >> 1;
            } else if (index != -2 && itemLines[index] != null && (itemLines[index]).length > itemLineCounts[index]) {
                int extraLineHeight = itemLineCounts[index] * (fontHeight + 2) - 2;

                if (animation.getHeight() > extraLineHeight) {
                    extraLineHeight += 2;
                }

                sourceY += extraLineHeight - animation.getHeight() >> 1;
            }

            animation.draw(g, sourceX + animation.getAnchorX(), sourceY + animation.getAnchorY());
        }
    }

    /**
     * Draws an item's lines, or the title's when index is -2. Paragraph items draw only the lines
     * the clip shows, indenting those beside the icon and centring the rest when alignFlags bit 1
     * is set. Single-line text is centred vertically and, if it does not fit, clipped to its box
     * and shifted by the marquee.
     */
    private void paintItemText(Graphics graphics, int index, int x, int y, int width, int height) {
        String[] labelToDraw;

        if (index == -2) {
            labelToDraw = titleLines;
        } else {
            labelToDraw = itemLines[index];
        }

        if (labelToDraw == null) {
            return;
        }

        int textX = x + 2;
        int fontHeight;
        BitmapFont font;

        if (index == -2) {
            fontHeight = DialogScreen.primaryFontHeight;
            font = DialogScreen.primaryFont;
        } else {
            fontHeight = this.fontHeight;
            font = itemFont;
        }

        // The focused row is drawn in black over its highlight, the title in white, normal items
        // in normalColor and state 1 items in grey.
        if (index == focusedIndex) {
            graphics.setColor(0);
        } else if (index == -2) {
            graphics.setColor(16777215);
        } else if (itemStates[index] == 0) {
            graphics.setColor(normalColor);
        } else if (itemStates[index] == 1) {
            graphics.setColor(6316128);
        }

        if (index != -2 && layoutMode != 0) {
            int paragraphLineHeight = fontHeight + 2;
            int currentTextY = y;
            int clippedTop = graphics.getClipY();
            int clippedHeight = graphics.getClipHeight();

            int startLine = 0;
            if (currentTextY < clippedTop) {
                startLine = (clippedTop - currentTextY) / paragraphLineHeight;
            }

            int remaining = clippedTop + clippedHeight - (currentTextY + startLine * paragraphLineHeight);
            int visibleLineCount = remaining == 0 ? 0 : (remaining - 1) / paragraphLineHeight + 1;
            int endLine = Math.min(startLine + visibleLineCount, labelToDraw.length);

            int iconWidth = 0;
            int iconLineCount = 0;

            if (layoutMode != 0) {
                iconWidth = itemIconWidths[index];
                iconLineCount = itemLineCounts[index];
            }

            for (int lineIndex = startLine; lineIndex < endLine; lineIndex++) {
                String lineText = labelToDraw[lineIndex];
                int alignedTextX = textX;
                int textLineY = currentTextY + paragraphLineHeight * lineIndex;

                if (lineIndex < iconLineCount) {
                    alignedTextX += iconWidth;
                } else if ((alignFlags & 1) != 0) {
                    int lineWidth = font.stringWidth(lineText);
                    alignedTextX += (width - lineWidth >> 1) - 2;
                }

                font.drawString(graphics, lineText, alignedTextX, textLineY, 20);
            }
        } else {
            int centeredTextY = y + (height - fontHeight >> 1);
            int singleLineWidth = font.stringWidth(labelToDraw[0]);
            boolean fitsWithoutScrolling = singleLineWidth <= width - 4;

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            if (!fitsWithoutScrolling) {
                int clipRight = clipX + clipWidth;
                int clipBottom = clipY + clipHeight;
                int adjustedClipX = Math.max(clipX, textX);
                int adjustedClipY = Math.max(clipY, y);
                int adjustedClipRight = Math.max(adjustedClipX, Math.min(clipRight, textX + (width - 4)));
                int adjustedClipBottom = Math.max(adjustedClipY, Math.min(clipBottom, y + height));

                graphics.setClip(
                        adjustedClipX,
                        adjustedClipY,
                        adjustedClipRight - adjustedClipX,
                        adjustedClipBottom - adjustedClipY
                );

                // The marquee position runs from -25 up to the overflow plus 25; negative values
                // draw the text unshifted and values past the overflow are capped, so the text
                // pauses at each end.
                if (index == -2) {
                    if (titleScrollPos >= 0) {
                        textX -= Math.min(singleLineWidth - (titleTextWidth - 4), titleScrollPos);
                    }
                } else if (index == focusedIndex && rowScrollPos >= 0) {
                    textX -= Math.min(singleLineWidth - (itemTextWidths[index] - 4), rowScrollPos);
                }
            }

            font.drawString(graphics, labelToDraw[0], textX, centeredTextY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Draws one row: focus highlight in list mode, icon, text, then the choice, level or text
     * field part for its type. The last parameter receives the dialog's left x, used for the
     * highlight. In paragraph mode the clip is first shortened so nothing below the next page
     * start shows.
     */
    private void paintItem(Graphics g, int index, int x, int y, int width, int height, int bottomLimit) {
        if (layoutMode != 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            int adjustedY = y + scrollOffset;
            int nextWrapPoint = contentHeight;

            if (scrollIndex < wrapPoints.length - 1) {
                nextWrapPoint = wrapPoints[scrollIndex + 1];
            }

            g.setClip(clipX, clipY, clipWidth, Math.min(clipHeight, nextWrapPoint - (adjustedY - y)));
        }

        int textContentWidth = itemTextWidths[index];
        int iconWidth = itemIconWidths[index];

        // A paragraph item with text places its icon through the indent of the lines beside it, so
        // the text block starts at the item's x.
        if (layoutMode != 0 && textContentWidth > 0) {
            iconWidth = 0;
        }

        if (layoutMode == 0 && index == focusedIndex) {
            g.setColor(16765492);
            g.fillRect(bottomLimit + paddingLeft, y, contentWidth, height);
        }

        // The label and icon are centred in the row minus the input box height; the box is drawn
        // in that reserved space.
        if (itemTypes[index] == 3) {
            height -= extraRowHeight;
        }

        paintItemImage(g, index, x, y, itemIconWidths[index], height);
        paintItemText(g, index, x + iconWidth, y, textContentWidth, height);

        if (itemTypes[index] == 5) {
            paintChoiceWithIcons(g, index, x, y, width, height);
        }

        if (itemTypes[index] == 4) {
            paintProgressBar(g, index, x, y, width, height);
        }

        if (itemTypes[index] == 3) {
            int borderX = x + paddingLeft;
            int borderY = y + height;
            int borderWidth = contentWidth - (paddingLeft << 1);
            int borderHeight = extraRowHeight - 2;

            int outerBorderColor;
            int innerBorderColor;
            int fillColor;
            int textColor;

            // While this field is edited, the grid is set to start below the box and span the full
            // screen width; paint recomputes its x.
            if (editing && focusedIndex == index) {
                gridX = borderX;
                gridY = borderY + borderHeight;
                gridCellSize = Resources.displayWidth();
                gridX = 0;

                outerBorderColor = 10748416;
                innerBorderColor = 16747008;
                fillColor = 16777215;
                textColor = 9372160;
            } else {
                outerBorderColor = 16777215;
                innerBorderColor = 3355443;
                fillColor = 11711154;
                textColor = 4325632;
            }

            g.setColor(outerBorderColor);
            g.drawRect(borderX, borderY, borderWidth - 1, borderHeight - 1);
            g.setColor(innerBorderColor);
            g.drawRect(borderX + 1, borderY + 1, borderWidth - 3, borderHeight - 3);
            g.setColor(fillColor);
            g.fillRect(borderX + 2, borderY + 2, borderWidth - 4, borderHeight - 4);
            g.setColor(textColor);

            // The caret is shown for the second half of every 1000 ms of elapsedTime.
            boolean showCaret = elapsedTime % 1000 > 500;
            int textX = borderX + 4;
            int textY = borderY + 3;
            int maxTextWidth = borderWidth - 8;

            if (inputBuffers[index].length() != 0) {
                inputBuffers[index].getChars(0, inputBuffers[index].length(), charScratch, 0);
            }

            int totalTextWidth = 0;
            int caretOffset = 0;

            if (inputModes[index] == 3) {
                totalTextWidth += itemFont.charWidth('+');
            }

            // caretOffset ends as the width of the text up to the caret, or stays 0 when the caret
            // is at the start.
            for (int i = 0; i < inputBuffers[index].length(); i++) {
                totalTextWidth += itemFont.charWidth(charScratch[i]);
                if (i == caretPos - 1) {
                    caretOffset = totalTextWidth;
                }
            }

            if (editing && index == focusedIndex) {
                totalTextWidth += itemFont.charWidth('_');
            }

            boolean needsScroll = totalTextWidth > maxTextWidth;
            int currentClipX = g.getClipX();
            int currentClipY = g.getClipY();
            int currentClipWidth = g.getClipWidth();
            int currentClipHeight = g.getClipHeight();

            if (needsScroll) {
                int clipStartX = Math.max(currentClipX, textX);
                int clipEndX = Math.min(currentClipX + currentClipWidth, textX + maxTextWidth);
                int clipWidth = Math.max(clipStartX, clipEndX) - clipStartX;
                g.setClip(clipStartX, currentClipY, clipWidth, currentClipHeight);

                // Scrolls the text so the caret sits about in the middle of the box, clamped to 0
                // and to the full overflow. Example: box 100, caret at 180, total 200: 180 + 50 -
                // 100 = 130, capped at 100.
                if (editing && index == focusedIndex) {
                    int scrollOffset = caretOffset + (maxTextWidth >> 1) - maxTextWidth;
                    scrollOffset = Math.min(scrollOffset, totalTextWidth - maxTextWidth);
                    scrollOffset = Math.max(scrollOffset, 0);
                    textX -= scrollOffset;
                }
            }

            if (inputModes[index] == 3) {
                itemFont.drawChar(g, '+', textX, textY, 20);
                textX += itemFont.charWidth('+');
            }

            int examX = textX;
            for (int charPos = 0; charPos < inputBuffers[index].length(); charPos++) {
                itemFont.drawChar(g, charScratch[charPos], examX, textY, 20);
                examX += itemFont.charWidth(charScratch[charPos]);
            }

            // The caret is advanced over the characters before it from the already shifted
            // position, so it follows both the scrolling and any '+' prefix.
            if (editing && index == focusedIndex && showCaret && cursorHideTimer <= 0 && caretPos < inputBuffers[index].capacity()) {
                for (int charx = 0; charx < caretPos; charx++) {
                    textX += itemFont.charWidth((char) charScratch[charx]);
                }

                itemFont.drawChar(g, '_', textX, textY, 20);
            }

            g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
        }
    }

    /**
     * Draws the selected option of a choice item, the parameter named focusedIndex being the item
     * to draw. The option image is centred in the image column at the right of the row (anchor 3
     * centres both ways), the option animation is switched to the selected index and centred
     * there, and the option label is right-aligned after it.
     */
    private void paintChoiceWithIcons(Graphics g, int focusedIndex, int startX, int startY, int rowWidth, int rowHeight) {
        int editor = choiceLabelWidths[focusedIndex];
        int examS = choiceImageWidths[focusedIndex];
        int maxWidth = startX + rowWidth - editor - examS;
        int sliderX = maxWidth;
        int value = choiceIndices[focusedIndex];

        if (choiceImages[focusedIndex] != null) {
            Image imageToDraw = choiceImages[focusedIndex][value];
            if (imageToDraw != null) {
                g.drawImage(imageToDraw,
                        sliderX + (examS >> 1),
                        startY + (rowHeight >> 1),
                       3);
            }
        }

        if (choiceAnimations[focusedIndex] != null) {
            Sprite choiceSprite = choiceAnimations[focusedIndex];
            if (value != choiceSprite.getAnimation()) {
                choiceSprite.setAnimation(value, true, true);
            }

            choiceSprite.draw(g,
                    sliderX + choiceSprite.getAnchorX() + (examS - choiceSprite.getWidth() >> 1),
                    startY + choiceSprite.getAnchorY() + (rowHeight - choiceSprite.getHeight() >> 1));
        }

        if (choiceLabels[focusedIndex] != null) {
            String selectedLabel = choiceLabels[focusedIndex][value];
            if (selectedLabel != null) {
                int rightEdge =
                        sliderX
                                + examS - 2 +
                        editor + examS;

                int labelX = rightEdge - itemFont.stringWidth(selectedLabel);
                int labelY = startY + (rowHeight - fontHeight >> 1);

                itemFont.drawString(g, selectedLabel, labelX, labelY, 20);
            }
        }
    }

    /**
     * Draws count - 1 bars of rising height with bottoms aligned, filling each one up to the
     * selected value. Example: 6 options and fontHeight 12: 12 / 5 = 2, so heights are 3, 5, 7, 9,
     * 11; value 3 fills the first three bars and outlines the rest.
     */
    private void paintProgressBar(Graphics graphics, int index, int startX, int startY, int width, int height) {
        int labelWidth = choiceLabelWidths[index];
        int imageWidth = choiceImageWidths[index];
        int currentX = startX + width - labelWidth - imageWidth;

        int value = choiceCounts[index] - 1;
        int selectedIndex = choiceIndices[index];

        for (int position = 1; position <= value; position++) {
            int barX = currentX + (position - 1) * 7 + 2;
            int barY = startY + (height + fontHeight >> 1);
            int barHeight = (fontHeight / value * position) + 1;

            if (selectedIndex >= position) {
                graphics.setColor(4099092);
                graphics.fillRect(barX + 1, barY - barHeight, 6, barHeight + 1);
            } else {
                graphics.setColor(8423501);
                graphics.drawRect(barX + 1, barY - barHeight, 5, barHeight);
            }
        }
    }

    /**
     * Moves the marquee 1 px every 40 ms, back and forth between -25 and the overflow plus 25, so
     * each end holds for 25 steps, one second, because paintItemText caps the shift. Text that
     * fits is reset to 0 and does not scroll.
     */
    private void updateTextScroll(int deltaTime, int fullTextWidth, int visibleWidth) {
        int scrollLimit = fullTextWidth - visibleWidth;

        if (scrollLimit <= 0) {
            textScrollPos = 0;
            return;
        }

        scrollLimit += 25;
        textScrollTimer -= deltaTime;

        // Large frame times run several steps so speed stays fixed at 25 px per second.
        while (textScrollTimer < 0) {
            if (textScrollDir == 1) {
                textScrollPos++;
            } else {
                textScrollPos--;
            }

            if (textScrollPos > scrollLimit) {
                textScrollPos = scrollLimit;
                textScrollDir = 0;
            } else if (textScrollPos < -25) {
                textScrollPos = -25;
                textScrollDir = 1;
            }

            textScrollTimer += 40;
        }
    }

    /**
     * Buttons (0), text fields (3), level items (4) and choice items (5) take focus; empty slots
     * (-1) and every other type are skipped.
     */
    private boolean isSelectable(int index) {
        if (itemTypes[index] != 0 && itemTypes[index] != 3 && itemTypes[index] != 4 && itemTypes[index] != 5) {
            return false;
        }

        return true;
    }

    public final void setItemIcon(int index, Sprite animation) {
        itemAnimations[index] = animation;
    }

    public final int getTitleHeight() {
        return titleHeight;
    }

    public final int rowHeight() {
        return rowHeight;
    }

    /** Whether the focused item is a text field. */
    public final boolean hasTextField() {
        return focusedIndex != -1 && itemTypes[focusedIndex] == 3;
    }

    /**
     * Sets the shared flag; the next update of any instance clears its pending page move.
     */
    public static void requestReset() {
        resetRequested = true;
    }

    /**
     * Clears the animation of every item whose value equals the argument, comparing with
     * itemValues rather than slot numbers.
     */
    public final void clearItemAnimation(int index) {
        for (int i = 0; i < itemCount; i++) {
            if (itemValues[i] == index) {
                itemAnimations[i] = null;
            }
        }
    }
}

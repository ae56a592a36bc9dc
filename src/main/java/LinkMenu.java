/*
 * Shows a paged dialog of external links: one page per enabled slot with an entry in a property
 * list, a final page after those, and a message page for empty entries. load must run steps 0, 1,
 * 2, 3 and 6 in that order, because later steps read arrays, arrow sprites and the header height
 * set by earlier ones. Input handlers only switch pages or set backRequested and openRequested.
 * update consumes those flags, opening the link through GameMidlet.openLink, and returns 2 when
 * the menu should be left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu {
    /**
     * This is the number of true entries in linkEnabled. Pages 0..linkCount-1 are link pages,
     * lastPage equals linkCount, and noLinkPage is one past lastPage.
     */
    private static int linkCount;

    private static int pageHeight;
    private static int noLinkPage;
    private static String linkUrl;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static int headerHeight;
    private static int lastPage;
    private static DialogScreen[] pages;
    private static Image[] headerImages;
    private static int currentPage;
    private static boolean backRequested;
    private static boolean openRequested;
    /**
     * The page shown before switching to noLinkPage; it is used for going back and for choosing
     * the header image.
     */
    private static int returnPage;
    /**
     * Count of link pages actually created; when it is zero, the arrows are neither drawn nor
     * clickable.
     */
    private static int availableLinks;
    /**
     * Maps each compact link page index to its slot in the tables below. Pages and the property
     * list use compact indices, while icons and texts use slot indices.
     */
    private static int[] linkSlots;
    /**
     * With this table only slots 1 to 3 are enabled, which gives linkCount 3, pages of length 5
     * and headerImages of length 4.
     */
    private static final boolean[] linkEnabled = new boolean[]{false, true, true, true, false, false, false, false, false, false, false, false, false, false, false};
    private static final int[] linkIconIds = new int[]{-1, 262147, 262145, 196672, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final int[] linkTextIds = new int[]{-1, 543, 545, 544, -2, -2, -1, -1, -1, -1, -1, -1, -2, -1, -1};

    public static void load(int step) {
        int n;
        switch (step) {
            case 0:
                n = 0;

                for (int i = 0; i < linkEnabled.length; ++i) {
                    if (linkEnabled[i]) {
                        ++n;
                    }
                }

                linkCount = n;
                lastPage = linkCount;
                noLinkPage = linkCount + 1;
                pages = new DialogScreen[linkCount + 2];
                availableLinks = 0;
                // Provisional value; step 2 replaces it once the header images are known.
                headerHeight = (Resources.displayHeight() - GameScreen.screenHeight) / 2;
                headerImages = new Image[linkCount + 1];
                return;
            case 1:
                leftArrow = new Sprite(Sprite.loadImage(262150), false);
                rightArrow = new Sprite(Sprite.loadImage(262148), false);
                return;
            case 2:
                n = 0;
                // Compacts the enabled slots so that the n-th enabled slot gets header image n and
                // linkSlots[n].
                linkSlots = new int[linkCount];

                for (int i = 0; i < linkEnabled.length; ++i) {
                    if (linkEnabled[i]) {
                        headerImages[n] = Resources.getImage(DCLonely.iconIds[i]);
                        linkSlots[n++] = i;
                    }
                }

                // The final page has its own header image at index lastPage.
                headerImages[lastPage] = Resources.getImage(65584);
                headerHeight = 0;

                for (int i = 0; i < headerImages.length; ++i) {
                    if (headerImages[i] != null && headerHeight < headerImages[i].getHeight()) {
                        headerHeight = headerImages[i].getHeight();
                    }
                }

                // The header height is the tallest header image plus 10. With no images it is half
                // the area outside the game screen plus 10, so display 320 and screen 240 give 50.
                if (headerHeight == 0) {
                    headerHeight = (Resources.displayHeight() - GameScreen.screenHeight) / 2 + 10;
                } else {
                    headerHeight += 10;
                }
                break;
            case 3:
                // Pages are created only when the property list exists; an empty entry still gets
                // a page that routes to noLinkPage when opened. createPage uses the arrows from
                // step 1 and headerHeight from step 2.
                for (int i = 0; i < linkCount; ++i) {
                    if (!getLink(i).equals("none")) {
                        ++availableLinks;
                        pages[i] = createPage(linkTextIds[linkSlots[i]], linkIconIds[linkSlots[i]], 20, 5);
                    }
                }
                break;
            case 6:
                // The message page gets leftCommand 0, so it carries only the back softkey.
                pages[lastPage] = createPage(546, -1, 20, 5);
                pages[noLinkPage] = createPage(547, -1, 0, 5);
                // Height of the tallest page, which paint and pointerEvent use to keep the dialog
                // on screen.
                pageHeight = 0;

                for (int i = 0; i < pages.length; ++i) {
                    if (pages[i] != null && pageHeight < pages[i].getHeight()) {
                        pageHeight = pages[i].getHeight();
                    }
                }
        }

    }

    public static void start() {
        // Normally starts at the first created page; the scan stops at lastPage at the latest, and
        // step 6 always fills that page. With resumeState 12, currentPage keeps its previous value
        // and the menu view picks its next screen from lastScreen.
        if (DCLonely.resumeState != 12) {
            currentPage = 0;

            while (pages[currentPage] == null) {
                ++currentPage;
            }
        } else {
            DCLonely.resumeState = -1;
            if (DCLonely.menuView.lastScreen == 68) {
                DCLonely.menuView.setNextScreen(68);
            } else {
                DCLonely.menuView.setNextScreen(74);
            }
        }

        pages[currentPage].activate();
    }

    public static int update(int time) {
        if (currentPage == -1) {
            currentPage = 0;
            pages[currentPage].activate();
        }

        // The arrow sprites are animated only when they can be shown.
        if (availableLinks > 0) {
            leftArrow.update(time);
            rightArrow.update(time);
        }

        pages[currentPage].update(time);
        // Back is checked before open, and each flag is cleared when handled, so one request acts
        // once.
        if (backRequested) {
            backRequested = false;
            return 2;
        } else {
            if (openRequested) {
                openRequested = false;
                // An empty list entry shows the message page instead and records where to return.
                if (getLink(currentPage).equals("nolink")) {
                    returnPage = currentPage;
                    currentPage = noLinkPage;
                    Resources.clearSoftKeys();
                    pages[currentPage].activate();
                } else {
                    String link = getLink(currentPage);
                    // Appends aid, car and lng query parameters, taken from a constant, property 2
                    // and the language name. openLink may end the MIDlet.
                    linkUrl = link + "&aid=" + "YOUR_APP_ID" + "&car=" + Resources.getProperty(2) + "&lng=" + Resources.getLangName();

                    try {
                        GameMidlet.openLink(linkUrl);
                    } catch (Exception e) {
                    }
                }
            }

            return 0;
        }
    }

    public static void paint(Graphics graphics) {
        // Centres the page horizontally below the header plus 8. If the tallest page would run
        // past the bottom of the display, the top moves to the display height minus the game
        // screen height minus 2.
        int x = (Resources.displayWidth() - pages[currentPage].getWidth()) / 2;
        int y = headerHeight + 8;
        if (y + pageHeight > Resources.displayHeight()) {
            y = Resources.displayHeight() - GameScreen.screenHeight - 2;
        }

        int height = pages[currentPage].getHeight();
        int width = pages[currentPage].getWidth();
        graphics.setColor(11712334);
        graphics.fillRect(x, y, width, height);
        GameBase.drawFrame(graphics, x, y, width, height, 0);
        pages[currentPage].paint(graphics, x, y);
        int drawX;
        // Link pages and the final page show their own header, while the message page borrows the
        // header of the page it was opened from.
        if (currentPage < noLinkPage) {
            drawX = (Resources.displayWidth() - headerImages[currentPage].getWidth()) / 2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(headerImages[currentPage], drawX, 4, 20);
        } else {
            drawX = (Resources.displayWidth() - headerImages[returnPage].getWidth()) / 2;
            graphics.drawImage(headerImages[returnPage], drawX, 4, 20);
        }

        // The arrows sit at the page's left and right edges at half its height. They are hidden on
        // the message page and when no link page exists.
        if (currentPage != noLinkPage && availableLinks > 0) {
            drawX = Resources.displayWidth() - pages[currentPage].getWidth() >> 1;
            int arrowY = y + (pages[currentPage].getHeight() >> 1);
            leftArrow.draw(graphics, drawX, arrowY);
            rightArrow.draw(graphics, drawX + pages[currentPage].getWidth(), arrowY);
        }

    }

    public static void keyEvent(int key, int type) {
        int action;
        // Type 0 keys are mapped to game actions, and page changes are blocked on the message
        // page.
        if (type == 0) {
            action = Resources.mapGameAction(key);
            if (currentPage != noLinkPage) {
                if (action == 54) {
                    // Steps forward over missing pages, wrapping from lastPage to 0.
                    // pages[lastPage] is always set, so the loop ends.
                    do {
                        ++currentPage;
                        if (currentPage > lastPage) {
                            currentPage = 0;
                        }
                    } while (pages[currentPage] == null);

                    pages[currentPage].activate();
                } else if (action == 52) {
                    do {
                        --currentPage;
                        if (currentPage < 0) {
                            currentPage = lastPage;
                        }
                    } while (pages[currentPage] == null);

                    pages[currentPage].activate();
                }
            }

            // Actions 56 and 50 are passed on to the page itself.
            if (action == 56 || action == 50) {
                pages[currentPage].handleKey(key, type);
            }

            if (action == 53 && currentPage != noLinkPage) {
                openRequested = true;
                return;
            }
        } else {
            // Type 3 keys match the softkeys set in createPage. Command 20 requests opening the
            // link. Command 5 leaves the message page for returnPage, or otherwise makes update
            // return 2.
            if (type == 3 && key == 20) {
                openRequested = true;
                return;
            }

            if (type == 3 && key == 5) {
                if (currentPage == noLinkPage) {
                    currentPage = returnPage;
                    pages[currentPage].activate();
                    return;
                }

                backRequested = true;
                return;
            }

            if (type == 1) {
                pages[currentPage].handleKey(key, type);
            }
        }

    }

    public static void pointerEvent(int x, int y, int type) {
        if (type == 0) {
            // Taps use the same vertical placement as paint, shifted up by half an arrow height;
            // the arrow band spans arrowHeight from arrowY.
            int arrowWidth = leftArrow.getWidth();
            int arrowHeight = leftArrow.getHeight();
            int top = headerHeight + 8 - (arrowHeight >> 1);
            if (top + pageHeight > Resources.displayHeight()) {
                top = Resources.displayHeight() - GameScreen.screenHeight - 2;
            }

            int left = Resources.displayWidth() - pages[currentPage].getWidth() >> 1;
            int arrowY = top + (pages[currentPage].getHeight() >> 1);
            if (currentPage != noLinkPage && availableLinks > 0 && y >= arrowY && y <= arrowY + arrowHeight) {
                // The left arrow area is the arrowWidth strip ending at the page's left edge; the
                // right arrow area starts at the page's right edge.
                if (x >= left - arrowWidth && x <= left) {
                    do {
                        --currentPage;
                        if (currentPage < 0) {
                            currentPage = lastPage;
                        }
                    } while (pages[currentPage] == null);

                    pages[currentPage].activate();
                }

                if (x >= left + pages[currentPage].getWidth() && x <= left + pages[currentPage].getWidth() + arrowWidth) {
                    do {
                        ++currentPage;
                        if (currentPage > lastPage) {
                            currentPage = 0;
                        }
                    } while (pages[currentPage] == null);

                    pages[currentPage].activate();
                }
            }
        }

        // Every pointer event, including one that changed the page, also goes to the page that is
        // now current.
        pages[currentPage].handlePointer(x, y, type);
    }

    // Returns the index-th entry of the "!.!"-separated link list,
    // "nolink" if that entry is empty and "none" if there is no list.
    private static String getLink(int index) {
        String link = "";
        String list = Resources.getProperty(5);
        int part = 0;
        if (Resources.getProperty(5) != null) {
            // At each '!' it collects up to three characters; if they form the separator, it
            // advances part and skips the rest. With list a!.!!.!c, index 0 gives a, index 1 is
            // empty and gives nolink, index 2 gives c, and any higher index gives nolink.
            for (int pos = 0; pos < list.length(); ++pos) {
                boolean keep = true;
                String ch = list.charAt(pos) + "";
                if ((ch).equals(("!.!".charAt(0) + ""))) {
                    String token = ch;

                    for (int k = 1; k < "!.!".length() && pos + k < list.length(); ++k) {
                        token = token + list.charAt(pos + k);
                    }

                    if (token.equals("!.!")) {
                        ++part;
                        pos += "!.!".length() - 1;
                        keep = false;
                    }
                }

                // Characters are appended only while the scan is inside the requested part.
                if (part == index && keep) {
                    link = link + ch;
                }
            }

            if (link.equals("")) {
                link = "nolink";
            }
        } else {
            link = "none";
        }

        if (link.equals("none")) {
            ;
        } else if (link.equals("nolink")) {
            ;
        }

        return link;
    }

    private static DialogScreen createPage(int textId, int iconId, int leftCommand, int rightCommand) {
        DialogScreen page = new DialogScreen();
        page.init(1, 2, 1);
        if (iconId != -1) {
            page.setIconItem(0, 1, null, new Sprite(Sprite.loadImage(iconId), false), 0);
        }

        // The page width is the game screen width, narrowed so that two arrows fit beside it; a
        // 240-pixel display with 16-pixel arrows allows at most 208.
        int width = GameScreen.screenWidth;
        if (leftArrow != null && Resources.displayWidth() - (leftArrow.getWidth() << 1) < GameScreen.screenWidth) {
            width = Resources.displayWidth() - (leftArrow.getWidth() << 1);
        }

        page.setItem(1, 1, Resources.text(textId), null, 0);
        // The height is the space below the header minus 16, but never less than a third of the
        // display; a 320-pixel display with header 50 gives 254.
        if (Resources.displayHeight() - headerHeight - 16 > Resources.displayHeight() / 3) {
            page.layout(width, Resources.displayHeight() - headerHeight - 16);
        } else {
            page.layout(width, Resources.displayHeight() / 3);
        }

        page.setFont(GameScreen.dialogFont);
        // Softkey 5 always goes in slot 1, and slot 0 gets leftCommand only when it is nonzero.
        page.setSoftkey(5, 1);
        if (leftCommand != 0) {
            page.setSoftkey(leftCommand, 0);
        }

        return page;
    }
}

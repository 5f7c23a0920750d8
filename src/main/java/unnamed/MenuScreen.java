/*
 * Builds, paints and drives the game's menu screens: the main menu, settings, the level list, name
 * entry, the local high-score table, and an online branch for login, registration, ratings, score
 * lists and score submission. buildScreenFor and buildMenuFor assemble the menu for a state id
 * through the inherited beginMenu, addMenuItem and finishMenu calls. applyLayout then sizes it and
 * drawScreen paints it according to its kind. handleCommand and handleListAction react to a chosen
 * item or a soft-key command, usually by showing another state. Network requests go through
 * setReturnState, which shows wait screen 22 and records both the callback handleTimeout fires and
 * the screen its continue key returns to. Local scores live in the parallel names and scores
 * arrays, which findOrInsertScore keeps ordered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the logo, background, splash and text hooks declared abstract below. The
 * public instance methods implemented here are final.
 */
public abstract class MenuScreen extends BaseCanvas implements Runnable, CommandListener {
   /**
    * Screen that the continue key of wait screen 22 shows (handleListAction case 22). A value of
    * -1 builds screen 22 without that key. Because the field is private, setReturnState is the
    * only place that assigns it.
    */
   private int returnState;
   /**
    * Set to 10 by init(2). onMenuTimer decrements it once per tick of screen 1, and the prompt on
    * that screen shows its current value.
    */
   private int countdown = 0;
   /**
    * While positive, drawScreen decrements this once for each normal highlight box it paints, and
    * uses the remaining value to alternate the colour of the box edges.
    */
   public static int highlightBlink = 0;
   /**
    * Tile set shared by every instance because it is static. init acquires it once as view 2, and
    * drawFrame reads its frames for the corners, edges and fill.
    */
   public static UiView smallFont = null;
   /**
    * View 8, also shared and acquired once in init. drawScreen uses its frame 2 width for offsets,
    * frame 13 as the row marker, and frames 6, 9 and 10 as item icons. When it is null, drawScreen
    * skips all sprite drawing.
    */
   public static UiView cursorSprite = null;
   /**
    * Set when a level is chosen (handleCommand 7/52) and cleared when the choice is confirmed (8)
    * or the level list is rebuilt. While set, drawBackground draws the frame instead of plain
    * black in states 0 and 1, and drawScreen starts the list 80 px down instead of 120.
    */
   public static boolean selecting = false;
   /**
    * Only read in this class. It has the same effect as selecting on the background choice and the
    * list's top padding.
    */
   public static boolean inputLocked = false;
   /**
    * Height of the list area. applyLayout computes it per menu kind, and drawScreen reads it to
    * centre text, size the scroll view and place the down arrow.
    */
   public int listHeight;
   /**
    * Score given to the last recordScore call. Screen 59 submits it, and leaving the offline score
    * table (handleCommand 12) sets it to -1.
    */
   public int pendingScore;
   /**
    * 1-based table position returned by findOrInsertScore, or -1 when the score was not placed.
    * drawScreen highlights row rankIndex - 1 in score lists.
    */
   public int rankIndex;
   /**
    * Decides which result callback handleTimeout calls with -1 when wait screen 22 times out.
    */
   public int subState;
   /**
    * Value of the rating row chosen on screen 30. Screen 31 reuses it to pick the text that
    * matches the chosen rating.
    */
   public int savedIndex;
   /**
    * Parallel to names, so the same index holds one entry. findOrInsertScore keeps the array
    * highest first.
    */
   public int[] scores;
   public char[][] names;
   /**
    * Text table 1. init loads it for every argument except 2, and clearAssets drops it. Most
    * main-menu, settings and score texts are read from it.
    */
   public char[][] labels;
   /**
    * Wrapped footer lines for the online score list. Screen 34 builds them at width 240, and
    * drawScreen draws them for kind -9.
    */
   public char[][] menuLines;
   /**
    * Loaded by init(2) and drawn centred on kind -7 screens.
    */
   public Image licensorImage;
   /**
    * When false, screens 3 and 4 get an empty text, and kinds -6 and -7 draw no text lines over
    * the image.
    */
   public boolean showInfo = true;

   public MenuScreen() {
      this(false);
   }

   public MenuScreen(boolean option) {
   }

   /**
    * Aborts only when pendingRequestId holds an id, since -1 means no request is outstanding. It
    * runs before a rating, a score fetch or a service request is sent.
    */
   private void abortPendingRequest() {
      if(super.pendingRequestId != -1) {
         super.netClient.abort(super.pendingRequestId, "", super.netListener);
      }

   }

   /**
    * Receives the online nickname when an online game starts, or the typed name from screen 20.
    */
   public abstract void setPlayerName(char[] name);

   /**
    * Runs when screen 62 is confirmed, just before screen 63 is shown.
    */
   public abstract void runPending();

   /**
    * init stores the "/splash.png" image here when getLogo returns null, and clearAssets passes
    * null.
    */
   public abstract void setLogo(Image logo);

   public abstract Image getLogo();

   public abstract String getFooterText();

   /**
    * Drawn centred at the top in state 5 over a cleared screen. A null return leaves the screen
    * cleared only.
    */
   public abstract Image getBackground();

   public abstract String getSubtitle();

   /**
    * drawScreen calls this with y 0 for kind -6 and does not use the returned int.
    */
   public abstract int drawSplash(Graphics g, int y);

   /**
    * Together with getSubtitle and getFooterText, supplies the three values substituted into the
    * text of screen 16.
    */
   public abstract String getHeaderText();

   /**
    * Behaves the same as reload: both only toggle between name screen 25 and password screen 26
    * when the carrier is "CNG", "SPR" or "NXT".
    */
   public final void refresh() {
      this.switchInputField();
   }

   public final void reload() {
      this.switchInputField();
   }

   public final int getSubState() {
      return this.subState;
   }

   /**
    * Must run before drawScreen for the same menu, because it sets listHeight and the shared scroll
    * range that drawing relies on.
    */
   public final void applyLayout(UiView menu, int previousKind) {
      int pad;
      int height;
      switch(menu.getKind()) {
      case -11:
      case -10:
      // Text kinds place their labels above the text at one line height plus 3 each. With no
      // labels, only one line height and the 60 px pad are taken from 320.
      case -3: {
         int labelsHeight;
         if(menu.getLabels() != null) {
            labelsHeight = this.getFont().getLineHeight() * menu.getLabels().length + 3 * menu.getLabels().length;
         } else {
            labelsHeight = 0;
         }

         pad = 60;
         // Example: line height 12 and 30 px of labels give 320 - 12 - 30 = 278, and after the 60
         // px pad listHeight is 218.
         height = 320 - this.getFont().getLineHeight() - labelsHeight;
         this.listHeight = height - pad;
         break;
      }
      // Score lists are sized from 240 rather than 320. Example: a line height of 12 gives 240 -
      // 24 - 3 = 213.
      case -9:
      case -8:
         height = 240 - (this.getFont().getLineHeight() << 1);
         pad = 3;
         this.listHeight = height - pad;
         break;
      case -5:
      case -4:
      case -2: {
         if((menu.getKind() == -2 || menu.getKind() == -4 || menu.getKind() == -5) && this.getLogo() != null) {
            this.getLogo().getHeight();
         }

         int labelsHeight;
         if(menu.getLabels() != null) {
            labelsHeight = this.getFont().getLineHeight() * menu.getLabels().length + 3 * menu.getLabels().length;
         } else {
            labelsHeight = 0;
         }

         int lineHeight = this.getFont().getLineHeight();
         // Outside state 5, labels reserve at least 80 px. In state 5 they always reserve 120,
         // which matches the 120 px top padding drawScreen uses there.
         if(super.menuState != 5) {
            if(labelsHeight <= 80) {
               labelsHeight = 80;
            }
         } else {
            labelsHeight = 120;
         }

         pad = lineHeight << 1;
         // Example: two labels at line height 12 take 30 px, raised to 80, so height is 240 and
         // listHeight is 240 - 24 = 216.
         height = 320 - labelsHeight;
         this.listHeight = height - pad;
         break;
      }
      // Other kinds, such as -1, -6 and -7, keep the listHeight left by the previous menu.
      default:
         break;
      }

      // The scroll position is reset except when the menu shown before was of kind -1, -2, -4 or
      // -5. Those kinds position their rows themselves.
      if(previousKind != -1 && previousKind != -2 && previousKind != -4 && previousKind != -5) {
         this.resetScroll();
      }

      if(menu.getKind() != -1 && menu.getKind() != -2 && menu.getKind() != -4 && menu.getKind() != -5) {
         // Scroll is set up for score lists and text kinds. The arguments are listHeight less two
         // line heights, the menu's line count, and a step of line height plus 3, the same pitch
         // drawLines uses. Kinds -1, -2, -4 and -5 compute their own offset inside drawScreen.
         int margin = 2 * this.getFont().getLineHeight();
         this.setupScroll(this.listHeight - margin, menu.getLineCount(), this.getFont().getLineHeight() + 3, 0, false);
      }

   }

   /**
    * Draws one frame of the menu by its kind. Unknown kinds return before the soft keys
    * are drawn.
    */
   public final void drawScreen(Graphics g, UiView menu) {
      // The clip is reset to the full 240 by 320 screen first. The list branch narrows it and
      // restores it before drawing the arrows.
      g.setClip(0, 0, 240, 320);
      char[] leftKey;
      Object rightKey;
      switch(menu.getKind()) {
      case -11:
      case -10:
      case -3: {
         this.drawBackground(g);
         boolean centered;
         // Kind -3 centres each text line, while -10 and -11 keep lines at the left margin of x
         // 20.
         if(menu.getKind() != -11 && menu.getKind() != -10) {
            centered = true;
         } else {
            centered = false;
         }

         int labelsHeight = 0;
         if(menu.getLabels() != null) {
            int indent = this.getHeaderFont().stringWidth("".toCharArray(), 0, "".length());
            // Here labelsHeight only positions the down arrow. The label rows themselves are drawn
            // from y 15 at the header font's pitch.
            labelsHeight = menu.getLabels().length * (this.getFont().getLineHeight() + 3) + 3;
            g.setColor(16777215);

            for(int row = 0; row < menu.getLabels().length; ++row) {
               this.getHeaderFont().drawChars(g, menu.getLabels()[row], 0, menu.getLabels()[row].length, 15 + indent, 15 + this.getHeaderFont().getLineHeight() * row, 20);
            }
         }

         int lineCount;
         // At most getVisibleLineCount lines are measured, so a long text is centred as one page
         // and scrolls within it.
         if(menu.getCells()[0].length <= this.getVisibleLineCount()) {
            lineCount = menu.getCells()[0].length;
         } else {
            lineCount = this.getVisibleLineCount();
         }

         int textHeight = lineCount * (this.getFont().getLineHeight() + 3) - 80;
         // Centres the text block vertically in listHeight. Example: 5 lines at pitch 15 give 75 -
         // 80 = -5, and with listHeight 218 textY is (218 + 5) >> 1 = 111.
         int textY = this.listHeight - textHeight >> 1;
         drawLines(g, this.getFont(), menu.getCells()[0], 20, textY, 200, this.getFirstVisibleLine(), this.getVisibleLineCount(), centered);
         // Both arrows sit at the right edge, at x = 240 minus the up arrow's width. The up arrow
         // is 80 px below the labels, and the down arrow one line height above listHeight plus the
         // labels.
         int arrowX = 240 - this.getFont().stringWidth(this.getUpArrow(), 0, this.getUpArrow().length);
         int downArrowY = this.listHeight - this.getFont().getLineHeight() + labelsHeight;
         int upArrowY = labelsHeight + 80;
         if(!this.isScrolledToTop()) {
            this.getFont().drawChars(g, this.getUpArrow(), 0, this.getUpArrow().length, arrowX, upArrowY, 20);
         }

         if(!this.isScrolledToBottom()) {
            this.getFont().drawChars(g, this.getDownArrow(), 0, this.getDownArrow().length, arrowX, downArrowY, 20);
         }

         leftKey = (char[])super.leftSoftKey;
         rightKey = super.rightSoftKey;
         break;
      }
      case -9:
      case -8:
      case -5:
      case -4:
      case -2: {
         this.drawBackground(g);
         int topPadding;
         // Without a pending selection or input lock, states 0, 1 and 5 start the list 120 px
         // down. Otherwise it starts at 80.
         if(!selecting && !inputLocked && (super.menuState == 1 || super.menuState == 0 || super.menuState == 5)) {
            topPadding = 120;
         } else {
            topPadding = 80;
         }

         // Labels replace the padding with their own height, one header line plus 3 each, but
         // never less than 80 px. Example: three labels at header height 14 give 51, which is
         // raised to 80.
         if(menu.getLabels() != null) {
            int labelRow = 0;
            topPadding = 0;
            int indent = this.getHeaderFont().stringWidth("".toCharArray(), 0, "".length());
            g.setColor(16777215);

            while(labelRow < menu.getLabels().length) {
               String label = String.valueOf(menu.getLabels()[labelRow]);
               this.getHeaderFont().drawChars(g, label.toCharArray(), 0, label.length(), 15 + indent, 15 + this.getHeaderFont().getLineHeight() * labelRow, 20);
               ++labelRow;
               topPadding += this.getHeaderFont().getLineHeight() + 3;
            }

            if(topPadding <= 80) {
               topPadding = 80;
            }
         }

         if(menu.getCells() != null) {
            // The first row's text starts one line height below listTop. viewHeight is listHeight
            // less two line heights.
            int listTop = topPadding - 0;
            int viewHeight = this.listHeight - (this.getFont().getLineHeight() << 1);
            int y = listTop + this.getFont().getLineHeight();
            boolean showDown = false;
            int iconOffset = 0;
            int extraOffset = 0;
            boolean showUp = false;
            int viewArea = viewHeight + 0;
            // The width of frame 2 plus 4 is how far left of textX the row marker sits. States 49
            // and 45 add the same amount again, because their item icon is drawn at textX -
            // extraOffset and the marker goes left of it.
            if(cursorSprite != null) {
               if(super.menuState == 49 || super.menuState == 45) {
                  cursorSprite.setFrame(2);
                  extraOffset = cursorSprite.getFrameWidth() + 4;
               }

               cursorSprite.setFrame(2);
               iconOffset = cursorSprite.getFrameWidth() + 4;
            }

            int rowHeight;
            // States 52, 7, 49 and 45 use double-height rows: precedence makes this (lineHeight +
            // 3) << 1. Example: line height 12 gives 30 instead of 15.
            if(super.menuState != 52 && super.menuState != 7 && super.menuState != 49 && super.menuState != 45) {
               rowHeight = this.getFont().getLineHeight() + 3;
            } else {
               rowHeight = this.getFont().getLineHeight() + 3 << 1;
            }

            int textX;
            // In normal states the highlight box is centred on textX: 105 in state 5 and 120
            // otherwise. States 49 and 45 use 80, and 52 and 7 use half of centerX.
            if(super.menuState != 52 && super.menuState != 7) {
               if(super.menuState != 49 && super.menuState != 45) {
                  if(super.menuState == 5) {
                     textX = 105;
                  } else {
                     textX = 120;
                  }
               } else {
                  textX = 80;
               }
            } else {
               textX = GameScreen.centerX >> 1;
            }

            // Counts the rows that fit the view. The clip band is exactly that many rows, plus 2
            // px at each end. Example: view 200 and row 15 give 13 rows and a band of 195 + 4.
            int rowsVisible = viewArea / rowHeight + 0;
            int itemCount = menu.getLineCount();
            int clipHeight = rowsVisible * rowHeight;
            g.clipRect(0, y - 2, 240, clipHeight + 4);
            // Selectable lists scroll themselves, and only once more items exist than fit. Score
            // kinds -8 and -9 use the shared scroll state instead.
            if(menu.getKind() != -8 && menu.getKind() != -9) {
               if(itemCount > rowsVisible) {
                  showDown = true;
                  showUp = true;
                  // scroll so the selected entry stays near the upper quarter of the view
                  if(rowHeight * menu.getSelectedLine() > viewArea >> 1) {
                     int extraRow = 0;
                     if(super.menuState == 52 || super.menuState == 7 || super.menuState == 49 || super.menuState == 45) {
                        extraRow = this.getFont().getLineHeight() + 3;
                     }

                     // selectedTop adds each earlier cell's height exactly as the drawing loop
                     // advances. Example: view 200, one-line rows of 15 and item 8 selected: 120 >
                     // 100, so scroll = 120 - 50 = 70, which stays under maxScroll = (20 - 13) *
                     // 15 = 105 for 20 items.
                     int selectedTop = 0;

                     for(int row = 0; row < menu.getCurrentIndex(); ++row) {
                        selectedTop += (menu.getCells()[row].length - 1) * (this.getFont().getLineHeight() + 3) + rowHeight;
                     }

                     int scroll = selectedTop - (viewArea >> 1 >> 1);
                     // Per hidden row this counts line height plus 3, plus another line height
                     // plus 3 in icon states, which equals rowHeight in both cases. Clamping to it
                     // stops the last row from rising above the band's bottom.
                     int maxScroll = (itemCount - rowsVisible) * (this.getFont().getLineHeight() + 3 + extraRow);
                     if(scroll >= maxScroll) {
                        scroll = maxScroll;
                     }

                     y -= scroll;
                  }
               }
            } else {
               // For score lists, the offset and both arrow flags come from the scroll state that
               // applyLayout set up with setupScroll.
               y -= this.getScrollOffset();
               if(!this.isScrolledToTop()) {
                  showUp = true;
               }

               if(!this.isScrolledToBottom()) {
                  showDown = true;
               }
            }

            int row = 0;

            while(row < menu.getCells().length) {
               boolean selected;
               // Only kind -2 highlights the current item. Kinds -4 and -5 draw every row plain.
               if(menu.getCurrentIndex() == row && menu.getKind() == -2) {
                  selected = true;
               } else {
                  selected = false;
               }

               // In score lists the highlighted row is the player's own rank from rankIndex. On
               // level summary screen 54 this override is skipped, so every row stays plain.
               if((menu.getKind() == -8 || menu.getKind() == -9) && super.menuState != 54) {
                  if(row == this.rankIndex - 1) {
                     selected = true;
                  } else {
                     selected = false;
                  }
               }

               int textWidth = 0;

               // The box width follows the widest line of a multi-line cell.
               for(int line = 0; line < menu.getCells()[row].length; ++line) {
                  textWidth = Math.max(textWidth, this.getFont().stringWidth(menu.getCells()[row][line], 0, menu.getCells()[row][line].length));
               }

               if(selected) {
                  // Example: text 100 px wide at textX 120 gives a 130 px box starting at x 55,
                  // with 5 px edge bars filled inside both ends. A box that would start left of 0
                  // is pinned to 0.
                  int boxWidth = textWidth + 30;
                  int textHeight = this.getFont().getLineHeight() * menu.getCells()[row].length;
                  if(super.menuState != 52 && super.menuState != 7 && super.menuState != 49 && super.menuState != 45) {
                     int boxHeight = textHeight + 4;
                     int boxY = y - 2;
                     int edgeColor = 6235396;
                     // Each painted highlight uses up one blink step. Steps whose remainder mod 7
                     // is below 3 switch the edge bars to the second colour, giving a 7-step
                     // cycle. Example: 10 becomes 9, and 9 % 7 = 2 selects the second colour.
                     if(highlightBlink > 0) {
                        --highlightBlink;
                        if(highlightBlink % 7 < 3) {
                           edgeColor = 13277227;
                        }
                     }

                     int boxX = textX - (boxWidth >> 1);
                     if(boxX < 0) {
                        boxX = 0;
                     }

                     g.setColor(edgeColor);
                     g.fillRect(boxX, boxY, 5, boxHeight);
                     g.fillRect(boxX + boxWidth - 5, boxY, 5, boxHeight);
                     // In state 5 the outline keeps the edge bars' colour instead of switching.
                     if(super.menuState != 5) {
                        g.setColor(13277227);
                     }

                     g.drawRect(boxX, boxY, boxWidth, boxHeight);
                  } else {
                     // Icon states draw a box the screen width less 30 wide, starting at x 15,
                     // whatever the text width.
                     int wideWidth = GameScreen.screenWidth - 30;
                     g.setColor(6235396);
                     int boxY = y - 2;
                     g.fillRect(15, boxY, 5, textHeight + 4);
                     g.fillRect(15 + wideWidth - 5, boxY, 5, textHeight + 4);
                     g.setColor(13277227);
                     g.drawRect(15, boxY, wideWidth, textHeight + 4);
                     if(super.menuState == 49 || super.menuState == 45) {
                        int entity = 0;
                        // Cell values 6, 7 and 8 map to entity rows 14, 12 and 13. The entity's
                        // column 11 is compared with money.
                        switch(menu.getCellValue(row)) {
                        case 6:
                           entity = 14;
                           break;
                        case 7:
                           entity = 12;
                           break;
                        case 8:
                           entity = 13;
                           break;
                        default:
                           break;
                        }

                        // cross out entries the player cannot afford yet
                        if(entity >= 0 && BaseCanvas.money < GameEntity.views[entity][11]) {
                           int boxBottom = boxY + textHeight + 4;
                           g.setColor(13277227);
                           g.drawLine(15, boxY, 15 + wideWidth, boxBottom);
                           g.drawLine(15, boxBottom, 15 + wideWidth, boxY);
                        }
                     }
                  }
               }

               // The marker is drawn only when the row's y falls strictly inside the band below
               // listTop, so rows scrolled out of view get none. Unselected rows push it 5 px
               // further left.
               if((super.menuState == 52 || super.menuState == 7 || super.menuState == 49 || super.menuState == 45) && y > listTop && y < listTop + clipHeight && cursorSprite != null) {
                  int shift = 0;
                  cursorSprite.setFrame(13);
                  if(!selected) {
                     shift = 5;
                  }

                  cursorSprite.draw(textX - extraOffset - iconOffset - shift, y + (this.getFont().getLineHeight() >> 1), g, true);
                  // Restores the list band clip before the next drawing. The band is computed from
                  // the unscrolled start y, so it matches the clipRect set above.
                  g.setClip(0, listTop + this.getFont().getLineHeight() - 2, 240, clipHeight + 4);
               }

               // Cell values 6, 7 and 8 pick icon frames 6, 9 and 10. Any other value draws frame
               // 13, left set by the marker step, as the icon. A filled square with a border goes
               // under the icon, with colours that depend on whether the row is selected.
               if((super.menuState == 49 || super.menuState == 45) && y > listTop && y < listTop + clipHeight && cursorSprite != null) {
                  switch(menu.getCellValue(row)) {
                  case 6:
                     cursorSprite.setFrame(6);
                     break;
                  case 7:
                     cursorSprite.setFrame(9);
                     break;
                  case 8:
                     cursorSprite.setFrame(10);
                     break;
                  default:
                     break;
                  }

                  int borderColor;
                  if(!selected) {
                     borderColor = 0;
                     g.setColor(8421504);
                     g.fillRect(textX - extraOffset, y, cursorSprite.getFrameWidth(), cursorSprite.getFrameHeight());
                  } else {
                     borderColor = 13277227;
                     g.setColor(6235396);
                     g.fillRect(textX - extraOffset, y, cursorSprite.getFrameWidth(), cursorSprite.getFrameHeight());
                  }

                  g.setColor(borderColor);
                  g.drawRect(textX - extraOffset, y, cursorSprite.getFrameWidth(), cursorSprite.getFrameHeight());
                  cursorSprite.draw(textX - extraOffset, y, g, true);
                  g.setClip(0, listTop + this.getFont().getLineHeight() - 2, 240, clipHeight + 4);
               }

               // Selected rows draw their text in colour 0 over the highlight. Other rows use the
               // colour the label text uses.
               int textColor;
               if(selected) {
                  textColor = 0;
               } else {
                  textColor = 16777215;
               }

               int line = 0;
               g.setColor(textColor);

               // Lines within one cell step by plain line height. The extra 3 px applies only in
               // the advance between cells.
               for(int lineY = y; line < menu.getCells()[row].length; lineY += this.getFont().getLineHeight()) {
                  int anchor;
                  if(super.menuState != 52 && super.menuState != 7 && super.menuState != 49 && super.menuState != 45) {
                     anchor = 17;
                  } else {
                     anchor = 20;
                  }

                  this.getFont().drawChars(g, menu.getCells()[row][line], 0, menu.getCells()[row][line].length, textX, lineY, anchor);
                  ++line;
               }

               int advance;
               // Example at line height 12 with a two-line cell: normal states advance 2 * 15 =
               // 30, and icon states advance 15 + 30 = 45.
               if(super.menuState != 52 && super.menuState != 7 && super.menuState != 49 && super.menuState != 45) {
                  advance = menu.getCells()[row].length * rowHeight;
               } else {
                  advance = (menu.getCells()[row].length - 1) * (this.getFont().getLineHeight() + 3) + rowHeight;
               }

               ++row;
               y += advance;
            }

            // Arrows are drawn with the full-screen clip so they are not cut by the list band.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if(showUp) {
               int arrowX = 0 + 240 - this.getFont().stringWidth(this.getUpArrow(), 0, this.getUpArrow().length);
               this.getFont().drawChars(g, this.getUpArrow(), 0, this.getUpArrow().length, arrowX, listTop, 20);
            }

            if(showDown) {
               int arrowX = 0 + 240 - this.getFont().stringWidth(this.getDownArrow(), 0, this.getUpArrow().length);
               // The down arrow sits one line height above listTop + listHeight.
               int arrowY = listTop + this.listHeight - this.getFont().getLineHeight();
               this.getFont().drawChars(g, this.getDownArrow(), 0, this.getUpArrow().length, arrowX, arrowY, 20);
            }
         }

         // Kind -9 adds the footer from menuLines. It starts two line heights plus 3 above the
         // screen bottom at x 120 and moves down one pitch per line.
         if(menu.getKind() == -9) {
            g.setColor(16777215);
            int lineY = GameScreen.screenHeight - (this.getFont().getLineHeight() << 1) - 3;
            int line = 0;

            while(line < this.menuLines.length) {
               this.getFont().drawChars(g, this.menuLines[line], 0, this.menuLines[line].length, 120, lineY, 273);
               ++line;
               lineY += this.getFont().getLineHeight() + 3;
            }
         }

         Object leftKeyObj = super.leftSoftKey;
         rightKey = super.rightSoftKey;
         // Outside states 49 and 45 the soft keys pass through unchanged. In those states the left
         // key is removed when the current entry costs more than money, using the same
         // cell-value-to-entity mapping as the crossed-out rows.
         if(super.menuState != 49 && super.menuState != 45) {
            leftKey = (char[])leftKeyObj;
            break;
         }

         int entity = 0;
         switch(menu.getCellValue(menu.getCurrentIndex())) {
         case 6:
            entity = 14;
            break;
         case 7:
            entity = 12;
            break;
         case 8:
            entity = 13;
            break;
         default:
            break;
         }

         // no select key for entries the player cannot afford yet
         if(entity >= 0 && BaseCanvas.money < GameEntity.views[entity][11]) {
            leftKeyObj = null;
         }

         leftKey = (char[])leftKeyObj;
         break;
      }
      case -7:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         // (320 - height) >> 1 centres the image vertically, because subtraction binds tighter
         // than the shift. Example: a 200 px image is drawn at y 60.
         g.drawImage(this.licensorImage, 120 - (this.licensorImage.getWidth() >> 1), 320 - this.licensorImage.getHeight() >> 1, 20);
         if(this.showInfo) {
            // The text block is bottom-aligned using plain line height. Example: 3 lines at height
            // 12 give textY 320 - 36 = 284.
            int textY = 320 - this.getFont().getLineHeight() * menu.getCells()[0].length;
            drawLines(g, this.getFont(), menu.getCells()[0], 0, textY, 240, this.getFirstVisibleLine(), this.getVisibleLineCount(), true);
         }

         leftKey = (char[])super.leftSoftKey;
         rightKey = super.rightSoftKey;
         break;
      case -6:
         this.drawSplash(g, 0);
         if(this.showInfo) {
            int textY = 320 - this.getFont().getLineHeight() * menu.getCells()[0].length;
            drawLines(g, this.getFont(), menu.getCells()[0], 0, textY, 240, this.getFirstVisibleLine(), this.getVisibleLineCount(), true);
         }

         leftKey = (char[])super.leftSoftKey;
         rightKey = super.rightSoftKey;
         break;
      // Unknown kinds paint nothing more and skip the soft-key footer.
      default:
         return;
      }

      this.drawFooter(g, leftKey, (char[])rightKey);
   }

   /**
    * Places targetScore for targetName in the descending table and returns its 1-based position,
    * or -1 when nothing changes. Example: names A,B,C,D with scores 500,300,200,100, adding C with
    * 400: C is removed, the call repeats, and C is inserted at index 1, giving A,C,B,D and
    * 500,400,300,100, and 2 is returned. A null name fails in String.valueOf, so recordScore
    * substitutes "DEFAULT".
    */
   public final int findOrInsertScore(char[] targetName, int targetScore) {
      int nameIndex = -1;
      boolean retry = false;
      int resultIndex = -1;

      // Only the first stored copy of the name is remembered. Null slots are skipped.
      for(int p = 0; p < this.names.length; ++p) {
         if(this.names[p] != null && String.valueOf(this.names[p]).equals(String.valueOf(targetName)) && nameIndex == -1) {
            nameIndex = p;
         }
      }

      // Stops at the first slot whose score is strictly lower, so a tie is placed below the
      // existing entry. A score of 0 in a reset table places nothing.
      for(int p = 0; p < this.scores.length; ++p) {
         if(targetScore > this.scores[p]) {
            // The name already holds exactly this slot, so only its score is raised.
            if(nameIndex == p) {
               this.scores[p] = targetScore;
               resultIndex = p + 1;
               break;
            }

            // For a new name, the entries from p onward shift down one place and the last entry
            // falls off the end.
            if(nameIndex == -1) {
               resultIndex = p + 1;
               System.arraycopy(this.names, p, this.names, p + 1, this.names.length - p - 1);
               System.arraycopy(this.scores, p, this.scores, p + 1, this.scores.length - p - 1);
               this.names[p] = targetName;
               this.scores[p] = targetScore;
               break;
            }

            // the name is listed further down: remove its entries and insert again
            if(nameIndex > p) {
               // Removes every entry of the name. --j rechecks the slot that moved into j. The
               // last name becomes null, but the last score keeps its old value, and countScores
               // stops at that null anyway.
               for(int j = 0; j < this.names.length; ++j) {
                  if(this.names[j] != null && String.valueOf(targetName).equals(String.valueOf(this.names[j]))) {
                     System.arraycopy(this.names, j + 1, this.names, j, this.names.length - j - 1);
                     System.arraycopy(this.scores, j + 1, this.scores, j, this.scores.length - j - 1);
                     this.names[this.names.length - 1] = null;
                     --j;
                  }
               }

               // The repeated call finds the name gone and takes the insert branch.
               retry = true;
               break;
            }
         }
      }

      // When the name sits above the first lower score, or no score is lower, the result stays -1.
      if(retry) {
         return this.findOrInsertScore(targetName, targetScore);
      } else {
         return resultIndex;
      }
   }

   /**
    * Tiles a bordered box from smallFont frames. Frame 2 is drawn at the top-left, 0 at the
    * top-right, 1 along the top, 4, 6 and 5 along the bottom, 3 and 7 down the sides, and 8 as
    * fill. With body set, the screen is first filled with colour 0 and the box is inset 15 px on
    * every side.
    */
   public static final void drawFrame(Graphics g, int x, int y, int width, int height, boolean body) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(body) {
         height -= 30;
         g.setColor(0);
         y += 15;
         width -= 30;
         x += 15;
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         smallFont.setFrame(2);
      }

      // Without body, one tile column fewer is counted, which narrows the fill.
      int heightState = 0;
      if(!body) {
         heightState = 1;
      }

      smallFont.setFrame(2);
      int titleHeight = smallFont.getFrameHeight();
      smallFont.setFrame(8);
      // Middle rows are counted from frame 8's height below the top row, whose height is frame
      // 2's. Any remainder is left to the bottom row, which is drawn flush with the box bottom.
      int count = (height - titleHeight) / smallFont.getFrameHeight();

      int hPos;
      int vPos;
      int row;
      for(vPos = 0; vPos < count; ++vPos) {
         // Fill tiles skip the first and last column, where the side frames are drawn. Example:
         // width 210 with 10 px tiles gives 21 columns, filled from 1 to 19.
         for(row = 0; row < width / smallFont.getFrameWidth() - heightState; ++row) {
            if(row != 0 && row != width / smallFont.getFrameWidth() - heightState - 1) {
               smallFont.setFrame(8);
               hPos = row * smallFont.getFrameWidth();
               smallFont.draw(x + hPos, y + titleHeight + vPos * smallFont.getFrameHeight(), g, true);
            }

            smallFont.setFrame(3);
            smallFont.draw(x, y + titleHeight + vPos * smallFont.getFrameHeight(), g, true);
            smallFont.setFrame(7);
            smallFont.draw(x + width - smallFont.getFrameWidth(), y + titleHeight + vPos * smallFont.getFrameHeight(), g, true);
            smallFont.setFrame(8);
         }
      }

      smallFont.setFrame(2);
      smallFont.draw(x, y, g, true);
      int hPos1 = smallFont.getFrameWidth();
      smallFont.setFrame(0);
      smallFont.draw(x + width - smallFont.getFrameWidth(), y, g, true);
      int hPos2 = smallFont.getFrameWidth();
      smallFont.setFrame(1);

      // The +1 adds a last edge tile that covers the remainder when the span is not a multiple of
      // the tile width. Example: span 190 with 10 px tiles draws 20 tiles.
      for(row = 0; row < (width - hPos1 - hPos2) / smallFont.getFrameWidth() + 1; ++row) {
         hPos = row * smallFont.getFrameWidth();
         vPos = 0;
         smallFont.draw(x + hPos1 + hPos, y + vPos, g, true);
      }

      smallFont.setFrame(4);
      smallFont.draw(x, y + height - smallFont.getFrameHeight(), g, true);
      hPos1 = smallFont.getFrameWidth();
      smallFont.setFrame(6);
      smallFont.draw(x + width - smallFont.getFrameWidth(), y + height - smallFont.getFrameHeight(), g, true);
      hPos2 = smallFont.getFrameWidth();
      row = 0;
      smallFont.setFrame(5);

      for(row = 0; row < (width - hPos1 - hPos2) / smallFont.getFrameWidth() + 1; ++row) {
         hPos = row * smallFont.getFrameWidth();
         vPos = height - smallFont.getFrameHeight();
         smallFont.draw(x + hPos1 + hPos, y + vPos, g, true);
      }

      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * States 0 and 1, with no selection or input lock, get a plain cleared screen. State 5 gets the
    * subclass background over a cleared screen. Every other case gets the full-screen tiled frame
    * from drawFrame.
    */
   public final void drawBackground(Graphics g) {
      if(!selecting && !inputLocked && (super.menuState == 1 || super.menuState == 0)) {
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
      } else if(super.menuState == 5) {
         g.setColor(0);
         g.setClip(0, 0, 240, 320);
         g.fillRect(0, 0, 240, 320);
         if(this.getBackground() != null) {
            g.drawImage(this.getBackground(), 120 - (this.getBackground().getWidth() >> 1), 0, 20);
            g.setClip(0, 0, 240, 320);
         }
      } else {
         drawFrame(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, true);
      }

   }

   /**
    * Acquires the shared views only while they are still null, so repeated calls reuse them.
    * Argument 2 loads the licensor image and starts the 10-step countdown for screen 1. Any other
    * argument loads text table 1 and, if missing, the logo. Always returns true and clears
    * currentLevel to -1.
    */
   public final boolean init(int i) {
      if(smallFont == null) {
         smallFont = UiView.acquireView(2);
         GameScreen.syncPurchaseState();
      }

      if(cursorSprite == null) {
         cursorSprite = UiView.acquireView(8);
         GameScreen.syncPurchaseState();
      }

      if(i != 2) {
         this.labels = this.loadTextTable(1);
         if(this.getLogo() == null) {
            this.setLogo(UiView.loadImage("/splash.png"));
            GameScreen.syncPurchaseState();
         }
      } else {
         this.licensorImage = UiView.loadImage("/licensor.png");
         GameScreen.syncPurchaseState();
         this.countdown = 10;
      }

      BaseCanvas.currentLevel = -1;
      return true;
   }

   /**
    * Builds a score row: rank, text 81, the name cut to 6 characters with text 11 appended when
    * cut, text 80, and the score, separated by spaces. Example: rank 3, "ABCDEFGH" and 1200 give
    * "3", text 81, " ABCDEF", text 11, " ", text 80, " 1200". An empty name adds nothing between
    * the spaces.
    */
   private char[] formatScoreLine(int rank, char[] name, int score) {
      StringBuffer lineBuffer = new StringBuffer();
      lineBuffer.append(rank);
      lineBuffer.append(this.getText(81, this.labels, 1));
      lineBuffer.append(" ");
      StringBuffer truncatedName = new StringBuffer();
      if(name.length > 6) {
         truncatedName.append(name, 0, 6);
         truncatedName.append(this.getText(11, this.getCommonTexts(), 0));
      } else if(name.length > 0) {
         truncatedName.append(name, 0, name.length);
      }

      lineBuffer.append(truncatedName.toString().toCharArray());
      lineBuffer.append(" ");
      lineBuffer.append(this.getText(80, this.labels, 1));
      lineBuffer.append(" ");
      lineBuffer.append(score);
      return lineBuffer.toString().toCharArray();
   }

   /**
    * Draws up to maxLines lines starting at line firstLine, at a pitch of line height
    * plus 3, and returns the y just below the last line drawn. With centered set, each line is centred
    * in the width. Example: width 200 and a line 80 px wide give lineX = x + 60.
    */
   public static int drawLines(Graphics g, UiView font, char[][] lines, int x, int y, int width, int firstLine, int maxLines, boolean centered) {
      int lineX = x;
      int lineY = y;
      int linesAdded = 0;
      int lineCount = lines.length;

      // An empty array, or a firstLine past its end, draws nothing and returns y.
      for(int i = firstLine; i < lineCount && linesAdded < maxLines; ++i) {
         if(centered) {
            lineX = x + (width - font.stringWidth(lines[i], 0, lines[i].length) >> 1);
         }

         font.drawChars(g, lines[i], 0, lines[i].length, lineX, lineY, 20);
         ++linesAdded;
         lineY += font.getLineHeight() + 3;
      }

      return lineY;
   }

   /**
    * Wrap width follows where drawScreen puts the text. Titles use the header font with a 15 px
    * margin each side. Icon states 52 and 7 (or menu 7) use the space right of centerX / 2 minus 20
    * px. States 49 and 45 use 140 px. Full-width menus -7 and -6 use 240 px, and the rest 180 px.
    */
   public final char[][] wrapText(char[] text, char[][] values, int kind, int id, boolean title) {
      int indent;
      int titleWidth;
      if(title) {
         indent = this.getHeaderFont().stringWidth("".toCharArray(), 0, "".length());
         titleWidth = GameScreen.screenWidth - 30 - indent;
         return BaseCanvas.wrapLines(this.getHeaderFont(), text, titleWidth, values);
      } else if(id != 7 && super.menuState != 52) {
         if(super.menuState != 49 && super.menuState != 45) {
            switch(kind) {
            case -11:
            case -10:
            case -8:
            case -3:
               return BaseCanvas.wrapLines(this.getFont(), text, 180, values);
            case -7:
            case -6:
               return BaseCanvas.wrapLines(this.getFont(), text, 240, values);
            default:
               return BaseCanvas.wrapLines(this.getFont(), text, 180, values);
            }
         } else {
            return BaseCanvas.wrapLines(this.getFont(), text, 140, values);
         }
      } else {
         // Example: centerX 120 gives a wrap width of 240 - 60 - 15 - 5 = 160.
         return BaseCanvas.wrapLines(this.getFont(), text, 240 - (GameScreen.centerX >> 1) - 15 - 5, values);
      }
   }

   /**
    * Online, the score is only kept in pendingScore for later submission from screen 59. Offline,
    * it is ignored in level-select mode. Otherwise a null or empty name becomes "DEFAULT", the
    * score is placed, and high scores are saved only when the entry made the table.
    */
   public final void recordScore(char[] name, int score) {
      if(this.isOnline()) {
         this.pendingScore = score;
      } else {
         if(!BaseCanvas.levelSelectMode) {
            if(name == null || name.length == 0) {
               name = "DEFAULT".toCharArray();
            }

            this.rankIndex = this.findOrInsertScore(name, score);
            this.pendingScore = score;
            if(this.rankIndex != -1) {
               this.saveHighScores(-1);
            }
         }

      }
   }

   /**
    * Only for the carriers "CNG", "SPR" and "NXT": name screen 25 switches to password screen 26
    * and back. Any other state or carrier leaves the screen unchanged.
    */
   private void switchInputField() {
      if(super.carrier.equals("CNG") || super.carrier.equals("SPR") || super.carrier.equals("NXT")) {
         if(super.menuState == 25) {
            this.showMenu(26);
         } else {
            if(super.menuState != 26) {
               return;
            }

            this.showMenu(25);
         }
      }

   }

   /**
    * Counts names up to the first null, stopping at 10, which gives the number of rows
    * buildHighScoreMenu adds.
    */
   public final int countScores() {
      int count;
      for(count = 0; count < 10 && this.names[count] != null; ++count) {
         ;
      }

      return count;
   }

   /**
    * Empties every entry and clears pendingScore and rankIndex to 0, so no row is highlighted
    * afterwards.
    */
   public final void resetScores() {
      for(int i = 0; i < this.names.length; ++i) {
         this.names[i] = null;
         this.scores[i] = 0;
      }

      this.pendingScore = 0;
      this.rankIndex = 0;
   }

   /**
    * Builds a kind -8 list with one row per stored entry. Each row's value is its 1-based rank,
    * which lets drawScreen match it against rankIndex.
    */
   public final UiView buildHighScoreMenu(int menu, Object leftCommand, int leftTarget, Object rightCommand, int rightTarget) {
      this.beginMenu(menu, -8, this.getText(74, this.labels, 1), leftTarget, rightTarget, leftCommand, rightCommand);
      int named = this.countScores();

      for(int i = 0; i < named; ++i) {
         this.addMenuItem(menu, i + 1, this.formatScoreLine(i + 1, this.names[i], this.scores[i]), null, -1);
      }

      return this.finishMenu();
   }

   /**
    * Builds a kind -11 single-text screen with the accept and decline commands. buildScreenFor
    * passes selectedLevel + 192 as the text id.
    */
   public final UiView buildPurchaseMenu(int menu, int orderId, int initialIndex) {
      this.beginMenu(menu, -11, null, -2, initialIndex, this.getAcceptCommand(), this.getDeclineCommand());
      this.addMenuItem(menu, 0, this.getText(orderId, this.getMenuTexts(), 2), null, -1);
      return this.finishMenu();
   }

   /**
    * Shared builder for single-text screens. The text comes from the given table and is filled
    * with values, and only a Back command leads to backTarget.
    */
   public final UiView buildCustomMenu(int menu, int kind, char[][] table, int tableNumber, int textId, char[][] values, int backTarget) {
      this.beginMenu(menu, kind, null, -2, backTarget, null, this.getBackCommand());
      this.addMenuItem(menu, 0, this.getText(textId, table, tableNumber), values, -1);
      return this.finishMenu();
   }

   /**
    * values has two slots, but only the first is filled with getInfoText.
    */
   public final UiView buildTitledMenu(int menu, int textId, int backTarget) {
      char[][] values = new char[2][];
      values[0] = (char[])this.getInfoText();
      return this.buildCustomMenu(menu, -10, this.getMenuTexts(), 2, textId, values, backTarget);
   }

   /**
    * Drops the text table, the licensor image and the logo, then releases the inherited resources.
    * Screens that read labels need init again before they are built.
    */
   public final void clearAssets() {
      this.labels = null;
      this.licensorImage = null;
      this.setLogo(null);
      this.releaseResources();
   }

   /**
    * Shows the current state again so that its menu is rebuilt from current data.
    */
   public final void rebuildMenu() {
      this.showMenu(super.menuState);
   }

   /**
    * Shows the wait screen (22). subState selects which result callback handleTimeout calls on
    * abort, and returnState is the screen that its continue key leads to.
    */
   public final void setReturnState(int subState, int returnState) {
      this.subState = subState;
      this.returnState = returnState;
      this.showMenu(22);
   }

   /**
    * Reacts to a choice in the menu whose state id is command. value is the chosen item's value,
    * which is compared with the second argument the items were added with in buildScreenFor.
    */
   public final void handleCommand(UiView menu, int command) {
      int value = menu.getCurrentValue();
      switch(command) {
      case 0:
         // Language slots only exist when hasSlots is true. Otherwise the choice falls through and
         // nothing happens.
         if(BaseCanvas.hasSlots()) {
            this.setLanguage(value);
            this.saveSettings(-1);
            this.replaceState(12);
            return;
         }
         break;
      case 1:
         this.handleListAction(menu, command, this.getYesCommand());
         return;
      case 3:
         this.showMenu(5);
         return;
      case 5:
         // Main menu. Value 0 continues: currentLevel is raised to at least progress[1] and the
         // level list is shown. Value 1 opens the level list in level-select mode. Value 2 starts
         // a new game. Other values end at the break.
         if(value != 0) {
            if(value == 2) {
               if(this.isOnline() && !super.playOffline) {
                  // A new game with an existing player name and not everything unlocked first asks
                  // for confirmation on screen 19.
                  if(!GameScreen.allUnlocked() && this.getPlayerName().length != 0) {
                     this.showMenu(19);
                     return;
                  }

                  // Online new games skip name entry: the nickname becomes the player name, and
                  // the game starts at level 0 through state 10.
                  BaseCanvas.levelSelectMode = false;
                  this.setPlayerName(this.getNickname(false));
                  BaseCanvas.resetGame();
                  BaseCanvas.selectedLevel = 0;
                  BaseCanvas.currentLevel = 0;
                  this.replaceState(10);
                  return;
               }

               BaseCanvas.levelSelectMode = false;
               if(!GameScreen.allUnlocked() && this.getPlayerName().length != 0) {
                  this.showMenu(19);
                  return;
               }

               // Offline new games go to name entry screen 20.
               this.showMenu(20);
               return;
            }

            if(value == 1) {
               BaseCanvas.levelSelectMode = true;
               this.showMenu(7);
               return;
            }
            break;
         }

         BaseCanvas.levelSelectMode = false;
         if(BaseCanvas.currentLevel < BaseCanvas.progress[1]) {
            BaseCanvas.currentLevel = BaseCanvas.progress[1];
         }

         this.showMenu(7);
         return;
      case 6: {
         // Settings. Value 0 opens the language list only when slots exist. Value 1 toggles sound,
         // value 2 toggles vibration, and value 3 opens confirmation 62.
         if(BaseCanvas.hasSlots() && value == 0) {
            this.showMenu(18);
            return;
         }

         if(value != 1) {
            if(value == 2) {
               this.setVibration(!super.vibrationOn);
               if(super.vibrationOn) {
                  // The vibration test is skipped quietly when vibrate throws
                  // IllegalStateException.
                  try {
                     BaseCanvas.vibrate(700);
                  } catch (IllegalStateException e) {
                     ;
                  }
               }

               this.saveSettings(-1);
               // The index is saved because showMenu(6) rebuilds the menu with the changed on/off
               // text, so the cursor has to be put back on the same row.
               int vibrationIndex = super.currentMenu.getCurrentIndex();
               this.showMenu(6);
               super.currentMenu.setCurrentIndex(vibrationIndex);
               return;
            }

            if(value == 3) {
               this.showMenu(62);
               return;
            }
            break;
         }

         this.setSound(!super.soundOn);
         this.saveSettings(-1);
         if(super.soundOn) {
            this.playSound(0, 0);
         }

         int soundIndex = super.currentMenu.getCurrentIndex();
         this.showMenu(6);
         super.currentMenu.setCurrentIndex(soundIndex);
         return;
      }
      case 7:
      case 52:
         // Remembers the chosen level and shows purchase screen 8. The selecting flag changes the
         // background and padding while that screen is up.
         selecting = true;
         BaseCanvas.selectedLevel = value - 0;
         this.showMenu(8);
         return;
      case 8:
         selecting = false;
         BaseCanvas.currentLevel = -1;
         this.replaceState(10);
         return;
      case 11:
      case 14:
      case 15:
      case 16:
         // Text screens scroll one step per press. Only at the bottom does the press move on to
         // the right soft key's target.
         if(this.isScrolledToBottom()) {
            this.showMenu(menu.getTarget(super.rightSoftKey));
            return;
         }

         this.scrollDown();
         return;
      case 12:
         if(!this.isScrolledToBottom()) {
            this.scrollDown();
            return;
         }

         // At the end of the offline score table the pending score is cleared before returning to
         // the main menu.
         this.pendingScore = -1;
         this.showMenu(5);
         return;
      case 17:
         // Settings and scores are saved before the application is destroyed.
         this.saveSettings(-1);
         this.saveHighScores(-1);
         AppHost.getInstance().destroyApp(true);
         return;
      case 18:
         // The language is stored before state 11 is entered, then saved.
         if(BaseCanvas.hasSlots()) {
            this.setLanguage(value);
            this.replaceState(11);
            this.saveSettings(-1);
         }
         break;
      case 19:
         BaseCanvas.levelSelectMode = false;
         if(this.isOnline() && !super.playOffline) {
            BaseCanvas.resetGame();
            this.setPlayerName(this.getNickname(false));
            BaseCanvas.selectedLevel = 0;
            BaseCanvas.currentLevel = 0;
            this.replaceState(10);
            return;
         }

         this.showMenu(20);
         return;
      case 21:
         // Online with a nickname goes to screen 23. Without one, the wait screen is shown and a
         // login is started, and a timeout reports to onLoginResult through subState 23. Offline
         // goes to screen 4.
         if(this.isOnline()) {
            if(this.getNickname(false) != null && this.getNickname(false).length != 0) {
               this.showMenu(23);
               return;
            }

            this.setReturnState(23, 28);
            super.netClient.login(super.netListener);
            return;
         }

         this.showMenu(4);
         return;
      case 62:
         // Runs the subclass's pending action first, then shows result screen 63.
         this.runPending();
         this.showMenu(63);
         return;
      case 63:
         this.showMenu(6);
         return;
      default:
         // The network states are only reachable while online. Offline they do nothing.
         if(this.isOnline()) {
            switch(command) {
            case 23:
               // Value 0 plays online and value 1 plays offline, and both continue to screen 4.
               if(value != 0) {
                  if(value == 1) {
                     super.playOffline = true;
                     this.showMenu(4);
                     return;
                  }
                  break;
               }

               super.playOffline = false;
               this.showMenu(4);
               return;
            case 24:
               if(value != 0) {
                  this.showMenu(4);
                  super.playOffline = true;
                  return;
               }

               this.showMenu(25);
               return;
            case 25:
               // An empty name does nothing. Other carriers register with the name alone. "CNG",
               // "SPR" and "NXT" go on to ask for a password on screen 26.
               if(super.nameInput.length > 0) {
                  if(!super.carrier.equals("CNG") && !super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
                     super.netClient.register(new String(super.nameInput), null, super.netListener);
                     this.setReturnState(25, 25);
                     return;
                  }

                  this.showMenu(26);
                  return;
               }
               break;
            case 26:
               // Registers with both name and password, then waits. A timeout reports through
               // subState 26.
               if(super.passwordInput.length > 0) {
                  super.netClient.register(new String(super.nameInput), new String(super.passwordInput), super.netListener);
                  this.setReturnState(26, 26);
                  return;
               }
               break;
            case 27:
            case 28:
            case 29:
               // Server message screens scroll first and then continue to screen 4.
               if(!this.isScrolledToBottom()) {
                  this.scrollDown();
                  return;
               }

               this.showMenu(4);
               return;
            case 30:
               this.abortPendingRequest();
               // Ratings are sent as 10 minus the row value. Example: row 3 sends 7. The row value
               // is kept so screen 31 can show the matching text.
               this.savedIndex = value;
               super.netClient.sendRating(10 - value, null, super.netListener);
               this.setReturnState(30, 30);
               return;
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
               this.showMenu(35);
               return;
            case 34:
               if(!this.isScrolledToBottom()) {
                  this.scrollDown();
                  return;
               }

               this.showMenu(menu.getTarget(this.getBackCommand()));
               return;
            case 35:
               // Online menu. Value 1 opens ratings. Value 0 fetches scores into screen 34, and a
               // wait timeout there has no callback because handleTimeout has no case 34. Value 3
               // requests the carrier service for "SPR", "CNG" or "NXT". Value 2 opens a URL for
               // "SPR" and "NXT".
               if(value == 1) {
                  this.showMenu(30);
                  return;
               }

               if(value == 0) {
                  this.abortPendingRequest();
                  super.netClient.fetchScores("", 0, super.netListener);
                  this.setReturnState(34, 35);
                  return;
               }

               if((super.carrier.equals("SPR") || super.carrier.equals("CNG") || super.carrier.equals("NXT")) && value == 3) {
                  this.abortPendingRequest();
                  super.netClient.requestService(super.netListener);
                  this.setReturnState(3, 35);
                  return;
               }

               if((super.carrier.equals("SPR") || super.carrier.equals("NXT")) && value == 2) {
                  StringBuffer buffer = new StringBuffer();
                  // The URL is the two application properties joined with nothing between them.
                  buffer.append(AppHost.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                  buffer.append(AppHost.getInstance().getAppProperty("PCS-Game-Main"));
                  BaseCanvas.openUrl(buffer.toString());
                  return;
               }
               break;
            case 59:
               // The wait screen is shown before the score is submitted, and its continue key
               // leads to screen 52.
               this.setReturnState(59, 52);
               this.submitScore(this.pendingScore);
               return;
            case 60:
            case 61:
               if(!this.isScrolledToBottom()) {
                  this.scrollDown();
                  return;
               }

               // After the result text, the transaction is reset. A game with everything unlocked
               // returns to state 3, and any other game goes to the level list 52.
               this.resetTransaction();
               if(GameScreen.allUnlocked()) {
                  this.replaceState(3);
                  return;
               }

               this.showMenu(52);
               return;
            default:
               break;
            }
         }
         break;
      }

   }

   /**
    * Handles soft-key commands for the menu with state id action. value is the command object,
    * compared by identity with the objects the getters return.
    */
   public final void handleListAction(UiView menu, int action, Object value) {
      switch(action) {
      case 1:
         // Yes turns sound on and No turns it off. Any other command leaves sound as it was but
         // still continues.
         if(value != this.getYesCommand()) {
            if(value == this.getNoCommand()) {
               this.setSound(false);
            }
         } else {
            this.setSound(true);
         }

         // Scores are saved first. Because of the short-circuit, a failed score save skips the
         // settings save. Either failure shows screen 21.
         if(this.saveHighScores(-1) && this.saveSettings(-1)) {
            if(!this.isOnline()) {
               this.showMenu(4);
               return;
            }

            if(this.getNickname(false) != null && this.getNickname(false).length != 0) {
               this.showMenu(23);
               return;
            }

            this.setReturnState(23, 28);
            super.netClient.login(super.netListener);
            return;
         }

         this.showMenu(21);
         return;
      case 9:
         this.showMenu(6);
         return;
      case 10:
         // Confirming saves everything and opens the catalog URL property before returning to the
         // main menu. Cancel does nothing here.
         if(value == this.getConfirmCommand()) {
            this.saveSettings(-1);
            this.saveHighScores(-1);
            BaseCanvas.openUrl(AppHost.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
            this.showMenu(5);
         }
         return;
      case 17:
         if(value == this.getConfirmCommand()) {
            this.saveSettings(-1);
            this.saveHighScores(-1);
            AppHost.getInstance().destroyApp(true);
         }
         return;
      case 19:
         if(value == this.getConfirmCommand()) {
            if(this.isOnline() && !super.playOffline) {
               BaseCanvas.resetGame();
               this.setPlayerName(this.getNickname(false));
               BaseCanvas.selectedLevel = 0;
               BaseCanvas.currentLevel = 0;
               this.replaceState(10);
               return;
            }

            this.showMenu(20);
            return;
         }

         if(value == this.getCancelCommand()) {
            this.showMenu(5);
         }
         return;
      case 20:
         if(value == this.getSelectCommand()) {
            // An empty name keeps the screen. A typed name becomes the player name and starts a
            // fresh game at level 0.
            if(super.nameInput.length > 0) {
               this.setPlayerName(super.nameInput);
               BaseCanvas.levelSelectMode = false;
               BaseCanvas.resetGame();
               this.saveHighScores(-1);
               BaseCanvas.selectedLevel = 0;
               BaseCanvas.currentLevel = 0;
               this.replaceState(10);
            }
            return;
         }

         if(value != this.getDeleteCommand()) {
            if(value == this.getBackCommand()) {
               this.showMenu(5);
            }
            return;
         }

         // The right key is Delete only while the name is non-empty. On an empty name it is Back.
         this.deleteChar();
         return;
      case 62:
         if(value == this.getConfirmCommand()) {
            this.runPending();
            this.showMenu(63);
            return;
         }

         this.showMenu(6);
         return;
      case 63:
         if(value == this.getConfirmCommand()) {
            this.showMenu(6);
         }
         return;
      default:
         if(!this.isOnline()) {
            return;
         }

         switch(action) {
         case 22:
            if(value == this.getContinueCommand()) {
               // Continue abandons the request. Returning to screen 52 also resets the
               // transaction.
               this.cancelRequest();
               if(this.returnState == 52) {
                  this.resetTransaction();
               }

               this.showMenu(this.returnState);
            }
            return;
         case 23: {
            // Reads the highlighted item rather than the command. Values other than 0 and 1 keep
            // the screen.
            int choice = menu.getCurrentValue();
            boolean offline;
            if(choice != 0) {
               if(choice != 1) {
                  return;
               }

               offline = true;
            } else {
               offline = false;
            }

            super.playOffline = offline;
            this.showMenu(4);
            return;
         }
         case 24:
            if(value == this.getSelectCommand()) {
               int next;
               if(menu.getCurrentValue() == 0) {
                  next = 25;
               } else {
                  super.playOffline = true;
                  next = 4;
               }

               this.showMenu(next);
            }
            return;
         case 25:
            if(value == this.getSelectCommand()) {
               if(!super.carrier.equals("CNG") && !super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
                  super.netClient.register(new String(super.nameInput), null, super.netListener);
                  this.setReturnState(25, 25);
                  return;
               }

               this.showMenu(26);
               return;
            }

            if(value != this.getDeleteCommand()) {
               if(value == this.getBackCommand()) {
                  this.showMenu(24);
               }
               return;
            }

            this.deleteChar();
            return;
         case 26:
            if(value == this.getSelectCommand()) {
               super.netClient.register(new String(super.nameInput), new String(super.passwordInput), super.netListener);
               this.setReturnState(26, 26);
               return;
            }

            if(value == this.getDeleteCommand()) {
               this.deletePasswordChar();
               return;
            }

            if(value == this.getBackCommand()) {
               this.showMenu(25);
            }
            return;
         case 30:
            if(value == this.getSelectCommand()) {
               // Example: row 0 sends rating 10 and row 9 sends 1. Any command other than Select
               // returns to the online menu.
               int rating = 10 - menu.getCurrentValue();
               this.abortPendingRequest();
               super.netClient.sendRating(rating, null, super.netListener);
               this.setReturnState(30, 30);
               return;
            }

            this.showMenu(35);
            return;
         case 59:
            // Declining skips submission. Unless everything is unlocked, it returns to the level
            // list 52. Otherwise it clears any request state and scroll before entering state 3.
            if(value != this.getConfirmCommand()) {
               this.resetTransaction();
               if(!GameScreen.allUnlocked()) {
                  this.showMenu(52);
                  return;
               }

               if(Settings.requestState != 0) {
                  Settings.requestState = 0;
               }

               this.resetScroll();
               this.resetTransaction();
               this.replaceState(3);
               return;
            }

            this.setReturnState(59, 52);
            this.submitScore(this.pendingScore);
            return;
         default:
            return;
         }
      }
   }

   /**
    * Screens 3 and 4 are rebuilt on every tick. Screen 1 counts the countdown down, rebuilding the
    * countdown text while it stays at 0 or above. When it passes below 0 it continues as if the
    * sound prompt were answered, but without saving scores.
    */
   public final void onMenuTimer(int screen) {
      if(screen != 4 && screen != 3) {
         if(screen == 1) {
            --this.countdown;
            if(this.countdown > -1) {
               this.buildScreenFor(screen);
               return;
            }

            // Only settings are saved here. A failure shows screen 21, whose next key restarts the
            // online or offline entry through handleCommand 21.
            if(!this.saveSettings(-1)) {
               this.showMenu(21);
               return;
            }

            if(!this.isOnline()) {
               this.showMenu(4);
               return;
            }

            if(this.getNickname(false) != null && this.getNickname(false).length != 0) {
               this.showMenu(23);
               return;
            }

            this.setReturnState(23, 28);
            super.netClient.login(super.netListener);
         }
      } else {
         this.buildScreenFor(screen);
      }
   }

   /**
    * Handles the timeout of state pState. Splash 3 leads to the main menu, licensor screen 4 leads
    * to state 2, and wait screen 22 cancels the request and reports failure (-1) to the callback
    * chosen by subState. subState 34 and unknown values only cancel.
    */
   public final void handleTimeout(int pState) {
      switch(pState) {
      case 3:
         this.showMenu(5);
         return;
      case 4:
         this.replaceState(2);
         return;
      default:
         if(this.isOnline()) {
            switch(pState) {
            case 22:
               this.cancelRequest();
               switch(this.subState) {
               case 0:
                  this.onStartResult(-1);
                  return;
               case 3:
                  this.onServiceResult(-1);
                  break;
               case 23:
                  this.onLoginResult(-1, -1);
                  return;
               case 25:
               case 26:
                  this.onRegisterResult(-1, null, -1);
                  return;
               case 30:
                  this.onRatingResult(-1);
                  return;
               case 59:
                  this.onScoreResult(-1);
                  return;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
         return;
      }
   }

   /**
    * Builds the help menu (13 or 44) and its sub-screens. Cases 14 and 16 only choose a text id
    * and values, then fall through to the shared buildCustomMenu call at the end. Unknown states
    * return null.
    */
   public final UiView buildMenuFor(int pState, int backTarget) {
      int textId;
      char[][] values;
      char[][] texts;
      switch(pState) {
      case 13:
      case 44: {
         char[][] cs = null;
         this.beginMenu(pState, -2, this.getText(8, this.getCommonTexts(), 0), -2, backTarget, this.getSelectCommand(), this.getBackCommand());
         // Items with values 0, 1 and 8 lead to screens 14, 15 and 16, and value 2 returns to
         // backTarget.
         this.addMenuItem(pState, 0, this.getText(10, this.getCommonTexts(), 0), cs, 14);
         this.addMenuItem(pState, 1, this.getText(9, this.getCommonTexts(), 0), cs, 15);
         this.addMenuItem(pState, 8, this.getText(39, this.getCommonTexts(), 0), cs, 16);
         this.addMenuItem(pState, 2, this.getText(15, this.getCommonTexts(), 0), cs, backTarget);
         return this.finishMenu();
      }
      case 14:
         textId = 83;
         values = null;
         texts = this.getMenuTexts();
         break;
      case 15:
         return this.buildTitledMenu(pState, 84, backTarget);
      case 16:
         values = new char[3][];
         textId = 85;
         pState = 16;
         values[0] = this.getHeaderText().toCharArray();
         values[1] = this.getSubtitle().toCharArray();
         values[2] = this.getFooterText().toCharArray();
         texts = this.getMenuTexts();
         break;
      case 41:
         // The text id is currentLevel + 192, the same offset buildPurchaseMenu receives for
         // selectedLevel.
         return this.buildTitledMenu(pState, BaseCanvas.currentLevel + 192, backTarget);
      case 54: {
         char[][] cs = new char[1][];
         this.beginMenu(pState, -8, this.getText(42, this.getCommonTexts(), 0), -2, backTarget, this.getNextCommand(), null);
         int total = BaseCanvas.levelStats[1];
         int done = BaseCanvas.levelStats[0];
         int max;
         // The denominator is the larger count, so the shown ratio never exceeds 1. Example: done
         // 12 with total 10 shows 12/12.
         if(done <= total) {
            max = total;
         } else {
            max = done;
         }

         cs[0] = new StringBuffer().append("").append(done).append("/").append(max).toString().toCharArray();
         this.addMenuItem(pState, 0, this.getText(43, this.getCommonTexts(), 0), cs, -1);
         cs[0] = new StringBuffer().append("").append(BaseCanvas.levelStats[2]).append("/").append(BaseCanvas.levelStats[3]).toString().toCharArray();
         this.addMenuItem(pState, 1, this.getText(209, this.getMenuTexts(), 2), cs, -1);
         cs[0] = new StringBuffer().append("").append(BaseCanvas.levelStats[4]).append("/").append(BaseCanvas.levelStats[5]).toString().toCharArray();
         this.addMenuItem(pState, 2, this.getText(210, this.getMenuTexts(), 2), cs, -1);
         cs[0] = new StringBuffer().append("$").append(BaseCanvas.levelStats[6]).toString().toCharArray();
         this.addMenuItem(pState, 3, this.getText(211, this.getMenuTexts(), 2), cs, -1);
         cs[0] = new StringBuffer().append("").append(BaseCanvas.levelStats[7]).append("/").append(BaseCanvas.levelStats[8]).toString().toCharArray();
         this.addMenuItem(pState, 5, this.getText(213, this.getMenuTexts(), 2), cs, -1);
         cs[0] = new StringBuffer().append("").append(BaseCanvas.itemsFound).append("/").append(UiView.itemsTotal).toString().toCharArray();
         this.addMenuItem(pState, 6, this.getText(214, this.getMenuTexts(), 2), cs, -1);
         cs[0] = new StringBuffer().append("").append(BaseCanvas.extrasFound).append("/").append(UiView.extrasTotal).toString().toCharArray();
         this.addMenuItem(pState, 7, this.getText(215, this.getMenuTexts(), 2), cs, -1);
         // When lookup holds a text id for this level, a blank row is added, followed by that
         // text.
         if(UiView.lookup[BaseCanvas.currentLevel + 40] >= 0) {
            this.addMenuItem(pState, 8, "".toCharArray(), null, -1);
            this.addMenuItem(pState, 9, this.getText(UiView.lookup[BaseCanvas.currentLevel + 40], this.getMenuTexts(), 2), null, -1);
         }

         return this.finishMenu();
      }
      case 56:
         this.beginMenu(pState, -3, null, -2, -1, this.getNextCommand(), null);
         this.addMenuItem(pState, 0, this.getText(52, this.getCommonTexts(), 0), null, 54);
         return this.finishMenu();
      case 57:
         this.beginMenu(pState, -10, null, -1, -1, this.getNextCommand(), this.getBackCommand());
         this.addMenuItem(pState, 0, this.getText(53, this.getCommonTexts(), 0), null, -1);
         return this.finishMenu();
      default:
         return null;
      }

      return this.buildCustomMenu(pState, -10, texts, 2, textId, values, backTarget);
   }

   /**
    * Builds the menu for state pState. Where a case cannot or does not apply, it returns the
    * current menu unchanged. Most cases fall to the final finishMenu, and the rest return their
    * own result, some after setting a tick interval, timeout or starting index.
    */
   public final UiView buildScreenFor(int pState) {
      UiView menu = super.currentMenu;
      switch(pState) {
      case 0:
         if(BaseCanvas.hasSlots()) {
            this.beginMenu(0, -2, null, -2, -3, this.getSelectCommand(), this.getBackCommand());

            for(int slot = 0; slot < BaseCanvas.getSlotCount(); ++slot) {
               this.addMenuItem(0, slot, this.getSlotName(slot), null, -1);
            }
            break;
         }

         return menu;
      case 1: {
         this.beginMenu(1, -3, null, -2, -1, this.getYesCommand(), this.getNoCommand());
         char[][] countdownText = new char[1][];
         // The countdown is the single substituted value. The 1000 tick makes onMenuTimer count it
         // down and rebuild this screen until it passes 0.
         countdownText[0] = Integer.toString(this.countdown).toCharArray();
         int textId;
         if(!super.soundOn) {
            // The prompt text follows the current sound state: 68 when off and 69 when on.
            textId = 68;
         } else {
            textId = 69;
         }

         this.addMenuItem(1, 0, this.getText(textId, this.labels, 1), countdownText, -1);
         UiView result = this.finishMenu();
         result.setTickInterval(1000);
         return result;
      }
      case 3: {
         this.beginMenu(3, -6, null, -3, -3, this.getNextCommand(), this.getBackCommand());
         char[] text;
         if(!this.showInfo) {
            text = "".toCharArray();
         } else {
            text = this.getText(65, this.labels, 1);
         }

         this.addMenuItem(3, 0, text, null, -1);
         UiView result = this.finishMenu();
         // handleTimeout maps state 3 to the main menu once the 10000 timeout runs out. The 600
         // tick lets onMenuTimer rebuild it.
         result.setTickInterval(600);
         result.setTimeout(10000);
         return result;
      }
      case 4: {
         this.beginMenu(4, -7, null, -3, -3, null, this.getBackCommand());
         char[] text;
         if(this.showInfo) {
            text = this.getText(65, this.labels, 1);
         } else {
            text = "".toCharArray();
         }

         this.addMenuItem(4, 0, text, null, 3);
         UiView result = this.finishMenu();
         result.setTickInterval(600);
         // The shorter 2000 timeout ends in replaceState(2) through handleTimeout.
         result.setTimeout(2000);
         return result;
      }
      case 5: {
         char[][] cs = null;
         this.beginMenu(5, -2, null, -2, 17, this.getSelectCommand(), this.getExitCommand());
         this.addMenuItem(5, 1, this.getText(66, this.labels, 1), cs, -1);
         // Value 0 appears only with a stored player name, when not everything is unlocked, and
         // outside demo mode.
         if(this.getPlayerName().length != 0 && !GameScreen.allUnlocked() && !GameScreen.demoMode) {
            this.addMenuItem(5, 0, this.getText(63, this.labels, 1), cs, -1);
         }

         if(!GameScreen.demoMode) {
            this.addMenuItem(5, 2, this.getText(64, this.labels, 1), cs, -1);
            if(this.isOnline() && !super.playOffline) {
               int textId;
               // The online item's text follows the carrier: 98 for "SPR" and "NXT", 97 for "CNG",
               // and 128 for any other.
               if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
                  if(super.carrier.equals("CNG")) {
                     textId = 97;
                  } else {
                     textId = 128;
                  }
               } else {
                  textId = 98;
               }

               this.addMenuItem(5, 35, this.getText(textId, this.getMenuTexts(), 2), cs, 35);
            }
         }

         this.checkSoundSupport();
         this.addMenuItem(5, 3, this.getText(67, this.labels, 1), cs, 6);
         if(!GameScreen.demoMode) {
            boolean hasCatalog;
            // The catalog item appears only when the application defines the catalog URL property.
            if(AppHost.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null) {
               hasCatalog = true;
            } else {
               hasCatalog = false;
            }

            if(hasCatalog) {
               this.addMenuItem(5, 4, this.getText(71, this.labels, 1), cs, 10);
            }

            if(!this.isOnline()) {
               this.addMenuItem(5, 7, this.getText(75, this.labels, 1), cs, 11);
            }
         }

         this.addMenuItem(5, 6, this.getText(22, this.getCommonTexts(), 0), cs, 13);
         this.addMenuItem(5, 9, this.getText(16, this.getCommonTexts(), 0), cs, 17);
         break;
      }
      case 6: {
         this.checkSoundSupport();
         this.beginMenu(6, -2, this.getText(61, this.labels, 1), -2, 5, this.getSelectCommand(), this.getBackCommand());
         // The language item needs checkSoundSupport to return true. The extra item with target 9
         // needs hasExtraMenu.
         if(this.checkSoundSupport()) {
            this.addMenuItem(6, 0, this.getText(76, this.labels, 1), null, -1);
         }

         if(BaseCanvas.hasExtraMenu()) {
            this.addMenuItem(6, 5, this.getText(-1, this.labels, 1), null, 9);
         }

         int soundText;
         if(super.soundOn) {
            soundText = 26;
         } else {
            soundText = 27;
         }

         char[][] cs = null;
         this.addMenuItem(6, 1, this.getText(soundText, this.getCommonTexts(), 0), cs, -1);
         int vibrationText;
         if(super.vibrationOn) {
            vibrationText = 28;
         } else {
            vibrationText = 29;
         }

         this.addMenuItem(6, 2, this.getText(vibrationText, this.getCommonTexts(), 0), cs, -1);
         this.addMenuItem(6, 3, this.getText(58, this.getCommonTexts(), 0), cs, -1);
         this.addMenuItem(6, 4, this.getText(15, this.getCommonTexts(), 0), cs, 5);
         break;
      }
      case 7:
      case 52: {
         selecting = false;
         int reached;
         // Outside level-select, reached is 11 once levelFlags[11] is set. Otherwise it comes from
         // progress[22], less one when that level's flag is still clear. Example: progress[22] 5
         // with levelFlags[5] clear gives 4. In level-select it is progress[12], clamped to 0.
         if(!BaseCanvas.levelSelectMode) {
            if(!BaseCanvas.levelFlags[11]) {
               if(BaseCanvas.progress[22] > 0) {
                  if(BaseCanvas.levelFlags[BaseCanvas.progress[22]]) {
                     reached = BaseCanvas.progress[22];
                  } else {
                     reached = BaseCanvas.progress[22] - 1;
                  }
               } else {
                  reached = 0;
               }
            } else {
               reached = 11;
            }
         } else {
            reached = BaseCanvas.progress[12];
            if(reached < 0) {
               reached = 0;
            }
         }

         boolean levelSelect = BaseCanvas.levelSelectMode;
         this.beginMenu(7, -2, this.getText(45, this.getCommonTexts(), 0), -2, 5, this.getSelectCommand(), this.getBackCommand());
         // Level n (1 to 11) is listed when reached is at least lookup[28 + n]. Outside
         // level-select, levelFlags[n] must also be clear. Demo mode always lists levels 1 to 3
         // and never lists the rest.
         if(GameScreen.demoMode || levelSelect && reached >= UiView.lookup[29] || !levelSelect && !BaseCanvas.levelFlags[1] && reached >= UiView.lookup[29]) {
            this.addMenuItem(7, 1, this.getText(181, this.getMenuTexts(), 2), null, -1);
         }

         if(GameScreen.demoMode || levelSelect && reached >= UiView.lookup[30] || !levelSelect && !BaseCanvas.levelFlags[2] && reached >= UiView.lookup[30]) {
            this.addMenuItem(7, 2, this.getText(182, this.getMenuTexts(), 2), null, -1);
         }

         if(GameScreen.demoMode || levelSelect && reached >= UiView.lookup[31] || !levelSelect && !BaseCanvas.levelFlags[3] && reached >= UiView.lookup[31]) {
            this.addMenuItem(7, 3, this.getText(183, this.getMenuTexts(), 2), null, -1);
         }

         if(!GameScreen.demoMode) {
            if(levelSelect && reached >= UiView.lookup[32] || !levelSelect && !BaseCanvas.levelFlags[4] && reached >= UiView.lookup[32]) {
               this.addMenuItem(7, 4, this.getText(184, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[33] || !levelSelect && !BaseCanvas.levelFlags[5] && reached >= UiView.lookup[33]) {
               this.addMenuItem(7, 5, this.getText(185, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[34] || !levelSelect && !BaseCanvas.levelFlags[6] && reached >= UiView.lookup[34]) {
               this.addMenuItem(7, 6, this.getText(186, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[35] || !levelSelect && !BaseCanvas.levelFlags[7] && reached >= UiView.lookup[35]) {
               this.addMenuItem(7, 7, this.getText(187, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[36] || !levelSelect && !BaseCanvas.levelFlags[8] && reached >= UiView.lookup[36]) {
               this.addMenuItem(7, 8, this.getText(188, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[37] || !levelSelect && !BaseCanvas.levelFlags[9] && reached >= UiView.lookup[37]) {
               this.addMenuItem(7, 9, this.getText(189, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[38] || !levelSelect && !BaseCanvas.levelFlags[10] && reached >= UiView.lookup[38]) {
               this.addMenuItem(7, 10, this.getText(190, this.getMenuTexts(), 2), null, -1);
            }

            if(levelSelect && reached >= UiView.lookup[39] || !levelSelect && !BaseCanvas.levelFlags[11] && reached >= UiView.lookup[39]) {
               this.addMenuItem(7, 11, this.getText(191, this.getMenuTexts(), 2), null, -1);
            }
         }
         break;
      }
      case 8:
         return this.buildPurchaseMenu(pState, BaseCanvas.selectedLevel + 192, 7);
      case 9:
         return menu;
      case 10:
         this.beginMenu(10, -3, null, -1, 5, this.getConfirmCommand(), this.getCancelCommand());
         this.addMenuItem(10, 0, this.getText(70, this.labels, 1), null, -1);
         break;
      case 11:
         return this.buildHighScoreMenu(11, null, -2, this.getBackCommand(), 5);
      case 12:
         return this.buildHighScoreMenu(12, null, -2, null, -3);
      case 13:
         return this.buildMenuFor(pState, 5);
      case 14:
      case 15:
         return this.buildMenuFor(pState, 13);
      case 16: {
         char[][] cs = {this.getHeaderText().toCharArray(), this.getSubtitle().toCharArray(), this.getFooterText().toCharArray()};
         return this.buildCustomMenu(16, -10, this.getMenuTexts(), 2, 85, cs, 13);
      }
      case 17:
         this.beginMenu(17, -3, null, -1, 5, this.getConfirmCommand(), this.getCancelCommand());
         this.addMenuItem(17, 0, this.getText(79, this.labels, 1), null, -1);
         break;
      case 18:
         if(BaseCanvas.hasSlots()) {
            this.beginMenu(18, -2, this.getText(62, this.labels, 1), -2, 6, this.getSelectCommand(), this.getBackCommand());

            for(int slot = 0; slot < BaseCanvas.getSlotCount(); ++slot) {
               this.addMenuItem(18, slot, this.getSlotName(slot), null, -1);
            }

            this.addMenuItem(18, BaseCanvas.getSlotCount() + 1, this.getText(15, this.getCommonTexts(), 0), null, 6);
            break;
         }

         return menu;
      case 19:
         this.beginMenu(19, -3, null, -1, 5, this.getConfirmCommand(), this.getCancelCommand());
         this.addMenuItem(19, 0, this.getText(73, this.labels, 1), null, -1);
         break;
      case 20: {
         char[] input = super.nameInput;
         char[] shown;
         // append a cursor while it is visible
         if(!this.isCursorHidden()) {
            shown = new char[input.length + 1];
            System.arraycopy(input, 0, shown, 0, input.length);
            shown[shown.length - 1] = '_';
         } else {
            shown = input;
         }

         int flags;
         // With an empty name there is no Select key and the right key is Back. Once a character
         // exists, Select and Delete appear.
         if(super.nameInput.length == 0) {
            flags = -3;
         } else {
            flags = -1;
         }

         Object left;
         if(super.nameInput.length == 0) {
            left = null;
         } else {
            left = this.getSelectCommand();
         }

         Object right;
         if(super.nameInput.length != 0) {
            right = this.getDeleteCommand();
         } else {
            right = this.getBackCommand();
         }

         this.beginMenu(20, -4, null, flags, -1, left, right);
         this.addMenuItem(20, 0, this.getText(72, this.labels, 1), null, -1);
         this.addMenuItem(20, 1, shown, null, -1);
         break;
      }
      case 21:
         this.beginMenu(21, -3, null, -2, -3, this.getNextCommand(), this.getBackCommand());
         this.addMenuItem(21, 0, this.getText(78, this.labels, 1), null, -1);
         break;
      case 62:
         this.beginMenu(62, -3, null, -2, -1, this.getConfirmCommand(), this.getCancelCommand());
         this.addMenuItem(62, 0, this.getText(59, this.getCommonTexts(), 0), null, -1);
         break;
      case 63:
         this.beginMenu(63, -3, null, -2, -1, this.getNextCommand(), null);
         this.addMenuItem(63, 0, this.getText(60, this.getCommonTexts(), 0), null, -1);
         break;
      default:
         if(!this.isOnline()) {
            return menu;
         }

         switch(pState) {
         case 22: {
            char[] title = this.getText(88, this.getMenuTexts(), 2);
            int flags;
            // With no return state the wait screen has no continue key. The 60000 ms timeout is
            // then the way out through handleTimeout.
            if(this.returnState != -1) {
               flags = -1;
            } else {
               flags = -3;
            }

            Object right;
            if(this.returnState == -1) {
               right = null;
            } else {
               right = this.getContinueCommand();
            }

            this.beginMenu(22, -3, title, -3, flags, null, right);
            this.addMenuItem(22, 0, this.getText(87, this.getMenuTexts(), 2), null, -1);
            UiView result = this.finishMenu();
            result.setTimeout(60000);
            return result;
         }
         case 23: {
            this.beginMenu(23, -2, this.getText(113, this.getMenuTexts(), 2), -1, -3, this.getSelectCommand(), this.getBackCommand());
            char[] text = new StringBuffer().append(new String(this.getText(89, this.getMenuTexts(), 2))).append(" ").append(new String(this.getNickname(true))).toString().toCharArray();
            this.addMenuItem(23, 0, text, null, -1);
            break;
         }
         case 24: {
            this.beginMenu(24, -2, this.getText(112, this.getMenuTexts(), 2), -1, -3, this.getSelectCommand(), this.getBackCommand());
            int textId;
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               if(super.carrier.equals("CNG")) {
                  textId = 90;
               } else {
                  textId = 129;
               }
            } else {
               textId = 91;
            }

            this.addMenuItem(24, 0, this.getText(textId, this.getMenuTexts(), 2), null, -1);
            this.addMenuItem(24, 1, this.getText(114, this.getMenuTexts(), 2), null, -1);
            break;
         }
         case 25: {
            // Other carriers enter only a name and start on row 0. "CNG", "SPR" and "NXT" also
            // list the password row, but the cursor is drawn only on the name.
            if(!super.carrier.equals("CNG") && !super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               char[] input = super.nameInput;
               if(!this.isCursorHidden()) {
                  char[] withCursor = new char[input.length + 1];
                  System.arraycopy(input, 0, withCursor, 0, input.length);
                  input = withCursor;
                  withCursor[withCursor.length - 1] = '_';
               }

               char[] title = this.getText(92, this.getMenuTexts(), 2);
               Object left;
               if(super.nameInput.length != 0) {
                  left = this.getSelectCommand();
               } else {
                  left = null;
               }

               Object right;
               if(super.nameInput.length == 0) {
                  right = this.getBackCommand();
               } else {
                  right = this.getDeleteCommand();
               }

               this.beginMenu(25, -4, title, -1, -1, left, right);
               this.addMenuItem(25, 1, this.getText(93, this.getMenuTexts(), 2), null, -1);
               this.addMenuItem(25, 2, input, null, -1);
               UiView result = this.finishMenu();
               result.setCurrentIndex(0);
               return result;
            }

            char[] input = super.nameInput;
            if(!this.isCursorHidden()) {
               char[] withCursor = new char[input.length + 1];
               System.arraycopy(input, 0, withCursor, 0, input.length);
               input = withCursor;
               withCursor[withCursor.length - 1] = '_';
            }

            char[] password = super.passwordInput;
            char[] title = this.getText(92, this.getMenuTexts(), 2);
            Object left;
            if(super.nameInput.length == 0) {
               left = null;
            } else {
               left = this.getSelectCommand();
            }

            Object right;
            if(super.nameInput.length == 0) {
               right = this.getBackCommand();
            } else {
               right = this.getDeleteCommand();
            }

            this.beginMenu(25, -4, title, -1, -1, left, right);
            char[][] cs = null;
            this.addMenuItem(25, 1, this.getText(93, this.getMenuTexts(), 2), cs, -1);
            if(input.length == 0) {
               input = new char[0];
            }

            this.addMenuItem(25, 2, input, cs, -1);
            this.addMenuItem(25, 3, this.getText(94, this.getMenuTexts(), 2), cs, -1);
            if(password.length == 0) {
               password = new char[0];
            }

            this.addMenuItem(25, 4, password, cs, -1);
            break;
         }
         case 26: {
            if(!super.carrier.equals("CNG") && !super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               return menu;
            }

            // The password field always gets the cursor here, whatever isCursorHidden returns, and
            // the selection starts on the password label row.
            char[] password = super.passwordInput;
            char[] withCursor = new char[password.length + 1];
            System.arraycopy(password, 0, withCursor, 0, password.length);
            withCursor[withCursor.length - 1] = '_';
            char[] name = super.nameInput;
            char[] title = this.getText(92, this.getMenuTexts(), 2);
            Object left;
            if(super.passwordInput.length != 0) {
               left = this.getSelectCommand();
            } else {
               left = null;
            }

            Object right;
            if(super.passwordInput.length != 0) {
               right = this.getDeleteCommand();
            } else {
               right = this.getBackCommand();
            }

            char[][] cs = null;
            this.beginMenu(26, -5, title, -1, -1, left, right);
            this.addMenuItem(26, 1, this.getText(93, this.getMenuTexts(), 2), cs, -1);
            if(name.length == 0) {
               name = new char[0];
            }

            this.addMenuItem(26, 2, name, cs, -1);
            this.addMenuItem(26, 3, this.getText(94, this.getMenuTexts(), 2), cs, -1);
            if(withCursor.length == 0) {
               withCursor = new char[0];
            }

            this.addMenuItem(26, 4, withCursor, cs, -1);
            UiView result = this.finishMenu();
            result.setCurrentIndex(3);
            return result;
         }
         case 27: {
            char[] text = super.serverMessage;
            int target = 25;
            // Response codes from -39 to 0 replace the server message with a carrier text and give
            // the item no target. Example: -5 shows the fallback text, while 1 keeps the server
            // message with target 25.
            if(super.responseCode <= 0 && super.responseCode > -40) {
               target = -1;
               int textId;
               if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
                  if(!super.carrier.equals("CNG")) {
                     textId = 130;
                  } else {
                     textId = 95;
                  }
               } else {
                  textId = 96;
               }

               text = this.getText(textId, this.getMenuTexts(), 2);
            }

            this.beginMenu(27, -3, null, -2, -3, this.getNextCommand(), null);
            this.addMenuItem(27, 0, text, null, target);
            break;
         }
         case 28: {
            this.beginMenu(28, -3, null, -2, -3, this.getNextCommand(), null);
            int textId;
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               if(!super.carrier.equals("CNG")) {
                  // Carriers outside the four named ones finish this screen with no item.
                  if(!super.carrier.equals("IPC")) {
                     break;
                  }

                  textId = 131;
               } else {
                  textId = 115;
               }
            } else {
               textId = 116;
            }

            this.addMenuItem(28, 0, this.getText(textId, this.getMenuTexts(), 2), null, -1);
            break;
         }
         case 29:
            this.beginMenu(29, -3, null, -2, 4, this.getNextCommand(), null);
            this.addMenuItem(29, 0, super.serverMessage, null, -1);
            break;
         case 30: {
            int lastTextId;
            // Rows carry values 0 to 9, whose texts run consecutively from 117 (126 last) or, for
            // "SPR" and "NXT", from 137 (146 last). "IPC" lists only values 5 to 9, with texts 132
            // to 136.
            if(!super.carrier.equals("IPC")) {
               if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
                  char[][] cs = null;
                  this.beginMenu(30, -2, this.getText(108, this.getMenuTexts(), 2), -2, 35, this.getSelectCommand(), this.getBackCommand());
                  this.addMenuItem(30, 0, this.getText(117, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 1, this.getText(118, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 2, this.getText(119, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 3, this.getText(120, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 4, this.getText(121, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 5, this.getText(122, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 6, this.getText(123, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 7, this.getText(124, this.getMenuTexts(), 2), cs, -1);
                  lastTextId = 126;
                  this.addMenuItem(30, 8, this.getText(125, this.getMenuTexts(), 2), cs, -1);
               } else {
                  char[][] cs = null;
                  this.beginMenu(30, -2, this.getText(108, this.getMenuTexts(), 2), -2, 35, this.getSelectCommand(), this.getBackCommand());
                  this.addMenuItem(30, 0, this.getText(137, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 1, this.getText(138, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 2, this.getText(139, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 3, this.getText(140, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 4, this.getText(141, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 5, this.getText(142, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 6, this.getText(143, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 7, this.getText(144, this.getMenuTexts(), 2), cs, -1);
                  this.addMenuItem(30, 8, this.getText(145, this.getMenuTexts(), 2), cs, -1);
                  lastTextId = 146;
               }
            } else {
               char[][] cs = null;
               this.beginMenu(30, -2, this.getText(108, this.getMenuTexts(), 2), -2, 35, this.getSelectCommand(), this.getBackCommand());
               this.addMenuItem(30, 5, this.getText(132, this.getMenuTexts(), 2), cs, -1);
               this.addMenuItem(30, 6, this.getText(133, this.getMenuTexts(), 2), cs, -1);
               this.addMenuItem(30, 7, this.getText(134, this.getMenuTexts(), 2), cs, -1);
               this.addMenuItem(30, 8, this.getText(135, this.getMenuTexts(), 2), cs, -1);
               lastTextId = 136;
            }

            this.addMenuItem(30, 9, this.getText(lastTextId, this.getMenuTexts(), 2), null, -1);
            menu = this.finishMenu();
            // "CNG" starts the cursor on row 5.
            if(super.carrier.equals("CNG")) {
               menu.setCurrentIndex(5);
            }

            return menu;
         }
         case 31: {
            int rating = this.savedIndex;
            char[][] cs = new char[1][];
            int firstTextId;
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               if(super.carrier.equals("IPC")) {
                  // Subtracting 5 for "IPC" matches its list, which starts at value 5 with text
                  // 132. Example: value 7 gives 132 + 2 = 134, the same text the row showed. Other
                  // carriers map directly, e.g. 117 + 3 = 120.
                  rating -= 5;
                  firstTextId = 132;
               } else {
                  firstTextId = 117;
               }
            } else {
               firstTextId = 137;
            }

            cs[0] = this.getText(firstTextId + rating, this.getMenuTexts(), 2);
            this.beginMenu(31, -3, null, -2, 30, this.getSecondaryCommand(), this.getBackCommand());
            this.addMenuItem(31, 0, this.getText(109, this.getMenuTexts(), 2), cs, -1);
            break;
         }
         case 32:
            this.beginMenu(32, -3, null, -2, -3, this.getSecondaryCommand(), this.getBackCommand());
            this.addMenuItem(32, 0, this.getText(110, this.getMenuTexts(), 2), null, -1);
            break;
         case 33:
            this.beginMenu(33, -3, null, -2, -3, this.getNextCommand(), this.getBackCommand());
            this.addMenuItem(33, 0, this.getText(105, this.getMenuTexts(), 2), null, -1);
            break;
         case 34: {
            this.beginMenu(34, -9, this.getText(82, this.labels, 1), -2, 35, null, this.getBackCommand());
            // currentIndex is used as the number of fetched entries. With none, a single text row
            // says so.
            if(super.scoreBoard.currentIndex != 0) {
               int count = super.scoreBoard.currentIndex;

               for(int i = 0; i < count; ++i) {
                  this.addMenuItem(34, i + 1, this.formatScoreLine(i + 1, super.scoreBoard.entryNames[i].toCharArray(), super.scoreBoard.entryScores[i]), null, -1);
               }
            } else {
               this.addMenuItem(34, 0, this.getText(111, this.getMenuTexts(), 2), null, -1);
            }

            char[][] cs;
            UiView font;
            char[] text;
            // A non-zero frameIndex is substituted into text 147. Zero uses text 148 with no
            // values.
            if(super.scoreBoard.frameIndex != 0) {
               cs = new char[1][];
               cs[0] = new StringBuffer().append("").append(super.scoreBoard.frameIndex).toString().toCharArray();
               font = this.getFont();
               text = this.getText(147, this.getMenuTexts(), 2);
            } else {
               cs = null;
               font = this.getFont();
               text = this.getText(148, this.getMenuTexts(), 2);
            }

            this.menuLines = BaseCanvas.wrapLines(font, text, 240, cs);
            break;
         }
         case 35: {
            int textId;
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               if(super.carrier.equals("CNG")) {
                  textId = 97;
               } else {
                  textId = 127;
               }
            } else {
               textId = 98;
            }

            this.beginMenu(35, -2, this.getText(textId, this.getMenuTexts(), 2), -2, 5, this.getSelectCommand(), this.getBackCommand());
            char[][] cs = null;
            this.addMenuItem(35, 0, this.getText(99, this.getMenuTexts(), 2), cs, -1);
            this.addMenuItem(35, 1, this.getText(103, this.getMenuTexts(), 2), cs, -1);
            // Item 3 is added for "CNG", "SPR" and "NXT", each with its own text. Item 2 is added
            // only for "SPR". The last item returns to the main menu.
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT")) {
               if(super.carrier.equals("CNG")) {
                  this.addMenuItem(35, 3, this.getText(100, this.getMenuTexts(), 2), cs, -1);
               }
            } else {
               this.addMenuItem(35, 3, this.getText(101, this.getMenuTexts(), 2), cs, -1);
               if(super.carrier.equals("SPR")) {
                  this.addMenuItem(35, 2, this.getText(104, this.getMenuTexts(), 2), cs, -1);
               }
            }

            this.addMenuItem(35, 4, this.getText(15, this.getCommonTexts(), 0), cs, 5);
            break;
         }
         case 36:
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT") && !super.carrier.equals("CNG")) {
               return menu;
            }

            this.beginMenu(36, -3, null, -3, 35, null, this.getBackCommand());
            this.addMenuItem(37, 0, this.getText(102, this.getMenuTexts(), 2), null, -1);
            break;
         case 37: {
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT") && !super.carrier.equals("CNG")) {
               return menu;
            }

            this.beginMenu(37, -3, this.getText(101, this.getMenuTexts(), 2), -3, 35, null, this.getBackCommand());
            StringBuffer sb = new StringBuffer();
            sb.insert(0, this.getText(106, this.getMenuTexts(), 2));
            sb.append("\n\n");

            // Joins the service names after the heading: the first is preceded by a space and the
            // others by a comma. Example: "a" and "b" give heading + "\n\n a,b".
            for(int i = 0; i < BaseCanvas.serviceNames.size(); ++i) {
               String s = (String)BaseCanvas.serviceNames.elementAt(i);
               if(i == 0) {
                  sb.append(' ');
               } else {
                  sb.append(',');
               }

               sb.append(s);
            }

            char[] text = new char[sb.length()];
            sb.getChars(0, sb.length(), text, 0);
            this.addMenuItem(37, 0, text, null, -1);
            break;
         }
         case 38:
            if(!super.carrier.equals("SPR") && !super.carrier.equals("NXT") && !super.carrier.equals("CNG")) {
               return menu;
            }

            this.beginMenu(38, -3, null, -3, 35, null, this.getBackCommand());
            this.addMenuItem(38, 0, this.getText(107, this.getMenuTexts(), 2), null, -1);
            break;
         case 59: {
            this.beginMenu(59, -3, null, -1, -1, this.getConfirmCommand(), this.getCancelCommand());
            int textId;
            // "CNG" uses confirmation text 150, and every other carrier uses 152.
            if(!super.carrier.equals("CNG")) {
               textId = 152;
            } else {
               textId = 150;
            }

            this.addMenuItem(59, 0, this.getText(textId, this.getMenuTexts(), 2), null, -1);
            break;
         }
         case 60:
            this.beginMenu(60, -3, null, -2, -3, this.getNextCommand(), null);
            this.addMenuItem(60, 0, this.getText(149, this.getMenuTexts(), 2), null, -1);
            break;
         case 61: {
            this.beginMenu(61, -3, null, -2, -3, this.getNextCommand(), null);
            char[] text;
            // Falls back to text 151 when no server message arrived.
            if(super.serverMessage == null) {
               text = this.getText(151, this.getMenuTexts(), 2);
            } else {
               text = super.serverMessage;
            }

            this.addMenuItem(61, 0, text, null, -1);
            break;
         }
         default:
            return menu;
         }
         break;
      }

      return this.finishMenu();
   }

}

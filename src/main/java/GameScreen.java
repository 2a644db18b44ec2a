/*
 * Drives the game's non-play screens, each chosen by the type number given to setMode: splash logo
 * (1), title glide (2), main menu (3), language list (12), level image viewer (6), scrolling text
 * page (7) and a two-choice page (9). setMode loads sheets, strings and layout for a type.
 * pressKey and releaseKey change selection, held-key flags and the state field. Each paint call
 * both draws and advances the animation by one frame. A screen never switches itself: it writes
 * the wanted type to nextScreen, which the caller reads through getNextScreen. Most Y, slide,
 * offset and scroll values are fixed point scaled by 32 (shift by 5).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /**
    * Display size is read once, when the class loads, and shared by every instance.
    */
   public static final int SCREEN_W = GameMidlet.getDisplayWidth();
   public static final int SCREEN_H = GameMidlet.getDisplayHeight();
   /**
    * Eight-step jitter cycle indexed by tick. The Y lookup starts a quarter cycle later than X, so
    * at tick 0 X gets 1 and Y gets 2.
    */
   public static final int[] WOBBLE = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
   /**
    * Key sequence matched one key per press on the menu screens; completing it sets cheatDone and
    * one white flash.
    */
   public static final int[] CHEAT_CODE = new int[]{Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR};
   /**
    * Kept in fixed point (scaled by 32) because it seeds startY, which is compared with fixed
    * point panel positions.
    */
   public static final int TOP_MARGIN = GameLoopCanvas.readTableValue(0) << 5;
   public static final int TOP_PAD = GameLoopCanvas.readTableValue(1);
   public static final int LINE_H = GameLoopCanvas.readTableValue(2);
   public static final int ITEM_GAP = GameLoopCanvas.readTableValue(3);
   public static final int HINT_OFFSET = GameLoopCanvas.readTableValue(4);
   public static final int HIGHLIGHT_INSET = GameLoopCanvas.readTableValue(5);
   public static final int HIGHLIGHT_MARGIN = GameLoopCanvas.readTableValue(6);
   /**
    * Doubled values widen or lengthen the highlight clip by the same amount on both sides.
    */
   public static final int TWO_INSETS = HIGHLIGHT_INSET + HIGHLIGHT_INSET;
   public static final int TWO_MARGINS = HIGHLIGHT_MARGIN + HIGHLIGHT_MARGIN;
   public static final int BOTTOM_PAD = GameLoopCanvas.readTableValue(7);
   public static final int INNER_PAD = GameLoopCanvas.readTableValue(8);
   public static final int TEXT_LINE_H = GameLoopCanvas.readTableValue(9);
   public static final int TEXT_LINE_GAP = GameLoopCanvas.readTableValue(10);
   public static final int ROW_STEP = TEXT_LINE_H + TEXT_LINE_GAP;
   /**
    * One text row in fixed point, so a held scroll key moves the scroll target by one row per
    * frame.
    */
   public static final int SCROLL_STEP = ROW_STEP * 32;
   public static final int LIST_PAD = GameLoopCanvas.readTableValue(11);
   public static final int EDGE_PAD = GameLoopCanvas.readTableValue(12);
   public static final int FOOTER_H = GameLoopCanvas.readTableValue(13);
   public static final int SPACING = GameLoopCanvas.readTableValue(14);
   /**
    * Packs three table entries as red, green and blue bytes; for example 10, 20 and 30 give
    * 0x0A141E.
    */
   public static final int BG_COLOR = (GameLoopCanvas.readTableValue(15) << 16) + (GameLoopCanvas.readTableValue(16) << 8) + GameLoopCanvas.readTableValue(17);
   /**
    * Table values count tenths of a second; a value of 15 gives 1500 ms.
    */
   public static final long SPLASH_MS = (long)(GameLoopCanvas.readTableValue(18) * 100);
   public static final long FADE_MS = (long)(GameLoopCanvas.readTableValue(19) * 100);
   public static final int EXTRA_OFFSET = GameLoopCanvas.readTableValue(28) << 5;
   /**
    * Static so the key sequence can fire only once per run, even across new screen instances.
    */
   public static boolean cheatDone = false;
   /**
    * Remembers the menu cursor so that returning to the main menu restores it.
    */
   public static int lastSelected = 0;
   /**
    * Set by the title screen so the next menu setup continues the panel and logo from where the
    * title left them.
    */
   public static boolean fromLogo = false;
   /**
    * Pads single-digit numbers with a zero, so 7 gives "/k07.hex".
    */
   public static final String SHEET_NAME = "/k" + (GameLoopCanvas.MENU_SHEET < 10?"0":"") + GameLoopCanvas.MENU_SHEET + ".hex";
   /**
    * Static pause shared between instances: a pause set by one screen's paint blocks the next
    * screen's drawing until pauseUntil passes.
    */
   public static boolean pausing = false;
   public static long pauseUntil = 0L;
   public int nextScreen = 0;
   public int tick = 0;
   public int screenType;
   public FontSheet[] sheets = new FontSheet[2];
   public FontSheet arrowSheet;
   public int selected = 0;
   public int level = 0;
   public int offset = 0;
   /**
    * Filled in by paint from the selected row. Until then the highlight uses this start value and
    * is skipped whenever it lands at or below SCREEN_H.
    */
   public int selectedTop = 1000;
   public int startY;
   public FontSheet panelSprite;
   public FontSheet logoSprite;
   public int panelTargetY;
   public int logoTargetY;
   public int panelY;
   public int logoY;
   public String loadingText;
   private String[] labels;
   private int[] labelWidths;
   private boolean[] enabled;
   public String[] lines;
   public int[] lineX;
   public String leftText;
   public String rightText;
   public int cheatIndex = 0;
   public boolean flashPending = false;
   /**
    * Menus use 0 for slide in, 1 for slide out, 2 for idle and 3 for done. The text page uses 0
    * for slide in, 1 for slide out and 2 for scrolling.
    */
   public int state = 0;
   public int menuY;
   public int menuSlide;
   public FontSheet enabledFont;
   public FontSheet disabledFont;
   public int selectedBottom;
   public FontSheet backdrop;
   public int slideX = 0;
   public int scrollY = 0;
   public int scrollTarget = 0;
   public int scrollLimit;
   /**
    * Slide-out speed for the text page; it grows by 33 each frame, so the slide accelerates.
    */
   public int slideSpeed = 32;
   public boolean upHeld = false;
   public boolean downHeld = false;
   public boolean blink = false;

   /**
    * setMode runs last because it may overwrite startY, which was set from TOP_MARGIN just before.
    */
   public GameScreen(int type) {
      this.startY = TOP_MARGIN;
      this.cheatIndex = 0;
      this.flashPending = false;
      this.state = 0;
      this.slideX = 0;
      this.scrollY = 0;
      this.scrollTarget = 0;
      this.slideSpeed = 32;
      this.upHeld = false;
      this.downHeld = false;
      this.blink = false;
      this.setMode(type);
   }

   public final int menuBottom() {
      // Lowest pixel the selected row may reach before the menu auto-scrolls it back up.
      return this.menuTop() + this.menuHeight() - INNER_PAD;
   }

   public final int bottomY() {
      // Addition binds before the shift, so this is (SCREEN_H + EDGE_PAD) * 32; with 320 and 4
      // that gives 10368, just below the screen.
      return SCREEN_H + EDGE_PAD << 5;
   }

   public final int hiddenPanelY() {
      // Gives a negative fixed point Y that hides the panel above the screen; a height of 40 and a
      // pad of 4 give -44 * 32 = -1408.
      return 0 - this.panelSprite.height - EDGE_PAD << 5;
   }

   public final int logoBottomY() {
      // Plain pixels: the Y at which the logo rests, FOOTER_H above the bottom edge.
      return SCREEN_H - this.logoSprite.height - FOOTER_H;
   }

   public final int menuHeight() {
      // Height of the band between the panel and the logo, with SPACING left free next to each.
      return this.logoBottomY() - this.menuTop() - SPACING;
   }

   public final int menuTop() {
      return TOP_PAD + this.panelSprite.height + SPACING;
   }

   public final int menuStartY() {
      return this.menuTop() + INNER_PAD;
   }

   /**
    * Does nothing when no game canvas exists.
    */
   public final void stopGame() {
      if(GameMidlet.gameCanvas != null) {
         GameMidlet.gameCanvas.stop();
      }

   }

   public final void setMode(int mode) {
      this.screenType = mode;
      // Clears any menu scroll left over from an earlier mode.
      this.offset = 0;
      switch(mode) {
      case 1:
         this.logoSprite = FontSheet.getSheet("/k50.hex");
         // An empty sheet (no frames) falls back to the default logo resource.
         if(this.logoSprite.getFrameCount() == 0) {
            this.logoSprite = FontSheet.getSheet("/k14.hex");
         }
         break;
      case 2:
         fromLogo = true;
         // The title first tries the l-prefixed sheets and falls back to the k-prefixed ones when
         // they have no frames.
         this.panelSprite = new FontSheet(0, "/l16.hex");
         this.logoSprite = new FontSheet(0, "/l14.hex");
         if(this.panelSprite.getFrameCount() == 0) {
            this.panelSprite = FontSheet.getSheet("/k16.hex");
         }

         if(this.logoSprite.getFrameCount() == 0) {
            this.logoSprite = FontSheet.getSheet("/k14.hex");
         }

         this.backdrop = FontSheet.getSheet("/k12.hex");
         this.sheets[0] = FontSheet.getSheet(SHEET_NAME, 64);
         // Entry 0 of the language resource holds the language count; when it is null, the
         // previous count stays. Integer.parseInt throws on text that is not a number.
         String val = GameMidlet.readLines(0, "/k60.hex");
         if(val != null) {
            GameMidlet.languageCount = Integer.parseInt(val);
         }

         // Both sprites start at the bottom edge and glide toward their targets in paint.
         this.logoY = SCREEN_H << 5;
         this.logoTargetY = this.logoBottomY() << 5;
         // A nonzero EXTRA_OFFSET makes the panel rest that far above the logo's resting place;
         // the menu later reuses startY when fromLogo is set.
         if(EXTRA_OFFSET != 0) {
            this.startY = this.logoTargetY - EXTRA_OFFSET - (this.panelSprite.height << 5);
         }

         this.panelY = SCREEN_H << 5;
         this.panelTargetY = this.startY;
         break;
      case 3:
      case 12:
         this.state = 0;
         this.loadingText = GameMidlet.readString(9);
         // Loaded only when this instance does not already hold a sheet in that slot.
         if(this.sheets[0] == null) {
            this.sheets[0] = FontSheet.getSheet(SHEET_NAME, 80);
         }

         GameMidlet.clearCache();
         if(this.sheets[1] == null) {
            this.sheets[1] = this.loadBackdrop();
         }

         GameMidlet.clearCache();
         // Enabled labels use the current global font and disabled labels use /k13; paint swaps
         // between them row by row.
         this.enabledFont = GameMidlet.fontSheet;
         this.disabledFont = FontSheet.getSheet("/k13.hex", 512);
         this.panelSprite = FontSheet.getSheet("/k16.hex");
         this.logoSprite = FontSheet.getSheet("/k14.hex");
         if(this.screenType == 3) {
            this.selected = lastSelected;
            // The five main menu labels come from string ids 0 to 4.
            int itemCount = 5;
            this.labels = new String[itemCount];
            this.labelWidths = new int[itemCount];
            this.enabled = new boolean[itemCount];

            int idx;
            for(idx = 0; idx < itemCount; ++idx) {
               this.setLabel(idx, idx, null);
            }

            // Before stage 2 is reached, items 0 and 2 stay selectable but ignore FIRE.
            if(mode == 3 && GameMidlet.saveReachedStage < 2) {
               this.enabled[2] = false;
               this.enabled[0] = false;
            }
         }

         if(this.screenType == 12) {
            this.labels = new String[GameMidlet.languageCount];
            this.labelWidths = new int[GameMidlet.languageCount];
            this.enabled = new boolean[GameMidlet.languageCount];

            for(int idx = 0; idx < GameMidlet.languageCount; ++idx) {
               // Language names sit at odd entries 1, 3, 5 and so on; paint later reads the
               // matching even entry 2 + 2 * selected.
               this.setLabel(1 + (idx << 1), idx, "/k60.hex");
            }
         }

         // Total height of the label block; for example 5 items with LINE_H 12, ITEM_GAP 4 and
         // INNER_PAD 3 give 80 - 4 + 6 = 82.
         int menuHeight = this.labels.length * (LINE_H + ITEM_GAP) - ITEM_GAP + INNER_PAD + INNER_PAD;
         // A block that fits is centred in the menu band; a taller block starts at the top and
         // relies on auto-scroll.
         if(menuHeight < this.menuHeight()) {
            this.menuY = this.menuStartY() + (this.menuHeight() - menuHeight) / 2;
         } else {
            this.menuY = this.menuStartY();
         }

         // Fixed point distance that pushes the rows below the screen; paint shrinks it to slide
         // them in.
         this.menuSlide = SCREEN_H - this.menuY + BOTTOM_PAD << 5;
         this.panelTargetY = TOP_PAD << 5;
         this.logoTargetY = this.logoBottomY() << 5;
         // Coming from the title, the panel continues from startY and the logo is already in
         // place. Otherwise both start off-screen, and the panel target sits one pixel (32 fixed)
         // lower.
         if(fromLogo) {
            this.panelY = this.startY;
            this.logoY = this.logoBottomY() << 5;
         } else {
            this.panelY = this.hiddenPanelY();
            this.logoY = this.bottomY();
            this.panelTargetY += 32;
         }

         // Cleared so later menu entries animate in from off-screen.
         fromLogo = false;
         break;
      case 6:
         GameLoopCanvas.setFrameDelay(200);
         this.level = 1;
         // sheets[0] shows level 1. sheets[1] holds a pending replacement, which paint swaps in.
         this.sheets[0] = FontSheet.getSheetByIndex(1, 64);
         this.sheets[1] = null;
         this.leftText = GameMidlet.readString(12);
         this.rightText = GameMidlet.readString(13);
         break;
      case 7:
         this.state = 0;
         this.arrowSheet = FontSheet.getSheet("/k15.hex");
         this.sheets[1] = this.loadBackdrop();
         if(mode == 7) {
            this.lines = GameMidlet.wrapText(GameMidlet.readString(19), SCREEN_W - 8);
         }

         this.lineX = new int[this.lines.length];

         for(int idx = 0; idx < this.lines.length; ++idx) {
            // drawText with null graphics is used here only for its result, the text width, to
            // centre each line.
            this.lineX[idx] = (SCREEN_W - GameMidlet.drawText(null, this.lines[idx], 0, 0)) / 2;
         }

         // Overflow of the text block past the visible area, in fixed point. Worked example: 20
         // lines, ROW_STEP 14, gap 2, height 320 and LIST_PAD 10 give 278 - 300 = -22 pixels, so
         // the short text is centred at scrollY 11 pixels and the limit becomes 0.
         this.scrollLimit = (this.lines.length * ROW_STEP - TEXT_LINE_GAP - (SCREEN_H - LIST_PAD - LIST_PAD)) << 5;
         this.slideX = SCREEN_W << 5;
         if(this.scrollLimit < 0) {
            this.scrollY = 0 - (this.scrollLimit >> 1);
            this.scrollLimit = 0;
         } else {
            this.scrollY = 0;
         }
         break;
      case 9:
         GameLoopCanvas.setFrameDelay(200);
         this.sheets[1] = this.loadBackdrop();
         this.labels = new String[2];
         this.labels[0] = GameMidlet.readString(15);
         this.labels[1] = GameMidlet.readString(16);
         this.lines = GameMidlet.wrapText(GameMidlet.readString(17), SCREEN_W - 8);
         this.lineX = new int[this.lines.length];

         for(int idx = 0; idx < this.lines.length; ++idx) {
            // Subtraction binds before the shift, so this is (SCREEN_W - width) / 2.
            this.lineX[idx] = SCREEN_W - GameMidlet.drawText(null, this.lines[idx], 0, 0) >> 1;
         }
         break;
      default:
         break;
      }

   }

   public final void pressKey(int keyCode, int gameAction) {
      switch(this.screenType) {
      case 3:
      case 12:
         // A wrong key resets the match to 0 without counting that key as a new start: star then
         // star leaves the index at 0.
         if(!cheatDone) {
            if(CHEAT_CODE[this.cheatIndex] == keyCode) {
               ++this.cheatIndex;
               if(this.cheatIndex == CHEAT_CODE.length) {
                  cheatDone = true;
                  this.flashPending = true;
               }
            } else {
               this.cheatIndex = 0;
            }
         }

         switch(gameAction) {
         case Canvas.UP:
            // The cursor moves only while the menu slides in or sits idle, and it clamps at both
            // ends instead of wrapping.
            if(this.state == 2 || this.state == 0) {
               this.selected = Math.max(this.selected - 1, 0);
            }
            break;
         case Canvas.DOWN:
            if(this.state == 2 || this.state == 0) {
               this.selected = Math.min(this.selected + 1, this.labels.length - 1);
            }
            break;
         case Canvas.FIRE:
            // A menuSlide of zero would never grow by its quarter, so it is raised to 32 (one
            // pixel).
            if(this.enabled[this.selected]) {
               this.state = 1;
               if(this.menuSlide == 0) {
                  this.menuSlide = 32;
               }

               // The panel and logo leave together with the menu.
               this.panelTargetY = this.hiddenPanelY();
               this.logoTargetY = this.bottomY();
            }
         }
         break;
      case 6:
         // FIRE counts as back here, so only RIGHT or key -7 reach the forward step.
         if(this.isBackKey(keyCode, gameAction)) {
            this.nextScreen = 3;
            break;
         }

         boolean changed = false;
         // Levels wrap within 1 to saveReachedStage - 1. With stage 4, left from 1 gives 3 and
         // forward from 3 gives 1.
         if(gameAction == Canvas.LEFT) {
            changed = true;
            --this.level;
            if(this.level < 1) {
               this.level = GameMidlet.saveReachedStage - 1;
            }
         }

         if(this.isOkKey(keyCode, gameAction)) {
            changed = true;
            ++this.level;
            if(this.level >= GameMidlet.saveReachedStage) {
               this.level = 1;
            }
         }

         // The new sheet waits in sheets[1] until the next paint swaps it in.
         if(changed) {
            this.sheets[1] = FontSheet.getSheetByIndex(this.level, 64);
            GameMidlet.clearCache();
         }
         break;
      case 7:
         // Up and down only set held flags, which paint turns into scrolling; releaseKey clears
         // them.
         switch(gameAction) {
         case Canvas.UP:
            this.upHeld = true;
            break;
         case Canvas.LEFT:
         case Canvas.FIRE:
            if(this.state == 2) {
               this.state = 1;
            }
            break;
         case Canvas.DOWN:
            this.downHeld = true;
         }
         break;
      case 9:
         // Back resets the save and goes to screen 5; forward returns to the menu.
         if(this.isBackKey(keyCode, gameAction)) {
            this.startGame();
            this.nextScreen = 5;
         }

         if(this.isOkKey(keyCode, gameAction)) {
            this.nextScreen = 3;
         }
      }

   }

   public final boolean isBackKey(int keyCode, int gameAction) {
      // True for key -6 or FIRE, but never for key -7, which isOkKey claims.
      return (keyCode == -6 || gameAction == Canvas.FIRE) && keyCode != -7;
   }

   public final boolean isOkKey(int keyCode, int gameAction) {
      return keyCode == -7 || gameAction == Canvas.RIGHT;
   }

   public final void releaseKey(int keyCode, int gameAction) {
      // Only the text page tracks key releases; case 7 falls through into the empty default.
      switch(this.screenType) {
      case 7:
         switch(gameAction) {
         case Canvas.UP:
            this.upHeld = false;
            break;
         case Canvas.DOWN:
            this.downHeld = false;
         }
      default:
      }

   }

   public final FontSheet loadBackdrop() {
      return FontSheet.getSheet(SHEET_NAME, 320);
   }

   public final void paint(Graphics g) {
      switch(this.screenType) {
      case 1:
         g.setColor(BG_COLOR);
         g.fillRect(0, 0, SCREEN_W, SCREEN_H);
         // The splash is drawn centred, then the title is requested and a pause of SPLASH_MS
         // starts.
         this.logoSprite.drawFrame(g, 0, (SCREEN_W - this.logoSprite.width) / 2, (SCREEN_H - this.logoSprite.height) / 2);
         this.nextScreen = 2;
         pausing = true;
         pauseUntil = System.currentTimeMillis() + SPLASH_MS;
         return;
      case 2:
         break;
      case 3:
      case 12: {
         // The screen waits without drawing while a pause set by an earlier screen runs.
         if(pausing && System.currentTimeMillis() < pauseUntil) {
            return;
         }

         pausing = false;
         this.sheets[1].drawFrame(g, 0, 0, 0);
         int y;
         switch(this.state) {
         case 0:
            // Shrinks by a quarter per frame, e.g. 3200 to 2400 to 1800, until it falls below 32
            // (zero whole pixels), then goes idle.
            if(this.menuSlide >> 5 > 0) {
               this.menuSlide -= this.menuSlide / 4;
            } else {
               this.state = 2;
            }
            break;
         case 1:
            // Grows by a quarter per frame until the rows, including the scroll offset, pass the
            // bottom edge.
            if(this.menuSlide >> 5 < SCREEN_H - this.menuY - (this.offset >> 5) + BOTTOM_PAD) {
               this.menuSlide += this.menuSlide / 4;
            } else {
               this.state = 3;
            }
            break;
         case 2:
            // Auto-scroll moves the offset by a fifth of the gap per frame, using the row
            // positions from the previous paint.
            if(this.selectedTop < this.menuStartY()) {
               this.offset += (this.menuStartY() - this.selectedTop << 5) / 5;
            }

            if(this.selectedBottom > this.menuBottom()) {
               this.offset -= (this.selectedBottom - this.menuBottom() << 5) / 5;
            }
            break;
         // This state keeps setting nextScreen on every frame until the caller switches screens.
         // Item 1 goes to the confirmation page only after stage 2 is reached.
         case 3:
            if(this.screenType == 3) {
               lastSelected = this.selected;
               switch(this.selected) {
               case 0:
                  this.nextScreen = 5;
                  break;
               case 1:
                  this.nextScreen = 9;
                  if(GameMidlet.saveReachedStage < 2) {
                     this.nextScreen = 5;
                  }
                  break;
               case 2:
                  this.nextScreen = 6;
                  break;
               case 3:
                  this.nextScreen = 7;
                  break;
               case 4:
                  this.stopGame();
               }

               y = SCREEN_H - GameMidlet.fontSheet.height >> 1;
               GameMidlet.drawText(g, this.loadingText, 10000, y - (LINE_H >> 1));
            }

            if(this.screenType == 12) {
               this.nextScreen = 3;
               // The language choice reads the even entry that pairs with the odd name entry.
               GameMidlet.nameOverride = GameMidlet.readLines(2 + (this.selected << 1), "/k60.hex");
            }
         }

         // Each row adds menuSlide again, so lower rows sit further out and arrive later; with a
         // slide of 10 pixels, row 0 is offset 10 and row 1 is offset 20.
         y = this.menuSlide + (this.menuY << 5) + this.offset;
         clipTo(g, 0, this.menuTop(), SCREEN_W, this.menuHeight());
         int wobbleX = WOBBLE[this.tick % WOBBLE.length];
         int wobbleY = WOBBLE[(this.tick + WOBBLE.length / 4) % WOBBLE.length];
         int highlightY = this.selectedTop - HIGHLIGHT_MARGIN - wobbleY;
         // The highlight is sheets[0] drawn through a clip box around the selected row, grown by
         // the wobble; the menu clip is restored afterwards.
         if(highlightY < SCREEN_H) {
            g.clipRect(HIGHLIGHT_INSET - wobbleX, highlightY, SCREEN_W - TWO_INSETS + wobbleX + wobbleX, LINE_H + TWO_MARGINS + wobbleY + wobbleY);
            this.sheets[0].drawFrame(g, 0, 0, 0);
            clipTo(g, 0, this.menuTop(), SCREEN_W, this.menuHeight());
         }

         for(int idx = 0; idx < this.labels.length; ++idx) {
            String label = this.labels[idx];
            int rowY = y >> 5;
            if(this.selected == idx) {
               this.selectedTop = rowY;
               this.selectedBottom = rowY + LINE_H;
            }

            // Chooses the enabled or disabled font through the global fontSheet before each row is
            // drawn.
            GameMidlet.fontSheet = this.enabled[idx]?this.enabledFont:this.disabledFont;
            GameMidlet.drawText(g, label, (SCREEN_W - this.labelWidths[idx]) / 2, rowY);
            y += this.menuSlide + (LINE_H + ITEM_GAP << 5);
         }

         clipTo(g, 0, 0, SCREEN_W, SCREEN_H);
         break;
      }
      case 6: {
         // Moves a level image loaded by pressKey into view.
         if(this.sheets[1] != null) {
            this.sheets[0] = this.sheets[1];
            this.sheets[1] = null;
         }

         this.sheets[0].drawFrame(g, 0, 0, 0);
         // The key hints blink on odd ticks; the right hint appears only when more than one level
         // can be browsed.
         if((this.tick & 1) == 1) {
            GameMidlet.drawText(g, this.leftText, 1, SCREEN_H - LINE_H - 1);
            if(GameMidlet.saveReachedStage > 2) {
               GameMidlet.drawText(g, this.rightText, SCREEN_W - GameMidlet.drawText(null, this.rightText, 0, 0) - 1, SCREEN_H - LINE_H - 1);
               return;
            }
         }
         return;
      }
      case 7: {
         this.sheets[1].drawFrame(g, 0, 0, 0);
         // After a pause, the held flags are cleared so scrolling does not continue on its own.
         if(GameMidlet.paused) {
            GameMidlet.paused = false;
            this.upHeld = false;
            this.downHeld = false;
         }
         switch(this.state) {
         case 0:
            // Slides in from the right by a fifth of the remaining distance per frame.
            if(this.slideX >> 5 > 0) {
               this.slideX -= this.slideX / 5;
            } else {
               this.state = 2;
            }
            break;
         case 1:
            // Accelerating exit: steps of 32, 65, 98 and so on, until the text is off the right
            // edge.
            if(this.slideX < SCREEN_W << 5) {
               this.slideX += this.slideSpeed;
               this.slideSpeed += 33;
            } else {
               this.nextScreen = 3;
            }
            break;
         case 2:
            // Eases by a quarter of the gap, rounded up by +3, so small gaps still close; a gap of
            // 5 moves 2.
            if(this.scrollLimit > 0) {
               if(this.scrollY < this.scrollTarget) {
                  this.scrollY += (this.scrollTarget - this.scrollY + 3) / 4;
               }

               if(this.scrollY > this.scrollTarget) {
                  this.scrollY -= (this.scrollY - this.scrollTarget + 3) / 4;
               }
            }
         }
         clipTo(g, 0, LIST_PAD, SCREEN_W, SCREEN_H - LIST_PAD * 2);

         // draw the visible lines, shifted by the slide-in offset
         int lineIdx = 0;
         // scrollY becomes negative as the text scrolls up; rows above the area are skipped and
         // drawing stops at its bottom.
         int rowY1 = this.scrollY >> 5;
         int offsetX = this.slideX >> 5;
         for(; rowY1 < SCREEN_H - LIST_PAD - LIST_PAD && lineIdx < this.lines.length; ++lineIdx) {
            if(rowY1 + TEXT_LINE_H >= 0) {
               GameMidlet.drawText(g, this.lines[lineIdx], this.lineX[lineIdx] + offsetX, LIST_PAD + rowY1);
            }
            rowY1 += ROW_STEP;
         }

         clipTo(g, 0, 0, SCREEN_W, SCREEN_H);
         // Held keys move the target one row per frame within -scrollLimit to 0. The arrows show 4
         // ticks in every 8: up when scrolled down, down when more text lies below.
         if(this.state == 2 && this.scrollLimit > 0) {
            if(this.upHeld) {
               this.scrollTarget = Math.min(this.scrollTarget + SCROLL_STEP, 0);
            }

            if(this.downHeld) {
               this.scrollTarget = Math.max(this.scrollTarget - SCROLL_STEP, -this.scrollLimit);
            }

            if((this.tick & 7) > 3) {
               if(this.scrollTarget >> 5 < 0) {
                  this.arrowSheet.drawFrame(g, 0, SCREEN_W - this.arrowSheet.width >> 1, 3);
               }

               if(this.scrollTarget > -this.scrollLimit) {
                  this.arrowSheet.drawFrame(g, 1, SCREEN_W - this.arrowSheet.width >> 1, SCREEN_H - 3 - this.arrowSheet.height);
               }
               return;
            }
         }
         return;
      }
      case 9: {
         this.sheets[1].drawFrame(g, 0, 0, 0);
         // Centres the wrapped text block vertically.
         int y2 = SCREEN_H - ROW_STEP * this.lines.length >> 1;

         for(int idx = 0; idx < this.lines.length; ++idx) {
            GameMidlet.drawText(g, this.lines[idx], this.lineX[idx], y2);
            y2 += ROW_STEP;
         }

         if(this.blink) {
            GameMidlet.drawText(g, this.labels[0], 1, SCREEN_H - LINE_H - 1);
            GameMidlet.drawText(g, this.labels[1], SCREEN_W - GameMidlet.drawText(null, this.labels[1], 0, 0) - 1, SCREEN_H - LINE_H - 1);
         }

         // Toggles on every paint, so the choice labels show on every other frame.
         this.blink = !this.blink;
         return;
      }
      default:
         return;
      }

      // the title and menu screens share the sliding panel and logo
      if(this.screenType == 2) {
         // Also waits out the splash pause before the title animates.
         if(pausing && System.currentTimeMillis() < pauseUntil) {
            return;
         }

         pausing = false;
         this.sheets[0].drawFrame(g, 0, 0, 0);
         if(this.backdrop.getFrameCount() > 0) {
            this.backdrop.drawFrame(g, 0, 0, 0);
         }
      }

      // Each sprite closes a fifth of its fixed point gap per frame.
      this.panelY += (this.panelTargetY - this.panelY) / 5;
      this.logoY += (this.logoTargetY - this.logoY) / 5;
      this.panelSprite.drawFrame(g, 0, (SCREEN_W - this.panelSprite.width) / 2, this.panelY >> 5);
      this.logoSprite.drawFrame(g, 0, (SCREEN_W - this.logoSprite.width) / 2, this.logoY >> 5);
      // The title ends once both sprites reach their target pixel; it goes to the language list
      // when there is more than one language, otherwise to the menu.
      if(this.screenType == 2 && this.panelY >> 5 == this.panelTargetY >> 5 && this.logoY >> 5 == this.logoTargetY >> 5) {
         if(GameMidlet.languageCount > 1) {
            this.nextScreen = 12;
         } else {
            this.nextScreen = 3;
         }

         pausing = true;
         pauseUntil = System.currentTimeMillis() + FADE_MS;
      }

      // One full white frame after the key sequence completes.
      if(this.flashPending) {
         this.flashPending = false;
         g.setColor(16777215);
         g.fillRect(0, 0, SCREEN_W, SCREEN_H);
      }

   }

   public final void startGame() {
      // Resets the saved progress to its starting values and stores it.
      GameMidlet.saveStage = 1;
      GameMidlet.saveBet = 5;
      GameMidlet.saveCredits = 50;
      GameMidlet.saveGame();
   }

   public static final void clipTo(Graphics g, int x, int y, int width, int height) {
      // setClip replaces the clip, unlike g.clipRect, which only narrows it; that is why the full
      // area is restored this way.
      g.setClip(x, y, width, height);
   }

   public final void setLabel(int resId, int index, String resourceRef) {
      // Reads from the string table when resourceRef is null, otherwise from the resource's lines;
      // then measures the label and enables it.
      this.labels[index] = resourceRef == null?GameMidlet.readString(resId):GameMidlet.readLines(resId, resourceRef);
      this.labelWidths[index] = GameMidlet.drawText(null, this.labels[index], 0, 0);
      this.enabled[index] = true;
   }

   public final int getNextScreen() {
      // Holds 0 until paint or pressKey requests another screen; it is never cleared here.
      return this.nextScreen;
   }
}

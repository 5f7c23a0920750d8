/*
 * Runs the game's screens as a stack of numeric states, loads resources in timed batches, and
 * saves and restores settings and progress. Each state change goes through onStateChange, which
 * either queues loading events or opens a menu. updateFrame then works through the queued events
 * for up to about 100 ms per frame. Once loadingProgress reports an empty queue, updateFrame moves
 * the state on, and it polls input into currentKeys, inputHeld and stalled. paintScreen draws from
 * the same top state, using the bar geometry the constructor computes and the progress fraction.
 * Settings and game data go to DataOutputStreams and are read back in the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: manages state machine, screen transitions, menus, and scoring
 */
public final class GameScreen extends MenuScreen {
	// Shown while the device is held in landscape
	public static final String[] portraitMessages = {
		"Switch to Portait",
		"Passe en mode portrait",
		"Passa a display verticale",
		"Ins Hochformat wechseln",
		"Cambiar a vertical",
	};

	/**
	 * Layout values in the constructor are derived from these: the unit sizes are ten times the
	 * pixel size, so unit * percent / 1000 gives pixels.
	 */
	public static int			unitWidth;
	public static int			unitHeight;
	public static int			bottomY;
	public static int			topY;
	public static int			barX;
	public static int			barWidth;
	public static int			barHeight;
	public static int			barTop;
	public static int			barLeft;
	public static int			barInnerWidth;
	public static int			barInnerHeight;
	/**
	 * Last progress value painted. -1 means the loading background and caption still have to be
	 * drawn, and replaceState sets it back to -1.
	 */
	public static int			lastDrawnBar = -1;

	public static int			frameCount = 0;
	/**
	 * Set while the canvas is wider than it is tall; updateFrame does nothing and paintScreen
	 * shows portraitMessages until it clears.
	 */
	public static boolean		needsPortrait;
	public static boolean		inputHeld = false;
	/**
	 * Becomes true once the same input code has been held past the holdFrames countdown in
	 * updateFrame.
	 */
	public static boolean		stalled = false;
	/**
	 * Request flags set by the static request methods and consumed once per frame by updateFrame,
	 * only while in state 9.
	 */
	public static boolean		vibrationRequested = false;
	public static boolean		soundRequested = false;
	public static boolean		demoMode = false;
	/**
	 * While true, updateFrame leaves the loading queue untouched; onInterrupted sets it in states
	 * 9 and 10.
	 */
	public static boolean		eventsPending = false;
	public static boolean		resumeMusic = false;

	public static int			screenWidth;
	public static int			screenHeight;
	public static int			clipLeft;
	public static int			clipTop;
	public static int			clipRight;
	public static int			clipBottom;
	public static int			centerX;
	public static int			centerY;
	/**
	 * Fixed-point copies of the screen size with 8 fractional bits, e.g. 240 becomes 61440.
	 */
	public static int			fixedWidth;
	public static int			fixedHeight;
	public static int			fixedHalfWidth;
	public static int			fixedHalfHeight;
	public static int			primaryBig;
	public static int			primarySpan;
	public static int			halfSpan;
	public static int			halfPrimary;
	public static int			fifthSpan;
	public static int			thirdPrimary;
	public static int			quarterSpan;
	public static int			quarterPrimary;

	/**
	 * Input code seen this frame and the previous frame, rebuilt from hasEvent checks at the end
	 * of every updateFrame.
	 */
	public static int			currentKeys = 0;
	public static int			prevKeys = 0;
	/**
	 * Frames left before a held code sets stalled; refilled to 3 whenever the input changes or is
	 * released.
	 */
	public static int			holdFrames = 0;
	public static int			pendingVibration = 0;
	public static int			pendingSound = 0;
	public static int			pendingSoundVolume = 0;
	public static int			lastKeyCode = 0;

	private UiView headerFont;
	private char[][] menuTexts;

	// Circular queue of loading events
	private int[] eventWaitCount;
	/**
	 * Fixed ten-entry stack. Index 0 starts as state 0, so currentState is 0 until the first
	 * replaceState.
	 */
	private int[] stateStack = new int[10];
	private int waitCount;
	private int pendingEventCount;
	/**
	 * Total events queued since the queue was last empty; loadingProgress uses it as the
	 * denominator.
	 */
	private int eventCount;
	private int stackTop = 0;
	/**
	 * Milliseconds accumulated in state 2, compared against 2000 before leaving it.
	 */
	private int idleTimer;
	/**
	 * Menu that was open when state 13 was pushed; onStateChange reopens it on the way back to
	 * state 5.
	 */
	private int menuBeforePause;

	public Object nextCommand;
	public Image splashImage;
	public UiView mainFont;
	public char[][] stringTable;
	public char[] upArrow;
	public Object noCommand;
	public Image splashPicture;
	public char[] downArrow;
	public Object confirmCommand;
	public Image developerImage;
	public char[] playerName;
	public Object acceptCommand;
	public Object declineCommand;
	public Object cancelCommand;
	public Object deleteCommand;
	public Object continueCommand;
	public Object secondaryCommand;
	public Object exitCommand;
	public Object infoText;
	public Object selectCommand;
	public Object backCommand;
	public Object yesCommand;
	public Object scoreData;

	public final Object getSecondaryCommand() {
		return this.secondaryCommand;
	}

	public final Object getNextCommand() {
		return this.nextCommand;
	}

	public final Object getContinueCommand() {
		return this.continueCommand;
	}

	public final Object getExitCommand() {
		return this.exitCommand;
	}

	public final Object getYesCommand() {
		return this.yesCommand;
	}

	public final Object getCancelCommand() {
		return this.cancelCommand;
	}

	public final Object getBackCommand() {
		return this.backCommand;
	}

	public final char[][] getCommonTexts() {
		return this.stringTable;
	}

	public final char[] getDownArrow() {
		return this.downArrow;
	}

	public final Object getConfirmCommand() {
		return this.confirmCommand;
	}

	public final Object getAcceptCommand() {
		return this.acceptCommand;
	}

	public final Object getNoCommand() {
		return this.noCommand;
	}

	public final UiView getFont() {
		return this.mainFont;
	}

	public final UiView getHeaderFont() {
		return this.headerFont;
	}

	public final char[][] getMenuTexts() {
		return this.menuTexts;
	}

	/**
	 * getBackground and getLogo return the same image, which setLogo and loading event 4 both
	 * assign.
	 */
	public final Image getBackground() {
		return this.splashPicture;
	}

	public final Image getLogo() {
		return this.splashPicture;
	}

	public final char[] getPlayerName() {
		return this.playerName;
	}

	public final char[] getUpArrow() {
		return this.upArrow;
	}

	public final Object getDeclineCommand() {
		return this.declineCommand;
	}

	public final Object getInfoText() {
		return this.infoText;
	}

	public final Object getSelectCommand() {
		return this.selectCommand;
	}

	public final Object getScoreData() {
		return this.scoreData;
	}

	public final Object getDeleteCommand() {
		return this.deleteCommand;
	}

	public static final void setLastKeyCode(final int key) {
		lastKeyCode = key;
	}

	/**
	 * Picks the builder by the current state: states 1 and 3 to 6 use buildScreenFor, 7, 8 and 10
	 * use createMenu, and 13 builds a one-item menu from text 6 and label 65. Any other state
	 * passes null to applyLayout.
	 */
	public final UiView buildScreen(int nextStateId) {
		UiView c = null;
		int prev = currentState();
		// The kind of the menu shown so far is read before the new menu replaces it; applyLayout
		// decides from it whether the scroll position is kept.
		int previousKind = this.currentMenu.getKind();
		if (prev != 1 && prev != 3 && prev != 4 && prev != 5 && prev != 6) {
			if (prev != 7 && prev != 10 && prev != 8) {
				if (prev == 13) {
					this.beginMenu(2, -3, this.getText(6, this.stringTable, 0), -3, -3, null, null);
					this.addMenuItem(2, 0, this.getText(65, this.labels, 1), null, -1);
					c = this.finishMenu();
				}
			} else {
				c = this.createMenu(nextStateId);
			}
		} else {
			c = this.buildScreenFor(nextStateId);
		}
		this.applyLayout(c, previousKind);
		// Entering menu 5 from another state also switches the state itself through replaceState,
		// so onStateChange runs its state-5 branch.
		if (nextStateId == 5 && prev != 5) {
			replaceState(5);
		}
		return c;
	}

	/**
	 * List selections reach handleListAction only in states 5 and 6 and dispatchItem in 7 and 8;
	 * other states ignore them.
	 */
	public final void onListAction(UiView screen, int menuId, Object selectedItem) {
		int prev = currentState();
		if (prev != 5 && prev != 6) {
			if (prev == 7 || prev == 8) {
				this.dispatchItem(menuId, selectedItem);
			}
			return;
		}
		this.handleListAction(screen, menuId, selectedItem);
	}

	public final void onCommand(UiView screen, final int action) {
		int prev = currentState();
		if (prev != 5 && prev != 6) {
			if (prev != 7 && prev != 8) {
				// Any command in state 13 pops the stack, returning to the state that pushed 13.
				if (prev == 13) {
					this.popState();
					return;
				}
			} else {
				this.handleItem(screen, action);
			}
			return;
		}
		this.handleCommand(screen, action);
	}

	/**
	 * From state 2, or from 5 in screens 1, 3 or 4, opens the pause screen (13) and records the screen.
	 * Leaving 13 back to 5 later returns to that screen through menuBeforePause.
	 */
	public final void onInterrupted() {
		int state = currentState();
		// In states 9 and 10 nothing is pushed; sounds are stopped and the loading queue is frozen
		// through eventsPending.
		if (state != 10 && state != 9) {
			if (state == 2 || state == 5 && (this.menuState == 4 || this.menuState == 3 || this.menuState == 1)) {
				this.menuBeforePause = this.menuState;
				this.pushState(13);
			}
		} else {
			this.stopAll();
			eventsPending = true;
		}
		// Whatever the state, held input is cleared so no key carries over after the interruption.
		this.clearKeys();
		this.endMultiTap();
		resetFlags();
	}

	/**
	 * Computes the layout values derived from the screen size
	 */
	public GameScreen() {
		// The screen size is fixed at 240 by 320, and the clip bounds reach 8 pixels past each
		// edge.
		screenWidth = 240;
		screenHeight = 320;
		clipLeft = -8;
		clipTop = -8;
		clipRight = screenWidth + 16;
		clipBottom = screenHeight + 16;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		fixedWidth = screenWidth << 8;
		fixedHeight = screenHeight << 8;
		fixedHalfWidth = fixedWidth >> 1;
		fixedHalfHeight = fixedHeight >> 1;
		int minor;
		// The span values come from the longer side and halfPrimary, thirdPrimary and
		// quarterPrimary from the shorter. For 240 by 320: primarySpan 81920, halfSpan 40960,
		// fifthSpan (81920 / 5) << 1 = 32768, quarterSpan 20480, halfPrimary 30720, thirdPrimary
		// 20480, quarterPrimary 15360.
		if (screenHeight < screenWidth) {
			primaryBig = screenWidth << 9;
			primarySpan = fixedWidth;
			halfSpan = fixedWidth >> 1;
			fifthSpan = fixedWidth / 5 << 1;
			quarterSpan = fixedWidth >> 2;
			halfPrimary = fixedHeight >> 1;
			thirdPrimary = fixedHeight / 3;
			minor = fixedHeight;
		} else {
			primaryBig = screenHeight << 9;
			primarySpan = fixedHeight;
			halfSpan = fixedHeight >> 1;
			fifthSpan = fixedHeight / 5 << 1;
			quarterSpan = fixedHeight >> 2;
			halfPrimary = fixedWidth >> 1;
			thirdPrimary = fixedWidth / 3;
			minor = fixedWidth;
		}
		quarterPrimary = minor >> 2;
		// For 320 pixels high, unitHeight is 3200, so bottomY = 3200 * 85 / 1000 = 272, the pixel
		// at 85% of the height.
		unitHeight = screenHeight * 1000 / 100;
		bottomY = unitHeight * 85 / 1000;
		unitWidth = screenWidth * 1000 / 100;
		topY = bottomY + 1;
		// Bar geometry for 240 by 320: barX 36, barWidth 168, barHeight 12 (12.8 truncated),
		// barTop 275, barLeft 38, inner area 165 by 9, which leaves a border inside the outline.
		barX = unitWidth * 15 / 1000;
		barWidth = unitWidth * 70 / 1000;
		barHeight = unitHeight * 4 / 1000 + 0;
		barTop = topY + 2;
		barLeft = barX + 2;
		barInnerWidth = barWidth - 3;
		barInnerHeight = barHeight - 3;
	}

	/**
	 * Fills the screen black and centres the splash picture horizontally at y (anchor 20 is TOP |
	 * LEFT). It returns the image height so callers can lay out below it, or 0 when no picture is
	 * set.
	 */
	public final int drawSplash(Graphics g, int y) {
		if (this.splashPicture != null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(this.splashPicture, (240 - this.splashPicture.getWidth()) >> 1, y, 20);
			return this.splashPicture.getHeight();
		}
		return 0;
	}

	/**
	 * Return frame delay in milliseconds
	 */
	public final int getFrameDelay() {
		// Menu state 1 runs at one frame per second; every other state gets 66 ms per frame.
		if (this.menuState == 1) {
			return 1000;
		}
		return 66; // ~15 FPS
	}

	public final void onSpecialCommand(final String command) {
		// The code is registered by loading event 1 through addSpecialCode. It forgets the
		// connected user and saves at once through sendCommand.
		if (command.equals("#3000")) {
			this.connectedUser = null;
			sendCommand(-1);
		}
	}

	public final String getFooterText() {
		// Values come from the application descriptor through getAppProperty; placeholder text
		// stands in when an attribute is absent.
		String vendor = AppHost.getInstance().getAppProperty("MIDlet-Vendor");
		if (vendor != null) {
			return vendor;
		}
		return "??";
	}

	public final String getHeaderText() {
		String name = AppHost.getInstance().getAppProperty("MIDlet-Name");
		if (name != null) {
			return name;
		}
		return "??";
	}

	public final String getSubtitle() {
		String version = AppHost.getInstance().getAppProperty("MIDlet-Version");
		if (version == null) {
			return "?.?.?";
		}
		return version;
	}

	public final int mapSoftKey(int sk) {
		int curr = currentState();
		// Translation applies in any state except 5 and 9, and in state 5 only when menuState is
		// not 20, 25 or 26. For example, code 15 in state 7 gives 2, and any code outside 14 to 18
		// gives -1.
		if (curr == 5 && this.menuState != 20 && this.menuState != 26 && this.menuState != 25
				|| curr != 5 && curr != 9) {
			switch (sk) {
				case 14:
					return 5;
				case 15:
					return 2;
				case 16:
					return 8;
				case 17:
					return 4;
				case 18:
					return 6;
				default:
					break;
			}
		}
		return -1;
	}

	public final void onMenuTick(int i) {
		int state = currentState();
		// Timer callbacks are forwarded only while a menu state (5 or 6) is on top.
		if (state == 5 || state == 6) {
			this.onMenuTimer(i);
		}
	}

	public final void onMenuTimeout(int i) {
		int state = currentState();
		if (state == 5 || state == 6) {
			this.handleTimeout(i);
		}
	}

	public final void pushState(final int state) {
		// The previous top is read before the increment so onStateChange gets both ends of the
		// transition. The stack holds ten entries including the bottom slot.
		int prev = this.stateStack[this.stackTop];
		this.stackTop++;
		this.stateStack[this.stackTop] = state;
		// MenuScreen.selecting is true only while state 8 was the last pushed.
		if (state != 8) {
			if (MenuScreen.selecting) {
				MenuScreen.selecting = false;
			}
		} else {
			MenuScreen.selecting = true;
		}
		this.onStateChange(prev, state);
	}

	/**
	 * Replace current state (changes current state without adding to stack)
	 */
	public final void replaceState(final int state) {
		int prev = this.stateStack[this.stackTop];
		this.stateStack[this.stackTop] = state;
		// Clearing lastDrawnBar makes the next loading paint redraw its background and caption.
		lastDrawnBar = -1;
		this.onStateChange(prev, state);
	}

	/**
	 * Pop current state from stack
	 */
	public final int popState() {
		// Arguments are evaluated left to right, so the first is the old top and the second is
		// read after the decrement.
		this.onStateChange(this.stateStack[this.stackTop], this.stateStack[--this.stackTop]);
		return this.stateStack[this.stackTop];
	}

	/**
	 * Check if all level selections unlocked
	 * @return true if all levels unlocked
	 */
	public static final boolean allUnlocked() {
		// Checks indices 1 to 11; index 0 of levelFlags does not count.
		for (int j = 1; j < 12; j++) {
			if (!BaseCanvas.levelFlags[j]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get top of state stack
	 */
	private int currentState() {
		return this.stateStack[this.stackTop];
	}

	/**
	 * Loading progress as a 12-bit fixed-point fraction, or -4096 when nothing is loading
	 */
	private int loadingProgress() {
		// eventCount is 0 only after updateFrame clears it on a frame with an empty queue. For
		// example, 16 queued with 4 still pending gives 12/16, i.e. 3072.
		if (this.eventCount != 0) {
			int progress = UiView.divFixed(this.eventCount - this.pendingEventCount << 12, this.eventCount << 12);
			if (0 != 0) {
				if (0 == 0) {
					return 0 + UiView.mulFixed(4096 - 0, progress);
				}
				return 0;
			}
			// Once the last event runs, progress is a full 4096 for that frame; -4096 appears only
			// on the next frame.
			return progress;
		}
		return -4096;
	}

	public static final void requestVibration(final int ms) {
		vibrationRequested = true;
		pendingVibration = ms;
	}

	public final void keyRepeated(final int key) {
	}

	public static final void requestSound(final int sound, final int volume) {
		soundRequested = true;
		pendingSound = sound;
		pendingSoundVolume = volume;
	}

	public static final void resetClip(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final void resetCommands() {
		// -1 goes to saveHighScores through sendCommand, as at every call site here.
		sendCommand(-1);
		this.setActiveCommand(-1);
	}

	public final void runPending() {
		// Clears saved progress and scores, then restores the ten default high scores and an empty
		// name before saving.
		BaseCanvas.resetSaveData();
		BaseCanvas.levelIndex = -1;
		this.resetScores();
		this.loadHighScores();
		this.playerName = new char[0];
		sendCommand(-1);
	}

	private void loadHighScores() {
		String allScores[][] = {
				{"ACE", "120000"},
				{"BOSS", "110000"},
				{"HERO", "100000"},
				{"STAR", "80000"},
				{"KING", "60000"},
				{"PRO", "40000"},
				{"TOP", "20000"},
				{"WIZ", "10000"},
				{"FAN", "5000"},
				{"NEW", "1000"}
		};
		// Each default name and score is parsed and handed to findOrInsertScore in table order,
		// highest first.
		for (int i = 0; i < allScores.length; i++) {
			this.findOrInsertScore(allScores[i][0].toCharArray(), Integer.parseInt(allScores[i][1]));
		}
	}

	/**
	 * Reset all input state flags to defaults
	 */
	public static final void resetFlags() {
		// holdFrames starts at 0 here, and the next updateFrame refills it to 3 because inputHeld
		// is false.
		stalled = false;
		inputHeld = false;
		prevKeys = 0;
		currentKeys = 0;
		holdFrames = 0;
		BaseCanvas.inputText = "#";
	}

	public static final void syncPurchaseState() {
		System.gc();
	}

	public final void paintScreen(final Graphics g) {
		try {
			// Returning from landscape calls hideNotify then showNotify once, on the first
			// portrait paint.
			if (this.getWidth() <= this.getHeight()) {
				if (needsPortrait) {
					this.hideNotify();
					this.showNotify();
				}
				needsPortrait = false;
			} else if (!needsPortrait) {
				needsPortrait = true;
			}
			if (!needsPortrait) {
				int state = this.currentState();
				switch (state) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 10:
					case 11:
					case 12: {
						// Loading states share this branch. State 1 paints white with the centred
						// splash and a bar outline; state 2 paints the centred developer image and
						// optionally the wrapped label 65 aligned to the bottom edge.
						if (state != 1) {
							if (state == 2) {
								g.setColor(0);
								g.fillRect(0, 0, 240, 320);
								g.drawImage(this.developerImage, (240 - this.developerImage.getWidth()) >> 1, (320 - this.developerImage.getHeight()) >> 1, 20);
								if (this.showInfo) {
									char[][] labelText = BaseCanvas.wrapLines(this.mainFont, this.getText(65, this.labels, 1), 240, null);
									int y = 320 - this.mainFont.getLineHeight() * labelText.length;
									MenuScreen.drawLines(g, this.mainFont, labelText, 0, y, 240, this.getFirstVisibleLine(), this.getVisibleLineCount(), true);
								}
							}
						} else {
							g.setColor(0xFFFFFF);
							g.fillRect(0, 0, 240, 320);
							if (this.splashImage != null) {
								g.drawImage(this.splashImage, (240 - this.splashImage.getWidth()) >> 1, (320 - this.splashImage.getHeight()) >> 1, 20);
								g.setColor(0);
								g.drawRect(barX, topY, barWidth, barHeight);
							}
						}
						int total = this.loadingProgress();
						if (total != -4096) {
							// After a replaceState, the first loading paint outside state 1 clears
							// to black and centres the caption above bottomY: text 0 in state 10,
							// text 1 otherwise.
							if (lastDrawnBar == -1 && state != 1) {
								g.setColor(0);
								g.fillRect(0, 0, 240, 320);
								int textId;
								if (state == 10) {
									textId = 0;
								} else {
									textId = 1;
								}
								char[] text = this.getText(textId, this.stringTable, 0);
								g.setColor(0);
								this.mainFont.drawChars(g, text, 0, text.length, 240 - this.mainFont.stringWidth(text, 0, text.length) >> 1, bottomY - this.mainFont.getLineHeight(), 20);
							}
							g.setColor(11206665);
							// Fill width is barInnerWidth scaled by the 12-bit progress, e.g. 165
							// at 3072 gives 123 pixels.
							g.fillRect(barLeft, barTop, UiView.mulFixed(barInnerWidth << 12, total) >> 12, barInnerHeight);
							lastDrawnBar = total;
							return;
						}
						// Without an active queue these states draw only their background; state 9
						// draws the level.
						break;
					}
					case 5:
					case 6:
					case 7:
					case 8:
					case 13:
						this.drawStage(g);
						return;
					case 9:
						this.drawLevel(g);
						break;
					default:
						break;
				}
			} else {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				// Every line starts at the same x, taken from the width of the third message, and
				// lines are spaced by the default font height plus 5.
				int y = getHeight() / (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * portraitMessages.length) + (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() << 1);
				for (int i = 0; i < portraitMessages.length; i++) {
					g.drawString(portraitMessages[i], (getWidth() >> 1) - (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(portraitMessages[2]) >> 1), y, 20);
					y += 5 + Font.getDefaultFont().getHeight();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draw footer bar text at the bottom of the screen
	 *
	 * @param left  - left text
	 * @param right - right text
	 */
	public final void drawFooter(final Graphics g, final char[] left, final char[] right) {
		// The clip is left set to the footer strip, so later drawing needs resetClip. Left text
		// starts at x 1 and right text ends 1 pixel from the right edge.
		int h = this.mainFont.getLineHeight();
		int y = 320 - h;
		g.setClip(0, y, 240, h);
		g.setColor(0xFFFFFF);
		if (left != null) {
			this.mainFont.drawChars(g, left, 0, left.length, 1, y, 20);
		}
		if (right != null) {
			this.mainFont.drawChars(g, right, 0, right.length, 240 - this.mainFont.stringWidth(right, 0, right.length) - 1, y, 20);
		}
	}

	private void onStateChange(int oldState, final int newState) {
		Object page;
		switch (newState) {
			case 1:
				// Startup queue of sixteen events, run by updateFrame in this order. Event 0 loads
				// stringTable before event 10 builds the command labels from it.
				this.queueEvent(7);
				this.queueEvent(1);
				this.queueEvent(3);
				this.queueEvent(11);
				this.queueEvent(16);
				this.queueEvent(15);
				this.queueEvent(9);
				this.queueEvent(8);
				this.queueEvent(0);
				this.queueEvent(19);
				this.queueEvent(10);
				this.queueEvent(17);
				this.queueEvent(18);
				this.queueEvent(4);
				this.queueEvent(2);
				this.queueEvent(5);
				return;
			case 2:
				page = null;
				break;
			case 3:
				// Stops the level track and sound 6, then reinitialises the game; there is no
				// break, so state 3 continues into the state-4 steps.
				this.stopSound(UiView.lookup[BaseCanvas.levelIndex + 52]);
				System.gc();
				this.stopSound(6);
				System.gc();
				BaseCanvas.initGame();
				BaseCanvas.resetLevel();
			case 4:
				// Leaving play or loading (states 7 to 10) stops all sound before the page is
				// dropped.
				if (oldState == 7 || oldState == 9 || oldState == 10 || oldState == 8) {
					if (MenuScreen.selecting) {
						MenuScreen.selecting = false;
					}
					this.stopAll();
				}
				this.activePage = null;
				this.activePageData = null;
				// Only the fall-through from state 3 queues event 5; state 4 queues nothing.
				if (newState != 4) {
					this.queueEvent(5);
					return;
				}
				return;
			case 5:
				if (MenuScreen.inputLocked) {
					MenuScreen.inputLocked = false;
				}
				// The menu opened depends on where control came from: 2 opens 3, 3 and 6 open 5, 1
				// picks 0 or 1, 11 opens 6, 12 opens 1, 13 restores menuBeforePause, and other
				// origins open nothing.
				if (oldState != 2) {
					if (oldState == 6) {
						this.showMenu(5);
						return;
					}
					if (oldState != 3) {
						if (oldState == 1) {
							String demo = AppHost.getInstance().getAppProperty("UNITYDEMOMODE");
							if (demo != null && demo.equals("Y")) {
								demoMode = true;
							}
							// Language 0 is forced when there are no save slots, or when slots
							// exist with no language chosen and isReady is false. The first menu
							// is 0 only if the language is still unset after that.
							if (BaseCanvas.hasSlots() && this.language == -1 && !this.isReady() || !BaseCanvas.hasSlots()) {
								this.setLanguage(0);
							}
							int firstMenu;
							if (BaseCanvas.hasSlots() && this.language == -1) {
								firstMenu = 0;
							} else {
								firstMenu = 1;
							}
							this.showMenu(firstMenu);
							return;
						}
						if (oldState == 11) {
							this.showMenu(6);
							return;
						}
						if (oldState == 12) {
							this.showMenu(1);
							return;
						}
						// Closes the pause begun in onInterrupted.
						if (oldState == 13) {
							this.showMenu(this.menuBeforePause);
							return;
						}
						return;
					}
					this.playSound(0, 0);
					System.gc();
					this.showMenu(5);
					return;
				}
				this.splashImage = null;
				this.setVolume(255);
				this.playSound(0, 0);
				System.gc();
				this.showMenu(3);
				return;
			case 6:
				// When online, the carrier decides whether menu 59 opens directly or the pending
				// score is submitted with return targets 59 and 52. When offline, menu 12 opens.
				if (this.isOnline()) {
					if (!this.carrier.equals("SPR") && !this.carrier.equals("NXT")
							&& !this.carrier.equals("CNG")) {
						this.showMenu(59);
						return;
					}
					this.setReturnState(59, 52);
					this.submitScore(this.pendingScore);
					return;
				}
				this.showMenu(12);
				return;
			case 7:
				MenuScreen.inputLocked = true;
				// Input is locked whenever 7 is entered, but menu 39 opens only from states 9 and
				// 10.
				if (oldState != 9 && oldState != 10) {
					return;
				}
				if (oldState == 9) {
					this.stopAll();
					System.gc();
				}
				this.showMenu(39);
				return;
			case 8:
				if (oldState != 9 && oldState != 10) {
					return;
				}
				if (oldState == 9) {
					this.stopAll();
					System.gc();
				}
				// The menu id is the last key code itself, e.g. 50 opens menu 50; codes outside 48
				// to 58 open nothing.
				if (lastKeyCode >= 48 && lastKeyCode <= 58) {
					this.showMenu(lastKeyCode);
					return;
				}
				return;
			case 9:
				// From loading (10), the slot's track restarts at full volume. From 7 or 8, sound
				// 0 stops and the track resumes only if resumeMusic was set.
				if (oldState != 10) {
					if (oldState != 7 && oldState != 8) {
						return;
					}
					this.stopSound(0);
					System.gc();
					if (resumeMusic) {
						resumeMusic = false;
						this.setVolume(255);
						this.playSound(UiView.lookup[52 + BaseCanvas.currentSlot], 0);
						System.gc();
					}
					this.resetCursor();
					return;
				}
				this.stopSound(UiView.lookup[52 + BaseCanvas.currentSlot]);
				System.gc();
				this.setVolume(255);
				this.playSound(UiView.lookup[52 + BaseCanvas.currentSlot], 0);
				System.gc();
				this.resetCursor();
				return;
			case 10:
				// Coming back from state 7 skips reloading and only stops sounds.
				if (oldState != 7) {
					this.unloadA();
					this.unloadB();
					if (oldState == 5 || oldState == 2) {
						this.clearAssets();
					}
					this.queueEvent(20);
					this.queueEvent(21);
					this.queueEvent(22);
					this.queueEvent(26);
					this.queueEvent(27);
					this.queueEvent(28);
					this.queueEvent(29);
					this.queueEvent(23);
					this.queueEvent(24);
					this.queueEvent(25);
					// The extra count makes the total 11 for ten events, so the bar starts at 1/11
					// before any event runs.
					this.eventCount++;
				}
				page = null;
				this.stopSound(0);
				System.gc();
				this.stopSound(6);
				System.gc();
				break;
			case 11:
			case 12:
				// Reloads the text tables (0) before the command labels (10) that read them.
				this.queueEvent(0);
				this.queueEvent(19);
				this.queueEvent(10);
				this.queueEvent(5);
				return;
			case 13:
				this.showMenu(2);
				return;
			default:
				return;
		}
		// Only states 2 and 10 reach here and clear the active page.
		this.activePage = page;
		this.activePageData = null;
	}

	/**
	 * Writes sound, language and vibration preferences
	 */
	public final void writeSettings(final DataOutputStream os) {
		// Order must match readSettings: boolean, int, boolean.
		try {
			os.writeBoolean(this.soundOn);
			os.writeInt(this.language);
			os.writeBoolean(this.vibrationOn);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Reads sound, language and vibration preferences
	 */
	public final void readSettings(final DataInputStream is) {
		// Reads in the order writeSettings writes: boolean, int, boolean. Any failure is rethrown
		// unchecked.
		try {
			this.setSound(is.readBoolean());
			System.gc();
			(new StringBuffer()).append("loading sound preferences...").append(this.soundOn).toString();
			this.setLanguage(is.readInt());
			(new StringBuffer()).append("loading language preferences...").append(this.language).toString();
			this.setVibration(is.readBoolean());
			(new StringBuffer()).append("loading vibration preferences...").append(this.vibrationOn).toString();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final boolean sendCommand(final int cmdid) {
		return this.saveHighScores(cmdid);
	}

	public final void setPlayerName(char[] message) {
		this.playerName = message;
	}

	public final void setLogo(Image logo) {
		this.splashPicture = logo;
	}

	/**
	 * Append an event to the loading queue, growing it when full
	 */
	private void queueEvent(final int event) {
		// An empty queue starts a new batch with a fresh ten-slot buffer, so eventCount counts
		// only this batch.
		if (this.pendingEventCount == 0) {
			this.eventWaitCount = new int[10];
			this.waitCount = 0;
			this.eventCount = 0;
		}

		int length = this.eventWaitCount.length;

		// A full buffer is unrolled into one ten slots larger. For example, with length 10 and
		// head 3, slots 3 to 9 go to 0 to 6 and slots 0 to 2 go to 7 to 9; the head becomes 0 and
		// the new event lands in slot 10.
		if (this.pendingEventCount == length) {
			int[] grown = new int[length + 10];
			int tail = length - this.waitCount;
			System.arraycopy(this.eventWaitCount, this.waitCount, grown, 0, tail);
			length += 10;

			System.arraycopy(this.eventWaitCount, 0, grown, tail, this.waitCount);

			this.eventWaitCount = grown;
			this.waitCount = 0;
		}
		int slot = (this.waitCount + this.pendingEventCount) % length;
		this.eventWaitCount[slot] = event;

		this.pendingEventCount++;
		this.eventCount++;
	}

	/**
	 * Handle frame update: run queued loading events, advance states and poll keys
	 */
	public final void updateFrame(final int deltaTime) {
		try {
			// In landscape the method returns before loading, state changes and key polling, so
			// prevKeys keeps its value.
			if (needsPortrait) {
				return;
			}

			frameCount++;
			if (0 == 0 && this.pendingEventCount > 0) {
				// While eventsPending is set, which onInterrupted does in states 9 and 10, the
				// queue is frozen and the progress bar stays where it is.
				if (!eventsPending) {
					// At least one event runs per frame, and more run until 100 ms have passed
					// since the batch began.
					long t = System.currentTimeMillis();
					do {
						int event = this.eventWaitCount[this.waitCount];
						boolean loaded = true;
						switch (event) {
							case 0:
								this.stringTable = this.loadTextTable(0);
								this.menuTexts = this.loadTextTable(2);
								this.selectCommand = this.getText(30, this.stringTable, 0);
								this.backCommand = this.getText(33, this.stringTable, 0);
								break;
							case 1:
								new Random(System.currentTimeMillis());
								// Sets defaults: sound off, vibration on, no language, input
								// length 8 and ten-entry score tables. The default scores are
								// filled only if the table holds none.
								this.initSave();
								this.playerName = new char[0];
								this.setSound(false);
								this.setVibration(true);
								this.addSpecialCode("#3000");
								this.pendingLevel = -1;
								this.pendingArg = -1;
								this.setLanguage(-1);
								this.resetCounters();
								this.maxInputLength = 8;
								this.names = new char[10][];
								this.scores = new int[10];
								if (this.countScores() == 0) {
									this.loadHighScores();
								}
								break;
							case 2:
							case 5:
								// A false result from init throws below before the head advances,
								// so the same event is retried next frame.
								loaded = this.init(event);
								break;
							case 3: {
								String[] soundFiles = {"/title.mid", "audio/midi",
										"/level1.mid", "audio/midi",
										"/level2.mid", "audio/midi",
										"/level3.mid", "audio/midi",
										"/win.mid", "audio/midi",
										"/lose.mid", "audio/midi",
										"/ScoreSumm.mid", "audio/midi",
										"", "audio/midi",
										"", "audio/midi",
										"", "audio/midi",
										"/Beep.mid", "audio/midi"};

								// Entries are path and MIME type pairs, so entry i goes to sound
								// slot i >> 1: "/win.mid" at 8 lands in slot 4. Eleven slots are
								// declared; empty paths and slots already loaded are skipped.
								this.setSoundCount(soundFiles.length >> 1);

								for (int i = 0; i < soundFiles.length; i += 2) {
									if (soundFiles[i] != "" && !this.hasSound(i >> 1)) {
										this.loadSound(soundFiles[i], soundFiles[i + 1], i >> 1);
										System.gc();
									}
								}
								System.gc();
								break;
							}
							case 4:
								this.splashPicture = UiView.loadImage("/splash.png");
								System.gc();
								this.developerImage = UiView.loadImage("/developer.png");
								System.gc();
								break;
							case 6:
							case 14:
							case 19:
								break;
							case 8:
								this.loadSettings();
								break;
							case 9:
								this.loadGame();
								break;
							case 10:
								// Every label comes from stringTable, so event 0 must already have
								// run.
								this.nextCommand = this.getText(30, this.stringTable, 0);
								this.noCommand = this.getText(33, this.stringTable, 0);
								this.confirmCommand = this.getText(30, this.stringTable, 0);
								this.acceptCommand = this.getText(30, this.stringTable, 0);
								this.declineCommand = this.getText(31, this.stringTable, 0);
								this.cancelCommand = this.getText(31, this.stringTable, 0);
								this.deleteCommand = this.getText(34, this.stringTable, 0);
								this.continueCommand = this.getText(32, this.stringTable, 0);
								this.secondaryCommand = this.getText(30, this.stringTable, 0);
								this.exitCommand = this.getText(38, this.stringTable, 0);
								this.infoText = this.getText(31, this.stringTable, 0);
								this.selectCommand = this.getText(30, this.stringTable, 0);
								this.backCommand = this.getText(33, this.stringTable, 0);
								this.yesCommand = this.getText(30, this.stringTable, 0);
								this.scoreData = this.getText(31, this.stringTable, 0);
								this.upArrow = this.getText(36, this.stringTable, 0);
								this.downArrow = this.getText(37, this.stringTable, 0);
								break;
							case 11:
								this.buildHud();
								// Two font files are registered under ids 72 and 81; hudFont and
								// mainFont both use 72 and headerFont uses 81.
								UiView.loadFont(new int[]{72}, "/k800-font");
								UiView.loadFont(new int[]{81}, "/k800-large");
								this.hudFont = new UiView(72, false);
								this.mainFont = new UiView(72, false);
								this.headerFont = new UiView(81, false);
								break;
							case 13:
								UiView.buildTables();
								UiView.buildTables();
								UiView.buildTables();
								UiView.buildPalette();
								UiView.buildGlyphs();
								DataTables.init();
								UiView.buildCache();
								SpriteTables.init();
								AnimationTables.init();
								AnimationTables.init();
								break;
							case 15:
								GameTables.init();
								break;
							case 16:
								ImageCache.loadImageTable();
								break;
							case 17:
								UiView.loadAnimations();
								break;
							case 18:
								BaseCanvas.loadAssets();
								break;
							case 20:
								BaseCanvas.initGame();
								break;
							case 21:
								BaseCanvas.initBoard();
								break;
							case 22:
								BaseCanvas.initScores();
								break;
							case 23:
								BaseCanvas.initAudio();
								break;
							case 24:
								BaseCanvas.initPlayer();
								break;
							case 25:
								BaseCanvas.initExtra();
								break;
							case 26:
							case 27:
							case 28:
							case 29:
								// The event id itself is passed along with the level index and
								// argument.
								UiView.loadLevel(event, BaseCanvas.levelIndex, BaseCanvas.levelArg);
								break;
							default:
								// Unlisted ids other than 7 run nothing but are still removed from
								// the queue.
								if (event == 7) {
									this.handlePending();
								}
								break;
						}
						System.gc();
						if (!loaded) {
							throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ")
									.append(this.eventWaitCount[this.waitCount]).toString());
						}
						// When the last event is consumed, the buffer is dropped and the loop ends
						// even if time remains.
						this.waitCount = (this.waitCount + 1) % this.eventWaitCount.length;
						if (--this.pendingEventCount <= 0) {
							this.pendingEventCount = 0;
							this.eventWaitCount = null;
							break;
						}
					} while (System.currentTimeMillis() - t < 100);
				}
			} else {
				// eventCount clears only on a frame that starts with an empty queue, which is what
				// makes loadingProgress return -4096.
				this.eventCount = 0;
			}

			this.tick();
			switch (this.currentState()) {
				case 0:
					// State 0 loads its splash and switches to 1 on the first frame with nothing
					// queued; state 1 then queues the startup batch.
					if (this.splashImage == null) {
						this.splashImage = UiView.loadImage("/iplay.png");
					}
					if (this.loadingProgress() == -4096) {
						this.replaceState(1);
					}
					break;
				case 1:
				case 3:
				case 11:
					if (this.loadingProgress() == -4096) {
						this.replaceState(5);
					}
					break;
				case 2:
					this.idleTimer += deltaTime;
					this.showInfo = true;
					// The developer screen leaves after 2000 ms or key 14, but only once loading
					// is done. In demo mode it goes to loading state 10 with slot and level 1.
					if (this.loadingProgress() == -4096 && (this.idleTimer > 2000 || this.keyDown(14))) {
						this.developerImage = null;
						if (demoMode) {
							BaseCanvas.currentSlot = 1;
							BaseCanvas.selectedLevel = 1;
							this.replaceState(10);
							break;
						}
						this.replaceState(5);
					}
					break;
				case 4:
					if (this.loadingProgress() == -4096) {
						this.replaceState(6);
					}
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 13:
					// Key 14 while menuState is 4 returns to the developer screen instead of
					// running the menu frame.
					if (this.menuState == 4 && this.keyDown(14)) {
						this.replaceState(2);
						break;
					}
					this.runFrame(deltaTime);
					break;
				case 9:
					this.updateGame();
					BaseCanvas.tickAudio();
					// The music stop is applied only in phases 2 and 11; otherwise musicPending
					// stays set for a later frame.
					if (BaseCanvas.musicPending && (BaseCanvas.phase == 2 || BaseCanvas.phase == 11)) {
						BaseCanvas.musicPending = false;
						this.stopAll();
					}
					if (BaseCanvas.reloadPending) {
						BaseCanvas.reloadPending = false;
						sendCommand(-1);
					}
					if (vibrationRequested) {
						vibrationRequested = false;
						// The vibration runs only while vibrationOn is set.
						if (this.vibrationOn) {
							BaseCanvas.vibrate(pendingVibration);
						}
					}
					// A requested sound stops everything first, then plays at the requested
					// volume.
					if (soundRequested) {
						this.stopAll();
						System.gc();
						soundRequested = false;
						this.setVolume(pendingSoundVolume);
						this.playSound(pendingSound, 0);
						System.gc();
					}
					break;
				case 10:
					if (this.loadingProgress() == -4096) {
						this.replaceState(9);
					}
					break;
				case 12:
					if (this.loadingProgress() == -4096) {
						this.replaceState(5);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		prevKeys = currentKeys;
		currentKeys = 0;
		int keys;
		// The first active event in this chain wins, and events are mapped in pairs to one code.
		// For example, events 4 and 6 both active give 5.
		if (this.hasEvent(4)) {
			keys = 5;
		} else if (this.hasEvent(17)) {
			keys = 5;
		} else if (this.hasEvent(6)) {
			keys = 3;
		} else if (this.hasEvent(18)) {
			keys = 3;
		} else if (this.hasEvent(2)) {
			keys = 2;
		} else if (this.hasEvent(15)) {
			keys = 2;
		} else if (this.hasEvent(8)) {
			keys = 4;
		} else if (this.hasEvent(16)) {
			keys = 4;
		} else if (this.hasEvent(5)) {
			keys = 1;
		} else if (this.hasEvent(14)) {
			keys = 1;
		} else if (this.hasEvent(21)) {
			keys = -6;
		} else if (this.hasEvent(22)) {
			keys = -7;
		} else if (this.hasEvent(0)) {
			keys = 10;
		} else if (this.hasEvent(1)) {
			keys = 6;
		} else if (this.hasEvent(3)) {
			keys = 7;
		} else if (this.hasEvent(7)) {
			keys = 8;
		} else if (this.hasEvent(9)) {
			keys = 9;
		} else if (this.hasEvent(10)) {
			keys = 11;
		} else if (this.hasEvent(11)) {
			keys = 12;
		} else if (this.hasEvent(19)) {
			keys = -8;
		} else if (this.hasEvent(20)) {
			keys = -9;
		} else {
			keys = 0;
		}
		currentKeys = keys;

		inputHeld = (currentKeys != 0) && (currentKeys == prevKeys); // Same input on consecutive frames?

		// Counts down while the same key stays held; flags stalled once the count runs out
		if (inputHeld && holdFrames > 0) {
			--holdFrames;
		} else if (inputHeld && holdFrames == 0) {
			stalled = true;
		} else {
			holdFrames = 3;
			stalled = false;
		}
	}

	/**
	 * Field order must match writeGame exactly: name, score count, name and score pairs, connected
	 * user, pendingLevel, 29 stats, 12 unlock flags. The score arrays take the stored count, so 0
	 * yields empty tables.
	 */
	public final void readGame(final DataInputStream is) {
		try {
			this.playerName = is.readUTF().toCharArray();
			(new StringBuffer()).append("loading user name...").append(new String(this.playerName)).toString();
			// A negative stored count throws while allocating, and the error is rethrown like any
			// read failure.
			int count = is.readInt();
			this.names = new char[count][];
			this.scores = new int[count];

			for (int i = 0; i < count; ++i) {
				this.names[i] = is.readUTF().toCharArray();
				this.scores[i] = is.readInt();
			}

			this.connectedUser = is.readUTF().toCharArray();
			(new StringBuffer()).append("loading connected user name...").append(new String(this.getNickname(false))).toString();

			this.pendingLevel = is.readInt();
			// Saved progress is reset before the 29 values are read, so fields not in the stream
			// keep their reset values.
			BaseCanvas.resetSaveData();

			for (int i = 0; i < 29; ++i) {
				BaseCanvas.progress[i] = is.readInt();
			}

			// The current slot is restored from progress entry 1.
			BaseCanvas.currentSlot = BaseCanvas.progress[1];

			for (int i = 0; i < 12; ++i) {
				BaseCanvas.levelFlags[i] = is.readBoolean();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Writes the fields readGame expects, in the same order; the nickname stands in for the
	 * connected user.
	 */
	public final void writeGame(final DataOutputStream os) {
		try {
			os.writeUTF(new String(this.playerName));
			// A null score table is written as count 0 so readGame still reads a consistent
			// stream.
			os.writeInt(this.scores != null ? this.scores.length : 0);

			for (int i = 0; i < (this.scores != null ? this.scores.length : 0); ++i) {
				// names must have at least as many entries as scores.
				os.writeUTF(new String(this.names[i]));
				os.writeInt(this.scores[i]);
			}

			os.writeUTF(new String(this.getNickname(false)));
			os.writeInt(this.pendingLevel);

			for (int i = 0; i < 29; ++i) {
				os.writeInt(BaseCanvas.progress[i]);
			}

			for (int i = 0; i < 12; ++i) {
				os.writeBoolean(BaseCanvas.levelFlags[i]);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown unchanged.
		// The RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point of the game.
 */
public class AppTHQLoot extends MIDlet implements Runnable {

    private static GameCanvas instance;
    private static AppTHQLoot midlet;
    private static Object lock = new Object();
    private static byte[] resourceBytes;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Layer[] layers = new Layer[1];
    private static boolean forceKeyCheck;
    private static int[] stateTable = {0, 1, 0};
    private static String currentText;
    private static int loadProgress;
    private static int[] values;
    private static byte[] dataBlock;
    private static byte[] indexBlock;
    private static int dataOffset;
    private static int dataLength;
    private static int[] offsets;
    private static int resourceCount;
    private static int resourceIndex;
    private static boolean initialized;
    private static boolean started;
    private static boolean loading;
    private static boolean hasFocus;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static long lastTick;
    private static byte[][] chunks;
    private static int loadedCount;
    private static long currentScreenFpsLimiter;
    private static int imageWidth;
    private static int coinCount;
    private static int scrollOffset;
    private static int currentOption;
    private static int valueIndex;
    private static int valueSource;
    private static int aboutPage;

    // Engine loop states
    private static final int EnginePaused = 1, EngineRunning = 2;
    private static volatile int gameState;
    private static boolean exiting;
    private static int[] screenValues;
    private static final Clock clock;
    private static int currentScreen;
    private static int errorCode;
    private static int[] keyMap;
    private static int[] colorTable2;
    private static int pendingCount;
    private static int screenStart;
    private static int budget;
    private static boolean dirty;
    private static boolean dirty2;
    private static boolean loaded;
    private static Cursor currentItem;
    private static int itemCount;
    private static int itemIndex;
    private static boolean headerDrawn;
    private static boolean footerDrawn;
    private static boolean focusLost;
    private static boolean finished;
    private static int[] links;
    private static StringBuffer textBuffer;
    private static int valueFormat;
    private static String positiveText;
    private static String infoText;
    private static String negativeText;
    private static String helpText;
    
    
    // ---- Game Lifecycle & Pause/Resume ----
    
    /**
     * State of the engine running.
     */
    private static boolean isRunning() { return gameState == EngineRunning; }
    
    /**
     * Pauses the running engine.
     */
    private static void pause(boolean hidden) {
		// The frame limiter and the key map are reset on every pause request, even when the engine
		// is already paused.
		currentScreenFpsLimiter = 0;
		
		clearKeyMap();
		
		if (gameState == EngineRunning) {
			gameState = EnginePaused;
			clock.pause();
			// Worker 4 runs only while the engine is paused. resume clears it again.
			startWorker(4);
			forceKeyCheck = false;
			
			for (int i = 0; i < 1; i++) {
				if (layers[i] != null) layers[i].pause();
			}
			
			markDirty(true);
			instance.repaint();
		}
		
	}
    
    /**
     * Resumes the engine from a paused state.
     */
    private static void resume() {
		// Once exiting is set, the engine is never resumed again.
		if (exiting) return;
				
		if (gameState == EnginePaused) {
			gameState = EngineRunning;
			
			currentScreenFpsLimiter = 0;
			
			clearKeyMap();
			
			// Makes the first loop pass after a resume re-read the keys.
			forceKeyCheck = true;
			for (int i = 0; i < 1; i++) {
				if (layers[i] != null) layers[i].resume(true);
			}
			markDirty(true);
			
			clock.resume();
			clearWorker(4);
			
			instance.repaint();
		}
	}
    
    /**
     * Returns the clock's current time.
     */
    final static int getTime() {
		return clock.elapsed();
	}
    
    
    /**
     * Determines the time left of the current screen's budget.
     */
    private static int getRemaining() {
		// The result is capped by the whole budget length. It counts up from the start of the
		// screen rather than down.
		return min(clock.elapsed() - screenStart, budget - screenStart);
	}
    
    
    /**
     * Determines the display name of the current left command key.
     * @return The localized string name of the left command key, or null if not defined
     */
    private static String getLeftKeyName() {
		int commandIndex = keyMap[0];
		// keyMap slot 5 is the fallback for the left key, and -128 marks an unbound slot.
		if (commandIndex == -128) commandIndex = keyMap[5];
		if (commandIndex == -128) return null;
		return getLocalizedString2(commandIndex);
	}
    
    /**
     * Determines the display name of the current right command key.
     * @return The localized string name of the right command key, or null if not defined
     */
    private static String getRightKeyName() {
		int commandIndex = keyMap[1];
		// keyMap slot 3 is the fallback for the right key.
		if (commandIndex == -128) commandIndex = keyMap[3];
		if (commandIndex == -128) return null;
		return getLocalizedString2(commandIndex);
	}
    
    
    private static boolean pressKey2(int k) {
    	int keyCode = keyMap[k];
    	if (keyCode == -128) return false;
    	handleKey(keyCode);
    	return true;
    }
    
    
    private static void queueKey(int i) {
		screenValues[currentScreen] = i;
		markDirty(false);
	}
    
    private static int getColorTable2Entry(int keyCode) {
		// Indexes at or beyond pendingCount read as unbound (-128) rather than reading past the
		// end of the filled entries.
		if (pendingCount <= keyCode) return -128;
		return colorTable2[keyCode];
	}
    
    /**
     * Schedules a repaint.
     * @param cache also raises the secondary dirty flag
     */
    static final void markDirty(boolean cache) {
		dirty = true;
		// The secondary flag stays set until something else clears it. A later call with false
		// does not lower it.
		dirty2 = cache || dirty2;
	}
    
    private static boolean isBusy() {
		return loaded || isRunning();
	}
    
    
    
    /**
     * Transitions the state machine to the requested screen.
     * @param nextScreen the destination screen constant
     * @param keepPrevious true to clear the back link of the current screen instead of recording one
     */
    private static final void setScreen(int nextScreen, boolean keepPrevious) {
		int prevScreen = currentScreen;
		
		// Update navigation screen stack
		if (!keepPrevious) {
			int m;
			// The target is already on the back-stack, so this is a return: the links from the
			// current screen back to the target are cleared, which prevents loops in the chain.
			if (links[nextScreen] != 0) {
				m = prevScreen;
				while (m != nextScreen && m != 0) {
					int n = links[m];
					links[m] = 0;
					m = n;
				}
			} else {
				// A new screen records where it came from, so that a later return can unwind to
				// this point.
				links[nextScreen] = prevScreen;
			}
		} else {
			// Forgetting the back link means that a return from the new screen cannot lead back to
			// the screen being left.
			links[prevScreen] = 0;
		}
		
		// Stays true while commands from the old and new screens run. It is cleared once the new
		// screen's budget is set.
		finished = true;
		
		// Leaving commands of the old screen
		int data = readPackedValue(0, currentScreen, 0);
		// The header command runs at most once per screen visit, even if it was not run while the
		// screen was shown.
		if (!headerDrawn) {
			handleCommand(data >>> 24);
			headerDrawn = true;
		}
		handleCommand((data >> 8) & 0xFF);
		if (currentItem != null) Cursor.reset();
		currentItem = null;
		itemCount = 0;
		itemIndex = 0;
		clearMarks();
		imageWidth = 0;
		coinCount = 0;
		
		// All per-screen state must be cleared before this switch, because the enter command below
		// already works on the new screen.
		currentScreen = nextScreen;
		headerDrawn = false;
		focusLost = false;
		footerDrawn = false;
		
		// Entering command of the new screen
		data = readPackedValue(0, currentScreen, 0);
		handleCommand((data >> 16) & 0xFF);
		int sceneType = readPackedValue(0, currentScreen, 2);
		sceneType = sceneType & 0xFF;
		// Scene type 1 is a single text item whose title comes from the flags byte or from a
		// per-screen case. Scene type 2 is a list backed by the register.
		if (sceneType == 1) {
			Cursor item = getCurrentEntry();
			currentItem = item;
			int flags = readPackedValue(0, currentScreen, 2) >> 16;
			flags = flags & 0xFF;
			String title;
			if (flags == 0) {
				switch (currentScreen) {
					case 10: {
						textBuffer.setLength(0);
						textBuffer.append(completedCount());
						textBuffer.append('/');
						textBuffer.append(9);
						String progress = textBuffer.toString();
						textBuffer.setLength(0);
						textBuffer.append(getString(155));
						fillPlaceholder(textBuffer, 0, progress);
						title = textBuffer.toString();
						break;
					}
					case 15:
						title = getString(77 + currentOption);
						break;
					case 16:
						title = infoText;
						break;
					case 17:
						title = isSuccess() ? positiveText : negativeText;
						break;
					case 18:
						title = helpText;
						break;
					case 30:
						switch (aboutPage) {
							case 0: {
								String version = midlet.getAppProperty("MIDlet-Version");
								if (version == null) {
									version = "Not available";
								}
								String name = midlet.getAppProperty("MIDlet-Name");
								if (name == null) {
									name = "Not available";
								}
								StringBuffer buffer = new StringBuffer(getString(3));
								fillPlaceholder(buffer, 0, version);
								fillPlaceholder(buffer, 1, name);
								title = buffer.toString();
								break;
							}
							default:
								title = getString(3 + aboutPage);
								break;
						}
						break;
					case 38:
						title = null;
						break;
					case 39:
						title = getString(88);
						break;
					case 41:
						title = getString(61);
						break;
					case 44:
						title = getString(59);
						break;
					case 50: {
						textBuffer.setLength(0);
						textBuffer.append(getString(-1));
						fillPlaceholder(textBuffer, 0, getString(117 + 1));
						title = textBuffer.toString();
						break;
					}
					case 51: {
						String text = formatValue(lookupValue(0, valueSource, valueIndex), valueFormat);
						textBuffer.setLength(0);
						textBuffer.append(getString(86));
						fillPlaceholder(textBuffer, 0, "|{h}");
						textBuffer.append(text);
						title = textBuffer.toString();
						break;
					}
					default:
						title = null;
						break;
				}
			} else {
				// A nonzero flags value selects a fixed string at offset 163. For example, flags 2
				// gives string 165.
				title = getString(flags + 163);
			}
			item.setText(title);
		} else if (sceneType == 2) {
			itemCount = registerSize();
			itemIndex = currentRegister();
			// Clamps a stale register position into the list range. An empty list (itemCount 0)
			// leaves the index at -1.
			if (itemIndex >= itemCount) {
				setCurrentRegister(itemIndex = itemCount - 1);
			}
		}
		updateTiles();
		
		// Start tick
		clock.reset();
		screenStart = clock.elapsed();
		
		int budgetFlag = lookupSlot(59);
		budgetFlag = budgetFlag & 0xFF;
		if (checkCondition(budgetFlag)) {
			int budgetTotal = readPackedValue(0, currentScreen, 1);
			// The duration is in the top 16 bits, so it can only be 0..65535. A value of 0 means
			// there is no limit, and 0x7FFFFFFF is used as a budget that never runs out.
			int durationMs = budgetTotal >>> 16;
			if (durationMs > 0) {
				budget = screenStart + durationMs;
			} else {
				budget = 0x7FFFFFFF;
			}
		}
		
		finished = false;
		// The secondary dirty flag is raised only on a real screen change, not when the same
		// screen is re-entered.
		markDirty(prevScreen != nextScreen);
	}
    
    private static boolean pressKey(int k) {
    	if (keyMap[k] != -128) {
			pressKey2(k);
			clearKeyMap();
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Processes a pending keypress.
     * @return true if the key was handled
     */
    private static boolean processPendingKey() {
		if (errorCode != -1) {
			return handleKey(errorCode);
		}
		return false;
	}
    
    /**
     * Applies screen state action to simulate a key press or select an element.
     * @param keyCode The key command ID or element ID
     * @return true if the key was handled
     */
    private static boolean handleKey(int keyCode) {
		// The stored key is consumed before it is handled, so processPendingKey cannot replay it.
		errorCode = -1;
		if (itemCount > 0) {
			int selection = itemIndex;
			switch (currentScreen) {
			case 13:
			case 19:
			case 22:
			case 23:
			case 29:
				// On these list screens the selection wraps around the item count before the key
				// is looked up.
				itemIndex = wrapIndex(itemIndex, itemCount, true);
				break;
			default:
				break;
			}

			if (itemIndex != selection) {
				markDirty(false);
				setCurrentRegister(itemIndex);
			}
		}

		// A key bound to the active text item takes priority over the screen's key table.
		if (currentItem != null && currentItem.getKeyCode() == keyCode) {
			currentItem.activate();
			onItemActivated();
			return true;
		}
		
		int prevScreen = currentScreen;
		// Low byte: condition, next byte: command, upper bits: opcode
		int opcode2 = lookupSlot(keyCode);
		
		// The condition byte gates both the command and the opcode. If it fails, the key is
		// reported as not handled.
		if (!checkCondition(opcode2 & 0xFF)) {
			return false;
		}
		handleCommand((opcode2 >> 8) & 0xFF);
		// The opcode only runs if the command did not change the screen, so it never acts on a
		// screen it was not meant for.
		if (prevScreen == currentScreen) {
			return runOpcode(opcode2 >> 16);
		}

		return false;
	}
    
    
}

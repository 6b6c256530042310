/*
 * Turns one key press into the next step of whichever screen is open, chosen by the byte field
 * state. The screens are the shops and forge, equipment, two betting mini-games, battle command
 * and target choice, level-up and new-spell announcements, the log, the map and the pause and
 * system menus. handleKey stores the key, handles a resume-from-pause key and a busy gate, then
 * switches on state. Each case reads its own sub-state (step, cursor, levelUpIndex, menuIndex) and
 * changes shared fields such as cash, itemLists, unitStats, equipGrid and unitData. Many branches
 * call party.paint at once so the new screen is drawn before the next frame.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScene extends  GameUtil {
	GameHost host;
	GameWorld party;
	/**
	 * Screen selector that handleKey switches on. Every case label below is a value it can hold,
	 * and transitions are made by assigning it directly inside the handlers.
	 */
	byte state = 1;
	/**
	 * Sub-step inside the current screen. Each case gives its own meaning to the values (0 to 7,
	 * and 11 in the forge), and most back-key branches step it down or reset it to 0.
	 */
	byte step = 0;
	byte mode;
	private byte levelIndex;
	byte menuIndex;
	short blinkTimer;
	byte pendingIndex = -1;
	/**
	 * Money. It is charged by the buy shop (price times quantity), the forge screens' caller, the
	 * 500 revive and the 100-per-round mini-games, and it rises by a quarter of the price on each
	 * sale.
	 */
	int cash = 0;
	String[] menuItems;
	/**
	 * Highlighted entry on the state-40 option screen. The handler keeps it between 0 and
	 * menuItems.length - 1 without wrapping.
	 */
	byte optionIndex = -1;
	private Image levelUpImage = null;
	private Image[][] tileImages;
	private Image panelImage;
	private Image frameImage;
	private Image arrowImage;
	Image backgroundImage = null;
	/**
	 * Seven lists whose entries are int arrays: [0] is an id and [1] is the owned count, since
	 * selling caps quantity at [1]. List 1 feeds forge recipes and list 2 holds gear. List 3 backs
	 * the spell screen, list 4 the equip choice, and lists 5 and 6 the two log pages.
	 */
	Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
			new Vector<>()};
	/**
	 * Number of list rows shown at once. The cursor helpers and the forge scrolling keep cursor
	 * inside firstVisible .. firstVisible + visibleRows - 1.
	 */
	byte visibleRows = 4;
	private byte savedCategory;
	public int keyCode;
	private byte targetRow;
	private byte targetColumn;
	/**
	 * While above zero, handleKey ignores every key until animCounter reaches 10. Some handlers
	 * also test it to block input during an animation.
	 */
	byte busy;
	byte[] stateFlags;
	byte category;
	Image cursorIcon;
	byte unitCount;
	byte mapIndex;
	byte currentUnit2;
	private byte bufferIndex;
	private byte nextUnit;
	private Image[] itemIcons2;
	private byte animFrame;
	private byte animDelay;
	int firstVisible;
	int cursor;
	private byte tutorialFrame;
	private byte tutorialDelay;
	private byte tutorialLine;
	/**
	 * Per battle unit command record, indexed by the same unit number as unitStats. The handlers
	 * use [0] as the id for skill levels, [2] for the chosen target, [4] for the action kind (2
	 * spell, 3 item) and [5] for the item id. [9] and [10] hold target rules and [11] is a flag.
	 */
	byte[][] unitData;
	byte animCounter;
	byte turnCount;
	private byte tutorialStep;
	byte battleFlag;
	private byte sideIndex;
	private boolean dropped;
	byte[] levels;
	/**
	 * Per unit stats. [0] is the current value that healing raises, capped at [1]. [2] is the pool
	 * spent by spells, capped at [3]. [8] is compared with equipLevel before gear can be worn.
	 */
	private int[][] unitStats;
	private int moneyReward;
	byte[] levelUpUnits;
	private byte[] skillTargets;
	/**
	 * Spell cost indexed [spell][level - 1]. Levels come from skillLevels and start at 1, so level
	 * 1 reads column 0.
	 */
	private short[][] skillCosts;
	/**
	 * Spell strength as a percentage of the target's maximum, indexed like skillCosts. For
	 * example, max 200 and power 30 restore 60.
	 */
	private short[][] skillPowers;
	private byte[] evolvableIds;
	byte sceneId;
	byte sceneStep;
	byte sceneTimer;
	private byte levelSource;
	private byte menuSub;
	/**
	 * Spell level per unit id and spell; 1-based, so the code subtracts 1 before indexing the cost
	 * and power tables.
	 */
	short[][] skillLevels;
	Image effectImage;
	short[][] frames2;
	short[][][] frameSequence;
	private String[] logTitles;
	String[] logTexts;
	byte logPage;
	private byte[][][] recipes;
	private byte[][] forgeItems;
	private int[][] prices;
	private byte forgeSlot;
	private byte actionMode;
	private byte shopOrigin;
	private byte itemTab;
	byte reviveMode;
	short[][][] attackTable;
	private int levelUpIndex;
	/**
	 * Worn gear by [side][slot], where 0 means empty. Side 0 is used for member ids 0 and 2, and
	 * side 1 for every other id.
	 */
	short[][] equipGrid;
	private byte[] equipKinds;
	private byte[] equipLevel;
	/**
	 * Rows 0 and 1 are written only when item 32 or 33 is equipped or removed. Column side is set
	 * to 1 on removal and 2 on equip, and column 2 copies column 0.
	 */
	private short[][] bonusTable;
	int scrollX;
	int scrollY;
	Image mapImage;
	short[][][] mapLayers;
	short[][][] mapObjects;
	String[][] mapLabels;
	short[][][] mapPaths;
	short[][] mapPoints;
	/**
	 * Per-dog pair reset to {10, 1} at the start of each race. The race itself advances these
	 * values and the dog positions outside handleKey.
	 */
	private byte[][] dogStates;
	private short dogPosition0;
	private short dogPosition1;
	private short dogPosition2;
	private byte pickIndex;
	private byte dogStep0;
	private byte dogSpeed0;
	private byte dogStep1;
	private byte dogSpeed1;
	private byte dogStep2;
	private byte dogSpeed2;
	/**
	 * Slot chosen in the -92 mini-game. Left and right wrap it through 0, 1, 2, and a new round
	 * starts it at 1.
	 */
	private short slotIndex;
	private byte wins;
	private byte rounds;
	private byte roundStage;
	/**
	 * Per-slot data for the -92 game. A confirm at step 3 counts a win when the chosen slot has
	 * [1] equal to 1.
	 */
	private int[][] slots;

	/**
	 * Dispatches a key press to the handler of the current screen state.
	 */
	public final void handleKey(int keyCode) {
		// Kept in the field before any dispatch. isConfirmKey takes no argument, so the key it
		// tests has to come from instance state.
		this.keyCode = keyCode;
		// The pause screen (98) resumes only on key '0' (code 48). It goes back to the screen
		// saved in host.resumeState and repaints, and it restarts the current track unless the
		// volume is 0.
		if (this.state == 98 && keyCode == 48 && keyCode == 48) {
			this.state = this.host.resumeState;
			this.party.paint(this.graphics);
			if (this.host.sound.volume == 0) {
				this.host.resetSound();
			} else {
				this.host.musicOn = true;
				this.host.musicActive = true;
				this.host.playSound(this.party.tracks[this.party.trackIndex], true);
			}

			clearFlag();
			return;
		}
		// While an animation is running, keys are swallowed. Once animCounter has reached 10, the
		// next key clears the gate, but that key is still not dispatched to any screen.
		if (this.busy > 0) {
			if (this.animCounter == 10) {
				this.busy = 0;
				this.animCounter = 0;
				clearFlag();
			}
			return;
		}
		switch(this.state) {
			// Paid full restore offered from state 100 with reviveMode 1. Step 0 charges 500 and
			// copies max into current for both pools of units 0 to 2, or goes to step 2 if money
			// is short. Steps 1 and 2 are result screens that return to the field.
			case -126:
				clearFlag();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							if (this.cash >= 500) {
								this.step = 1;
								this.cash -= 500;
								// initUnits(0) runs before the copy so the maxima in [1] and [3]
								// are current when they are copied into [0] and [2].
								this.initUnits(0);
								this.unitStats[0][0] = this.unitStats[0][1];
								this.unitStats[1][0] = this.unitStats[1][1];
								this.unitStats[2][0] = this.unitStats[2][1];
								this.unitStats[0][2] = this.unitStats[0][3];
								this.unitStats[1][2] = this.unitStats[1][3];
								this.unitStats[2][2] = this.unitStats[2][3];
								this.applyStats(0, 0);
								this.party.paint(this.graphics);
							} else {
								this.step = 2;
								this.party.paint(this.graphics);
							}
							break;
						case 1:
							this.resetState();
							this.mode = 0;
							this.blinkTimer = 0;
							this.step = 0;
							// pendingTimer of 30 is set on every return to the field from this
							// screen, as the map exit in state 25 also does.
							this.party.pendingTimer = 30;
							break;
						case 2:
							this.resetState();
							this.mode = 0;
							this.blinkTimer = 0;
							this.step = 0;
							this.party.pendingTimer = 30;
							break;
						default:
							break;
					}
				} else if (keyCode == -7 && this.step == 0) {
					this.resetState();
					this.mode = 0;
					this.blinkTimer = 0;
					this.step = 0;
					// The field scroll position is reset only when member slot 0 is not id 2 and
					// the active member is not the first.
					if (this.party.members[0] != 2 && this.party.active != 0) {
						this.party.scrollPos = 0;
					}
				}
				break;
			// Buy shop. Step 0 picks an item with up and down, step 1 sets the quantity in
			// levelUpIndex with left and right, step 2 asks to confirm, step 3 shows the result,
			// and a confirm there returns to step 0.
			case -121:
				if (this.isConfirmKey()) {
					int itemId;
					if (this.category == 0) {
						// In category 0 the cursor skips item id 12: cursor 0..11 buy ids 0..11
						// and cursor 12 buys id 13. Other categories use the cursor as the id.
						itemId = this.cursor >= 12 ? this.cursor + 1 : this.cursor;
					} else {
						itemId = this.cursor;
					}

					clearFlag();
					switch(this.step) {
						case 0:
							// Only one unit's price is checked here. The quantity limit on the
							// right key keeps the later total within cash.
							if (this.cash >= this.prices[this.category][itemId]) {
								this.step = 1;
								this.levelUpIndex = 1;
							} else {
								this.showMessage("您的银子不够");
							}
							break;
						case 1:
							this.step = 2;
							break;
						case 2:
							this.step = 3;
							// Total cost is price times quantity; for example, price 50 and
							// quantity 3 take 150. addItem then adds the same count to the
							// category's list.
							this.cash -= this.prices[this.category][itemId] * this.levelUpIndex;
							this.addItem(this.category, itemId, this.levelUpIndex);
							break;
						case 3:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					clearFlag();
					switch(this.step) {
						case 0:
							// shopOrigin decides where back leads: 1 reopens the shop menu, 0
							// hands control to the battle-turn state -70.
							if (this.shopOrigin == 1) {
								this.initMenu();
								this.party.paint(this.graphics);
							} else if (this.shopOrigin == 0) {
								this.state = -70;
							}
							break;
						case 1:
							this.step = 0;
							break;
						case 2:
							this.step = 1;
							break;
						case 3:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -1) {
					if (this.step == 0) {
						clearFlag();
						this.selectPrevious(this.category);
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						clearFlag();
						this.selectNext(this.category);
					}
				} else if (keyCode == -3) {
					// The quantity never drops below 1.
					if (this.step == 1 && this.levelUpIndex != 1) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -4 && this.step == 1 && this.levelUpIndex != this.cash / this.prices[this.category][this.cursor]) {
					++this.levelUpIndex;
				}
				break;
			// Sell shop with three categories (0, 1, 2). Step 0 lists owned entries, step 1 picks
			// the quantity, steps 2 and 3 confirm, and the confirm at step 3 pays and removes the
			// items.
			case -119:
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// An empty category cannot enter the quantity step, so
							// elementAt(cursor) below always has an entry while step is above 0.
							if (this.itemLists[this.category].size() > 0) {
								this.step = 1;
								this.levelUpIndex = 1;
							} else {
								this.showMessage("没有物品可卖");
							}
							break;
						case 1:
							this.step = 2;
							break;
						case 2:
							this.step = 3;
							break;
						case 3:
							// Each unit sells for a quarter of the buy price, rounded down before
							// multiplying: price 50 gives 12 each, so 3 units give 36. The id is
							// read before removeItem, which can shrink the list.
							this.cash += this.prices[this.category][((int[]) this.itemLists[this.category].elementAt(this.cursor))[0]] / 4 * this.levelUpIndex;
							this.removeItem(this.category, ((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.levelUpIndex);
							// The cursor is clamped after removal because selling the last of an
							// entry may remove it and leave the cursor past the end.
							this.clampCursor(this.category);
							this.step = 0;
							// Only categories 0 and 1 show a text description, and only when
							// something remains. Category 2 refreshes its row display with
							// selectRow instead.
							if ((this.category == 0 || this.category == 1) && this.itemLists[this.category].size() > 0) {
								this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
							}

							this.selectRow(0);
							System.gc();
							break;
						default:
							break;
					}
				}

				// This key chain is a separate if and not an else of the confirm test, so arrow
				// keys are handled here whatever isConfirmKey returned.
				if (keyCode == -1) {
					if (this.step == 0) {
						clearFlag();
						this.moveCursorUp(this.category);
						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.selectRow(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						clearFlag();
						this.moveCursorDown(this.category);
						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.selectRow(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					}
				} else if (keyCode == -3) {
					clearFlag();
					if (this.step == 0) {
						this.firstVisible = 0;
						this.cursor = 0;
						this.visibleRows = 3;
						// Left cycles the category backwards with wrap: the post-decrement turns 1
						// into 0, while 0 is caught by the test and becomes 2. Cursor and scroll
						// are reset, since the new list may be shorter.
						if (this.category-- == 0) {
							this.category = 2;
						}

						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.selectRow(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					} else if (this.step == 1 && this.levelUpIndex != 1) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -4) {
					clearFlag();
					if (this.step == 0) {
						this.firstVisible = 0;
						this.cursor = 0;
						this.visibleRows = 3;
						// Right cycles forwards the same way: 2 wraps to 0, otherwise the category
						// simply increases.
						if (this.category++ == 2) {
							this.category = 0;
						}

						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.selectRow(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					} else if (this.step == 1 && this.levelUpIndex != ((int[]) this.itemLists[this.category].elementAt(this.cursor))[1]) {
						++this.levelUpIndex;
					}
				} else if (keyCode == -7) {
					clearFlag();
					switch(this.step) {
						case 0:
							// Back from the list restores the category that was active before the
							// sell screen and reopens the shop menu with the sell entry (index 1)
							// highlighted.
							this.category = this.savedCategory;
							this.initMenu();
							this.menuIndex = 1;
							this.party.paint(this.graphics);
							System.gc();
							break;
						// Back is ignored at the final confirm step. Every other step above 0
						// steps back by one.
						case 3:
							break;
						default:
							--this.step;
							break;
					}
				}
				break;
			// Three-slot mini-game. A confirm at step 0 pays 100 and starts a round at step 1. At
			// step 3 the player picks a slot and confirms to score it. Step 6 ends the game and a
			// confirm there resets the counters. The steps in between are advanced outside
			// handleKey.
			case -92:
				clearFlag();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// A new round can start only when no animation holds busy.
							if (this.busy == 0) {
								if (this.cash >= 100) {
									this.cash -= 100;
									this.pickIndex = 40;
									this.step = 1;
									this.showMessage("游戏开始");
								} else {
									this.showMessage("您的金钱不足!");
									this.step = 0;
								}
							}
							break;
						case 3:
							if (this.slots[this.slotIndex][1] == 1) {
								++this.wins;
							}

							this.step = 4;
							break;
						case 6:
							this.resetMiniGame();
							this.wins = 0;
							this.rounds = 0;
							this.step = 0;
							this.blinkTimer = 0;
							this.slotIndex = 1;
							this.roundStage = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					// Back leaves only from the idle or finished steps, and it drops the
					// mini-game's effect image and frame tables so they can be freed.
					switch(this.step) {
						case 0:
						case 6:
							this.resetState();
							this.blinkTimer = 0;
							this.step = 0;
							this.effectImage = null;
							this.frames2 = null;
							this.frameSequence = null;
							this.cursorIcon = null;
							break;
						default:
							break;
					}
				} else if (keyCode != -3 && keyCode != 52) {
					if ((keyCode == -4 || keyCode == 54) && this.step == 3 && this.busy == 0 && this.slotIndex++ == 2) {
						this.slotIndex = 0;
					}
				} else if (this.step == 3 && this.busy == 0 && this.slotIndex-- == 0) {
					this.slotIndex = 2;
				}
				break;
			// Dog race betting. Step 0 checks money, step 1 picks one of three dogs, step 2 picks
			// the stake, step 3 confirms and pays, and step 4 starts the race. Step 7 is the
			// result screen, and a confirm there sets up a new race.
			case -91:
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							if (this.cash >= 100) {
								this.showMessage("请选择您要下注的小狗");
								this.step = 1;
								this.pickIndex = 0;
							} else {
								this.showMessage("您的金钱不足");
								this.step = 0;
							}
							break;
						case 1:
							this.showMessage("请选择您要下注的钱数");
							this.step = 2;
							this.cursor = 0;
							break;
						case 2:
							if (this.busy == 0) {
								// The stake is 100 plus 100 per cursor step, with the cursor held
								// in 0..4, so 100 to 500; cursor 2 means 300. Money is only
								// checked here and is taken at step 3, so backing out from step 3
								// costs nothing.
								if (this.cash >= 100 + this.cursor * 100) {
									this.step = 3;
								} else {
									this.showMessage("您的金钱不足");
									this.step = 0;
								}
							}
							break;
						case 3:
							this.cash -= 100 + this.cursor * 100;
							this.step = 4;
							// blinkTimer starts at 4 here rather than 0; the race display
							// presumably counts from it, and the value is set on entering step 4.
							this.blinkTimer = 4;
							break;
						case 7:
							this.step = 0;
							this.blinkTimer = 0;
							// Every dog restarts at position 0 with state {10, 1} and a fresh
							// random speed from nextRandom(3).
							this.dogStates = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
							this.dogPosition0 = 0;
							this.dogPosition1 = 0;
							this.dogPosition2 = 0;
							this.slotIndex = 0;
							this.dogSpeed0 = (byte) nextRandom(3);
							this.dogSpeed1 = (byte) nextRandom(3);
							this.dogSpeed2 = (byte) nextRandom(3);
							this.dogStep0 = 0;
							this.dogStep1 = 0;
							this.dogStep2 = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					switch(this.step) {
						case 0:
						case 7:
							this.resetState();
							this.blinkTimer = 0;
							this.step = 0;
							this.effectImage = null;
							this.frames2 = null;
							this.frameSequence = null;
							break;
						case 3:
							this.showMessage("请选择您要下注的小狗");
							this.step = 1;
							break;
						default:
							break;
					}
				} else if (keyCode != -3 && keyCode != 52) {
					if (keyCode == -4 || keyCode == 54) {
						switch(this.step) {
							case 1:
								// Dog choice wraps through 0, 1, 2 in both directions, using the
								// post-increment and post-decrement pattern.
								if (this.pickIndex++ == 2) {
									this.pickIndex = 0;
								}
								break;
							case 2:
								// The stake cursor stops at 4 and at 0 instead of wrapping, and it
								// does not move while busy.
								if (this.busy == 0 && this.cursor != 4) {
									++this.cursor;
								}
								break;
							default:
								break;
						}
					}
				} else {
					switch(this.step) {
						case 1:
							if (this.pickIndex-- == 0) {
								this.pickIndex = 2;
							}
							break;
						case 2:
							if (this.busy == 0 && this.cursor != 0) {
								--this.cursor;
							}
							break;
						default:
							break;
					}
				}

				clearFlag();
				break;
			// Equipment slot picker. levelUpIndex selects slot 0..3 without wrapping. Confirm
			// opens the gear list for that slot in state -26, and back returns to the party menu
			// 111.
			case -88:
				clearFlag();
				if (keyCode == -1) {
					if (this.levelUpIndex != 0) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -2) {
					if (this.levelUpIndex != 3) {
						++this.levelUpIndex;
					}
				} else if (keyCode == -7) {
					this.state = 111;
					this.levelUpIndex = 0;
				} else if (this.isConfirmKey()) {
					this.state = -26;
					this.levelUpImage = this.host.loadImage("/war/levelup.png");
					this.firstVisible = 0;
					this.cursor = 0;
					this.visibleRows = 3;
					// List 4 is rebuilt for the chosen slot before the list screen draws from it,
					// with cursor and scroll reset first.
					this.rebuildItemList(this.levelUpIndex);
					this.selectRow(1);
				}
				break;
			// Forge. At step 0 each recipe ingredient is checked against list 1. Step 1 crafts the
			// item, step 2 loads the member icons, step 3 equips it on a chosen member, and step 4
			// returns to the list.
			case -82:
				clearFlag();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// recipes[item][0] holds the ingredient ids and recipes[item][1] the
							// matching counts. calcCost(1, id) returns the entry's index in list
							// 1, or -1 when the ingredient is not owned.
							for (int material = 0; material < this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][0].length; ++material) {
								int index = this.calcCost(1, this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][0][material]);
								if (index == -1) {
									this.showMessage("材料不足");
									this.step = 0;
									break;
								}

								int owned = ((int[]) this.itemLists[1].elementAt(index))[1];
								if (owned < this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][1][material]) {
									this.showMessage("材料不足");
									this.step = 0;
									break;
								}

								this.step = 1;
								this.computeTotals();
								this.initUnits(0);
							}
							break;
						case 1:
							this.step = 2;
							// The crafted item goes into the gear list before the ingredients are
							// removed, taking recipes[item][1][i] of each.
							this.addItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
							for (int material = 0; material < this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][0].length; ++material) {
								this.removeItem(1, this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][0][material], this.recipes[this.forgeItems[this.forgeSlot][this.cursor]][1][material]);
							}
							break;
						case 2:
							this.step = 3;
							this.levelUpIndex = 0;
							this.itemIcons2 = new Image[3];
							this.itemIcons2[0] = this.host.loadImage("/temp/0.png");
							this.itemIcons2[1] = this.host.loadImage("/temp/1.png");
							this.itemIcons2[2] = this.host.loadImage("/temp/0.png");
							break;
						case 3: {
							int side;
							// Member ids 0 and 2 share equipment side 0; any other id uses side 1.
							if (this.party.members[this.levelUpIndex] != 0 && this.party.members[this.levelUpIndex] != 2) {
								side = 1;
							} else {
								side = 0;
							}

							// The item is refused unless the member is id 0 or 2 and the kind is
							// 0, 2 or 4, or the member is id 1 and the kind is 1, 3 or 5. For
							// example, member 1 with a kind-2 item gets the not-their-gear
							// message.
							if ((this.party.members[this.levelUpIndex] != 0 && this.party.members[this.levelUpIndex] != 2
									|| this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 0 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 2 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 4)
									&& (this.party.members[this.levelUpIndex] != 1
									|| this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 1 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 3 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 5)) {
								this.showMessage("不是" + this.party.names[this.party.members[this.levelUpIndex]] + "装备 ");
								break;
							}

							// Unit stat [8] must be at least the item's equipLevel, otherwise the
							// level message is shown.
							if (this.unitStats[this.party.members[this.levelUpIndex]][8] >= this.equipLevel[this.forgeItems[this.forgeSlot][this.cursor]]) {
								// items 21..30 go into the accessory slot
								if (this.forgeItems[this.forgeSlot][this.cursor] >= 21 && this.forgeItems[this.forgeSlot][this.cursor] <= 30) {
									// When the slot is taken, the worn item goes back into list 2
									// before the new one replaces it, so swapping never loses
									// gear.
									if (this.equipGrid[side][2] == 0) {
										this.equipGrid[side][2] = (short) this.forgeItems[this.forgeSlot][this.cursor];
										this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
									} else {
										this.addItem(2, this.equipGrid[side][2], 1);
										this.equipGrid[side][2] = (short) this.forgeItems[this.forgeSlot][this.cursor];
										this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
									}

									this.step = 4;
									this.levelUpIndex = 0;
									// After any change of gear, totals are recomputed and
									// initUnits(0) runs so the displayed stats match.
									this.computeTotals();
									this.initUnits(0);
									break;
								}

								// Other gear goes into the slot numbered by forgeSlot, which is
								// the same index that selects the forge list.
								if (this.equipGrid[side][this.forgeSlot] == 0) {
									this.equipGrid[side][this.forgeSlot] = (short) this.forgeItems[this.forgeSlot][this.cursor];
									this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
								} else {
									this.addItem(2, this.equipGrid[side][this.forgeSlot], 1);
									this.equipGrid[side][this.forgeSlot] = (short) this.forgeItems[this.forgeSlot][this.cursor];
									this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
								}

								this.step = 4;
								this.levelUpIndex = 0;
								this.computeTotals();
								this.initUnits(0);
								break;
							}

							this.showMessage("等级不够不能装备 ");
							break;
						}
						case 4:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					if (this.step == 0) {
						this.initMenu();
						this.party.paint(this.graphics);
					} else if (this.step == 1 || this.step == 2 || this.step == 3 || this.step == 11) {
						this.step = 0;
						this.levelUpIndex = 0;
					}
				} else if (keyCode == -1) {
					if (this.step == 0) {
						// Up wraps from the first entry to the last and scrolls so the last rows
						// fill the window; for example, 6 items and 4 rows give firstVisible 2.
						// Otherwise the window follows the cursor upward.
						if (this.cursor-- == 0) {
							this.cursor = (byte) (this.forgeItems[this.forgeSlot].length - 1);
							this.firstVisible = (byte) (this.forgeItems[this.forgeSlot].length < this.visibleRows ? 0 : this.forgeItems[this.forgeSlot].length - this.visibleRows);
						}

						if (this.cursor < this.firstVisible) {
							this.firstVisible = this.cursor;
						}
					} else if (this.step == 3 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						if (this.cursor++ == this.forgeItems[this.forgeSlot].length - 1) {
							this.cursor = 0;
							this.firstVisible = 0;
						}

						// Down wraps to the top, or scrolls the window just enough to show the
						// cursor; for example, cursor 4, window start 0 and 4 rows move the start
						// to 1.
						if (this.cursor >= this.visibleRows + this.firstVisible) {
							this.firstVisible = this.cursor - this.visibleRows + 1;
						}
					} else if (this.step == 3 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}
				}
				break;
			// Spell list. levelSource 0 means it was opened for a battle command, 1 means it was
			// opened from the party menu. Confirm first pages the text box and acts only when the
			// text is finished.
			case -80:
				if (this.isConfirmKey()) {
					clearFlag();
					if (this.itemLists[3].size() > 0) {
						this.party.textBox.nextPage();
						if (this.party.textBox.finished) {
							switch(this.levelSource) {
								case 0:
									this.menuSub = (byte) ((int[]) this.itemLists[3].elementAt(this.cursor))[0];
									this.selectSkill(this.menuSub);
									// In battle the cost is looked up with the spell level of
									// unitData[current][0], and it is checked against the acting
									// unit's own pool [2].
									if (this.skillCosts[this.menuSub][this.skillLevels[this.unitData[this.currentUnit2][0]][this.menuSub] - 1] <= this.unitStats[this.currentUnit2][2]) {
										// skillTargets chooses the follow-up. Type 0 is one enemy,
										// picked in state -72. Type 1 is all enemies, with target
										// unitCount. Type 2 is one ally, picked in state -75. Type
										// 3 is all allies, with target 0.
										switch(this.skillTargets[this.menuSub]) {
											case 0:
												this.state = -72;
												this.unitData[this.currentUnit2][10] = 0;
												this.unitData[this.currentUnit2][4] = 2;
												// Enemies occupy unit indices from unitCount upward,
												// so the first target is the first one whose [0] is
												// still above 0.
												this.nextUnit = this.unitCount;

												while(this.unitStats[this.nextUnit][0] <= 0) {
													++this.nextUnit;
												}

												this.targetRow = this.computeTargetRow();
												this.targetColumn = 0;
												break;
											case 1:
												this.unitData[this.currentUnit2][10] = 1;
												this.unitData[this.currentUnit2][4] = 2;
												this.unitData[this.currentUnit2][2] = this.unitCount;
												// The command is complete, so the next living ally
												// gets a turn. If there is none, playTurn resolves
												// the round; otherwise openStatus shows the next
												// ally's command menu. The same pattern follows
												// every finished command below.
												++this.currentUnit2;

												while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
													++this.currentUnit2;
												}

												if (this.currentUnit2 > this.unitCount - 1) {
													this.playTurn();
												} else {
													this.openStatus();
												}
												break;
											case 2:
												this.state = -75;
												this.unitData[this.currentUnit2][10] = 2;
												this.unitData[this.currentUnit2][4] = 2;
												this.bufferIndex = 0;
												break;
											case 3:
												this.unitData[this.currentUnit2][10] = 3;
												this.unitData[this.currentUnit2][4] = 2;
												this.bufferIndex = 0;
												this.unitData[this.currentUnit2][2] = this.bufferIndex;
												++this.currentUnit2;

												while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
													++this.currentUnit2;
												}

												if (this.currentUnit2 > this.unitCount - 1) {
													this.playTurn();
												} else {
													this.openStatus();
												}
												break;
											default:
												break;
										}
										break;
									}

									this.showMessage("法力不足,请用物品补充");
									break;
								case 1:
									if (this.step == 0) {
										this.menuSub = (byte) ((int[]) this.itemLists[3].elementAt(this.cursor))[0];
										// Outside battle, only spells 2 and 8 can be cast.
										if (this.menuSub != 2 && this.menuSub != 8) {
											this.showMessage("只能在战斗中使用");
											break;
										}

										if (this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.active]][2]) {
											this.step = 1;
											this.levelUpIndex = 0;
											this.itemIcons2 = new Image[3];
											this.itemIcons2[0] = this.host.loadImage("/temp/0.png");
											this.itemIcons2[1] = this.host.loadImage("/temp/1.png");
											this.itemIcons2[2] = this.host.loadImage("/temp/0.png");
											break;
										}

										this.showMessage("法力不足,请用物品补充");
										break;
									}

									if (this.step == 1) {
										if (this.menuSub == 2) {
											if (this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.active]][2]) {
												// Spell 2 heals one member by power percent of its
												// maximum, capped at the maximum. When the target is
												// id 2, unit 0's [0] is raised and capped as well.
												if (this.unitStats[this.party.members[this.levelUpIndex]][0] < this.unitStats[this.party.members[this.levelUpIndex]][1]) {
													this.unitStats[this.party.members[this.levelUpIndex]][0] += this.unitStats[this.party.members[this.levelUpIndex]][1]
															* this.skillPowers[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1] / 100;
													if (this.party.members[this.levelUpIndex] == 2) {
														this.unitStats[0][0] += this.unitStats[this.party.members[this.levelUpIndex]][1]
																* this.skillPowers[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1] / 100;
													}

													if (this.unitStats[this.party.members[this.levelUpIndex]][0] > this.unitStats[this.party.members[this.levelUpIndex]][1]) {
														this.unitStats[this.party.members[this.levelUpIndex]][0] = this.unitStats[this.party.members[this.levelUpIndex]][1];
													}

													if (this.party.members[this.levelUpIndex] == 2 && this.unitStats[0][0] > this.unitStats[0][1]) {
														this.unitStats[0][0] = this.unitStats[0][1];
													}

													// When the caster is id 2, the cost comes out of
													// unit 0's pool rather than its own row.
													if (this.party.members[this.party.active] == 2) {
														this.unitStats[0][2] -= this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1];
														break;
													}

													this.unitStats[this.party.members[this.party.active]][2] -= this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1];
													break;
												}

												this.showMessage("无需使用");
												break;
											}

											this.showMessage("法力不足,请用物品补充");
											break;
										}

										if (this.menuSub == 8) {
											if (this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.active]][2]) {
												boolean needed = false;

												// Spell 8 is cast only when some member is below
												// maximum. It then heals every row of unitStats by
												// the same percent, each capped at its own maximum.
												for (int member = 0; member < this.party.members.length; ++member) {
													if (this.unitStats[this.party.members[member]][0] != this.unitStats[this.party.members[member]][1]) {
														needed = true;
														break;
													}
												}

												if (needed) {
													for (int unit = 0; unit < this.unitStats.length; ++unit) {
														this.unitStats[unit][0] += this.unitStats[unit][1] * this.skillPowers[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1]
																/ 100;
														if (this.unitStats[unit][0] > this.unitStats[unit][1]) {
															this.unitStats[unit][0] = this.unitStats[unit][1];
														}
													}

													if (this.party.members[this.party.active] == 2) {
														this.unitStats[0][2] -= this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1];
														break;
													}

													this.unitStats[this.party.members[this.party.active]][2] -= this.skillCosts[this.menuSub][this.skillLevels[this.party.members[this.party.active]][this.menuSub] - 1];
													break;
												}

												this.showMessage("无需使用");
												break;
											}

											this.showMessage("法力不足,请用物品补充");
										}
									}
									break;
								default:
									break;
							}
						}
					} else {
						this.showMessage("没有法术可用");
					}
				} else if (keyCode == -7) {
					clearFlag();
					switch(this.levelSource) {
						case 0:
							this.openStatus();
							break;
						case 1:
							if (this.step == 0) {
								this.state = 111;
							} else if (this.step == 1) {
								this.step = 0;
								// When the dropped flag is set, backing out of member choice puts
								// id 2 back into member slot 0 and clears the flag.
								if (this.dropped) {
									this.party.members[0] = 2;
									this.dropped = false;
								}
							}
							break;
						default:
							break;
					}
				} else if (keyCode == -1) {
					// In the list, up and down also refresh the status box for the new spell,
					// using the battle unit or the active member as the owner. At step 1 they pick
					// the target member with wrap.
					if (this.itemLists[3].size() > 0 && this.step == 0) {
						this.moveCursorUp(3);
						if (this.levelSource == 0) {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						} else {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.active]);
						}
					} else if (this.step == 1 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}

					clearFlag();
				} else if (keyCode == -2) {
					if (this.itemLists[3].size() > 0 && this.step == 0) {
						clearFlag();
						this.moveCursorDown(3);
						if (this.levelSource == 0) {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						} else {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.active]);
						}
					} else if (this.step == 1 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}

					clearFlag();
				}
				break;
			// Log screen with two pages: page 1 uses list 5 and page 0 uses list 6. '5' (53) pages
			// the text, left and right switch pages, and '1', '3' or back close the screen.
			case -79:
				if (keyCode == 53) {
					this.party.textBox.nextPage();
				} else if (keyCode != 49 && keyCode != 51 && keyCode != -7) {
					if (keyCode != -3 && keyCode != -4) {
						if (keyCode == -1) {
							clearFlag();
							if (this.logPage == 1) {
								this.moveCursorUp(5);
								if (this.itemLists[5].size() > 0) {
									// Every cursor move rebuilds the text box for the newly
									// selected entry and sets it to mode 4.
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setMode(4);
								}
							} else {
								this.moveCursorUp(6);
								if (this.itemLists[6].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setMode(4);
								}
							}
						} else if (keyCode == -2) {
							clearFlag();
							if (this.logPage == 1) {
								this.moveCursorDown(5);
								if (this.itemLists[5].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setMode(4);
								}
							} else {
								this.moveCursorDown(6);
								if (this.itemLists[6].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setMode(4);
								}
							}
						}
					} else {
						if (this.logPage != 1) {
							this.selectPage(1);
							this.logPage = 1;
							this.firstVisible = 0;
							this.cursor = 0;
							this.visibleRows = 2;
							if (this.itemLists[5].size() > 0) {
								this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
								this.party.textBox.setMode(4);
							}
						} else {
							this.selectPage(0);
							this.logPage = 0;
							this.firstVisible = 0;
							this.visibleRows = 2;
							// Page 0 opens at its newest entry with a two-row window; for example,
							// 5 entries give cursor 4 and firstVisible 3.
							if (this.itemLists[6].size() > 1) {
								this.cursor = this.itemLists[6].size() - 1;
								if (this.itemLists[6].size() >= 2) {
									this.firstVisible = (byte) (this.cursor - 2 + 1);
								} else {
									this.firstVisible = 0;
								}
							}

							if (this.itemLists[6].size() > 0) {
								this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
								this.party.textBox.setMode(4);
							}
						}

						clearFlag();
					}
				} else {
					// On page 0 the screen closes only when list 6 has entries. On page 1 with
					// entries, the key first pages the text and closes once it is finished; an
					// empty page 1 closes at once.
					if (this.logPage == 0) {
						if (this.itemLists[6].size() > 0) {
							if (!this.party.textBox.finished) {
								this.resetState();
								this.logTitles = null;
								this.logTexts = null;
							} else {
								this.resetState();
								this.logTitles = null;
								this.logTexts = null;
							}
						}
					} else if (this.logPage == 1) {
						if (this.itemLists[5].size() > 0) {
							this.party.textBox.nextPage();
							if (this.party.textBox.finished) {
								this.resetState();
								this.logTitles = null;
								this.logTexts = null;
							}
						} else {
							this.resetState();
							this.logTitles = null;
							this.logTexts = null;
						}
					}

					clearFlag();
				}
				break;
			// Item list. actionMode 0 serves a battle command and 1 the party menu. Left and right
			// switch between tab 0 and tab 1, which cannot be used, and only at step 0.
			case -76:
				clearFlag();
				if (this.isConfirmKey()) {
					if (this.actionMode == 0) {
						if (this.itemLists[this.itemTab].size() > 0) {
							this.menuSub = (byte) ((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0];
							if (this.itemTab == 0) {
								// In battle, item 14 is refused. Items 10 and 11 act on the whole
								// side at once: target 0, flag [11] set, item removed now, and the
								// next unit's turn. Other items go on to ally choice in state -75
								// and are removed there.
								if (this.menuSub == 14) {
									this.showMessage("不能使用此道具");
								} else if (this.menuSub != 10 && this.menuSub != 11) {
									this.state = -75;
									this.bufferIndex = 0;
									this.unitData[this.currentUnit2][4] = 3;
									this.unitData[this.currentUnit2][5] = this.menuSub;
								} else {
									this.bufferIndex = 0;
									this.unitData[this.currentUnit2][2] = this.bufferIndex;
									this.unitData[this.currentUnit2][4] = 3;
									this.unitData[this.currentUnit2][11] = 1;
									this.unitData[this.currentUnit2][5] = this.menuSub;
									this.removeItem(0, this.unitData[this.currentUnit2][5], 1);
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
							} else if (this.itemTab == 1) {
								this.showMessage("不能使用材料");
							}
						} else {
							this.showMessage("没有物品可用");
						}
					} else if (this.actionMode == 1) {
						if (this.step == 0) {
							if (this.itemLists[this.itemTab].size() > 0) {
								this.menuSub = (byte) ((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0];
								if (this.itemTab == 1) {
									this.showMessage("不能使用材料");
								} else if (this.menuSub == 14) {
									this.showMessage("不能使用此道具");
								} else if (this.menuSub != 13 && this.menuSub != 9 && this.menuSub != 8) {
									this.step = 1;
									this.levelUpIndex = 0;
									this.itemIcons2 = new Image[3];
									this.itemIcons2[0] = this.host.loadImage("/temp/0.png");
									this.itemIcons2[1] = this.host.loadImage("/temp/1.png");
									this.itemIcons2[2] = this.host.loadImage("/temp/0.png");
								} else {
									this.showMessage("只能在战斗中使用");
								}
							} else {
								this.showMessage("没有物品可用");
							}
						} else if (this.step == 1) {
							// Items 0 to 2 restore [0] for one member that is below maximum. Items
							// 3, 7, 10 and 11 apply to every row when any member is short in
							// either pool. Items 4 to 6 restore pool [2] for one member.
							if (this.menuSub == 0 || this.menuSub == 1 || this.menuSub == 2) {
								// calcCost(0, id) gives -1 when the item is no longer in list 0,
								// which happens after the last one is used while the screen stays
								// open.
								int index = this.calcCost(0, this.menuSub);
								if (index == -1) {
									this.showMessage("此物品已用完");
								} else if (this.unitStats[this.party.members[this.levelUpIndex]][0] < this.unitStats[this.party.members[this.levelUpIndex]][1]) {
									this.applyEffect(this.unitStats, this.party.members[this.levelUpIndex], this.menuSub, 0);
									// As with spell 2, healing member id 2 also applies the same
									// effect to unit 0.
									if (this.party.members[this.levelUpIndex] == 2) {
										this.applyEffect(this.unitStats, 0, this.menuSub, 0);
									}

									this.removeItem(0, this.menuSub, 1);
									// The cursor is clamped after each use, since using the last
									// item can remove its entry.
									this.clampCursor(0);
								} else {
									this.showMessage("无需使用");
								}
							} else if (this.menuSub == 3 || this.menuSub == 7 || this.menuSub == 10 || this.menuSub == 11) {
								int index = this.calcCost(0, this.menuSub);
								if (index == -1) {
									this.showMessage("此物品已用完");
								} else {
									boolean needed = false;

									for (int member = 0; member < this.party.members.length; ++member) {
										if (this.unitStats[this.party.members[member]][0] != this.unitStats[this.party.members[member]][1] || this.unitStats[this.party.members[member]][2] != this.unitStats[this.party.members[member]][3]) {
											needed = true;
											break;
										}
									}

									if (needed) {
										for (int unit = 0; unit < this.unitStats.length; ++unit) {
											this.applyEffect(this.unitStats, unit, this.menuSub, 0);
										}

										this.removeItem(0, this.menuSub, 1);
										this.clampCursor(0);
									} else {
										this.showMessage("无需使用");
									}
								}
							} else if (this.menuSub == 4 || this.menuSub == 5 || this.menuSub == 6) {
								int index = this.calcCost(0, this.menuSub);
								if (index == -1) {
									this.showMessage("此物品已用完");
								} else if (this.unitStats[this.party.members[this.levelUpIndex]][2] < this.unitStats[this.party.members[this.levelUpIndex]][3]) {
									this.applyEffect(this.unitStats, this.party.members[this.levelUpIndex], this.menuSub, 0);
									this.removeItem(0, this.menuSub, 1);
									this.clampCursor(0);
								} else {
									this.showMessage("无需使用");
								}
							}
						}
					}
				} else if (keyCode == -1) {
					if (this.itemLists[this.itemTab].size() > 0 && this.step == 0) {
						this.moveCursorUp(this.itemTab);
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					} else if (this.step == 1 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}
				} else if (keyCode == -2) {
					if (this.itemLists[this.itemTab].size() > 0 && this.step == 0) {
						this.moveCursorDown(this.itemTab);
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					} else if (this.step == 1 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}
				} else if ((keyCode == -3 || keyCode == -4) && this.step == 0) {
					if (this.itemTab == 0) {
						this.itemTab = 1;
					} else {
						this.itemTab = 0;
					}

					this.firstVisible = 0;
					this.cursor = 0;
					this.visibleRows = 3;
					if (this.itemLists[this.itemTab].size() > 0) {
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					}
				} else if (keyCode == -7) {
					clearFlag();
					switch(this.actionMode) {
						case 0:
							this.openStatus();
							break;
						case 1:
							if (this.step == 0) {
								this.state = 111;
								// Leaving the menu item screen returns to the party menu and calls
								// applyStats(0, 0).
								this.applyStats(0, 0);
							} else if (this.step == 1) {
								this.step = 0;
								if (this.dropped) {
									this.party.members[0] = 2;
									this.dropped = false;
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			// Ally target picker for spells and items. bufferIndex moves over 0..unitCount-1
			// without wrapping, and back returns to the list that opened it, chosen by action kind
			// [4].
			case -75:
				clearFlag();
				if (this.isConfirmKey()) {
					if (this.unitData[this.currentUnit2][4] == 2) {
						// Spell target rule [9]: 1 needs a living target, 2 a living target below
						// maximum, and 4 a defeated target.
						switch(this.unitData[this.currentUnit2][9]) {
							case 1:
								if (this.unitStats[this.bufferIndex][0] <= 0) {
									this.showMessage("无法使用");
								} else {
									this.unitData[this.currentUnit2][2] = this.bufferIndex;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							case 2:
								if (this.unitStats[this.bufferIndex][0] <= 0) {
									this.showMessage("无法使用");
								} else if (this.unitStats[this.bufferIndex][0] >= this.unitStats[this.bufferIndex][1]) {
									this.showMessage("无需加血");
								} else {
									this.unitData[this.currentUnit2][2] = this.bufferIndex;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							case 4:
								if (this.unitStats[this.bufferIndex][0] > 0) {
									this.showMessage("无法使用");
								} else {
									this.unitData[this.currentUnit2][2] = this.bufferIndex;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							default:
								break;
						}
					} else if (this.unitData[this.currentUnit2][4] == 3) {
						// Items 8 and 9 are refused on a living target. Items 0 to 2 need a living
						// target below maximum [0]. Items 4 to 6 need a living target with [2]
						// below [3]. Any other item is accepted, and it is removed from list 0
						// only at this point.
						if (this.unitData[this.currentUnit2][5] != 8 && this.unitData[this.currentUnit2][5] != 9 || this.unitStats[this.bufferIndex][0] <= 0) {
							if (this.unitData[this.currentUnit2][5] != 0 && this.unitData[this.currentUnit2][5] != 1 && this.unitData[this.currentUnit2][5] != 2
									|| this.unitStats[this.bufferIndex][0] > 0 && this.unitStats[this.bufferIndex][0] < this.unitStats[this.bufferIndex][1]) {
								if (this.unitData[this.currentUnit2][5] != 4 && this.unitData[this.currentUnit2][5] != 5 && this.unitData[this.currentUnit2][5] != 6
										|| this.unitStats[this.bufferIndex][0] > 0 && this.unitStats[this.bufferIndex][2] < this.unitStats[this.bufferIndex][3]) {
									this.unitData[this.currentUnit2][2] = this.bufferIndex;
									this.removeItem(0, this.unitData[this.currentUnit2][5], 1);
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								} else {
									this.showMessage("无法使用");
								}
							} else {
								this.showMessage("无法使用");
							}
						} else {
							this.showMessage("无需使用");
						}
					}
				} else if (keyCode == -1) {
					if (this.bufferIndex != 0) {
						--this.bufferIndex;
					}
				} else if (keyCode == -2) {
					if (this.bufferIndex != this.unitCount - 1) {
						++this.bufferIndex;
					}
				} else if (keyCode == -7) {
					if (this.unitData[this.currentUnit2][4] == 2) {
						this.state = -80;
						if (this.itemLists[3].size() > 0) {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						}
					} else if (this.unitData[this.currentUnit2][4] == 3) {
						this.state = -76;
						if (this.itemLists[this.itemTab].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
						}
					}
				}
				break;
			// Enemy target picker. Confirm stores nextUnit as the acting unit's target and moves
			// to the next living ally, or calls playTurn when all have chosen.
			case -72:
				if (this.isConfirmKey()) {
					this.unitData[this.currentUnit2][2] = this.nextUnit;
					++this.currentUnit2;

					while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
						++this.currentUnit2;
					}

					if (this.currentUnit2 > this.unitCount - 1) {
						this.playTurn();
					} else {
						this.nextUnit = this.unitCount;

						// The search for the first target starts at unitCount and needs a living
						// enemy at or after it, since the loop has no upper bound.
						while(this.unitStats[this.nextUnit][0] <= 0) {
							++this.nextUnit;
						}

						this.openStatus();
					}

					clearFlag();
				} else if (keyCode == -1) {
					clearFlag();
					// Up and down step with prevTarget or nextTarget until they reach a living
					// unit. The do-while stops when it comes back to the starting unit, so a full
					// lap with no living unit ends there. updateState then refreshes the screen.
					byte start = this.nextUnit;
					if (this.nextUnit >= 0) {
						this.prevTarget();

						do {
							if (this.unitStats[this.nextUnit][0] > 0) {
								break;
							}

							this.prevTarget();
						} while(this.nextUnit != start);
					}

					this.updateState();
				} else if (keyCode == -2) {
					clearFlag();
					byte start = this.nextUnit;
					if (this.nextUnit >= 0) {
						this.nextTarget();

						do {
							if (this.unitStats[this.nextUnit][0] > 0) {
								break;
							}

							this.nextTarget();
						} while(this.nextUnit != start);
					}

					this.updateState();
				} else if (keyCode == -7) {
					// Back returns to the spell list when the command is a spell (kind 2);
					// otherwise it reopens the unit's command menu.
					if (this.unitData[this.currentUnit2][4] == 2) {
						this.state = -80;
						if (this.itemLists[3].size() > 0) {
							this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						}
					} else {
						this.openStatus();
					}

					clearFlag();
				}
				break;
			// Battle-end level-up messages. Each advances only once step is 1 and blinkTimer has
			// reached 8. After the last one, spell-learning messages (-23) follow if any;
			// otherwise stats are applied and resolveLevelUps may queue another round of level-ups
			// before the money reward (-41).
			case -71:
				if (this.step == 1) {
					if (this.levelUpIndex != this.levelUpUnits.length - 1 && this.blinkTimer == 8) {
						++this.levelUpIndex;
						this.step = 0;
						this.blinkTimer = 0;
						this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
					} else if (this.blinkTimer == 8) {
						if (this.evolvableIds.length > 0) {
							this.state = -23;
							this.step = 0;
							this.levelUpIndex = 0;
							this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
						} else {
							this.applyStats(0, 1);
							this.applyStats(1, 0);
							// resolveLevelUps refills levelUpUnits, so a length above zero means a
							// further level was reached and the same screen restarts at index 0.
							this.resolveLevelUps();
							if (this.levelUpUnits.length > 0) {
								this.state = -71;
								this.blinkTimer = 0;
								this.levelUpIndex = 0;
								this.step = 0;
								this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
							} else {
								this.state = -41;
								this.levelUpImage = null;
								this.levelUpIndex = 0;
								this.showMessage("得到 " + this.moneyReward + " 两银子");
							}
						}
					}
				}
				break;
			// Battle turn. A unit whose attackTable[unit][1][3] is non-zero gets no input and is
			// skipped to the next living ally. Otherwise the key goes to handleKeyAction. Either
			// way, nothing happens while busy.
			case -70:
				if (this.busy == 0) {
					if (this.attackTable[this.currentUnit2][1][3] != 0) {
						++this.currentUnit2;

						while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
							++this.currentUnit2;
						}

						if (this.currentUnit2 > this.unitCount - 1) {
							this.playTurn();
						} else {
							this.nextUnit = this.unitCount;

							while(this.unitStats[this.nextUnit][0] <= 0) {
								++this.nextUnit;
							}

							this.openStatus();
						}
					} else {
						this.handleKeyAction();
					}
				}

				clearFlag();
				break;
			case -69:
				// Game over. Once blinkTimer has reached 260, '0' returns to the title: images are
				// released and the nine menu images /menu/0.png to /menu/8.png are reloaded before
				// cue 0 plays.
				if (this.blinkTimer >= 260 && keyCode == 48) {
					this.releaseImages();
					this.freeResources();
					this.host.menuImages = new Image[9];

					for (int index = 0; index < this.host.menuImages.length; ++index) {
						this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
					}

					this.host.playCue(0);
					this.party.frameCount = 0;
					this.blinkTimer = 0;
				}
				break;
			// Field counterpart of -71, stepping levelIndex instead of levelUpIndex. It ends in
			// the field state -10, calling showHint once per levelled unit and then applyStats(1,
			// 0).
			case -40:
				if (this.step == 1) {
					if (this.levelIndex != this.levelUpUnits.length - 1 && this.blinkTimer == 8) {
						++this.levelIndex;
						this.step = 0;
						this.blinkTimer = 0;
						this.party.paint(this.graphics);
						this.showMessage(this.party.names[this.levelUpUnits[this.levelIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelIndex]] + " 级");
					} else if (this.blinkTimer == 8) {
						if (this.evolvableIds.length > 0) {
							this.state = -22;
							this.step = 0;
							this.levelUpImage = null;
							this.party.paint(this.graphics);
							this.levelUpIndex = 0;
							this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
						} else {
							this.state = -10;
							this.levelUpImage = null;
							if (this.levelUpUnits.length > 0) {
								for (int unit = 0; unit < this.levelUpUnits.length; ++unit) {
									this.showHint(this.levels[this.levelUpUnits[unit]]);
								}
							}

							this.applyStats(1, 0);
							this.levelUpUnits = null;
							this.levelUpIndex = 0;
						}
					}
				}
				break;
			// Gear choice for the slot picked in -88. Entry id 0 unequips the slot, returning the
			// item to list 2. Any other id is equipped if the member can wear it and has the
			// level.
			case -26:
				clearFlag();
				if (keyCode == -7) {
					this.state = -88;
					this.levelUpImage = null;
				} else if (keyCode == -2) {
					this.moveCursorDown(4);
					this.selectRow(1);
				} else if (keyCode == -1) {
					this.moveCursorUp(4);
					this.selectRow(1);
				} else if (this.isConfirmKey()) {
					this.menuSub = (byte) ((int[]) this.itemLists[4].elementAt(this.cursor))[0];
					if (this.party.members[this.party.active] != 0 && this.party.members[this.party.active] != 2) {
						this.sideIndex = 1;
					} else {
						this.sideIndex = 0;
					}

					if (this.menuSub == 0) {
						if (this.equipGrid[this.sideIndex][this.levelUpIndex] != 0) {
							if (this.equipGrid[this.sideIndex][this.levelUpIndex] == 32) {
								this.bonusTable[0][this.sideIndex] = 1;
								this.bonusTable[0][2] = this.bonusTable[0][0];
							} else if (this.equipGrid[this.sideIndex][this.levelUpIndex] == 33) {
								this.bonusTable[1][this.sideIndex] = 1;
								this.bonusTable[1][2] = this.bonusTable[1][0];
							}

							this.addItem(2, this.equipGrid[this.sideIndex][this.levelUpIndex], 1);
							this.equipGrid[this.sideIndex][this.levelUpIndex] = 0;
							this.state = -88;
							this.levelUpImage = this.host.loadImage("/war/levelup.png");
							this.computeTotals();
							this.initUnits(0);
						} else {
							this.showMessage("无装备可卸载");
						}
					} else {
						// Slot 3 shows a text box that must be paged to its end; until it is
						// finished, the key only pages.
						if (this.levelUpIndex == 3) {
							this.party.textBox.nextPage();
						}

						if (this.party.textBox != null && !this.party.textBox.finished) {
							return;
						}

						// Kinds 6, 7 and 8 can be worn by any member. The other kinds follow the
						// same member rule as the forge.
						if ((this.party.members[this.party.active] != 0 && this.party.members[this.party.active] != 2 || this.equipKinds[this.menuSub] != 0 && this.equipKinds[this.menuSub] != 2 && this.equipKinds[this.menuSub] != 4) && (this.party.members[this.party.active] != 1 || this.equipKinds[this.menuSub] != 1 && this.equipKinds[this.menuSub] != 3 && this.equipKinds[this.menuSub] != 5) && this.equipKinds[this.menuSub] != 6 && this.equipKinds[this.menuSub] != 7 && this.equipKinds[this.menuSub] != 8) {
							this.showMessage("不是" + this.party.names[this.party.members[this.party.active]] + "装备 ");
						} else if (this.unitStats[this.party.members[this.party.active]][8] >= this.equipLevel[this.menuSub]) {
							if (this.equipGrid[this.sideIndex][this.levelUpIndex] == 0) {
								this.equipGrid[this.sideIndex][this.levelUpIndex] = (short) this.menuSub;
								this.removeItem(2, this.menuSub, 1);
								if (this.menuSub == 32) {
									this.bonusTable[0][this.sideIndex] = 2;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.menuSub == 33) {
									this.bonusTable[1][this.sideIndex] = 2;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}
							} else {
								if (this.equipGrid[this.sideIndex][this.levelUpIndex] == 32) {
									this.bonusTable[0][this.sideIndex] = 2;
									this.bonusTable[1][this.sideIndex] = 2;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.equipGrid[this.sideIndex][this.levelUpIndex] == 33) {
									this.bonusTable[1][this.sideIndex] = 2;
									this.bonusTable[0][this.sideIndex] = 2;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}

								if (this.menuSub == 32) {
									this.bonusTable[0][this.sideIndex] = 2;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.menuSub == 33) {
									this.bonusTable[1][this.sideIndex] = 2;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}

								this.addItem(2, this.equipGrid[this.sideIndex][this.levelUpIndex], 1);
								this.equipGrid[this.sideIndex][this.levelUpIndex] = (short) this.menuSub;
								this.removeItem(2, this.menuSub, 1);
							}

							this.state = -88;
							this.levelUpImage = this.host.loadImage("/war/levelup.png");
							this.computeTotals();
							this.initUnits(0);
						} else {
							this.showMessage("等级不够不能装备 ");
						}
					}
				}
				break;
			// Battle spell-learning messages, one per confirm at step 1. After the last one,
			// applyUpgrades runs and the same tail as -71 decides between more level-ups and the
			// money reward.
			case -23:
				if (this.isConfirmKey() && this.step == 1) {
					if (this.levelUpIndex != this.evolvableIds.length - 1) {
						++this.levelUpIndex;
						this.step = 0;
						this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
					} else {
						this.applyUpgrades();
						this.applyStats(0, 1);
						this.applyStats(1, 0);
						this.resolveLevelUps();
						if (this.levelUpUnits.length > 0) {
							this.state = -71;
							this.blinkTimer = 0;
							this.levelUpIndex = 0;
							this.step = 0;
							this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
						} else {
							this.state = -41;
							this.levelUpIndex = 0;
							this.showMessage("得到 " + this.moneyReward + " 两银子");
						}
					}
				}
				break;
			// Field version of -23, which ends in field state -10 after the hints and
			// applyStats(1, 0).
			case -22:
				if (this.isConfirmKey() && this.step == 1) {
					if (this.levelUpIndex != this.evolvableIds.length - 1) {
						++this.levelUpIndex;
						this.step = 0;
						this.party.paint(this.graphics);
						this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
					} else {
						this.applyUpgrades();
						this.state = -10;
						if (this.levelUpUnits.length > 0) {
							for (int unit = 0; unit < this.levelUpUnits.length; ++unit) {
								this.showHint(this.levels[this.levelUpUnits[unit]]);
							}
						}

						this.applyStats(1, 0);
						this.levelUpUnits = null;
						this.levelUpIndex = 0;
						this.levelUpImage = null;
					}
				}
				break;
			// Shop menu. Entry 0 buys (openBuy for categories 0 and 1, the forge otherwise), entry
			// 1 sells and entry 2 leaves. Up and down wrap over menuItems.
			case -19:
				clearFlag();
				if (this.isConfirmKey()) {
					if (this.menuIndex == 0) {
						if (this.category != 0 && this.category != 1) {
							this.openForge();
						} else {
							this.openBuy();
						}

						this.party.paint(this.graphics);
						System.gc();
					} else if (this.menuIndex == 2) {
						this.menuItems = null;
						this.resetState();
						System.gc();
					} else if (this.menuIndex == 1) {
						this.openSell();
						this.party.paint(this.graphics);
						System.gc();
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.resetState();
					System.gc();
				} else if (keyCode == -1) {
					if (this.menuIndex-- == 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2 && this.menuIndex++ == this.menuItems.length - 1) {
					this.menuIndex = 0;
				}
				break;
			// The field screen hands its keys to the party object.
			case -10:
				this.party.handleKey(keyCode);
				break;
			// Only steps 1 and 3 show tutorial text. Each finished text box advances tutorialStep
			// through 0..9, setting up the target marker at step 1, and step 9 starts the real
			// battle turn (-70).
			case 20:
				// tutorial battle: each finished text box advances the scripted step
				if (this.step == 1 || this.step == 3) {
					this.party.textBox.advance();
					if (this.party.textBox.finished) {
						switch(this.tutorialStep) {
							case 0:
								this.step = 0;
								this.tutorialLine = 0;
								this.tutorialStep = 1;
								break;
							case 1:
								this.step = 2;
								this.tutorialStep = 2;
								this.nextUnit = this.unitCount;
								this.targetRow = this.computeTargetRow();
								this.targetColumn = 0;
								break;
							case 2:
								this.step = 2;
								this.tutorialStep = 3;
								this.tutorialFrame = 0;
								this.tutorialLine = 0;
								break;
							case 3:
								this.step = 2;
								this.tutorialStep = 4;
								this.tutorialFrame = 0;
								this.tutorialLine = 0;
								break;
							case 4:
							case 5:
							case 6:
							case 7:
								this.step = 0;
								++this.tutorialStep;
								++this.tutorialFrame;
								++this.tutorialLine;
								break;
							case 8:
								this.step = 0;
								++this.tutorialStep;
								++this.tutorialFrame;
								++this.tutorialLine;
								break;
							case 9:
								this.state = -70;
								this.tutorialFrame = 0;
								this.tutorialLine = 0;
								break;
							default:
								break;
						}
					}
				}

				clearFlag();
				break;
			// Text before a battle; once it is finished, the battle turn starts with battleFlag 2.
			case 21:
				this.party.textBox.advance();
				if (this.party.textBox.finished) {
					this.state = -70;
					this.battleFlag = 2;
					this.tutorialFrame = 0;
					this.tutorialLine = 0;
				}
				break;
			case 25:
				// The map closes on '0', dropping all map data and image. Arrows move the view by
				// 4 per press, with right lowering scrollX and down lowering scrollY.
				if (keyCode == 48) {
					this.state = -10;
					this.mapLayers = null;
					this.mapObjects = null;
					this.mapLabels = null;
					this.mapPaths = null;
					this.mapPoints = null;
					this.party.pendingTimer = 30;
					this.mapImage = null;
					clearFlag();
				} else if (keyCode == -4) {
					this.scrollX -= 4;
				} else if (keyCode == -3) {
					this.scrollX += 4;
				} else if (keyCode == -1) {
					this.scrollY += 4;
				} else if (keyCode == -2) {
					this.scrollY -= 4;
				}
				break;
			case 40:
				clearFlag();
				if (this.isConfirmKey()) {
					// Option 0 resumes through the host with resumeMode 1; any other option
					// returns to the title menu (state 0) and reloads its images.
					if (this.optionIndex == 0) {
						this.host.resumeMode = 1;
						this.host.resetSound();
						this.freeResources();
						this.host.resume();
					} else {
						this.state = 0;
						this.menuItems = null;
						this.releaseImages();
						this.freeResources();
						this.host.menuImages = new Image[9];

						for (int index = 0; index < this.host.menuImages.length; ++index) {
							this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
						}

						this.host.playCue(0);
					}
				} else if (keyCode == -1) {
					if (this.optionIndex != 0) {
						--this.optionIndex;
					}
				} else if (keyCode == -2 && this.optionIndex != this.menuItems.length - 1) {
					++this.optionIndex;
				}
				break;
			// Confirmation screen. A confirm at step 0 moves to step 1 and repaints. Back with
			// reviveMode 0 returns to the field and music, while reviveMode 1 opens the paid
			// restore (-126).
			case 100:
				clearFlag();
				if (this.step == 0) {
					if (this.isConfirmKey()) {
						this.step = 1;
						this.party.paint(this.graphics);
					} else if (keyCode == -7) {
						if (this.reviveMode == 0) {
							this.resetState();
							this.mode = 0;
							this.menuIndex = 0;
							this.blinkTimer = 0;
							this.step = 0;
							if (this.host.sound.volume == 0) {
								this.host.resetSound();
							} else {
								this.host.musicOn = true;
								this.host.musicActive = true;
								this.host.playSound(this.party.tracks[this.party.trackIndex], true);
							}
						} else if (this.reviveMode == 1) {
							this.state = -126;
							this.step = 0;
						}
					}
				}
				break;
			// System menu. Entry 0 opens screen 100, 1 opens help, 3 returns to the title, and
			// left or right on entry 2 change the volume. Up and down wrap with pre-increment and
			// pre-decrement.
			case 110:
				if (this.isConfirmKey()) {
					switch(this.menuIndex) {
						case 0:
							this.party.paint(this.graphics);
							this.mode = 0;
							this.state = 100;
							this.blinkTimer = 0;
							this.step = 0;
							this.reviveMode = 0;
							break;
						case 1:
							this.host.screenState = 60;
							this.host.openHelp(1);
							break;
						case 3:
							this.state = 0;
							this.menuItems = null;
							this.releaseImages();
							this.host.menuImages = new Image[9];

							for (int index = 0; index < this.host.menuImages.length; ++index) {
								this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
							}

							this.host.playCue(0);
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.resetState();
					if (this.host.sound.volume == 0) {
						this.host.resetSound();
					} else {
						this.host.musicOn = true;
						this.host.musicActive = true;
						this.host.playSound(this.party.tracks[this.party.trackIndex], true);
					}
				} else if (keyCode == -1) {
					if (--this.menuIndex < 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2) {
					if (++this.menuIndex > this.menuItems.length - 1) {
						this.menuIndex = 0;
					}
				} else if (keyCode == -3) {
					// Volume moves in steps of 30 between 0 and 90, with one bar per step.
					// Lowering from 60 clears bar 1 before subtracting; raising from 30 to 60 sets
					// bar 1 after adding.
					if (this.menuIndex == 2 && this.host.sound.volume != 0) {
						this.host.volumeBars[this.host.sound.volume / 30 - 1] = 0;
						this.host.sound.volume -= 30;
					}
				} else if (keyCode == -4) {
					if (this.menuIndex == 2 && this.host.sound.volume != 90) {
						this.host.sound.volume += 30;
						this.host.volumeBars[this.host.sound.volume / 30 - 1] = 1;
					}
				}

				clearFlag();
				break;
			// Party menu. Entry 0 opens equipment, 1 the items list in menu mode and 2 the spell
			// list in menu mode. Left and right switch the active member between the last member
			// and the first.
			case 111:
				if (this.isConfirmKey()) {
					clearFlag();
					switch(this.menuIndex) {
						case 0:
							this.state = -88;
							this.levelUpIndex = 0;
							break;
						case 1:
							this.state = -76;
							this.firstVisible = 0;
							this.cursor = 0;
							this.visibleRows = 3;
							this.itemTab = 0;
							this.actionMode = 1;
							if (this.itemLists[this.itemTab].size() > 0) {
								this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
							}

							this.step = 0;
							break;
						case 2:
							this.state = -80;
							this.levelSource = 1;
							this.refreshTargets(this.party.members[this.party.active]);
							this.firstVisible = 0;
							this.cursor = 0;
							if (this.itemLists[3].size() > 0) {
								this.showStatusBox(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.active]);
							}

							this.visibleRows = 3;
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.host.loadProgress = 0;
					this.party.scrollPos = 0;
					// Back restores the active member saved on entry, then applyStats(0, 0) runs
					// after resetState.
					this.party.active = this.party.activeSaved;
					this.resetState();
					this.applyStats(0, 0);
					clearFlag();
				} else if (keyCode == -1) {
					clearFlag();
					if (--this.menuIndex < 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2) {
					clearFlag();
					if (++this.menuIndex > this.menuItems.length - 1) {
						this.menuIndex = 0;
					}
				} else if (keyCode == -3 || keyCode == -4) {
					if (this.party.members.length > 1) {
						if (this.party.active != this.party.members.length - 1) {
							this.party.active = (byte) (this.party.members.length - 1);
						} else {
							this.party.active = 0;
						}
					}

					clearFlag();
				}
				break;
			default:
				break;
		}

		// A confirm key is cleared once more after dispatch, whatever the screen did with it.
		if (this.isConfirmKey()) {
			clearFlag();
		}
	}
}

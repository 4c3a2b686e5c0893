import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	int screenHeight = 320;
	static boolean paused;
	static boolean actionReady;

	private static String[][] dialogTable;
	private static String[][] boxNames;
	private static byte[] enemyTypeIds;
	private static byte[] boxIds;
	private static int[][] equipStats;
	private static int[][] effectStats;
	static boolean[] flags;
	static boolean soundOn;
	private static byte activeScene;
	private static byte armorType;
	static byte state;
	static boolean bossDefeated;
	static boolean downHeld;
	static boolean leftHeld;
	static boolean rightHeld;
	static boolean busy;
	final static Font font;
	final static int fontHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	static Random random;
	private static Image[] dialogFrames;
	private static Actor player;
	private static int effectCount;
	private static Actor[] actors;
	private static Effect[] effects;
	private int tileWidth;
	private int tileHeight;
	private int hitFlash;
	static int frame;
	boolean blinkFlag = false;
	private int[] attackBuffer = new int[4];
	boolean fireFlag = false;
	public int chapter;
	private static byte[][] levelData;
	private static byte[] enemyData;
	private static byte[] equipped;
	private static byte[] boxRow;
	private static byte[] boxItems;
	private static byte[] bagRow;
	private static byte[] bagItems;
	private static byte[] bufferC;
	private static int hpMax;
	private static int dropIndex;
	private static int atkValue;
	private static int defValue;
	private static int gridCursor;
	private static int choiceIndex;
	private static int bagIndex;
	private static int cursorY;
	private static int cursorAltX;
	private static int cursorAltY;

	private int eventCount;

	public final void collectReward(Actor sprite) {

		// Every reward adds a tenth of the source's interval to anchorX before the random bonus.
		// rand values 3 and 4 give nothing extra.
		player.anchorX += sprite.interval / 10;
		int rand;
		if ((rand = Math.abs(random.nextInt()) % 5) == 0) {
			player.maxDelay += sprite.interval / 10;
			player.levelUpText = (new StringBuffer()).append("\u5F97\u5230\u91D1\u5E01 ")
					.append(sprite.interval / 10).toString();
		} else if (rand == 1) {
			int pick;

			// A pick of 3 gives no item and no message.
			if ((pick = Math.abs(random.nextInt()) % boxIds.length) != 3)
				if (addToBag((byte) (boxIds[pick] + 1))) {
					player.levelUpText = (new StringBuffer()).append("\u5F97\u5230")
							.append(boxNames[boxIds[pick]][0]).toString();
				} else
					player.levelUpText = "\u7BB1\u5B50\u5DF2\u6EE1\uFF01";
		} else if (rand == 2) {
			int pickB = Math.abs(random.nextInt()) % enemyTypeIds.length;

			// When the box is full the item is lost, but the message still names it.
			addToBox((byte) (enemyTypeIds[pickB] + 1));
			player.levelUpText = (new StringBuffer()).append("\u5F97\u5230")
					.append(dialogTable[enemyTypeIds[pickB]][1]).toString();
		}
		if (tryLevelUp(player.mode)) {

			fireFlag = true;
			player.levelUpText = "\u7B49\u7EA7\u63D0\u5347\uFF01";
		}
		// The message timer restarts only after the previous message has run at least 20 ticks.
		if ((rand <= 2 || fireFlag) && player.titleTimer >= 20)
			player.titleTimer = 0;
	}

	public static void addSprite(Effect effect) {
		boolean placed = false;

		// Reuses the first null slot below effectCount; effectCount grows only when none is free.
		for (int i = 0; i < effectCount; i++) {
			if (effects[i] != null)
				continue;
			effects[i] = effect;
			placed = true;
			break;
		}

		if (!placed) {
			effects[effectCount++] = effect;
		}
	}

	private void spawnLevelSprites(int level) {
		// Levels 8 to 10 pass this check but spawn nothing.
		if (level <= 0 || level > 10) {
			return;
		}
		int speed = player.interval;

		// Rows are x offset, y offset and the next two constructor arguments, each indexed by
		// facing - 1, so facing must be 1 to 4. Facing 3 spawns at posX - 4, posY + 10.
		int[][] laserOffsets = { { 6, 6, -4, 8 }, { -2, 15, 10, 10 },
				{ 0, 0, -15, 15 }, { -15, 15, 0, 0 } };
		if (level == 1)
			addSprite(new Effect(0, player.coinIcon, 1, actors[0].posX
					+ laserOffsets[0][player.facing - 1], actors[0].posY
					+ laserOffsets[1][player.facing - 1],
					laserOffsets[2][player.facing - 1],
					laserOffsets[3][player.facing - 1], 4, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] knifeOffsets = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 2)
			addSprite(new Effect(1, player.sharpFrames[0], 1, actors[0].posX
					+ knifeOffsets[0][player.facing - 1], actors[0].posY
					+ knifeOffsets[1][player.facing - 1],
					knifeOffsets[2][player.facing - 1],
					knifeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] caltropOffsets = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 3)
			addSprite(new Effect(2, player.sharpFrames[1], 1, actors[0].posX
					+ caltropOffsets[0][player.facing - 1], actors[0].posY
					+ caltropOffsets[1][player.facing - 1],
					caltropOffsets[2][player.facing - 1],
					caltropOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] dartOffsets = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 },
				{ 0, 0, -5, 5 }, { -5, 5, 0, 0 } };
		if (level == 4)
			addSprite(new Effect(3, player.sharpFrames[0], 1, actors[0].posX
					+ dartOffsets[0][player.facing - 1], actors[0].posY
					+ dartOffsets[1][player.facing - 1],
					dartOffsets[2][player.facing - 1],
					dartOffsets[3][player.facing - 1], 2,
					speed, (byte) 1, (byte) 1,
					player.facing));

		int[][] bladeOffsets = { { 4, 4, -13, 8 }, { -15, 18, 15, 15 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 5)
			addSprite(new Effect(4, player.sharpFrames[2], 1, actors[0].posX
					+ bladeOffsets[0][player.facing - 1], actors[0].posY
					+ bladeOffsets[1][player.facing - 1],
					bladeOffsets[2][player.facing - 1],
					bladeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		// Same offsets and frame as level 5 with a different effect type.
		if (level == 6)
			addSprite(new Effect(5, player.sharpFrames[2], 1, actors[0].posX
					+ bladeOffsets[0][player.facing - 1], actors[0].posY
					+ bladeOffsets[1][player.facing - 1],
					bladeOffsets[2][player.facing - 1],
					bladeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] shurikenOffsets = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 },
				{ 0, 0, -5, 5 }, { -5, 5, 0, 0 } };
		// Same placement and frame as level 3, with 5 in place of 1 in the last two rows and 2 in
		// place of 1 in the argument after them.
		if (level == 7)
			addSprite(new Effect(2, player.sharpFrames[1], 1, actors[0].posX
					+ shurikenOffsets[0][player.facing - 1], actors[0].posY
					+ shurikenOffsets[1][player.facing - 1],
					shurikenOffsets[2][player.facing - 1],
					shurikenOffsets[3][player.facing - 1], 2, speed,
					(byte) 1, (byte) 1, player.facing));
	}

	/**
	 * start + boxRow.length must not exceed boxItems.length; unlike loadMapRow, nothing is padded
	 * here.
	 */
	private static void copyBoxRow(int start) {
		for (int i = 0; i < boxRow.length; i++) {
			boxRow[i] = boxItems[start + i];
		}
	}

	private static void copyBagRow(int start) {
		for (int i = 0; i < bagRow.length; i++) {
			bagRow[i] = bagItems[start + i];
		}
	}

	private static void loadMapRow(int start) {
		for (int i = 0; i < bufferC.length; i++) {
			int idx = i + start;
			if (idx < enemyData.length) {
				// Ids are stored as table index + 1 so 0 can mark an empty slot; positions past
				// the data read as empty.
				bufferC[i] = (byte) (enemyData[idx] + 1);
			} else {
				bufferC[i] = 0;
			}
		}
	}

	private static void loadStageRow(int start) {

		// Modes above 5 read the second stage table.
		int table = (player.mode > 5) ? 1 : 0;

		for (int i = 0; i < bufferC.length; i++) {
			int idx = i + start;
			if (idx < levelData[table].length) {
				bufferC[i] = (byte) (levelData[table][idx] + 1);
			} else {
				bufferC[i] = 0;
			}
		}
	}

	private void updateState() {
		switch (state) {
		case 18:
			// equip or unequip the selected item
			if (choiceIndex == 0) {
				boolean success;

				// Values 0 to 3 mean the cursor is on an equipped slot, which is moved into the
				// first empty box slot. If the box is full, message 2 is shown and the state stays
				// 18.
				if (hpMax < 4) {

					int slot = hpMax;

					int emptySlot = 0;
					for (int i = 0; i < boxItems.length; i++) {
						if (boxItems[i] == 0) {
							boxItems[i] = equipped[slot];
							emptySlot = 1;
							break;
						}
					}

					if (emptySlot != 0) {
						// Must run before the slot is cleared, since the stats are looked up
						// through the item still in it.
						applyItemStats(equipped[slot] - 1, -1);
						equipped[slot] = 0;
						copyBoxRow(atkValue);
						success = true;
					} else {
						success = false;
					}
				} else {

					int boxSlot = dropIndex - atkValue;
					int equipSlot = equipStats[boxRow[boxSlot] - 1][0];

					// Column 6 is the lowest mode that may wear the item; column 0 is the
					// equipment slot it fills.
					if (player.mode >= equipStats[boxRow[boxSlot] - 1][6]) {
						if (equipped[equipSlot] == 0) {
							equipped[equipSlot] = boxRow[boxSlot];
							boxItems[dropIndex] = 0;
							applyItemStats(equipped[equipSlot] - 1, 1);
						} else {

							byte oldItem = equipped[equipSlot];
							// The old item's bonuses come off before the new item's go on, so the
							// totals always match what is in equipped.
							applyItemStats(equipped[equipSlot] - 1, -1);
							equipped[equipSlot] = boxRow[boxSlot];
							boxItems[dropIndex] = oldItem;
							applyItemStats(equipped[equipSlot] - 1, 1);
						}
						copyBoxRow(atkValue);
						success = true;
					} else {
						success = false;
					}
				}

				if (!success) {
					showResultMessage(2);
					return;
				}
			}
			state = 17;
			return;

		case 20:
			// use the selected bag item
			if (choiceIndex == 0) {
				int itemSlot = gridCursor - defValue * 3;
				int itemEffect = effectStats[bagRow[itemSlot] - 1][0];

				if (itemEffect == 0) {
					int heal = effectStats[bagRow[itemSlot] - 1][1];
					player.hp += heal;
					// Healing never raises hp above maxHp.
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
				} else if (itemEffect == 3) {

					int playerTileX = player.posX / tileWidth;
					int playerTileY = player.posY / tileHeight;

					// Nothing is placed when chapter is 0, yet the item is still used up below.
					// Directions are tried up, down, left, right; the tile two away must be
					// walkable for the entity to go on the adjacent tile.
					if (chapter > 0) {

						if (isWalkable(playerTileX, playerTileY - 2)) {
							addEntity(17, 1, playerTileX, playerTileY - 1);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX, playerTileY + 2)) {
							addEntity(17, 1, playerTileX, playerTileY + 1);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX - 2, playerTileY)) {
							addEntity(17, 1, playerTileX - 1, playerTileY);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX + 2, playerTileY)) {
							addEntity(17, 1, playerTileX + 1, playerTileY);
							eventCount = chapter + 1;
						}
					}
				}

				bagItems[gridCursor] = 0;
				copyBagRow(defValue);
			}
			state = 19;
			return;

		case 24:
			// sell the selected item for half its price
			if (choiceIndex == 0) {

				if (activeScene == 22) {
					// Sells for half of column 5, rounded down; a price of 75 gives 37.
					player.maxDelay += effectStats[bagItems[bagIndex] - 1][5] / 2;
					bagItems[bagIndex] = 0;
					copyBagRow(cursorY << 1);
				} else if (activeScene == 23) {
					player.maxDelay += equipStats[boxItems[bagIndex] - 1][5] / 2;
					boxItems[bagIndex] = 0;
					copyBoxRow(cursorY << 1);
				}
			}
			state = armorType;
			return;

		case 25:
			// buy the selected item if there is room and enough gold
			if (choiceIndex == 0) {
				boolean success = false;
				int message = 0;

				if (activeScene == 22) {
					int emptySlot = 0;
					for (int i = 0; i < bagItems.length; i++) {
						if (bagItems[i] != 0)
							continue;

						// Shop entries are listed two per row, so cursorAltY << 1 is the first
						// index of the current row.
						if (player.maxDelay >= effectStats[bufferC[cursorAltX
								- (cursorAltY << 1)] - 1][5]) {

							bagItems[i] = bufferC[cursorAltX - (cursorAltY << 1)];
							player.maxDelay -= effectStats[bufferC[cursorAltX
									- (cursorAltY << 1)] - 1][5];
						} else {

							message = 1;
						}
						// Set as soon as a free slot exists, even if the gold check failed, so
						// message 1 is shown instead of the full-inventory message.
						emptySlot = 1;
						break;
					}
					success = emptySlot != 0;
					if (success) {
						copyBagRow(cursorY << 1);
					} else {
						message = 2;
					}
				} else if (activeScene == 23) {
					int emptySlot = 0;

					for (int i = 0; i < boxItems.length; i++) {
						if (boxItems[i] != 0)
							continue;

						if (player.maxDelay >= equipStats[bufferC[cursorAltX
								- (cursorAltY << 1)] - 1][5]) {

							boxItems[i] = bufferC[cursorAltX - (cursorAltY << 1)];
							player.maxDelay -= equipStats[bufferC[cursorAltX
									- (cursorAltY << 1)] - 1][5];
						} else {

							message = 1;
						}
						emptySlot = 1;
						break;
					}
					success = emptySlot != 0;
					if (success) {
						copyBoxRow(cursorY << 1);
					} else {
						message = 2;
					}
				}

				if (message == 1) {
					showResultMessage(1);
					return;
				}
				if (message == 2) {
					showResultMessage(3);
					return;
				}
			}
			state = armorType;
		}
	}

	private static void applyItemStats(int index,
	                                   int sign) {

		// Slot type 1 changes only interval; types 0, 2 and 3 change maxHp and delay. sign is +1
		// to apply and -1 to remove; other types have no effect. hp is not lowered when maxHp
		// drops.
		switch (equipStats[index][0]) {

		case 1:
			player.interval += sign * equipStats[index][2];
			break;

		case 0:
		case 2:
		case 3:
			player.maxHp += sign * equipStats[index][1];
			player.delay += sign * equipStats[index][3];
			break;
		}
	}

	private static boolean addToBag(byte itemId) {
		for (int i = 0; i < bagItems.length; i++) {
			if (bagItems[i] == 0) {
				bagItems[i] = itemId;
				return true;
			}
		}
		return false;
	}

	private static void addToBox(byte itemId) {
		for (int i = 0; i < boxItems.length; i++) {
			if (boxItems[i] == 0) {
				boxItems[i] = itemId;
				return;
			}
		}
	}

	/**
	 * Costs 40 per level up to 100, e.g. level 5 costs 200. Above 100 it returns anchorX itself,
	 * so the check in tryLevelUp always passes while the stat raise is skipped.
	 */
	private static int levelCost(int level) {
		return (level <= 100) ? level * 40
				: player.anchorX;
	}

	/**
	 * Raises mode by one when anchorX has reached the cost of the current mode. anchorX is
	 * compared, not spent, so it works as a running total. Returns false and changes nothing else
	 * when short.
	 */
	private boolean tryLevelUp(int level) {

		player.anchorY = levelCost(player.mode);

		if (player.anchorX < player.anchorY) {
			return false;
		}

		player.mode++;

		// take off the equipment bonuses before raising the base stats
		byte[] savedEquipment = new byte[4];
		for (int i = 0; i < 4; i++) {
			savedEquipment[i] = equipped[i];
			if (equipped[i] > 0) {
				applyItemStats(equipped[i] - 1, -1);
			}
		}

		if (level <= 100) {
			player.maxHp += 50;
			player.interval += 10;
			player.delay += 5;
			if (player.maxHp > 900) {
				player.maxHp = 900;
			}
			if (player.interval > 300) {
				player.interval = 300;
			}
			if (player.delay > 300) {

				player.delay = 300;
			}
			// Refills hp to the base maximum, before the equipment bonuses are added back.
			if (player.hp < player.maxHp) {
				player.hp = player.maxHp;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (savedEquipment[i] > 0) {
				applyItemStats(savedEquipment[i] - 1, 1);
			}
		}

		// After the increment this is the cost that was just met, e.g. reaching mode 6 stores 5 *
		// 40 = 200.
		player.spawnFlag = levelCost(player.mode - 1);
		return true;

	}

	public final void drawPanel(Graphics g, int x, int y, int w, int h) {
		// Opens over successive calls. attackBuffer[0] grows 12 per call from 0 and is clamped to
		// 78 on the 7th call. Only then does attackBuffer[2] grow, reaching its cap of 20 two
		// calls later, which sets blinkFlag.
		if (attackBuffer[0] != 78) {
			attackBuffer[0] += 12;
			attackBuffer[1] += 24;
		}

		if (attackBuffer[0] == 78) {
			attackBuffer[2] += 12;
		}

		if (attackBuffer[0] > 78) {
			attackBuffer[0] = 78;
		}

		if (attackBuffer[2] > 20) {
			attackBuffer[2] = 20;
		}

		if (attackBuffer[2] == 20) {
			blinkFlag = true;
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0] + 5, 30
				- attackBuffer[2] - 5, 22 + (attackBuffer[0] << 1) - 10,
				(attackBuffer[2] << 1) + 10);
		g.setColor(4080216);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// Horizontal edges tile 22-pixel-wide frames and vertical edges 18-pixel-tall ones; each
		// clip cuts a strip to the panel's current size.
		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 21
				- attackBuffer[2], 22 + (attackBuffer[0] << 1), 9);
		for (int i = 0; i < 8; i++) {
			g.drawImage(dialogFrames[1], 0 + i * 22, 21 - attackBuffer[2], 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 30
				+ attackBuffer[2], 22 + (attackBuffer[0] << 1), 9);
		for (int i = 0; i < 8; i++) {
			g.drawImage(dialogFrames[1], 0 + i * 22, 21 + attackBuffer[2], 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 30
				- attackBuffer[2], 11, attackBuffer[2] << 1);
		for (int i = 0; i < 12; i++) {
			g.drawImage(dialogFrames[2], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 0 + i * 18, 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 + 11 + attackBuffer[0],
				30 - attackBuffer[2], 11, attackBuffer[2] << 1);
		for (int i = 0; i < 12; i++) {
			g.drawImage(dialogFrames[2], 88 - dialogFrames[1].getWidth() / 2
					+ attackBuffer[0], 0 + i * 18, 20);
		}

		// Corners are drawn only once the panel is fully open.
		if (blinkFlag) {

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0],
					30 - attackBuffer[2] - 9, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 30 - attackBuffer[2] - 9, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0],
					30 + attackBuffer[2] - 15, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 30 + attackBuffer[2] - 15
					- dialogFrames[0].getWidth() / 2, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0]
					+ 22 + (attackBuffer[0] << 1) - 24,
					30 + attackBuffer[2] - 15, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0] + 22 + (attackBuffer[0] << 1) - 24
					- dialogFrames[0].getWidth() / 2, 30 + attackBuffer[2] - 15
					- dialogFrames[0].getWidth() / 2, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0]
					+ 22 + (attackBuffer[0] << 1) - 24,
					30 - attackBuffer[2] - 9, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0] + 22 + (attackBuffer[0] << 1) - 24
					- dialogFrames[0].getWidth() / 2, 30 - attackBuffer[2] - 9,
					20);
		}
	}

	/**
	 * Returns null on any failure, including a missing resource.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	private static void drawRegionFlipH(Graphics g, Image img, int x, int y,
										int anchor) {
		// Transform 2 is Sprite.TRANS_MIRROR. The anchor argument is ignored in all three helpers;
		// 20 (TOP | LEFT) is always used.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				2, x, y, 20);
	}

	private static void drawRegionFlipV(Graphics g, Image img, int x, int y,
										int anchor) {
		// Transform 1 is TRANS_MIRROR_ROT180, which flips vertically.
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				1, x, y, 20);
	}

	private static void drawRegionRot180(Graphics g, Image img, int x, int y,
										 int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				3, x, y, 20);
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y,
										 int outlineColor, int textColor, int anchor) {
		// Three black copies offset 2 to 4 pixels form a drop shadow, the four one-pixel offsets
		// form the outline, and the text goes last so it sits on top.
		g.setColor(0);
		g.drawString(text, x + 2, y + 2, anchor);
		g.drawString(text, x + 3, y + 3, anchor);
		g.drawString(text, x + 4, y + 4, anchor);
		g.setColor(outlineColor);

		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(textColor);

		g.drawString(text, x, y, anchor);
	}

	private static String[] wrapText(String text, int width) {
		int lineStart = 0;
		int totalWidth = 0;
		Vector lines = new Vector();
		// The added newline makes the loop flush the final line; empty text gives one empty line.
		text = (new StringBuffer()).append(text).append('\n').toString();

		for (int i = 0; i < text.length(); i++) {
			totalWidth += font.charWidth(text.charAt(i));
			// The character that reaches width is left out of the emitted line and starts the next
			// one, without its width being counted again. With 4-pixel characters and width 10,
			// "abcd" gives "ab" and "cd".
			if (totalWidth >= width || text.charAt(i) == '\n') {
				lines.addElement(new String(text.substring(lineStart, i)));

				lineStart = i;
				if (text.charAt(i) == '\n') {
					lineStart++;
				}
				totalWidth = 0;
			}
		}

		String[] output = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			output[i] = (String) lines.elementAt(i);
		}

		return output;
	}

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Selects which of the player's sheets the attack and dash branches of draw use (frames[3],
	 * frames[2] or frames[4]). It is static, so every player instance shares it.
	 */
	static int phase;

	int kind;

	int variant;

	int cost;

	int hp;

	int maxHp;

	/**
	 * Shared counter that advances once per draw while Game.dashing holds in action 0. Its parity
	 * picks one of the two columns of the dash sheet.
	 */
	private static int rageTick = 0;

	/**
	 * Grid size used to divide the current sheet into cells. setState overwrites both per action,
	 * so they do not stay at the values taken from stats.
	 */
	private int cols;

	private int rows;

	/**
	 * Pixel distance applied per call to move or nudge, on both the position and the dash
	 * counters.
	 */
	int step;

	int interval;

	int delay;

	int maxDelay;

	int mode;

	int anchorX;

	int anchorY;

	int spawnFlag;

	private int deltaX;

	private int deltaY;

	private int hitDeltaX;

	private int hitDeltaY;

	private String basePath;

	boolean visible;

	public byte action;

	int tick;

	/**
	 * Number of ticks the current action lasts. A value of 0 marks idle, and draw then skips the
	 * end-of-action checks.
	 */
	private int frameLimit;

	/**
	 * Starts at 20, which keeps the popup hidden. Resetting it to 0 shows the popup, which then
	 * climbs 5 per draw, so it is visible for four draws.
	 */
	int popupTimer;

	int damageNum;

	private int popupX;

	/**
	 * Works like popupTimer but steps by 2, so the level-up text is visible for ten draws.
	 */
	int titleTimer;

	private int titleX;

	String levelUpText;

	/**
	 * Fade palette for the popups, indexed by timer / 2 - 1. Popup timers 5, 10, 15 and 20 read
	 * entries 1, 4, 6 and 9. Title timers 2 through 20 read entries 0 through 9.
	 */
	private static int[] colors;

	/**
	 * Distance walked from the origin along each axis. move keeps it within 0 and the caps it is
	 * given.
	 */
	int dashX;

	int dashY;

	int posX;

	int posY;

	/**
	 * Direction code: 1 down, 2 up, 3 right, 4 left, as nudge and the held-key flags show. Codes 1
	 * to 3 select sheet rows 0 to 2, and code 4 mirrors row 2.
	 */
	byte facing;

	/**
	 * Indexed by action in draw and setState. The player has five entries, and other kinds have
	 * one or two.
	 */
	private Image[] frames;

	Image icon;

	private Image[] altFrames;

	static Image[] rareFrames;

	Image[] sharpFrames;

	Image coinIcon;

	private Image hitImage;

	int frameW;

	int frameH;

	private int altFrameW;

	private int altFrameH;

	int hitOffX;

	int hitOffY;

	int hitW;

	int hitH;

	/**
	 * Step counter for the idle walk cycle and the attack columns. It only ever picks a column
	 * through frameCols or through direct arithmetic on it.
	 */
	int frameIndex;

	boolean dead;

	/**
	 * Static and shared by the hit and finishing-dash paths. It counts draws up to 2 before the
	 * player is released back to idle.
	 */
	private static int hitCounter;

	/**
	 * Idle column order. Through frameIndex % 4 it yields 0, 1, 2, 1, which ping-pongs the
	 * three-column walk sheet. The fifth entry is never reached.
	 */
	private int[] frameCols;

	private int[] offsets;

	static boolean rageActive;

	static boolean attacking;

	private int[][] stats;

	static
	{
		Sprite.phase = 0;
		final int[] fadeColors = { 65280, 1440533, 2619687, 4323649, 5831256, 7207277, 9042310, 10680738, 12384700,
				13760721 };
		Sprite.colors = new int[] { 16711680, 16584977, 16584977, 16584977, 16589089, 16593201, 16597313, 16601425,
				16605537, 16609649 };
		Sprite.rageActive = false;
		Sprite.attacking = false;
	}

	private String[] spriteNames;

	/**
	 * Takes cost, hit points, grid, speed and hit box from the stats row for kind, then loads
	 * images by kind and sizes the first frame. kind must be a valid index into stats and
	 * spriteNames, or the lookups throw.
	 */
	public Sprite(final int kind, final int variant) {
		this.mode = 1;
		this.anchorX = 0;
		this.anchorY = 1;
		this.spawnFlag = 0;
		this.action = 0;
		this.popupTimer = 20;
		this.titleTimer = 20;
		this.levelUpText = "等级提升";
		// Per kind: cost, hp, two unused values, rows, cols, step, interval, delay, hit box x, y, width, height.
		this.stats = new int[][] { { 1, 100, 100, 200, 3, 3, 4, 50, 40, 2, 22, 12, 10 },
				{ 2, 100, 20, 100, 3, 3, 2, 50, 30, 3, 22, 17, 8 }, { 2, 100, 20, 100, 3, 3, 2, 50, 30, 0, 24, 17, 8 },
				{ 2, 200, 20, 100, 3, 3, 2, 50, 40, 0, 22, 16, 8 }, { 2, 200, 20, 100, 3, 3, 2, 50, 40, 0, 17, 16, 8 },
				{ 2, 400, 20, 100, 3, 3, 2, 50, 60, 0, 21, 20, 8 }, { 2, 400, 20, 100, 3, 3, 2, 50, 60, 3, 20, 20, 8 },
				{ 2, 1000, 20, 500, 3, 3, 3, 200, 100, 2, 22, 19, 8 },
				{ 2, 2000, 20, 800, 3, 3, 4, 300, 100, 2, 29, 18, 8 },
				{ 2, 2500, 20, 1500, 3, 3, 4, 500, 150, 2, 32, 18, 8 },
				{ 2, 4000, 20, 2000, 3, 3, 4, 600, 200, 0, 26, 18, 8 },
				{ 8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 25, 16, 8 }, { 8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 23, 16, 8 },
				{ 8, 1, 0, 0, 1, 1, 0, 0, 0, 0, 24, 16, 8 } };
		final String[] titles = { "主角", "僵尸", "骷髅", "女巫" };
		this.spriteNames = new String[] { "r", "a", "b", "c", "d", "e", "f", "boss1", "boss2", "boss3", "boss4", "i",
				"j", "k", "", "", "", "door", "tree", "trap", "n", "o", "door", "tree", "trap" };
		final int[][] offsetsTable = { { 0, 0, -18, 0 }, { -2, -2, -17, 21 }, { 4, 4, -13, 8 } };
		final int[][] hitTable = { { -10, 5, 10, 10 }, { -10, 31, 5, 5 }, { -15, 18, 15, 15 } };
		this.frameCols = new int[] { 0, 1, 2, 1, 0 };
		final int[][][] points = { { { 0, 2 }, { 15, 3 }, { 5, 7 }, { 13, 11 }, { 6, 14 }, { 2, 20 }, { 14, 20 } },
				{ { 0, 4 }, { 8, 3 }, { 15, 5 }, { 5, 9 }, { 2, 13 }, { 10, 11 }, { 13, 13 }, { 6, 16 }, { 2, 22 },
						{ 14, 22 } } };
		final int[] flags = { 0, 0, 0, 0 };
		final int[] counts = { 0, 0, 0, 0 };
		this.offsets = new int[] { 0, 0, 0, 0 };
		this.variant = variant;
		this.kind = kind;
		this.cost = this.stats[this.kind][0];
		this.hp = (this.maxHp = this.stats[this.kind][1]);
		this.maxDelay = 100;
		this.rows = this.stats[this.kind][4];
		this.cols = this.stats[this.kind][5];
		this.step = this.stats[this.kind][6];
		this.interval = this.stats[this.kind][7];
		this.delay = this.stats[this.kind][8];
		this.hitOffX = this.stats[this.kind][9];
		this.hitOffY = this.stats[this.kind][10];
		this.hitW = this.stats[this.kind][11];
		this.hitH = this.stats[this.kind][12];
		this.basePath = "/r/" + this.spriteNames[kind];
		this.dead = false;
		// The player loads a fixed set of sheets, plus the shared static rareFrames, so any later
		// player instance replaces those shared images.
		if (this.kind == 0) {
			this.icon = Game.loadImage("/dI.png");
			(this.frames = new Image[5])[0] = Game.loadImage("/r/r.png");
			this.frames[1] = Game.loadImage("/r/ra0.png");
			// Action 2 reuses the action 1 sheet; only the column order differs in draw.
			this.frames[2] = this.frames[1];
			this.frames[3] = Game.loadImage("/r/ra1.png");
			this.frames[4] = Game.loadImage("/r/ra2.png");
			this.hitImage = Game.loadImage("/r/rh.png");
			(this.altFrames = new Image[1])[0] = Game.loadImage("/r/rr.png");
			// The dash sheet has two columns, independent of cols.
			this.altFrameW = this.altFrames[0].getWidth() / 2;
			this.altFrameH = this.altFrames[0].getHeight() / this.rows;
			this.coinIcon = Game.loadImage("/cI.png");
			(this.sharpFrames = new Image[3])[0] = Game.loadImage("/sharp0.png");
			this.sharpFrames[1] = Game.loadImage("/sharp1.png");
			this.sharpFrames[2] = Game.loadImage("/sharp2.png");
			(Sprite.rareFrames = new Image[2])[0] = Game.loadImage("/rf1.png");
			Sprite.rareFrames[1] = Game.loadImage("/rf3.png");
		}
		else if (this.kind >= 11 && this.kind <= 20) {
			(this.frames = new Image[1])[0] = Game.loadImage(this.basePath + ".png");
		}
		else if (this.kind == 17) {
			(this.frames = new Image[1])[0] = Game.loadImage(this.basePath + ".png");
		}
		else {
			(this.frames = new Image[2])[0] = Game.loadImage(this.basePath + ".png");
			// Any other kind gets an idle sheet and a second sheet with an "f" suffix, used as
			// frames[1] by action 1.
			this.frames[1] = Game.loadImage(this.basePath + "f.png");
		}
		// Kind 20 uses its whole image as a single frame; every other kind divides its first sheet
		// by the grid.
		if (this.kind != 20) {
			this.frameW = this.frames[0].getWidth() / this.cols;
			this.frameH = this.frames[0].getHeight() / this.rows;
		}
		if (this.kind == 20) {
			this.frameW = this.frames[0].getWidth();
			this.frameH = this.frames[0].getHeight();
		}
		// reset leaves tick and frameLimit at their defaults of 0, so the first setState is
		// ignored until draw has run at least once.
		this.reset();
	}

	/**
	 * Returns the sprite to the origin, facing up, idle and visible. Animation counters are left
	 * untouched.
	 */
	public final void reset() {
		this.dashY = 0;
		this.dashX = 0;
		this.posY = 0;
		this.posX = 0;
		this.facing = 2;
		this.action = 0;
		this.visible = true;
	}

	/**
	 * Draws one frame and also advances the animation state. Each call bumps tick, may chain or
	 * end actions through setState, and moves the popup timers. It must therefore run once per
	 * game frame, and no more, for timing to hold.
	 */
	public final void draw(final Graphics g, final int offsetX, final int offsetY) {
		if (this.dead || !this.visible) {
			return;
		}
		final int x = offsetX + this.posX;
		final int y = offsetY + this.posY;
		// Incremented before drawing, so the first frame of a new action sees tick 1.
		++this.tick;
		g.setColor(0);
		// Clips to the hit box so the black ellipse under the sprite cannot spill outside it.
		g.setClip(x + this.hitOffX, y + this.hitOffY, this.hitW, this.hitH);
		g.fillArc(x + this.hitOffX, y + this.hitOffY, this.hitW, this.hitH, 0, 360);
		// Facing 4 reuses the third sheet row drawn mirrored.
		if (this.kind == 0) {
			// The finishing dash draws a single fixed column for phases 0 and 1 and sets Game.busy
			// while showing it.
			if (this.action == 3) {
				if (Sprite.phase == 0) {
					final int w = this.frames[3].getWidth() / this.cols;
					final int h = this.frames[3].getHeight() / this.rows;
					Game.busy = true;
					g.setClip(x, y + 3, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[3], w, h * 2, w, h, 2, x, y + 3, 0);
					}
					else {
						// The sheet technique used throughout: clip to one cell, then draw the
						// whole sheet shifted left by column × w and up by row × h, so only the
						// chosen cell lands at (x, y).
						g.drawImage(this.frames[3], x - w, y - (this.facing - 1) % this.rows * h + 3, 20);
					}
				}
				if (Sprite.phase == 1) {
					final int w = this.frames[2].getWidth() / this.cols;
					final int h = this.frames[2].getHeight() / this.rows;
					Game.busy = true;
					g.setClip(x, y + 3, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[2], w, h * 2, w, h, 2, x, y + 3, 0);
					}
					else {
						g.drawImage(this.frames[2], x - w, y - (this.facing - 1) % this.rows * h + 3, 20);
					}
				}
				if (Sprite.phase == 2) {
					final int w = this.frames[4].getWidth() / this.cols;
					final int h = this.frames[4].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						// tick / 2 changes column every two draws. Ticks 1 to 3 give columns 0, 1,
						// 1.
						g.drawRegion(this.frames[4], this.tick / 2 * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[4], x - this.tick / 2 * w, y - (this.facing - 1) % this.rows * h, 0);
					}
				}
			}
			if (this.action == 1) {
				if (Sprite.phase == 0) {
					final int w = this.frames[1].getWidth() / this.cols;
					final int h = this.frames[1].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[1], this.tick / 2 * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[1], x - this.tick / 2 * w, y - (this.facing - 1) % this.rows * h, 0);
					}
				}
				if (Sprite.phase == 1) {
					final int w = this.frames[3].getWidth() / this.cols;
					final int h = this.frames[3].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[3], this.tick / 2 * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[3], x - this.tick / 2 * w, y - (this.facing - 1) % this.rows * h, 0);
					}
				}
				if (Sprite.phase == 2) {
					final int w = this.frames[4].getWidth() / this.cols;
					final int h = this.frames[4].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[4], this.tick / 2 * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[4], x - this.tick / 2 * w, y - (this.facing - 1) % this.rows * h, 0);
					}
				}
			}
			if (this.action == 2) {
				if (Sprite.phase == 0) {
					final int w = this.frames[2].getWidth() / this.cols;
					final int h = this.frames[2].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						// Action 2 walks the columns backwards: tick 1 gives column 1, and ticks 2
						// and 3 give column 0.
						g.drawRegion(this.frames[2], (1 - this.tick / 2) * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[2], x - (1 - this.tick / 2) * w,
								y - (this.facing - 1) % this.rows * h, 0);
					}
				}
				if (Sprite.phase == 1) {
					final int w = this.frames[3].getWidth() / this.cols;
					final int h = this.frames[3].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[3], (1 - this.tick / 2) * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[3], x - (1 - this.tick / 2) * w,
								y - (this.facing - 1) % this.rows * h, 0);
					}
				}
				if (Sprite.phase == 2) {
					final int w = this.frames[4].getWidth() / this.cols;
					final int h = this.frames[4].getHeight() / this.rows;
					g.setClip(x, y, w, h);
					if (this.facing == 4) {
						g.drawRegion(this.frames[4], this.tick / 2 * w, h * 2, w, h, 2, x, y, 0);
					}
					else {
						g.drawImage(this.frames[4], x - this.tick / 2 * w, y - (this.facing - 1) % this.rows * h, 0);
					}
				}
			}
			if (this.action == 0) {
				// While dashing, idle is drawn from the two-column dash sheet instead of the walk
				// cycle.
				if (Game.dashing) {
					++Sprite.rageTick;
					Game.busy = true;
					g.setClip(x, y + 3, this.altFrameW, this.altFrameH);
					if (this.facing == 4) {
						g.drawRegion(this.altFrames[0], Sprite.rageTick % 2 * this.altFrameW, 2 * this.altFrameH,
								this.altFrameW, this.altFrameH, 2, x, y + 3, 0);
					}
					else {
						g.drawImage(this.altFrames[0], x - Sprite.rageTick % 2 * this.altFrameW,
								y - (this.facing - 1) % this.rows * this.altFrameH + 3, 20);
					}
				}
				else {
					g.setClip(x, y + 3, this.frameW, this.frameH);
					if (this.facing == 4) {
						// Same cell technique as above, with the column taken from the ping-pong
						// table.
						g.drawRegion(this.frames[this.action], this.frameCols[this.frameIndex % 4] * this.frameW,
								2 * this.frameH, this.frameW, this.frameH, 2, x, y + 3, 0);
					}
					else {
						g.drawImage(this.frames[this.action], x - this.frameCols[this.frameIndex % 4] * this.frameW,
								y - (this.facing - 1) % this.rows * this.frameH + 3, 20);
					}
				}
			}
			if (this.action == 5) {
				final int w = this.hitImage.getWidth();
				final int h = this.hitImage.getHeight() / this.rows;
				g.setClip(x, y + 3, w, h);
				if (this.facing == 4) {
					g.drawRegion(this.hitImage, 0, h * 2, w, h, 2, x, y + 3, 0);
				}
				else {
					g.drawImage(this.hitImage, x, y - (this.facing - 1) % this.rows * h + 3, 20);
				}
			}
		}
		// Other kinds use one generic path, skipped while the screen's chargeFlag is set. kinds 18
		// and 20 are excluded here, and kind 20 is drawn whole below.
		if (this.kind != 0 && this.kind != 18 && this.kind != 20 && !iApp.screen.chargeFlag) {
			g.setClip(x, y + 3, this.frameW, this.frameH);
			if (this.facing == 4) {
				g.drawRegion(this.frames[this.action], this.frameCols[this.frameIndex % 4] * this.frameW,
						2 * this.frameH, this.frameW, this.frameH, 2, x, y + 3, 0);
			}
			else {
				g.drawImage(this.frames[this.action], x - this.frameCols[this.frameIndex % 4] * this.frameW,
						y - (this.facing - 1) % this.rows * this.frameH + 3, 20);
			}
		}
		if (this.kind == 20) {
			g.setClip(x, y + 3, this.frames[0].getWidth(), this.frames[0].getHeight());
			g.drawImage(this.frames[0], x, y + 3, 20);
		}
		if (this.kind == 0) {
			// setState may ignore this while the current action's ticks are still running, so the
			// switch to action 5 can take effect a frame later.
			if (Game.playerHit && this.action != 5) {
				this.setState((byte) 5);
			}
			if (this.action == 5) {
				// The hit pose is held until the shared counter reaches 2. Then every held
				// direction and the dash and hit flags are cleared together, returning control to
				// the player.
				if (Sprite.hitCounter < 2) {
					++Sprite.hitCounter;
				}
				if (Sprite.hitCounter == 2) {
					Game.busy = false;
					Game.rightHeld = false;
					Game.leftHeld = false;
					Game.downHeld = false;
					Game.upHeld = false;
					Sprite.hitCounter = 0;
					Game.playerHit = false;
					Game.dashing = false;
					Sprite.rageActive = false;
					this.setState((byte) 0);
				}
			}
		}
		if (this.frameLimit > 0) {
			if (this.kind == 0) {
				// Once tick passes frameLimit, the action ends or chains. Action 1 moves to 2 when
				// Game.flags[0] is set (not in phase 2), and action 2 moves to 3 when
				// Game.flags[1] is set. Each flag is consumed when used.
				if (this.tick > this.frameLimit) {
					if (this.action == 1 && Sprite.phase != 2) {
						if (Game.flags[0]) {
							this.setState((byte) 2);
							Game.flags[0] = false;
						}
					}
					if (this.action == 2) {
						if (Game.flags[1]) {
							this.setState((byte) 3);
							Game.flags[1] = false;
						}
					}
					// Ending the finishing dash releases only the held direction matching facing,
					// which is the one setState case 3 pressed.
					if (this.action == 3) {
						if (Sprite.hitCounter < 2) {
							++Sprite.hitCounter;
						}
						if (Sprite.hitCounter == 2) {
							Game.busy = false;
							if (this.facing == 3) {
								Game.rightHeld = false;
							}
							if (this.facing == 4) {
								Game.leftHeld = false;
							}
							if (this.facing == 1) {
								Game.downHeld = false;
							}
							if (this.facing == 2) {
								Game.upHeld = false;
							}
							Game.dashing = false;
							Sprite.hitCounter = 0;
							Sprite.rageActive = false;
							this.setState((byte) 0);
						}
					}
					else {
						this.setState((byte) 0);
					}
				}
				else {
					// While the action runs, frameIndex advances only on ticks 2 and 3. The
					// vertical action 2 counts it down instead, and idle advances on every draw.
					if ((this.action == 1
							|| (this.action == 2 && this.facing != 2 && this.facing != 1) || this.action == 3)
							&& this.tick / 2 == 1) {
						++this.frameIndex;
					}
					if (this.action == 2 && (this.facing == 2 || this.facing == 1)) {
						if (this.tick / 2 == 1) {
							--this.frameIndex;
						}
					}
					if (this.action == 0) {
						++this.frameIndex;
					}
				}
			}
			if (this.kind != 0) {
				if (this.tick > this.frameLimit) {
					this.setState((byte) 0);
				}
				else {
					// Other kinds advance on ticks 3 to 5 (tick / 3 == 1) during action 1, and
					// return to idle once tick passes frameLimit.
					if (this.action == 1 && this.tick / 3 == 1) {
						++this.frameIndex;
					}
					if (this.action == 0) {
						++this.frameIndex;
					}
				}
			}
		}
		if (this.kind != 0) {
			g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
			if (this.kind < 11 || this.kind > 20) {
				// The bar is 20 px long, scaled as hp × 20 / maxHp. With maxHp 100, hp 30 gives 6,
				// drawn green, while hp 29 gives 5, drawn red.
				g.setColor((this.hp * 20 / this.maxHp > 5) ? 0 : 255,
						(this.hp * 20 / this.maxHp > 5) ? 255 : 0, 0);
				// Shifted 43 px left for kind 23 in action 1, matching the offset setState gives
				// that pose.
				g.fillRect(x + (this.frameW - 20) / 2 - ((this.kind == 23 && this.action == 1) ? 43 : 0), y - 6,
						this.hp * 20 / this.maxHp, 3);
				g.setColor(0);
				g.drawRect(x + (this.frameW - 20) / 2 - 1 - ((this.kind == 23 && this.action == 1) ? 43 : 0), y - 7, 21,
						4);
				if (this.popupTimer < 20) {
					// The popup's x is fixed on its first frame, centred on the width of the
					// damage text, so it stays put as it rises.
					if (this.popupTimer == 0) {
						this.popupX = x + (this.frameW - Game.font.stringWidth("-" + this.damageNum)) / 2
								- ((this.kind == 23 && this.action == 1) ? 43 : 0);
					}
					// The popup rises by the timer value each draw and reaches 20 px above the
					// text line after four draws.
					this.popupTimer += 5;
					g.setFont(Game.font);
					g.setColor(Sprite.colors[this.popupTimer / 2 - 1]);
					// The two paths draw the damage number from different digit strips, each 11
					// glyphs wide, hence the division by 11. The first strip draws the minus sign
					// separately, 12 px to the left.
					if (Game.effectiveHit) {
						Game.drawDigits(g, new StringBuffer().append("").append(this.damageNum).toString(),
								Game.bannerImage, this.popupX,
								y - Game.fontHeight - this.popupTimer, Game.bannerImage.getWidth() / 11);
						Game.drawDigits(g, "-", Game.bannerImage, this.popupX - 12,
								y - Game.fontHeight - this.popupTimer, Game.bannerImage.getWidth() / 11);
					}
					else {
						Game.drawDigitsAlt(g, "-" + this.damageNum, Game.iconImage, this.popupX,
								y - Game.fontHeight - this.popupTimer, Game.iconImage.getWidth() / 11);
					}
				}
			}
		}
		if (this.kind == 0) {
			// The screen's fireFlag is cleared on every draw once the level-up text has finished.
			if (this.titleTimer >= 20) {
				iApp.screen.fireFlag = false;
			}
			if (this.titleTimer < 20) {
				if (this.titleTimer == 0) {
					this.titleX = x + (this.frameW - Game.font.stringWidth(this.levelUpText)) / 2;
				}
				// Rises 2 px per draw for ten draws, using the fade palette.
				this.titleTimer += 2;
				g.setFont(Game.font);
				g.setColor(Sprite.colors[this.titleTimer / 2 - 1]);
				g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.drawString(this.levelUpText, this.titleX, y - Game.fontHeight - this.titleTimer, 20);
				g.setFont(Game.font);
			}
		}
	}

	/**
	 * Switches to a new action and resets the per-action grid, timing and sheet size. The call is
	 * ignored while tick ≤ frameLimit, so an action cannot be interrupted before it ends. From
	 * idle (frameLimit 0), at least one draw is needed first.
	 */
	public final void setState(final byte action) {
		if (this.tick <= this.frameLimit) {
			return;
		}
		this.action = action;
		switch (this.action) {
			case 1: {
				if (this.kind == 0) {
					Sprite.attacking = true;
				}
				this.frameIndex = 0;
				this.tick = 0;
				if (this.kind == 0) {
					this.cols = 2;
				}
				else if (this.kind > 0 && this.kind < 11) {
					this.cols = 1;
				}
				else if (this.kind == 22) {
					this.cols = 3;
					this.rows = 1;
				}
				else if (this.kind == 23) {
					this.offsets[0] = 43;
					this.offsets[1] = 27;
					this.cols = 2;
				}
				else {
					if (this.kind == 1) {
						this.offsets[0] = 11;
						this.offsets[1] = 4;
					}
					else {
						this.offsets[0] = 0;
						this.offsets[1] = 0;
					}
					this.cols = 1;
				}
				// The action lasts as many ticks as it has columns. The player's cols of 2 ends
				// action 1 when tick reaches 3.
				this.frameLimit = this.cols;
				break;
			}
			case 2: {
				this.frameIndex = 0;
				this.tick = 0;
				this.cols = 2;
				this.frameLimit = this.cols;
				break;
			}
			case 3: {
				if (this.facing == 3) {
					Game.rightHeld = true;
				}
				if (this.facing == 4) {
					Game.leftHeld = true;
				}
				if (this.facing == 1) {
					Game.downHeld = true;
				}
				if (this.facing == 2) {
					Game.upHeld = true;
				}
				Game.dashing = true;
				Sprite.rageActive = true;
				this.frameIndex = 0;
				this.tick = 0;
				this.cols = 2;
				this.frameLimit = this.cols;
				break;
			}
			case 0: {
				if (this.kind >= 11) {
					this.rows = 1;
				}
				else {
					this.rows = 3;
				}
				if (this.kind == 0) {
					Sprite.attacking = false;
				}
				this.frameLimit = 0;
				this.tick = 0;
				this.deltaX = -this.deltaX;
				this.deltaY = -this.deltaY;
				this.hitDeltaX = -this.hitDeltaX;
				this.hitDeltaY = -this.hitDeltaY;
				// Clears any pose offset left from kind 23 or 1, so the idle pose draws unshifted.
				this.offsets[1] = (this.offsets[0] = 0);
				if (this.kind == 0) {
					this.frameIndex = 0;
					this.cols = 3;
					break;
				}
				if (this.kind >= 11) {
					this.frameIndex = 0;
					this.cols = 1;
					break;
				}
				this.frameIndex = 0;
				this.cols = 3;
				break;
			}
			// A vertical variant of action 2: it forces action 2, facing down and a single row. It
			// lasts four ticks longer than its column count.
			case 4: {
				this.action = 2;
				this.facing = 1;
				this.frameIndex = 0;
				this.tick = 0;
				if (this.kind == 23) {
					this.cols = 1;
					this.offsets[0] = 10;
					this.offsets[1] = 28;
				}
				if (this.kind == 21) {
					this.cols = 2;
				}
				this.rows = 1;
				this.frameLimit = this.cols + 4;
				break;
			}
			// The hit pose lasts one tick. draw's hitCounter decides when it ends.
			case 5: {
				this.rows = 3;
				this.frameIndex = 0;
				this.tick = 0;
				this.cols = 1;
				this.frameLimit = 1;
				break;
			}
		}
		this.posX += this.deltaX;
		this.posY += this.deltaY;
		this.hitOffX += this.hitDeltaX;
		this.hitOffY += this.hitDeltaY;
		// Actions 3 and 5 size their own cells in draw, so frameW and frameH keep the previous
		// sheet's values for them.
		if (this.action != 3 && this.action != 5) {
			this.frameW = this.frames[this.action].getWidth() / this.cols;
			this.frameH = this.frames[this.action].getHeight() / this.rows;
		}
	}

	/**
	 * Moves one step in the given direction only while the dash counter is inside its range. The
	 * check comes before the step, so it can pass the cap: xCap 10 with step 4 moves 0, 4, 8, 12.
	 */
	public final void move(final int direction, final int originX, final int originY, final int xCap, final int yCap) {
		switch (direction) {
			case 3: {
				if (this.dashX < xCap) {
					this.dashX += this.step;
					this.nudge(direction);
					break;
				}
				break;
			}
			case 1: {
				if (this.dashY < yCap) {
					this.dashY += this.step;
					this.nudge(direction);
					break;
				}
				break;
			}
			case 4: {
				if (this.dashX > 0) {
					this.dashX -= this.step;
					this.nudge(direction);
					break;
				}
				break;
			}
			case 2: {
				if (this.dashY > 0) {
					this.dashY -= this.step;
					this.nudge(direction);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Also advances frameIndex, so each step moves the walk cycle on by one column. Unknown
	 * directions still advance the frame but do not move.
	 */
	public final void nudge(final int direction) {
		++this.frameIndex;
		switch (direction) {
			case 1: {
				this.posY += this.step;
				break;
			}
			case 2: {
				this.posY -= this.step;
				break;
			}
			case 4: {
				this.posX -= this.step;
				break;
			}
			case 3: {
				this.posX += this.step;
				break;
			}
		}
	}

	/**
	 * Uses strict comparisons against the hit box, so a point exactly on its edge misses.
	 */
	public final boolean hitTest(final int px, final int py) {
		return this.visible && px > this.posX + this.hitOffX && py > this.posY + this.hitOffY
				&& px < this.posX + this.hitOffX + this.hitW && py < this.posY + this.hitOffY + this.hitH;
	}

	/**
	 * Checks a rectangle against the full frame, not the hit box, with inclusive edges. Rectangles
	 * that merely touch count as overlapping.
	 */
	public final boolean overlaps(final int l, final int t, final int w, final int h) {
		if (!this.visible) {
			return false;
		}
		if (l > this.posX + this.frameW || l + w < this.posX || t > this.posY + this.frameH || t + h < this.posY) {
			return false;
		}
		return true;
	}

	/**
	 * Sets frameIndex to 1 when idle, which maps to column 1 of the walk cycle.
	 */
	public final void wake() {
		if (this.action == 0) {
			this.frameIndex = 1;
		}
	}

	/**
	 * Any code outside 1 to 4 leaves facing unchanged.
	 */
	public final void setFacing(final int direction) {
		switch (direction) {
			case 1: {
				this.facing = 1;
				break;
			}
			case 2: {
				this.facing = 2;
				break;
			}
			case 3: {
				this.facing = 3;
				break;
			}
			case 4: {
				this.facing = 4;
				break;
			}
		}
	}

	/**
	 * Faces the opposite way: up and down swap, as do left and right.
	 */
	public final void flipFacing(final int direction) {
		switch (direction) {
			case 2: {
				this.setFacing(1);
				break;
			}
			case 1: {
				this.setFacing(2);
				break;
			}
			case 4: {
				this.setFacing(3);
				break;
			}
			case 3: {
				this.setFacing(4);
				break;
			}
		}
	}
}

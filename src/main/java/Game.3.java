import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
	private String serverUrl = "http://portal.example/gamecms/go/jpgd";
	int screenWidth = 240;
	int screenHeight = 320;
	static boolean paused;
	private static boolean confirmPending = false;
	private int selectedIndex = 0;
	private int battleMode = 0;
	private int pageOffset = 0;
	private boolean dialogOpen = false;
	private String[] dialogLines = null;
	private boolean autoMove = false;
	private int roundCount = 0;
	private static int fState;
	private static boolean keyPending;
	static boolean actionReady;
	private static int animTimer;
	static boolean[] flags;
	 static boolean soundOn;
    static byte state;
    static boolean bossDefeated;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    private Thread gameThread;
	private static int bgmVolume;
    public static int canvasWidth;
    public static int canvasHeight;
	private static Image cloudImage;
	private static Image groundTile;
	private static Image loadingImage;
	private static byte charIndex;
	
	private static Sprite player;
	
	private static int actorCount;
	private static int effectCount;
	private static Sprite[] actors;
	private static Effect[] effects;
	
	
	private int tileWidth;
	private int tileHeight;
	private  int blockingId;
	private boolean blocked;
	private boolean autoMoveFlag;
	private int hitFlash;
	private static int frameCount;
	static int frame;
	boolean blinkFlag = false;
	boolean fireFlag = false;
	int cooldown;
	private static int actionCounter;
	boolean chargeFlag = false;
	private static int enemyCount;
	private static int enemyMax;
	public int chapter;
	private int[] frameTimes;
	private byte animState;
	private int lastKey;  
	private Player musicPlayer; 
	private static byte[] equipped;
	private static byte[] boxItems;
	private static byte[] bagItems;
	private boolean running = true;

	public Game() {
        try {
            // Any failure here, including a record shorter than two ints, is caught, and
            // construction continues.
            RecordStore rs = RecordStore.openRecordStore("kof97", true);
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                dis.readInt();
                dis.readInt();
                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        	System.out.println("Can't load Role RMS");
        }
        
        setFullScreenMode(true);
        canvasWidth = 240;
        canvasHeight = 320;
        Runtime.getRuntime();
        frameTimes = new int[2];

        frameTimes[0] = 16;
        frameTimes[1] = 14;

        animState = 3;
        equipped = new byte[4];
		boxItems = new byte[36];
		bagItems = new byte[36];
		
      setState((byte)31);
        // actors and effects must already be allocated before this constructor runs.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }

        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        
        bgmVolume = 80;
        // The thread starts last so run() sees every field above already set.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
	
    protected final void showNotify() {
    	
    }

  protected final void hideNotify() {
	  running = false;
	// Releases the last key on hide so that a key held at that moment does not stay pressed on
	// return.
	this.keyReleased(lastKey);
	
  }

    public final void stopMusic() {
    if (this.musicPlayer != null) {
            try {
                // 400 is Player.STARTED, so stop() is called only on a playing player.
                // Deallocation and close run in either state.
                if (this.musicPlayer.getState() == 400) {
                    this.musicPlayer.stop();
                }
            } catch (Exception e) {
               
            }
            this.musicPlayer.deallocate();
            this.musicPlayer.close();
            this.musicPlayer = null;  
        }
    }
    
    /**
     * Settings are a single byte kept in record 1, which is overwritten if present and created
     * otherwise.
     */
    public static void saveSettings() {
		byte[] data;
		(data = new byte[1])[0] = charIndex;

		try {
			RecordStore rs = RecordStore.openRecordStore("SND", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
    private void setState(byte newState) {
		state = newState;
		// Every state change restarts frameCount, so all the frameCount modulo timings below
		// restart from zero.
		frameCount = 0;
		switch (state) {
		case 0:
			cloudImage = null;
			groundTile = null;
			loadingImage = null;
			break;
		case 31:
			if (cloudImage == null) {
				cloudImage = loadImage("/loadIcon.png");
			}

			if (groundTile == null) {
				groundTile = loadImage("/loadIcon2.png");
			}

			if (loadingImage == null) {
				loadingImage = loadImage("/load.png");
			}
			break;
		case 32:
			animTimer = 0;
			break;
		case 33:
			// fState must be at least 1 when entering state 33, or the index becomes -1.
			dialogLines = wrapText(questTexts[chapter][fState - 1], canvasWidth - 50);
			System.out.println("keyIndex = " + chapter);
			System.out.println("fstate = " + (fState - 1));
			pageOffset = 0;
			battleMode = 0;
			selectedIndex = 0;
			dialogOpen = false;
			break;
		case 34:
			Sprite entity = findEntityById(blockingId);
			// Requires findEntityById to return an entity whose kind is 11 or more; kind 11 maps
			// to hintTexts[0].
			dialogLines = wrapText(hintTexts[entity.kind - 11], canvasWidth - 50);
			pageOffset = 0;
			battleMode = 0;
			selectedIndex = 0;
			dialogOpen = false;
			break;
		// States 98 and 99 share the end image.
		case 98:
		case 99:
			this.lastImage = loadImage("/last.png");
		}

	}
	private Image lastImage = null;
	private void handleEndScreenKey(int key) {
		// Exiting takes two steps. The first -6 only raises exitPrompt, and the second opens
		// serverUrl and quits.
		if (this.exitPrompt) {
			if (key == -6) {
				try {
	                ((MIDlet) iApp.midlet).platformRequest(serverUrl);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            iApp.quit();
			}

	        if (key == -7) {
	        	lastImage = null;
	        	iApp.quit();
	        	return;
	        }
		} else {
		if (key == -6) {
			this.exitPrompt = true;
			return;
		}

		if (key == -7) {
			lastImage = null;
			setState((byte)4);
		}
		}
	}
	private void handleEndLinkKey(int key) {
		if (key == -6) {
			try {
				((MIDlet) iApp.midlet).platformRequest(serverUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iApp.quit();
		}

		if (key == -7) {
			lastImage = null;
			setState((byte)4);
		}
	}
	private boolean exitPrompt = false;
	private void updateWorld() {
		// setState must run before fState is cleared, because state 33 reads
		// questTexts[chapter][fState - 1]; fState is 1 here.
		if(keyPending && fState==1) {
			setState((byte)33);
			fState=0;
		}
		if(fState==2) {
			setState((byte)33);
			fState=0;
			// Only chapter 8 raises confirmPending when the clear dialog opens.
			if(chapter==8) confirmPending =true;
		}
		if(fState==3) {
			setState((byte)33);
			fState=0;
		}
		// Input priority is bossDefeated, then down, then left, then right. With none of these
		// held, the player is woken.
		if (bossDefeated) {
			if (soundOn) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(1, 2);
				} else {
					moveAlongPath(2, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+4,
							actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(2, 1);
		} else if (downHeld) {
			if (soundOn) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(2, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+4,
							actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(1, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+3,
							actors[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(1, 1);
		} else if (leftHeld) {
			if (soundOn) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(3, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX-6,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(4, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+13,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(4, 1);
		} else if (rightHeld) {
			if (soundOn) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(4, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+13,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(3, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX-6,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			}
			moveAlongPath(3, 1);
		} else {
			player.wake();
		}

		// The enemy count is rebuilt every frame from enemyMax, minus each dead actor.
		enemyCount = enemyMax;
		for (int i1 = 0; i1 < actorCount; i1++) {
			if (chapter < 5 || chapter == 7) {
				if (actors[i1].dead) {
					--enemyCount;
				}

				// The autoMove guard makes the clear trigger, and the roundCount increment, happen
				// once rather than every frame.
				if (enemyCount == 0 && !autoMove) {
					fState = 2;
					autoMove = true;
					++roundCount;
				}
			}
			// Chapter 8 clears the same way but does not add to roundCount.
			if(chapter == 8) {
				if (actors[i1].dead) {
					--enemyCount;
				}

				if (enemyCount == 0 && !autoMove) {
					fState = 2;
					autoMove = true;
				}
			}
			if (!actors[i1].dead && this.isOnScreen(actors[i1])) {
				if (actors[i1].kind >0) {
					for (int p = 0; p < effectCount; p++) {
						if (effects[p] != null) {
							// Decides which phase hurts which kind. Phase 0 hurts kinds 2 and 3,
							// phase 1 hurts kinds 1 and 5, and phase 2 hurts kinds 4 and 6. Kinds
							// 7 to 10 are hurt in every phase except 2. Other pairings take the
							// resistant path.
							if (((Sprite.phase == 0)
									&& (actors[i1].kind == 2 || actors[i1].kind == 3))
									|| ((Sprite.phase == 1)
											&& ((actors[i1].kind == 1) || (actors[i1].kind == 5)))
									|| (Sprite.phase == 2
											&& ((actors[i1].kind == 4) || (actors[i1].kind == 6)))
									|| (Sprite.phase != 2
											&& ((actors[i1].kind == 7) || (actors[i1].kind == 8) || (actors[i1].kind == 9)  || (actors[i1].kind == 10)))) {
								effects[p].hitVulnerable(actors[i1]);
							} else {
								effects[p].hitResistant(actors[i1]);
							}
						}
					}
				}

				// Kind 0 actors act as obstacles for effects and never move.
				if (actors[i1].kind == 0) {
					for (int p = 0; p < effectCount; p++) {
						if (effects[p] != null) {
							effects[p].hitObstacle(actors[i1]);
						}
					}
				}
				
				// Ordinary enemies and kind 17 think only on even frames.
				if (actors[i1].kind != 0 && (actors[i1].kind < 11 || actors[i1].kind == 17) && (frameCount % 2) == 0) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						
						// Distance in whole tiles, truncated. For example, 70 px apart with 24 px
						// tiles gives 2. tileWidth and tileHeight must be nonzero or the division
						// throws.
						int dx = Math.abs(s.posX -player.posX)/tileWidth;
						int dy = Math.abs(s.posY-player.posY)/tileHeight;
						// Within each 20-frame cycle, frames 0 to 9 favour lining up horizontally
						// and frames 10 to 19 favour lining up vertically.
						if(frameCount%20<10) {
							if(dx<=3&&dx>=0) {
								if(s.posX>player.posX) {
									s.setFacing(3);
									// Fires only when within one tile, and at most once every 8
									// frames.
									if(dx<=1&&dx>=0&&frameCount%8==0){
										
										// Rows are x offset, y offset, x step and y step, indexed
										// by facing - 1. For facing 3 the shot spawns at posX -
										// 18, posY + 10 and moves -1, 0 each step. Facing must be
										// 1 to 4.
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								} else if(s.posX<player.posX) {
									s.setFacing(4);
									if(dx<=1&&dx>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								}
							} else if(dx==0&&dy<=3&&dy>=0) {
								if(s.posY>player.posY) {
									s.setFacing(1);
								} else if(s.posY<player.posY) {
									s.setFacing(2);
								}
							}
						} else {
							if(dy<=3&&dy>=0) {
								if(s.posY>player.posY) {
									s.setFacing(1);
									if(dy<=1&&dy>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								} else if(s.posY<player.posY) {
									s.setFacing(2);
									if(dy<=1&&dy>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								}
							} else if(dy==0&&dx<=3&&dx>=0) {
								if(s.posX>player.posX) {
									s.setFacing(3);
								} else if(s.posX<player.posX) {
									s.setFacing(4);
								}
							}
						}
						// When the path is blocked the sprite reverses (1 and 2 swap, 3 and 4
						// swap). Otherwise, when autoMoveFlag is set, it drops to state 1.
						if (!g.canMove(s)) {
							int d = 1;
							if (g.blocked) {
								// turn to the opposite facing
								switch (s.facing) {
								case 1:
									d = 2;
									break;
								case 2:
									d = 1;
									break;
								case 3:
									d = 4;
									break;
								case 4:
									d = 3;
								}

								turnEntity(s, (byte) d);
							} else if (g.autoMoveFlag) {
								s.setState((byte) 1);
							}
						} else {
							stepEntity(s);
						}
					}
				}
				if(actors[i1].kind == 21 ) {
					Sprite s = actors[i1];
					Game g = this;
					int dx=0,dy=0;
					if(!s.dead) {
						if(s.kind>20) {
							// Kind 21 measures distance from a point 20 px right of and 10 px
							// below its position.
							dx = Math.abs(s.posX + 20 -player.posX)/tileWidth;
							dy = Math.abs(s.posY+10-player.posY)/tileHeight;
						}
						// 60-frame cycle. Frames 0 to 34 favour horizontal turning and frames 35
						// to 59 favour vertical turning.
						if(frameCount%60<35) {
							if(dx<=3&&dx>=0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} else if(dx==0&&dy<=3&&dy>=0) {
								if(s.posY + 10>player.posY) {
									s.setFacing(1);
								} else if(s.posY + 10<player.posY) {
									s.setFacing(2);
								}
							}
						} 
						if(frameCount%60>=35){
							if(dy<=3&&dy>=0) {
								if(s.posY+10>player.posY) {
									s.setFacing(1);
								} else if(s.posY+10<player.posY) {
									s.setFacing(2);
								}
							} else if(dy==0&&dx<=3&&dx>=0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							}
						}
							
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
						}
					}
				
				if(actors[i1].kind == 22 ) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						
						int dx = Math.abs(s.posX + 20 -player.posX)/tileWidth;
						int dy = Math.abs(s.posY+30-player.posY)/tileHeight;
						// Kind 22 cycle: frames 0 to 24 turn horizontally within 4 tiles, frames
						// 25 to 35 set chargeFlag, and frames 36 to 59 clear it and turn
						// vertically.
						if(frameCount%60<25&&dx<=4&&dx>=0) {
							
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} if(frameCount%60>=25&&frameCount%60<=35){
							chargeFlag=true;
							} if (frameCount%60>35){
								chargeFlag=false;
								if(dy<=4&&dy>=0) {
									if(s.posY+30>player.posY) {
										s.setFacing(1);
									} else if(s.posY+30<player.posY) {
										s.setFacing(2);
									}
								}
							}
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
							}
						}
				if(actors[i1].kind == 23 ) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						actionCounter+=1;
						int dx = Math.abs(s.posX + 20-player.posX)/tileWidth;
						int dy = Math.abs(s.posY+25-player.posY)/tileHeight;
						// Kind 23 uses a 30-frame cycle. Frame 15 matches neither half, so no
						// turning happens on it. The dx > 0 and dy > 0 tests skip turning when on
						// the same tile.
						if(frameCount%30<=14) {
							if(dx<=4&&dx>0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} else if(dx==0&&dy<=4&&dy>0) {
								if(s.posY+35>player.posY) {
									s.setFacing(1);
								} else if(s.posY+35<player.posY) {
									s.setFacing(2);
								}
							}
						}if(frameCount%30>15&&dy<=4&&dy>0) {
							if(s.posY+35>player.posY) {
								s.setFacing(1);
							} else if(s.posY+35<player.posY) {
								s.setFacing(2);
							}
						} else if(frameCount%30>15&&dy==0&&dx<=4&&dx>0) {
							if(s.posX + 20>player.posX) {
								s.setFacing(3);
							} else if(s.posX + 20<player.posX) {
								s.setFacing(4);
							}
						}
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
							}
						}
					}
				}

		
			// Finished effects free their slot by becoming null. effectCount is not lowered, so
			// every loop over effects must skip null slots.
			for (int i1 = 0; i1 < effectCount; i1++) {
				if (effects[i1] != null) {
					if (effects[i1].finished) {
						effects[i1] = null;
					} else {
						effects[i1].update();
					}
				}
			}
		}
    	
}

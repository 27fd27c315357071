/*
 * Runs one level of a vertical jumping game on a 128 by 128 view, keeping all state in static
 * fields. newGame and the loadStage phases set things up: phase 1 loads the sprite resources,
 * phase 7 calls startNewGame to build the player, sprite pool, spawn timelines and height labels,
 * and phase 8 prepares the HUD. Phase 7 reads resources[3] and resources[16], so phase 1 must run
 * before it. Each frame, update advances the timers and calls updateGame, which steers the player,
 * spawns platforms above the rising camera, resolves landings, pickups and hazards, and sets state
 * 3 once the player drops below the view. draw paints the backdrop, the world and the HUD, and
 * every drawing call subtracts cameraX and cameraY from world positions.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏数据 - 管理游戏核心逻辑（场景入口、玩家、摄像机、精灵剔除、碰撞、绘制等）
 */
public class GameData {
    /**
     * Counts calls to update. newGame and startNewGame reset it to zero.
     */
    public static long frameCount = 0L; 
    public static int sceneId = 0; 
    public static int levelIndex = 0; 
    /**
     * newGame and startNewGame set this to 0, and update sets it to 3 when the player falls below
     * the view. isPlaying tests for 2 and isGameOver tests for 3.
     */
    public static int state = -1;
    public static int stateTimer = 0;
    /**
     * newGame copies sceneId here before overwriting it.
     */
    public static int previousSceneId = 0;
    public static Image background = null;
    public static Image backdrop = null;
    public static Graphics graphics = null;
    /**
     * newGame sets this equal to the level. Phase 7 of loadStage uses it to index levelResourceIds
     * when loading the backdrop from "/3".
     */
    public static int stageIndex = 0;
    /**
     * While this is true, updateGame returns at once, so the world freezes, and draw paints the
     * menu on top.
     */
    public static boolean menuOpen = false;
    
    // 每个关卡对应的资源ID表
    public static final int[] levelResourceIds = {2, 3, 4};
    
    /**
     * Resource read into slot 11 for each level. Levels 0 and 2 share the same entry.
     */
    private static final int[] resourceIdsByLevel = {11, 12, 11};
    
    /**
     * Character map given to hudSprite: the values 0 to 9 in order, followed by -1.
     */
    private static final int[] stepPattern = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1};
    
    // 两个临时变量
    public static int[] viewportPair = new int[2];
    /**
     * Scratch rectangles laid out as {left, top, right, bottom}, since widths are taken as [2]-[0]
     * and heights as [3]-[1]. Many methods overwrite them, so a caller must read the values before
     * making another call that may fill them.
     */
    public static int[] boundsA = new int[4];
    public static int[] boundsB = new int[4];
    /**
     * Shield sprite drawn over the player while invulnTimer is positive. initStage computes the
     * offsets that centre it on the player.
     */
    private static Sprite2 player = null;
    private static Sprite2 effectSprite = null;
    private static int shieldOffsetX = 0;
    private static int shieldOffsetY = 0;
    
    /**
     * Platforms spawned above the view. These, the pickups and the hazards are all taken from
     * spritePool and handed back to it when they are removed.
     */
    private static Vector sceneryList = null;
    
    private static Vector pickupList = null;
    private static Vector hazardList = null;
    private static Vector effectList = null;
    private static ObjectPool spritePool = null;
    
    /**
     * Set every frame to distanceTravelled divided by spacing and shown by the HUD. startNewGame
     * begins it at startProgress.
     */
    public static int progress = 0;
    public static int startProgress = 0;
    /**
     * Zero means no frame has been timed yet, so the first call to update measures a delta of 0.
     */
    private static long lastTimeMillis = 0L;
    /**
     * Milliseconds of invulnerability left. Pickup 104 and setBraking(true) both set it to 10000.
     */
    private static int invulnTimer = 0;
    /**
     * Milliseconds of slow-mo left. setSlowMo(true) sets it to 4000, and drawHud uses it to choose
     * the gauge frame.
     */
    private static long slowMoTimer = 0L;
    private static boolean slowMoActive = false;
    private static boolean facingRight = false;
    /**
     * airJump marks a boost in progress. airJumpReady is set by each bounce and used up when jump
     * is pressed, which allows one boost per bounce.
     */
    private static boolean airJump = false;
    private static boolean airJumpReady = false;
    /**
     * Horizontal speed added to the player's x each frame. It is held within plus or minus
     * GameTuning.maxSteerSpeed.
     */
    private static int scrollDelta = 0;
    /**
     * Starts at 1 and is replaced in initStage by two thirds of a platform frame height. It is the
     * unit for progress and for label heights.
     */
    private static int spacing = 1;
    /**
     * Four entries filled by setLabel, then sorted in descending order by initStage. Entry 0
     * becomes targetScore, and each positive count puts a marker that far up the climb.
     */
    private static final int[] labelCounts = new int[4];
    private static final String[] labelTexts = new String[4];
    private static int targetScore = 0;
    private static Sprite2[] labelSprites = null;
    private static int[] labelTextY = null;
    private static int[] labelTextX = null;
    private static int[] labelWidths = null;
    private static int[] labelHeights = null;
    private static Font labelFont = null;
    private static Sprite2 bonusSprite = null;
    private static long bonusTimer = 0L;
    /**
     * updateLabels takes 70 off bonusTimer per frame, so 3000 keeps the bonus sprite up for 43
     * frames.
     */
    private static long bonusDuration = 3000L;
    public static boolean debugMode = false;
    
    private static int spawnTick = 0;
    /**
     * Chooses what stands on a new static platform: -1 for nothing, 142 for slow-mo, 104 for
     * invulnerability, or 128 for a hazard.
     */
    private static WeightedPicker spawnTimeline = null;
    /**
     * Equals distanceTravelled divided by GameTuning.screenWidth. Each change re-tunes both
     * timelines and the spawn spacing.
     */
    private static int segmentIndex = 0;
    private static int distanceTravelled = 0;
    /**
     * Yields an index from 0 to 8 that spriteIdFor turns into a platform sprite id.
     */
    private static WeightedPicker obstacleTimeline = null;
    /**
     * Spec buffer reused for every Sprite2 built here: [0] is the sprite id, [1] is x and [2] is
     * y.
     */
    private static final short[] spriteData = new short[10];
    /**
     * World y of the bottom of the next platform row. Rows are stacked upward, with y decreasing,
     * until this reaches cameraY, the top of the view.
     */
    private static int nextSpawnLimit = Integer.MAX_VALUE;
    /**
     * Right edge of the last placed platform. The next platform is placed minSpread to maxSpread
     * pixels past it.
     */
    private static int lastSpawnX = 0;
    /**
     * Smallest cameraY reached so far. Each time the camera climbs past it, distanceTravelled
     * grows, and update stops following the player once the camera is 128 or more below it.
     */
    private static int nearestLimit = Integer.MAX_VALUE;
    private static final int spreadStep = 3;
    /**
     * Starting values only. resetSpawnState recomputes them after GameTuning.updateSpeeds has
     * changed jumpSpeed.
     */
    private static int spacingBase = GameTuning.jumpSpeed / 3;
    private static int gapStep = Math.max(spacingBase / 4, 1);
    
    private static int maxGap = GameTuning.jumpSpeed;
    private static int maxGapSecond = GameTuning.jumpSpeed;
    
    /**
     * The vertical gap between rows is drawn from gapCurrent to gapEnd, and minSpread to maxSpread
     * gives the horizontal step. updateSpawnRates widens these ranges as segments pass.
     */
    private static int gapCurrent = 0;
    private static int gapEnd = 0;
    private static int minSpread = 0;
    private static int maxSpread = 0;
    /**
     * Tallest platform in the current row, counting the upward travel of vertical movers. It is
     * added to the gap when the next row starts.
     */
    private static int maxRowHeight = 0;
    private static int rowCount = 0;
    /**
     * groundTimer, gapTimeA and gapTimeB hold the segment at which the hazard weight, the spread
     * and the gap last restarted their growth or decay.
     */
    private static int groundTimer = 0;
    private static int gapTimeA = 0;
    private static int gapTimeB = 0;
    
    /**
     * Menu box geometry, computed by layoutMenu and read by drawMenu.
     */
    private static int menuPad = 0;
    private static int menuX = 0;
    private static int menuY = 0;
    private static int menuWidth = 0;
    private static int menuHeight = 0;
    private static int itemX = 0;
    private static int itemY = 0;
    private static int menuSelection = -1;
    private static int currentIconId = -1;
    private static int menuTextId = -1;
    /**
     * Height limit for the menu box. Taller text is shortened by layoutMenu.
     */
    private static int menuMaxHeight = 64;
    
    /**
     * For each platform type, the segment from which its weight decay is measured. The nine
     * entries match spriteIdFor indices 0 to 8.
     */
    private static final int[] obstacleTimes = new int[9];
    
    /**
     * Seventeen sprite slots indexed by resource id and filled by loadResources and loadSet.
     */
    public static Sprite[] resources = null;
    public static Sprite2 hudSprite = null;
    
    
    private static final int[] collisionScratchX = new int[2];
    private static final int[] collisionScratchY = new int[2];
    /**
     * Set to true when the chosen contact in intersectSegments came from the x-axis test, and to
     * false when it came from the y-axis test.
     */
    private static boolean collisionFromA = false;
    
    /**
     * World position of the view's top-left corner. Going up the climb means cameraY gets smaller.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Size of frame 10 of resources[7], taken in loadStage phase 8. drawHud uses the width to
     * right-align the gauge.
     */
    public static int gaugeWidth = 0;
    public static int gaugeHeight = 0;
    
    private static int[] collisionOut = new int[2];
    
    // 菜单布局和图标/文本ID表
    private static int[][] menuLayouts = {new int[0], {4, 8}, {10, 0}};
    private static int[] textIdsA = {47, 49, 50};
    private static int[] textIdsB = {48, 49, 50};
    private static final int[][] iconIds = {{-1}, {11, 11}, {11, 5}};
	/**
	 * Records the previous scene, frees everything through unload, and resets the counters.
	 * Loading happens later through the loadStage phases.
	 */
	public static final void newGame(int level, int scene) {
		previousSceneId = sceneId;
		unload();
		state = 0;
		stateTimer = 0;
		sceneId = scene;
		frameCount = 0L;
		levelIndex = level;
		stageIndex = level;
	}

	/**
	 * Phases 2, 3 and 4 do nothing, and any exception makes this return quietly, so a failed phase
	 * leaves partly loaded state behind. Phase 7 needs the resources that phase 1 loads.
	 */
	public static final void loadStage(int phase) {
		try {
			if (phase == 0) {
				if (background == null) {
				}
			} else {
				if (phase != 2 && phase != 3 && phase != 4) {
					if (phase == 5) {
						pauseGame();
					} else if (phase == 1) {
						loadResources();
					} else if (phase == 6) {
						onDestroy();
					} else if (phase == 7) {
						startNewGame();
						// The backdrop is chosen by stageIndex, so levels 0, 1 and 2 read
						// resources 2, 3 and 4 from "/3".
						backdrop = TextManager.loadImage("/3", levelResourceIds[stageIndex]);
					} else if (phase == 8) {
						onShow();
						loadSet(7);
						Sprite sprite = resources[7];
						if (sprite != null) {
							gaugeWidth = sprite.getWidth(10);
							gaugeHeight = sprite.getHeight(10);
							// HUD counter sprite. drawHud fills it with the progress number each
							// frame.
							short[] hudSpec = {51, 0, 0, 0};
							hudSprite = new Sprite2(hudSpec);
							hudSprite.setCharMap(stepPattern);
						}
					} else if (phase == 9) {
						resetCamera();
						setCamera(0, 0);
					}
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * With clip set, drawing is limited to the 128 by 128 view. The backdrop goes first and the
	 * HUD last, so the HUD sits on top of the world.
	 */
	public static void draw(Graphics clipGraphics, boolean clip) {
		if (clip) {
			clipGraphics.setClip(0, 0, 128, 128);
		}

		clipGraphics.drawImage(backdrop, 0, 0, 0);
		draw(clipGraphics);
		drawHud(clipGraphics);
	}

	public static void update() {
		long now = System.currentTimeMillis();
		if (lastTimeMillis == 0L) {
			lastTimeMillis = now;
		}

		// Elapsed milliseconds since the last frame, used for the invulnerability and slow-mo
		// countdowns. resetTimer can restart the measurement, for example after a pause.
		long delta = now - lastTimeMillis;
		lastTimeMillis = now;
		if (invulnTimer > 0) {
			invulnTimer = (int) (invulnTimer - delta);
		}

		if (slowMoTimer > 0L && slowMoActive) {
			slowMoTimer -= delta;
			if (slowMoTimer <= 0L) {
				setSlowMo(false);
			}
		}

		++frameCount;
		updateGame();
		// The camera follows only while it is less than one screen below its highest point. Once
		// it is not, a player whose y is past the bottom of the view ends the game.
		if (cameraY - nearestLimit < 128) {
			followPlayer(player);
		} else if (player.posY > cameraY + 128) {
			state = 3;
		}

	}
	 
	/**
	 * Drops images, lists and sprites and releases all 17 resource slots. newGame calls this
	 * before any new load.
	 */
	public static void unload() {
		background = null;
		graphics = null;
		backdrop = null;
		releaseLists();
		unloadAll();
		player = null;
		effectSprite = null;
		hudSprite = null;
	}
	
	/**
	 * Builds a fresh level. Obstacle timelines, spacing and GameTuning speeds must be set before
	 * resetSpawnState and spawnObstacles, because those read them.
	 */
	public static void initStage() {
		spriteData[0] = 102;
		spriteData[1] = 0;
		spriteData[2] = 0;
		player = new Sprite2(spriteData);
		player.getBounds(boundsA);
		int playerW = boundsA[2] - boundsA[0];
		int playerH = boundsA[3] - boundsA[1];
		// Centres the player in the view. For example, a 20 by 24 box goes to (54, 52).
		player.setPosition((128 - playerW) / 2, (128 - playerH) / 2);
		facingRight = false;
		spriteData[0] = 101;
		spriteData[1] = 0;
		spriteData[2] = 0;
		effectSprite = new Sprite2(spriteData);
		effectSprite.setImage(resources[16]);
		effectSprite.setAnimation(0);
		effectSprite.image.getBounds(boundsA, 0, 0, 0, 0);
		int effW = boundsA[2] - boundsA[0];
		int effH = boundsA[3] - boundsA[1];
		// Offsets that centre the shield on the player. A 20-wide player with a 28-wide shield
		// gives an x offset of -4.
		shieldOffsetX = (playerW - effW) / 2;
		shieldOffsetY = (playerH - effH) / 2;
		pickupList = new Vector(5);
		hazardList = new Vector(5);
		effectList = new Vector(5);
		// Fills the pool with 50 sprites up front. When all are in use, spawnFrom skips the spawn.
		spritePool = new ObjectPool(50);
		for (int i = 0; i < 50; ++i) {
			spritePool.release(new Sprite2());
		}

		sceneryList = new Vector(20);
		initObstacleTimeline();
		initSpawnTimeline();
		resources[3].getBounds(boundsA, 0, 0, 0, 0, 0);
		// For a platform frame 30 pixels high, spacing becomes 20.
		spacing = 2 * (boundsA[3] - boundsA[1]) / 3;
		// Sorting puts the largest count first, so labelCounts[0] is the highest marker and
		// becomes targetScore.
		JumpingMonkey.sortDescending(labelCounts, labelTexts);
		targetScore = labelCounts[0];
		int length = labelCounts.length;
		labelSprites = new Sprite2[length];
		labelTextY = new int[length];
		labelTextX = new int[length];
		labelWidths = new int[length];
		labelHeights = new int[length];

		int i;
		for (i = 0; i < length; ++i) {
			if (labelCounts[i] > 0) {
				spriteData[0] = 145;
				spriteData[1] = 0;
				spriteData[2] = 0;
				Sprite2 label = new Sprite2(spriteData);
				int ascent = label.image.getHeight(0);
				// Places the marker spacing times (count - 1) above the start. For example, with
				// spacing 20 and count 6, it sits 100 pixels above cameraY, plus the image ascent.
				label.setPosition(cameraX,
						cameraY - spacing * (labelCounts[i] - 1) + ascent);
				labelTexts[i] = new StringBuffer().append(i + 1)
						.append(" - ").append(labelTexts[i]).toString();
				labelFont = Font.getDefaultFont();
				labelTextY[i] = label.posY + ascent + 1;
				// Label text is centred at the middle of the 128-wide view, and drawLabels draws
				// it with HCENTER.
				labelTextX[i] = cameraX + 64;
				labelWidths[i] = labelFont.stringWidth(labelTexts[i]);
				labelHeights[i] = labelFont.getHeight();
				labelSprites[i] = label;
			} else {
				labelSprites[i] = null;
			}
		}

		spriteData[0] = 146;
		spriteData[1] = 0;
		spriteData[2] = 0;
		bonusSprite = new Sprite2(spriteData);
		GameTuning.updateSpeeds(spacing);
		// The player starts by rising at jumpSpeed and is pulled back by gravity each frame.
		player.moveY = -GameTuning.jumpSpeed;
		player.accelY = GameTuning.gravity;
		resetSpawnState();
		spawnObstacles();
	}
	/**
	 * Compares the two sprites' current bounds, using boundsA and boundsB as scratch.
	 */
	public static boolean collides(Sprite2 a, Sprite2 b) {
        a.getBounds(boundsA);
        b.getBounds(boundsB);
        return GameBase.overlaps(boundsA, boundsB);
    }
	
	private static Sprite2 spawnPickup(int spriteId, int x, int y) {
		return spawnFrom(pickupList, spriteId, x, y);
	}

	private static Sprite2 spawnHazard(int spriteId, int x, int y) {
		return spawnFrom(hazardList, spriteId, x, y);
	}
	
	/**
	 * Turning slow-mo on gives 4000 ms of steady rising at jumpSpeed with no gravity and ends any
	 * air jump. Turning it off leaves the player still, with gravity restored.
	 */
	private static void setSlowMo(boolean on) {
		if (on) {
			slowMoTimer = 4000L;
			slowMoActive = true;
			player.moveY = -GameTuning.jumpSpeed;
			player.accelY = 0;
			airJump = false;
		} else {
			slowMoTimer = 0L;
			slowMoActive = false;
			player.moveY = 0;
			player.accelY = GameTuning.gravity;
		}

		updatePlayerAnim(facingRight);
	}

	/**
	 * Starting a boost adds a further jumpSpeed of upward speed on top of the current one.
	 */
	private static void setAirJump(boolean on) {
		airJump = on;
		updatePlayerAnim(facingRight);
		if (on) {
			player.moveY -= GameTuning.jumpSpeed;
		}

	}

	/**
	 * Removes sprites that are inactive or below the view and returns them to the pool.
	 * Decrementing i and size keeps the index on the element that slid into the removed slot.
	 */
	public static void updatePickups() {
		int size = pickupList.size();
		for (int i = 0; i < size; ++i) {
			Sprite2 sprite = (Sprite2) pickupList.elementAt(i);
			sprite.update();
			if (!sprite.active || cameraY + 128 < sprite.posY) {
				pickupList.removeElementAt(i);
				spritePool.release(sprite);
				--i;
				--size;
			} else if (sprite.active && player.active && !player.finished) {
				if (collides(sprite, player)) {
					// Kind 104 grants 10000 ms of invulnerability, and kind 142 starts slow-mo.
					// Any pickup that is touched is deactivated and gets removed on a later frame.
					switch (sprite.kind) {
					case 104:
						invulnTimer = 10000;
						break;
					case 142:
						setSlowMo(true);
					}

					sprite.active = false;
				}
			}
		}

	}

	/**
	 * Uses the same removal pattern as updatePickups. Hazards already marked finished are skipped
	 * for collisions.
	 */
	public static void updateHazards() {
		int size = hazardList.size();
		for (int i = 0; i < size; ++i) {
			Sprite2 sprite = (Sprite2) hazardList.elementAt(i);
			sprite.update();
			if (!sprite.active || cameraY + 128 < sprite.posY) {
				hazardList.removeElementAt(i);
				spritePool.release(sprite);
				--i;
				--size;
			} else if (!sprite.finished && player.active && !player.finished) {
				if (collides(sprite, player)) {
					// While invulnerable or in an air jump the hazard takes the hit. Otherwise the player
					// is knocked downward without gravity and all boosts are cancelled.
					if (invulnTimer > 0 || airJump) {
						sprite.countDown();
					} else {
						player.countDown();
						// Sends the player downward at jumpSpeed with no acceleration.
						player.moveY = GameTuning.jumpSpeed;
						player.accelY = 0;
						setSlowMo(false);
						airJumpReady = false;
						setBraking(false);
					}
				}
			}
		}

	}

	/**
	 * Only the hazard entry, 128, gets a weight that depends on the level. updateSpawnTimeline
	 * changes it later.
	 */
	private static void initSpawnTimeline() {
        spawnTimeline = new WeightedPicker(5);
        spawnTimeline.setCooldown(0L);
        spawnTimeline.addEntry(-1, 1, Integer.MAX_VALUE);
        spawnTimeline.addEntry(142, 27, Integer.MAX_VALUE);
        spawnTimeline.addEntry(104, 17, Integer.MAX_VALUE);
        spawnTimeline.addEntry(128, GameTuning.hazardIntervals[levelIndex], Integer.MAX_VALUE);
    }

    /**
     * Adds only types with a positive weight. A type whose unlock segment is non-zero is added
     * with 0 as its third argument, until updateObstacleTimeline reaches that segment and rewrites
     * the entry with Integer.MAX_VALUE.
     */
    private static void initObstacleTimeline() {
        int length = GameTuning.platformIntervals[levelIndex].length;
        obstacleTimeline = new WeightedPicker(length);
        obstacleTimeline.setCooldown(0L);

        for(int i = 0; i < length; ++i) {
            int weight = GameTuning.platformIntervals[levelIndex][i];
            if (weight > 0) {
                int unlockSegment = GameTuning.platformUnlockSegments[levelIndex][i];
                obstacleTimeline.addEntry(i, weight, unlockSegment == 0 ? Integer.MAX_VALUE : 0);
            }
        }
    }

    /**
     * Each unlocked type's weight falls by one for every rate segments since obstacleTimes[i]. For
     * example, weight 20 with rate 2 over 10 segments gives 15. Once it drops below the minimum,
     * it is re-rolled between the minimum and the base weight, and the decay restarts from this
     * segment.
     */
    private static void updateObstacleTimeline(int now) {
        int length = GameTuning.platformIntervals[levelIndex].length;

        for(int i = 0; i < length; ++i) {
            int unlockSegment = GameTuning.platformUnlockSegments[levelIndex][i];
            int weight = GameTuning.platformIntervals[levelIndex][i];
            if (unlockSegment <= now && weight > 0) {
                int rate = GameTuning.platformDecayRates[levelIndex][i];
                int w = weight - (rate != 0 ? (now - obstacleTimes[i]) / rate : 0);
                int minWeight = GameTuning.platformMinIntervals[levelIndex][i];
                if (w < minWeight) {
                    w = GameBase.randomBetween(minWeight, weight);
                    obstacleTimes[i] = now;
                }

                obstacleTimeline.updateEntry(i, w, Integer.MAX_VALUE);
            }
        }

    }

    /**
     * Applies the same decay rule to the hazard weight alone, measured from groundTimer.
     * resetSpawnState starts groundTimer at segment 6.
     */
    private static void updateSpawnTimeline(int now) {
        int rate = GameTuning.hazardDecayRates[levelIndex];
        int base = GameTuning.hazardIntervals[levelIndex];
        int w = base - (rate != 0 ? (now - groundTimer) / rate : 0);
        int min = GameTuning.hazardMinIntervals[levelIndex];
        if (w < min) {
            w = GameBase.randomBetween(min, base);
            groundTimer = now;
        }

        spawnTimeline.updateEntry(128, w, Integer.MAX_VALUE);
    }
	
	/**
	 * Index 0 and any index outside 1 to 8 fall back to 126.
	 */
	private static int spriteIdFor(int index) {
		int id = 126;
		switch (index) {
		case 1:
			id = 127;
			break;
		case 2:
			id = 144;
			break;
		case 3:
			id = 129;
			break;
		case 4:
			id = 140;
			break;
		case 5:
			id = 141;
			break;
		case 6:
			id = 143;
			break;
		case 7:
			id = 147;
			break;
		case 8:
			id = 148;
			break;
		default:
			break;
		}

		return id;
	}

	/**
	 * Returns null and spawns nothing when the pool is empty. The sprite is loaded from the shared
	 * spriteData buffer.
	 */
	private static Sprite2 spawnFrom(Vector list, int spriteId, int x, int y) {
		Sprite2 sprite = spritePool.obtain();
		if (sprite != null) {
			spriteData[0] = (short) spriteId;
			spriteData[1] = (short) x;
			spriteData[2] = (short) y;
			sprite.load(spriteData);
			list.addElement(sprite);
		}

		return sprite;
	}

	private static Sprite2 spawnScenery(int spriteId, int x, int y) {
		return spawnFrom(sceneryList, spriteId, x, y);
	}

	/**
	 * Resets the row builder so that the first row is placed at the bottom of the current view,
	 * with the narrowest spread and gap.
	 */
	private static void resetSpawnState() {
		spacingBase = GameTuning.jumpSpeed / 3;
		gapStep = Math.max(spacingBase / 4, 1);
		maxGap = GameTuning.jumpSpeed;
		maxGapSecond = GameTuning.jumpSpeed;
		nextSpawnLimit = Integer.MAX_VALUE;
		lastSpawnX = cameraX;
		maxRowHeight = 0;
		nearestLimit = cameraY;
		minSpread = 12;
		maxSpread = 140;
		gapCurrent = spacingBase;
		gapEnd = spacingBase + maxGapSecond;
		rowCount = 0;

		for (int i = 0; i < obstacleTimes.length; ++i) {
			obstacleTimes[i] = GameTuning.platformUnlockSegments[levelIndex][i];
		}

		groundTimer = 6;
		gapTimeA = 0;
		gapTimeB = 0;
	}

	/**
	 * Counts new height climbed, re-tunes the spawners when the segment changes, then adds
	 * platforms upward until rows reach the top of the view.
	 */
	private static void spawnObstacles() {
		if (cameraY < nearestLimit) {
			distanceTravelled += nearestLimit - cameraY;
			nearestLimit = cameraY;
		}

		if (cameraY < nextSpawnLimit) {
			// Stops the builder from spending a huge backlog after a reset or a large camera jump,
			// by limiting it to one screen.
			if (nextSpawnLimit - cameraY > 128) {
				nextSpawnLimit = cameraY + 128;
			}

			int segment = distanceTravelled
					/ GameTuning.screenWidth;
			if (segment != segmentIndex) {
				segmentIndex = segment;
				updateObstacleTimeline(segmentIndex);
				updateSpawnTimeline(segmentIndex);
				updateSpawnRates(segmentIndex);
			}

			int rightEdge = cameraX + 128;

			while (cameraY < nextSpawnLimit) {
				Sprite2 sprite = spawnScenery(spriteIdFor(obstacleTimeline.pick()), 0, 0);
				if (sprite != null) {
					++rowCount;
					sprite.getBounds(boundsA);
					int w = boundsA[2] - boundsA[0];
					int h = boundsA[3] - boundsA[1];
					int x = lastSpawnX
							+ GameBase.randomBetween(minSpread, maxSpread);
					// rowCount goes up before this test, so every platform after the very first
					// starts a new row: the limit rises by the row height plus a random gap.
					if (x + w > rightEdge || rowCount > 1) {
						nextSpawnLimit -= maxRowHeight
								+ GameBase.randomBetween(gapCurrent, gapEnd);
						// Wraps x back into the view. For example, x=150 with w=30 and cameraX 0
						// gives 150 % 98 = 52.
						x = cameraX + x % (128 - w);
						maxRowHeight = 0;
						rowCount = 1;
					}

					// Stands the platform with its bottom on the current row line.
					sprite.setPosition(x, nextSpawnLimit - h);
					lastSpawnX = x + w;
					int heightDelta = 0;
					int spawnEffect = 1;
					switch (sprite.kind) {
					case 140:
						// A horizontal mover travels across the free room, capped at 64. With
						// x=40, w=24 and cameraX 0, spare is 40. Under 32 pixels of room, it
						// becomes a plain 126 platform.
						int spare = Math.min(64, cameraX + 128 - x) - w;
						if (spare < 32) {
							sprite.kind = 126;
							sprite.applyAnimation();
						} else {
							sprite.speedX = spare;
							sprite.targetX += spare;
							sprite.timer = GameTuning.moveStep;
							lastSpawnX = sprite.targetX + w;
							spawnEffect = 0;
						}
						break;
					case 141:
						// A vertical mover rises so that height plus travel comes to 42. For a
						// platform 12 high, it travels 30 up, and that travel counts toward the
						// row height.
						int drop = 42 - h;
						sprite.speedY = drop;
						sprite.targetY -= drop;
						sprite.timer = GameTuning.verticalMoveStep;
						heightDelta = drop;
						spawnEffect = 0;
						break;
					case 147:
						heightDelta = 0;
						spawnEffect = 0;
						break;
					default:
						break;
					}

					if (maxRowHeight < h + heightDelta) {
						maxRowHeight = h + heightDelta;
					}

					// Only platforms that do not move and are not kind 147 can carry a pickup or
					// hazard. Hazards appear only from segment 6 on.
					if (spawnEffect != 0) {
						int effectId = spawnTimeline.pick();
						if (effectId != -1) {
							Sprite2 effect = null;
							if (effectId != 128) {
								effect = spawnPickup(effectId, sprite.posX + w / 2, sprite.posY);
							} else if (segmentIndex >= 6) {
								effect = spawnHazard(effectId, sprite.posX + w / 2, sprite.posY);
							}

							if (effect != null) {
								effect.getBounds(boundsA);
								int effectH = boundsA[3] - boundsA[1];
								// Lifts the item by its own height so it stands on top of the
								// platform.
								effect.setPosition(effect.posX, effect.posY - effectH);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * With interval 2, segment 8 and gapTimeA 0, this gives 4 steps, so minSpread is 24 and
	 * maxSpread is 152.
	 */
	private static void updateSpawnRates(int segment) {
		int interval = GameTuning.spreadGrowthIntervals[levelIndex];
		if (interval == 0) {
			return;
		}

		// Every interval segments the horizontal spread grows by spreadStep from 12. Past 36 it is
		// re-rolled within 12..36, and the window stays 128 wide.
		int spreadSteps = (segment - gapTimeA) / interval;
		if (minSpread < 36) {
			minSpread = 12 + spreadSteps * spreadStep;
			if (minSpread > 36) {
				minSpread = GameBase.randomBetween(12, 36);
				gapTimeA = segment;
			}

			maxSpread = minSpread + 128;
		}

		// The gap grows by gapStep per interval from spacingBase. Past maxGap it is re-rolled
		// between spacingBase and maxGap and its growth restarts from this segment.
		int gapSteps = (segment - gapTimeB) / interval;
		if (gapCurrent < maxGap) {
			gapCurrent = spacingBase + gapSteps * gapStep;
			if (gapCurrent > maxGap) {
				gapCurrent = GameBase.randomBetween(spacingBase, maxGap);
				gapTimeB = segment;
			}

			gapEnd = gapCurrent + maxGapSecond;
		}

	}

	/**
	 * Updates platforms that are above the bottom of the view and still active, and reverses
	 * movers when they reach their target. Platforms below the view, or inactive ones, go back to
	 * the pool.
	 */
	private static void scrollSceneryBehind() {
		int size = sceneryList.size();
		for (int i = 0; i < size; ++i) {
			Sprite2 sprite = (Sprite2) sceneryList.elementAt(i);
			if (sprite.posY < cameraY + 128 && sprite.active) {
				int oldX = sprite.posX;
				int oldY = sprite.posY;
				sprite.update();
				switch (sprite.kind) {
				case 140:
					if (sprite.atTarget()) {
						sprite.getBounds(boundsA);
						// Sets the next target on the opposite side, so the platform swings within
						// a 64-wide lane. A 24-wide platform moves 40 pixels each way.
						int shift = 64 - (boundsA[2] - boundsA[0]);
						if (oldX > sprite.posX) {
							sprite.targetX += shift;
						} else {
							sprite.targetX -= shift;
						}
					}
					break;
				case 141:
					if (sprite.atTarget()) {
							sprite.getBounds(boundsA);
							// Vertical movers likewise swing within a 42-high lane, reversing from
							// their last direction of travel.
							int shift = 42 - (boundsA[3] - boundsA[1]);
							if (oldY > sprite.posY) {
								sprite.targetY += shift;
							} else {
								sprite.targetY -= shift;
							}
					}
					break;
				default:
					break;
				}
			} else {
				sceneryList.removeElementAt(i);
				spritePool.release(sprite);
				--i;
				--size;
			}
		}

	}

	/**
	 * Paints in reverse list order, so the platforms spawned first are drawn on top.
	 */
	private static void renderScenery(Graphics g) {
		for (int i = sceneryList.size() - 1; i >= 0; --i) {
			((Sprite2) sceneryList.elementAt(i)).paint(g, cameraX, cameraY);
		}

	}

	/**
	 * Works only while the sprite is falling. Its bounds are moved back by one frame of movement,
	 * then swept down by moveY against each platform. The first hit is resolved for both sprites
	 * and returned.
	 */
	private static Sprite2 clampToScenery(Sprite2 sprite) {
		if (sprite.moveY > 0) {
			sprite.getBounds(boundsA);
			boundsA[0] -= sprite.moveX;
			boundsA[1] -= sprite.moveY;
			boundsA[2] -= sprite.moveX;
			boundsA[3] -= sprite.moveY;
			int height = boundsA[3] - boundsA[1];

			for (int i = sceneryList.size() - 1; i >= 0; --i) {
				Sprite2 other = (Sprite2) sceneryList.elementAt(i);
				other.getBounds(boundsB);
				int shiftY = 0;
				// For a platform moving up, the player's box is raised by that platform's timer
				// before the test, and the shift is undone after the test.
				if (other.targetY < other.posY) {
					shiftY = -other.timer;
				}

				boundsA[1] += shiftY;
				boundsA[3] += shiftY;
				// Counts only platforms whose bottom is below the box's bottom. dx is 0, so only
				// the vertical sweep in intersectSegments applies.
				if (boundsB[3] > boundsA[3]
						&& intersectSegments(boundsA, boundsB,
								0, sprite.moveY, collisionOut)) {
					resolveCollision(sprite, other, collisionOut);
					resolveCollision(other, sprite, collisionOut);
					return other;
				}

				boundsA[1] -= shiftY;
				boundsA[3] -= shiftY;
			}
		}

		return null;
	}

	/**
	 * Facing right uses animations 9, 7 and 1, and facing left uses 8, 6 and 0, for slow-mo, air
	 * jump and normal movement in that order.
	 */
	private static void updatePlayerAnim(boolean facing) {
		int anim = -1;
		if (facing) {
			if (slowMoActive) {
				anim = 9;
			} else if (airJump) {
				anim = 7;
			} else {
				anim = 1;
			}
		} else if (slowMoActive) {
			anim = 8;
		} else if (airJump) {
			anim = 6;
		} else {
			anim = 0;
		}

		player.setAnimation(anim);
	}

	/**
	 * Steering comes before player.update, and spawning before landing, so platforms made this
	 * frame can already catch the player.
	 */
	private static final void updateGame() {
		if (menuOpen) {
			return;
		}
		player.getBounds(boundsA);
		int screenRight = cameraX + 128;
		int playerW = boundsA[2] - boundsA[0];
		boolean canMove = player.active && !player.finished;
		if (canMove) {
			if (player.isIdle()) {
				updatePlayerAnim(facingRight);
			}

			updateCamera(screenRight, playerW);
		}

		// The air jump ends once upward speed is gone.
		if (player.moveY >= 0 && airJump) {
			setAirJump(false);
		}

		player.update();
		if (invulnTimer > 0) {
			effectSprite.setPosition(player.posX + shieldOffsetX,
					player.posY + shieldOffsetY);
			effectSprite.update();
		}

		spawnObstacles();
		if (canMove) {
			clampToScenery(player);
		}

		scrollSceneryBehind();
		updatePickups();
		updateHazards();
		updateEffects();
		// Height climbed in units of spacing. With spacing 20, 400 pixels gives 40.
		progress = distanceTravelled / spacing;
		updateLabels();
	}
	/**
	 * Despite the flags' names, holding left lowers scrollDelta and makes the player face left,
	 * holding right raises it and makes the player face right, and holding neither lets it ease
	 * back to zero. Jump starts a boost only when airJumpReady is set and slow-mo is off.
	 */
	private static void updateCamera(int limitX, int width) {
		boolean left = true;
		boolean right = true;
		if (JumpingMonkey.isLeftKey()) {
			left = false;
		} else if (JumpingMonkey.isRightKey()) {
			right = false;
			left = false;
		} else if (JumpingMonkey.isJumpHeld() && airJumpReady
				&& !slowMoActive) {
			setAirJump(true);
			airJumpReady = false;
		}

		if (left) {
			// With neither direction held, scrollDelta returns to zero by steerAcceleration per frame
			// without overshooting.
			if (scrollDelta < 0) {
				scrollDelta += GameTuning.steerAcceleration;
				if (scrollDelta > 0) {
					scrollDelta = 0;
				}
			} else if (scrollDelta > 0) {
				scrollDelta -= GameTuning.steerAcceleration;
				if (scrollDelta < 0) {
					scrollDelta = 0;
				}
			}
		} else if (right) {
			scrollDelta -= GameTuning.steerAcceleration;
			if (scrollDelta < -GameTuning.maxSteerSpeed) {
				scrollDelta = -GameTuning.maxSteerSpeed;
			}

			if (facingRight) {
				updatePlayerAnim(false);
			}

			facingRight = false;
		} else {
			scrollDelta += GameTuning.steerAcceleration;
			if (scrollDelta > GameTuning.maxSteerSpeed) {
				scrollDelta = GameTuning.maxSteerSpeed;
			}

			if (!facingRight) {
				updatePlayerAnim(true);
			}

			facingRight = true;
		}

		// Wraps the player around the screen. Moving wholly past the left edge puts the player at
		// the right edge, and passing limitX puts the player at cameraX.
		if (scrollDelta != 0) {
			player.setPosition(player.posX + scrollDelta, player.posY);
			if (scrollDelta < 0 && player.posX + width < cameraX) {
				player.setPosition(cameraX + 128 - width, player.posY);
			} else if (scrollDelta > 0 && player.posX > limitX) {
				player.setPosition(cameraX, player.posY);
			}
		}

	}

    /**
     * Draws in layers: platforms, labels, shield and player, pickups, hazards, effects, and last
     * the menu.
     */
    public static void draw(Graphics g) {
        renderScenery(g);
        drawLabels(g);
        if (player != null) {
            if (invulnTimer > 0) {
                effectSprite.paint(g, cameraX, cameraY);
            }

            player.paint(g, cameraX, cameraY);
        }

        drawPickups(g);
        drawHazards(g);
        drawEffects(g);
        if (menuOpen) {
            drawMenu(g);
        }

    }

	/**
	 * Once progress reaches the top label's count, bonusTimer starts, and the bonus sprite
	 * animates for bonusDuration before it is cleared.
	 */
	private static void updateLabels() {
		int length = labelCounts.length;
		int i;
		Sprite2 label;
		for (i = 0; i < length; ++i) {
			label = labelSprites[i];
			if (label != null) {
				label.update();
			}
		}

		if (bonusTimer > 0L) {
			bonusSprite.update();
			bonusTimer -= 70L;
			if (bonusTimer <= 0L) {
				bonusSprite = null;
			}
		} else if (targetScore > 0 && progress >= targetScore
				&& bonusSprite != null) {
			bonusTimer = bonusDuration;
		}

	}

	private static void drawLabels(Graphics g) {
		int length = labelCounts.length;
		for (int i = 0; i < length; ++i) {
			Sprite2 label = labelSprites[i];
			if (label != null) {
				int x = labelTextX[i];
				int y = labelTextY[i];
				int w = labelWidths[i];
				int h = labelHeights[i];
				label.paint(g, cameraX, cameraY);
				g.setFont(labelFont);
				g.setColor(16766720);
				// The box is centred on the text's x, with 2 pixels of padding on each side, and a
				// black outline is drawn over it.
				g.fillRoundRect(x - w / 2 - cameraX - 2, y - 2 - cameraY,
						w + 4, h + 4, 2, 2);
				g.setColor(0);
				g.drawRoundRect(x - w / 2 - 2 - cameraX, y - 2 - cameraY,
						w + 4, h + 4, 2, 2);
				g.setColor(0);
				g.drawString(labelTexts[i], x, y - cameraY, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if (bonusTimer > 0L) {
			// Painted with camera 0,0, so the bonus stays fixed on screen rather than scrolling.
			bonusSprite.paint(g, 0, 0);
		}

	}

	private static void drawEffects(Graphics g) {
		for (int i = 0; i < effectList.size(); ++i) {
			((Sprite2) effectList.elementAt(i)).paint(g, cameraX, cameraY);
		}

	}

	private static void drawHazards(Graphics g) {
		for (int i = 0; i < hazardList.size(); ++i) {
			((Sprite2) hazardList.elementAt(i)).paint(g, cameraX, cameraY);
		}

	}

	private static void drawPickups(Graphics g) {
		for (int i = 0; i < pickupList.size(); ++i) {
			((Sprite2) pickupList.elementAt(i)).paint(g, cameraX, cameraY);
		}

	}

	/**
	 * Drops every list, the pool, the timelines and the label arrays, then asks for garbage
	 * collection. startNewGame calls this before initStage rebuilds them.
	 */
	private static void releaseLists() {
		pickupList = null;
		hazardList = null;
		effectList = null;
		spritePool = null;
		sceneryList = null;
		obstacleTimeline = null;
		spawnTimeline = null;
		labelSprites = null;
		labelTextY = null;
		labelTextX = null;
		labelWidths = null;
		labelHeights = null;
		labelFont = null;
		bonusSprite = null;
		System.gc();
	}

	/**
	 * The player bounces. Ordinary platforms have setAnimationFrame called on them, and kinds 129
	 * and 148 have countDown called on them.
	 */
	private static void resolveCollision(Sprite2 sprite, Sprite2 other,
			int[] out) {
		switch (sprite.kind) {
		case 102:
			bounceOff(sprite, other, out);
			break;
		case 126:
		case 127:
		case 140:
		case 141:
		case 143:
		case 147:
			sprite.setAnimationFrame();
			break;
		case 129:
		case 148:
			sprite.countDown();
			break;
		default:
			break;
		}

	}

	/**
	 * Kind 127 launches the player at twice jumpSpeed and twice gravity, and kind 144 at three
	 * times both. Kind 147 calls countDown on the player with no bounce, and kind 148 does
	 * nothing. For example, with jumpSpeed 6 and gravity 1, kind 127 gives moveY -12 and accelY 2.
	 */
	private static void bounceOff(Sprite2 sprite, Sprite2 other, int[] out) {
		int bounceY = -1;
		int bounceAccel = 1;
		int bounced = 0;
		switch (other.kind) {
		case 127:
			bounceY = -2;
			bounceAccel = 2;
			bounced = 1;
			break;
		case 144:
			bounceY = -3;
			bounceAccel = 3;
			bounced = 1;
			break;
		case 147:
			sprite.countDown();
			setBraking(false);
			break;
		case 148:
			break;
		default:
			bounced = 1;
			break;
		}

		if (bounced != 0) {
			// out[1] is the box's top y at the contact point found by intersectSegments.
			sprite.setPosition(sprite.posX, out[1]);
			sprite.moveY = bounceY * GameTuning.jumpSpeed;
			sprite.accelY = bounceAccel * GameTuning.gravity;
			if (airJump) {
				setAirJump(false);
			}

			// Each bounce ends any boost in progress and allows one new air jump.
			airJumpReady = true;
			player.setState(facingRight ? 3 : 2, 1);
		}

	}
	
	
	public static void pauseGame() {
	}

	/**
	 * Levels 1 and 2 read resource 6 into slot 5, and other levels read resource 5. Slot 14 then
	 * gets three frames of data from pack "/2". Any exception leaves the slots loaded so far in
	 * place.
	 */
	public static void loadResources() {
		try {
			if (resources == null) {
				resources = new Sprite[17];
			}

			GameBase.openResourcePack("/1");
			resources[3] = new Sprite();
			resources[3].load(GameBase.readResource(3), 0);
			resources[10] = new Sprite();
			resources[10].load(GameBase.readResource(10), 0);
			resources[11] = new Sprite();
			resources[11].load(GameBase.readResource(resourceIdsByLevel[levelIndex]), 0);
			resources[4] = new Sprite();
			resources[4].load(GameBase.readResource(4), 0);
			int idx = 5;
			int level = getLevel();
			if (level == 2) {
				idx = 6;
			} else if (level == 1) {
				idx = 6;
			}

			resources[5] = new Sprite();
			resources[5].load(GameBase.readResource(idx), 0);
			resources[7] = new Sprite();
			resources[7].load(GameBase.readResource(7), 0);
			resources[13] = new Sprite();
			resources[13].load(GameBase.readResource(13), 0);
			resources[14] = new Sprite();
			resources[14].load(GameBase.readResource(14), 0);
			resources[9] = new Sprite();
			resources[9].load(GameBase.readResource(9), 0);
			resources[16] = new Sprite();
			resources[16].load(GameBase.readResource(16), 0);
			GameBase.closeResourcePack();
			GameBase.openResourcePack("/2");
			Sprite sprite = resources[14];
			sprite.setFrameData(0, GameBase.readResource(0));
			sprite.setFrameData(1, GameBase.readResource(1));
			sprite.setFrameData(2, GameBase.readResource(2));
			GameBase.closeResourcePack();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static void unloadAll() {
		try {
			if (resources == null) {
				resources = new Sprite[17];
			}

			// Releases every slot. unloadSprite skips slots that are already empty.
			for (int i = 0; i < 17; ++i) {
				unloadSprite(i);
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static void onDestroy() {
	}

	/**
	 * Loads a single slot from pack "/1", but only if it is still empty.
	 */
	public static void loadSet(int index) {
		if (resources == null) {
			resources = new Sprite[17];
		}

		if (resources[index] == null) {
			GameBase.openResourcePack("/1");
			resources[index] = new Sprite();
			resources[index].load(GameBase.readResource(index), 0);
			GameBase.closeResourcePack();
		}

	}

	public static void unloadSprite(int index) {
		if (resources != null && resources[index] != null) {
			resources[index].release();
			resources[index] = null;
		}

	}

	public static void onShow() {
	}

	public static void resetCamera() {
		cameraX = 0;
		cameraY = 0;
	}

	public static void setCamera(int newX, int newY) {
		cameraX = newX;
		cameraY = newY;
	}

	/**
	 * Moves only vertically, keeping the target's targetY within 32 of the view's middle line.
	 * With cameraY 0 and targetY 10, dy is 54, so the camera moves up by 22.
	 */
	public static void followPlayer(Sprite2 target) {
		int curX = cameraX;
		int curY = cameraY;
		int targetX = target.targetX;
		int dy = curY + 64 - target.targetY;
		int limit = 32;
		if (Math.abs(dy) > limit) {
			curY += -dy + (dy >= 0 ? 1 : -1) * limit;
		}

		setCamera(cameraX, curY);
	}

    public static void drawHud(Graphics g) {
        Sprite sprite = resources[7];
        if (sprite == null) {
            return;
        }
        g.setClip(0, 0, 128, 128);
        
        int x = 128 - gaugeWidth;
        int frame = 15;
        if (slowMoTimer > 0L) {
            // The gauge frame runs from 10 to 15 as slow-mo drains. A full 4000 ms gives frame 10,
            // and 2000 ms gives 15 - 2 = 13.
            frame = (int)(frame - slowMoTimer * 5L / 4000L);
        }
        sprite.drawFrame(g, frame, x, 0, 0);
        hudSprite.setText(progress);
        hudSprite.setPosition(0, 0);
        hudSprite.alignment = 4;
        hudSprite.paint(g, 0, 0);
    }

	/**
	 * Resets timers, boosts and spawn counters, then rebuilds the lists and the stage. The camera
	 * goes back to 0,0 first because initStage positions the labels and rows from it.
	 */
	public static void startNewGame() {
		resetCamera();
		progress = startProgress;
		lastTimeMillis = 0L;
		invulnTimer = 0;
		debugMode = false;
		slowMoTimer = 0L;
		slowMoActive = false;
		targetScore = 0;
		segmentIndex = 0;
		distanceTravelled = 0;
		airJump = false;
		airJumpReady = true;
		scrollDelta = 0;
		state = 0;
		stateTimer = 0;
		frameCount = 0L;
		bonusTimer = 0L;
		releaseLists();
		initStage();
	}

	public static boolean isPlaying() {
		return state == 2;
	}

	public static boolean isGameOver() {
		return state == 3;
	}

	public static void onStop() {
	}

	public static void resetTimer() {
		lastTimeMillis = System.currentTimeMillis();
	}

	/**
	 * Effects that have reached their target go back to the pool, and the others are advanced.
	 */
	public static void updateEffects() {
		for (int i = 0; i < effectList.size(); ++i) {
			Sprite2 effect = (Sprite2) effectList.elementAt(i);
			if (effect.atTarget()) {
				effectList.removeElementAt(i);
				--i;
				spritePool.release(effect);
			} else {
				effect.update();
			}
		}
	}

	/**
	 * Calling it with false always sets the player state from facing. Calling it with true does so
	 * only when the player is not already invulnerable, and then grants 10000 ms of
	 * invulnerability.
	 */
	public static final void setBraking(boolean b) {
		if (!b || invulnTimer <= 0) {
			player.setState(facingRight ? 5 : 4, 1);
			if (b) {
				invulnTimer = 10000;
			}
		}
	}

	public static final int getLevel() {
		return levelIndex;
	}

	/**
	 * Returns 2, 3 or 4 for levels 0 to 2, and -1 for any other level.
	 */
	public static final int getMusicTrack() {
		int code = -1;
		switch (getLevel()) {
		case 0:
			code = 2;
			break;
		case 1:
			code = 3;
			break;
		case 2:
			code = 4;
		}

		return code;
	}

	// 计算矩形 box 沿 (dx, dy) 移动时与 target 的接触位置，结果写入 out
	public static final boolean intersectSegments(int[] box, int[] target,
			int dx, int dy, int[] out) {
		out[0] = -1;
		out[1] = -1;
		int gapX = dx > 0 ? target[0] - box[2] : target[2] - box[0];
		int edgeX = dx > 0 ? box[2] : box[0];
		int gapY = dy > 0 ? target[1] - box[3] : target[3] - box[1];
		int edgeY = dy > 0 ? box[3] : box[1];
		int boxW = box[2] - box[0];
		int boxH = box[3] - box[1];
		boolean hitX = false;
		boolean hitY = false;
		if (dx != 0) {
			// Uses integer division, so the contact point is truncated toward zero.
			int offsetY = gapX * dy / dx;
			int contactY = edgeY + offsetY;
			if (Math.abs(offsetY) <= Math.abs(dy) && Math.abs(gapX) <= Math.abs(dx)) {
				if (dy <= 0 && contactY <= target[3] && contactY + boxH >= target[1]) {
					collisionScratchX[0] = box[0] + gapX;
					collisionScratchX[1] = contactY;
					hitX = true;
				} else if (dy > 0 && contactY >= target[1] && contactY - boxH <= target[3]) {
					collisionScratchX[0] = box[0] + gapX;
					collisionScratchX[1] = contactY - boxH;
					hitX = true;
				}
			}
		}

		if (dy != 0) {
			int offsetX = gapY * dx / dy;
			int contactX = edgeX + offsetX;
			if (Math.abs(offsetX) <= Math.abs(dx) && Math.abs(gapY) <= Math.abs(dy)) {
				if (dx <= 0 && contactX <= target[2] && contactX + boxW >= target[0]) {
					collisionScratchY[0] = contactX;
					collisionScratchY[1] = box[1] + gapY;
					hitY = true;
				} else if (dx > 0 && contactX >= target[0] && contactX - boxW <= target[2]) {
					collisionScratchY[0] = contactX - boxW;
					collisionScratchY[1] = box[1] + gapY;
					hitY = true;
				}
			}
		}

		if (hitY && hitX) {
			if (Math.abs(collisionScratchX[0] - edgeX) <= Math.abs(collisionScratchY[0] - edgeX)) {
				out[0] = collisionScratchX[0];
				out[1] = collisionScratchX[1];
				collisionFromA = true;
			} else {
				out[0] = collisionScratchY[0];
				out[1] = collisionScratchY[1];
				collisionFromA = false;
			}
		} else if (hitY) {
			out[0] = collisionScratchY[0];
			out[1] = collisionScratchY[1];
			collisionFromA = false;
		} else {
			if (!hitX) {
				return false;
			}
			out[0] = collisionScratchX[0];
			out[1] = collisionScratchX[1];
			collisionFromA = true;
		}

		return true;
	}

	public static final boolean isMenuOpen() {
		return menuOpen;
	}

	/**
	 * Must be called before initStage, which sorts and uses these entries. index must be 0 to 3.
	 */
	public static final void setLabel(int index, int count, String text) {
		labelCounts[index] = count;
		labelTexts[index] = text;
	}

	public static void setSelection(int selection) {
		menuSelection = selection;
	}

	/**
	 * Sizes the menu from its icon frames plus padding, with a width of at least 115. It centres
	 * the box in the 128 view and, when there is text, starts it scrolling above the icons, which
	 * sit below the text.
	 */
	public static void layoutMenu() {
		if (menuSelection < 0) {
			return;
		}

		if (menuSelection >= 0 && menuSelection < 3) {
			int i = 0;
			int width = 0;
			int height = 0;
			int[] layout = menuLayouts[menuSelection];
			loadSet(9);
			menuPad = resources[9].getWidth(0);

			for (i = 0; i < layout.length; ++i) {
				currentIconId = iconIds[menuSelection][i];
				Sprite sprite = resources[currentIconId];
				int id = layout[i];
				sprite.getBounds(boundsA, id, 0, 0, 0, 0);
				int w = boundsA[2] - boundsA[0];
				int h = boundsA[3] - boundsA[1];
				width += w + menuPad;
				if (h > height) {
					height = h;
				}
			}

			int[] textIds = textIdsA;
			if (JumpingMonkey.isHardMode()) {
				textIds = textIdsB;
			}

			menuTextId = textIds[menuSelection];
			menuWidth = Math.max(width + 2 * menuPad, 115);
			menuX = (128 - TextManager.getBoxSize(true, menuWidth)) / 2;
			menuHeight = height;
			menuY = (128 - menuHeight) / 2;
			itemX = menuX + (menuWidth - width) / 2 + menuPad;
			itemY = menuY + menuPad;
			if (menuTextId >= 0) {
				String text = TextManager.getText(menuTextId);
				int innerWidth = menuWidth - 2 * menuPad;
				int minTextHeight = 5 * TextManager.getCurrentFontAdvance();
				int textHeight = TextManager.measureTextHeight(text, innerWidth,
						TextManager.getFontHeight());
				menuHeight += textHeight + menuPad;
				// Text taller than menuMaxHeight is cut to five lines of advance. The box is then
				// padded back up to menuMaxHeight if that made it shorter.
				if (menuHeight > menuMaxHeight) {
					menuHeight += minTextHeight - textHeight;
					textHeight = minTextHeight;
					if (menuHeight < menuMaxHeight) {
						textHeight += menuMaxHeight - menuHeight;
						menuHeight = menuMaxHeight;
					}
				}

				menuY = (128 - TextManager.getBoxSize(false, menuHeight)) / 2;
				TextManager.startScroll(TextManager.getText(menuTextId),
						menuWidth - 2 * menuPad, textHeight + menuPad, menuX
								+ menuPad, menuY + menuPad);
				itemY = menuY + textHeight + 2 * menuPad;
			}

			menuOpen = true;
		}
	}

	private static void drawMenu(Graphics g) {
		// Draws the box border from resources[9], which layoutMenu has already loaded through
		// loadSet.
		FramePainter.drawFrame(g, resources[9], menuX, menuY, menuX
				+ menuWidth, menuY + menuHeight, 8, 0, 1, 3, 2, 4,
				5, 6, 7);
		int x = itemX;
		int y = itemY;
		int[] layout = menuLayouts[menuSelection];

		// Lays the icons out left to right, with menuPad between them, in the same order
		// layoutMenu measured them.
		for (int i = 0; i < layout.length; ++i) {
			currentIconId = iconIds[menuSelection][i];
			Sprite sprite = resources[currentIconId];
			int id = layout[i];
			sprite.getBounds(boundsA, id, 0, 0, 0, 0);
			int w = boundsA[2] - boundsA[0];
			sprite.draw(g, id, 0, x, y, 0);
			x += w + menuPad;
		}

		if (menuTextId >= 0 && TextManager.updateScroll()) {
			TextManager.drawPanel(TextManager.getText(menuTextId), g, null, -1);
		}

	}

	/**
	 * Steps through selections 0, 1 and 2, laying each out in turn. Moving past 2 closes the menu.
	 */
	public static void nextMenuItem() {
		++menuSelection;
		if (menuSelection < 3) {
			setSelection(menuSelection);
			layoutMenu();
		} else {
			hideMenu();
		}

	}

	public static void hideMenu() {
		menuOpen = false;
	}
}

/*
 * Draws a pseudo-3D racing view on an LCDUI Graphics, one screen row at a time: a prebuilt sky
 * gradient with up to two scrolling sprite layers, then for each row below topY the ground, road
 * band, borders, curbs, stripes, roadside objects and other cars, and last the player's car with
 * dirt. The constructor fixes the screen geometry, loadAsset is called with type codes to fill the
 * image tables, init builds the sky, colors and starting curve, and paint then draws one frame.
 * Row positions are 16.16 fixed-point values that grow linearly with the row index, and a per-row
 * shift from curveTable bends them. Per-row state such as segmentType, tileFlags, edgeX and rowY
 * lives in fields shared by the draw helpers, so the helpers only make sense inside drawRoad's
 * loop. Many tables and counters are static and therefore shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer {
    /**
     * Graphics of the frame in progress; paint stores it before drawRoad, and every draw helper
     * paints through it.
     */
    private Graphics g;
    /**
     * Set true by paint just before drawRoad and false after it returns.
     */
    public static boolean drawing;
    /**
     * Road center x of the current row in 16.16 fixed point, advanced by xStep once per row.
     */
    private int xFixed;
    private int xStep;
    /**
     * Index of the first drawn row; rows below it are skipped.
     */
    private int margin;
    private int topY;
    private int roadHeight;
    /**
     * End of the row loop: roadHeight plus margin, so exactly roadHeight rows are drawn.
     */
    private int trackLength;
    private int width;
    private int height;
    private int halfWidth;
    /**
     * Brightness gain per row in 8.8 fixed point, set by init.
     */
    private int depthStep;
    /**
     * Flags of the current row's tile; drawRoad masks it to the low four bits before any helper
     * reads it.
     */
    private int tileFlags;
    private int segmentType;
    /**
     * Screen y of the current row: topY for the first row, one lower for each later row.
     */
    private int rowY;
    /**
     * Moves up one pixel for each pixel rowY moves down; the tile-0 lines, object entry 11 and
     * drawRumble use it as a vertical reference.
     */
    private int mirrorY;
    /**
     * Twice the net curve count of the tiles seen in the previous frame, or by computeCurve;
     * scaled per row into curveShift.
     */
    private int curveOffset;
    private int curveShift;
    /**
     * Curve amount of the current tile, 0..3, from flag bits 4 and 5.
     */
    private int rowCurve;
    /**
     * Curve direction of the current tile, either 0 or 0x40.
     */
    private int mirrorBit;
    private boolean flashPending;
    public ScalableImage[] racers;
    private Image carImage;
    private Image carMoveImage;
    /**
     * Horizontal insets for the carMoveImage overlays, indexed 0..5 by the clamped car frame.
     */
    private static final byte[] carOffsets;
    private int phase;
    private Image[] dirtImages;
    /**
     * Current dirt animation frame, cycled 0, 1, 2.
     */
    private byte dirtFrame;
    private int carWidth;
    /**
     * Height of one car frame: the carImage height divided by 9.
     */
    private int carFrameHeight;
    /**
     * Per-row growth of segmentOffsets in 16.16: scaleBase shifted left by the index, over
     * trackLength, so each entry is about double the one before.
     */
    private int[] segmentScales;
    private int[] segmentOffsets;
    /**
     * Screen x of the row's edges: 0/1 the road sides at three times segmentOffsets[3], 2/3 and
     * 4/5 the next two bands outward, 6/7 at four times segmentOffsets[3], 8 the center.
     */
    private int[] edgeX;
    /**
     * halfWidth << 13; shifted left by 3 more it is halfWidth in 16.16.
     */
    private int scaleBase;
    private static Image[] roadSprites;
    /**
     * Per horizon layer, maps each of 16 slots to an index in roadSprites, or -1 for none.
     */
    private static byte[][] roadSpriteIds;
    /**
     * Scroll period of a layer: 16 times its spriteStep, one full pass over the 16 slots.
     */
    private static int[] spriteWrap;
    /**
     * Pixel spacing of a layer's sprites; -1 turns the layer off.
     */
    private static int[] spriteStep;
    /**
     * Next free index in roadSprites; only a fresh load advances it.
     */
    private static byte nextSpriteSlot;
    private static Image skyImage;
    /**
     * Loaded roadside images, reached through objectSlots.
     */
    private ScalableImage[] roadObjects;
    /**
     * Maps each of the 12 object entries to a roadObjects index, or -1 when none is loaded.
     */
    private static byte[] objectSlots;
    private static byte nextObjectSlot;
    /**
     * Becomes true once any object image loads; the draw code then mirrors an image instead of
     * using the image in the next slot.
     */
    private static boolean objectsLoaded;
    private static Image[] roadImages;

    private static int curveCenter;
    private static final byte[] curveTable;
    /**
     * Flips between 0 and 1 every frame; drawPlayer subtracts it from carY off road so the car
     * shakes.
     */
    private int toggle;


    private static int groundColor;
    private static int lightColor;
    private static int darkColor;
    private static int darkerColor;
    private static int roadColor;
    private static int roadShadeColor;
    /**
     * Depth gain, 80..255, used by applyColor; drawRoad sets it per row when depthShading is on.
     */
    private static int brightness;
    public long startTime;
    public int frameCount;
    public int bestTime;
    public int lapTime;
    /**
     * Index of the next racer image to load; loadAsset counts it down from the last array index.
     */
    private static int racerSlot;

    static {
        carOffsets = new byte[] { 49, 40, 32, 25, 20, 15 };
        // Weights for the per-row curve shift, read at index i for every drawn row, so trackLength
        // must not exceed this table's length.
        curveTable = new byte[] { 118, 108, 101, 96, 91, 86, 82, 78, 75, 71, 68, 65, 63, 60, 57, 55, 53, 50, 48, 46, 44, 42, 41, 39, 37, 36, 34, 32, 31, 30, 28, 27, 26, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 11, 10, 9, 9, 8, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11, 12, 13 };
        // Room for 3 layers of 16 sprite slots each.
        TrackRenderer.roadSprites = new Image[48];
        TrackRenderer.roadSpriteIds = new byte[3][16];
        TrackRenderer.spriteWrap = new int[3];
        TrackRenderer.spriteStep = new int[3];
        TrackRenderer.nextSpriteSlot = 0;
        TrackRenderer.objectSlots = new byte[12];
        TrackRenderer.nextObjectSlot = 0;
        TrackRenderer.objectsLoaded = false;
        TrackRenderer.racerSlot = 5;
    }

    /**
     * Fixes screen geometry and per-row scales. init and the needed loadAsset calls must come
     * before paint, since drawRoad reads racers, skyImage, the colors and depthStep that they set.
     */
    public TrackRenderer(final int w, final int h, final int top) {
        this.depthStep = 0;
        this.phase = 0;
        this.dirtFrame = 0;
        this.edgeX = new int[9];
        this.segmentScales = new int[4];
        this.segmentOffsets = new int[4];
        this.roadObjects = new ScalableImage[20];
        this.startTime = System.currentTimeMillis();
        this.frameCount = 0;
        this.bestTime = 0;
        this.lapTime = 0;
        this.curveOffset = 0;
        this.dirtImages = new Image[3];
        this.height = h;
        this.width = w;
        this.halfWidth = this.width >> 1;
        this.topY = top;
        this.margin = 2;
        // Example: h = 208 and top = 80 give roadHeight 128 and trackLength 130.
        this.roadHeight = this.height - this.topY;
        this.trackLength = this.roadHeight + this.margin;
        if (TrackRenderer.curveTable.length > this.roadHeight) {
            TrackRenderer.curveCenter = TrackRenderer.curveTable.length - this.roadHeight >> 1;
        }
        // With halfWidth 88 and trackLength 130, scaleBase is 720896 and entry 3 is 5767168 / 130
        // = 44362, so segmentOffsets[3] >> 16 reaches 87 at row 129, about halfWidth at the
        // nearest row.
        this.scaleBase = this.halfWidth << 13;
        for (int i = 0; i < this.segmentScales.length; ++i) {
            this.segmentScales[i] = (this.scaleBase << i) / this.trackLength;
        }
        // The static slot maps are reset to -1 (empty) by every construction, which affects all
        // instances.
        for (int i = 0; i < TrackRenderer.objectSlots.length; ++i) {
            TrackRenderer.objectSlots[i] = -1;
        }
        for (int i = 0; i < TrackRenderer.roadSpriteIds.length; ++i) {
            for (int j = 0; j < TrackRenderer.roadSpriteIds[i].length; ++j) {
                TrackRenderer.roadSpriteIds[i][j] = -1;
            }
        }
    }

    public void init() {
        // 65280 is 255 << 8, so i * depthStep >> 8 climbs toward 255 over roadHeight rows;
        // roadHeight 128 gives 510, and 80 + (i * 510 >> 8) reaches the 255 clamp from row 88 on.
        this.depthStep = 65280 / this.roadHeight;
        // GameData gets the row count before prepare, and its colors and horizon percent are read
        // only after it.
        GameData.setSegmentCount(this.trackLength);
        GameData.prepare();
        // Sky rows above horizonY blend color 0 into color 1; rows from horizonY down to topY
        // blend color 1 into color 2.
        final int horizonY = this.topY * GameData.horizonPercent / 100;
        buildSky(this.width, horizonY, this.topY, GameData.trackColors[0], GameData.trackColors[1], GameData.trackColors[2]);
        TrackRenderer.groundColor = GameData.trackColors[3];
        TrackRenderer.lightColor = GameData.trackColors[4];
        // Each darken step lowers every channel by 16.
        TrackRenderer.darkColor = darken(TrackRenderer.lightColor);
        TrackRenderer.darkerColor = darken(TrackRenderer.darkColor);
        TrackRenderer.roadColor = GameData.trackColors[5];
        TrackRenderer.roadShadeColor = darken(TrackRenderer.roadColor);
        // Resetting both counters makes later loadAsset calls fill roadSprites and roadObjects
        // from index 0.
        TrackRenderer.nextSpriteSlot = 0;
        TrackRenderer.nextObjectSlot = 0;
        // Gives the first frame a curveOffset; drawRoad only sets it after drawing.
        this.computeCurve();
    }

    public void paint(final Graphics g) {
        TrackRenderer.drawing = true;
        this.g = g;
        this.drawRoad();
        TrackRenderer.drawing = false;
    }

    /**
     * Draws one frame from the horizon row downward, so nearer rows paint over farther ones, then
     * the player car last.
     */
    private void drawRoad() {
        // drawRoadImage and drawCar change the clip, so it is reset to the full screen every frame.
        this.g.setClip(0, 0, this.width, this.height);
        // The player car sits at halfWidth plus player value 2 over 16; value 320 puts it 20 px
        // right of center.
        final int screenCenterX = this.halfWidth + (GameData.getPlayerValue((byte)2) >> 4);
        int horizonOffset;
        // With a camera car set, its offset replaces the player's for the road shift, and its
        // tiles are read instead of the player's.
        if (GameData.cameraCar == -1) {
            horizonOffset = -GameData.getPlayerValue((byte)2);
        } else {
            horizonOffset = -GameData.getOffset(GameData.cameraCar);
        }
        // Up to five other cars are placed, or one in duel mode.
        int maxVisible = 5;
        if (GameData.duelMode) {
            maxVisible = 1;
        }
        final boolean[] drawnFlags = new boolean[maxVisible];
        // horizontal positions are 16.16 fixed point
        this.xStep = (horizonOffset << 14) / this.trackLength;
        // Example: horizonOffset -320 and trackLength 130 give xStep = -5242880 / 130 = -40329, so
        // the center moves about 0.6 px left per row and about 80 px by the nearest row.
        this.xFixed = (this.halfWidth << 16) + this.margin * this.xStep;
        // Starting at margin rows means each advancing offset equals row index times its scale
        // inside the loop.
        for (int i = 0; i < 4; ++i) {
            this.segmentOffsets[i] = this.margin * this.segmentScales[i];
        }
        this.toggle ^= 0x1;
        this.drawBackground();
        // With KeyInput.depthShading, the ground is painted row by row below in the depth-shaded
        // color instead of as one rectangle.
        if (!KeyInput.depthShading) {
            this.applyColor(TrackRenderer.groundColor);
            this.g.fillRect(0, this.topY, this.width, this.roadHeight);
        }
        int i = this.margin;
        int prevSegType = -1;
        this.segmentType = -1;
        // Net curve of the tiles met this frame; it becomes curveOffset for the next frame.
        int curCurveCount = 0;
        while (i < this.trackLength) {
            // edgeX starts as 16.16 values and is turned into screen pixels once curveShift is
            // known.
            this.edgeX[0] = this.xFixed - this.segmentOffsets[3] * 3;
            this.edgeX[1] = this.xFixed + this.segmentOffsets[3] * 3;
            if (GameData.cameraMode == 0) {
                // edgeX[2..5] are refreshed only when cameraMode is 0.
                this.edgeX[2] = this.edgeX[0] - this.segmentOffsets[0];
                this.edgeX[3] = this.edgeX[1] + this.segmentOffsets[0];
                this.edgeX[4] = this.edgeX[2] - this.segmentOffsets[2];
                this.edgeX[5] = this.edgeX[3] + this.segmentOffsets[2];
            }
            this.edgeX[6] = this.xFixed - (this.segmentOffsets[3] << 2);
            this.edgeX[7] = this.xFixed + (this.segmentOffsets[3] << 2);
            this.edgeX[8] = this.xFixed;
            this.rowY = this.topY + i - this.margin;
            this.mirrorY = this.topY - i - this.margin;
            if (GameData.cameraCar == -1) {
                this.segmentType = GameData.getTile(i);
            } else {
                this.segmentType = GameData.getTileFor(i, GameData.cameraCar);
            }
            // Side objects and curb objects appear only on tiles whose number is a multiple of
            // objectSpacing.
            final int objectPhase = this.segmentType % KeyInput.objectSpacing;
            // True at the first row of each run of equal tiles; many per-tile parts draw only
            // there.
            final boolean tileChanged = prevSegType != this.segmentType;
            this.tileFlags = GameData.getFlags(this.segmentType);
            // Flag byte layout: bit 7 curve, bit 6 direction, bits 4-5 curve amount; a high nibble
            // of exactly 0xC marks a striped tile. Example 0xA5: curve, direction 0, amount 2, low
            // nibble 5, not striped.
            final boolean hasStripes = (this.tileFlags & 0xF0) == 0xC0;
            final boolean isCurve = (this.tileFlags & 0x80) == 0x80;
            this.rowCurve = (this.tileFlags & 0x30) >> 4;
            this.mirrorBit = (this.tileFlags & 0x40);
            // Each curve tile counts once, at its first row: direction 0 subtracts the amount,
            // direction set adds it.
            if (tileChanged && isCurve) {
                if (this.mirrorBit == 0) {
                    curCurveCount -= this.rowCurve;
                } else {
                    curCurveCount += this.rowCurve;
                }
            }
            // From here on tileFlags holds only the low nibble that the helpers test.
            this.tileFlags &= 0xF;
            // Example: curveOffset 4 at row 2 gives 4 * 101 >> 5 = 12 px; rows whose table entry
            // is 0 get no shift.
            this.curveShift = this.curveOffset * TrackRenderer.curveTable[i] >> 5;
            // Every edge becomes its integer pixel part plus curveShift.
            for (int j = 0; j < this.edgeX.length; ++j) {
                this.edgeX[j] = this.curveShift + (this.edgeX[j] >> 16);
            }
            if (KeyInput.depthShading) {
                TrackRenderer.brightness = 80 + (i * this.depthStep >> 8);
                if (TrackRenderer.brightness > 255) {
                    TrackRenderer.brightness = 255;
                }
            }
            if (KeyInput.depthShading) {
                this.applyColor(TrackRenderer.groundColor);
                this.g.drawLine(0, this.rowY, this.width, this.rowY);
            }
            // Alternate tiles get the light and dark colors, which the road band of this row is
            // drawn in unless drawRumble changes it.
            if ((this.segmentType & 0x1) == 0x0) {
                this.applyColor(TrackRenderer.lightColor);
            } else {
                this.applyColor(TrackRenderer.darkColor);
            }
            // Where tile 0 follows another tile, vertical lines join rowY and mirrorY at both road
            // sides, and object entry 11, if loaded, is drawn at the left side and at the center.
            if (this.segmentType == 0 && prevSegType != -1 && prevSegType != this.segmentType) {
                this.applyColor(15724271);
                if (this.edgeX[1] > 0) {
                    this.g.drawLine(this.edgeX[0], this.rowY, this.edgeX[0], this.mirrorY);
                }
                if (this.edgeX[0] < this.width) {
                    this.g.drawLine(this.edgeX[1], this.rowY, this.edgeX[1], this.mirrorY);
                }
                if (TrackRenderer.objectSlots[11] != -1 && this.roadObjects[TrackRenderer.objectSlots[11]] != null) {
                    this.roadObjects[TrackRenderer.objectSlots[11]].draw(this.g, i, this.edgeX[0], this.mirrorY);
                    this.roadObjects[TrackRenderer.objectSlots[11]].draw(this.g, i, this.curveShift + (this.xFixed >> 16), this.mirrorY);
                }
            }
            // Band height grows with depth: 2 at the first row, 22 at row 42.
            final int bandHeight = 2 + (i - this.margin >> 1);
            final int segWidth = this.segmentOffsets[3] >> 16;
            // Rumble fills go at the first row of tiles whose low nibble has bit 3 set and bit 2
            // clear.
            if (tileChanged && (this.tileFlags & 0xC) == 0x8) {
                this.drawRumble(i);
            }
            // cameraMode 1 copies bands of a road image; otherwise roadFlags bit 0 fills one band
            // per tile start, and without it one line is drawn per row.
            if (GameData.cameraMode == 1) {
                this.drawRoadImage(i - this.margin);
            } else if ((GameData.roadFlags & 0x1) == 0x1) {
                if (tileChanged) {
                    this.drawRoadEdges(hasStripes, bandHeight, segWidth);
                }
            } else {
                this.drawRoadEdges(hasStripes, bandHeight, segWidth);
            }
            // Curbs go on curve tiles that are not striped and whose low nibble is not 8.
            if (!hasStripes && isCurve && this.tileFlags != 8) {
                this.drawCurbs(tileChanged, i, objectPhase, bandHeight);
            }
            if (hasStripes) {
                this.drawStripes(tileChanged, i);
            }
            if (tileChanged && objectPhase == 0) {
                this.drawSideObjects(tileChanged, hasStripes, i);
            }
            // flipped is a shared static switch, so it is cleared again after each row's cars.
            if (GameData.duelMode) {
                ScalableImage.flipped = true;
            }
            // Each car is drawn once per frame, at the first row whose threshold its position
            // reaches; its x is the row's curved center plus its offset scaled by the row, e.g.
            // offset 100 at row 64 is 25 px right.
            final int rowDistance = GameData.getThreshold(i);
            for (int k = 0; k < maxVisible; ++k) {
                final int carPos = GameData.getCarPosition(k, 0);
                if (!drawnFlags[k] && carPos >= rowDistance) {
                    drawnFlags[k] = true;
                    this.racers[k % this.racers.length].draw(this.g, i, this.curveShift + (GameData.getOffset(k) * i >> 8) + (this.xFixed >> 16), this.rowY);
                }
            }
            ScalableImage.flipped = false;
            this.segmentOffsets[0] += this.segmentScales[0];
            this.segmentOffsets[2] += this.segmentScales[2];
            this.segmentOffsets[3] += this.segmentScales[3];
            prevSegType = this.segmentType;
            ++i;
            this.xFixed += this.xStep;
        }
        // The player is drawn over everything, still with the previous frame's curveOffset for the
        // skew.
        this.drawPlayer(screenCenterX);
        // The curve measured this frame takes effect from the next frame.
        this.curveOffset = curCurveCount << 1;
    }

    /**
     * Counts the net curve of the visible tiles the same way drawRoad does, but from the player's
     * tiles and without drawing, so init can set curveOffset before the first frame.
     */
    private void computeCurve() {
        int prevSegType = -1;
        this.segmentType = -1;
        int curCurveCount = 0;
        for (int i = this.margin; i < this.trackLength; ++i) {
            this.segmentType = GameData.getTile(i);
            final boolean tileChanged = prevSegType != this.segmentType;
            this.tileFlags = GameData.getFlags(this.segmentType);
            final boolean isCurve = (this.tileFlags & 0x80) == 0x80;
            if (tileChanged && isCurve) {
                this.rowCurve = (this.tileFlags & 0x30) >> 4;
                if ((this.tileFlags & 0x40) == 0x0) {
                    curCurveCount -= this.rowCurve;
                } else {
                    curCurveCount += this.rowCurve;
                }
            }
            prevSegType = this.segmentType;
        }
        this.curveOffset = curCurveCount << 1;
    }

    /**
     * Only without a camera car: draws the player's car and, while racing, runs the off-road test,
     * sound, vibration and dirt.
     */
    private void drawPlayer(final int screenCenterX) {
        boolean onDirt = false;
        if (GameData.cameraCar == -1) {
            // The car's bottom is anchored 4 px below the screen.
            int carY = this.height + 4;
            if (RacerGame.isRacing()) {
                // The skew grows with the current curve and with player value 1.
                GameData.setSkew(this.curveOffset * GameData.getPlayerValue((byte)1) >> 7);
                // On road while the car's width less 40 px fits between edgeX[0] and edgeX[1],
                // which still hold the nearest row's edges, clamped to the screen if drawRoadEdges
                // ran there. Example: carWidth 60 at x 88 needs edgeX[0] <= 78 and edgeX[1] >= 98.
                final int halfCarW = (this.carWidth >> 1) - 20;
                if (screenCenterX - halfCarW >= this.edgeX[0] && screenCenterX + halfCarW <= this.edgeX[1]) {
                    GameData.offRoad = false;
                } else {
                    GameData.offRoad = true;
                }
                // Off-road effects and dirt apply only while player value 1 is above 0.
                if (GameData.getPlayerValue((byte)1) > 0) {
                    if (GameData.offRoad) {
                        // Subtracting toggle lifts the car by one pixel on alternate frames.
                        carY -= this.toggle;
                        onDirt = true;
                        ++this.dirtFrame;
                        this.dirtFrame %= 3;
                        // Fires once each time the car leaves the road. flashPending re-arms only
                        // on a frame back on the road, while vibration repeats every off-road
                        // frame as long as effectsMode is 0.
                        if (this.flashPending) {
                            KeyInput.playSound(-1);
                            this.flashPending = false;
                        }
                        if (GameData.effectsMode == 0) {
                            KeyInput.vibrate(150);
                        }
                    } else {
                        this.flashPending = true;
                    }
                    // Player value 3 at 0 also shows dirt; when both conditions hold, the dirt
                    // frame advances twice.
                    if (GameData.getPlayerValue((byte)3) == 0) {
                        onDirt = true;
                        ++this.dirtFrame;
                        this.dirtFrame %= 3;
                    }
                }
            }
            // Example: value 5 = 4 and value 2 = 600 give 4 - (856 >> 9) = 3; drawCar clamps the
            // result to 0..8.
            final int frame = GameData.getPlayerValue((byte)5) - (GameData.getPlayerValue((byte)2) + 256 >> 9);
            this.drawCar(frame, screenCenterX, carY);
            // drawCar leaves the clip on the car's frame rectangle, so the dirt is cut to it.
            if (onDirt) {
                // The dirt sits 2 pixels above the car's bottom.
                this.g.drawImage(this.dirtImages[this.dirtFrame], screenCenterX, carY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws roadside objects for the first row of a tile; the two blocks need opposite states of
     * flag bit 2, so at most one runs per call.
     */
    private void drawSideObjects(final boolean changed, final boolean hasStripes, final int i) {
        if (!hasStripes && (this.tileFlags & 0xC) == 0x0) {
            // The starting entry comes from the tile number's low two bits, so neighbouring tiles
            // rotate through slots 4..7.
            int lo = this.segmentType & 0x3;
            final int row = this.segmentOffsets[2] << 2;
            // With a curve on the row, the innermost pair (pair 0) is skipped. lo advances twice
            // per pass, so left and right take alternating entries of slots 4..7. Each pair sits
            // twice segmentOffsets[3] further out, starting from five times segmentOffsets[3].
            for (int pair = (this.rowCurve > 0) ? 1 : 0; pair < 4; ++pair) {
                ++lo;
                lo &= 0x3;
                final int spacing = row * pair;
                // Bit 0 enables the left row of objects and bit 1 the right.
                if ((this.tileFlags & 0x1) == 0x1) {
                    if (TrackRenderer.objectSlots[4 + lo] != -1) {
                        this.roadObjects[TrackRenderer.objectSlots[4 + lo]].draw(this.g, i, this.curveShift + (this.xFixed - this.segmentOffsets[3] * 5 - spacing >> 16), this.rowY);
                    }
                }
                ++lo;
                lo &= 0x3;
                if ((this.tileFlags & 0x2) == 0x2 && TrackRenderer.objectSlots[4 + lo] != -1) {
                    this.roadObjects[TrackRenderer.objectSlots[4 + lo]].draw(this.g, i, this.curveShift + (this.xFixed + this.segmentOffsets[3] * 5 + spacing >> 16), this.rowY);
                }
            }
        }
        if (changed && (this.tileFlags & 0x4) == 0x4) {
            // Bits 0-1 pick one of slots 0..3. Bit 3 set places it left (edgeX[4] for entries 2-3,
            // edgeX[6] for 0-1); clear places it right at edgeX[5] or edgeX[7].
            final int lo = this.tileFlags & 0x3;
            final byte slot = TrackRenderer.objectSlots[lo];
            if (slot != -1) {
                if ((this.tileFlags & 0x8) == 0x8) {
                    final int index = (lo > 1) ? 4 : 6;
                    this.roadObjects[slot].mirrored = false;
                    this.roadObjects[slot].draw(this.g, i, this.edgeX[index], this.rowY);
                } else {
                    final int index = (lo > 1) ? 5 : 7;
                    // Right-side copies are mirrored once objectsLoaded is set; otherwise the
                    // image in slot + 1 is drawn.
                    if (TrackRenderer.objectsLoaded) {
                        this.roadObjects[slot].mirrored = true;
                        this.roadObjects[slot].draw(this.g, i, this.edgeX[index], this.rowY);
                    } else {
                        this.roadObjects[slot + 1].draw(this.g, i, this.edgeX[index], this.rowY);
                    }
                }
            }
        }
    }

    /**
     * Needs roadImages from loadAsset(10). The image for the tile's parity is centered at
     * edgeX[8], so shift and curve move it, and the full-screen clip is restored after each band.
     */
    private void drawRoadImage(final int i) {
        // bandStep is 0..3. With 0 every row draws, with 1 every other row, and with 3 every
        // fourth. Each draw shows a band of 1 + bandStep rows cut from the full image, which is
        // anchored TOP | HCENTER at topY.
        final int bandStep = (GameData.roadFlags & 0xF) >> 2;
        if ((i & bandStep) == 0x0) {
            this.g.setClip(0, this.topY + i, this.width, 1 + bandStep);
            this.g.drawImage(TrackRenderer.roadImages[this.segmentType & 0x1], this.edgeX[8], this.topY, Graphics.TOP | Graphics.HCENTER);
            this.g.setClip(0, 0, this.width, this.height);
        }
    }

    /**
     * Draws the road band in the current color, then with roadFlags bit 1 border pieces and a
     * center dash in the fixed border color.
     */
    private void drawRoadEdges(final boolean hasStripes, final int bandHeight, final int segWidth) {
        // The clamped values stay in edgeX[0] and edgeX[1]; drawPlayer's road test later reads
        // them.
        if (this.edgeX[0] < 0) {
            this.edgeX[0] = 0;
        }
        if (this.edgeX[1] > this.width) {
            this.edgeX[1] = this.width;
        }
        // A road fully off one side leaves edgeX[0] >= edgeX[1], and no band is drawn.
        if (this.edgeX[0] < this.edgeX[1]) {
            if ((GameData.roadFlags & 0x1) == 0x1) {
                this.g.fillRect(this.edgeX[0], this.rowY, this.edgeX[1] - this.edgeX[0], bandHeight);
            } else {
                this.g.drawLine(this.edgeX[0], this.rowY, this.edgeX[1], this.rowY);
            }
        }
        this.applyColor(15724271);
        if ((GameData.roadFlags & 0x2) == 0x2) {
            if (this.edgeX[0] > 0) {
                if ((GameData.roadFlags & 0x1) == 0x1) {
                    this.g.fillRect(this.edgeX[0] - segWidth, this.rowY, segWidth, bandHeight);
                } else {
                    this.g.drawLine(this.edgeX[2], this.rowY, this.edgeX[0], this.rowY);
                }
            }
            // Center dash: only in line mode, on even nonzero tiles without stripes, a segment
            // segmentOffsets[0] wide centered on the curved road center.
            if (!hasStripes && this.segmentType != 0 && (this.segmentType & 0x1) == 0x0 && (GameData.roadFlags & 0x1) == 0x0) {
                this.g.drawLine(this.curveShift + (this.xFixed + (this.segmentOffsets[0] >> 1) >> 16), this.rowY, this.curveShift + (this.xFixed - (this.segmentOffsets[0] >> 1) >> 16), this.rowY);
            }
            if (this.edgeX[1] < this.width) {
                if ((GameData.roadFlags & 0x1) == 0x1) {
                    this.g.fillRect(this.edgeX[1], this.rowY, segWidth, bandHeight);
                } else {
                    this.g.drawLine(this.edgeX[1], this.rowY, this.edgeX[3], this.rowY);
                }
            }
        }
    }

    /**
     * Tiles with type & 3 == 1 get a stripe right of center and with 3 left of it; others get
     * none. The first row spans segmentOffsets[2] to twice segmentOffsets[3], and every row adds a
     * segmentOffsets[0] long piece at both ends.
     */
    private void drawStripes(final boolean changed, final int i) {
        this.applyColor(TrackRenderer.lightColor);
        if ((this.segmentType & 0x1) == 0x0) {
            this.applyColor(TrackRenderer.darkColor);
        }
        this.applyColor(15724271);
        if ((this.segmentType & 0x3) == 0x1) {
            if (changed) {
                this.g.drawLine(this.curveShift + (this.xFixed + this.segmentOffsets[2] >> 16), this.rowY, this.curveShift + (this.xFixed + this.segmentOffsets[3] + this.segmentOffsets[3] >> 16), this.rowY);
            }
            this.g.drawLine(this.curveShift + (this.xFixed + this.segmentOffsets[2] >> 16), this.rowY, this.curveShift + (this.xFixed + this.segmentOffsets[2] + this.segmentOffsets[0] >> 16), this.rowY);
            this.g.drawLine(this.curveShift + (this.xFixed + this.segmentOffsets[3] + this.segmentOffsets[3] >> 16), this.rowY, this.curveShift + (this.xFixed + this.segmentOffsets[3] + this.segmentOffsets[3] - this.segmentOffsets[0] >> 16), this.rowY);
        } else if ((this.segmentType & 0x3) == 0x3) {
            if (changed) {
                this.g.drawLine(this.curveShift + (this.xFixed - this.segmentOffsets[2] >> 16), this.rowY, this.curveShift + (this.xFixed - this.segmentOffsets[3] - this.segmentOffsets[3] >> 16), this.rowY);
            }
            this.g.drawLine(this.curveShift + (this.xFixed - this.segmentOffsets[2] >> 16), this.rowY, this.curveShift + (this.xFixed - this.segmentOffsets[2] + this.segmentOffsets[0] >> 16), this.rowY);
            this.g.drawLine(this.curveShift + (this.xFixed - this.segmentOffsets[3] - this.segmentOffsets[3] >> 16), this.rowY, this.curveShift + (this.xFixed - this.segmentOffsets[3] - this.segmentOffsets[3] + this.segmentOffsets[0] >> 16), this.rowY);
        }
    }

    /**
     * Draws the sky image, then up to two layers of horizon sprites standing on topY.
     */
    private void drawBackground() {
        this.phase = GameData.horizonScroll >> 2;
        this.g.drawImage(TrackRenderer.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // two parallax layers of horizon sprites, the nearer one scrolling faster
        for (int layer = 0; layer < 2; ++layer) {
            if (TrackRenderer.spriteStep[layer] != -1) {
                // Example: phase 1000 and spriteStep 40 (wrap 640): layer 0 starts at x 62, layer
                // 1 at 125, and sprites repeat every 40 px to the screen edge while the slot
                // counts 0..15 and wraps.
                int x = (this.phase >> 4 - layer) % TrackRenderer.spriteWrap[layer];
                int slot = 0;
                for (; x < this.width; x += TrackRenderer.spriteStep[layer]) {
                    if (TrackRenderer.roadSpriteIds[layer][slot] != -1) {
                        this.g.drawImage(TrackRenderer.roadSprites[TrackRenderer.roadSpriteIds[layer][slot]], x, this.topY, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    ++slot;
                    slot &= 0xF;
                }
            }
        }
    }

    /**
     * Fills rumble shapes around mirrorY in the road colors; the case comes from the low two flag
     * bits.
     */
    private void drawRumble(final int i) {
        if ((this.segmentType & 0x1) == 0x0) {
            this.applyColor(TrackRenderer.roadShadeColor);
        } else {
            this.applyColor(TrackRenderer.roadColor);
        }
        // The color left by this switch is the one the row's road band is then drawn in, since
        // drawRoadEdges runs after this.
        switch (this.tileFlags & 0x3) {
            // Case 0 fills the full width above mirrorY plus side areas beside edgeX[6] and
            // edgeX[7], then switches to a darker shade.
            case 0: {
                this.g.fillRect(0, this.mirrorY - i, this.width, i);
                if (this.edgeX[6] - (this.segmentOffsets[3] >> 16) > 0) {
                    this.g.fillRect(0, this.mirrorY, this.edgeX[6] - (this.segmentOffsets[3] >> 16), i << 1);
                }
                if (this.edgeX[7] + (this.segmentOffsets[3] >> 16) < this.width) {
                    this.g.fillRect(this.edgeX[7] + (this.segmentOffsets[3] >> 16), this.mirrorY, this.width - this.edgeX[7] + (this.segmentOffsets[3] >> 16), i << 1);
                }
                if ((this.segmentType & 0x1) == 0x0) {
                    this.applyColor(TrackRenderer.darkerColor);
                    break;
                }
                this.applyColor(TrackRenderer.darkColor);
                break;
            }
            case 1: {
                // Cases 1..3 draw only on tiles whose number is a multiple of 3: case 1 a bar
                // between edgeX[6] and edgeX[7] with posts on both sides, case 2 a left post, case
                // 3 a right post.
                if (this.segmentType % 3 == 0) {
                    final int w = this.segmentOffsets[2] >> 16;
                    this.g.fillRect(this.edgeX[6], this.mirrorY - (i << 1), this.edgeX[7] - this.edgeX[6], i);
                    if (this.edgeX[6] > 0) {
                        this.g.fillRect(this.edgeX[6] - w, this.mirrorY - (i << 1), w, i << 2);
                    }
                    if (this.edgeX[7] < this.width) {
                        this.g.fillRect(this.edgeX[7], this.mirrorY - (i << 1), w, i << 2);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.segmentType % 3 == 0) {
                    if (this.edgeX[6] > 0) {
                        // Shifting by 15 instead of 16 makes this post about twice as wide as case
                        // 1's.
                        final int w = this.segmentOffsets[2] >> 15;
                        this.g.fillRect(this.edgeX[6] - w, this.mirrorY, w, i << 1);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 3: {
                if (this.segmentType % 3 == 0) {
                    if (this.edgeX[7] < this.width) {
                        final int w = this.segmentOffsets[2] >> 15;
                        this.g.fillRect(this.edgeX[7], this.mirrorY, w, i << 1);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Draws a curb band on one side of a curve row in a color chosen by tile parity, and at tile
     * starts one object from slots 7..10 chosen by the curve amount.
     */
    private void drawCurbs(final boolean changed, final int i, final int objectPhase, final int bandHeight) {
        if ((this.segmentType & 0x1) == 0x0) {
            this.applyColor(15724271);
        } else {
            this.applyColor(16720418);
        }
        final byte slot = TrackRenderer.objectSlots[7 + this.rowCurve];
        // Direction 0 puts the band between edgeX[4] and edgeX[2] on the left and the object,
        // mirrored, at edgeX[7]; direction set puts the band between edgeX[3] and edgeX[5] and the
        // object, unmirrored, at edgeX[6].
        if (this.mirrorBit == 0) {
            if (GameData.cameraMode == 0) {
                if ((GameData.roadFlags & 0x1) == 0x1) {
                    this.g.fillRect(this.edgeX[4], this.rowY, this.edgeX[2] - this.edgeX[4], bandHeight);
                } else {
                    this.g.drawLine(this.edgeX[4], this.rowY, this.edgeX[2], this.rowY);
                }
            }
            if (changed && objectPhase == 0 && slot != -1) {
                if (TrackRenderer.objectsLoaded) {
                    this.roadObjects[slot].mirrored = true;
                    this.roadObjects[slot].draw(this.g, i, this.edgeX[7], this.rowY);
                } else {
                    this.roadObjects[slot + 1].draw(this.g, i, this.edgeX[7], this.rowY);
                }
            }
        } else {
            if (GameData.cameraMode == 0) {
                if ((GameData.roadFlags & 0x1) == 0x1) {
                    this.g.fillRect(this.edgeX[5], this.rowY, this.edgeX[3] - this.edgeX[5], bandHeight);
                } else {
                    this.g.drawLine(this.edgeX[5], this.rowY, this.edgeX[3], this.rowY);
                }
            }
            if (changed && objectPhase == 0 && slot != -1 && this.roadObjects[slot] != null) {
                this.roadObjects[slot].mirrored = false;
                this.roadObjects[slot].draw(this.g, i, this.edgeX[6], this.rowY);
            }
        }
    }

    /**
     * Clamps the frame to 0..8 and draws it centered on x with its bottom at y; on even tiles it
     * also overlays carMoveImage.
     */
    private void drawCar(final int index, final int x, final int y) {
        int frame = index;
        if (frame > 8) {
            frame = 8;
        } else if (frame < 0) {
            frame = 0;
        }
        // carImage is a vertical strip of 9 frames, shifted so frame 8 shows the strip's top and
        // frame 0 its bottom. Example: carFrameHeight 30 and frame 0 put the image top 240 px
        // above the window, exposing rows 240..269.
        final int mx = x - (this.carWidth >> 1);
        int my = y - this.carFrameHeight;
        this.g.setClip(mx, my, this.carWidth, this.carFrameHeight);
        this.g.drawImage(this.carImage, mx, my - this.carImage.getHeight() + (1 + frame) * this.carFrameHeight, Graphics.TOP | Graphics.LEFT);
        // Overlays sit 28 px below the frame top inside the same clip: indexes 0..5 get a copy
        // carOffsets[index] from the left edge, 3..8 a copy carOffsets[8 - index] from the right,
        // so 3..5 get both.
        if (this.segmentType % 2 == 0) {
            my += 28;
            int sf = index;
            if (sf > 8) {
                sf = 8;
            } else if (sf < 0) {
                sf = 0;
            }
            if (sf < 6) {
                this.g.drawImage(this.carMoveImage, mx + TrackRenderer.carOffsets[sf], my, Graphics.TOP | Graphics.LEFT);
            }
            if (sf > 2) {
                // sf is 3..8 here, so 8 - sf stays in 0..5 like the left copy's index and fits the
                // six carOffsets entries.
                this.g.drawImage(this.carMoveImage, x + (this.carWidth >> 1) - TrackRenderer.carOffsets[8 - sf], my, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * With depthShading each channel is scaled by brightness / 256, so 255 gives at most 254 and
     * channel 200 at brightness 128 becomes 100; otherwise the color is set as given.
     */
    private void applyColor(final int rgb) {
        if (KeyInput.depthShading) {
            final int r = ((rgb >> 16) & 0xFF) * TrackRenderer.brightness >> 8;
            final int g = ((rgb >> 8) & 0xFF) * TrackRenderer.brightness >> 8;
            final int b = (rgb & 0xFF) * TrackRenderer.brightness >> 8;
            this.g.setColor(r, g, b);
        } else {
            this.g.setColor(rgb);
        }
    }

    /**
     * Drops the roadside and horizon images and marks every slot map entry empty; the next-slot
     * counters, objectsLoaded, racers and car images are left as they are, and init resets the
     * counters.
     */
    public void release() {
        if (this.roadObjects != null) {
            for (int i = 0; i < this.roadObjects.length; ++i) {
                this.roadObjects[i] = null;
            }
        }
        if (TrackRenderer.roadSprites != null) {
            for (int i = 0; i < TrackRenderer.roadSprites.length; ++i) {
                TrackRenderer.roadSprites[i] = null;
            }
        }
        if (TrackRenderer.objectSlots != null) {
            for (int i = 0; i < TrackRenderer.objectSlots.length; ++i) {
                TrackRenderer.objectSlots[i] = -1;
            }
        }
        if (TrackRenderer.roadSpriteIds != null) {
            for (int i = 0; i < TrackRenderer.roadSpriteIds.length; ++i) {
                if (TrackRenderer.roadSpriteIds[i] != null) {
                    for (int j = 0; j < TrackRenderer.roadSpriteIds[i].length; ++j) {
                        TrackRenderer.roadSpriteIds[i][j] = -1;
                    }
                }
            }
        }
    }

    /**
     * Loads one asset group per call by type: 1..3 car images, 4 the racers array, 5..9 one racer
     * each, 10 road images, 11..22 roadside objects, 23 and up horizon sprites. Any exception is
     * caught and ignored, leaving the target unchanged.
     */
    public void loadAsset(final int type) {
        // Width used to size roadside objects: 1.5 times the screen width.
        final int sideWidth = this.width + this.halfWidth;
        try {
            switch (type) {
                case 0: {
                    break;
                }
                case 1: {
                    if (this.carMoveImage == null) {
                        this.carMoveImage = RacerGame.loadImage("car_move.png");
                        break;
                    }
                    break;
                }
                case 2: {
                    for (int i = 0; i < 3; ++i) {
                        if (this.dirtImages[i] == null) {
                            this.dirtImages[i] = RacerGame.loadImage("dirt_" + (i + 1) + ".png");
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.carImage == null) {
                        // car1.png must hold 9 equal frames stacked vertically.
                        this.carImage = RacerGame.loadImage("car1.png");
                        this.carWidth = this.carImage.getWidth();
                        this.carFrameHeight = this.carImage.getHeight() / 9;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.racers == null) {
                        // Five racer images, or one in duel mode; racerSlot then points at the
                        // last index.
                        TrackRenderer.racerSlot = 5;
                        if (GameData.duelMode) {
                            TrackRenderer.racerSlot = 1;
                        }
                        this.racers = new ScalableImage[TrackRenderer.racerSlot];
                        --TrackRenderer.racerSlot;
                        break;
                    }
                    break;
                }
                case 9:
                case 8:
                case 7:
                case 6:
                case 5: {
                    // Type 4 must come first. Each call fills racers[racerSlot] and counts down,
                    // so 5..9 load from the last index to 0; in duel mode later calls find
                    // racerSlot negative. A throwing load skips the decrement, so the next call
                    // retries that slot.
                    if (TrackRenderer.racerSlot >= 0 && this.racers[TrackRenderer.racerSlot] == null) {
                        final int racerScale = 0x67;
                        if (GameData.duelMode) {
                            this.racers[TrackRenderer.racerSlot] = new ScalableImage("ghost.png", this.margin, this.roadHeight, racerScale);
                        } else {
                            this.racers[TrackRenderer.racerSlot] = new ScalableImage("racer" + TrackRenderer.racerSlot + ".png", this.margin, this.roadHeight, racerScale);
                        }
                        this.racers[TrackRenderer.racerSlot].centerX = true;
                    }
                    --TrackRenderer.racerSlot;
                    break;
                }
                case 10: {
                    // A new array is made on every call, so both road images are always
                    // reloaded.
                    TrackRenderer.roadImages = new Image[2];
                    for (int i = 0; i < TrackRenderer.roadImages.length; ++i) {
                        if (TrackRenderer.roadImages[i] == null) {
                            TrackRenderer.roadImages[i] = RacerGame.loadImage("s" + i + ".png");
                        }
                    }
                    break;
                }
                default: {
                    if (type < TrackRenderer.objectSlots.length + 11) {
                        // Types 11..22 map to object entries 0..11.
                        final int objIdx = type - 11;
                        if (GameData.objectNames[objIdx] != -1) {
                            final byte objectId = GameData.objectNames[objIdx];
                            int j = 0;
                            byte existing;
                            // reuse the slot of an earlier entry with the same object id
                            do {
                                // The loop stops at the first entry with the same id and takes its
                                // slot. Example: ids 5, 7, 5 and objIdx 2 stop at j = 0 and reuse
                                // objectSlots[0]; if that is still -1 the image loads anew.
                                existing = TrackRenderer.objectSlots[j];
                            } while (j < 12 && objectId != GameData.objectNames[j++]);
                            if (existing != -1) {
                                TrackRenderer.objectSlots[objIdx] = existing;
                                break;
                            }
                            String fileName = "o-" + objectId + ".png";
                            int objectScale = 0;
                            // Entries 4..7 are sized to half of sideWidth and entry 11 to
                            // sideWidth + 2; the rest get 0.
                            if (objIdx > 3 && objIdx < 8) {
                                objectScale = sideWidth >> 1;
                            } else if (objIdx == 11) {
                                objectScale = sideWidth + 2;
                            }
                            // The object loads if the plain file or its .r variant is found;
                            // otherwise the entry stays empty.
                            if (RacerGame.findResource(fileName) != -1 || RacerGame.findResource(fileName + ".r") != -1) {
                                this.roadObjects[TrackRenderer.nextObjectSlot] = new ScalableImage(fileName, this.margin, this.roadHeight, objectScale);
                                TrackRenderer.objectSlots[objIdx] = TrackRenderer.nextObjectSlot;
                                TrackRenderer.objectsLoaded = true;
                                // Entry 11 is the only object not given centerX.
                                if (objIdx != 11) {
                                    this.roadObjects[TrackRenderer.nextObjectSlot].centerX = true;
                                }
                                ++TrackRenderer.nextObjectSlot;
                                break;
                            } else {
                                TrackRenderer.objectSlots[objIdx] = -1;
                                break;
                            }
                        } else {
                            TrackRenderer.objectSlots[objIdx] = -1;
                            break;
                        }
                    } else {
                        // From type 23 on, every 16 types form one layer: type 40 is layer 1, slot
                        // 1.
                        final int spriteFamily = (type - (TrackRenderer.objectSlots.length + 11)) / 16;
                        final int slotInFamily = (type - (TrackRenderer.objectSlots.length + 11)) % 16;
                        TrackRenderer.spriteStep[spriteFamily] = GameData.spriteSteps[spriteFamily];
                        // A layer whose step is -1 is off and loads nothing.
                        if (TrackRenderer.spriteStep[spriteFamily] == -1) {
                            break;
                        }
                        TrackRenderer.spriteWrap[spriteFamily] = TrackRenderer.spriteStep[spriteFamily] << 4;
                        if (GameData.spriteNames[spriteFamily][slotInFamily] != -1) {
                            final byte tex = GameData.spriteNames[spriteFamily][slotInFamily];
                            int m = 0;
                            byte existingSprite;
                            do {
                                existingSprite = TrackRenderer.roadSpriteIds[spriteFamily][m];
                            } while (m < 16 && tex != GameData.spriteNames[spriteFamily][m++]);
                            if (existingSprite != -1) {
                                TrackRenderer.roadSpriteIds[spriteFamily][slotInFamily] = existingSprite;
                                break;
                            }
                            final String spriteFileName = "l" + (spriteFamily + 1) + "-" + tex + ".png";
                            if (RacerGame.findResource(spriteFileName) != -1) {
                                TrackRenderer.roadSprites[TrackRenderer.nextSpriteSlot] = RacerGame.loadImage(spriteFileName);
                                TrackRenderer.roadSpriteIds[spriteFamily][slotInFamily] = TrackRenderer.nextSpriteSlot;
                                ++TrackRenderer.nextSpriteSlot;
                                break;
                            } else {
                                TrackRenderer.roadSpriteIds[spriteFamily][slotInFamily] = -1;
                                break;
                            }
                        } else {
                            TrackRenderer.roadSpriteIds[spriteFamily][slotInFamily] = -1;
                            break;
                        }
                    }
                }
            }
        } catch (final Exception e) {}
    }

    /**
     * Paints a two-part vertical gradient into the shared skyImage, which is created once at
     * skyWidth by skyY; later calls repaint the same image.
     */
    private static void buildSky(final int skyWidth, final int skyHeight, final int skyY, final int topColor, final int midColor, final int bottomColor) {
        if (TrackRenderer.skyImage == null) {
            TrackRenderer.skyImage = Image.createImage(skyWidth, skyY);
        } else if (skyY != TrackRenderer.skyImage.getHeight()) {
            System.out.println("Damn backgrounb");
        }
        final Graphics g = TrackRenderer.skyImage.getGraphics();
        // color channels are kept with 8 extra fraction bits for the gradient
        int r = (topColor & 0xFF0000) >> 8;
        int gr = topColor & 0xFF00;
        int b = (topColor & 0xFF) << 8;
        // Example: red 0 at the top and 255 in the middle over 30 rows give a step of 65280 / 30 =
        // 2176, reaching 255 << 8 after 30 rows.
        final int rStep1 = (((midColor & 0xFF0000) >> 8) - ((topColor & 0xFF0000) >> 8)) / skyHeight;
        final int gStep1 = ((midColor & 0xFF00) - (topColor & 0xFF00)) / skyHeight;
        final int bStep1 = (((midColor & 0xFF) << 8) - ((topColor & 0xFF) << 8)) / skyHeight;
        for (int j = 0; j < skyHeight; ++j) {
            g.setColor(r >> 8 & 0xFF, gr >> 8 & 0xFF, b >> 8 & 0xFF);
            g.drawLine(0, j, skyWidth, j);
            r += rStep1;
            gr += gStep1;
            b += bStep1;
        }
        // The second part starts from the accumulated values, not from midColor itself. skyHeight
        // must be above 0 and below skyY, or these integer divisions throw ArithmeticException.
        final int rStep2 = (((bottomColor & 0xFF0000) >> 8) - r) / (skyY - skyHeight);
        final int gStep2 = ((bottomColor & 0xFF00) - gr) / (skyY - skyHeight);
        final int bStep2 = (((bottomColor & 0xFF) << 8) - b) / (skyY - skyHeight);
        for (int k = skyHeight; k < skyY; ++k) {
            g.setColor(r >> 8 & 0xFF, gr >> 8 & 0xFF, b >> 8 & 0xFF);
            g.drawLine(0, k, skyWidth, k);
            r += rStep2;
            gr += gStep2;
            b += bStep2;
        }
    }

    /**
     * Lowers each channel by 16 with a floor of 0 and drops any bits above the low 24; 0x305010
     * becomes 0x204000.
     */
    private static int darken(final int rgb) {
        int r = (rgb & 0xFF0000) >> 16;
        int g = (rgb & 0xFF00) >> 8;
        int b = rgb & 0xFF;
        r -= 16;
        g -= 16;
        b -= 16;
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }
        return r << 16 | g << 8 | b;
    }

}

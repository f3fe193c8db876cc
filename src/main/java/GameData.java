import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Settings and records saved in RMS, the race set-up, the race itself (the player's car and the
 * rivals), and the sixteen tracks with their maps. Every member is static.
 */
public class GameData {

	/* Settings, saved */
	/** 0 sound on, 1 off. */
	public static int soundMode;
	/** 0 km/h, 1 mph. */
	public static int speedUnits;
	/** 0 low, 1 medium, 2 high. */
	public static int detailLevel;
	/** Vibration: 0 on, 1 off. */
	public static int effectsMode;
	/** The view: 0 the drawn road, 1 the road images. */
	public static int cameraMode;
	public static String playerName;
	/** Slots below this may be raced, 1 to 16. */
	public static int unlockedTracks;
	public static boolean newTrackUnlocked;
	/**
	 * Hundredths of a second, 0 when none: 0..15 the best lap of slot n, 16..31 the race record of
	 * slot n.
	 */
	public static int[] recordTimes = new int[32];
	public static String[] recordNames = new String[32];
	/** With this name every track is open, the player starts first and the car camera works. */
	public static final String unlockCode = "OPENUP";
	/** With this name the debug key shows the frame-rate overlay. */
	public static final String debugCode = "DEBUG";

	/* Race set-up */
	public static byte currentTrack;
	/** Slot to track. */
	public static final byte[] trackOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	public static int lapCount = 3;
	public static boolean duelMode;
	/** Grip: 0 low, 1 normal, 2 high. */
	public static int firstRaceOption = 1;
	/** The rivals' pace: 0 slow, 1 normal, 2 fast. */
	public static int secondRaceOption = 1;
	/** The grid place before the race, 1 to 6, and the final place after it. */
	public static byte playerPlace = 1;

	/* Race */
	public static boolean raceStarted;
	public static boolean lightsDone;
	/** The player's place now, 1 to 6. */
	public static int playerPosition = 1;
	/** Set by the renderer on every frame. */
	public static boolean offRoad;
	/** Grows with curve and speed; moves the horizon sprites. */
	public static int horizonScroll;
	/** -1 the player, 0 to 4 a rival: the car whose view is drawn. */
	public static int cameraCar = -1;
	/** Finishing place index of each rival, 0 to 5 among all six. */
	public static int[] carPlaces = new int[5];
	/** Finishing time of each rival in hundredths, 0 until it has finished. */
	public static int[] carTimes = new int[5];

	/* Track view */
	public static int[] trackColors = new int[6];
	public static int horizonPercent;
	public static byte[] objectNames = new byte[12];
	public static byte[][] spriteNames = new byte[3][16];
	public static int[] spriteSteps = new int[3];
	/** Lap length in distance units. */
	public static int trackLength;
	public static int roadFlags;

	/* Maps */
	public static int[] previewPixels;
	public static final int previewWidth = 64;
	public static final int previewHeight = 64;
	public static int markerX;
	public static int markerY;
	/** The map point of each 512 units of the lap. */
	public static int[][] minimapPoints;
	/** Needle length per doubled speed / 4, in 1/32 pixel. */
	public static final int[] needleTable = new int[65];

	/** Distance units per track segment. */
	private static final int segmentLength = 256;
	/** Distance between two grid places. */
	private static final int gridGap = 300;
	/** Distance ahead of screen row i is viewDepth / (i + 1). */
	private static final int viewDepth = 24000;
	/** Player speed limits, on the road, off it and in reverse. */
	private static final int topSpeed = 120;
	private static final int offRoadSpeed = 40;
	private static final int reverseSpeed = -20;
	private static final int maxLateral = 1500;
	/** A longer update is a pause being resumed: before the player's finish it moves nothing. */
	private static final int maxStep = 500;
	/** Per race option: how far curves push the car, and the rivals' pace in percent. */
	private static final int[] drift = { 6, 4, 3 };
	private static final int[] rivalPace = { 88, 100, 108 };
	/**
	 * Per detail level: the renderer's roadFlags and the spacing of side objects. Low and medium
	 * draw the road in filled bands (bit 0), without and with edge lines (bit 1), and the road
	 * images every fourth and every second row (bits 2..3); high draws every row with edge lines,
	 * shaded by depth (KeyInput.depthShading, whose ground lines would cover the bands).
	 */
	private static final int[] detailRoadFlags = { 13, 7, 2 };
	private static final int[] sideSpacing = { 4, 3, 2 };
	private static final int[] rivalSpeed = { 112, 108, 104, 100, 96 };
	private static final int[] rivalLane = { -450, 450, -150, 150, 0 };

	private static final String storeName = "racer";
	private static final Random randomSource = new Random();

	/**
	 * Track segments as runs of (count, flags). Flags: bit 7 curve, bit 6 its direction (set:
	 * right), bits 4..5 its amount; 0xC0 centre stripes; low bits 1 and 2 side objects left and
	 * right, 4 one object from slots 0..3 (bits 0..1), unmirrored with bit 3, 8 with bit 2 clear
	 * a span across the road (0 bridge, 1 gantry, 2 and 3 a pillar left or right).
	 */
	private static final byte[][] tracks = {
			{ 4, 0, 6, 3, 8, (byte) 0xE3, 6, 0, 2, 4, 8, (byte) 0xC0, 10, (byte) 0xE3, 6, 3, 2, 8, 10, 3, 8, (byte) 0xE3, 10, 0, 8, (byte) 0xE0, 6, 3 },
			{ 6, 0, 4, 3, 10, (byte) 0xD3, 8, 1, 6, (byte) 0x93, 8, 2, 12, (byte) 0xE1, 4, 13, 10, 3, 12, (byte) 0xE2, 8, 0, 10, (byte) 0xD0, 6, 3 },
			{ 4, 0, 8, 2, 6, (byte) 0xF2, 10, (byte) 0xC0, 6, (byte) 0xA1, 4, 9, 8, 3, 12, (byte) 0xE3, 6, 0, 2, 5, 10, (byte) 0xE2, 6, 1, 8, (byte) 0xD1, 6, 3 },
			{ 8, 0, 4, 1, 10, (byte) 0xE3, 6, 2, 2, 10, 6, 3, 10, (byte) 0xE3, 10, (byte) 0xC0, 8, (byte) 0xE3, 8, 3, 2, 11, 10, (byte) 0xE3, 6, 0 },
			{ 4, 0, 10, 3, 8, (byte) 0xD3, 6, (byte) 0xB3, 6, (byte) 0xF3, 8, 2, 2, 14, 10, (byte) 0xE3, 6, 1, 8, (byte) 0x80, 12, (byte) 0xE1, 6, 3, 8, (byte) 0xD2, 4, 0 },
			{ 6, 0, 6, 2, 12, (byte) 0xD3, 6, 1, 12, (byte) 0xD3, 4, 8, 8, (byte) 0xC0, 12, (byte) 0xD3, 6, 3, 2, 6, 12, (byte) 0xD3, 8, 0 },
			{ 4, 0, 4, 3, 8, (byte) 0xE3, 4, 0, 6, (byte) 0xA3, 4, 3, 8, (byte) 0xF3, 6, 1, 2, 15, 8, (byte) 0xE3, 6, 2, 6, (byte) 0x93, 4, 3, 8, (byte) 0xE3, 4, 0, 8, (byte) 0xD0, 4, 0 },
			{ 10, 0, 8, 3, 6, (byte) 0xF3, 12, (byte) 0xC0, 6, (byte) 0xF3, 2, 9, 10, 3, 6, (byte) 0xF3, 8, 0, 6, (byte) 0xF3, 8, 3 },
			{ 4, 0, 6, 1, 10, (byte) 0xD1, 4, 2, 8, (byte) 0x92, 6, 3, 10, (byte) 0xE3, 2, 12, 6, 3, 10, (byte) 0xE2, 8, 0, 6, (byte) 0xA3, 6, 1, 10, (byte) 0xE3, 6, 3, 10, (byte) 0xD0, 4, 0 },
			{ 6, 0, 6, 3, 8, (byte) 0xE3, 8, 2, 8, (byte) 0xE3, 2, 11, 6, (byte) 0xC0, 6, (byte) 0xB3, 6, 3, 8, (byte) 0xF3, 8, 1, 8, (byte) 0xE3, 6, 0, 6, (byte) 0xD3, 4, 0 },
			{ 4, 0, 12, 3, 10, (byte) 0xD3, 4, 3, 10, (byte) 0xD3, 2, 4, 12, 3, 10, (byte) 0xD3, 6, 0, 10, (byte) 0xD3, 4, (byte) 0x80, 8, 3, 2, 10, 6, (byte) 0xE0, 6, 0 },
			{ 4, 0, 4, 3, 6, (byte) 0x93, 6, 2, 10, (byte) 0xF3, 4, 1, 6, (byte) 0xA3, 2, 13, 8, (byte) 0xE3, 10, (byte) 0xC0, 8, (byte) 0xF3, 6, 3, 8, (byte) 0xE3, 4, 0 },
			{ 8, 0, 6, 3, 8, (byte) 0xE3, 6, 1, 4, 8, 8, (byte) 0xD3, 6, (byte) 0x93, 8, (byte) 0xE3, 6, 2, 2, 7, 8, (byte) 0xE3, 10, 3, 8, (byte) 0xE3, 6, 0 },
			{ 4, 0, 8, 2, 10, (byte) 0xE2, 6, 1, 4, (byte) 0xA1, 6, (byte) 0xF3, 2, 14, 8, 3, 10, (byte) 0xE3, 6, (byte) 0xC0, 8, (byte) 0xE3, 4, 9, 8, (byte) 0xD3, 6, 0 },
			{ 6, 0, 6, 3, 6, (byte) 0xF3, 4, (byte) 0xB3, 6, (byte) 0xF3, 6, 1, 2, 15, 6, (byte) 0xF3, 4, (byte) 0xB3, 6, (byte) 0xF3, 10, 3, 6, (byte) 0xF3, 6, 0 },
			{ 4, 0, 6, 3, 8, (byte) 0xE3, 4, (byte) 0xA3, 8, (byte) 0xF3, 6, 2, 2, 10, 8, (byte) 0x93, 8, (byte) 0xE3, 6, (byte) 0xC0, 10, (byte) 0xF3, 4, 3, 2, 6, 8, (byte) 0xE3, 6, (byte) 0xD1, 4, 0 },
	};
	/** Per track: sky top, sky middle, sky bottom, ground, road, spans (RGB). */
	private static final int[][] colors = {
			{ 0x3070D0, 0x70A8F0, 0xC0E0FF, 0x2E8B30, 0x808080, 0x8A6A40 },
			{ 0xD08030, 0xF0C070, 0xFFE8B0, 0xD8B060, 0x9A8870, 0x906030 },
			{ 0x101040, 0x303070, 0x6060A0, 0x204020, 0x505060, 0x707080 },
			{ 0x80A0C0, 0xC0D0E0, 0xF0F8FF, 0xE8F0F8, 0x8890A0, 0x606870 },
			{ 0xC04060, 0xF08060, 0xFFC080, 0x3A7A30, 0x786860, 0x704830 },
			{ 0x2060A0, 0x60A0D0, 0xA0D0F0, 0x186020, 0x707870, 0x505050 },
			{ 0x4080C0, 0x90C0E0, 0xE0F0FF, 0xE0D090, 0x909090, 0xA08050 },
			{ 0x000020, 0x102040, 0x304060, 0x102810, 0x404048, 0x606060 },
			{ 0x3878C8, 0x78B0E8, 0xD0E8FF, 0x48A040, 0x888078, 0x7A5A30 },
			{ 0x903010, 0xD06020, 0xF0A040, 0xA06030, 0x806050, 0x604020 },
			{ 0x5088B8, 0x98C0D8, 0xE8F0F0, 0xD0E0E8, 0x707888, 0x505868 },
			{ 0x2050B0, 0x5090E0, 0xB0D8FF, 0x50A050, 0x7C7C7C, 0x906848 },
			{ 0x402060, 0x804080, 0xE080A0, 0x305030, 0x605868, 0x504050 },
			{ 0x3070B0, 0x80B8E0, 0xD8ECFF, 0xC8B878, 0x988C80, 0xB09060 },
			{ 0x183050, 0x406080, 0x90A8C0, 0x284828, 0x585858, 0x403830 },
			{ 0x2868C0, 0x68A8F0, 0xC8E4FF, 0x389838, 0x848484, 0x886040 },
	};
	private static final int[] horizon = { 60, 50, 70, 55, 45, 65, 40, 70, 60, 50, 55, 62, 48, 58, 66, 52 };
	/** Per track, the o-N ids of the object slots: 0..3 single, 4..7 side, 7..10 curves, 11 gate. */
	private static final byte[][] objects = {
			{ 2, 3, 6, 7, 0, 1, 0, 8, 8, 8, 8, 9 },
			{ 2, 7, 6, 3, 4, 7, 4, 8, 8, 8, 8, 9 },
			{ 6, 3, 2, 7, 6, 6, 6, 8, 8, 8, 8, 9 },
			{ 2, 3, 7, 6, 0, 0, 1, 8, 8, 8, 8, 9 },
			{ 2, 3, 6, 7, 5, 0, 5, 8, 8, 8, 8, 9 },
			{ 2, 6, 3, 7, 0, 1, 0, -1, 8, 8, 8, 9 },
			{ 2, 7, 6, 3, 5, 4, 5, 8, 8, 8, 8, 9 },
			{ 6, 3, 2, 7, 6, 1, 6, 8, 8, 8, 8, 9 },
			{ 2, 3, 6, 7, 0, 1, 1, 8, 8, 8, 8, 9 },
			{ 2, 7, 3, 6, 4, 7, 4, 8, 8, 8, 8, 9 },
			{ 2, 3, 6, 7, 0, 0, 0, 8, 8, 8, 8, 9 },
			{ 2, 3, 7, 6, 0, 1, 5, 8, 8, 8, 8, 9 },
			{ 6, 3, 2, 7, 6, 0, 6, 8, 8, 8, 8, 9 },
			{ 2, 7, 3, 6, 5, 4, 5, 8, 8, 8, 8, 9 },
			{ 2, 3, 6, 7, 0, 1, 0, 8, 8, 8, 8, 9 },
			{ 2, 3, 6, 7, 1, 0, 1, 8, 8, 8, 8, 9 },
	};

	/** The current track's segment flags. */
	private static byte[] segments;
	/** Distance ahead of each screen row. */
	private static int[] thresholds;
	/** The map point of every segment of the previewed track. */
	private static int[][] mapPoints;

	/* The player: 0 distance, 1 speed, 2 lateral offset, 3 race time in ms, 5 steering frame. */
	private static int[] playerValues = new int[6];
	private static int playerSpeed256;
	private static int playerRemainder;
	private static int throttle;
	private static int steering;
	private static int skew;
	private static boolean playerFinished;
	/** Milliseconds since the lights went out. */
	private static int raceClock;
	/** Cars past the line, the player included. */
	private static int finishedCount;

	/* The rivals: 0 distance, 1 speed, 2 lateral offset. */
	private static int[][] carValues = new int[5][3];
	private static int[] carSpeed256 = new int[5];
	private static int[] carRemainder = new int[5];

	static {
		for (int i = 0; i < needleTable.length; i++) {
			needleTable[i] = (i * 54 / 64) << 5;
		}
	}

	/**
	 * Reads the saved settings and records. A first start, or a store that cannot be read, gets
	 * sound and vibration on, one unlocked track and no records.
	 */
	public static void init() {
		soundMode = 0;
		speedUnits = 0;
		detailLevel = 2;
		effectsMode = 0;
		cameraMode = 0;
		playerName = "Player";
		unlockedTracks = 1;
		newTrackUnlocked = false;
		resetRecords();
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					soundMode = in.readByte();
					speedUnits = in.readByte();
					detailLevel = in.readByte();
					effectsMode = in.readByte();
					cameraMode = in.readByte();
					playerName = in.readUTF();
					unlockedTracks = in.readByte();
					newTrackUnlocked = in.readBoolean();
					for (int i = 0; i < 32; i++) {
						recordTimes[i] = in.readInt();
						recordNames[i] = in.readUTF();
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("GameData: init() " + ex);
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(soundMode);
			out.writeByte(speedUnits);
			out.writeByte(detailLevel);
			out.writeByte(effectsMode);
			out.writeByte(cameraMode);
			out.writeUTF(playerName);
			out.writeByte(unlockedTracks);
			out.writeBoolean(newTrackUnlocked);
			for (int i = 0; i < 32; i++) {
				out.writeInt(recordTimes[i]);
				out.writeUTF(recordNames[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("GameData: saveSettings() " + ex);
		}
	}

	public static void resetRecords() {
		for (int i = 0; i < 32; i++) {
			recordTimes[i] = 0;
			recordNames[i] = "";
		}
	}

	/** A random number from a to b, both included. */
	public static int random(int a, int b) {
		return a + randomSource.nextInt(b - a + 1);
	}

	/** Sorts rows lo to hi ascending by column 0; the other columns move with their row. */
	public static void sortTimes(int[][] rows, int lo, int hi) {
		for (int i = lo + 1; i <= hi; i++) {
			int[] row = rows[i];
			int j = i - 1;
			while (j >= lo && rows[j][0] > row[0]) {
				rows[j + 1] = rows[j];
				j--;
			}
			rows[j + 1] = row;
		}
	}

	/*********************************************************************************************
	 * Track view
	 ***********************************************************************************************/
	public static void setSegmentCount(int rows) {
		thresholds = new int[rows];
		for (int i = 0; i < rows; i++) {
			thresholds[i] = viewDepth / (i + 1);
		}
	}

	/** Loads the current track's tables, and the detail setting into the renderer's fields. */
	public static void prepare() {
		int track = trackOrder[currentTrack];
		segments = expand(tracks[track]);
		trackLength = segments.length * segmentLength;
		trackColors = colors[track];
		horizonPercent = horizon[track];
		objectNames = objects[track];
		// Two horizon layers: far hills every 80 px and near ones every 56 px. Layer 2 is never
		// drawn.
		for (int layer = 0; layer < 3; layer++) {
			for (int slot = 0; slot < 16; slot++) {
				spriteNames[layer][slot] = (byte) ((slot + track) % 4 == 3 ? -1 : (slot * 7 + track) % 3);
			}
		}
		spriteSteps[0] = 80;
		spriteSteps[1] = 56;
		spriteSteps[2] = -1;
		roadFlags = detailRoadFlags[detailLevel];
		KeyInput.depthShading = detailLevel == 2;
		KeyInput.objectSpacing = sideSpacing[detailLevel];
	}

	private static byte[] expand(byte[] runs) {
		int count = 0;
		for (int i = 0; i < runs.length; i += 2) {
			count += runs[i];
		}
		byte[] flags = new byte[count];
		int n = 0;
		for (int i = 0; i < runs.length; i += 2) {
			for (int j = 0; j < runs[i]; j++) {
				flags[n++] = runs[i + 1];
			}
		}
		return flags;
	}

	public static int getThreshold(int row) {
		return thresholds[row];
	}

	/** The segment under screen row row in the player's view. */
	public static int getTile(int row) {
		return segmentAt(playerValues[0] + thresholds[row]);
	}

	/** The segment under screen row row in the view of rival car. */
	public static int getTileFor(int row, int car) {
		return segmentAt(carValues[car][0] + thresholds[row]);
	}

	public static int getFlags(int segment) {
		return segments[segment] & 0xFF;
	}

	private static int segmentAt(int distance) {
		return lapPosition(distance) / segmentLength;
	}

	private static int lapPosition(int distance) {
		int position = distance % trackLength;
		return position < 0 ? position + trackLength : position;
	}

	/** The signed curve amount of a segment: positive to the right. */
	private static int curve(int flags) {
		if ((flags & 0x80) == 0) {
			return 0;
		}
		int amount = (flags & 0x30) >> 4;
		return (flags & 0x40) == 0 ? -amount : amount;
	}

	/*********************************************************************************************
	 * Maps
	 ***********************************************************************************************/
	/**
	 * Lays out the map of the slot's track: each curve segment turns the heading by its amount,
	 * scaled so that a lap turns once round, and the small gap left at the end is spread over the
	 * lap so that the line closes.
	 */
	public static void preparePreview(int slot) {
		byte[] flags = expand(tracks[trackOrder[slot]]);
		int count = flags.length;
		int turns = 0;
		for (int i = 0; i < count; i++) {
			turns += curve(flags[i]);
		}
		double[] xs = new double[count];
		double[] ys = new double[count];
		double heading = 0;
		double x = 0;
		double y = 0;
		for (int i = 0; i < count; i++) {
			xs[i] = x;
			ys[i] = y;
			heading += curve(flags[i]) * 2 * Math.PI / turns;
			x += Math.cos(heading);
			y += Math.sin(heading);
		}
		double minX = 0, maxX = 0, minY = 0, maxY = 0;
		for (int i = 0; i < count; i++) {
			xs[i] -= x * i / count;
			ys[i] -= y * i / count;
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		double scale = Math.min((previewWidth - 7) / (maxX - minX), (previewHeight - 7) / (maxY - minY));
		mapPoints = new int[count][2];
		for (int i = 0; i < count; i++) {
			mapPoints[i][0] = 3 + (int) ((xs[i] - minX) * scale);
			mapPoints[i][1] = 3 + (int) ((ys[i] - minY) * scale);
		}
		minimapPoints = new int[(count * segmentLength >> 9) + 1][];
		for (int i = 0; i < minimapPoints.length; i++) {
			minimapPoints[i] = mapPoints[(i << 9) / segmentLength % count];
		}
		markerX = mapPoints[0][0];
		markerY = mapPoints[0][1];
	}

	/**
	 * Draws the line of the prepared map into previewPixels, white with a black shadow, on a
	 * transparent ground; with keepPixels it draws over the pixels already there.
	 */
	public static void renderPreview(boolean keepPixels) {
		if (!keepPixels || previewPixels == null) {
			previewPixels = new int[previewWidth * previewHeight];
		}
		for (int pass = 1; pass >= 0; pass--) {
			for (int i = 0; i < mapPoints.length; i++) {
				int[] from = mapPoints[i];
				int[] to = mapPoints[(i + 1) % mapPoints.length];
				int steps = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
				for (int s = 0; s <= steps; s++) {
					int px = from[0] + (steps == 0 ? 0 : (to[0] - from[0]) * s / steps) + pass;
					int py = from[1] + (steps == 0 ? 0 : (to[1] - from[1]) * s / steps) + pass;
					previewPixels[py * previewWidth + px] = pass == 1 ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
		}
	}

	/*********************************************************************************************
	 * Race
	 ***********************************************************************************************/
	/**
	 * Puts the player on the grid at playerPlace and the rivals on the other places, and clears
	 * the times, places and lights.
	 */
	public static void resetRace() {
		int rivals = duelMode ? 1 : 5;
		int place = 1;
		for (int j = 0; j < 5; j++) {
			if (place == playerPlace) {
				place++;
			}
			carValues[j][0] = j < rivals ? -(place - 1) * gridGap : -6 * gridGap;
			carValues[j][1] = 0;
			carValues[j][2] = rivalLane[j];
			carSpeed256[j] = 0;
			carRemainder[j] = 0;
			carTimes[j] = 0;
			carPlaces[j] = 0;
			place++;
		}
		playerValues = new int[6];
		playerValues[0] = -(playerPlace - 1) * gridGap;
		playerValues[2] = (playerPlace & 1) == 1 ? -300 : 300;
		playerValues[5] = 4;
		playerSpeed256 = 0;
		playerRemainder = 0;
		throttle = 0;
		steering = 0;
		skew = 0;
		playerFinished = false;
		playerPosition = playerPlace;
		raceClock = 0;
		finishedCount = 0;
		horizonScroll = 0;
		cameraCar = -1;
		offRoad = false;
		raceStarted = false;
		lightsDone = false;
	}

	/** The race clock starts from here: nothing has run yet. */
	public static void beginRace() {
		raceClock = 0;
		playerValues[3] = 0;
	}

	public static void accelerate() {
		throttle = 1;
	}

	public static void brake() {
		throttle = -1;
	}

	public static void steerLeft() {
		steering = -1;
	}

	public static void steerRight() {
		steering = 1;
	}

	/** A frame with no driving key. */
	public static void idle() {
		throttle = 0;
		steering = 0;
	}

	/** The renderer's push out of a curve. */
	public static void setSkew(int value) {
		skew = value;
	}

	/**
	 * Advances the race by ms. Nothing moves before the lights have gone out, and a step longer
	 * than maxStep, the whole length of a pause being resumed, moves nothing and is not race time.
	 * Once the player has finished, the ranking hands on ever longer steps: each moves the field on
	 * by maxStep, so the rivals reach the finish.
	 */
	public static void update(long ms) {
		int step = (int) Math.min(ms, maxStep);
		if (!raceStarted || ms <= 0 || ms > maxStep && !playerFinished) {
			idle();
			return;
		}
		raceClock += step;
		int rivals = duelMode ? 1 : 5;
		int laps = lapCount * trackLength;
		updatePlayer(step);
		if (!playerFinished && playerValues[0] >= laps) {
			playerFinished = true;
			playerPosition = finishedCount + 1;
			finishedCount++;
		}
		for (int j = 0; j < rivals; j++) {
			updateRival(j, step);
			if (carTimes[j] == 0 && carValues[j][0] >= laps) {
				carTimes[j] = raceClock / 10;
				carPlaces[j] = finishedCount;
				finishedCount++;
			}
		}
		if (!playerFinished) {
			playerValues[3] = raceClock;
			playerPosition = 1;
			for (int j = 0; j < rivals; j++) {
				if (carTimes[j] != 0 || carValues[j][0] > playerValues[0]) {
					playerPosition++;
				}
			}
		}
		idle();
	}

	private static void updatePlayer(int ms) {
		int speed = playerSpeed256 >> 8;
		int limit = offRoad ? offRoadSpeed : topSpeed;
		if (playerFinished) {
			throttle = 0;
			steering = 0;
		}
		if (throttle > 0) {
			if (speed < limit) {
				playerSpeed256 = Math.min(playerSpeed256 + ms * 5, limit << 8);
			}
		} else if (throttle < 0) {
			playerSpeed256 = Math.max(playerSpeed256 - ms * 12, reverseSpeed << 8);
		} else if (playerSpeed256 > 0) {
			playerSpeed256 = Math.max(playerSpeed256 - ms * 2, 0);
		} else {
			playerSpeed256 = Math.min(playerSpeed256 + ms * 2, 0);
		}
		// Off the road the car slows hard down to the off-road limit.
		if (offRoad && speed > limit) {
			playerSpeed256 = Math.max(playerSpeed256 - ms * 16, limit << 8);
		}
		speed = playerSpeed256 >> 8;
		int move = playerSpeed256 * ms + playerRemainder;
		playerValues[0] += move >> 15;
		playerRemainder = move & 0x7FFF;
		playerValues[1] = speed;
		int lateral = playerValues[2] + steering * ms * Math.abs(speed) / 192 - skew * ms * drift[firstRaceOption] / 512;
		playerValues[2] = Math.max(-maxLateral, Math.min(maxLateral, lateral));
		if (steering != 0) {
			playerValues[5] = Math.max(0, Math.min(8, playerValues[5] + steering));
		} else if (playerValues[5] != 4) {
			playerValues[5] += playerValues[5] < 4 ? 1 : -1;
		}
		horizonScroll -= curve(getFlags(segmentAt(playerValues[0]))) * speed * ms >> 7;
	}

	/** A rival drives at its own pace, slower in curves, in its own lane. */
	private static void updateRival(int j, int ms) {
		int target = rivalSpeed[j] * rivalPace[secondRaceOption] / 100
				- 6 * Math.abs(curve(getFlags(segmentAt(carValues[j][0]))));
		if (carSpeed256[j] < target << 8) {
			carSpeed256[j] = Math.min(carSpeed256[j] + ms * 5, target << 8);
		} else {
			carSpeed256[j] = Math.max(carSpeed256[j] - ms * 4, target << 8);
		}
		int move = carSpeed256[j] * ms + carRemainder[j];
		carValues[j][0] += move >> 15;
		carRemainder[j] = move & 0x7FFF;
		carValues[j][1] = carSpeed256[j] >> 8;
	}

	public static int getPlayerValue(byte index) {
		return playerValues[index];
	}

	public static int getCarValue(int car, int index) {
		return carValues[car][index];
	}

	/** How far car is ahead of the viewer (the player or cameraCar) on the lap, -1 when behind. */
	public static int getCarPosition(int car, int index) {
		int viewer = cameraCar == -1 ? playerValues[index] : carValues[cameraCar][index];
		int ahead = lapPosition(carValues[car][index] - viewer);
		return ahead > trackLength >> 1 || car >= (duelMode ? 1 : 5) ? -1 : ahead;
	}

	public static int getOffset(int car) {
		return carValues[car][2];
	}

	public static int getCarTrackPosition(int car) {
		return lapPosition(carValues[car][0]);
	}

	public static int getPlayerTrackPosition() {
		return lapPosition(playerValues[0]);
	}
}

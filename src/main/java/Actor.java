public abstract class Actor {

	protected byte lane;
	protected byte room;
	protected byte subState;
	protected int ticks;
	protected int frameIndex;
	protected boolean onGround;
	/**
	 * Entries of -1 mark inputs with no mapped direction; each row has 21 entries.
	 */
	static byte[][] directionMap = new byte[][]{{-1, -1, -1, 1, 2, -1, -1, -1, -1, 0, -1, -1, 4, 5, -1, 3, -1, -1, 6, -1, -1}, {0, 1, -1, -1, -1, -1, 2, 3, 6, 4, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1}};
	// row 0 the room above each connection, row 1 the room below
	static byte[][] connectionRooms = new byte[][]{{0, 0, 2, 2, 3, 5, 2}, {3, 1, 1, 5, 4, 4, 6}};
	/**
	 * Each row holds a low bound, high bound and a middle value lying between them.
	 */
	static short[][] connectionRanges = new short[][]{{120, 170, 145}, {182, 245, 216}, {293, 345, 323}, {380, 425, 403}, {190, 225, 212}, {380, 420, 403}, {440, 475, 463}};
	/**
	 * Each room holds two x bounds followed by the y of its floor.
	 */
	static short[][] roomBounds = new short[][]{{16, 225, 117}, {210, 330, 150}, {307, 470, 117}, {5, 220, 228}, {200, 418, 245}, {390, 535, 230}, {452, 512, 122}};
	protected boolean inEncounter;
	protected byte mode;
	protected byte state;
	protected byte phase;
	protected int posX;
	protected int posY;
	protected int targetX;
	protected int prevX;
	protected int prevY;
	protected boolean facingLeft;
	protected int animTimer;
	protected int moveIndex;
	protected byte[] path;

	/**
	 * Walks up to 3 px toward x; moving left sets facingLeft (the mirror flag), moving right
	 * clears it. True once at x.
	 */
	final boolean walkTo(int x) {
		int dx = Math.max(-3, Math.min(3, x - posX));
		posX += dx;
		if (dx != 0) {
			facingLeft = dx < 0;
		}
		return posX == x;
	}

	/**
	 * One step through connection lane, left from its room: toward its middleX and the other
	 * room's floor. On arrival the actor stands on that floor; true then.
	 */
	final boolean climb() {
		byte destination = connectionRooms[0][lane] == room ? connectionRooms[1][lane] : connectionRooms[0][lane];
		boolean there = walkTo(connectionRanges[lane][2]);
		posY += Math.max(-3, Math.min(3, roomBounds[destination][2] - posY));
		if (there && posY == roomBounds[destination][2]) {
			onGround = true;
			lane = room = destination;
			return true;
		}
		return false;
	}

}

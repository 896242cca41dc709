package unnamed;

/**
 * Fixed-point maths with 12 fraction bits, so 4096 is 1.0 and 12868 is pi. Speeds are fixed-point
 * pixels per millisecond.
 */
public final class MathUtil {

	public static final int toFixed(int value) {
		return value << 12;
	}

	/**
	 * Rounds towards negative infinity, so the remainder a caller keeps is never negative.
	 */
	public static final int toInt(int fixed) {
		return fixed >> 12;
	}

	/**
	 * a / b as a fixed-point value; with fixed-point a and b this is fixed-point division.
	 * Example: fraction(100, 1000) is 409, about 0.1.
	 */
	public static final int fraction(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	public static final int mul(int a, int b) {
		return (int) (((long) a * b) >> 12);
	}

	public static final int add(int a, int b) {
		return a + b;
	}

	public static final int sub(int a, int b) {
		return a - b;
	}

	/**
	 * The angle is in fixed-point radians.
	 */
	public static final int sin(int angle) {
		return (int) (Math.sin(angle / 4096.0) * 4096);
	}

	public static final int cos(int angle) {
		return (int) (Math.cos(angle / 4096.0) * 4096);
	}
}

/*
 * Shared constants for the game: speeds built with MathUtil.fraction, screen rectangles, per-level
 * tables and menu point coordinates. Every field is a static final constant set when the interface
 * is first initialised, with defaultSpeed computed by computeDefaultSpeed.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Layout {
 
	/**
	 * Sprite.speed starts from this value, so changing it changes every sprite that does not
	 * assign its own speed.
	 */
	public static final int defaultSpeed = computeDefaultSpeed();
	

	public static final int playerSpeed = (MathUtil.fraction(200,1000));
	public static final int blockSpeed = (MathUtil.fraction(400,1000));
	public static final int stormSpeed = (MathUtil.fraction(180,1000));
	public static final int gravity = (MathUtil.fraction(130,1000));
	public static final int pickupSpeed = (MathUtil.fraction(410,1000));
	public static final int jumpSpeed = (MathUtil.fraction(390,1000));

	public static final Rect titleBox = new Rect(82, 55, 241, 83);
	
	public static final Rect menuBox = new Rect(0, 80, 400, 190);
	
	public static final Rect panelBox = new Rect(0, 60, 400, 180);
    
	public static final Rect listBox = new Rect(5, 45, 390, 160);

	public static final Rect headerBox = new Rect(0, 0, 390, 120);

	public static final Rect footerBox = new Rect(0, 35, 385, 210);

	/**
	 * frameDurations, levelAttempts, levelScores and the star percent arrays are indexed by level
	 * 0 to 7, so each needs eight entries.
	 */
	public static final int[] frameDurations = new int[] {
		7000, 7000, 7000, 7000, 5000, 5000, 3000, 3000};
	
	public static final int[] levelAttempts = new int[] {
		50, 70, 100, 130, 160, 200, 240, 300  };

	/**
	 * Each entry is 510 times the level's attempts. For example, 510 × 50 = 25500 for level 0,
	 * and 510 × 300 = 153000 for level 7.
	 */
	public static final int[] levelScores = new int[] {
		500 * levelAttempts[0]+10*levelAttempts[0], 500 * levelAttempts[1]+10*levelAttempts[1], 
		500 * levelAttempts[2]+10*levelAttempts[2], 500 * levelAttempts[3]+10*levelAttempts[3], 
		500 * levelAttempts[4]+10*levelAttempts[4], 500 * levelAttempts[5]+10*levelAttempts[5], 
		500 * levelAttempts[6]+10*levelAttempts[6], 500 * levelAttempts[7]+10*levelAttempts[7] }; 
	
	/**
	 * For each level the four thresholds rise strictly: for example 24, 39, 69 and 90 for level 0,
	 * and 75, 85, 95 and 100 for level 5.
	 */
	public static final int[] oneStarPercent = new int[] {
		24, 25, 26, 27, 28, 75, 75,  75 };
	
	public static final int[] twoStarPercent = new int[] {
		39, 40, 41, 42, 43, 85, 85, 85};
	
	public static final int[] threeStarPercent = new int[] {
		69, 70, 71, 72, 73, 95, 95, 95};

	public static final int[] fourStarPercent = new int[] {
		90, 90, 90, 90, 90, 100, 100,100};
	
	/**
	 * Paired with arcY by index, giving eight points.
	 */
	public static final int[] arcX = new int[] {
		160, 239, 262, 239, 160,  82,  56,   82};
	
	public static final int[] arcY = new int[] {
		1, 19, 82, 149, 165, 147, 82, 17};
        
	public static final Rect buttonBox = new Rect(150, 83, 100, 65);
	
	/**
	 * Paired with characterY by index, with three points each. portraitX and portraitY work the
	 * same way.
	 */
	public static final int[] characterX = new int[] {
		68, 158, 233};
	public static final int[] characterY = new int[] {
		60, 55, 60};

	public static final int[] portraitX = new int[] {
		93, 165, 250};
	public static final int[] portraitY= new int[] {
		71, 75, 78};
	
	/**
	 * Matches the 400x240 size that GameUtil and Beam hard-code.
	 */
	public static final Rect fullScreen = new Rect(0, 0, 400, 240);
	
    public static final int maxFallSpeed = (MathUtil.fraction(400,1000));
	
    public static final int bottomMargin = (MathUtil.fraction(50,1000));
    
    /**
     * Calls Font.getDefaultFont and discards the result before returning fraction(100,1000), so
     * fetching the default font happens when defaultSpeed is initialised.
     */
    static int computeDefaultSpeed() {
        Font.getDefaultFont();
        return MathUtil.fraction(100,1000);
    }
}

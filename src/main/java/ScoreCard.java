public final class ScoreCard {
    int      ballAnimState;
    public int ballX;
    public int ballY;
    public int[] holeStrokes;
    public int  strokes;
    public boolean settled;
    String    playerName;
    long      ballAnimTime;
    public int  totalStrokes;
    
    public ScoreCard() {
        this.strokes = 1;
        this.holeStrokes = new int[9];
        this.totalStrokes = 0;
    }
    
    public final void setBallPosition(final int x, final int y) {
        this.ballX = x;
        this.ballY = y;
        this.settled = false;
    }
    
    public final void setPlayerName(final String name) {
        this.playerName = name;
    }
    
    /**
     * strokes is the stroke count of the hole, and totalStrokes keeps the sum relative to par,
     * e.g. 5 on a par 4 adds 1. discountLast lowers the count first, and it stays lowered.
     */
    public final void recordStroke(final int holeIndex, final int par, final boolean discountLast) {
        if (discountLast) {
            --this.strokes;
        }
        this.holeStrokes[holeIndex] = this.strokes;
        this.totalStrokes += this.strokes - par;
    }
}

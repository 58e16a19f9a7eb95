import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Packed state: bit 0 is mode (1 wraps to the start frame), bit 1 is direction (1 advances), bits
 * 2-7 are the animation id, and bits 8-15 are the current frame. Each frameTimings entry holds the
 * delay from bit 16, the start frame in bits 8-15 and the end frame in bits 0-7.
 */
public final class SpriteAnimation {
    private int   offset;
    int   frameSize;
    int   state;
    private boolean mirrored;
    private int[] frameTimings;
    long  timer;
    private boolean loop;
    
    public SpriteAnimation(final int x, final int y, final int frameX, final int frameY, final int animNum, final boolean mirrored) {
        this.offset = x << 16 | y;
        this.frameTimings = new int[animNum];
        this.frameSize = frameX << 16 | frameY;
        this.mirrored = mirrored;
    }
    
    public final void draw(final Graphics g, final Image source, final int x, final int y, final boolean mirror) {
        if (source == null) {
            return;
        }
        int animFrame = this.state >> 8 & 0xFF;
        int w = this.frameSize >> 16;
        int dRelY = this.frameSize & 0xFFFF;
        // Frames sit row by row in the sheet: on a 64-pixel sheet of 16-pixel frames, frame 5 is
        // column 1, row 1.
        int columns = source.getWidth() / w;
        int relX = animFrame % columns;
        int dRelX = animFrame / columns;
        if (x <= -w || y <= -dRelY || x >= GolfCanvas.screenWidth || y >= GolfCanvas.screenHeight) {
            return;
        }
        if (x < 0 && y < 0) {
            g.setClip(0, 0, w + x, dRelY + y);
        }
        else if (x < 0) {
            g.setClip(0, y, w + x, dRelY);
        }
        else if (y < 0) {
            g.setClip(x, 0, w, dRelY + y);
        }
        else {
            g.setClip(x, y, w, dRelY);
        }
        // The whole sheet is drawn shifted so the chosen frame lands at x. When flipped, columns
        // count from the right: on a 64-pixel sheet, column 1 is drawn at x - 32 instead of x -
        // 16.
        final int xPos = (this.mirrored != mirror) ? (x - (source.getWidth() - (this.offset >> 16) - (relX + 1) * w)) : (x - (relX * w + (this.offset >> 16)));
        final int yPos = y - (dRelX * dRelY + (this.offset & 0xFFFF));
        // The sheet is flipped when mirror and mirrored differ; transform 2 is horizontal
        // mirroring and anchor 20 is top-left.
        if (mirror) {
            if (!this.mirrored) {
                g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 2, xPos, yPos, 20);
            }
            else {
                g.drawImage(source, xPos, yPos, 20);
            }
        }
        else if (this.mirrored) {
            g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 2, xPos, yPos, 20);
        }
        else {
            g.drawImage(source, xPos, yPos, 20);
        }
    }
    
    public final int getSequence() {
        return (this.state & 0xFC) >> 2;
    }
    
    public final int getState() {
        return (this.state & 0x2) >> 1;
    }
    
    public final int getFrame() {
        return this.state >> 8 & 0xFF;
    }
    
    /**
     * Only a changed id or direction restarts from the start frame, so calling this every tick
     * keeps the animation running. The id must index frameTimings, and direction and mode must be
     * 0 or 1.
     */
    public final int play(final int animationId, final int direction, final int mode, final boolean loop) {
        final int curId = (this.state & 0xFC) >> 2;
        final int curDirection = (this.state & 0x2) >> 1;
        if (curId != animationId || curDirection != direction) {
            if (direction == 1) {
                this.timer = System.currentTimeMillis();
            }
            this.state = (this.frameTimings[animationId] >> 8 & 0xFF) << 8 | animationId << 2 | direction << 1 | mode;
            this.loop = loop;
        }
        return this.state;
    }
    
    public final void restoreState(final int curState, final long curLastTime) {
        this.state = curState;
        this.timer = curLastTime;
    }
    
    public final void addSequence(final int animationId, final int startingFrame, final int endingFrame, final int frameDelay) {
        this.frameTimings[animationId] = ((frameDelay & 0xFFFF) << 16 | ((startingFrame & 0xFF) << 8 | (endingFrame & 0xFF)));
    }
    
    public final void update() {
        final int animationId = (this.state & 0xFC) >> 2;
        if (animationId < this.frameTimings.length && (this.state & 0x2) == 0x2) {
            long now = System.currentTimeMillis();
            // Only the low 8 bits of the delay are read, and they must be nonzero.
            final int frameDelay = this.frameTimings[animationId] >> 16 & 0xFF;
            if (now - this.timer > frameDelay) {
                // Several frames may pass in one call; leftover time is dropped.
                final int frameCount = (int)((now - this.timer) / frameDelay);
                this.timer = now;
                int relDest = this.state >> 8 & 0xFF;
                int relY = relDest + frameCount;
                if (relY > (this.frameTimings[animationId] & 0xFF)) {
                    if ((this.state & 0x1) == 0x1) {
                        relY = (this.frameTimings[animationId] >> 8 & 0xFF);
                    }
                    else {
                        if (this.loop) {
                            this.state = 0;
                        }
                        return;
                    }
                }
                // Keeps mode, direction and id, and replaces only the frame.
                now = this.state;
                relDest = relY;
                this.state = relDest << 8 | (int)(now & 0xFFL);
            }
        }
    }
}

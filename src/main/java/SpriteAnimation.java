import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Packed state: bit 0 is the loop flag (1 wraps to the start frame), bit 1 is the playing flag,
 * bits 2-7 are the animation id, and bits 8-15 are the current frame. Each frameTimings entry
 * holds the delay from bit 16, the start frame in bits 8-15 and the end frame in bits 0-7.
 */
public final class SpriteAnimation {
    private int   offset;
    int   frameSize;
    int   state;
    private boolean mirrored;
    private int[] frameTimings;
    long  timer;
    private boolean resetOnEnd;
    
    public SpriteAnimation(final int x, final int y, final int frameWidth, final int frameHeight, final int animNum, final boolean mirrored) {
        this.offset = x << 16 | y;
        this.frameTimings = new int[animNum];
        this.frameSize = frameWidth << 16 | frameHeight;
        this.mirrored = mirrored;
    }
    
    public final void draw(final Graphics g, final Image source, final int x, final int y, final boolean mirror) {
        if (source == null) {
            return;
        }
        int animFrame = this.state >> 8 & 0xFF;
        int w = this.frameSize >> 16;
        int h = this.frameSize & 0xFFFF;
        // Frames sit row by row in the sheet: on a 64-pixel sheet of 16-pixel frames, frame 5 is
        // column 1, row 1.
        int columns = source.getWidth() / w;
        int column = animFrame % columns;
        int row = animFrame / columns;
        if (x <= -w || y <= -h || x >= GolfCanvas.screenWidth || y >= GolfCanvas.screenHeight) {
            return;
        }
        if (x < 0 && y < 0) {
            g.setClip(0, 0, w + x, h + y);
        }
        else if (x < 0) {
            g.setClip(0, y, w + x, h);
        }
        else if (y < 0) {
            g.setClip(x, 0, w, h + y);
        }
        else {
            g.setClip(x, y, w, h);
        }
        // The whole sheet is drawn shifted so the chosen frame lands at x. When flipped, columns
        // count from the right: on a 64-pixel sheet, column 1 is drawn at x - 32 instead of x -
        // 16.
        final int xPos = (this.mirrored != mirror) ? (x - (source.getWidth() - (this.offset >> 16) - (column + 1) * w)) : (x - (column * w + (this.offset >> 16)));
        final int yPos = y - (row * h + (this.offset & 0xFFFF));
        // The sheet is flipped when mirror and mirrored differ.
        if (mirror) {
            if (!this.mirrored) {
                g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(source, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.mirrored) {
            g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR, xPos, yPos, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(source, xPos, yPos, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public final int getSequence() {
        return (this.state & 0xFC) >> 2;
    }
    
    public final int isPlaying() {
        return (this.state & 0x2) >> 1;
    }
    
    public final int getFrame() {
        return this.state >> 8 & 0xFF;
    }
    
    /**
     * Only a changed id or playing flag restarts from the start frame, so calling this every tick
     * keeps the animation running. The id must index frameTimings, and playing and loop must be 0
     * or 1.
     */
    public final int play(final int animationId, final int playing, final int loop, final boolean resetOnEnd) {
        final int curId = (this.state & 0xFC) >> 2;
        final int curPlaying = (this.state & 0x2) >> 1;
        if (curId != animationId || curPlaying != playing) {
            if (playing == 1) {
                this.timer = System.currentTimeMillis();
            }
            this.state = (this.frameTimings[animationId] >> 8 & 0xFF) << 8 | animationId << 2 | playing << 1 | loop;
            this.resetOnEnd = resetOnEnd;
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
            final long now = System.currentTimeMillis();
            // Only the low 8 bits of the delay are read, and they must be nonzero.
            final int frameDelay = this.frameTimings[animationId] >> 16 & 0xFF;
            if (now - this.timer > frameDelay) {
                // Several frames may pass in one call; leftover time is dropped.
                final int frameCount = (int)((now - this.timer) / frameDelay);
                this.timer = now;
                int frame = (this.state >> 8 & 0xFF) + frameCount;
                if (frame > (this.frameTimings[animationId] & 0xFF)) {
                    if ((this.state & 0x1) == 0x1) {
                        frame = (this.frameTimings[animationId] >> 8 & 0xFF);
                    }
                    else {
                        if (this.resetOnEnd) {
                            this.state = 0;
                        }
                        return;
                    }
                }
                // Keeps loop, playing and id, and replaces only the frame.
                this.state = frame << 8 | (this.state & 0xFF);
            }
        }
    }
}

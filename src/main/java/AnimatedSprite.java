/*
 * Plays frame animations from a sprite sheet whose cells are laid out in a grid. setFrameData
 * fills one packed entry per sequence, and setSequence picks a sequence and resets its frame.
 * advance steps frames by wall-clock time, and draw blits the current cell at an anchor point. The
 * cell can be mirrored horizontally through the Nokia DirectGraphics API.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Packed bits: frame number in bits 8–15, sequence index in bits 2–7, playing flag in bit 1
     * and loop flag in bit 0.
     */
    int state;
    /**
     * One int per sequence: delay in the high 16 bits, start frame in bits 8–15 and end frame in
     * the low 8 bits.
     */
    private int[] frameData;
    int frameSize;
    private int origin;
    long frameTime;
    private boolean resetOnEnd;
    private boolean mirrored;

    public AnimatedSprite(int anchorX, int anchorY,
            int frameW, int frameH, int numSeq, boolean mirror) {
        // Anchor offset within a cell: X in the high 16 bits, Y in the low 16 bits. frameSize
        // packs width and height the same way.
        origin = (anchorX << 16) | anchorY;
        frameData = new int[numSeq];
        frameSize = (frameW << 16) | frameH;
        mirrored = mirror;
    }

    public final void setFrameData(int index, int start, int end, int delay) {
        frameData[index] =
            ((delay & 0xFFFF) << 16)
                | ((start & 0xFF) << 8)
                | (end & 0xFF);
    }

    public final void setStateTime(int newState, long time) {
        state = newState;
        frameTime = time;
    }

    public final int getFrame() {
        return (state >> 8) & 0xFF;
    }

    public final int getSequence() {
        return (state & 0xFC) >> 2;
    }

    public final int isPlaying() {
        return (state & 2) >> 1;
    }

    public final int setSequence(int idx,
            int playing, int loop, boolean resetOnEnd) {
        int curIdx = (state & 0xFC) >> 2;
        int playing0 = (state & 2) >> 1;
        // Nothing changes when the same sequence is requested with the same playing flag, so
        // repeated calls don't restart the animation. Otherwise the frame goes back to the
        // sequence's start frame.
        if ((curIdx != idx) || (playing0 != playing)) {
            if (playing == 1) {
                frameTime = System.currentTimeMillis();
            }
            state = (((frameData[idx] >> 8) & 0xFF) << 8)
                | (idx << 2) | (playing << 1) | loop;
            this.resetOnEnd = resetOnEnd;
        }
        return state;
    }

    public final void advance() {
        int idx;
        if ((idx = (state & 0xFC) >> 2) < frameData.length) {
            if ((state & 2) == 2) {
                long now = System.currentTimeMillis();
                int spd = (frameData[idx] >> 16) & 0xFF;
                if (now - frameTime > spd) {
                    // Frames skipped are whole delays elapsed. With a delay of 100, 250 ms elapsed
                    // and frame 3, incr is 2 and the frame becomes 5. The leftover 50 ms is
                    // dropped when frameTime is reset.
                    int incr = (int)((now - frameTime) / spd);
                    frameTime = now;
                    int frNo;
                    if ((frNo = ((state >> 8) & 0xFF)
                            + incr) > (frameData[idx] & 0xFF)) {
                        // Looping restarts at the start frame. Otherwise the last frame stays
                        // shown, or state is cleared when resetOnEnd is set.
                        if ((state & 1) == 1) {
                            frNo = (frameData[idx] >> 8) & 0xFF;
                        } else {
                            if (resetOnEnd) {
                                state = 0;
                            }
                            return;
                        }
                    }
                    // Keeps the low byte, so the sequence index and both flags survive.
                    state = (frNo << 8) | (state & 0xFF);
                }
            }
        }
    }

    public final void draw(Graphics g,
            Image img, int x, int y, boolean flip) {
        if (img == null) {
            return;
        }
        int frNo = (state >> 8) & 0xFF;
        int w = frameSize >> 16;
        int h = frameSize & 0xFFFF;
        int imgW = img.getWidth();
        // A sheet 64 wide with 16-wide cells has 4 columns, so frame 6 is column 2, row 1.
        int cols = imgW / w;
        int col = frNo % cols;
        int row = frNo / cols;

        if ((x <= -w || y <= -h)
                || (x >= GameCanvas.screenWidth || y >= GameCanvas.screenHeight)) {
            return;
        }
        // The clip keeps only the on-screen part of one cell, so the rest of the sheet stays
        // hidden.
        if ((x < 0) && (y < 0)) {
            g.setClip(0, 0, w + x, h + y);
        } else if (x < 0) {
            g.setClip(0, y, w + x, h);
        } else if (y < 0) {
            g.setClip(x, 0, w, h + y);
        } else {
            g.setClip(x, y, w, h);
        }

        int ymul;
        // When the image is flipped, cell columns count from the sheet's right edge, so the offset
        // uses col + 1.
        if (mirrored != flip) {
            ymul = col + 1;
            x -= (imgW - (origin >> 16) - (ymul * w));
        } else {
            x -= ((col * w) + (origin >> 16));
        }
        y -= ((row * h) + (origin & 0xFFFF));
        // The image is drawn flipped exactly when flip and mirrored differ. Anchor 20 is TOP|LEFT.
        if (flip) {
            if (!mirrored) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.drawImage(img, x, y, 20);
            }
        } else if (mirrored) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(img, x, y, 20, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(img, x, y, 20);
        }
    }
}

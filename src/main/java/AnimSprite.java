import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite loaded from a SOB resource.
 */
public class AnimSprite {
    //
    // Sprite image
    //
    /**
     * The index of the current frame image.
     */
    int curFrame = 0;
    /**
     * The current cell index within the frame image.
     */
    int curCell = 0;
    /**
     * Extra horizontal drawing offset.
     */
    int offsetX = 0;
    /**
     * Extra vertical drawing offset.
     */
    int offsetY = 0;
    /**
     * The array of frame widths.
     */
    int frameW[] = null;
    /**
     * The array of frame heights.
     */
    int frameH[] = null;
    /**
     * The array of frame columns.
     */
    int frameC[] = null;
    /**
     * The origin X.
     */
    int originX = 0;
    /**
     * The origin Y.
     */
    int originY = 0;
    /**
     * Whether the sprite is visible.
     */
    boolean visible = true;
    //
    // Cells and animation data
    //
    /**
     * The sprite frame images.
     */
    Image sprites[];
    /**
     * The current sprite frame width.
     */
    int width = 0;
    /**
     * The current sprite frame height.
     */
    int height = 0;
    /**
     * True if the sprite size shouldn't be modified by the setFrameIndex() method.
     */
    boolean lockSize = false;
    /**
     * The sequence loop flags.
     */
    boolean looped[] = new boolean[0];
    /**
     * The sequence flags: target frame X flip.
     */
    boolean flipX[][];
    /**
     * The sequence flags: target frame Y flip.
     */
    boolean flipY[][];
    /**
     * The sequence: target frame indices.
     */
    byte frame[][] = null;
    /**
     * The sequence: target frame durations.
     */
    short duration[][] = null;
    /**
     * The sequence: target frame sprite X origins.
     */
    short dx[][] = null;
    /**
     * The sequence: target frame sprite Y origins.
     */
    short dy[][] = null;
    /**
     * The sequence: target frame cell indices.
     */
    short cell[][] = null;
    /**
     * The index of the current sequence.
     */
    int sequence = 0;
    /**
     * The index of the current sequence target frame.
     */
    int frameIdx = 0;
    /**
     * The amount of time (in milliseconds) elapsed for the current target frame.
     */
    int timeElapsed = 0;

    /**
     * Runs from the constructor after the field initializers. It is empty here.
     */
    public void init() {
    }

    /**
     * Called when the input stream SOB header has been loaded. Allocates arrays to contain the frame information.
     *
     * @param cnt the number of frames in the SOB file
     */
    protected void allocFrames(int cnt) {
        // All four arrays share the length cnt. setFrame indices must stay below it.
        sprites = new Image[cnt];
        frameW = new int[cnt];
        frameH = new int[cnt];
        frameC = new int[cnt];
    }

    /**
     * Called when a SOB frame has been loaded. Sets the frame data into the arrays provided by allocFrames(int).
     *
     * @param idx  the index of the frame being loaded
     * @param img  the frame image
     * @param w    the frame width
     * @param cols the number of frame cell columns
     * @param h    the frame height
     */
    protected void setFrame(int idx, Image img, int w, int cols, int h) {
        sprites[idx] = img;
        frameW[idx] = w;
        frameH[idx] = h;
        frameC[idx] = cols;
    }

    /**
     * Sets the cell index to draw.
     *
     * @param cell the cell index to draw next
     */
    public void setCell(int cell) {
        curCell = cell;
    }

    /**
     * Sets whether this AnimSprite is visible or not. An invisible AnimSprite is not painted.
     *
     * @param b true to set visible, false to set invisible
     * @see #isVisible()
     */
    public void setVisible(boolean b) {
        visible = b;
    }

    /**
     * Returns whether this AnimSprite visible or not.
     *
     * @return true if visible, false if invisible
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Draws the current cell of the current frame image.
     *
     * @param scr the screen that draws the sprite
     * @param g   the graphics context to use to paint
     * @param dx  the horizontal offset of the rendering area to the screen
     * @param dy  the vertical offset of the rendering area to the screen
     */
    public synchronized void paint(AdventureCanvas scr, Graphics g, int dx, int dy) {
        // An invisible sprite returns before touching the clip.
        if (!visible) return;
        // Save old clip.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The extra offset and the per-frame origin are both added to the caller's offset.
        dx += offsetX;
        dy += offsetY;
        // Get the origin coordinates.
        dx += originX;
        dy += originY;
        // Calculate the source coordinates.
        Image img = sprites[curFrame];
        int w = frameW[curFrame];
        int h = frameH[curFrame];
        // Cells run row by row across the frame image. With 4 columns of 32x16 cells, cell 6 is
        // read from x = 2*32 = 64 and y = 1*16 = 16.
        int x = (curCell % frameC[curFrame]) * w;
        int y = (curCell / frameC[curFrame]) * h;
        // Set new clip and draw.
        g.clipRect(dx, dy, w, h);
        // Shifting the whole image up and left by the cell's source position puts that cell at dx,
        // dy.
        g.drawImage(img, dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Rejects palettized sprites, which are not supported.
     *
     * @param pal whether the file has a palette
     * @throws IOException if the palette flag is set
     */
    void rejectPalette(boolean pal) throws IOException {
        if (pal) throw new IOException("Palettized sprites not supported on MIDP 1.0");
    }

    /**
     * Receives the second header flag; does nothing here.
     */
    void setFlag(boolean flip) {
    }

    /**
     * Reads palettized frame data; does nothing here.
     */
    void readExtra(DataInputStream dis) {
    }

    /**
     * Sets the current frame image and, unless the size is locked, the sprite size.
     */
    void setFrameIndex(int idx) {
        curFrame = idx;
        // With lockSize set, width and height keep their values across frame changes.
        if (!lockSize) {
            width = frameW[idx];
            height = frameH[idx];
        }
    }

    /**
     * Sets the origin coordinates.
     *
     * @param x the origin X
     * @param y the origin Y
     */
    void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Receives the frame flip flags; does nothing here.
     */
    void setFlip(boolean x, boolean y) {
    }

    /**
     * Package-private. Sprites are built by loadSprite.
     */
    AnimSprite() {
        init();
    }

    /**
     * Loads an animated sprite from the resource file or the JAR archive.
     *
     * @param scr   the screen that will use the loaded sprite and loads its images
     * @param ident the sprite resource identifier
     * @throws IOException if the file is not found, is not a SOB file or an I/O error occured
     * @see #paint(AdventureCanvas, Graphics, int, int)
     * @see #update(long)
     */
    public static AnimSprite loadSprite(AdventureCanvas scr, int ident) throws IOException {
        Image img;
        AnimSprite spr = null;
        // The resource file is tried first. If that fails, a JAR entry named from the upper-case
        // hex id is used, so ident 0x2a opens "/_2A.sex".
        InputStream is = GameApp.findResourceStream(ident);
        if (is == null) {
            // Try to open the sprite file from JAR archive.
            is = "".getClass().getResourceAsStream("/_" + Integer.toHexString(ident).toUpperCase() + ".sex");
        }
        if (is == null)
            throw new IOException("SpriteObject 0x" + Integer.toHexString(ident) + " not found!");
        // Check the header: this is a SOB file?
        DataInputStream dis = new DataInputStream(is);
        // Streams that do not begin with this exact header int are rejected before anything is
        // allocated.
        if (dis.readInt() != 0x21524110) throw new IOException("Old SOB format is not supported!");
        int frameIds[] = null;
        spr = new AnimSprite();
        // Any other format short skips all parsing, and the sprite comes back with no frames or
        // sequences.
        if (dis.readShort() == 0x1000) {
            boolean pal = dis.readBoolean();
            // This throws when the palette flag is set, so loading goes on only for non-palettized
            // files.
            spr.rejectPalette(pal);
            // Read the second header flag.
            spr.setFlag(dis.readBoolean());
            if (!pal) {
                // Read the number of frames.
                int gfxCount = dis.readByte() & 0xff;
                // Three ints per frame: image id, cell width and cell height. The images are
                // loaded only after all sequences are parsed.
                frameIds = new int[gfxCount * 3];
                // Allocate array of frames.
                spr.allocFrames(gfxCount);
                for (int i = 0; i < gfxCount; i++) {
                    // Read frame structure: image id, width and height.
                    frameIds[i * 3 + 0] = dis.readByte() & 0xff;
                    frameIds[i * 3 + 1] = dis.readByte() & 0xff;
                    frameIds[i * 3 + 2] = dis.readByte() & 0xff;
                }
            } else {
                // Read the palettized frame spec.
                spr.readExtra(dis);
            }
            // Read the number of sequences.
            int seqCount = dis.readByte() & 0xff;
            // Allocate seqCount sequences.
            spr.allocSequences(seqCount);
            // Read sequence info.
            for (int i = 0; i < seqCount; i++) {
                // Read looped flag.
                spr.looped[i] = dis.readBoolean();
                int stepCount = dis.readByte() & 0xff;
                // Allocate an array of frames.
                spr.allocSequence(i, stepCount);
                // Read frames.
                for (int j = 0; j < stepCount; j++) {
                    // Stored as a signed byte. update() masks it with 0xff to recover 0 to 255.
                    spr.frame[i][j] = dis.readByte();
                    spr.cell[i][j] = (short) (dis.readByte() & 0xff);
                    spr.dx[i][j] = dis.readShort();
                    spr.dy[i][j] = dis.readShort();
                    spr.duration[i][j] = dis.readShort();
                    spr.flipX[i][j] = dis.readBoolean();
                    spr.flipY[i][j] = dis.readBoolean();
                }
            }
            // Requests a collection before the frame images are loaded.
            System.gc();
            // Load the frames (only if the sprite is not palettized).
            if (!pal) {
                for (int i = 0; i < frameIds.length / 3; i++) {
                    img = scr.loadImage(frameIds[i * 3 + 0]);
                    int cellWidth = frameIds[i * 3 + 1];
                    // Columns are derived from the image width. A 128 pixel image with 32 pixel
                    // cells gives 4 columns. A cell width of 0 throws ArithmeticException.
                    spr.setFrame(i, img, cellWidth, img.getWidth() / cellWidth, frameIds[i * 3 + 2]);
                }
            }
            // Update the sprite once.
            if (seqCount > 0) spr.update(0);
        }
        dis.close();
        // Return the constructed sprite.
        return spr;
    }

    /**
     * Allocates seqCount sequences in the sprite.
     *
     * @param seqCount the amount of sequences to allocate
     */
    void allocSequences(int seqCount) {
        // All seven arrays are sized by seqCount. allocSequence fills in each row.
        looped = new boolean[seqCount];
        frame = new byte[seqCount][];
        cell = new short[seqCount][];
        dx = new short[seqCount][];
        dy = new short[seqCount][];
        duration = new short[seqCount][];
        flipX = new boolean[seqCount][];
        flipY = new boolean[seqCount][];
    }

    /**
     * Allocates a certain amount of animation frames in sequence idx.
     *
     * @param idx the sequence to allocate frames for
     * @param len the amount of frames to allocate
     */
    void allocSequence(int idx, int len) {
        // Every array of one sequence has length len. The rest of the class takes the sequence
        // length from cell.
        frame[idx] = new byte[len];
        cell[idx] = new short[len];
        dx[idx] = new short[len];
        dy[idx] = new short[len];
        duration[idx] = new short[len];
        flipX[idx] = new boolean[len];
        flipY[idx] = new boolean[len];
    }

    /**
     * Advances the animation by the elapsed time and applies the current sequence frame.
     *
     * @param elapsed the amount of milliseconds elapsed since the last update
     */
    public synchronized void update(long elapsed) {
        // frame is null until sequences are allocated, for example after an unrecognized format
        // short.
        if (frame == null) return;
        // The compound assignment narrows the long elapsed time to int.
        timeElapsed += elapsed;
        // A large elapsed time can step over several frames. With durations 100 and 100 and 250
        // ms elapsed, it advances two frames and leaves 50. A step of no duration holds its frame.
        while (duration[sequence][frameIdx] > 0 && timeElapsed >= duration[sequence][frameIdx]) {
            // Decrement the total elapsed time, increase the frame counter.
            timeElapsed -= duration[sequence][frameIdx];
            frameIdx++;
            // Check for the last sequence frame.
            if (frameIdx == cell[sequence].length) {
                if (looped[sequence])
                    frameIdx %= cell[sequence].length;
                else
                    // Rewind counter and stop animation.
                    frameIdx--;
            }
        }
        // Set new frame.
        setFrameIndex(frame[sequence][frameIdx] & 0xff);
        // Set new cell.
        setCell(cell[sequence][frameIdx]);
        // Set new origin.
        setOrigin(dx[sequence][frameIdx], dy[sequence][frameIdx]);
        // Set new flip.
        setFlip(flipX[sequence][frameIdx], flipY[sequence][frameIdx]);
    }

    /**
     * Sets the current sequence in the sprite.
     *
     * @param seq the sequence to set
     * @see #update(long)
     */
    public synchronized void setSequence(int seq) {
        // The new sequence starts at its first frame with no carried-over time. update(0) applies
        // it at once.
        sequence = seq;
        timeElapsed = 0;
        frameIdx = 0;
        update(0);
    }

    /**
     * Sets the current sequence frame.
     *
     * @param idx the sequence frame index
     * @see #update(long)
     */
    public void setSequenceFrame(int idx) {
        // Restarts timing at the given frame. update(0) applies its image, cell and origin
        // immediately.
        frameIdx = idx;
        timeElapsed = 0;
        update(0);
    }

    /**
     * Returns the entire length of the current sequence.
     *
     * @return the amount of frames in the current sequence
     * @see #setSequence(int)
     */
    public int getFrameCount() {
        return cell[sequence].length;
    }

    /**
     * Returns whether the current sprite sequence has finished.
     *
     * @return true if the sequence is finished, false if still playing
     */
    public boolean isFinished() {
        // Only a non-looped sequence resting on its last frame counts as finished. A looped
        // sequence never finishes.
        return !looped[sequence] && frameIdx == cell[sequence].length - 1;
    }
}

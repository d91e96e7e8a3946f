import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet: modules (plain rectangles, as the art is missing), frames that place a module
 * and carry the hit, attack and range boxes, and animations that list frames with their
 * durations. Boxes are {l, t, r, b} relative to the actor origin and mirror with flag bit 1.
 *
 * The text form, a record a line ('#' starts a comment):
 * p rgb...        the palette colours, in hex
 * m w h c         a module of w by h pixels in palette colour c
 * f m dx dy hl ht hr hb al at ar ab rl rt rr rb
 *                 a frame: module m at (dx, dy), then the hit, attack and range boxes
 * a f d f d ...   an animation: frames with their durations in ticks (0 holds)
 */
public final class SpriteSheet {

    public int[][] animations;
    public int palette;
    private int[] colours;
    private int[][] modules;
    private int[][] frames;

    /**
     * Two passes: the first counts each record kind so the arrays get their exact sizes, and the
     * second fills them in file order. Records with any other letter are parsed but then dropped.
     */
    public SpriteSheet(String text) {
        String[] lines = Game.splitLines(text);
        int[][] rows = new int[lines.length][];
        char[] kinds = new char[lines.length];
        int n = 0;
        int moduleCount = 0;
        int frameCount = 0;
        int animCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            kinds[n] = line.charAt(0);
            // The letter is cut off before parsing. Only palette records are read as hex, so "p
            // ff0000" is one colour while "m 10 20 1" is three decimal numbers.
            rows[n] = Game.parseNumbers(line.substring(1), kinds[n] == 'p' ? 16 : 10);
            if (kinds[n] == 'm') {
                ++moduleCount;
            } else if (kinds[n] == 'f') {
                ++frameCount;
            } else if (kinds[n] == 'a') {
                ++animCount;
            }
            ++n;
        }

        this.modules = new int[moduleCount][];
        this.frames = new int[frameCount][];
        this.animations = new int[animCount][];
        int m = 0;
        int f = 0;
        int a = 0;
        for (int i = 0; i < n; ++i) {
            switch (kinds[i]) {
                case 'p':
                    // A later palette line replaces an earlier one rather than adding to it.
                    this.colours = rows[i];
                    break;
                case 'm':
                    this.modules[m++] = rows[i];
                    break;
                case 'f':
                    this.frames[f++] = rows[i];
                    break;
                case 'a':
                    this.animations[a++] = rows[i];
                    break;
                default:
                    break;
            }
        }
    }

    public int frameCount(int anim) {
        // An animation row holds frame and duration pairs, so "a 3 4 5 0" has two frames. A
        // trailing odd number is never counted.
        return this.animations[anim].length / 2;
    }

    public int frameDuration(int anim, int frame) {
        return this.animations[anim][frame * 2 + 1];
    }

    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int camX, int camY) {
        this.drawFrameAt(g, this.animations[anim][frame * 2], x - camX, y - camY, flags);
    }

    /** Draws the animation's first frame at screen position (x, y). */
    public void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        this.drawFrameAt(g, this.animations[anim][0], x, y, flags);
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags, int camX, int camY) {
        int[] mod = this.modules[module];
        // palette shifts every module's colour index and wraps it. For example, colour 2 with
        // palette 3 and four colours draws colour 1.
        g.setColor(this.colours[(mod[2] + this.palette) % this.colours.length]);
        g.fillRect(x - camX, y - camY, mod[0], mod[1]);
    }

    private void drawFrameAt(Graphics g, int frame, int x, int y, int flags) {
        int[] fr = this.frames[frame];
        int w = this.modules[fr[0]][0];
        // Mirrored, the module is placed so that its right edge lies dx left of the origin. With x
        // 100, dx 5 and w 20 it spans 75 to 95, against 105 to 125 unmirrored. The camera is
        // passed as 0 because x is already on screen.
        this.drawModule(g, fr[0], (flags & 1) != 0 ? x - fr[1] - w : x + fr[1], y + fr[2], flags, 0, 0);
    }

    public void getFrameBox(int[] box, int anim, int frame, int kind, int flags, int x, int y) {
        this.getBox(box, this.animations[anim][frame * 2], kind, flags, x, y);
    }

    /** The hit box of the animation's first frame. */
    public void getAnimationBox(int[] box, int anim, int flags) {
        this.getBox(box, this.animations[anim][0], 0, flags, 0, 0);
    }

    /** kind 0 is the hit box, 1 the attack box and -1 the range box of the frame. */
    public void getBox(int[] box, int frame, int kind, int flags, int x, int y) {
        int[] fr = this.frames[frame];
        // A frame record is m, dx, dy, then four values per box, so the boxes start at 3, 7 and
        // 11. Any kind other than 0 or 1 reads the range box.
        int at = kind == 0 ? 3 : kind == 1 ? 7 : 11;
        // Mirroring negates l and r and swaps them, so box[0] stays the left edge. For example, l
        // -4 and r 10 at x 50 give 40 to 54 mirrored.
        if ((flags & 1) != 0) {
            box[0] = x - fr[at + 2];
            box[2] = x - fr[at];
        } else {
            box[0] = x + fr[at];
            box[2] = x + fr[at + 2];
        }
        box[1] = y + fr[at + 1];
        box[3] = y + fr[at + 3];
    }
}

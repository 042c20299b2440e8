/*
 * Decodes one kind's animation from a stream and serves it to actors. The constructor reads image
 * ids, frames and actions in a fixed order. advance steps an action one tick at a time through a
 * small int array that the actor keeps. draw paints a frame, and the coord methods give its boxes,
 * mirrored when flipped.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One kind's animation, read from /anim/KIND.bin. Each frame names one of the kind's images with
 * its draw offset, attack box and body box. Each action is a list of steps (frame, ticks) plus a
 * 5-byte motion row.
 */
public final class AnimTemplate {
    /**
     * 1 never drawn, 2 solid, 4 hostile, 8 can be hit.
     */
    public int flags;
    /**
     * Ids into Game.images, read as signed shorts; a frame's first value indexes this list.
     */
    public int[] imageIds;
    /**
     * Per frame: image index, x offset, y offset, attack box (4), body box (4).
     */
    private short[][] frames;
    /**
     * Per action: frame and tick count of each step, in pairs.
     */
    private byte[][] actions;
    /**
     * Five bytes per action; action i starts at i * 5.
     */
    public byte[] motion;

    /**
     * Reads in file order: flags, image ids, frames, then each action's steps followed by its
     * motion row. Each count is one unsigned byte, so there are at most 255 of each.
     */
    public AnimTemplate(DataInputStream in) throws Exception {
        flags = in.readUnsignedByte();
        imageIds = new int[in.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = in.readShort();
        }
        frames = new short[in.readUnsignedByte()][11];
        for (int i = 0; i < frames.length; i++) {
            frames[i][0] = (short) in.readUnsignedByte();
            for (int k = 1; k < 11; k++) {
                frames[i][k] = in.readShort();
            }
        }
        actions = new byte[in.readUnsignedByte()][];
        motion = new byte[actions.length * 5];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new byte[in.readUnsignedByte() * 2];
            in.readFully(actions[i]);
            in.readFully(motion, i * 5, 5);
        }
    }

    /**
     * subFrame is a step number, not a frame; the step's frame index sits at its even byte.
     */
    public int frameIndex(int action, int subFrame) {
        return actions[action][subFrame * 2];
    }

    /**
     * Moves animState on by one tick. A step holds for its tick count, then the next step starts.
     * After the last step the action loops or holds its last step. Returns true when the action
     * has played through.
     */
    public boolean advance(int[] animState, boolean loop) {
        // animState holds [0] the frame shown, [1] the action, [2] the step and [3] the ticks
        // spent in that step.
        byte[] steps = actions[animState[1]];
        boolean done = false;
        // With tick counts {2, 1}, the second call moves to step 1 and the third finds no further
        // step and returns done.
        if (++animState[3] >= steps[animState[2] * 2 + 1]) {
            animState[3] = 0;
            if ((animState[2] + 1) * 2 < steps.length) {
                animState[2]++;
            } else {
                done = true;
                // Without loop the last step stays, and done comes back true each time its ticks
                // run out again.
                if (loop) {
                    animState[2] = 0;
                }
            }
        }
        animState[0] = steps[animState[2] * 2];
        return done;
    }

    /**
     * Paints the frame's image with its top-left at the frame's offset from x, y, mirrored
     * around x when flipped. The actor's own image ids are used, since the damage number swaps
     * its sheets.
     */
    public void draw(Graphics graphics, Actor actor, int x, int y, int frame, boolean flipped, boolean altMode) {
        short[] data = frames[frame];
        int id = actor.imageIds != null ? actor.imageIds[data[0]] : imageIds[data[0]];
        Image image = Game.images[id];
        int width = image.getWidth();
        // An offset of 5 and a width of 20 at x 100 span 105-125 unflipped and 75-95 flipped, the
        // mirror image around x.
        int left = flipped ? x - data[1] - width : x + data[1];
        graphics.drawRegion(image, 0, 0, width, image.getHeight(), flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                left, y + data[2], Graphics.TOP | Graphics.LEFT);
    }

    public int attackCoord(int frame, int index, boolean flipped) {
        return coord(frame, 3, index, flipped);
    }

    public int bodyCoord(int frame, int index, boolean flipped) {
        return coord(frame, 7, index, flipped);
    }

    /**
     * Box edge 0-3 (left, top, right, bottom). Flipped boxes swap and negate left and right.
     */
    private int coord(int frame, int base, int index, boolean flipped) {
        short[] data = frames[frame];
        // Edges are relative to the actor, so left -4, right 10 becomes left -10, right 4; top and
        // bottom stay as they are.
        if (flipped && index % 2 == 0) {
            return -data[base + 2 - index];
        }
        return data[base + index];
    }
}

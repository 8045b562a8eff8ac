package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps one Animation from a SpriteSet and plays queued frame ranges in turn; frameSet stays null
 * until setFrameSet or loadFrameSet runs.
 */
public class SkillSprite extends MapObject {

    public boolean frozen = false;

    public String resName = "";        // 动画资源名

    private SpriteSet frameSet = null;                // 动画SpriteSet

    public int currentAnimation = -1;                    // 当前动画

    public Animation player = null;                    // 动画播放器

    public int loopStart = 0, loopEnd = 0;

    public int targetFrame = -1;

    public boolean looping = false;

    public Vector queue = new Vector();           // 动画队列

    private boolean pending = false;

    public SkillSprite(byte type) {
        super((byte) 2);
    }

    public SkillSprite(SpriteSet res) {
        super((byte) 6);
        setFrameSet(res);
    }

    public SkillSprite(String resName) {
        super((byte) 6);
        this.resName = resName;
    }

    public final void setAnimation(int animation) {
        changeAnimation(animation, 0, -1, false, false);
    }

    public final void playAnim(int animation, boolean loop) {
        changeAnimation(animation, 0, -1, false, true);
    }

    public final void play(int animation, int loopCount) {
        changeAnimation(animation, 0, loopCount, false, false);
    }

    public final void playOnce(int animation, int loops, boolean loop) {
        changeAnimation(animation, 0, 0, false, true);
    }

    public final void playWith(int animation, int frameIndex, int loopCount, boolean flipped) {
        changeAnimation(animation, frameIndex, loopCount, flipped, false);
    }

    public final void changeAnimation(int animation, int frameIndex, int loopCount, boolean flipped, boolean reset) {
        // Only rebuilds the player when the animation, the flip or a forced reset changes, so
        // repeated calls each tick keep the running animation's position.
        if (frameSet != null && (player == null || (currentAnimation != animation || player.isFlipped() != flipped || reset))) {
            currentAnimation = animation;

            // The flip flag is passed through, so the SpriteSet may hand back a different
            // Animation for the mirrored case.
            player = frameSet.getAnimation(animation, flipped);
            // getAnimation may return null for a missing index; player then stays null and draw
            // and advance become no-ops.
            if (player != null) {
                player.setFlipped(flipped);
                player.setFrameIndex(frameIndex);
                player.setLoopCount(loopCount);
            }
        }
    }

    public final void advance() {
        if (player != null) {
            player.update();

            // A queued animation starts only once the current animation reports finished, and in the
            // order enqueue added it; it restarts even when it is the animation that just finished.
            if (isIdle() && queue.size() > 0) {
                int[] queued = (int[]) queue.elementAt(0);
                queue.removeElementAt(0);

                changeAnimation(queued[0], 0, queued[1], false, true);
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (player != null) {
            player.paint(g, x, y);
        }
    }

    public final void loadFrameSet() {

        // These four names take their frames from the party portraits held by GameScreen instead
        // of loading a file.
        if ("r0_0".equals(resName)) {
            frameSet = GameScreen.instance.getUnitPortrait(0);
        } else if ("r0_1".equals(resName)) {
            frameSet = GameScreen.instance.getUnitPortrait(1);
        } else if ("r0_2".equals(resName)) {
            frameSet = GameScreen.instance.getUnitPortrait(2);
        } else if ("r0_3".equals(resName)) {
            frameSet = GameScreen.instance.getUnitPortrait(3);
        } else {
            frameSet = SpriteSet.load(resName);
        }
    }

    /**
     * With no player this counts as idle, so advance never starts queued animations until some
     * animation exists.
     */
    public final boolean isIdle() {
        if (player != null && !player.isFinished()) {
            return false;
        }
        return true;
    }

    public final void setWalking(boolean walking) {
        if (frozen) {
            return;
        }
        int animation = 0;
        if (walking) {
            animation = 1;
        }
        // The flip comes from the inherited flipped flag set by setFacing, not from the argument;
        // the argument only picks animation 1 (walking) or animation 0 (standing).
        if (player == null || (currentAnimation != animation || flipped != player.isFlipped())) {
            changeAnimation(animation, 0, -1, flipped, false);
        }
    }

    public final void clear() {
        frameSet = null;
        player = null;
    }

    public final void enqueue(int animation, int loopCount) {
        queue.addElement(new int[]{animation, loopCount});
    }

    public final boolean isOnKeyFrame() {
        if (player != null && player.isKeyFrame()) {
            return true;
        }
        return false;
    }

    public final int getFrameIndex() {
        if (player == null) {
            return -1;
        }
        return player.getFrameIndex();
    }

    public final void setFrameSet(SpriteSet frameSet) {
        this.frameSet = frameSet;
        // Keeps resName in step with the set so the name checks in setFacing and loadFrameSet
        // still match.
        resName = frameSet == null ? "" : frameSet.getName();
    }

    public final SpriteSet getFrameSet() {
        return frameSet;
    }

    public final boolean hasAnimation(int animation) {
        if (frameSet == null || frameSet.getAnimation(animation, false) == null) {
            return false;
        }
        return true;
    }

    /**
     * Values outside 0 to 3 are ignored without changing anything; 2 and 3 store facing but leave
     * flipped as it was.
     */
    public final void setFacing(int facing) {
        if (facing < 0 || facing > 3) {
            return;
        }
        switch (facing) {
            case 0:
                flipped = true;
                break;
            case 1:
                flipped = false;
                break;
        }

        // r61 ~ r80 的资源朝向相反
        for (int i = 61; i < 81; i++) {
            if (("r" + i).equals(resName)) {
                switch (facing) {
                    case 0:
                        flipped = false;
                        break;
                    case 1:
                        flipped = true;
                        break;
                }
                break;
            }
        }

        this.facing = facing;
    }
}

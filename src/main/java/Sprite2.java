/*
 * Game object whose behaviour is chosen by a numeric kind code read from a short[] record. load
 * reads the kind and position, picks an image from GameData.resources and sets an initial
 * animation state. Each tick, update moves the object toward its target or by velocity and
 * acceleration, advances the animation, and runs kind-specific logic such as patrolling,
 * oscillating or timing child sprites. paint draws according to kind: a digit string, a tiled
 * strip, a filled rectangle, a menu box, scrolling text, a grid of children, or a plain frame.
 * finish and countDown end an object, and update later clears active once its animation has gone
 * idle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite2 extends FramePainter {
    /**
     * Record code from data[0]; it selects the image in load, the drawing path in paint, the
     * per-tick logic in update and the animation numbers in finish, applyAnimation and
     * setAnimationFrame.
     */
    public int kind = 0;
    /**
     * Taken from the static nextSerial, which increases on every load call, so reloading an object
     * gives it a new number; the default constructor leaves it at 0.
     */
    public int serial;
    /**
     * Passed to Sprite.setFrame by the default paint path; load resets it to -1, and kind 146
     * children get a random value each time their animation starts.
     */
    public int variant;
    public int slot;
    public Sprite image;
    public Sprite2[] children;
    public Vector items;
    public int tick;
    public int delay;
    public boolean loop;
    public int state;
    public int frameIndex;
    /**
     * Second argument of the last setState call; checkIdle(true) also counts -1 here as idle.
     */
    private int stateArg;
    /**
     * Bit 64 hides the object in paint, and bit 16 stops animation and kind logic in update while
     * movement still runs; the whole value is passed to the image's draw and bounds calls.
     */
    private int flags;
    private int color;
    private int width;
    private int height;
    /**
     * moveTowardTarget steps posX/posY toward these; setPosition makes them equal to the position,
     * which stops that motion.
     */
    public int targetX;
    public int targetY;
    /**
     * Distance between turning points for the oscillating kinds 140 (speedX) and 141 (speedY).
     */
    public int speedX;
    public int speedY;
    public int offsetX;
    public int offsetY;
    private static int nextSerial = 0;
    public int regionX;
    public int regionY;
    public int animType;
    public int param;
    public StringBuffer text;
    public int[] charMap;
    public int alignment;
    public String[] labels;
    public int labelIndex;
    public String suffix;
    /**
     * Step size that update passes to moveTowardTarget; load sets it only for kind 128, and finish
     * sets it back to 0.
     */
    public int timer;
    /**
     * Per-update velocity, used only while the object is at its target; accelX/accelY are added to
     * it after each step.
     */
    public int moveX;
    public int moveY;
    public int accelX;
    public int accelY;
    public boolean active;
    /**
     * Set by finish; update then waits until the animation is idle before clearing both this and
     * active.
     */
    public boolean finished;
    public int repeatCount;
    /**
     * One countdown per child, created only for kind 146: a positive value means the child is
     * waiting, otherwise its animation is playing.
     */
    private long[] timers;

    public Sprite2() {
        items = null;
        tick = 0;
        delay = 10;
        loop = false;
        state = -1;
        frameIndex = -1;
        variant = -1;
        slot = 0;
        regionX = 0;
        regionY = 0;
        animType = 0;
        param = 0;
        text = new StringBuffer(50);
        alignment = 0;
        suffix = "";
        moveX = 0;
        moveY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        finished = false;
        repeatCount = 0;
    }

    public Sprite2(short[] data) {
        items = null;
        tick = 0;
        delay = 10;
        loop = false;
        state = -1;
        frameIndex = -1;
        variant = -1;
        slot = 0;
        regionX = 0;
        regionY = 0;
        animType = 0;
        param = 0;
        text = new StringBuffer(50);
        alignment = 0;
        suffix = "";
        moveX = 0;
        moveY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        finished = false;
        repeatCount = 0;
        this.load(data);
    }

    /**
     * Resets motion, animation and child state, then fills kind-specific fields from data[3]
     * onward. It can be called again on an existing object to reuse it.
     */
    public void load(short[] data) {
        kind = data[0];
        this.serial = nextSerial++;
        posX = data[1];
        posY = data[2];
        this.targetX = this.posX;
        this.targetY = this.posY;
        flags = 0;
        image = null;
        state = -1;
        stateArg = -1;
        frameIndex = -1;
        variant = -1;
        moveX = 0;
        moveY = 0;
        accelX = 0;
        accelY = 0;
        active = true;
        finished = false;
        repeatCount = 0;
        speedX = 0;
        speedY = 0;
        offsetX = 0;
        offsetY = 0;
        children = null;
        this.tick = 0;
        this.delay = 10;
        // Most cases only choose a resource slot and an initial state; some read a slot without
        // calling loadSet first.
        switch(kind) {
            case 1:
                GameData.loadSet(1);
                this.image = GameData.resources[1];
                break;
            case 7:
                GameData.loadSet(0);
                this.image = GameData.resources[0];
                break;
            case 10:
                GameData.loadSet(2);
                this.image = GameData.resources[2];
                break;
            case 15:
                // regionY selects the text through TextManager.getText, and regionX is passed
                // along with the position; the text is handed to TextManager here, and paint only
                // scrolls it.
                regionX = data[3];
                regionY = data[4];
                TextManager.drawTextAt(TextManager.getText(regionY), regionX, this.posX, this.posY);
                break;
            case 50:
                this.param = data[3];
                break;
            case 51:
                // setFrame runs here, before the setImage call after the switch.
                this.image = GameData.resources[7];
                this.setFrame(0);
                this.alignment = data[3];
                break;
            case 52:
                GameData.loadSet(9);
                this.image = GameData.resources[9];
                this.alignment = data[3];
                break;
            // This kind reads its position from data[2] and data[3] instead of data[1] and
            // data[2], then its size from data[4] and data[5].
            case 100:
                this.posX = data[2];
                this.posY = data[3];
                this.width = data[4];
                this.height = data[5];
                this.color = 0;
                break;
            case 101:
                break;
            case 102:
                this.image = GameData.resources[3];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 0;
                this.repeatCount = 1;
                break;
            case 104:
                GameData.loadSet(4);
                this.image = GameData.resources[4];
                this.state = 1;
                this.stateArg = -1;
                break;
            case 126:
                this.image = GameData.resources[11];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 1;
                break;
            case 127:
                this.image = GameData.resources[11];
                this.state = 4;
                this.stateArg = -1;
                this.animType = 2;
                break;
            case 128:
                this.image = GameData.resources[5];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 0;
                this.targetX = 0;
                this.repeatCount = 1;
                // Kind 128 starts with targetX 0, so with a nonzero step it first walks left.
                this.timer = GameTuning.moveStep;
                break;
            case 129:
                this.image = GameData.resources[10];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 1;
                this.repeatCount = 1;
                break;
            case 140:
                this.image = GameData.resources[11];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 1;
                break;
            case 141:
                this.image = GameData.resources[11];
                this.state = 0;
                this.stateArg = -1;
                this.animType = 1;
                break;
            case 142:
                GameData.loadSet(4);
                this.image = GameData.resources[4];
                this.state = 0;
                this.stateArg = -1;
                break;
            case 143:
                this.image = GameData.resources[11];
                this.state = 2;
                this.stateArg = -1;
                this.animType = 1;
                break;
            case 144:
                this.image = GameData.resources[11];
                this.state = 8;
                this.stateArg = -1;
                this.animType = 2;
                break;
            case 145:
                GameData.loadSet(13);
                this.image = GameData.resources[13];
                break;
            case 146:
                GameData.loadSet(14);
                this.image = GameData.resources[14];
                // Children are created only for kind 146, and updateTimers and paintChildren rely
                // on the arrays made here.
                this.spawnChildren();
                break;
            case 147:
                this.image = GameData.resources[11];
                this.state = 10;
                this.stateArg = -1;
                this.animType = 1;
                break;
            case 148:
                this.image = GameData.resources[11];
                this.state = 6;
                this.stateArg = -1;
                this.animType = 1;
                this.repeatCount = 1;
                break;
            case 999:
                this.animType = 0;
                break;
            default:
                GameData.loadSet(4);
                this.image = GameData.resources[4];
                this.state = 0;
                // Unknown kinds fall back to the image in slot 4, with stateArg 1 instead of -1.
                this.stateArg = 1;
        }

        // Objects without an image (kinds 15, 50, 100, 101, 999) never reach the superclass's
        // setImage or setState here.
        if (this.image != null) {
            this.setImage(this.image);
            this.setState(this.state, this.stateArg);
        }

    }

    /**
     * With an active animation, the no-argument drawFrame runs while posX/posY are temporarily
     * replaced by x and y and then restored. Otherwise a static frameIndex is drawn directly; if
     * neither applies, nothing is drawn.
     */
    public void paintAt(Graphics g, int x, int y) {
        int savedX;
        int savedY;
        if (this.getSprite() != null && this.getAnimIndex() >= 0) {
            savedX = this.posX;
            savedY = this.posY;
            this.posX = x;
            this.posY = y;
            this.drawFrame();
            this.posX = savedX;
            this.posY = savedY;
        } else if (this.frameIndex >= 0) {
            this.image.drawFrame(g, this.frameIndex, x, y, this.flags);
        }

    }

    public void paint(Graphics g, int viewX, int viewY) {
        // Bit 64 hides the object completely, including its children.
        if (this.hasFlag(64)) {
            return;
        }
        int drawX = this.posX + this.offsetX;
        int drawY = this.posY + this.offsetY;
        switch(this.kind) {
            default:
                // Every kind except the early return above clips to the 128 by 128 area before
                // drawing.
                g.setClip(0, 0, 128, 128);
                switch(this.kind) {
                    case 15:
                        TextManager.selectFont(0);
                        if (TextManager.updateScroll()) {
                            TextManager.drawImagePanel(g, null, 0);
                        }
                        break;
                    case 51:
                        // digit string drawn with one frame per character
                        int charOffset = 0;
                        int totalWidth = 0;
                        int maxHeight = 0;
                        // First pass only measures: it sums the frame widths and keeps the tallest
                        // frame height so that alignment can be applied before anything is drawn.
                        for(int i = 0; i < this.text.length(); ++i) {
                            try {
                                int frame = this.mapChar(this.text.charAt(i));
                                if (frame >= 0) {
                                    this.setFrame(frame);
                                    totalWidth += this.getSprite().getWidth(frame);
                                    int frameHeight = this.getSprite().getHeight(frame);
                                    if (frameHeight > maxHeight) {
                                        maxHeight = frameHeight;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Vertical alignment: bit 32 puts the bottom at posY and wins over bit 2,
                        // which centres. For example, with a 10-pixel maxHeight, bit 2 moves drawY
                        // up by 5.
                        if ((this.alignment & 32) != 0) {
                            drawY -= maxHeight;
                        } else if ((this.alignment & 2) != 0) {
                            drawY -= maxHeight >> 1;
                        }

                        // Horizontal alignment: bit 8 right-aligns and wins over bit 1, which
                        // centres. For example, three digits of width 6 give totalWidth 18, and
                        // bit 1 shifts drawX left by 9.
                        if ((this.alignment & 8) != 0) {
                            drawX -= totalWidth;
                        } else if ((this.alignment & 1) != 0) {
                            drawX -= totalWidth >> 1;
                        }

                        // Second pass draws each mapped character at a running x offset;
                        // characters that map to -1 are skipped and take no space.
                        for(int i = 0; i < this.text.length(); ++i) {
                            try {
                                int frame = this.mapChar(this.text.charAt(i));
                                if (frame >= 0) {
                                    this.setFrame(frame);
                                    this.paintAt(g, drawX + charOffset, drawY);
                                    charOffset += this.getSprite().getWidth(frame);
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 52:
                        // labelIndex is bounds-checked against labels, and nothing is drawn while
                        // labels is null.
                        if (this.labels != null && this.labelIndex < this.labels.length) {
                            TextManager.drawMenuBox(g, this.labels[this.labelIndex], this.suffix, this.posX, this.posY, 102, 64, 10);
                        }
                        break;
                    case 100:
                        TextManager.setClipRect(g, drawX - viewX, drawY - viewY, this.width, this.height);
                        g.setColor(this.color);
                        g.fillRect(drawX - viewX, drawY - viewY, this.width, this.height);
                        return;
                    case 145:
                        // tiles the first three frames across the screen width
                        int tileWidth = this.image.getWidth(0);
                        int endX = drawX - viewX + 128;
                        int tileX = drawX - viewX;

                        for(int tile = 0; tileX < endX; tileX += tileWidth) {
                            this.image.drawFrame(g, tile % 3, tileX, drawY - viewY, 0);
                            ++tile;
                        }
                        break;
                    case 146:
                        this.paintChildren(g);
                        break;
                    default:
                        Sprite sprite = this.getSprite();
                        if (sprite == null) {
                            return;
                        }

                        // variant picks the frame on the Sprite before paintAt draws at the
                        // view-relative position.
                        sprite.setFrame(this.variant);
                        this.paintAt(g, drawX - viewX, drawY - viewY);
                }

                return;
        }
    }

    public void update() {
        // Idleness is sampled before this tick's frame advance, so a finished object is
        // deactivated one update after its animation completes.
        boolean idle = this.isIdle();
        if (this.finished && idle) {
            this.active = false;
            this.finished = false;
        }

        int oldX = this.posX;
        int oldY = this.posY;
        // Targeted movement takes priority; velocity and acceleration apply only at the target,
        // and setPosition moves the target along so atTarget stays true.
        if (!this.atTarget()) {
            this.moveTowardTarget(this.timer);
        } else if (this.moveX != 0 || this.moveY != 0 || this.accelX != 0 || this.accelY != 0) {
            this.setPosition(this.posX + this.moveX, this.posY + this.moveY);
            this.moveX += this.accelX;
            this.moveY += this.accelY;
        }

        if ((this.flags & 16) == 0) {
            if (this.image == null) {
                return;
            }

            this.refresh();
            switch(this.kind) {
                case 126:
                case 127:
                case 144:
                    if (idle) {
                        this.applyAnimation();
                    }
                    break;
                case 128:
                    // Patrol between 0 and the right edge. On arrival after moving right, it heads
                    // back to 0 with animation 0; otherwise it uses animation 1 and targets 128
                    // minus boundsA[2] plus boundsA[0].
                    if (!this.finished && this.atTarget()) {
                        if (oldX < this.posX) {
                            this.targetX = 0;
                            this.setAnimation(0);
                        } else {
                            this.setAnimation(1);
                            this.getBounds(GameData.boundsA);
                            this.targetX = 128 - GameData.boundsA[2] + GameData.boundsA[0];
                        }
                    }
                    break;
                case 140:
                    // On arrival, the next target is speedX back the other way. For example, with
                    // posX 50, speedX 20 and a nonzero timer: an object at rest targets 70, and
                    // after reaching 70 by moving right it targets 50.
                    if (this.atTarget()) {
                        if (oldX < this.posX) {
                            this.targetX -= this.speedX;
                        } else {
                            this.targetX += this.speedX;
                        }
                    }

                    if (idle) {
                        this.applyAnimation();
                    }
                    break;
                case 141:
                    if (this.atTarget()) {
                        if (oldY < this.posY) {
                            this.targetY -= this.speedY;
                        } else {
                            this.targetY += this.speedY;
                        }
                    }

                    if (idle) {
                        this.applyAnimation();
                    }
                    break;
                case 146:
                    // Each tick counts the child timers down by a fixed 70.
                    this.updateTimers(70L);
            }

        }
    }

    public void refresh() {
        if (this.getSprite() != null && this.getAnimIndex() >= 0) {
            this.advanceFrame();
        }

    }

    public boolean isIdle() {
        return this.checkIdle(false);
    }

    public boolean checkIdle(boolean checkState) {
        // A negative animation index or a completed animation counts as idle; with checkState, a
        // stateArg of -1 also counts.
        return this.getAnimIndex() < 0 || this.isAnimDone() || checkState && this.stateArg == -1;
    }

    public void setImage(Sprite sprite) {
        this.image = sprite;
        super.setImage(sprite);
    }

    public void setState(int newState, int arg) {
        this.stateArg = arg;
        super.setState(newState, arg);
    }

    /**
     * Besides storing frameIndex, it passes -1 to setAnimation when a sprite is set. paintAt and
     * getBounds use frameIndex only when getAnimIndex() is negative.
     */
    public void setFrame(int frame) {
        this.frameIndex = frame;
        if (this.getSprite() != null) {
            this.setAnimation(-1);
        }

    }

    public boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    /**
     * Moves each axis by step and clamps to the target so it never overshoots. For example, posY
     * 10, targetY 14 and step 3 give 13, then 16, which is clamped to 14.
     */
    public void moveTowardTarget(int step) {
        if (this.posY < this.targetY) {
            this.posY += step;
            if (this.targetY < this.posY) {
                this.posY = this.targetY;
            }
        } else if (this.posY > this.targetY) {
            this.posY -= step;
            if (this.targetY > this.posY) {
                this.posY = this.targetY;
            }
        }

        if (this.posX < this.targetX) {
            this.posX += step;
            if (this.targetX < this.posX) {
                this.posX = this.targetX;
            }
        } else if (this.posX > this.targetX) {
            this.posX -= step;
            if (this.targetX > this.posX) {
                this.posX = this.targetX;
            }
        }

    }

    public boolean atTarget() {
        return this.posX == this.targetX && this.posY == this.targetY;
    }

    /**
     * The animated bounds take priority over the static frameIndex; if neither is set, out is left
     * untouched.
     */
    public void getBounds(int[] out) {
        if (this.getAnimIndex() >= 0) {
            this.image.getBounds(out, this.getAnimIndex(), this.getFrame(), this.posX, this.posY, this.flags);
        } else if (this.frameIndex >= 0) {
            this.image.getBounds(out, this.frameIndex, this.posX, this.posY, this.flags);
        }

    }

    /**
     * Sets the target to the new position as well, which cancels any targeted movement in
     * progress.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.targetX = this.posX;
        this.targetY = this.posY;
    }

    /**
     * Replaces the text with the decimal form of value, which paint then draws for kind 51.
     */
    public void setText(int value) {
        this.text.delete(0, this.text.length());
        this.text.append(value);
    }

    /**
     * ':' gives 10 and digits give 0 to 9. Any other character falls back to 0; for example, '-'
     * gives -3, which becomes 0.
     */
    private int charToIndex(char ch) {
        if (ch == ':') {
            return 10;
        } else {
            int index = ch - 48;
            if (index < 0 || index > 10) {
                index = 0;
            }

            return index;
        }
    }

    /**
     * Returns -1 when there is no charMap or the index is outside it; paint then skips that
     * character.
     */
    private int mapChar(char ch) {
        int index = this.charToIndex(ch);
        return this.charMap != null && index >= 0 && index < this.charMap.length ? this.charMap[index] : -1;
    }

    public void setCharMap(int[] map) {
        this.charMap = map;
    }

    /**
     * Runs at most once until update clears finished. It switches some kinds to an ending state
     * and zeroes repeatCount.
     */
    public void finish() {
        if (this.finished) {
            return;
        }

        switch(this.kind) {
            case 128:
                // Kind 128 swaps to the slot 4 image and stops its patrol by pinning targetX and
                // setting the step to 0.
                this.setImage(GameData.resources[4]);
                this.setState(2, 1);
                this.targetX = this.posX;
                this.timer = 0;
                break;
            case 129:
                this.setState(1, 1);
                break;
            case 148:
                this.setState(7, 1);
        }

        this.finished = true;
        this.repeatCount = 0;
    }

    /**
     * Kinds loaded with repeatCount 1 finish on the first call, and the default of 0 also finishes
     * on the first call because the count drops to -1.
     */
    public void countDown() {
        --this.repeatCount;
        if (this.repeatCount <= 0) {
            this.finish();
        }

    }

    /**
     * Idle animation for each kind, matching the initial state set in load; kinds not listed get
     * -1.
     */
    public void applyAnimation() {
        int animation = -1;
        switch(this.kind) {
            case 126:
            case 140:
            case 141:
                animation = 0;
                break;
            case 127:
                animation = 4;
                break;
            case 129:
                animation = 0;
                break;
            case 143:
                animation = 2;
                break;
            case 144:
                animation = 8;
                break;
            case 147:
                animation = 10;
                break;
            case 148:
                animation = 6;
        }

        this.setAnimation(animation);
    }

    /**
     * Same mapping as applyAnimation but usually one animation number higher, started through
     * setState with argument 1. Kinds 129, 147 and 148 use the same number in both.
     */
    public void setAnimationFrame() {
        int animation = -1;
        switch(this.kind) {
            case 126:
            case 140:
            case 141:
                animation = 1;
                break;
            case 127:
                animation = 5;
                break;
            case 129:
                animation = 0;
                break;
            case 143:
                animation = 3;
                break;
            case 144:
                animation = 9;
                break;
            case 147:
                animation = 10;
                break;
            case 148:
                animation = 6;
        }

        this.setState(animation, 1);
    }

    private void spawnChildren() {
        Sprite sprite = GameData.resources[14];
        int[] bounds = new int[4];
        sprite.getBounds(bounds, 0, 0, 0, 0);
        // Child count is how many frame-0 bounds, using values 2 and 3, fit across 128 in each
        // direction. For example, 32 and 32 give 4 times 4, which is 16.
        int count = 128 / bounds[2] * (128 / bounds[3]);
        this.children = new Sprite2[count];
        this.timers = new long[count];
        // stride is chosen from count mod 9 and always ends up 1, 2, 4, 5 or 17, all coprime with
        // 9, so any nine consecutive children land in nine different cells. For example, count 12
        // gives remainder 3, stride 3, and since 9 % 3 is not 1, stride becomes 3 + 8 % 3 = 5.
        int remainder = count % 9;
        int stride = 1;
        if (remainder != 0) {
            stride = 9 / remainder;
            if (9 % stride != 1) {
                stride += 8 % stride;
            }
        }

        // children are spread over a 3x3 grid of 42-pixel cells
        int cell = GameBase.randomInt(0, 9);
        // Kind 101 does nothing in load, so each child gets its image from setImage below; load
        // only reads this shared array.
        short[] childData = new short[]{101, 0, 0};

        for(int i = 0; i < count; ++i) {
            Sprite2 child = new Sprite2(childData);
            child.setImage(sprite);
            int cellX = cell % 3 * 42;
            int cellY = cell / 3 * 42;
            child.setPosition(GameBase.randomInt(0, 21) + cellX, GameBase.randomInt(0, 21) + cellY);
            this.children[i] = child;
            // Random start delays stagger when the children first animate.
            this.timers[i] = GameBase.randomInt(0, 1000);
            cell = (cell + stride) % 9;
        }

    }

    private void updateTimers(long elapsed) {
        int count = this.children.length;

        for(int i = 0; i < count; ++i) {
            Sprite2 child = this.children[i];
            // Waiting phase: when the countdown reaches zero or below, the child starts state 0
            // with a random variant.
            if (this.timers[i] > 0L) {
                this.timers[i] -= elapsed;
                if (this.timers[i] <= 0L) {
                    child.setState(0, 1);
                    child.variant = GameBase.randomInt(-1, 3);
                }
            } else if (child.isAnimDone()) {
                this.timers[i] = GameBase.randomInt(0, 1000);
                child.setAnimation(-1);
            } else {
                // Only children that are still animating are updated, so waiting children keep
                // their last frame setting.
                this.children[i].update();
            }
        }

    }

    /**
     * Children are drawn with view 0,0, so their stored positions are treated as screen
     * coordinates.
     */
    private void paintChildren(Graphics g) {
        int count = this.children.length;

        for(int i = 0; i < count; ++i) {
            this.children[i].paint(g, 0, 0);
        }

    }
}

// Stand-in for Minecraft's Input, written from the mod's calls.
package net.minecraft.client.player;

/** The movement keys the player holds, read each client tick. */
public class Input {
    /** leftImpulse */
    public float f_108566_;
    /** forwardImpulse */
    public float f_108567_;
    /** jumping */
    public boolean f_108572_;
    /** shiftKeyDown */
    public boolean f_108573_;

    public volatile boolean up, down, left, right, jump, sneak;

    public void tick() {
        f_108567_ = (up ? 1F : 0F) - (down ? 1F : 0F);
        f_108566_ = (left ? 1F : 0F) - (right ? 1F : 0F);
        f_108572_ = jump;
        f_108573_ = sneak;
    }
}

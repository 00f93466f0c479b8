/*
 * Turns each left or right mouse press in the game world into a ray and sends it to the server as
 * a PhysicsClickPacket. The ray starts at the position from player.m_20299_(1.0F) and follows the
 * normalized player.m_20154_() vector. Releases, other buttons, and presses while mc.f_91080_ is
 * set are ignored, and the event is never cancelled here.
 */
package net.seltera.xbullet.physics.object.physicsobject.client.input;

import com.jme3.math.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.seltera.xbullet.network.NetworkHandler;
import net.seltera.xbullet.physics.object.physicsobject.packet.PhysicsClickPacket;

import org.lwjgl.glfw.GLFW;

public class ClientInputHandler {

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;

        // Without a local player and a level there is no position to cast a ray from, so nothing
        // is sent.
        if (player == null || mc.f_91073_ == null) {
            return;
        }

        // Only presses count, so a click that is pressed and released sends one packet, not two.
        if (event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        boolean isRightClick = event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
        boolean isLeftClick = event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT;

        if (!isRightClick && !isLeftClick) {
            return;
        }

        // While this field is non-null the press is ignored and no packet goes out.
        if (mc.f_91080_ != null) {
            return;
        }

        Vec3 startVec = player.m_20299_(1.0F);
        Vec3 lookVec = player.m_20154_();
        // Coordinates are narrowed from double to float because the packet and the jME math types
        // use floats.
        Vector3f rayDirection = new Vector3f((float)lookVec.f_82479_, (float)lookVec.f_82480_, (float)lookVec.f_82481_);
        // normalize() changes rayDirection in place, so the server always gets a unit-length
        // direction whatever the length of lookVec.
        rayDirection.normalize();

        PhysicsClickPacket packet = new PhysicsClickPacket(
                (float)startVec.f_82479_, (float)startVec.f_82480_, (float)startVec.f_82481_,
                rayDirection.x, rayDirection.y, rayDirection.z,
                isRightClick
        );

        NetworkHandler.CHANNEL.sendToServer(packet);
    }
}

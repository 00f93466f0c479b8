// Stand-in for Forge's InputEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        public MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }

        public int getAction() { return action; }

        /** Fired before the game handles the press. */
        public static class Pre extends MouseButton {
            public Pre(int button, int action) { super(button, action); }
        }

        /** Fired after the game has handled the press. */
        public static class Post extends MouseButton {
            public Post(int button, int action) { super(button, action); }
        }
    }
}

// Stand-in for Minecraft's EntityType, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final String id;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, String id) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.id = id;
    }

    public T create(Level level) { return factory.create(this, level); }

    public EntityDimensions getDimensions() { return dimensions; }

    @Override
    public String toString() { return id; }

    /**
     * Unlike Minecraft's builder, this one drops the mob category, tracking range and update
     * interval it is given; only the factory, size and id reach the EntityType.
     */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) { this.factory = factory; }

        /** of(factory, category) */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory); }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            dimensions = new EntityDimensions(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) { return this; }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) { return this; }

        /** build(id) */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, dimensions, id); }
    }
}

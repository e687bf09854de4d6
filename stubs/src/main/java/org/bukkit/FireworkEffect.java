// Stand-in for Paper's API: a firework explosion.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return this.type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.flicker == this.flicker && e.trail == this.trail && e.type == this.type
                && e.colors.equals(this.colors) && e.fadeColors.equals(this.fadeColors);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.flicker, this.trail, this.colors, this.fadeColors, this.type);
    }

    public static final class Builder {

        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withFlicker() {
            this.flicker = true;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color... colors) {
            // A null colour fails inside List.of with NullPointerException; Bukkit checks each
            // colour itself and throws IllegalArgumentException.
            this.colors.addAll(List.of(colors));
            return this;
        }

        public FireworkEffect build() {
            if (this.colors.isEmpty()) {
                throw new IllegalStateException("Firework effect must have at least one color");
            }
            return new FireworkEffect(this.flicker, this.trail, this.colors, this.fadeColors, this.type);
        }
    }
}

package com.RaltaTro.Megadede.Elementos;

/**
 * Immutable apart from its rating; instances are created through AporteBuilder.
 */
public class Aporte {
    private long id;
    private String text;
    private int count, state, rating;
    private int level = 0;

    public Aporte(AporteBuilder builder) {
        id = builder.id;
        text = builder.text;
        count = builder.count;
        state = builder.state;
        rating = builder.rating;
        level = builder.level;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the stored value so callers can chain on it.
     */
    public int setRating(int rating) {
        this.rating = rating;
        return this.rating;
    }

    public int getLevel() {
        return level;
    }

    public long getId() {
        return id;
    }

    public int getRating() {
        return rating;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses an exact class match, so instances of subclasses never equal an Aporte. Ids decide
        // equality.
        return obj.getClass().equals(Aporte.class) && this.id == ((Aporte) obj).getId();
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return "https://www.megadede.com/aportes/8/" + id;
    }

    /**
     * Fields that are never set keep Java defaults: 0 for numbers and null for text.
     */
    public static class AporteBuilder {
        private long id;
        private String text;
        private int count, state, rating;
        private int level = 0;

        public AporteBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public AporteBuilder setId(long id) {
            this.id = id;
            return this;
        }

        public AporteBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public Aporte build() {
            return new Aporte(this);
        }

        public AporteBuilder setLevel(int level) {
            this.level = level;
            return this;
        }

        public AporteBuilder setRating(int rating) {
            this.rating = rating;
            return this;
        }

        public AporteBuilder setState(int state) {
            this.state = state;
            return this;
        }
    }
}

/*
 * Holds one contribution with its id, text, number, season, seen value and comment count. It is
 * built by filling an AporteBuilder through chained setters and then calling build, which hands
 * the builder to the constructor that copies each field once.
 */
package com.RaltaTro.Megadede.Elementos;

/**
 * Immutable apart from its seen flag; instances are created through AporteBuilder.
 */
public class Aporte {
    private long id;
    private String text;
    private int number, season, seen;
    private int commentCount = 0;

    public Aporte(AporteBuilder builder) {
        id = builder.id;
        text = builder.text;
        number = builder.number;
        season = builder.season;
        seen = builder.seen;
        commentCount = builder.commentCount;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Returns the value just stored rather than the previous one. This is the only setter on the
     * built object.
     */
    public int setSeen(int seen) {
        this.seen = seen;
        return this.seen;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public long getId() {
        return id;
    }

    public int getSeen() {
        return seen;
    }

    public int getSeason() {
        return season;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the id and the exact runtime class, so an instance of a subclass
        // never equals an Aporte.
        return obj.getClass().equals(Aporte.class) && this.id == ((Aporte) obj).getId();
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        // The link is the id appended to a fixed path, so an unset id of 0 still yields a link.
        return "https://www.megadede.com/aportes/8/" + id;
    }

    public static class AporteBuilder {
        private long id;
        private String text;
        private int number, season, seen;
        /**
         * A builder that never calls setCommentCount yields a count of 0; the other ints also
         * default to 0 and text to null.
         */
        private int commentCount = 0;

        public AporteBuilder setNumber(int number) {
            this.number = number;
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

        public AporteBuilder setCommentCount(int commentCount) {
            this.commentCount = commentCount;
            return this;
        }

        public AporteBuilder setSeen(int seen) {
            this.seen = seen;
            return this;
        }

        public AporteBuilder setSeason(int season) {
            this.season = season;
            return this;
        }
    }
}

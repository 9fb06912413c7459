/*
 * Holds one episode: its id, title, season and episode numbers, a status and a comment count.
 * Instances come either from CapituloBuilder, which collects values through chained setters before
 * build copies them in, or from a JSON object that supplies only id, title, season and episode.
 * Two instances are equal when they have the same class and the same id.
 */
package com.RaltaTro.Megadede.Elementos;

import org.json.JSONException;
import org.json.JSONObject;

public class Capitulo {

    private long id;
    private String title;
    private int temporada;
    private int capitulo;
    private int status;
    private int comentarios = 0;

    /**
     * Copies every builder field, so later changes to the builder do not affect this instance.
     */
    public Capitulo(CapituloBuilder builder){
        this.id = builder.id;
        this.title = builder.title;
        this.capitulo = builder.capitulo;
        this.temporada = builder.temporada;
        this.status = builder.status;
        this.comentarios = builder.comentarios;
    }

    /**
     * Reads the keys id, titulo, temporada and capitulo, while status and comentarios stay 0. If a
     * key is missing or has the wrong type, the fields parsed before it keep their values, the
     * rest keep their defaults, and the exception is only printed.
     */
    public Capitulo(JSONObject json) {
        try{
            id = json.getLong("id");
            title = json.getString("titulo");
            temporada = json.getInt("temporada");
            capitulo = json.getInt("capitulo");
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public long getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    /**
     * The id is appended as decimal text, so id 42 gives the fixed path ending in 42.
     */
    public String getUrl() {
        return "https://www.megadede.com/aportes/8/" + id;
    }
    public int getCapitulo() {
        return capitulo;
    }
    public int getTemporada() {
        return temporada;
    }
    public int getStatus() {
        return status;
    }
    public int getComentarios() {
        return comentarios;
    }

    /**
     * Returns the value just stored, so a caller can assign it and use it in one expression.
     */
    public int setStatus(int status) {
        this.status = status;
        return this.status;
    }

    @Override
    public boolean equals(Object aThat){
        return aThat.getClass().equals(this.getClass()) && this.id == ((Capitulo) aThat).getId();
    }

    /******** BUILDER *********/
    public static class CapituloBuilder {
        private long id;
        private String title;
        private int temporada;
        private int capitulo;
        private int status;
        private int comentarios;

        public CapituloBuilder title(String title){
            this.title = title;
            return this;
        }
        public CapituloBuilder temporada(int temporada){
            this.temporada = temporada;
            return this;
        }
        public CapituloBuilder capitulo(int capitulo){
            this.capitulo = capitulo;
            return this;
        }
        public CapituloBuilder id(long id){
            this.id = id;
            return this;
        }
        public CapituloBuilder status(int status){
            this.status = status;
            return this;
        }
        public CapituloBuilder comentarios(int comentarios){
            this.comentarios = comentarios;
            return this;
        }
        public Capitulo build(){
            return new Capitulo(this);
        }
    }

}

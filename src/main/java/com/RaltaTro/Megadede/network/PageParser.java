/*
 * Extracts page data from site HTML by searching for fixed marker strings with indexOf, substring
 * and split, producing detail fields, episodes as Aporte, links as Enlace, comments, and
 * episode-page info. The private helper index returns the text between two markers, or the text
 * "$%& no se encuentra &%$" when a marker is missing, and stores where the closing marker starts
 * in the field end. parseLinks, getComment and parseLinksInfo pass end back into the next index
 * call, so each field is searched for only after the previous one. Many markers include exact
 * whitespace and tab runs, so they match only when the page layout is identical.
 */
package com.RaltaTro.Megadede.network;

import android.text.Html;
import android.util.Log;

import com.RaltaTro.Megadede.Elementos.Aporte;
import com.RaltaTro.Megadede.Elementos.Comment;
import com.RaltaTro.Megadede.Elementos.Enlace;

import java.util.ArrayList;
import java.util.Calendar;

public class PageParser {
    private int end;

    /**
     * Slots in the result: 0 title, 1 token, 2 rating, 3 duration, 4 year and status, 5 plot, 6
     * id, 7 viewing status, 8 external link, 9 big image URL, 10 medium image URL; a slot whose
     * markers are not found stays null.
     */
    public String[] parseDetails(String html){
        String[] datos = new String[11];
        int pos;
        pos = html.indexOf("<meta name=\"_token\" content=\"") + "<meta name=\"_token\" content=\"".length();
        int fin = html.indexOf("\"/>", pos);
        // When the closing marker is missing, fin is -1 and the token slot is left null.
        if(fin > pos){
            datos[1] = html.substring(pos, fin);
        }
        pos = html.indexOf("<h1 class=\"big-title\">") + "<h1 class=\"big-title\">".length();
        fin = html.indexOf("</h1>", pos);
        // The big-title heading decides whether this is a details page; without it the fixed
        // fallback array below is returned.
        if(fin > pos && html.contains("<h1 class=\"big-title\">")) {
            datos[0] = Html.fromHtml(html.substring(pos,fin)).toString();
            pos = html.indexOf("<img src=\"") + "<img src=\"".length();
            fin = html.indexOf("?v=", pos);
            if(fin > pos){
                datos[10] = html.substring(pos,fin);
                // The big image URL comes from the medium one by text replacement, for example a
                // path containing /medium/ becomes /big/.
                datos[9] = datos[10].replace("medium","big");
            }
            //id
            pos = html.indexOf("data-id=\"") + "data-id=\"".length();
            fin = html.indexOf("\"", pos);
            if(fin > pos) {
                datos[6] = html.substring(pos,fin);
            }
            //calificacion
            pos = html.indexOf("<span class=\"value\">", fin) + "<span class=\"value\">".length();
            fin = html.indexOf("</span>", pos);
            if(pos < fin) {
                datos[2] = html.substring(pos,fin);
            }
            //comprobamos que la calificacion sea un numero
            try {
                // A null slot (no value span) also lands in the catch. On success pos moves past
                // the rating, so the year search starts after it.
                Double.parseDouble(datos[2]);
                //si es un numero va todo ok
                pos = fin;
            } catch (NumberFormatException | NullPointerException e) {
                //si no es un numero el string contenido en 2 para de forma segura un 0.0
                datos[2] = "0.0";
            }
            //año y estado
            pos = html.indexOf("<div class=\"mini-content\">\n\t\t\t\t\t\t", pos) + "<div class=\"mini-content\">\n\t\t\t\t\t\t".length();
            fin = html.indexOf("\n", pos);
            if(pos < fin) {
                datos[4] = html.substring(pos,fin);
            } else {
                datos[4] = "Desconocido";
            }
            //cambiamos año y estado
            datos[4] = datos[4].replace("actualidad", Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
            datos[4] = datos[4].replace("finalizada", "");
            datos[4] = datos[4].replace("(", "");
            datos[4] = datos[4].replace(")", "");
            //duracion
            pos = html.indexOf("<div class=\"mini-content\">\n\t\t\t\t\t\t", fin) + "<div class=\"mini-content\">\n\t\t\t\t\t\t".length();
            fin = html.indexOf("\n", pos);
            if(pos < fin) {
                datos[3] = html.substring(pos,fin);
            } else {
                datos[3] = "Desconocido";
            }
            //cambiamos duracion
            datos[3] = datos[3].replace("y ", "");
            datos[3] = datos[3].replace("minutos", "min");
            datos[3] = datos[3].replace("horas", "h");
            datos[3] = datos[3].replace("hora", "h");
            //link de la web
            pos = html.indexOf("<div class=\"external-links-container\">", fin);
            // Only the first link in the external-links block is kept, and "nulo" marks a page
            // without that block.
            if(pos != -1) {
                pos = html.indexOf("<a href=\"", pos) + "<a href=\"".length();
                fin = html.indexOf("\" target=\"_blank\">", pos);
                datos[8] = html.substring(pos,fin);
            } else {
                datos[8] = "nulo";
            }
            //argumento
            pos = html.indexOf("<div class=\"plot expandable\">\n                            \t\t\t\t\t\t\t",fin) + "<div class=\"plot expandable\">\n                            \t\t\t\t\t\t\t".length();
            fin = html.indexOf("<div class=\"view-more\"",pos);
            if(pos < fin) {
                // Html.fromHtml turns the plot markup and entities into plain text.
                datos[5] = Html.fromHtml(html.substring(pos,fin)).toString();
            }
            //estado de vision
            pos = html.indexOf("data-value=\"", fin) + "data-value=\"".length();
            fin = html.indexOf("\"", pos);
            if(pos < fin) {
                datos[7] = html.substring(pos,fin);
            }

        } else {
            datos = new String[]{"Error", "error", "0", "0", "0", "error", "0", "0", "", "", "", ""};
        }
        return datos;
    }

    /**
     * Returns episodes from all seasons in page order, each tagged with a season number k. An
     * empty list is returned when the season-links list is missing.
     */
    public ArrayList<Aporte> parseSeasons(String html){
        int nameStart = 0;
        int pos, fin;
        int pos2;
        //nombres de las temporadas
        String inicio = "<ul class=\"nav nav-pills nav-stacked season-links\">";
        String cierre = "</ul>";
        int e = html.indexOf(inicio);
        int f = html.indexOf(cierre,e);
        ArrayList<String> contenedor;
        if (e != -1 && f != -1) {
            String seasons = html.substring(e,f);
            contenedor = new ArrayList<>(30);
            for(String season : seasons.split("<li>")){
                if(season.contains("data-season=\"")){
                    nameStart = season.indexOf("\">");
                    contenedor.add(season.substring(nameStart + "\">".length(), season.indexOf("<span",nameStart)));
                }
            }
            // When season names exist and the first is not Extras, Extras is put at the front of
            // the name list.
            if(contenedor.size() > 0) {
                //si el campo 0 no es Extras se añade al principio
                if(!contenedor.get(0).contains("Extras")){
                    contenedor.add(0,"Extras");
                }
            }
        } else {
            return new ArrayList<>(0);
        }
        //mi buffer tiene un array Cap de capitulos
        ArrayList<Aporte> Cap = new ArrayList<>();
        //se crea en un array el html del contenedor original que tiene un <li> por cada temporada donde están todos los capítulos
        String div = "<li class=\"season-header\" >";
        // The page is cut at each season header, so the first piece is the text before any season.
        String lico[] = html.split(div);
        int k = -1;
        //el primer trozo es lo anterior a la primera temporada y se salta
        boolean primero = true;
        for(String episode : lico){
            if (primero){
                primero = false;
            } else {
                k++;
                // k counts seasons from -1. If the first block is Extras it becomes season 0;
                // otherwise k jumps to 1. For example, a page whose first header is Temporada 1
                // tags its episodes with season 1.
                if (k == 0){
                    //si la primera temporada no es Extras, empieza en la temporada 1
                    if (!episode.substring(0,50).contains("Extras")){
                        k++;
                    }
                }
                boolean root = true;
                div = "<li><a href=\"#\" data-id=\"";
                //lico[i] tiene todos los capitulos de cada [i] temporada
                String licoal[] = episode.split(div);
                boolean ever = false;
                for (String episodio : licoal) {
                    if (root){
                        root = false;
                    } else {
                        Aporte.AporteBuilder capituloBuilder = new Aporte.AporteBuilder();
                        //ID
                        pos2 = 0;
                        // Each episode piece starts right after data-id=", so the id runs up to
                        // the next quote; a piece that starts with a quote or has none is skipped.
                        fin = episodio.indexOf("\"",pos2);
                        if (fin > 0) {
                            capituloBuilder.setId(Long.parseLong(episodio.substring(pos2,fin)));
                            //Capitulo
                            pos = episodio.indexOf("<span class=\"num\">",fin) + "<span class=\"num\">".length();
                            fin = episodio.indexOf("</span>",pos);
                            if(pos < fin) {
                                capituloBuilder.setNumber(Integer.parseInt(episodio.substring(pos,fin)));
                            }
                            //temporada
                            capituloBuilder.setSeason(k);
                            // Titulo
                            pos = episodio.indexOf(">\n\n\t\t\t\t\t\t\t\t\t\t\t\t\t ",fin) + ">\n\n\t\t\t\t\t\t\t\t\t\t\t\t\t ".length();
                            fin = episodio.indexOf(" \n\t\t\t\t\t\t\t\t\t\t\t</div>",pos);
                            if(pos < fin) {
                                capituloBuilder.setText(episodio.substring(pos,fin));
                            }
                            //Estado de visto
                            pos = episodio.indexOf("model") + "model".length();
                            fin = episodio.indexOf("\"",pos);
                            capituloBuilder.setSeen(episodio.substring(pos,fin).contains("seen") ? 1 : 0);
                            // Comentarios
                            pos = episodio.indexOf("<i class=\"fa fa-comment\" aria-hidden=\"true\"></i> ") + "<i class=\"fa fa-comment\" aria-hidden=\"true\"></i> ".length();
                            fin = episodio.indexOf("</div>",pos);
                            if(pos < fin) {
                                capituloBuilder.setCommentCount(Integer.parseInt(episodio.substring(pos,fin)));
                            }
                            // Array de temporadas/capitulos
                            Cap.add(capituloBuilder.build());
                            // Para saber cuando hay al menos uno
                            ever = true;
                        }
                    }
                }
                // A season without episodes gives its number back, so the next season reuses it.
                // If an empty Extras block comes first, k returns to -1, and the next block goes
                // through the k == 0 check again.
                if (!ever){
                    //una temporada sin capitulos no cuenta
                    k--;
                }
            }
        }
        return Cap;
    }

    /**
     * Each piece after the first link anchor is one link. Its fields are read in page order: href,
     * id, host icon name, language flag, optional subtitle flag, video, audio, uploader and report
     * count. If the id or report markers are missing, the not-found text reaches parseLong or
     * parseInt and throws NumberFormatException.
     */
    public ArrayList<Enlace> parseLinks(String html){
        ArrayList<Enlace> enlaces = new ArrayList<>();
        String division = "<a  data-v=\"";
        String dividir[] = html.split(division);
        boolean root = true;
        for (String w : dividir){
            if(root) {
                root = false;
            } else {
                Enlace nuevoenlace = new Enlace();
                // end is reset so this link's search starts at the beginning of its piece.
                end = 0;
                // Url de pdd
                nuevoenlace.setPddUrl(index(end,"href=\"","\"",w));
                // id
                nuevoenlace.setId(Long.parseLong(index(end, "data-id=\"","\">",w)));
                // server
                nuevoenlace.setServer(index(end, "/images/hosts/", ".png", w));
                // idioma
                nuevoenlace.setLanguage(index(end, "/images/flags/", ".png", w));
                // sub
                if(w.contains("<span class=\"sub\">SUB</span>")) {
                    // Searching from end, just after the language flag, finds the second flag
                    // image, which holds the subtitle language.
                    nuevoenlace.setSubtitles(index(end, "/images/flags/", ".png", w));
                } else {
                    nuevoenlace.setSubtitles("nulo");
                }
                // video
                nuevoenlace.setVideo(index(end, "<span class=\"fa fa-video-camera\"></span>\n                    ", "\n            </div>", w));
                // audio
                nuevoenlace.setAudio(index(end, "<span class=\"fa fa-headphones\"></span>\n                    ", "\n            </div>", w));
                // Escoge entre un nick o la palabra de anonimo
                String uploader = index(end, "<div class=\"avatar fake-link\" href=", "\">", w);
                // Deleted accounts and a missing avatar marker both appear as anonimo.
                if(uploader.contains("deleted")){
                    uploader = "anonimo";
                } else if (uploader.contains("$%& no se encuentra &%$")){
                    uploader = "anonimo";
                }
                nuevoenlace.setUploader(uploader);
                // Reports
                nuevoenlace.setReports(Integer.parseInt(index(end,"<span class=\"number\" data-num=\"","\">",w)));
                // añade el elemento a procesar y vuelve a crearlo
                enlaces.add(nuevoenlace);
            }
        }
        return enlaces;
    }

    public ArrayList<Comment> parseComments(String html) {
        ArrayList<Comment> coment = new ArrayList<>();
        try {
            // When the main-container marker is missing, substring(-1) throws and is caught, and
            // the whole page is then searched.
            int pos = html.indexOf("<div id=\"main-container\" class=\"container\">");
            html = html.substring(pos);
        } catch (Exception e){
            Log.d("Log","FIXX");
        }
        boolean root = true;
        String[] containers = html.split("div class=\"comment model");
        for(String contenedor : containers){
            if (root) {
                root = false;
            } else {
                // Each top-level comment is added with type 0, and its subcomments follow it in
                // the list with type 1.
                Comment comentario = getComment(contenedor);
                comentario.setType(0);
                coment.add(comentario);
                String[] subcontainers = contenedor.split("<div class=\"subcomment model");
                boolean secundario = true;
                for (String subcontenedor : subcontainers) {
                    if (secundario) {
                        secundario = false;
                    } else {
                        Comment comentario2 = getComment(subcontenedor);
                        comentario2.setType(1);
                        coment.add(comentario2);
                    }
                }
            }
        }
        return coment;
    }

    public Comment getComment(String texto){
        // end is reset so the id search starts at the beginning of this piece.
        end = 0;
        Comment comment = new Comment();
        // ID
        comment.setId(Long.parseLong(index(end, "data-id=\"","\">",texto)));
        // USER
        comment.setUser(index(end, "href=\"/user/","\">",texto));
        // COMENTARIO
        comment.setComment(index(end,":\n","</div>",texto));
        comment.setComment(comment.getComment().replace("target=\"_blank\"",""));
        comment.setComment(comment.getComment().replace(":\n            ",""));
        comment.setComment(comment.getComment().replace(":                ",""));
        // DATE
        end = texto.indexOf("<span class=\"date\"", end);
        comment.setDate(index(end,"\">","</span>",texto));
        return comment;
    }

    /**
     * Slots in the result: 0 episode title, 1 aporte id or "error", 2 season number used, 3 token.
     */
    public String[] parseLinksInfo(String html, int temporada){
        String extra[] = new String[4];
        extra[0] = index(0,"<title>","</title>",html);
        int pos = extra[0].indexOf(temporada + "x");
        // When no "<season>x" text is in the title, the next season number is tried and reported
        // in slot 2.
        if(pos == -1){
            temporada++;
            extra[2] = Integer.toString(temporada);
            pos = extra[0].indexOf(temporada + "x");
        } else {
            extra[2] = Integer.toString(temporada);
        }
        if(pos != -1) {
            // Example: title "Show 2x05 - Name" with season 2 gives "05 - Name" after the "2x",
            // and skipping the first space plus two more characters leaves "Name".
            extra[0] = extra[0].substring(Integer.toString(temporada).length()+1 + pos);
            try {
                extra[0] = extra[0].substring(extra[0].indexOf(" ") + 3);
            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                extra[0] = index(0, "<title>", "</title>",html).substring(pos + Integer.toString(temporada).length()+1);
            }
        }
        // The aporte id is searched from the seen container onward; if the container is absent,
        // indexOf returns -1, which search treats as position 0.
        end = html.indexOf("<div class=\"episode-seen-container\">");
        extra[1] = index(end, "data-href=\"/aportes/8/", "\">", html);
        if(extra[1].equals("$%& no se encuentra &%$")){
            extra[1] = "error";
        }
        extra[3] = index(0, "<meta name=\"_token\" content=\"", "\"/>", html);
        return extra;
    }

    /**
     * Example: index(0, "<title>", "</title>", "<title>A</title>") returns "A" and sets end to 8,
     * where the closing marker starts. When the opening marker is not found, end keeps its
     * previous value.
     */
    private String index(int pos, String inicio, String fin, String texto){
        int e = texto.indexOf(inicio, pos);
        if(e != -1){
            end = texto.indexOf(fin, e+inicio.length());
            if(end == -1){
                return "$%& no se encuentra &%$";
            }
            return texto.substring(e+inicio.length(), end);
        } else {
            return "$%& no se encuentra &%$";
        }
    }
}

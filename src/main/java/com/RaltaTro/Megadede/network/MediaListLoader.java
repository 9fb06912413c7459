package com.RaltaTro.Megadede.network;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.RaltaTro.Megadede.Elementos.Progress;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a listing page in the background and turns each "media-container" block into a Progress.
 * The page's _token is captured so the caller can send it with its next request.
 */
public class MediaListLoader extends AsyncTask<String, Boolean, ArrayList<Progress>> {
    public interface Listener {
        void onStart(Boolean borrar);
        void onLoaded(int code, ArrayList<Progress> contenedores, int pendientes, String token);
    }

    private Listener callback;
    private String token;
    public int exitcode;
    private int mas = 0;
    Boolean borrar = true;

    /**
     * borrar is only handed back through onStart. token is sent as the request
     * token and is replaced if the page carries a newer one.
     */
    public MediaListLoader(boolean borrar, String token, Listener callback){
        this.callback = callback;
        this.token = token;
        this.borrar = borrar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Este metodo le indica al que nos ha llamado de que el metodo a sido llamado y que espere su callback
        callback.onStart(borrar);
    }

    @Override
    protected ArrayList<Progress> doInBackground(String... strings) {
        Progress contenedor = new Progress(); // contenedores de todo
        ArrayList<Progress> contenedores = new ArrayList<>(); // arraylist de contenedores a devolver
        Boolean isJson = false; // cosas de cargar los metodos json
        HttpRequest networkUtils = new HttpRequest();
        networkUtils.setCsrfToken(token);
        // exitcode is read again in onPostExecute, so it must be set before any early return. Any
        // nonzero value gives an empty list.
        exitcode = networkUtils.enableJsonParsing().fetch(strings[0]);
        if(exitcode != 0){
            return new ArrayList<>(0); // Nos devuelve un vacio en caso de error
        }
        // Pendientes y busquedas pueden venir en JSON con el html en "content"
        if(strings[0].equals("https://www.megadede.com/series/mypending/0") || strings[0].contains("https://www.megadede.com/search/")) isJson = true;
        String html = networkUtils.getBody();
        // A URL that should answer in JSON but returns plain HTML is parsed as HTML.
        if(!html.startsWith("{")) isJson = false;
        // Get Token start
        int tokenpos = html.indexOf("<meta name=\"_token\" content=\"");
        if (tokenpos!=-1) {
            // The token runs up to the first "\"/>" after the meta tag.
            token = html.substring(tokenpos+"<meta name=\"_token\" content=\"".length(), html.indexOf("\"/>",tokenpos));
        }
        // Get Token end
        int pos = 0;
        String[] containers;
        if(isJson) {
            try {
                JSONObject jsonObject = new JSONObject(html);
                html = jsonObject.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The piece before the first marker has no data-id, so the loop skips it.
        containers = html.split("<div class=\"media-container\"");
        // Se ejecuta minimo una vez al ser un div class media-container
        for (String container : containers){
            try {
                if(container.indexOf("data-id=\"")==-1){
                    // sin data-id no es un contenedor
                } else {
                    //Status
                    pos = container.indexOf("data-value=\"")+"data-value=\"".length();
                    contenedor.setStatus(container.substring(pos, container.indexOf("\"",pos)));
                    //ID
                    pos = container.indexOf("data-id=\"");  // este no poner +"data-id=\"".length() esta
                    // pos is left at the start of data-id so the URL search can begin after its
                    // closing "\">".
                    contenedor.setId(Integer.parseInt(container.substring(pos+"data-id=\"".length(), container.indexOf("\">",pos))));
                    //URL
                    pos = container.indexOf("<a href=\"",container.indexOf("\">",pos)) + "<a href=\"".length();
                    contenedor.setPageUrl(Html.fromHtml(container.substring(pos,container.indexOf("\"",pos))).toString());
                    pos = container.indexOf("\"",pos);
                    //Titulo
                    pos = container.indexOf("title=\"",pos) + "title=\"".length();
                    contenedor.setName(Html.fromHtml(container.substring(pos,container.indexOf("\"",pos))).toString());
                    pos = container.indexOf("\"",pos);
                    //Imagen
                    pos = container.indexOf("src=\"",pos);
                    // The image URL is cut at "?", which drops the query string.
                    contenedor.setImgUrl(container.substring(pos+"src=\"".length(),container.indexOf("?",pos)));
                    pos = container.indexOf("?",pos);
                    // Año
                    pos = container.indexOf("<div class=\"year\">",pos) + "<div class=\"year\">".length();
                    // "?", empty text or &nbsp; mean there is no year, and 0 is stored.
                    if(container.substring(pos,container.indexOf("</div>",pos)).equals("?")){
                        contenedor.setYear(0);
                    } else if(container.substring(pos,container.indexOf("</div>",pos)).equals("")){
                        contenedor.setYear(0);
                    } else if(container.substring(pos,container.indexOf("</div>",pos)).contains("&nbsp;")){
                        contenedor.setYear(0);
                    } else {
                        contenedor.setYear(Integer.parseInt(container.substring(pos,container.indexOf("</div>",pos))));
                    }
                    pos = container.indexOf("</div>",pos);
                    // Rating
                    pos = container.indexOf("</i>",pos)+"</i>".length();
                    String rating = container.substring(pos,container.indexOf("</div>",pos));
                    double valoradorating = 0;
                    try {
                        valoradorating = Double.parseDouble(rating);
                    } catch (NumberFormatException nfe) {
                        // sin rating valido se queda en 0
                    }
                    contenedor.setRating(valoradorating);
                    // Metodos de añadir
                    contenedores.add(contenedor);
                    // A fresh object is needed so the next block doesn't overwrite the one just
                    // added.
                    contenedor = new Progress();
                    // este activa en 1 mas cuando contiene "load-more-icon no-json" que indica que se puede cargar mas contenido
                    if (container.contains(" <div class=\"onclick load-more-icon no-json\"")) mas = 1;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // En pendientes, mas pasa a ser el id del ultimo contenedor
        if (strings[0].contains("https://www.megadede.com/series/mypending/") && mas > 0){
            // mas is only set after an add, so the list is never empty here. For pending lists the
            // caller gets the last item's ID instead of 1.
            mas = (int) contenedores.get(contenedores.size() - 1).getId();
        }
        return contenedores;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(final ArrayList<Progress> contenedores) {
        super.onPostExecute(contenedores);
        Log.d("P-Log","Completed containers with errorcode " + exitcode);
        // Passes back the token, which may have been refreshed from the page.
        callback.onLoaded(exitcode, contenedores, mas, token);
    }

}

/*
 * Resolves a playable video in steps, each run as an AsyncTask on the shared thread pool.
 * getServerUrl scrapes a page for the link that redirects to a hosting server. getFileUrl lets a
 * VideoServer load that server's page and produce the file URL plus a Referer header. getNextLink
 * builds the Video for the following episode from a link page. Results arrive on the UI thread
 * through ResolveListener, and failures arrive as integer codes: 4 for missing input, 10 to 15 for
 * the steps' own errors, or a non-zero fetch status passed through.
 */
package com.RaltaTro.Megadede;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.RaltaTro.Megadede.Elementos.Enlace;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.network.PageParser;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.RaltaTro.Megadede.Servers.Gamovideo;
import com.RaltaTro.Megadede.Servers.VideoServer;
import com.evgenii.jsevaluator.JsEvaluator;

import java.util.HashMap;
import java.util.List;

/**
 * Singleton that runs each fetch step on an AsyncTask and reports through a
 * ResolveListener. Only the most recently started task is kept, so cancelRunningTask
 * reaches just that one.
 */
public final class VideoMan {

    private AsyncTask asyncTask;
    private Context context;
    private static VideoMan videoManager;

    private VideoMan(Context context){
        this.context = context;
    }
    public static VideoMan getInstance(Context context){
        // The first Context passed in is kept for the singleton's lifetime; later calls ignore
        // theirs.
        if(videoManager==null) videoManager = new VideoMan(context);
        return videoManager;
    }
    public void getServerUrl(String megadedeUrl, ResolveListener callback){
        // With no callback nothing runs. An empty URL is reported as error 4 at once, on the
        // caller's thread.
        if(callback==null) return;
        if(TextUtils.isEmpty(megadedeUrl)){
            callback.onError(4);
            return;
        }
        asyncTask = new GetServerUrl(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,megadedeUrl);
    }

    public void getFileUrl(String serverUrl, ResolveListener callback){
        if(callback==null) return;
        if(TextUtils.isEmpty(serverUrl)){
            callback.onError(4);
            return;
        }
        asyncTask = new GetVideo(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,serverUrl);
    }

    public void getNextLink(Video currentVideo, ResolveListener callback){
        if(callback == null) return;
        if(currentVideo ==null){
            callback.onError(4);
            return;
        }
        // With no next URL nothing happens, and the callback is never called.
        if(TextUtils.isEmpty(currentVideo.getNexturl())) return;

        asyncTask = new GetNextLink(currentVideo,callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentVideo.getNexturl());

    }

    public void cancelRunningTask(){
        // cancel(true) interrupts the worker thread, which ends GetVideo's polling wait. A
        // cancelled task gets onCancelled instead of onPostExecute, so the listener hears nothing.
        if(asyncTask!=null) asyncTask.cancel(true);
    }

    private class GetServerUrl extends AsyncTask<String,Integer,Integer>{

        private ResolveListener callback;
        private String serverUrl;
        private HttpRequest networkUtils;
        private GetServerUrl(ResolveListener callback) {
            this.callback = callback;
            networkUtils = new HttpRequest();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            publishProgress(0);
            String url = strings[0];
            // A non-zero fetch status becomes the task result and reaches onError unchanged.
            int statusCode = networkUtils.enableJsonParsing().fetch(url);
            if(statusCode!=0) return statusCode;

            // Must match the page markup exactly, including the newline and indentation. When the
            // block is missing, or the extracted range is empty or reversed, error 10 is returned.
            String lookFor = "<div class=\"visit-buttons\">\n                                                    <a href=\"";
            int index = networkUtils.getBody().indexOf(lookFor);
            if(index<0) return 10;
            // Skipping the marker leaves index at the first character of the href value, and the
            // value ends at the next double quote. The relative path found there is then prefixed
            // with the site root.
            index += lookFor.length();
            int finalIndex = networkUtils.getBody().indexOf("\"",index);
            if(index<finalIndex){
                url = "https://www.megadede.com" + networkUtils.getBody().substring(index,finalIndex);
            }
            else return 10;

            publishProgress(1);
            statusCode = networkUtils.reset().fetch(url);
            if(statusCode!=0) return statusCode;

            // The server link is given as a redirect
            serverUrl = networkUtils.getResponseHeader("Location");
            publishProgress(2);

            return statusCode;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Progress values only drive debug log lines.
            switch (values[0]){
                case 0:
                    Log.d("P-Log","Obteniendo links...");
                    break;
                case 1:
                    Log.d("P-Log","Link 1 conseguido");
                    break;
                case 2:
                    Log.d("P-Log","Link 2 conseguido");
                    break;
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(callback==null) return;
            // Only 0 counts as success, and the Location value is delivered as it was read.
            if(integer==0){
                callback.onLinkResolved(serverUrl);
            }
            else {
                Log.d("P-Log","Error!");
                callback.onError(integer);
            }

        }
    }

    private class GetVideo extends AsyncTask<String,Integer,Integer> {

        private final ResolveListener callback;
        JsEvaluator jsEvaluator;
        private VideoServer videoServer;
        private String referer;
        private String videoUrl;

        private GetVideo(ResolveListener callback) {
            this.callback = callback;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // publishProgress delivers here on the UI thread. Step 1 tells the listener that
            // loading began, and step 2 creates the JsEvaluator and starts the server's unpacking
            // on that thread.
            if(values[0]==1) callback.onLoadingStarted();
            else if(values[0]==2) {
                jsEvaluator = new JsEvaluator(context);
                videoServer.unPackFunction(jsEvaluator);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A URL that no VideoServer handles gives null, which is reported as error 4.
            videoServer = VideoServer.createVideoFetcherInstance(params[0]);
            if(videoServer==null) return 4;
            Log.d("P-Log","Connecting to " + videoServer.getUrl());
            int response = videoServer.loadHTML();
            try {

                if(response!=0){
                    // A failed page load is passed on with its own code, except for one server
                    // type, which reports 11 instead.
                    if(!(videoServer instanceof Gamovideo)){
                        return response;
                    }
                    else {
                        return 11;
                    }
                }
                // A page that says the file is gone gives 12 before loading is announced.
                if(videoServer.fileDeleted()) return 12;
                publishProgress(1);

                if (videoServer.shouldPost()) {
                    try {
                        // Servers that need a form post are first waited on for their countdown in
                        // seconds; for example, 5 gives a 5000 ms sleep. An interrupt during this
                        // wait restores the flag and goes on to the post.
                        Thread.sleep(videoServer.getCountDown() * 1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    response = videoServer.sendPostMessage();
                    if(response!=0) return response;
                }
                if(videoServer.doesUseUnpacker()){
                    publishProgress(2);
                    // Wait until the unpacker running on the UI thread delivers its result; a
                    // cancel (which interrupts) ends the wait, as no result is wanted then.
                    while (!videoServer.hasResult){
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            return 15;
                        }
                    }
                    // The unpacker signals failure with the string ERROR in resultFunction.
                    if(videoServer.resultFunction.equals("ERROR")){
                        return 15;
                    }
                }
                // A null referer becomes an empty string, so onPostExecute can test it with
                // isEmpty.
                if(videoServer.referer!=null) referer = videoServer.referer;
                else referer = "";
                Object result = videoServer.getFileUrl();
                // getFileUrl returns either an Integer error code, which is passed on, or any
                // other object, which is taken as the URL through toString.
                if(result instanceof Integer) return (Integer)result;
                else videoUrl = result.toString();
            } catch (Exception e) {
                // Any exception in the steps above ends as error 15.
                return 15;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The evaluator is destroyed on every finish path: success, error or cancel.
            if(jsEvaluator!=null) jsEvaluator.destroy();
            if(callback==null) return;
            if(integer== 0) {
                // The referer travels as a request header of the file URL.
                HashMap<String, String> headers = new HashMap<>();
                // An empty referer adds no header, so the map handed to onLinksFound may be empty.
                if(!referer.isEmpty()) headers.put("Referer", referer);
                callback.onLinksFound(videoUrl, headers);
            }
            else callback.onError(integer);
        }

        @Override
        protected void onCancelled(Integer integer) {
            super.onCancelled(integer);
            if(jsEvaluator!=null) jsEvaluator.destroy();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(jsEvaluator!=null) jsEvaluator.destroy();
        }
    }

    private class GetNextLink extends AsyncTask<String,Integer,Integer>{
        String id;
        Video modelo;
        String token;
        Video newVideo;
        ResolveListener callback;
        GetNextLink(Video modelo, ResolveListener callback){

            this.modelo = modelo;
            this.callback = callback;
        }
        @Override
        protected Integer doInBackground(String... strings) {
            int response;
            HttpRequest net = new HttpRequest();
            try {
                 // The episode id is whatever follows the fixed link prefix. A URL shorter than
                 // the prefix gives error 13.
                 id = strings[0].substring("https://www.megadede.com/aportes/8/".length());
            }
            catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                return 13;
            }

            response = net.reset().fetch(strings[0]);

            if(response!=0) return response;

            String html = net.getBody();

            Enlace modelEnlace = modelo.getEnlace();
            List<Enlace> enlaces = new PageParser().parseLinks(html);
            // Utils.pickBestLink chooses among the page's links, using the current video's link as
            // the model. No pick gives error 13.
            Enlace enlace = Utils.pickBestLink(enlaces,modelEnlace);
            if(enlace==null) return 13;

            newVideo = new Video();
            newVideo.setTitle(modelo.getTrimmedTitle());
            newVideo.setImgUrl(modelo.getImgUrl());
            newVideo.setContainerUrl(modelo.getContainerUrl());
            // The returned array is read as: 0 the subtitle, 1 the next page id or "error", 2 the
            // season number, 3 the token.
            String[] data = (new PageParser()).parseLinksInfo(html,modelo.getTemporada());
            // "error" means there is no later link, so the new video gets an empty next URL, and
            // getNextLink on it will do nothing.
            if(data[1].equals("error")) newVideo.setNextUrl("");
            else newVideo.setNextUrl("https://www.megadede.com/aportes/8/" + data[1]);
            newVideo.setSubtitle(data[0]);
            token = data[3];
            // A season that differs from the current one moves to episode 1 of the next season.
            // For example, after season 2 episode 10, a page of season 3 gives 3x1, while the same
            // season gives 2x11.
            if(Integer.parseInt(data[2])!=modelo.getTemporada()) {
                newVideo.setTemporada(modelo.getTemporada()+1);
                newVideo.setCapitulo(1);
            }
            else {
                newVideo.setTemporada(modelo.getTemporada());
                newVideo.setCapitulo(modelo.getCapitulo()+1);
            }
            // The new link carries the next episode's id, which marks it seen once played.
            newVideo.setEnlace(enlace);
            newVideo.setCapituloId(Long.parseLong(id));
            return response;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if(integer == 0){
                // onVideoSelected is called before setToken.
                callback.onVideoSelected(newVideo);
                callback.setToken(token);
            }
            else {
                callback.onError(integer);
            }
        }
    }
}

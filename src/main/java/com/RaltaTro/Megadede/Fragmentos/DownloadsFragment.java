/*
 * Lists the downloads held by the app's downloader and shows their live progress. onCreateView
 * takes the downloader's url-keyed map and binds it to a RecyclerView whose row positions follow
 * the map's insertion order; getUrl and indexOfUrl convert between the two. While the fragment is
 * resumed, a DownloadReceiver takes UPDATE_PROGRESS_BAR broadcasts carrying url, total and
 * downloaded, writes them into the matching entry and refreshes that row. DownService is bound in
 * onResume and unbound in onPause. Row buttons either remove an entry or open its finished file
 * through the video database.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.RaltaTro.Megadede.Downloader.DownService;
import com.RaltaTro.Megadede.Downloader.bizs.DownloadEntry;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDatabase;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DownloadsFragment extends Fragment {
    /**
     * LinkedHashMap keeps insertion order, which is what makes a position mean the same entry in
     * getUrl, indexOfUrl and the adapter.
     */
    private LinkedHashMap<String, DownloadEntry> downloads = new LinkedHashMap<>();
    private DownloadAdapter adapter;
    private ArrayList<DownloadAdapter.DownloadViewHolder> holders = new ArrayList<>();
    private DownloadReceiver receiver;
    private DownService downService;
    private boolean bound = false;
    private View rootView;

    private void clearHolders(){
        for(DownloadAdapter.DownloadViewHolder vh : holders){
        }
        holders.clear();
    }

    /**
     * Walks a copy of the keys in order: with keys [a, b, c], url c gives 2. A null url, or one
     * not in the map, gives 0.
     */
    public int indexOfUrl(String url){
        ArrayList<String> keys = new ArrayList<>(downloads.keySet());
        if(url == null) return 0;
        for(int i = 0; i < keys.size(); i++){
            if(keys.get(i).equals(url)) return i;
        }
        return 0;
    }

    /**
     * Positions outside the key range, including -1, raise an exception that is turned into null;
     * callers treat null as "no entry".
     */
    public String getUrl(int position){
        ArrayList<String> keys = new ArrayList<>(downloads.keySet());
        try {
            return keys.get(position);
        }catch (Exception e){return null;}
    }

    /**
     * May be called off the main thread, so the UI work is posted to it. adapter is checked again
     * inside because onDestroyView can null it before the posted code runs. The empty-state text
     * is only ever shown here, never hidden.
     */
    public void updateView(){
        if(adapter != null){
            getActivity().runOnUiThread(() -> {
                if(adapter != null) adapter.notifyDataSetChanged();
                if (downloads.size() == 0 && rootView != null) rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);
            });
        }else{
            if(rootView != null) rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmento_descargas, container, false);
        RecyclerView rv_descargas = rootView.findViewById(R.id.rv_descargas);
        rv_descargas.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((SimpleItemAnimator) rv_descargas.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new DownloadAdapter();
        rv_descargas.setAdapter(adapter);
        // The adapter reads this map directly, so it is assigned before updateView refreshes the
        // list.
        downloads = MyAPP.getInstance().downloader.getDownloads();
        updateView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        downloads.clear();
        adapter.notifyDataSetChanged();
        // With adapter null, updateView takes the branch that only touches rootView.
        adapter = null;
    }

    @Override
    public void onDetach() {
        clearHolders();
        super.onDetach();
    }



    class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder>{
        public class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private TextView titleView, stateView, sizeView, percentView;
            private ProgressBar progressBar;
            private View stopButton, playButton;
            public DownloadViewHolder(View itemView) {
                super(itemView);
                bindViews();
            }
            private View findView(@IdRes int id){
                return itemView.findViewById(id);
            }
            private void bindViews(){
                titleView = (TextView) findView(R.id.tv_descarga_titulo);
                stateView = (TextView) findView(R.id.tv_descarga_estado);
                sizeView = (TextView) findView(R.id.tv_descarga_size);
                percentView = (TextView) findView(R.id.tv_descarga_porcentaje);
                progressBar = (ProgressBar) findView(R.id.pb_descarga);
                stopButton = findView(R.id.iv_descarga_stop);
                playButton = findView(R.id.iv_descarga_play);
                stopButton.setOnClickListener(this);
                playButton.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                // During a removal animation the position is -1. That passes this size check, but
                // getUrl turns it into null and removeItem then returns without doing anything.
                if(v.getId() == stopButton.getId()) {
                    int position = this.getAdapterPosition();
                    if (position < downloads.size()) {
                        removeItem(position);
                    }
                }
                // The play button is only visible once a row reaches 100%, per onBindViewHolder.
                if(v.getId() == playButton.getId()){
                    int position = this.getAdapterPosition();
                    openDownloadedFile(position);
                }
            }
        }

        /**
         * The download is removed from the downloader first, then from the local map, then the row
         * is animated out at the same position.
         */
        private void removeItem(int position){
            String url = getUrl(position);
            if(url == null) return;
            MyAPP.getInstance().downloader.removeDownload(url);
            downloads.remove(url);
            notifyItemRemoved(position);
        }

        /**
         * The file opens only when the database has a Video for the url and the file at
         * destinationPath/fileName still exists; its local Uri then replaces the video's file url.
         * In every other case a toast is shown and the entry is removed.
         */
        private void openDownloadedFile(int position){
            VideoDatabase db = VideoDatabase.getInstance(getContext());
            String url = getUrl(position);

            if(url == null) {
                Toast.makeText(getContext(), "Ha ocurrido un error inesperado", Toast.LENGTH_LONG).show();
                return;
            }

            Video video = db.findVideoByUrl(url);
            if(video != null){
                DownloadEntry entry = downloads.get(getUrl(position));
                File file = new File(entry.destinationPath, entry.fileName);
                if(file.exists()){
                    video.setFileUrl(Uri.fromFile(file).toString());
                    Utils.forActivity(getActivity()).openVideo(video, false);
                    return;
                }
            }
            Toast.makeText(getContext(), "Este archivo ya no existe", Toast.LENGTH_LONG).show();
            removeItem(position);

        }

        @Override
        public void onBindViewHolder(DownloadViewHolder holder, int position) {
            DownloadEntry d;
            try {
                d = downloads.get(getUrl(position));
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            holder.titleView.setText(d.title);
            // Computed in double to avoid integer division: 512 of 2048 bytes gives 25. The
            // receiver's default total of 1 keeps the divisor nonzero when that extra is missing.
            int percent = (int)(d.progress * 1.0 / d.totalSize * 100.0);
            if(percent < 100) holder.playButton.setVisibility(View.GONE);
            else holder.playButton.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(percent);
            String done = Formatter.formatFileSize(getActivity(), d.progress);
            String total = Formatter.formatFileSize(getActivity(), d.totalSize);
            holder.sizeView.setText(done + " / " + total);
            holder.percentView.setText(percent + "%");
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.elemento_descarga2, parent, false);
            return new DownloadViewHolder(view);

        }
    }
    /**
     * Stores the bound service and tracks whether the binding is live.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownService.LocalBinder binder = (DownService.LocalBinder) service;
            downService = binder.getService();
            bound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    public class DownloadReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(downloads == null) return;
            String url = intent.getStringExtra("url");
            // Ignores broadcasts with no url and those for downloads this list does not hold.
            if(TextUtils.isEmpty(url) || !downloads.containsKey(url)) return;
            // A missing total defaults to 1 and a missing downloaded count to 0.
            downloads.get(url).totalSize = intent.getIntExtra("total", 1);
            downloads.get(url).progress = intent.getIntExtra("downloaded", 0);
            // Refreshes just the row at the entry's current position.
            adapter.notifyItemChanged(indexOfUrl(url));
        }
    }

    @Override
    public void onPause() {

        if (receiver!=null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
            // Cleared so a second onPause does not try to unregister the same receiver again.
            receiver = null;
        }
        // connection is never null, so unbinding is always attempted. If no binding exists,
        // unbindService throws, and that is caught and logged.
        if(connection != null){
            try{
                getActivity().unbindService(connection);
            }catch (Exception e){
                e.printStackTrace();
                Log.d("P-LOG", "Error while unbinding service");
            }

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) return;
        IntentFilter intentFilter = new IntentFilter("UPDATE_PROGRESS_BAR");
        // A new receiver is registered on each resume, matching the unregister in onPause; the
        // action string must match the one the broadcaster sends.
        receiver  = new DownloadReceiver();
        // From Android 14 on, a receiver of the app's own broadcasts must say it is not exported.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(receiver, intentFilter);
        // BIND_AUTO_CREATE starts DownService if it is not already running.
        Intent intent = new Intent(getActivity(), DownService.class);
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}

/*
 * Shows the app's downloads in a scrolling list and keeps each row's progress up to date while the
 * screen is visible. Entries live in a LinkedHashMap keyed by the string that progress broadcasts
 * send as "url", and a row's position is that key's index in the map's iteration order, so
 * getKeyAt and indexOfKey convert between the two. onResume registers a receiver for
 * "UPDATE_PROGRESS_BAR" and binds DownService, and onPause undoes both, so the pair must stay
 * balanced. Each row can cancel and remove its download, or play the finished file after checking
 * that both the video record and the file still exist.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.RaltaTro.Megadede.Downloader.DownService;
import com.RaltaTro.Megadede.Downloader.bizs.DLInfo;
import com.RaltaTro.Megadede.Elementos.Video;
import com.RaltaTro.Megadede.Elementos.VideoDB;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentoDescargas extends Fragment {

    /**
     * Insertion order matters: adapter positions are indexes into this map's key order, so
     * removing an entry shifts every later row up by one.
     */
    private LinkedHashMap<String, DLInfo> downloadList = new LinkedHashMap<>();
    private ArrayList<AdapterDescargas.ViewHolder> holderList = new ArrayList<>();

    private AdapterDescargas adapter;
    private View rootView;
    private MyBroadRequestReceiver receiver;
    private DownService downService;
    private boolean mBound = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_descargas, container, false);
        rootView = view;
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_descargas);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter = new AdapterDescargas());
        // The entries are loaded after the adapter is attached, so the refresh below draws them
        // and shows the empty-list text when there are none.
        downloadList = MyAPP.getInstance().dlManager.getAllDownloads();
        postNotifyDataChanged();
        return view;
    }

    /**
     * Posts the refresh to the UI thread through runOnUiThread, so callers on other threads can
     * use it. Without an adapter it only shows the empty-list text.
     */
    public void postNotifyDataChanged() {
        if (adapter != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable because onDestroyView may null the adapter
                    // between posting and running.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (downloadList.size() == 0 && rootView != null) {
                        rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);
                    }
                }
            });
        else if (rootView != null)
            rootView.findViewById(R.id.tv_nocontent).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        downloadList.clear();
        adapter.notifyDataSetChanged();
        // With the adapter null, later postNotifyDataChanged calls skip the adapter and only touch
        // rootView.
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        clearHolderTasks();
        super.onDetach();
    }

    private void clearHolderTasks() {

        for (AdapterDescargas.ViewHolder holder : holderList) {
        }

        holderList.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without an activity neither the receiver nor the binding is set up, which onPause must
        // tolerate.
        if (getActivity() == null) return;
        IntentFilter filter = new IntentFilter("UPDATE_PROGRESS_BAR");
        receiver = new MyBroadRequestReceiver();
        getActivity().registerReceiver(receiver, filter);

        Intent intent = new Intent(getActivity(), DownService.class);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        if (receiver != null && getActivity() != null)
            getActivity().unregisterReceiver(receiver);
        // unbindService throws if this fragment is not currently bound, such as after onResume
        // returned early, so the error is logged instead of crashing the pause.
        if (mConnection != null) {
            try {
                getActivity().unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("P-LOG", "Error while unbinding service");
            }
        }
        super.onPause();
    }

    /**
     * Linear scan over a copy of the key order, for example keys [a, b, c] and key "c" give 2. A
     * null or absent key gives 0.
     */
    public int indexOfKey(String key) {
        List<String> keyList = new ArrayList<>(downloadList.keySet());
        if (key == null) return 0;
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).equals(key)) return i;
        }
        return 0;
    }

    /**
     * Returns null instead of throwing for any index outside the list, such as -1 or an index
     * equal to the size.
     */
    public String getKeyAt(int index) {
        List<String> keyList = new ArrayList<>(downloadList.keySet());
        try {
            return keyList.get(index);
        } catch (Exception e) {
        }
        return null;
    }

    class AdapterDescargas extends RecyclerView.Adapter<AdapterDescargas.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_descarga2, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            DLInfo item;
            try {
                item = downloadList.get(getKeyAt(position));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            holder.tv_titulo.setText(item.fileName);
            // Percentage truncated to an int, for example 512 of 2048 bytes gives 25. The play
            // button appears only once it reaches 100.
            int progress = (int) ((1.0 * (double) item.currentBytes / (double) item.totalBytes) * 100);

            if (progress < 100)
                holder.bt_play.setVisibility(View.GONE);
            else
                holder.bt_play.setVisibility(View.VISIBLE);

            holder.pb_estado.setProgress(progress);
            // Shows downloaded and total bytes in readable units, such as "1.00 MB / 4.00 MB".
            holder.tv_tamaño.setText(Formatter.formatFileSize(getActivity(), item.currentBytes) + " / " + Formatter.formatFileSize(getActivity(), item.totalBytes));
            holder.tv_porcentaje.setText(progress + "%");
        }

        @Override
        public int getItemCount() {
            return downloadList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView tv_titulo;
            private TextView tv_estado;
            private TextView tv_tamaño;
            private TextView tv_porcentaje;
            private ProgressBar pb_estado;
            private View bt_delete;
            private View bt_play;

            public ViewHolder(View itemView) {
                super(itemView);
                assignViews();
            }

            private View findViewById(int id) {
                return itemView.findViewById(id);
            }

            private void assignViews() {
                tv_titulo = (TextView) findViewById(R.id.tv_descarga_titulo);
                tv_estado = (TextView) findViewById(R.id.tv_descarga_estado);
                tv_tamaño = (TextView) findViewById(R.id.tv_descarga_size);
                tv_porcentaje = (TextView) findViewById(R.id.tv_descarga_porcentaje);
                pb_estado = (ProgressBar) findViewById(R.id.pb_descarga);
                bt_delete = findViewById(R.id.iv_descarga_stop);
                bt_play = findViewById(R.id.iv_descarga_play);

                bt_delete.setOnClickListener(this);
                bt_play.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                if (v.getId() == bt_delete.getId()) {
                    // getAdapterPosition can be -1 while the row is being changed; -1 passes the
                    // size check, but getKeyAt(-1) returns null, so deleteDownloads does nothing.
                    int poss = getAdapterPosition();
                    if (poss < downloadList.size())
                        deleteDownloads(poss);
                }

                if (v.getId() == bt_play.getId()) {
                    int poss = getAdapterPosition();
                    playFile(poss);
                }

            }

        }

        /**
         * Cancels the download in the shared manager before dropping it locally. notifyItemRemoved
         * tells the list that only this row went away, so the rows after it move up.
         */
        private void deleteDownloads(int index) {
            String key = getKeyAt(index);
            if (key == null) return;
            MyAPP.getInstance().dlManager.dlCancel(key);
            downloadList.remove(key);
            notifyItemRemoved(index);
        }

        /**
         * Plays only when the video record keyed by the download key exists and the file is still
         * on disk. If either is missing, it shows a toast and removes the row.
         */
        private void playFile(int index) {
            VideoDB db = VideoDB.getInstance(getContext());
            String key = getKeyAt(index);
            if (key == null) {
                Toast.makeText(getContext(), "Ha ocurrido un error inesperado", Toast.LENGTH_LONG).show();
                return;
            }
            Video item = db.getVideo(key);
            if (item == null) {
                Toast.makeText(getContext(), "Este archivo ya no existe", Toast.LENGTH_LONG).show();
                deleteDownloads(index);
                return;
            }

            DLInfo dlItem = downloadList.get(getKeyAt(index));
            File file = new File(dlItem.dirPath + "/" + dlItem.fileName);
            if (!file.exists()) {
                Toast.makeText(getContext(), "Este archivo ya no existe", Toast.LENGTH_LONG).show();
                deleteDownloads(index);
                return;
            }

            item.setFileUrl(Uri.fromFile(file).toString());

            Utils.with(getActivity()).playVideo(item,false);

        }

    }

    public class MyBroadRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates only entries already in the list. A broadcast without "total" or
            // "downloaded" defaults to 1 and 0 bytes, which displays 0%.
            if (downloadList == null) return;
            String key;
            if (!TextUtils.isEmpty(key = intent.getStringExtra("url"))) {
                if (downloadList.containsKey(key)) {
                    downloadList.get(key).totalBytes = intent.getIntExtra("total", 1);
                    downloadList.get(key).currentBytes = intent.getIntExtra("downloaded", 0);
                    // Redraws just the matching row, not the whole list.
                    adapter.notifyItemChanged(indexOfKey(key));
                }
            }
        }
    }

    /**
     * Keeps the bound DownService and a flag that records whether the binding is currently live.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DownService.LocalBinder binder = (DownService.LocalBinder) iBinder;
            downService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };


}

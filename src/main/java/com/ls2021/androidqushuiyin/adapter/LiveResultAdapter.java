/*
 * Lists LiveItem videos, with each row playing its clip in a VideoView that starts once prepared
 * and restarts on completion, so clips loop. Each bind recomputes the selected paths across all
 * items and passes them to OnSelectListener. Taps on the row or its select icon only forward the
 * position, and selection state is changed outside the adapter.
 */
package com.ls2021.androidqushuiyin.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.util.entity.LiveItem;

import java.util.ArrayList;
import java.util.List;

public class LiveResultAdapter extends RecyclerView.Adapter<LiveResultAdapter.ViewHolder> {
    private List<LiveItem> datas;
    //回调
    private OnItemClickListener listener;
    private OnSelectListener onSelectListener;
    private List<String> selectImgs = new ArrayList<>();
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public LiveResultAdapter(List<LiveItem> liveItemList, OnSelectListener onSelectListener) {
        datas = liveItemList;
        this.onSelectListener = onSelectListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        LiveItem item = datas.get(position);

        // Each bind sets a new URI and replaces the listeners, so a recycled holder switches to
        // the new item's clip.
        holder.videoView.setVideoURI(Uri.parse(item.getLivePath()));
        holder.videoView.setOnPreparedListener(mp -> {
            holder.videoView.start();
        });
        //监听视频播放完毕的回调
        holder.videoView.setOnCompletionListener(mp -> {
            // Restarting on completion makes each clip loop for as long as the row is bound.
            holder.videoView.start();
        });
        // Returning false leaves the error unhandled here, so VideoView's own error handling runs.
        holder.videoView.setOnErrorListener((mp, what, extra) -> {
            return false;
        });
        // Sets the badge from isSelected; the list that onSelect receives comes from the full
        // rebuild below.
        if (item.isSelected()) {
            holder.iv_select.setImageResource(R.mipmap.tools_selected);
            selectImgs.add(item.getLivePath());
        } else {
            holder.iv_select.setImageResource(R.mipmap.tools_unselected);
            selectImgs.remove(item.getLivePath());
        }
        // Clears and refills the list from every item, so onSelect always gets the whole selection
        // rather than just this row's change, and it gets the same list instance each time.
        if (datas != null) {
            selectImgs.clear();
            for (LiveItem file : datas) {
                if (file.isSelected()) {
                    selectImgs.add(file.getLivePath());
                } else {
                    selectImgs.remove(file.getLivePath());
                }
            }
        }
        onSelectListener.onSelect(selectImgs);
        //单击
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        };
        // Both the row and the icon carry the listener, so a tap on either reports the position
        // captured at bind time.
        holder.itemView.setOnClickListener(clickListener);
        holder.iv_select.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return datas.isEmpty() ? 0 : datas.size();
    }

    public interface OnSelectListener {
        void onSelect(List<String> selectImgs);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_select;
        public VideoView videoView;

        public ViewHolder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.videoView);
            iv_select = itemView.findViewById(R.id.iv_select);
        }
    }
}

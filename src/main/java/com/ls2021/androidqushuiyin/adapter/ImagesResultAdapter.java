/*
 * Shows ImageItem images, each with a selected or unselected badge, and on every bind reports all
 * selected image paths to OnSelectListener. Taps only forward the row position to
 * OnItemClickListener; the adapter never changes isSelected itself, so toggling selection and
 * refreshing the list are up to the listener's owner.
 */
package com.ls2021.androidqushuiyin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.util.entity.ImageItem;

import java.util.ArrayList;
import java.util.List;

public class ImagesResultAdapter extends RecyclerView.Adapter<ImagesResultAdapter.ViewHolder> {
    private List<ImageItem> datas;
    //回调
    private OnItemClickListener listener;
    private OnSelectListener onSelectListener;
    /**
     * This list is reused: it is cleared and refilled on each bind, and the same instance is
     * handed to onSelect every time, so anyone keeping the reference sees later rebuilds.
     */
    private List<String> selectImgs = new ArrayList<>();
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public ImagesResultAdapter(List<ImageItem> imageItemList, OnSelectListener onSelectListener) {
        datas = imageItemList;
        this.onSelectListener = onSelectListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ImageItem item = datas.get(position);

        // Uses a 60-second timeout and skips Glide's disk cache, so each bind loads from
        // getImagePath again instead of from a disk-cached copy.
        Glide
                .with(holder.itemView.getContext())
                .load(item.getImagePath())
                .timeout(60000)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.iv_content);

        if (item.isSelected()) {
            holder.iv_select.setImageResource(R.mipmap.tools_selected);
        } else {
            holder.iv_select.setImageResource(R.mipmap.tools_unselected);
        }
        // Rebuilds from every item rather than only this row, so any single bind reports the full
        // selection; with duplicate paths, an unselected entry removes one copy added earlier by a
        // selected entry.
        if (datas != null) {
            selectImgs.clear();
            for (ImageItem file : datas) {
                if (file.isSelected()) {
                    selectImgs.add(file.getImagePath());
                } else {
                    selectImgs.remove(file.getImagePath());
                }
            }
        }
        onSelectListener.onSelect(selectImgs);
        //单击
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time; with no listener set, taps do
                // nothing.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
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
        public ImageView iv_content;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_content = itemView.findViewById(R.id.iv_content);
            iv_select = itemView.findViewById(R.id.iv_select);
        }
    }
}

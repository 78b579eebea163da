/*
 * RecyclerView adapter for a grid of picked images plus an optional trailing add cell. The list
 * passed to setList is used directly, so the caller's additions and removals appear once it
 * notifies the adapter. Bound image cells show a delete button and the add cell shows an add icon;
 * both report taps to the single listener with a type code, 0 for add and 1 for delete.
 */
package com.quavitia.market.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavitia.R;
import com.yalantis.ucrop.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：选中图片的网格。图片未满 selectMax 张时末尾有“添加”格；
 * 点“添加”回调 onAddPicClick(0, 位置)，点图片上的删除回调 onAddPicClick(1, 图片位置)
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.ViewHolder> {

    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    /**
     * Both cell types inflate item_grid_image, so only the bound content tells them apart.
     */
    private final LayoutInflater inflater;
    private final onAddPicClickListener mOnAddPicClickListener;
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * Default limit of 9; changing it through setSelectMax takes effect on the next notify from
     * the caller.
     */
    private int selectMax = 9;

    public interface onAddPicClickListener {
        void onAddPicClick(int type, int position);
    }

    public GridImageAdapter(Context context, onAddPicClickListener listener) {
        inflater = LayoutInflater.from(context);
        mOnAddPicClickListener = listener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    /** 保留调用方的列表本身：调用方删除后只通知 notifyItemRemoved */
    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    @Override
    public int getItemCount() {
        // The add cell exists only while under the limit: 3 images with a limit of 9 give 4 items,
        // 9 images give 9.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Index list.size() is only reachable when getItemCount added the extra cell, so a full
        // grid has no add cell.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_grid_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            // A recycled holder may have been an image cell, so scale type, image and delete
            // visibility are all reset.
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.image.setImageResource(R.drawable.icon_add);
            holder.delete.setVisibility(View.GONE);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position at tap time, which is the add cell's index, equal to
                    // the number of images.
                    mOnAddPicClickListener.onAddPicClick(0, holder.getAdapterPosition());
                }
            });
        } else {
            LocalMedia media = list.get(position);
            // Prefers the compressed copy when one was made, otherwise the original file.
            String path = media.isCompressed() ? media.getCompressPath() : media.getPath();
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(holder.itemView.getContext()).load(path).centerCrop().into(holder.image);
            holder.delete.setVisibility(View.VISIBLE);
            // Clears an add listener left over when this holder was last used as the add cell.
            holder.image.setOnClickListener(null);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at tap time rather than the bound one, so after earlier
                    // removals it still points at the right image.
                    int index = holder.getAdapterPosition();
                    // Ignores taps while the holder is unbound or pointing past the images, e.g.
                    // during a removal animation.
                    if (index != RecyclerView.NO_POSITION && index < list.size()) {
                        mOnAddPicClickListener.onAddPicClick(1, index);
                    }
                }
            });
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView delete;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_grid_image);
            delete = (ImageView) itemView.findViewById(R.id.iv_grid_delete);
        }
    }
}

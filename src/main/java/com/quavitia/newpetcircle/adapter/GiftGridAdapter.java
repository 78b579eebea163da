/*
 * Shows gifts in a grid, each with its price followed by "g", its name and a picture from the
 * gift_drawable_list resource array picked by gift id. Tapping a gift reports its position to the
 * listener, marks only that gift as selected and redraws the grid, so only the selected gift has
 * the highlight background. The listener has to be set before items are bound, because click
 * handlers are attached only when a listener exists at bind time. The data list can come from the
 * constructor or from notifyDataSetChanged(list).
 */
package com.quavitia.newpetcircle.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.newpetcircle.bean.GiftListModel;

import java.util.ArrayList;
import java.util.List;

public class GiftGridAdapter extends RecyclerView.Adapter<GiftGridAdapter.GiftItemViewHolder> {

    private Context context;
    /**
     * Each holder is recorded once, on its first bind.
     */
    private List<GiftItemViewHolder> viewHolders;
    private List<GiftListModel.Data> datas;
    private OnGiftItemClickListener mOnItemClickListener;
    private int[] resIds;
    private TypedArray typeArray;
    private int selectedPosition;
    /**
     * Set this before the grid binds its items; holders bound earlier get no click handler until
     * they are bound again.
     */
    public void setOnItemClickListener(OnGiftItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mOnItemClickListener.onItemClick(selectedPosition);
        }
    };

    /**
     * Copies the drawable ids out of the typed array and then recycles it; index i holds the
     * picture for gift id i+1, and a missing entry gives 0.
     */
    public GiftGridAdapter(Context context,List<GiftListModel.Data> gifts){
        this.context = context;
        this.datas = gifts;
        viewHolders = new ArrayList<>();
        typeArray = context.getResources().obtainTypedArray(R.array.gift_drawable_list);
        int len = typeArray.length();
        resIds = new int[len];
        for (int i = 0; i < len; i++){
            resIds[i] = typeArray.getResourceId(i, 0);
        }
        typeArray.recycle();
    }

    /**
     * Leaves datas null, so the grid shows nothing until notifyDataSetChanged(list) supplies
     * gifts.
     */
    public  GiftGridAdapter(Context context){
        this.context = context;
        viewHolders = new ArrayList<>();
        typeArray = context.getResources().obtainTypedArray(R.array.gift_drawable_list);
        int len = typeArray.length();
        resIds = new int[len];
        for (int i = 0; i < len; i++){
            resIds[i] = typeArray.getResourceId(i, 0);
        }
        typeArray.recycle();
    }

    @Override
    public GiftItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift_grid,parent,false);
        return new GiftItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftItemViewHolder holder, final int position) {
        final int finalPosition = position;
        if (!viewHolders.contains(holder)) viewHolders.add(holder);
        if (mOnItemClickListener != null){
            // A new handler is attached on each bind, holding the position the holder had at that
            // bind.
            holder.layoutGiftItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(finalPosition);
                    // Exactly one gift ends up selected: tapping position 2 of four gifts sets the
                    // flags to false, false, true, false, and the redraw then moves the highlight.
                    for (int i = 0;i < datas.size(); i++) {
                        if (i == finalPosition) {
                            datas.get(i).isSelected = true;
                        } else {
                            datas.get(i).isSelected = false;
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }

        if (datas != null && datas.size() > position){
            GiftListModel.Data data = datas.get(position);
            // A price of 50 shows as "50g".
            holder.tvGold.setText(data.price + "g");
            holder.tvGiftName.setText(data.giftname);
            // Gift ids must run from 1 up to the number of entries in the array; id 1 maps to
            // resIds[0], and any other id throws ArrayIndexOutOfBoundsException.
            holder.ivGiftPic.setImageResource(resIds[data.id-1]);
            if (data.isSelected){
                holder.layoutGiftItem.setBackgroundResource(R.drawable.bg_gift_selected);
            }else
                holder.layoutGiftItem.setBackgroundResource(0);
        }
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    public interface OnGiftItemClickListener{
        void onItemClick(int position);
    }

    /**
     * Replaces the list and redraws the whole grid; selection flags come with the new data.
     */
    public void notifyDataSetChanged(List<GiftListModel.Data> datas){
        this.datas = datas;
        notifyDataSetChanged();
    }

    class GiftItemViewHolder extends RecyclerView.ViewHolder{
        private ImageView ivGiftPic;
        private LinearLayout layoutGiftItem;
        private TextView tvGold;
        private TextView tvGiftName;

        public GiftItemViewHolder(View itemView) {
            super(itemView);
            ivGiftPic = (ImageView) itemView.findViewById(R.id.iv_gift_pic);
            layoutGiftItem = (LinearLayout) itemView.findViewById(R.id.layout_gift_item);
            tvGold = (TextView) itemView.findViewById(R.id.tv_gold);
            tvGiftName = (TextView) itemView.findViewById(R.id.tv_gift_name);

        }
    }
}

/*
 * Binds a post's comments to list rows, showing each commenter's name and comment text after
 * URL-decoding them from UTF-8, plus an avatar loaded with Universal Image Loader. The list comes
 * from the constructor and can be swapped later through notifyDataSetChange, which redraws every
 * row.
 */
package com.quavitia.newpetcircle.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.newpetcircle.activity.PostDetailActivity;
import com.quavitia.newpetcircle.bean.CommentListModel;
import com.quavitia.util.TempData;
import com.quavitia.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    private List<CommentListModel.Data> datas;
    private Context context;

    /**
     * Keeps a reference to the caller's list without copying it, so later changes to that list
     * show after a notify call.
     */
    public CommentAdapter(PostDetailActivity postDetailActivity, List<CommentListModel.Data> commentList) {
        datas = commentList;
        context = postDetailActivity;
    }

    /**
     * Replaces the list and asks RecyclerView to rebind every row.
     */
    public void notifyDataSetChange(List<CommentListModel.Data> datas) {
        this.datas = datas;
        super.notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_circle_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // Positions beyond the list size are skipped, so such a row keeps whatever a recycled
        // holder last showed.
        if (datas != null && datas.size() > position) {
            CommentListModel.Data data = datas.get(position);
            try {
                // URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters, so
                // "a+b%21" shows as "a b!".
                String decodeName = URLDecoder.decode(data.userName, "UTF-8");
                holder.tv_name.setText(decodeName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                String decodeStr = URLDecoder.decode(data.comment, "UTF-8");
                holder.tv_comment.setText(decodeStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Every avatar uses the shared user-head display options from TempData.
            ImageLoader.getInstance().displayImage(data.userHead,holder.iv_head,TempData.getUserHeadDisplayImageOptions());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return datas == null ? 0 : datas.size();
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {


        TextView tv_comment;
        TextView tv_name;
        TextView tv_time;
        CircleImageView iv_head;

        public CommentViewHolder(View itemView) {
            super(itemView);
            tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_head = (CircleImageView) itemView.findViewById(R.id.iv_head);
        }
    }
}

/*
 * Binds a list of post records to RecyclerView rows, choosing a picture-grid row or a video row
 * from each record's postType. onCreateViewHolder inflates the layout for the view type.
 * onBindViewHolder first fills the header fields shared through BaseViewHolder, then the grid
 * images or the video URI for the matching subclass. Post text and pet names are URL-decoded with
 * UTF-8 before display. Click listeners for the feed button, title area and avatar must be set
 * before rows are bound, because binding attaches only the listeners that are non-null at that
 * moment.
 */
package com.quavitia.newpetcircle.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.NineGridView;
import com.lzy.ninegrid.preview.NineGridViewClickAdapter;
import com.quavitia.R;
import com.quavitia.newpetcircle.bean.PostListModel;
import com.quavitia.util.CSUtils;
import com.quavitia.view.VMediaController;
import com.quavitia.view.VVideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends RecyclerView.Adapter {
    public static final int PIC_POST = 1;
    public static final int VIDEO_POST = 2;
    public static final int ADOPT_POST = 3;
    public static final int FIND_POST = 4;

    private Context context;
    private List<PostListModel.Data> datas;
    /**
     * feedType and btnType are parallel arrays indexed by petType minus one, so petType 1 picks
     * the first label with the yellow shape and petType 2 picks the second label with the red
     * shape.
     */
    private String[] feedType = {"送礼物", "助养它"};
    private int[] btnType = {R.drawable.shape_btn_yellow, R.drawable.shape_btn_red};
    private OnFeedClickListener mFeedClickListener;
    private OnTitleClickListener mTitleClickListener;
    private OnHeadClickListener mHeadClickListener;

    public PostListAdapter(Context context, List<PostListModel.Data> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Replaces the list reference rather than copying into it, then redraws every row, so the
     * caller's list becomes the adapter's backing data.
     */
    public void notifyDataSetChanged(List<PostListModel.Data> datas) {
        this.datas = datas;
        super.notifyDataSetChanged();
    }

    public void setOnFeedClickListener(OnFeedClickListener feedClickListener) {
        mFeedClickListener = feedClickListener;
    }

    public void setOnTitleClickListener(OnTitleClickListener titleClickListener) {
        mTitleClickListener = titleClickListener;
    }

    public void setOnHeadClickListener(OnHeadClickListener onHeadClickListener) {
        this.mHeadClickListener = onHeadClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The server's postType is returned unchanged, so PIC_POST (1) and VIDEO_POST (2) are the
        // values that onCreateViewHolder and onBindViewHolder compare against.
        int postType = datas.get(position).postType;
        return postType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseViewHolder holder = null;
        // Type 1 gets the picture layout with a NineGridView, and every other type value gets the
        // video layout; inflating with a null parent leaves the item root's layout params
        // unresolved against the RecyclerView.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pet_circle, null, false);
            holder = new InterestViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pet_circle_video, null, false);
            holder = new VideoViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,final int position) {
        // Every holder created by onCreateViewHolder extends BaseViewHolder, so this cast holds
        // for both row kinds.
        final BaseViewHolder baseViewHolder = (BaseViewHolder) viewHolder;
        // If the list shrank or is null, the row keeps whatever its recycled holder showed before,
        // and only the listeners below are attached.
        if (datas != null && datas.size() > position) {
            PostListModel.Data data = datas.get(position);
            try {
                // Decoding turns %XX sequences into UTF-8 characters and '+' into a space, so
                // "a%20b+c" is shown as "a b c".
                String decodeText = URLDecoder.decode(data.text, "UTF-8");
                baseViewHolder.tvPostText.setText(decodeText);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            baseViewHolder.tvPostTag.setText(CSUtils.listToString(data.tags));
            // A positive petType picks from the two arrays. Zero or a negative value restores the
            // text and background the button had at inflation, so a recycled holder does not keep
            // the previous row's label.
            if (data.petType > 0) {
                baseViewHolder.btnFeed.setText(feedType[data.petType - 1]);
                baseViewHolder.btnFeed.setBackgroundResource(btnType[data.petType - 1]);
            } else {
                baseViewHolder.btnFeed.setText(baseViewHolder.defaultFeedText);
                baseViewHolder.btnFeed.setBackgroundDrawable(baseViewHolder.defaultFeedBackground);
            }
            // A null or empty name shows a fixed placeholder label instead of a decoded name.
            if (data.petName == null || "".equals(data.petName)) {
                baseViewHolder.tvPostType.setText("等待领养");
            } else {
                try {
                    String decodePetName = URLDecoder.decode(data.petName, "UTF-8");
                    baseViewHolder.tvPostType.setText(decodePetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            baseViewHolder.tvPostLoc.setText(data.division);
            // Glide loads the avatar asynchronously and replaces any earlier request on the same
            // view, so a recycled row does not show a late image from its old position.
            Glide.with(context).load(data.petHead).into(baseViewHolder.ivHead);
            if (1 == getItemViewType(position)) {
                InterestViewHolder interestViewHolder = (InterestViewHolder) viewHolder;

                // Each URL serves as both the thumbnail and the big image, so the grid and its
                // preview load the same file; a fresh grid adapter is built on every bind.
                List<ImageInfo> imageInfoList = new ArrayList();
                for (String picurl : data.picUrl) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.setBigImageUrl(picurl);
                    imageInfo.setThumbnailUrl(picurl);
                    imageInfoList.add(imageInfo);
                }

                interestViewHolder.nineGrid.setAdapter(new NineGridViewClickAdapter(context, imageInfoList));
            } else if (2 == getItemViewType(position)) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;
                // Only the URI is set here; playback is driven through the media controller
                // attached in VideoViewHolder.
                videoViewHolder.videoView.setVideoURI(Uri.parse(data.vedioUrl));
            }
        }
        // Each handler reads getAdapterPosition at click time, so a row that moved after binding
        // reports its current index, or NO_POSITION (-1) if its item was removed before layout
        // caught up.
        if (mFeedClickListener != null) {
            baseViewHolder.btnFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFeedClickListener.onFeedClick(baseViewHolder.getAdapterPosition());
                }
            });
        }
        if (mTitleClickListener != null) {
            baseViewHolder.petCircleItemTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTitleClickListener.onTitleClick(baseViewHolder.getAdapterPosition());
                }
            });
        }
        if (mHeadClickListener != null) {
            baseViewHolder.ivHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHeadClickListener.onHeadClick(baseViewHolder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return datas == null ? 0 : datas.size();
    }

    /**
     * The controller is created with the row's container frame, and because mediaController is a
     * per-holder field that starts null, each video row gets its own controller.
     */
    private class VideoViewHolder extends BaseViewHolder {
        private FrameLayout videoViewContainer;
        private VVideoView videoView;
        private VMediaController mediaController;

        public VideoViewHolder(View itemView) {
            super(itemView);
            videoViewContainer = (FrameLayout) itemView.findViewById(R.id.video_view_container);
            videoView = (VVideoView) itemView.findViewById(R.id.video_view);
            if (mediaController == null) {
                mediaController = new VMediaController(context, true, videoViewContainer);
            }
            videoView.setMediaController(mediaController);
        }
    }

    private class InterestViewHolder extends BaseViewHolder {
        private NineGridView nineGrid;

        public InterestViewHolder(View itemView) {
            super(itemView);
            nineGrid = (NineGridView) itemView.findViewById(R.id.nineGrid);
        }
    }

    /**
     * Looks up the views common to both item layouts, so both layouts must contain these ids.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout petCircleItemTitle;
        public ImageView ivHead;
        public ImageView ivBadge;
        public TextView tvPostType;
        public TextView tvPostTag;
        public TextView tvPostLoc;
        public TextView btnFeed;
        public TextView tvPostText;
        private CharSequence defaultFeedText;
        private Drawable defaultFeedBackground;

        public BaseViewHolder(View itemView) {
            super(itemView);
            petCircleItemTitle = (RelativeLayout) itemView.findViewById(R.id.pet_circle_item_title);
            ivHead = (ImageView) itemView.findViewById(R.id.iv_head);
            ivBadge = (ImageView) itemView.findViewById(R.id.iv_badge);
            tvPostType = (TextView) itemView.findViewById(R.id.tv_post_type);
            tvPostTag = (TextView) itemView.findViewById(R.id.tv_post_tag);
            tvPostLoc = (TextView) itemView.findViewById(R.id.tv_post_loc);
            btnFeed = (TextView) itemView.findViewById(R.id.btn_feed);
            // Captures the layout's own button text and background before any bind changes them,
            // so rows without a petType can be reset to these values.
            defaultFeedText = btnFeed.getText();
            defaultFeedBackground = btnFeed.getBackground();
            tvPostText = (TextView) itemView.findViewById(R.id.tv_post_text);
        }
    }

    /**
     * The callback receives the adapter position, which the caller uses to index its own copy of
     * the list.
     */
    public interface OnFeedClickListener {
        void onFeedClick(int position);
    }

    public interface OnTitleClickListener {
        void onTitleClick(int position);
    }

    public interface OnHeadClickListener {
        void onHeadClick(int position);
    }
}

/*
 * Shows a pet's album as a three-column grid loaded from the server with the "petid" intent extra.
 * onCreate wraps the grid in a LoadDataView, builds the adapter over a shared list, sets the START
 * state and fetches; both retry click listeners fetch again. The callback parses the response into
 * AlbumModel, replaces the list contents and moves the LoadDataView to SUCCESS, EMPTY or FAILURE.
 * PetAlbumAdapter picks a row type from each URL's ending. Image rows load through ImageLoader and
 * open SpaceImageDetailActivity with the thumbnail's screen position and size; video rows show a
 * placeholder and open VideoViewActivity.
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.entity.ViewStatus;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* Description:宠物相册列表
 */
public class PetAlbumActivity extends BaseActivity {

    private String petId;
    private RecyclerView petAlbumGridView;
    private LoadDataView loadDataView;
    /**
     * The adapter holds this same reference, so updates must change it in place and then call
     * notifyDataSetChanged.
     */
    private List<AlbumBean> list;
    private RecyclerView.LayoutManager mLayoutManager;
    private PetAlbumAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_album);
        // This retry handler moves back to START before fetching again.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.pet_album_grid_view), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getPetAlbumList();
            }
        });
        initViews();
        loadDataView.changeStatusView(ViewStatus.START);
        // This listener set on the LoadDataView itself fetches again without first switching to
        // START.
        loadDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPetAlbumList();
            }
        });
        getPetAlbumList();

    }

    private void initViews(){
        setTopBackListener();
        setTopTitle("宠物相册");

        list = new ArrayList<AlbumBean>();
        petAlbumGridView = (RecyclerView) findViewById(R.id.pet_album_grid_view);
        // 三列网格布局
        mLayoutManager = new GridLayoutManager(this, 3);
        petAlbumGridView.setLayoutManager(mLayoutManager);
        mAdapter = new PetAlbumAdapter(list);
        petAlbumGridView.setAdapter(mAdapter);
        // Tells RecyclerView that item changes do not change its own size, so it can skip relayout
        // of itself when items change.
        petAlbumGridView.setHasFixedSize(true);
    }

    private void getPetAlbumList(){
         // Read again on every call, so retries send the same value the screen was started with.
         petId = getIntent().getStringExtra("petid");
        HashMap<String , String> params = new HashMap<>();
        params.put("albumset", petId);
        AsyncHttpUtils.loadData(PetAlbumActivity.this, "http://api.sample.example:30153/user_getAlbum.action",params , new ValidateCallback() {
            @Override
            public void loginInvalid(String invalidMsg) {
            }

            @Override
            public void failure(String errorMsg) {
                // The items already shown stay in the list; only the status changes and the
                // server's message appears in a dialog.
                loadDataView.changeStatusView(ViewStatus.EMPTY);
                new AlertDialog.Builder(PetAlbumActivity.this)
                        .setMessage(errorMsg)
                        .setPositiveButton("确认", null)
                        .show();
            }

            @Override
            public void success(String data) {
                AlbumModel modle = null;
                try {
                    modle = TempData.getGson().fromJson(data, AlbumModel.class);
                } catch (JsonParseException e) {
                    modle = null;
                } finally {
                    // There are three outcomes. Items present gives SUCCESS. A parsed model with a
                    // null or empty album gives EMPTY and keeps the old items. No model gives a
                    // toast and FAILURE, which also covers a parse exception.
                    if(modle != null){
                        if(modle.album != null && modle.album.size() > 0){
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            list.clear();
                            list.addAll(modle.album);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        ToastUtils.showShortToast(PetAlbumActivity.this, "解析数据出错...");
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* 相册对象模型
     */
    class AlbumModel{
        /**
         * Gson fills these by matching field names to response keys; this screen reads only album.
         */
        String code ;
        String msg;
        List<AlbumBean> album;
    }
    /* 宠物相册对象
     */
    class AlbumBean{
        /**
         * url both decides the row type and is passed to the viewer screen that opens on tap.
         */
        String fileid;
        String albumset;
        String url;
        String createdate;
    }

    /**
     * Both row types use this single holder, because every row inflates the same item_pet_album
     * layout.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder{
        public ImageView imageView;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_pet_album);
        }
    }

    class PetAlbumAdapter extends RecyclerView.Adapter {
        final int TYPE_IMAGE = 0;
        final int TYPE_VIDEO = 1;

        private List<AlbumBean> list;

        /**
         * Shared by all bindings and overwritten on each bind, which is why click listeners
         * capture a local copy instead.
         */
        ImageViewHolder ivh = null;

        public PetAlbumAdapter(List<AlbumBean> list){
            this.list = list;
        }

        @Override
        public int getItemViewType(int position) {
            AlbumBean bean = list.get(position);
            // The check is case-sensitive and needs no dot: "a.jpg" and "ajpg" are images, while
            // "a.JPG" or "a.png" fall through to the base method, which returns 0, the same as
            // TYPE_IMAGE.
            if(bean.url.endsWith("jpg") || bean.url.endsWith("jpeg")){
                return TYPE_IMAGE;
            }else if(bean.url.endsWith("mp4")){
                return TYPE_VIDEO;
            }
            return super.getItemViewType(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_album, parent , false);
            ImageViewHolder vh = null;
            // Every branch builds the same holder; the view type matters only when binding.
            switch (viewType){
                case TYPE_IMAGE:
                    vh = new ImageViewHolder(view);
                    break;
                case TYPE_VIDEO:
                    vh = new ImageViewHolder(view);
                    break;
                default:
                    vh = new ImageViewHolder(view);
                    break;
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AlbumBean bean = list.get(position);
            if(holder != null){
                // The type is computed again from the URL to choose how to bind the row.
                switch (getItemViewType(position)){
                    case TYPE_IMAGE:
                        ivh = (ImageViewHolder) holder;
                        ivh.imageView.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(bean.url, ivh.imageView,
                                TempData.getOptions());
                        // Pins this row's holder; reading the ivh field at click time could give a
                        // holder bound later.
                        final ImageViewHolder finalVh = ivh;
                        ivh.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(PetAlbumActivity.this , SpaceImageDetailActivity.class);
                                intent.putExtra("picurl", bean.url);

                                // Filled with the thumbnail's left and top on screen; these are
                                // sent together with its width and height, so the detail screen
                                // receives the thumbnail's on-screen bounds.
                                int[] location = new int[2] ;
                                finalVh.imageView.getLocationOnScreen(location);
                                intent.putExtra("locationX", location[0]);
                                intent.putExtra("locationY", location[1]);

                                intent.putExtra("width", finalVh.imageView.getWidth());
                                intent.putExtra("height", finalVh.imageView.getHeight());
                                startActivity(intent);
                                // Passing 0 for both animations turns off the default activity
                                // transition.
                                overridePendingTransition(0, 0);

                            }
                        });
                        break;
                    case TYPE_VIDEO:
                        ivh = (ImageViewHolder) holder;
                        ivh.imageView.setVisibility(View.VISIBLE);
                        // Video rows show a fixed drawable and do not load the URL as an image.
                        ivh.imageView.setImageResource(R.drawable.video_view_bg);
                        ivh.imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(PetAlbumActivity.this,
                                        VideoViewActivity.class);
                                intent.putExtra("url",bean.url);
                                startActivity(intent);
                            }
                        });
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

}

/*
 * Lets a user pick one of their pets and then publish a prepared post under it. The post arrives
 * as a serialized extra; getPetList fills the shared protocols list that SelectAdapter displays,
 * and a tap on a row's radio icon stores that pet's id in petid. Confirm uploads the first file of
 * the post through UpLoadPresenter, whose success callback stores the returned url and fileid and
 * then fires attachPicToAlbum and post. petid, picId and uploadurl are the state shared between
 * these steps, so confirm does nothing until a pet is picked.
 */
package com.quavitia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.event.RefreshEvent;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.protocol.PostProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SelectPetActivity extends BaseActivity implements UploadView {
    private TextView rightText;
    private RecyclerView petRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SelectAdapter mAdapter;
    private ImageView confirmBtn;
    private PostProtocol.Post post;
    private List<PetDetailsProtocol> protocols;
    private UpLoadPresenter upLoadPresenter;
    /**
     * Empty strings mean not yet known: petid is filled by a radio tap, picId and uploadurl by the
     * upload response.
     */
    private String picId = "", petid = "", uploadurl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pet);
        post = (PostProtocol.Post) getIntent().getSerializableExtra("post");
        upLoadPresenter = new UpLoadPresenter(this);
        initView();
        getPetList();
    }

    private void initView() {
        setTopBackListener();
        setTopTitle("请选择宠物");
        EventBus.getDefault().register(this);
        rightText = (TextView) findViewById(R.id.top_right_textview);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("取消");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter keeps this same list object, so later refreshes must change it in place
        // rather than assign a new list.
        protocols = new ArrayList<>();
        petRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        petRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        petRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new SelectAdapter(this, protocols);
        petRecyclerView.setAdapter(mAdapter);

        confirmBtn = (ImageView) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeat uploads while one is running; it is enabled
                // again by the upload or post failure callbacks.
                if (!"".equals(petid)) {
                    confirmBtn.setEnabled(false);
                    // Only the first entry of post.filePath is uploaded.
                    upLoadPresenter.uploadPicture(SelectPetActivity.this, new File(post.filePath.get(0)));
                }
            }
        });
    }

    private void getPetList() {
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        // userId is appended straight after the path with no separator, so an id of 42 gives a URL
        // ending in mypetlist42; no body parameters are sent.
        String url = "http://api.app.example:30154/pet/mypetlist" + userId;
        HashMap<String, String> appParamsMap = new HashMap<>();
        AsyncHttpUtils.loadData(this, url, appParamsMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String content) {
                PetDetailsModel petDetailsModel = null;
                try {
                    petDetailsModel = TempData.getGson().fromJson(content, PetDetailsModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Four outcomes: a parse failure (null model) or an empty list asks the user
                    // to create a pet, a non-empty list replaces the shown rows, and a null
                    // listPet changes nothing; the adapter is refreshed in every case.
                    if (petDetailsModel != null) {
                        if (petDetailsModel.listPet != null && petDetailsModel.listPet.size() > 0) {
                            protocols.clear();
                            protocols.addAll(petDetailsModel.listPet);
                        } else if (petDetailsModel.listPet != null && petDetailsModel.listPet.size() == 0) {
                            showMyDiaglog();
                        }

                    } else {
                        showMyDiaglog();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    private void showMyDiaglog(){
        // The dialog has only a confirm button, which opens AddPetActivity without finishing this
        // screen.
        new AlertDialog.Builder(this).setTitle("请创建你的伙伴")
                .setMessage("您还没有小伙伴，无法发帖，点击确认去创建你的小伙伴")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(SelectPetActivity.this, AddPetActivity.class));
                    }
                }).show();
    }
    private void attachPicToAlbum() {
        // The progress dialog opened here is not closed by this request's callbacks; post, started
        // right after, closes it when it completes.
        dialogShow();
        HashMap<String, String> params = new HashMap<>();
        params.put("albumset", petid);
        params.put("albumtype", "2");
        params.put("fileid", picId);
        params.put("url", uploadurl);
        AsyncHttpUtils.loadData(this, HttpRequest.ATTACH_PIC_TO_ABLUM, params, new ValidateCallback() {

            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String content) {
            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    private void post() {
        HashMap<String, String> params = new HashMap<>();
        params.put("location", "");
        params.put("userID", PreferenceUtils.getPrefString(this, "userId", ""));

        // The key depends on the file's ending: a path ending in jpg sends picurl, one ending in
        // mp4 sends videourl, and any other ending sends neither.
        if (post.filePath.get(0).endsWith("jpg")) {
            params.put("picurl", uploadurl);
        } else if (post.filePath.get(0).endsWith("mp4")) {
            params.put("videourl", uploadurl);
        }
        params.put("fileid", picId);
        params.put("shuoshuo", post.shuoshuo);
        params.put("albumset", petid);
        params.put("type",post.type);
        AsyncHttpUtils.loadData(this, HttpRequest.POST_URL, params, new ValidateCallback() {

            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String content) {
                ToastUtils.showShortToast(SelectPetActivity.this, "发帖成功");
                dialogDismiss();
                // Subscribers registered for the com.quavitia.refresh_list tag are told to reload
                // before this screen closes with RESULT_OK.
                EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(String msg) {
                dialogDismiss();
                confirmBtn.setEnabled(true);
                ToastUtils.showShortToast(SelectPetActivity.this, "发帖失败");

            }
        });
    }

    /**
     * Called by UpLoadPresenter after the upload. The response must be JSON with url and fileid;
     * if either is missing the JSONException is only logged, nothing is posted and confirm stays
     * disabled.
     */
    @Override
    public void success(String result, String filepath) {
        dialogDismiss();
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject temp = new JSONObject(result);
                uploadurl = temp.getString("url");
                picId = temp.getString("fileid");
                // The album attach and the post are started one after the other without waiting
                // for each other, both using the url and fileid just stored.
                attachPicToAlbum();
                post();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * On upload failure confirm is enabled again so the user can retry.
     */
    @Override
    public void failure(String msg) {
        dialogDismiss();
        confirmBtn.setEnabled(true);
        ToastUtils.showShortToast(this, "上传图片失败");

    }

    /**
     * Gson fills listPet from the JSON key of the same name; a missing key leaves it null.
     */
    class PetDetailsModel {
        public List<PetDetailsProtocol> listPet;
    }

    /**
     * Shows one row per pet with a radio-style icon and keeps a single selection: mSelectedItem is
     * the chosen position, -1 for none.
     */
    class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<PetDetailsProtocol> petDetailsProtocolList;

        public int mSelectedItem = -1;

        /**
         * Gets each holder at its first bind; the contains check keeps a recycled holder from
         * being added twice.
         */
        private List<ViewHolder> viewHolderList = new ArrayList<>();


        private Context context;

        public SelectAdapter(Context context, List<PetDetailsProtocol> petDetailsProtocolList) {
            this.context = context;
            this.petDetailsProtocolList = petDetailsProtocolList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the layout params of the row's root from the XML
            // are not applied.
            View view = LayoutInflater.from(context).inflate(R.layout.item_pet_select, null, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PetDetailsProtocol item = petDetailsProtocolList.get(position);
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.setPosition(position);
            if (!viewHolderList.contains(viewHolder)) {
                viewHolderList.add(viewHolder);
            }
            // The icon follows mSelectedItem, not the item's isChecked flag, so a rebind after
            // notifyItemChanged draws the new state.
            viewHolder.radioButton.setImageResource(position == mSelectedItem ? R.drawable.ic_cb_checked : R.drawable.ic_cb_unchecked);
            viewHolder.petName.setText(item.petname);
            viewHolder.petType.setText(item.petType);
            if (!"".equals(item.petHead)) {
                ImageLoader.getInstance().displayImage(item.petHead, viewHolder.petHead, TempData.getUserHeadDisplayImageOptions());
            }

            viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position at tap time, which stays
                    // right even if the list moved after binding.
                    mSelectedItem = viewHolder.getAdapterPosition();
                    notifyRadioButtonChanged();

                }
            });
        }

        @Override
        public int getItemCount() {
            return petDetailsProtocolList.size();
        }

        /**
         * Walks every item, refreshing and unchecking the one still flagged that is not selected,
         * and checking the selected one while copying its petid. Moving from row 0 to row 2
         * refreshes rows 0 and 2 and sets petid to row 2's id; tapping the already selected row
         * changes nothing.
         */
        public void notifyRadioButtonChanged() {
            for (int i = 0; i < petDetailsProtocolList.size(); i++) {
                if (petDetailsProtocolList.get(i).isChecked && i != mSelectedItem) {
                    notifyItemChanged(i);
                    petDetailsProtocolList.get(i).isChecked = false;
                } else if (!petDetailsProtocolList.get(i).isChecked && i == mSelectedItem) {
                    notifyItemChanged(i);
                    petid = petDetailsProtocolList.get(i).petid;
                    petDetailsProtocolList.get(i).isChecked = true;
                }

            }
        }


    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView petHead;
        private TextView petName;
        private TextView petType;
        private ImageView radioButton;
        /**
         * Set on every bind to the row's bind-time position.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            petHead = (CircleImageView) itemView.findViewById(R.id.pet_cover_img);
            petName = (TextView) itemView.findViewById(R.id.pet_name_textview);
            petType = (TextView) itemView.findViewById(R.id.pet_type_textview);
            radioButton = (ImageView) itemView.findViewById(R.id.radio_button);
        }
    }

}

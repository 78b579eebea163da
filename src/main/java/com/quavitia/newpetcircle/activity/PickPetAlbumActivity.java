/*
 * Lets the user pick one of their pets before making a photo or video post, then opens the
 * matching edit screen with the chosen pet id. Each time the screen resumes, getPetList fetches
 * the user's pets and, on a non-empty result, refills petDataList, which SelectAdapter shows with
 * one of two row layouts chosen by pet type. Tapping a row calls notifyRadioButtonChanged, which
 * keeps at most one selected flag across the list and records its id in petid. The confirm button
 * reads petid and the actionflag extra to choose the next screen. When the server reports no pets,
 * or the response cannot be parsed, a dialog offers to open the pet creation screen, and a
 * RESULT_OK from the edit screen is passed back to this screen's caller before it closes.
 */
package com.quavitia.newpetcircle.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavitia.BaseActivity;
import com.quavitia.QuarterApplication;
import com.quavitia.R;
import com.quavitia.newpetfile.PetFileActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

public class PickPetAlbumActivity extends BaseActivity {

    /**
     * Request code used for both edit screens; onActivityResult reacts only to this code.
     */
    private static final int EDIT_REQUEST_CODE = 100;

    private RecyclerView rvPetList;
    private RecyclerView.LayoutManager layoutManager;
    private SelectAdapter mAdapter;

    /**
     * The adapter holds this same list instance, so getPetList updates the rows by clearing and
     * refilling it in place rather than assigning a new list.
     */
    private List<PetData> petDataList;

    /**
     * Set from the caller's "actionflag" extra: 1 opens the photo editor and 2 the video editor.
     * The default -1, or any other value, makes the confirm button do nothing even when a pet is
     * chosen.
     */
    private int actionflag;

    private TextView rightText;
    private ImageView confirmBtn;

    /**
     * Id of the selected pet, with "" meaning nothing is selected; set by notifyRadioButtonChanged
     * and reset to "" whenever a new non-empty list arrives.
     */
    private String petid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_pet_album);

        QuarterApplication.getInstance().addActivity(this);

        actionflag = getIntent().getIntExtra("actionflag", -1);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the user comes back,
        // for example after creating a pet from the dialog.
        getPetList();
    }

    @Override
    protected void onDestroy() {

        QuarterApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private void initView() {
        setTopBackListener();
        setTopTitle("请选择宠物");

        EventBus.getDefault().register(this);

        petDataList = new ArrayList<>();

        rvPetList = (RecyclerView) findViewById(R.id.recycler_view);
        rvPetList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        rvPetList.setLayoutManager(layoutManager);
        mAdapter = new SelectAdapter(this, petDataList);
        rvPetList.setAdapter(mAdapter);

        // Adds 20 px above every row except the first, so gaps appear only between rows.
        rvPetList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildLayoutPosition(view) != 0) {
                    outRect.top = 20;
                }
            }
        });

        confirmBtn = (ImageView) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // petid is non-empty only after a row has been tapped since the last list load.
                if (!"".equals(petid)) {
                    Intent intent = new Intent();
                    intent.putExtra("petid", petid);
                    switch (actionflag) {
                        case 1:
                            intent.setClass(PickPetAlbumActivity.this, PhotoPostEditActivity.class);
                            startActivityForResult(intent, EDIT_REQUEST_CODE);
                            break;
                        case 2:
                            intent.setClass(PickPetAlbumActivity.this, VideoPostEditActivity.class);
                            startActivityForResult(intent, EDIT_REQUEST_CODE);
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtils.showLongToast(PickPetAlbumActivity.this, "请选择宠物");
                    // The button is disabled after the hint; notifyRadioButtonChanged enables it
                    // again once a pet becomes selected.
                    confirmBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result closes this screen; a cancelled edit leaves the user here to
        // choose again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EDIT_REQUEST_CODE:
                    // Passing RESULT_OK on lets the caller close as well; PostActionActivity
                    // finishes when it receives it.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {

        CircleImageView petIcon;
        ImageView radioButton;
        RelativeLayout rlItem;

        /**
         * Position of the item last bound to this holder. Row click listeners read it at click
         * time, so a reused holder reports its current item rather than the one it was first bound
         * to.
         */
        public int position;

        public void setPosition(int position) {
            this.position = position;
        }

        BaseViewHolder(View itemView) {
            super(itemView);
            petIcon = (CircleImageView) itemView.findViewById(R.id.civ_icon);
            radioButton = (ImageView) itemView.findViewById(R.id.radio_button);
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_pet_album_item);
        }
    }

    private class HomeViewHolder extends BaseViewHolder {

        TextView petName;
        TextView petType;

        HomeViewHolder(View itemView) {
            super(itemView);
            petName = (TextView) itemView.findViewById(R.id.tv_pet_name);
            petType = (TextView) itemView.findViewById(R.id.tv_pet_type);
        }
    }

    private class StrayViewHolder extends BaseViewHolder {

        TextView petSaveType;
        TextView petPosition;

        StrayViewHolder(View itemView) {
            super(itemView);
            petSaveType = (TextView) itemView.findViewById(R.id.tv_save_type);
            petPosition = (TextView) itemView.findViewById(R.id.tv_position);
        }
    }

    class SelectAdapter extends RecyclerView.Adapter {

        private Context context;
        private List<PetData> petDataList;

        private static final int HOME = 0;
        private static final int STRAY = 1;

        private List<BaseViewHolder> viewHolderList;

        public SelectAdapter(Context context, List<PetData> data) {
            this.context = context;
            this.petDataList = data;
            this.viewHolderList = new ArrayList<>();
        }

        @Override
        public int getItemViewType(int position) {
            // pettype 1 selects the home layout; every other value, including 0, falls to the
            // stray layout.
            if (1 == petDataList.get(position).pettype) {
                return HOME;
            }
            else {
                return STRAY;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder;
            switch (viewType) {
                case HOME: {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_pick_home_pet, null, false);
                    holder = new HomeViewHolder(view);
                }
                break;
                case STRAY:
                // Unknown view types share the stray layout, so holder is always assigned before
                // it is returned.
                default: {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_pick_stray_pet, null, false);
                    holder = new StrayViewHolder(view);
                }
                break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PetData petData = petDataList.get(position);
            if (holder instanceof HomeViewHolder) {
                final HomeViewHolder homeViewHolder = (HomeViewHolder) holder;
                homeViewHolder.setPosition(position);
                viewHolderList.add(homeViewHolder);

                try {
                    // The nickname is URL-decoded as UTF-8, so "Bo%20Bo" shows as "Bo Bo"; a null
                    // nickname becomes an empty name.
                    homeViewHolder.petName.setText(URLDecoder.decode(petData.nickname == null ? "" : petData.nickname, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the raw nickname; UTF-8 is a charset every Java platform must
                    // support, so this branch is not expected to run.
                    homeViewHolder.petName.setText(petData.nickname);
                }
                homeViewHolder.petType.setText(petData.division);
                // An empty icon URL loads null into the view, so a reused row does not keep
                // showing a previous pet's picture.
                if (!"".equals(petData.peticon)) {
                    Glide.with(PickPetAlbumActivity.this)
                            .load(petData.peticon)
                            .into(homeViewHolder.petIcon);
                } else {
                    Glide.with(PickPetAlbumActivity.this)
                            .load((String) null)
                            .into(homeViewHolder.petIcon);
                }

                // The checkbox image mirrors isSelected, which only notifyRadioButtonChanged
                // changes.
                if (petData.isSelected) {
                    homeViewHolder.radioButton.setImageResource(R.drawable.ic_cb_checked);
                } else {
                    homeViewHolder.radioButton.setImageResource(R.drawable.ic_cb_unchecked);
                }

                homeViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyRadioButtonChanged(homeViewHolder.position);
                    }
                });
            } else if (holder instanceof StrayViewHolder) {
                final StrayViewHolder strayViewHolder = (StrayViewHolder) holder;
                strayViewHolder.setPosition(position);
                viewHolderList.add(strayViewHolder);

                // Stray rows show save type and position in place of the name and division shown
                // on home rows.
                strayViewHolder.petSaveType.setText(petData.savetype);
                strayViewHolder.petPosition.setText(petData.position);
                if (!"".equals(petData.peticon)) {
                    Glide.with(PickPetAlbumActivity.this)
                            .load(petData.peticon)
                            .into(strayViewHolder.petIcon);
                } else {
                    Glide.with(PickPetAlbumActivity.this)
                            .load((String) null)
                            .into(strayViewHolder.petIcon);
                }

                if (petData.isSelected) {
                    strayViewHolder.radioButton.setImageResource(R.drawable.ic_cb_checked);
                } else {
                    strayViewHolder.radioButton.setImageResource(R.drawable.ic_cb_unchecked);
                }

                strayViewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyRadioButtonChanged(strayViewHolder.position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return petDataList.size();
        }

        /**
         * Enforces a single selection by walking the whole list once: every selected item other
         * than selectedPosition is cleared, and selectedPosition is selected if it was not
         * already. Example: with item 0 selected, tapping item 2 clears item 0, selects item 2,
         * stores item 2's petid and enables confirm. Tapping the item that is already selected
         * changes nothing, so a selection cannot be undone by tapping it again.
         */
        public void notifyRadioButtonChanged(int selectedPosition) {
            for (int i = 0; i < petDataList.size(); i++) {
                if (petDataList.get(i).isSelected && i != selectedPosition) {
                    petDataList.get(i).isSelected = false;
                } else if (!petDataList.get(i).isSelected && i == selectedPosition) {
                    petid = petDataList.get(i).petid;
                    confirmBtn.setEnabled(true);
                    petDataList.get(i).isSelected = true;
                }
            }

            // Rebinds every row so both the old and the new checkbox images update.
            notifyDataSetChanged();
        }
    }

    /**
     * Shape of the pet list response as Gson parses it: data holds the pets and msg the server's
     * message, which getPetList compares against the no-pets text.
     */
    @SuppressWarnings("unused")
    private class PetDetailsModel {

        public List<PetData> data;
        public boolean success;
        public String msg;

    }

    /**
     * One pet row, filled by Gson from matching JSON field names; pettype picks the row layout and
     * isSelected holds the row's selection state on this screen.
     */
    private class PetData {

        boolean isSelected;
        public String division;
        public String nickname;
        public String peticon;
        public String savetype;
        public String position;
        public int pettype;
        public String petid;
    }

    private void getPetList() {
        // Uses the saved user id, or "" when none is stored.
        String userId = PreferenceUtils.getPrefString(this, "userId", "");

        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        String url = "http://api.app.example:30154/pet/allpetlist";
        AsyncHttpUtils.loadData(this, url, params, new ValidateCallback() {

            @Override
            public void success(String result) {
                PetDetailsModel petDetailsModel = null;
                // If parsing throws, the exception is caught and the finally block runs with a
                // null model. That shows the create-pet dialog and refreshes the list.
                try {
                    petDetailsModel = TempData.getGson().fromJson(result, PetDetailsModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (petDetailsModel != null) {
                        // A non-empty list replaces the current rows and clears petid, since the
                        // earlier selection may not exist in the new data.
                        if (petDetailsModel.data != null && petDetailsModel.data.size() > 0) {
                            petDataList.clear();
                            petDataList.addAll(petDetailsModel.data);
                            petid = "";
                        } else if (TextUtils.equals("查询到用户没有宠物", petDetailsModel.msg)) {
                            showMyDiaglog();
                        }
                    } else {
                        showMyDiaglog();
                    }

                    // Runs in every outcome, including after a parse failure.
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Network failures and an invalid login are both ignored, leaving the previous list on
            // screen.
            @Override
            public void failure(String result) {

            }

            @Override
            public void loginInvalid(String result) {

            }
        });
    }

    /**
     * Confirming opens PetFileActivity without finishing this screen, so onResume reloads the list
     * when the user returns.
     */
    private void showMyDiaglog() {

        new AlertDialog.Builder(this).setTitle("请创建你的伙伴")
                .setMessage("您还没有小伙伴，无法发帖，点击确认去创建你的小伙伴")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(PickPetAlbumActivity.this, PetFileActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }
}

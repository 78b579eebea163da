/*
 * Collects one pet's auction listing on a single screen: sex, age, health, vaccine and CFA flags,
 * prices, an optional web field, a short video, an icon, a set of pictures, and optional
 * certificate photos. Media comes from the camera, the video recorder, the crop screen, the
 * picture-selector library or a separate icon-and-picture activity. Each chosen local path is
 * appended to a result list and mirrored into the local fields of one
 * AuctionProtocol.PetDataProtocol record. Saving first validates the form. It then runs a chain of
 * uploads (icon, video, each picture, vaccine, CFA), where every success callback starts the next
 * step according to uploadTag and records the returned URL in urlHashMap. When the chain ends,
 * updateDB copies the URLs into the record, inserts or updates it through PetDao according to
 * actionTag, and finishes with RESULT_OK.
 */
package com.quavitia.market.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.QuarterApplication;
import com.quavitia.R;
import com.quavitia.market.bean.MediaDataBean;
import com.quavitia.market.database.PetDao;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ToastUtils;
import com.quavitia.view.IOSBottomDialog;
import com.soundcloud.android.crop.Crop;
import com.umeng.socialize.utils.Log;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the media and save buttons and as the UploadView whose success
 * and failure callbacks drive the upload chain one step at a time.
 */
public class PublishPetDataActivity extends BaseActivity implements View.OnClickListener, UploadView {

    /**
     * The activity itself, used as the Context for popups, dialogs, Glide, toasts and the upload
     * presenter.
     */
    private Context ctx=this;

    private QuarterApplication qtApp;
    private PetDao petDao;
    /**
     * Read from the launching intent. A value of 1 makes updateDB insert a new row and 3 makes it
     * update the row loaded by _id; with any other value updateDB writes nothing but still
     * finishes with RESULT_OK.
     */
    private int actionTag;

    private ImageView ivPetSex,ivHealth,ivVaccine,ivCfa,uploadVaccine,uploadCfa;
    private TextView tvPetSex,tvHealthState,tvVaccine,tvCfa,btnSavePet;
    private ImageView btnAddVideo,btnAddPic;
    private EditText etPetAge,etStartPrice,etStepPrice,etWeb;
    private RelativeLayout petSexLayout,healthLayout,vaccineLayout,cfaLayout;

    private List<String> petSexList;
    private List<String> healthList;
    private List<String> vaccineList;
    private List<String> cfaList;

    private ListPopupWindow petSexPop;
    private ListPopupWindow healthPop;
    private ListPopupWindow vaccinePop;
    private ListPopupWindow cfaPop;

    private IOSBottomDialog videoBottomDialog,vaccineBottomDialog,cfaBottomDialog;

    /**
     * The single record that holds every choice and local media path until updateDB adds the
     * uploaded URLs. It is loaded from the database in edit mode and created empty otherwise.
     */
    private AuctionProtocol.PetDataProtocol petDataProtocol;
    private UpLoadPresenter upLoadPresenter;
    private String auctionId;
    private String destFilePath;
    /**
     * cropFile is the crop destination built from the last camera capture; the crop branch of
     * onActivityResult reads it after the crop screen returns.
     */
    private File uriFile,fileCache,cropFile;
    /**
     * uriFilePath is the path of the latest camera or video capture, set before the capture
     * activity starts because the camera writes to that file and returns no path. A later capture
     * overwrites it.
     */
    private String uriFilePath,PUBLISH_CACHE_PATH;


    /**
     * These lists only grow as the user picks media. The uploads and updateDB use only the newest
     * entry, except picResult, which is rebuilt as a whole from the icon-and-picture activity and
     * uploaded entry by entry.
     */
    private List<String> videoResult;//视频录像结果集
    private List<String> iconResult;//宠物图标结果集
    private List<String> vaccineResult;//疫苗结果集
    private List<String> cfaResult;//CFA证书结果集
    private List<String> picResult;//宠物照片结果集

    /**
     * The three request codes are the keys onActivityResult switches on. The crop result comes
     * back under 6709, the request code the Crop library starts its activity with.
     */
    private static final int ADD_ICON_AND_PIC_REQUEST_CODE=1001;//进入选图列表页面requestCode
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1002;//相机拍照requestCode
    private static final int TAKE_VIDEO_ACTIVITY_REQUEST_CODE = 1003;//录像requestCode
    /**
     * Takes the value 2 for video, 4 for the vaccine certificate and 5 for the CFA certificate.
     * resultCallback, the crop branch of onActivityResult and showImage all read it to decide
     * where a result goes.
     */
    private int selectTag;//选图工具标志
    private FunctionOptions singleOptions,videoOptions;//选图工具配置
    private int pic_video;//权限获取后执行的操作,录像为1,拍照为2

    /**
     * onRequestPermissionsResult matches this code through the literal 200, so the two values must
     * stay equal.
     */
    private static final int permsRequestCode = 200;//请求动态权限
    /**
     * Both permissions are requested together. The result handler looks only at the first grant
     * result, which is CAMERA in this order.
     */
    private static final String[] perms = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};//声明要请求的权限

    /**
     * Index into picResult of the picture being uploaded. uploadVideoAndFetchUrl resets it to 0,
     * and success advances it.
     */
    private int picPosition=0;//网络上传图片遍历变量
    /**
     * Values 1 to 5 name the step whose upload is in flight (icon, video, picture, vaccine, CFA).
     * success dispatches on it to record the URL and start the next step.
     */
    private int uploadTag;//网络上传图片到服务器的标记
    /**
     * Because the icon, video, vaccine and CFA steps skip any path already in this map, a save
     * retried after a failure resumes past the steps that finished. Pictures are uploaded again
     * regardless.
     */
    private HashMap<String, String> urlHashMap;//用于存放本地图片路径和其对应返回的网络url，如{&picpath,网络url&}

    /**
     * Both FunctionOptions get this list through setSelectMedia. resultCallback replaces it or
     * adds to it and then clears it after each pick.
     */
    private List<LocalMedia> selectMedia=new ArrayList<>();
    /**
     * Sent to the icon-and-picture activity and replaced by the copy it returns, so that screen
     * reopens with the current selections.
     */
    private MediaDataBean mediaData=new MediaDataBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The init order matters. initParameters creates the result lists and may load the record
        // that initViews needs for restoreData, and the popup setups attach listeners to layouts
        // that initViews has just found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_pet_data);

        initParameters();
        initViews();
        initPetSexPop();
        initHealthPop();
        initVaccinePop();
        initCfaPop();
        qtApp= (QuarterApplication) getApplication();
        qtApp.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity call made in onCreate, so the application's activity list does
        // not keep this finished screen.
        qtApp.removeActivity(this);
        super.onDestroy();
    }

    private void initParameters(){
        // Folder on external storage that receives the cache copies of cropped photos and recorded
        // videos.
        PUBLISH_CACHE_PATH = Environment.getExternalStorageDirectory() + "/quarter/publish/";
        petDao=new PetDao(this);
        // The record is loaded only when actionTag is 3 and the intent carries an _id. The id is
        // turned into a string for the selection argument, and the first row returned is taken.
        if (getIntent().getIntExtra("actionTag",-1)!=-1){
            actionTag=getIntent().getIntExtra("actionTag",-1);
            if (actionTag==3&&getIntent().getLongExtra("_id",-1)!=-1){
                String id=String.valueOf(getIntent().getLongExtra("_id",-1));
                petDataProtocol= (AuctionProtocol.PetDataProtocol) petDao.query("_id=?",new String[]{id}).get(0);
            }
        }
        // Preference "current_aid", defaulting to an empty string. It is stored on the record here
        // for new records and written again in updateDB before saving.
        auctionId= PreferenceUtils.getPrefString(ctx,"current_aid","");
        iconResult=new ArrayList<>();
        vaccineResult=new ArrayList<>();
        cfaResult=new ArrayList<>();
        videoResult=new ArrayList<>();
        picResult=new ArrayList<>();
        urlHashMap=new HashMap<>();
        upLoadPresenter=new UpLoadPresenter(this);
        // Options for the vaccine and CFA "相册" (album) choices: crop at 1280 by 1280 with pixel
        // and quality compression enabled. This is why the callback reads getCompressPath for
        // those two tags.
        singleOptions= new FunctionOptions.Builder()
                .setType(1)
                .setCropMode(11)
                .setCompress(true)
                .setEnablePixelCompress(true)
                .setEnableQualityCompress(true)
                .setSelectMode(2)
                .setShowCamera(false)
                .setEnablePreview(true)
                .setCheckNumMode(true)
                .setEnableCrop(true)
                .setCropW(1280)
                .setCropH(1280)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .setSelectMedia(selectMedia)
                .create();
        // Options for the video "相册" (album) choice: compression to 320 by 240 and a 10-second
        // recording limit.
        videoOptions=new FunctionOptions.Builder()
                .setType(2)
                .setCompress(true)
                .setSelectMode(2)
                .setShowCamera(false)
                .setPreviewVideo(true)
                .setRecordVideoDefinition(0)
                .setRecordVideoSecond(10)
                .setCompressFlag(2)
                .setCompressW(320)
                .setCompressH(240)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .setSelectMedia(selectMedia)
                .create();
    }

    private void initViews(){
        setTopTitle("发布预约");
        setTopBackListener();

        ivPetSex= (ImageView) findViewById(R.id.iv_pet_sex);
        etPetAge= (EditText) findViewById(R.id.et_pet_age);
        ivHealth= (ImageView) findViewById(R.id.iv_health);
        ivVaccine= (ImageView) findViewById(R.id.iv_vaccine);
        uploadVaccine= (ImageView) findViewById(R.id.upload_vaccine);
        ivCfa= (ImageView) findViewById(R.id.iv_cfa);
        uploadCfa= (ImageView) findViewById(R.id.upload_cfa);

        tvPetSex= (TextView) findViewById(R.id.tv_pet_sex);
        tvHealthState= (TextView) findViewById(R.id.tv_health);
        tvVaccine= (TextView) findViewById(R.id.tv_vaccine);
        tvCfa= (TextView) findViewById(R.id.tv_cfa);

        petSexLayout= (RelativeLayout) findViewById(R.id.pet_sex_layout);
        healthLayout= (RelativeLayout) findViewById(R.id.health_layout);
        vaccineLayout= (RelativeLayout) findViewById(R.id.vaccine_layout);
        cfaLayout= (RelativeLayout) findViewById(R.id.cfa_layout);

        etStartPrice= (EditText) findViewById(R.id.et_start_price);
        etStepPrice= (EditText) findViewById(R.id.et_step_price);
        etWeb= (EditText) findViewById(R.id.et_web);

        btnAddVideo= (ImageView) findViewById(R.id.btn_add_video);
        btnAddVideo.setOnClickListener(this);
        btnAddPic= (ImageView) findViewById(R.id.btn_add_pic);
        btnAddPic.setOnClickListener(this);
        btnSavePet= (TextView) findViewById(R.id.btn_save_pet);
        btnSavePet.setOnClickListener(this);


        // In edit mode the loaded record is pushed back into the views. This must run after the
        // views are found, because restoreData sets their text. Otherwise a new record is started
        // and bound to the current auction id.
        if (petDataProtocol!=null){
            restoreData();
        }else {
            petDataProtocol=new AuctionProtocol.PetDataProtocol();
            petDataProtocol.auctionId=auctionId;
        }

        // On API 23 and above, recording needs both camera and storage permission. If either is
        // missing, both are requested and pic_video=1 lets the grant callback resume takeVideo.
        videoBottomDialog=new IOSBottomDialog.Builder(ctx).addOption("录像", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    // requestPermissions returns at once and its result is delivered later, so
                    // setting pic_video on the next line is still in time for the callback.
                    requestPermissions(perms, permsRequestCode);
                    pic_video=1;
                } else {//无需请求权限
                    takeVideo();
                }
            }
        }).addOption("相册", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                // Tag 2 tells resultCallback to treat the picked item as the video.
                selectTag=2;
                PictureConfig.getInstance().init(videoOptions).openPhoto(PublishPetDataActivity.this,resultCallback);//录像
            }
        }).create();

        //发布预约获取疫苗证书图片
        vaccineBottomDialog=new IOSBottomDialog.Builder(ctx).addOption("拍照", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                // selectTag is set before either branch, so the crop result or picker callback
                // lands in the vaccine fields even when a permission prompt comes first.
                selectTag=4;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(perms, permsRequestCode);
                    pic_video=2;
                } else {//无需请求权限
                    takePhoto();
                }
            }
        }).addOption("相册", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                selectTag=4;
                PictureConfig.getInstance().init(singleOptions).openPhoto(PublishPetDataActivity.this,resultCallback);
            }
        }).create();

        //发布预约获取CFA证书图片
        cfaBottomDialog=new IOSBottomDialog.Builder(ctx).addOption("拍照", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                // The same flow as the vaccine dialog, with tag 5 sending the photo to the CFA
                // fields.
                selectTag=5;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(perms, permsRequestCode);
                    pic_video=2;
                } else {//无需请求权限
                    takePhoto();
                }
            }
        }).addOption("相册", R.color.blue_4c9bff, new IOSBottomDialog.OnOptionClickListener1() {
            @Override
            public void onOptionClick(int flag, int position) {
                selectTag=5;
                PictureConfig.getInstance().init(singleOptions).openPhoto(PublishPetDataActivity.this,resultCallback);
            }
        }).create();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Only the permission request from this screen's dialogs is handled. A denial does
        // nothing, so the user has to tap the option again.
        switch (permsRequestCode) {
            case 200://权限请求的返回码
                // A grant of CAMERA alone is enough to continue, because only grantResults[0] is
                // checked. pic_video then chooses between video and photo.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//获取了相机的权限
                    if (pic_video==1){
                        takeVideo();
                    }else if (pic_video==2){
                        takePhoto();
                    }
                }
        }
    }

    /**
     * 还原相关数据
     */
    private void restoreData(){
        // Seeds each result list with the stored local path, so the upload steps and updateDB can
        // use these paths as keys in urlHashMap.
        iconResult.add(petDataProtocol.localIcon);
        videoResult.add(petDataProtocol.localVideo);
        vaccineResult.add(petDataProtocol.localVaccine);
        cfaResult.add(petDataProtocol.localCfa);

        // Index 1 - petSex maps the stored flag to genderArray. For example, petSex 1 gives index
        // 0, "公", and petSex 0 gives index 1, "母".
        tvPetSex.setText(genderArray[1 - petDataProtocol.petSex]);//公是1,母是0
        etPetAge.setText(petDataProtocol.petAge);
        // Health codes 1 to 3 map to indices 0 to 2. For example, healthState 2 shows
        // healthArray[1], "一般".
        tvHealthState.setText(healthArray[petDataProtocol.healthState-1]);//1-优良,2-一般,3-中下
        // stateArray is ordered "否", "是", so a 0 or 1 flag indexes it directly. The popup lists
        // use the reverse order and map by text instead, so positions from the two cannot be
        // swapped for each other.
        tvVaccine.setText(stateArray[petDataProtocol.vaccine]);//0-否,1-是
        tvCfa.setText(stateArray[petDataProtocol.cfa]);//0-否,1-是
        etStartPrice.setText(petDataProtocol.startPrice);
        etStepPrice.setText(petDataProtocol.stepPrice);

        Glide
                .with(ctx)
                .load(petDataProtocol.localVideo)
                .thumbnail(0.5f)
                .into(btnAddVideo);

        Glide
                .with(ctx)
                .load(petDataProtocol.localIcon)
                .thumbnail(0.5f)
                .into(btnAddPic);

        List<LocalMedia> iconMedia=new ArrayList<>();
        List<LocalMedia> picMedia=new ArrayList<>();

        // The pictures are rebuilt only when the record already holds uploaded picture URLs in
        // pic; the local paths themselves come from localPic.
        if (!TextUtils.isEmpty(petDataProtocol.pic)){
            // localPic is stored with a trailing comma. For example, "a.jpg,b.jpg," splits into
            // ["a.jpg", "b.jpg"], because String.split drops trailing empty strings, and a single
            // "a.jpg," still passes the comma test and splits into ["a.jpg"].
            if (petDataProtocol.localPic.indexOf(",")>0){
                String[] picArray=petDataProtocol.localPic.split(",");

                for (int i=0;i<picArray.length;i++){
                    if (picArray[i]!=""){
                        picMedia.add(new LocalMedia(picArray[i],0,0, 1));
                        picResult.add(picArray[i]);
                    }
                }
            }else {
                picMedia.add(new LocalMedia(petDataProtocol.localPic,0,0, 1));
                picResult.add(petDataProtocol.localPic);
            }
        }

            // The icon entry is always built from localIcon, so the icon-and-picture screen gets
            // exactly one icon item.
            LocalMedia localMedia=new LocalMedia(petDataProtocol.localIcon,0,0, 1);
            iconMedia.add(localMedia);


        // Setting both lists here lets the icon-and-picture activity start with the restored
        // selections when btn_add_pic is tapped.
        mediaData.iconMedia=iconMedia;
        mediaData.picMedia=picMedia;
    }

    /**
     * 宠物性别选择
     */
    private void initPetSexPop() {
        // The list order 公, 母 combined with petSex = 1 - position stores 1 for 公 and 0 for 母,
        // which matches the lookup in restoreData.
        petSexList = new ArrayList<>();
        petSexList.add("公");
        petSexList.add("母");

        petSexPop = new ListPopupWindow(ctx);
        petSexPop.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, petSexList));
        petSexPop.setWidth(ListPopupWindow.WRAP_CONTENT);
        petSexPop.setHeight(ListPopupWindow.WRAP_CONTENT);
        petSexPop.setAnchorView(tvPetSex);
        petSexPop.setModal(true);
        petSexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivPetSex.setImageResource(R.drawable.icon_up_arrow);
                petSexPop.show();
            }
        });

        petSexPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvPetSex.setText(petSexList.get(position));//公是1,母是0

                // For example, tapping position 1 ("母") stores 0.
                petDataProtocol.petSex=1-position;
                petSexPop.dismiss();
            }
        });
        petSexPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivPetSex.setImageResource(R.drawable.icon_down_arrow);
            }
        });
    }

    /**
     * 宠物健康状态选择
     */
    private void initHealthPop(){
        // The three health labels, in the order that healthState - 1 indexes in restoreData.
        healthList = new ArrayList<>();
        healthList.add("优良");
        healthList.add("一般");
        healthList.add("中下");

        healthPop = new ListPopupWindow(ctx);
        healthPop.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, healthList));
        healthPop.setWidth(ListPopupWindow.WRAP_CONTENT);
        healthPop.setHeight(ListPopupWindow.WRAP_CONTENT);
        healthPop.setAnchorView(tvHealthState);
        healthPop.setModal(true);
        healthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivHealth.setImageResource(R.drawable.icon_up_arrow);
                healthPop.show();
            }
        });

        healthPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvHealthState.setText(healthList.get(position));

                // Positions 0 to 2 are stored as codes 1 to 3. For example, "中下" at position 2 is
                // stored as 3.
                petDataProtocol.healthState=position+1;
                healthPop.dismiss();
            }
        });
        healthPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivHealth.setImageResource(R.drawable.icon_down_arrow);
            }
        });
    }

    /**
     * 疫苗接种情况选择
     */
    private void initVaccinePop() {
        // The order is "是", "否", the reverse of stateArray, so the click handler maps by text
        // rather than by position.
        vaccineList = new ArrayList<>();
        vaccineList.add("是");
        vaccineList.add("否");

        vaccinePop = new ListPopupWindow(ctx);
        vaccinePop.setAdapter(
                new ArrayAdapter<>(
                        ctx,
                        android.R.layout.simple_list_item_1,
                        vaccineList));
        vaccinePop.setWidth(
                ListPopupWindow.WRAP_CONTENT);
        vaccinePop.setHeight(ListPopupWindow.WRAP_CONTENT);
        vaccinePop.setAnchorView(tvVaccine);
        vaccinePop.setModal(true);
        vaccineLayout
                .setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                vaccinePop.show();
                                ivVaccine
                                        .setImageResource(
                                                R.drawable.icon_up_arrow);
                            }
                        });

        vaccinePop.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        tvVaccine.setText(vaccineList.get(position));
                        // Choosing "是" reveals the certificate picker and sets vaccine to 1, which
                        // later makes validate and the upload chain require a vaccine photo.
                        // Choosing "否" hides it and sets 0.
                        if ("是".equals(vaccineList.get(position))) {
                            uploadVaccine.setVisibility(View.VISIBLE);
                            petDataProtocol.vaccine = 1;
                        } else if ("否".equals(vaccineList.get(position))) {
                            uploadVaccine.setVisibility(View.GONE);
                            petDataProtocol.vaccine = 0;
                        }
                        vaccinePop.dismiss();
                    }
                });
        vaccinePop
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        ivVaccine
                                .setImageResource(R.drawable.icon_down_arrow);
                    }
                });
        // A tap on the certificate image goes to onClick, which opens the vaccine photo dialog.
        uploadVaccine.setOnClickListener(this);
    }

    /**
     * CFA证书选择
     */
    private void initCfaPop() {
        // Mirrors initVaccinePop for the CFA certificate, writing the cfa flag and toggling
        // uploadCfa.
        cfaList = new ArrayList<>();
        cfaList.add("是");
        cfaList.add("否");

        cfaPop = new ListPopupWindow(ctx);
        cfaPop.setAdapter(
                new ArrayAdapter<>(
                        ctx,
                        android.R.layout.simple_list_item_1,
                        cfaList));
        cfaPop.setWidth(
                ListPopupWindow.WRAP_CONTENT);
        cfaPop.setHeight(ListPopupWindow.WRAP_CONTENT);
        cfaPop.setAnchorView(tvCfa);
        cfaPop.setModal(true);
        cfaLayout
                .setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View v) {
                                cfaPop.show();
                                ivCfa
                                        .setImageResource(
                                                R.drawable.icon_up_arrow);
                            }
                        });

        cfaPop.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        tvCfa.setText(
                                cfaList.get(position));
                        // A value of 1 makes validate require localCfa and makes the chain upload
                        // the newest CFA photo before saving.
                        if ("是".equals(cfaList.get(position))) {
                            uploadCfa.setVisibility(View.VISIBLE);
                            petDataProtocol.cfa = 1;
                        } else if ("否".equals(cfaList.get(position))) {
                            uploadCfa.setVisibility(View.GONE);
                            petDataProtocol.cfa = 0;
                        }
                        cfaPop.dismiss();
                    }
                });
        cfaPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivCfa
                        .setImageResource(R.drawable.icon_down_arrow);
            }
        });
        // A tap on the CFA image goes to onClick, which opens the CFA photo dialog.
        uploadCfa.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The video and certificate buttons open bottom dialogs. The picture button opens a
        // separate activity whose result comes back under ADD_ICON_AND_PIC_REQUEST_CODE.
        switch (v.getId()) {
            case R.id.btn_add_video:
                videoBottomDialog.show();
                break;
            // The Serializable mediaData carries the current icon and picture selections to the
            // other screen.
            case R.id.btn_add_pic:
                Intent intent=new Intent(ctx,PublishPetIconAndPicActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("mediaData",mediaData);
                intent.putExtras(bundle);
                startActivityForResult(intent,ADD_ICON_AND_PIC_REQUEST_CODE);
                break;
            case R.id.upload_vaccine:
                vaccineBottomDialog.show();
                break;
            case R.id.upload_cfa:
                cfaBottomDialog.show();
                break;
            // Nothing is uploaded unless validate passes.
            case R.id.btn_save_pet:
                if (validate()){
                    // Disabling the button blocks a second chain from starting while uploads run.
                    // failure enables it again, and a completed chain ends in finish.
                    btnSavePet.setEnabled(false);
                    uploadIconAndFetchUrl();
                }
                break;
        }

    }

    /**
     * 拍照
     */
    private void takePhoto() {
        try {
            String folder = Environment.getExternalStorageDirectory() + "/quarter";
            if (folder != null) {
                File fo = new File(folder);
                if (!fo.exists()) {
                    fo.mkdirs();
                }
                if (fo != null) {
                    // Naming the file by the current time in milliseconds keeps each capture
                    // unique, and the crop and cache steps build their names from it.
                    File fi = new File(fo, System.currentTimeMillis() + ".jpg");
                    if (fi != null) {
                        // Saved before launching, because the capture result identifies the file
                        // only through this field.
                        uriFilePath = fi.getAbsolutePath();
                        Uri imageFileUri = Uri.fromFile(fi);
                        if (imageFileUri != null) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "相机开启失败..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 录像
     */
    private void takeVideo() {
        // Same setup as takePhoto, but it starts the video recorder with an mp4 file as the
        // output.
        try {
            String folder = Environment.getExternalStorageDirectory() + "/quarter";
            if (folder != null) {
                File fo = new File(folder);
                if (!fo.exists()) {
                    fo.mkdirs();
                }
                if (fo != null) {
                    // The mp4 suffix is what later makes showImage extract a video thumbnail
                    // instead of decoding a bitmap.
                    File fi = new File(fo, System.currentTimeMillis() + ".mp4");
                    if (fi != null) {
                        uriFilePath = fi.getAbsolutePath();
                        Uri videoFileUri = Uri.fromFile(fi);
                        if (videoFileUri != null) {
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
                            // Quality 0 asks the recorder for low quality, and the duration limit
                            // is 10 seconds.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
                            // 3 * 1024 * 1024 = 3,145,728 bytes is the size cap passed to the
                            // recorder.
                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3 * 1024 * 1024);
                            startActivityForResult(intent, TAKE_VIDEO_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "相机开启失败..", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Stores the whole record under "key"; onRestoreInstanceState reads the same key.
        outState.putSerializable("key", petDataProtocol);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored record replaces the current one, and restoreData then refills the views and
        // appends its paths to the result lists.
        if (savedInstanceState.getSerializable("key") != null) {
            petDataProtocol = (AuctionProtocol.PetDataProtocol) savedInstanceState.getSerializable("key");
            restoreData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed child activity is ignored entirely, so uriFilePath and the lists
        // keep their previous state.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ADD_ICON_AND_PIC_REQUEST_CODE:
                    // Takes the returned selections. The single icon uses its compressed path when
                    // the picker compressed it, and that newest path becomes localIcon.
                    mediaData= (MediaDataBean) data.getSerializableExtra("mediaData");

                    if (mediaData.iconMedia.get(0).isCompressed()){//头像
                        iconResult.add(mediaData.iconMedia.get(0).getCompressPath());
                    }else {
                        iconResult.add(mediaData.iconMedia.get(0).getPath());
                    }
                    // localIcon always points at the newest icon entry, which is the one the
                    // upload chain and updateDB use.
                    petDataProtocol.localIcon = iconResult.get(iconResult.size() - 1);

                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localIcon)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(btnAddPic);

                    // picResult is cleared and rebuilt from the returned list, and localPic gets
                    // every path followed by a comma. For example, two pictures give
                    // "a.jpg,b.jpg,".
                    StringBuilder sb=new StringBuilder();
                    picResult.clear();
                    for (int i=0;i<mediaData.picMedia.size();i++){
                        if (mediaData.picMedia.get(i).isCompressed()){
                            picResult.add(mediaData.picMedia.get(i).getCompressPath());
                            sb.append(mediaData.picMedia.get(i).getCompressPath()).append(",");
                        }else {
                            picResult.add(mediaData.picMedia.get(i).getPath());
                            sb.append(mediaData.picMedia.get(i).getPath()).append(",");
                        }
                        Log.d("debug","picResult.size() --> "+picResult.size());
                    }

                    // validate checks only that this joined string is non-empty.
                    petDataProtocol.localPic=sb.toString();

                    break;
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE://拍照
                    // After a capture, the photo is added to the gallery and then sent to the
                    // square crop screen. The crop result returns under 6709.
                    if (uriFilePath != null) {
                        BitmapUtils.galleryAddPic(ctx, uriFilePath);
                        uriFile=new File(uriFilePath);
                        // The crop file name appends a suffix to the capture path. For example,
                        // ".../x.jpg" becomes ".../x.jpg_crop.jpg", which still ends in "jpg" for
                        // showImage.
                        cropFile=new File(uriFilePath+"_crop.jpg");
                        // The crop result goes to onActivityResult under 6709.
                        startPhotoZoom(Uri.fromFile(uriFile), Uri.fromFile(cropFile));//裁剪图片
                        if (TextUtils.isEmpty(uriFilePath)) {
                            Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplication(), "拍照失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                    }
                    break;
                case TAKE_VIDEO_ACTIVITY_REQUEST_CODE://录像
                    // A recorded video is added to the gallery and copied into the cache folder,
                    // which also adds the cache copy to videoResult and shows its thumbnail.
                    if (uriFilePath != null) {
                        BitmapUtils.galleryAddPic(this, uriFilePath);
                        saveVideoToCache(uriFilePath);
                        // localVideo keeps the original capture path, while videoResult holds the
                        // cache copy that is uploaded.
                        petDataProtocol.localVideo = uriFilePath;
                        if (TextUtils.isEmpty(uriFilePath)) {
                            Toast.makeText(getApplication(), "录像失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplication(), "录像失败, 请稍候再试...", Toast.LENGTH_LONG).show();
                    }
                    break;
                // saveCropToCache shows the cropped preview. The cropped file's own path, not its
                // cache copy, becomes the certificate path for the dialog that selectTag names.
                case 6709://裁剪图片
                    saveCropToCache(cropFile);
                    if (selectTag==4){//vaccine
                        // The path goes into both the record and the result list, so validate sees
                        // it and the upload chain sends it.
                        petDataProtocol.localVaccine=cropFile.getAbsolutePath();
                        vaccineResult.add(cropFile.getAbsolutePath());
                    }else if (selectTag==5){//cfa
                        petDataProtocol.localCfa=cropFile.getAbsolutePath();
                        cfaResult.add(cropFile.getAbsolutePath());
                    }
                    break;
            }
        }
    }

    /**
     * 裁剪图片
     * @param sourceFile
     * @param cropFile
     */
    private void startPhotoZoom(Uri sourceFile, Uri cropFile) {
        // asSquare fixes a 1:1 aspect ratio. start launches the crop activity for a result
        // delivered back to this activity.
        Crop.of(sourceFile,cropFile).asSquare().start(this);
    }

    /**
     * 图片拍照裁剪后保存至缓存
     * @param cropPic 裁剪的图片
     */
    private void saveCropToCache(File cropPic){
        // Each failure here shows its own toast and returns without touching the record or the
        // result lists.
        if (!cropPic.exists()) {
            Toast.makeText(getApplication(), "图片裁剪失败...", Toast.LENGTH_LONG).show();
            return;
        }

        // The returned byte array is checked for length; an empty one stops the save.
        byte[] photoBytes = BitmapUtils.getBitmap(this, cropPic);
        if (photoBytes.length == 0) {
            Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
            return ;
        }

        // The bitmap is rebuilt from the cropped bytes, with the original capture file passed
        // alongside them.
        Bitmap bitmapCache= BitmapUtils.getBitmap(photoBytes,new File(uriFilePath));

        fileCache = null;
        try {
            // The cache copy takes the original capture's file name. For example,
            // ".../quarter/x.jpg" is saved as PUBLISH_CACHE_PATH + "x.jpg", so a later crop of the
            // same capture overwrites it.
            String filename = uriFilePath.substring(uriFilePath.lastIndexOf("/") + 1);
            destFilePath = PUBLISH_CACHE_PATH + filename;
            File fc=new File(PUBLISH_CACHE_PATH);
            if (!fc.exists()) {
                fc.mkdirs();
            }
            // Any exception while saving is printed and leaves fileCache null, which leads to the
            // failure toast below.
            fileCache=BitmapUtils.saveFile(bitmapCache,destFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success, showImage puts the preview into the vaccine or CFA image according to
        // selectTag.
        if (fileCache != null) {
            if (selectTag == 4) {
                showImage(fileCache);
            }else if (selectTag==5){

            }
            showImage(fileCache);
        } else {
            Toast.makeText(this, "选择图片失败, 请稍候再试...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 将录像存放至缓存,以备上传使用
     * @param uriFilePath
     */
    private void saveVideoToCache(String uriFilePath) {
        // The parameter and the local destFilePath shadow the fields of the same names, so this
        // method leaves both fields unchanged.
        File f = new File(uriFilePath);
        if (!f.exists()) {
            Toast.makeText(this, "录像失败, 请稍候再试...", Toast.LENGTH_LONG).show();
            return;
        }
        // The video bytes serve only as a non-empty check before copying.
        byte[] videoStream = BitmapUtils.getVideoStream(this, f);
        if (videoStream.length == 0) {
            Toast.makeText(this, "选择录像失败, 请稍候再试...", Toast.LENGTH_LONG).show();
            return;
        }
        fileCache = null;
        try {
            // The cache copy keeps the capture's file name. For example, ".../quarter/y.mp4"
            // becomes PUBLISH_CACHE_PATH + "y.mp4".
            String filename = uriFilePath.substring(uriFilePath.lastIndexOf("/") + 1);
            String destFilePath = PUBLISH_CACHE_PATH + filename;
            File fv=new File(PUBLISH_CACHE_PATH);
            if (!fv.exists()) {
                fv.mkdirs();
            }
            // Any exception is printed and leaves fileCache null, which shows the failure toast
            // instead of adding to videoResult.
            fileCache = BitmapUtils.copyFile(uriFilePath, destFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileCache != null) {
            showImage(fileCache);
            videoResult.add(fileCache.getAbsolutePath());
        } else {
            Toast.makeText(this, "选择录像失败, 请稍候再试...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示录像或照片
     * @param file
     */
    private void showImage(File file) {
        // The file extension selects the preview: jpg or jpeg files are decoded down toward 400 by
        // 400 for the certificate images, and mp4 files get a micro thumbnail on the video button.
        // Any other suffix shows nothing.
        if (file != null) {
            String currentFilePath = file.getAbsolutePath();
            Bitmap bitmap=null;
            // The target image follows selectTag, so the tag has to be set before any photo or
            // crop result arrives.
            if (currentFilePath.endsWith("jpg") || currentFilePath.endsWith("jpeg")) {
                bitmap=BitmapUtils.getSmallBitmap(currentFilePath, 400, 400);
                if (selectTag==4) {
                    uploadVaccine.setImageBitmap(bitmap);
                }else if (selectTag==5){
                    uploadCfa.setImageBitmap(bitmap);
                }
            } else if (currentFilePath.endsWith("mp4")) {
                // The bitmap is set only when thumbnail extraction returns one.
                bitmap = BitmapUtils.getVideoThumbnail(currentFilePath, 400, 400, MediaStore.Images.Thumbnails.MICRO_KIND);
                if (bitmap != null) {
                    btnAddVideo.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 上传头像并获取网络地址
     */
    private void uploadIconAndFetchUrl(){
        // Starts the upload chain with the progress dialog shown. Each step either starts one
        // upload and waits for success, or calls the next step directly.
        dialogShow();
        // Only the newest icon is uploaded, and only if its URL is not already in the map.
        // Otherwise the chain moves straight to the video.
        if (iconResult.size()>0&&urlHashMap.get(iconResult.get(iconResult.size()-1))==null){
            uploadTag=1;
            upLoadPresenter.uploadPicture(ctx,new File(iconResult.get(iconResult.size()-1)));
        }else {
            uploadVideoAndFetchUrl();
        }
    }

    /**
     * 上传种类视频并获取网络地址
     */
    private void uploadVideoAndFetchUrl(){
        // Uses the same newest-entry and skip-if-mapped rule as the icon step, then resets
        // picPosition so the pictures start from index 0.
        if (videoResult.size()>0&&urlHashMap.get(videoResult.get(videoResult.size()-1))==null){
            uploadTag=2;
            upLoadPresenter.uploadPicture(ctx,new File(videoResult.get(videoResult.size()-1)));
        }else {
            picPosition=0;
            uploadPicAndFetchUrl(picPosition);
        }
    }

    /**
     * 上传种类图片并获取网络地址
     */
    private void uploadPicAndFetchUrl(int i){
        // Uploads the picture at picPosition. success moves picPosition forward until the last
        // index and then hands off to the vaccine step.
        if (picResult.size()>0){
            Log.d("debug","picResult.size() --> "+picResult.size());
            uploadTag=3;
            // Pictures are not checked against urlHashMap, so every picture is uploaded on each
            // attempt.
            upLoadPresenter .uploadPicture(ctx,new File(picResult. get(picPosition)));
        }else {
            uploadVideoAndFetchUrl();
        }
    }

    /**
     * 上传疫苗接种情况图片并获取网络地址
     */
    private void uploadVaccineAndFetchUrl(){
        // Runs only when vaccine is 1. An already mapped newest photo passes straight to the CFA
        // step, and an empty list stops the chain with a toast.
        if (petDataProtocol.vaccine==1){
            if (vaccineResult.size()>0&&urlHashMap.get(vaccineResult.get(vaccineResult.size()-1))==null){
                uploadTag = 4;
                upLoadPresenter.uploadPicture(ctx, new File(vaccineResult.get(vaccineResult.size() - 1)));
            }else if (vaccineResult.size()>0){
                uploadCfaAndFetchUrl();
            }else {
                ToastUtils.showLongToast(ctx, "你还没有选择疫苗图片");
            }
        }else {
            uploadCfaAndFetchUrl();
        }
    }

    /**
     * 上传CFA证书图片并获取网络地址
     */
    private void uploadCfaAndFetchUrl(){
        // When cfa is 0, this is the last step: it closes the dialog and writes the record. When
        // cfa is 1, it uploads the newest CFA photo, and success then performs the same save.
        if (petDataProtocol.cfa==1){
            if (cfaResult.size()>0&&urlHashMap.get(cfaResult.get(cfaResult.size() - 1))==null){
                uploadTag=5;
                upLoadPresenter.uploadPicture(ctx, new File(cfaResult.get(cfaResult.size() - 1)));
            }else {
                ToastUtils.showLongToast(ctx, "你还没有选择CFA图片");
            }
        }else {
            // The dialog is dismissed before updateDB, because updateDB finishes the activity.
            dialogDismiss();
            updateDB();
        }

    }

    /**
     * 信息完整性校验
     */
    private boolean validate(){
        // The checks run in a fixed order and stop at the first failure, so the user sees one
        // toast at a time. For example, an empty age and an empty price report only the age.
        boolean validate=true;

        // Sex, health, vaccine and CFA are checked through the text their popups set, while the
        // media are checked through the record's local fields.
        if (TextUtils.isEmpty(tvPetSex.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请选择宠物性别");
            validate=false;
        }else if (TextUtils.isEmpty(etPetAge.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请填写宠物年龄");
            validate=false;
        }else if (TextUtils.isEmpty(tvHealthState.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请选择健康状态");
            validate=false;
        } else if (TextUtils.isEmpty( petDataProtocol.
                localVideo)){
            ToastUtils.showLongToast(ctx,"请选择小视频");
            validate=false;
        } else if (TextUtils.isEmpty( petDataProtocol.
                localPic)){
            ToastUtils.showLongToast(ctx,"请选择图片");
            validate=false;
        } else if (TextUtils.isEmpty( petDataProtocol.
                localIcon)){
            ToastUtils.showLongToast(ctx,"请选择头像");
            validate=false;
        }
        else if (TextUtils.isEmpty(tvVaccine.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请选择疫苗接种情况");
            validate=false;
        }
        else if (TextUtils.isEmpty(tvCfa.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请选择CFA证书情况");
            validate=false;
        } else if (petDataProtocol.vaccine==1 && TextUtils.isEmpty(
                petDataProtocol.localVaccine)
                ) {
            // Certificate photos are required only when the matching flag is 1, and the web field
            // is never required.
            ToastUtils.showLongToast(ctx,"选择疫苗证书图片");
            validate=false;
        } else if (petDataProtocol.cfa==1 && TextUtils.isEmpty(


                petDataProtocol. localCfa
                )) {
            ToastUtils.showLongToast(ctx,"请选择CFA证书图片");
            validate=false;
        }
        else if (TextUtils.isEmpty(etStartPrice.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请填写起拍价");
            validate=false;
        } else if (TextUtils.isEmpty(etStepPrice.getText().toString().trim())){
            ToastUtils.showLongToast(ctx,"请填写最低加价额度");
            validate=false;
        }
        return validate;
    }

    /**
     * 更新本地数据库数据并跳转回预约宠物列表
     */
    private void updateDB(){
        // Runs only after every required upload has put its URL into urlHashMap, because each
        // field below is looked up by the same local path that was uploaded.
        Log.d("debug","updateDB()");
        petDataProtocol.auctionId=auctionId;

        // Picture URLs are joined in picResult order without a trailing comma. For example, two
        // pictures give "u1,u2", while localPic keeps its trailing comma.
        StringBuilder sb=new StringBuilder(urlHashMap.get(picResult.get(0)));
        for (int i=1;i<picResult.size();i++){
            sb.append(",").append(urlHashMap.get(picResult.get(i)));
        }

        // An empty web field leaves any existing value on the record unchanged.
        if (!TextUtils.isEmpty(etWeb.getText().toString().trim())){
            petDataProtocol.web=etWeb.getText().toString().trim();
        }
        petDataProtocol.pic=sb.toString();
        // The uploads took the newest entry of each list, so the URLs are looked up for that one.
        if (petDataProtocol.cfa == 1)
            petDataProtocol.cfaPic = urlHashMap.get(cfaResult.get(cfaResult.size() - 1));
        petDataProtocol.petAge = etPetAge.getText().toString().trim();
        petDataProtocol.petIcon = urlHashMap.get(iconResult.get(iconResult.size() - 1));
        petDataProtocol.startPrice = etStartPrice.getText().toString().trim();
        petDataProtocol.stepPrice = etStepPrice.getText().toString().trim();
        if (petDataProtocol.vaccine == 1)
            petDataProtocol.vaccinePic = urlHashMap.get(vaccineResult.get(vaccineResult.size() - 1));
        petDataProtocol.videoUrl = urlHashMap.get(videoResult.get(videoResult.size() - 1));

        // actionTag decides between inserting a new row (1) and updating the loaded row (3).
        if (actionTag == 1) {
            petDao.insert(petDataProtocol);
            Log.d("debug", "petDao.insert(petDataProtocol)");
        } else if (actionTag == 3) {
            petDao.update(petDataProtocol);
            Log.d("debug", "petDao.update(petDataProtocol)");
        }
        // The caller receives RESULT_OK, and this screen closes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void success(String content, String filepath) {
        // content is JSON whose "data" string is the uploaded URL. An empty response does nothing,
        // so the dialog stays up and the chain does not continue.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                if (uploadTag==1){
                    // The URL is keyed by the filepath the presenter returns. Later lookups use
                    // the local paths from the result lists, so the two must be the same string.
                    urlHashMap.put(filepath,object.getString("data"));
                    uploadVideoAndFetchUrl();
                }else if (uploadTag==2){
                    urlHashMap.put(filepath,object.getString("data"));
                    uploadPicAndFetchUrl(picPosition);
                }else if (uploadTag == 3) {
                    urlHashMap.put(filepath,object.getString("data"));
                    // Example with three pictures: positions 0 and 1 are incremented and uploaded
                    // in turn, and position 2, which equals size - 1, moves on to the vaccine
                    // step.
                    if (picPosition==picResult.size()-1) {
                        uploadVaccineAndFetchUrl();
                    }else {
                        picPosition++;
                        uploadPicAndFetchUrl(picPosition);
                    }
                }else if (uploadTag==4){
                    urlHashMap.put(filepath, object.getString("data"));
                    uploadCfaAndFetchUrl();
                }else if (uploadTag==5){
                    urlHashMap.put(filepath,object.getString("data"));
                    dialogDismiss();
                    updateDB();
                }
            } catch (JSONException e) {
                // A response without a "data" string is handled like an upload failure.
                e.printStackTrace();
                failure(e.getMessage());
            }
        }
    }

    @Override
    public void failure(String msg) {
        // Re-enables saving and keeps urlHashMap, so the next attempt skips the icon, video and
        // certificate uploads that already finished.
        btnSavePet.setEnabled(true);
        dialogDismiss();
        ToastUtils.showShortToast(this, "上传图片失败");
    }

    /**
     * Picker callback with one overload for a list of results and one for a single item. In both,
     * only the first item is used and selectTag picks the target.
     */
    private PictureConfig.OnSelectResultCallback resultCallback=new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            // The returned list replaces the shared selectMedia field and is cleared after use.
            selectMedia= resultList;
            if (selectMedia!=null){
                // A compressed video path is preferred over the original path in both videoResult
                // and localVideo.
                if (selectTag==2){//视频
                    videoResult.add(selectMedia.get(0).isCompressed() ? selectMedia.get(0).getCompressPath() : selectMedia.get(0).getPath());

                    if (selectMedia.get(0).isCompressed()){
                        petDataProtocol.localVideo = selectMedia.get(0).getCompressPath();
                    }else {
                        petDataProtocol.localVideo = selectMedia.get(0).getPath();
                    }

                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localVideo)
                            .thumbnail(0.5f)
                            .into(btnAddVideo);
                    File video = new File(petDataProtocol.localVideo);
                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A larger video triggers
                    // only an alert, and its path stays in videoResult and localVideo.
                    if (video.length() > 10 * 1024 * 1024) {//视频是否大于10m
                        new AlertDialog.Builder(ctx)
                                .setMessage("视频大小超过10mb，请重新选择")
                                .setPositiveButton("确认", null)
                                .show();
                    }
                    // Clearing the list leaves the shared selection empty for the next picker
                    // launch.
                    selectMedia.clear();
                }
                else if (selectTag==4){//疫苗证明
                    // Certificate picks always take the compressed path, which singleOptions'
                    // compression settings supply.
                    vaccineResult.add(selectMedia.get(0).getCompressPath());
                    petDataProtocol.localVaccine=selectMedia.get(0).getCompressPath();
                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localVaccine)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(uploadVaccine);
                    selectMedia.clear();
                }else if (selectTag==5){
                    cfaResult.add(selectMedia.get(0).getCompressPath());
                    petDataProtocol.localCfa =selectMedia.get(0).getCompressPath();
                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localCfa)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(uploadCfa);
                    selectMedia.clear();
                }
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            // The single item is added to the shared list, used, and then cleared again, matching
            // the list overload.
            selectMedia.add(media);
            if (selectMedia!=null){
                // Stores and previews media the same way as the list overload, but reads from the
                // single media item directly.
                if (selectTag==2){//视频
                    videoResult.add(media.isCompressed() ? media.getCompressPath() : media.getPath());
                    if (media.isCompressed()){
                        petDataProtocol.localVideo = media.getCompressPath();
                    }else {
                        petDataProtocol.localVideo = media.getPath();
                    }

                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localVideo)
                            .thumbnail(0.5f)
                            .into(btnAddVideo);
                    File video=new File(petDataProtocol.localVideo);
                    // Applies the same 10,485,760-byte alert as the list overload.
                    if (video.length()>10*1024*1024){//视频是否大于10m
                        new AlertDialog.Builder(ctx)
                                .setMessage("视频大小超过10mb，请重新选择")
                                .setPositiveButton("确认",null)
                                .show();
                    }
                    selectMedia.clear();
                }
                else if (selectTag==4){//疫苗证明
                    vaccineResult.add(media.getCompressPath());
                    petDataProtocol.localVaccine=media.getCompressPath();
                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localVaccine)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(uploadVaccine);
                    selectMedia.clear();
                }else if (selectTag==5){
                    cfaResult.add(media.getCompressPath());
                    petDataProtocol.localCfa =media.getCompressPath();
                    Glide
                            .with(ctx)
                            .load(petDataProtocol.localCfa)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.color.color_f6)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(uploadCfa);
                    selectMedia.clear();
                }
            }
        }
    };

    /** 宠物性别 */
    private String[] genderArray = {"公", "母"};
    /** 是否确认 */
    private String[] stateArray = { "否", "是" };
    /** 健康状态 */
    private String[] healthArray = { "优良", "一般", "中下" };
}

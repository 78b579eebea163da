/*
 * Shows one pet's profile page for the id passed in the "petid" extra. init binds the header
 * views, initFragment sets up switchable album and about tabs, and petdata fetches the pet record
 * on every resume to fill the avatar, the signature and a blurred backdrop. The tabs live in
 * mFragments and are swapped by setIndexSelected through hide/show transactions, with mIndex
 * tracking the visible one. When the "other" extra is 1 the edit entry is hidden; otherwise
 * tapping it opens ChangePetDetailActivity for the loaded pet.
 */
package com.quavitia.newpetfile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetfile.entity.HousePetMassageEntity;
import com.quavitia.util.BitmapBlurUtil;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileMassageActivity extends BaseActivity implements View.OnClickListener{
	private LinearLayout file_massage_edit_layout;
	private ImageView iv_pet_vague;
	private CircleImageView pet_cover;
	private TextView tv_autograph;
	private RadioButton rb_house_album,rb_house_about;
	private FrameLayout vp_file_massage;
	private RadioGroup rg_house_pet;
	private String petid;
	/**
	 * Read from the "other" extra with -1 as the default; only the value 1 hides the edit layout.
	 */
	private int other;
	/**
	 * Holds the last successfully parsed record across reloads, and the edit click listener reads
	 * the pet id from it.
	 */
	HousePetMassageEntity entity = null;
	/**
	 * Tab fragments indexed by tab position: 0 is the album, 1 is the about page.
	 */
	private Fragment[] mFragments;
	/**
	 * Index of the fragment currently shown; it starts at 0, matching the fragment that
	 * initFragment adds directly.
	 */
	private int mIndex;// 当前页卡编号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_massage);
		petid = getIntent().getStringExtra("petid");
		other = getIntent().getIntExtra("other", -1);
		init();
		initFragment();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including on return from the edit screen, so the header is
		// refetched each time the page comes back to the front.
		petdata();
		super.onResume();
	}

	private void initFragment() {
		PetFileAlbumFragment fragment_album = new PetFileAlbumFragment();
		PetFileAboutFragment fragment_about = new PetFileAboutFragment();
		// Both tabs share one Bundle carrying the pet id and petType 1, while the stray-pet screen
		// sends 2.
		Bundle bundle = new Bundle();
		bundle.putString("petid", petid);
		bundle.putInt("petType", 1);
		fragment_about.setArguments(bundle);
		fragment_album.setArguments(bundle);
		mFragments = new Fragment[]{fragment_album,fragment_about};
		
		//开启事务  
        getSupportFragmentManager().beginTransaction()  
                .add(R.id.vp_file_massage,fragment_album)  
                .commit();  
        //当前选中第一个页卡  
        setIndexSelected(0); 
		
	}
	
	/**
	 * Hides the current tab and shows the one at index, adding it to the container on first use so
	 * it is kept, not recreated, on later switches. Example: going from 0 to 1 the first time
	 * hides the album and adds and shows the about page; switching back to 0 only hides about and
	 * shows the album. A call with the current index does nothing, and index must be 0 or 1.
	 */
	public void setIndexSelected(int index) {  
        if (mIndex == index) {  
            return;  
        }  
  
        // 开启一个Fragment事务  
        FragmentManager fragmentManager =   
        		getSupportFragmentManager();  
        FragmentTransaction transaction =   
        		fragmentManager.beginTransaction();  
        //隐藏当前的Fragment  
        transaction.hide(mFragments[mIndex]);  
        //判断需要显示的Fragment是否已经存在  
        if (!mFragments[index].isAdded()) {  
            //如果没有,则添加到Fragment事务中  
            transaction.add(R.id.vp_file_massage, mFragments[index]).show(mFragments[index]);  
        } else {
            transaction.show(mFragments[index]);  
        }  
  
        transaction.commit();  
  
        // Updated only after commit, so the next call hides the fragment just shown.
        mIndex = index;  
  
        
    }
	
	private void init() {
		setTopBackListener();
		setTopTitle("档案详情");
		file_massage_edit_layout = (LinearLayout) findViewById(R.id.file_massage_edit_layout);
		iv_pet_vague = (ImageView) findViewById(R.id.iv_pet_vague);
		pet_cover = (CircleImageView) findViewById(R.id.pet_cover);
		tv_autograph = (TextView) findViewById(R.id.tv_autograph);
		rb_house_album = (RadioButton) findViewById(R.id.rb_house_album);
		rb_house_album.setOnClickListener(this);
		rb_house_about = (RadioButton) findViewById(R.id.rb_house_about);
		rb_house_about.setOnClickListener(this);
		vp_file_massage = (FrameLayout) findViewById(R.id.vp_file_massage);
		rg_house_pet = (RadioGroup) findViewById(R.id.rg_house_pet);
		// Any value other than 1, including the -1 default when the extra is missing, leaves the
		// edit entry visible.
		if (other == 1) {
			file_massage_edit_layout.setVisibility(View.GONE);
		}else {
			file_massage_edit_layout.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Each radio button maps to its tab index; clicks from other views are ignored.
		switch (v.getId()) {
		case R.id.rb_house_album:
			 setIndexSelected(0);
			 break;
		case R.id.rb_house_about:
			setIndexSelected(1);
			 break;
		}
	}
	/**
	 * Requests the pet record by appending petid to the petinfo path, so petid "42" fetches
	 * .../pet/petinfo/42. On success it fills the avatar, the decoded signature and the blurred
	 * background, and wires the edit entry. The login-invalid and failure callbacks do nothing, so
	 * the header keeps its previous content.
	 */
	private void petdata() {
		String url = "http://api.service.example:30154/pet/petinfo/";
		AsyncHttpUtils.loadData(this, url + petid, null,
				new ValidateCallback() {

					@Override
					public void loginInvalid(String failureMessage) {

					}

					@Override
					public void failure(String failureMessage) {

					}

					@Override
					public void success(String content) {
						try {
							// If parsing throws, entity keeps the record from an earlier response
							// (or null the first time), and the finally block below works with
							// that value.
							entity = TempData.getGson()
									.fromJson(content,
											HousePetMassageEntity.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (entity != null) {
								ImageLoader.getInstance().displayImage(entity.data.peticon,
										pet_cover,TempData.getUserHeadDisplayImageOptions());
								String signature;
								try {
									// The signature arrives URL-encoded; decoding as UTF-8 turns
									// percent escapes and '+' back into text, and a null signature
									// becomes an empty label.
									signature = entity.data.signature == null ? "" : URLDecoder.decode(entity.data.signature, "UTF-8");
									tv_autograph.setText(signature);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								//模糊
								ImageLoader.getInstance().loadImage(entity.data.peticon, new ImageLoadingListener() {
									
									@Override
									public void onLoadingStarted(String imageUri, View view) {
										
									}
									
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										
									}
									
									@Override
									public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
										if (loadedImage!=null) {
											// 接收返回过来的Handler,拿到模糊后的图片信息
										    BitmapBlurUtil.addTask(loadedImage, new Handler(){
										    	 @Override
										    	public void handleMessage(Message msg) {
										    		 super.handleMessage(msg);
										    		Drawable blurDrawable=(Drawable) msg.obj;
										    		iv_pet_vague.setImageDrawable(blurDrawable);
										    		// The source bitmap is recycled once the blurred
										    		// drawable has been set on the backdrop.
										    		loadedImage.recycle();
										    	}
										    }); 
										}
									}
									
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										
									}
								});
								
								
								
								// Set again on each successful load; the click reads entity when
								// tapped, so it uses the most recent record's pet id.
								file_massage_edit_layout.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										Intent intent = new Intent(FileMassageActivity.this, ChangePetDetailActivity.class);
										intent.putExtra("petid", entity.data.petId);
										startActivity(intent);
									}
								});
							}
						}
					}
				});
	}

}

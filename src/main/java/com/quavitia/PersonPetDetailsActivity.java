/*
 * Shows one pet's profile from the Serializable "data" extra of the launching intent: avatar,
 * name, gender, breed and birthday, with the page title replaced by the pet's name; without that
 * extra the views keep their layout defaults.
 */
package com.quavitia;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.util.TempData;
import com.quavitia.view.CircleImageView;

public class PersonPetDetailsActivity extends BaseActivity {
	
	private PetDetailsProtocol petDetailsProtocol;
	//头像
	private CircleImageView petHeadImg;
	//昵称
	private TextView nickNameTv;
	//性别
	private TextView sexyTv;
	//品种
	private TextView typeTv;
	//生日
	private TextView birthdayTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_pet_details);
		initViews();
	}
	
	private void initViews()
	{
		setTopTitle("宠物资料");
		setTopBackListener();
		
		petHeadImg = (CircleImageView) findViewById(R.id.pet_cover_img);
		nickNameTv = (TextView) findViewById(R.id.nickname_textview);
		sexyTv = (TextView) findViewById(R.id.sexy_textview);
		typeTv = (TextView) findViewById(R.id.pet_type_textview);
		birthdayTv = (TextView) findViewById(R.id.birthday_textview);
		
		// Null when the intent has no "data" extra, in which case the block below is skipped.
		petDetailsProtocol = (PetDetailsProtocol) getIntent().getSerializableExtra("data");
		
		if (petDetailsProtocol!=null)
		{
			ImageLoader.getInstance().displayImage(petDetailsProtocol.petHead, petHeadImg, TempData.getUserHeadDisplayImageOptions());
			nickNameTv.setText(""+petDetailsProtocol.petname);
			if (!TextUtils.isEmpty(petDetailsProtocol.petGender)) {
				// Only "1" maps to 公; any other non-empty value, e.g. "0" or "2", shows 母, and an
				// empty or null gender leaves the text unchanged.
				if (petDetailsProtocol.petGender.equals("1")) {
					sexyTv.setText("公");
				} else {
					sexyTv.setText("母");
				}
			}
			typeTv.setText(""+petDetailsProtocol.petType);
			birthdayTv.setText(""+petDetailsProtocol.petBirthday);
			
			// Replaces the generic title set at the top of this method.
			setTopTitle(petDetailsProtocol.petname);
		}		
	}
}

/*
 * Renders one pet entry in the publish list. Once the layout is inflated, onFinishInflate looks up
 * the icon, the age, gender, vaccine and CFA text views, and the modify and delete buttons. bindTo
 * then fills them from a PetDataProtocol. The adapter reads the two button fields directly to
 * attach its click handlers.
 */
package com.quavitia.market.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.TempData;

public final class PublishPetItemView extends RelativeLayout {

    ImageView petIcon;  // 宠物小名
    TextView btnModify; // 修改按钮
    TextView btnDelete; // 删除按钮
    TextView petAge; // 宠物年龄
    TextView petSex; // 宠物性别
    TextView vaccine; // 是否打疫苗
    TextView cfa;  // 是否CFA认证

    /**
     * Indexed with 1 - petSex, so petSex 1 maps to index 0 and petSex 0 maps to index 1; any other
     * value falls outside the array and throws.
     */
    String[] genderArray = new String[]{"公", "母"};
    /**
     * Shared by vaccine and cfa with the same 1 - value indexing: 1 shows 是 and 0 shows 否.
     */
    String[] stateArray = new String[]{"是", "否"};

    public PublishPetItemView(Context context) {
        super(context);
    }

    public PublishPetItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can be found only after inflation finishes, so bindTo must not be called before
        // this has run.
        initViews();
    }

    private void initViews() {
        petIcon = (ImageView) findViewById(R.id.publish_pet_item_icon);
        btnModify = (TextView) findViewById(R.id.btn_modify);
        btnDelete = (TextView) findViewById(R.id.btn_delete);

        petAge = (TextView) findViewById(R.id.tv_pet_age);
        petSex = (TextView) findViewById(R.id.tv_pet_sex);
        vaccine = (TextView) findViewById(R.id.tv_vaccine);
        cfa = (TextView) findViewById(R.id.tv_cfa);
    }

    public void bindTo(AuctionProtocol.PetDataProtocol petDataProtocol) {
        // The icon string is used as the image URI and loaded asynchronously with the shared
        // user-head display options.
        ImageLoader.getInstance().displayImage(petDataProtocol.petIcon, petIcon, TempData.getUserHeadDisplayImageOptions());
        petAge.setText("年龄：" + petDataProtocol.petAge);
        // Example: petSex 1 gives index 1 - 1 = 0, so the text reads 性别：公.
        petSex.setText("性别：" + genderArray[1 - petDataProtocol.petSex]);
        vaccine.setText("疫苗：" + stateArray[1 - petDataProtocol.vaccine]);
        cfa.setText("CFA认证：" + stateArray[1 - petDataProtocol.cfa]);
    }
}

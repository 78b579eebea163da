/*
 * Displays one pet record received through the "data" argument, as FilesFragment's pager supplies
 * it: head image, name, type and a composed introduction, plus an edit row that opens
 * AddPetActivity. Views are looked up in onCreateView and filled in onActivityCreated, which runs
 * after the view exists.
 */
package com.quavitia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.AddPetActivity;
import com.quavitia.R;
import com.quavitia.constant.QuarterConstant;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.view.CircleImageView;

/*档案详情页*/

public class FileDetailsFragment extends BaseFragment {
    private CircleImageView imageView;
    private LinearLayout editLayout;
    private TextView petNameTv,introTv,petTypeTv;
    private PetDetailsProtocol petDetailsProtocol;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files_details,container,false);
        imageView = (CircleImageView) view.findViewById(R.id.partner_img);
        editLayout = (LinearLayout) view.findViewById(R.id.edit_layout);
        petNameTv = (TextView) view.findViewById(R.id.partner_name_textview);
        petTypeTv = (TextView) view.findViewById(R.id.partner_type_textview);
        introTv = (TextView) view.findViewById(R.id.intro_textview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments or a "data" entry, petDetailsProtocol stays null and the whole block
        // below is skipped, leaving the layout's default text and no click handler.
        if(getArguments() !=null){
            petDetailsProtocol = (PetDetailsProtocol) getArguments().getSerializable("data");
        }
        if(petDetailsProtocol!=null){
            ImageLoader.getInstance().displayImage(petDetailsProtocol.petHead,imageView, TempData.getUserHeadDisplayImageOptions());
            petNameTv.setText(petDetailsProtocol.petname);
            petTypeTv.setText(petDetailsProtocol.petType+"");
            // Placeholder used when no city is stored; a non-empty USER_CITY value replaces it.
            String address = "火星思密达";
            if(TextUtils.isEmpty(PreferenceUtils.getPrefString(getActivity(),QuarterConstant.USER_CITY,""))) {
            }else{
                address=PreferenceUtils.getPrefString(getActivity(),QuarterConstant.USER_CITY,"");
            }
            // Four lines joined with newlines: name, city, type and birthday, each after a fixed
            // label.
            introTv.setText("我的主人叫我："+petDetailsProtocol.petname+
                    "\n我住在："+address+
                    "\n我是："+petDetailsProtocol.petType+
                    "\n我的生日："+petDetailsProtocol.petBirthday);
            editLayout.setOnClickListener(new View.OnClickListener() {
                /*档案栏目，编辑用*/
                @Override
                public void onClick(View v) {
                    // A click after the fragment has detached is ignored instead of building an
                    // Intent without a context.
                    if(getActivity() !=null){
                        Intent intent = new Intent(getActivity(),AddPetActivity.class);
                        // Sends tag 1 and the same record that filled this page to AddPetActivity,
                        // so the editor starts from what is shown.
                        intent.putExtra("tag",1);
                        intent.putExtra("data",petDetailsProtocol);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}

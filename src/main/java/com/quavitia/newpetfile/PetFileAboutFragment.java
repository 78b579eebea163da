/*
 * Shows one pet's attribute sheet. onCreateView reads the pet id from the fragment arguments and
 * binds the text views; each onResume rebuilds the label lookup lists and requests the pet's info
 * by appending that id to the request path. On success, free-text fields are URL-decoded and coded
 * fields are turned into labels through the lookup lists; a failed or unparsable response leaves
 * the views unchanged.
 */
package com.quavitia.newpetfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.fragment.BaseFragment;
import com.quavitia.newpetfile.entity.HousePetMassageEntity;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PetFileAboutFragment extends BaseFragment {
     private TextView nature;
     private TextView pet_type;
     private TextView pet_haircolor;
     private TextView pet_gender;
     private TextView pet_size;
     private TextView pet_qc;
     private TextView pet_ym;
     private TextView pet_jy;
     private TextView other;
     private String petid;
     HousePetMassageEntity entity = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_file_about,container,false);

        // The arguments must include "petid"; it becomes the last path segment of the request.
        petid= getArguments().getString("petid");
        init(view);
        return view;
    }
    @Override
    public void onResume() {
        // Runs on every resume, so the sheet is refetched each time the fragment returns to the
        // foreground.
        petdata();
        super.onResume();
    }
    private void init(View view){
        nature = (TextView) view.findViewById(R.id.nature);
        pet_type = (TextView) view.findViewById(R.id.pet_type);
        pet_haircolor = (TextView) view.findViewById(R.id.pet_haircolor);
        pet_gender = (TextView) view.findViewById(R.id.pet_gender);
        pet_size = (TextView) view.findViewById(R.id.pet_size);
        pet_qc = (TextView) view.findViewById(R.id.pet_qc);
        pet_ym = (TextView) view.findViewById(R.id.pet_ym);
        pet_jy = (TextView) view.findViewById(R.id.pet_jy);
        other = (TextView) view.findViewById(R.id.other);
    }
    //为宠物数据赋值
    private void petdata(){
        data();
        String url= "http://api.example:30154/pet/petinfo/";
        AsyncHttpUtils.loadData(getActivity(), url+petid,null, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void success(String data) {
                try{
                    // A parse error sets entity to null, and the finally block then skips all view
                    // updates.
                    entity= TempData.getGson().fromJson(data,HousePetMassageEntity.class);
                }catch (RuntimeException e){
                    entity = null;
                    e.printStackTrace();
                }finally {
                    if(entity!=null){
                        try {
                            // characters and memo arrive URL-encoded; a null value shows as an
                            // empty string.
                            String mdata=entity.data.characters==null?"":URLDecoder.decode(entity.data.characters,"UTF-8");
                            nature.setText(mdata);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        pet_type.setText("品种："+entity.data.division);
                        pet_haircolor.setText("毛色："+entity.data.haircolor);
                        // Codes are list indexes: gender 1 gives the male label and 2 the female
                        // one, size 1 to 5 run from mini to giant, and code 0 gives an empty
                        // label, so only the prefix shows.
                        pet_gender.setText("性别："+gender.get(entity.data.gender));
                        pet_size.setText("类型："+size.get(entity.data.size));
                        // repellent arrives as a string and is parsed to an index, so "2" gives
                        // the dewormed label.
                        pet_qc.setText("驱虫："+qc.get(Integer.parseInt(entity.data.repellent)));
                        // The vaccine value is shown as it is, with no lookup.
                        String ym= String.valueOf(entity.data.vaccines);
                        pet_ym.setText("疫苗："+ym);
                        pet_jy.setText("绝育："+jy.get(entity.data.sterilization));
                        String memo="";
                        try {
                            memo = entity.data.memo==null?"":URLDecoder.decode(entity.data.memo,"UTF-8");
                            other.setText(memo);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void failure(String msg) {

            }
        });
    }

    /**
     * Lookup tables filled by data(); index 0 in each is an empty string, so code 0 maps to no
     * label.
     */
    private List<String> gender = new ArrayList<>();
    private List<String> size = new ArrayList<>();
    private List<String> qc = new ArrayList<>();
    private List<String> jy = new ArrayList<>();
    /**
     * Appends entries on every call; earlier entries keep their indexes, so lookups for codes 0 to
     * 5 give the same labels after repeated resumes.
     */
    private void data(){
        size.add("");
        size.add("迷你");
        size.add("小型");
        size.add("中型");
        size.add("大型");
        size.add("巨型");

        gender.add("");
        gender.add("公");
        gender.add("母");

        qc.add("");
        qc.add("未驱虫");
        qc.add("已驱虫");

        jy.add("");
        jy.add("未绝育");
        jy.add("已绝育");
    }
}

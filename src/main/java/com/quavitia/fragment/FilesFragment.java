/*
 * Loads the stored user's pets and shows each as a FileDetailsFragment page in a ViewPager, inside
 * a LoadDataView that covers loading, empty and error states. onActivityCreated registers with
 * EventBus, binds the adapter to a list it keeps, and starts getPetList; the retry button and
 * events tagged com.quavitia.refrush_pet repeat the same fetch. A successful response refills that
 * list in place and the adapter rebuilds every page. onDestroy unregisters from EventBus.
 */
package com.quavitia.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class FilesFragment extends BaseFragment {
    private LoadDataView loadDataView;
    private ViewPager viewPager;
    private List<PetDetailsProtocol> list;
    private ViewPagerAdapter viewPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files,container,false);
        viewPager = (ViewPager) view.findViewById(R.id.files_viewpager);
        loadDataView = new LoadDataView(getActivity(),view);
        // The LoadDataView wraps the inflated layout and is returned as the fragment's view, so
        // the ViewPager sits inside it.
        return loadDataView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        // The adapter keeps this same list object, so getPetList's clear and addAll change what
        // the pager shows without a new adapter.
        list =new ArrayList<>();
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager(),list);
        viewPager.setAdapter(viewPagerAdapter);
        loadDataView.setErrorListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getPetList();
            }
        });
        loadDataView.changeStatusView(ViewStatus.START);
        getPetList();
    }

    private void getPetList(){
        if(getActivity()!=null){
            String userId = PreferenceUtils.getPrefString(getActivity(),"userId","");
            // The user id is appended directly to the path text, and an empty parameter map is
            // sent.
            AsyncHttpUtils.loadData(getActivity(), "http://www.appserver.example:30154/pet/mypetlist" + userId, new HashMap<>()
                    , new ValidateCallback() {
                @Override
                public void loginInvalid(String content) {

                }
                @Override
                public void failure(String content) {
                    if(getActivity() !=null) {
                        // A failure switches to the SUCCESS status rather than FAILURE, so
                        // whatever pages exist stay visible and only the toast signals the
                        // problem.
                        loadDataView.changeStatusView(ViewStatus.SUCCESS);
                        ToastUtils.showShortToast(getActivity(),"未查到宠物信息");
                    }
                }
                @Override
                public void success(String content) {
                    // The response may arrive after the fragment detached; then getActivity() is
                    // null and nothing is updated.
                    if(getActivity() !=null) {
                        PetDetailsModel petDetailsModel = null;
                        try {
                            petDetailsModel = TempData.getGson().fromJson(content, PetDetailsModel.class);
                        }catch (Exception e){
                            petDetailsModel = null;
                        }finally{
                            if (petDetailsModel != null) {
                                if(petDetailsModel.listPet !=null && petDetailsModel.listPet.size()>0) {
                                    list.clear();
                                    list.addAll(petDetailsModel.listPet);
                                    viewPagerAdapter.notifyDataSetChanged();
                                    loadDataView.changeStatusView(ViewStatus.SUCCESS);
                                }
                                else{
                                    // A missing or empty listPet shows EMPTY without clearing
                                    // list, so earlier pages remain in the adapter.
                                    loadDataView.changeStatusView(ViewStatus.EMPTY);
                                }
                            } else {
                                // Both an unparsable body and a null parse result end here and are
                                // reported the same way as a network failure.
                                failure("");
                            }
                        }
                    }

                }
            });
        }
    }
    /**
     * Runs on the main thread for events with this tag; the String payload is ignored and the pet
     * list is fetched again.
     */
    @Subscriber(mode = ThreadMode.MAIN,tag = "com.quavitia.refrush_pet")
    public void refrushMenu(String string){
        getPetList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter{
        public List<PetDetailsProtocol> list;
        public ViewPagerAdapter(FragmentManager fm,List<PetDetailsProtocol> list) {
            super(fm);
            this.list=list;
        }
        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh FileDetailsFragment carrying its pet in the "data" argument.
            Fragment fragment = new FileDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data",list.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged discard and recreate every page, so pages
            // show refreshed data even when the count is unchanged.
            return POSITION_NONE;
        }
    }
    /**
     * Gson target for the response; only the listPet array is mapped and other fields are ignored.
     */
    class PetDetailsModel{
        public List<PetDetailsProtocol> listPet;
    }
}

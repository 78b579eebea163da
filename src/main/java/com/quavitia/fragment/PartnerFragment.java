/*
 * Shows the current user's pets in a list that starts loading as soon as the host activity is
 * created. onCreateView wraps the inflated layout in a LoadDataView, which switches between
 * loading, content and error states. getPetList fetches the pets over HTTP, copies them into the
 * one list that the fragment and PartnerAdapter both hold, and sets the view state. Initial setup,
 * a tap on the error view and an EventBus post with the refresh tag all call getPetList. Tapping a
 * row opens that pet's album, and tapping the add row opens the add-pet screen.
 */
package com.quavitia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.AddPetActivity;
import com.quavitia.PetAlbumActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.PetDetailsProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.ScollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class PartnerFragment extends BaseFragment {
    private ScollListView mListView;
    private LoadDataView loadDataView;
    private PartnerAdapter mAdapter;
    private LinearLayout addLayout;
    /**
     * This is the same instance handed to PartnerAdapter, so clearing and refilling it, then
     * calling notifyDataSetChanged, is what updates the rows; assigning a new list here would
     * leave the adapter showing the old one.
     */
    private List<PetDetailsProtocol> list;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner, container, false);
        mListView = (ScollListView) view.findViewById(R.id.partner_listview);
        addLayout = (LinearLayout) view.findViewById(R.id.add_partner_layout);
        loadDataView = new LoadDataView(getActivity(), view);
        // The LoadDataView, not the inflated layout, is returned as the fragment's root, so it can
        // show loading and error states in place of the content.
        return loadDataView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with unregister in onDestroy; without this, a post with the refresh tag would
        // never reach refrushMenu.
        EventBus.getDefault().register(this);
        list = new ArrayList<>();
        mAdapter = new PartnerAdapter(list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PetAlbumActivity.class);
                // position indexes the shared list directly, so this relies on the rows and the
                // list staying in step through notifyDataSetChanged.
                intent.putExtra("petid", list.get(position).petid);
                startActivity(intent);
            }
        });
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), AddPetActivity.class);
                    startActivity(intent);
                }
            }
        });
        loadDataView.setErrorListner(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back to the loading state before retrying so the error view does not
                // stay up while the request runs.
                loadDataView.changeStatusView(ViewStatus.START);
                //加载网络数据
                getPetList();
            }
        });
        loadDataView.changeStatusView(ViewStatus.START);
        getPetList();
    }

    /**
     * Does nothing when the fragment is detached, because both the stored user id and the request
     * need a Context. The user id falls back to an empty string when none is stored and is
     * appended directly to the path.
     */
    private void getPetList() {
        if (getActivity() != null) {
            String userId = PreferenceUtils.getPrefString(getActivity(), "userId", "");
            String url = "http://app-server.example:30154/pet/mypetlist" + userId;
            AsyncHttpUtils.loadData(getActivity(), url, new HashMap<>(), new ValidateCallback() {
                @Override
                public void success(String content) {
                    // Stays null if Gson throws, and the finally block then reports FAILURE.
                    PetDetailsModel petDetailsModel = null;
                    try {
                        petDetailsModel = TempData.getGson().fromJson(content, PetDetailsModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // A parsed body with a null or empty listPet still counts as success and
                        // clears the list, so an empty list is shown instead of an error. For
                        // example, a listPet of three pets fills three rows, and an empty listPet
                        // leaves zero rows.
                        if (petDetailsModel != null) {
                            if (petDetailsModel.listPet != null && petDetailsModel.listPet.size() > 0) {
                                list.clear();
                                list.addAll(petDetailsModel.listPet);
                                mAdapter.notifyDataSetChanged();
                                loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            } else {
                                list.clear();
                                mAdapter.notifyDataSetChanged();
                                loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            }
                        } else {
                            loadDataView.changeStatusView(ViewStatus.FAILURE);
                        }
                    }
                }

                @Override
                public void failure(String message) {
                    loadDataView.changeStatusView(ViewStatus.FAILURE);
                }

                @Override
                public void loginInvalid(String message) {

                }
            });
        }
    }

    /**
     * Any post with this tag reloads the list on the main thread; the String payload is ignored.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "com.quavitia.refrush_pet_list")
    public void refrushMenu(String content) {
        getPetList();
    }

    /**
     * Gson target for the response body; only listPet is read.
     */
    class PetDetailsModel {
        public List<PetDetailsProtocol> listPet;
    }

    class PartnerAdapter extends BaseAdapter {
        private List<PetDetailsProtocol> list;

        public PartnerAdapter(List<PetDetailsProtocol> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and the Holder stored in its tag, so findViewById runs once
            // per inflated row rather than on every bind.
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_partner, null);
                holder.nameTv = (TextView) convertView.findViewById(R.id.partner_name_textview);
                holder.typeTv = (TextView) convertView.findViewById(R.id.partner_type_textview);
                holder.imgView = (CircleImageView) convertView.findViewById(R.id.partner_img);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            PetDetailsProtocol petDetailsProtocol = (PetDetailsProtocol) getItem(position);
            if (petDetailsProtocol != null) {
                // Concatenating with an empty string turns a null field into the text "null"
                // instead of throwing.
                holder.nameTv.setText("" + petDetailsProtocol.petname);
                holder.typeTv.setText("" + petDetailsProtocol.petType);
                ImageLoader.getInstance().displayImage(petDetailsProtocol.petHead, holder.imgView, TempData.getUserHeadDisplayImageOptions());
            }
            return convertView;
        }
    }

    static class Holder {
        TextView typeTv;
        TextView nameTv;
        ImageView imgView;
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no refresh post reaches a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}

/*
 * Shows a fixed adoption-notice layout and has no logic of its own.
 */
package com.quavitia.newpetfile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavitia.R;

public class PetFileAdoptNoticeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_file_adopt_notice, container, false);
        return view;
    }
}

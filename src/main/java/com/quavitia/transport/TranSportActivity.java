/*
 * Entry screen for pet transport: it inflates activity_tran_sport, sets the back action and the
 * title through BaseActivity, then wires two text views as buttons. One opens
 * TransportInformationActivity and the other TransportMyWaybillActivity; the activity holds no
 * other state.
 */
package com.quavitia.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;

public class TranSportActivity extends BaseActivity {
    private TextView tv_initate , tv_search ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tran_sport);
        // Must come after setContentView, since findViewById needs the inflated layout and would
        // otherwise return null.
        initViews() ;
    }

    private void initViews() {
        // Helper from BaseActivity for the top bar's back action.
        setTopBackListener();
        setTopTitle("宠物运输");
        tv_initate = (TextView)findViewById(R.id.tv_initiate) ;
        tv_search = (TextView)findViewById(R.id.tv_search) ;

        // The initiate view opens the form for starting a new transport request.
        tv_initate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TranSportActivity.this , TransportInformationActivity.class);
                startActivity(intent);
            }
        });

        // The search view opens the list of the user's own waybills.
        tv_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TranSportActivity.this , TransportMyWaybillActivity.class);
                startActivity(intent);
            }
        });
    }
}

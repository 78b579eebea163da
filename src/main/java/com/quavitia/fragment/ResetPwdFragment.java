/*
 * Drives the first step of a password reset: the user enters a phone number, requests an SMS code,
 * then submits the number and the code to the server. Requesting a code hides the send image and
 * starts a once-per-second countdown on the shared handler, which brings the image back after
 * sixty ticks; onDestroyView cancels the countdown. Both network calls go through AsyncHttpUtils
 * with a ValidateCallback, and a successful check opens ResetPwdActivity with the phone number.
 */
package com.quavitia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavitia.R;
import com.quavitia.ResetPwdActivity;
import com.quavitia.protocol.BaseProtocol;
import com.quavitia.protocol.SMSCodeProtocol;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.tencent.android.tpush.XGPushConfig;

import java.util.HashMap;

/**
 * 忘記密碼
 */
public class ResetPwdFragment extends BaseFragment{

	private ImageView sendCodeImg;  //發送驗證碼
	private TextView timeTv;		//倒計時
	private TextView confirmBtn;	//確認按鈕
	
	private EditText phoneEdit;		//手機號
	private EditText codeEdit;		//驗證碼
	
	
	/**
	 * Seconds left in the resend countdown; the runnable reads and decrements it, and both the
	 * zero branch and onDestroyView set it back to 60 so the next countdown starts full.
	 */
	private int time = 60;
	/**
	 * Created on the main thread, so posted ticks run where the views may be touched.
	 */
	private Handler handler = new Handler();
	private String seqenceId;			//自动生成的校验码
	private String verifyCode;     		//人工输入的校验码
	private String udid;				//udid号码
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_reset_pwd, container, false);
		
		sendCodeImg = (ImageView) view.findViewById(R.id.send_code_img);
		timeTv = (TextView) view.findViewById(R.id.time_textview);
		confirmBtn = (TextView) view.findViewById(R.id.confirm_btn);
		
		phoneEdit = (EditText) view.findViewById(R.id.phone_edit);		
		codeEdit = (EditText) view.findViewById(R.id.code_edit);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		udid = XGPushConfig.getToken(getActivity());
		
		//重设密码
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only non-empty fields are required here; whether the code matches is left to the
				// server call.
				if(validate()){
					verifyCode();
				}
			}
		});
		
		
		//发送验证码
		sendCodeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener can fire after the fragment is detached, and without an activity
				// there is no context for toasts or requests.
				if(getActivity() == null){
					return ;
				}
				if(TextUtils.isEmpty(phoneEdit.getText().toString().trim())){
					ToastUtils.showShortToast(getActivity(), "请输入手机号!");
					return ;
				}
				if (RegexUtils.isRealMobile(phoneEdit.getText().toString().trim())) {
					sendCodeImg.setVisibility(View.GONE);
					timeTv.setVisibility(View.VISIBLE);
					// The first tick runs at once and shows 60s, while the code request is sent
					// alongside it.
					handler.post(runnable);
					// 发送验证码
					sendCode();
				} else {
					ToastUtils.showLongToast(getContext(), "您输入的手机号格式不对");	
				}
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		// Drops any pending tick so the runnable stops rescheduling itself and no longer touches
		// views of the destroyed layout.
		handler.removeCallbacks(runnable);
		time = 60;
		super.onDestroyView();
	}
	
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// Trace: starting from 60, the ticks show 60s down to 1s over 59 seconds and leave
			// time at 0; the next tick, one second later, swaps the timer back to the send image
			// and does not repost.
			if (time == 0) {
				handler.removeCallbacks(this);
				time = 60;
				timeTv.setVisibility(View.GONE);
				sendCodeImg.setVisibility(View.VISIBLE);
			} else {
				timeTv.setText(time + "s");
				time--;
				handler.postDelayed(runnable, 1000);
			}
		}
	};
	
	
	/**
	 * 验证
	 */
	private boolean validate() {
		
		if(getActivity() == null){
			return false;
		}
		if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
			ToastUtils.showShortToast(getActivity(), "请输入手机号!");
			return false;
		} else if (TextUtils.isEmpty(codeEdit.getText().toString())) {
			ToastUtils.showShortToast(getActivity(), "请输入短信验证码!");
			return false;
		}

		return true;
	}
	

	/**
	 * 發送驗證碼
	 */
	private void sendCode() {
		
		if(getActivity() == null){
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phoneNumber", phoneEdit.getText().toString());
		map.put("type", "2");
		String url = String.format("http://www.server.example:30154/user/verificationCode");
			AsyncHttpUtils.loadData(getActivity(), url, map, new ValidateCallback() {

				@Override
				public void success(String content) {
					// Callbacks arrive asynchronously and may find the fragment detached, so they
					// return early rather than use a null activity.
					if (getActivity() == null) {
						return;
					}
					BaseProtocol bp = null;
					try {
						bp = TempData.getGson().fromJson(content, SMSCodeProtocol.class);
					} catch (Exception e) {
						// 解析失败时由 finally 提示错误
					}finally {
						// The finally block runs whether parsing succeeded or threw, so a server
						// message is toasted when one is present, and an unparsable or
						// message-less reply is reported through failure instead.
						if (bp != null && bp.msg != null) {
							ToastUtils.showShortToast(getActivity(), bp.msg);
						} else {
							failure("数据解析出错...");
						}
					}
				}

				@Override
				public void loginInvalid(String resStr) {
				}

				@Override
				public void failure(String failure) {
					if (getActivity() == null) {
						return;
					}
					ToastUtils.showShortToast(getActivity(), failure);
				}
			});
	}
	
	
	/**
	 * 核實短信驗證碼
	 */
	private void verifyCode() {
		
		if(getActivity() == null){
			return;
		}
		String url = String.format("http://www.server.example:30154/user/modifyVerification");
		
		HashMap<String, String> maps = new HashMap<String, String>();
		// 验证手机号
		maps.put("phoneNumber", phoneEdit.getText().toString().trim());
		
		// 验证校验码
		maps.put("code", codeEdit.getText().toString().trim());
			
			AsyncHttpUtils.loadData(getActivity(), url, maps, new ValidateCallback() {

				@Override
				public void loginInvalid(String resStr) {
				}

				@Override
				public void failure(String failure) {
					if (getActivity() == null) {
						return;
					}
					ToastUtils.showShortToast(getActivity(), failure);
				}

				// The reply content is not parsed here; reaching success is enough to open
				// ResetPwdActivity, which receives the trimmed phone number under the extra key
				// phoneNum.
				@Override
				public void success(String content) {
					if (getActivity() == null) {
						return;
					}
					Intent intent = new Intent(getActivity(), ResetPwdActivity.class);
					intent.putExtra("phoneNum", phoneEdit.getText().toString().trim());
					startActivity(intent);
				}
			});
	}
	
}

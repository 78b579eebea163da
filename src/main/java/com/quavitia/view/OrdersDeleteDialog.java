/*
 * Asks the user to confirm cancelling an order and to type a required reason, then hands that
 * reason to the subclass through confim(). The constructor builds the title, message and
 * single-line input in code and wires the two buttons. show() then looks up the dialog's buttons,
 * styles them and disables confirm. A text watcher on the input enables confirm only while the
 * trimmed text is non-empty, and it does nothing until show() has stored the button.
 */
package com.quavitia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavitia.R;

public abstract class OrdersDeleteDialog extends AlertDialog.Builder {

	private LinearLayout _LinearLayout;
	private Button _OkButton;
	private Button _cancleBt;
	private EditText contentEditText;

	public OrdersDeleteDialog(Context context) {
		super(context);
		initViews();
		setView(_LinearLayout);
		// Not cancelable, so the back key and outside taps leave the dialog open and only the two
		// buttons close it.
		setCancelable(false);
		setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the untrimmed text. While the button is enabled, the watcher has seen at
				// least one non-space character.
				confim(contentEditText.getText().toString());
			};
		});
		// A null listener still closes the dialog on tap, because AlertDialog buttons dismiss by
		// default.
		setNegativeButton(android.R.string.cancel, null);
	}

	@NonNull
	@Override
	public AlertDialog show() {
		// The buttons exist only once the dialog is shown, so they are fetched from the returned
		// dialog here and not in the constructor.
		AlertDialog alertDialog = super.show();
		_OkButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		_cancleBt = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		_OkButton.setTextSize(20);
		_cancleBt.setTextSize(20);
		_cancleBt.setTextColor(getContext().getResources().getColor(R.color.blue_4c9bff));
		if (_OkButton != null)
			_OkButton.setEnabled(false);
		return alertDialog;
	}

	public abstract void confim(String content);

	private void initViews() {

		contentEditText = new EditText(getContext());
		contentEditText.setHint("请输入取消订单理由（必填）");
		contentEditText.setHintTextColor(getContext().getResources().getColor(R.color.black_d9d9d9));
		contentEditText.setLines(1);
		contentEditText.setTextSize(16);
		contentEditText.setBackgroundResource(R.drawable.basic_operation_bg);
		contentEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// The length filter caps the reason at 50 characters.
		contentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		contentEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (_OkButton != null) {
							// Example: typing two spaces trims to length 0 and keeps confirm
							// disabled and grey, while " a " trims to "a" and enables it in blue.
							if (s.toString().trim().length() == 0) {
								_OkButton.setEnabled(false);
								_OkButton.setTextColor(getContext().getResources().getColor(R.color.black_b5b5b5));
							} else {
								_OkButton.setEnabled(true);
								_OkButton.setTextColor(getContext().getResources().getColor(R.color.blue_4c9bff));
							}
						}
					}
				});

		_LinearLayout = new LinearLayout(getContext());
		_LinearLayout.setOrientation(LinearLayout.VERTICAL);
		// Padding and the margins below are raw pixel values.
		_LinearLayout.setPadding(50, 0, 50, 0);

		TextView _titleTextView = new TextView(getContext());
		_titleTextView.setText("提示");
		_titleTextView.setTextSize(20);
		_titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextViewLayoutParams.topMargin = 30;
		titleTextViewLayoutParams.bottomMargin = 20;
		_LinearLayout.addView(_titleTextView, titleTextViewLayoutParams);

		TextView _MessageTextView = new TextView(getContext());
		_MessageTextView.setText("确定取消此订单?");
		_MessageTextView.setTextColor(getContext().getResources().getColor(R.color.black_888888));
		_MessageTextView.setTextSize(16);
		LinearLayout.LayoutParams messageTextViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageTextViewLayoutParams.leftMargin = 12;
		messageTextViewLayoutParams.topMargin = 10;
		messageTextViewLayoutParams.bottomMargin = 25;
		_LinearLayout.addView(_MessageTextView, messageTextViewLayoutParams);

		LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editTextLayoutParams.leftMargin = 1;
		editTextLayoutParams.rightMargin = 1;
		editTextLayoutParams.bottomMargin = 30;
		_LinearLayout.addView(contentEditText, editTextLayoutParams);

	}

}

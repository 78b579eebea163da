/*
 * Shows a custom-styled dialog with an amount field and two buttons, built through the nested
 * Builder. Builder collects the listeners and cancel flags. create() inflates the recharge layout,
 * wires both buttons, and copies the outside-touch flag onto the dialog so onCreate can apply it
 * again on first show. When a positive listener is set, a positive tap calls it, passes any
 * non-empty text to the OnConfirmClickListener and clears the field. Without a positive listener,
 * the tap only closes the dialog, and the negative button likewise calls its listener or closes
 * the dialog.
 */
package com.quavitia.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavitia.R;

public class RechargeDialog extends Dialog {
    /**
     * Set by Builder.create() and read in onCreate; it stays false unless the builder set it.
     */
    private boolean mCanceledOnTouchOutside;

    public RechargeDialog(Context context) {
        super(context);
    }

    public RechargeDialog(Context context, int theme) {
        super(context, theme);
    }

    public RechargeDialog(Context context, boolean cancelAble,
                          OnCancelListener cancelListener) {
        super(context, cancelAble, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on the first show, after Builder.create() applied its own value, so the
        // value recorded by the builder is applied again here.
        setCanceledOnTouchOutside(mCanceledOnTouchOutside);
    }

    public static class Builder {

        private Context context;
        private boolean mCanceledOnTouchOutside;
        /**
         * Defaults to true, so the back key cancels unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;
        private View.OnClickListener mContentOnClickListener;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;
        private View contentView;
        private OnConfirmClickListener onConfirmClickListener;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setContentOnClickListener(View.OnClickListener contentOnClickListener) {
            mContentOnClickListener = contentOnClickListener;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * The confirm listener is reached only inside the branch taken when the positive listener
         * is non-null, so it has no effect if the first argument is null.
         */
        public Builder setPositiveButton(OnClickListener listener
                , OnConfirmClickListener onConfirmClickListener) {
            positiveButtonClickListener = listener;
            this.onConfirmClickListener = onConfirmClickListener;
            return this;
        }

        public Builder setNegativeButton(OnClickListener listener) {
            negativeButtonClickListener = listener;
            return this;
        }

        public RechargeDialog create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call builds a new dialog and layout, and the click handlers capture this dialog
            // and field, so they act only on the instance created here.
            final RechargeDialog utouuDialog = new RechargeDialog(context,
                    R.style.customDialog);
            final View layout = inflater.inflate(R.layout.recharge_dialog, null);
            final EditText editText = (EditText) layout.findViewById(R.id.money_edit);
            ((Button) layout.findViewById(R.id.positiveButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (positiveButtonClickListener != null) {
                                positiveButtonClickListener.onClick(utouuDialog,
                                        DialogInterface.BUTTON_POSITIVE);
                                // Example: with "50" typed, the positive listener runs first, then
                                // onConfirm receives "50" and the field is emptied; with nothing
                                // typed, only the positive listener runs. In this branch the
                                // dialog stays open unless the listener closes it.
                                if (!TextUtils.isEmpty(editText.getText().toString())) {
                                    onConfirmClickListener.onConfirm(editText.getText().toString());
                                    editText.setText("");
                                }
                            } else {
                                if (utouuDialog.isShowing()) {
                                    utouuDialog.dismiss();
                                }
                            }
                        }
                    });
            ((Button) layout.findViewById(R.id.negativeButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (negativeButtonClickListener != null) {
                                negativeButtonClickListener.onClick(utouuDialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            } else {
                                if (utouuDialog.isShowing()) {
                                    utouuDialog.dismiss();
                                }
                            }
                        }
                    });

            // Adds the layout to the dialog's content at full width and with a height that wraps
            // the layout.
            utouuDialog.addContentView(layout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            utouuDialog.setCancelable(mCancelable);
            utouuDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            // Writing the private field directly works because the nested Builder can reach the
            // outer class's private members.
            utouuDialog.mCanceledOnTouchOutside = mCanceledOnTouchOutside;
            return utouuDialog;
        }

        /**
         * Creates a fresh dialog and shows it, so each call returns a new instance.
         */
        public RechargeDialog show() {
            RechargeDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }


    /**
     * Receives the entered text unchanged, and it is never empty when called.
     */
    public interface OnConfirmClickListener {
        void onConfirm(String money);
    }
}

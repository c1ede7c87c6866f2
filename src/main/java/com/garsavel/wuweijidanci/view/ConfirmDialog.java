/*
 * Shows a message with confirm and cancel buttons whose labels can be replaced. The constructor
 * only stores the texts and callback; the views exist only once onCreate has run, which is where
 * they are bound. Each button first calls its matching CallBack method and then cancels the
 * dialog.
 */
package com.garsavel.wuweijidanci.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garsavel.wuweijidanci.R;

public class ConfirmDialog extends Dialog {
    private Button yes;
    private TextView message;
    private Button no;
    private TextView title;
    private String messagetx, notx, titletx,yestx;
    CallBack mCallBack;

    public interface CallBack {
        void CallBack_Sure();

        void CallBack_Cancel();
    }

    /**
     * The callback must be non-null, since both button handlers call it without a check.
     */
    public ConfirmDialog(@NonNull Context context, String message1, String notx, String yestx,
                         CallBack mCallBack) {
        super(context);
        messagetx = message1;
        this.mCallBack = mCallBack;
        this.yestx=yestx;
        this.notx=notx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_msg);
        message = findViewById(R.id.dialog_Msg);
        message.setText(messagetx);
        Button yes = findViewById(R.id.msg_sure);
        Button no = findViewById(R.id.msg_cancel);

        // A null or empty label keeps the text defined in the layout.
        if (!TextUtils.isEmpty(yestx))
            yes.setText(yestx);
        if (!TextUtils.isEmpty(notx))
            no.setText(notx);
        // Gives the confirm button initial focus, so a D-pad press confirms by default.
        yes.requestFocus();
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before cancel(), so it executes while the dialog is still
                // showing.
                mCallBack.CallBack_Cancel();
                cancel();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.CallBack_Sure();
                cancel();

            }
        });
    }

    @Override
    public void show() {
        super.show();
    }
}

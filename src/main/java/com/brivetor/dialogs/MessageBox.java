/*
 * Shows a modal message dialog whose title, message, up to three buttons, optional text input and
 * optional auto-close timer are driven by a MessageBO set before the dialog is shown. onCreateView
 * shows only the parts whose text is non-empty, and each button or the keyboard Done action
 * records a ClickResult and dismisses. onResume, on its first run only, moves focus to the input
 * or the default button, resets the result and starts the countdown. onDismiss then reports the
 * result, plus the typed text when the input is shown, to the CallBack.
 */
package com.brivetor.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brivetor.base.Activity;
import com.brivetor.base.Dialog;
import com.brivetor.sgxhgs.R;

public class MessageBox extends Dialog {
    private View rootView;
    private TextView titleView;
    private TextView messageView;
    private TextView button1View;
    private TextView button2View;
    private TextView button3View;
    private EditText inputView;
    public TextView timerView;
    /**
     * Read in onCreateView and onResume, so setMessageBO must run before the view is created; a
     * null value fails there.
     */
    private MessageBO messageData;
    private CallBack callBack;
    /**
     * Guards onResume so focus, the result reset and the countdown happen once; after a pause has
     * stopped the timer, a later resume does not start it again.
     */
    private boolean focusRequested;
    /**
     * Stays None when the dialog is closed by a tap on the root view, so callbacks should treat
     * None as cancelled.
     */
    public ClickResult result = ClickResult.None;
    public int countdown;
    // Counts down once per second; when it runs out, the dialog closes as if button 1 was pressed.
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The value is shown before it is decremented, so the run after 0 sees -1 and closes;
            // with countdownSeconds 3 the timer shows 3, 2, 1, 0 and closes about four seconds
            // after starting.
            if (countdown == -1)
            {
                result = ClickResult.Button1;
                dismiss();
                return;
            }
            timerView.setText(String.valueOf(countdown));
            countdown--;
            // Each run posts the next one on the app handler; stopCountdown removes this pending
            // post to halt the chain.
            mAppCtx.mHandler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * Any text left null or empty skips its view; a countdownSeconds of zero or less starts no
     * timer.
     */
    public static class MessageBO
    {
        public String title;
        public String message;
        public String button1Text;
        public ButtonType defaultButton = ButtonType.Button1;
        public String button2Text;
        public String button3Text;
        public String hint;
        public int countdownSeconds;
    }

    public void setMessageBO(MessageBO messageBO)
    {
        messageData = messageBO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.EditDialog);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.messagebox, viewGroup, false);
        titleView = rootView.findViewById(R.id.title);
        messageView = rootView.findViewById(R.id.message);
        inputView = rootView.findViewById(R.id.input);
        button1View = rootView.findViewById(R.id.button1);
        button2View = rootView.findViewById(R.id.button2);
        button3View = rootView.findViewById(R.id.button3);
        timerView = rootView.findViewById(R.id.timer);

        if (messageData.title != null && !messageData.title.equals(""))
        {
            titleView.setText(messageData.title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (messageData.message != null && !messageData.message.equals(""))
        {
            messageView.setText(messageData.message);
            messageView.setVisibility(View.VISIBLE);
        }
        if (messageData.button1Text != null && !messageData.button1Text.equals(""))
        {
            button1View.setText(messageData.button1Text);
            button1View.setVisibility(View.VISIBLE);
            button1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    result = ClickResult.Button1;
                    dismiss();
                }
            });
        }
        if (messageData.button2Text != null && !messageData.button2Text.equals(""))
        {
            button2View.setText(messageData.button2Text);
            button2View.setVisibility(View.VISIBLE);
            button2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    result = ClickResult.Button2;
                    dismiss();
                }
            });
        }
        if (messageData.button3Text != null && !messageData.button3Text.equals(""))
        {
            button3View.setText(messageData.button3Text);
            button3View.setVisibility(View.VISIBLE);
            button3View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    result = ClickResult.Button3;
                    dismiss();
                }
            });
        }

        if (messageData.hint != null && !messageData.hint.equals(""))
        {
            inputView.setHint(messageData.hint);
            inputView.setVisibility(View.VISIBLE);
            inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Returning false for other editor actions leaves them to the default
                    // handling; only Done closes the dialog as Button1.
                    if (actionId != EditorInfo.IME_ACTION_DONE)
                        return false;

                    result = ClickResult.Button1;
                    dismiss();
                    return true;
                }
            });
        }
        // A tap on the background closes the dialog without setting a result.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!focusRequested) {
            focusRequested = true;
            if (inputView.getVisibility() == View.VISIBLE) {
                inputView.requestFocus();
            } else if (messageData.defaultButton == ButtonType.Button1 && button1View.getVisibility() == View.VISIBLE) {
                button1View.requestFocus();
            } else if (messageData.defaultButton == ButtonType.Button2 && button2View.getVisibility() == View.VISIBLE) {
                button2View.requestFocus();
            } else if (messageData.defaultButton == ButtonType.Button3 && button3View.getVisibility() == View.VISIBLE) {
                button3View.requestFocus();
            }
            // Clears any earlier result so that the only way to report a button is a later click,
            // Done or timeout.
            result = ClickResult.None;
            if (messageData.countdownSeconds > 0) {
                countdown = messageData.countdownSeconds;
                // Runs the first tick right away to draw the starting number; the task then
                // reschedules itself each second.
                countdownTask.run();
                timerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops the pending tick so it cannot fire and dismiss while the dialog is not in the
        // foreground.
        stopCountdown();
        super.onPause();
    }

    public enum ButtonType
    {
        Button1,
        Button2,
        Button3,
    }

    public enum ClickResult
    {
        None,
        Button1,
        Button2,
        Button3,
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callBack == null)
            return;

        // The visible input decides which callback fires, so a dialog with a hint always reports
        // through onInputResult, even for Button2 or Button3.
        if (inputView.getVisibility() == View.VISIBLE) {
            callBack.onInputResult(this, result, inputView.getText().toString());
        } else {
            callBack.onButtonClick(this, result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Any key press cancels the auto-close; returning false leaves the key to normal handling.
        stopCountdown();
        return false;
    }

    private void stopCountdown() {
        // A GONE timer marks the countdown as stopped, so later calls skip the removal.
        if (timerView.getVisibility() != View.GONE) {
            mAppCtx.mHandler.removeCallbacks(countdownTask);
            timerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the data and callback before showFragment so both are in place when the view is built
     * and the dialog is dismissed.
     */
    public static MessageBox showMessage(Activity activity, MessageBO message, CallBack callBack) {
        MessageBox box = new MessageBox();
        box.setMessageBO(message);
        box.setCallBack(callBack);
        box.showFragment(activity);
        return box;
    }

    /**
     * Both methods are empty defaults; callers subclass and override only the one that matches
     * whether the input is shown.
     */
    public static class CallBack
    {
        public void onButtonClick(MessageBox messageBox, ClickResult btn) {

        }

        public void onInputResult(MessageBox messageBox, ClickResult btn, String text) {

        }
    }
}

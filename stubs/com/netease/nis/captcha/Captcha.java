// Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), not served here: validate() shows
// a plain dialog asking for a random code, with Verify and (unless hidden) Close buttons, and
// tells the listener the outcome. A configuration without a captcha id fails to start.
package com.netease.nis.captcha;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

public final class Captcha {
    /** Given to onError when the configuration has no captcha id. */
    public static final int ERROR_NO_CAPTCHA_ID = 1004;

    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE
    }

    private static final Captcha INSTANCE = new Captcha();
    private final Random random = new Random();
    private CaptchaConfiguration configuration;

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public Captcha init(CaptchaConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void validate() {
        final CaptchaConfiguration config = configuration;
        final CaptchaListener listener = config.listener;
        if (TextUtils.isEmpty(config.captchaId)) {
            listener.onError(ERROR_NO_CAPTCHA_ID, "captchaId is empty");
            return;
        }
        final String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        final Dialog dialog = new Dialog(config.context);
        dialog.setTitle("Captcha [" + config.lang.code + "]");
        dialog.setCanceledOnTouchOutside(config.touchOutsideDisappear);

        LinearLayout layout = new LinearLayout(config.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView question = new TextView(config.context);
        question.setText(code);
        question.setTag("captcha_code");
        final EditText answer = new EditText(config.context);
        answer.setTag("captcha_answer");
        Button verify = new Button(config.context);
        verify.setText("Verify");
        verify.setTag("captcha_verify");
        Button close = new Button(config.context);
        close.setText("Close");
        close.setTag("captcha_close");
        close.setVisibility(config.hideCloseButton ? View.GONE : View.VISIBLE);
        layout.addView(question);
        layout.addView(answer);
        layout.addView(verify);
        layout.addView(close);
        dialog.setContentView(layout);

        verify.setOnClickListener(v -> {
            if (code.equals(answer.getText().toString().trim())) {
                dialog.dismiss();
                listener.onValidate("true", Integer.toHexString((config.captchaId + code).hashCode()), "ok");
                listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
            } else {
                listener.onValidate("false", "", "wrong code");
            }
        });
        close.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClose(CloseType.USER_CLOSE);
        });
        dialog.show();
        listener.onReady();
    }
}

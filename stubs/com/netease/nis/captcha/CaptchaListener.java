// Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), not served here: the listener of
// a captcha's outcomes.
package com.netease.nis.captcha;

public interface CaptchaListener {
    void onReady();

    /** result is "true" or "false"; validate is the proof of a passed check. */
    void onValidate(String result, String validate, String message);

    void onError(int code, String message);

    void onClose(Captcha.CloseType closeType);
}

// Stand-in for NetEase's captcha SDK (com.netease.nis.captcha), not served here: a captcha's
// settings, built against the context that shows its dialog.
package com.netease.nis.captcha;

import android.content.Context;

public final class CaptchaConfiguration {
    public enum LangType {
        LANG_AR("ar"), LANG_DE("de"), LANG_EN("en"), LANG_ES("es"), LANG_FR("fr"), LANG_ID("id"),
        LANG_IT("it"), LANG_JA("ja"), LANG_KO("ko"), LANG_PL("pl"), LANG_PT("pt"), LANG_RU("ru"),
        LANG_TH("th"), LANG_TR("tr"), LANG_VI("vi"), LANG_ZH_CN("zh-CN"), LANG_ZH_TW("zh-TW");

        final String code;

        LangType(String code) {
            this.code = code;
        }
    }

    final Context context;
    final String captchaId;
    final LangType lang;
    final boolean hideCloseButton;
    final boolean touchOutsideDisappear;
    final boolean useDefaultFallback;
    final CaptchaListener listener;

    private CaptchaConfiguration(Builder builder, Context context) {
        this.context = context;
        captchaId = builder.captchaId;
        lang = builder.lang;
        hideCloseButton = builder.hideCloseButton;
        touchOutsideDisappear = builder.touchOutsideDisappear;
        useDefaultFallback = builder.useDefaultFallback;
        listener = builder.listener;
    }

    public static final class Builder {
        private String captchaId;
        private LangType lang = LangType.LANG_EN;
        private boolean hideCloseButton;
        private boolean touchOutsideDisappear = true;
        private boolean useDefaultFallback = true;
        private CaptchaListener listener;

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public Builder languageType(LangType lang) {
            this.lang = lang;
            return this;
        }

        public Builder hideCloseButton(boolean hide) {
            hideCloseButton = hide;
            return this;
        }

        public Builder touchOutsideDisappear(boolean disappear) {
            touchOutsideDisappear = disappear;
            return this;
        }

        /**
         * The flag is stored on the configuration, but this stub's validate never reads it. In
         * NetEase's SDK it switches on the default fallback check that is used when the captcha
         * cannot load.
         */
        public Builder useDefaultFallback(boolean use) {
            useDefaultFallback = use;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this, context);
        }
    }
}

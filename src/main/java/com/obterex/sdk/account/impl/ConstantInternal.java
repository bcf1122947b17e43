/*
 * Groups the account module's constants into nested holder classes. They cover the page types
 * passed to the login views, HTTP and result codes, verification and login type codes, the view
 * group id used to close the pages, and the string names and keys under Shared. AccountInternal
 * compares server results against Code.HTTP_CODE_SUCCESS (0) and reports its own failures with the
 * negative codes in Code. Those negative codes stay apart from the positive server codes listed
 * there.
 */
package com.obterex.sdk.account.impl;

public class ConstantInternal {

    /**
     * What a login page is opened for (FPLoginView.showLoginView's page type).
     */
    public static class ActionCode {
        //1: 账号切换
        //2: 角色绑定
        //3: 账号校验
        public static final int PAGE_TYPE_SWITCH = 1;
        public static final int PAGE_TYPE_BIND_ROLE = 2;
        public static final int PAGE_TYPE_VERIFY = 3;
        /**
         * AccountInternal.login uses 4 when no session is saved, switchAccount uses 1 and bindRole
         * uses 2.
         */
        public static final int PAGE_TYPE_LOGIN = 4;
    }

    public static class HttpCode {
        public static final int HTTP_400 = 400;
        public static final int HTTP_403 = 403;
        public static final int HTTP_500 = 500;

        /**
         * This value sits well above any HTTP status, so it cannot be mistaken for one of the
         * codes above.
         */
        public static final int E_HTTP_ERROR = 101000;
    }

    /**
     * These codes are separate from LoginType: phone is 1 here but 101 there, so values from the
     * two classes must not be mixed.
     */
    public static class VerifyCode {
        public static final int KEY_CODE_LOGIN = 1;
        public static final int KEY_CODE_BIND = 2;
        public static final int KEY_CODE_UNBIND = 3;
        public static final int KEY_LOGIN_TYPE_PHONE = 1;
        public static final int KEY_LOGIN_TYPE_EMAIL = 2;
    }

    public static class LoginType {
        public static final int KEY_LOGIN_TYPE_PHONE = 101;
        public static final int KEY_LOGIN_TYPE_EMAIL = 102;
        public static final int KEY_LOGIN_TYPE_ACCOUNT = 114;
        public static final int KEY_LOGIN_TYPE_FACEBOOK = 10;
        public static final int KEY_LOGIN_TYPE_WX = 11;
        public static final int KEY_LOGIN_TYPE_GOOGLE = 13;
        public static final int KEY_LOGIN_TYPE_TW = 16;
        /**
         * AccountInternal passes this code instead of the default login type whenever the login
         * history is non-empty.
         */
        public static final int KEY_LOGIN_QUICK_LOGIN = 10086;
    }
    public static class ViewGroup {
        /**
         * closeFPPage closes every view opened under this id.
         */
        public static final String GROUP_ID = "fp-user-center";
    }

    public static class Code {
        /**
         * The local failure codes are negative multiples of 10000, while success is 0.
         */
        public static final int ERROR_CODE_NO_INIT = -10000;
        public static final int CODE_BIND_VIEW_CLOSED = -20000;
        public static final int CODE_VERIFY_VIEW_FAIL = -30000;
        public static final int HTTP_CODE_SUCCESS = 0;
        public static final int HTTP_SESSION_INVALID = 110002;
        public static final int HTTP_REQUEST_SM = 110011;
        public static final int HTTP_ACCOUNT_BAN = 110017;
    }

    public static class Shared {
        public static final String CONFIG_SP = "FP_SDK_CONFIG";
        public static final String CONFIG_REFRESH_TIME = "CONFIG_REFRESH_TIME";
        public static final String CONFIG_REFRESH_LANG = "CONFIG_REFRESH_LANG";

        public static final String CSC_COUNTRY_SP = "FP_SDK_CSC";

        /**
         * The login history and the current login are stored under separate names, so clearing one
         * leaves the other in place.
         */
        public static final String LOGIN_HISTORY_SP = "FP_SDK__ACCOUNT_LOGIN_HISTORY";
        public static final String LOGIN_CURRENT_SP = "FP_SDK__ACCOUNT_LOGIN_CURRENT";
    }
}

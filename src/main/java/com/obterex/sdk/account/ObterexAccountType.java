package com.obterex.sdk.account;

/**
 * The account types. Each has the platform name Unity's table uses (ObterexAccountWrapper), its own
 * int type (fromIntType/toIntType, numbered in the order below) and its group; a social type signs
 * in through the social helper named after its platform.
 */
public enum ObterexAccountType {
    Express("express", 0, Group.Express),
    Email("email", 1, Group.Email),
    Facebook("facebook", 2, Group.Social),
    VK("vk", 3, Group.Social),
    WeChat("wechat", 4, Group.Social),
    GooglePlus("googleplus", 5, Group.Social),
    Lorlabex("lorlabex", 6, Group.Social),
    Twitter("twitter", 7, Group.Social),
    HW("hw", 8, Group.Social);

    public enum Group { Express, Email, Social }

    private final String platform;
    private final int intType;
    private final Group group;

    ObterexAccountType(String platform, int intType, Group group) {
        this.platform = platform;
        this.intType = intType;
        this.group = group;
    }

    /** The type of that platform name (any case), null when there is none. */
    public static ObterexAccountType fromString(String name) {
        for (ObterexAccountType type : values()) {
            if (type.platform.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    /** The type of that int type, null when there is none. */
    public static ObterexAccountType fromIntType(int intType) {
        for (ObterexAccountType type : values()) {
            if (type.intType == intType) {
                return type;
            }
        }
        return null;
    }

    public int toIntType() {
        return intType;
    }

    public Group getGroup() {
        return group;
    }

    /** The platform name, e.g. "vk": the social helper's package is com.obterex.sdk.social.vk. */
    public String getSocialPlatform() {
        return platform;
    }
}

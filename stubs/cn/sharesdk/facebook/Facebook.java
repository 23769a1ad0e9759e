/*
 * Stand-in for ShareSDK's Facebook platform (its name only). A plain stand-in: the real SDK is not
 * rebuilt.
 */
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}

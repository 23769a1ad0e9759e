/*
 * Stand-in for ShareSDK's GooglePlus platform (its name only). A plain stand-in: the real SDK is
 * not rebuilt.
 */
package cn.sharesdk.google;

public class GooglePlus {
    public static final String NAME = "GooglePlus";
}

/*
 * Stand-in for ShareSDK's Instagram platform (its name only). A plain stand-in: the real SDK is not
 * rebuilt.
 */
package cn.sharesdk.instagram;

public class Instagram {
    public static final String NAME = "Instagram";
}

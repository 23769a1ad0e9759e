/*
 * Stand-in for ShareSDK's Twitter platform (its name only). A plain stand-in: the real SDK is not
 * rebuilt.
 */
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}

/*
 * Stand-in for ironSource mobileCore's UserProperties (ad targeting). A plain stand-in: the real
 * SDK is not rebuilt.
 */
package com.ironsource.mobilcore;

/**
 * Holds the targeting values; the setters return this so they can be chained.
 */
public class UserProperties {
    public enum Gender {
        MALE, FEMALE
    }

    public enum AgeRange {
        _13_17, _18_24, _25_34, _35_44, _45_54, _55_PLUS
    }

    /**
     * Nothing reads these back; the real SDK uses them for ad targeting.
     */
    private Gender gender;
    private AgeRange ageRange;

    public UserProperties setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public UserProperties setAgeRange(AgeRange ageRange) {
        this.ageRange = ageRange;
        return this;
    }
}

package com.hj.app.model;

/**
 * One review of a profile. Strings start as empty, not null; rating starts at zero.
 */
public class UserProfile {
    public String reviewerId = "";
    public String profileImgUrl = "";
    public String writeDate = "";
    public String seconds = "";
    public String nickname = "";
    public String review = "";
    public float rating = 0.0f;

    public UserProfile() {
    }
}

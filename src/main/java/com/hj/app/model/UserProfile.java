package com.hj.app.model;

/**
 * Strings start as empty, not null; rating starts at zero.
 */
public class UserProfile {
    public String nickname = "";
    public String region = "";
    public String email = "";
    public String phone = "";
    public String introduction = "";
    public String avatarUrl = "";
    public float rating = 0.0f;

    public UserProfile() {
    }
}

package com.hj.app.model;

/**
 * All fields are strings that start out empty.
 */
public class UserSummary {
    public String peerId = "";
    public String profileImgUrl = "";
    public String nickname = "";
    public String time = "";
    public String stateVideo = "";
    public String allowVideo = "";
    public String imgConfirm = "";
    public String age = "";
    public String sex = "";
}

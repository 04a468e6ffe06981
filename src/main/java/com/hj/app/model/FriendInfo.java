/*
 * Friend or block row with an immutable set of twelve strings and one public checked flag for
 * selection.
 */
package com.hj.app.model;

/**
 * One row of the friend or block list. For a block row, index is the block entry's id.
 */
public class FriendInfo {
    /**
     * Starts false for every new row, and a list screen toggles it directly to track which rows
     * are selected.
     */
    public boolean checked = false;

    private String index;
    private String peerId;
    private String nickname;
    private String age;
    private String sex;
    private String location;
    private String content;
    private String profileImgUrl;
    private String stateVideo;
    private String confirm;
    private String latitude;
    private String longitude;

    /**
     * Twelve String parameters in a fixed order, so a call with swapped arguments compiles and
     * silently misplaces fields.
     */
    public FriendInfo(String index, String peerId, String nickname, String age, String sex,
            String location, String content, String profileImgUrl, String stateVideo,
            String confirm, String latitude, String longitude) {
        this.index = index;
        this.peerId = peerId;
        this.nickname = nickname;
        this.age = age;
        this.sex = sex;
        this.location = location;
        this.content = content;
        this.profileImgUrl = profileImgUrl;
        this.stateVideo = stateVideo;
        this.confirm = confirm;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getIndex() { return index; }
    public String getPeerId() { return peerId; }
    public String getNickname() { return nickname; }
    public String getAge() { return age; }
    public String getSex() { return sex; }
    public String getLocation() { return location; }
    public String getContent() { return content; }
    public String getProfileImgUrl() { return profileImgUrl; }
    public String getStateVideo() { return stateVideo; }
    public String getConfirm() { return confirm; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
}

/*
 * Immutable talk-board post with thirteen String fields, filled in constructor order by
 * TalkListAdapter.loadItems. latitude and longitude keep the server's text, while distance is the
 * already formatted text derived from them.
 */
package com.hj.app.model;

/**
 * One post of the talk board (communityBoardProc get_list_v2). latitude and longitude are numeric
 * text; distance is the text shown for them.
 */
public class TalkItem {
    private String peerId;
    private String index;
    private String nickname;
    private String sex;
    private String age;
    private String profileImageUrl;
    private String confirm;
    private String content;
    private String location;
    private String latitude;
    private String longitude;
    private String distance;
    private String regDate;

    /**
     * Every parameter is a String, so the call site's order decides which field gets which value.
     */
    public TalkItem(String peerId, String index, String nickname, String sex, String age,
                    String profileImageUrl, String confirm, String content, String location,
                    String latitude, String longitude, String distance, String regDate) {
        this.peerId = peerId;
        this.index = index;
        this.nickname = nickname;
        this.sex = sex;
        this.age = age;
        this.profileImageUrl = profileImageUrl;
        this.confirm = confirm;
        this.content = content;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.regDate = regDate;
    }

    public String getPeerId() { return peerId; }
    public String getIndex() { return index; }
    public String getNickname() { return nickname; }
    public String getSex() { return sex; }
    public String getAge() { return age; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public String getConfirm() { return confirm; }
    public String getContent() { return content; }
    public String getLocation() { return location; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
    public String getDistance() { return distance; }
    public String getRegDate() { return regDate; }
}

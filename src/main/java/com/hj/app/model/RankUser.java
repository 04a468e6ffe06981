/*
 * Immutable ranking row with a constructor of twenty-three Strings, of which it keeps thirteen.
 * The extra1 to extra7 arguments, thumbUrl, latitude and longitude are accepted only to match the
 * server row and are dropped. distance is never assigned, so getDistance always returns the empty
 * string.
 */
package com.hj.app.model;

/**
 * One row of the period ranking (videoBoardProc get_ranking_list). prevRank is the 1-based rank of
 * the previous period, "0" for a new entry. The server sends no distance, so it stays empty.
 */
public class RankUser {
    private String index;
    private String peerId;
    private String nickname;
    private String sex;
    private String age;
    private String location;
    private String content;
    private String profileImgUrl;
    private String ulike;
    private String confirm;
    private String stateVideo;
    private String point;
    private String prevRank;
    private String distance = "";

    /**
     * All parameters are Strings in a fixed order, so a shift by one compiles and moves every
     * later field.
     */
    public RankUser(String index, String peerId, String nickname, String sex, String age, String location,
                    String content, String profileImgUrl, String extra1, String extra2, String extra3,
                    String extra4, String extra5, String extra6, String thumbUrl, String ulike,
                    String confirm, String extra7, String stateVideo, String point, String prevRank,
                    String latitude, String longitude) {
        this.index = index;
        this.peerId = peerId;
        this.nickname = nickname;
        this.sex = sex;
        this.age = age;
        this.location = location;
        this.content = content;
        this.profileImgUrl = profileImgUrl;
        this.ulike = ulike;
        this.confirm = confirm;
        this.stateVideo = stateVideo;
        this.point = point;
        this.prevRank = prevRank;
    }

    public String getIndex() { return index; }
    public String getPeerId() { return peerId; }
    public String getNickname() { return nickname; }
    public String getSex() { return sex; }
    public String getAge() { return age; }
    public String getLocation() { return location; }
    public String getContent() { return content; }
    public String getProfileImgUrl() { return profileImgUrl; }
    public String getUlike() { return ulike; }
    public String getConfirm() { return confirm; }
    public String getStateVideo() { return stateVideo; }
    public String getPoint() { return point; }
    /**
     * Returned as text, so a caller must parse it before comparing it with the current index.
     */
    public String getPrevRank() { return prevRank; }
    public String getDistance() { return distance; }
}

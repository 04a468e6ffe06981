/*
 * Message record built from fifteen strings, of which peerProfileThumbUrl is dropped. id, userId,
 * peerId, type, kind, nickname, profile URL, content, photo URL and time are fixed at
 * construction. read and the three layout fields showLineDate, groupType and nextInfo have
 * setters, so an adapter can rework them in place after the list is built without creating new
 * items.
 */
package com.hj.app.model;

/**
 * One chat message, also used for notice and event rows. For an event, type holds its status
 * ("1" running, "2" ended, else preparing), content its target URL and photoUrl its image.
 * showLineDate, groupType and nextInfo are filled by ChatAdapter for the layout.
 */
public class NoticeItem {
    private String id;
    private String userId;
    private String peerId;
    private String type;
    private String kind;
    private String peerNickname;
    private String peerProfileUrl;
    private String content;
    private String read;
    private String photoUrl;
    private String time;
    private String showLineDate;
    private String groupType;
    private String nextInfo;

    /**
     * Every parameter is a String, so the argument order has to match exactly or fields swap
     * silently; the layout fields may be passed as placeholders for ChatAdapter to overwrite.
     */
    public NoticeItem(String id, String userId, String peerId, String type, String kind,
                      String peerNickname, String peerProfileUrl, String peerProfileThumbUrl,
                      String content, String read, String photoUrl, String time,
                      String showLineDate, String groupType, String nextInfo) {
        this.id = id;
        this.userId = userId;
        this.peerId = peerId;
        this.type = type;
        this.kind = kind;
        this.peerNickname = peerNickname;
        this.peerProfileUrl = peerProfileUrl;
        this.content = content;
        this.read = read;
        this.photoUrl = photoUrl;
        this.time = time;
        this.showLineDate = showLineDate;
        this.groupType = groupType;
        this.nextInfo = nextInfo;
    }

    public String getId() { return id; }
    public String getUserId() { return userId; }
    public String getPeerId() { return peerId; }
    public String getType() { return type; }
    public String getKind() { return kind; }
    public String getPeerNickname() { return peerNickname; }
    public String getPeerProfileUrl() { return peerProfileUrl; }
    public String getContent() { return content; }
    public String getRead() { return read; }
    /**
     * Lets a screen mark a message read in place.
     */
    public void setRead(String read) { this.read = read; }
    public String getPhotoUrl() { return photoUrl; }
    public String getTime() { return time; }
    public String getShowLineDate() { return showLineDate; }
    public void setShowLineDate(String showLineDate) { this.showLineDate = showLineDate; }
    public String getGroupType() { return groupType; }
    public void setGroupType(String groupType) { this.groupType = groupType; }
    public String getNextInfo() { return nextInfo; }
    public void setNextInfo(String nextInfo) { this.nextInfo = nextInfo; }
}

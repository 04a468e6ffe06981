/*
 * Read-mostly record of one chat room. The constructor takes the server row's nineteen strings but
 * keeps only thirteen, dropping id, peerLocation, wtime, ulike, isFriend and type. Only readCount
 * can change after construction, through its setter.
 */
package com.hj.app.model;

/**
 * One chat room of the room list (chatProc get_chat_room_v2). readCount is the number of unread
 * messages; latitude and longitude may be empty or "null".
 */
public class ChatRoomInfo {
    private String peerId;
    private String kind;
    private String peerNickname;
    private String peerSex;
    private String peerAge;
    private String peerProfileImgUrl;
    private String content;
    private String readCount;
    private String before;
    private String adminNoread;
    private String imgConfirm;
    private String latitude;
    private String longitude;

    /**
     * All arguments are Strings, so a swapped argument still compiles, and the call site must
     * follow this exact order.
     */
    public ChatRoomInfo(String id, String peerId, String kind, String peerNickname, String peerSex,
                        String peerAge, String peerLocation, String peerProfileImgUrl, String content,
                        String wtime, String readCount, String before, String ulike, String adminNoread,
                        String isFriend, String imgConfirm, String latitude, String longitude, String type) {
        this.peerId = peerId;
        this.kind = kind;
        this.peerNickname = peerNickname;
        this.peerSex = peerSex;
        this.peerAge = peerAge;
        this.peerProfileImgUrl = peerProfileImgUrl;
        this.content = content;
        this.readCount = readCount;
        this.before = before;
        this.adminNoread = adminNoread;
        this.imgConfirm = imgConfirm;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPeerId() { return peerId; }
    public String getKind() { return kind; }
    public String getPeerNickname() { return peerNickname; }
    public String getPeerSex() { return peerSex; }
    public String getPeerAge() { return peerAge; }
    public String getPeerProfileImgUrl() { return peerProfileImgUrl; }
    public String getContent() { return content; }
    public String getReadCount() { return readCount; }
    /**
     * The only mutator, so a list can update the unread count in place without rebuilding the
     * room.
     */
    public void setReadCount(String readCount) { this.readCount = readCount; }
    public String getBefore() { return before; }
    public String getAdminNoread() { return adminNoread; }
    public String getImgConfirm() { return imgConfirm; }
    public String getLatitude() { return latitude; }
    public String getLongitude() { return longitude; }
}

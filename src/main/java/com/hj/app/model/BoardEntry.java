/*
 * Grid user kept as public String fields that all start as the empty string rather than null, so
 * readers may call equals on any field before it is assigned.
 */
package com.hj.app.model;

/**
 * One user of the live grid (videoBoardProc get_list_new_tap1). distance is not sent by the server
 * and stays empty.
 */
public class BoardEntry {
    public String id = "";
    public String sex = "";
    public String nickname = "";
    public String age = "";
    public String index = "";
    public String profileImgUrl = "";
    public String profileMsg = "";
    public String videoState = "";
    public String imgConfirm = "";
    public String distance = "";
}

/*
 * Public-field record for the ranking strip; every String starts empty rather than null.
 */
package com.hj.app.model;

/**
 * One user of the real-time ranking strip; rank starts at 1. distance is not sent by the server
 * and stays empty.
 */
public class RankingEntry {
    public String id = "";
    public String sex = "";
    public String videoState = "";
    public String imgConfirm = "";
    public String nickname = "";
    public String age = "";
    public String profileImgUrl = "";
    /**
     * Not initialised, so an entry whose rank was never set reads 0, below the first valid rank of
     * 1.
     */
    public int rank;
    public String latitude = "";
    public String longitude = "";
    public String profileMsg = "";
    public String index = "";
    public String location = "";
    public String distance = "";
}

package com.hj.app.model;

/**
 * All fields, dates included, are strings that start out empty.
 */
public class UserSummary {
    public String name = "";
    public String region = "";
    public String avatarUrl = "";
    public String job = "";
    public String introduction = "";
    public String birthday = "";
    public String status = "";
    public String joinDate = "";
    public String lastLogin = "";
}

/*
 * Mutable static fields that screens write and later read instead of passing values to each other.
 * Nothing here synchronises or resets them, so every value starts null and stays until some screen
 * overwrites it.
 */
package com.hj.evecams;

/**
 * Values that the screens hand to each other while the app runs: the report and review being
 * written, the peer of the call under way and the last finished call, which the review reads.
 */
public class AppConfig {

    /**
     * Process-wide switch that starts false; being static, one value holds for every screen at
     * once.
     */
    public static boolean allowScreenCapture = false;

    // Profile report (ProfileActivity).
    public static String appKey;
    public static String myNickname;
    public static String mySex;
    public static String peerId;
    public static String peerNickname;
    public static String peerSex;
    public static String roomId;
    public static String progressTime;
    public static String mode;

    // Report text and chosen reason, written by ReportDialog.
    public static String reportText;
    public static String reportCategory;

    // Profile shown in the popup.
    public static String currentProfileId;

    // Peer of the outgoing call (VideoCallDialog) and of the incoming one (VideoReceiveDialog).
    public static String callingPeerId;
    public static String incomingCallPeerId;

    // Last finished call, written by VideoChatActivity.
    public static String lastRoomId;
    public static String lastPeerUserId;
    public static String lastPeerNickName;
    public static String lastPeerSex;
    public static String lastMyUserId;
    public static String lastMyNickName;
    public static String lastMySex;
    public static String lastProgressTime;
    public static String lastMode;

    // Review after the call (VideoReviewDialog).
    public static String reviewContent;
    /**
     * Both review fields are strings, the rating included, so any conversion to a number is left
     * to whoever reads them.
     */
    public static String reviewRating;
}

/*
 * Immutable point-history record of kind, state, amount, time and memo. All seven constructor
 * arguments are Strings, so their order must match exactly.
 */
package com.hj.app.model;

/**
 * One point event of the history list. The row id and the balance after the event are not kept,
 * since nothing shows them.
 */
public class PointHistoryItem {
    private String kind;
    private String states;
    private String points;
    private String eventTime;
    private String memo;

    public PointHistoryItem(String ind, String kind, String states, String points,
            String afterPoints, String eventTime, String memo) {
        this.kind = kind;
        this.states = states;
        this.points = points;
        this.eventTime = eventTime;
        this.memo = memo;
    }

    public String getKind() { return kind; }
    public String getStates() { return states; }
    public String getPoints() { return points; }
    public String getEventTime() { return eventTime; }
    public String getMemo() { return memo; }
}

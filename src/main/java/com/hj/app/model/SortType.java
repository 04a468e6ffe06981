/*
 * Two sort orders, each with a private integer code, 1 or 2.
 */
package com.hj.app.model;

public enum  SortType {
    CONNECT(1), POPULARITY(2);

    private int value;

    private SortType(int value) {
        this.value = value;
    }

}

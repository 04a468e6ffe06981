/*
 * Six search scopes, none through me, with private codes 0 to 5.
 */
package com.hj.app.model;

public enum SearchScope {
    none(0), all(1), district(2), city(3), near(4), me(5);

    private int value;

    private SearchScope(int value) {
        this.value = value;
    }
}

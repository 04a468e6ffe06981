/*
 * Two genders, each with a private integer code, 1 or 2.
 */
package com.hj.app.model;

public enum Gender {
    MAN(1), WOMEN(2) ;

    private int value;

    private Gender(int value) {
        this.value = value;
    }
}

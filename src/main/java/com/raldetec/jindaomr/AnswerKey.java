/*
 * Holds one row of the key table: tmName, the key string, and the zpt and lpt point values.
 * RecActivity compares the i-th AnswerKey with the i-th bracketed answer and awards zpt for an
 * exact match and lpt for a partial one.
 */
package com.raldetec.jindaomr;

public class AnswerKey {
    String tmName, key;
    float zpt, lpt;

    public AnswerKey(String tmName, String key, float zpt, float lpt){
        this.tmName = tmName;
        this.key = key;
        this.zpt = zpt;
        this.lpt = lpt;

    }

    public String getKey() {
        return key;
    }

    public float getLpt() {
        return lpt;
    }

    public String getTmName() {
        return tmName;
    }

    public float getZpt() {
        return zpt;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLpt(float lpt) {
        this.lpt = lpt;
    }

    public void setZpt(float zpt) {
        this.zpt = zpt;
    }
}

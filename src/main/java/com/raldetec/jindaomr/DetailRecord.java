/*
 * Holds one detail row: tmName, key, zpt and lpt, plus rate and result strings. DetailAdapter
 * displays every field except lpt; result, lpt and rate can change after construction, while
 * tmName, key and zpt are set only by the constructor.
 */
package com.raldetec.jindaomr;

public class DetailRecord {
    String tmName, key, rate, result;
    float zpt, lpt;

    public DetailRecord(String tmName, String key, float zpt, float lpt, String rate, String result){
        this.tmName = tmName;
        this.key = key;
        this.zpt = zpt;
        this.lpt = lpt;
        this.rate = rate;
        this.result = result;

    }

    public String getKey() {
        return key;
    }

    public String getResult() {
        return result;
    }

    public String getTmName() {
        return tmName;
    }

    public float getZpt() {
        return zpt;
    }

    public float getLpt() {
        return lpt;
    }

    public String getRate() {
        return rate;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setLpt(float lpt) {
        this.lpt = lpt;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}

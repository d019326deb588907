/*
 * Value holder pairing an `sr` value with its `srCat` number and the Timestamp it belongs to. The
 * constructor goes through the setters, and all three fields stay changeable afterwards.
 */
package entity;

import java.sql.Timestamp;

public class SafetyRecord {

    private int srCat;
    private double sr;
    private Timestamp timestamp;

    public SafetyRecord(Timestamp timestamp, int srCat, double sr) {
        setTimestamp(timestamp);
        setSrCat(srCat);
        setSr(sr);
    }

    public int getSrCat() {
        return srCat;
    }

    public void setSrCat(int cat) {
        srCat = cat;
    }

    public double getSr() {
        return sr;
    }

    public void setSr(double sr) {
        this.sr = sr;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

}

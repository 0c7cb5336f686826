/*
 * Holds a start and end time as two public longs; nothing checks that endTime is not before
 * startTime.
 */
package com.vs98.tsapp.bean;

public class TimeDistance {
    public long startTime;
    public long endTime;

    @Override
    public String toString() {
        return "TimeDistance{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}

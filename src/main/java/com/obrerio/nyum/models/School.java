/*
 * Package-private holder for a school's name, type and id, sorted by name.
 */
package com.obrerio.nyum.models;

import android.support.annotation.NonNull;

class School implements Comparable<School> {
    private String schoolName;
    private String schoolType;
    private int sid;

    School(String schoolName, String schoolType, int sid) {
        this.schoolName = schoolName;
        this.schoolType = schoolType;
        this.sid = sid;
    }

    String getSchoolName() {
        return schoolName;
    }

    @Override
    public String toString() {
        // The name and type go on two lines: "X" and "Primary School" give "X\nPrimary School".
        return schoolName + "\n" + schoolType;
    }

    @Override
    public int compareTo(@NonNull School school) {
        return schoolName.compareTo(school.getSchoolName());
    }
}

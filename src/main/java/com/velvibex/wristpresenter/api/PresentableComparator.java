/*
 * Orders presentable items newest first. It parses each item's date string back into a Date and
 * compares the two in reverse.
 */
package com.velvibex.wristpresenter.api;

import com.velvibex.wristpresenter.utility.DateUtils;

import java.util.Comparator;
import java.util.Date;

public class PresentableComparator<T extends Presentable> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        Date firstDate = DateUtils.parsePresentationDate(lhs.getDate());
        Date secondDate = DateUtils.parsePresentationDate(rhs.getDate());
        return secondDate.compareTo(firstDate); // sort in reverse chronological order (newest first)
    }
}

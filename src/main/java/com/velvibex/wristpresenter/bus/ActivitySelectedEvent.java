/*
 * Event with no fields; the type alone carries the signal.
 */
package com.velvibex.wristpresenter.bus;

public class ActivitySelectedEvent {
}

/*
 * Event wrapping an Intent, given at construction and returned unchanged by getIntent.
 */
package com.velvibex.wristpresenter.bus;

import android.content.Intent;

public class RequestAuthorizationEvent {

    Intent intent;

    public Intent getIntent() {
        return intent;
    }

    public RequestAuthorizationEvent(Intent intent) {
        this.intent = intent;
    }
}

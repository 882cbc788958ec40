/*
 * Holds a watch-app description whose field names mirror keys such as release_notes.
 * WristPresenterRequestManager uses it as the parsed result type.
 */
package com.velvibex.wristpresenter.api;

public class WatchAppResponse {

    private WatchApp watchapp;

    public WatchApp getWatchApp() {
        return watchapp;
    }

    public class WatchApp {
        private String url;
        private String build;
        private String version;
        private String release_notes;
        private String date;

        public String getDate() {
            return date;
        }

        public String getVersion() {
            return version;
        }

        /**
         * The build is kept as text and parsed on every call, so a missing or non-numeric value
         * throws NumberFormatException.
         */
        public int getBuild() {
            return Integer.parseInt(build);
        }

        public String getReleaseNotes() {
            return release_notes;
        }

        public String getUrl() {
            return url;
        }
    }

}

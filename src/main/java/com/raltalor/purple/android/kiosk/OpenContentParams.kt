package com.raltalor.purple.android.kiosk

import java.io.Serializable

class OpenContentParams {
    /**
     * Only a namespace; the page info is Serializable, so it can go into a Bundle.
     */
    class InitialIssueInfo {
        /**
         * The page an issue opens at.
         */
        data class InitialPageInfo(val pageIndex: Int) : Serializable
    }
}

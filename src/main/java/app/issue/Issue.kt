package app.issue

import java.io.Serializable

/**
 * An issue of a publication in the kiosk.
 */
interface Issue : Serializable

/**
 * A content id without a dot is returned whole by fromContentId.
 */
object IssueIds {
    /**
     * The issue id of a content id: its last dot-separated part, e.g. "com.example.issue.2024-05"
     * gives "2024-05".
     */
    fun fromContentId(contentId: String): String = contentId.substringAfterLast('.')
}

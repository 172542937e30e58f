// Stand-in for the storytelling engine, which is outside this program: the types the app hands to
// it, with nothing behind them.
package com.raltalor.purple.storytellingengine.android

import java.io.Serializable

class StorytellingEngineArgs {
    data class Arguments(val documentUrl: String) : Serializable
}

// Stand-in for the storytelling engine's widget actions, which are outside this program.
package com.raltalor.purple.storytellingengine.android.widget.action

interface WidgetAction

// Stand-in for the player SDK's lifecycle events that the adapters handle.
package jp.logiclogic.streaksplayer.enums

enum class LifecycleEvent { PLAY, PAUSE, BUFFER_EMPTY, TERMINATE }

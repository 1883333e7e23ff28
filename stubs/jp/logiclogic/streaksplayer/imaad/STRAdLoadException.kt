// Stand-in for the player SDK's ad load error.
package jp.logiclogic.streaksplayer.imaad

class STRAdLoadException(message: String?, cause: Throwable?) : Exception(message, cause)

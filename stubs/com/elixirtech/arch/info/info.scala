// Stand-in for the server maker's com.elixirtech.arch.info: this process's id and the id of this run.
package com.elixirtech.arch.info

object JavaPID {
  val value: Long = ProcessHandle.current.pid
}

case class RunInfo(runId: String)

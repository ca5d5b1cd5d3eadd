package ambience.sysinfo

import java.time.Instant

import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import ambience.module.{CodeLoaderOptions, ProjectConfig}
import com.elixirtech.gravity.GravityResponse

/** The module: creating it starts the cluster registration; routes maps each path it serves to its answer. */
class SysInfoModule(val projectConfig: ProjectConfig, val codeLoaderOptions: CodeLoaderOptions) {
  val systemInfo = new SystemInfo(this)
  val clusterInfo = new ClusterInfo(this)

  def now(): String = Instant.now.toString

  val routes: Map[String, Task[GravityResponse]] = Map(
    "/sysinfo" -> Task(systemInfo.response()),
    "/sysinfo/systems" -> clusterInfo.getSystems().map(systems => GravityResponse.json(systems.asJson)),
    "/sysinfo/issues" -> clusterInfo.getSystemIssues().map(issues => GravityResponse.json(issues.asJson)))
}

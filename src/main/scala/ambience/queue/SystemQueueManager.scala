package ambience.queue

import com.typesafe.config.Config
import scala.jdk.CollectionConverters._

case class JobType(value: String)

/** The job engines and the job types they run, as configured under ambience.queue. */
class SystemQueueManager(config: Config) {
  val engineIds: List[String] = config.getStringList("ambience.queue.engines").asScala.toList
  val jobTypes: List[JobType] = config.getStringList("ambience.queue.job-types").asScala.toList.map(JobType)
}

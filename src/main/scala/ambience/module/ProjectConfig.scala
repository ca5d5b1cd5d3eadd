package ambience.module

import java.io.File

import com.typesafe.config.{Config, ConfigValue}
import scala.jdk.CollectionConverters._

class ProjectConfig(val config: Config) {
  object Modules {
    /** The modules configured under ambience.modules, by name. */
    val modules: Map[String, ConfigValue] = config.getObject("ambience.modules").asScala.toMap
  }
}

/** The licence file's settings. */
case class LicenceConfig(config: Config)

case class CodeLoaderOptions(WebRootDir: File)

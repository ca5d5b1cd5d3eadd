/*
 * Case classes describing one system as the /sysinfo route returns it, as /sysinfo/systems lists
 * it and as the tests decode it. IssueLogic compares its version, release, fingerprint,
 * elxFingerprint and MongoDB Connection Fingerprint across systems.
 */
package ambience.sysinfo

case class JsonResponse(systemId: String, time: String,
                        version: String, release: String,
                        runId: String,
                        pid: Long, licence: String,
                        locale: String, timeZone: String,
                        mongoDBSettings: MongoDBSettings,
                        modules: List[String],
                        jobEngines: List[JobEngine],
                        javaSettings: JavaSettings,
                        jars: List[JarInfo], extJars: List[JarInfo],
                        fingerprint: String, elxFingerprint: String,
                        extras: Set[String])

/**
 * Ordered name and value pairs. IssueLogic takes the first pair named "Connection Fingerprint".
 * The tests read Host, Port and Version with toMap, where a repeated name keeps its last value.
 */
case class MongoDBSettings(items: List[(String, String)])

case class JobEngine(id: String, jobTypes: List[String])

case class JavaSettings(items: List[JavaSetting])

case class JavaSetting(name: String, value: String)

/**
 * The tests expect build to be None when the manifest lacks ElxBuild, when ElxBuild has no time
 * part, or when the file is not a zip.
 */
case class JarInfo(name: String, checksum: String, build: Option[JarBuild])

case class JarBuild(date: String, time: String)

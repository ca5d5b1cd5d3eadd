/*
 * Gathers a snapshot of the running system into one JSON response: version strings, run and
 * process ids, masked licence settings, locale and time zone, optional MongoDB server details,
 * modules, job engines, JVM properties, and per-jar checksums and build stamps from the lib and
 * ext directories. buildJsonStructure calls each builder method in turn and packs the results into
 * a JsonResponse. jsonStructure caches that result on first read, so response() serves the same
 * snapshot for the object's lifetime. Jar scanning and the MongoDB query run only at that first
 * read.
 */
package ambience

package sysinfo

import java.io.File
import java.lang.management.ManagementFactory.getGarbageCollectorMXBeans
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.zip.ZipFile

import com.typesafe.config.{Config, ConfigRenderOptions, ConfigValue, ConfigValueFactory}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import ClusterInfo.SystemId
import ambience.module.{LicenceConfig, ProjectConfig}
import ambience.queue.SystemQueueManager
import com.elixirtech.arch.info.{JavaPID, RunInfo}
import com.elixirtech.arch.{Crypt, Elixir}
import com.elixirtech.mongodb.{BsonETL, MongoDB}
import org.bson.{BsonInt32, BsonString, BsonValue}

import com.elixirtech.gravity.GravityResponse
import com.elixirtech.arch._

class SystemInfo(module: SysInfoModule) extends LoggingHelper2 {
  val config: Config = module.projectConfig.config

  /**
   * Built once on first access, so later changes to jars, config or the database are not reflected
   * in later responses.
   */
  lazy val jsonStructure: Json = buildJsonStructure().asJson

  /**
   * Any exception from the registry lookup counts as no MongoDB; the answer is fixed after the
   * first evaluation.
   */
  lazy val hasMongoDB: Boolean = Try(Elixir.get[MongoDB]).isSuccess

  def response(): GravityResponse = GravityResponse.json(jsonStructure)

  def buildJsonStructure(): JsonResponse = {
    // listFiles returns null when the directory is missing, which becomes an empty list; sorting
    // by name keeps the fingerprint order stable between runs.
    val libFiles = Option(new File("lib").listFiles).getOrElse(Array.empty[File]).sortBy(_.getName).toList.filter(_.isFile).filterNot(ignore)
    val jarInfos = libFiles.map(logJar)

    // Concatenating checksums in name order means adding, removing or changing any jar changes the
    // fingerprint; the second fingerprint covers only jars whose names start with "elx-".
    val fingerprint = Checksum(jarInfos.map(_.checksum).mkString(""))
    val elxJars = jarInfos.filter(_.name.startsWith("elx-"))
    val elxFingerprint = Checksum(elxJars.map(_.checksum).mkString(""))

    val extFiles = Option(new File("ext").listFiles).getOrElse(Array.empty[File]).sortBy(_.getName).toList.filter(_.isFile).filterNot(ignore)
    val extJarInfos = extFiles.map(logJar)

    // A missing key or any failure inside trunc yields "Unknown".
    val version = Try( trunc( config.getString("ambience.ElxVersion") ) ).toOption getOrElse "Unknown"
    val release = Try( trunc( config.getString("ambience.ElxRelease") ) ).toOption getOrElse "Unknown"
    val runInfo: RunInfo = Elixir.get[RunInfo]
    val pid = JavaPID.value
    val javaSettings = buildJavaSettings()
    val licence = loadLicenceFile()
    val locale = Locale.getDefault.toLanguageTag
    val timeZone = ZoneId.systemDefault.getDisplayName(TextStyle.FULL, Locale.getDefault)
    val mongoDBInfo = buildMongoDBInfo()
    val modules = listModules()
    val jobEngines = listJobEngines()
    val extras = buildExtras()

    log.info(s"buildingJsonResponse ${javaSettings.items.mkString(", ")}")
    JsonResponse(SystemId.getValue, module.now(),
      version, release,
      runInfo.runId,
      pid, licence,
      locale, timeZone,
      mongoDBInfo,
      modules,
      jobEngines,
      javaSettings,
      jarInfos, extJarInfos,
      fingerprint, elxFingerprint,
      extras
    )
  }

  /**
   * For strings longer than 19 characters, keeps characters 0–9, a space, characters 11–18 and a
   * trailing "Z"; the character at index 10 and anything from index 19 on are dropped. For
   * example, "AAAAAAAAAAxBBBBBBBBCCC" becomes "AAAAAAAAAA BBBBBBBBZ". Shorter strings are returned
   * unchanged.
   */
  def trunc(s: String): String = if (s.length > 19) s.substring(0, 10) + " " + s.substring(11, 19) + "Z" else s

  def loadLicenceFile(): String = {
    val config = Elixir.get[LicenceConfig].config
    // The key is overwritten before rendering so its real value never reaches the output;
    // withValue returns a new Config and leaves the registered one untouched.
    val licConfig = config.withValue("licence-key", ConfigValueFactory.fromAnyRef("<masked>"))
    // Each entry becomes "path:value" in concise form; lines are sorted and joined with newlines.
    licConfig.entrySet().asScala.toList.map(kv => s"${kv.getKey}:${getLicenceValues(kv.getValue)}").sorted.mkString("\n")
  }

  private def getLicenceValues(value: ConfigValue): String = value.render( ConfigRenderOptions.concise() )

  def listModules(): List[String] = Elixir.get[ProjectConfig].Modules.modules.keySet.toList.sorted

  def listJobEngines(): List[JobEngine] = {
    val sqm = Elixir.get[SystemQueueManager]
    val engines = sqm.engineIds.toList.sorted
    val jobTypes = sqm.jobTypes.map(_.value)
    // Every engine is paired with the same full list of job types.
    engines.map(e => JobEngine(e, jobTypes))
  }

  import org.mongodb.scala._

  def buildMongoDBInfo(): MongoDBSettings = {
    import concurrent.Await
    import concurrent.duration._

    import org.mongodb.scala.SingleObservableFuture

    // The config flag is read only when hasMongoDB holds, because && short-circuits.
    val enabled = hasMongoDB && config.getBoolean("ambience.modules.sysinfo.include-mongodb-settings")

    if (enabled) {
      val rawConnectionString: String = Crypt.encPrefixDecrypt(config.getString("elixir.mongo.connectionString"))
      // The checksum and host/port extraction both work on this comma-replaced form, not on the
      // raw decrypted string.
      val connectionString = rawConnectionString.replace(",", ".COMMA.")
      val connectionChecksum = Checksum(connectionString)
      val hostPort = ExtractHostPort(connectionString)

      val fRet = {
        val database: MongoDatabase = Elixir.get[MongoDB].mongoClient.getDatabase("admin")
        database.runCommand(Document("buildInfo" -> org.mongodb.scala.bson.BsonInt32(1)))
      }.toFuture()

      // Waits at most 20 seconds; a timeout or command error becomes a Failure, is logged, and
      // yields empty settings.
      Try(Await.result(fRet, FiniteDuration(20, SECONDS))) match {
        case Success(doc) =>
          val version: String = doc.get[BsonString]("version").map(_.getValue).getOrElse("Unavailable")
          val maxBsonObjectSize: String = inBytes(doc.get[BsonInt32]("maxBsonObjectSize"))
          val target_arch = bsonToString(BsonETL.get(doc, "buildEnvironment.target_arch"))
          val target_os = bsonToString(BsonETL.get(doc, "buildEnvironment.target_os"))

          MongoDBSettings(List(("Host", hostPort.host),
                              ("Port", hostPort.port),
                              ("Version", version),
                              ("Max. Bson Size", maxBsonObjectSize),
                              ("Target Architecture", target_arch),
                              ("Target OS", target_os),
                              ("Connection Fingerprint", connectionChecksum)
                            ))

        case Failure(err) =>
          log.warn(s"Error getting MongoDBInfo: $err")
          MongoDBSettings( Nil )
      }
    } else MongoDBSettings( Nil )
  }

  def bsonToString(bv: Option[BsonValue]): String = bv match {
    case Some(s:BsonString) => s.getValue
    case _ => "Unavailable"
  }

  def inBytes(bv: Option[BsonInt32]): String = bv match {
    case Some(i) =>
      // Inserts thousands separators by grouping the reversed digits, e.g. 16777216 → "61277761" →
      // "612,777,61" → reversed "16,777,216".
      i.getValue.toString.reverse.grouped(3).mkString(",").reverse + " bytes"
    case None =>
      "Unavailable"
  }

  def buildJavaSettings(): JavaSettings = {
    val items = List("user.name", "user.home", "user.dir",
      "java.version", "java.vendor",  "java.home", "java.io.tmpdir",
      "os.name",      "os.arch",      "os.version",
    )
    // System.getProperty gives null for a property that is not set, so a setting's value may be
    // null.
    val core = items.map(item => JavaSetting(item, System.getProperty(item)))
    val gc = buildGCSettings()

    // The garbage-collector entry always comes last.
    JavaSettings(core ::: List(gc))
  }

  def buildGCSettings(): JavaSetting = {
    val gcMxBeans = getGarbageCollectorMXBeans.asScala
    JavaSetting(
      "garbage collection",
      gcMxBeans.map(_.getName).mkString(", ")
    )
  }

  def logJar(file: File): JarInfo = {

    // The result is None when the file cannot be opened as a zip, has no manifest, lacks an
    // ElxBuild attribute, or that attribute is too short to slice.
    val optTS = for {
      zip <- Try( new ZipFile(file) ) match {
        case Success(zip) =>
          Some(zip)

        case Failure(ex) =>
          log.warn(s"Can't open zip ${file.getName}: $ex"); None
      }
      // The zip is closed in finally whether or not reading the manifest succeeds.
      map <- try Option(zip.getEntry("META-INF/MANIFEST.MF")).map(meta => buildMap(zip.getInputStream(meta).text)) finally zip.close()
      // Slices the stamp like trunc; a value shorter than 19 characters throws inside Try and
      // becomes None.
      ts <- map.get("ElxBuild").flatMap(s => Try( JarBuild(s.substring(0, 10), s.substring(11, 19)) ).toOption)
    } yield ts

    // The file checksum is taken even when the file is not a readable zip.
    JarInfo(file.getName, Checksum(file), optTS)
  }

  def ignore(f: File): Boolean = {
    val s = f.getName.toLowerCase
    // The comparison is case-insensitive because the name is lower-cased first.
    s == ".ds_store" || s == "empty-directory.txt"
  }

  def buildMap(text: String): Map[String, String] = {
    def pair(s: String): Option[(String, String)] = {
      // Splits at the first colon only, so values containing colons stay intact; trim also strips
      // a trailing carriage return. Lines without a colon are dropped, and for duplicate keys
      // toMap keeps the last.
      val idx = s.indexOf(":")
      if (idx >= 0)
        Some((s.substring(0, idx).trim, s.substring(idx + 1).trim))
      else None
    }

    text.split("\n").flatMap(pair).toMap
  }

  /**
   * extras is a catch-bucket for miscellaneous system settings
   *   - dependency-checks : if there is a dependency-check-report, extras will contain the item "dependency-checks"
   */
  def buildExtras(): Set[String] = {
    // The report is looked up relative to the configured web root, not the working directory.
    val dependencyChecks = new File(module.codeLoaderOptions.WebRootDir, "build/dependency-check-report.html")
    if (dependencyChecks.exists && dependencyChecks.isFile) Set("dependency-checks") else Set.empty
  }
}

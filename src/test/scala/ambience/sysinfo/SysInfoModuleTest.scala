/*
 * Integration tests that start the module through host.Main and query its three routes over HTTP.
 * The config points MongoDB at a free local port, where host.Main binds an in-memory MongoServer
 * when nothing listens there. It also uses a temporary licence file. The companion object builds
 * the module and server once, lazily, and every test shares them. The tests also call
 * clusterInfo.store directly and inspect the SystemInfo collection. storeTwoSystems empties that
 * collection first, so the listing and issue tests see a known set of documents.
 */
package ambience.sysinfo

import java.io.{File, FileOutputStream}
import java.net.{ServerSocket, URI}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import java.util.jar.{Attributes, JarOutputStream, Manifest}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.util.Try

import com.elixirtech.arch.Elixir
import com.elixirtech.mongodb.MongoDB
import com.typesafe.config.ConfigFactory
import io.circe.Decoder
import io.circe.generic.auto._
import io.circe.parser.decode
import monix.execution.Scheduler.Implicits.global
import org.junit.Assert._
import org.junit.Test
import org.mongodb.scala._
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.model.Filters.equal

object SysInfoModuleTest {
  /**
   * Binding port 0 makes the OS choose a free port. Closing the socket frees it for MongoDB to
   * bind.
   */
  val mongoPort: Int = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  // The module as the host stand-in starts and serves it, with its own in-memory MongoDB and licence file.
  lazy val (module, httpPort) = {
    // The file holds a licensee and a key; sysinfoDescribesThisSystem expects the key's value to
    // be masked.
    val licence = File.createTempFile("licence", ".conf")
    Files.writeString(licence.toPath, "licensee = ACME\nlicence-key = SECRET-KEY\n")
    // These parsed settings win over the loaded application config, which supplies every other
    // setting through withFallback.
    val config = ConfigFactory.parseString(
      s"""elixir.mongo.connectionString = "mongodb://localhost:$mongoPort/test"
         |ambience.licence-file = "$licence"
         |ambience.modules.sysinfo.cluster.initial-delay = 1h""".stripMargin).withFallback(ConfigFactory.load())
    // Serving on port 0 lets the JDK choose the HTTP port; the bound address gives the port
    // actually used.
    val module = host.Main.start(config)
    (module, host.Main.serve(module, 0).getAddress.getPort)
  }

  /**
   * The database name "test" matches the one in the connection string above.
   */
  lazy val collection: MongoCollection[Document] = Elixir.get[MongoDB].mongoClient.getDatabase("test").getCollection("SystemInfo")
}

class SysInfoModuleTest {
  import SysInfoModuleTest._

  /**
   * Sends a GET to the module's server and decodes the body as A. It throws when the body does not
   * match A's shape.
   */
  def get[A: Decoder](path: String): A = decode[A](HttpClient.newHttpClient.send(
    HttpRequest.newBuilder(URI.create(s"http://localhost:$httpPort$path")).build, HttpResponse.BodyHandlers.ofString).body).toTry.get

  def await[A](future: Future[A]): A = Await.result(future, 10.seconds)

  def stored(id: String): Option[Document] = await(collection.find(equal("_id", id)).headOption())

  /**
   * The expiry in milliseconds since the epoch. It throws when the document or its expireAt field
   * is missing.
   */
  def expireAt(id: String): Long = stored(id).flatMap(_.get[BsonDateTime]("expireAt")).get.getValue

  // This system stored by its first tick, then another system and a document that does not decode.
  def storeTwoSystems(): Unit = {
    // Emptying the collection leaves exactly three documents for the route to read.
    await(collection.deleteMany(Document()).toFuture())
    module.clusterInfo.store(0).runSyncUnsafe()
    // Adding Documents replaces existing keys, so this copy differs from this system only in _id,
    // systemId and version. "a-system" sorts before "system-1".
    val other = module.clusterInfo.docStructure ++ Document("_id" -> "a-system", "systemId" -> "a-system", "version" -> "9.9")
    // b-junk lacks the JsonResponse fields, so the routes must skip it instead of failing.
    await(collection.insertMany(Seq(other, Document("_id" -> "b-junk", "junk" -> 1))).toFuture())
  }

  @Test def sysinfoDescribesThisSystem(): Unit = {
    val info = get[JsonResponse]("/sysinfo")
    assertEquals("system-1", info.systemId)
    // The licence is expected as name:"value" lines, one per setting, with the key's value masked.
    assertEquals("licence-key:\"<masked>\"\nlicensee:\"ACME\"", info.licence)
    assertEquals(List("sysinfo"), info.modules)
    assertEquals(List(JobEngine("engine-1", List("report", "etl", "mail"))), info.jobEngines)
    val mongo = info.mongoDBSettings.items.toMap
    assertEquals(("localhost", mongoPort.toString), (mongo("Host"), mongo("Port")))
    assertNotEquals("Unavailable", mongo("Version"))
    assertEquals("garbage collection", info.javaSettings.items.last.name)
  }

  /**
   * The first store writes the document. A later tick moves expireAt forward. After the document
   * is deleted, a tick must write the whole document back, not only update a field.
   */
  @Test def registrationStoresBumpsAndRewritesTheDocument(): Unit = {
    module.clusterInfo.store(0).runSyncUnsafe()
    val first = expireAt("system-1")
    // The pause makes the next clock reading later, so the bumped expireAt can be strictly
    // greater.
    Thread.sleep(5)
    module.clusterInfo.store(1).runSyncUnsafe()
    assertTrue(expireAt("system-1") > first)
    await(collection.deleteOne(equal("_id", "system-1")).toFuture())
    module.clusterInfo.store(1).runSyncUnsafe()
    assertEquals(Some(BsonString("system-1")), stored("system-1").flatMap(_.get[BsonString]("systemId")))
  }

  /**
   * The documents come back sorted by _id, and b-junk, which does not decode, is left out.
   */
  @Test def systemsListsTheDecodableDocumentsInIdOrder(): Unit = {
    storeTwoSystems()
    assertEquals(List("a-system", "system-1"), get[List[JsonResponse]]("/sysinfo/systems").map(_.systemId))
  }

  /**
   * Only version differs, 9.9 against this system's Unknown, because the copy carries this
   * system's other values.
   */
  @Test def issuesReportAVersionThatDiffers(): Unit = {
    storeTwoSystems()
    assertEquals(List(SystemIssue("version", Map("9.9" -> List("a-system"), "Unknown" -> List("system-1")))),
      get[List[SystemIssue]]("/sysinfo/issues"))
  }

  /**
   * Builds temporary jars whose manifest holds the given attributes, to check how logJar splits
   * ElxBuild into a date and a time.
   */
  @Test def logJarReadsTheElxBuildOfAJarManifest(): Unit = {
    def jar(attributes: (String, String)*): File = {
      val file = File.createTempFile("lib", ".jar")
      val manifest = new Manifest
      manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
      attributes.foreach { case (name, value) => manifest.getMainAttributes.putValue(name, value) }
      // Closing at once leaves a jar that holds only its manifest.
      new JarOutputStream(new FileOutputStream(file), manifest).close()
      file
    }
    val notZip = File.createTempFile("notzip", ".jar")
    Files.writeString(notZip.toPath, "not a zip")
    val info = module.systemInfo
    val built = jar("ElxBuild" -> "2026-08-01T12:34:56Z")
    assertEquals(Some(JarBuild("2026-08-01", "12:34:56")), info.logJar(built).build)
    // The jar is closed once it has been read.
    assertFalse(new File("/proc/self/fd").listFiles.exists(fd => Try(Files.readSymbolicLink(fd.toPath).toString).toOption.contains(built.getCanonicalPath)))
    // An ElxBuild without a time part gives no build.
    assertEquals(None, info.logJar(jar("ElxBuild" -> "2026-08-01")).build)
    // A manifest with no ElxBuild gives no build.
    assertEquals(None, info.logJar(jar()).build)
    // A file that is not a zip still yields its name and checksum, with no build, instead of an
    // error.
    assertEquals(JarInfo(notZip.getName, Checksum(notZip), None), info.logJar(notZip))
  }
}

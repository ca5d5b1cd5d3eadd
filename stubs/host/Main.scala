// Stand-in for the server that loads this module: it starts the in-memory MongoDB stand-in where the
// connection string points (unless something listens there already), registers the shared services,
// creates the module and serves its paths with the JDK's HTTP server.
package host

import java.io.File
import java.net.{InetSocketAddress, Socket}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID

import scala.util.Try

import ambience.module.{CodeLoaderOptions, LicenceConfig, ProjectConfig}
import ambience.queue.SystemQueueManager
import ambience.sysinfo.{ExtractHostPort, SysInfoModule}
import com.elixirtech.arch.Elixir
import com.elixirtech.arch.info.RunInfo
import com.elixirtech.codex.CodexDB
import com.elixirtech.gravity.GravityResponse
import com.elixirtech.mongodb.MongoDB
import com.mongodb.ConnectionString
import com.sun.net.httpserver.HttpServer
import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import monix.execution.Scheduler.Implicits.global

object Main {
  def start(config: Config): SysInfoModule = {
    val connectionString = config.getString("elixir.mongo.connectionString")
    val hostPort = ExtractHostPort(connectionString)
    if (Try(new Socket(hostPort.host, hostPort.port.toInt).close()).isFailure)
      new MongoServer(new MemoryBackend).bind(hostPort.host, hostPort.port.toInt)

    val mongoDB = new MongoDB(connectionString)
    Elixir.register(config)
    Elixir.register(RunInfo(UUID.randomUUID.toString))
    Elixir.register(new ProjectConfig(config))
    Elixir.register(LicenceConfig(ConfigFactory.parseFile(new File(config.getString("ambience.licence-file")))))
    Elixir.register(new SystemQueueManager(config))
    Elixir.register(mongoDB)
    Elixir.register(new CodexDB(mongoDB.mongoClient.getDatabase(new ConnectionString(connectionString).getDatabase)))
    new SysInfoModule(Elixir.get[ProjectConfig], CodeLoaderOptions(new File("web")))
  }

  def serve(module: SysInfoModule, port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(port), 0)
    server.createContext("/", exchange => {
      val response = module.routes.get(exchange.getRequestURI.getPath)
        .fold(GravityResponse(404, "text/plain", "Not found"))(_.runSyncUnsafe())
      val body = response.body.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", response.contentType)
      exchange.sendResponseHeaders(response.status, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    serve(start(config), config.getInt("http.port"))
  }
}

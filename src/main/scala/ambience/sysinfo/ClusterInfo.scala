/*
 * A background stream, started when the class is built, writes this system's info document into
 * the shared SystemInfo collection on its first tick and then only pushes that document's expireAt
 * forward on each later tick. A bump that matches nothing falls back to a full store. Readers list
 * every document sorted by _id, decode each to JsonResponse and hand the list to IssueLogic. The
 * collection lookup and its expireAt index creation are shared by all calls through one memoized
 * task.
 */
package ambience.sysinfo

import com.elixirtech.arch.Elixir
import com.elixirtech.arch.LoggingHelper2
import com.elixirtech.codex.CodexDB
import com.elixirtech.codex.CodexFilter
import com.elixirtech.codex.CodexIndex
import com.elixirtech.codex.CodexUpdate
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDateTime
import io.circe.generic.auto._
import io.circe.parser.decode
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonString
import com.elixirtech.codex.CodexFindOptions
import scala.jdk.DurationConverters._

/* periodically stores the SystemInfo for the local system in the cluster it is part of

The storage is in the common SystemInfo collection for all the systems in the cluster
The document's expireAt is bumped at every interval
*/
class ClusterInfo (module: SysInfoModule) extends LoggingHelper2 {
  import ClusterInfo._ 

  val InitialWait = module.projectConfig.config.getDuration(
    "ambience.modules.sysinfo.cluster.initial-delay").toScala

  val Interval = module.projectConfig.config.getDuration(
    "ambience.modules.sysinfo.cluster.bump-interval").toScala

  // The tick counter starts at 0, which is what selects the full store, and the future is
  // discarded, so each step must recover its own errors to keep ticking.
  Observable.intervalAtFixedRate(InitialWait, Interval)
    .mapEval(store(_))
    .completedL
    .runToFuture(Scheduler.global)

  // the first tick stores the whole document, later ticks only bump its expiry
  def store(counter: Long) = 
   if (counter == 0) initialStore() else bumpExpiry()

  def initialStore() = {
    val ret = for {
      _ <- Task(log.info("initial store for " + SystemId.getValue))
      cltn <- cltnT
      // Only expireAt changes per call; the rest of the structure is built once by the lazy
      // docStructure.
      doc <- Task(docStructure.updated("expireAt", newExpireAt))
      result <- cltn.upsertOneT(CodexFilter.Eq("_id", SystemId), doc)
      _ <- Task(log.info(s"upsert: ${result.upsertedId} matched: ${result.matchedCount}  modified: ${result.modifiedCount}"))
    } yield ()

    // Recovering to unit means a failed store is logged and the next tick still runs.
    ret.onErrorRecover {case ex => log.error(s"Error storing ${SystemId.getValue} $ex", ex)}
  }

  def bumpExpiry() = {
    val ret = for {
			cltn <- cltnT
      result <- cltn.updateOneT(
        CodexFilter.Eq("_id", SystemId),
        CodexUpdate.Set("expireAt", newExpireAt))
      _ <- Task(log.info(s"bump for ${SystemId.getValue} matched: ${result.matchedCount} modified: ${result.modifiedCount}"))
      // No match means the document is gone, so it is written again in full.
      _ <- if (result.getMatchedCount == 0) initialStore() else Task.unit 
    } yield ()
  
    ret.onErrorRecover {case ex => log.error(s"Error bumping ${SystemId.getValue} $ex", ex)}
  }
  
  def getResponseDocs() = for {
    cltn <- cltnT
    docs <- cltn.findO(CodexFindOptions.sorts(CodexFindOptions.Ascending("_id"))).toListL
  } yield docs

  def getSystems() = for {
    docs <- getResponseDocs()
    // Documents that fail to decode are dropped silently rather than failing the whole list.
    systems <- Task(docs.flatMap(d => decode[JsonResponse](d.toJson).toOption))
  } yield systems

  def getSystemIssues() = getSystems().map(IssueLogic.run(_))

  lazy val docStructure = Document(module.systemInfo.jsonStructure.noSpaces)

  def newExpireAt = 
    // With a 30 second interval the document expires 60 seconds after a bump, so a single missed
    // bump does not lose the entry.
    BsonDateTime(System.currentTimeMillis + 2 * Interval.toMillis)

  /**
   * An index creation failure is logged and the collection is still returned.
   */
  lazy val cltnT = (for {
    cltn <- Elixir.get[CodexDB].getCodexCollection("SystemInfo")
    _ <- cltn.createIndexT(CodexIndex.ExpireAt("expireAt"))
      .onErrorRecover {case ex => log.error(s"Error creating expireAt index: $ex", ex)}
  } yield cltn).memoize
}
    
object ClusterInfo {
  lazy val SystemId: BsonString  = 
    BsonString(Elixir.get[Config].getString("ambience.systemId").trim)
}

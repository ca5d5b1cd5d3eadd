// Stand-in for the server maker's com.elixirtech.codex library: monix Tasks and Observables over the MongoDB Scala driver.
package com.elixirtech.codex

import java.util.concurrent.TimeUnit.SECONDS

import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.bson.conversions.Bson
import org.mongodb.scala.{Document, MongoCollection, MongoDatabase}
import org.mongodb.scala.model.{Filters, IndexOptions, Indexes, ReplaceOptions, Sorts, Updates}
import org.mongodb.scala.result.UpdateResult

class CodexDB(database: MongoDatabase) {
  def getCodexCollection(name: String): Task[CodexCollection] = Task(new CodexCollection(database.getCollection(name)))
}

class CodexCollection(collection: MongoCollection[Document]) {
  def upsertOneT(filter: Bson, document: Document): Task[CodexUpdateResult] =
    Task.deferFuture(collection.replaceOne(filter, document, ReplaceOptions().upsert(true)).toFuture()).map(CodexUpdateResult(_))

  def updateOneT(filter: Bson, update: Bson): Task[CodexUpdateResult] =
    Task.deferFuture(collection.updateOne(filter, update).toFuture()).map(CodexUpdateResult(_))

  def createIndexT(index: CodexIndex): Task[String] =
    Task.deferFuture(collection.createIndex(index.keys, index.options).toFuture())

  def findO(options: CodexFindOptions): Observable[Document] =
    Observable.fromReactivePublisher(collection.find().sort(options.sort))
}

case class CodexUpdateResult(upsertedId: Option[BsonValue], matchedCount: Long, modifiedCount: Long) {
  def getMatchedCount: Long = matchedCount
}

object CodexUpdateResult {
  def apply(result: UpdateResult): CodexUpdateResult =
    CodexUpdateResult(Option(result.getUpsertedId), result.getMatchedCount, result.getModifiedCount)
}

object CodexFilter {
  def Eq(field: String, value: Any): Bson = Filters.equal(field, value)
}

object CodexUpdate {
  def Set(field: String, value: Any): Bson = Updates.set(field, value)
}

case class CodexIndex(keys: Bson, options: IndexOptions)

object CodexIndex {
  /** A TTL index: a document expires at the time held in the field. */
  def ExpireAt(field: String): CodexIndex = CodexIndex(Indexes.ascending(field), IndexOptions().expireAfter(0L, SECONDS))
}

case class CodexFindOptions(sort: Bson)

object CodexFindOptions {
  def Ascending(field: String): Bson = Sorts.ascending(field)
  def sorts(sorts: Bson*): CodexFindOptions = CodexFindOptions(Sorts.orderBy(sorts: _*))
}

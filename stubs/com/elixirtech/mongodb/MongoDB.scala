// Stand-in for the server maker's com.elixirtech.mongodb library: the client, and a value at a dotted path.
package com.elixirtech.mongodb

import org.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.{Document, MongoClient}

class MongoDB(connectionString: String) {
  val mongoClient: MongoClient = MongoClient(connectionString)
}

object BsonETL {
  def get(doc: Document, path: String): Option[BsonValue] =
    path.split('.').foldLeft(Option[BsonValue](doc.toBsonDocument)) {
      case (Some(d: BsonDocument), key) => Option(d.get(key))
      case _ => None
    }
}

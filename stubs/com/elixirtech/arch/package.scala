// Stand-in for the server maker's com.elixirtech.arch library: only the members this module calls.
package com.elixirtech

import java.io.InputStream
import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.concurrent.TrieMap
import scala.reflect.ClassTag

import org.slf4j.{Logger, LoggerFactory}

package object arch {
  implicit class InputStreamText(in: InputStream) {
    def text: String = try new String(in.readAllBytes(), UTF_8) finally in.close()
  }
}

package arch {
  /** The registry of shared services, keyed by the type they were registered under. */
  object Elixir {
    private val services = TrieMap.empty[Class[_], Any]

    def register[T](service: T)(implicit ct: ClassTag[T]): Unit = services.put(ct.runtimeClass, service)

    def get[T](implicit ct: ClassTag[T]): T =
      services.getOrElse(ct.runtimeClass, throw new NoSuchElementException(s"${ct.runtimeClass.getName} is not registered")).asInstanceOf[T]
  }

  trait LoggingHelper2 {
    lazy val log: Logger = LoggerFactory.getLogger(getClass)
  }

  /** Passes the value through unchanged: no decryption is written here. */
  object Crypt {
    def encPrefixDecrypt(value: String): String = value
  }
}

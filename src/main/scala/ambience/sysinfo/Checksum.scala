package ambience.sysinfo

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.MessageDigest

/** The SHA-256 digest of a text or of a file's bytes, as lower-case hex. */
object Checksum {
  def apply(text: String): String = hex(text.getBytes(UTF_8))

  def apply(file: File): String = hex(Files.readAllBytes(file.toPath))

  private def hex(bytes: Array[Byte]): String = MessageDigest.getInstance("SHA-256").digest(bytes).map("%02x".format(_)).mkString
}

package ambience.sysinfo

/**
 * The first host and its port in a MongoDB connection string, after any credentials:
 * mongodb://user:pw@db1:27018/x gives db1 and 27018; without a port, the port is 27017.
 */
case class ExtractHostPort(connectionString: String) {
  private val HostPort = """mongodb(?:\+srv)?://(?:[^@/]*@)?([^:/?]+)(?::(\d+))?.*""".r

  val (host, port) = connectionString match {
    case HostPort(host, port) => (host, Option(port).getOrElse("27017"))
    case _ => ("Unavailable", "Unavailable")
  }
}

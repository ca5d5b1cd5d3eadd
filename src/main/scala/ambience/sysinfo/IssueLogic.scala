package ambience.sysinfo

/** One value on which the systems disagree: each value held, with the ids of the systems that hold it. */
case class SystemIssue(name: String, values: Map[String, List[String]])

object IssueLogic {
  // Systems that report no MongoDB settings have no connection fingerprint and are left out of that comparison.
  private val checks: List[(String, JsonResponse => Option[String])] = List(
    "version" -> (s => Some(s.version)),
    "release" -> (s => Some(s.release)),
    "fingerprint" -> (s => Some(s.fingerprint)),
    "elxFingerprint" -> (s => Some(s.elxFingerprint)),
    "Connection Fingerprint" -> (_.mongoDBSettings.items.collectFirst { case ("Connection Fingerprint", v) => v }))

  def run(systems: List[JsonResponse]): List[SystemIssue] = checks.flatMap { case (name, value) =>
    val holders = systems.flatMap(s => value(s).map(_ -> s.systemId)).groupMap(_._1)(_._2)
    if (holders.size > 1) Some(SystemIssue(name, holders)) else None
  }
}

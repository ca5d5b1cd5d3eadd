/*
 * Unit tests of IssueLogic.run and ExtractHostPort on JsonResponse values built in memory, with no
 * server or database.
 */
package ambience.sysinfo

import org.junit.Assert._
import org.junit.Test

class RulesTest {
  /**
   * Only id, version and the Connection Fingerprint vary. None gives empty MongoDBSettings, so
   * that system has no connection fingerprint at all.
   */
  def system(id: String, version: String = "1.0", connection: Option[String] = Some("c1")): JsonResponse =
    JsonResponse(id, "now", version, "r1", "run", 1L, "", "en", "UTC",
      MongoDBSettings(connection.map("Connection Fingerprint" -> _).toList),
      Nil, Nil, JavaSettings(Nil), Nil, Nil, "f1", "e1", Set.empty)

  @Test def systemsThatAgreeHaveNoIssues(): Unit = {
    assertEquals(Nil, IssueLogic.run(List(system("s1"))))
    assertEquals(Nil, IssueLogic.run(List(system("s1"), system("s2"))))
  }

  /**
   * Issues follow the order of IssueLogic's checks, so version comes before Connection
   * Fingerprint. The Maps compare without regard to key order.
   */
  @Test def eachDisagreementNamesEveryValueWithItsSystems(): Unit =
    assertEquals(List(
        SystemIssue("version", Map("1.0" -> List("s1", "s3"), "2.0" -> List("s2"))),
        SystemIssue("Connection Fingerprint", Map("c1" -> List("s1", "s2"), "c2" -> List("s3")))),
      IssueLogic.run(List(system("s1"), system("s2", "2.0"), system("s3", connection = Some("c2")))))

  /**
   * s2 contributes no fingerprint, so only c1 is held: that is one value, which gives no issue.
   */
  @Test def systemsWithoutMongoDBSettingsAreLeftOutOfTheConnectionComparison(): Unit =
    assertEquals(Nil, IssueLogic.run(List(system("s1"), system("s2", connection = None))))

  @Test def hostAndPortComeAfterTheCredentialsWithPort27017AsDefault(): Unit = {
    val withPort = ExtractHostPort("mongodb://user:pw@db1:27018/x")
    val noPort = ExtractHostPort("mongodb://db2/x")
    assertEquals(List("db1", "27018", "db2", "27017"), List(withPort.host, withPort.port, noPort.host, noPort.port))
  }
}

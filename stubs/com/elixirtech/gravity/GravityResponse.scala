// Stand-in for the server maker's com.elixirtech.gravity response: a status, a content type and a body.
package com.elixirtech.gravity

import io.circe.Json

case class GravityResponse(status: Int, contentType: String, body: String)

object GravityResponse {
  def json(json: Json): GravityResponse = GravityResponse(200, "application/json", json.noSpaces)
}

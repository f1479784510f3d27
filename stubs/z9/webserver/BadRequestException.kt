// Stands in for the host server's web-layer error for a bad request.
package z9.webserver

class BadRequestException(message: String) : RuntimeException(message)

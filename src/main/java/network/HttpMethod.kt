/*
 * Lists the two HTTP request methods, GET and POST, as constants.
 */
package network

enum class HttpMethod { GET, POST }

/*
 * Pairs a nullable fid and authToken in one value with structural equality.
 */
package installation

data class FirebaseInstallationId(val fid: String?, val authToken: String?)

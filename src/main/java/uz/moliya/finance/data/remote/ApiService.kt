/*
 * Declares the Retrofit calls to a single server script, api.php, where each method's default for
 * the endpoint query picks the operation. Calls that need a session send the token twice, as the
 * access_token query and as the Authorization header. appVersion and login send no token, and
 * LoginResponse carries a token field.
 */
package uz.moliya.finance.data.remote

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @GET("api.php")
    suspend fun ping(
        @Query("endpoint") endpoint: String = "v1/ping",
        @Query("access_token") accessToken: String,
        @Header("Authorization") authorization: String
    ): PingResponse

    /**
     * Gives back an untyped map rather than a response class, so callers read its keys themselves.
     */
    @POST("api.php")
    suspend fun logout(@Query("endpoint") endpoint: String = "v1/auth/logout", @Query("access_token") accessToken: String, @Header("Authorization") authorization: String): Map<String, Any>

    @GET("api.php")
    suspend fun appVersion(
        @Query("endpoint") endpoint: String = "v1/app/version"
    ): AppVersionResponse

    /**
     * A null since asks for everything; Retrofit leaves a null query value out.
     */
    @GET("api.php")
    suspend fun pull(
        @Query("endpoint") endpoint: String = "v1/sync/pull",
        @Query("since") since: String?,
        @Query("access_token") accessToken: String,
        @Header("Authorization") authorization: String
    ): PullResponse

    @POST("api.php")
    suspend fun push(
        @Query("endpoint") endpoint: String = "v1/sync/push",
        @Query("access_token") accessToken: String,
        @Header("Authorization") authorization: String,
        @Body body: PushRequest
    ): PushResponse
    /**
     * Sends no token, since LoginRequest carries the credentials in the request body.
     */
    @POST("api.php")
    suspend fun login(
        @Query("endpoint") endpoint: String = "v1/auth/login",
        @Body body: LoginRequest
    ): LoginResponse
}

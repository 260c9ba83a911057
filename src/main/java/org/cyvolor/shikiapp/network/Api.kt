/*
 * The Retrofit interface for the REST API, the shared JSON settings, and a page-numbered
 * PagingSource. api() builds a client whose base URL comes from a system property. View models
 * wrap list calls such as getAnimes or getComments in ListPagingSource to page through them.
 */
package org.cyvolor.shikiapp.network

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.cyvolor.shikiapp.models.ui.Comment
import org.cyvolor.shikiapp.models.ui.Manga
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.models.ui.list.Content
import org.cyvolor.shikiapp.utils.enums.LinkedType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * This value serves as each request's limit and as the pager's page size.
 */
const val PAGE_SIZE = 12

interface Api {
    @GET("api/animes")
    suspend fun getAnimes(
        @Query("order") order: String,
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = PAGE_SIZE
    ): List<Content>

    @GET("api/mangas/{id}")
    suspend fun getManga(@Path("id") id: String): Manga

    @GET("api/mangas/{id}/comments")
    suspend fun getComments(@Path("id") id: String, @Query("page") page: Int, @Query("limit") limit: Int = PAGE_SIZE): List<Comment>

    @GET("api/v2/user_rates/{id}")
    suspend fun getRate(@Path("id") id: String): UserRate

    @POST("api/v2/user_rates")
    suspend fun createRate(@Body rate: UserRate): UserRate

    @PATCH("api/v2/user_rates/{id}")
    suspend fun updateRate(@Path("id") id: String, @Body rate: UserRate): UserRate

    @DELETE("api/v2/user_rates/{id}")
    suspend fun deleteRate(@Path("id") id: String)

    @POST("api/favorites/{type}/{id}")
    suspend fun addFavourite(@Path("type") type: LinkedType, @Path("id") id: String)

    @DELETE("api/favorites/{type}/{id}")
    suspend fun deleteFavourite(@Path("type") type: LinkedType, @Path("id") id: String)
}

/**
 * Unknown response fields are skipped, and defaults are encoded so UserRate sends every field.
 * Nulls are omitted on encode, and missing nullable fields decode as null.
 */
private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/**
 * Relative endpoint paths resolve against this value, so it must end with a slash; when the
 * property is absent, a fixed default is used.
 */
fun baseUrl(): String = System.getProperty("api.url", "http://localhost:8080/")

/**
 * A new client is built on each call; each view model calls this once.
 */
fun api(): Api = Retrofit.Builder().baseUrl(baseUrl())
    .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
    .build().create(Api::class.java)

class ListPagingSource<T : Any>(private val loadPage: suspend (page: Int) -> List<T>) : PagingSource<Int, T>() {
    // Without a refresh key, a refresh restarts from page 1.
    override fun getRefreshKey(state: PagingState<Int, T>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> = try {
        val page = params.key ?: 1
        val list = loadPage(page)
        // Pages move only forward: the previous key is always null, and paging stops at the first
        // empty page. For example, page 3 with 12 items gives next key 4, and an empty page 5
        // gives none.
        LoadResult.Page(list, null, if (list.isEmpty()) null else page + 1)
    } catch (e: Exception) {
        // Exceptions become LoadResult.Error, which shows up in the pager's load state instead of
        // propagating.
        LoadResult.Error(e)
    }
}

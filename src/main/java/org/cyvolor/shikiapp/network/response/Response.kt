/*
 * The load state of a screen; covariance lets Loading and Error serve as any Response<T>.
 */
package org.cyvolor.shikiapp.network.response

sealed interface Response<out T> {
    data object Loading : Response<Nothing>
    data class Success<out T>(val data: T) : Response<T>
    data object Error : Response<Nothing>
}

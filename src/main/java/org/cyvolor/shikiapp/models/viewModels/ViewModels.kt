/*
 * View models that turn API calls into StateFlows for the screens. Each load sets Response.Loading
 * and then replaces it with Success or, on any exception, Error. Paging flows are built inside the
 * success value and cached in viewModelScope, so collectors reuse pages that are already loaded.
 * MangaViewModel also holds the panel flags and sends link URLs through a one-shot channel.
 * UserRateViewModel keeps a draft rate and writes it back through create, update and delete.
 */
package org.cyvolor.shikiapp.models.viewModels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.cyvolor.shikiapp.events.ContentDetailEvent
import org.cyvolor.shikiapp.models.states.MangaState
import org.cyvolor.shikiapp.models.ui.AnimeCalendar
import org.cyvolor.shikiapp.models.ui.Manga
import org.cyvolor.shikiapp.models.ui.UserRate
import org.cyvolor.shikiapp.network.ListPagingSource
import org.cyvolor.shikiapp.network.PAGE_SIZE
import org.cyvolor.shikiapp.network.api
import org.cyvolor.shikiapp.network.response.Response
import org.cyvolor.shikiapp.utils.enums.LinkedType
import org.cyvolor.shikiapp.utils.navigation.Screen

class CalendarViewModel : ViewModel() {
    private val api = api()
    private val _response = MutableStateFlow<Response<AnimeCalendar>>(Response.Loading)
    val response: StateFlow<Response<AnimeCalendar>> = _response

    init {
        // Loading starts at construction, so the first collector already sees Loading or a result.
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            _response.value = Response.Loading
            // trending and random are fetched one after the other before the pager is built, and
            // if either throws the whole calendar becomes Error. Failures of later update pages
            // are reported by the paging source, not here.
            _response.value = try {
                Response.Success(
                    AnimeCalendar(
                        trending = api.getAnimes(order = "popularity", status = "ongoing"),
                        random = api.getAnimes(order = "random"),
                        updates = Pager(PagingConfig(PAGE_SIZE)) {
                            ListPagingSource { api.getAnimes(order = "aired_on", page = it) }
                        }.flow.cachedIn(viewModelScope)
                    )
                )
            } catch (e: Exception) {
                Response.Error
            }
        }
    }
}

class MangaViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * The id is read from the type-safe route arguments kept in the saved state.
     */
    private val id = savedStateHandle.toRoute<Screen.Manga>().id
    private val api = api()
    private val _response = MutableStateFlow<Response<Manga>>(Response.Loading)
    val response: StateFlow<Response<Manga>> = _response
    private val _state = MutableStateFlow(MangaState())
    val state: StateFlow<MangaState> = _state
    /**
     * CONFLATED keeps only the newest unsent URL, and receiveAsFlow hands each value to one
     * collector once, so a URL does not reopen on recomposition.
     */
    private val links = Channel<String>(Channel.CONFLATED)
    val openLink = links.receiveAsFlow()

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            _response.value = Response.Loading
            _response.value = try {
                Response.Success(api.getManga(id).apply {
                    comments = Pager(PagingConfig(PAGE_SIZE)) {
                        ListPagingSource { api.getComments(id, it) }
                    }.flow.cachedIn(viewModelScope)
                })
            } catch (e: Exception) {
                Response.Error
            }
        }
    }

    fun onEvent(event: ContentDetailEvent) {
        // This is null while the response is not Success, and the events that need the manga then
        // do nothing.
        val manga = (response.value as? Response.Success)?.data
        when (event) {
            ContentDetailEvent.ShowComments -> _state.update { it.copy(showComments = !it.showComments) }
            ContentDetailEvent.ShowSheet -> _state.update { it.copy(showSheet = !it.showSheet) }
            ContentDetailEvent.OpenLink -> {
                _state.update { it.copy(showSheet = false) }
                manga?.let { links.trySend(it.url) }
            }
            ContentDetailEvent.Media.ShowSimilar -> _state.update { it.copy(showSimilar = !it.showSimilar) }
            ContentDetailEvent.Media.ShowStats -> _state.update { it.copy(showStats = !it.showStats) }
            ContentDetailEvent.Media.ShowRelated -> _state.update { it.copy(showRelated = !it.showRelated) }
            ContentDetailEvent.Media.ShowCharacters -> _state.update { it.copy(showCharacters = !it.showCharacters) }
            ContentDetailEvent.Media.ShowAuthors -> _state.update { it.copy(showAuthors = !it.showAuthors) }
            // Opening the rate dialog or the links list also closes the action sheet.
            ContentDetailEvent.Media.ShowRate -> _state.update { it.copy(showSheet = false, showRate = !it.showRate) }
            ContentDetailEvent.Media.ShowLinks -> _state.update { it.copy(showSheet = false, showLinks = !it.showLinks) }
            ContentDetailEvent.Media.ChangeRate -> {
                // The dialog closes first. The whole manga is then reloaded, and only its user
                // rate is copied into the shown manga's state. A failed request is ignored and the
                // old rate stays.
                _state.update { it.copy(showRate = false) }
                manga?.let { viewModelScope.launch { runCatching { it.userRate.value = api.getManga(id).userRate.value } } }
            }
            is ContentDetailEvent.Media.Manga.ToggleFavourite -> manga?.let {
                viewModelScope.launch {
                    runCatching {
                        // The current flag picks the request, and the flag flips only after that
                        // request returns without throwing. A failed call leaves the state
                        // unchanged.
                        if (it.favoured.value) api.deleteFavourite(event.kind.linkedType, id)
                        else api.addFavourite(event.kind.linkedType, id)
                        it.favoured.value = !it.favoured.value
                    }
                }
            }
        }
    }
}

class UserRateViewModel : ViewModel() {
    private val api = api()
    /**
     * The draft rate; the dialog replaces it with a whole new copy on every change.
     */
    private val _newRate = MutableStateFlow(UserRate())
    val newRate: StateFlow<UserRate> = _newRate

    fun onEvent(rate: UserRate) {
        _newRate.value = rate
    }

    fun getRate(rate: UserRate, type: LinkedType) {
        viewModelScope.launch {
            // Any failure keeps the passed rate; in both cases targetType is overwritten with
            // type.
            _newRate.value = runCatching { api.getRate(rate.id.toString()) }.getOrDefault(rate).copy(targetType = type)
        }
    }

    fun create(targetId: String, type: LinkedType, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The id is cleared so the server assigns one. On success the returned rate replaces
            // the draft and onSuccess runs; a failure changes nothing and skips onSuccess.
            runCatching { api.createRate(newRate.value.copy(id = null, targetId = targetId, targetType = type)) }
                .onSuccess { _newRate.value = it; onSuccess() }
        }
    }

    fun update(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            runCatching { api.updateRate(id, newRate.value) }.onSuccess { _newRate.value = it; onSuccess() }
        }
    }

    fun delete(id: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // After deletion the draft goes back to the default UserRate values.
            runCatching { api.deleteRate(id) }.onSuccess { _newRate.value = UserRate(); onSuccess() }
        }
    }
}

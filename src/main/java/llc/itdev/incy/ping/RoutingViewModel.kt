package llc.itdev.incy.ping

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.service.AssetUpdater
import llc.itdev.incy.service.CoreService

/**
 * Состояние и действия списка профилей маршрутизации: выбор активного,
 * применение, обновление баз и редактирование профилей.
 */
class RoutingViewModel(
    private val repository: ProfileRepository,
    private val preferences: PreferencesManager,
    private val service: CoreService,
    private val assetUpdater: AssetUpdater,
) {
    /**
     * Main dispatcher, so launched work and callbacks run on the main thread. SupervisorJob keeps
     * one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Все профили. */
    val profiles: StateFlow<List<RoutingProfile>> =
        repository.profiles()
            .stateIn(scope, SharingStarted.Lazily, RoutingProfile.defaultList())

    /** Зеркала состояния репозитория; перечитываются после применения профиля. */
    private val _running = MutableStateFlow(repository.isRunning())
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _traffic = MutableStateFlow(repository.totalTrafficBytes())
    val traffic: StateFlow<Long> = _traffic.asStateFlow()

    // Идёт применение профиля.
    private val _busy = MutableStateFlow(false)
    private val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Lazily starts collecting on the first subscriber and then keeps collecting for as long as
     * the scope lives. Until the first value arrives, readers see the default profile.
     */
    private val defaultProfile: StateFlow<RoutingProfile> =
        repository.defaultProfile()
            .stateIn(scope, SharingStarted.Lazily, RoutingProfile.defaultProfile())

    /** Имя активного профиля. */
    val selectedName: StateFlow<String> =
        repository.selectedName()
            .stateIn(scope, SharingStarted.Lazily, RoutingProfile.DEFAULT_NAME)

    /** Редактор профиля открыт. */
    private val _showEditor = MutableStateFlow(false)
    val showEditor: StateFlow<Boolean> = _showEditor.asStateFlow()

    /** Редактируемый профиль (null — редактор закрыт). */
    private val _editingProfile = MutableStateFlow<RoutingProfile?>(null)
    val editingProfile: StateFlow<RoutingProfile?> = _editingProfile.asStateFlow()

    /**
     * Сделать [id] активным. Если у профиля есть файлы geoip/geosite,
     * маршрутизация ядра перезапускается с ними.
     */
    fun activate(id: String) {
        scope.launch {
            repository.select(id)
            val profile = repository.findProfile(id)
            if (profile != null && profile.hasAssets()) {
                val dir = repository.profileDir(profile)
                // Either file is enough to trigger a reload. If the profile has assets but neither
                // file exists yet, the core keeps its current routing.
                if (File(dir, "geoip.dat").exists() ||
                    File(dir, "geosite.dat").exists()
                ) {
                    // The core is reset before reload so the new assets are loaded into a fresh
                    // state.
                    service.reset()
                    service.reload(profile, assetDir = dir)
                }
            }
        }
    }

    /** Открыть редактор для [profile]. */
    fun openEditor(profile: RoutingProfile) {
        _editingProfile.value = profile
        _showEditor.value = true
    }

    /** Открыть редактор с новым профилем. */
    fun createProfile() {
        _editingProfile.value = RoutingProfile.create("\u041d\u043e\u0432\u044b\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c")
        _showEditor.value = true
    }

    /** Закрыть редактор профиля. */
    fun closeEditor() {
        // The profile and the open flag are cleared together, so an open editor always has a
        // non-null profile.
        _editingProfile.value = null
        _showEditor.value = false
    }

    /** Удалить профиль и закрыть редактор. */
    fun deleteProfile(profile: RoutingProfile) {
        scope.launch {
            repository.deleteProfile(profile.name)
            // The editor is closed only after the delete finishes. If delete throws, the editor
            // stays open with the same profile.
            _editingProfile.value = null
            _showEditor.value = false
        }
    }

    /** Заменить редактируемый профиль. */
    fun setEditingProfile(profile: RoutingProfile) {
        _editingProfile.value = profile
    }

    fun selectProfile(id: String) {
        scope.launch { repository.select(id) }
    }

    fun removeProfile(id: String) {
        scope.launch { repository.deleteProfile(id) }
    }

    /**
     * Сохранить [profile], не делая его активным. С [replacing] профиль заменяет профиль с этим
     * именем (переименование); был тот активным, активным становится [profile].
     */
    fun saveProfile(profile: RoutingProfile, replacing: String? = null) {
        scope.launch {
            val renamed = replacing != null && replacing != profile.name
            val wasSelected = renamed && repository.selectedName().first() == replacing
            repository.importProfile(profile, autoSelect = wasSelected)
            if (renamed) repository.deleteProfile(replacing)
        }
    }

    /** Время (мс) последней загрузки geoip.dat / geosite.dat профиля, или null, если их нет. */
    fun geoUpdatedAt(profile: RoutingProfile): Long? {
        val dir = repository.profileDir(profile)
        return listOf(File(dir, "geoip.dat"), File(dir, "geosite.dat"))
            .filter { it.exists() }.maxOfOrNull { it.lastModified() }
    }

    /** Прочитать конфигурацию профиля [id] и передать её в [onResult]. */
    fun readProfile(id: String, onResult: (String) -> Unit) {
        // onResult runs on the main dispatcher. It is never called if readConfig throws.
        scope.launch { onResult(repository.readConfig(id)) }
    }

    /** Обновить базы маршрутизации [profile]. */
    suspend fun updateAssets(profile: RoutingProfile) {
        // Runs in the caller's coroutine and does not set busy.
        assetUpdater.update(profile)
    }

    /**
     * Применить [profile]; пока операция идёт, [busy] = true. При успехе, если у
     * профиля есть файлы geoip/geosite, маршрутизация ядра перезапускается с ними.
     */
    suspend fun applyProfile(
        profile: RoutingProfile,
        autoStart: Boolean = false,
    ): Result<Boolean> {
        // Set before any suspension, so observers see busy for the whole operation.
        _busy.value = true
        try {
            val result = repository.applyProfile(profile, autoStart)
            // The mirrors are refreshed whether applyProfile succeeded or failed, because a failed
            // apply can still change the running state.
            _running.value = repository.isRunning()
            _traffic.value = repository.totalTrafficBytes()
            // Assets are reloaded only after a successful apply.
            if (result.isSuccess && profile.hasAssets()) {
                val dir = repository.profileDir(profile)
                if (File(dir, "geoip.dat").exists() ||
                    File(dir, "geosite.dat").exists()
                ) {
                    service.reset()
                    service.reload(profile, assetDir = dir)
                }
            }
            return result
        } finally {
            // In finally so busy returns to false even if applyProfile or reload throws.
            _busy.value = false
        }
    }
}

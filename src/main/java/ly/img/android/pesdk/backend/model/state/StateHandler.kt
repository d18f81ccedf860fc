package ly.img.android.pesdk.backend.model.state

/** Holds one instance of each settings class, made on first request. */
class StateHandler {
    private val models = HashMap<Class<*>, Any>()

    @Synchronized
    fun getStateModel(type: Class<*>): Any = models.getOrPut(type) { type.getDeclaredConstructor().newInstance() }
}

/*
 * Stand-in for Flutter's Android embedding, which no registry serves: an engine is only its
 * DartExecutor, and FlutterEngineCache is one process-wide map of engines by id.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun contains(engineId: String) = engines.containsKey(engineId)

    fun get(engineId: String) = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun remove(engineId: String) {
        engines.remove(engineId)
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}

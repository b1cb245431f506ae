/* Stand-in for Flutter's plugin interface; nothing in this project attaches plugins to an engine. */
package io.flutter.embedding.engine.plugins

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding
}

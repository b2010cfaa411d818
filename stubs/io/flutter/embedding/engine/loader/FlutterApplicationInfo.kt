// Stand-in for Flutter's loader settings; flutterAssetsDir is the app bundle path.
package io.flutter.embedding.engine.loader

class FlutterApplicationInfo {
    @JvmField var flutterAssetsDir = "flutter_assets"
}

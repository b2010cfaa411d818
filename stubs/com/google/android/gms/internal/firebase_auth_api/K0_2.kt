// Stand-in for Flutter's loader, as the app's shrunk build names it; b is the app bundle path.
package com.google.android.gms.internal.firebase_auth_api

class K0_2 {
    @JvmField var b = "flutter_assets"
}

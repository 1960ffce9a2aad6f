/*
 * Lists the seven native modules that React Native creates for one context, each given that
 * context, and no view managers.
 */
package com.obrinia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The native modules that the JS app reaches through NativeModules. */
class TvModulesPackage : ReactPackage {
  /**
   * MainApplicationTest checks these modules' names, and JsSide builds its modules from this same
   * list.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AppVersionModule(reactContext),
      ApplicationUpdateModule(reactContext),
      InstallationMarksModule(reactContext),
      SessionKeyModule(reactContext),
      PushNotificationsModule(reactContext),
      VoiceSearchModule(reactContext),
      WatchNextModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

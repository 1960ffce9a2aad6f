/*
 * Stands in for React Native's host. JsSide mocks a ReactApplicationContext around the Robolectric
 * app with real methods and stubs only the device event emitter and the active-instance check. It
 * then builds the modules from TvModulesPackage. Answer is the Promise handed to each module call,
 * and ShadowArguments makes Arguments.createMap give Java maps.
 */
package com.obrinia

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.withSettings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays React Native's host for the modules: a context whose event emitter records what reaches
 * JS, and the modules as the app's package creates them.
 */
class JsSide(val app: Application = RuntimeEnvironment.getApplication()) {
  /**
   * A thread-safe list, so events emitted from other threads can be read from the test thread.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  val context: ReactApplicationContext =
    mock(ReactApplicationContext::class.java, withSettings().useConstructor(app).defaultAnswer(CALLS_REAL_METHODS))

  init {
    // Every emit is recorded as its event name and payload.
    doReturn(RCTDeviceEventEmitter { name, data -> events += name to data })
      .`when`(context).getJSModule(RCTDeviceEventEmitter::class.java)
    doReturn(true).`when`(context).hasActiveReactInstance()
  }

  /**
   * Declared after the init block, so the modules are created only once the stubs are in place.
   */
  val modules: Map<String, NativeModule> = TvModulesPackage().createNativeModules(context).associateBy { it.name }

  /**
   * Throws unless exactly one module has that type.
   */
  inline fun <reified T : NativeModule> module(): T = modules.values.filterIsInstance<T>().single()
}

/** A Promise that records what it settles with. */
class Answer : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  /**
   * Fails with not settled if neither resolve nor reject came within the wait.
   */
  fun await(seconds: Long = 10): Answer = apply { check(settled.await(seconds, TimeUnit.SECONDS)) { "not settled" } }

  /**
   * Tells, without waiting, whether the promise has already settled.
   */
  val settledNow: Boolean get() = settled.count == 0L

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  private fun fail(code: String?, message: String?) { this.code = code; this.message = message; settled.countDown() }
  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  /**
   * When both a message and a throwable are given, the message is kept and the throwable is
   * ignored.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("as in React Native") override fun reject(message: String) = fail(null, message)
}

/** React Native's maps are native; here they are the Java-only ones, on every thread. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}

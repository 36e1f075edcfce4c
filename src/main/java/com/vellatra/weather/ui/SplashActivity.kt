/*
 * A splash screen that first styles the status bar and fetches a card state from the WeatherAPI
 * endpoint into SPUtil. Then onPostCreate runs locationTask. If location permission is held, it
 * starts LocationService and posts a 500 ms runnable that opens MainActivity and finishes.
 * Otherwise EasyPermissions asks for it and, through the annotation, calls locationTask again once
 * it is granted. Network subscriptions and the pending runnable are both released in onDestroy.
 */
package com.vellatra.weather.ui

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import com.vellatra.weather.MainActivity
import com.vellatra.weather.R
import com.vellatra.weather.api.ApiService
import com.vellatra.weather.api.HttpRetrofit
import com.vellatra.weather.service.LocationService
import com.vellatra.weather.utils.SPUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import androidx.appcompat.app.AppCompatActivity

private const val RC_LOCATION_PERM = 1240

class SplashActivity : AppCompatActivity() {
	private val compositeDisposable:CompositeDisposable = CompositeDisposable()
	private val mHandler:Handler = Handler()

	override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 23 the light-status-bar flag draws dark icons over the white bar set below;
			// earlier versions use LAYOUT_STABLE instead.
			window.decorView.systemUiVisibility =
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
					else
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			window.statusBarColor = Color.WHITE
		}
		getState()
	}

	@AfterPermissionGranted(RC_LOCATION_PERM)
	fun locationTask() {
		val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
		if (EasyPermissions.hasPermissions(this, *perms)) {
			startService(Intent(this, LocationService::class.java))
			delayedOpenMain()
		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "需要一些权限", RC_LOCATION_PERM, *perms)
		}
	}

	override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Forwarding the result lets EasyPermissions invoke the annotated locationTask after a
		// grant.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
	}

	override fun onPostCreate(savedInstanceState:Bundle?) {
		super.onPostCreate(savedInstanceState)
		// This runs after onCreate, so the state request is already in flight when permissions are
		// checked.
		locationTask()
	}

	private fun delayedOpenMain() {
		mHandler.postDelayed(mRunnable, 500)
	}

	// Opens the main screen and closes the splash
	private val mRunnable:Runnable = Runnable {
		startActivity(Intent(this, MainActivity::class.java))
		finish()
	}

	/**
	 * The error consumer is empty, so a failed request leaves the stored values unchanged.
	 */
	private fun getState() {
		val map:HashMap<String, String> = hashMapOf("action" to "getcardstate")
		val apiService = HttpRetrofit.getStringRetrofit().create(ApiService::class.java)
		compositeDisposable.add(apiService.getData("WeatherAPI", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer {
					try {
						val jsonObject = JSONObject(it)
						if (jsonObject.getBoolean("success")) {
							val data = jsonObject.getJSONObject("data")
							val state = data.getString("state")
							// Only the string "1" stores true; "0" or any other value stores
							// false.
							SPUtil.put(this, "splash_state", state == "1")
							SPUtil.put(this, "splash_state_url", data.getString("urlStr"))
						}
					} catch (e:JSONException) {
						e.printStackTrace()
					}
				}, Consumer {})
		)
	}

	private fun getBackground() {
		val map:HashMap<String, String> = hashMapOf<String, String>("action" to "getstarapp", "version" to "1.3.4")
		val apiService = HttpRetrofit.getStringRetrofit().create(ApiService::class.java)
		compositeDisposable.add(apiService.getData("WeatherAPI", map)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(Consumer {
					try {
						val jsonObject = JSONObject(it)
						Log.d("Splash", it)
						if (jsonObject.getBoolean("success")) {
							jsonObject.getJSONArray("data")
						}
					} catch (e:JSONException) {
						e.printStackTrace()
					}
				}, Consumer {})
		)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Disposing stops callbacks from writing prefs through a destroyed activity.
		compositeDisposable.dispose()
		// This drops a still-pending launch, so leaving within 500 ms does not open MainActivity
		// afterwards.
		mHandler.removeCallbacks(mRunnable)
	}

	/**
	 * The empty body keeps Back from leaving the splash before it finishes.
	 */
	override fun onBackPressed() {}
}

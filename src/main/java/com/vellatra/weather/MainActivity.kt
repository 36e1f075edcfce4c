/*
 * Hosts the app's main weather screen: a drawer of saved cities, three bottom tabs backed by
 * fragments, and a header that shows current conditions. onCreate sets up a transparent status
 * bar, adds the first tab, registers a receiver for "Main_Broadcast" intents, sizes the layout
 * from screen metrics and starts four network requests. Each request's RxJava subscription is
 * collected in compositeDisposable and disposed in onDestroy. getNow is the central path: it runs
 * at start, on a drawer tap and on a "now_location" broadcast, fills the header views and hands
 * the response to all three fragments. The citys list is shared with MainCityAdapter; index 0
 * holds the located city, and onActivityResult appends cities picked in CityActivity.
 */
package com.vellatra.weather

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vellatra.weather.R
import com.vellatra.weather.adapter.MainCityAdapter
import com.vellatra.weather.api.ApiService
import com.vellatra.weather.api.HttpRetrofit
import com.vellatra.weather.service.LocationService
import com.vellatra.weather.ui.CityActivity
import com.vellatra.weather.ui.FlyFragment
import com.vellatra.weather.ui.MainFragment
import com.vellatra.weather.ui.WeatherFragment
import com.vellatra.weather.ui.WebActivity
import com.vellatra.weather.utils.DateUtil
import com.vellatra.weather.utils.Lunar
import com.vellatra.weather.utils.ProtocolDialog
import com.vellatra.weather.utils.SPUtil
import com.vellatra.weather.views.stick.RecyclerItemClickListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener so that one onClick dispatches every click wired up at the end
 * of onCreate.
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Read once from the "splash_state" preference in onCreate, defaulting to false. When true,
     * lyCard is made visible, and tapping it opens WebActivity with the stored "splash_state_url".
     */
    private var isState: Boolean = false
    /**
     * Toggled by the edit-city button and mirrored into the adapter's own isDelete; it starts
     * false, so the adapter is created in non-delete mode.
     */
    private var isDelete = false
    /**
     * Every network subscription started here is added to this container, so onDestroy can dispose
     * them together and no late callback touches views of a destroyed activity.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * The same list object is handed to MainCityAdapter, so in-place edits here appear after
     * notifyDataSetChanged. Entry 0 is the located city: it is seeded in onCreate and overwritten
     * by the receiver.
     */
    private var citys = ArrayList<String>()
    /**
     * Stays null until onCreate registers it; onDestroy only unregisters it when it is non-null.
     */
    private var mainBroadcastReceiver: MainBroadcastReceiver? = null
    private var mCityAdapter: MainCityAdapter? = null

    /**
     * 页面
     */
    private lateinit var fragments: Array<Fragment>
    /**
     * These exact instances receive data from getNow, getArticles and getBannerAD, so they must be
     * the ones placed in flMain.
     */
    private val mainFragment = MainFragment()
    private val weatherFragment = WeatherFragment()
    private val flyFragment = FlyFragment()

    /**
     * 再按一次退出标识位
     */
    private var exitTime: Long = 0
    /**
     * Index into fragments of the tab now shown. It starts at 0 because onCreate adds only
     * mainFragment.
     */
    private var lastSelectedPosition = 0

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lyMain -> {
                main()
            }
            R.id.lyList -> {
                forecast()
            }
            R.id.lyCollect -> {
                air()
            }
            R.id.ivMain_setting -> {
                findViewById<DrawerLayout>(R.id.dwMain).openDrawer(Gravity.START)
            }
            R.id.tvMain_add_city -> {
                // Request code 192 is matched in onActivityResult to read back the chosen city.
                startActivityForResult(Intent(this, CityActivity::class.java), 192)
            }
            R.id.lyMain_xie -> {
                // Shows the same protocol dialog as getPrivateDialog, but always, whatever the
                // stored consent value.
                ProtocolDialog.newInstance("file:///android_asset/private_data.html").show(
                    supportFragmentManager,
                    "protocol"
                )
            }
            R.id.lyMain_good -> {
                try {
                    val uri = Uri.parse("market://details?id=$packageName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    showToast("无法启动应用市场")
                }
            }
            R.id.lyMain_feedback -> {
            }
            R.id.lyCard -> {
                // The card is only made visible when isState is true, and this check keeps a click
                // from opening a page with no stored url.
                if (isState) {
                    val intent = Intent(this@MainActivity, WebActivity::class.java)
                    intent.putExtra("url", SPUtil.get(this, "splash_state_url", ""))
                    startActivity(intent)
                }
            }
            R.id.tvMain_edit_city -> {
                // Flips delete mode on both the activity flag and the adapter, then redraws every
                // row so each one rebinds with the new flag.
                if (isDelete) {
                    mCityAdapter?.isDelete = false
                    mCityAdapter?.notifyDataSetChanged()
                    isDelete = false
                } else {
                    mCityAdapter?.isDelete = true
                    mCityAdapter?.notifyDataSetChanged()
                    isDelete = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets content draw behind the now transparent status
        // bar. vMain_top is later sized to the status bar height to fill that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            val decorView: View = window.decorView
            //设置状态栏透明，6.0以上设置状态栏文字为深色
            val option: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        }

        // This order is the index contract used by changeView. Only mainFragment is added here,
        // which matches lastSelectedPosition starting at 0. Tabs restored after a configuration
        // change are removed, since the data goes to the fragments held here.
        fragments = arrayOf(mainFragment, weatherFragment, flyFragment)
        //设置默认界面
        val transaction = supportFragmentManager.beginTransaction()
        // Filtering by container id limits removal to tab fragments. A fragment not placed in
        // flMain, such as a dialog added with show(), is left in place.
        supportFragmentManager.fragments.filter { it.id == R.id.flMain }.forEach { transaction.remove(it) }
        transaction.add(R.id.flMain, mainFragment)
        transaction.commit()
        // Defaults to false when the preference was never written, which keeps lyCard hidden.
        isState = SPUtil.get(this@MainActivity, "splash_state", false)
        if (isState) {
            findViewById<LinearLayout>(R.id.lyCard).visibility = View.VISIBLE
        }
        /**
         * 注册广播
         */
        mainBroadcastReceiver = MainBroadcastReceiver()
        // Listens only for the custom "Main_Broadcast" action. Registering here is paired with
        // unregisterReceiver in onDestroy; the priority affects only ordered broadcasts.
        val filter = IntentFilter()
        filter.addAction("Main_Broadcast")
        filter.priority = IntentFilter.SYSTEM_LOW_PRIORITY
        registerReceiver(mainBroadcastReceiver, filter)

        //获取屏幕高度
        val manager = windowManager
        val dm = DisplayMetrics()
        // Fills dm with the display size in pixels; heightPixels is used below.
        manager.defaultDisplay.getMetrics(dm)
        //底部平行于底部布局的高度
        val px50 = dip2px(50f)
        // The screen height in pixels minus what dip2px returns for 50f becomes rlMain's fixed
        // height, leaving that space for the bottom bar.
        val height = dm.heightPixels - px50
        findViewById<ConstraintLayout>(R.id.rlMain).layoutParams =
            (LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height.toInt()))
        // Giving vMain_top the status bar height pushes the content below it out from under the
        // transparent status bar.
        findViewById<View>(R.id.vMain_top).layoutParams =
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                getStatusBarHeight().toInt()
            )


        //初始化侧滑城市列表数据
        if (citys.isEmpty()) {
            citys.add(SPUtil.get(this@MainActivity, "N_Locality", "上海"))
        }

        mCityAdapter = MainCityAdapter(this, citys, isDelete)

        findViewById<RecyclerView>(R.id.rvMain_city).layoutManager = LinearLayoutManager(this@MainActivity)
        findViewById<RecyclerView>(R.id.rvMain_city).adapter = mCityAdapter
        // Tapping a row loads weather for that city and closes the drawer; long presses are
        // ignored. The position indexes citys directly, so the list and adapter must stay in the
        // same order.
        findViewById<RecyclerView>(R.id.rvMain_city).addOnItemTouchListener(
            RecyclerItemClickListener(this@MainActivity,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        getNow(citys[position])
                        findViewById<DrawerLayout>(R.id.dwMain).closeDrawer(Gravity.START)
                    }

                    override fun onLongItemClick(view: View, position: Int) {}
                })
        )

        //未同意隐私协议时弹出协议
        getPrivateDialog()
        // These four requests are independent. Their callbacks arrive on the main thread in
        // whatever order the responses come back.
        getArticles()
        getNow(SPUtil.get(this@MainActivity, "N_Locality", "上海"))
        getBackgroundImage()
        getBannerAD()
        //设置点击事件
        findViewById<LinearLayout>(R.id.lyMain).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyList).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyCollect).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivMain_setting).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMain_add_city).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMain_edit_city).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyMain_xie).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyMain_good).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyMain_feedback).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.lyCard).setOnClickListener(this)
    }

    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Float {
        // Looks up the platform dimension "status_bar_height" by name. An id of 0 means it was not
        // found, and 0f is returned, which gives vMain_top zero height.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimension(resourceId)
        } else 0f
    }

    /**
     * Each of main, forecast and air switches the fragment and then resets all three tabs with
     * defaultView before highlighting its own. Reversing those calls would wipe out the highlight.
     */
    private fun main() {
        changeView(0)
        defaultView()
        findViewById<ImageView>(R.id.ivMain)
            .setImageResource(R.mipmap.icon_click_realtime)
        findViewById<TextView>(R.id.tvMain)
            .setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun forecast() {
        changeView(1)
        defaultView()
        findViewById<ImageView>(R.id.ivList)
            .setImageResource(R.mipmap.icon_click_prediction)
        findViewById<TextView>(R.id.tvList)
            .setTextColor(resources.getColor(R.color.colorAccent))
    }

    private fun air() {
        changeView(2)
        defaultView()
        findViewById<ImageView>(R.id.ivCollect)
            .setImageResource(R.mipmap.icon_click_atmosphere)
        findViewById<TextView>(R.id.tvInformation)
            .setTextColor(resources.getColor(R.color.colorAccent))
    }

    /**
     * Puts every tab icon into its unclicked image and every label into text_black; the caller
     * then restyles the selected tab.
     */
    private fun defaultView() {
        findViewById<ImageView>(R.id.ivMain)
            .setImageResource(R.mipmap.icon_unclicked_realtime)
        findViewById<ImageView>(R.id.ivList)
            .setImageResource(R.mipmap.icon_unclicked_prediction)
        findViewById<ImageView>(R.id.ivCollect)
            .setImageResource(R.mipmap.icon_unclicked_atmosphere)
        findViewById<TextView>(R.id.tvMain)
            .setTextColor(resources.getColor(R.color.text_black))
        findViewById<TextView>(R.id.tvList)
            .setTextColor(resources.getColor(R.color.text_black))
        findViewById<TextView>(R.id.tvInformation)
            .setTextColor(resources.getColor(R.color.text_black))
    }

    /**
     * 切换界面
     */
    private fun changeView(position: Int) {
        // Clicking the tab already shown skips the transaction. Other fragments are hidden rather
        // than removed, so they keep their views and the data pushed by getNow, and each is added
        // on its first visit. Example: lastSelectedPosition 0, position 2, flyFragment not yet
        // added: mainFragment is hidden, flyFragment is added, and lastSelectedPosition becomes 2.
        if (lastSelectedPosition != position) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(fragments[lastSelectedPosition])
            if (!fragments[position].isAdded) {
                transaction.add(R.id.flMain, fragments[position])
            } else {
                transaction.show(fragments[position])
            }
            transaction.addToBackStack(null)
            transaction.commit()
        }
        lastSelectedPosition = position
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            //再按一次退出
            if (System.currentTimeMillis() - exitTime > 2000) {
                showToast("再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels pending requests, so none of the subscribe lambdas can call
        // findViewById after destruction.
        compositeDisposable.dispose()
        if (mainBroadcastReceiver != null) {
            unregisterReceiver(mainBroadcastReceiver)
            // LocationService is stopped only on this branch, i.e. when onCreate got far enough to
            // create the receiver.
            stopService(Intent(this@MainActivity, LocationService::class.java))
        }
    }

    /**
     * Declared as an inner class so it can reach citys, mCityAdapter and getNow. Only the
     * "now_location" type is acted on; it reloads weather for the stored locality and replaces
     * drawer entry 0 with it.
     */
    inner class MainBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getStringExtra("type")) {
                "now_location" -> {
                    Log.d("地址", SPUtil.get(this@MainActivity, "N_Locality", "hahaha"))
                    getNow(SPUtil.get(this@MainActivity, "N_Locality", "上海"))
                    citys[0] = SPUtil.get(this@MainActivity, "N_Locality", "上海")
                    mCityAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sends action "getmodel" to the "WeatherAPI" endpoint, with the network call on a new thread
     * and the result delivered on the main thread. Only a response whose "success" is true reaches
     * weatherFragment.setList. The empty error consumer means failures are dropped without
     * feedback.
     */
    private fun getArticles() {
        val hashMap = HashMap<String, String>()
        hashMap["action"] = "getmodel"
        hashMap["version"] = "1.1.1"
        val stringRetrofit = HttpRetrofit.getStringRetrofit()
        val apiService = stringRetrofit.create(ApiService::class.java)
        compositeDisposable.add(
            apiService.getData("WeatherAPI", hashMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            weatherFragment.setList(jsonObject)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }) { }
        )
    }

    private fun getPrivateDialog() {
        // The dialog appears unless the stored value is exactly "1"; the default "0" makes it show
        // on a first run.
        if (SPUtil.get(this@MainActivity, "app_private_protocol", "0") != "1") {
            ProtocolDialog.newInstance("file:///android_asset/private_data.html").show(
                supportFragmentManager,
                "protocol"
            )
        }
    }

    /**
     * Fetches action "getindexbannerhejia". Unlike the other requests, it does not check
     * "success": any parseable JSON is passed straight to mainFragment.setBannerAD.
     */
    private fun getBannerAD() {
        val hashMap = HashMap<String, String>()
        hashMap["action"] = "getindexbannerhejia"
        hashMap["version"] = "1.1.1"
        val stringRetrofit = HttpRetrofit.getStringRetrofit()
        val apiService = stringRetrofit.create(ApiService::class.java)
        compositeDisposable.add(
            apiService.getData("WeatherAPI", hashMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        Log.d("Main", "getBannerAD: $s")
                        val jsonObject = JSONObject(s)
                        mainFragment.setBannerAD(jsonObject)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }) { }
        )
    }

    /**
     * Shows the spinner and requests "getweather" for the city from "WapAppApi". The result is
     * read from data.weather_now.results[0] (now, location) and data.air_now.results[0].air.city.
     * A missing key throws JSONException, which is caught; the remaining view updates and fragment
     * handoffs are then skipped.
     */
    private fun getNow(city: String) {
        findViewById<ProgressBar>(R.id.pbMain_loading).visibility = View.VISIBLE
        val hashMap = HashMap<String, String>()
        hashMap["action"] = "getweather"
        hashMap["city"] = city
        val stringRetrofit = HttpRetrofit.getStringRetrofit()
        val apiService = stringRetrofit.create(ApiService::class.java)
        compositeDisposable.add(
            apiService.getData("WapAppApi", hashMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            val data = jsonObject.getJSONObject("data")
                            val jsonArray =
                                data.getJSONObject("weather_now").getJSONArray("results")
                            val now = jsonArray.getJSONObject(0).getJSONObject("now")
                            val location = jsonArray.getJSONObject(0).getJSONObject("location")
                            val airJsonArray =
                                data.getJSONObject("air_now").getJSONArray("results")
                            val air = airJsonArray.getJSONObject(0).getJSONObject("air")
                            val city1 = air.getJSONObject("city")
                            //城市
                            findViewById<TextView>(R.id.tvMain_address).text = location.getString("name")
                            //天气
                            findViewById<TextView>(R.id.tvMain_weather).text = now.getString("text")
                            //空气
                            findViewById<TextView>(R.id.tvMain_du).text = city1.getString("quality")
                            findViewById<TextView>(R.id.tvMain_a).text = now.getString("temperature")
                            findViewById<ImageView>(R.id.ivMain_weather).setImageResource(
                                getWeather(
                                    now.getInt("code")
                                )
                            )
                            //时间
                            val ca = Calendar.getInstance()
                            // The date line joins DateUtil's date and weekday with the lunar date
                            // built from the current Calendar.
                            val lunar = Lunar(ca)
                            val time =
                                DateUtil.getDate() + " " + DateUtil.getWeek() + " 农历" + lunar.toString()
                            findViewById<TextView>(R.id.tvMain_data).text = time
                            //当前
                            mainFragment.setData(s)
                            flyFragment.setData(s)
                            weatherFragment.setData(data)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // The spinner is hidden after both a success and a parse failure. The error
                    // callback and the completion Action below also hide it, so loading ends in
                    // every terminal case.
                    findViewById<ProgressBar>(R.id.pbMain_loading).visibility = View.GONE
                }, { e ->  //第二个参数为错误回调接口
                    findViewById<ProgressBar>(R.id.pbMain_loading).visibility = View.GONE
                }, Action {
                    findViewById<ProgressBar>(R.id.pbMain_loading).visibility = View.GONE
                })
        )
    }

    /**
     * Requests action "getbgimg" with "tq" set to "1". When "success" is true, Glide loads the
     * returned "bgimg" URL, center-cropped, into the full-screen background.
     */
    private fun getBackgroundImage() {
        val hashMap = HashMap<String, String>()
        hashMap["action"] = "getbgimg"
        hashMap["version"] = "1.1.1"
        hashMap["tq"] = "1"
        val stringRetrofit = HttpRetrofit.getStringRetrofit()
        val apiService = stringRetrofit.create(ApiService::class.java)
        compositeDisposable.add(
            apiService.getData("WeatherAPI", hashMap)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s ->
                    try {
                        val jsonObject = JSONObject(s)
                        val success = jsonObject.getBoolean("success")
                        if (success) {
                            val data = jsonObject.getJSONObject("data")
                            val requestOptions = RequestOptions.centerCropTransform()
                            Glide.with(this@MainActivity)
                                .load(data.getString("bgimg"))
                                .apply(requestOptions)
                                .into(findViewById<ImageView>(R.id.ivMain_background))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }) { }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 192 with non-null data is handled; resultCode is not checked. A city
        // is appended only when no equal string is already in citys. Example: with ["上海"], a
        // return of "北京" gives ["上海", "北京"], while returning "上海" again leaves the list unchanged.
        if (data != null && requestCode == 192) {
            //返回城市名称
            Log.d("首页", data.getStringExtra("city").toString())
            var flag = true
            for (string in citys) {
                if (string == data.getStringExtra("city")) {
                    flag = false
                }
            }
            if (flag) {
                citys.add(data.getStringExtra("city")!!)
                // This assigns the same citys object the adapter already holds, and
                // notifyDataSetChanged then redraws the new row.
                mCityAdapter?.list = citys
                mCityAdapter?.notifyDataSetChanged()
            }
        }
    }

}

/*
 * Shows a city picker with three parts: the current located city, a fixed grid of ten popular
 * cities, and every name from the countries string array, sorted and grouped under sticky
 * first-letter headers. Choosing any entry stores the city and its province through SPUtil under
 * "Address_Locality" and "Address_AdminArea". It then returns the city in the result intent with
 * RESULT_OK and finishes. The search box swaps the list adapter's items between the full address
 * list and a filtered copy, and a data observer makes the header decoration rebuild when the items
 * change.
 */
package com.vellatra.weather.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vellatra.weather.R
import com.vellatra.weather.adapter.ResumeLabelAdapter
import com.vellatra.weather.dip2px
import com.vellatra.weather.utils.SPUtil
import com.vellatra.weather.views.stick.AnimalsAdapter
import com.vellatra.weather.views.stick.RecyclerItemClickListener
import com.vellatra.weather.views.stick.StickyRecyclerHeadersAdapter
import com.vellatra.weather.views.stick.StickyRecyclerHeadersDecoration
import com.vellatra.weather.views.stick.StickyRecyclerHeadersTouchListener
import kotlinx.android.synthetic.main.activity_city.*
import java.util.Arrays
import java.util.regex.Pattern

/**
 * The fields adapter, address and search are shared by onCreate, the search watcher and the click
 * listeners.
 */
class CityActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate right after initHeader; every use goes through ?. so a null adapter is
     * skipped instead of throwing.
     */
    private var adapter: AnimalsHeadersAdapter? = null
    /**
     * Built with Arrays.asList, so the list is fixed-size: it can be sorted in place but not added
     * to or removed from.
     */
    private lateinit var address: MutableList<String>
    /**
     * Replaced by a new ArrayList on every non-empty search text and only read inside that same
     * branch.
     */
    private lateinit var search: MutableList<String>
    private val cityUtil = CityUtil() //城市数据
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        // From Lollipop on, the layout extends under a transparent status bar; from M on, the
        // light-status-bar flag also switches the bar to dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //状态栏字体颜色
            val decorView = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
            //设置状态栏颜色
            window.statusBarColor = Color.TRANSPARENT
        }
        setSupportActionBar(toolbar_city) //设置工具栏
        toolbar_city.setNavigationOnClickListener { finish() }
        // Called before the sort and before any click handler reads cityUtil.
        cityUtil.getAreaInfo(this)
        // The search watcher set up here reads address and adapter, but it only fires on text
        // input, which comes after onCreate has assigned both.
        initHeader()
        adapter = AnimalsHeadersAdapter()
        address = Arrays.asList(*resources.getStringArray(R.array.countries))
        // Compares only the letters returned by getAlphabet; sortWith is stable, so cities with
        // the same letter keep their order from the array.
        address.sortWith { s1, s2 ->
            val a1 = cityUtil.getAlphabet(s1) //获取开头字母
            val a2 = cityUtil.getAlphabet(s2)
            return@sortWith a1.compareTo(a2)
        }
        adapter?.addAll(address)
        rvAddress.adapter = adapter
        val manager = LinearLayoutManager(this)
        rvAddress.layoutManager = manager
        // The decoration draws one header for each run of adjacent rows that share a getHeaderId,
        // so the list must be sorted by letter for each letter to form a single block.
        val headersDecor = StickyRecyclerHeadersDecoration(adapter)
        rvAddress.addItemDecoration(headersDecor)
        val touchListener = StickyRecyclerHeadersTouchListener(rvAddress, headersDecor)
        touchListener
            .setOnHeaderClickListener(object :
                StickyRecyclerHeadersTouchListener.OnHeaderClickListener {
                // Header taps are consumed but do nothing.
                override fun onHeaderClick(header: View?, position: Int, headerId: Long) {
                }
            })
        rvAddress.addOnItemTouchListener(touchListener)
        rvAddress.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                object :
                    RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The position indexes the adapter's current items, so after a search it
                        // refers to the filtered list, not to address.
                        val city: String = adapter?.getItem(position) as String
                        SPUtil.put(this@CityActivity, "Address_Locality", city)
                        if (cityUtil.mCitisDatasMap != null) {
                            var province = ""
                            // Searches every province's city list; province stays "" when no list
                            // holds the city, and the last matching province wins if the name
                            // appears more than once.
                            for ((key, cities) in cityUtil.mCitisDatasMap) {
                                var value = cities.iterator()
                                while (value.hasNext()) {
                                    if (city == value.next()) {
                                        province = key
                                    }
                                }
                            }
                            // Written even when empty, which overwrites any previously stored
                            // admin area.
                            SPUtil.put(this@CityActivity, "Address_AdminArea", province)
                        }
                        // The result carries only the city name; the province reaches other
                        // screens only through SPUtil.
                        val intent = Intent()
                        intent.putExtra("city", city)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }

                    override fun onLongItemClick(view: View, position: Int) {}
                }
            )
        )
        // Makes the decoration drop its cached header views whenever the adapter reports a full
        // data change.
        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }
        })
        tvAddress_now.setOnClickListener {
            // The placeholder text is shown while no N_Locality is stored, so taps are ignored
            // until a located city exists.
            if (tvAddress_now.text.toString() == "定位中...") return@setOnClickListener
            // Copies the last located locality and area into the address keys, falling back to
            // "上海市" for each one, while the intent carries the text that is displayed.
            SPUtil.put(this, "Address_Locality", SPUtil.get(this, "N_Locality", "上海市"))
            SPUtil.put(this, "Address_AdminArea", SPUtil.get(this, "N_Area", "上海市"))
            val intent = Intent()
            intent.putExtra("city", tvAddress_now.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun initHeader() {
        // The order matters: the when below picks the province by position, so index 3 (南京) maps
        // to 江苏省, and reordering this list needs a matching change there.
        val hots = ArrayList<String>()
        hots.add("北京")
        hots.add("上海")
        hots.add("天津")
        hots.add("南京")
        hots.add("广州")
        hots.add("深圳")
        hots.add("武汉")
        hots.add("杭州")
        hots.add("成都")
        hots.add("厦门")
        val labelAdapter = ResumeLabelAdapter(this, hots, 0)
        // Set once here; nothing in this class updates it afterwards.
        tvAddress_now.text = SPUtil.get(this, "N_Locality", "定位中...")
        // Four columns lay out the ten labels as rows of 4, 4 and 2.
        rvAddress_hot.layoutManager = GridLayoutManager(this, 4)
        rvAddress_hot.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Every cell, including those in the first row, gets a 12dp top gap.
                outRect.top = dip2px(
                    12f
                )
                    .toInt()
            }
        })
        rvAddress_hot.adapter = labelAdapter
        rvAddress_hot.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                object :
                    RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        var province = ""
                        val city = hots[position]
                        SPUtil.put(this@CityActivity, "Address_Locality", city)
                        // Example: tapping position 5 (深圳) stores 广东省 as the admin area.
                        when (position) {
                            0 -> province = "北京"
                            1 -> province = "上海"
                            2 -> province = "天津"
                            3 -> province = "江苏省"
                            4 -> province = "广东省"
                            5 -> province = "广东省"
                            6 -> province = "湖北"
                            7 -> province = "浙江"
                            8 -> province = "四川"
                            9 -> province = "福建"
                        }
                        SPUtil.put(this@CityActivity, "Address_AdminArea", province)
                        val intent = Intent()
                        intent.putExtra("city", city)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }

                    override fun onLongItemClick(view: View, position: Int) {}
                })
        )
        etAddress_search.addTextChangedListener(object : TextWatcher {  //搜索栏
            override fun afterTextChanged(s: Editable) {
                // A non-empty query hides the location and popular-city sections so only the
                // results show; an empty query brings them back.
                when {
                    s.isNotEmpty() -> {
                        tvAddress_hot.visibility = View.GONE
                        tvAddress_location.visibility = View.GONE
                        tvAddress_now.visibility = View.GONE
                        rvAddress_hot.visibility = View.GONE
                        search = ArrayList()
                        // Only an all-Chinese query fills search; any other text, such as "a",
                        // leaves it empty, so the list shows nothing.
                        if (s.toString().matches(Regex("[\\u4e00-\\u9fa5]+"))) { //中文操作
                            // CJK characters are not regex metacharacters, so find() matches the
                            // query as a plain substring; for example, 州 matches every name
                            // containing it.
                            val pattern = Pattern.compile(s.toString()) //定义要搜索的正则表达式
                            var i = 0
                            while (i < address.size) {
                                if (pattern.matcher(address[i]).find()) { // 字符串中是否包含匹配项
                                    search.add(address[i])
                                }
                                i++
                            }
                        }
                        adapter?.setItems(search)
                    }
                    else -> {
                        tvAddress_hot.visibility = View.VISIBLE
                        tvAddress_location.visibility = View.VISIBLE
                        tvAddress_now.visibility = View.VISIBLE
                        rvAddress_hot.visibility = View.VISIBLE
                        // Restores the full sorted list, so the headers become one block per
                        // letter again.
                        adapter?.setItems(address) //使用原数据
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * An inner class, so the header methods can use the activity's cityUtil.
     */
    inner class AnimalsHeadersAdapter() :
        AnimalsAdapter<AccountListViewHolder>(),
        StickyRecyclerHeadersAdapter<AccountListHeaderViewHolder> {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountListViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.simple_address_list, parent, false)
            return AccountListViewHolder(v)
        }

        override fun onBindViewHolder(holder: AccountListViewHolder, position: Int) {
            val address = getItem(position)
            holder.tvContent.text = address
        }

        /**
         * The id is the code of the first character after prefixing the letter, so Chinese names
         * group by getAlphabet's first character and other names by their own first character. For
         * example, a name starting with X gets id 88. Every item must be non-empty, or
         * substring(0, 1) throws.
         */
        override fun getHeaderId(position: Int): Long { //获取悬浮头文字
            var address = getItem(position)
            if (address.substring(0, 1).matches(Regex("[\\u4e00-\\u9fa5]+"))) { //中文操作
                address = cityUtil.getAlphabet(address) + address //得到字母+城市名
            }
            return address.substring(0, 1)[0].code.toLong()
        }

        override fun onCreateHeaderViewHolder(parent: ViewGroup): AccountListHeaderViewHolder {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.simple_address_header_list, parent, false)
            return AccountListHeaderViewHolder(v)
        }

        /**
         * Uses the same first character as getHeaderId so that the header text matches its group;
         * the two methods must change together.
         */
        override fun onBindHeaderViewHolder(holder: AccountListHeaderViewHolder, position: Int) {
            var address = getItem(position)
            if (address.substring(0, 1).matches(Regex("[\\u4e00-\\u9fa5]+"))) { //中文操作
                address = cityUtil.getAlphabet(address) //得到字母
            }
            holder.tvTitle.text = address.substring(0, 1)
        }
    }

    /**
     * Holds the title view of a letter header.
     */
    inner class AccountListHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvAddress_title)
    }

    /**
     * Holds the text view of one city row.
     */
    inner class AccountListViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var tvContent: TextView = itemView.findViewById(R.id.tvAddress_content)
    }
}

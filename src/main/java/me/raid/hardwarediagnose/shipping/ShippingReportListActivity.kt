/*
 * Shows the day's shipping scan report: a summary line of totals and a list of orders with their
 * scan status. onCreate sets up the toolbar and RecyclerView, then starts two independent RxJava
 * loads. Each load builds a Retrofit call on the io scheduler, executes it through a mapper and
 * handles the Response on the main thread. Both subscriptions go into one CompositeDisposable. The
 * order list is sorted with OrderComparator and pushed into ReportItemAdapter, whose view holders
 * turn status codes into a label and colour.
 */
package me.raid.hardwarediagnose.shipping

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.squareup.moshi.Moshi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_shipping_report_list.*
import kotlinx.android.synthetic.main.item_layout_shipping_report.*
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.moshi
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.retrofit
import me.raid.hardwarediagnose.util.makeToast as toast
import me.raid.hardwarediagnose.widget.ViewHolderFactory
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The loads are disposed when the activity is destroyed.
 */
@SuppressLint("CheckResult")
class ShippingReportListActivity: AppCompatActivity() {

    /**
     * These three lazies are chained: api needs retrofit, which needs moshi. The default lazy is
     * synchronized, so when both loads reach api together on io threads they share one instance.
     */
    private val moshiLazy = lazy { moshi() }
    /**
     * Starts from the app's shared Retrofit setup and adds a Moshi converter so responses decode
     * into ShippingReportApi types.
     */
    private val retrofitLazy = lazy {
            retrofit(this).newBuilder().addConverterFactory(MoshiConverterFactory.create(moshi)).build()
        }
    private val apiLazy = lazy {
        retrofit.create(ShippingReportApi::class.java)
    }

    private val api: ShippingReportApi by apiLazy
    private val moshi: Moshi by moshiLazy
    private val retrofit: Retrofit by retrofitLazy
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipping_report_list)
        // This must come before the supportActionBar calls below, which return null until a
        // toolbar is set.
        setSupportActionBar(tool_bar)
        supportActionBar?.title = "出库扫码明细"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The adapter has to exist before the loads start, since the order-list handler casts
        // rv_reports.adapter to ReportItemAdapter.
        setupRecyclerView()
        // The two loads are independent and may finish in either order.
        loadTotalOrders()
        loadOrderList()
    }

    override fun onDestroy() {
        // Disposing stops results from reaching handlers that would touch the views of a destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when(item?.itemId) {
        android.R.id.home -> { onBackPressed(); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setupRecyclerView() {
        rv_reports.apply {
            layoutManager = LinearLayoutManager(this@ShippingReportListActivity, LinearLayoutManager.VERTICAL, false)
            adapter = ReportItemAdapter()
        }

    }

    private fun loadOrderList() {
        // The callable only builds the Call. OrderListResultMapper executes it in map, which
        // subscribeOn also puts on the io thread, so network exceptions arrive at
        // handleOrderListError.
        Single.fromCallable {
            // The user id must be non-null, otherwise the callable throws and
            // handleOrderListError shows the message.
            api.queryOrderList(ShippingReportApi.QueryOrderListRequest(loginManager(this).userId!!))
        }
            .map(OrderListResultMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(::handleOrderListError, ::handleOrderListResult)
            .addTo(disposables)
    }

    /**
     * There are three outcomes. A non-2xx response toasts the response itself, a 2xx body with
     * result false toasts its code, and a null info list leaves the screen unchanged.
     */
    private fun handleOrderListResult(result: Response<ShippingReportApi.QueryOrderListResponse>) {
        if (result.isSuccessful) {
            val body = result.body()!!
            if (body.result) {
                val orderList = body.info
                if (orderList != null) {
                    rv_reports.adapter.let {
                        it as ReportItemAdapter
                        // sortedWith returns a new, stably sorted list, so orders with equal
                        // status keep the server's order.
                        it.replaceReports(orderList.sortedWith(OrderComparator))
                        // replaceReports does not notify, so this full refresh is needed for the
                        // list to redraw.
                        it.notifyDataSetChanged()
                    }
                }
            } else {
                toast("错误: ${body.code}").show()
            }
        } else {
            toast(result.toString()).show()
        }
    }

    private fun handleOrderListError(t: Throwable) {
        t.printStackTrace()
        // Every throwable is printed, but only one with a message produces a toast.
        t.message?.let { toast(it).show() }
    }

    private fun loadTotalOrders() {
        // This is the same pipeline as loadOrderList, with TotalOrderResultMapper executing the
        // call on the io thread.
        Single.fromCallable {
            api.queryTotalOrderAmount(ShippingReportApi.QueryTotalOrderRequest(loginManager(this).userId!!))
        }
            .map(TotalOrderResultMapper)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(::handleTotalOrderError, ::handleTotalOrderResult)
            .addTo(disposables)
    }

    private fun handleTotalOrderResult(result: Response<ShippingReportApi.QueryTotalOrderResponse>) {
        if (result.isSuccessful) {
            val body = result.body()!!
            if (body.result) {
                body.info?.let {
                    // For example, total 12 and passed 9 renders as 今日12单, 已录入9单.
                    tv_summary.text = "今日${it.total}单, 已录入${it.passed}单"
                }
            } else {
                toast("错误: ${body.code}").show()
            }
        } else {
            toast(result.toString()).show()
        }
    }

    private fun handleTotalOrderError(t: Throwable) {
        t.printStackTrace()
        t.message?.let { toast(it).show() }
    }

    /**
     * The adapter owns a mutable copy of the reports, so later changes to the passed collection
     * don't reach it.
     */
    class ReportItemAdapter(
        reports: Collection<ShippingReportApi.QueryOrderListResponse.Order> = emptyList()
    ): RecyclerView.Adapter<ReportItemAdapter.ReportItemViewHolder>() {

        private val reports = reports.toMutableList()

        fun replaceReports(newReports: Collection<ShippingReportApi.QueryOrderListResponse.Order>) {
            // Clearing before adding makes this a full replacement, and an empty collection
            // empties the list.
            reports.clear()
            reports.addAll(newReports)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ReportItemViewHolder.CREATOR.createHolder(inflater, parent)
        }

        override fun getItemCount(): Int = reports.size

        override fun onBindViewHolder(holder: ReportItemViewHolder, position: Int) {
            val report = reports[position]
            holder.run {
                // Shows a 1-based row number taken from the adapter position.
                tvNo.text = (position + 1).toString()
                tvInfo.text = report.note
                tvTrackingNumber.text = report.trackingNumber
                tvModel.text = report.sabaoModel
                tvApk.text = report.apkInfo
                // Statuses 0 and 2 are shown in red, while 1 uses the theme's primary text colour.
                when (report.status) {
                    0 -> {
                        tvStatus.text = "未扫码"
                        tvStatus.setTextColor(Color.RED)
                    }
                    1 -> {
                        tvStatus.text = "通过"
                        val ctx = holder.itemView.context
                        tvStatus.setTextColor(ResourcesCompat.getColor(ctx.resources, R.color.textColorPrimary, ctx.theme))
                    }
                    2 -> {
                        tvStatus.text = "打回"
                        tvStatus.setTextColor(Color.RED)
                    }
                }
            }
        }

        /**
         * As a LayoutContainer, the synthetic view properties resolve against containerView. Each
         * one is looked up once here and kept in a field.
         */
        class ReportItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
            val tvNo = tv_no
            val tvInfo = tv_info
            val tvTrackingNumber = tv_tracking_number
            val tvModel = tv_model
            val tvApk = tv_apk
            val tvStatus = tv_status

            /**
             * This factory inflates item_layout_shipping_report. onCreateViewHolder calls it with
             * only the inflater and parent, relying on the attachToRoot default.
             */
            companion object CREATOR : ViewHolderFactory {
                override fun createHolder(
                    inflater: LayoutInflater,
                    container: ViewGroup?,
                    attachToRoot: Boolean
                ): ReportItemViewHolder = ReportItemViewHolder(
                    inflater.inflate(R.layout.item_layout_shipping_report, container, attachToRoot)
                )
            }
        }
    }
}

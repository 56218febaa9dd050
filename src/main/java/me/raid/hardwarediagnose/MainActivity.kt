/*
 * Switches one toolbar view, `bar`, between a login screen and a home menu, depending on whether
 * loginManager reports a signed-in user. Login layouts are inflated straight into `bar`, which is
 * stretched to full height. Signing in empties `bar`, shrinks it to 130 dp and wires the home
 * entries. The build type picks either a phone-number login or an internal login listing generated
 * ids per company in a grid. While signed in, back and the up arrow sign out and return to login,
 * and home entry visibility depends on whether userManager resolves the id to an InternalUser.
 */
package me.raid.hardwarediagnose

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_layout_user.*
import kotlinx.android.synthetic.main.layout_login_internal.*
import kotlinx.android.synthetic.main.layout_login_user.*
import me.raid.hardwarediagnose.hardware.HardwareDiagnoseActivity
import me.raid.hardwarediagnose.install.InstallApkActivity
import me.raid.hardwarediagnose.peripheral.PeripheralTestActivity
import me.raid.hardwarediagnose.production.ProductQaActivity
import me.raid.hardwarediagnose.shipping.ShippingReportActivity
import me.raid.hardwarediagnose.stress.HardwareStressTestActivity
import me.raid.hardwarediagnose.support.HardwareSupportActivity
import me.raid.hardwarediagnose.toolbox.ToolboxActivity
import me.raid.hardwarediagnose.auth.UserInfo
import me.raid.hardwarediagnose.util.loginManager
import me.raid.hardwarediagnose.util.densityConverter
import me.raid.hardwarediagnose.util.userManager
import me.raid.hardwarediagnose.widget.ViewHolderFactory

@SuppressLint("WrongConstant")
class MainActivity : AppCompatActivity() {

    /**
     * Request code sent with the READ_PHONE_STATE request in onCreate.
     */
    private val permissionRequestCode = 1

    /**
     * Maps each company radio button id to its code. It is read forward by the check-change
     * listener to build names such as "SB-001", and searched in reverse to find the button for a
     * remembered internal user's company.
     */
    private val companyCodes: Map<Int, String> = mapOf(
        R.id.rb_dg to "DG",
        R.id.rb_gm to "GM",
        R.id.rb_jb to "JB",
        R.id.rb_jr to "JR",
        R.id.rb_nm to "NM",
        R.id.rb_sb to "SB",
        R.id.rb_sx to "SX",
        R.id.rb_xs to "XS"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(bar)

        // Routing runs before the permission check, so the screen content is set whatever the
        // permission outcome; requestPermissions is asynchronous and nothing here waits for it.
        routeByLoginState()

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                permissionRequestCode
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow is treated as a back press, so on the home screen it signs the user out.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * While signed in, back signs out and redisplays login instead of finishing. Only a back press
     * on the login screen reaches the default behavior that closes the activity.
     */
    override fun onBackPressed() {
        if (loginManager().isSignedIn()) {
            loginManager().signOut()
            showLoginScreen()
        } else {
            super.onBackPressed()
        }
    }

    private fun routeByLoginState() {
        if (loginManager().isSignedIn()) {
            // The `!!` relies on isSignedIn() implying that userId is non-null.
            showHome(loginManager().userId!!)
        } else {
            showLoginScreen()
        }
    }

    private fun showLoginScreen() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        // MATCH_PARENT lets the login layout inflated into `bar` fill the screen; showHome later
        // shrinks it back.
        bar.layoutParams = bar.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        // Build types other than "user" and "internal" match no branch, which leaves `bar` with no
        // login layout.
        when (BuildConfig.BUILD_TYPE) {
            "user" -> showUserLogin()
            "internal" -> showInternalLogin()
        }
    }

    private fun showUserLogin() {
        val holder = UserLoginHolder.createHolder(LayoutInflater.from(this), bar, true)
        holder.et_user.editText?.inputType = InputType.TYPE_CLASS_PHONE
        val lastUser = loginManager().getLastSignedInUser()
        // The field is prefilled only when the last id resolves to an EndUser, so an internal id
        // is not offered on this screen.
        if (lastUser != null && userManager().resolve(lastUser) is UserInfo.EndUser) {
            holder.et_user.content = lastUser
        }
        holder.btn_skip.setOnClickListener {
            // inflate with attachToRoot true returns the parent, so the holder's container is
            // `bar` itself and holder.bar resolves to it; removeAllViews drops the login layout
            // before the home screen is set up.
            holder.bar.removeAllViews()
            // Skip signs in with an empty string, which showHome turns into a fixed title instead
            // of an id.
            loginManager().signIn("")
            showHome(loginManager().userId!!)
        }
        holder.btn_confirm.setOnClickListener {
            holder.bar.removeAllViews()
            loginManager().signIn("${holder.et_user.content}")
            showHome(loginManager().userId!!)
        }
    }

    private fun showInternalLogin() {
        val holder = InternalLoginHolder.createHolder(LayoutInflater.from(this), bar, true)
        // Five columns; the list starts empty and is filled once a company radio button is
        // checked.
        holder.rv_users.layoutManager = GridLayoutManager(this, 5)
        val adapter = UserAdapter(listOf())
        // A click tears down the list and clears the radio group before signing in with the
        // clicked name, read through the adapter's snapshot getter.
        adapter.setOnItemClickListener { position ->
            holder.rv_users.apply {
                for (i in 0 until itemDecorationCount) {
                    removeItemDecorationAt(i)
                }
                this.adapter = null
            }
            // clearCheck fires the check-change listener with NO_ID, which the guard in that
            // listener ignores, so the list is not refilled.
            holder.rg_company.clearCheck()
            holder.bar.removeAllViews()
            loginManager().signIn(adapter.users[position])
            showHome(loginManager().userId!!)
        }
        holder.rv_users.adapter = adapter
        // Gives every cell a 2 px gap on its right and bottom.
        holder.rv_users.addItemDecoration(GridSpacingDecoration(GridSpacingDecoration.EDGE_MODE_BOTH, 2))

        holder.rg_company.setOnCheckedChangeListener { _, checked ->
            if (checked == View.NO_ID) return@setOnCheckedChangeListener
            val companyName = companyCodes[checked]
            // For example, checking rb_sb produces "SB-001" through "SB-020"; %03d zero-pads, so 7
            // becomes "007".
            adapter.users = (1..20).map { String.format("%03d", it) }.map { "$companyName-$it" }
            // The whole list is replaced, so a full refresh is used rather than per-item
            // notifications.
            adapter.notifyDataSetChanged()
        }

        // Setting isChecked below fires the check-change listener, which fills the grid. That
        // happens with the remembered company or with rb_sb by default.
        val lastUser = loginManager().getLastSignedInUser()
        if (lastUser != null && userManager().resolve(lastUser) is UserInfo.InternalUser) {
            val user = userManager().resolve(lastUser) as UserInfo.InternalUser
            val companyName = user.company
            // Reverse lookup: find returns the first entry whose code equals the user's company.
            val id = companyCodes.entries.find {
                it.value == companyName
            }?.key
            // Looking the button up on the activity works because the login layout is attached
            // under the content view.
            findViewById<RadioButton>(id!!).isChecked = true
        } else {
            holder.rb_sb.isChecked = true
        }
    }

    private fun showHome(user: String) {
        // The up arrow shown here signs the user out through onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // dpToPx converts 130 dp to pixels for the current screen density.
        bar.layoutParams = bar.layoutParams.apply { height = densityConverter().dpToPx(130, this@MainActivity) }
        // The empty id from Skip gets a fixed label, "NO_USER" is shown as "No User", and any
        // other id is shown as is.
        supportActionBar?.title = when (user) {
            "" -> "\u533f\u540d"
            "NO_USER" -> "No User"
            else -> user
        }
        // The listeners are reassigned on every showHome call; each entry starts its own activity.
        tv_product_qa.setOnClickListener {
            startActivity(Intent(this, ProductQaActivity::class.java))
        }
        tv_install_apk.setOnClickListener {
            startActivity(Intent(this, InstallApkActivity::class.java))
        }
        tv_shipping.setOnClickListener {
            startActivity(Intent(this, ShippingReportActivity::class.java))
        }
        tv_device_test.setOnClickListener {
            startActivity(Intent(this, HardwareDiagnoseActivity::class.java))
        }
        tv_peripheral_test.setOnClickListener {
            startActivity(Intent(this, PeripheralTestActivity::class.java))
        }
        tv_stress_test.setOnClickListener {
            startActivity(Intent(this, HardwareStressTestActivity::class.java))
        }
        tv_toolbox.setOnClickListener {
            startActivity(Intent(this, ToolboxActivity::class.java))
        }
        // tv_support is left out of both visibility blocks below, so it keeps its layout
        // visibility for every user.
        tv_support.setOnClickListener {
            startActivity(Intent(this, HardwareSupportActivity::class.java))
        }
        // Internal users get these seven entries shown; for everyone else they are hidden.
        if (userManager().resolve(loginManager().userId!!) is UserInfo.InternalUser) {
            tv_product_qa.visibility = View.VISIBLE
            tv_install_apk.visibility = View.VISIBLE
            tv_shipping.visibility = View.VISIBLE
            tv_device_test.visibility = View.VISIBLE
            tv_peripheral_test.visibility = View.VISIBLE
            tv_stress_test.visibility = View.VISIBLE
            tv_toolbox.visibility = View.VISIBLE
        } else {
            tv_product_qa.visibility = View.GONE
            tv_install_apk.visibility = View.GONE
            tv_shipping.visibility = View.GONE
            tv_device_test.visibility = View.GONE
            tv_peripheral_test.visibility = View.GONE
            tv_stress_test.visibility = View.GONE
            tv_toolbox.visibility = View.GONE
        }
    }

    /**
     * LayoutContainer lets synthetic properties such as et_user and btn_skip resolve against
     * containerView, which is `bar` when inflated with attach true.
     */
    class UserLoginHolder(override val containerView: View) : LayoutContainer {

        companion object : ViewHolderFactory {
            override fun createHolder(inflater: LayoutInflater, group: ViewGroup?, shouldAttachToParentImmediate: Boolean): UserLoginHolder {
                return UserLoginHolder(inflater.inflate(R.layout.layout_login_user, group, shouldAttachToParentImmediate))
            }
        }
    }

    class InternalLoginHolder(override val containerView: View) : LayoutContainer {

        companion object : ViewHolderFactory {
            override fun createHolder(inflater: LayoutInflater, group: ViewGroup?, shouldAttachToParentImmediate: Boolean): InternalLoginHolder {
                return InternalLoginHolder(inflater.inflate(R.layout.layout_login_internal, group, shouldAttachToParentImmediate))
            }
        }
    }

    /**
     * The adapter keeps its own mutable copy of the names. Assigning `users` does not notify the
     * RecyclerView, so the caller must call notifyDataSetChanged afterwards, as the company
     * listener does.
     */
    class UserAdapter(users: List<String>) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

        private var itemClickListener: ((Int) -> Unit)? = null

        /**
         * Copying keeps the caller's list separate from the list the adapter clears and refills.
         */
        private val userList: MutableList<String> = users.toMutableList()

        // Reading returns a snapshot; writing replaces the contents
        var users: List<String>
            get() = userList.toList()
            set(value) {
                userList.clear()
                userList.addAll(value)
            }

        fun setOnItemClickListener(l: (Int) -> Unit) {
            itemClickListener = l
        }

        override fun getItemCount(): Int = userList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            return UserViewHolder.createHolder(parent)
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            holder.tv_user_name.text = userList[position]
            // Each row reports its bound position, which the activity maps back to a name through
            // users[position].
            holder.containerView?.setOnClickListener {
                itemClickListener?.invoke(position)
            }
        }

        /**
         * containerView returns itemView, so synthetic lookups such as tv_user_name search within
         * the row.
         */
        class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {

            override val containerView: View?
                get() = itemView

            companion object {
                fun createHolder(parent: ViewGroup): UserViewHolder {
                    return UserViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.item_layout_user, parent, false)
                    )
                }
            }
        }
    }

    /**
     * Adds spacing on the right and/or bottom of each item according to edgeMode. BOTH equals
     * HORIZONTAL or VERTICAL (0x02 | 0x01 = 0x03), though the when below compares whole values
     * rather than bits. Because only right and bottom are set, the leftmost column gets no left
     * gap and the top row no top gap.
     */
    private class GridSpacingDecoration(private val edgeMode: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {

        companion object {
            const val EDGE_MODE_HORIZONTAL = 0x02
            const val EDGE_MODE_VERTICAL = 0x01
            const val EDGE_MODE_BOTH = 0x03
        }

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            when (edgeMode) {
                EDGE_MODE_HORIZONTAL -> {
                    outRect.right = spacing
                }
                EDGE_MODE_VERTICAL -> {
                    outRect.bottom = spacing
                }
                EDGE_MODE_BOTH -> {
                    outRect.right = spacing
                    outRect.bottom = spacing
                }
                else -> {
                }
            }
        }
    }
}

package me.raid.hardwarediagnose.peripheral.customerdisplay

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.ixsalia.connect.usb.UsbDeviceFinder
import com.ixsalia.printer.usb.UsbDevicePrinter
import me.raid.hardwarediagnose.App
import me.raid.hardwarediagnose.peripheral.BasePeripheralTestFragment
import me.raid.hardwarediagnose.peripheral.SerialPortDialogFragment
import me.raid.hardwarediagnose.R
import me.raid.hardwarediagnose.util.CustomerDisplayManager
import me.raid.hardwarediagnose.util.SerialPortConfig

class CustomerDisplayFragment : BasePeripheralTestFragment() {
    companion object {
        fun create(): CustomerDisplayFragment = CustomerDisplayFragment()
    }

    /**
     * Resolved from the application instance rather than the fragment context. This lets it be
     * read before the fragment is attached.
     */
    private val usbManagerLazy: Lazy<UsbManager> = lazy {
        App.getInstance().getSystemService(Context.USB_SERVICE) as UsbManager
    }
    private val displayManagerLazy: Lazy<CustomerDisplayManager> = lazy {
        CustomerDisplayManager.instance
    }
    private val serialPortSelectorLazy: Lazy<SerialPortDialogFragment> = lazy {
        SerialPortDialogFragment.newInstance()
    }
    /**
     * Read at construction time. This works because displayManagerLazy is declared above it, so
     * its initializer runs first and the getter forces it. Moving the lazy below this line would
     * make the getter see an uninitialized field.
     */
    private var displaySettings: SerialPortConfig? = displayManager.config

    /**
     * Called to have the fragment instantiate its user interface view. This is optional, and
     * non-graphical fragments can return null (which is the default implementation). This will be
     * called between [.onCreate] and [.onActivityCreated].
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to. The
     * fragment should not add the view itself, but this can be used to generate the
     * LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     * here.
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_customer_display, null)

    fun setDisplaySettings(config: SerialPortConfig?) {
        displaySettings = config
    }

    /** Called immediately after [.onCreateView] has returned, but before any saved state has been restored in to the view. This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created. The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by [.onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 初始化按钮文本、监听器
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setText(R.string.finish)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setText(R.string.failed)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setText(R.string.success)
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_left).setOnClickListener { confirmExit() }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_center).setOnClickListener { recordFailure() }
        requireView().findViewById<TextView>(R.id.layout_three_confirm_button_right).setOnClickListener { recordSuccess() }

        // 串口选项的监听
        requireView().findViewById<RadioButton>(R.id.custom_display_setting_serial).setOnClickListener {
            val ft = fragmentManager?.beginTransaction()
            ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

            // The dismiss action is replaced on each click, so only the latest one runs.
            // Dismissing with an empty path leaves the settings unchanged and sends nothing.
            serialPortSelector.setOnDismissListener { dialog ->
                if (!TextUtils.isEmpty(serialPortSelector.getSelectedPath())) {
                    // The third argument, 2400, is the same value used in the USB branch below, so
                    // both connection types are configured alike.
                    setDisplaySettings(SerialPortConfig(true, serialPortSelector.getSelectedPath(), 2400))
                    onStepAdvanced()
                }
            }
            serialPortSelector.show(ft, "SerialPortFinderDialogFragment")
        }
        requireView().findViewById<RadioButton>(R.id.custom_display_setting_usb).setOnClickListener {
            onStepAdvanced()
        }
    }

    /**
     * Every return to the page re-applies the chosen connection and resends the current sequence,
     * including the first display.
     */
    override fun onResume() {
        super.onResume()
        onStepAdvanced()
    }

    /**
     * 展示当前进度
     *
     * @param seq 当前进度
     */

    override fun showResult(seq: String) {
        // 展示当前进度
        requireView().findViewById<TextView>(R.id.layout_test_num_seq).setText(seq)
    }

    override fun updateUi() {
    }

    /**
     * @return Fragment名称
     */
    override fun getReportData(): String {
        return "CustomerDisplayFragment"
    }

    override fun getTestProjectCode(): Int {
        return getCustomerDisplayCode()
    }

    /** 返回报告中条目标题
     */
    override fun getReportTitle(): String {
        return getString(R.string.custom_display)
    }

    override fun onStepAdvanced() {
        super.onStepAdvanced()

        // Serial takes precedence when checked. If neither option is checked,
        // displayManager.config keeps whatever value it already had.
        val serialChecked = requireView().findViewById<RadioButton>(R.id.custom_display_setting_serial).isChecked
        if (serialChecked) {
            // 使用串口连接时，以按钮配置为准
            displayManager.config = displaySettings
        } else {
            val usbChecked = requireView().findViewById<RadioButton>(R.id.custom_display_setting_usb).isChecked
            if (usbChecked) {
                // 只使用第一个符合条件的USB设备
                for (device in usbManager.deviceList.values) {
                    if (UsbDevicePrinter.isSupported(device)) {
                        val usbDevice = UsbDeviceFinder(usbManager, device).findDevice()
                        if (!usbManager.hasPermission(usbDevice)) {
                            // The null PendingIntent means no result is delivered back here. The
                            // config below is set even before the user grants permission.
                            usbManager.requestPermission(usbDevice, null)
                        }
                        // The device is identified by vendor and product id rather than by device
                        // path, so the config does not depend on which port it is plugged into.
                        displayManager.config = SerialPortConfig(true, device.vendorId, device.productId, 2400)
                        break
                    }
                }
            }
        }


        // 设备选择之后即发送
        displayManager.sender.sendSequence(Integer.parseInt(requireView().findViewById<TextView>(R.id.layout_test_num_seq).text.toString()))

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each access goes through the lazy, so the service, manager and dialog are each created once,
     * on first use.
     */
    val usbManager get() = usbManagerLazy.value
    val displayManager get() = displayManagerLazy.value
    val serialPortSelector get() = serialPortSelectorLazy.value
}
